package membership;

import android.content.Context;

/**
 * The membership rewards offered with a purchase. The app keeps no rewards on the device
 * (rewards.MembershipRewards holds none), so none are offered and the banner is empty.
 */
public final class RewardsManager {
    private RewardsManager() {
    }

    public static boolean isRewardsEnabled(Context context) {
        return false;
    }

    public static String getRewardsBannerHtml(Context context) {
        return "";
    }
}
