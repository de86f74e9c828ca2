/*
 * Supplies the rows of the active-shelf collection widget, one cover image per product, from the
 * list held by ActiveShelfItemManager. The list is fetched with a forced reQuery on creation when
 * it is empty and again on every onDataSetChanged. getViewAt then renders each position into a
 * RemoteViews carrying a click fill-in intent. A broadcast receiver, registered in onCreate and
 * removed in onDestroy, evicts the cached cover bitmap of any product reported as moved.
 */
package com.lorvoro.home.widget.activeshelf;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.lorvoro.app.lib.R;
import com.lorvoro.home.widget.ProductViewBitmapGeneratorService;
import com.lorvoro.home.widget.ProductViewBitmapUtil;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;

import java.util.ArrayList;

class ActiveShelfRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    public static final String TAG = ActiveShelfRemoteViewsFactory.class.getSimpleName();
    /**
     * Holds the manager's own list object after each load rather than a copy.
     */
    protected ArrayList<Product> mItems = new ArrayList<Product>();
    private ProductViewBitmapUtil mProductViewBitmapUtil;
    private LibraryWidgetReceiver mReceiver;
    private int mAppWidgetId;
    private ActiveShelfItemManager mManager;

    public ActiveShelfRemoteViewsFactory(Intent intent) {
        Log.d(TAG, "ActiveShelfRemoteViewsFactory");
        // INVALID_APPWIDGET_ID is used when the intent carries no widget id.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                          AppWidgetManager.INVALID_APPWIDGET_ID);
        mManager = ActiveShelfItemManager.getInstance(NookApplication.getContext());
    }

    @Override
    public void onCreate() {
        init();

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.lorvoro.lib.library.action.MOVE_PRODUCT");
        mReceiver = new LibraryWidgetReceiver();
        // Registered on the application context, which is the context onDestroy unregisters it
        // from.
        NookApplication.getContext().registerReceiver(mReceiver, iFilter);
    }

    /**
     * A null list or a position at or beyond its size yields the bare layout with no cover or
     * click intent.
     */
    private RemoteViews getItems(int appWidgetId, int position) {
        RemoteViews v = new RemoteViews(NookApplication.getContext().getPackageName(), R.layout.active_shelf_item);
        if (mItems != null && position < mItems.size()) {
            Bitmap bmp = null;
            try {
                bmp = mProductViewBitmapUtil.loadBitmapFromProductView(
                        NookApplication.getContext(), mItems.get((position)), null);
            } catch (SecurityException e) {
                // On a SecurityException the cover is built from the product's badge info instead;
                // if that gives no bitmap, the generator service is asked to render covers for
                // every loaded product.
                Log.d(TAG, "Got security exception:" + e);
                try {
                    // Get pv2 badge info for the product
                    BadgeInfo mADOBadgeInfo = mProductViewBitmapUtil.getBadgeInfoByProduct(mItems.get(position));
                    bmp = ProductViewBitmapGeneratorService.getPv2Bitmap(NookApplication.getContext(), mADOBadgeInfo);
                    if (bmp == null) {
                        // Can't get bitmap, send a service to get bitmap
                        startPv2BitmapService();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Fallback cover load failed:" + ex);
                }
            }
            // A null bitmap is set as is; a null product gets an empty description, and its getEan
            // call then throws inside this try, so that view gets no click intent.
            try {
                v.setImageViewBitmap(R.id.active_shelf_item_cover, bmp);
                Product item = mItems.get((position));
                if (item != null) {
                    v.setContentDescription(R.id.active_shelf_item_cover, item.getTitle());
                } else {
                    v.setContentDescription(R.id.active_shelf_item_cover, "");
                }
                
                final Intent fillInIntent = new Intent();
                // The position is appended to the action so each cover's intent differs, and the
                // extras carry the widget id, EAN and position for the click handler.
                fillInIntent.setAction("com.lorvoro.home.widget.activeshelf.CLICK_BOOK" + position);
                fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                fillInIntent.putExtra("com.lorvoro.home.widget.activeshelf.ean", item.getEan());
                fillInIntent.putExtra("com.lorvoro.home.widget.activeshelf.bookid", position);
                v.setOnClickFillInIntent(R.id.active_shelf_item_cover, fillInIntent);
               
            } catch (Exception e) {
            }
        }
        return v;
    }

    /**
     * Sends the EAN of every loaded product in the eans extra; a failure to start the service is
     * only logged.
     */
    private void startPv2BitmapService() {
        Intent intent = new Intent(NookApplication.getContext(), ProductViewBitmapGeneratorService.class);
        ArrayList<String> eans = new ArrayList<String>();
        for (Product item : mItems) {
            eans.add(item.getEan());
        }
        intent.putStringArrayListExtra("eans", eans);
        Log.d(TAG, "Start service, item count:" + eans.size());
        try {
            NookApplication.getContext().startService(intent);
        } catch(Exception e) {
            Log.d(TAG, "Failed to start bitmap service: " + e);
        }
    }

    /**
     * The list is loaded only while empty, but a new ProductViewBitmapUtil is built on every call.
     */
    private void init() {
        Log.d(TAG, "init");
        if (mItems == null || mItems.size() == 0) {
            loadItems();
        }
        mProductViewBitmapUtil = new ProductViewBitmapUtil(ProductView2.ProductMix.MIXED, 11, true);
    }

    private void loadItems() {
        try {
            // A forced reQuery clears the bitmap cache and reloads from the database each time.
            mItems = mManager.reQuery(true, mAppWidgetId);
        } catch(Exception e) {
            Log.e(TAG, "load recent fail. Db may not be created");
        }
    }

    @Override
    public void onDataSetChanged() {
        Log.d(TAG, "onDataSetChanged");
        // If the list was empty, init has already loaded it, so this call queries a second time.
        init();
        loadItems();
    }

    @Override
    public void onDestroy() {
        NookApplication.getContext().unregisterReceiver(mReceiver);
    }

    @Override
    public int getCount() {
        int numItems = 0;
        if (mItems != null) {
            numItems = mItems.size();
        }
        return numItems;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        return getItems(mAppWidgetId, position);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, which hasStableIds reports as stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    class LibraryWidgetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Removes the cached bitmap of a moved product so the next render does not reuse it.
            if (action.equals("com.lorvoro.lib.library.action.MOVE_PRODUCT")) {
                String ean = intent.getStringExtra("com.lorvoro.lib.library.action.move.product.ean");
                if (ean != null) {
                    ProductViewBitmapUtil.removeCacheFromEan(ean);
                }
            }
        }
    };

}
