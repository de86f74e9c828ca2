package com.bn.nook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bn.nook.app.NookApplication;

import java.io.File;

/**
 * Resets the "tip shown" flags of one area of the app, so that its tips show again (show true) or
 * count as seen (show false). Each flag is reset where the area keeps it.
 */
public final class ShellCommand {
    /** The file that UiPreferences keeps the tutorial flags in. */
    private static final String TUTORIAL_PREFERENCES = "tutorial_preference";

    /** Library tips in the tutorial file; each is true while its tip is still to be shown. */
    private static final String[] LIBRARY_TUTORIAL_FLAGS = {
            "pref_lib_new_shelf_hint",
            "pref_lib_new_custom_sort_shelf_hint",
            "pref_lib_filter_hint",
            "pref_lib_more_hint",
            "pref_lib_view_toggle_hint",
            "pref_lib_download_hint",
            "pref_lib_custom_sort_shelf_banner_showed",
    };

    /** Library tips in the default preferences, true while still to be shown. */
    private static final String[] LIBRARY_DEFAULT_FLAGS = {"pref_lib_new_shelf_hint", "pref_spinner_hint"};

    /** Shop tips in the default preferences, true while still to be shown. */
    private static final String[] SHOP_DEFAULT_FLAGS = {"pref_shop_wishlist_hint"};

    private ShellCommand() {
    }

    public static void resetLibraryTips(boolean show) {
        Context context = NookApplication.getContext();
        putAll(context.getSharedPreferences(TUTORIAL_PREFERENCES, Context.MODE_PRIVATE), LIBRARY_TUTORIAL_FLAGS, show);
        putAll(PreferenceManager.getDefaultSharedPreferences(context), LIBRARY_DEFAULT_FLAGS, show);
    }

    public static void resetShopTips(boolean show) {
        putAll(PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()), SHOP_DEFAULT_FLAGS, show);
    }

    /**
     * The reader keeps its tip flags per book or profile: "SHOW_..._TIP" flags (true while still
     * to be shown) in the reader settings files, and markers of tips already shown in the
     * "VIRGIN_RUN_FILE" files. Showing the tips again sets the first and removes the second;
     * marking them seen sets the first only, as a book's markers are written by its own reader.
     */
    public static void resetReaderTips(boolean show) {
        Context context = NookApplication.getContext();
        String[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").list();
        if (files == null) {
            return;
        }
        for (String file : files) {
            if (!file.endsWith(".xml")) {
                continue;
            }
            String name = file.substring(0, file.length() - ".xml".length());
            SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
            if (name.startsWith("VIRGIN_RUN_FILE")) {
                if (show) {
                    prefs.edit().clear().commit();
                }
            } else if (name.startsWith("DrpReaderPreferences")) {
                SharedPreferences.Editor editor = prefs.edit();
                for (String key : prefs.getAll().keySet()) {
                    if (key.startsWith("SHOW_") && key.contains("_TIP")) {
                        editor.putBoolean(key, show);
                    }
                }
                editor.commit();
            }
        }
    }

    /** Nothing in the app keeps a settings tip flag, so there is nothing to reset. */
    public static void resetSettingsTips(boolean show) {
    }

    /** Nothing in the app keeps an upgrade tip flag, so there is nothing to reset. */
    public static void resetUpgradeTips(boolean show) {
    }

    private static void putAll(SharedPreferences prefs, String[] keys, boolean show) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.putBoolean(key, show);
        }
        editor.apply();
    }
}
