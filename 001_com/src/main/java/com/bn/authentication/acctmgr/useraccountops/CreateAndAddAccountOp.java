/*
 * Requests creation of a new account from a name, email, password and security answer, then passes
 * the reply to addNewAccount. onSendRequestImpl builds the account and device info, installs a
 * CallbackHandler in mCallbackHandlerBase and sends the create request. The handler copies the
 * reply into the base class, which moves processing to the main thread. When the base class
 * accepts the reply, onReceivedResponseImpl passes the returned token and identifiers to
 * addNewAccount. When feature 59 is enabled, it also starts a LinkAudioBookAccountOp with the
 * entered email and password.
 */
package com.bn.authentication.acctmgr.useraccountops;

import android.content.Context;

import com.bn.authentication.acctmgr.Response;
import com.bn.authentication.acctmgr.requests.AccountHash;
import com.bn.authentication.acctmgr.requests.AccountId;
import com.bn.authentication.acctmgr.requests.AccountInfo;
import com.bn.authentication.acctmgr.requests.AuthToken;
import com.bn.authentication.acctmgr.requests.CreateAccountRequestHandler;
import com.bn.authentication.acctmgr.requests.CreateOrRegisterAccountRequestHandlerBase;
import com.bn.authentication.acctmgr.requests.CustomerId;
import com.bn.authentication.acctmgr.requests.Email;
import com.bn.authentication.acctmgr.requests.UserName;
import com.bn.nook.app.NookApplication;

public class CreateAndAddAccountOp extends AbstractAccountOp
{

    private String mFirstName;
    private String mLastName;
    private Email mEmail;
    private String mPassword;
    private int mSecurityQuestionId;
    private String mSecurityAnswer;
    
    //------------------------------------------------------------------------
    public CreateAndAddAccountOp(
            Context context, 
            Response response,
            String firstName,
            String lastName,
            String emailAddress,
            String password,
            int securityQuestionId,
            String securityAnswer
            ) {
        super(context, response);
        mFirstName = firstName;
        mLastName = lastName;
        // The address is wrapped once here, and the same Email is used both in the request and, in
        // string form, for the link step.
        mEmail = new Email(emailAddress);
        mPassword = password;
        mSecurityQuestionId = securityQuestionId;
        mSecurityAnswer = securityAnswer;
    }
    
    //--------------------------------------------------------------------
    @Override
    protected void onSendRequestImpl() {
        // Both address fields are sent as null, so only the email and the two names are filled.
        AccountInfo accountInfo = new AccountInfo(
                mEmail, 
                null, // String address1, 
                mFirstName, 
                mLastName, 
                null // String address2
                );
        CreateAccountRequestHandler.RequestInfo requestInfo = 
                new CreateAccountRequestHandler.RequestInfo(
                        accountInfo,
                        getDeviceInfo(),
                        mPassword,
                        mSecurityQuestionId,
                        mSecurityAnswer
                        ) ;
        // Assigned before sending so that the handler is already in place when the reply message
        // is handled and isResponseOk reads it.
        mCallbackHandlerBase = new CallbackHandler();
        CreateAccountRequestHandler requestHandler = new CreateAccountRequestHandler(getContext()) ;
        // The request handler takes the ICallbackHandler view of the same object that was just
        // stored in the base field.
        requestHandler.sendRequest(requestInfo, (CallbackHandler)mCallbackHandlerBase);
    }
    
    //--------------------------------------------------------------------
    @Override
    protected void onReceivedResponseImpl() {
        // Uses the values from the reply, not this op's inputs, so the added account gets the
        // email the server returned.
        addNewAccount(
                mCallbackHandlerBase.token,
                mCallbackHandlerBase.userName, 
                mCallbackHandlerBase.accountId, 
                mCallbackHandlerBase.customerId,
                mCallbackHandlerBase.email,
                mCallbackHandlerBase.promotionOrNull,
                mCallbackHandlerBase.vodAccountHash,
                mCallbackHandlerBase.vodDeviceToken,
                mCallbackHandlerBase.vodUserToken
                );
        
        // When this feature check is false, only the account add happens.
        if (NookApplication.hasFeature(59)) {
            // The link step reuses the password entered for creation, because the create reply's
            // fields carry no password.
            LinkAudioBookAccountOp linkOp = new LinkAudioBookAccountOp(mEmail.toString(), mPassword);
            linkOp.startLink();
        }
    }

    //--------------------------------------------------------------------
    @Override
    protected void finishImpl()
    {
    }

    //--------------------------------------------------------------------
    private class CallbackHandler extends CallbackHandlerBase implements CreateOrRegisterAccountRequestHandlerBase.ICallbackHandler
    {
        //--------------------------------------------------------------------
        @Override
        public void handle(
                boolean isOk, 
                String errorCode,
                String errorDesc, 
                AuthToken token,
                UserName userName, 
                AccountId accountId, 
                CustomerId customerId, 
                Email email,
                String promotionOrNull,
                AccountHash vodAccountHash,
                AuthToken vodDeviceToken,
                AuthToken vodUserToken
                ) {
            // Forwards every reply field unchanged. handleResponse stores them and posts the
            // received message, so the rest of the work continues on the main thread.
            handleResponse(
                    isOk, 
                    errorCode, 
                    errorDesc, 
                    token,
                    userName, 
                    accountId, 
                    customerId,
                    email,
                    promotionOrNull,
                    vodAccountHash,
                    vodDeviceToken,
                    vodUserToken
                    );
        }
    }

}
