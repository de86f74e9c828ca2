/*
 * Fetches device and user authentication tokens from cloud services for an email and password,
 * stores them as device properties, and reports the outcome to a Response. run() builds a
 * main-looper Handler and then walks a chain of states: collect credentials, build the GetAuth
 * protocol-buffer request, bind to the cloud request service, then send the request. After the
 * first state, each step runs on the main thread via handler message 1. Message 2 reports the
 * service binding, and message 3 carries the parsed reply. The thread that called run() only
 * sleeps in a loop until finish() sets mQuit.
 */
package com.bn.authentication.acctmgr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bn.authentication.AuthUtils;
import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbAccount;
import com.bn.nook.cloud.iface.Log;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.app.DeviceManagerInterface;
import com.lorvoro.util.AndroidUtils;

import java.util.List;

public class GetDeviceUserAuthThread implements Runnable {

  /**
   * Carries one cloud reply from the callback to the handler: the parsed response when mIsOK is
   * true, otherwise a mapped error code and a description that may be null.
   */
  private static class ResponseWrapper {
    public boolean mIsOK;
    public GpbAccount.GetAuthResponseV1 mResp;
    public int mErrorCode;
    public String mErrorBuf;
    
    public ResponseWrapper(boolean isOK, GpbAccount.GetAuthResponseV1 resp, int errorCode, String errorBuf) {
      mIsOK = isOK;
      mResp = resp;
      mErrorCode = errorCode;
      mErrorBuf = errorBuf;
    }
  }
  
  /**
   * Per-run request data, filled in by CollectData and BuildMessage and read by SendMessage.
   */
  private class AuthRequest {
    public GpbAccount.GetAuthRequestV1 mGetAuthResquest;
    public String mEmailAddr;
    public String mPassword;
  }
  
  /**
   * One step of the flow; the handler calls execute() on mCurrentState when message 1 arrives or
   * when message 2 reports a connection.
   */
  private interface IState {
    void execute();
  }

  private abstract class StateBase  implements IState  {
    /**
     * Makes nextState current and queues message 1, so the next step runs later from the main
     * thread's queue rather than inside the current call.
     */
    protected void gotoNextState(IState nextState) {
      mCurrentState = null;
      mCurrentState = nextState;

      // Start the flow by sending message to the handler
      Message m = mHandler.obtainMessage(1);
      mHandler.sendMessage(m);
    }
  }

  /**
   * First step; it runs directly on the thread calling run(), copying the constructor's
   * credentials into mAuthRequest.
   */
  private class CollectData extends StateBase {
    public void execute() {
     mAuthRequest.mEmailAddr = mEmail;
     mAuthRequest.mPassword  = mPassword;
     
     gotoNextState(new BuildMessage());
    }
  }
  
  private class BuildMessage extends StateBase {
    public void execute() {
      // The device serial number is sent along with the credentials.
      String serialNum = DeviceManagerInterface.getSerialNumber(mContext);
      // Build the message to be sent to Cloud Services
      mAuthRequest.mGetAuthResquest = GpbAccount.GetAuthRequestV1.newBuilder().
                            setEmail(mAuthRequest.mEmailAddr).
                            setPassword(mAuthRequest.mPassword).
                            setSerialNum(serialNum).
                            build();
      
      // Bind to Cloud Services next
      gotoNextState(new BindToCloud());
    }
  }

  //  Bind To the Cloud
  private class BindToCloud extends StateBase {
    /**
     * Counts failed attempts to get the service handle. With MAXRETRIES at 2, the first failure
     * (count 1) schedules one retry after 3000 ms. A second failure (count 2) ends the request
     * with -100. The retry re-executes this same instance, which is still current, so the count is
     * kept.
     */
    private int mRetries = 0;
    
    public void execute() {
      try {
        mCloudListener = new CloudBindingListener();
        // The handle arrives later through CloudBindingListener. SendMessage becomes current
        // without queuing message 1, so it runs only when message 2 reports the connection.
        BnCloudRequestSvcManager.getRequestHandler(mContext, mCloudListener);
        mCurrentState = null;
        mCurrentState = new SendMessage(); // Go over to the next state, run once the service is connected
      } catch (ServiceUnavailableException e) {
        Log.e("Nook", "Cannot get handle on Cloud Request Service", e);
        
        // Retry to connect to the Cloud
        if (++mRetries < MAXRETRIES) {
          Message m = mHandler.obtainMessage(1);
          mHandler.sendMessageDelayed(m, 3000);
        } else {
          failRequest(-100);
        }
      }
    }
  }

  private class SendMessage extends StateBase {
    public void execute() {
      // Build the request to be sent over the wire
      BnCloudRequest request = new BnCloudRequest(BnCloudRequest.Protocol.GPB, "GetAuth", "1",
                                       mAuthRequest.mGetAuthResquest.toByteArray(), REQUEST_TIMEOUT,
                                       BnCloudRequest.Priority.HIGH);
      
        try {
          // An INVALID_REQUEST_ID return is handled like an unavailable service: the flow fails
          // with -100.
          mRequestId = mCloudReqHandler.execute(request, mCallbackHandler);
          if (BnCloudRequestSvcManager.INVALID_REQUEST_ID == mRequestId) {
            failRequest(-100);
          }
        } catch (ServiceUnavailableException e) {
          failRequest(-100);
        }
      }
  }

