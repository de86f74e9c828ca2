package com.bn.nook.util;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Gives a screen the app's day or night theme that the dark mode setting chose
 * (DeviceUtils.getDarkModeSetting, -1 follows the system).
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /** Called before super.onCreate, so the window is created in the chosen mode. */
    public static void applyTheme(AppCompatActivity activity) {
        activity.getDelegate().setLocalNightMode(DeviceUtils.getDarkModeSetting());
    }

    /** Applies a setting that changed since the screen was created. */
    public static void refreshTheme(AppCompatActivity activity) {
        applyTheme(activity);
        activity.getDelegate().applyDayNight();
    }
}
