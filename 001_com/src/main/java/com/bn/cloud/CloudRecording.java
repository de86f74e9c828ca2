package com.bn.cloud;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The mode of the cloud (GPB) requests' log: while it is RECORDING, the cloud requests and their
 * responses are written to the log database; ENABLE_DUMMY_DATA is the mode in which recorded
 * responses are played back instead. The mode is kept in the app's preferences.
 */
public final class CloudRecording {
    public enum Mode {
        DISABLED,
        RECORDING,
        ENABLE_DUMMY_DATA
    }

    private static final String PREFS_NAME = "cloud_recording";
    private static final String KEY_MODE = "mode";

    private CloudRecording() {
    }

    public static Mode getMode(Context context) {
        if (context == null) {
            return Mode.DISABLED;
        }
        String name = prefs(context).getString(KEY_MODE, Mode.DISABLED.name());
        for (Mode mode : Mode.values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return Mode.DISABLED;
    }

    public static void setMode(Context context, Mode mode) {
        if (context == null) {
            return;
        }
        prefs(context).edit().putString(KEY_MODE, mode.name()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
