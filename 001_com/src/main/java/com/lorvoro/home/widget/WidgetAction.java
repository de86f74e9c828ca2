/*
 * Turns widget broadcast action strings into enum constants whose doAction edits a widget's
 * RemoteViews (flipping, resetting to the first child or launching content). Callers go through
 * action(), which builds fresh views from an IRemoteViewBuilder, passes them through doAction,
 * publishes the result with updateAppWidget and then runs the afterAction hook. Constants whose
 * shouldFullRefresh returns true repeat this for every instance of the provider named in the
 * intent's "extra_provider_name" extra instead of only the given id. CLICK_BOOK finds the tapped
 * product by its EAN, opens or launches it, and then broadcasts a refresh action.
 */
package com.lorvoro.home.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.home.widget.activeshelf.ActiveShelfItemManager;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public enum WidgetAction {
    /**
     * Moves the flipper forward one child on the single given id only; getAction never maps a
     * string to this constant.
     */
    SHOW_NEXT {
        @Override
        protected RemoteViews doAction(AppWidgetManager appWidgetManager, int id, RemoteViews remoteViews, Intent intent) {
            remoteViews.showNext(R.id.flipper);
            return remoteViews;
        }
    },
    SHOW_PREVIOUS {
        @Override
        protected RemoteViews doAction(AppWidgetManager appWidgetManager, int id, RemoteViews remoteViews, Intent intent) {
            remoteViews.showPrevious(R.id.flipper);
            return remoteViews;
        }
    },
    /**
     * Shows flipper child 0 on every instance of the provider, then asks for the flipper's
     * collection data to be reloaded.
     */
    DATABASE_CHANGE {
        @Override
        protected RemoteViews doAction(AppWidgetManager appWidgetManager, int id, RemoteViews remoteViews, Intent intent) {
            remoteViews.setInt(R.id.flipper, "setDisplayedChild", 0);
            return remoteViews;
        }

        @Override
        protected boolean shouldFullRefresh() {
            return true;
        }

        @Override
        protected void afterAction(final AppWidgetManager appWidgetManager, final int id, RemoteViews rv, Intent intent) {
            // The no-argument Handler binds to the calling thread's Looper, so this needs a thread
            // with a Looper; the 500 ms post runs only after the whole update loop in action has
            // published all instances.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.flipper);
                }
            }, 500);
        }
    },
    /**
     * Leaves the freshly built views unchanged, so each instance just receives the rebuilt layout
     * and then the same delayed data reload as DATABASE_CHANGE.
     */
    ORIENTATION_CHANGE {
        @Override
        protected RemoteViews doAction(AppWidgetManager appWidgetManager, int id, RemoteViews remoteViews, Intent intent) {
            return remoteViews;
        }

        @Override
        protected boolean shouldFullRefresh() {
            return true;
        }

        @Override
        protected void afterAction(final AppWidgetManager appWidgetManager, final int id, RemoteViews rv, Intent intent) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.flipper);
                }
            }, 500);
        }
    },
    /**
     * Opens the home screen and pushes the views unchanged; getAction never returns this constant.
     */
    GO_TO_LIBRARY {
        @Override
        protected RemoteViews doAction(AppWidgetManager appWidgetManager, int id, RemoteViews remoteViews, Intent intent) {
            CommonLaunchUtils.launchHome(NookApplication.getContext(), true);
            return remoteViews;
        }
    },
    CLICK_BOOK {
        @Override
        protected RemoteViews doAction(AppWidgetManager appWidgetManager, int id, RemoteViews remoteViews, Intent intent) {
            ActiveShelfItemManager active = ActiveShelfItemManager.getInstance(NookApplication.getContext());
            Log.d(TAG, "type = " + intent.getStringExtra("extra_widget_type"));
            String ean = intent.getStringExtra("com.lorvoro.home.widget.activeshelf.ean");
            // An EAN of "-1" ends the action with unchanged views, with no launch and no refresh
            // broadcast.
            if (ean.equals("-1")) {
                return remoteViews;
            }
            Product product = null;
            // The two reading and purchase widget types read the item from the library database;
            // every other type searches the active shelf list.
            if (intent.getStringExtra("extra_widget_type").equals("type_recently_purchase") || intent.getStringExtra("extra_widget_type").equals("type_currently_reading")) {
                LibraryDao dao = new LibraryDao(NookApplication.getContext(),true);
                // Filters on the single EAN across all media types, sorted most recent first and
                // without stacks; only the row at position 0 is turned into a product.
                LibraryItemCursor libraryItemCursor =  dao.query(LibraryDao.DaoMediaType.EVERYTHING, LibraryDao.DaoSortType.MOST_RECENT, LibraryDao.DaoQueryType.WITHOUT_STACKS, 1, new ArrayList<String>(Collections.singleton(ean)));
                if (libraryItemCursor != null && libraryItemCursor.getCount() > 0) {
                    product = Products.newParcelableLockerProductFromCursorAtPosition(libraryItemCursor, 0);
                }
                // The cursor is closed whether or not a row matched; the product was already built
                // from it before the close.
                if(libraryItemCursor != null) {
                    libraryItemCursor.close();
                }
            } else {
                // A null list means there is nothing to search, so the action stops without
                // launching.
                ArrayList<Product> list = active.reQuery(true);
                if (list == null) {
                    return remoteViews;
                }
                product = getProductFromEan(list, ean);
            }
            if (product != null) {
                Log.d(TAG, "product = " + product);
            } else {
                return remoteViews;
            }
            // A missing locker EAN throws NoSuchElementException, which is only logged, so such a
            // product still goes on to be opened.
            try {
                Log.d(TAG, "lockerEan = " + product.getLockerEan());
            } catch (NoSuchElementException e) {
                com.bn.nook.cloud.iface.Log.d(TAG, "Maybe it is a recommend book", e);
            }
            // Recommended products open their detail page by EAN, while all others are launched
            // directly.
            if (product.getIsRecommendProduct()) {
                LaunchUtils.showProductDetails(NookApplication.getContext(), product.getEan(), null);
            } else {
                launchProduct(product);
            }

            // Broadcast after either path; getAction maps this string to ACTION_NONE, which
            // republishes freshly built views.
            sendRefreshAction("com.lorvoro.home.widget.ACTION_UNKNOWN_CHANGE");
            return remoteViews;
        }

        // Linear scan where the first product whose EAN equals the given one wins; returns null
        // when none match or the list is empty.
        protected Product getProductFromEan(List<Product> products, String ean) {
            for (Product product : products) {
                if (product.getEan().equals(ean)) {
                    return product;
                }
            }
            return null;
        }

        // Two usage events are reported before the launch, so they are sent even if the launch
        // itself fails.
        protected void launchProduct(Product product) {
            LocalyticsUtils.reportDeviceHome("LaunchProduct");
            LocalyticsUtils.reportWidgetViewed(LocalyticsUtils.WidgetType.LIBRARY , LocalyticsUtils.WidgetAction.OPEN, product);
            ProductUtils.launchProduct(NookApplication.getContext(), product);
        }
    },
    /**
     * Fallback for any unrecognized action string; republishes the freshly built views unchanged.
     */
    ACTION_NONE {
        @Override
        protected RemoteViews doAction(AppWidgetManager appWidgetManager, int id, RemoteViews remoteViews, Intent intent) {
            return remoteViews;
        }
    };

    private static final String TAG = "WidgetAction";

    public void action(AppWidgetManager appWidgetManager, int id, IRemoteViewBuilder remoteViewBuilder, Intent intent) {
        if (shouldFullRefresh()) {
            // The provider class name comes from the intent, so a full refresh covers every
            // instance registered for that provider.
            ComponentName thisWidget = new ComponentName(NookApplication.getContext(), intent.getStringExtra("extra_provider_name"));
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : appWidgetIds) {
                // Id 0 is AppWidgetManager.INVALID_APPWIDGET_ID and is skipped.
                if (widgetId != 0) {
                    RemoteViews remoteViews = remoteViewBuilder.buildRemoteViews(widgetId, NookApplication.getContext());
                    // doAction edits the views before they are published; afterAction gets the
                    // same views object, which every constant here returns.
                    appWidgetManager.updateAppWidget(widgetId, doAction(appWidgetManager, widgetId, remoteViews, intent));
                    afterAction(appWidgetManager, widgetId, remoteViews, intent);
                }
            }
        } else {
            // Without a full refresh only the given id is rebuilt and updated.
            RemoteViews remoteViews = remoteViewBuilder.buildRemoteViews(id, NookApplication.getContext());
            appWidgetManager.updateAppWidget(id, doAction(appWidgetManager, id, remoteViews, intent));
            afterAction(appWidgetManager, id, remoteViews, intent);
        }
    }

    /**
     * Only DATABASE_CHANGE and ORIENTATION_CHANGE override this to return true.
     */
    protected boolean shouldFullRefresh() {
        return false;
    }

    protected abstract RemoteViews doAction(AppWidgetManager appWidgetManager, int id, RemoteViews remoteViews, Intent intent);

    protected void afterAction(AppWidgetManager appWidgetManager, int id, RemoteViews remoteViews, Intent intent) {

    }

    /**
     * Sends a bare intent that carries only the action string, with no extras or target.
     */
    protected void sendRefreshAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        AndroidUtils.sendBroadcastForO(NookApplication.getContext(), intent);
    }

    /**
     * Exact, case-sensitive match on three strings, so action must not be null; for example
     * "com.lorvoro.home.widget.ACTION_UNKNOWN_CHANGE" falls through to ACTION_NONE.
     */
    public static WidgetAction getAction(String action){
        if (action.equals("com.lorvoro.home.widget.activeshelf.CLICK_BOOK")) {
            return CLICK_BOOK;
        } else if (action.equals("com.lorvoro.home.widget.ACTION_ORIENTATION_CHANGE")) {
            return ORIENTATION_CHANGE;
        } else if (action.equals("com.lorvoro.home.widget.ACTION_DATABASE_CHANGE")) {
            return DATABASE_CHANGE;
        }else {
            return ACTION_NONE;
        }
    }
}
