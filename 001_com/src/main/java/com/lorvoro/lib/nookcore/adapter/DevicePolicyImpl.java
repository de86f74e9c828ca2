/*
 * Provides the device identity. getDeviceId prefers the serial kept by AccountHelper and falls
 * back to the current device's serial, and getDeviceSerial returns that id from index 13 onward.
 */
package com.lorvoro.lib.nookcore.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.AccountHelper;
import com.lorvoro.lib.nookinterfaces.DevicePolicy;

public class DevicePolicyImpl implements DevicePolicy {
    private static final String TAG = DevicePolicyImpl.class.getSimpleName();
    private final Context mContext;

    public DevicePolicyImpl(Context context) {
        mContext = context;
    }

    @Override
    public String getDeviceSerial() {
        String deviceId = getDeviceId();
        // This drops the first 13 characters, and it throws if the id is shorter than 13
        // characters or null.
        return deviceId.substring(13);
    }

    public String getDeviceId() {
        String id = AccountHelper.getSerialNumber(mContext);
        // Falls back to the current device's serial when the kept serial is null or empty.
        if (TextUtils.isEmpty(id)) {
            id = DeviceUtils.getCurrentDevice().getSerialNumber();
        }
        return id;
    }

}
