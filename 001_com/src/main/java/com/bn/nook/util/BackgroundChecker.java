package com.bn.nook.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.view.accessibility.AccessibilityManager;

/**
 * Whether the app is the one the user is looking at, and whether accessibility services
 * (TalkBack) are on
 */
public final class BackgroundChecker {
    private BackgroundChecker() {
    }

    /**
     * True while this process is the foreground one and the activity is not finishing
     */
    public static boolean isActiveForegroundApp(Activity activity) {
        if (activity.isFinishing()) {
            return false;
        }
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * The last activity stopped: noted for crash reports
     */
    public static void onAppBackground() {
        CrashTracker.leaveBreadcrumb("app in background");
    }

    /**
     * Any accessibility service is on
     */
    public static boolean check(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am != null && am.isEnabled();
    }

    /**
     * A screen reader is on: accessibility with touch exploration
     */
    public static boolean isTalkbackEnabled(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }
}
