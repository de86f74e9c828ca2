/*
 * Shows a settings screen of device facts: model name, battery level, internal storage and current
 * locale, and hides the erase entry in demo mode or for a child profile. onCreate loads the
 * preference rows from XML; onResume fills the storage and locale summaries each time the screen
 * returns and registers a receiver that keeps the battery summary current, which onPause
 * unregisters. The static helpers turn byte counts from DeviceUtils into gigabyte strings.
 */
package com.lorvoro.lib.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.bn.nook.model.profile.Profile;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;

import java.io.File;

public class EpdDeviceInfoFragment extends PreferenceFragment {
    /**
     * Each key must match a preference key in R.xml.device_info for findPreference to find it.
     */
    private static final String KEY_BATTERY = "battery_info";
    private static final String KEY_MODEL = "model_name";
    private static final String KEY_STORAGE = "storage_info";
    private static final String KEY_ERASE = "settings_erase";
    private static final String KEY_LOCALE = "locale";

    private Preference mBatteryPreference;
    private Preference mStoragePreference;

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so this receiver runs right after registration
     * and the battery summary is filled at once.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", -1);
                // The level is scaled to a percentage and truncated by the cast, e.g. level 45 of
                // scale 50 gives 90.
                int levelPercent = (int) (((float) (level * 100)) / scale);
                mBatteryPreference.setSummary(levelPercent + "%");
            }
        }
    };

    /**
     * Kept from onAttach for the demo-mode check in onResume.
     */
    private Activity mActivity;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The preferences must be loaded before the findPreference lookups below, or they return
        // null.
        addPreferencesFromResource(R.xml.device_info);
        mBatteryPreference = findPreference(KEY_BATTERY);
        mStoragePreference = findPreference(KEY_STORAGE);
        Preference modelPref = findPreference(KEY_MODEL);
        modelPref.setSummary(android.os.Build.MODEL);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This registration is paired with the unregister in onPause, so the receiver only runs
        // while the screen is resumed.
        getActivity().registerReceiver(mIntentReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        getActivity().getActionBar().setTitle(R.string.settings_device_info);
        
        EpdUtils.setupPreferenceList(getView());
        // The format string receives the available size first, then the total.
        mStoragePreference.setSummary(getResources().getString(R.string.settings_storage_summary,
            getAvailableInternalMemorySize(),
            getTotalInternalMemorySize()));
        
        Preference localePref = findPreference(KEY_LOCALE);
        // The profile info may be null; it is only read after a null check further down.
        Profile.ProfileInfo info = Profile.getCurrentProfileInfo(getActivity().getContentResolver());
        if ( localePref != null ) {
            Configuration conf = getResources().getConfiguration();
            // The locale is named in its own language, and the first letter is upper-cased, so
            // "français (France)" becomes "Français (France)"; names of one character or less
            // leave the summary unset.
            String localeString = conf.locale.getDisplayName(conf.locale);
            if ( localeString.length() > 1 ) {
                localeString = Character.toUpperCase(localeString.charAt(0)) + localeString.substring(1);
                localePref.setSummary(localeString);
            }
        }
        
        // After the first removal findPreference returns null, so on later resumes the null check
        // skips this.
        if (PlatformIface.isDemoMode(mActivity) || (info != null && info.isChild())) {
            Preference pref = findPreference(KEY_ERASE);
            if (pref != null) {
                this.getPreferenceScreen().removePreference(pref);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mIntentReceiver);
    }
    
    public static String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        // Reports 50 MB less than the actual free space
        long availableBlocks = DeviceUtils.getAvailableSpace(path.getAbsolutePath())-52428800;

        return formatSize(availableBlocks);
    }

    public static String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        long blockSize = DeviceUtils.getMaxSpace(path.getAbsolutePath());
        return formatSize(blockSize);
    }

    public static String formatSize(long size)
    {
        // 1073741824 is 2^30, so for example 1610612736 bytes gives 1.5 and the string "1.5GB",
        // and 1.234 rounds to 1.23.
        double returnSize = size/1073741824.0;
        
        // Round to the hundredth.
        returnSize = Math.round(returnSize * 100.0)/100.0;
        
        StringBuilder returnString = new StringBuilder(Double.toString(returnSize));
        returnString.append("GB");
        return returnString.toString();
    }
}
