package com.lorvoro.lib.shop.common;

import android.app.Application;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;

/**
 * The shop's sub-app. Its services are declared in the manifest, so it only follows the application's lifetime.
 */
public class ShopApplication implements NookApplication.SubApp {
    private static final String TAG = "ShopApplication";

    @Override
    public void onCreate(Application app) {
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }
}
