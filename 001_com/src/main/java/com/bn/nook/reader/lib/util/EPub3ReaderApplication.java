package com.bn.nook.reader.lib.util;

import android.app.Activity;

/**
 * Holds at most one reader activity for the whole process, in a static field shared by every
 * caller.
 */
public class EPub3ReaderApplication extends ReaderApplication {

  /**
   * Object synchronization lock.
   */
  private static final Object sActivityLock = new Object();
  /**
   * The current reader activity.
   */
  private static Activity sActivity;

  public EPub3ReaderApplication() {}

  /**
   * Clear the reader activity reference.
   */
  public static void clearReaderActivity(Activity activity) {
    // Clears only when the caller is still the registered activity, so a finishing activity cannot
    // null out a newer one that has already registered.
    synchronized (sActivityLock) {
      if (sActivity == activity) {
        sActivity = null;
      }
    }
  }

  /**
   * Get the reader activity reference.
   * @return the reader activity
   */
  public static Activity getReaderActivity() {
    synchronized (sActivityLock) {
      return sActivity;
    }
  }

  /**
   * Set the reader activity reference.
   * @param activity - the reader activity
   */
  public static void setReaderActivity(Activity activity) {
    if (sActivity != null) {
      synchronized (sActivityLock) {
        sActivity = activity;
      }
    } else {
      synchronized (sActivityLock) {
        sActivity = activity;
      }
    }
  }
}
