/*
 * Keeps three one-time sync flags as the ints 1 and 0 in a private preferences file, each public
 * getter and setter pair going through get and set with its own key. A flag that was never written
 * reads as true.
 */
package com.bn.nook.cloud.sync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sync manager's flags in the "SyncManagerPrefs" preferences: whether the initial sync, the
 * initial library-object sync and the initial video sync are still to come (1) or done (0). A new
 * install has not synced yet.
 */
public final class SyncPreferences {
    /**
     * The key strings are what is stored on the device, so changing one makes its flag read as
     * true again.
     */
    private static final String PREFS = "SyncManagerPrefs";
    private static final String KEY_INITIAL_SYNC = "key_initialCloudSync";
    private static final String KEY_INITIAL_LIBRARY_OBJECT_SYNC = "initialLOCloudSync";
    private static final String KEY_INITIAL_VIDEO_SYNC = "initialVideoCloudSync";

    private SyncPreferences() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean get(Context context, String key) {
        // A missing key falls back to 1, and any stored value other than 1 reads as false.
        return prefs(context).getInt(key, 1) == 1;
    }

    private static void set(Context context, String key, boolean value) {
        // commit writes synchronously on the caller's thread, so a get right afterwards sees the
        // new value; its success result is ignored.
        prefs(context).edit().putInt(key, value ? 1 : 0).commit();
    }

    public static boolean isInitialSync(Context context) {
        return get(context, KEY_INITIAL_SYNC);
    }

    public static void setInitialSync(Context context, boolean value) {
        set(context, KEY_INITIAL_SYNC, value);
    }

    public static boolean isInitialLibraryObjectSync(Context context) {
        return get(context, KEY_INITIAL_LIBRARY_OBJECT_SYNC);
    }

    public static void setInitialLibraryObjectSync(Context context, boolean value) {
        set(context, KEY_INITIAL_LIBRARY_OBJECT_SYNC, value);
    }

    public static boolean isInitialVideoSync(Context context) {
        return get(context, KEY_INITIAL_VIDEO_SYNC);
    }

    public static void setInitialVideoSync(Context context, boolean value) {
        set(context, KEY_INITIAL_VIDEO_SYNC, value);
    }
}
