/*
 * Connects the device to a hidden open Wi-Fi network whose SSID is attwifibn. connect() moves the
 * work to the application's high-priority executor. connectImpl then looks for a saved
 * configuration matching that SSID, with no key management and the hidden flag set. If it finds
 * one, it enables it only when a matching SSID appears in the last scan results. If none exists,
 * Avatar or LCD hardware adds and saves one but does not connect in the same call; other hardware
 * does nothing.
 */
package com.bn.nook.app;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;

import java.util.List;

public class InStoreNetworkListener {
    private static final String TAG = "InStoreNetworkListener";

    /**
     * Used only to get the WifiManager system service.
     */
    private Context mContext;

    public InStoreNetworkListener(Context context) {
        mContext = context;
    }

    public void connect() {
        // Runs off the caller's thread, so connect returns at once and reports no result.
        NookApplication.getHighPriorityExecutor().execute(new Runnable() {
            @Override
            public void run() {
                connectImpl();
            }
        });
    }

    private void connectImpl() {
        Log.d(TAG, "connectImpl");
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        // -1 means no matching saved network, and is also what a failed read of the saved list
        // returns.
        int id = isConfigured(wifiManager);

        if (id != -1) {
            connect(wifiManager, id);
        } else {
            if (DeviceUtils.isHardwareAvatar() || DeviceUtils.isHardwareLCD()) {
                WifiConfiguration wifiConfig = createWifiConfiguration();

                // addNetwork returns -1 on failure and saveConfiguration writes the list out. The
                // new id is not enabled here, so a later connect() is needed to use it.
                id = wifiManager.addNetwork(wifiConfig);
                Log.d(TAG, "add Network returned " + id);
                boolean b = wifiManager.saveConfiguration();

                if (id != -1 && b) {
                    Log.d(TAG, "new network \"attwifibn\" added to config file");
                }
            }
        }
    }

    private WifiConfiguration createWifiConfiguration() {
        WifiConfiguration wifiConfig = new WifiConfiguration();

        // The SSID keeps its double quotes, the form WifiConfiguration uses for text names, and
        // isConfigured compares against that same quoted form.
        wifiConfig.SSID = "\"attwifibn\"";
        wifiConfig.hiddenSSID = true;
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        return wifiConfig;
    }

    /**
     * Returns the networkId of the first saved configuration that has this SSID, no key management
     * and hiddenSSID set. All three must match, so a saved copy with a key, or one that is not
     * hidden, is ignored.
     */
    private int isConfigured(WifiManager wifiManager) {
        int id = -1;

        try {
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration config : configuredNetworks) {
                    if (config.SSID != null && config.SSID.equals("\"attwifibn\"")
                            && config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)
                            && config.hiddenSSID == true) {
                        Log.d(TAG, "network \"attwifibn\" is configured.");
                        id = config.networkId;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // The exception is logged and -1 returned, which sends connectImpl down the add path.
            Log.d(TAG, "Fail to get WifiManager.getConfiguredNetworks. " + e.getMessage());
        }
        return id;
    }

    /**
     * Reads the results of the last scan without starting a new one; if no result matches, nothing
     * happens. enableNetwork with true also disables the other saved networks. A SecurityException
     * is logged and dropped.
     */
    private void connect(WifiManager wifiManager, int id) {
        try {
            List<ScanResult> scanResultsList = wifiManager.getScanResults();
            if (scanResultsList != null) {
                for (ScanResult scanResult : scanResultsList) {
                    if (scanResult.SSID != null && scanResult.SSID.equals("\"attwifibn\"")) {
                        Log.d(TAG, "connecting to \"attwifibn\"");
                        wifiManager.enableNetwork(id, true);
                        break;
                    }
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "can't scan wifi: " + e);
        }
    }
}
