package com.lorvoro.home.widget.currently;

import android.content.Context;
import android.widget.RemoteViews;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.home.widget.FlipperWidgetProvider;
import com.lorvoro.home.widget.activeshelf.ActiveShelfItemManager;

/**
 * The currently reading widget: a flipper of the titles read last, which the widget service
 * refreshes.
 */
public class CurrentlyReadingWidgetProvider extends FlipperWidgetProvider {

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

    @Override
    public RemoteViews createEmptyViews(Context context) {
        return createViews(context, R.layout.appwidget_flipper_message, R.string.nook_globalnav_title_item_reader_currentlyreading, R.string.currently_reading_empty);
    }

    @Override
    public RemoteViews createNoItemsViews(Context context) {
        return createViews(context, R.layout.appwidget_flipper_message, R.string.nook_globalnav_title_item_reader_currentlyreading, R.string.syncing_library);
    }

    @Override
    public RemoteViews createItemViews(Context context) {
        return createViews(context, R.layout.appwidget_flipper, R.string.nook_globalnav_title_item_reader_currentlyreading, 0);
    }

    @Override
    protected Class getAdapterServiceClass() {
        return CurrentlyReadingWidgetService.class;
    }

    @Override
    protected boolean shouldShowItems() {
        return getItemCount() > 0;
    }
}
