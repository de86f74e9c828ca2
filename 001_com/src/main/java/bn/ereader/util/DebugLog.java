package bn.ereader.util;

import android.util.Log;

/**
 * Debug logging of the older reading app. Each level is on when android.util.Log allows it for
 * the "ereader" tag (adb shell setprop log.tag.ereader DEBUG).
 */
public final class DebugLog {
    private static final String TAG = "ereader";

    public static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
    public static final boolean INFO = Log.isLoggable(TAG, Log.INFO);
    /** Whether debug logging is on; the older classes read it under these two names. */
    public static final boolean enabled = DEBUG;
    public static final boolean ENABLED = DEBUG;

    private DebugLog() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
