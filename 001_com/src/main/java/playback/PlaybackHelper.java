package playback;

import android.content.Context;

import com.bn.nook.util.ReaderUtils;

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
}
