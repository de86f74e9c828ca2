/*
 * Reports whether touch exploration is active and, on API 19 and later, registers one shared
 * listener that logs each state change and passes it to the usage dimension setter.
 * isAccessibilityOn caches the AccessibilityManager in a static field so
 * removeTouchExplorationListener can later detach the listener. Calling remove before any
 * isAccessibilityOn call does nothing.
 */
package com.bn.nook.util;

import android.content.Context;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.usage.LocalyticsUtils;

public class AccessibilityUtils {

    private static String TAG = "AccessibilityUtils";
    private static AccessibilityManager systemService;
    private static Object sTouchExplorationStateChangeListener;

    public static boolean isAccessibilityOn(Context context) {
        systemService = (AccessibilityManager) context.getSystemService("accessibility");
        // Both the service and touch exploration must be enabled, so accessibility turned on
        // without touch exploration yields false.
        boolean enable = systemService.isEnabled() && systemService.isTouchExplorationEnabled();

        if (Build.VERSION.SDK_INT >= 19) {
            // The listener object is created once and reused, so the remove call detaches the same
            // instance that was added.
            if (sTouchExplorationStateChangeListener == null) {
                sTouchExplorationStateChangeListener = new AccessibilityManager.TouchExplorationStateChangeListener() {

                    @Override
                    public void onTouchExplorationStateChanged(boolean enabled) {
                        Log.d(TAG,
                                "onTouchExplorationStateChanged : " + enabled);
                        LocalyticsUtils.setCustomDimensionAccessibilityEnabled(enabled);
                    }
                };
            }
            systemService
                    .addTouchExplorationStateChangeListener((AccessibilityManager.TouchExplorationStateChangeListener) sTouchExplorationStateChangeListener);
        }
        Log.d(TAG, "isAccessibilityOn enable: " + enable);
        return enable;
    }

    public static void removeTouchExplorationListener() {
        if (systemService != null) {
            Log.d(TAG, "removeTouchExplorationListener");
            systemService
                    .removeTouchExplorationStateChangeListener((AccessibilityManager.TouchExplorationStateChangeListener) sTouchExplorationStateChangeListener);
            // Clearing the cached manager makes a second remove call a no-op until
            // isAccessibilityOn runs again.
            systemService = null;
        }
    }

}
