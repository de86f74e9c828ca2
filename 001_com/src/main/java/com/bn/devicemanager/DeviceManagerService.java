/*
 * Listens for provisioning, partner-authorization, partner-deauthorization and VOD-token-request
 * broadcasts, and turns authorization events into a GetPartnerAuth cloud request. On create it
 * registers one receiver for all four actions and starts binding to the cloud request service,
 * retrying on a main-thread handler when binding fails or disconnects. Auth notifications and
 * explicit token requests build the same GPB request, and its response handler stores the returned
 * device and user tokens as properties and broadcasts a result whose status extra is "succeed" or
 * "failed". Deauth notifications clear stored tokens for the partner named in the notification
 * description.
 */
package com.bn.devicemanager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bn.authentication.AuthenticationManager;
import bn.services.cloudproxy.BnCloudNotificationManager;
import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbAccount;
import com.bn.gpb.notification.Notification;
import com.bn.gpb.partner.GpbPartner;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ActivityHelper;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.app.DeviceManagerInterface;

import java.util.List;

public class DeviceManagerService extends Service {

    /**
     * Action strings come from the notification category, so onReceive must compare against these
     * same constants rather than literals to match what the notification manager broadcasts.
     */
    private final static String ACTION_PROVISION_NOTIFICATION = BnCloudNotificationManager.toIntentAction(Notification.NotificationCategory.PROVISION);
    private final static String ACTION_PARTNER_AUTH_NOTIFICATION = BnCloudNotificationManager.toIntentAction(Notification.NotificationCategory.PARTNER_AUTH);
    private final static String ACTION_PARTNER_DEAUTH_NOTIFICATION = BnCloudNotificationManager.toIntentAction(Notification.NotificationCategory.PARTNER_DEAUTH);
    private Context mContext = null;
    /**
     * Stays null until the service callback delivers a handler; volatile so that write is seen by
     * the receiver code that calls execute.
     */
    private volatile BnCloudRequestSvcManager m_cloudRequestHandler = null;
    /**
     * Counts consecutive failed attempts to get the handler; a successful connection resets it to
     * zero.
     */
    private int numOfAttemptsOnCloudRequestHandler = 0;
    /**
     * Bound to the main looper so retries run on the main thread; onDestroy clears everything
     * posted here.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());



    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        Log.d("DeviceManagerService", "DMService onCreate");

        // One filter covers all four actions, so the single receiver must tell them apart by
        // action string.
        IntentFilter filter = new IntentFilter();
        filter.addAction("nook.intent.action.ACTION_DM_REQUEST_VOD_TOKEN");
        filter.addAction(ACTION_PROVISION_NOTIFICATION);
        filter.addAction(ACTION_PARTNER_AUTH_NOTIFICATION);
        filter.addAction(ACTION_PARTNER_DEAUTH_NOTIFICATION);
        ActivityHelper.registerReceiver(this, mReceiver, filter);

        // Binding starts after the receiver is registered, so a broadcast can arrive while the
        // handler is still unset.
        obtainBnCloudRequestHandler();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        // Drops pending retry posts so obtainBnCloudRequestHandler does not run after the service
        // is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void obtainBnCloudRequestHandler() {
        try {
            BnCloudRequestSvcManager.getRequestHandler(mContext, new BnCloudRequestSvcManager.ServiceStatus() {

                @Override
                public void onServiceConnectedBnCloudRequestSvc(BnCloudRequestSvcManager cloudReqHandler) {
                    // save reference to received cloud request handle
                    m_cloudRequestHandler = cloudReqHandler;
                    // Resetting here means a later disconnect gets a fresh budget of retries
                    // instead of the leftover count.
                    numOfAttemptsOnCloudRequestHandler = 0;

                }

                @Override
                public void onServiceDisconnectedBnCloudRequestSvc() {
                    Log.d("DeviceManagerService", "Cannot get request handler!");

                    // With the counter starting at 0, failures raise it to 1, 2 and 3 with a retry
                    // 3 seconds after each; the fourth consecutive failure finds 3 and gives up,
                    // for four attempts in total.
                    if (numOfAttemptsOnCloudRequestHandler < 3) {
                        numOfAttemptsOnCloudRequestHandler++;
                        mHandler.postDelayed(() -> obtainBnCloudRequestHandler(), 3000);  // 3 sec.
                    } else {
                        Log.d("DeviceManagerService", "gave up getting cloud request handlr");
                    }

                }
            });

        } catch (ServiceUnavailableException e) {
            Log.d("DeviceManagerService", "Cannot get handle on BN Cloud Request Service");

            // The same cap applies when getRequestHandler throws at once instead of calling back,
            // and both paths share the one counter.
            if (numOfAttemptsOnCloudRequestHandler < 3) {
                numOfAttemptsOnCloudRequestHandler++;
                mHandler.postDelayed(() -> obtainBnCloudRequestHandler(), 3000);  // 3 sec.
            } else {
                Log.d("DeviceManagerService", "gave up getting cloud request handler");
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only works through the broadcasts
        // it receives.
        return null;
    }
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("DeviceManagerService", "action (" + action + ")");
			// Provision notifications are only consumed: the sticky broadcast is removed and
			// nothing else is done.
			if (action.equals(ACTION_PROVISION_NOTIFICATION)) {
			    mContext.removeStickyBroadcast(intent);
			} else if (action.equals(ACTION_PARTNER_AUTH_NOTIFICATION)) {
			    handlePartnerAuthNotification(intent);
			    Log.d("DeviceManagerService", "remove sticky notification: " + ACTION_PARTNER_AUTH_NOTIFICATION );
			    // The sticky notification is removed after handling so it is not delivered again
			    // when a receiver next registers for the action.
			    mContext.removeStickyBroadcast(intent);
			} else if (action.equals(ACTION_PARTNER_DEAUTH_NOTIFICATION)) {
			    handlePartnerDeauthNotification(intent);
			    Log.d("DeviceManagerService", "remove sticky notification: " + ACTION_PARTNER_DEAUTH_NOTIFICATION );
			    mContext.removeStickyBroadcast(intent);
			} else if (action.equals("nook.intent.action.ACTION_DM_REQUEST_VOD_TOKEN")) {
				// A missing bundle and a missing partner ID both broadcast the failed result, so a
				// caller waiting for the result action gets an answer either way.
				Bundle data = intent.getExtras();
				if (data != null) {
					String partnerID = data.getString("nook.intent.extra.partner.id");
					if (partnerID != null)
						requestVODToken(partnerID);
					else
					{
						Log.d("DeviceManagerService", "Missing partner ID!");
						Intent vodResult = new Intent("nook.intent.action.ACTION_DM_REQUEST_VOD_TOKEN_RESULT");
						vodResult.putExtra("nook.intent.extra.request_vod_token.status", "failed");
						mContext.sendBroadcast(vodResult);
					}
				}
				else
				{
					Log.d("DeviceManagerService", "No bundle data!");
					Intent vodResult = new Intent("nook.intent.action.ACTION_DM_REQUEST_VOD_TOKEN_RESULT");
					vodResult.putExtra("nook.intent.extra.request_vod_token.status", "failed");
					mContext.sendBroadcast(vodResult);
				}
			}
		}
	};

	private void handlePartnerDeauthNotification(Intent intent)
    {
        Log.d("DeviceManagerService", "handlePartnerDeauthNotification");
        try{
            byte[] data = intent.getByteArrayExtra("notification");
            // The notification arrives as serialized bytes in the "notification" extra; a missing
            // extra or bad bytes throw, and the catch below only logs.
            Notification.notificationV1 ntf = Notification.notificationV1.parseFrom(data);
            Log.d("DeviceManagerService", ntf.toString());

            if(ntf.getDescription() == null)
                throw new Exception("Missing partner ID");
            
            // The notification description is used as the partner ID whose saved tokens are
            // cleared.
            DeviceManagerInterface.clearPartnerTokens(mContext, ntf.getDescription());  // delete saved tokens
            
        }catch(Exception ex) {
            Log.d("DeviceManagerService", "Cannot execute request", ex);
        }
    }

    private void handlePartnerAuthNotification(Intent intent)
    {
        Log.d("DeviceManagerService", "handlePartnerAuthNotification");
        try{
            byte[] data = intent.getByteArrayExtra("notification");
            Notification.notificationV1 ntf = Notification.notificationV1.parseFrom(data);
            Log.d("DeviceManagerService", ntf.toString());

            if(ntf.getDescription() == null)
                throw new Exception("Missing partner ID");

            // Builds the same request requestVODToken sends, with the partner ID taken from the
            // notification description instead of an intent extra.
            GpbPartner.GetPartnerAuthRequestV1 msg = GpbPartner.GetPartnerAuthRequestV1.newBuilder()
                    .setPartnerID(ntf.getDescription())
                    .build();

            BnCloudRequest request = new BnCloudRequest(BnCloudRequest.Protocol.GPB, "GetPartnerAuth", 1,
                    msg.toByteArray(), 60L, BnCloudRequest.Priority.DEFAULT);

            // The response handler carries the partner ID so setPartnerTokens can choose how to
            // store the tokens; if execute throws here, only a log line is written and no result
            // is broadcast.
            long id = m_cloudRequestHandler.execute(request, new GetPartnerAuthResponseHandler(ntf.getDescription()));
            Log.d("DeviceManagerService", "GetPartnerAuthRequest id=" + id);
        }catch(Exception ex){
            Log.d("DeviceManagerService", "Cannot execute request");
        }
    }

    /**
     * Sends GetPartnerAuth for the given partner; the outcome is reported later by
     * GetPartnerAuthResponseHandler, or at once by the catch below if the request cannot be sent.
     */
    private void requestVODToken(String partnerID) { 
        Log.d("DeviceManagerService", "requestVODToken with partner ID: " + partnerID); 
        try {
            GpbPartner.GetPartnerAuthRequestV1 msg = GpbPartner.GetPartnerAuthRequestV1.newBuilder()
                .setPartnerID(partnerID)
                .build();
            
            BnCloudRequest request = new BnCloudRequest(BnCloudRequest.Protocol.GPB,
                                                        "GetPartnerAuth",
                                                        1,
                                                        msg.toByteArray(),
                                                        60L,
                                                        BnCloudRequest.Priority.DEFAULT);
            
            long id = m_cloudRequestHandler.execute(request, new GetPartnerAuthResponseHandler(partnerID));
            Log.d("DeviceManagerService", "GetPartnerAuthRequest id=" + id);
        } catch (Exception e) {
            Log.d("DeviceManagerService", "Cannot execute request");
            // Any failure to build or send the request, including an unset cloud handler, is
            // reported with the same failed result action the response handler uses.
            Intent vodResult = new Intent("nook.intent.action.ACTION_DM_REQUEST_VOD_TOKEN_RESULT");
            vodResult.putExtra("nook.intent.extra.request_vod_token.status", "failed");
            mContext.sendBroadcast(vodResult);
        }
    }
    
