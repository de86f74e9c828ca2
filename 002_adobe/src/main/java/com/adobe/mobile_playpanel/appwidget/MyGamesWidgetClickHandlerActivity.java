/*
 * Activity started by clicks on the my games widget, with its work done in onResume. A launch from
 * the recents list schedules a fixed package's launch intent 100 ms later through AlarmManager and
 * finishes. Otherwise it reads the package name extra, starts that app in a new task while
 * recording an analytics state, and finishes.
 */
package com.adobe.mobile_playpanel.appwidget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.adobe.mobile.Analytics;

/**
 * 
 * MyGamesWidgetClickHandlerActivity
 * 
 * The utility class used to handle the click event from any element in the my
 * games widget.
 * 
 *
 */
public class MyGamesWidgetClickHandlerActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent launchIntent = getIntent();

        if ((launchIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            Intent intent =
                    getPackageManager().getLaunchIntentForPackage("com.adobe.air");

            // Request code 10000 with FLAG_CANCEL_CURRENT replaces any launch the base provider
            // scheduled with the same code.
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, 10000, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            finish();
        } else {

            // Same key string as FeaturedGamesWidgetService.PACKAGE_NAME.
            String packageName = launchIntent.getStringExtra("packageName");

            if (packageName != null) {
                PackageManager manager = getPackageManager();
                try {
                    Intent i = manager.getLaunchIntentForPackage(packageName);
                    // Apps with no launcher entry give null, so nothing opens and nothing is
                    // tracked.
                    if (i != null) {
                    	Analytics.trackState("mobile_playpanel_Action_mygames_widget_game_opened", null);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                } catch (Exception e) {

                }
            }

            finish();
        }

    }

}
