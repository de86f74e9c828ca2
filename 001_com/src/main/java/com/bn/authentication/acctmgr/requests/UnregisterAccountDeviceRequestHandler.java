/*
 * Sends an account-device unregister request and reports the outcome to a callback supplied by the
 * caller. The caller passes its ICallbackHandler to sendRequest, which stores it and then starts
 * the inherited send. The request body is an empty V1 message tagged with type
 * "UnRegisterAccountDevice" and version "1". The inner CloudCallbackHandler parses the response
 * bytes and keeps the returned status, and the notify hooks read that status to tell the caller
 * whether the device is unregistered. When no cloud service is available, the caller gets a
 * failure whose code comes from the cloud handler's status, or -301 when it has none.
 */
package com.bn.authentication.acctmgr.requests;

import android.content.Context;

import com.bn.gpb.account.GpbAccount;
import com.bn.nook.cloud.iface.Log;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

public class UnregisterAccountDeviceRequestHandler extends AbstractRequestHandler
{
    
    /**
     * Set only by sendRequest(ICallbackHandler). Both notify hooks dereference it, so that method
     * must have run before either hook fires.
     */
    private ICallbackHandler _clientCallbackHandler;
    private CloudCallbackHandler _cloudCallbackHandler = new CloudCallbackHandler();
    
    public UnregisterAccountDeviceRequestHandler(Context context) 
    {
        super(context);        
    }

    public void sendRequest(ICallbackHandler callbackHandler)
    {
        // Stored before the send starts so that the notify hooks have a callback to report to.
        _clientCallbackHandler = callbackHandler;
        sendRequest();
    }

    //---------- Overrides for AbstractRequesHandler -------------
    
    protected void notifyClientCloudServiceResponseImpl(String errorCode, String errorMessage) {
        // A non-null code means failure, and the unregistered flag is then reported as false
        // whatever status was parsed.
        if (errorCode != null) {
            // Set to false in case of an error
            _clientCallbackHandler.handle(false, errorCode, errorMessage, false);
        }
        else {
            _clientCallbackHandler.handle(true, null, null, _cloudCallbackHandler.isUnregistered());
        }
    }

    @Override
    protected void notifyClientNoCloudServiceImpl() {

        String errorCode;
        if (_cloudCallbackHandler.getStatus() != null) {
            errorCode = Integer.toString(_cloudCallbackHandler.getStatus().errorCode());
        }
        else {
            errorCode = Integer.toString(-301);
        }
        String errorMessage = "Cloud Service Not Available";

        // Set to false in case of an error
        _clientCallbackHandler.handle(
                false, 
                errorCode, 
                errorMessage, 
                false);
    }
    
    @Override
    protected MessageLite makeRequestImpl()
     {
        // The V1 request has no fields set, so only the message type and version identify it.
        GpbAccount.UnRegisterAccountDeviceRequestV1.Builder builder = GpbAccount.UnRegisterAccountDeviceRequestV1.newBuilder();        
        MessageLite messageLite = builder.build();
        return messageLite;
    }

    @Override
    protected AbstractCloudCallbackHandler getCloudCallbackHandlerImpl() {
        return _cloudCallbackHandler;
    }

    @Override
    protected String getMessageTypeImpl() {
        String msgType = "UnRegisterAccountDevice";
        return msgType;
    }

    @Override
    protected String getMessageVersionImpl() {
        String _MessageVersion = "1";
        return _MessageVersion;
    }

    //---------- Cloud Callback Handler -------------

    private class CloudCallbackHandler extends AbstractCloudCallbackHandler
    {
        /**
         * Holds the status from the last parsed response. It stays 0 when nothing was parsed, so
         * isUnregistered then returns false.
         */
        private int mStatus;
        //--------------------------------------------    
        boolean isUnregistered() {
            // Any non-zero status counts as unregistered: status 1 gives true, and status 0 gives
            // false.
            boolean isUnregistered = mStatus != 0;
            return isUnregistered;
        }
        //--------------------------------------------    
        @Override
        protected boolean extractResponseImpl(byte[] responseBytes) {
            boolean isOk = false;
            GpbAccount.UnRegisterAccountDeviceResponseV1 response = extractResponseFromBytes(responseBytes);
            // Null bytes and bytes that fail to parse both give null here, so extraction reports
            // failure and mStatus keeps its previous value.
            if (response == null) {
                return false;
            }
            mStatus = response.getStatus();
            isOk = true;
            return isOk;
        }
        //--------------------------------------------    
        private GpbAccount.UnRegisterAccountDeviceResponseV1 extractResponseFromBytes(byte[] responseBytes)
        {
            GpbAccount.UnRegisterAccountDeviceResponseV1 response = null;
            if (responseBytes != null) {
                try {
                    response = GpbAccount.UnRegisterAccountDeviceResponseV1.parseFrom(responseBytes);
                } 
                catch (InvalidProtocolBufferException e) {
                    // The parse error is logged and swallowed, and the caller sees only the null
                    // result.
                    Log.e("Nook", "Error processing response", e);
                } 
            }
            return response;
        }
    }

    //---------- Callback Handler -------------

    public static interface ICallbackHandler
    {
        public void handle(boolean isOk, String errorCode, String errorMessage, boolean isUnregistered);
    }



}
