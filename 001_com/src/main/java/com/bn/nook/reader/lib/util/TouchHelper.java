package com.bn.nook.reader.lib.util;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Distances and midpoints of the first two fingers of a touch, for pinch zoom and drags.
 */
public class TouchHelper {

    /** The distance between the first two pointers of the event. */
    public static float getSpacing(MotionEvent event) {
        return getSpacing(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /** The length of a move of deltaX and deltaY. */
    public static float getSpacing(float deltaX, float deltaY) {
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /** The point halfway between the first two pointers of the event. */
    public static PointF getMiddlePoint(MotionEvent event) {
        return new PointF((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * A double tap at x, y on a reflowable page. Such a page has no scale of its own (its text size
     * is the reader's setting; only a PDF page zooms, in its gallery), so the tap is not taken and
     * the view's other gesture handling goes on.
     */
    public static boolean processScaleGesture(float x, float y, View view) {
        return false;
    }
}
