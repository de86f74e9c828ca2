package account;

import android.content.Context;

import credits.CreditSubscription;
import credits.CreditSubscriptionStore;

/**
 * What the shop's buttons ask of the signed-in account: its audiobook credit subscription's status
 * and credits, as the device last stored them (CreditSubscriptionStore).
 */
public final class AccountInfo {
    private final Context context;

    private AccountInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AccountInfo getInstance(Context context) {
        return new AccountInfo(context);
    }

    private CreditSubscription subscription() {
        return CreditSubscriptionStore.load(context);
    }

    public String getSubscriptionStatus() {
        return subscription().getStatus();
    }

    public int getCreditCount() {
        return subscription().getCreditCount();
    }

    /** Only an active credit plan can be upgraded to one with more credits. */
    public boolean isUpgradeEligible() {
        return subscription().isActive();
    }

    /** When the plan next grants credits to use (0 when not known). */
    public long getCreditUsageDate() {
        return subscription().getNextCreditDate();
    }
}
