/*
 * Carries a request's ID, error code and description to the handler, plus an optional response
 * bundle that the social registration processor fills in.
 */
package com.bn.authentication;

import android.os.Bundle;

import com.bn.authentication.acctmgr.RequestStatusBase;

public class AuthenticationRequestStatus extends RequestStatusBase {
  Bundle responseBundle = null;
  public Bundle getResponseBundle() {
    return responseBundle;
  }
  public void setResponseBundle(Bundle reponseBundle) {
    this.responseBundle = reponseBundle;
  }
    AuthenticationRequestStatus(long requestID, String errorCode, String errorDesc) {
    super(requestID, errorCode, errorDesc);
  }
}
