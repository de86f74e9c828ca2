package power;

/**
 * Counts the screens that keep the display awake while they show; the reader takes it while a
 * book is open.
 */
public final class ScreenWakeHelper {
    private static int holders;

    private ScreenWakeHelper() {
    }

    public static synchronized void acquire() {
        holders++;
    }

    public static synchronized void release() {
        if (holders > 0) {
            holders--;
        }
    }

    public static synchronized boolean isHeld() {
        return holders > 0;
    }
}
