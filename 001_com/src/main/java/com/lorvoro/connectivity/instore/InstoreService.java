package com.lorvoro.connectivity.instore;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ActivityHelper;

/**
 * The read-in-store session that NookConnectivityService starts when Wi-Fi connects: InstoreAgent
 * finds the store of the network and reports the device there, and the session goes out in the
 * sticky ACTION_BN_INSTORE_SESSION_STATE_CHANGE broadcast (state 1 with the session and the store).
 * The stop broadcast, sent when Wi-Fi drops, ends it (state 0).
 */
public class InstoreService extends Service implements InstoreAgent.InstoreAgentCallback {
    private static final String TAG = InstoreService.class.getSimpleName();

    private InstoreAgent mAgent;
    private boolean mInSession;

    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mAgent = new InstoreAgent(this, this);
        ActivityHelper.registerReceiver(this, mStopReceiver, new IntentFilter("com.lorvoro.intent.action.ACTION_BN_INSTORE_SERVICE_STOP"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each Wi-Fi connection asks again; a running search or an open session stays as it is.
        if (!mInSession && mAgent.getStatus() != InstoreAgent.Status.RUNNING) {
            mAgent.getLocation(null);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void agentFinished(InstoreAgent agent) {
        Log.d(TAG, "agentFinished " + agent.getStatus());
        if (agent.getStatus() == InstoreAgent.Status.STATUS_UPDATED) {
            mInSession = true;
            sendState(1, agent);
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        mAgent.cancel();
        unregisterReceiver(mStopReceiver);
        if (mInSession) {
            mInSession = false;
            sendState(0, null);
        }
        super.onDestroy();
    }

    private void sendState(int state, InstoreAgent agent) {
        Intent intent = new Intent("com.lorvoro.intent.action.ACTION_BN_INSTORE_SESSION_STATE_CHANGE");
        intent.putExtra("EXTRA_BN_INSTORE_SESSION_STATE", state);
        if (agent != null) {
            intent.putExtra("EXTRA_BN_READINSTORE_SESSIONID", agent.getSessionId());
            intent.putExtra("EXTRA_BN_READINSTORE_STOREID", agent.getStoreId());
        }
        sendStickyBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
