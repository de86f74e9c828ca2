package com.lorvoro.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar over a list with one filter: the chosen filter's title, which a tap on the bar opens the
 * choices under, and the sort label beside it.
 */
public class SingleFilterBarView extends LinearLayout {
    private final TextView title;
    private final TextView sort;

    public SingleFilterBarView(Context context) {
        this(context, null);
    }

    public SingleFilterBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        title = new TextView(context);
        title.setAllCaps(true);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        sort = new TextView(context);
        addView(sort, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTextTitle(CharSequence text) {
        title.setText(text);
    }

    public void disableAllCaps() {
        title.setAllCaps(false);
    }

    public void hideSortViews() {
        sort.setVisibility(GONE);
    }

    /** The view that the filter's choices open under. */
    public TextView getFilterAnchor() {
        return title;
    }
}
