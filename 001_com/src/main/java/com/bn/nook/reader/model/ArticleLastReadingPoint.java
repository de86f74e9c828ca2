/*
 * Wraps one mutable vertical scroll offset, given at construction and replaceable later.
 */
package com.bn.nook.reader.model;

public class ArticleLastReadingPoint {
  private int mScrollY;

  public ArticleLastReadingPoint(int scrollY) {
    mScrollY = scrollY;
  }

  public int getScrollY() {
    return mScrollY;
  }

  public void setScrollY(int scrollY) {
    mScrollY = scrollY;
  }
}