  /**
   * Forwards service connection changes as message 2, so the state change happens on the handler's
   * main thread. On connect, arg1 is 1 and obj holds the handle; on disconnect, arg1 is 0.
   */
  public class CloudBindingListener implements BnCloudRequestSvcManager.ServiceStatus {

    @Override
    public void onServiceConnectedBnCloudRequestSvc(BnCloudRequestSvcManager handle) {
      Message m = mHandler.obtainMessage(2);
      m.arg1 = 1;
      m.obj = handle;
      mHandler.sendMessage(m);      
    }

    @Override
    public void onServiceDisconnectedBnCloudRequestSvc() {
      // The handler treats this as a binding failure and fails the request with -100.
      Message m = mHandler.obtainMessage(2);
      m.arg1 = 0;
      mHandler.sendMessage(m);
    }
  }
  
  private class DeviceCallbackHandler implements IBnCloudCallbackHandler {
    /**
     * Success requires an OK status and a non-empty body that parses as GetAuthResponseV1. An OK
     * status with a body that fails to parse gets error -200, and an empty body gets the mapped
     * GPB error; non-OK statuses also get the mapped error.
     */
    public void handle(BnCloudRequestStatus status, byte[] respBuf,
        byte[] errorBuf) {

      boolean isOK = false;
      String errorDesc = null;
      GpbAccount.GetAuthResponseV1 resp = null;
      int errorCode = 0;
      
      if (status.isOk()) {
        if ((respBuf != null) && (respBuf.length > 0)){
          // Parse the response
          try {
            resp = GpbAccount.GetAuthResponseV1.parseFrom(respBuf);
            isOK = true;
          } catch (InvalidProtocolBufferException e) {
            Log.e("Nook", "Exception extracting protocol buffer", e);
            errorCode = -200;
          }
        } else {
          if (null != errorBuf){
            Log.e("Nook", "Invalid response received, error [" + new String(errorBuf) + "]");
          }
          else {
            Log.e("Nook", "Invalid response received");
          }
          errorCode = AuthUtils.mapGPBError(status.errorCode());
        }
        // For an OK status the description comes from errorBuf, so it is null whenever errorBuf is
        // null.
        errorDesc = getErrorDescription(status.errorCode() , errorBuf);
      } else {
        Log.e("Nook", "Request failed with error code [" + status.errorCode() + "]");
        errorCode = AuthUtils.mapGPBError(status.errorCode());
        // Non-OK statuses take a description chosen by status code alone; errorBuf is only logged,
        // never parsed.
        errorDesc = AuthUtils.getCloudErrorDescription(status.errorCode());
      }
      
      // Send our message
      Message m = mHandler.obtainMessage(3, 
                     new ResponseWrapper(isOK, resp, errorCode, errorDesc));
      // Message 3 makes handleResponse run on the main thread.
      mHandler.sendMessage(m);
    }
  }
  
  /**
   * Builds "code-:-text" from a GpbCommons.Error in errBuf, adding "+desc" when a description is
   * present; for example, code 5, text "Bad" and desc "x" give "5-:-Bad+x". If errBuf does not
   * parse, the account-manager description for errCode is used instead, and a null errBuf yields
   * null.
   */
  private String getErrorDescription(int errCode, byte[] errBuf) {
    String ret = null;
    GpbCommons.Error gpbError = null;
    
    if (null != errBuf) {
      try {
        gpbError = GpbCommons.Error.parseFrom(errBuf);
      } catch (Exception e) {
        Log.e("Nook", "Exception parsing error buf", e);
      }
         
      if (null != gpbError) {
        StringBuffer tmp = new StringBuffer();
        tmp.append(gpbError.getErrorCode());  // CLOUD RSP errorCode 
        tmp.append("-:-");
        tmp.append(gpbError.getErrorText()); // CLOUD RSP errorText 
        String desc = gpbError.getErrorDesc(); // CLOUD RSP errorDesc
        if (null != desc) {
          tmp.append("+");  
          tmp.append(gpbError.getErrorDesc());
        }
        ret = tmp.toString();
      } else {
        ret = AuthUtils.getAccountManagerErrorDescription(errCode);
      }
    }              
    return ret;
  }
  
  
  // Constants
  private static final long REQUEST_TIMEOUT = 60;
  /**
   * Total attempts allowed for getting the cloud service handle, counted in BindToCloud.
   */
  private static final int MAXRETRIES       = 2;

