package bn.services.cloudproxy;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.config.AuthConfig;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Observable;

/**
 * Abstract class for issuing a request to an external web service proxied by Cloud.
 * 
 * Concrete implementations should provide specifics of the particular request.
 */
public abstract class AbstractRequestHandler extends Observable
{
   /**
    * Flow: sendRequest queues a start, one bind is attempted, and the bind result comes back
    * through CloudBindCallbackHandler and mHandler. The request is then sent. The response arrives
    * via the callback handler, the Cloud handler is shut down, and the client is told once, unless
    * the request was canceled.
    */
   protected static final String TAG = "APIAbsReqHandler";
   public static final boolean VRB = AuthConfig.VRB;
   protected static final boolean DBG = AuthConfig.DBG;
   protected static final boolean INF = AuthConfig.INF;
   
   /**
    * What-codes queued on mHandler by the post methods below. The steps run in order from
    * mHandler's message queue rather than directly inside the caller or a callback.
    */
   private static final int MSG_CLOUDSERVICE_SEND_REQUEST_START = 1;
   private static final int MSG_CLOUDSERVICE_RECEIVED_BIND_RESPONSE = 2;
   private static final int MSG_CLOUDSERVICE_RECEIVED_RESPONSE = 3;
   private static final int MSG_CLOUDSERVICE_SEND_CANCEL_REQUEST = 4;
   
   /**
    * Passed unchanged as the timeout of every BnCloudRequest; its unit is whatever BnCloudRequest
    * expects.
    */
   private static final long REQUEST_TIMEOUT = 60;
   /**
    * Static, so IDs are counted across all instances of every subclass.
    */
   private static long mClientRequestId = 0;       // auto-generated ID for client requests.
   	   
   /**
    * The attempt counter is never reset, so an instance binds at most once. A second bind attempt
    * on the same instance is refused and reported to the client as no Cloud Service.
    */
   private static final int CLOUD_SERVICE_BIND_MAX_ATTEMPT_COUNT = 1; // only a single bind attempt is allowed
   
   // Set once a cancel request has been sent to the Cloud Service.
   private boolean mIsCanceled = false;        
   
   private Context mContext = null;
   
   private CloudServiceHandler mHandler = new CloudServiceHandler(this);
   private IBnCloudRequestHandler mCloudRequestHandler = null;
   CloudBindCallbackHandler mCloudBindCallbackHandler = null;
   
   /**
    * Compared against CLOUD_SERVICE_BIND_MAX_ATTEMPT_COUNT; with a limit of 1, only the first
    * attempt passes.
    */
   private int mCloudBindAttemptCounter = 0;
   
   /**
    * Stays 0 until a request is sent. -1 from cloudExecute means the request was not dispatched.
    * Cancel uses whatever value this holds.
    */
   private long mCloudRequestId = 0;  // Cloud Service assigned ID of the request.
   private long mTimeout = REQUEST_TIMEOUT;
   
   public AbstractRequestHandler(Context context)
   {
      if (VRB)
         Log.v(TAG, "AbstractRequestHandler() - Enter");
      
      mContext = context;
      
      if (VRB)
         Log.v(TAG, "AbstractRequestHandler() - Exit");
   }
   
   /**
    * Make an single attempt to send bind request to Cloud Service.
    * 
    * @return
    *    boolean: Bind request successfully issued?
    */
   private boolean cloudServiceAttemptSendBindRequest()
   {
      if (VRB) 
         Log.v(TAG, "cloudServiceAttemptSendBindRequest() - Enter");
      
      // Counted before getRequestHandler is called, so an attempt that throws still uses up the
      // single allowed bind.
      mCloudBindAttemptCounter += 1;
      if (VRB)
         Log.v(TAG, "cloudServiceAttemptSendBindRequest(): mCloudBindAttemptCounter ["
            + mCloudBindAttemptCounter + "]");
      
   	  try
   	  {
   		  // getRequestHandler() will initiate async procedure to get Cloud 
         // request handler; the result is delivered to the bind callback handler
         // and then to onCloudServiceReceivedBindResponse().
         
         mCloudBindCallbackHandler = new CloudBindCallbackHandler(this);
         // If this throws, no bind callback will come; the caller then reports no Cloud Service.
         BnCloudRequestManager.getRequestHandler(mContext, mCloudBindCallbackHandler);
   	  }
   	  catch (ServiceUnavailableException e)
   	  {
   	     if (VRB)
   	        Log.e(TAG, "Cloud request failed", e);
   	     
   		  return false;
   	  }
   	  
   	  if (VRB) 
         Log.v(TAG, "cloudServiceAttemptSendBindRequest() - Exit: returning [true]");
   	  
   	  return true;
   }
   
