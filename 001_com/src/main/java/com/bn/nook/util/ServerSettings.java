package com.bn.nook.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The server environment that the diagnostics screen picks: the shop environment ("prod" or
 * "staging") that the remote shop and sign-in pages come from, and a QA server that replaces the
 * production cloud hosts when one is set.
 */
public final class ServerSettings {
    static final String KEY_SHOP_ENVIRONMENT = "shop_environment";
    static final String KEY_CUSTOM_ENVIRONMENT_ENABLED = "custom_environment_enabled";
    static final String KEY_CUSTOM_ENVIRONMENT = "custom_environment";

    private ServerSettings() {
    }

    /** "prod" unless another environment was chosen. */
    public static String getEnvironment(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SHOP_ENVIRONMENT, "prod");
    }

    public static boolean isQaServer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_CUSTOM_ENVIRONMENT_ENABLED, false);
    }

    /** The QA server's name, such as "csqa2", or null when none was chosen. */
    public static String getQaServerName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_CUSTOM_ENVIRONMENT, null);
    }

    public static void setEnvironment(Context context, String environment) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_SHOP_ENVIRONMENT, environment).apply();
    }

    public static void setQaServer(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_CUSTOM_ENVIRONMENT_ENABLED, enabled).apply();
    }

    public static void setQaServerName(Context context, String name) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_CUSTOM_ENVIRONMENT, name).apply();
    }
}
