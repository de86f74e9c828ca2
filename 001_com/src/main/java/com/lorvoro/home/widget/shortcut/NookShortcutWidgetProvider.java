package com.lorvoro.home.widget.shortcut;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.home.widget.NookHomeWidgetService;
import com.lorvoro.library.common.dao.LibraryDao;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the shortcut widgets that show one library item. Subclasses build the views in
 * updateWidget; the refreshes of the widget service reach them once initialize has run.
 */
public abstract class NookShortcutWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "NookShortcutWidgetProvider";

    /**
     * One single-thread executor is shared by every shortcut widget, so their view builds run one
     * at a time and off the receiver thread.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private static LibraryDao sDataSource;

    public static Executor getExecutor() {
        return sExecutor;
    }

    public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String action);

    /**
     * Starts the widget service with refresh_shortcut set, so that it forwards sync and download
     * events to the shortcut widgets. A failed start is logged and the update still proceeds.
     */
    protected void initialize(Context context) {
        try {
            Intent intent = new Intent(context, NookHomeWidgetService.class);
            intent.putExtra("refresh_shortcut", true);
            context.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "initialize: cannot start the widget service", e);
        }
    }

    /**
     * The library the shortcut items come from, opened once for the process; it follows the
     * current profile, whose titles the items are.
     */
    protected static synchronized LibraryDao getDataSource(Context context) {
        if (sDataSource == null) {
            sDataSource = new LibraryDao(context.getApplicationContext(), true);
        }
        return sDataSource;
    }

    /**
     * The launcher's resize broadcast names the widget in its "widgetId" extra; that widget is
     * built again for its new size.
     */
    protected void handleResize(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        int appWidgetId = intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return;
        }
        updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId, intent.getAction());
    }
}