   /**
    * Sends cancel request to Cloud Service.
    * 
    * @return
    *    boolean: Cancel request successfully issued?
    */
   private boolean cloudServiceAttemptSendCancelRequest()
   {
      boolean res = true;
      
      if (VRB) 
         Log.v(TAG, "cloudServiceAttemptSendCancelRequest() - Enter");
      
      try
      {
         // mIsCanceled is set only when cloudCancel returns without throwing. If it throws, the
         // request stays uncanceled and its response still reaches the client.
         getCloudRequestHandler().cloudCancel(mCloudRequestId);      
         
         // Mark the request as canceled once the cancel call went through:
         
         mIsCanceled = true;
      }
      catch (ServiceUnavailableException e)
      {
         if (VRB)
            Log.e(TAG, "Cloud request failed", e);

         return false;
      }
      
      if (VRB)
         Log.v(TAG, "cloudServiceAttemptSendCancelRequest() - Exit: returning [true]");

      return res;
   }
   
   /**
    * Make an single attempt to send request to Cloud Service.
    * 
    * @return
    *    boolean: Request successfully issued?
    */
   private boolean cloudServiceAttemptSendRequest()
   {
      if (VRB)
         Log.v(TAG, "cloudServiceAttemptSendRequest() - Enter");
      
      // Make the specialized Request:
      
      com.google.protobuf.MessageLite req = makeRequest();
      
      // A null request aborts the send before anything reaches Cloud Service. The caller then
      // reports no Cloud Service to the client.
      if (req == null)
      {
         if (VRB)
            Log.e(TAG, "Failed to build request");
         
         return false;
      }
      
      BnCloudRequest request =
            new BnCloudRequest(BnCloudRequest.Protocol.GPB, getMessageType(),
                  getMessageVersion(), req.toByteArray(), mTimeout,
                  BnCloudRequest.Priority.HIGH);

      // Send the request:
      
      try
      {
         // The returned ID is kept for a later cancel; cloudServiceSendRequest treats -1 as not
         // dispatched.
         mCloudRequestId =
            getCloudRequestHandler().cloudExecute(request, getCloudCallbackHandler());
         
         if (VRB)
            Log.v(TAG, "cloudServiceAttemptSendRequest(): request ID [" + mCloudRequestId + "]");
      }
      catch (ServiceUnavailableException e)
      {
         if (VRB)
            Log.e(TAG, "Cloud request failed", e);

         return false;
      }
      
      // At this moment the request has been issued and will timeout asynchronously on
      // Cloud Service side. Client will be notified via onCloudServiceReceivedResponse():
      
      if (VRB)
         Log.v(TAG, "cloudServiceAttemptSendRequest() - Exit: returning [true]");
      
      return true;
   }
   
   /**
    * Attempt to Bind to Cloud Service and connect this instance to it.
    * 
    * @return
    *    boolean: Request successfully issued?
    */
   private boolean cloudServiceSendBindRequest()
   {
      if (VRB)
         Log.v(TAG, "cloudServiceSendBindRequest() - Enter");
      
      // Fails once the single allowed bind has been tried, whether that attempt succeeded or not.
      if (!isCloudSerivceBindAllowed())
      {
         if (VRB)
            Log.v(TAG, "cloudServiceSendBindRequest() - Exit: reached the limit of attempts to bind to Cloud Service ; returning [false]");
         
         return false;
      }
      
      if (!cloudServiceAttemptSendBindRequest())
      {
         if (VRB)
            Log.v(TAG, "cloudServiceSendBindRequest() - Exit: bind to Cloud Service failed; returning [false]");
         
         return false;
      }
      
      // Bind successfully issued to the Cloud Service at this moment;
      // will be notified asynchronously via onCloudServiceReceivedBindResponse()
      // method.
      
      if (VRB)
         Log.v(TAG, "cloudServiceSendBindRequest() - Exit: returning [true]");
         
      return true;
   }
   