    /**
     * Callback for one GetPartnerAuth request; it keeps the partner ID the request was made for,
     * since the response does not repeat it.
     */
    private class GetPartnerAuthResponseHandler implements IBnCloudCallbackHandler
    {
        private final String partnerId;
        
        public GetPartnerAuthResponseHandler(String partnerId)
        {
            this.partnerId= partnerId;
        }
        @Override
        public void handle(BnCloudRequestStatus status, byte[] responseBuf, byte[] errorBuf) {
            try
            {
                // A transport failure or any cloud error buffer counts as failure; see
                // requestSucceeded.
                if(!requestSucceeded(status, errorBuf))
                {
                    Intent vodResult = new Intent("nook.intent.action.ACTION_DM_REQUEST_VOD_TOKEN_RESULT");
                    vodResult.putExtra("nook.intent.extra.request_vod_token.status", "failed");
                    mContext.sendBroadcast(vodResult);                    
                    throw new Exception("GetPartnerAuthRequest execution failed");
                }
                
                // Bytes that do not parse as the response message land in the
                // InvalidProtocolBufferException branch, which broadcasts failed.
                GpbPartner.GetPartnerAuthResponseV1 resp = GpbPartner.GetPartnerAuthResponseV1.parseFrom(responseBuf);
                AuthenticationManager authMgr = new AuthenticationManager(mContext);
                if(authMgr == null) {
                	Intent vodResult = new Intent("nook.intent.action.ACTION_DM_REQUEST_VOD_TOKEN_RESULT");
                    vodResult.putExtra("nook.intent.extra.request_vod_token.status", "failed");
                    mContext.sendBroadcast(vodResult);
                    throw new Exception("AuthenticationManger not available");
                }
                else
                {                	
                	// setPartnerTokens reports rejected tokens only through the log, so the
                	// succeed status below is sent whenever the response parsed, even if nothing
                	// was stored.
                	setPartnerTokens(mContext,this.partnerId, resp.getPartnerTokenList());	
                	Log.d("DeviceManagerService", "Broadcast request VOD token result: SUCCEED");
                	Intent vodResult = new Intent("nook.intent.action.ACTION_DM_REQUEST_VOD_TOKEN_RESULT");
                	vodResult.putExtra("nook.intent.extra.request_vod_token.status", "succeed");
                	mContext.sendBroadcast(vodResult);	
                }
            }catch(InvalidProtocolBufferException ex) {
                Log.d("DeviceManagerService", "Cannot parse GetPartnerAuthResponseV1", ex);
                Intent vodResult = new Intent("nook.intent.action.ACTION_DM_REQUEST_VOD_TOKEN_RESULT");
                vodResult.putExtra("nook.intent.extra.request_vod_token.status", "failed");
                mContext.sendBroadcast(vodResult);
            }catch(Exception ex) {
                Log.d("DeviceManagerService", "GetPartnerAuthResponseHandler failed", ex);
                Intent vodResult = new Intent("nook.intent.action.ACTION_DM_REQUEST_VOD_TOKEN_RESULT");
                vodResult.putExtra("nook.intent.extra.request_vod_token.status", "failed");
                mContext.sendBroadcast(vodResult);
            }
        }

