/*
 * Routes each broadcast and lifecycle callback of the active shelf widget to one
 * ActiveShelfWidgetController, created lazily for each provider object, and pushes the RemoteViews
 * it builds to the host. A static SparseArray holds one RemoteViews per widget id. onReceive
 * empties that array first, so for one broadcast the controller's handling of the raw intent and
 * the callbacks that super.onReceive then dispatches all fill fresh views. Every call for the same
 * id during that broadcast edits one shared object until updateRemoteViews sends it.
 */
package com.lorvoro.home.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.lorvoro.app.lib.R;
import com.lorvoro.home.widget.activeshelf.ActiveShelfWidgetController;

/**
 * The active shelf widget: recent library items. The controller builds the views; this provider
 * keeps one RemoteViews per widget id and pushes them to the host.
 */
public class ActiveShelfWidgetProvider extends AppWidgetProvider {

    /**
     * Static, so every provider object sees the same views for an id, keyed by app widget id.
     */
    private static final SparseArray<RemoteViews> viewCache = new SparseArray<>();

    private ActiveShelfWidgetController controller;

    private ActiveShelfWidgetController getController() {
        if (controller == null) {
            controller = new ActiveShelfWidgetController(this, getClass());
        }
        return controller;
    }

    public int getLayoutId() {
        return R.layout.activeshelf_layout;
    }

    /**
     * Returns the same RemoteViews for an id until the next broadcast clears the cache.
     */
    public RemoteViews getRemoteViewInstanceIfNeed(Context context, int appWidgetId) {
        RemoteViews views = viewCache.get(appWidgetId);
        // On a miss, the views start empty from getLayoutId's layout; later calls for this id add
        // to this object, not to a new one.
        if (views == null) {
            views = new RemoteViews(context.getPackageName(), getLayoutId());
            viewCache.put(appWidgetId, views);
        }
        return views;
    }

    public void updateRemoteViews(Context context, int widgetId, RemoteViews remoteViews) {
        // A null views object is skipped, so the host keeps whatever it showed before.
        if (remoteViews == null) {
            return;
        }
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Clearing before any dispatch means no actions from an earlier broadcast carry over into
        // this one's views.
        viewCache.clear();
        getController().onReceive(context, intent);
        // The controller sees the raw intent before super.onReceive calls the overrides below,
        // which reach the controller again.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        getController().onUpdate(context, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        getController().onAppWidgetOptionsChanged(context, appWidgetId, newOptions);
    }

    @Override
    public void onEnabled(Context context) {
        getController().onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        getController().onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        getController().onDeleted(context, appWidgetIds);
    }
}
