/*
 * Dialog content that binds a seek bar to the screen brightness through BrightnessHelper. The
 * constructor inflates the layout and loads the current brightness into the bar. It also registers
 * a receiver for GLOW_LIGHT_CHANGED, whose handler reloads the bar when the brightness changes
 * elsewhere. Every progress change, from the user or from code, writes the brightness back and may
 * switch front_light_mode. close() must be called to unregister the receiver.
 */
package com.lorvoro.lib.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.lib.epdcommon.EpdUtils;

import display.BrightnessHelper;

import com.lorvoro.app.lib.R;

public class EpdGlowLightView extends LinearLayout implements SeekBar.OnSeekBarChangeListener{
	private final String TAG = "EpdGlowLightView";
    private SeekBar mBrightnessSeekBar;
    /**
     * Last progress handled by onProgressChanged, starting at 0; fixFrontLightStatus compares new
     * values against it.
     */
    private int mProgress;

    private final int MSG_UPDATE_GLOW_LIGHT_SEEK_BAR = 0;
    private final int FRONT_LIGHT_OFF = 0;
    private final int FRONT_LIGHT_ON = 1;

    public EpdGlowLightView(Context context) {
        this(context, null);
    }

    public EpdGlowLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.glowlight_dialog_view, this, true);
        setGravity(Gravity.CENTER);
        mBrightnessSeekBar = (SeekBar) findViewById(R.id.settings_brightness_seekbar);

        // Without percent brightness, the bar keeps the maximum set by the layout.
        if (EpdUtils.isPercentBrightness())
            mBrightnessSeekBar.setMax(100); // 0~100

        mBrightnessSeekBar.setOnSeekBarChangeListener(this);
        // If reading fails the bar starts at 0.
        float b = 0f;
        try {
            b = BrightnessHelper.getBrightness(getContext());
        } catch (Exception e) {
            Log.e(TAG, "getBrightness error:" + e);
        }
        // Drops any fractional part before the value is used as progress.
        b = (int) b;
        // The listener is already set, so a nonzero starting value goes through onProgressChanged
        // and is written back.
        mBrightnessSeekBar.setProgress((int) b);

        IntentFilter filter = new IntentFilter("com.lorvoro.intent.action.GLOW_LIGHT_CHANGED");
        getContext().registerReceiver(mGlowLightReceiver, filter);
    }

    /**
     * The receiver only posts a message; this handler rereads the brightness and moves the bar on
     * the handler's looper.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_GLOW_LIGHT_SEEK_BAR) {
                try {
                    mBrightnessSeekBar.setProgress(BrightnessHelper.getBrightness(getContext()));
                } catch (Exception e) {
                    Log.e(TAG, "update brightness seek bar error:" + e);
                }
            }
        }
    };

    private BroadcastReceiver mGlowLightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_GLOW_LIGHT_SEEK_BAR));
        }
    };

    /**
     * Writes the setting only when progress crosses zero: 0 to 5 turns the light ON, 5 to 8 writes
     * nothing, 8 to 0 turns it OFF.
     */
    private void fixFrontLightStatus(int progress) {
        if (EpdUtils.hasFrontLightMode())
        if (mProgress == 0 && progress > 0) {
            Settings.System.putInt(getContext().getContentResolver(), "front_light_mode", FRONT_LIGHT_ON);
        } else if (mProgress > 0 && progress <= 0) {
            Settings.System.putInt(getContext().getContentResolver(), "front_light_mode", FRONT_LIGHT_OFF);
        }
    }

    public void close() {
        // Exceptions are swallowed, so a second close, after the receiver is already unregistered,
        // has no visible effect.
        try {getContext().unregisterReceiver(mGlowLightReceiver);} catch (Exception e){}
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Must run before mProgress is updated, because it compares the old value with the new
        // one.
        fixFrontLightStatus(progress);
        mProgress = progress;
        BrightnessHelper.setBrightness(getContext(), mProgress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
