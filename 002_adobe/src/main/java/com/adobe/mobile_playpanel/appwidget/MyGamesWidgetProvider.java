/*
 * Drives a home-screen widget that shows one of three panels: a prompt to allow access, an
 * empty-games message with a button, or a grid of local games fed by MyGamesWidgetService. Every
 * broadcast it receives ends in setWidgetState. That method picks the panel from the user setting
 * and the local game count, then rebuilds each widget instance through loadRemoteViews and
 * setStateView. The chosen panel is held in currentWidgetState between those two steps. The
 * buttons send ALLOW_ACCESS or LAUNCH_AIR broadcasts back to this provider, while a click on a
 * grid item opens MyGamesWidgetClickHandlerActivity.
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

import com.adobe.app.AppManager;
import com.adobe.core.entity.ApkInfo;
import com.adobe.core.entity.UserSettingItem;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.sc.AnalyticsConstants;
import com.adobe.mobile_playpanel.util.LocalGameHelper;

import java.util.List;

public class MyGamesWidgetProvider extends BaseAppWidgetProvider {
	
	/**
	 * Broadcast action sent by the allow-access button; ALLOW_ACCESS_FLAG names its boolean extra,
	 * which loadRemoteViews always sets to true.
	 */
	public static String ALLOW_ACCESS = "com.adobe.mobile_playpanel.appwidget.MyGamesWidgetProvider.ALLOW_ACCESS";
	public static String ALLOW_ACCESS_FLAG = "ALLOW_ACCESS_FLAG";
	
	/**
	 * Panel codes kept in currentWidgetState and mapped to views by setStateView.
	 */
	public static final int STATE_NO_ACCESS = 0;
	public static final int STATE_NO_GAMES = 1;
	public static final int STATE_GAMES_GRID = 2;		
		
	private int currentWidgetState = STATE_GAMES_GRID;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		// UPDATE_LIST only reloads the grid's data. The panel and buttons are rebuilt by the
		// setWidgetState call below, which runs for every action, including ones matched by
		// neither branch.
		if (intent.getAction().equalsIgnoreCase(UPDATE_LIST)) {
			
			updateWidget(context);
			
		}else if (intent.getAction().equalsIgnoreCase(ALLOW_ACCESS)) {
			boolean flag = intent.getBooleanExtra(ALLOW_ACCESS_FLAG, false);
			
			// A missing or false extra leaves the setting untouched. A true one turns on
			// allow-notification in the user settings, so the next state check no longer picks
			// STATE_NO_ACCESS.
			if (flag) {
				UserSettingItem userSettingItem = AppManager.getUserSettingItem();
				userSettingItem.setAllowNotification(flag);
				
			}
		}
		setWidgetState(context);
	}
	
	@SuppressLint("NewApi")
	private void updateWidget(Context context)
	{
		// notifyAppWidgetViewDataChanged exists only from API 11, so older devices get no grid
		// refresh here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
					MyGamesWidgetProvider.class));
			
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.my_games_widget_grid_view);
		}
		
	}
	
	private int getMyGamesCount(Context context)
	{
		LocalGameHelper localHelper = LocalGameHelper.getInstance(context);
		List<ApkInfo> list = localHelper.getLocalGames();
		
		// A null list counts as zero games, which selects STATE_NO_GAMES.
		return list == null ? 0 : list.size(); 
	}
	
	protected void setStateView(RemoteViews views)
	{
		// Hiding all three panels first leaves exactly one visible, since currentWidgetState only
		// ever holds one of the three codes.
		views.setViewVisibility(R.id.my_games_widget_no_games, View.GONE);
		views.setViewVisibility(R.id.my_games_widget_no_access, View.GONE);
		views.setViewVisibility(R.id.my_games_widget_grid_view, View.GONE);
		
		switch(currentWidgetState){
			case STATE_NO_ACCESS:
				views.setViewVisibility(R.id.my_games_widget_no_access, View.VISIBLE);
				break;
			case STATE_NO_GAMES:
				views.setViewVisibility(R.id.my_games_widget_no_games, View.VISIBLE);
				break;
			case STATE_GAMES_GRID:
				views.setViewVisibility(R.id.my_games_widget_grid_view, View.VISIBLE);
				break;
		}
	}
	
	@Override
	protected void setWidgetState(Context context)
	{
		try{
			UserSettingItem userItem = AppManager.getUserSettingItem();
			// Access is checked before the game count. With notifications disabled the widget
			// shows STATE_NO_ACCESS even when games exist; with them enabled and zero games it
			// shows STATE_NO_GAMES. If reading either value throws, currentWidgetState keeps its
			// previous value.
			if (!userItem.isAllowNotification()) {
				//User doesn't allow to access
				currentWidgetState = STATE_NO_ACCESS;
			}
			else if(getMyGamesCount(context)==0)
			{
				currentWidgetState = STATE_NO_GAMES;
			}
			else
			{
				currentWidgetState = STATE_GAMES_GRID;
			}
		}catch(Exception ex){
			
		}		
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyGamesWidgetProvider.class));
		
		// The loop variable is an index into appWidgetIds, not an id. Each instance gets a fresh
		// RemoteViews, which loadRemoteViews wires before the state panel is applied and the views
		// are pushed.
		for(int appWidgetId = 0; appWidgetId < appWidgetIds.length; appWidgetId++) 
		{
			RemoteViews widgetViews = new RemoteViews(context.getPackageName(), getLayoutID());
			loadRemoteViews(context, widgetViews, appWidgetIds[appWidgetId]);
			
			setStateView(widgetViews);
			appWidgetManager.updateAppWidget(appWidgetIds[appWidgetId], widgetViews);//update widget
		}
	}
	
	@SuppressLint("NewApi")
	@Override()
	protected void loadRemoteViews(Context context, RemoteViews widgetViews, int appWidgetId) 
	{
			//set up the collection
			Intent svcIntent = new Intent(context, MyGamesWidgetService.class);
			
			// The grid's items come from the RemoteViewsFactory that MyGamesWidgetService
			// supplies.
			widgetViews.setRemoteAdapter(appWidgetId, R.id.my_games_widget_grid_view, svcIntent);
			
			//Set up the 'game icon' click intent
			Intent gameIntentTemplate = new Intent(context, MyGamesWidgetClickHandlerActivity.class);
			PendingIntent gameIntentTemplatePending = PendingIntent.getActivity(context, 0, gameIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
	        
			// Grid items can only merge their own fill-in data into this one template.
			// FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent instead of creating
			// a second one.
			widgetViews.setPendingIntentTemplate(R.id.my_games_widget_grid_view, gameIntentTemplatePending);
			
			//Allow access button
			Intent notificationIntent= new Intent(context, MyGamesWidgetProvider.class);
			notificationIntent.setAction(ALLOW_ACCESS);
			notificationIntent.putExtra(ALLOW_ACCESS_FLAG, true);
			// Both broadcasts use request code 0; they stay separate PendingIntents because their
			// actions differ.
			PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			widgetViews.setOnClickPendingIntent(R.id.btn_my_games_not_allowed, notificationPendingIntent);
			
			//Launch AIR
			Intent airIntent = new Intent(context, MyGamesWidgetProvider.class);
			airIntent.setAction(LAUNCH_AIR);
	
			PendingIntent airPendingIntent = PendingIntent.getBroadcast(context, 0, airIntent, 0);
			widgetViews.setOnClickPendingIntent(R.id.btn_my_games_not_present, airPendingIntent);
			
			// Records that the widget was shown; onDisable records the same key as false.
			setWidgetViewedFlag(context, AnalyticsConstants.STATE_MY_GAMES_WIDGET_CREATED,"widgetShown", true);
	 }
	
	@Override
	protected int getLayoutID() {	
		return R.layout.my_games_widget;
	}
	
	@Override
	protected void onDisable(Context context) {
		setWidgetViewedFlag(context, AnalyticsConstants.STATE_MY_GAMES_WIDGET_CREATED,"widgetShown", false);
	}
}
