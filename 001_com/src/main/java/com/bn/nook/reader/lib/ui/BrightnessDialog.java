/*
 * Brightness popup for the reading screen, with an optional row of theme icons. Its state lives in
 * two default SharedPreferences keys: a user brightness on the 0..255 slider scale, and a flag for
 * following the system brightness that appliance mode forces to true. The slider and checkbox
 * callbacks write those keys and apply the value to this dialog's own window. The static
 * setWindowBrightnessBasedOnUserPreferences applies the stored choice to any other window.
 * Checking the system-setting box from the UI rebuilds the dialog through resetDialog, which
 * copies listeners, theme and title to a fresh instance before the old one dismisses itself.
 */
package com.bn.nook.reader.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.LocalyticsUtils;

public class BrightnessDialog extends AddOnDialogBase implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = BrightnessDialog.class.getSimpleName();
    
    /**
     * Floor applied to slider input in onSeekBarChanged: 50 when the model string contains the
     * checked marker, otherwise 1, so a drag to 0 never sets a zero window brightness.
     */
    private static final int MIN_BRIGHTNESS = Build.MODEL.contains("NABI2") ? 50 : 1;

    private SeekBar brightnessSeekBar;
    private CheckBox useSystemSettingCheckBox;
    private DialogInterface.OnCancelListener mOnCancelListener;
    private OnAdjustBrightnessListener mOnAdjustBrightnessListener;
    private ImageView[] mThemesArray;
    /**
     * -1 means no theme row was set up; resetDialog copies theme and title only when they differ
     * from -1.
     */
    private int mTheme = -1;
    private int mTitleResId = -1;
    /**
     * The replacement created by resetDialog. dismiss() reports it to the brightness listener in
     * place of this instance, and falls back to this when no reset happened.
     */
    private BrightnessDialog mDialog = null;
    private Activity mActivity;
    
    private OnThemeChangeListener mThemeListener = null;

    public BrightnessDialog(Context context) {
        super(context);
        // Unlike the base class, this cast assumes the context is an Activity; resetDialog needs
        // it to build the replacement.
        mActivity = (Activity)context;
        setContentView(R.layout.brightness_dialog_view);
        brightnessSeekBar = (SeekBar) findViewById(R.id.settings_brightness_seekbar);
        brightnessSeekBar.setOnSeekBarChangeListener(BrightnessDialog.this);
        useSystemSettingCheckBox = (CheckBox) findViewById(R.id.use_default);
        useSystemSettingCheckBox.setOnCheckedChangeListener(this);
        // set the "use_system_setting" default pref based on whether a user brightness pref already exists
        if(!doesUseSystemSettingPreferenceExist(getContext())) {
            // Runs only while the flag is unset, which never happens in appliance mode because the
            // flag counts as present there. A stored user brightness means the user already chose
            // a level, so the default becomes not following the system.
            if(doesUserBrightnessPreferenceExist(getContext())) {
                setUseSystemSettingPreferenceValue(getContext(), false);
            }
            else {
                setUseSystemSettingPreferenceValue(getContext(), true);
            }
        }
    }

    /**
     * This is a static helper that is meant to be called to set the brightness of a window to
     * either the system's brightness or the user brightness that has been chosen by the user in
     * this dialog.
     */
    public static void setWindowBrightnessBasedOnUserPreferences(Window window, Context context) {
        if(getUseSystemSettingPreferenceValue(context)) {
            setBrightnessOfWindowToSystemDefault(window);
        }
        else {
            int userSetBrightness = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                    "readingScreenBrightness",
                    -2);
            // -2 is a sentinel for no stored value; it lies outside the slider range, so it cannot
            // clash with a real choice.
            if(userSetBrightness != -2) {
                setBrightnessOfWindowInt(window, userSetBrightness);
            }
            // else nothing was specified by the user in this dialog--keep whatever setting is the current one
        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean onOff) {
        onUseSystemSettingCheckBoxChanged(onOff);
    }

    /**
     * Lifting the finger after a drag commits to the user value; the brightness itself was already
     * saved by each user-driven onProgressChanged during the drag.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        // store the user preference
        setUseSystemSettingPreferenceValue(getContext(), false);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // Unchecks the box silently. Otherwise the listener would write the flag and
        // reactToCheckBoxChange would jump the slider to the stored user value mid-touch.
        setCheckBoxWithoutTriggeringOnCheckedChangeListener(false);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignores the programmatic setProgress calls from reactToCheckBoxChange, so restoring the
        // slider never overwrites the stored user brightness.
        if(fromUser) {
            onSeekBarChanged(progress);
        }
    }
    
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // To prevent the system from reading this entire layout to the user, we clear it out here.
        event.getText().clear();
        // Returning true marks the event as populated, so no child view text is added to it.
        return true;
    }
    
    @Override
    protected void onStart() {
        // Syncs the controls to the stored preferences each time the dialog starts. Passing
        // isOnStart=true keeps this path from rebuilding the dialog; otherwise every new dialog's
        // start would create yet another one.
        boolean useSystemSetting = getUseSystemSettingPreferenceValue(getContext());
        setCheckBoxWithoutTriggeringOnCheckedChangeListener(useSystemSetting);
        reactToCheckBoxChange(useSystemSetting, true);
    }

    private void onSeekBarChanged(int seekBarValue) {
        // For example, with a floor of 50, progress 30 applies and stores 50, while 120 passes
        // through unchanged.
        int brightness = (seekBarValue > MIN_BRIGHTNESS) ? seekBarValue : MIN_BRIGHTNESS;
        setBrightnessOfThisDialog(brightness);
        setUserBrightnessPreferenceValue(getContext(), brightness);
        // Updating content consumed data
		LocalyticsUtils.getInstance().contentConsumedData.mBrightness = brightness;
    }

    private void setCheckBoxWithoutTriggeringOnCheckedChangeListener(boolean useSystemSetting) {
        // CompoundButton calls its listener from setChecked, so the listener is detached for the
        // change and reattached afterwards.
        useSystemSettingCheckBox.setOnCheckedChangeListener(null);
        useSystemSettingCheckBox.setChecked(useSystemSetting);
        useSystemSettingCheckBox.setOnCheckedChangeListener(this);
    }

    private void onUseSystemSettingCheckBoxChanged(boolean onOff) {
        setUseSystemSettingPreferenceValue(getContext(), onOff);
        reactToCheckBoxChange(onOff, false);
    }

    private void reactToCheckBoxChange(boolean useSystemSetting, boolean isOnStart) {
        if(useSystemSetting) {
            // set this dialog to system default
            setBrightnessOfThisDialogToSystemDefault();
            // slider should be set with the current system setting
            try {
                // Reads the system brightness only to position the slider; the window itself
                // follows the system through the -1 override. If the setting is missing, the
                // slider keeps its previous position.
                int currentBrightness =
                    Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                Log.d(TAG, "reactToCheckBoxChange: currentBrightness = " + currentBrightness);
                brightnessSeekBar.setProgress(currentBrightness);
            }
            catch (Settings.SettingNotFoundException e) {
                Log.e(TAG, "reactToCheckBoxChange: " + e.toString());
            }
            // Recreate the dialog to refresh its controls
            if (!isOnStart) {
                resetDialog();
            }
        }
        else {
            // slider should be set with the user's set value and phone brightness should be set to that value
            int userSetBrightness = getUserBrightnessPreferenceValue(getContext());
            Log.d(TAG, "reactToCheckBoxChange: userBrightnessPreferenceValue = " + userSetBrightness);
            // getUserBrightnessPreferenceValue falls back to 128 when nothing is stored, which
            // maps to about 0.50 window brightness.
            brightnessSeekBar.setProgress(userSetBrightness);
            // Updating content consumed data for localytics
			LocalyticsUtils.getInstance().contentConsumedData.mBrightness = userSetBrightness;
            setBrightnessOfThisDialog(userSetBrightness);
        }
        
     // Updating content consumed data for localytics
        LocalyticsUtils.getInstance().contentConsumedData.
        		mIsUseSystemChecked = useSystemSetting;
    }
    
    private void resetDialog() {

        // The replacement inherits the cancel and brightness listeners and, when set, the theme
        // row and its title. It is then shown with no window animation so the swap is not visible.
        BrightnessDialog dialog = new BrightnessDialog(mActivity);
        dialog.setOnCancelListener(mOnCancelListener);
        dialog.setOnAdjustBrightnessListener(mOnAdjustBrightnessListener);
        if(mTheme != -1) {
            dialog.setOnThemeChangeListener(mThemeListener, mTheme);
	}
        if(mTitleResId != -1) {
            dialog.setThemesTitle(mTitleResId);
	}
        dialog.show();
        dialog.getWindow().setWindowAnimations(R.anim.no_anim);
        mDialog = dialog;
        
        // The Handler binds to the calling thread's looper, which is the UI thread when reached
        // from the checkbox callback, so the delayed dismissal runs there.
        Handler handler = new Handler();
        // After 150 ms the old dialog dismisses itself without animation. Its dismiss listener is
        // cleared first, but dismiss() still reports mDialog, the new dialog, to the brightness
        // listener.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BrightnessDialog.this.setOnDismissListener(null);
                BrightnessDialog.this.getWindow().setWindowAnimations(R.anim.no_anim);
                BrightnessDialog.this.dismiss();
            }
        }, 150);
    }

    private void setBrightnessOfThisDialog(int userBrightness) {
        setBrightnessOfWindowInt(getWindow(), userBrightness);
    }

    private void setBrightnessOfThisDialogToSystemDefault() {
        setBrightnessOfWindowToSystemDefault(getWindow());
    }

    private static boolean doesUserBrightnessPreferenceExist(Context context) {
        // Existence checks tell a stored value apart from the defaults the getters return.
        return PreferenceManager.getDefaultSharedPreferences(context).contains("readingScreenBrightness");
    }

    private static void setUserBrightnessPreferenceValue(Context context, int brightness) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // commit() writes synchronously, so the value is persisted before the next read in this
        // dialog.
        prefsEditor.putInt("readingScreenBrightness", brightness).commit();
    }

    private static int getUserBrightnessPreferenceValue(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "readingScreenBrightness", 128);
    }

    private static boolean doesUseSystemSettingPreferenceExist(Context context) {
        // In appliance mode the flag counts as present, so the constructor never seeds it.
        return EpdUtils.isApplianceMode() ? true : PreferenceManager.getDefaultSharedPreferences(context).contains("readingScreenBrightnessUseSystemSetting");
    }

    private static void setUseSystemSettingPreferenceValue(Context context, boolean useSystemSettingValue) {

        if (EpdUtils.isApplianceMode()) {
            // Appliance mode overrides any caller value, so the stored flag there is always true.
            useSystemSettingValue = true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("readingScreenBrightnessUseSystemSetting", useSystemSettingValue).commit();
    }

    private static boolean getUseSystemSettingPreferenceValue(Context context) {
        // Outside appliance mode, defaults to false when the key is absent.
        return EpdUtils.isApplianceMode() ? true : PreferenceManager.getDefaultSharedPreferences(context).getBoolean("readingScreenBrightnessUseSystemSetting", false);
    }

    /**
     * For example, 255 gives 255 * 0.39215687 / 100 = 1.0 (full), 128 gives about 0.502, and the
     * floor of 1 gives about 0.0039.
     */
    private static void setBrightnessOfWindowInt(Window window, int brightness) {
        // maps the 0..255 slider range onto the 0..1 window brightness range
        float fBrightness = (((float)brightness * 0.39215687F) / 100.0F);
        setBrightnessOfWindowFloat(window, fBrightness);
    }

    private static void setBrightnessOfWindowFloat(Window window, float brightness) {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = brightness;
        window.setAttributes(layoutParams);
    }

    private static void setBrightnessOfWindowToSystemDefault(Window window) {
        // -1 is the WindowManager value for no override, which lets the window follow the system
        // brightness.
        setBrightnessOfWindowFloat(window, -1.0F);
    }
    
    private void initThemes(int theme) {
    	// Storing the theme lets resetDialog rebuild the same row on a replacement dialog.
    	mTheme = theme;
        findViewById(R.id.textsettings_theme_root).setVisibility(View.VISIBLE);

        // Icons are indexed 0..6 but report theme ids 1..7 to the listener, so each id equals its
        // index + 1.
        mThemesArray = new ImageView[7];
        mThemesArray[0] = (ImageView) findViewById(R.id.theme_normal);
        mThemesArray[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendThemeChangeHandlerMessage(1);
            }
        });
        mThemesArray[1] = (ImageView) findViewById(R.id.theme_butter);
        mThemesArray[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendThemeChangeHandlerMessage(2);
            }
        });
        mThemesArray[2] = (ImageView) findViewById(R.id.theme_sepia);
        mThemesArray[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendThemeChangeHandlerMessage(3);
            }
        });
        mThemesArray[3] = (ImageView) findViewById(R.id.theme_lightgray);
        mThemesArray[3].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendThemeChangeHandlerMessage(4);
            }
        });

        mThemesArray[4] = (ImageView) findViewById(R.id.theme_gray);
        mThemesArray[4].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendThemeChangeHandlerMessage(5);
            }
        });

        mThemesArray[5] = (ImageView) findViewById(R.id.theme_dark);
        mThemesArray[5].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendThemeChangeHandlerMessage(6);
            }
        });

        mThemesArray[6] = (ImageView) findViewById(R.id.theme_evening);
        mThemesArray[6].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendThemeChangeHandlerMessage(7);
            }
        });
        themeIconSelected(theme);
    }

    /**
     * Converts the 1-based theme id to an array index and highlights only that icon. For example,
     * theme 3 selects index 2, the sepia icon, and ids outside 1..7 deselect every icon.
     * mThemesArray must already be filled by initThemes.
     */
    public void themeIconSelected(int themeVal) {
        int checkThemeVal = themeVal;
        checkThemeVal--;
        for (int i = 0; i < 7; i++) {
            if (i == checkThemeVal)
                mThemesArray[i].setSelected(true);
            else
                mThemesArray[i].setSelected(false);
        }
    }

    private void sendThemeChangeHandlerMessage(int nThemeVal) {
        // The highlight moves only when a listener exists and returns true; a rejected theme
        // leaves the previous icon selected.
        if (mThemeListener != null && mThemeListener.onThemeChange(nThemeVal))
            themeIconSelected(nThemeVal);
    }
    
    public void setOnThemeChangeListener(OnThemeChangeListener listener, int themeId) {
        // This call is what reveals the theme row and gives its icons click handlers.
        initThemes (themeId);
        mThemeListener = listener;
    }
    
    public void setThemesTitle(int titleId) {
        // Remembered so resetDialog can apply the same title to the replacement.
        mTitleResId = titleId;
        TextView title = (TextView) findViewById(R.id.theme_title);
        title.setText(titleId);
    }
    
    public interface OnThemeChangeListener {
        /**
         * Called when a theme has been selected by the user.
         * @param themeId The theme selected
         * @return true if the theme's icon should be marked as selected
         */
        public boolean onThemeChange (int themeId);
    }
    
    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        // Kept in a field so resetDialog can hand it to the replacement.
        mOnCancelListener = onCancelListener;
        super.setOnCancelListener (mOnCancelListener);
    }
    
    public interface OnAdjustBrightnessListener {
        /**
         * Called when the brightness dialog is dismissed.
         * @param dialog The dialog currently showing the brightness settings
         */
        public void OnAdjustBrightness (BrightnessDialog dialog);
    }
    
    public void setOnAdjustBrightnessListener(OnAdjustBrightnessListener listener) {
        mOnAdjustBrightnessListener = listener;
    }
    
    @Override
    public void dismiss() {
        // The brightness listener fires on every dismiss, including the delayed self-dismiss in
        // resetDialog, before the base class closes the window.
        if (mOnAdjustBrightnessListener != null)
        {
            if (mDialog == null)
                mDialog = this;
            mOnAdjustBrightnessListener.OnAdjustBrightness(mDialog);
        }
        
        super.dismiss();
    }

}
