/*
 * Provides the shop widget provider, which builds its controller over a LONG-shaped phone layout
 * generator and reports widget add, remove and resize events to analytics. Its options-changed
 * override does not call the base version. On a resize it therefore skips clearing the view cache
 * and the updateWidget push, and only asks the controller to update that widget.
 */
package com.lorvoro.home.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

import com.lorvoro.home.widget.discovery.ShopWidgetController;
import com.lorvoro.home.widget.discovery.ShopWidgetPhoneLayoutGenerator;
import com.lorvoro.usage.AnalyticsManager;

public class ShopWidgetProvider extends ShopWidgetProviderBase {

    @Override
    protected void ensureControllers(Context context) {
        // Each object is created lazily, once per provider instance. The data source comes first
        // because the controller is built over it.
        if (discoveryDataSource == null) {
            discoveryDataSource = new ShopWidgetPhoneLayoutGenerator(context, this, ShopWidgetPhoneLayoutGenerator.Shape.LONG);
        }

        if (discoveryController == null) {
            discoveryController = new ShopWidgetController(this, getClass(), discoveryDataSource);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        ensureControllers(context);
        // Relies on the controller alone to push the new views for this widget id.
        discoveryController.updateAppWidget(context, appWidgetId);
        // Report discovery widget size after configuring
        AnalyticsManager.reportWidgetResized("DISCOVERY", newOptions);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // The analytics report follows the base cleanup, which clears the cache and disables the
        // controller.
        AnalyticsManager.reportWidgetModified("DISCOVERY", "REMOVE");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Runs after the base has created the controllers and refreshed every widget.
        AnalyticsManager.reportWidgetModified("DISCOVERY", "ADD");
    }
}
