package epd;

/**
 * Whether the screen is driven in its e-paper mode (partial refreshes and page-key paging).
 */
public final class EpdMode {
    private static boolean enabled = com.lorvoro.lib.epdcommon.EpdUtils.isEpd();

    private EpdMode() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }
}
