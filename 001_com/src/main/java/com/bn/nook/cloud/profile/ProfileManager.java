/*
 * Creates account profiles through the cloud request service and routes the results back into the
 * local sync pipeline. createProfile runs on a new thread: it records the request id string with
 * the first name in m_requestMap and then executes a GPB request built by createProfileRequest.
 * handleBnCloudResponse uses that map to match the reply, parses it and passes the returned
 * profile to the cloud service as a one-item sync batch. handleBnCloudErrorResponse drops the
 * mapping and broadcasts a failure intent. Each of these paths calls onOperationEnd in a finally
 * block; the request thread also calls onOperationStart first.
 */
package com.bn.nook.cloud.profile;

import android.content.Intent;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.profile.GpbProfile;
import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.service.CloudService;
import com.bn.nook.cloud.service.CloudServiceManager;
import com.lorvoro.encore.D;
import com.lorvoro.util.AndroidUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileManager extends CloudServiceManager {

    private static final String TAG = "ProfileManager";

    /**
     * Maps a request id string to the first name sent with it. The map is filled on the request
     * thread and read or cleared on the response callbacks, so it is concurrent.
     */
    private ConcurrentHashMap<String, String>  m_requestMap = new ConcurrentHashMap<String, String>(3);
    
    public ProfileManager(CloudService cloudService, BnCloudRequestSvcManager bnCloudRequestSvcManager) {
        super(cloudService, bnCloudRequestSvcManager, TAG);
    }

    public void onDestroy() {
        // Clears outstanding mappings, so a response that arrives later falls into the
        // unexpected-requestId branch.
        if (m_requestMap != null) {
            m_requestMap.clear();
        }
    }

    @Override
    protected void handleBnCloudResponse(long executedRequestId, String executedRequestIdStr, byte[] responseBuffer) {
        
        if (D.D) Log.d(TAG, "handleBnCloudResponse called for requestId = "+executedRequestId
                +" requestIdStr = "+executedRequestIdStr);
        try {
            // The reply is only processed if its id string was registered by createProfile;
            // otherwise it is logged and ignored.
            String fname = m_requestMap.get(executedRequestIdStr);
            if (fname != null) {
                if (D.D) Log.i(TAG, "handleBnCloudResponse: found profile request matching fname = "+fname);
                GpbProfile.CreateAccountProfileResponseV1 result = null;
                try {
                    // A parse failure is logged and leaves result null, which reaches the
                    // null-response branch instead of throwing.
                    result = GpbProfile.CreateAccountProfileResponseV1.parseFrom(responseBuffer);
                } catch (Throwable tex) {
                    Log.e(TAG, "Cannot parse CreateAccountProfileResponseV1 response", tex);
                }

                if (D.D) Log.d(TAG, "handleBnCloudResponse: checking result recevied...");
                if (result != null) {
                    if (result.hasResultCode()) {
                        int resultCode = result.getResultCode();
                        if (D.D) Log.d(TAG, "handleBnCloudResponse: resultCode = "+resultCode);
                        
                        if (result.hasProfile()) {
                            SyncGPB.SyncItem syncItem = result.getProfile();
                            if (D.D) Log.d(TAG, "handleBnCloudResponse: result has profile with luid = "
                                    +syncItem.getLuid());

                            // The profile goes through the same batch path as synced items,
                            // wrapped as a single-element list with its luid and the fixed
                            // argument 4.
                            ArrayList<SyncGPB.SyncItem> syncItems = new ArrayList<SyncGPB.SyncItem>(1);
                            syncItems.add(syncItem);
                            getCloudService().doProcessSyncItems(syncItems, 4, syncItem.getLuid());
                        }
                        else {
                            Log.e(TAG, "handleBnCloudResponse: result has no profile !!!!!!!!!!!");
                        }
                    }
                    else {
                        // This branch is reached when the response has no result code.
                        Log.e(TAG, "handleBnCloudResponse: result has no Profile !!!!!!!!!!!!!");
                    }
                }
                else {
                    Log.e(TAG, "handleBnCloudResponse: CreateAccountProfileResponseV1 is null from responseBuffer !!!!!!!!!!!!!");
                }
            }
            else {
                Log.e(TAG, "CREATEACCOUNTPROFILE_COMMAND response received for unexpected requestId: "
                        +executedRequestId+" !!!!!");
            }
            // Runs for matched and unmatched replies alike, so each id is consumed once.
            if (m_requestMap != null) {
                m_requestMap.remove(executedRequestIdStr);
            }
        } catch (Throwable tex) {
            // Don't let exception kill the APK
            Log.e(TAG, "Caught throwable in handleBnCloudErrorResponse", tex);
        } finally {
            onOperationEnd();
        }
    }

    @Override
    protected boolean handleBnCloudErrorResponse(long executedRequestId, BnCloudRequestStatus status, GpbCommons.Error error) {
        
        if (D.D) Log.i(TAG, "handleBnCloudErrorResponse called for requestId = "+executedRequestId
                +" requestIdStr = "+status.identifier());

        try {
            if (m_requestMap != null) {
                // The error status carries the same identifier string that was used as the map
                // key.
                m_requestMap.remove(status.identifier());
            }
            // The intent flags the failure and carries the numeric status error code. The
            // serialized GPB error is added only when one was supplied.
            Intent intent = new Intent("com.bn.intent.extra.create.profile.completed")
                .putExtra("com.bn.intent.extra.create.profile.failed", true)
                .putExtra("com.bn.intent.extra.create.profile.error.code.int", status.errorCode());
            if (error != null) {
                intent.putExtra("com.bn.intent.extra.create.profile.error.gpb.bytes", error.toByteArray());
            }
            AndroidUtils.sendBroadcastForO(getContext(), intent);
        } catch (Throwable tex) {
            // Don't let exception kill the APK
            Log.e(TAG, "Error in handleBnCloudErrorResponse", tex);
        } finally {
            onOperationEnd();
        }
        // Returns true even if building or sending the broadcast threw.
        return true;
    }

    public void createProfile(final int type, final String firstName, final String lastName) {
        
        if (D.D) Log.d(TAG, "createProfile called: type = "+type+" firstName = "+firstName+" lastName = "+lastName);
        new Thread(new Runnable() {
            // Kept as a field so the catch block can tell whether the id was already registered
            // before the failure.
            String m_requestIdStr = null;

            @Override
            public void run() {
                try {
                    onOperationStart();
                    // The id is registered before execute so that a response arriving quickly
                    // still finds its entry.
                    m_requestIdStr = getRequestIdStr();
                    m_requestMap.put(m_requestIdStr, firstName);
                    long requestId = execute(createProfileRequest(type, firstName, lastName, m_requestIdStr));
                    if (D.D) Log.d(TAG, "createProfileRequest: executed requestId = "+requestId);
                } catch (ServiceUnavailableException e) {
                    Log.e(TAG, "createProfile failed due to exception", e);
                    if (m_requestIdStr != null) {
                        // Only ServiceUnavailableException is caught here; in that case the
                        // mapping is removed because no response will come for it.
                        m_requestMap.remove(m_requestIdStr);
                    }
                } finally {
                    onOperationEnd();
                }
            }
        }).start();
    }

    /**
     * Serializes the names and profile type into a CreateAccountProfileRequestV1 and wraps it as a
     * GPB "CreateAccountProfile" command, version "1", at HIGH priority. The request is tagged
     * with requestIdStr so the reply can be matched through m_requestMap.
     */
    private BnCloudRequest createProfileRequest(final int profileType, final String firstName, final String lastName, 
            final String requestIdStr) {
        
        if (D.D) Log.d(TAG, "createProfileRequest called");
        GpbProfile.CreateAccountProfileRequestV1.Builder request = GpbProfile.CreateAccountProfileRequestV1.newBuilder();
        request.setFirstName(firstName);
        request.setLastName(lastName);
        request.setProfileType(profileType);
        
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB,
                                  "CreateAccountProfile",
                                  String.valueOf(1),
                                  request.build().toByteArray(),
                                  60L,
                                  BnCloudRequest.Priority.HIGH,
                                  requestIdStr);
    }

}
