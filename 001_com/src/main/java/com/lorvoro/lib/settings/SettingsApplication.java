package com.lorvoro.lib.settings;

import android.app.Application;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;

/**
 * The settings' sub-app. Settings screens read their preferences when they open, so it only follows the application's lifetime.
 */
public class SettingsApplication implements NookApplication.SubApp {
    private static final String TAG = "SettingsApplication";

    @Override
    public void onCreate(Application app) {
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }
}
