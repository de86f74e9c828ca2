/*
 * Runs one account operation as a Runnable that hands its work to the main thread and waits for it
 * to end. run posts a send message to a Handler bound to the main looper, then checks the volatile
 * mQuit flag every 200 ms. On the main thread, the subclass's onSendRequestImpl sets
 * mCallbackHandlerBase and sends a request. That handler's handleResponse stores the reply fields
 * and posts a received message, and the main thread then either reports an error through Response
 * or calls onReceivedResponseImpl. finish then sets mQuit, which ends the waiting loop, clears the
 * callback handler and calls finishImpl.
 */
package com.bn.authentication.acctmgr.useraccountops;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bn.authentication.acctmgr.Response;
import com.bn.authentication.acctmgr.requests.AccountHash;
import com.bn.authentication.acctmgr.requests.AccountId;
import com.bn.authentication.acctmgr.requests.AuthToken;
import com.bn.authentication.acctmgr.requests.CustomerId;
import com.bn.authentication.acctmgr.requests.DeviceInfo;
import com.bn.authentication.acctmgr.requests.Email;
import com.bn.authentication.acctmgr.requests.UserName;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.DeviceManagerInterface;

public abstract class AbstractAccountOp implements Runnable
{

    // The caller needs to instantiate a new instance with their own info
    protected CallbackHandlerBase mCallbackHandlerBase;

    private Context mContext;
    private Response mResponse;
    /**
     * Bound to the main looper, so send and response handling run on the main thread whichever
     * thread runs this op.
     */
    private Handler mHandler = new MessageHandler();
    /**
     * Volatile because finish writes it on the main thread while run reads it on the worker
     * thread.
     */
    private volatile boolean mQuit = false;

    //------------------------------------------------------------------------
    public AbstractAccountOp(Context context, Response response)
    {
        mContext = context;
        mResponse = response;
    }
    
    //------------------------------------------------------------------------
    @Override
    public void run() {
        // run must not execute on the main thread: the loop below would block that thread, and the
        // messages it waits for could then never be handled.
        postSendRequest();
        
        // Stay in a loop until there's a response
        while (!mQuit) {
            try {
                // The loop exits only after finish sets mQuit, so a reply that never arrives keeps
                // this thread looping.
                Thread.sleep(200);
            }
            catch (InterruptedException ex) {
                // An interrupt is only printed, and the loop keeps waiting.
                ex.printStackTrace();
            }
        }
    }
    
    //------------------------------------------------------------------------
    protected void postSendRequest() {
        mHandler.sendMessage(mHandler.obtainMessage(MessageHandler.SEND_REQUEST_MESSAGE));
    }
    
    //-----------------------------------------------------------------------
    protected void postReceivedResponse() {
        mHandler.sendMessage(mHandler.obtainMessage(MessageHandler.RECEIVED_RESPONSE_MESSAGE));
    }
    
    //------------------------------------------------------------------------
    protected DeviceInfo getDeviceInfo() {
            
            // Collects the serial, model and product source id from the device manager, and the
            // two-digit software version and version name from the manifest.
            return new DeviceInfo(
                    DeviceManagerInterface.getSerialNumber(mContext),
                    DeviceManagerInterface.getModelNumber(mContext),
                    DeviceManagerInterface.getProductSourceId(mContext),
                    DeviceUtils.getTwoDigitSoftwareVersionFromManifest(mContext),
                    DeviceUtils.getVersionNameFromManifest(mContext)
                    ) ;
    }

    //------------------------------------------------------------------------
    protected Context getContext() {
        return mContext;
    }
    
    //------------------------------------------------------------------------
    protected Response getResponse() {
        return mResponse;
    }
    
    //------------------------------------------------------------------------
    protected void addNewAccount(
            AuthToken token,
            UserName userName,
            AccountId accountId,
            CustomerId customerId,
            Email email,
            String promotionOrNull,
            AccountHash vodAccountHash,
            AuthToken vodDeviceToken,
            AuthToken vodUserToken) {
        // The anonymous subclass forwards the creator's outcome to this op's Response. Success
        // passes an empty Bundle, and failure passes the int code through with a message that
        // createErrorMessage builds from the description and a null second part.
        UserAccountCreator userAccountCreator = new UserAccountCreator(getContext()) {
            //---------------------------------------------------
            @Override
            protected void onError(int errorCode, String errorDesc) {
                super.onError(errorCode, errorDesc);
                getResponse().onError(errorCode, createErrorMessage(errorDesc, null));
            }
            //---------------------------------------------------
            @Override
            protected void onSuccess() {
                super.onSuccess();
                Bundle b = new Bundle();
                getResponse().onResult(b);
            }
        };
        
        userAccountCreator.newAccount(
                token,
                userName, 
                accountId, 
                customerId, 
                email, 
                promotionOrNull, 
                vodAccountHash, 
                vodDeviceToken, 
                vodUserToken);       
    }
    
