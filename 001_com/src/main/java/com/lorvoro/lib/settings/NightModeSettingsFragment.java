package com.lorvoro.lib.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;

import com.bn.nook.app.BaseSettingsFragment;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.lib.R;

/**
 * The app's dark theme: as the system sets it, off or on. The choice is kept where the application
 * reads it at start (DeviceUtils' dark mode setting) and applies at once.
 */
public class NightModeSettingsFragment extends BaseSettingsFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.night_mode_settings, rootKey);
        ListPreference darkMode = findPreference("dark_mode");
        darkMode.setValue(String.valueOf(DeviceUtils.getDarkModeSetting()));
        darkMode.setOnPreferenceChangeListener((preference, newValue) -> {
            int mode = Integer.parseInt((String) newValue);
            DeviceUtils.setDarkModeSetting(mode);
            AppCompatDelegate.setDefaultNightMode(mode);
            return true;
        });
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.night_mode_settings_title);
    }
}
