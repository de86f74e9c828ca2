/*
 * Works out how many books one shelf widget row shows, from the widget's max width option, the
 * display density and an item width dimension, or from a cell width stored per widget in shared
 * preferences. A device-specific branch can replace the width-based count, and the result is then
 * clamped to min and max integer resources. px and integer are resource lookups that the count
 * calculation uses.
 */
package com.lorvoro.home.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.device.AbstractDevice;
import com.bn.nook.util.device.AvatarDevice;
import com.bn.nook.util.device.GenericDevice;
import com.lorvoro.app.lib.R;

public class WidgetConfigUtil {

    public static String TAG = "WidgetConfigUtil";

    /**
     * getDimension returns pixels as a float, and the cast drops the fraction, so 120.7 becomes
     * 120.
     */
    public static int px(Context context, int id) {
        return (int) context.getResources().getDimension(id);
    }

    public static int integer(Context context, int id) {
        return context.getResources().getInteger(id);
    }

    public static int computeBooksPerRow(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Options are read per widget id, so two instances of different sizes can get different
        // counts.
        Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Here the dp width is converted to pixels and divided by a pixel width. The quotient stands
        // only when a cell width is stored and no device branch replaces it.
        float dipWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        float itemWidth = px(context, R.dimen.active_shelf_item_width);
        int booksPerRow = (int) (dipWidth * metrics.density / itemWidth);

        Configuration config = context.getResources().getConfiguration();

        // Key example: widget 42 reads "active_shelf_cell_width42", and -1 means no cell width was
        // stored for it.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("active_shelf_preference", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);

        int cellX = prefs.getInt("active_shelf_cell_width" + appWidgetId, -1);
        Log.d(TAG, "cellX = " + cellX);
        if (cellX != -1) {
            AbstractDevice device = DeviceUtils.getCurrentDevice();
            if (device instanceof AvatarDevice) {
                // The device maps the cell width and orientation to a count; a result of zero or
                // less keeps the width-based quotient.
                int widgetBooksPerRow = ((AvatarDevice) device).getWidgetBooksPerRow(cellX, config.orientation);
                booksPerRow = (widgetBooksPerRow > 0) ? widgetBooksPerRow : booksPerRow;
            } else if (device instanceof GenericDevice) {
                // Generic devices use the stored cell width itself as the count; any other device
                // type keeps the quotient.
                booksPerRow = cellX;
            }
        } else {
            // Example: 300 dp at density 2 gives 600 px; with 120 px items that is 5 books.
            dipWidth = dipWidth * metrics.density;
            booksPerRow = (int) (dipWidth / itemWidth);
        }

        // In the stored-cell branch this logs the width in dp, and otherwise in pixels, because
        // only the else branch rescales dipWidth.
        Log.d(TAG, "width = " + dipWidth);
        Log.d(TAG, "item width = " + itemWidth);
        int maxBooksPerRow = WidgetConfigUtil.integer(context, R.integer.active_shelf_max_item);
        int minBooksPerRow = WidgetConfigUtil.integer(context, R.integer.active_shelf_min_item);
        Log.d(TAG, "max item = " + maxBooksPerRow + " min = " + minBooksPerRow);
        // Example: min 2 and max 5 turn 9 into 5 and 1 into 2.
        if (booksPerRow >= minBooksPerRow) {
            // When the min resource is larger than the max, a count below min still comes out as
            // min.
            booksPerRow = booksPerRow > maxBooksPerRow ? maxBooksPerRow : booksPerRow;
        } else {
            booksPerRow = minBooksPerRow;
        }

        return booksPerRow;
    }
}
