package com.lorvoro.home.widget.shortcut;

import android.appwidget.AppWidgetProvider;

/**
 * The last read shortcut widget, which the widget service refreshes with the current read widget.
 * The manifest registers no such widget, so no host binds one.
 */
public class LastReadWidgetProvider extends AppWidgetProvider {
}
