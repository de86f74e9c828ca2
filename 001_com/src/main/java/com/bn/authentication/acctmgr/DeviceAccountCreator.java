/*
 * Saves a device registration result as the device account's authtoken, expiry and deviceid
 * entries through AccountManager, then announces the outcome with a DEVICE_REGISTRATION_RESPONSE
 * broadcast. newAccount writes the three values only when the token and expiry are non-null and
 * the ID is non-zero. Otherwise it broadcasts result 7 with ESYS_BAD_ARGUMENTS and returns false.
 */
package com.bn.authentication.acctmgr;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

class DeviceAccountCreator {

    private Context mContext;

    public DeviceAccountCreator(Context context) {
        mContext = context;
    }

	public boolean newAccount(String authtoken, String expiry, long deviceid) {
		boolean ok = true;

		if (authtoken != null && expiry != null && deviceid != 0) { 
			AccountManager accountManager = AccountManager.get(mContext);
			accountManager.setAccountData("com.bn.authentication.acctmgr.device", "authtoken", authtoken);
			accountManager.setAccountData("com.bn.authentication.acctmgr.device", "expiry", expiry);
			accountManager.setAccountData("com.bn.authentication.acctmgr.device", "deviceid", new Long(deviceid).toString());

			onSuccess();
		} else {
			Log.e("Nook", "newAccount: incomplete account info");
			onError(7,
					"ESYS_BAD_ARGUMENTS");
			ok = false;
		}

		return ok;
	}

    /**
     * Invoked on errors.
     */
    protected void onError(int errorCode, String errorMessage) {
    	broadcastResult(errorCode, errorMessage);
    }
    
    /**
     * Invoked on success.
     */
    protected void onSuccess() {
    	// Success sends result 0 and, because the message is null, no resultdesc extra.
    	broadcastResult(0, null);    	
    }
    
    /**
     * Broadcast the result
     */
    private void broadcastResult(int errorCode, String errorMessage) {
        Intent intent = new Intent("com.bn.userauthenticator.DEVICE_REGISTRATION_RESPONSE");
        intent.putExtra("result", errorCode);
        if (errorMessage != null) {
            intent.putExtra("resultdesc", errorMessage);
        }
        mContext.sendBroadcast(intent);          	
    }	
}
