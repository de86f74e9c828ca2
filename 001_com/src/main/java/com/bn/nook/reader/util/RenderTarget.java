package com.bn.nook.reader.util;

import bitmaps.BitmapReference;

/**
 * Where a page wrapper draws its bitmap (BitWrapper.drawTo).
 */
public interface RenderTarget {
    void draw(BitmapReference bitmapRef);
}