   private void cloudServiceSendRequest()
   {
      if (VRB)
         Log.v(TAG, "cloudServiceSendRequest() - Enter");
      
      // Unbound case: bind first. The bind response calls this method again with the handler set,
      // and the request is sent from there. A null bind result stops in
      // onCloudServiceReceivedBindResponse, so this does not loop.
      if (getCloudRequestHandler() == null)  // we are not bound to Cloud yet:
      {
         if (VRB)
            Log.v(TAG, "cloudServiceSendRequest(): Cloud Service request handler is null; attempt acquire");
         
         // Attempt to acquire Cloud request handler, this may take some interval of
         // time; when this will be eventually done the notification will be pushed
         // to the handler via onCloudServiceReceivedBindResponse():
         
         onCloudServiceSendRequestStart();
         
         if (VRB)
            Log.v(TAG, "cloudServiceSendRequest() - Exit");
         
         return;
      }
      
      // Otherwise we're bound to Cloud already, attempt to send the 1st request according
      // to specific AbstractRequestHandler algorithm:
      
      if (!cloudServiceAttemptSendRequest())
      {
         if (VRB)
            Log.v(TAG, "cloudServiceSendRequest(): cloudServiceAttemptSendRequest() failed");
         
         unbindFromCloudService();
         notifyClientNoCloudService();
      }
      else if(mCloudRequestId == -1) // Request not delivered
      {
          unbindFromCloudService();
          // Reported through the normal response path rather than as no service. Clients matching
          // on the code must use this exact string.
          notifyClientCloudServiceResponseImpl(
        		  "RequestDeclinded",
        		  EReaderApp.appContext.getString((R.string.abstractrequesthandler_unable_to_dispatch_request)));
      }
      
      if (VRB)
         Log.v(TAG, "cloudServiceSendRequest() - Exit");
   }
   
   private AbstractCloudCallbackHandler getCloudCallbackHandler()
   {
      return getCloudCallbackHandlerImpl();
   }
   
   /**
    * Gets Cloud Request Handler.
    *
    * @return Cloud request handler or null if none.
    */
   private IBnCloudRequestHandler getCloudRequestHandler()
   {
      return mCloudRequestHandler;
   }
   
   private String getMessageType()
   {
      return getMessageTypeImpl();
   }
   
   private String getMessageVersion()
   {
      return getMessageVersionImpl();
   }
   
   /**
    * Create the ErrorDescriptor based on combination from Cloud-level error
    * (com.bn.gpb.ErrorInfo) and GPB-level protocol error (status).
    *  
    * @param status
    *    BnCloudRequestStatus: GPB-protocol level status.
    * @param error
    *    com.bn.gpb.ErrorInfo: Cloud-level error answered.
    * @return ErrorDescriptor
    *    ErrorDescriptor corresponding to the particular error.
    */
   private ErrorDescriptor createErrorDescriptor(BnCloudRequestStatus status, com.bn.gpb.ErrorInfo error)
   {
      if (VRB)
         Log.v(TAG, "createErrorDescriptor(): status{" + status + "}; error{" + error + "}");
      
      ErrorDescriptor errorDescriptor = null;
      
      // Transport status wins: a failed status ignores any ErrorInfo, and ErrorInfo is used only
      // when status is OK. status must not be null.
      if (!status.isOk())
      {
         errorDescriptor = createErrorDescriptorFromStatus(status.errorCode());
      }
      else if (error != null)
      {
         errorDescriptor = createErrorDescriptorFromError(error);
      }
      else // no error generated
      {
         // Null code and description mean no error, per notifyClientCloudServiceResponseImpl.
         errorDescriptor = new ErrorDescriptor(this, null, null);
      }
      
      if (VRB)
         Log.v(TAG, "createErrorDescriptor() - Exit: returning errorCode[" + errorDescriptor.errorCode
            + "]; errorDesc[" + errorDescriptor.errorDescription + "]");
      
      return errorDescriptor;
   }
   
