/*
 * A dialog with a brightness seek bar and a "use default" checkbox that stores the user's choice
 * in default SharedPreferences under two keys: an int brightness on a 0–255 scale and a boolean
 * use-system-setting flag. The static setWindowBrightnessBasedOnUserPreferences applies the stored
 * choice to any window, so other screens can follow the dialog's setting. The constructor seeds
 * the boolean once, onStart syncs the checkbox and seek bar from storage, dragging the bar
 * unchecks the box and saves each value, and checking the box restores system brightness and
 * dismisses the dialog. Brightness is applied through the window's screenBrightness attribute,
 * never through system settings.
 */
package com.lorvoro.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.lorvoro.app.lib.R;

public class BrightnessDialog extends Dialog implements
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Lowest brightness the seek bar can save: 50 on models whose name contains that string, 1 on
     * all others.
     */
    private static final int MIN_BRIGHTNESS = Build.MODEL.contains("NABI2") ? 50 : 1;

    /*
     * These helpers are static so that more than one activity could use them.
     */
    public static void setWindowBrightnessBasedOnUserPreferences(Window window,
            Context context) {
        // When the flag is false but no brightness was ever saved, the stored -2 sentinel leaves
        // the window unchanged.
        boolean useSystemSetting = getUseSystemSettingPreferenceValue(context);
        if (useSystemSetting) {
            setBrightnessOfWindowToSystemDefault(window);
        } else {
            int brightNessIn255Scale = PreferenceManager.getDefaultSharedPreferences(
                    context).getInt(
                            "readingScreenBrightness",
                            BrightnessDialog.CONSTANT_GOVERNED_USE_SYSTEM_SETTING);
            if (brightNessIn255Scale != BrightnessDialog.CONSTANT_GOVERNED_USE_SYSTEM_SETTING) {
                BrightnessDialog.setBrightnessOfWindowInt(window,
                        brightNessIn255Scale);
            }
        }

    }

    private SeekBar brightnessSeekBar;
    private CheckBox useSystemSettingCheckBox;

    public BrightnessDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With dimming cleared, the screen behind stays visible at full strength while brightness
        // is adjusted.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.brightness_dialog_view);
        brightnessSeekBar = (SeekBar) findViewById(R.id.settings_brightness_seekbar);
        brightnessSeekBar.setOnSeekBarChangeListener(this);

        useSystemSettingCheckBox = (CheckBox) findViewById(R.id.use_default);
        useSystemSettingCheckBox
                .setOnCheckedChangeListener(BrightnessDialog.this);
        // Seeds the flag only on first use: an existing saved brightness means false, none means
        // true; afterwards the key exists and this block is skipped.
        if (!doesUseSystemSettingPreferenceExist(getContext())) {
            if (doesUserBrightnessPreferenceExist(getContext())) {
                setUseSystemSettingPreferenceValue(getContext(), false);
            } else {
                setUseSystemSettingPreferenceValue(getContext(), true);
            }
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton compoundButton,
            final boolean newValue) {
        // Only user changes reach here, because programmatic updates detach this listener first.
        onUseSystemSettingCheckBoxChanged(newValue);
    }

    /**
     * The flag is written once, when the drag ends; the checkbox itself was already unchecked when
     * the drag began.
     */
    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // The user has used the seek bar. Now we should
        // make the check box not checked.
        setUseSystemSettingPreferenceValue(getContext(), false);
    }

    /**
     * The listener is detached while unchecking, so onUseSystemSettingCheckBoxChanged does not run
     * and reset the brightness mid-drag.
     */
    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        // Started using it, uncheck the checkbox.
        setCheckBoxWithoutTriggeringOnCheckedChangeListener(false);
    }

    /** Stored brightness value meaning no user brightness has been saved. */
    private static final int CONSTANT_GOVERNED_USE_SYSTEM_SETTING = -2;

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress,
            final boolean fromUser) {
        // The programmatic setProgress in reactToCheckBoxChange reports fromUser false, so it
        // never writes the preference.
        if (fromUser) {
            onSeekBarChanged(progress);
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(
            final AccessibilityEvent accessEvent) {
        /*
         * This prevents the text from being dispatched to the accessibility
         * service.
         */
        accessEvent.getText().clear();
        return true;
    }

    @Override
    protected void onStart() {
        // Syncs the checkbox silently, then passes init=true so the seek bar is positioned and the
        // dialog is not dismissed on opening.
        boolean useSystemSettingPreferenceValue = getUseSystemSettingPreferenceValue(getContext());
        setCheckBoxWithoutTriggeringOnCheckedChangeListener(useSystemSettingPreferenceValue);
        reactToCheckBoxChange(useSystemSettingPreferenceValue, true);
    }

    private void onSeekBarChanged(int progress) {
        // Clamps low values: progress 0 becomes 1, or 50 on the matching model, where progress 30
        // also becomes 50.
        if (progress <= MIN_BRIGHTNESS) {
            progress = MIN_BRIGHTNESS;
        }
        setBrightnessOfThisDialog(progress);
        // Every user move is saved immediately, not only when the dialog closes.
        setUserBrightnessPreferenceValue(getContext(), progress);
    }

    private void setCheckBoxWithoutTriggeringOnCheckedChangeListener(
            final boolean useSystemSettingPreferenceValue) {
        // Detach, set, reattach: setChecked would otherwise fire onCheckedChanged and persist the
        // value again.
        useSystemSettingCheckBox.setOnCheckedChangeListener(null);
        useSystemSettingCheckBox.setChecked(useSystemSettingPreferenceValue);
        useSystemSettingCheckBox.setOnCheckedChangeListener(this);
    }

    private void onUseSystemSettingCheckBoxChanged(
            final boolean nowUseSystemSetting) {
        setUseSystemSettingPreferenceValue(getContext(), nowUseSystemSetting);
        reactToCheckBoxChange(nowUseSystemSetting, false);
    }

    private void reactToCheckBoxChange(boolean nowUseSystemSetting, boolean init) {
        int userBrightnessPreferenceValue = getUserBrightnessPreferenceValue(getContext());
        // The seek bar is moved only when the dialog opens; a checkbox toggle leaves its position
        // as it is.
        if (init) {
            brightnessSeekBar.setProgress(userBrightnessPreferenceValue);
        }
        if (nowUseSystemSetting) {
            setBrightnessOfThisDialogToSystemDefault();
            // Checking the box dismisses the dialog only on a user action, never during onStart.
            if(!init)
                dismiss();
        } else {
            setBrightnessOfThisDialog(userBrightnessPreferenceValue);
        }
    }

    private void setBrightnessOfThisDialog(int brightnessIn255Scale) {
        setBrightnessOfWindowInt(getWindow(), brightnessIn255Scale);
    }

    private void setBrightnessOfThisDialogToSystemDefault() {
        setBrightnessOfWindowToSystemDefault(getWindow());
    }

    private static boolean doesUserBrightnessPreferenceExist(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(
                "readingScreenBrightness");
    }

    private static void setUserBrightnessPreferenceValue(
            final Context context, final int value) {
        // commit() writes synchronously, so the value is stored before the next read.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(
                "readingScreenBrightness", value)
                .commit();
    }

    /**
     * Returns the -2 sentinel when nothing has been saved.
     */
    private static int getUserBrightnessPreferenceValue(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "readingScreenBrightness",
                CONSTANT_GOVERNED_USE_SYSTEM_SETTING);
    }

    private static boolean doesUseSystemSettingPreferenceExist(
            final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(
                "readingScreenBrightnessUseSystemSetting");
    }

    private static void setUseSystemSettingPreferenceValue(
            final Context context, final boolean newValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("readingScreenBrightnessUseSystemSetting",
                        newValue).commit();
    }

    private static boolean getUseSystemSettingPreferenceValue(
            final Context context) {
        // A missing key reads as false.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(
                        "readingScreenBrightnessUseSystemSetting",
                        false);
    }

    private static void setBrightnessOfWindowInt(Window window,
            int brightnessIn255Scale) {
        // Maps the 0-255 value onto the 0-1 window brightness scale.
        float brightnessIn0To1Scale = 100.0f / 255.0f * brightnessIn255Scale / 100.0f;
        setBrightnessOfWindowFloat(window, brightnessIn0To1Scale);
    }

    private static void setBrightnessOfWindowFloat(Window window,
            float brightnessIn0To1Scale) {
        WindowManager.LayoutParams lp = window.getAttributes();
        // A per-window screenBrightness overrides the system brightness only while this window is
        // shown.
        lp.screenBrightness = brightnessIn0To1Scale;
        window.setAttributes(lp);
    }

    private static void setBrightnessOfWindowToSystemDefault(Window window) {
        // -1 equals WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, which hands control back
        // to the system brightness.
        setBrightnessOfWindowFloat(window, -1.0f);
    }
}
