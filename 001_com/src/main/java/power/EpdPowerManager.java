package power;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.lib.epdcommon.EpdUtils;

/**
 * Puts the e-paper device to sleep when the reader asks for a direct suspend; other devices
 * manage their own sleep.
 */
public final class EpdPowerManager {

    private EpdPowerManager() {
    }

    public static void suspend() {
        if (EpdUtils.isEpd() && EpdUtils.isDirectSuspendEnabled()) {
            Log.i("EpdPowerManager", "suspend");
            EpdUtils.settingsPutInt("direct_suspend_request", 1);
        }
    }
}
