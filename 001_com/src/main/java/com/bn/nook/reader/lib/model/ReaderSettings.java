/*
 * Static helpers that read and write reader preferences. Orientation and two-page mode are stored
 * per user id through Preferences, and the status bar, volume keys, accessibility, auto page turn,
 * thumbnails and page-turn animation use the shared preferences file named after the package. The
 * navigation-mode getters combine two stored booleans, a stored int, accessibility, appliance mode
 * and a feature flag into tap, slide or curl mode, and setEPubNavigationMode writes the booleans
 * they read. Nothing is cached, so every call reads storage again.
 */
package com.bn.nook.reader.lib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.Constants.NavigationMode;
import com.bn.nook.reader.lib.util.Constants.ReaderType;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;

public class ReaderSettings {

    public static final String TAG = "ReaderSettings";

    public static void setReaderOrientation(Context context, int value, long uid) {
        Preferences.put(context, "orientation", value, uid, null);
    }

    public static int getReaderOrientation(Context context, long uid) {
        return Preferences.getInt(context, "orientation",
                0, uid, null);
    }

    /**
     * When Samsung DeX is enabled the result is true without reading the stored flag, which
     * defaults to false.
     */
    public static boolean getShowStatusBarMode(Context context) {
        return SystemUtils.samsungDeXEnable(context) || context
                .getSharedPreferences(
                        context.getPackageName() + "_preferences",
                        Context.MODE_MULTI_PROCESS)
                .getBoolean("pref_show_statusbar", false);
    }

    public static boolean isVolumeBtnEnabled(Context context) {
        return context.getSharedPreferences(
                        context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean("pref_volume_btn_page_turn",
                        false);
    }

    public static boolean isAccessibilityEnabled(Context context) {
        return context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS)
                .getBoolean("pref_accessibility", false);
    }

    /**
     * Encodes the mode as two flags: curl sets only the curl flag, slide sets only the slide flag,
     * and tap clears both. commit() writes synchronously before returning.
     */
    public static void setEPubNavigationMode(Context c, NavigationMode type) {
        c.getSharedPreferences(
                        c.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS)
                .edit()
                .putBoolean("epub_curl_animation",
                        (type == NavigationMode.NAVIGATION_CURL_MODE))
                .putBoolean("epub_animation",
                        (type == NavigationMode.NAVIGATION_SLIDE_MODE)).commit();
    }

    public static NavigationMode getEPUBNavigationMode(Context c) {
        // When feature 25 is absent, the method returns tap mode and ignores the stored values.
        if (!NookApplication.hasFeature(25)) {
            return NavigationMode.NAVIGATION_TAP_MODE;
        }

        SharedPreferences prefs = c.getSharedPreferences(
                c.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

        boolean curl = true;
        boolean slide = false;
        // In appliance mode curl is never chosen and only the slide flag is read. Elsewhere curl
        // defaults to true, so with neither flag stored the result is curl mode.
        if (EpdUtils.isApplianceMode())
        {
            curl = false;
            slide = prefs.getBoolean(
                    "epub_animation", false);
        }
        else
        {
            curl = prefs.getBoolean(
                    "epub_curl_animation", true);
            slide = prefs.getBoolean(
                    "epub_animation", false);
        }

        // Slide takes priority over curl when both flags are set.
        if (slide) {
            return NavigationMode.NAVIGATION_SLIDE_MODE;
        } else if (curl) {
            return NavigationMode.NAVIGATION_CURL_MODE;
        } else {
            return NavigationMode.NAVIGATION_TAP_MODE;
        }
    }

    public static NavigationMode getDRPNavigationMode(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(
                c.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

        boolean curl = true;
        boolean slide = false;
        // Unlike the EPUB getter, appliance mode reads no flags here, so both stay false and tap
        // mode is always returned.
        if (EpdUtils.isApplianceMode()) {
            curl = false;
        } else {
            curl = prefs.getBoolean("epub_curl_animation",
                    true);
            slide = prefs.getBoolean("epub_animation",
                    false);
        }

        if (slide) {
            return NavigationMode.NAVIGATION_SLIDE_MODE;
        } else if (curl) {
            return NavigationMode.NAVIGATION_CURL_MODE;
        } else {
            return NavigationMode.NAVIGATION_TAP_MODE;
        }
    }

    public static NavigationMode getNavigationMode(Context context, ReaderType type) {
        if (Constants.DBG) {
            Log.v(TAG, "getNavigationMode " + type);
        }
        // For books the order is: tap mode under accessibility, then the stored int, then the EPUB
        // rules. Newspapers use the DRP rules, and every other type gets slide mode.
        if (type == ReaderType.READER_TYPE_RMSDK_BOOK) {
            if (isAccessibilityEnabled(context)) {
                if (Constants.DBG) {
                    Log.d(TAG, "getNavigationMode tap mode");
                }
                return NavigationMode.NAVIGATION_TAP_MODE;
            }
            // a stored value of 1 forces slide mode
            SharedPreferences sp = context.getSharedPreferences(
                    context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
            // Reads an int under this key, with -1 when it is absent; only the value 1 changes the
            // result.
            int drmAnimationType = sp.getInt("com.bn.intent.action.BOOK_OPENED_EVENT", -1);
            if (drmAnimationType == 1) {
                return NavigationMode.NAVIGATION_SLIDE_MODE;
            }
            return getEPUBNavigationMode(context);
        } else if (type == ReaderType.READER_TYPE_RMSDK_NEWSPAPER) {
            return getDRPNavigationMode(context);
        } else {
            return NavigationMode.NAVIGATION_SLIDE_MODE;
        }
    }

    public static void setTwoPageMode(Context context, int value, long uid) {
        Preferences.put(context, "twopage", value, uid, null);
    }

    /**
     * Phones default to index 2 and other devices to index 0 when nothing is stored for the uid.
     */
    public static int getTwoPageModeIndex(Context context, long uid) {
        String defaultValue;
        if (DeviceUtils.isPhone(context)) {
            defaultValue = "2";
        } else {
            defaultValue = "0";
        }
        String value = Preferences.getString(context, "twopage", defaultValue, uid, null);
        // migrate legacy boolean values to an index
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            if (value.equalsIgnoreCase("true")) {
                value = "1";
            } else if (value.equalsIgnoreCase("false")) {
                value = "2";
            }
            Preferences.put(context, "twopage", value, uid, null);
        }

        // Any other non-numeric stored value makes parseInt throw NumberFormatException.
        return Integer.parseInt(value);
    }

    /**
     * Reads the default shared preferences; the auto page turn flag defaults to true and the
     * thumbnail flag below defaults to false.
     */
    public static boolean getAutoPageTurnSettings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_auto_page_turn_key",
                        true);
    }

    public static boolean getDisplayThumbnailSettings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_display_thumbnail",
                        false);
    }
}
