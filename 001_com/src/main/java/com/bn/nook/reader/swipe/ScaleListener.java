/*
 * Tracks whether a pinch gesture was enlarging and, when it ends, passes the focus point to the
 * zoom-in handler for the gallery.
 */
package com.bn.nook.reader.swipe;

import android.view.ScaleGestureDetector;

import com.bn.nook.reader.util.ZoomGestureUtil;

class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
    boolean zoomedIn;
    final SwipeGallery gallery;

    ScaleListener(SwipeGallery paramSwipeGallery) {
        this.gallery = paramSwipeGallery;
    }
    
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Only the last scale step counts: a factor above 1 on the final event marks the gesture
        // as zoom-in, even if earlier steps shrank.
        this.zoomedIn = (detector.getScaleFactor() > 1.0F);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (zoomedIn) {
            ZoomGestureUtil.handleZoomIn(detector.getFocusX(),
                detector.getFocusY(), gallery);
        }
    }
}
