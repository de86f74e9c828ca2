package rewards;

import android.content.Context;

/**
 * The membership rewards that the app keeps on the device.
 */
public final class MembershipRewards {

    private MembershipRewards() {
    }

    /**
     * Removes the rewards stored on the device. Nothing in the app stores rewards yet, so there
     * is nothing to remove.
     */
    public static void clear(Context context) {
    }
}
