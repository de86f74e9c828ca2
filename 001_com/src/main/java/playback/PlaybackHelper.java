package playback;

import android.content.Context;

import com.bn.nook.util.ReaderUtils;
import com.lorvoro.app.AccountHelper;

import credits.CreditSubscriptionStore;

/**
 * What the library asks of the audiobook player outside the app: whether the audiobook app (the
 * package whose account-link service LinkAudioBookAccountOp binds) is installed.
 */
public final class PlaybackHelper {
    private static final String AUDIOBOOK_PACKAGE = "com.bn.nook.audio";

    private PlaybackHelper() {
    }

    public static boolean isPlayerAvailable(Context context) {
        return ReaderUtils.isPackageInstalled(context, AUDIOBOOK_PACKAGE);
    }

    /**
     * The account's audiobook listening state: whether its credit subscription is active, as the
     * device last stored it, and the signed-in session's token.
     */
    public static PlaybackInfo getPlaybackInfo(Context context) {
        return new PlaybackInfo(CreditSubscriptionStore.load(context).isActive() ? 1 : 0,
                AccountHelper.getAuthToken(context));
    }

    /** Status code 0: no active audiobook subscription; 1: the subscription is active. */
    public static final class PlaybackInfo {
        private final int statusCode;
        private final String sessionToken;

        PlaybackInfo(int statusCode, String sessionToken) {
            this.statusCode = statusCode;
            this.sessionToken = sessionToken;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getSessionToken() {
            return sessionToken;
        }
    }
}
