package com.lorvoro.app.oobe.o;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.bn.nook.platform.PlatformIface;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.styleutils.NookStyle;

/**
 * The first screen of OOBE outside appliance mode: a welcome that starts the intro.
 */
public class OFirst extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);

        if (OobeApplication.isOobePortraitModeOnly(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.o_first);
        findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OobeApplication.getInstance().startIntro(OFirst.this);
            }
        });

        PlatformIface.disableMultiWindow(this);
    }

    @Override
    public void onBackPressed() {
        // Leaving the first screen leaves setup, with the root below it.
        finishAffinity();
    }
}
