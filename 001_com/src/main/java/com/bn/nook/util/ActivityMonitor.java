package com.bn.nook.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity that last attached, for the crash reports of the screen in front.
 */
public final class ActivityMonitor {
    private static WeakReference<Activity> current = new WeakReference<>(null);

    private ActivityMonitor() {
    }

    public static void attach(Activity activity) {
        current = new WeakReference<>(activity);
        CrashTracker.leaveBreadcrumb("attach " + activity.getClass().getSimpleName());
    }

    public static Activity getCurrent() {
        return current.get();
    }
}
