/*
 * Callbacks a gallery view implements to receive gestures from GalleryGestureDetector. Tap,
 * long-press and end-drag coordinates arrive truncated to whole pixels, and scrolls arrive as
 * startDrag, then dragTo, then endDrag, flingTo or cancelDrag.
 */
package com.bn.nook.drpcommon.controllers;

public interface IGalleryActions {

    void singleTapAction(float x, float y);

    void doubleTapAction(float x, float y);

    void startDrag(float startX, float startY, boolean isXScroll);

    void dragTo(float toX, float toY, float distanceX, float distanceY);

    void endDrag(float toX, float toY);

    void flingTo(float toX, float toY, float velocityX, float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);

    void startScale(float scaleFactor);

    void twoFingerScrollAction();

    void longPressAction(float x, float y);

    void cancelDrag();

}
