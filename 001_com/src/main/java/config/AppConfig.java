package config;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Build settings: DEBUG is fixed for this build; the other debug switches follow whether the
 * installed app is debuggable, once init has run
 */
public final class AppConfig {
    public static final boolean DEBUG = false;

    public static boolean isDebug = false;
    public static boolean debugEnabled = false;
    public static boolean debug = false;
    public static boolean enabled = false;
    public static boolean debugLogging = false;

    /**
     * With the legacy mailer, report attachments are listed by plain path rather than tagged
     * with the device id
     */
    public static boolean useLegacyMailer = false;

    private AppConfig() {
    }

    public static void init(Context context) {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        isDebug = debuggable;
        debugEnabled = debuggable;
        debug = debuggable;
        enabled = debuggable;
        debugLogging = debuggable;
    }
}
