package com.bn.nook.util;

import android.content.Context;
import android.os.Process;

/**
 * The Android user that the app runs as; on a device shared by several users the device ids of
 * the other users carry their number.
 */
public final class UsersHelper {
    /** The range of app ids that each user has (UserHandle.PER_USER_RANGE). */
    private static final int PER_USER_RANGE = 100000;

    private UsersHelper() {
    }

    public static int getCurrentUserId(Context context) {
        return Process.myUid() / PER_USER_RANGE;
    }

    /** True for the device's first user, its owner. */
    public static boolean isCurrentUser0(Context context) {
        return getCurrentUserId(context) == 0;
    }
}
