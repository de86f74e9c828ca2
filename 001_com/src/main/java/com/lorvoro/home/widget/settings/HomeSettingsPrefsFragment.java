package com.lorvoro.home.widget.settings;

import android.os.Bundle;

import com.bn.nook.app.BaseSettingsFragment;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;

/**
 * The content types and issue counts that the home screen shows, kept in the current profile's
 * home settings file that {@link HomeSettings} reads.
 */
public class HomeSettingsPrefsFragment extends BaseSettingsFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        long profileId = Profile.getCurrentProfileInfo(requireContext().getContentResolver()).getId();
        getPreferenceManager().setSharedPreferencesName(
                new HomeSettings(requireContext(), profileId).getPreferencesFileName());
        setPreferencesFromResource(R.xml.home_settings, rootKey);
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.home_settings_title);
    }
}
