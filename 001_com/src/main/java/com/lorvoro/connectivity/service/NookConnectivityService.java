/*
 * Keeps a sticky, unbound service listening for Wi-Fi state changes and boot completion. When
 * feature 14 is enabled and Wi-Fi is connected, it starts InstoreService in the main package with
 * an explicit intent and marks the state START. A later Wi-Fi disconnect, suspend or connecting
 * state sends the stop action as a broadcast and returns the state to DETECTING. On destroy it
 * stops the service directly and unregisters the receiver.
 */
package com.lorvoro.connectivity.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.core.Constants;

public class NookConnectivityService extends Service {
    private static final String TAG = NookConnectivityService.class.getSimpleName();
    /**
     * Disconnect handling is ignored while this is DETECTING, so stop broadcasts are sent only
     * after a start has been attempted.
     */
    private int mState = State.DETECTING;
    private ConnectivityManager mConnectivityManager;
    
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.net.wifi.STATE_CHANGE")) {
                NetworkInfo info;
                try {
                    // If reading the extra fails, the currently active network info is used
                    // instead.
                    info = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                } catch (Exception e) {
                    info = mConnectivityManager.getActiveNetworkInfo();
                }
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI
                        && mState != State.DETECTING) {
                    NetworkInfo.State state = info.getState();
                    // CONNECTING is handled as a drop as well, so a reconnecting network tears
                    // down and then restarts.
                    if (NetworkInfo.State.DISCONNECTED.equals(state) || NetworkInfo.State.SUSPENDED.equals(state)
                            || NetworkInfo.State.CONNECTING.equals(state)) {
                        onDisconnected();
                    }
                }
                // This runs after the disconnect check for every Wi-Fi change, so a CONNECTED
                // event starts the service again.
                possiblyStartInstoreService(info, action);
               
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // A boot event carries no network info, so the active network is queried instead.
                possiblyStartInstoreService(null, action);
            }
           
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed, which keeps the
        // receiver registered.
        return START_STICKY;
    }
    
    @Override
    public void onCreate() {
       
        mConnectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        registerReceiver(eventReceiver, filter);
    }
    
    @Override
    public void onDestroy() {
        // The service is stopped before the receiver goes away, so no late broadcast can start it
        // again.
        stopInstoreService();
        unregisterReceiver(eventReceiver);
        super.onDestroy();
    }
    
    private class State {
        static final int DETECTING = 0;
        static final int START = 2;
    }
    private void possiblyStartInstoreService(NetworkInfo info, String action) {
        if (NookApplication.hasFeature(14)) {
            if (info == null) {
                info = mConnectivityManager.getActiveNetworkInfo();
            }
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI 
                    && info.isConnected()) {
                // The state is set before startService returns, so a failed start (a null result)
                // still counts as START.
                mState = State.START;
                Log.d(TAG, "Start Instore Service by action "+action);
                Intent isr = new Intent("com.lorvoro.intent.action.ACTION_BN_INSTORE_SERVICE_START");
                isr.setClassName(Constants.PACKAGE_MAIN, "com.lorvoro.connectivity.instore.InstoreService");
                if (startService(isr) == null) {
                    Log.e(TAG, "ERROR: cannot start InstoreReading service.");
                }
            }
        }
    }
    
    private void stopInstoreService() {
        if (NookApplication.hasFeature(14)) {
            Intent isr = new Intent("com.lorvoro.intent.action.ACTION_BN_INSTORE_SERVICE_STOP");
            isr.setClassName(Constants.PACKAGE_MAIN, "com.lorvoro.connectivity.instore.InstoreService");
            stopService(isr);
        }
    }
    
    private void onDisconnected() {
        if (NookApplication.hasFeature(14)) {
            Intent isr = new Intent("com.lorvoro.intent.action.ACTION_BN_INSTORE_SERVICE_STOP");
            // This stops the service with a broadcast, while onDestroy uses stopService.
            sendBroadcast(isr);
            mState = State.DETECTING;
        }
    }
}
