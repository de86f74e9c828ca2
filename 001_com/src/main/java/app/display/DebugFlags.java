package app.display;

import config.AppConfig;

/**
 * The reader's debug-logging switch; it follows the build's DEBUG setting.
 */
public final class DebugFlags {
    public static final boolean DEBUG = AppConfig.DEBUG;

    private DebugFlags() {
    }
}
