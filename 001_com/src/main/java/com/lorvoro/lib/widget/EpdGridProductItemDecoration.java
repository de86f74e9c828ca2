/*
 * Adds the same bottom spacing, half the search item margin, below every grid item that sits
 * between the header and footer rows, and zero offsets everywhere else. Only the header and footer
 * counts decide which adapter positions count as items.
 */
package com.lorvoro.lib.widget;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.lib.R;

public class EpdGridProductItemDecoration extends RecyclerView.ItemDecoration {

    private int mFooterCount;
    private int mHeaderCount;

    public EpdGridProductItemDecoration(int spanCount, int headerCount, int footerCount) {
        mHeaderCount = headerCount;
        mFooterCount = footerCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);

        // The margin is read from the application context's resources on every call.
        Resources resources = NookApplication.getContext().getResources();
        int verticalSpaceHeight = resources.getDimensionPixelSize(R.dimen.search_item_margin) / 2;

        // Example: 2 headers, 1 footer and 12 items in total give spacing to positions 2 through
        // 10. A view with no adapter position (-1) gets zero offsets as long as headerCount is not
        // negative.
        if (itemPosition >= mHeaderCount && itemPosition < (state.getItemCount() - mFooterCount)) {          // Header and footer views don't have margins.
            outRect.top = 0;
            outRect.right = 0;
            outRect.left = 0;
            outRect.bottom = verticalSpaceHeight;
        } else {
            outRect.bottom = 0;
            outRect.top = 0;
            outRect.right = 0;
            outRect.left = 0;
        }
    }
}
