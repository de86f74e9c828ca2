package com.bn.nook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.epdcommon.view.EpdPageInterface;
import com.lorvoro.lib.epdcommon.view.EpdPagePositionInterface;

/**
 * A recycler list that e-paper screens turn a page at a time with its footer. An adapter that
 * numbers its pages ({@link EpdPagePositionInterface}) gives the first row of each page; otherwise a
 * page is as many rows as the list shows.
 */
public class EpdRecyclerView extends RecyclerView implements EpdPageInterface {

    private EpdListFooterView footerView;
    private boolean fromMixedResults;

    public EpdRecyclerView(Context context) {
        super(context);
    }

    public EpdRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * In the mixed results screen a drag doesn't scroll the list: the screen's own gestures turn
     * its pages (a fling is a page turn), and a tap still reaches the row under it.
     */
    public void setFromMixedResults(boolean fromMixedResults) {
        this.fromMixedResults = fromMixedResults;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return !fromMixedResults && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return fromMixedResults || super.onTouchEvent(e);
    }

    public void setFooterView(EpdListFooterView footerView) {
        this.footerView = footerView;
        if (footerView != null) {
            footerView.setPageInterface(this);
        }
    }

    private int firstVisiblePosition() {
        return findFirstVisiblePosition(getLayoutManager());
    }

    /** The first shown row of a list with this layout manager (0 for one of another kind). */
    public static int findFirstVisiblePosition(LayoutManager lm) {
        if (lm instanceof EpdGridLayoutManager) {
            return ((EpdGridLayoutManager) lm).findFirstVisibleItemPosition();
        } else if (lm instanceof LinearLayoutManager) {
            return Math.max(0, ((LinearLayoutManager) lm).findFirstVisibleItemPosition());
        }
        return 0;
    }

    /** The 1-based page that the first shown row is on. */
    private int currentPage() {
        int first = firstVisiblePosition();
        if (getAdapter() instanceof EpdPagePositionInterface) {
            return ((EpdPagePositionInterface) getAdapter()).getPaginationPosition(first);
        }
        int perPage = Math.max(1, getChildCount());
        return first / perPage + 1;
    }

    @Override
    public void goNextPage() {
        if (getAdapter() == null) {
            return;
        }
        int target;
        if (getAdapter() instanceof EpdPagePositionInterface) {
            target = ((EpdPagePositionInterface) getAdapter()).getNextPositionByPage(currentPage());
        } else {
            target = firstVisiblePosition() + Math.max(1, getChildCount());
        }
        int position = Math.max(0, Math.min(target, getAdapter().getItemCount() - 1));
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
    }

    @Override
    public void goPreviousPage() {
        if (getAdapter() == null) {
            return;
        }
        int target;
        if (getAdapter() instanceof EpdPagePositionInterface) {
            target = ((EpdPagePositionInterface) getAdapter()).getPrevPositionByPage(currentPage());
        } else {
            target = firstVisiblePosition() - Math.max(1, getChildCount());
        }
        scrollToPosition(Math.max(0, target));
    }

    /** Shows the page of the first shown row in the footer, after the list was moved by code. */
    public void updateCurrentPage() {
        if (footerView != null && getAdapter() != null) {
            footerView.setPageNumber(currentPage());
        }
    }
}
