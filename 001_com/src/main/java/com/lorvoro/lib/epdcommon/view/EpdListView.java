package com.lorvoro.lib.epdcommon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list that shows a fixed number of items a page on e-paper, paged by its footer.
 */
public class EpdListView extends ListView implements EpdPageInterface {

    private int mPerPageCount = 1;
    private boolean mNoScroll = false;
    private boolean mScrollDisabled = false;
    private int mRealLastIndex = -1;

    public EpdListView(Context context) {
        super(context);
    }

    public EpdListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPerPageCount(int perPageCount) {
        mPerPageCount = Math.max(1, perPageCount);
    }

    /**
     * The last row that holds an item; the rows after it only fill the last page, and paging stops
     * before them.
     */
    public void setRealLastIndex(int realLastIndex) {
        mRealLastIndex = realLastIndex;
    }

    public void setFooterView(EpdListFooterView footerView) {
        if (footerView != null) {
            footerView.setPageInterface(this);
        }
    }

    /**
     * A list that does not scroll turns whole pages only.
     */
    public void setNoScroll(boolean noScroll) {
        mNoScroll = noScroll;
    }

    /**
     * For a list sized to show all its rows: it neither scrolls nor pages.
     */
    public void disableEpdScroll() {
        mScrollDisabled = true;
        setVerticalScrollBarEnabled(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((mNoScroll || mScrollDisabled) && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void goNextPage() {
        int last = mRealLastIndex >= 0 ? mRealLastIndex : getCount() - 1;
        setSelection(Math.min(getFirstVisiblePosition() + mPerPageCount, Math.max(0, last)));
    }

    @Override
    public void goPreviousPage() {
        setSelection(Math.max(0, getFirstVisiblePosition() - mPerPageCount));
    }
}
