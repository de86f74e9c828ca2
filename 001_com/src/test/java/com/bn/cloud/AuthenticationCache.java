package com.bn.cloud;

/** Lets tests in other packages reach the request layer's authentication. */
public final class AuthenticationCache {
    private AuthenticationCache() {
    }

    /** Forgets the device's and the user's tokens, as after a fresh start of the process. */
    public static void forget() {
        if (Authentication.instance() != null) {
            Authentication.instance().clearCache();
        }
    }
}
