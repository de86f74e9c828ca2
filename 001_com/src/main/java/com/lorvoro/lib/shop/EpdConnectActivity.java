/*
 * Shows the not-connected screen on e-paper devices. When the window gains focus it shows a
 * checking-connection panel, plays the unhappy-image animation from one to eight seconds, then
 * switches to the get-connected panel with its connect and back buttons. The activity itself is
 * the animation's Drawable.Callback, so frame timing runs on its own Handler and redraws go to the
 * image view. The paused flag, set in onPause and cleared in onResume, stops focus changes from
 * starting the sequence while the activity is in the background.
 */
package com.lorvoro.lib.shop;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.bn.nook.util.WifiSettingsHelper;
import com.lorvoro.lib.epdcommon.view.EpdImageView;

import com.lorvoro.app.lib.R;

import pd.ActivityInitializer;

public class EpdConnectActivity extends ConnectActivity implements Drawable.Callback {
    private Handler handler;
    private boolean paused = false;

    private void onConnectClicked(View view) {
        WifiSettingsHelper.prepareWifiConnection(this, false);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        this.unhappyImage.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInitializer.init(this);
        super.onCreate(savedInstanceState);
        this.handler = new Handler();
        // findViewById only finds this view because super.onCreate has already set the content
        // view; unhappyImage and animation are fields inherited from ConnectActivity.
        this.unhappyImage = (ImageView) findViewById(R.id.unhappy);
        this.animation = (AnimationDrawable) this.unhappyImage.getBackground();
        if (this.unhappyImage instanceof EpdImageView) {
            ((EpdImageView) this.unhappyImage).setWaveform(2);
        }
        this.animation = (AnimationDrawable) this.unhappyImage.getBackground();
        // With this activity as the callback, frame timing goes through handler in
        // scheduleDrawable and redraws go through invalidateDrawable.
        this.animation.setCallback(this);
        final EpdConnectActivity activity = this;
        findViewById(R.id.connect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onConnectClicked(view);
            }
        });
        findViewById(R.id.connect_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackClicked(view);
            }
        });
    }

    @Override
    protected void onPause() {
        this.paused = true;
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
        // Three cases: focused and running starts the sequence below; unfocused and running sends
        // the refresh broadcast; paused does nothing either way.
        if (!hasFocus || this.paused) {
            if (hasFocus || this.paused) {
                return;
            }
            // Ask the status bar to do a full screen refresh when focus is lost
            sendBroadcast(new Intent("com.lorvoro.partner.statusbar.QuickSettings.ACTION_FULL_REFRESH"));
            return;
        }
        // 0 is View.VISIBLE and 8 is View.GONE.
        findViewById(R.id.state_checking_connection).setVisibility(0);
        findViewById(R.id.state_get_connected).setVisibility(8);
        // Timeline after focus: the animation starts at 1 s and stops at 8 s, when the
        // get-connected panel replaces the checking panel. Each focus gain posts a new pair of
        // runnables.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EpdConnectActivity.this.animation.start();
            }
        }, 1000L);
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EpdConnectActivity.this.animation.stop();
                EpdConnectActivity.this.findViewById(R.id.state_checking_connection).setVisibility(8);
                EpdConnectActivity.this.findViewById(R.id.state_get_connected).setVisibility(0);
            }
        }, 8000L);
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (who != null && what != null) {
            this.handler.postAtTime(what, when);
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        // Removes only the given frame runnable, so stopping the animation leaves the delayed
        // start and stop runnables queued.
        if (who != null && what != null) {
            this.handler.removeCallbacks(what);
        }
    }
}
