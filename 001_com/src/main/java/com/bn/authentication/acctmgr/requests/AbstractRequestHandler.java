/*
 * Sends one protobuf request to the cloud request service as a chain of steps that run one at a
 * time on an Android Handler. sendRequest posts event 1, which binds to the service (at most once
 * per instance). The bind callback posts event 2 with the service manager, or with null on
 * disconnect, and that step builds the subclass's request and executes it. The callback handler's
 * handle posts event 3, which unbinds and turns the recorded status and error object into a code
 * and description for the subclass's notify hook. The bound manager, the cancel flag and the bind
 * counter are shared state across these steps.
 */
package com.bn.authentication.acctmgr.requests;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.bn.nook.cloud.iface.Log;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

public abstract class AbstractRequestHandler
{
    /**
     * Created with the constructing thread's Looper, so every posted event runs on that thread in
     * order; the object must be constructed on a thread that has a Looper.
     */
    private MessageHandler           mHandler                 = new MessageHandler();
    private Context                  mContext;
    /**
     * Set only after a cancel call to the service does not throw; once true, response parsing and
     * client notification are skipped.
     */
    private boolean                  mIsCanceled              = false;
    /**
     * Manager delivered by the bind callback; null before binding, after a disconnect and after
     * unbind.
     */
    private BnCloudRequestSvcManager mBncrSvcManager          = null;
    CloudBindCallbackHandler         mCloudBindCallbackHandler = null;
    /**
     * Counts bind attempts; isCloudSerivceBindAllowed allows a bind only while this is 0, so an
     * instance binds at most once.
     */
    private int                      mCloudBindAttemptCounter = 0;
    /**
     * Id returned by execute, used later by the cancel step.
     */
    private long                     mCloudRequestId          = 0;

    /**
     * Timeout value handed to every BnCloudRequest this handler builds.
     */
    private long mTimeout = 60;

