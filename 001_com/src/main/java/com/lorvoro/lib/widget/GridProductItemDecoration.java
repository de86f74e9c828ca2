/*
 * Adds a vertical gap between rows of grid items in a RecyclerView. Only content items between the
 * header and footer ranges can get an offset, and only on their top. That offset is the
 * library_grid_item_margin dimension, applied to every row after the first. Headers, footers and
 * the first content row get zero on all sides.
 */
package com.lorvoro.lib.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.lib.R;

/**
 * Custom RecyclerView.ItemDecoration for grid items in product list
 */
public class GridProductItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Header and footer counts mark the adapter positions at each end that never get a margin.
     */
    private int mHeaderCount;
    private int mFooterCount;
    private int mItemCountPerRow = 1;

    public GridProductItemDecoration(int itemsPerRow, int headerCount, int footerCount) {
        mItemCountPerRow = itemsPerRow;
        mHeaderCount = headerCount;
        mFooterCount = footerCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        int margin = NookApplication.getContext().getResources()
                .getDimensionPixelSize(R.dimen.library_grid_item_margin);
        // A view with no adapter position (-1) fails the first test whenever the header count is
        // zero or more, so it gets zero offsets.
        if (itemPosition >= mHeaderCount && itemPosition < state.getItemCount() - mFooterCount) {
            // Shifting by the header count makes the first content item index 0. For example, with
            // 2 headers and 3 per row, position 4 becomes 2, which is still in the first row and
            // gets top 0. Position 5 becomes 3 and gets the margin.
            itemPosition -= mHeaderCount;
            outRect.left = 0;
            outRect.right = 0;
            outRect.bottom = 0;
            if (itemPosition < mItemCountPerRow) {
                outRect.top = 0;
            } else {
                outRect.top = margin;
            }
        } else {
            outRect.top = outRect.bottom = 0;
            outRect.left = outRect.right = 0;
        }
    }
}
