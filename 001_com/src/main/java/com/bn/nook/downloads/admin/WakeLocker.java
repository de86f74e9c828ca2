/*
 * Holds at most one partial wake lock for the whole process, keeping the CPU running while
 * allowing the screen to turn off.
 */
package com.bn.nook.downloads.admin;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {
    private static PowerManager pm;
    private static PowerManager.WakeLock wakeLock;

    public static PowerManager getPowerManager(Context ctx) {
        // Cached from the first context passed in; later contexts are not used.
        if (pm == null) {
            pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        }

        return pm;
    }

    public static void acquire(Context ctx) {
        // Releasing the old lock first keeps repeated acquire calls from stacking locks.
        if (wakeLock != null) {
            wakeLock.release();
        }

        wakeLock = getPowerManager(ctx).newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "DownloadAdmin");
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null) {
            wakeLock.release();
        }

        wakeLock = null;
    }
}