    /**
     * Maps posted event codes to the step methods: 1 start and bind, 2 bind result, 3 response
     * received, 4 cancel.
     */
    private class MessageHandler extends Handler
    {
        public MessageHandler()
        {
            super();
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case 1:
                    onCloudServiceSendRequestStart();
                    break;

                case 2:
                    onCloudServiceReceivedBindResponse(msg);
                    break;

                case 3:
                    onCloudServiceReceivedResponse();
                    break;

                case 4:
                    onCloudServiceSendCancelRequest();
                    break;

                default:
                    Log.e("Nook", "Unknown message ID [" + msg.what + "]");
                    break;
            }
        }
    }

    /**
     * Moves service bind callbacks onto the handler queue: a connect posts event 2 with the
     * manager, and a disconnect posts event 2 with null, which the bind-result step treats as no
     * service.
     */
    public class CloudBindCallbackHandler implements BnCloudRequestSvcManager.ServiceStatus
    {
        @Override
        public void onServiceConnectedBnCloudRequestSvc(BnCloudRequestSvcManager bncrSvcManager)
        {
            postCloudServiceReceivedBindResponse(bncrSvcManager);
        }

        @Override
        public void onServiceDisconnectedBnCloudRequestSvc()
        {
            postCloudServiceReceivedBindResponse(null);
        }
    }

    /**
     * Per-request callback base: handle records the status, parses the error payload and then the
     * response, and posts event 3 so client notification runs on the handler thread. Subclasses
     * only implement extractResponseImpl.
     */
    protected abstract class AbstractCloudCallbackHandler implements IBnCloudCallbackHandler
    {
        protected BnCloudRequestStatus mStatus;
        protected GpbCommons.Error     mError;

        public BnCloudRequestStatus getStatus()
        {
            return mStatus;
        }

        public GpbCommons.Error getError()
        {
            return mError;
        }

        @Override
        public void handle(BnCloudRequestStatus status, byte[] responsePayload, byte[] errorPayload)
        {
            // The outcome later reported to the client comes from mStatus and mError, not from the
            // value handleCloudResponse returns.
            mStatus = status;
            handleCloudResponse(status, responsePayload, errorPayload);
            postCloudServiceReceivedResponse();
        }

        private boolean extractResponse(byte[] payload)
        {
            return extractResponseImpl(payload);
        }

        /**
         * Response parsing runs only when extractError returns true, that is, when the request is
         * not canceled, the status is ok and no error object was parsed.
         */
        private boolean handleCloudResponse(BnCloudRequestStatus status, byte[] responsePayload, byte[] errorPayload)
        {
            // Extract an error object from the error payload returned by the service
            if (!extractError(status, errorPayload)) {
                // If an error object is found, save it, process it later.
                return false;
            }

            // No error found, extract a response object from response payload
            // from the service and process it
            if (!extractResponse(responsePayload)) {
                return false;
            }
            return true;
        }

        /*
         * Checks if an error object is present in an error payload
         *
         * Status   Error payload
         * ----------------------------------
         * Ok       Not found => no error
         * Ok       Found     => error, extract it
         * Error              => return false
         */
        private boolean extractError(BnCloudRequestStatus status, byte[] errorPayload)
        {
            // A canceled request is never parsed; a status other than -2 at this point is only
            // logged.
            if (isRequestCanceled()) {
                if (status.errorCode() != -2/* Request Canceled */) {
                    Log.e("Nook", "Request had been canceled, but its received status does not say so");
                }
                return false;
            }

            if (status.isOk() == false) {
                Log.e("Nook", "Request failed with error code= " + status.errorCode());
                return false;
            }

            // mError is replaced on each response; a null or unparsable payload leaves it null,
            // which counts as no error.
            mError = extractErrorFromBuffer(errorPayload);
            if (mError == null) {
                return true;
            }
            return false;
        }

        /**
         * Returns null for a null buffer or a parse failure; otherwise it logs the parsed error's
         * code, text and description and returns it.
         */
        private GpbCommons.Error extractErrorFromBuffer(byte[] dataBuffer)
        {
            GpbCommons.Error errObj = null;
            if (dataBuffer != null) {
                try {
                    errObj = GpbCommons.Error.parseFrom(dataBuffer);
                }
                catch (InvalidProtocolBufferException e) {
                    Log.e("Nook", "extractErrorFromBuffer(): Error processing response", e);
                    return null;
                }
            }
            if (errObj != null) {
                Log.i("Nook", "extractErrorFromBuffer(): code[" + errObj.getErrorCode() + "]; text[" + errObj.getErrorText() + "]; desc[" + errObj.getErrorDesc() + "]");
                return errObj;
            }
            return null;
        }

        /*
         * Response handler implementation for each specific request implements
         * this. The subclass of this will be able to access individual
         * messages.
         */
        protected abstract boolean extractResponseImpl(byte[] dataBuffer);
    }


    /**
     * Code and description passed to notifyClientCloudServiceResponseImpl; both null means the
     * request succeeded.
     */
    private class ErrorDescriptor
    {
        public String errorCode;
        public String errorDesc;

        ErrorDescriptor(String errorCode, String errorDesc)
        {
            this.errorCode = errorCode;
            this.errorDesc = errorDesc;
        }
    }

    public AbstractRequestHandler(Context context)
    {
        mContext = context;
    }

    /**
     * Only posts event 1; binding and sending happen later on the handler's thread, so this
     * returns before any service work.
     */
    public void sendRequest()
    {
        postCloudServiceSendRequestStart();
    }

    /**
     * Status and error are read from getCloudCallbackHandlerImpl, so it must return the same
     * instance that was passed to execute, or the values read here are not the ones handle
     * recorded.
     */
    private void notifyClientCloudServiceResponse()
    {
        if (isRequestCanceled()) {
            return;
        }

        AbstractCloudCallbackHandler acch  = getCloudCallbackHandler();
        ErrorDescriptor              desc  = createErrorDescriptor(acch.getStatus(), acch.getError());
        String                       eCode = desc.errorCode;
        String                       eDesc = desc.errorDesc;
        notifyClientCloudServiceResponseImpl(eCode, eDesc);
    }

    private void notifyClientNoCloudService()
    {
        notifyClientNoCloudServiceImpl();
    }

    private String getMessageType()
    {
        return getMessageTypeImpl();
    }

    private String getMessageVersion()
    {
        return getMessageVersionImpl();
    }

    private MessageLite makeRequest()
    {
        return makeRequestImpl();
    }

    private AbstractCloudCallbackHandler getCloudCallbackHandler()
    {
        return getCloudCallbackHandlerImpl();
    }

    protected Context getContext()
    {
        return mContext;
    }

    protected boolean isRequestCanceled()
    {
        return mIsCanceled;
    }

    // *** Cloud Service Event Posting ***

    protected void postCloudServiceSendRequestStart()
    {
        mHandler.sendMessage(mHandler.obtainMessage(1));
    }

    protected void postCloudServiceReceivedBindResponse(BnCloudRequestSvcManager bncrSvcManager)
    {
        Message msg = mHandler.obtainMessage(2);
        msg.obj = bncrSvcManager;
        mHandler.sendMessage(msg);
    }

    protected void postCloudServiceReceivedResponse()
    {
        mHandler.sendMessage(mHandler.obtainMessage(3));
    }

    // *** Cloud Service Event Handlers ***

    private void onCloudServiceSendRequestStart()
    {
        // Fails when a bind was already attempted or the bind call throws; in both cases the
        // client gets the no-service notification.
        if (!cloudServiceSendBindRequest()) {
            notifyClientNoCloudService();
        }
    }

    private void onCloudServiceReceivedBindResponse(Message msg)
    {
        // A null manager means the service disconnected, so the client is told there is no service
        // instead of sending.
        mBncrSvcManager = (BnCloudRequestSvcManager) msg.obj;
        if (mBncrSvcManager == null) {
            notifyClientNoCloudService();
            return;
        }
        // Now send a cloud request
        cloudServiceSendRequest();
    }

    private void onCloudServiceReceivedResponse()
    {
        // Unbind from the service
        unbindFromCloudService();
        // Unbinding comes first, so mBncrSvcManager is already null when the client is notified.
        notifyClientCloudServiceResponse();
    }

    private void onCloudServiceSendCancelRequest()
    {
        // A cancel is sent at most once, and only while a service manager is held.
        if (isRequestCanceled()) {
            // Already canceled
            return;
        }

        if (getCloudRequestHandler() == null) {
            // There is no cloud service, nothing to cancel
            return;
        }

        cloudServiceAttemptSendCancelRequest();
    }

    private boolean cloudServiceSendBindRequest()
    {
        if (!isCloudSerivceBindAllowed()) {
            return false;
        }

        if (!cloudServiceAttemptSendBindRequest()) {
            return false;
        }
        return true;
    }

    private void cloudServiceSendRequest()
    {
        // Reached right after a non-null manager is stored, so this branch is normally not taken;
        // if it is, the retry finds the bind counter already at 1 and reports no service instead
        // of binding again.
        if (getCloudRequestHandler() == null) {
            // There is no cloud service, try again
            onCloudServiceSendRequestStart();
            return;
        }

        // When building or executing fails, the bound service is released before the client is
        // told there is no service.
        if (!cloudServiceAttemptSendRequest()) {
            unbindFromCloudService();
            notifyClientNoCloudService();
        }
    }

    private boolean cloudServiceAttemptSendBindRequest()
    {
        // Counted before the attempt, so a bind that throws still uses up the single allowed
        // attempt.
        mCloudBindAttemptCounter++;
        try {
            mCloudBindCallbackHandler = new CloudBindCallbackHandler();
            // The manager is not returned here; it arrives later through the callback handler as
            // event 2.
            BnCloudRequestSvcManager.getRequestHandler(mContext, mCloudBindCallbackHandler);
        }
        catch (ServiceUnavailableException e) {
            Log.e("Nook", "Cloud request failed", e);
            return false;
        }
        return true;
    }

    private boolean cloudServiceAttemptSendRequest()
    {
        MessageLite msg = makeRequest();
        // A null request from the subclass stops the send before anything reaches the service.
        if (msg == null) {
            Log.e("Nook", "Failed to build request");
            return false;
        }

        // The body is the serialized protobuf bytes, tagged with the subclass's message type and
        // version and sent at high priority with mTimeout.
        BnCloudRequest cloudReq = new BnCloudRequest(BnCloudRequest.Protocol.GPB, getMessageType(), getMessageVersion(), msg.toByteArray(), mTimeout, BnCloudRequest.Priority.HIGH);
        try {
            mCloudRequestId = getCloudRequestHandler().execute(cloudReq, getCloudCallbackHandler());
        }
        catch (ServiceUnavailableException e) {
            Log.e("Nook", "Cloud request failed", e);
            return false;
        }
        return true;
    }

    private boolean cloudServiceAttemptSendCancelRequest()
    {
        try {
            getCloudRequestHandler().cancel(mCloudRequestId);
            // Only reached when cancel does not throw; on an exception the request continues as if
            // never canceled.
            mIsCanceled = true;
            return true;
        }
        catch (ServiceUnavailableException e) {
            Log.e("Nook", "Cloud request failed", e);
            return false;
        }
    }

    private BnCloudRequestSvcManager getCloudRequestHandler()
    {
        // Already assigned and ready to use
        return mBncrSvcManager;
    }

    private boolean isCloudSerivceBindAllowed()
    {
        // Example: first call, counter 0, returns true; after one attempt the counter is 1 and
        // every later call returns false.
        if (mCloudBindAttemptCounter < 1) {
            return true;
        }
        return false;
    }

    private void unbindFromCloudService()
    {
        // Does nothing when no manager is held, so a second call has no effect.
        if (mBncrSvcManager == null) {
            return;
        }

        mBncrSvcManager.shutdown();
        mBncrSvcManager = null;
    }

    private ErrorDescriptor createErrorDescriptor(BnCloudRequestStatus status, GpbCommons.Error error)
    {
        ErrorDescriptor desc;
        // A non-ok status wins even when an error object exists; an ok status with an error object
        // uses that object; otherwise both fields are null.
        if (!status.isOk()) {
            desc = createErrorDescriptorFromStatus(status.errorCode());
        }
        else if (error != null) {
            desc = createErrorDescriptorFromError(error);
        }
        else {
            desc = new ErrorDescriptor(null, null);
        }
        return desc;
    }

    private ErrorDescriptor createErrorDescriptorFromStatus(int errorCode)
    {
        // Example: -131 gives code "-131" and description "GPB(-131) Connect timeout exception";
        // any code not listed gets "Unknown infrastructure error".
        String desc = Integer.toString(errorCode);
        String msg;

        switch (errorCode) {
            case -100:
                msg = makeErrorDescription(desc, "General request error (Cloud error)");
                break;

            case -101:
                msg = makeErrorDescription(desc, "General request error (Transport error)");
                break;

            case -110:
                msg = makeErrorDescription(desc, "Unknown service exception");
                break;

            case -111:
                msg = makeErrorDescription(desc, "HTTP retry exception");
                break;

            case -112:
                msg = makeErrorDescription(desc, "Malformed URL exception");
                break;

            case -113:
                msg = makeErrorDescription(desc, "Socket exception");
                break;

            case -114:
                msg = makeErrorDescription(desc, "Unknown host exception");
                break;

            case -115:
                msg = makeErrorDescription(desc, "Client protocol exception");
                break;

            case -116:
                msg = makeErrorDescription(desc, "Closed channel exception");
                break;

            case -117:
                msg = makeErrorDescription(desc, "No HTTP response exception");
                break;

            case -118:
                msg = makeErrorDescription(desc, "Protocol exception");
                break;

            case -119:
                msg = makeErrorDescription(desc, "Connection closed exception");
                break;

            case -120:
                msg = makeErrorDescription(desc, "Malformed chunk exception");
                break;

            case -122:
                msg = makeErrorDescription(desc, "Generic IO exception");
                break;

            case -130:
                msg = makeErrorDescription(desc, "Interrupted exception");
                break;

            case -131:
                msg = makeErrorDescription(desc, "Connect timeout exception");
                break;

            case -132:
                msg = makeErrorDescription(desc, "Socket timeout exception");
                break;

            case -201:
                msg = makeErrorDescription(desc, "Network error");
                break;

            case -202:
                msg = makeErrorDescription(desc, "General request error (Transport error)");
                break;

            case -401:
                msg = makeErrorDescription(desc, "General request error (Registration error)");
                break;

            case -1000:
                msg = makeErrorDescription(desc, "General request error (Unknown error)");
                break;

            case -1:
                msg = makeErrorDescription(desc, "Request timed out");
                break;

            case -2:
                msg = makeErrorDescription(desc, "Request canceled");
                break;

            case -3:
                msg = makeErrorDescription(desc, "General request error (Invalid response format)");
                break;

            case -301:
                msg = makeErrorDescription(desc, "General request error (Service error)");
                break;

            case -302:
                msg = makeErrorDescription(desc, "General request error (Error in obtainig response)");
                break;

            case -303:
                msg = makeErrorDescription(desc, "General request error (Client process exited)");
                break;

            default:
                msg = makeErrorDescription(desc, "Unknown infrastructure error");
        }
        return new ErrorDescriptor(desc, msg);
    }

    private String makeErrorDescription(String code, String desc)
    {
        return new String("GPB(" + code + ") " + desc);
    }

    private ErrorDescriptor createErrorDescriptorFromError(GpbCommons.Error error)
    {
        // Takes the server's error code and description; the error text is only logged earlier.
        return new ErrorDescriptor(error.getErrorCode(), error.getErrorDesc());
    }

    protected abstract AbstractCloudCallbackHandler getCloudCallbackHandlerImpl();

    protected abstract String getMessageTypeImpl();

    protected abstract String getMessageVersionImpl();

    protected abstract MessageLite makeRequestImpl();

    protected abstract void notifyClientCloudServiceResponseImpl(String errorCode, String errorDesc);

    protected abstract void notifyClientNoCloudServiceImpl();
}
