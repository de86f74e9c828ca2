package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer attribution SDK's entry point: it sends nothing anywhere. Once
 * tracking has started, each tracked event goes to the platform log with the customer id it was
 * tracked under; before that, events are dropped, as the SDK drops them.
 */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private boolean mDebugLog;
    private boolean mTracking;
    private String mCustomerUserId;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized void setDebugLog(boolean debugLog) {
        mDebugLog = debugLog;
    }

    public synchronized void startTracking(Application application, String devKey) {
        mTracking = true;
        if (mDebugLog) {
            Log.d(TAG, "tracking started for " + application.getPackageName());
        }
    }

    public synchronized void setCustomerUserId(String customerUserId) {
        mCustomerUserId = customerUserId;
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!mTracking) {
            return;
        }
        Log.i(TAG, "event " + eventName + " " + eventValues + " customer " + mCustomerUserId);
    }
}
