package com.bn.nook.cloud;

import android.app.Application;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;

/**
 * The cloud layer's sub-app. Its receivers and services are declared in the manifest and its start-up calls are made by NookApplication, so it only follows the application's lifetime.
 */
public class CloudApplication implements NookApplication.SubApp {
    private static final String TAG = "CloudApplication";

    @Override
    public void onCreate(Application app) {
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }
}
