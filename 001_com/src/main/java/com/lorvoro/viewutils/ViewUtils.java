package com.lorvoro.viewutils;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Measuring and placing helpers for views.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * The width, in pixels, of the widest of the adapter's item views.
     */
    public static int getWidestView(Context context, Adapter adapter) {
        int widest = 0;
        View view = null;
        FrameLayout parent = new FrameLayout(context);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            view = adapter.getView(i, view, parent);
            view.measure(unspecified, unspecified);
            widest = Math.max(widest, view.getMeasuredWidth());
        }
        return widest;
    }
}
