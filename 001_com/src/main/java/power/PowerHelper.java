package power;

import com.bn.nook.cloud.iface.Log;

/**
 * Power events of the e-paper device that the reader reacts to.
 */
public final class PowerHelper {
    private static long wifiEnabledAt;

    private PowerHelper() {
    }

    /** Notes when Wi-Fi came on, which keeps the device from its direct suspend for a while. */
    public static void onWifiEnabled() {
        wifiEnabledAt = System.currentTimeMillis();
        Log.d("PowerHelper", "onWifiEnabled at " + wifiEnabledAt);
    }

    public static long getWifiEnabledAt() {
        return wifiEnabledAt;
    }
}
