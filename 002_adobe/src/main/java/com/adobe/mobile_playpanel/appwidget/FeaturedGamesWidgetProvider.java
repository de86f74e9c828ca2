/*
 * Provider for the featured games widget. loadRemoteViews binds the list view to
 * FeaturedGamesWidgetService and sets the click templates, and setWidgetState counts the stored
 * featured games and rebuilds every instance with either the list or the no-games panel. onReceive
 * runs the base handling, refreshes list data on UPDATE_LIST, then re-runs setWidgetState for
 * every action it receives. currentWidgetState is written by setWidgetState and read by
 * setStateView within the same call.
 */
package com.adobe.mobile_playpanel.appwidget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.adobe.core.entity.FeaturedGamesInfo;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.util.StoredFeaturedGames;

import java.util.List;

/**
 * 
 * FeaturedGamesWidgetProvider
 * 
 * The featured games widget lets users see a list of Adobe's featured games
 * from Play
 * 
 * 
 */

public class FeaturedGamesWidgetProvider extends BaseAppWidgetProvider {

    /**
     * Each state makes setStateView show one panel: STATE_NO_GAMES the empty panel,
     * STATE_GAMES_LIST the list.
     */
    public static final int STATE_NO_GAMES = 1, STATE_GAMES_LIST = 2;

    /**
     * The system makes a new receiver object for each broadcast, so this field only carries the
     * state from setWidgetState to setStateView.
     */
    private int currentWidgetState = STATE_NO_GAMES;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // UPDATE_LIST is broadcast by the views factory when it finds no stored games.
        if (intent.getAction().equalsIgnoreCase(BaseAppWidgetProvider.UPDATE_LIST)) {
            updateWidget(context);
        }

        // Runs for every action, so panel visibility is re-checked after updates, disables and
        // list refreshes.
        setWidgetState(context);

    }

    @SuppressLint("NewApi")
    private void updateWidget(Context context) {
        if (Build.VERSION.SDK_INT >= 11) { // check sdk version >=
                                           // android 3.0
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            int[] ids =
                    widgetManager.getAppWidgetIds(new ComponentName(context,
                            FeaturedGamesWidgetProvider.class));
            // Makes the list's factory run onDataSetChanged, which reloads games from
            // StoredFeaturedGames.
            widgetManager.notifyAppWidgetViewDataChanged(ids, R.id.featured_games_widget_list_view);

        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void loadRemoteViews(Context context, RemoteViews remoteViews, int widgetId) {
        Intent svcIntent = new Intent(context, FeaturedGamesWidgetService.class);

        remoteViews.setRemoteAdapter(widgetId, R.id.featured_games_widget_list_view, svcIntent);

        Intent clickIntent =
                new Intent(context, FeaturedGamesWidgetClickInstallHandler.class);

        // Row clicks fill extras into this template; request code 0 with FLAG_UPDATE_CURRENT keeps
        // one PendingIntent for the handler.
        PendingIntent clickPI =
                PendingIntent.getActivity(context, 0, clickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // Each row's fill-in intent adds the package name, plus LAUNCH_GAME_DETAILS for the icon,
        // to the template before the handler starts.
        remoteViews.setPendingIntentTemplate(R.id.featured_games_widget_list_view, clickPI);
        Intent installIntent =
                new Intent(context, FeaturedGamesWidgetProvider.class);
        // The no-games button broadcasts LAUNCH_AIR back to this provider, where the base
        // onReceive handles it.
        installIntent.setAction(BaseAppWidgetProvider.LAUNCH_AIR);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, installIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.btn_featured_games_not_present, pendingIntent);

        // Runs each time views are built, but the analytics state goes out only once until
        // onDisable clears the flag.
        setWidgetViewedFlag(context, "mobile_playpanel_State_featuredgames_widget_created", "featuredWidgetShown", true);
        
    }

    @Override
    protected int getLayoutID() {
        return R.layout.featured_games_widget;
    }

    protected void setStateView(RemoteViews remoteViews) {
        // Both panels are hidden first so only the one matching the state is shown; an unknown
        // state leaves both hidden.
        remoteViews.setViewVisibility(R.id.featured_games_widget_no_games, View.GONE);
        remoteViews.setViewVisibility(R.id.featured_games_widget_list_view, View.GONE);
        switch (currentWidgetState) {
        case STATE_NO_GAMES:
            remoteViews.setViewVisibility(R.id.featured_games_widget_no_games, View.VISIBLE);
            break;

        case STATE_GAMES_LIST:
            remoteViews.setViewVisibility(R.id.featured_games_widget_list_view, View.VISIBLE);
            break;
        }

    }

    @Override
    protected void setWidgetState(Context context) {
    	// Determine this widget's state
        int widgetState = STATE_NO_GAMES;
        // If counting throws, the state stays STATE_NO_GAMES; a null or empty list gives 0 and
        // also no games, while 3 games give STATE_GAMES_LIST.
        try {
        	int featuredGamesCount = getFeaturedGamesCount(context);
            if (featuredGamesCount == 0) {
                widgetState = STATE_NO_GAMES;
            } else {
                widgetState = STATE_GAMES_LIST;
            }
        } catch (Exception e) {
        }

    	// Update state for all existing widgets that use this layout.
        currentWidgetState = widgetState;
        
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] ids =
                widgetManager.getAppWidgetIds(new ComponentName(context,
                        FeaturedGamesWidgetProvider.class));

        final int N = ids.length;

        for (int i = 0; i < N; i++) {

            // updateAppWidget replaces the whole layout, so each id gets fresh views with the
            // adapter and clicks bound again before visibility is set.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutID());

            loadRemoteViews(context, remoteViews, ids[i]);

            setStateView(remoteViews);

            widgetManager.updateAppWidget(ids[i], remoteViews);

        }

    
    }
    
    private int getFeaturedGamesCount(Context context) {
        // How many featured games do we have?
        StoredFeaturedGames featuredGamesHelper = StoredFeaturedGames.getInstance(context);
        List<FeaturedGamesInfo> featuredGamesList = featuredGamesHelper.getFeaturedGames();
        
        // A null list counts as zero games.
        return (featuredGamesList == null) ? 0 : featuredGamesList.size();
    }

	@Override
	protected void onDisable(Context context) {
		// Clearing the flag when the last widget goes lets a later new widget send the created
		// state again.
		setWidgetViewedFlag(context, "mobile_playpanel_State_featuredgames_widget_created", "featuredWidgetShown", false);
	}

}
