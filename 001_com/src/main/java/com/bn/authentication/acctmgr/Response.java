/*
 * Collects one result: onResult stores a Bundle and onError logs and keeps the message. getResult
 * throws ExecutionException if a non-null message was kept, otherwise it returns the Bundle, which
 * is null if none arrived.
 */
package com.bn.authentication.acctmgr;

import android.os.Bundle;

import com.bn.nook.cloud.iface.Log;

import java.util.concurrent.ExecutionException;

public class Response {
  private Bundle mResult;
  private String mErrMessage;

  public void onError(int errCode, String errMsg) {
    Log.e("AccountManager", "error: " + errCode + " msg:" + errMsg);
    mErrMessage = errMsg;
  }

  public void onResult(Bundle result) {
    mResult = result;
  }

  public Bundle getResult() throws ExecutionException {
    if (mErrMessage != null) {
      throw new ExecutionException(mErrMessage, null);
    }
    return mResult;
  }
}
