/*
 * Pairs a bitmap with a page number; until set, the bitmap is null and the page is zero.
 */
package com.bn.nook.reader.model;

import android.graphics.Bitmap;

public class DrpBitmapHolder {
  private Bitmap mBmp;
  private int mPageNumber;

  public Bitmap getBmp() {
    return mBmp;
  }

  public int getPage() {
    return mPageNumber;
  }

  public void setBmp(Bitmap bmp) {
    mBmp = bmp;
  }

  public void setPage(int pageNumber) {
    mPageNumber = pageNumber;
  }
}
