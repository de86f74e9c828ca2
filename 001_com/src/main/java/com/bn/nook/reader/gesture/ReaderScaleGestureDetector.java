/*
 * Passes touch events to the platform scale detector only while two or more pointers are down;
 * single-pointer events return false and never reach it.
 */
package com.bn.nook.reader.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ReaderScaleGestureDetector extends ScaleGestureDetector {
    public ReaderScaleGestureDetector(Context context, ScaleGestureDetector.OnScaleGestureListener listener) {
        super(context, listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() <= 1) {
            return false;
        }

        return super.onTouchEvent(event);
    }
}
