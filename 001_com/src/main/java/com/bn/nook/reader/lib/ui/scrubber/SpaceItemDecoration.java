/*
 * Pads the first and last items of a horizontal RecyclerView so that each can sit in the middle of
 * the screen, while middle items get no spacing. The padding goes on the side facing away from the
 * other items, and that side flips when the layout runs right to left.
 */
package com.bn.nook.reader.lib.ui.scrubber;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Width used to work out the padding; 0 means not yet known, so getItemOffsets uses the view's
     * measured width instead.
     */
    private int mItemWidth = 0;
    private boolean mIsRightToLeft;

    public SpaceItemDecoration(boolean isRightToLeft) {
        mIsRightToLeft = isRightToLeft;
    }

    public void setItemWidth(int itemWidth) {
        this.mItemWidth = itemWidth;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // Middle items get no extra offset
        if (parent.getChildAdapterPosition(view) > 0
                && parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            outRect.right = 0;
            outRect.left = 0;
            return;
        }

        int width = mItemWidth;
        // Fall back to the view's own width until the item width is set
        if (width == 0) {
            width = view.getWidth();
        }

        // Half of the screen width left over beside one item, so the item ends up centered. For
        // example, a 1080 px screen and a 300 px item give (1080 - 300) / 2 = 390 px.
        int space = (ReaderCommonUIUtils.getScreenWidth() - width) / 2;

        if (parent.getChildAdapterPosition(view) == 0) {
            // In right-to-left order the first item sits at the right end, so its padding goes on
            // the right; the last item mirrors this below.
            if (mIsRightToLeft) {
                outRect.left = 0;
                outRect.right = space;
            } else {
                outRect.left = space;
                outRect.right = 0;
            }
        } else {
            if (mIsRightToLeft) {
                outRect.left = space;
                outRect.right = 0;
            } else {
                outRect.left = 0;
                outRect.right = space;
            }
        }
    }
}
