/*
 * Shared base for the app's home-screen widgets. onUpdate builds a RemoteViews from the subclass
 * layout for each widget id, has the subclass fill it and refresh its state, then pushes it to
 * AppWidgetManager. onReceive handles two actions after the standard dispatch: LAUNCH_AIR starts a
 * fixed package's launch intent through AlarmManager and ends the process, and the system's
 * disabled broadcast is passed to onDisable. setWidgetViewedFlag keeps a boolean preference so
 * that an analytics state is sent only when the flag turns from false to true.
 */
package com.adobe.mobile_playpanel.appwidget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.adobe.mobile.Analytics;

/**
 * 
 * BaseAppWidgetProvider
 * 
 * The base class for all Play widgets.
 * 
 *
 */
public abstract class BaseAppWidgetProvider extends AppWidgetProvider {

    /**
     * Action carried by widget click broadcasts that makes onReceive start the fixed package;
     * matched without regard to case.
     */
    public static String LAUNCH_AIR = "LAUNCH_AIR";
    /**
     * Action that subclasses handle to refresh list data; onReceive here does not act on it.
     */
    public static String UPDATE_LIST = "UPDATE_LIST";

    protected abstract int getLayoutID();

    @SuppressLint("NewApi")
    protected abstract void loadRemoteViews(Context context, RemoteViews remoteViews, int widgetId);

    protected abstract void setWidgetState(Context context);
    
    protected abstract void onDisable(Context context);

    @SuppressLint("NewApi")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Collection widgets need API 11; on older versions no views are built and only the
        // superclass runs.
        if (Build.VERSION.SDK_INT >= 11) { // check sdk version
                                           // >= android 3.0
            final int N = appWidgetIds.length;

            for (int i = 0; i < N; i++) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutID());
                
                loadRemoteViews(context, remoteViews, appWidgetIds[i]);

                // Runs once per widget id with only the context, so a subclass that rebuilds every
                // widget inside it repeats that work once per id.
                setWidgetState(context);

                // This update for the id comes after any update made inside setWidgetState just
                // above.
                appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);

            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Standard widget broadcasts such as APPWIDGET_UPDATE reach onUpdate through this call
        // before the custom actions are checked.
        super.onReceive(context, intent);

        if (intent.getAction().equalsIgnoreCase(LAUNCH_AIR)) {
            try {
                // Request code 10000 with FLAG_CANCEL_CURRENT replaces any pending launch made
                // earlier with the same code.
                PendingIntent mPendingIntent = PendingIntent.getActivity(context, 10000, context
                        .getPackageManager().getLaunchIntentForPackage("com.adobe.air"),
                        PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The alarm is held by the system and fires 100 ms of wall-clock time from now,
                // after this process is gone.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                // Ends the process with status 2 right after scheduling; any exception in this
                // block is ignored.
                System.exit(2);

            } catch (Exception e) {

            }
        } else if (intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
           // The system sends ACTION_APPWIDGET_DISABLED when the last instance of this provider is
           // removed.
           onDisable(context);
        }

    }

    /**
     * Send a state SC when widgets are first opened to track number of times
     * the widget has been installed on desktops
     * 
     * @param context
     */
	protected void setWidgetViewedFlag(Context context, final String widgetCreatedSC, String preferenceString, boolean setValue) {
		try {
		    SharedPreferences prefs = PreferenceManager
		            .getDefaultSharedPreferences(context);
		    
	    	// A missing key reads as false.
	    	boolean widgetShown = prefs.getBoolean(preferenceString, false);
	    	// Writes and tracks only on change: two calls with true send one state, and a call
	    	// with false resets it so the next true sends again.
	    	if (widgetShown != setValue) {
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putBoolean(preferenceString, setValue);
		        editor.commit();
		        if (setValue) {
		        	Analytics.trackState(widgetCreatedSC, null);
		        }
	    	}
		} catch (Exception e) {
		}
	}
}
