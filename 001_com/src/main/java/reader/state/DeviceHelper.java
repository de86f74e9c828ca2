package reader.state;

import android.content.Context;

import app.settings.SettingsHelper;
import com.bn.nook.util.DeviceUtils;

/**
 * Device traits and per-user display settings that the readers ask for.
 */
public final class DeviceHelper {

    private DeviceHelper() {
    }

    /** True on the large tablets, whose reader offers the visual table of contents. */
    public static boolean isE3(Context context) {
        return DeviceUtils.isTablet();
    }

    /** The user's form factor for the reader: 2 shows one page even in landscape. */
    public static int getFormFactor(Context context, app.model.ProfileHelper.AccountState profile) {
        return SettingsHelper.getIntForUser(context, "form_factor", 0, profile == null ? 0 : profile.profileId, null);
    }

    /** The user's chosen screen metric for the reader (0 the device's own). */
    public static int getScreenMetric(Context context, long userId) {
        return SettingsHelper.getIntForUser(context, "screen_metric", 0, userId, null);
    }
}
