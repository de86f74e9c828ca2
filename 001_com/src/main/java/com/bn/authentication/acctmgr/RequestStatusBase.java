package com.bn.authentication.acctmgr;

/**
 * A null error code means success. requestId is accepted but not kept.
 */
public class RequestStatusBase {

  protected String mErrorCode;
  protected String mErrorDesc;

  /*
   * Is the error code null?
   */
  public boolean isOk() {
    // Any non-null error code counts as failure, whatever the description holds.
    return mErrorCode == null;
  }

  /*
   * return error code when is not ok
   */
  public final String errorCode() {
    return mErrorCode;
  }

  /*
   * return error desc when is not ok
   */
  public final String errorDesc() {
    return mErrorDesc;
  }

  /**
   * Hide the default constructor so that only derived classes can construct.
   */
  protected RequestStatusBase(long requestId, String errorCode, String errorDesc) {
    // Preset the error and description
    mErrorCode = errorCode;
    mErrorDesc = errorDesc;
  }
}
