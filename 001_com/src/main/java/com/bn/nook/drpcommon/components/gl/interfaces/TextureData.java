/*
 * Carries one decoded image's pixels, size and GL format.
 */
package com.bn.nook.drpcommon.components.gl.interfaces;

import java.nio.ByteBuffer;

public class TextureData {
    public int mFormat;
    public int mHeight;
    public int mWidth;
    public ByteBuffer mByteBuffer;
}