   private ErrorDescriptor createErrorDescriptorFromError(com.bn.gpb.ErrorInfo error)
   {
      if (VRB)
         Log.v(TAG, "createErrorDescriptorFromError() - Enter: error[" + error + "]");
      
      // Uses ErrorInfo's code and description as they are, without the "GPB(...)" prefix that
      // status errors get.
      ErrorDescriptor errorDescriptor = new ErrorDescriptor(this, error.getCode(), error.getDescription());
      
      if (VRB)
         Log.v(TAG, "createErrorDescriptorFromError() - Exit: returning errorCode[" + errorDescriptor.errorCode
            + "]; errorDesc[" + errorDescriptor.errorDescription + "]");
      
      return errorDescriptor;
   }
   
   /**
    * Maps GPB-protocol status to human-readable and localized string.
    */
   private ErrorDescriptor createErrorDescriptorFromStatus(int cloudErrorCode)
   {
      if (VRB)
         Log.v(TAG, "createErrorDescriptorFromStatus() - Enter: " +
            "cloudErrorCode[" + cloudErrorCode + "]");
      
      String localizedMessage = null;
      // The code is kept as a decimal string. For example, -201 gives "-201" and a final
      // description of "GPB(-201) " followed by the localized network error text.
      String errorCode = Integer.toString(cloudErrorCode);
      
      // Each listed code picks one localized string, and -101 and -202 share one. Any other code,
      // positive ones included, falls to the default.
      switch(cloudErrorCode)
      {
         case -1:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_request_timed_out);
            break;
         }
         