        /**
         * Only the partner ID "DELUXE" is handled, and only when exactly two tokens arrive, one
         * typed DEVICE and one USER, in either order. For example [USER, DEVICE] sets deviceToken
         * to index 1 and userToken to index 0; [DEVICE, DEVICE] or three tokens are logged and
         * nothing is stored.
         */
        private void setPartnerTokens(Context context,String partner, List<GpbAccount.PartnerTokenV1> partnerTokens) {
			boolean vaild = false;
			if (partner == null) {
				Log.e("DeviceManagerService", new StringBuilder().append("Partner ID: NULL").toString());
			} else if (partner.equals("DELUXE")) {
				GpbAccount.PartnerTokenV1 deviceToken = null;
				GpbAccount.PartnerTokenV1 userToken = null;

				if (partnerTokens != null) {
					if (partnerTokens.size() == 2) {
						if ((partnerTokens.get(0))
								.getTokenType().equals("DEVICE")
								&& (partnerTokens.get(1))
										.getTokenType().equals("USER")) {
							deviceToken = partnerTokens
									.get(0);
							userToken = partnerTokens
									.get(1);
							vaild = true;
						} else if ((partnerTokens.get(0))
								.getTokenType().equals("USER")
								&& (partnerTokens.get(1))
										.getTokenType().equals("DEVICE")) {
							deviceToken = partnerTokens
									.get(1);
							userToken = partnerTokens
									.get(0);
							vaild = true;
						} else {
							Log.e("DeviceManagerService", new StringBuilder()
									.append("Invalid partnerTokens").toString());
						}

						// Both properties are written together only after the pair was matched, so
						// stored device and user tokens always come from the same response.
						if (vaild) {
							DeviceManagerInterface.setDMProperty(
											context, 
											"com.bn.authentication.acctmgr.user.voddevicetoken",
											deviceToken.getToken());
							
							DeviceManagerInterface.setDMProperty(
										context, "com.bn.authentication.acctmgr.user.vodusertoken",
										userToken.getToken());
						}
					} else {
						// Any count other than two ends here; the count in the message is always a
						// number since the list is known to be non-null in this branch.
						Log.e("DeviceManagerService",
								new StringBuilder()
										.append("Invalid partnerTokens(")
										.append(partnerTokens).append(") count=")
										.append(partnerTokens != null ? (Object) Integer.valueOf(partnerTokens.size()) : "n/a")
										.toString());
					}
				} else {
					// A null token list is logged with count "n/a" and stores nothing.
					Log.e("DeviceManagerService",
							new StringBuilder()
									.append("Invalid partnerTokens(")
									.append(partnerTokens).append(") count=")
									.append(partnerTokens != null ? (Object) Integer.valueOf(partnerTokens.size()) : "n/a")
									.toString());
				}
			} else {
				Log.e("DeviceManagerService",
						new StringBuilder().append("Unknown parter ID: ")
								.append(partner).toString());
			}
        	

        }

        /**
         * Returns true only when the transport status is ok and no error buffer came back; a
         * non-null error buffer is parsed just to log the cloud error, and a parse failure there
         * still returns false.
         */
        private boolean requestSucceeded(BnCloudRequestStatus status, byte[] error)
        {
            boolean ok = false;

            Log.d("DeviceManagerService", "Received callback for request[id= "
                    + status.requestId() + "](comand=" + status.command()
                    + ")");

            if(status.isOk()) {
                if(error == null)
                {
                    Log.d("DeviceManagerService", "Cloud reported no error.");
                    ok = true;
                }else{
                    try {
                        GpbCommons.Error cloudError = GpbCommons.Error.parseFrom(error);
                        Log.d("DeviceManagerService", "Request executed, but cloud returned an error[" + cloudError + "]");
                    } catch(Exception ex) {
                        Log.d("DeviceManagerService", "Cannot parse cloud error", ex);
                    }
                }

            }else{
                // The transport failed before any cloud response, so only the status error code is
                // available to log.
                Log.d("DeviceManagerService", "Request execution failed, error code= " + status.errorCode());
            }

            return ok;
        }
    }


}
