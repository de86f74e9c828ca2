/*
 * Builds the app settings screen from an XML resource and routes its entries' clicks and value
 * changes to this fragment. onCreatePreferences looks up preferences by key, drops the
 * accessibility tutorial when accessibility is off, and applies any highlight requested before the
 * screen existed. Each onResume refreshes the push switch from stored preferences. It also
 * enables, removes or restores sub-entries based on sign-in provisioning, a feature flag and
 * whether the current profile is a child. One highlighted preference is tracked, so highlighting
 * another clears the previous one.
 */
package com.lorvoro.lib.settings;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;

import com.bn.nook.app.BaseSettingsFragment;
import com.bn.nook.app.NookApplication;
import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.AccessibilityUtils;
import com.bn.nook.util.LegalTerms;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.ua.UaUtils;
import com.lorvoro.usage.LocalyticsUtils;

public class SettingsFragment extends BaseSettingsFragment implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener
{
    public static final String TAG = SettingsFragment.class.getSimpleName();

    private SwitchPreferenceCompat allowPushesPref;
    private Preference mSendFeedbackPref;
    /**
     * Key asked for before its preference could be found; onCreatePreferences applies it and
     * clears it.
     */
    private String highlightedKey;
    /**
     * The one preference currently shown highlighted, or null when none is.
     */
    private HighlightedPreference highlightedPreference;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.app_settings, rootKey);

        Preference preference = findPreference("faq");
        if (preference != null) {
            preference.setOnPreferenceClickListener(this);
        }

        preference = findPreference("accessibility_tutorial");
        if (preference != null) {
            preference.setOnPreferenceClickListener(this);

            // The tutorial entry stays only while accessibility is on; it is wired as a click
            // target before this check either way.
            PreferenceGroup group = (PreferenceGroup) findPreference("settings_main");
            if (group != null && !AccessibilityUtils.isAccessibilityOn(getActivity())) {
                group.removePreference(preference);
            }
        }

        allowPushesPref = (SwitchPreferenceCompat) findPreference("notifications");
        allowPushesPref.setOnPreferenceChangeListener(this);
        mSendFeedbackPref = findPreference("send_feedback");
        // A highlight requested earlier through highlightPreference(String) is applied now that
        // the tree exists, then cleared so it runs once.
        if (highlightedKey != null) {
            highlightPreference(highlightedKey);
            highlightedKey = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalyticsUtils.getInstance().resume(LocalyticsUtils.ScreenType.PROFILE_SETTINGS);

        enableSubSettings();
        // Read again on every resume so the switch matches the stored value; it defaults to
        // checked when nothing has been saved.
        allowPushesPref.setChecked(Preferences.getBoolean(getActivity(), "pushEnabled",
                true));
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.settings_title);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (TextUtils.equals("faq", key)) {
            LegalTerms.launchLegalTerms(getActivity(), LegalTerms.FAQ);
        } else if (TextUtils.equals("accessibility_tutorial", key)) {
            LegalTerms.launchLegalTerms(getActivity(), LegalTerms.Accessibility);
        }
        // Returning false leaves the click unconsumed, so any default handling of the preference
        // still runs.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (TextUtils.equals("notifications", preference.getKey())) {
            UaUtils.reportUserChangedPushEnabledCheckbox(getActivity(), (Boolean) newValue);
            // True accepts the new switch state so it is kept; changes to any other key are
            // rejected.
            return true;
        }
        return false;
    }

    /**
     * A key that resolves to a HighlightedPreference is highlighted at once. A key not found while
     * the fragment is hidden is saved for onCreatePreferences. A visible fragment with no matching
     * preference does nothing.
     */
    public void highlightPreference(String key) {
      Preference preference = findPreference(key);
      if (preference instanceof HighlightedPreference) {
          highlightPreference((HighlightedPreference) preference);
      } else if (!isVisible()) {
          // remember the key until the preferences have been created
          highlightedKey = key;
      }
    }

    /**
     * Unhighlights the previous preference first, so at most one is highlighted.
     */
    public void highlightPreference(HighlightedPreference preference) {
        if (highlightedPreference != null) {
            // unhighlight previous highlighted preference
            highlightedPreference.setHighlighted(false);
        }
        highlightedPreference = preference;
        preference.setHighlighted(true);
    }

    @Override
    public boolean updateActionBarTitle() {
        return true;
    }
    
    private void enableSubSettings() {
        // Shop and social entries are enabled only when the device was provisioned through
        // sign-in.
        boolean enable = SystemUtils.isProvisionedDueToSignIn(getActivity());
        Preference preference = findPreference("shop");
        if (preference != null) {
            preference.setEnabled(enable);
        }
        // Without feature 15 the whole social category is removed. The social_settings lookup only
        // checks that it is still present, so a later resume skips the removal.
        if (!NookApplication.hasFeature(15)) {
            preference = findPreference("social_settings");
            if (preference != null) {
                preference = findPreference("social_category");
                getPreferenceScreen().removePreference(preference);

            }
        } else {
            preference = findPreference("social_settings");
            if (preference != null) {
                preference.setEnabled(enable);
            }
        }

        // Send feedback is removed for child profiles and put back otherwise. mSendFeedbackPref
        // keeps the instance found at creation so it can be restored, and the null check avoids
        // adding it twice.
        preference = findPreference("send_feedback");
        if (Profile.isCurrentProfileChild(getActivity())){
            if (preference != null) {
            PreferenceCategory category = (PreferenceCategory)findPreference("about_category");
            category.removePreference(mSendFeedbackPref);
            }
        } else if (preference == null) {
            PreferenceCategory category = (PreferenceCategory)findPreference("about_category");
            category.addPreference(mSendFeedbackPref);
        }

    }
}
