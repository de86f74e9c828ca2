/*
 * Connects the device to an open, hidden wifi network whose configured SSID is the quoted string
 * "attwifibn". connect() hands the work to the application's high-priority executor, where
 * connectImpl looks for a matching saved configuration. If one exists and a scan result carries
 * the same SSID, it enables that network. Otherwise it adds and saves a new open, hidden
 * configuration but does not enable it in that pass.
 */
package com.bn.nook.app;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.bn.nook.cloud.iface.Log;

import java.util.Iterator;
import java.util.List;

public class InStoreNetworkListenerImpl implements InStoreNetworkListener {
    private static final String TAG = InStoreNetworkListener.class
            .getSimpleName();
    private Context mContext;
    InStoreNetworkListenerImpl mManageable = null;

    public InStoreNetworkListenerImpl(Context context){
        mContext = context;
    }
    
    /**
     * Looks for an open, hidden network with SSID attwifibn among the
     * networks configured on the device
     * 
     * @return network id if network is available in configured list else -1
     */
    private int configured(WifiManager mgr) {
        // -1 is the not-found result, the value connectImpl tests for and the same value
        // addNetwork returns on failure.
        int result = -1;
        List<WifiConfiguration> configs = mgr.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {

                // A configuration matches only if its SSID equals the quoted name, bit 0 of
                // allowedKeyManagement (KeyMgmt.NONE, no key) is set, and it is marked hidden; the
                // first match wins.
                if ((config.SSID != null)
                        && config.SSID.equals("\"attwifibn\"")
                        && config.allowedKeyManagement.get(0)
                        && config.hiddenSSID) {
                    Log.d(TAG, "network attwifibn is configured.");
                    result = config.networkId;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Connect to Wifi network
     * 
     * @param mgr
     *            WifiManager instance
     * @param net_id
     *            n/w id of wifi network
     */
    private void connect(WifiManager mgr, int net_id) {
        try {
            List<ScanResult> scans = mgr.getScanResults();
            if (scans != null) {
                for (ScanResult scan : scans) {
                    // The saved network is enabled only when a scan result's SSID equals the same
                    // quoted string; passing true to enableNetwork disables the other saved
                    // networks so this one is tried.
                    if ((scan.SSID != null)
                            && (scan.SSID.equals("\"attwifibn\""))) {
                        Log.d(TAG, "connecting to attwifibn");
                        mgr.enableNetwork(net_id, true);
                        break;
                    }
                }
            }
        } catch (SecurityException se) {
            Log.e(TAG, "can't scan wifi: " + se);
        }
    }

    /**
     * Connect to at&t wifi hostspot
     */

    public void connectImpl() {
        Log.d(TAG, "createNetwork");
        WifiManager mgr = (WifiManager)  mContext
                .getSystemService(Context.WIFI_SERVICE);
        int exists = configured(mgr);
        if (exists != -1) {
            connect(mgr, exists);
        } else {
            // The new configuration meets the three conditions configured() checks, so the next
            // call finds it and goes on to connect().
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"attwifibn\"";
            config.hiddenSSID = true;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            int net_id = mgr.addNetwork(config);
            Log.d(TAG, "add Network returned " + net_id);
            boolean b = mgr.saveConfiguration();
            // The id and save result are only logged; if the add or save fails, the next call
            // tries to add the network again.
            if (net_id != -1 && b) {
                Log.d(TAG, "new network attwifibn added to config file");
            }
        }
    }

    /**
     * Connect to at&t wifi hostspot
     */

    @Override
    public void connect() {
        // Runs connectImpl off the calling thread; each call queues a separate attempt.
        NookApplication.getHighPriorityExecutor().execute(new Runnable() {

            @Override
            public void run() {
                connectImpl();

            }
        });
    }
}
