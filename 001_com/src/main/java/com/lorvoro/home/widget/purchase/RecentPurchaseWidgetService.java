package com.lorvoro.home.widget.purchase;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the recent purchases widget's flipper its adapter, one factory per widget intent.
 */
public class RecentPurchaseWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new RecentPurchaseRemoteViewsFactory(intent);
    }
}
