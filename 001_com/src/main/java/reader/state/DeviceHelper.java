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

    /** The reader's orientation for a user: 0 follows the device, 1 portrait, 2 landscape. */
    public static int getOrientation(Context context, long userId) {
        return SettingsHelper.getIntForUser(context, "reader_orientation", 0, userId, null);
    }

    public static void setOrientation(Context context, int orientation, long userId) {
        SettingsHelper.putIntForUser(context, "reader_orientation", orientation, userId, null);
    }

    public static boolean isVerticalScrollingEnabled(Context context, long userId) {
        return SettingsHelper.getBooleanForUser(context, "reader_vertical_scrolling", false, userId, null);
    }

    public static void setVerticalScrollingEnabled(Context context, boolean enabled, long userId) {
        SettingsHelper.putBooleanForUser(context, "reader_vertical_scrolling", enabled, userId, null);
    }

    /** The two-page layout in landscape for a user: 0 automatic, 1 one page, 2 two pages. */
    public static int getTwoPageMode(Context context, long userId) {
        return SettingsHelper.getIntForUser(context, "reader_two_page_mode", 0, userId, null);
    }

    public static void setTwoPageMode(Context context, int mode, long userId) {
        SettingsHelper.putIntForUser(context, "reader_two_page_mode", mode, userId, null);
    }

    /** How the reader turns its pages; a tap turns them unless another mode was chosen. */
    public static app.display.DebugFlags.NavigationMode getAnimationMode(Context context) {
        int mode = SettingsHelper.getInt(context, "reader_page_animation",
                app.display.DebugFlags.NavigationMode.NAVIGATION_TAP_MODE.ordinal());
        app.display.DebugFlags.NavigationMode[] modes = app.display.DebugFlags.NavigationMode.values();
        return mode >= 0 && mode < modes.length ? modes[mode] : app.display.DebugFlags.NavigationMode.NAVIGATION_TAP_MODE;
    }

    public static void setAnimationMode(Context context, app.display.DebugFlags.NavigationMode mode) {
        SettingsHelper.putInt(context, "reader_page_animation", mode.ordinal());
    }

    public static boolean isTablet(Context context) {
        return DeviceUtils.isTablet();
    }

    /** The large screens, whose reader turns pages with the volume keys too. */
    public static boolean isLargeScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The reader's orientation lock for a user: 1 portrait, 2 landscape, 0 none. */
    public static int getDeviceType(Context context, long userId) {
        return getOrientation(context, userId);
    }

    /** How the reader of the given type turns its pages. */
    public static app.display.DebugFlags.NavigationMode getNavigationMode(Context context,
            app.display.DebugFlags.ReaderType type) {
        return getAnimationMode(context);
    }

    /** Whether the text settings (reflow) apply on this device. */
    public static boolean isFeatureEnabled(Context context) {
        return !com.lorvoro.lib.epdcommon.EpdUtils.isApplianceMode();
    }

    public static boolean isStatusBarAlwaysShown(Context context, long userId) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean(com.bn.nook.util.StatusBarPrefs.buildPreferenceKey(context, userId), false);
    }

    /** The column layout for a user: 0 automatic, 1 two columns in landscape, 2 one column. */
    public static int getColumnMode(Context context, long userId) {
        return SettingsHelper.getIntForUser(context, "reader_column_mode", 0, userId, null);
    }

    /** True when the activity's window lies under a display cutout (a notch), whose bars the reader keeps shown. */
    public static boolean hasDisplayCutout(android.app.Activity activity, long displayId) {
        android.view.WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }
}
