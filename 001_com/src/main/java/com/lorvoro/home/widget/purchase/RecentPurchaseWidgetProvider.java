package com.lorvoro.home.widget.purchase;

import android.content.Context;
import android.widget.RemoteViews;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.home.widget.FlipperWidgetProvider;
import com.lorvoro.home.widget.activeshelf.ActiveShelfItemManager;

/**
 * The recent purchases widget: a flipper of the titles bought last, which the widget service
 * refreshes.
 */
public class RecentPurchaseWidgetProvider extends FlipperWidgetProvider {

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

    @Override
    public RemoteViews createEmptyViews(Context context) {
        return createViews(context, R.layout.appwidget_flipper_message, R.string.recent_purchases, R.string.recent_purchases_empty);
    }

    @Override
    public RemoteViews createNoItemsViews(Context context) {
        return createViews(context, R.layout.appwidget_flipper_message, R.string.recent_purchases, R.string.syncing_library);
    }

    @Override
    public RemoteViews createItemViews(Context context) {
        return createViews(context, R.layout.appwidget_flipper, R.string.recent_purchases, 0);
    }

    @Override
    protected Class getAdapterServiceClass() {
        return RecentPurchaseWidgetService.class;
    }

    @Override
    protected boolean shouldShowItems() {
        return getItemCount() > 0;
    }
}
