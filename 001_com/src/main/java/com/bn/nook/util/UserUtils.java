package com.bn.nook.util;

import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import java.lang.reflect.InvocationTargetException;

/**
 * The Android user that the app runs as. The user id and the kind of user come from the
 * platform's hidden user calls, made by reflection; their exceptions go to the caller.
 */
public final class UserUtils {
    /** The platform gives each user a range of this many uids. */
    private static final int PER_USER_RANGE = 100000;

    private UserUtils() {
    }

    public static boolean isCurrentUser0(Context context) {
        return Process.myUid() / PER_USER_RANGE == 0;
    }

    public static boolean isCurrentUserPrimary(Context context) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return callUserManager(context, "isPrimaryUser");
    }

    public static boolean isCurrentUserRestricted(Context context) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return callUserManager(context, "isRestrictedProfile");
    }

    public static int getCurrentUserId(Context context) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        return (Integer) UserHandle.class.getMethod("myUserId").invoke(null);
    }

    public static boolean supportsMultipleUsers(Context context) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        return (Boolean) UserManager.class.getMethod("supportsMultipleUsers").invoke(null);
    }

    private static boolean callUserManager(Context context, String method) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object userManager = context.getSystemService(Context.USER_SERVICE);
        return (Boolean) Class.forName("android.os.UserManager").getMethod(method).invoke(userManager);
    }
}
