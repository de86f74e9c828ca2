package com.lorvoro.app.oobe.o;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.bn.nook.platform.PlatformIface;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.app.oobe.OobeUtils;
import com.lorvoro.styleutils.NookStyle;

/**
 * Waits while the password restrictions that sign-in and account creation need are fetched, then
 * opens the intro. A failed fetch opens the intro as well; the intro's buttons fetch again.
 */
public class OIntroLoader extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);

        if (OobeApplication.isOobePortraitModeOnly(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.o_wait_generic);
        ((TextView) findViewById(R.id.title)).setText(R.string.oobe_intro_loading);

        if (!OobeApplication.getInstance().startRetrivePasswordRestrictionActivityForResultIfNecessary(this)) {
            startIntro();
        }

        PlatformIface.disableMultiWindow(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1010) {
            startIntro();
        }
    }

    @Override
    public void onBackPressed() {
        //prevent back button
    }

    private void startIntro() {
        OobeUtils.startActivity(this, true, OIntro.class);
    }
}