  // Instance Data
  private volatile boolean            mQuit          = false;    
  private AuthRequest                 mAuthRequest;
  /**
   * Step that message 1, or a successful connection in message 2, executes next; finish() clears
   * it.
   */
  private IState                      mCurrentState  = null;
  /**
   * Service handle delivered by message 2; it stays non-null only until unbindFromCloud().
   */
  private BnCloudRequestSvcManager    mCloudReqHandler     = null;
  private long                        mRequestId;
  private DeviceCallbackHandler       mCallbackHandler     = null; 
  private Handler                     mHandler             = null;
  private CloudBindingListener        mCloudListener       = null;
  private String                      mEmail               = null;
  private String                      mPassword            = null;
  private Context                     mContext;
  /**
   * Receives the outcome: onResult with an empty Bundle on success, or onError with a code and
   * description on failure.
   */
  private Response                    mResponse;
  
  // Constructors
  public GetDeviceUserAuthThread(Context context, Response response, String email, String password) {
    mEmail = email;
    mPassword  = password;
    mContext = context;
    mResponse = response;
  }


  //=========================================================================================
  //  Implements Runnable

  @Override
  public void run() {
    mCallbackHandler = new DeviceCallbackHandler();
    // The handler is bound to the main looper rather than this thread, so every later state and
    // all reply handling run on the main thread.
    mHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
        case 2: // service connection state changed
          if (msg.arg1 == 1) {
            mCloudReqHandler = (BnCloudRequestSvcManager)msg.obj;
            mCurrentState.execute();
          } else {
            Log.e("Nook", "Binding request failed");
            // A lost connection fails the whole request; no rebind is attempted.
            failRequest(-100);
          }
          break;
          
        case 1: // execute the current state
          mCurrentState.execute();
          break;
          
        case 3: // request complete
          ResponseWrapper wrapper = (ResponseWrapper)msg.obj;
          handleResponse(wrapper);
          break;
          
        default:
          Log.e("Nook", "Unknown message ID [" + msg.what + "]");
        }
      }
    };

    mAuthRequest = new AuthRequest();

    // Start the flow
    mCurrentState = new CollectData();
    // Only this first state runs on the calling thread; it queues the rest.
    mCurrentState.execute();
    
    // Blocks the caller, polling every 200 ms, until finish() sets the volatile mQuit; an
    // interrupt is printed and polling continues.
    while (!mQuit) {
      try {
        Thread.sleep(200, 0);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  private void handleResponse(ResponseWrapper wrapper) {
    if (wrapper.mIsOK) {
      // The reply supplies three values: the device token, its expiry time, and the account token.
      String mDeviceAuthToken = wrapper.mResp.getDeviceToken().getToken();
      String mDeviceTokenExpiration = wrapper.mResp.getDeviceToken().getTokenExpireTime();
      String mUserAuthToken = wrapper.mResp.getAccountToken().getToken();
      // Store the user info if exist
      if (wrapper.mResp.getExtraInfoCount() > 0) {
        List<GpbCommons.ExtraInfoV1> plist = wrapper.mResp.getExtraInfoList();
        AuthUtils.writeExtraInfoTodDb(mContext, plist);
      }
      
      //Store the authtoken to Device Manager
      DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.user.authtoken", mUserAuthToken);
      DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.device.authtoken", mDeviceAuthToken);
      DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.device.expiry", mDeviceTokenExpiration);
      
      // The tokens reach callers only through the device properties set above; the result Bundle
      // is empty.
      mResponse.onResult(new Bundle());
      finish();
    } else {
      // Failure passes on the code and description built in the callback without remapping them.
      failRequest(wrapper.mErrorCode , wrapper.mErrorBuf);
    }
  }

  /**
   * Maps an internal code such as -100 to an account-manager error and pairs it with the
   * description AuthUtils gives for that error.
   */
  private void failRequest(int errCode) {
    int edx = AuthUtils.getAccountManagerError(errCode);
    failRequest(edx, AuthUtils.getAccountManagerErrorDescription(edx));
  }
  
  /**
   * Reports the error to mResponse, broadcasts it with result and resultdesc extras, and then ends
   * the run loop. The second unbind inside finish() does nothing because mCloudReqHandler is
   * already null by then.
   */
  private void failRequest(int errCode, String errDesc) {
    unbindFromCloud();   
    mResponse.onError(errCode, errDesc);
    Intent i = new Intent("com.bn.userauthenticator.USER_AUTHENTICATION_RESPONSE");
    i.putExtra("result", errCode);
    i.putExtra("resultdesc", errDesc);
    AndroidUtils.sendBroadcastForO(mContext, i);
    finish();
  }

  /**
   * Releases the service, drops the callback handler and the current state, and sets mQuit so
   * run() returns.
   */
  private void finish() {
    unbindFromCloud();  
    mCallbackHandler = null;
    mCurrentState = null;
    mQuit = true;
  }
  /**
   * The handle is shut down once and then cleared, so repeated calls do nothing.
   */
  private void unbindFromCloud() {
    if (null != mCloudReqHandler) {
      mCloudReqHandler.shutdown();
      mCloudReqHandler = null;
    }
  }
}
