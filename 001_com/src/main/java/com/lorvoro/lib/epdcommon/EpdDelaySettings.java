/*
 * Holds screen refresh delay values, filled in lazily once by initDeviceInfo with fixed numbers,
 * with raised reader values when EpdUtils.isDeviceQuill is true. Each getter calls initDeviceInfo
 * first, so values read through getters are never the initial zeros.
 */
package com.lorvoro.lib.epdcommon;

public class EpdDelaySettings {
    /**
     * Public and 0 until initDeviceInfo runs, so direct reads before any getter see 0.
     */
    public static int mFullRefreshDelay = 0;
    public static boolean sIsInitialized = false;
    public static int mReaderFullRefreshDelay = 0;
    public static int mReaderFastFlipDelay = 0;
    public static int mAlertFullRefreshDelay = 0;
    public static int mSpinnerFullRefreshDelay = 0;
    public static int mCreditCardSpinnerRefreshDelay = 0;
    public static int mWebviewFullRefreshDelay = 0;

    /**
     * Synchronized so concurrent first calls set the values only once; later calls only test the
     * flag.
     */
    public static synchronized void initDeviceInfo() {
        if (!sIsInitialized) {
            sIsInitialized = true;
            mFullRefreshDelay = 800;
            mReaderFullRefreshDelay = 1000;
            mReaderFastFlipDelay = 0;
            mAlertFullRefreshDelay = 500;
            mSpinnerFullRefreshDelay = 1200;
            mCreditCardSpinnerRefreshDelay = 400;
            mWebviewFullRefreshDelay = 1000;
            // Example: on that device getReaderFullRefreshDelay returns 1200 instead of 1000 and
            // getReaderFastFlipDelay 270 instead of 0.
            if (EpdUtils.isDeviceQuill()) {
                mReaderFullRefreshDelay = 1200;
                mReaderFastFlipDelay = 270;
            }
        }
    }

    public static int getFullRefreshDelay() {
        initDeviceInfo();
        return mFullRefreshDelay;
    }

    public static int getReaderFullRefreshDelay() {
        initDeviceInfo();
        return mReaderFullRefreshDelay;
    }

    public static int getReaderFastFlipDelay() {
        initDeviceInfo();
        return mReaderFastFlipDelay;
    }

    public static int getSpinnerFullRefreshDelay() {
        initDeviceInfo();
        return mSpinnerFullRefreshDelay;
    }

    public static int getCreditCardSpinnerRefreshDelay() {
        initDeviceInfo();
        return mCreditCardSpinnerRefreshDelay;
    }

    public static int getAlertFullRefreshDelay() {
        initDeviceInfo();
        return mAlertFullRefreshDelay;
    }

    public static int getWebviewFullRefreshDelay() {
        initDeviceInfo();
        return mWebviewFullRefreshDelay;
    }
}
