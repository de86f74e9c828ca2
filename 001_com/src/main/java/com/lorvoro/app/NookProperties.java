/*
 * Keeps a lazily loaded, process-wide Properties cache backed by a "nook.properties" file in the
 * external debug folder. Reads are served from the cache, and each set or clear writes the whole
 * set back to that file. clearCache drops the cache, so the next call reloads from disk.
 */
package com.lorvoro.app;

import android.content.Context;

import com.lorvoro.util.IOUtils;

import java.io.File;
import java.util.Properties;

public class NookProperties {
    private static Properties properties = null;

    public static String getPropertyOrNull(Context context, String key) {
        loadPropertiesFromFileIfNeeded(context);
        String value = properties.getProperty(key);
        return value;
    }

    public static void setPropertyAndPersist(Context context, String key, String value) {
        loadPropertiesFromFileIfNeeded(context);
        properties.setProperty(key, value);
        IOUtils.writePropertiesFile(properties, getFile(context), null);
    }

    public static void clearPropertyAndPersist(Context context, String key) {
        loadPropertiesFromFileIfNeeded(context);
        properties.remove(key);
        IOUtils.writePropertiesFile(properties, getFile(context), null);
    }

    public static void clearCache() {
        properties = null;
    }

    private static void loadPropertiesFromFileIfNeeded(Context context) {
        if (properties == null) {
            properties = IOUtils.loadPropertiesFile(getFile(context));
            // If loading yields null, an empty set is used so later calls never dereference a null
            // cache.
            if (properties == null) {
                properties = new Properties();
            }
        }
    }

    private static File getFile(Context context) {
        File dir = BaseUtils.getExternalDebugFolder(context);
        return new File(dir, "nook.properties");
    }
}
