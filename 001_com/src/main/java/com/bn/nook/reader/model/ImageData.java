/*
 * Holds image bytes with width, height and index, all -1 until set.
 */
package com.bn.nook.reader.model;

import java.nio.ByteBuffer;

public class ImageData {
  public ByteBuffer mByteBuffer;
  public int mHeight;
  public int mIndex;
  public int mWidth;

  public ImageData() {
    mHeight = -1;
    mIndex = -1;
    mWidth = -1;
  }
}
