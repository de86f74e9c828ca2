package com.samsung.android.sdk;

/**
 * Stand-in for the Samsung SDK's exception: the device does not support the requested feature.
 */
public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
