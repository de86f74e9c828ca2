package com.bn.nook.views;

import android.content.Context;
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
}