         case -2:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_request_canceled);
            break;
         }
         
         case -3:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_general_request_error_invalid_response);
            break;
         }
         
         case -201:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_network_error);
            break;
         }
         
         case -100:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_general_request_error_cloud_error);
            break;
         }
         
         case -101:
         case -202:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_general_request_error_transport_error);
            break;
         }
         
         case -401:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_general_request_error_registration_error);
            break;
         }
         
         case -301:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_general_request_error_service_error);
            break;
         }
         
         case -302:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_general_request_error_error_in);
            break;
         }
         
         case -303:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_general_request_error_client_process);
            break;
         }
         
         case -1000:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_general_request_error_unknown_error);
            break;
         }
         
         case -131:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_connect_timeout_exception);
            break;
         }
         
         case -132:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_socket_timeout_exception);
            break;
         }
         
         case -130:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_interrupted_exception);
            break;
         }
         
         case -121:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_generic_io_exception);
            break;
         }
         
         case -120:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_malformed_chunk_exception);
            break;
         }
       
         case -119:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_connection_closed_exception);
            break;
         }
         
         case -118:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_protocol_exception);
            break;
         }
         
         case -117:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_no_http_response_exception);
            break;
         }
         
         case -116:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_closed_channel_exception);
            break;
         }
         
         case -115:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_client_protocol_exception);
            break;
         }
         
         case -114:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_unknown_host_exception);
            break;
         }
         
         case -113:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_socket_exception);
            break;
         }
         
         case -112:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_malformed_url_exception);
            break;
         }
         
         case -111:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_http_retry_exception);
            break;
         }
         
         case -110:
         {
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_unknown_service_exception);
            break;
         }
         
         default:
         {
            // Unclassified or completely unknown error code:
            
            localizedMessage = EReaderApp.appContext.getString(R.string.abstractrequesthandler_unknown_infrastructure_error);
         }
      }
      
      String msg = makeErrorDescription(errorCode, localizedMessage);
      
      ErrorDescriptor errorDescriptor = new ErrorDescriptor(this, errorCode, msg);
      
      if (VRB)
         Log.v(TAG, "createErrorDescriptorFromStatus() - Exit: returning errorCode[" + errorDescriptor.errorCode
            + "]; errorDesc[" + errorDescriptor.errorDescription + "]");
      
      return errorDescriptor;
   }
   
   /**
    * Generates the next client request ID.
    * 
    * @return
    *    Generated client request ID.
    */
   protected synchronized long getClientRequestId()
   {
      // Pre-increment, so the first ID handed out is 1 and 0 is never returned.
      synchronized (AbstractRequestHandler.class)
      {
         return ++mClientRequestId;
      }
   }
   
   protected abstract AbstractCloudCallbackHandler getCloudCallbackHandlerImpl();
   
   protected Context getContext()
   {
      return mContext;
   }
   
   /**
    * Returns null for null input, or when SHA-1 or UTF-8 is unavailable (the stack trace is
    * printed). Otherwise it hashes the UTF-8 bytes with SHA-1 into a 20-byte digest, passes that
    * through b.a.a.a.a.a_2.a and wraps the result in a String.
    */
   protected String getHashAndroid(String str)
   {
      String secondPart = null;
      
      if (str != null)
      {
         try
         {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(str.getBytes("utf-8"));
            secondPart = new String(b.a.a.a.a.a_2.a(digest.digest()));
         }
         catch (NoSuchAlgorithmException e)
         {
            e.printStackTrace();
         }
         catch (UnsupportedEncodingException e)
         {
            e.printStackTrace();
         }
      }
      
      return secondPart;
   }
   
   /**
    * @return Message type as a string.
    */
   protected abstract String getMessageTypeImpl();
      
   /**
    * @return Message version as a string.
    */
   protected abstract String getMessageVersionImpl();
     
   /**
    * @return Timeout value.
    */
   protected long getTimeout()
   {
      return mTimeout;
   }
   
   /**
    * @return
    *    boolean request canceled flag.
    */
   protected boolean isRequestCanceled()
   {
      return mIsCanceled;
   }
   
   /**
    * @return
    *    boolean: Cloud Service internal policy allows to perform bind request?
    */
   private boolean isCloudSerivceBindAllowed()
   {
      if (VRB)
         Log.v(TAG, "isCloudSerivceBindAllowed() - Enter: mCloudBindAttemptCounter ["
            + mCloudBindAttemptCounter + "]; CLOUD_SERVICE_BIND_MAX_ATTEMPT_COUNT ["
            + CLOUD_SERVICE_BIND_MAX_ATTEMPT_COUNT + "]");
      
      // With a limit of 1, this is true only before the first attempt.
      boolean res = (mCloudBindAttemptCounter < CLOUD_SERVICE_BIND_MAX_ATTEMPT_COUNT);
      
      if (VRB)
         Log.v(TAG, "isCloudSerivceBindAllowed() - Exit: returning [" + res + "]");

      return res;
   }
   
   /**
    * Creates formatted error description.
    * 
    * @param errorCode
    *    error code in the string format.
    * @param errorMessage
    *    human-readable error description.
    *    
    * @return
    *    String representing error description composed in the particular order.
    */
   private String makeErrorDescription(String errorCode, String errorMessage)
   {
      if (VRB)
         Log.v(TAG, "makeErrorDescription() - Enter: errorCode[" + errorCode + "]; "
            + "errorMessage[" + errorMessage + "]");
      
      // For example, errorCode "-1" with message m gives "GPB(-1) m".
      String errorDescription = new String("GPB(" + errorCode + ") " + errorMessage);
      
      if (VRB)
         Log.v(TAG, "makeErrorDescription() - Exit: returning [" + errorDescription + "]");

      return errorDescription;
   }
   
   private com.google.protobuf.MessageLite makeRequest()
   {
      if (VRB)
         Log.v(TAG, "makeRequest() - Enter");
      
      if (VRB)
         Log.v(TAG, "makeRequest() - Exit: return makeRequestImpl()");
      
      return makeRequestImpl();
   }
   
   protected abstract com.google.protobuf.MessageLite makeRequestImpl();
    
   private void notifyClientCloudServiceResponse()
   {
      if (VRB)
         Log.v(TAG, "notifyClientCloudServiceResponse() - Enter");
      
      // Once a cancel has gone through, the client gets no response notification from here at all.
      if (isRequestCanceled())
      {   
         if (VRB)
            Log.v(TAG, "notifyClientCloudServiceResponse() - Exit: request canceled");
      }
      else
      {
         AbstractCloudCallbackHandler cbkHndlr = getCloudCallbackHandler();

         // Reads the status and error stored by the callback handler's handle(). The status is set
         // there before this response is posted.
         ErrorDescriptor errorDescriptor = createErrorDescriptor(cbkHndlr.getStatus(), cbkHndlr.getError());
         notifyClientCloudServiceResponseImpl(errorDescriptor.errorCode, errorDescriptor.errorDescription);
      }
      
      if (VRB)
         Log.v(TAG, "notifyClientCloudServiceResponse() - Exit");
   }
   
   /**
    * Used to notify request handling client when Cloud Service responded.
    * 
    * @param errorCode
    *    String - error code, or null if none.
    * @param errorDescription
    *    String - human-readable error description, or null if none.
    */
   protected abstract void notifyClientCloudServiceResponseImpl(String errorCode,
      String errorDescription);
     
   private void notifyClientNoCloudService()
   {
      if (VRB)
         Log.v(TAG, "notifyClientNoCloudService() - Enter");
      
      notifyClientNoCloudServiceImpl();
      
      if (VRB)
         Log.v(TAG, "notifyClientNoCloudService() - Exit");
   }
   
   /**
    * Callback used to notify request handling client from some state when 
    * there is no Cloud Service available.
    */
   protected abstract void notifyClientNoCloudServiceImpl();
   
   /**
    * Handle notification from Cloud Service when it responded to a bind
    * request.
    */
   final void onCloudServiceReceivedBindResponse(Message msg)
   {
      if (VRB)
         Log.v(TAG, "onCloudServiceReceivedBindResponse() - Enter");
  
      // A null here comes from bnCloudRequestHandlerFailure.
      mCloudRequestHandler = (IBnCloudRequestHandler)msg.obj;
      
      // Check that the request handler appears properly initialized:
      
      if (mCloudRequestHandler == null)
      {
         if (VRB)
            Log.v(TAG, "onCloudServiceReceivedBindResponse(): mCloudRequestHandler == null");
         
         notifyClientNoCloudService();
         return;
      }
      
      // Otherwise we're bound, send request:
      
      cloudServiceSendRequest();
      
      if (VRB)
         Log.v(TAG, "onCloudServiceReceivedBindResponse() - Exit");
   }
   
   /**
    * Called when response from a concrete Cloud Service is received. If the response was
    * successful then the corresponding type of reply encapsulated within it is further
    * passed to the client handler for further processing.
    */
   final void onCloudServiceReceivedResponse()
   {
      if (VRB)
         Log.v(TAG, "onCloudServiceReceivedResponse() - Enter");
      
      // Unbound before the client is notified. After this, a cancel finds no handler and is
      // dropped.
      unbindFromCloudService();
      
      // Response may be either successful or erroneous, notify client anyway:
      
      notifyClientCloudServiceResponse();
      
      if (VRB)
         Log.v(TAG, "onCloudServiceReceivedResponse() - Exit");
   }

   final void onCloudServiceSendCancelRequest()
   {
      if (VRB)
         Log.v(TAG, "onCloudServiceSendCancelRequest() - Enter");
      
      // Repeated cancels are ignored after the first one that went through.
      if (isRequestCanceled())
      {   
         if (VRB)
            Log.v(TAG, "onCloudServiceSendCancelRequest() - Exit: request canceled");
         
         return;
      }
         
      IBnCloudRequestHandler requestHandler = getCloudRequestHandler();
      
      // Before the bind completes, or after the response has unbound, there is nothing to cancel;
      // the cancel is dropped.
      if (requestHandler == null)
      {
         if (VRB)
            Log.e(TAG, "onCloudServiceSendCancelRequest() - Exit: bind to Cloud Service failed");
         
         return;
      }
 
      cloudServiceAttemptSendCancelRequest();
      
      if (VRB)
         Log.v(TAG, "onCloudServiceSendCancelRequest() - Exit");
   }
   
   final void onCloudServiceSendRequestStart()
   {
      if (VRB)
         Log.v(TAG, "onCloudServiceSendRequestStart() - Enter");
 
      // Try to send request by binding to the Cloud Service first:
      
      if (!cloudServiceSendBindRequest())
      {
         if (VRB)
            Log.v(TAG, "onCloudServiceSendRequestStart(): cloudServiceSendBindRequest() == false");
         
         // Covers both a bind refused by the limit and one that failed to start. No bind callback
         // follows either.
         notifyClientNoCloudService();
      }
      
      if (VRB)
         Log.v(TAG, "onCloudServiceSendRequestStart() - Exit");
   }
   
   /**
    * Shuts down and releases the Cloud request handler, if any.
    */
   private void unbindFromCloudService()
   {
      if (VRB)
         Log.v(TAG, "unbindFromCloudService() - Enter");
      
      if (mCloudRequestHandler != null)
      {
         // Shut down, then cleared, so a second call does nothing.
         mCloudRequestHandler.shutdown();
         mCloudRequestHandler = null;
         
         if (VRB)
            Log.v(TAG, "unbindFromCloudService() - Exit");
      }
   }
   
   /***
    * Intended to be called from the client to cancel the issued request.
    */   
   public void cancelRequest()
   {	   
      if (VRB) 
         Log.v(TAG, "cancelRequest() - Enter");
      
      // Queued, so the cancel runs only after messages already in mHandler's queue, such as a
      // pending bind response.
      postCloudServiceSendCancelRequest();
      
      if (VRB) 
         Log.v(TAG, "cancelRequest() - Exit");
   }
   /**
    * Sends the request to the external service.
    * This is the first method to be called, when generating the request.
    */
   public void sendRequest()
   {
      if (VRB)
         Log.v(TAG, "sendRequest() - Enter");
      
      // Returns at once. The outcome reaches the client later through
      // notifyClientCloudServiceResponseImpl or notifyClientNoCloudServiceImpl.
      postCloudServiceSendRequestStart();
      
      if (VRB)
         Log.v(TAG, "sendRequest() - Exit");
   }

   /**
    * Post method: Handle notification for the Cloud Service returned to bind request.
    * 
    * Allows to commission this to notifier thread specifying the most recent obtained
    * reference of the Cloud Service request handler.
    */
   protected void postCloudServiceReceivedBindResponse(IBnCloudRequestHandler handler)
   {
      if (VRB) 
         Log.v(TAG, "postCloudServiceReceivedBindResponse() - Enter");
      
      // handler may be null; the receiving side treats null as a bind failure.
      Message m = mHandler.obtainMessage(MSG_CLOUDSERVICE_RECEIVED_BIND_RESPONSE);
      
      m.obj = (IBnCloudRequestHandler)handler;
      mHandler.sendMessage(m);
      
      if (VRB)
         Log.v(TAG, "postCloudServiceReceivedBindResponse() - Exit");
   }
   
   /**
    * Post method: Handle notification that the Cloud Service response has been received.
    * 
    * Allows to commission this to notifier thread.
    */
   protected void postCloudServiceReceivedResponse()
   {
      if (VRB) 
         Log.v(TAG, "postCloudServiceReceivedResponse() - Enter");
     
      // Called from the callback handler's handle() after the status and the extraction results
      // are stored.
      mHandler.sendMessage(mHandler.obtainMessage(MSG_CLOUDSERVICE_RECEIVED_RESPONSE));
      
      if (VRB)
         Log.v(TAG, "postCloudServiceReceivedResponse() - Exit");
   }       
   
   /**
    * Post method: Handle request to the Cloud Service to cancel a request.

    * Allows to commission this to another internal thread (e.g. notifier thread).
    */
   protected void postCloudServiceSendCancelRequest()
   {
      if (VRB)
         Log.v(TAG, "postCloudServiceSendCancelRequest() - Enter");
      
      mHandler.sendMessage(mHandler.obtainMessage(MSG_CLOUDSERVICE_SEND_CANCEL_REQUEST));
      
      if (VRB)
         Log.v(TAG, "postCloudServiceSendCancelRequest() - Exit");
   }
   
   /**
    * Post method: Initiate bind and send of a request with payload containing 
    * real Cloud Service client request data.
    */
   protected void postCloudServiceSendRequestStart()
   {
      if (VRB)
         Log.v(TAG, "postCloudServiceSendRequestStart() - Enter");
      
      mHandler.sendMessage(mHandler.obtainMessage(MSG_CLOUDSERVICE_SEND_REQUEST_START));
      
      if (VRB)
         Log.v(TAG, "postCloudServiceSendRequestStart() - Exit");
   }
}
