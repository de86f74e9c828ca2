/*
 * Wraps the platform scroll view so that a listener hears every vertical offset change, a start
 * when movement begins, and an end once the offset has stopped changing. Each change re-arms a
 * delayed end runnable, so a burst of changes gives one start, many offsets and one end.
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its vertical scroll offset to a listener.
 */
public class ObservableScrollView extends ScrollView {

    public interface ScrollViewCallbacks {
        void onScrollChanged(int y);

        void onScrollStart();

        void onScrollEnd();
    }

    /** A scroll counts as ended when the offset has not changed for this long. */
    private static final long SCROLL_END_DELAY_MS = 100;

    private ScrollViewCallbacks mCallbacks;
    private boolean mScrolling;
    private final Runnable mScrollEnd = new Runnable() {
        @Override
        public void run() {
            mScrolling = false;
            if (mCallbacks != null) {
                mCallbacks.onScrollEnd();
            }
        }
    };

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallbacks(ScrollViewCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mCallbacks != null) {
            // mScrolling makes onScrollStart fire once per burst; the end runnable clears it, so
            // the next movement starts a new burst.
            if (!mScrolling) {
                mScrolling = true;
                mCallbacks.onScrollStart();
            }
            mCallbacks.onScrollChanged(t);
            // Removing the runnable before posting it again restarts the timer: changes at 0, 40
            // and 90 ms give a single end at 190 ms, not three ends.
            removeCallbacks(mScrollEnd);
            postDelayed(mScrollEnd, SCROLL_END_DELAY_MS);
        }
    }
}
