// Stand-in for the analytics SDK's tracking calls: counts each tracked state on this device and
// logs it when debug logging is on. Nothing is sent anywhere.
package com.adobe.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public final class Analytics {
    private static final String TAG = "Analytics";
    private static final String PREFERENCES = "analytics_states";

    private Analytics() {}

    public static void trackState(String state, Map<String, Object> contextData) {
        if (Config.isDebugLogging()) {
            Log.d(TAG, state + (contextData != null ? " " + contextData : ""));
        }
        Context context = Config.getContext();
        if (context != null && state != null) {
            SharedPreferences counts = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            counts.edit().putInt(state, counts.getInt(state, 0) + 1).apply();
        }
    }
}
