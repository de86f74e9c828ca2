package com.lorvoro.home.widget.purchase;

import android.appwidget.AppWidgetProvider;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.home.widget.activeshelf.ActiveShelfItemManager;

/**
 * The recent purchases widget, which the widget service refreshes.
 */
public class RecentPurchaseWidgetProvider extends AppWidgetProvider {

    /**
     * How many recent purchases the widget has to show; 0 when the library can't be read yet.
     */
    public static int getItemCount() {
        try {
            return ActiveShelfItemManager.getInstance(NookApplication.getContext()).queryRecentPurchase().size();
        } catch (Exception e) {
            Log.d("RecentPurchaseWidgetProvider", "getItemCount: " + e);
            return 0;
        }
    }
}
