/*
 * Device-manager helpers. One turns a cloud request callback's status and optional error buffer
 * into a success flag, logging the outcome. The other starts account deletion through
 * AuthenticationManager and reports to the given callback.
 */
package com.bn.devicemanager.utils;

import android.content.Context;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.IAuthenticationCallbackHandler;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.gpb.GpbCommons;
import com.lorvoro.encore.D;

public class Utils {
    /**
     * True only when the status is OK and errorBuf is null. A non-null buffer means failure
     * whether or not it parses as GpbCommons.Error; a parse exception is logged and falls through
     * to the final false.
     */
    public static final boolean requestSucceeded(BnCloudRequestStatus status, byte[] errorBuf) {
        D.logcat("DeviceManager", "Received callback for request[id= " + status.requestId() + "](comand=" + status.command() + ")");
        if (!status.isOk()) {
            D.logcat("DeviceManager", "Request execution failed, error code= " + status.errorCode());
        }
        else {
            if (errorBuf != null) {
                try {
                    GpbCommons.Error cloudError = GpbCommons.Error.parseFrom(errorBuf);
                    D.logcat("DeviceManager", "Request executed, but cloud returned an error[" + cloudError + "]");
                    return false;
                }
                catch (Exception ex) {
                    D.logcat("DeviceManager", "Cannot parse cloud error", ex);
                }
            }
            else {
                D.logcat("DeviceManager", "Cloud reported no error.");
                return true;
            }
        }
        return false;
    }
    
    public static void deregisterDevice(Context context, IAuthenticationCallbackHandler callback) {
        D.logcat("DeviceManager", "deregisterDevice");
        AuthenticationManager authMgr = AuthenticationManager.getAuthenticationManager(context);
        authMgr.deleteUserAccount(callback);
    }
}
