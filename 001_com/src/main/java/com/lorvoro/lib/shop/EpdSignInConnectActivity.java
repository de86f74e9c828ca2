/*
 * Shows the sign-in version of the not-connected screen with its own help text, and the connect
 * button sends the user to the Wi-Fi settings screen. When that screen returns, the activity
 * finishes if connectionStatus reports no connection and otherwise stays open. Back sets result
 * code 100 and closes without a transition. As in EpdConnectActivity, the activity is the image
 * animation's Drawable.Callback and drives its frames on its own Handler, and a paused flag gates
 * focus handling.
 */
package com.lorvoro.lib.shop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bn.nook.util.AutoRotateMonitor;
import com.bn.nook.util.WifiSettingsHelper;
import com.lorvoro.lib.epdcommon.view.EpdImageView;

import com.lorvoro.app.lib.R;

import pd.ActivityInitializer;

import z0.WifiIntents;

public class EpdSignInConnectActivity extends Activity implements Drawable.Callback {
    private AnimationDrawable animation;
    private AutoRotateMonitor connectionStatus;
    private Handler handler;
    private boolean paused = false;
    private ImageView unhappyImage;

    private void finishWithoutAnimation() {
        finish();
        overridePendingTransition(0, 0);
    }

    private void launchWifiSettings(View view) {
        WifiSettingsHelper.prepareWifiConnection(this, false);
        // Sets wifi_auto_finish_on_connect to false. Request code 1 ties the returning result to
        // onActivityResult.
        Intent intentToLaunchWifiConfigScreen = new Intent(WifiIntents.WIFI_SETTINGS_ACTION);
        intentToLaunchWifiConfigScreen.putExtra("wifi_auto_finish_on_connect", false);
        startActivityForResult(intentToLaunchWifiConfigScreen, 1);
    }

    private void bindBackButton() {
        View connectBackBtn = findViewById(R.id.connect_back_btn);
        // The layout may lack a back button, so a missing view is skipped instead of throwing.
        if (connectBackBtn != null) {
            connectBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EpdSignInConnectActivity.this.onBackPressed();
                }
            });
        }
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        this.unhappyImage.invalidate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored; only the current connection state decides. Example: the
        // user leaves settings while still offline, so this screen closes as well; if the device
        // is online, the screen stays.
        if (requestCode == 1 && !this.connectionStatus.isConnected()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Callers receive 100 for a back exit. overridePendingTransition(0, 0) has to follow
        // finish() to suppress the exit animation.
        setResult(100);
        finishWithoutAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityInitializer.init(this);
        setContentView(R.layout.storedisconnected);
        this.handler = new Handler();
        // Replaces the shared layout's help text with the sign-in wording.
        TextView titleText = (TextView) findViewById(R.id.not_connected_text_help_id);
        titleText.setText(getString(R.string.sign_in_not_connected_text_help));
        this.unhappyImage = (ImageView) findViewById(R.id.unhappy);
        this.animation = (AnimationDrawable) this.unhappyImage.getBackground();
        if (this.unhappyImage instanceof EpdImageView) {
            ((EpdImageView) this.unhappyImage).setWaveform(2);
        }
        // Frames then run through scheduleDrawable on handler, and redraws go through
        // invalidateDrawable.
        this.animation.setCallback(this);
        Button connectButton = (Button) findViewById(R.id.connect_button);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                EpdSignInConnectActivity.this.launchWifiSettings(view);
            }
        });
        // onActivityResult reads this monitor. It exists before any click can launch settings,
        // because clicks are only handled after onCreate returns.
        this.connectionStatus = new AutoRotateMonitor(this);
        bindBackButton();
    }

    @Override
    protected void onPause() {
        this.paused = true;
        // Stops the animation so no more frames are posted to handler while the activity is in the
        // background.
        this.animation.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.paused = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // There is no timed checking phase here: on focus while running, the get-connected panel
        // shows at once (8 is View.GONE, 0 is View.VISIBLE).
        if (hasFocus && !this.paused) {
            findViewById(R.id.state_checking_connection).setVisibility(8);
            findViewById(R.id.state_get_connected).setVisibility(0);
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (who != null && what != null) {
            // when is in uptimeMillis, the clock Handler.postAtTime expects; unscheduleDrawable
            // removes the same runnable when the animation stops.
            this.handler.postAtTime(what, when);
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        if (who != null && what != null) {
            this.handler.removeCallbacks(what);
        }
    }
}
