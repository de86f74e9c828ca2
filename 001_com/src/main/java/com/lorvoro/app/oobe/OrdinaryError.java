package com.lorvoro.app.oobe;

import com.lorvoro.cloudcall.ClassifiableError;

/**
 * The OrdinaryError class should be used for local errors that do not have
 * cloud error responses.
 */
public class OrdinaryError extends ClassifiableError {

  private String nonCloudCode;
  private Exception exception;

  /**
   * Creates an error without a non-cloud code.
   */
  public OrdinaryError() {
    // NOP
  }

  /**
   * Assumes the error is not recoverable.
   */
  @Override
  public Classification classify() {
    // Every OrdinaryError reports UNRECOVERABLE, whatever code it carries.
    return Classification.UNRECOVERABLE;
  }

  /**
   * When used for user-visible information, the code should be unique.
   *
   * @param nonCloudCode Optional, useful if unique, may be null.
   */
  public OrdinaryError(String nonCloudCode) {
    this.nonCloudCode = nonCloudCode;
  }

  @Override
  public String getUserCode() {
    // Parts are appended only when set; with neither set the result is the empty string.
    StringBuilder sb = new StringBuilder();
    if (nonCloudCode != null) {
      sb.append(nonCloudCode);
    }
    if (exception != null) {
      sb.append(OobeUtils.pullClassNameUpperCaseLetters(exception));
    }
    return sb.toString();
  }

}
