/*
 * Builds the screen settings page from a preference resource with two list preferences. The
 * timeout preference reads and writes the system screen-off timeout, and its summary names the
 * nearest listed option not above the current value. The screen-saver category lives in default
 * shared preferences as an index string. Each change to it is saved, shown as the summary and sent
 * out in an intent. onCreatePreferences must load the resource and open the preferences before the
 * two init methods run.
 */
package com.lorvoro.lib.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.bn.nook.app.NookPreferenceFragment;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.IntentUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;

import device.ScreenUtils;

import com.lorvoro.app.lib.R;

public class EpdScreenSettingsFragment extends NookPreferenceFragment implements
        Preference.OnPreferenceChangeListener {

    private static final String TAG = "EpdScreenSettingsFragment";

    private static final String KEY_SCREEN_TIMEOUT = "screen_timeout";
    private static final String KEY_SCREEN_SAVER = "pref_key_screen_saver_category";
    /**
     * Index string stored for the screen-saver category when the category choice is hidden.
     */
    public static final String DEFAULT_SCREEN_CATEGORY = "1";
    private ListPreference mScreenTimeoutPreference;
    private String[] mScreenSaverEntries;
    private Activity mActivity;
    private SharedPreferences mPrefs;
    /**
     * Milliseconds used when the system has no screen-off timeout stored.
     */
    private final static int FALLBACK_SCREEN_TIMEOUT_VALUE = 30000;

    /**
     * When the category choice is disabled by resource, the preference is removed and the default
     * category committed. Otherwise the stored index selects the entry and its label.
     */
    private void initScreenSaverPreference() {
        final ListPreference ssPreference = (ListPreference) findPreference(KEY_SCREEN_SAVER);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        if(!getResources().getBoolean(R.bool.show_quote_wallpapers)) {
            getPreferenceScreen().removePreference(ssPreference);
            prefsEditor.putString(KEY_SCREEN_SAVER,
                    EpdScreenSettingsFragment.DEFAULT_SCREEN_CATEGORY);
            prefsEditor.commit();
        }
        else{
        mScreenSaverEntries = getResources().getStringArray(R.array.screen_saver_category_array);
        // Entry values are plain indices "0".."n-1", so a stored value doubles as an index into
        // mScreenSaverEntries.
        String[] entryValues = new String[mScreenSaverEntries.length];
        for (int i = 0; i < mScreenSaverEntries.length; i++) {
            entryValues[i] = String.valueOf(i);
        }
        ssPreference.setEntryValues(entryValues);
        ssPreference.setOnPreferenceChangeListener(this);
            try {
                ssPreference.setValueIndex(
                        Integer.valueOf(mPrefs.getString(KEY_SCREEN_SAVER,
                                EpdScreenSettingsFragment.DEFAULT_SCREEN_CATEGORY)));
                ssPreference.setSummary(mScreenSaverEntries[Integer.valueOf(mPrefs
                        .getString(KEY_SCREEN_SAVER, EpdScreenSettingsFragment.DEFAULT_SCREEN_CATEGORY))]);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                Log.d(TAG, "upgrade fail");
                prefsEditor.putString(KEY_SCREEN_SAVER, "0");
                prefsEditor.commit();
                ssPreference.setSummary(mScreenSaverEntries[0]);
                ssPreference.setValueIndex(Integer.valueOf(mPrefs.getString(KEY_SCREEN_SAVER, "0")));
            }
        }
    }

    /**
     * Shows the system timeout, or 30000 when none is stored, as the selected value and summary.
     */
    private void initScreenTimeoutPreference() {
        // Find the current value from the database
        mScreenTimeoutPreference = (ListPreference) findPreference(KEY_SCREEN_TIMEOUT);
        long currentTimeout = Settings.System.getLong(mActivity.getContentResolver(),
                "screen_off_timeout", FALLBACK_SCREEN_TIMEOUT_VALUE);
        mScreenTimeoutPreference.setValue(String.valueOf(currentTimeout));
        mScreenTimeoutPreference.setOnPreferenceChangeListener(this);
        updateTimeoutPreferenceDescription(currentTimeout);

        // The preference can be edited only when ScreenUtils reports the timeout is not managed.
        boolean timeoutUnmanaged = !ScreenUtils.isTimeoutManaged(mActivity);
        if (timeoutUnmanaged) {
            mScreenTimeoutPreference.setEnabled(true);
        } else {
            mScreenTimeoutPreference.setEnabled(false);
        }
    }

    /**
     * Picks the last entry whose value is not above the timeout, which gives the nearest lower
     * option when values are ascending. E.g. values 15000, 30000, 60000 and a timeout of 45000
     * choose index 1. With no match it stays at 0, and a negative timeout gives an empty summary.
     */
    private void updateTimeoutPreferenceDescription(long currentTimeout) {
        ListPreference preference = mScreenTimeoutPreference;
        String summary;
        if (currentTimeout < 0) {
            // Unsupported value
            summary = "";
        } else {
            final CharSequence[] entries = preference.getEntries();
            final CharSequence[] values = preference.getEntryValues();
            if (entries == null || entries.length == 0) {
                summary = "";
            } else {
                int best = 0;
                for (int i = 0; i < values.length; i++) {
                    long timeout = Long.parseLong(values[i].toString());
                    if (currentTimeout >= timeout) {
                        best = i;
                    }
                }
                summary = preference.getContext().getString(R.string.screen_timeout_summary,
                        entries[best]);
            }
        }
        preference.setSummary(summary);
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.settings_screen);
    }

    /**
     * Kept for the content resolver and for launching intents.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * mPrefs must be set before initScreenSaverPreference reads and writes it.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.screen_settings, rootKey);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        initScreenTimeoutPreference();
        initScreenSaverPreference();
    }

    /**
     * Always returns true, so the list preference also stores the chosen value itself.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();
        if (KEY_SCREEN_TIMEOUT.equals(key)) {
            int value = Integer.parseInt((String) newValue);
            try {
                EpdUtils.putSystemSetting("screen_off_timeout", value);
                updateTimeoutPreferenceDescription(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "could not persist screen timeout setting", e);
            }
        } else if (KEY_SCREEN_SAVER.equals(key)) {
            SharedPreferences.Editor prefsEditor = mPrefs.edit();
            // The new index is committed only if the preference already holds a value.
            if (((ListPreference) preference).getValue() != null) {
                prefsEditor.putString(KEY_SCREEN_SAVER, (String) newValue);
                prefsEditor.commit();
            }
            String indexstring = (String) newValue;
            preference.setSummary(mScreenSaverEntries[Integer.valueOf(indexstring)]);
            // The chosen category index is sent in the intent as a string extra.
            Intent i = new Intent("com.lorvoro.partner.action.SCREEN_SAVER_CATEGORY");
            i.putExtra("EXTRA_SCREEN_SAVER_CATEGORY", indexstring);
            IntentUtils.launch(mActivity, i);
        }
        return true;
    }

}
