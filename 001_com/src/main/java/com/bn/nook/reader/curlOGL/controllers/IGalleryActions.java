/*
 * Receives gesture results from GalleryGestureDetector as page actions: fling, drag start, drag
 * move, drag end, taps and long press, plus access to the CurlView they act on.
 */
package com.bn.nook.reader.curlOGL.controllers;

import com.bn.nook.reader.curlOGL.CurlView;

public interface IGalleryActions {
	void flingTo(float velocityX);
	void startDrag(float x, float y, int direction);
	void dragTo(float x, float y, float distanceX, float distanceY);
	void doubleTapAction(float x, float  y, float scaleX, float scaleY, float transX, float transY);
	void longPressAction(float  x, float y);
	void endDrag(float  x, float  y);
	void singleTapAction(float  x, float  y);
	CurlView getCurlView();
}
