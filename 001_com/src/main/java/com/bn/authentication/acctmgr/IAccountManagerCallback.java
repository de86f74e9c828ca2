package com.bn.authentication.acctmgr;

import java.util.concurrent.Future;

/**
 * AccountFutureTask invokes this on the main thread after the task has finished.
 */
public interface IAccountManagerCallback<T> {
  /**
   * Perform the callback action on a completed {@link Future}
   * @param future the completed {@link Future}
   */
  public void run(Future<T> future);
}
