package com.lorvoro.app;

import java.lang.reflect.Method;

/**
 * Reads the device's system properties (android.os.SystemProperties, which the SDK hides).
 */
public final class SystemPropertyReader {
    private SystemPropertyReader() {
    }

    /**
     * The property's value, or defaultValue when it is not set or cannot be read.
     */
    public static String get(String key, String defaultValue) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
