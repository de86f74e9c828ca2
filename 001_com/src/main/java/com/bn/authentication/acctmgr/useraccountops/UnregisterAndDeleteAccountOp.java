/*
 * Unregisters the device from the account and reports a true boolean result once the server
 * confirms it. The op keeps its own typed handler alongside the base field so the server's
 * isUnregistered flag can take part in the success check. finishImpl drops that reference
 * afterwards.
 */
package com.bn.authentication.acctmgr.useraccountops;

import android.content.Context;
import android.os.Bundle;

import com.bn.authentication.acctmgr.Response;
import com.bn.authentication.acctmgr.requests.UnregisterAccountDeviceRequestHandler;

public class UnregisterAndDeleteAccountOp extends AbstractAccountOp {
	
	private CallbackHandler mCallbackHandler;
	
	public UnregisterAndDeleteAccountOp(Context context, Response response) {
		super(context, response);
	}

	@Override
	protected void onSendRequestImpl() {
		mCallbackHandler = new CallbackHandler();
		// Both fields point to the same handler, so the base class and isResponseOk below see one
		// object.
		mCallbackHandlerBase = mCallbackHandler;
		(new UnregisterAccountDeviceRequestHandler(getContext())).sendRequest(mCallbackHandler);
	}

	@Override
	protected void onReceivedResponseImpl() {
		
        Bundle b = new Bundle();
        b.putBoolean("booleanResult", true);
        getResponse().onResult(b);
	}


	private class CallbackHandler extends CallbackHandlerBase implements UnregisterAccountDeviceRequestHandler.ICallbackHandler {
		
		public boolean isUnregistered = false;

		@Override
		public void handle(boolean result, String errorCode, 
		        String errorDescription, boolean isUnregistered) {
			// Account fields are all null because an unregister response carries no account data;
			// the flag is stored after the base handling.
			handleResponse(result, errorCode, errorDescription, null, null, null, null, null, null, null, null, null);
			this.isUnregistered = isUnregistered;
		}

		@Override
		public boolean isResponseOk() {
			// A response counts as OK only if the base checks pass and the server also said the
			// device is unregistered.
			return super.isResponseOk() && 
			       mCallbackHandler.isUnregistered;
		}
	}

	@Override
	protected void finishImpl() {
		mCallbackHandler = null;
	}
}
