package com.bn.authentication;

/**
 * The registered device's auth token and id. Not OK when they could not be read.
 */
public class DeviceData {
    private final boolean mIsOK;
    private final String mToken;
    private final String mDeviceId;

    public DeviceData(boolean isOK) {
        this(isOK, null, null);
    }

    public DeviceData(boolean isOK, String token, String deviceId) {
        mIsOK = isOK;
        mToken = token;
        mDeviceId = deviceId;
    }

    public boolean isOK() {
        return mIsOK;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeviceID() {
        return mDeviceId;
    }
}
