package display;

import android.content.Context;
import android.provider.Settings;

/**
 * The screen's light level, kept in the system setting that the device's light follows.
 */
public final class BrightnessHelper {

    private BrightnessHelper() {
    }

    public static int getBrightness(Context context) throws Settings.SettingNotFoundException {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    public static void setBrightness(Context context, int brightness) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }
}
