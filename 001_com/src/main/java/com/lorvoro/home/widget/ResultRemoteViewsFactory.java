/*
 * Base for widget collection factories: it keeps a product list for one app widget and hands out
 * row views by position through the abstract getItems. It can also ask
 * ProductViewBitmapGeneratorService to render bitmaps for the current items. Subclasses supply
 * loadItems, getItems and, to show anything, a positive getMaxItem. The list is filled in onCreate
 * and replaced on every onDataSetChanged.
 */
package com.lorvoro.home.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.lorvoro.home.widget.activeshelf.ActiveShelfItemManager;
import com.lorvoro.productview.ProductView2;

import java.util.ArrayList;
import java.util.List;

public abstract class ResultRemoteViewsFactory<E extends Product> implements RemoteViewsService.RemoteViewsFactory {

    public static final String TAG = ResultRemoteViewsFactory.class.getSimpleName();

    private int mAppWidgetId;

    private ActiveShelfItemManager mManager;

    private ProductViewBitmapUtil mProductViewBitmapUtil;

    private List<E> mItems = new ArrayList<E>();

    public ResultRemoteViewsFactory(Intent intent) {
        // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        mManager = ActiveShelfItemManager.getInstance(NookApplication.getContext());
    }

    private void init() {
        Log.d(TAG, "init");

        // Loads only when the list is empty, while the bitmap helper is rebuilt on every call with
        // the current getLayoutType.
        if (mItems == null || mItems.size() == 0) {
            mItems = filterItem(loadItems());
        }

        mProductViewBitmapUtil = new ProductViewBitmapUtil(ProductView2.ProductMix.MIXED,
                getLayoutType(), false);
    }

    protected abstract List<E> loadItems();

    private List<E> filterItem(List<E> items) {
        if (items == null) {
            return new ArrayList<E>();
        }
        // With the default getMaxItem of 0, any non-empty list is cut to zero items; subList
        // returns a view backed by the loaded list.
        if (items.size() > getMaxItem()) {
            return items.subList(0, getMaxItem());
        }
        return items;
    }

    protected int getLayoutType() {
        return 11;
    }

    protected int getMaxItem() {
        return 0;
    }

    protected void startPv2BitmapService() {
        Intent imageService = new Intent(NookApplication.getContext(),
                ProductViewBitmapGeneratorService.class);
        // Sends the EANs of the items as they stand now, in list order; an empty list still starts
        // the service with an empty extra.
        ArrayList<String> eans = new ArrayList<String>();
        for (E item : mItems) {
            eans.add(item.getEan());
        }
        imageService.putStringArrayListExtra("eans", eans);
        Log.d(TAG, "Start service, item count:" + eans.size());
        try {
            // A failure to start the service is logged and otherwise ignored.
            NookApplication.getContext().startService(imageService);
        } catch (Exception ex) {
            Log.d(TAG, "Failed to start bitmap service: " + ex);
        }
    }

    public ActiveShelfItemManager getManager() {
        return mManager;
    }

    public ProductViewBitmapUtil getProductViewBitmapUtil() {
        return mProductViewBitmapUtil;
    }

    public List<E> getItems() {
        return mItems;
    }

    @Override
    public void onCreate() {
        init();
    }

    @Override
    public void onDataSetChanged() {
        init();
        // Replaces the items with a fresh load regardless of what init kept.
        mItems = filterItem(loadItems());
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        return getItems(mAppWidgetId, position);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and declared stable, so a row is identified only by where it sits in
        // the list.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    protected abstract RemoteViews getItems(int appWidgetId, int position);

}
