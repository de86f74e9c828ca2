package com.bn.nook.reader.epub3.interfaces;

import android.graphics.Canvas;

/**
 * An interface for an object that want to hook up to the View<->OpenGL surface interaction.
 */
public interface IViewToGLRenderer {
    /**
     * Implementations should return an {@link android.graphics.Canvas} object that is ready for drawing.
     */
    public Canvas onDrawViewBegin();
    /**
     * Called once drawing into the Canvas from onDrawViewBegin is finished; each begin is paired
     * with one end.
     */
    public void onDrawViewEnd();
}
