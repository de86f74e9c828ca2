package com.lorvoro.app;

import android.content.Context;

/**
 * Deferred sign-in: the device is set up without a cloud account (see
 * SystemUtils.isProvisionedDueToDeferredSignIn).
 */
public class DeferredSignin {

    /**
     * A deferred sign-in has no account, so no profile is stored for it: the id is 0, the same
     * "no profile" value that Profile.getCurrentProfileInfo gives.
     */
    public static long getDeferredProfileId(Context context) {
        return 0L;
    }
}
