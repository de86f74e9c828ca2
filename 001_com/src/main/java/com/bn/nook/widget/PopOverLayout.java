package com.bn.nook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The root of a popover: its arrows and content frame in a row or a column, as the popover
 * orients it.
 */
public class PopOverLayout extends LinearLayout {

    public PopOverLayout(Context context) {
        super(context);
    }

    public PopOverLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
