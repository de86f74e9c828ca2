package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * The scrolling page of the product details: it tells its listener where it scrolled to, and when
 * it reached its top or its bottom (where the next page of reviews loads).
 */
public class BNScrollView extends NestedScrollView {

    /** Hears the page's scrolling. */
    public interface OnActionListener {
        void scrollPosition(int deltaX, int deltaY);

        void touchBottom();

        void touchTop();
    }

    private OnActionListener actionListener;

    public BNScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActionListener(OnActionListener listener) {
        actionListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (actionListener != null) {
            actionListener.scrollPosition(l, t);
        }
    }

    /** Scrolled against an edge: clampedY at the top (scrollY 0) or at the bottom. */
    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (actionListener != null && clampedY) {
            if (scrollY == 0) {
                actionListener.touchTop();
            } else {
                actionListener.touchBottom();
            }
        }
    }
}
