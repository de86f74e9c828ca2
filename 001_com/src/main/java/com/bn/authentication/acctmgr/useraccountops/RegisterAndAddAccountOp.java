/*
 * Registers the device for a new account using an email and password, then saves the returned
 * account locally. onSendRequestImpl builds the register request, which carries only the email
 * plus device info and the password, and routes the server's answer through a CallbackHandler.
 * onReceivedResponseImpl reads the values held by that handler and passes them to addNewAccount.
 * When the audiobooks feature is on, it also links the same credentials to the audiobook app.
 */
package com.bn.authentication.acctmgr.useraccountops;

import android.content.Context;

import com.bn.authentication.acctmgr.Response;
import com.bn.authentication.acctmgr.requests.AccountHash;
import com.bn.authentication.acctmgr.requests.AccountId;
import com.bn.authentication.acctmgr.requests.AccountInfo;
import com.bn.authentication.acctmgr.requests.AuthToken;
import com.bn.authentication.acctmgr.requests.CreateOrRegisterAccountRequestHandlerBase;
import com.bn.authentication.acctmgr.requests.CustomerId;
import com.bn.authentication.acctmgr.requests.Email;
import com.bn.authentication.acctmgr.requests.RegisterAccountDeviceRequestHandler;
import com.bn.authentication.acctmgr.requests.UserName;
import com.bn.nook.app.NookApplication;

public class RegisterAndAddAccountOp extends AbstractAccountOp {
	
	private Email mEmail;
	/**
	 * Kept in plain form after sending, because the audiobook link after a successful response
	 * needs it again.
	 */
	private String mPassword;
	
	public RegisterAndAddAccountOp(Context context, Response response, String email, String password) {
		super(context, response);
		mEmail = new Email(email);
		mPassword = password;
	}

	@Override
	protected void onSendRequestImpl() {
        RegisterAccountDeviceRequestHandler.RequestInfo requestInfo = 
            new RegisterAccountDeviceRequestHandler.RequestInfo(
                new AccountInfo(mEmail, null, null, null, null), 
                getDeviceInfo(), 
                mPassword
            );
        // Stored in the base-class field so onReceivedResponseImpl can read the response values
        // later through mCallbackHandlerBase.
        mCallbackHandlerBase = new CallbackHandler();
		(new RegisterAccountDeviceRequestHandler(getContext())).sendRequest(requestInfo, (CallbackHandler)mCallbackHandlerBase);
	}

	@Override
	protected void onReceivedResponseImpl() {
		addNewAccount(mCallbackHandlerBase.token, mCallbackHandlerBase.userName, mCallbackHandlerBase.accountId, mCallbackHandlerBase.customerId, mCallbackHandlerBase.email, mCallbackHandlerBase.promotionOrNull, mCallbackHandlerBase.vodAccountHash, mCallbackHandlerBase.vodDeviceToken, mCallbackHandlerBase.vodUserToken);

		// 59: audiobooks feature
		if (NookApplication.hasFeature(59)) {
			// Passes the email's string form as the username; the link runs on its own thread and
			// does not delay this response.
			new LinkAudioBookAccountOp(mEmail.toString(), mPassword).startLink();
		}
	}


	/**
	 * Adapts the register request's callback signature by forwarding all twelve arguments
	 * unchanged to the base handleResponse.
	 */
	private class CallbackHandler extends CallbackHandlerBase implements CreateOrRegisterAccountRequestHandlerBase.ICallbackHandler {
		@Override
		public void handle(boolean result, String errorCode, 
		        String errorDescription, AuthToken token, UserName userName, 
		        AccountId accountId, CustomerId customerId, Email email, String promotionOrNull,
		        AccountHash vodAccountHash, AuthToken vodDeviceToken, AuthToken vodUserToken) {
			handleResponse(result, errorCode, errorDescription, token, userName, accountId, customerId, email, promotionOrNull, vodAccountHash, vodDeviceToken, vodUserToken);
		}
	}

	/**
	 * Nothing to release: this op keeps no extra handler reference beyond the base field.
	 */
	@Override
	protected void finishImpl() {
	}
}
