/*
 * Shows a home-screen widget whose only action is opening SearchActivity, and rebuilds it when the
 * widget host asks for an update. Two custom broadcasts are handled on top of the standard ones.
 * One rebuilds a single widget by id. The other turns a resize report in grid spans into a size
 * bundle and passes it to onAppWidgetOptionsChanged.
 */
package com.lorvoro.home.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.ActivityHelper
import com.lorvoro.lib.search.SearchActivity
import com.lorvoro.app.lib.R

class SearchWidgetProvider : AppWidgetProvider() {
    private val logTag: String = SearchWidgetProvider::class.java.simpleName

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        Log.d(logTag, "onDeleted")
    }

    public override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        Log.d(logTag, "onDisabled")
    }

    public override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        Log.d(logTag, "onEnable")
    }

    /**
     * The base class first dispatches the standard widget broadcasts; only then are the two custom
     * actions matched, so both kinds of broadcast share this one receiver.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        if (intent != null && intent.action != null && intent.action == UPDATE_SHORTCUT_INTENT) {
            // If the extra is missing, the default 0 is passed on as the widget id.
            val appWidgetId = intent.getIntExtra(EXTRA_APPWIDGET_ID, 0)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            updateWidget(context, appWidgetManager, appWidgetId)
        } else if (intent != null && intent.action != null && intent.action == SEC_TW_WIDGET_RESIZE_INTENT) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            handleResize(context, appWidgetManager, intent)
        }
    }

    /**
     * Only reached from onReceive with a non-null intent, which is what the !! relies on.
     */
    private fun handleResize(context: Context?, appWidgetManager: AppWidgetManager?, intent: Intent?) {
        val appWidgetId = intent!!.getIntExtra(EXTRA_WIDGETID, 0)
        val spanX = intent.getIntExtra(EXTRA_WIDGET_SPANX, 0)
        val spanY = intent.getIntExtra(EXTRA_WIDGET_SPANY, 0)

        Log.d(logTag, "handleTouchWizResize: spanX = $spanX, spanY = $spanY")
        // Any missing or non-positive id or span skips the resize, since 0 is also the default for
        // an absent extra.
        if (appWidgetId > 0 && spanX > 0 && spanY > 0) {
            val appWidgetOptions = Bundle()

            // Each span counts for 74 in both directions, so spanX 3 and spanY 2 give a min width
            // of 222 and a min height of 148.
            appWidgetOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, spanY * 74)
            appWidgetOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, spanX * 74)
            onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, appWidgetOptions)
        }
    }

    public override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Log.d(logTag, "onUpdate")

        if (appWidgetIds != null) {
            for (appWidgetId in appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }

    private fun updateWidget(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int
    ) {
        // Opens search when the widget is clicked
        val appIntent = Intent(context, SearchActivity::class.java)
        // If SearchActivity is already in the task, the activities above it are cleared rather
        // than a new copy being stacked.
        appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Using the widget id as the request code gives each widget its own PendingIntent instead
        // of all widgets sharing and overwriting one.
        val appPendingIntent = PendingIntent.getActivity(
            context,
            appWidgetId,
            appIntent,
            ActivityHelper.getPendingIntentFlags()
        )
        val remoteViews =
            RemoteViews(context?.packageName, R.layout.appwidget_search)

        remoteViews.setOnClickPendingIntent(R.id.appwidget_search, appPendingIntent)

        appWidgetManager?.updateAppWidget(appWidgetId, remoteViews)
    }

    companion object {
        /**
         * Extra keys read from the custom broadcasts; the resize broadcast uses different keys
         * from the update broadcast.
         */
        private val EXTRA_APPWIDGET_ID: String = "appwidgetId"
        private val EXTRA_WIDGETID: String = "widgetId"
        private val EXTRA_WIDGET_SPANX: String = "widgetspanx"
        private val EXTRA_WIDGET_SPANY: String = "widgetspany"

        private val UPDATE_SHORTCUT_INTENT: String = "com.lorvoro.home.widget.shortcut.ACTION_UPDATE"
        private val SEC_TW_WIDGET_RESIZE_INTENT: String =
            "com.sec.android.widgetapp.APPWIDGET_RESIZE"
    }
}
