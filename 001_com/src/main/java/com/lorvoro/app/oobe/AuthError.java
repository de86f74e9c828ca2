/*
 * Adapts an authentication request status into a classifiable cloud error, reporting the status's
 * error code both as the cloud code and as the user-facing code.
 */
package com.lorvoro.app.oobe;

import com.bn.authentication.acctmgr.RequestStatusBase;
import com.lorvoro.cloudcall.CloudClassifiableError;

public class AuthError extends CloudClassifiableError {

    private RequestStatusBase rsb;

    public AuthError(RequestStatusBase rsb) {
        this.rsb = rsb;
    }

    @Override
    public String getCloudErrorCodeOrNull() {
        return rsb.errorCode();
    }

    @Override
    public String getUserCode() {
        return getCloudErrorCodeOrNull();
    }

}
