/*
 * Classifies the device as phone or tablet from the screen size bucket. Large screens whose
 * shorter side is under 800 pixels, or exactly 800 at above-default density, are demoted to phone.
 * The result is computed once and cached in a static field for the process.
 */
package com.bn.nook.reader.commonui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class Utils {
    public static final int DEVICE_TYPE_PHONE = 0;
    public static final int DEVICE_TYPE_TABLET = 1;

    /**
     * -1 means not yet computed; once set it is never recomputed, even if the configuration
     * changes.
     */
    public static int CURRENT_DEVICE_TYPE = -1;

    public static final int MIN_TABLET_UI_HEIGHT = 800;

    public static int getDeviceType(Context context) {
        if (CURRENT_DEVICE_TYPE == -1) {
            int screen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
            if (screen <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                CURRENT_DEVICE_TYPE = DEVICE_TYPE_PHONE;
            } else {
                CURRENT_DEVICE_TYPE = DEVICE_TYPE_TABLET;
            }
            if (isTabletLowRes(context)) {
                CURRENT_DEVICE_TYPE = DEVICE_TYPE_PHONE;
            }
        }
        return CURRENT_DEVICE_TYPE;
    }

    public static boolean isTabletLowRes(Context context) {
        int screen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        if (screen <= Configuration.SCREENLAYOUT_SIZE_NORMAL)
            return false;
        int minDimension = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
        if (minDimension < MIN_TABLET_UI_HEIGHT)
            return true;
        // Example: 1280x800 at 240 dpi counts as low resolution, while the same size at 160 dpi
        // does not.
        if (minDimension == MIN_TABLET_UI_HEIGHT
                && context.getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_DEFAULT)
            return true;
        return false;
    }
}
