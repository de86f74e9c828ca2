package com.bn.nook.reader.lib.util;

import com.lorvoro.encore.D;

public interface Constants {

  /**
   * Code guarded by DBG follows the compile-time value of D.D.
   */
  public static final boolean DBG = D.D;

  /**
   * Book events. BOOK_REOPENED is what the lib reader hands on when it lays out again the book it has open.
   */
  public interface BOOK_EVENT {
    boolean BOOK_REOPENED = true;
  }

  public enum CURSOR_TYPE {
    CT_ALIAS, CT_ALL_SCROLL, CT_AUTO, CT_CELL, CT_COL_RESIZE, CT_COPY, CT_CROSSHAIR, CT_DEFAULT, CT_E_RESIZE, CT_EW_RESIZE, CT_HELP, CT_MOVE, 
    CT_N_RESIZE, CT_NE_RESIZE, CT_NESW_RESIZE, CT_NO_DROP, CT_NONE, CT_NOT_ALLOWED, CT_NS_RESIZE, CT_NW_RESIZE, CT_NWSE_RESIZE, CT_POINTER, 
    CT_PROGRESS, CT_ROW_RESIZE, CT_S_RESIZE, CT_SE_RESIZE, CT_SW_RESIZE, CT_TEXT, CT_VERTICAL_TEXT, CT_W_RESIZE, CT_WAIT
  }

  public enum BookDNA {
    LOCKER_BOOK, SIDELOADED_BOOK, INSTORE_BOOK, DEFERRED_BOOK
  }

  public enum NavigationMode {
    /**
     * The trailing comma after the last constant is legal Java and adds no constant.
     */
    NAVIGATION_CURL_MODE, NAVIGATION_SLIDE_MODE, NAVIGATION_TAP_MODE,
  }

  public enum ReaderType {
    READER_TYPE_RMSDK_BOOK, READER_TYPE_RMSDK_NEWSPAPER
  }
}
