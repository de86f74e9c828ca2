/*
 * Service the list's remote adapter binds to; each call hands back a
 * FeaturedGamesWidgetViewsFactory made on the application context, and PACKAGE_NAME is the extra
 * key that rows and the click handler share.
 */
package com.adobe.mobile_playpanel.appwidget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.widget.RemoteViewsService;

@TargetApi(11)
public class FeaturedGamesWidgetService extends RemoteViewsService {
 
  public static final String PACKAGE_NAME="packageName";
 
  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return(new FeaturedGamesWidgetViewsFactory(this.getApplicationContext(), intent));
  }
}
