/*
 * Hands the widget's grid a new MyGamesWidgetViewsFactory for each request, built on the
 * application context and the intent that MyGamesWidgetProvider passes to setRemoteAdapter.
 */
package com.adobe.mobile_playpanel.appwidget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MyGamesWidgetService extends RemoteViewsService {
	
	public static final String PACKAGE_NAME = "packageName";
	public static final String GAME_OBJECT = "gameObject";
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new MyGamesWidgetViewsFactory(this.getApplicationContext(), intent);
	}
}
