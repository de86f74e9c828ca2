/*
 * Stores a CreditSubscription in a private preferences file and rebuilds it from there. It reads
 * and writes the subscription's package-private fields directly, which is why it lives in the same
 * package. load and save must use the same keys, so renaming a key in one means renaming it in the
 * other.
 */
package credits;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the audiobook credit subscription on the device, so that the screens know it before the
 * cloud answers.
 */
public final class CreditSubscriptionStore {
    private static final String FILE = "credit_subscription";

    private CreditSubscriptionStore() {
    }

    public static CreditSubscription load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        CreditSubscription subscription = new CreditSubscription();
        subscription.subscriptionId = prefs.getString("subscription_id", null);
        // An empty file gives the same defaults as a new CreditSubscription (status NONE, expiry
        // days -1, zero counts and dates), so isActive is false before the first save.
        subscription.status = prefs.getString("status", "NONE");
        subscription.creditCount = prefs.getInt("credit_count", 0);
        subscription.canceledDate = prefs.getLong("canceled_date", 0);
        subscription.lastUpdated = prefs.getLong("last_updated", 0);
        subscription.expiryDays = prefs.getInt("expiry_days", -1);
        subscription.nextCreditDate = prefs.getLong("next_credit_date", 0);
        return subscription;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * load right after save sees the new values, but a failed write is not reported.
     */
    public static void save(Context context, CreditSubscription subscription) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putString("subscription_id", subscription.subscriptionId)
                .putString("status", subscription.status)
                .putInt("credit_count", subscription.creditCount)
                .putLong("canceled_date", subscription.canceledDate)
                .putLong("last_updated", subscription.lastUpdated)
                .putInt("expiry_days", subscription.expiryDays)
                .putLong("next_credit_date", subscription.nextCreditDate)
                .apply();
    }
}
