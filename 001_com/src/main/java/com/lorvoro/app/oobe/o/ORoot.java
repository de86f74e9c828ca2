package com.lorvoro.app.oobe.o;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.styleutils.NookStyle;

/**
 * The bottom of the OOBE task. A fresh start hands over to OobeApplication, which opens the first
 * screen above this one. OobeApplication brings this activity back to the top with
 * NEW_INTENT_SIGNAL when the run is completed or skipped, and the app then goes on to the library.
 * The profile step returns here with the PROFILES_SUCCESSOR action, which provisions the device.
 */
public class ORoot extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);

        if (OobeApplication.isOobePortraitModeOnly(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        PlatformIface.disableMultiWindow(this);

        // A restored instance keeps the screens above it; only a new launch starts a run, without
        // the answers of an earlier run in this process.
        if (savedInstanceState == null && !handleSignal(getIntent())) {
            OobeApplication.getInstance().reset();
            OobeApplication.getInstance().startMeUp(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleSignal(intent);
    }

    /**
     * Returns false when the intent carries no signal, that is for a plain launch.
     */
    private boolean handleSignal(Intent intent) {
        if ("com.lorvoro.app.oobe.PROFILES_SUCCESSOR".equals(intent.getAction())) {
            OobeApplication.getInstance().doProvision(this);
            return true;
        }
        String signal = intent.getStringExtra("NEW_INTENT_SIGNAL");
        if (signal == null) {
            return false;
        }
        Log.d("Oobe", "ORoot: " + signal);
        if ("OOBE_COMPLETED".equals(signal)) {
            CommonLaunchUtils.launchHome(this, true);
        } else {
            // A skipped run has no account; the library opens to explore the app.
            CommonLaunchUtils.openLibraryDefault(this);
        }
        finish();
        return true;
    }
}
