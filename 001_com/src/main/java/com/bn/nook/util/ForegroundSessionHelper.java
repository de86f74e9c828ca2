package com.bn.nook.util;

import android.content.Context;

/**
 * The app's return to the foreground, the counterpart of BackgroundChecker.onAppBackground:
 * noted for crash reports
 */
public final class ForegroundSessionHelper {
    private ForegroundSessionHelper() {
    }

    public static void onForeground(Context context) {
        CrashTracker.leaveBreadcrumb("app in foreground");
    }
}