    //------------------------------------------------------------------------
    private void onSendRequest() {
        onSendRequestImpl();
    }

    //------------------------------------------------------------------------
    /*
     * errorMessage looks like -
     *   <errorCode>-:-<errorDescription>
     */
    private void onReceivedResponse() {
        // A failed reply is always reported with AccountManager.ERROR_CODE_REMOTE_EXCEPTION. The
        // server's own code and description travel only inside the message text.
        if (isResponseOk() == false) {
            String errorMessage = createErrorMessage(getErrorCode(), getErrorDesc());
            Log.e("Nook", "onReceivedResponse(): Error sending request");
            getResponse().onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, errorMessage);
        }
        else {
            onReceivedResponseImpl();
        }
        // finish comes after onReceivedResponseImpl because it nulls mCallbackHandlerBase, whose
        // fields the subclass reads. It also runs after an error, so the loop in run ends either
        // way.
        finish();
    }

    //------------------------------------------------------------------------
    private boolean isResponseOk() {
        // Relies on onSendRequestImpl having set mCallbackHandlerBase, because a null handler here
        // throws.
        return mCallbackHandlerBase.isResponseOk();
    }
    //------------------------------------------------------------------------
    private void finish() {
        mQuit = true;
        mCallbackHandlerBase = null;
        finishImpl();
    }
    
    //------------------------------------------------------------------------
    private final String createErrorMessage(String code, String errorDesc) {
        // Example: code "E1" and description "Bad password" give "E1-:-Bad password", and a null
        // part appears as the text "null".
        return new String(code + "-:-" + errorDesc);
    }

    //------------------------------------------------------------------------
    private final String getErrorCode() {
        // Returns null when no callback handler is set.
        String errorCode = (mCallbackHandlerBase != null)?mCallbackHandlerBase.errorCode:null;
        return errorCode;
    }

    //------------------------------------------------------------------------
    private final String getErrorDesc() {
        String errorDesc = (mCallbackHandlerBase != null)?mCallbackHandlerBase.errorDesc:null;
        return errorDesc;
    }


    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    // ---- Abstract methods that will be overridden in the subclasses
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    protected abstract void onSendRequestImpl();
    
    /**
     * Runs on the main thread only after isResponseOk has passed, and before mCallbackHandlerBase
     * is cleared.
     */
    protected abstract void onReceivedResponseImpl();
    
    /**
     * Called last in finish, after mQuit is set, on success and on error alike.
     */
    protected abstract void finishImpl();

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    // ---- Defnitions of classes that will needed by the subclass
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    protected class CallbackHandlerBase {
        /**
         * These public fields hold the reply as passed to handleResponse. The main thread reads
         * them when it handles the message that handleResponse posts.
         */
        public boolean isOk; 
        public String errorCode; 
        public String errorDesc; 
        public AuthToken token;
        public UserName userName; 
        public AccountId accountId; 
        public CustomerId customerId; 
        public Email email;
        public String promotionOrNull;
        public AccountHash vodAccountHash;
        public AuthToken vodDeviceToken;
        public AuthToken vodUserToken;
        
        //---------------------------------------------------------------
        public boolean isResponseOk() {
            // A reply counts as OK only when isOk is true and both errorCode and errorDesc are
            // null or empty. For example, isOk true with errorDesc "x" is still a failure.
            return (
                    isOk &&
                    (errorCode == null || errorCode.length() == 0) &&
                    (errorDesc == null || errorDesc.length() == 0)
                    );
        }
                
        //---------------------------------------------------------------
        protected void handleResponse(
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
            this.isOk = isOk;
            this.errorCode = errorCode;
            this.errorDesc = errorDesc;
            this.token = token;
            this.userName = userName;
            this.accountId = accountId;
            this.customerId = customerId;
            this.email = email;
            this.promotionOrNull = promotionOrNull;
            this.vodAccountHash = vodAccountHash;
            this.vodDeviceToken = vodDeviceToken;
            this.vodUserToken = vodUserToken;
            
            // All fields are assigned before the message is posted, so the full reply is in place
            // when the main thread handles it.
            postReceivedResponse();
        }
    }
    //------------------------------------------------------------------------
    private class MessageHandler extends Handler {
        public final static int SEND_REQUEST_MESSAGE = 1;
        /**
         * The message ids are 1 and 2, and handleMessage only logs any other id.
         */
        public final static int RECEIVED_RESPONSE_MESSAGE = SEND_REQUEST_MESSAGE + 1;

        //---------------------------------------------------------------
        public MessageHandler() {
            super(Looper.getMainLooper());
        }
        //---------------------------------------------------------------
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_REQUEST_MESSAGE:
                    onSendRequest();
                    break;
                case RECEIVED_RESPONSE_MESSAGE:
                    onReceivedResponse();
                    break;
                default:
                    Log.e("Nook", "handleMessage(): Unknown message ID [" + msg.what + "]");
                    break;
            }
        }
    }
    
}
