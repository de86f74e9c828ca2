package com.bn.nook.reader.lib.util;

import android.graphics.PointF;
import android.view.MotionEvent;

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
}
