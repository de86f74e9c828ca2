/*
 * Reads facts about the current Android user through reflection and reads two configuration
 * values. The user id comes from the static UserHandle.myUserId, and getUserInfoObject passes it
 * to UserManager.getUserInfo so that isCurrentUserPrimary and isCurrentUserRestricted can call
 * isPrimary or isRestricted on the returned UserInfo. Reflection failures are passed on to the
 * caller, except in isCurrentUser0, which catches them. isUAInProduction reads a bundled
 * properties asset, and isShopUsingProductionURL checks the "shopurl" property.
 */
package com.bn.nook.util;

import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;

import com.lorvoro.app.NookProperties;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

public class UsersHelper {

    /**
     * The result is true unless the id is read and is nonzero. If the reflective lookup throws,
     * the exception is caught and the method still returns true, as if the user were user 0.
     */
    public static boolean isCurrentUser0(Context context) {
        boolean rval = true;
        try {
            int id = getCurrentUserId(context);
            if (id != 0) {
                rval = false;
            }
        } catch (Exception e) {
        }
        return rval;
    }

    /**
     * Fetches the current user's UserInfo through getUserInfoObject, then calls its isPrimary by
     * reflection. Any lookup or invocation failure is thrown to the caller.
     */
    public static boolean isCurrentUserPrimary(Context context) throws Exception {
        Object userInfo = getUserInfoObject(context);
        Class<?> userInfoClass = Class.forName("android.content.pm.UserInfo");
        Method isPrimaryMethod = userInfoClass.getDeclaredMethod("isPrimary",null);
        Boolean isPrimary = (Boolean) isPrimaryMethod.invoke(userInfo,null);
        return isPrimary;
    }

    public static boolean isCurrentUserRestricted(Context context) throws Exception {
        Object userInfo = getUserInfoObject(context);
        Class<?> userInfoClass = Class.forName("android.content.pm.UserInfo");
        Method isRestrictedMethod = userInfoClass.getDeclaredMethod("isRestricted",null);
        Boolean isRestricted = (Boolean) isRestrictedMethod.invoke(userInfo,null);
        return isRestricted;
    }

    /**
     * The receiver passed to invoke is null because myUserId is a static method.
     */
    public static int getCurrentUserId(Context context) throws Exception {
        Method myUserId = UserHandle.class.getDeclaredMethod("myUserId",null);
        Integer c = (Integer) myUserId.invoke(null,null);
        return c.intValue();
    }

    public static boolean supportsMultipleUsers(Context context) throws Exception {
        Method method = UserManager.class.getDeclaredMethod("supportsMultipleUsers");
        Boolean r = (Boolean) method.invoke(null);
        return r;
    }

    /**
     * The current user id must be read first because getUserInfo takes that id as its argument.
     * The instance method is then invoked on the USER_SERVICE manager.
     */
    private static Object getUserInfoObject(Context context) throws Exception {
        UserManager um = getUserManager(context);
        int c = getCurrentUserId(context);
        Method getUserInfoMethod = UserManager.class.getDeclaredMethod("getUserInfo", int.class);
        Object userInfo = getUserInfoMethod.invoke(um, c);
        return userInfo;
    }

    private static UserManager getUserManager(Context context) {
        return (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case. A missing "inProduction" key,
     * any other value, or an IOException such as a missing asset all give false. The stream is
     * closed by try-with-resources.
     */
    public static boolean isUAInProduction(Context c) {
        boolean rval = false;
        try {
            try (InputStream f = c.getResources().getAssets().open("airshipconfig.properties")) {
                Properties props = new Properties();
                props.load(f);
                rval = Boolean.valueOf(props.getProperty("inProduction"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rval;
    }

    /**
     * Defaults to true. Only a non-empty "shopurl" value that contains "staging" returns false,
     * and that match is case-sensitive. A null or empty value keeps true.
     */
    public static boolean isShopUsingProductionURL(Context c) {
        boolean rval = true;
        String shopUrl = NookProperties.getPropertyOrNull(c, "shopurl");
        if (!TextUtils.isEmpty(shopUrl)) {
            if (shopUrl.contains("staging")) {
                rval = false;
            }
        }
        return rval;
    }
}
