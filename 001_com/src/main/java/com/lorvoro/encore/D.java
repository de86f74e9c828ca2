package com.lorvoro.encore;

import com.bn.nook.cloud.iface.Log;

/**
 * The debug-logging switch: code logs its details only when D is on
 */
public final class D {
    public static final boolean D = true;

    private D() {
    }

    public static void logcat(String tag, String msg) {
        if (D) {
            Log.d(tag, msg);
        }
    }

    public static void logcat(String tag, String msg, Throwable tr) {
        if (D) {
            Log.d(tag, msg, tr);
        }
    }
}
