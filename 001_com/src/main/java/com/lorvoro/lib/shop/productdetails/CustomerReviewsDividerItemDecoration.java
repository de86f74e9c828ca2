/*
 * Reserves a band below every adapter item except the last and draws the divider drawable in it.
 * getItemOffsets and onDraw apply the same skip rule, so each drawn divider lands exactly in the
 * gap reserved under its child. The band is the drawable's intrinsic height, but never less than
 * one pixel.
 */
package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the given divider image under each customer review of the product details page, but not
 * under the last row (the loading, more or error row).
 */
public class CustomerReviewsDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Null is checked in both callbacks; with a null drawable no space is reserved and nothing is
     * drawn.
     */
    private final Drawable mDivider;

    public CustomerReviewsDividerItemDecoration(Context context, int dividerRes) {
        mDivider = ContextCompat.getDrawable(context, dividerRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With 5 items, positions 0 to 3 get a bottom offset and position 4 gets none; views
        // without an adapter position get none either. Math.max keeps a 1-pixel gap for drawables
        // whose intrinsic height is -1, such as colour drawables, or 0.
        if (mDivider != null && position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, Math.max(1, mDivider.getIntrinsicHeight()));
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Uses the same test as getItemOffsets, so no divider is drawn where no space was
            // reserved.
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
                continue;
            }
            int top = child.getBottom();
            mDivider.setBounds(child.getLeft(), top, child.getRight(), top + Math.max(1, mDivider.getIntrinsicHeight()));
            mDivider.draw(c);
        }
    }
}
