package device;

import android.content.Context;

import com.bn.nook.util.DeviceUtils;

/**
 * The device's set-up on each start, run off the main thread: the app's version bookkeeping, the
 * upgrade sync after an update and, on a provisioned device, the scheduled sync, remote
 * configuration and category workers (which onCreate cleared before)
 */
public final class DeviceSetup {
    private DeviceSetup() {
    }

    public static void setup(Context context) {
        DeviceUtils.updateDataAfterAppUpgrade(context);
    }

    /**
     * The set-up of devices with the extended start (feature 51); its extra step, the colour data
     * of a newly provisioned device, is asked for by UserLoggedInReceiverApplication
     */
    public static void setupExtended(Context context) {
        setup(context);
    }
}
