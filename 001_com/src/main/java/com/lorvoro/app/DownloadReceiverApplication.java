package com.lorvoro.app;

import android.app.Application;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;

/**
 * The download receivers' sub-app. The download broadcasts are taken by receivers declared in the manifest and by PurchaseDownloadInstallManager, so it only follows the application's lifetime.
 */
public class DownloadReceiverApplication implements NookApplication.SubApp {
    private static final String TAG = "DownloadReceiverApplication";

    @Override
    public void onCreate(Application app) {
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }
}
