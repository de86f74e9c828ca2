package com.lorvoro.vodplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Represents a single child layout that is only allowed to hold a single child
 * instance.
 */
public class TranslateStateSingleChildLayout extends FrameLayout {
    
    /**
     * Default constructor. Delegates to super.
     * @param context
     */
    public TranslateStateSingleChildLayout(Context context) {
        // Goes straight to FrameLayout with no attributes instead of through the two-argument
        // constructor. Both paths end in FrameLayout with null attributes and style 0.
        super(context, null);
    }
    /**
     * Default constructor. Delegates to {@link #TranslateStateSingleChildLayout(Context, AttributeSet, int)}.
     * @param context
     * @param attrs
     */
    public TranslateStateSingleChildLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Default constructor. Delegates to super.
     * @param context
     * @param attrs
     * @param defStyle
     */
    public TranslateStateSingleChildLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * (non-Javadoc)
     * @see android.view.ViewGroup#addView(android.view.View, android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
       // A second child is refused with an IllegalStateException that has no message, and the
       // existing child stays in place. The two overloads below use the same check.
       if (getChildCount() > 0) {
          throw new IllegalStateException();
       }
       
       super.addView(child, params);
    }

    /*
     * (non-Javadoc)
     * @see android.view.ViewGroup#addView(android.view.View)
     */
    @Override
    public void addView(View child) {
       if (getChildCount() > 0) {
          throw new IllegalStateException();
       }
       
       super.addView(child);
    }
    
    /*
     * (non-Javadoc)
     * @see android.view.ViewGroup#addView(android.view.View, int, int)
     */
    @Override
    public void addView(View child, int width, int height) {
       if (getChildCount() > 0) {
          throw new IllegalStateException();
       }
       
       super.addView(child, width, height);
    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.FrameLayout#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches on this layout are handed to the first child's onTouchEvent, and the child's
        // result decides whether the gesture is consumed, so FrameLayout's own handling is
        // skipped. With no child this returns false, so the event goes back to the parent.
        if (getChildCount() > 0) {
            return getChildAt(0).onTouchEvent(ev);
        }
        
        return false;
    }
}
