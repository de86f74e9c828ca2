package com.lorvoro.app;

import android.app.Application;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;

/**
 * The audiobooks' sub-app, created when the audiobook feature (65) is on. The player and download configuration are set by NookApplication, so it only follows the application's lifetime.
 */
public class AudiobooksApplication implements NookApplication.SubApp {
    private static final String TAG = "AudiobooksApplication";

    @Override
    public void onCreate(Application app) {
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }
}
