/*
 * A grid that turns pages by moving its selection one page of items at a time. setFooterView hands
 * the grid to the footer, whose buttons and page keys then call goNextPage and goPreviousPage.
 * Drags can be swallowed so that only those page turns move it.
 */
package com.lorvoro.lib.epdcommon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * A grid that shows a fixed number of items a page on e-paper, paged by its footer.
 */
public class EpdGridView extends GridView implements EpdPageInterface {

    private int mPerPageCount = 1;
    private boolean mNoScroll = false;

    public EpdGridView(Context context) {
        super(context);
    }

    public EpdGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPerPageCount(int perPageCount) {
        // Kept at least 1, so every page turn moves the selection by at least one item.
        mPerPageCount = Math.max(1, perPageCount);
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

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only drags are swallowed while paging is whole-page; taps and other touch actions still
        // reach GridView.
        if (mNoScroll && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void goNextPage() {
        // Example: first visible 8, 4 a page, 10 items gives min(12, 9), so item 9 is selected; an
        // empty grid clamps to 0.
        setSelection(Math.min(getFirstVisiblePosition() + mPerPageCount, Math.max(0, getCount() - 1)));
    }

    @Override
    public void goPreviousPage() {
        setSelection(Math.max(0, getFirstVisiblePosition() - mPerPageCount));
    }
}
