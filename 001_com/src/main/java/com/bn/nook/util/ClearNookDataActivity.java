package com.bn.nook.util;

import android.app.Activity;
import android.os.Bundle;

import com.bn.nook.app.NookApplication;

/**
 * Wipes the app's local data, as a sign-out with bad tokens or a broken database asks, and starts
 * first-run setup and sign-in again.
 */
public class ClearNookDataActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NookApplication.clearApplicationData();
        AppSettingsUtils.restartToOobe(this, this, false, false);
    }
}
