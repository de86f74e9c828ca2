package app.display;

import config.AppConfig;

/**
 * The reader's debug-logging switch; it follows the build's DEBUG setting.
 */
public final class DebugFlags {
    public static final boolean DEBUG = AppConfig.DEBUG;

    /** The reader's debug logging is on. */
    public static final boolean enabled = DEBUG;

    /** How the reader turns pages: at a tap, sliding, or curling. */
    public enum HighlightState {
        NAVIGATION_TAP_MODE,
        NAVIGATION_SLIDE_MODE,
        NAVIGATION_CURL_MODE
    }

    private DebugFlags() {
    }
}
