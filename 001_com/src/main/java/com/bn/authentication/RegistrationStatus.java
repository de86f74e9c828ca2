package com.bn.authentication;

/**
 * Whether the registration state could be read, and whether the user or device is registered.
 */
public class RegistrationStatus {
    private final boolean mIsOK;
    private final boolean mIsRegistered;

    public RegistrationStatus(boolean isOK, boolean isRegistered) {
        mIsOK = isOK;
        mIsRegistered = isRegistered;
    }

    public boolean isOK() {
        return mIsOK;
    }

    public boolean isRegistered() {
        return mIsRegistered;
    }
}
