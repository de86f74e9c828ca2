/*
 * A settings screen that shows whether a UV account is linked, offers a device-management entry,
 * and offers an SD-card storage toggle that is disabled when no SD volume is found. On creation it
 * inflates the preferences, wires click handling and starts fetching a cloud request handler; a
 * refresh broadcast starts the same fetch again. When the handler becomes ready, a message to
 * mHandler queues an IsUVLinked query, and the response callback stores the result before posting
 * a UI update through the same Handler. If no handler can be requested at all, the cached link
 * state from LaunchUtils is shown instead, and a handler failure schedules a reconnect after 3000
 * ms. onDestroy undoes the receiver registration, pending messages and the handler.
 */
package com.lorvoro.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.Log;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestManager;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.partner.GpbPartner;
import com.bn.nook.util.LaunchUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.app.lib.R;

import java.lang.reflect.Method;

public class NookVideoSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    
    private static final String TAG = "Lib_" + NookVideoSettingsFragment.class.getSimpleName();
    private Preference mManageDevice;
    private Preference mUltraViolet;
    private CheckBoxPreference mSDCardStorage;
    /**
     * Last known link state, set either from the LaunchUtils cache or from a cloud response;
     * updateUVValue renders it.
     */
    private boolean mUVLinked;
    /**
     * Null until the ready callback delivers a handler and again after release or failure.
     */
    private IBnCloudRequestHandler mCloudRequestHandler;
    private UVLinkCallbackHandler mUVLinkCallbackHandler = new UVLinkCallbackHandler();
    private IntentFilter uvstatusIntentFilter;

    /**
     * Any refresh_uvstatus broadcast restarts the whole lookup, so the summary can change while
     * the screen is open.
     */
    private final BroadcastReceiver mUVStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Intent received " + intent);
            updateUltraViolet();
        }
    };
    
    /**
     * Receives the outcome of BnCloudRequestManager.getRequestHandler; on ready it stores the
     * handler and queues the query through mHandler instead of querying inline.
     */
    private IBnCloudRequestHandler.IUser mCloudRequestHandlerUser = new IBnCloudRequestHandler.IUser() {

        @Override
        public void bnCloudRequestHandlerReady(IBnCloudRequestHandler cloudReqHandler) {
            mCloudRequestHandler = cloudReqHandler;
            mHandler.sendEmptyMessage(MSG_Query_Gui);
        }

        @Override
        public void bnCloudRequestHandlerFailure() {
            mCloudRequestHandler = null;
            // A detached fragment gets no retry, which ends the reconnect loop once the screen is
            // gone.
            if (getActivity() == null) {
                return;
            }
            mHandler.sendEmptyMessageDelayed(MSG_TRY_ConnectToBnConnectRequestService, 3000);
        }
    };
    
    private static final int MSG_UPDATE_GUI = 3;
    private static final int MSG_Query_Gui = 1;
    private static final int MSG_TRY_ConnectToBnConnectRequestService = 2;
    /**
     * Bound to the looper of the thread that constructs the fragment, so queries, UI updates and
     * reconnects all run there, one message at a time.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage (Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_GUI:
                updateUVValue();
                break;
            case MSG_Query_Gui:
                queryUVValue();
                break;
            case MSG_TRY_ConnectToBnConnectRequestService:
                obtainBnCloudRequestHandler();
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initializeListData, which looks each preference up by key.
        addPreferencesFromResource(R.xml.nookvideo_settings);
        initializeListData();
        updateUltraViolet();
        uvstatusIntentFilter = new IntentFilter(
                "com.bn.nook.intent.action.refresh_uvstatus");
        // Paired with the unregisterReceiver in onDestroy.
        getActivity().registerReceiver(mUVStatusReceiver, uvstatusIntentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mUVStatusReceiver);
        // Drops a queued query or a delayed reconnect so neither runs after destruction.
        mHandler.removeCallbacksAndMessages(null);
        releaseBnCloudRequestHandler();
    }

    /**
     * Returning true marks the device entry as handled; the checkbox has already toggled before
     * this listener runs, so isChecked() gives its new value.
     */
    public boolean onPreferenceClick(Preference preference) {
        boolean intercept = false;
        String key = preference.getKey();
        if ("manage_nook_video_devices".equals(key)){
        	// The device entry only broadcasts an error intent carrying ErrorType 11005 and opens
        	// nothing itself.
        	Intent intent = new Intent("com.lorvoro.video.VOD_ERROR");
			intent.putExtra("ErrorType", 11005);
			getActivity().sendBroadcast(intent);
			intercept = true;
        }else if ("video_sdcard_storage".equals(key)){
        	LaunchUtils.setSDStorage(getActivity(), mSDCardStorage.isChecked());
        }
        
        return intercept;
    }
    
    public void initializeListData() {
        mManageDevice = (Preference)findPreference("manage_nook_video_devices");
        mManageDevice.setOnPreferenceClickListener(this);
        mUltraViolet = (Preference)findPreference("ultraviolet");
        mSDCardStorage = (CheckBoxPreference)findPreference("video_sdcard_storage");
        mSDCardStorage.setChecked(LaunchUtils.isSDStorageEnabled(getActivity()));
        mSDCardStorage.setOnPreferenceClickListener(this);
        boolean bHasSDSlot = false;
        try{
			StorageManager  storageManager  =  (StorageManager)getActivity().getSystemService(Context.STORAGE_SERVICE);
			// getVolumePaths is reached by reflection; any exception leaves bHasSDSlot false, so
			// the toggle ends up disabled.
			Method  getVoumes  =  storageManager.getClass().getMethod("getVolumePaths");
			String[] paths = (String[])getVoumes.invoke(storageManager);
			Log.i(TAG, "paths size = " + paths.length);
			// A single path is never treated as an SD slot; with paths {"/storage/emulated/0",
			// "/storage/sdcard1"} the second contains "sd" and the toggle stays enabled.
			if (paths.length > 1 ){
		        for(int i=0; i<paths.length; i++){
		        	if(!TextUtils.isEmpty(paths[i]) && paths[i].toLowerCase().contains("sd")){
		        		bHasSDSlot = true;
		        		break;
		        	}
		        }
			}
		}catch(Exception e){
			Log.i(TAG, "exception " + e);
		}
		if(!bHasSDSlot){
			mSDCardStorage.setEnabled(false);
		}
        
    }
    
    private void updateUltraViolet() {
        // True means the status will arrive asynchronously through the handler callbacks; only
        // when the request cannot even start is the cached value shown right away.
        if (!obtainBnCloudRequestHandler()){
            mUVLinked = LaunchUtils.isUVAccountLinked(getActivity());
            updateUVValue();
		}
    }

    private boolean obtainBnCloudRequestHandler() {
        boolean ret = false;
        // Releasing first keeps a repeated call from a broadcast or retry from leaving an earlier
        // handler open.
        releaseBnCloudRequestHandler();
        
        try {
            // The handler is delivered to mCloudRequestHandlerUser, not returned here.
            BnCloudRequestManager.getRequestHandler(getActivity(), mCloudRequestHandlerUser);
            ret = true;
        } catch (ServiceUnavailableException ex) {
            Log.e(TAG, "Cannot get handle on BN Cloud Request Service", ex);
        }
        return ret;
    }

    private void releaseBnCloudRequestHandler() {
        if (mCloudRequestHandler != null) {
            mCloudRequestHandler.shutdown();
            mCloudRequestHandler = null;
        }
    }

    private void updateUVValue() {
        if (mUltraViolet != null) {
            // Linked shows the linked summary and disables the entry; unlinked shows the link
            // prompt and leaves it enabled.
            mUltraViolet.setSummary(mUVLinked ? R.string.uv_account_linked : R.string.link_uv_account);
            mUltraViolet.setEnabled(!mUVLinked);
        }
    }
    
    private void queryUVValue() {
        try {
            // A missing handler is turned into the same exception as a failed execute, so both
            // share one logging path.
            if (mCloudRequestHandler == null) {
                throw new ServiceUnavailableException("CloudRequestHandler null");
            }
            mCloudRequestHandler.execute(uvQueryRequest(), mUVLinkCallbackHandler);
        } catch (ServiceUnavailableException ex) {
            Log.e(TAG, "Cannot execute request", ex);
        }
    }

    private BnCloudRequest uvQueryRequest() {
        GpbPartner.IsUVLinkedRequestV1 isLinked = GpbPartner.IsUVLinkedRequestV1.newBuilder().build();

        // GPB request named "IsUVLinked", version 1, carrying an empty IsUVLinkedRequestV1 body at
        // high priority.
        BnCloudRequest uvRequest = new BnCloudRequest(BnCloudRequest.Protocol.GPB,"IsUVLinked",1,isLinked.toByteArray(),30,BnCloudRequest.Priority.HIGH);
        return uvRequest;
    }
    
    /**
     * Success needs an OK status and no error buffer; an error buffer is parsed only to log its
     * code, text and description.
     */
    private boolean requestSucceeded(BnCloudRequestStatus status, byte[] errorBuf) {
        boolean success = false;
        if (!status.isOk()) {
            Log.e(TAG, "Request execution failed, error code= " + status.errorCode());
        } else if (errorBuf == null) {
            // execution succeeded
            success = true;
        } else {
            // error occurred
            try {
                GpbCommons.Error error = GpbCommons.Error.parseFrom(errorBuf);
                Log.e(TAG, "Request executed, but cloud returned an error{" +
                        "code= " + error.getErrorCode() +
                        " text= " + error.getErrorText() +
                        " desc= " + error.getErrorDesc() +
                        "}");
            } catch (InvalidProtocolBufferException ex) {
                Log.e(TAG, "Cannot parse cloud error" + ex);
            } finally {
                // Forces a false result whether or not the error buffer parsed.
                success = false;
            }
        }
        return success;
    }
    
    private class UVLinkCallbackHandler implements IBnCloudCallbackHandler {

        @Override
        public void handle(BnCloudRequestStatus status, byte[] responseBuf, byte[] errorBuf) {
            // On failure mUVLinked is left unchanged, and the UI update below still re-renders
            // that previous value.
            if (!requestSucceeded(status, errorBuf)) {
                Log.e(TAG, "UV request execution failed");
            } else {
                try {
                    GpbPartner.IsUVLinkedResponseV1 result = GpbPartner.IsUVLinkedResponseV1.parseFrom(responseBuf);
                    mUVLinked = result.getIsLinked();
                    // Persists the result so the fallback path in updateUltraViolet shows it next
                    // time.
                    LaunchUtils.uvAccountLinked(getActivity(), mUVLinked);
                } catch (InvalidProtocolBufferException ex) {
                    Log.e(TAG, "Cannot parse response" + ex);
                }
            }
            // The preference is changed through mHandler rather than from inside this callback.
            mHandler.sendEmptyMessage(MSG_UPDATE_GUI);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The action-bar title is reset on every resume.
        getActivity().getActionBar().setTitle(R.string.nookvideo_settings_title);
    }

}
