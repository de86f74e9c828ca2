package com.lorvoro.lib.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;

/**
 * The bar over a list that shows how many items it holds and its sort order: a tap on the type,
 * the filter or the sort text calls the listener given for it. The sort text is the anchor of the
 * sort popup. Its view toggle switches the list between grid and list.
 */
public class FilterBarView extends LinearLayout {
    private final TextView mCount;
    private final TextView mType;
    private final TextView mSort;
    private final TextView mViewToggle;
    private LibraryConstants.ViewType mViewType = LibraryConstants.ViewType.GRID;
    private OnViewTypeChangeListener mViewTypeListener;

    /** Told of the view type that the toggle asks for. */
    public interface OnViewTypeChangeListener {
        void onViewTypeChanged(LibraryConstants.ViewType viewType);
    }

    public FilterBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mType = new TextView(context);
        mCount = new TextView(context);
        mSort = new TextView(context);
        addView(mType);
        addView(mCount, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mSort);
        mViewToggle = new TextView(context);
        mViewToggle.setOnClickListener(v -> {
            if (mViewTypeListener != null) {
                mViewTypeListener.onViewTypeChanged(mViewType == LibraryConstants.ViewType.GRID
                        ? LibraryConstants.ViewType.LIST : LibraryConstants.ViewType.GRID);
            }
        });
        addView(mViewToggle);
        setViewType(mViewType);
    }

    /** The view type shown; the toggle offers the other one. */
    public void setViewType(LibraryConstants.ViewType viewType) {
        mViewType = viewType;
        mViewToggle.setText(viewType == LibraryConstants.ViewType.GRID ? R.string.list_view_menuitem_text : R.string.grid_view_menuitem_text);
    }

    public void setOnViewTypeChangeListener(OnViewTypeChangeListener listener) {
        mViewTypeListener = listener;
    }

    /** Brings the bar back in, as the list scrolls towards its top. */
    public void slideDown() {
        animate().translationY(0);
    }

    /** Shows the bar afresh once its list is rebuilt: back in place at once, laid out and drawn again. */
    public void refresh() {
        animate().cancel();
        setTranslationY(0);
        requestLayout();
        invalidate();
    }

    /** Moves the bar out above the list, as the list scrolls on. */
    public void slideUp() {
        animate().translationY(-getHeight());
    }

    /** Colours the type, count and sort texts (a colour resource; 0 leaves a text as it is). */
    public void setHighlightTextColor(int typeColor, int countColor, int sortColor) {
        TextView[] texts = {mType, mCount, mSort};
        int[] colors = {typeColor, countColor, sortColor};
        for (int i = 0; i < texts.length; i++) {
            if (colors[i] != 0) {
                texts[i].setTextColor(getContext().getColor(colors[i]));
            }
        }
    }

    public View getMediaTypeAnchor() {
        return mType;
    }

    public View getFilterAnchor() {
        return mCount;
    }

    public View getViewToggleAnchor() {
        return mViewToggle;
    }

    /** The type and sort texts as shown. */
    public String getTitletext() {
        return TextUtils.concat(mType.getText(), " ", mSort.getText()).toString();
    }

    /** Shows or hides the media type choice. */
    public void showTypeToggle(boolean show) {
        mType.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Shows the count of the list, once there is one. */
    public void showSelection() {
        mCount.setVisibility(View.VISIBLE);
    }

    /** Takes the count away while the list has none to show. */
    public void clear() {
        mCount.setVisibility(View.GONE);
    }

    /** Whether the type, filter and sort texts take taps. */
    public void setFilterEnabled(boolean enabled) {
        mType.setEnabled(enabled);
        mCount.setEnabled(enabled);
        mSort.setEnabled(enabled);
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
