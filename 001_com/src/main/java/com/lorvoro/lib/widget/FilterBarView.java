package com.lorvoro.lib.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bar over a list that shows how many items it holds and its sort order: a tap on the type,
 * the filter or the sort text calls the listener given for it. The sort text is the anchor of the
 * sort popup.
 */
public class FilterBarView extends LinearLayout {
    private final TextView mCount;
    private final TextView mType;
    private final TextView mSort;

    public FilterBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mType = new TextView(context);
        mCount = new TextView(context);
        mSort = new TextView(context);
        addView(mType);
        addView(mCount, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mSort);
    }

    /** Shows or hides the media type choice. */
    public void showTypeToggle(boolean show) {
        mType.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** The listeners of the type, the filter (the count) and the sort text; null leaves one idle. */
    public void setOnFilterClickListener(View.OnClickListener type, View.OnClickListener filter, View.OnClickListener sort) {
        mType.setOnClickListener(type);
        mCount.setOnClickListener(filter);
        mSort.setOnClickListener(sort);
    }

    public View getSortTypeAnchor() {
        return mSort;
    }

    /** The type's text, and the sort order after its header. */
    public void setTitleText(CharSequence type, CharSequence sortHeader, CharSequence sort) {
        mType.setText(type);
        mSort.setText(TextUtils.isEmpty(sortHeader) ? sort : TextUtils.concat(sortHeader, " ", sort));
    }

    public void setCount(int count) {
        mCount.setText(String.valueOf(count));
    }
}
