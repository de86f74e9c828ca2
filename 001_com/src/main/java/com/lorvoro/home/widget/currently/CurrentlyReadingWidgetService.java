package com.lorvoro.home.widget.currently;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the currently reading widget's flipper its adapter, one factory per widget intent.
 */
public class CurrentlyReadingWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CurrentlyReadingRemoteViewsFactory(intent);
    }
}
