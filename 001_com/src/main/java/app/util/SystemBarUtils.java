package app.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Sizes of the platform's system bars.
 */
public class SystemBarUtils {

    /**
     * The width of the navigation bar that sits beside the content in landscape; 0 when the
     * platform does not define it.
     */
    public static int getSystemBarHeight(Context context) {
        return getPlatformDimension(context, "navigation_bar_width");
    }

    /**
     * The status bar height; 0 when the platform does not define it.
     */
    public static int getStatusBarHeight(Context context) {
        return getPlatformDimension(context, "status_bar_height");
    }

    /**
     * The navigation bar height below the content; 0 when the platform does not define it.
     */
    public static int getNavigationBarHeight(Context context) {
        return getPlatformDimension(context, "navigation_bar_height");
    }

    private static int getPlatformDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
