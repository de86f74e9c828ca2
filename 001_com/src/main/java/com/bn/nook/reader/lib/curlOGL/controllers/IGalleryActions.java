/*
 * Callbacks the gesture detector calls on its handler thread for taps, long presses and each
 * curl-drag stage, plus the curl view it inspects.
 */
package com.bn.nook.reader.lib.curlOGL.controllers;

import com.bn.nook.reader.lib.curlOGL.CurlView;

public interface IGalleryActions
{
    void doubleTapAction(float x, float y, float xscale, float yscale, float xoffset, float yoffset);

    CurlView getCurlView();
    
    void longPressAction(float x, float y);

    void singleTapAction(float x, float y);
    
    void startDrag(float x, float y, int currScr);
    
    void dragTo(float x, float y, float distX, float distY);

    void flingTo(float velocityX);

    void endDrag(float x, float y);
}
