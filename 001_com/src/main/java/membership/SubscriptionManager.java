package membership;

import android.content.Context;

import credits.CreditSubscription;
import credits.CreditSubscriptionStore;

/** The account's audiobook credit subscription, as the device last stored it. */
public final class SubscriptionManager {
    private SubscriptionManager() {
    }

    public static CreditSubscription getSubscription(Context context) {
        return CreditSubscriptionStore.load(context);
    }
}
