/*
 * A product cursor whose reported row count is capped by countLimit, and which can carry a
 * caller-supplied total count.
 */
package com.lorvoro.library.common.dao;

import android.database.Cursor;

import com.bn.nook.model.product.SmartProductCursor;

public class LibraryItemCursor extends SmartProductCursor {
  private int countLimit = Integer.MAX_VALUE;
  private int totalCount = -1;

  public LibraryItemCursor(Cursor c, String[] columnNames) {
    super(c, columnNames);
  }

  public int getQueryCount() {
    return super.getCount();
  }
  @Override
  public int getCount() {
    return Math.min(getQueryCount(), countLimit);
  }

  public int getTotalCount() {
    // Only a positive totalCount is used, still capped by countLimit; the default -1 or a zero
    // falls back to getCount().
    return (totalCount > 0) ? Math.min(totalCount, countLimit) : getCount();
  }

  public void setTotalCount(int totalCount) {
    this.totalCount = totalCount;
  }

  @Override
  public int hashCode() {
    return super.hashCode() + getWrappedCursor().hashCode();
  }
}
