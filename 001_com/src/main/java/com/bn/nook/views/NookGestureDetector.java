package com.bn.nook.views;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.GestureDetector;

/**
 * A gesture detector whose double-tap detection can be turned off, so that a second tap counts
 * as a tap of its own.
 */
public class NookGestureDetector extends GestureDetector {

    private final OnDoubleTapListener mDoubleTapListener;

    public NookGestureDetector(Context context, OnGestureListener listener) {
        super(context, listener);
        mDoubleTapListener = listener instanceof OnDoubleTapListener ? (OnDoubleTapListener) listener : null;
    }

    public void setDoubleTapEnabled(boolean enabled) {
        setOnDoubleTapListener(enabled ? mDoubleTapListener : null);
    }

    /**
     * Drops the long press that the gesture in progress would report, by ending that gesture.
     */
    public void cancelLongPress() {
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        onTouchEvent(cancel);
        cancel.recycle();
    }
}
