/*
 * Spaces list rows by putting the full library list item margin below each row between the headers
 * and footers, with zero offsets on every side of header and footer rows. It differs from the grid
 * decoration only in using the whole margin rather than half of it.
 */
package com.lorvoro.lib.widget;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.lib.R;

public class EpdListProductItemDecoration extends RecyclerView.ItemDecoration {

    private int mFooterCount;
    private int mHeaderCount;

    public EpdListProductItemDecoration(int spanCount, int headerCount, int footerCount) {
        mHeaderCount = headerCount;
        mFooterCount = footerCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);

        Resources resources = NookApplication.getContext().getResources();
        int verticalSpaceHeight = resources.getDimensionPixelSize(R.dimen.library_list_item_margin);

        // Example: headerCount 1, footerCount 0 and 5 items give spacing to positions 1 through 4.
        // A view with no adapter position (-1) fails the first test whenever headerCount is zero
        // or more.
        if (itemPosition >= mHeaderCount && itemPosition < (state.getItemCount() - mFooterCount)) {          // Header and footer views don't have margins.
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = verticalSpaceHeight;
        } else {
            outRect.bottom = 0;
            outRect.top = 0;
            outRect.right = 0;
            outRect.left = 0;
        }
    }
}
