package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's session: it sends nothing anywhere. Tagged events and screens
 * are kept in memory while the session is open, and upload hands them to the platform log and
 * clears them; the customer id and custom dimensions are kept with the session.
 */
public class LocalyticsSession {
    private static final String TAG = "LocalyticsSession";

    private final Context mContext;
    private final List<String> mPending = new ArrayList<>();
    private final Map<Integer, String> mDimensions = new HashMap<>();
    private String mCustomerId;
    private boolean mOpen;

    public LocalyticsSession(Context context) {
        mContext = context;
    }

    public synchronized void open() {
        mOpen = true;
    }

    public synchronized void close() {
        mOpen = false;
    }

    public synchronized boolean isOpen() {
        return mOpen;
    }

    public synchronized void setCustomerId(String customerId) {
        mCustomerId = customerId;
    }

    public synchronized String getCustomerId() {
        return mCustomerId;
    }

    public synchronized void setCustomDimension(int dimension, String value) {
        if (value == null) {
            mDimensions.remove(dimension);
        } else {
            mDimensions.put(dimension, value);
        }
    }

    public synchronized String getCustomDimension(int dimension) {
        return mDimensions.get(dimension);
    }

    public void tagEvent(String event) {
        tagEvent(event, null, null, 0);
    }

    public void tagEvent(String event, Map<String, String> attributes) {
        tagEvent(event, attributes, null, 0);
    }

    public void tagEvent(String event, Map<String, String> attributes, List<String> customDimensions) {
        tagEvent(event, attributes, customDimensions, 0);
    }

    /**
     * Events tagged while the session is closed are dropped, as the SDK does
     */
    public synchronized void tagEvent(String event, Map<String, String> attributes, List<String> customDimensions, long customerValueIncrease) {
        if (!mOpen || event == null) {
            return;
        }
        mPending.add("event " + event + (attributes != null ? " " + attributes : "") + (customerValueIncrease != 0 ? " value " + customerValueIncrease : ""));
    }

    public synchronized void tagScreen(String screen) {
        if (mOpen && screen != null) {
            mPending.add("screen " + screen);
        }
    }

    public synchronized List<String> getPendingRecords() {
        return Collections.unmodifiableList(new ArrayList<>(mPending));
    }

    public synchronized void upload() {
        for (String record : mPending) {
            Log.d(TAG, "upload " + (mCustomerId != null ? mCustomerId + " " : "") + record);
        }
        mPending.clear();
    }

    /**
     * The range that value falls in, as "lower-upper" of the steps around it: below the first
     * step gives "less than first", from the last step on gives "last and above"
     */
    public static String createRangedAttribute(int value, int[] steps) {
        if (steps == null || steps.length == 0) {
            return String.valueOf(value);
        }
        if (value < steps[0]) {
            return "less than " + steps[0];
        }
        for (int i = 1; i < steps.length; i++) {
            if (value < steps[i]) {
                return steps[i - 1] + "-" + (steps[i] - 1);
            }
        }
        return steps[steps.length - 1] + " and above";
    }
}
