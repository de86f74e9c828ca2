package com.lorvoro.lib.settings;

import android.os.Bundle;

import com.bn.nook.app.BaseSettingsFragment;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.lib.R;

/**
 * Where and how titles download: over Wi-Fi only (the cellular restriction that the downloads
 * check) and to the SD card (kept by LaunchUtils, which asks for the storage permission first).
 */
public class DownloadSettingsFragment extends BaseSettingsFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.download_settings, rootKey);
        findPreference("sdcard").setOnPreferenceChangeListener((preference, newValue) -> {
            LaunchUtils.saveSdCardState(requireContext(), (Boolean) newValue, null);
            // the switch follows what was stored: without the permission nothing changes yet
            return LaunchUtils.isSdCardEnabled(requireContext()) == (Boolean) newValue;
        });
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.download_settings_header);
    }
}
