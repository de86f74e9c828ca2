package com.lorvoro.lib.settings;

import android.os.Bundle;

import androidx.preference.Preference;

/**
 * The list of the settings' screens. In two panes it stays on the left and marks the row whose
 * screen the right pane shows; a "selected_preference" argument opens that row's screen.
 */
public class SettingsHeaderFragment extends SettingsFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        Bundle args = getArguments();
        if (savedInstanceState == null && args != null && args.getString("selected_preference") != null) {
            clickPreference(args.getString("selected_preference"));
        }
    }

    /** Marks the row of the screen that the other pane shows. */
    public void selectPreference(String key) {
        highlightPreference(key);
    }

    /** Opens a row's screen as a tap on the row does. */
    public void clickPreference(String key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            if (preference instanceof HighlightedPreference) {
                highlightPreference((HighlightedPreference) preference);
            }
            onPreferenceTreeClick(preference);
        }
    }
}
