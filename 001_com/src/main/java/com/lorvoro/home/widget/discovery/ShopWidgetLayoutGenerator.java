/*
 * Abstract builder of the RemoteViews for each widget state the controller shows; setOrientation
 * is called before layouts are built, so later layouts can follow the current orientation.
 */
package com.lorvoro.home.widget.discovery;

import android.widget.RemoteViews;

public abstract class ShopWidgetLayoutGenerator {
    public abstract void setOrientation(int orientation);

    public abstract RemoteViews setupDefaultLayout(int id);

    public abstract RemoteViews setupNoConnectLayout(int id);

    public abstract RemoteViews setupLayoutFromPDList(ShopPromotionModel model, int currentIndex, int widgetId);

    public abstract RemoteViews setupSkipOobeLayout(int id);
   
    public abstract RemoteViews setupChildLayout();
   
    public abstract RemoteViews setupDownloadFailLayout(int id);
}
