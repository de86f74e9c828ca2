package bn.services.cloudproxy;

import android.util.Log;

/**
 * Callback handler for Cloud request which does the most of the processing for
 * the request, receives cloud response as a byte buffer, then invokes the 
 * request handler to relay to the client abstracted version of the response. 
 */
public abstract class AbstractCloudCallbackHandler implements IBnCloudCallbackHandler
{
   protected static final String TAG = "APIAbsCldCbkHndlr";
   
   /**
    * Set only when the status was OK and the request not canceled. A missing or unparseable buffer
    * leaves it null.
    */
   protected com.bn.gpb.ErrorInfo mError;
   protected BnCloudRequestStatus mStatus;
   
   /**
    * Used to read the cancel flag and to post the response back.
    */
   final AbstractRequestHandler requestHandler; // reference the handler creating this callback handler
   
   protected AbstractCloudCallbackHandler(final AbstractRequestHandler requestHandler)
   {
      this.requestHandler = requestHandler;
   }
   
   /**
    * Extracts error info from the response received.
    * 
    * @param status
    *    BnCloudRequestStatus.
    * @param errorBytes
    *    byte array containing error itself.
    * @return 
    *    boolean
    *    true - method performed without any errors; false - an error (other than server-side error).
    */
   private boolean extractError(BnCloudRequestStatus status, byte[] errorBytes)
   {
      boolean res = false;
      
      if (AbstractRequestHandler.VRB)
         Log.v(TAG, "extractError() - Enter");
      
      // Canceled requests skip both error and response extraction. A status other than -2 is only
      // logged.
      if (requestHandler.isRequestCanceled())
      {
         if (status.errorCode() != -2)
         {
            if (AbstractRequestHandler.VRB)
               Log.e(TAG, "Request had been canceled, but its received status does not say so");
         }
         
         res = false;
         
         if (AbstractRequestHandler.VRB)
            Log.v(TAG, "extractError() - Exit: Request had been canceled => returning [" + res + "]");

         return res;
      }
      
      // On a failed status, mError is left untouched and the response is not parsed; the status
      // carries the error.
      if (!status.isOk())
      {
         if (AbstractRequestHandler.VRB) 
            Log.e(TAG, "Request failed with error code= " + status.errorCode());
         
         res = false;
         
         if (AbstractRequestHandler.VRB)
            Log.v(TAG, "extractError() - Exit: Request failed => returning [" + res + "]");

         return res;
      }
      
      // Extract semantic error object from the message returned:
      
      mError = extractErrorFromBuffer(errorBytes);
               
      if (AbstractRequestHandler.VRB)
         Log.v(TAG, "extractError() - Exit: returning [" + (mError == null) + "]");

      // True only when no ErrorInfo came back; a present ErrorInfo stops response extraction.
      res = (mError == null);
      
      return res;
   }
   
   /**
    * Extract the semantic error object from the protocol buffer representation.
    * 
    * @return
    *    com.bn.gpb.ErrorInfo or null.
    */
   private com.bn.gpb.ErrorInfo extractErrorFromBuffer(byte[] arr)
   {
      if (AbstractRequestHandler.VRB)
         Log.v(TAG, "extractErrorFromBuffer() - Enter");
      
      com.bn.gpb.ErrorInfo res = null;
         
      // Obtain by deserializing from buffer:
      
      com.bn.gpb.ErrorInfo errorInfoInPb = null;
      
      try
      {
         // A null buffer and unparseable bytes both yield null, which is treated as no error.
         if (arr != null)
            errorInfoInPb = com.bn.gpb.ErrorInfo.parseFrom(arr);
         // else -- errorInfoInPb remains null
      }
      catch (com.google.protobuf.InvalidProtocolBufferException e)
      {
         if (AbstractRequestHandler.VRB)
            Log.e(TAG, "extractErrorFromBuffer(): Error processing response", e);
         
         return res;
      }
      
      if (errorInfoInPb == null)
      {
         if (AbstractRequestHandler.VRB)
            Log.i(TAG, "extractErrorFromBuffer(): Error not supplied");
      }
      else // got error from the cloud service
      {
         if (AbstractRequestHandler.INF)
         {
            if (AbstractRequestHandler.VRB)
               Log.i(TAG, "extractErrorFromBuffer(): code[" + errorInfoInPb.getCode() + "]"
                  + "; text[" + errorInfoInPb.getText() + "]"
                  + "; desc[" + errorInfoInPb.getDescription() + "]");
         }
         
         res = errorInfoInPb;
         
         if (AbstractRequestHandler.VRB)
            Log.v(TAG, "extractErrorFromBuffer() - Exit");
      }
      
      return res;
   }
   
