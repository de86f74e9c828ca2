/*
 * Spaces list items in a RecyclerView that can hold several items per row. Content items between
 * the header and footer ranges get the library_list_item_margin on top, bottom and right. They
 * also get it on the left unless they start a row. Header and footer positions get zero offsets on
 * every side.
 */
package com.lorvoro.lib.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.lib.R;

/**
 * Custom RecyclerView.ItemDecoration for list items in product list
 */
public class ListProductItemDecoration extends RecyclerView.ItemDecoration {
    private int mItemCountPerRow;
    /**
     * These counts mark the adapter positions at each end that are left without spacing.
     */
    private int mHeaderCount;
    private int mFooterCount;

    public ListProductItemDecoration(int itemCountPerRow, int headerCount, int footerCount) {
        mItemCountPerRow = itemCountPerRow;
        mHeaderCount = headerCount;
        mFooterCount = footerCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        int margin = NookApplication.getContext().getResources()
                .getDimensionPixelSize(R.dimen.library_list_item_margin);
        // A view with no adapter position (-1) falls to the else branch whenever the header count
        // is zero or more.
        if (itemPosition >= mHeaderCount && itemPosition < state.getItemCount() - mFooterCount) {
            itemPosition -= mHeaderCount;
            // The first item of each row has no left margin. For example, with 2 per row, content
            // indices 0, 2 and 4 get left 0, while 1 and 3 get the margin. mItemCountPerRow must
            // be nonzero, or the int modulo throws ArithmeticException.
            if (itemPosition % mItemCountPerRow == 0) {
                outRect.left = 0;
            } else {
                outRect.left = margin;
            }
            outRect.right = margin;
            outRect.bottom = margin;
            outRect.top = margin;
        } else {
            outRect.top = outRect.bottom = 0;
            outRect.left = outRect.right = 0;
        }
    }
}
