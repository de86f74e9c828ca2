/*
 * Holds a helper that reports the screen orientation, falling back to the display's size when the
 * configuration leaves it undefined.
 */
package com.bn.nook.drpcommon.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.text.SimpleDateFormat;

public class Utils {

    static {
        new SimpleDateFormat();
        new SimpleDateFormat("MM/dd/yy, h:mm a");
    }

    public static int getOrientation(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_UNDEFINED) {
            WindowManager wm = activity.getWindowManager();
            Display display = wm.getDefaultDisplay();
            // The configuration is read again before falling back to the measured size.
            orientation = activity.getResources().getConfiguration().orientation;
            Point point = new Point();
            display.getSize(point);
            // Compares the display size: 800x1280 gives portrait, 1280x800 gives landscape, and
            // equal sides give square.
            if (orientation == Configuration.ORIENTATION_UNDEFINED) {
                if (point.x == point.y) orientation = Configuration.ORIENTATION_SQUARE;
                else if (point.x < point.y) orientation = Configuration.ORIENTATION_PORTRAIT;
                else orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

}
