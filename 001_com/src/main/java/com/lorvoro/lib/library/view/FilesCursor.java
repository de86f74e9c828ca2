/*
 * A two-column MatrixCursor of id and file path that reports at most countLimit rows while
 * actualCount keeps the full total; for example, 250 actual with a limit of 100 reports 100.
 */
package com.lorvoro.lib.library.view;

import android.database.MatrixCursor;

public class FilesCursor extends MatrixCursor {
  private static final String TAG = FilesCursor.class.getSimpleName();
  private static final String[] COLUMN_NAMES = {"_id", "FILE_PATH"};

  int actualCount;
  int countLimit;

  protected FilesCursor() {
    super(COLUMN_NAMES);
  }

  public int getActualCount() {
    return actualCount;
  }

  @Override
  public int getCount() {
    return Math.min(getActualCount(), countLimit);
  }
}
