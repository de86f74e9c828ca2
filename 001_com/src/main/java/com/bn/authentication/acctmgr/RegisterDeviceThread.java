/*
 * Registers this device with a cloud request service, or instead asks whether it is already
 * registered, as a chain of states driven by a Handler on the main looper. execute builds the
 * callbacks and the Handler, starts the BindToCloud state, then blocks its caller by polling mQuit
 * every 200 ms. Each state sends one protobuf request. Its callback wraps the status, the parsed
 * reply and any error into a message, and the handler for that message stores the results through
 * DeviceManagerInterface and picks the next state. The chain is: bind, fetch and store a
 * passphrase, then either endpoint registration or the is-registered query, chosen by the
 * constructor flag. Success is reported through Response.onResult and failure through failRequest,
 * which calls onError and broadcasts; both end in finish, which unbinds and sets mQuit.
 */
package com.bn.authentication.acctmgr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bn.authentication.AuthUtils;
import com.bn.authentication.acctmgr.requests.AccountId;
import com.bn.authentication.acctmgr.requests.AuthToken;
import com.bn.authentication.acctmgr.requests.CustomerId;
import com.bn.authentication.acctmgr.requests.DataEncryptorUtil;
import com.bn.authentication.acctmgr.requests.Email;
import com.bn.authentication.acctmgr.requests.UserName;
import com.bn.authentication.acctmgr.useraccountops.UserAccountCreator;
import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbAccount;
import com.bn.gpb.device.GpbDevice;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.app.DeviceManagerInterface;
import com.lorvoro.util.AndroidUtils;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class RegisterDeviceThread {
    /**
     * Set only by finish, which runs on the main-looper handler, and read by the polling loop in
     * execute on the caller's thread; volatile makes that write visible to the loop.
     */
    private volatile boolean mQuit = false;
    private Context mContext;
    private Response  mResponse;
    /**
     * Static, so each new instance's constructor overwrites the value every instance reads. It
     * decides whether the passphrase step is followed by the is-registered query or by endpoint
     * registration, and whether execute creates the is-registered callback.
     */
    private static boolean mCheckIsDeviceRegistered = false;
    private GetPassPhraseCallbackHandler mPassPhraseCallbackHandler = null;
    /**
     * Null until the binding listener reports a connection, and null again after unbindFromCloud
     * shuts it down. The send states therefore only work after message 2 has arrived with arg1 set
     * to 1.
     */
    private BnCloudRequestSvcManager mCloudReqHandler = null;
    private EndpointRegisterResponseCallback mEndpointRegisterResponseCallback = null;
    private Handler mHandler = null;
    private String mCountryOfResidence = null;
    /**
     * Holds the id returned by the last execute call on the service; it is only ever compared
     * against INVALID_REQUEST_ID.
     */
    private long mRequestId;
    /**
     * The step that message 1 and a successful bind run. Each state replaces it with the next
     * step, and finish sets it to null.
     */
    private IState mCurrentState = null;
    private IsDeviceRegisteredCallbackHandler mIsDeviceRegCallbackHandler = null;
    
    /**
     * Only stores the arguments; nothing is sent until execute. countryOfResidence may be null, in
     * which case the registration request leaves that field unset.
     */
    public RegisterDeviceThread(Context context, Response response, String countryOfResidence, boolean checkIsDeviceRegistered) {
        mCountryOfResidence = countryOfResidence;
        mContext = context;
        mResponse = response;
        mCheckIsDeviceRegistered = checkIsDeviceRegistered;
    }
    
    /**
     * Runs the whole exchange and returns only after finish sets mQuit. The callbacks must exist
     * before any state runs, because the send states pass them to the service through these
     * fields. The is-registered callback is built only when that path will be taken. All replies
     * go through a Handler on the main looper, so state changes and property writes happen on that
     * thread, not on the caller's.
     */
    public void execute() {
        mEndpointRegisterResponseCallback = new EndpointRegisterResponseCallback();
        mPassPhraseCallbackHandler = new GetPassPhraseCallbackHandler();
        if (mCheckIsDeviceRegistered) {
            mIsDeviceRegCallbackHandler = new IsDeviceRegisteredCallbackHandler();
        }
        // Message codes: 1 re-runs the current state after a bind retry delay; 2 carries the bind
        // result, with arg1 1 for connected and 0 for disconnected; 3, 4 and 5 carry the
        // registration, passphrase and is-registered reply wrappers.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:  // retry the current state (binding to cloud)
                        mCurrentState.execute();
                        break;
                        
                    case 2:  // binding to cloud complete
                        // When arg1 is 1, BindToCloud has already moved mCurrentState to
                        // SendMessageForPassPhraseRequest, so this execute sends the passphrase
                        // request using the handle just stored.
                        if (msg.arg1 == 1) {
                            // Service connected
                            mCloudReqHandler = (BnCloudRequestSvcManager)msg.obj;
                            mCurrentState.execute();
                        }
                        else {
                            Log.e("Nook", "Binding request failed");
                            // A disconnect notice also lands here, so it ends the request with the
                            // mapped -100 code whether it arrives before or after the connection.
                            failRequest(-100); 
                        }
                        break;
                        
                    case 3:  // Get Endpoint Register Request Response callback
                        EndpointRegisterResponseWrapper epRespWrapper = (EndpointRegisterResponseWrapper)msg.obj;
                        handleEndpointRegisterResponse(epRespWrapper);
                        break;
                    
                    case 4:  // Get Pass phrase callback
                        PassPhraseResponseWrapper respWrapper = (PassPhraseResponseWrapper)msg.obj;
                        handlePassPhraseResponse(respWrapper);
                        break;
                    case 5:  // Is device registered callback
                        IsDeviceRegisteredResponseWrapper isDevObj = (IsDeviceRegisteredResponseWrapper)msg.obj;
                        handleIsDeviceRegisteredResponse(isDevObj);
                        break;                        
                    default:
                        Log.e("Nook", "Unknown message ID [" + msg.what + "]");
                        break;
                }                
            }            
        };
        // Starts the chain on the caller's thread; every later step runs from the handler.
        mCurrentState = new BindToCloud();
        mCurrentState.execute();
        // Polls rather than waits. An interrupt is printed and the loop continues, so only mQuit
        // ends it.
        while (!mQuit) {
            try {
                Thread.sleep(200, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Stores the passphrase before the next request is sent. A failed wrapper passes the code and
     * description built in GetPassPhraseCallbackHandler through unchanged.
     */
    private void handlePassPhraseResponse(PassPhraseResponseWrapper wrapper) {
        if (wrapper.mIsOK) {
            String passPhrase = wrapper.mResp.getPassphrase();
            DeviceManagerInterface.setPassphrase(mContext, passPhrase);
            mCurrentState = null;
            if(!mCheckIsDeviceRegistered) {
                mCurrentState = new SendEndpointRegisterRequest();
                mCurrentState.execute();
            }else{
                mCurrentState = new SendIsDeviceRegisteredRequest();
                mCurrentState.execute();
            }
        }
        else {
            failRequest(wrapper.mErrorCode, wrapper.mErrorBuf);
        }
    }
    
    /**
     * Reads the device token, its expiry and the device id from the registration reply. Any extra
     * info entries are written before the checks below, so they are kept even if the reply is then
     * rejected.
     */
    private void handleEndpointRegisterResponse(EndpointRegisterResponseWrapper wrapper) {
        boolean ok = true;
        
        if (wrapper.mIsOK) {
            String kAuthToken = wrapper.mResp.getDeviceToken().getToken();
            String kAuthExpiry = wrapper.mResp.getDeviceToken().getTokenExpireTime();
            long deviceId = wrapper.mResp.getDeviceId();
            if(wrapper.mResp.getExtraInfoCount() > 0){
                List<GpbCommons.ExtraInfoV1> extraInfoList = wrapper.mResp.getExtraInfoList();
                AuthUtils.writeExtraInfoTodDb(mContext, extraInfoList);
            }
            // A deviceId of 0 counts as missing. This branch broadcasts result 7 with a fixed
            // description, and failRequest(-3) then broadcasts the mapped code as well, so
            // listeners receive two broadcasts on this path.
            if (kAuthToken == null || kAuthExpiry == null || deviceId == 0) {
                Log.e("Nook", "newAccount: incomplete account info");
                broadcastResult(7, "ESYS_BAD_ARGUMENTS");
                failRequest(-3);
                ok = false;
            }
            else {
                /*
                 * write the above keys in dmdb
                 */
                DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.device.authtoken", kAuthToken);
                DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.device.expiry", kAuthExpiry);
                // The id is stored as its decimal text; for example, 4711 becomes "4711".
                DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.device.deviceid", new Long(deviceId).toString());
                // Result 0 with no description marks success for broadcast listeners. onResult
                // gets an empty Bundle, and finish then unbinds and sets mQuit before the account
                // step below runs.
                broadcastResult(0, null);
                /* CALL onResult */
                mResponse.onResult(new Bundle());
                finish();
            }
            // ok is false after the incomplete-info branch, so a local user account is created
            // only after the device token was stored. Both the account and its token must be in
            // the reply; otherwise only a log line records the gap.
            if (ok && wrapper.mResp.hasAccount() && wrapper.mResp.hasAccountToken()) {
                GpbCommons.AuthTokenV1 accToken = wrapper.mResp.getAccountToken();
                GpbCommons.AccountV1 account = wrapper.mResp.getAccount();
                // The four trailing arguments are passed as null.
                new UserAccountCreator(mContext).newAccount(new AuthToken(accToken.getToken()),
                                new UserName(account.getFirstName(), account.getLastName()), 
                                    new AccountId(account.getAccountid()), 
                                        new CustomerId(account.getCustid()), 
                                            new Email(account.getEmail()), 
                                                null, null, null, null);
            }
            else if (ok) {
                Log.e("Nook", "newAccount: no account info in response");
            }
        }
        else {
            failRequest(wrapper.mErrorCode, wrapper.mErrorBuf);
        }
        
    }
    
    /**
     * Used on the is-registered path instead of endpoint registration. It copies the account's
     * email, customer id, names and account id, plus the device id, into DM properties, then
     * reports success with an empty Bundle. No device token is stored on this path.
     */
    private void handleIsDeviceRegisteredResponse(IsDeviceRegisteredResponseWrapper wrapper) {
        
        if (wrapper.mIsOK) {
            // Boxed so that toString can turn both ids into decimal text for the properties below.
            Long accountId = wrapper.mResp.getAccount().getAccountid(); 
            Long deviceId = wrapper.mResp.getDevice().getDeviceId();
            DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.user.email", wrapper.mResp.getAccount().getEmail());
            DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.user.customerid",wrapper.mResp.getAccount().getCustid());
            DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.user.firstname",wrapper.mResp.getAccount().getFirstName());
            DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.user.lastname",wrapper.mResp.getAccount().getLastName());
            DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.user.accountid", accountId.toString());
            DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.device.deviceid", deviceId.toString());

            
            /* CALL onResult */
            Bundle bundle = new Bundle();
            mResponse.onResult(bundle);
            
            finish();
        }
        else {
            failRequest(wrapper.mErrorCode, wrapper.mErrorBuf);
        }
    }
    
    /**
     * One step of the chain: execute either sends a request whose callback drives the next step,
     * or calls failRequest.
     */
    private interface IState {
        void execute();
    }
    
    /**
     * mRetries lives on this instance, and mCurrentState stays on it until a bind succeeds. A
     * retry through message 1 therefore runs the same object, and the count carries over.
     */
    private class BindToCloud implements IState {
        private int mRetries = 0;
        
        @Override
        public void execute() {
            try {
                CloudBindingListener loginBindingListener = new CloudBindingListener();
                // The listener reports through message 2 on the handler. mCurrentState is switched
                // on the next line so that the handler finds the passphrase step waiting.
                BnCloudRequestSvcManager.getRequestHandler(mContext, loginBindingListener);                                                                                                            
                mCurrentState = new SendMessageForPassPhraseRequest();
            }
            catch (ServiceUnavailableException e) {
                Log.e("Nook", "Cannot get handle on Cloud Request Service", e);
                // retry after a certain period of time - 3 secs
                mRetries++;
                // Allows two attempts in all. The first failure makes mRetries 1 and schedules
                // message 1 after 3000 ms; a second failure makes it 2 and ends the request with
                // -100.
                if (mRetries < 2) {
                    Message msg = mHandler.obtainMessage(1);
                    mHandler.sendMessageDelayed(msg, 3000);
                }
                else {
                    failRequest(-100);
                }                
            }
        }
    }
    
    /**
     * Asks the service for a passphrase keyed by model and serial; the reply comes back as message
     * 4. An empty serial or model fails with -3 before anything is sent.
     */
    private class SendMessageForPassPhraseRequest implements IState {
        public void execute() {
            String serial = DeviceManagerInterface.getSerialNumber(mContext);
            String model = DeviceManagerInterface.getModelNumber(mContext);
            if (TextUtils.isEmpty(serial) || TextUtils.isEmpty(model)) {
                failRequest(-3);
                return;
            }           
            GpbDevice.EndpointGetPassPhraseRequestV1.Builder builder = GpbDevice.EndpointGetPassPhraseRequestV1.newBuilder();
            
            builder.setModelid(model);
            builder.setUniqueid(serial);
            
            AbstractMessageLite request = builder.build();
            // Service name, version "1", serialized body, a timeout of 60 and high priority; the
            // other two send states use the same shape.
            BnCloudRequest message = new BnCloudRequest(BnCloudRequest.Protocol.GPB, "EndpointGetPassPhrase",
                                                        "1", request.toByteArray(),
                                                        60L, BnCloudRequest.Priority.HIGH);
            
            try {
                mRequestId = mCloudReqHandler.execute(message, mPassPhraseCallbackHandler);
                // The service can return INVALID_REQUEST_ID instead of throwing, so both outcomes
                // fail with -100.
                if (BnCloudRequestSvcManager.INVALID_REQUEST_ID == mRequestId) {
                    Log.e("Nook", "Cloud request failed with ID INVALID_REQUEST_ID");
                    failRequest(-100);
                }
            }
            catch (ServiceUnavailableException e) {
                Log.e("Nook", "Cloud request failed", e);
                failRequest(-100);
            }
        }        
    }
    
    /**
     * Sends the registration request, whose reply arrives as message 3. Serial, model and the
     * two-part software version are all required; if any is missing the request fails with -3.
     */
    private class SendEndpointRegisterRequest implements IState {
        @Override
        public void execute() {
            String serial = DeviceManagerInterface.getSerialNumber(mContext);
            String model  = DeviceManagerInterface.getModelNumber(mContext);
            // two digit software version, e.g. 1.0
            String swVersion = DeviceUtils.getTwoDigitSoftwareVersionFromManifest(mContext);
            
            if (TextUtils.isEmpty(serial) || TextUtils.isEmpty(model) ||
                    TextUtils.isEmpty(swVersion)) {
                failRequest(-3);
                return;
            }
            
            // Encrypts serial and model together with a random value, using the device's private
            // key hash. The random number and the encrypted text go into the request as deviceRand
            // and deviceHash. A null result fails with -3.
            DataEncryptorUtil.Result encryptionResult = DataEncryptorUtil.encryptSerialModelAndRandom(serial, model,
                                                                                                      DeviceManagerInterface.getPrivateKeyHash(mContext));
            if (encryptionResult == null) {
                failRequest(-3);
            }
            else {
                // The random int is sent as decimal text; for example, 42 becomes "42".
                String deviceRand = Integer.toString(encryptionResult.getRandomNumber());
                String deviceHash = encryptionResult.getEncryption();
            
                // Unlike swVersion, buildVersion is not checked for emptiness.
                String buildVersion = DeviceUtils.getVersionNameFromManifest(mContext);
                
                GpbCommons.DeviceV1.Builder deviceBuilder = GpbCommons.DeviceV1.newBuilder();

                deviceBuilder.setSerialNum(serial);
                deviceBuilder.setModel(model);
                deviceBuilder.setSoftwareVersion(swVersion);
                deviceBuilder.setBuildNumber(buildVersion);
                // Country is optional in the request and is set only when the constructor received
                // a non-null value.
                if(mCountryOfResidence != null)deviceBuilder.setCountryOfResidence(mCountryOfResidence);
                                
                deviceBuilder.setEndpointType("Android");
                
                GpbCommons.DeviceV1 deviceObj = deviceBuilder.build();
                
                GpbDevice.DeviceAuthRequestV1.Builder reqBuilder = GpbDevice.DeviceAuthRequestV1.newBuilder();
                reqBuilder.setDevice(deviceObj);
                reqBuilder.setDeviceRand(deviceRand);
                reqBuilder.setDeviceHash(deviceHash);
                
                AbstractMessageLite request = reqBuilder.build();
                
                BnCloudRequest message = new BnCloudRequest(BnCloudRequest.Protocol.GPB, "EndpointRegister",
                                                            "1", request.toByteArray(),
                                                            60L, BnCloudRequest.Priority.HIGH);
              
                try {
                    mRequestId = mCloudReqHandler.execute(message, mEndpointRegisterResponseCallback);
                    if (BnCloudRequestSvcManager.INVALID_REQUEST_ID == mRequestId) {
                        Log.e("Nook", "Cloud request failed with ID INVALID_REQUEST_ID");
                        failRequest(-100);
                    }
                }
                catch (ServiceUnavailableException e) {
                    Log.e("Nook", "Cloud request failed", e);
                    failRequest(-100);
                }                   
            }                        
        }        
    }
    
    /**
     * Sends the is-registered query, keyed by model and serial plus a time-stamped encrypted
     * token; the reply arrives as message 5.
     */
    private class SendIsDeviceRegisteredRequest implements IState {
        @Override
        public void execute() {
            String serial = DeviceManagerInterface.getSerialNumber(mContext);
            // The hash is built before the emptiness check. A null serial is therefore still
            // appended here as text, but the request is then rejected with -3.
            String hashSerialAndTime = computeHashOfSerialNumberAndNow(mContext,serial);
            String model  = DeviceManagerInterface.getModelNumber(mContext);
            
            if (TextUtils.isEmpty(serial) || TextUtils.isEmpty(hashSerialAndTime) ||
                    TextUtils.isEmpty(model)) {
                failRequest(-3);
                return;
            }
            else {
               GpbAccount.IsDeviceRegisteredRequestV1.Builder reqBuilder = GpbAccount.IsDeviceRegisteredRequestV1.newBuilder();
                reqBuilder.setModel(model);
                reqBuilder.setSerialNum(serial);
                reqBuilder.setToken(hashSerialAndTime);
                
                AbstractMessageLite request = reqBuilder.build();
                
                BnCloudRequest message = new BnCloudRequest(BnCloudRequest.Protocol.GPB, "IsDeviceRegistered",
                                                            "1", request.toByteArray(),
                                                            60L, BnCloudRequest.Priority.HIGH);
              
                try {
                    // This callback exists only when the constructor flag was true, which is also
                    // the only case in which this state is reached.
                    mRequestId = mCloudReqHandler.execute(message, mIsDeviceRegCallbackHandler);
                    if (BnCloudRequestSvcManager.INVALID_REQUEST_ID == mRequestId) {
                        Log.e("Nook", "Cloud request failed with ID INVALID_REQUEST_ID");
                        failRequest(-100);
                    }
                }
                catch (ServiceUnavailableException e) {
                    Log.e("Nook", "Cloud request failed", e);
                    failRequest(-100);
                }                   
            }                        
        }
        
        /**
         * Builds "serial:millis" from the current epoch time and encrypts it with the private key
         * hash. For example, serial "X1" at 5000 ms gives "X1:5000" before encryption.
         */
        private String computeHashOfSerialNumberAndNow(Context context,String serialNumber) {
            // getTimeInMillis returns epoch time whatever the zone, so GMT here does not change
            // the number.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            Long timeNow = new Long(cal.getTimeInMillis());
            
            StringBuffer buf = new StringBuffer();
            buf.append(serialNumber);
            buf.append(":");
            buf.append(timeNow.toString());
            
            String preHash = buf.toString();
            Log.e("Nook", "preHash: "+preHash);
            
            return  DataEncryptorUtil.encryptData(preHash, DeviceManagerInterface.getPrivateKeyHash(context));
        }
    }
    
    /**
     * Turns service connection events into message 2 so that both are handled on the main looper;
     * the handle travels in msg.obj.
     */
    private class CloudBindingListener implements BnCloudRequestSvcManager.ServiceStatus {
        public void onServiceConnectedBnCloudRequestSvc(BnCloudRequestSvcManager handle) {
            Message msg = mHandler.obtainMessage(2);
            msg.arg1 = 1;  // service connected
            msg.obj = handle;
            mHandler.sendMessage(msg);
        }
        
        public void onServiceDisconnectedBnCloudRequestSvc() {
            Message msg = mHandler.obtainMessage(2);
            msg.arg1 = 0;  // service NOT connected
            mHandler.sendMessage(msg);
        }        
    }
    
    /**
     * Carries one reply from the callback to the handler. mIsOK is true only when a reply was
     * parsed, and in that case mErrorCode and mErrorBuf are ignored.
     */
    private class PassPhraseResponseWrapper {
        boolean mIsOK;
        GpbDevice.EndpointGetPassPhraseResponseV1 mResp;
        int mErrorCode;
        String mErrorBuf;
        
        public PassPhraseResponseWrapper(boolean ok, GpbDevice.EndpointGetPassPhraseResponseV1 resp, 
                                               int errorCode, String errorBuf) {
            mIsOK = ok;
            mResp = resp;
            mErrorCode = errorCode;
            mErrorBuf = errorBuf;            
        }
    }
    
    /**
     * Same shape as the passphrase wrapper, for the registration reply sent as message 3.
     */
    private class EndpointRegisterResponseWrapper {
        boolean mIsOK;
        GpbDevice.DeviceAuthResponseV1 mResp;
        int mErrorCode;
        String mErrorBuf;
        
        public EndpointRegisterResponseWrapper(boolean ok, GpbDevice.DeviceAuthResponseV1 resp,
                                               int errorCode, String errorBuf){
            mIsOK = ok;
            mResp = resp;
            mErrorCode = errorCode;
            mErrorBuf = errorBuf;
        }
    }
    
    /**
     * Same shape again, for the is-registered reply sent as message 5.
     */
    private class IsDeviceRegisteredResponseWrapper {
        boolean mIsOK;
        GpbAccount.IsDeviceRegisteredResponseV1 mResp;
        int mErrorCode;
        String mErrorBuf;
        
        public IsDeviceRegisteredResponseWrapper(boolean ok, GpbAccount.IsDeviceRegisteredResponseV1 resp,
                                               int errorCode, String errorBuf){
            mIsOK = ok;
            mResp = resp;
            mErrorCode = errorCode;
            mErrorBuf = errorBuf;
        }
    }
    /**
     * Turns a raw passphrase reply into a wrapper for message 4. An OK status still fails when the
     * body is empty (code mapped from the status) or cannot be parsed (-200).
     */
    private class GetPassPhraseCallbackHandler implements IBnCloudCallbackHandler {
        @Override
        public void handle(BnCloudRequestStatus status, byte[] response, byte[] error) {
            GpbDevice.EndpointGetPassPhraseResponseV1 resp = null;
            int errorValue = 0;
            String errorBuf = null;
            boolean ok = status.isOk();
                        
            if (ok) {
                // Extract protocol buffer from response
                if (response != null && response.length > 0) {
                    try {
                        resp = GpbDevice.EndpointGetPassPhraseResponseV1.parseFrom(response);
                    }
                    catch (InvalidProtocolBufferException e) {
                        Log.e("Nook", "Exception extracting protocol buffer", e);
                        errorValue = -200;
                    }
                }
                else {
                    if (error != null) {
                        Log.e("Nook", "Invalid response received, error [" + new String(error) + "]");
                    }
                    else {
                        Log.e("Nook", "Invalid response received");
                    }
                    errorValue = AuthUtils.mapGPBError(status.errorCode());
                }
                // Built from the error bytes on every OK status, even when parsing succeeded; it
                // stays null when no error bytes arrived.
                errorBuf = getErrorDescription(status.errorCode(), error);
            }
            else {
                Log.e("Nook", "Request failed with error code [" + status.errorCode() + "]");
                // For a failed status, both the code and the text come from the cloud status code,
                // not from the error bytes.
                errorValue = AuthUtils.mapGPBError(status.errorCode());
                errorBuf   = AuthUtils.getCloudErrorDescription(status.errorCode());
            }
            
            // only a successfully parsed response counts as success
            Message msg = mHandler.obtainMessage(4, new PassPhraseResponseWrapper(resp != null, resp, errorValue, errorBuf));
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Same parsing rules as the passphrase handler, producing message 5.
     */
    private class IsDeviceRegisteredCallbackHandler implements IBnCloudCallbackHandler {
        @Override
        public void handle(BnCloudRequestStatus status, byte[] response, byte[] error) {
            GpbAccount.IsDeviceRegisteredResponseV1 resp = null;
            int errorValue = 0;
            String errorBuf = null;
            boolean ok = status.isOk();
                        
            if (ok) {
                // Extract protocol buffer from response
                if (response != null && response.length > 0) {
                    try {
                        resp = GpbAccount.IsDeviceRegisteredResponseV1.parseFrom(response);
                    }
                    catch (InvalidProtocolBufferException e) {
                        Log.e("Nook", "Exception extracting protocol buffer", e);
                        errorValue = -200;
                    }
                }
                else {
                    if (error != null) {
                        Log.e("Nook", "Invalid response received, error [" + new String(error) + "]");
                    }
                    else {
                        Log.e("Nook", "Invalid response received");
                    }
                    errorValue = AuthUtils.mapGPBError(status.errorCode());
                }
                errorBuf = getErrorDescription(status.errorCode(), error);
            }
            else {
                Log.e("Nook", "Request failed with error code [" + status.errorCode() + "]");
                errorValue = AuthUtils.mapGPBError(status.errorCode());
                errorBuf   = AuthUtils.getCloudErrorDescription(status.errorCode());
            }
            
            // only a successfully parsed response counts as success
            Message msg = mHandler.obtainMessage(5, new IsDeviceRegisteredResponseWrapper(resp != null,resp,errorValue,errorBuf));
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Same parsing rules, producing message 3 for handleEndpointRegisterResponse.
     */
    private class EndpointRegisterResponseCallback implements IBnCloudCallbackHandler {
        @Override
        public void handle(BnCloudRequestStatus status, byte[] response, byte[] error) {
            GpbDevice.DeviceAuthResponseV1 resp = null;
            int errorValue = 0;
            String errorBuf = null;
            boolean ok = status.isOk();
                
            if (ok) {
                // Extract protocol buffer from response
                if (response != null && response.length > 0) {
                    try {
                        resp = GpbDevice.DeviceAuthResponseV1.parseFrom(response);
                    }
                    catch (InvalidProtocolBufferException e) {
                        Log.e("Nook", "Exception extracting protocol buffer", e);
                        errorValue = -200;
                    }
                }
                else {
                    if (error != null) {
                        Log.e("Nook", "Invalid response received, error [" + new String(error) + "]");
                    }
                    else {
                        Log.e("Nook", "Invalid response received");
                    }
                    errorValue = AuthUtils.mapGPBError(status.errorCode());
                }
                errorBuf = getErrorDescription(status.errorCode(), error);
            }
            else {
                Log.e("Nook", "Request failed with error code [" + status.errorCode() + "]");
                errorValue = AuthUtils.mapGPBError(status.errorCode());
                errorBuf   = AuthUtils.getCloudErrorDescription(status.errorCode());
            }
            
            // only a successfully parsed response counts as success
            Message msg = mHandler.obtainMessage(3, new EndpointRegisterResponseWrapper(resp != null, resp, errorValue, errorBuf));
            mHandler.sendMessage(msg);
        }        
    }
    
    /**
     * Returns null when error is null. Parsed error bytes give "code-:-text", plus "+desc" when a
     * description is present; for example, code 12, text "Bad" and desc "Expired" give
     * "12-:-Bad+Expired". Bytes that fail to parse fall back to the account manager text for
     * statusCode.
     */
    private static String getErrorDescription(int statusCode, byte[] error) {
        GpbCommons.Error errObj = null;
        String errorDescription = null;
        if (error != null) {
            try {
                errObj = GpbCommons.Error.parseFrom(error);
            }
            catch (Exception e) {
                Log.e("Nook", "Exception parsing error buf", e);
            }
            if (errObj != null) {
                StringBuffer errorBuffer = new StringBuffer();
                errorBuffer.append(errObj.getErrorCode());
                errorBuffer.append("-:-");
                errorBuffer.append(errObj.getErrorText());
                String errorObjDesc = errObj.getErrorDesc();  
                if (errorObjDesc != null) {
                    errorBuffer.append("+");
                    errorBuffer.append(errorObjDesc);
                }
                errorDescription = errorBuffer.toString();  
            }
            else {
                errorDescription = AuthUtils.getAccountManagerErrorDescription(statusCode);                
            }            
        }
       
        return errorDescription;
  
    }
    
    /**
     * Sends the registration result as an intent, with the int in "result" and, only when given,
     * the text in "resultdesc".
     */
    private void broadcastResult(int result, String resultDesc) {
        Intent intent = new Intent("com.bn.userauthenticator.DEVICE_REGISTRATION_RESPONSE");
        intent.putExtra("result", result);
        if(resultDesc != null)intent.putExtra("resultdesc", resultDesc);        
        
        AndroidUtils.sendBroadcastForO(mContext, intent);
    }
    
    /**
     * First maps the internal code to an account manager code, then looks up the description using
     * that mapped code.
     */
    private void failRequest(int errorCode) {
        errorCode = AuthUtils.getAccountManagerError(errorCode);
        String errorDescription = AuthUtils.getAccountManagerErrorDescription(errorCode);    
        failRequest(errorCode, errorDescription);
    }
    
    /**
     * The order is unbind, onError, broadcast, finish; finish's own unbind then finds the handle
     * already null. The broadcast always carries "resultdesc", even when it is null.
     */
    private void failRequest(int errorCode, String errorDescription) {
        unbindFromCloud();
        mResponse.onError(errorCode, errorDescription);
        Intent intent = new Intent("com.bn.userauthenticator.DEVICE_REGISTRATION_RESPONSE");
        intent.putExtra("result", errorCode);
        intent.putExtra("resultdesc", errorDescription);
        AndroidUtils.sendBroadcastForO(mContext, intent);
        
        finish();
    }
    
    /**
     * Shared end of both outcomes. Clearing the callbacks and the state drops their references,
     * and mQuit lets execute return within about 200 ms.
     */
    private void finish(){
        unbindFromCloud();
        mEndpointRegisterResponseCallback = null;
        mPassPhraseCallbackHandler = null;
        mIsDeviceRegCallbackHandler = null;
        mCurrentState = null;
        mQuit = true;
    }
    
    /**
     * A second call finds the field null and does nothing.
     */
    private void unbindFromCloud() {
        if (mCloudReqHandler != null) {
            mCloudReqHandler.shutdown();
            mCloudReqHandler = null;
        }        
    }
}
