package com.lorvoro.home.widget.activeshelf;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the active shelf widget's grid its adapter, one factory per widget intent.
 */
public class ActiveShelfWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ActiveShelfRemoteViewsFactory(intent);
    }
}
