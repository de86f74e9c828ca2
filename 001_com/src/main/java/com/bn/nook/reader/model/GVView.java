package com.bn.nook.reader.model;

import android.graphics.RectF;

public class GVView {

  /**
   * mIndex has no getter and is read only by toString.
   */
  private int mIndex;
  private int mPageNum;
  private String mSourceId;

  /**
   * Index and page number both stay -1 until they are set.
   */
  public GVView() {
    mIndex = -1;
    mPageNum = -1;
  }

  /**
   * Get the page number of the GV view attached to this object.
   * @return the page number of the view
   */
  public int getPageNum() {
    return mPageNum;
  }

  /**
   * Get the GV view source id.
   * @return the GV source id.
   */
  public String getSourceId() {
    return mSourceId;
  }

  /**
   * Set the GV page index.
   * @param index the GV page index
   */
  public void setIndex(int index) {
    mIndex = index;
  }

  /**
   * Set the GV page number.
   * @param pageNum the page number
   */
  public void setPageNum(int pageNum) {
    mPageNum = pageNum;
  }

  /**
   * Copies the GV view frame rect; the copy is not kept.
   * @param rect the rect
   */
  public void setRect(RectF rect) {
    RectF r = new RectF(rect);
  }

  /**
   * Set the GV view id.
   * @param srcId the GV view id.
   */
  public void setSourceId(String srcId) {
    mSourceId = srcId;
  }

  /**
   * Override the object to string method.
   * @return the GV object info as a string
   */
  @Override
  public String toString() {
    // Prints only the index and page number. The source id is not included.
    StringBuilder sb = new StringBuilder();
    sb.append(" GVView ");
    sb.append(" index ");
    sb.append(mIndex);
    sb.append(" pageNum ");
    sb.append(mPageNum);
    return sb.toString();
  }
}
