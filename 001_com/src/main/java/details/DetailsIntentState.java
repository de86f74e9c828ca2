package details;

/**
 * What the intent that opened the product details page asked for: the screen it came from and
 * whether the ebook and audiobook tabs stay hidden. The page sets it for each intent and clears it
 * when it closes.
 */
public final class DetailsIntentState {
    private static String sComponentName;
    private static boolean sHideTabs;

    private DetailsIntentState() {
    }

    public static synchronized void reset() {
        sComponentName = null;
        sHideTabs = false;
    }

    public static synchronized void setComponentName(String componentName) {
        sComponentName = componentName;
    }

    public static synchronized String getComponentName() {
        return sComponentName;
    }

    public static synchronized void setHideTabs(boolean hideTabs) {
        sHideTabs = hideTabs;
    }

    /** True while the opening intent's request to show the title without its linked tabs stands. */
    public static synchronized boolean isPending() {
        return sHideTabs;
    }
}
