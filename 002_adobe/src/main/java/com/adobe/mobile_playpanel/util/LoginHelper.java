package com.adobe.mobile_playpanel.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.adobe.app.LoginType;
import com.adobe.mobile_playpanel.LoginFragment;

/**
 * Shows and dismisses the sign-in dialog.
 */
public final class LoginHelper {
    public static final String LOGIN_FRAGMENT_TAG = "login";

    private LoginHelper() {}

    /**
     * Shows the sign-in dialog for the given service under the tag, or LOGIN_FRAGMENT_TAG when
     * it is null. A dialog already showing under that tag is replaced.
     */
    public static LoginFragment showLoginDialog(FragmentManager fm, String tag, int tabId, boolean isBroadCast,
            LoginType loginType) {
        String fragmentTag = tag != null ? tag : LOGIN_FRAGMENT_TAG;
        FragmentTransaction ft = fm.beginTransaction();
        Fragment previous = fm.findFragmentByTag(fragmentTag);
        if (previous != null) {
            ft.remove(previous);
        }
        LoginFragment login = new LoginFragment();
        login.setTabId(tabId);
        login.setBroadCast(isBroadCast);
        login.setLoginType(loginType);
        login.show(ft, fragmentTag);
        return login;
    }

    public static void dismissLoginFragment(FragmentManager fm) {
        Fragment login = fm.findFragmentByTag(LOGIN_FRAGMENT_TAG);
        if (login instanceof LoginFragment) {
            ((LoginFragment) login).dismissAllowingStateLoss();
        }
    }
}
