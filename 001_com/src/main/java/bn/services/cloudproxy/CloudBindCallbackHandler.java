package bn.services.cloudproxy;

import android.util.Log;

/**
 * Callback handler used by AbstractRequestHandler subclasses.
 *
 */
public class CloudBindCallbackHandler implements IBnCloudRequestHandler.IUser
{
   /**
    * Both bind outcomes are relayed through postCloudServiceReceivedBindResponse into this
    * handler's queue.
    */
   final AbstractRequestHandler requestHandler; // reference the handler creating this callback handler
   
   public CloudBindCallbackHandler(final AbstractRequestHandler requestHandler)
   {
      this.requestHandler = requestHandler;
   }
   
   /**
    * May be invoked when Cloud Service is not available.
    */
   @Override
   public void bnCloudRequestHandlerFailure()
   {
      // Failure is passed on as a null handler; onCloudServiceReceivedBindResponse then reports no
      // Cloud Service.
      if (AbstractRequestHandler.VRB)
         Log.v(AbstractRequestHandler.TAG, "CloudBindCallbackHandler.bnCloudRequestHandlerFailure() - Enter");
      
      // Notify the client that the Cloud service is not available:
      
      requestHandler.postCloudServiceReceivedBindResponse(null);
      
      if (AbstractRequestHandler.VRB)
         Log.v(AbstractRequestHandler.TAG, "CloudBindCallbackHandler.bnCloudRequestHandlerFailure() - Exit");
   }
   
   /**
    * Invoked when Cloud Service request handler has been properly initialized.
    * 
    * @param requestHandler
    *    Cloud Service handler.
    */
   @Override
   public void bnCloudRequestHandlerReady(IBnCloudRequestHandler requestHandler)
   {  
      if (AbstractRequestHandler.VRB)
         Log.v(AbstractRequestHandler.TAG, "CloudBindCallbackHandler.bnCloudRequestHandlerReady() - Enter");
      
      // The parameter shadows the field: this.requestHandler is the AbstractRequestHandler, and
      // the argument is the Cloud handler passed on.
      this.requestHandler.postCloudServiceReceivedBindResponse(requestHandler);
      
      if (AbstractRequestHandler.VRB)
         Log.v(AbstractRequestHandler.TAG, "CloudBindCallbackHandler.bnCloudRequestHandlerReady() - Exit");
   }
}
