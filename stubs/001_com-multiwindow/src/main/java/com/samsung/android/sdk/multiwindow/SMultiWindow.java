package com.samsung.android.sdk.multiwindow;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the Samsung multi-window SDK's entry point. Multi-window runs only on the vendor's
 * own devices, which this is not, so initialization always reports the feature as unsupported.
 */
public class SMultiWindow {

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("Samsung multi-window is not available on this device");
    }
}
