/*
 * Runs a Callable as a FutureTask and, once it completes, hands the finished task to an
 * IAccountManagerCallback on the Context's main thread, so the callback can call get() without
 * waiting.
 */
package com.bn.authentication.acctmgr;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class AccountFutureTask<T> extends FutureTask<T> {

  // Instance data
  private Context                 mContext;
  private IAccountManagerCallback mCallback;

  public AccountFutureTask(final Context context, final Callable<T> callable, IAccountManagerCallback callback) {
    super(callable);
    mContext  = context;
    mCallback = callback;
  }

  //=========================================================================================
  //  Overrides

  @Override
  protected void done() {
    super.done();
    
    // Deliver the completed task to the callback on the main thread
    if (null != mCallback) {
      // done() runs on the thread that finished or cancelled the task; posting to the main looper
      // moves the callback off it.
      Handler h = new Handler(mContext.getMainLooper());
      h.post(new Runnable() {
        @Override
        public void run() {
          mCallback.run(AccountFutureTask.this);
        }
      });
    }
  }


}
