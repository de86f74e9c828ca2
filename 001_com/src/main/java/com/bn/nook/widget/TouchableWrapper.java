/*
 * Makes the wrapper itself the single clickable, focusable target, checking and adjusting its
 * child each time it is attached to a window.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Layout that wraps exactly one child and takes over its click and focus handling.
 */

public class TouchableWrapper extends LinearLayout {
    public TouchableWrapper(Context context) {
        super(context);
        init();
    }

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        this.setGravity(Gravity.CENTER);
        // The wrapper is focusable for keys but not in touch mode, so a tap clicks at once instead
        // of taking focus first.
        this.setFocusableInTouchMode(false);
        this.setClickable(true);
        this.setFocusable(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        setupChild();
    }

    private void setupChild() {
        int count = getChildCount();
        if (count != 1) {
            throw new IllegalArgumentException(TouchableWrapper.class.getSimpleName() + " must wrap one child! Currently wrapping: " + count);
        }

        View child = this.getChildAt(0);
        child.setFocusable(false);
        child.setFocusableInTouchMode(false);
        child.setClickable(false);
        // The child gives up its own click and focus and mirrors the wrapper's pressed and focused
        // state, so its state drawables follow the wrapper.
        child.setDuplicateParentStateEnabled(true);

        this.removeAllViews();
        this.addView(child);
    }
}
