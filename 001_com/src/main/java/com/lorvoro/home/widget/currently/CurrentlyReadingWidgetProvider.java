package com.lorvoro.home.widget.currently;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.home.widget.activeshelf.ActiveShelfItemManager;

/**
 * The currently reading widget, which the widget service refreshes.
 */
public class CurrentlyReadingWidgetProvider extends AppWidgetProvider {

    /**
     * How many recently read items the widget has to show, up to its maximum; 0 when the library
     * can't be read yet.
     */
    public static int getItemCount() {
        Context context = NookApplication.getContext();
        try {
            return ActiveShelfItemManager.getInstance(context)
                    .queryRecentRead(context.getResources().getInteger(R.integer.currently_reading_widget_max)).size();
        } catch (Exception e) {
            Log.d("CurrentlyReadingWidgetProvider", "getItemCount: " + e);
            return 0;
        }
    }
}
