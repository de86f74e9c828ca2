/*
 * Activity started by clicks inside the featured games list. It reads the package name extra and,
 * if the LAUNCH_GAME_DETAILS extra is true, records an analytics state and opens
 * GameDetailsActivity; otherwise it records an install state and opens the store page for that
 * package. Every path ends by finishing the activity, so nothing of it stays on screen.
 */
package com.adobe.mobile_playpanel.appwidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.mobile.Analytics;
import com.adobe.mobile_playpanel.GameDetailsActivity;
import com.adobe.mobile_playpanel.MainActivity;

import java.util.HashMap;

/**
 * 
 * FeaturedGamesWidgetClickInstallHandler
 * 
 * The utility class used to handle the click event from any element in the
 * featured games widget.
 *
 */
public class FeaturedGamesWidgetClickInstallHandler extends Activity {

    /**
     * Boolean extra set only by the row icon's fill-in intent; when absent the click is treated as
     * an install.
     */
    public static String LAUNCH_GAME_DETAILS = "LaunchGameDetails";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent clickIntent = getIntent();
        
        // A launch from the recents list carries the old click intent again, so the user is sent
        // to MainActivity instead of repeating the action.
        if ((clickIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        String packageName = clickIntent.getStringExtra(FeaturedGamesWidgetService.PACKAGE_NAME);

        if (packageName == null) {
            // with no package name we can just bail out
            finish();
            return;
        }
        
        HashMap<String, Object> contextData = new HashMap<String, Object>();
        // The package name is reported under the "GameName" key for both branches.
        contextData.put("GameName", packageName);
        
        boolean launchDetails = clickIntent.getBooleanExtra(LAUNCH_GAME_DETAILS, false);

        if (launchDetails) {
        	Analytics.trackState("mobile_playpanel_Action_featuredgames_widget_gamedetails_opened", contextData);
            Intent gamesDetailIntent = new Intent(getApplicationContext(), GameDetailsActivity.class);
            gamesDetailIntent.putExtra(GameDetailsActivity.GAMEDETAIL_PACKAGENAME, packageName);
            gamesDetailIntent.putExtra(GameDetailsActivity.FROM_WIDGET, true);
            // With CLEAR_TOP and NO_HISTORY the details screen is not kept in the back stack once
            // the user leaves it.
            gamesDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            gamesDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(gamesDetailIntent);
        } else {
        	Analytics.trackState("mobile_playpanel_Action_featuredgames_widget_game_installed", contextData);
            final String prefix = "market://details?id=";

            try {
                startActivity(Intent.parseUri(prefix + packageName, 0)
                        .setAction("android.intent.action.VIEW")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            } catch (Exception e) {
            }
        }

        finish();
    }

}
