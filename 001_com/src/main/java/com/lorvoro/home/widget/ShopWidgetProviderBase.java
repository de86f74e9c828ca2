/*
 * Provides the abstract base for shop widgets, passing lifecycle broadcasts to a
 * ShopWidgetController built over a ShopWidgetLayoutGenerator. It keeps a static cache of
 * shop_widget RemoteViews keyed by widget id, and every overridden callback clears it first.
 * onReceive creates the controllers and lets the controller see the intent before
 * AppWidgetProvider dispatches it to onUpdate, onDeleted, onDisabled or onEnabled. That order is
 * what makes the controller non-null in onDeleted and onDisabled, which do not create it
 * themselves. getRemoteViewInstanceIfNeed and updateRemoteViews are public, so code outside this
 * class can fill and push views.
 */
package com.lorvoro.home.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.home.widget.discovery.ShopWidgetController;
import com.lorvoro.home.widget.discovery.ShopWidgetLayoutGenerator;
import com.lorvoro.home.widget.discovery.ShopWidgetPhoneLayoutGenerator;

import com.lorvoro.app.lib.R;

public  abstract class ShopWidgetProviderBase extends AppWidgetProvider {
    /**
     * Static and raw-typed, so it is shared by every instance and subclass. Values are cast back
     * to RemoteViews on read.
     */
    private static SparseArray viewCache = new SparseArray<RemoteViews>();

    protected ShopWidgetController discoveryController;
    protected ShopWidgetLayoutGenerator discoveryDataSource;

    /**
     * Creates a blank shop_widget layout on the first request for an id. The same object is
     * returned until a callback clears the cache.
     */
    public RemoteViews getRemoteViewInstanceIfNeed(final Context context, int appWidgetId) {
        Log.d("ShopWidgetProviderBase", "getRemoteViewInstanceIfNeed");
        if (viewCache != null && viewCache.get(appWidgetId) == null) {
            Log.d("ShopWidgetProviderBase", "newView");
            viewCache.put(appWidgetId,
                    new RemoteViews(context.getPackageName(), R.layout.shop_widget));
        }

        RemoteViews views = (RemoteViews)viewCache.get(appWidgetId);
        return views;
    }

    /**
     * The default generator takes no shape argument. Subclasses may override this to supply their
     * own.
     */
    protected void ensureControllers(Context context) {
        if (discoveryDataSource == null) {
            discoveryDataSource = new ShopWidgetPhoneLayoutGenerator(context, this);
        }

        if (discoveryController == null) {
            discoveryController = new ShopWidgetController(this, getClass(), discoveryDataSource);
        }
    }

    public void refreshAllWidgets(Context context) {
        Log.d("ShopWidgetProviderBase", "refreshAllWidgets");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // getClass gives the concrete subclass, so only widgets of that provider are refreshed.
        final ComponentName componentName = new ComponentName(context.getPackageName(), getClass().getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId: appWidgetIds) {
            updateWidget(context, appWidgetId);
        }
    }

    public void updateRemoteViews(Context context, int widgetId, RemoteViews remoteViews) {
        // A null view set is ignored and nothing is pushed.
        if (remoteViews == null) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // 4 is View.INVISIBLE, which hides the progress bar but keeps its space in the layout.
        remoteViews.setViewVisibility(R.id.default_progress_bar, 4);
        appWidgetManager.updateAppWidget(widgetId, remoteViews);

        Log.d("ShopWidgetProviderBase", "updateRemoteViews, appWidgetId:" + widgetId);
    }

    public void updateWidget(Context context, final int widgetId) {
        Log.d("ShopWidgetProviderBase", "updateWidget, widgetID:" + widgetId);
        // The controller runs first. The cached instance for this id is pushed afterwards, and it
        // is a new blank layout if nothing has been cached since the last clear.
        discoveryController.updateAppWidget(context, widgetId);

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        mgr.updateAppWidget(widgetId, getRemoteViewInstanceIfNeed(context, widgetId));
        Log.d("ShopWidgetProviderBase", "updateWidget end");
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Log.d("ShopWidgetProviderBase", "onAppWidgetOptionsChanged with appWidgetId:" + appWidgetId);
        
        if (viewCache != null) {
            // Cleared so the next push starts from a freshly inflated layout for the new size.
            viewCache.clear();
        }
        ensureControllers(context);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidget(context, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int appWidgetIds[]) {
        Log.d("ShopWidgetProviderBase", "onDeleted with appWidgetIds:" + appWidgetIds + ", instance:" + this.hashCode());

        if (viewCache != null) {
            viewCache.clear();
        }

        // Uses the controller without creating it, so this depends on onReceive having run
        // ensureControllers first.
        discoveryController.onDeleted(context, appWidgetIds);
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d("ShopWidgetProviderBase", "onDisabled");
        if (viewCache != null) {
            viewCache.clear();
        }

        // As in onDeleted, the controller must already exist from onReceive.
        discoveryController.onDisabled(context);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Log.d("ShopWidgetProviderBase", "onEnable");
        if (viewCache != null) {
            viewCache.clear();
        }

        ensureControllers(context);
        super.onEnabled(context);
        // Pushes views to every existing widget of this provider once the controllers exist.
        refreshAllWidgets(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ShopWidgetProviderBase", "onReceive with intent:" + intent + ", instance:" + this.hashCode());

        if (viewCache != null) {
            viewCache.clear();
        }

        ensureControllers(context);
        Log.d("ShopWidgetProviderBase", "onReceive action = " + intent.getAction());

        // The controller sees every intent, including ones that the super call then routes to
        // another callback in this class.
        discoveryController.onReceive(context, intent);
        super.onReceive(context, intent);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("ShopWidgetProviderBase", "onUpdate with appWidgetIds:" + appWidgetIds);

        if (viewCache != null) {
            viewCache.clear();
        }

        ensureControllers(context);
        // Called before the controller so the base AppWidgetProvider step runs first.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        discoveryController.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
