package com.lorvoro.app;

import android.content.Context;

import com.bn.nook.cloud.iface.Log;

import java.io.File;

/**
 * Device and storage basics: system properties, and the folder that debug settings and files go
 * to.
 */
public final class BaseUtils {
    private BaseUtils() {
    }

    /**
     * The system property's value, or null when it is not set; tag names the caller in the log.
     */
    public static String getAndroidSpOrNull(String key, String tag) {
        String value = SystemPropertyReader.get(key, "");
        if (value.isEmpty()) {
            Log.d(tag, "system property " + key + " is not set");
            return null;
        }
        return value;
    }

    /**
     * The app's "debug" folder on external storage, made if missing; the internal files folder
     * when there is no external storage.
     */
    public static File getExternalDebugFolder(Context context) {
        File dir = context.getExternalFilesDir("debug");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "debug");
        }
        dir.mkdirs();
        return dir;
    }
}
