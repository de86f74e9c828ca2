package com.bn.nook.util;

import com.bn.nook.cloud.iface.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Crash tracking of the main process: keeps the latest breadcrumbs and the state of user flows
 * (begun, ended or failed) so they can be reported with a crash. Other processes use
 * CrashTrackerManager, which forwards to the crash tracker service.
 */
public final class CrashTracker {
    private static final String TAG = "CrashTracker";
    private static final int MAX_BREADCRUMBS = 100;

    /**
     * Named user flows; a flow that runs once per item takes the item id as a suffix
     */
    public enum USER_FLOW {
        DOWNLOAD_OPERATION,
        DOWNLOAD_OPERATION_START,
        DOWNLOAD_OPERATION_CONTENT,
        DOWNLOAD_OPERATION_CHECK_HEADER,
        PRODUCT_HAS_FORMAT_CODE;

        public String toString(long id) {
            return name() + "_" + id;
        }
    }

    public enum FlowState {
        BEGUN, ENDED, FAILED
    }

    private static final ArrayDeque<String> sBreadcrumbs = new ArrayDeque<>();
    private static final Map<String, FlowState> sUserflows = new HashMap<>();
    private static boolean sInitialized = false;
    private static boolean sCollectionEnabled = true;

    private CrashTracker() {
    }

    public static synchronized void init() {
        sInitialized = true;
        Log.d(TAG, "init");
    }

    public static synchronized boolean isInitialized() {
        return sInitialized;
    }

    /**
     * Turning collection off stops breadcrumbs and flows from being kept
     */
    public static synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        sCollectionEnabled = enabled;
        if (!enabled) {
            sBreadcrumbs.clear();
            sUserflows.clear();
        }
    }

    public static synchronized void leaveBreadcrumb(String breadcrumb) {
        Log.d(TAG, "leaveBreadcrumb: " + breadcrumb);
        if (!sCollectionEnabled) {
            return;
        }
        sBreadcrumbs.addLast(breadcrumb);
        while (sBreadcrumbs.size() > MAX_BREADCRUMBS) {
            sBreadcrumbs.pollFirst();
        }
    }

    public static synchronized List<String> getBreadcrumbs() {
        return new ArrayList<>(sBreadcrumbs);
    }

    public static void beginUserflow(String name) {
        setUserflow(name, FlowState.BEGUN);
    }

    public static void endUserflow(String name) {
        setUserflow(name, FlowState.ENDED);
    }

    public static void failUserflow(String name) {
        setUserflow(name, FlowState.FAILED);
    }

    public static synchronized FlowState getUserflowState(String name) {
        return sUserflows.get(name);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        leaveBreadcrumb(tag + ": " + message);
    }

    private static synchronized void setUserflow(String name, FlowState state) {
        Log.d(TAG, "userflow " + name + ": " + state);
        if (sCollectionEnabled) {
            sUserflows.put(name, state);
        }
    }
}
