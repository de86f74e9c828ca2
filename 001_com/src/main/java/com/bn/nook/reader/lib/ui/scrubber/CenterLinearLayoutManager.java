/*
 * A list layout manager whose jumps and animated scrolls aim the target item toward the middle of
 * the content area rather than an edge. Instant scrolls compute a start offset from the content
 * width and the configured offset. Smooth scrolls use a scroller that lines up the centers of the
 * item and the list.
 */
package com.bn.nook.reader.lib.ui.scrubber;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import app.display.ReaderCommonUIUtils;

import com.bn.nook.widget.CustomLinearLayoutManager;

public class CenterLinearLayoutManager extends CustomLinearLayoutManager {
    private Context context;
    /**
     * Pixels subtracted from the content width before it is halved; set it before calling
     * scrollToPosition.
     */
    private int scrollOffset = 0;
    public CenterLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.context = context;
    }

    public void setScrollOffset(int offset) {
        this.scrollOffset = offset;
    }

    @Override
    public void scrollToPosition(int position) {
        int contentWidth = ReaderCommonUIUtils.getContentWidth();
        // A content width of zero falls back to the screen width.
        if (contentWidth == 0 && context != null) {
            contentWidth = context.getResources().getDisplayMetrics().widthPixels;
        }
        // For width 1080 and offset 200 this is 440, so the item's start edge lands 440 px from
        // the start of the list.
        int contentCenterX = (contentWidth - scrollOffset) / 2;
        scrollToPositionWithOffset(position, contentCenterX);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class CenterSmoothScroller extends LinearSmoothScroller {
        public CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Box center minus view center: a box of 0..1000 and a view of 700..800 give 500 - 750
            // = -250, moving the view back 250 px; snapPreference is ignored.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }
    }
}
