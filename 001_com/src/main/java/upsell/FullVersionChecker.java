package upsell;

import android.content.Context;

import com.bn.nook.util.DeviceUtils;

/** Whether a sample's menus may offer its full version: buying is enabled on this device. */
public final class FullVersionChecker {
    private FullVersionChecker() {
    }

    public static boolean isAvailable(Context context) {
        return !DeviceUtils.purchaseDisabled();
    }
}
