package com.bn.nook.views;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;

import java.lang.reflect.Field;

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
     * Drops the long press that the gesture in progress would report (the detector's pending
     * LONG_PRESS message, 2); the gesture itself goes on.
     */
    public void cancelLongPress() {
        try {
            Field handler = GestureDetector.class.getDeclaredField("mHandler");
            handler.setAccessible(true);
            ((Handler) handler.get(this)).removeMessages(2);
        } catch (ReflectiveOperationException e) {
            // no pending long press to drop
        }
    }
}
