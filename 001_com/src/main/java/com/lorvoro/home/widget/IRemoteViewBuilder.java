/*
 * Builds a widget's RemoteViews for a given provider id and Context.
 */
package com.lorvoro.home.widget;

import android.content.Context;
import android.widget.RemoteViews;

public interface IRemoteViewBuilder {

	public RemoteViews buildRemoteViews(int providerId, Context context);
}
