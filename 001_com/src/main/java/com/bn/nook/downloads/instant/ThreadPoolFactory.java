/*
 * Creates threads named "FS/", the tag, "-" and a running count, so tag "x" gives "FS/x-0", then
 * "FS/x-1".
 */
package com.bn.nook.downloads.instant;

import java.util.concurrent.ThreadFactory;

/* package */ class ThreadPoolFactory implements ThreadFactory {
  int counter = 0;
  private String tag;

  ThreadPoolFactory(String theTag) {
    tag = theTag;
  }

  @Override
  public Thread newThread(Runnable r) {
    Thread t = new Thread(r, "FS/"+tag+"-" + counter++);
    return t;
  }
}
