package audiobook;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The web pages of the audiobook subscription: the AUDIOBOOK_SUBSCRIPTION_URL setting, or the
 * store's subscription page when it is not set.
 */
public final class AudiobookUrls {
    private static final String DEFAULT_SUBSCRIPTION_URL = "https://www.bookseller.example/audiobooks/subscription";

    private AudiobookUrls() {
    }

    /**
     * @param newSubscription true for the page that starts a subscription, false for the page
     *                        that manages the one the account has
     */
    public static String getSubscriptionUrl(Context context, boolean newSubscription) {
        String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("AUDIOBOOK_SUBSCRIPTION_URL", DEFAULT_SUBSCRIPTION_URL);
        return newSubscription ? url : url + "/manage";
    }
}
