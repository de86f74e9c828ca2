/*
 * Pages an AbsListView in fixed-size blocks of items by moving the selection to the first item of
 * the current page. goNextPage and goPreviousPage keep the page within 1..mTotalPages and select
 * that page's first item. After a real page change they count toward a full e-paper refresh of the
 * root view.
 */
package com.lorvoro.lib.epdcommon.view;

import android.util.Log;
import android.widget.AbsListView;

import com.lorvoro.lib.epdcommon.EpdUtils;

public class FixedItemsPageFlipper implements EpdPageInterface {
    private static final String TAG = FixedItemsPageFlipper.class.getSimpleName();
    private AbsListView mList;
    private int mTotalPages;
    private int mCurrentPage;
    private final int kItemsPerPage;
    /**
     * Stays 0 in this class, so refreshIfNecessary does a full refresh on every page change.
     */
    private int mRefreshThreshold;
    private int mPendingRefreshCounter;

    public FixedItemsPageFlipper(AbsListView pageView, int totalPages, int itemsPerPage) {
        mList = pageView;
        mTotalPages = totalPages;
        kItemsPerPage = itemsPerPage;
        mCurrentPage = 1;
        mPendingRefreshCounter = 0;
        mRefreshThreshold = 0;
    }

    public synchronized void goNextPage() {
        boolean hasChanged = false;
        if (mCurrentPage < mTotalPages) {
            ++mCurrentPage;
            hasChanged = true;
        }
        // Pages are 1-based, so page 4 with 10 items per page selects position 30. On the last
        // page the page number stays the same and the selection is set again, but no refresh is
        // counted.
        int selectionPosition = (mCurrentPage - 1) * kItemsPerPage;
        Log.d(TAG, "goNextPage: mTotalPages = " + mTotalPages + ", mCurrentPage = "
                + mCurrentPage + ", selection = " + selectionPosition);
        mList.setSelection(selectionPosition);

        if (hasChanged) {
            refreshIfNecessary();
        }
    }

    public synchronized void goPreviousPage() {
        boolean hasChanged = false;
        if (mCurrentPage > 1) {
            --mCurrentPage;
            hasChanged = true;
        }
        int selectionPosition = (mCurrentPage - 1) * kItemsPerPage;
        Log.d(TAG, "goPreviousPage: mCurrentPage = " + mCurrentPage + ", selection = "
                + selectionPosition);
        mList.setSelection(selectionPosition);

        if (hasChanged) {
            refreshIfNecessary();
        }
    }

    public synchronized void setCurrentPage(int currentPage) {
        // The value is not checked against mTotalPages, and the next flip computes its selection
        // from whatever is set here.
        mCurrentPage = currentPage;
    }

    public void resetRefreshCounter() {
        mPendingRefreshCounter = 0;
    }

    private void refreshIfNecessary() {
        ++mPendingRefreshCounter;
        if (mPendingRefreshCounter >= mRefreshThreshold) {
            EpdUtils.fullRefresh(mList.getRootView());
            mPendingRefreshCounter = 0;
        }
    }

    @Override
    public void enterFastFlipMode() {
    }

    @Override
    public void leaveFastFlipMode() {
    }
}
