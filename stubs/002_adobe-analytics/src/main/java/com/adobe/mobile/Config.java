// Stand-in for the analytics SDK's configuration class: keeps the context and the debug-logging flag.
package com.adobe.mobile;

import android.content.Context;

public final class Config {
    private static Context sContext;
    private static boolean sDebugLogging;

    private Config() {}

    public static void setContext(Context context) {
        sContext = context;
    }

    public static void setDebugLogging(Boolean debugLogging) {
        sDebugLogging = debugLogging != null && debugLogging;
    }

    static Context getContext() {
        return sContext;
    }

    static boolean isDebugLogging() {
        return sDebugLogging;
    }
}
