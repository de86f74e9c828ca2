/*
 * Keeps one shared instance that records the SSID of the Wi-Fi network in use and a store id.
 * getInstance replaces the stored context on every call. start clears the store id, logs the
 * device's total received and sent byte counts when LOCAL_LOG is set, and records the SSID.
 * Because start clears the store id, setStoreId must be called after start for the id to remain
 * set.
 */
package com.lorvoro.connectivity.utils;

import android.content.Context;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.encore.D;

public class NookTrafficStats {

    private static final String TAG = NookTrafficStats.class.getSimpleName();
    private static boolean LOCAL_LOG = D.D;

    private String m_Ssid;
    private String m_storeId;
    private Context context;

    /**
     * The nested holder class is initialised the first time INSTANCE is read, so the instance is
     * created lazily and thread-safely without explicit locking.
     */
    private static class NookTrafficStatsHolder {

        public static final NookTrafficStats INSTANCE = new NookTrafficStats();
    }

    private NookTrafficStats() {
    }

    public static NookTrafficStats getInstance(Context context) {
        // Every call overwrites the stored context, so the context passed most recently is the one
        // kept.
        NookTrafficStatsHolder.INSTANCE.init(context);
        return NookTrafficStatsHolder.INSTANCE;
    }

    synchronized private void init(Context context) {
        this.context = context;
    }

    public void start(WifiInfo wi) {

        m_storeId = null;

        if (LOCAL_LOG) {
            Log.d(TAG, "OnStart: TrafficStats.getTotalRxBytes() = " + TrafficStats.getTotalRxBytes() + " " +
                    "TrafficStats.getTotalTxBytes() =" + TrafficStats.getTotalTxBytes());
        }
        // A null WifiInfo clears the SSID instead of keeping the one from the previous start.
        if (wi != null) {
            m_Ssid = wi.getSSID();
        } else {
            m_Ssid = null;
        }
    }

    public void setStoreId(String storeId){
      m_storeId = storeId;
    }
}