   /**
    * Extracts response from the received byte array of data.
    * 
    * @param bytes
    *    byte[] representing response supplied by Cloud Service.
    * @return
    *    boolean:
    *    true - extraction succeeded; false otherwise;
    */
   private boolean extractResponse(byte[] bytes)
   {
      boolean res = false;      
    
      if (AbstractRequestHandler.VRB)
         Log.v(TAG, "extractResponse() - Enter");
      
      res = extractResponseImpl(bytes);
      
      if (AbstractRequestHandler.VRB)
         Log.v(TAG, "extractResponse() - Exit: returning [" + res + "]");

      return res;
   }
   
   /**
    * Implements extracting response from the received byte array of data.
    * 
    * Should be supplied by derived requests class.
    * @param bytes
    *    GPB bytes supplied by Cloud Service.
    * @return
    *    boolean:
    *    true - extraction succeeded; false otherwise;
    */
   protected abstract boolean extractResponseImpl(byte[] bytes);
   
   public com.bn.gpb.ErrorInfo getError()
   {
      return mError;
   }
   
   /**
    * @return BnCloudRequestStatus as obtained from the Cloud response.
    */
   public BnCloudRequestStatus getStatus()
   {
      return mStatus;
   }
   
   @Override
   public void handle(BnCloudRequestStatus status, byte[] arr, byte[] errorArr)
   {     
      // Set before processing, so getStatus is valid when the posted response is handled, whatever
      // the extraction outcome.
      mStatus = status;
      if (AbstractRequestHandler.VRB)
         Log.v(TAG, "handle() - Enter");
      
      handleCloudResponse(status, arr, errorArr);
      
      // Posted even when extraction failed or the request was canceled; the result of
      // handleCloudResponse is not used.
      requestHandler.postCloudServiceReceivedResponse();
      
      if (AbstractRequestHandler.VRB)
         Log.v(TAG, "handle() - Exit");
   }
   
   /**
    * Handles the received Cloud Service response.
    * 
    * @param status
    *    BnCloudRequestStatus
    * @param responseArr
    *    byte[] GPB buffer associated with the response.
    * @param errorArr
    *    byte[] GPB buffer associated with the error code in com.bn.gpb.ErrorInfo,
    *    if it was produced during the operation.  
    * @return
    *    boolean - success or failure of the operation.
    */
   private boolean handleCloudResponse(BnCloudRequestStatus status, byte[] responseArr, byte[] errorArr)
   {
      boolean res = false;
      
      if (AbstractRequestHandler.VRB)
         Log.v(TAG, "handleCloudResponse() - Enter");
      
      if (!extractError(status, errorArr))
      {
         if (AbstractRequestHandler.VRB)
            Log.v(TAG, "handleCloudResponse() - Exit: extractError() failed; returning [" + res + "]");
         
         return res;
      }
      // Reached only with an OK status, no cancel and no ErrorInfo.
      if (!extractResponse(responseArr))
      {
         if (AbstractRequestHandler.VRB)
            Log.v(TAG, "handleCloudResponse() - Exit: extractResponse() failed; returning [" + res + "]");
         
         return res;
      }
         
      if (AbstractRequestHandler.VRB)
         Log.v(TAG, "handleCloudResponse() - Exit: returning [true]");
      
      res = true;
      
      return res;
   }
}
