/*
 * Builds the legal-information settings screen from the legal_settings XML and opens the matching
 * legal document when an entry is tapped. onCreate reads two feature flags into fields, then uses
 * them to decide whether the license-agreement entry is removed and whether the device-terms entry
 * is retitled. onPreferenceClick reads the same fields, so what is listed and what gets launched
 * stay in step. Every clickable entry routes to the same handler, which compares the tapped key
 * with string-resource keys and passes the chosen document type to LegalTerms.launchLegalTerms.
 */
package com.lorvoro.lib.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.bn.nook.app.BaseSettingsFragment;
import com.bn.nook.app.NookApplication;
import com.bn.nook.util.LegalTerms;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;

import com.lorvoro.app.lib.R;

public
class LegalSettingsFragment extends BaseSettingsFragment
        implements Preference.OnPreferenceClickListener {
    private static final String TAG = "LegalSettingsFragment";
    /**
     * Set once in onCreate from feature 14. It controls both the screen layout and the click
     * routing, so it must not change between the two.
     */
    private boolean mShowAppsLegal = false;
    /**
     * Set once in onCreate from feature 15. Together with mShowAppsLegal, it decides whether the
     * license-agreement entry exists.
     */
    private boolean mShowAdditionalAppsLegal = false;

    /**
     * Left empty. The screen is inflated in onCreate through addPreferencesFromResource instead,
     * so nothing is built here.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.legal_information);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflation must come before every findPreference call below, because those lookups
        // only find keys that have already been added to the screen.
        addPreferencesFromResource(R.xml.legal_settings);
        mShowAppsLegal = NookApplication.hasFeature(14);
        mShowAdditionalAppsLegal = NookApplication.hasFeature(15);
        Log.d(TAG, "mShowAdditionalAppsLegal = " + mShowAdditionalAppsLegal);
        final PreferenceGroup preferenceScreen = getPreferenceScreen();
        final Preference endPreference = findPreference(getString(R.string.key_end_user_license_agreement));
        // The entry is removed only when apps-legal is on and additional-apps-legal is off. For
        // example, 14=true and 15=false removes it. The other three flag combinations keep it and
        // attach the click handler.
        if (!mShowAdditionalAppsLegal && mShowAppsLegal) {
            preferenceScreen.removePreference(endPreference);
        } else {
            endPreference.setOnPreferenceClickListener(this);
        }
        final Preference terms = findPreference(getString(R.string.key_device_terms));
        terms.setOnPreferenceClickListener(this);
        // When apps-legal is on, this entry is retitled as the license agreement, and
        // onPreferenceClick opens AppTerms for it instead of DeviceTerms.
        if (mShowAppsLegal) {
            terms.setTitle(getResources().getString(R.string.terms_name_end_user_license_agreement));
        }
        findPreference(getString(R.string.key_digital_content_terms_sale)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.key_terms_and_conditions_of_use)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.key_membership_terms_and_conditions)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.key_privacy_policy)).setOnPreferenceClickListener(this);
        // The platform open-source entry gets a listener only when feature 32 is present. Without
        // it, taps on that entry never reach onPreferenceClick.
        if (NookApplication.hasFeature(32)) {
            findPreference(getString(R.string.key_platform_open_source)).setOnPreferenceClickListener(this);
        }
        findPreference(getString(R.string.key_apps_open_source)).setOnPreferenceClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just on creation, so each return to this screen is tagged
        // again.
        AnalyticsManager.getInstance().tagScreen(getActivity(), AnalyticsTypes.ScreenType.LEGAL_SELECT);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The key is checked against each resource key in turn, and the first match decides the
        // document. A key that matches none launches nothing.
        String lPreferenceKey = preference.getKey();
        Log.d(TAG, "key = " + lPreferenceKey);
        if (TextUtils.equals(getString(R.string.key_end_user_license_agreement), lPreferenceKey)) {
            // Repeats the removal condition from onCreate, so a tap here with that flag
            // combination does nothing.
            if (!mShowAdditionalAppsLegal && mShowAppsLegal) {
                // The agreement is not listed in this configuration, so there is nothing to launch
            } else {
                LegalTerms.launchLegalTerms(getActivity(), LegalTerms.AppTerms);
            }
        } else if (TextUtils.equals(getString(R.string.key_device_terms), lPreferenceKey)) {
            // For example, with feature 14 on, tapping device terms opens AppTerms, the same
            // document as the license-agreement entry.
            if (mShowAppsLegal) {
                LegalTerms.launchLegalTerms(getActivity(), LegalTerms.AppTerms);
            } else {
                LegalTerms.launchLegalTerms(getActivity(), LegalTerms.DeviceTerms);
            }
        } else if (TextUtils.equals(getString(R.string.key_digital_content_terms_sale), lPreferenceKey)) {
            LegalTerms.launchLegalTerms(getActivity(), LegalTerms.StoreTerms);
        } else if (TextUtils.equals(getString(R.string.key_terms_and_conditions_of_use), lPreferenceKey)) {
            LegalTerms.launchLegalTerms(getActivity(), LegalTerms.TermsAndConditionsOfUse);
        } else if (TextUtils.equals(getString(R.string.key_membership_terms_and_conditions), lPreferenceKey)) {
            LegalTerms.launchLegalTerms(getActivity(), LegalTerms.MembershipTermsAndConditions);
        } else if (TextUtils.equals(getString(R.string.key_privacy_policy), lPreferenceKey)) {
            LegalTerms.launchLegalTerms(getActivity(), LegalTerms.PrivacyPolicy);
        } else if (TextUtils.equals(getString(R.string.key_platform_open_source), lPreferenceKey)) {
            LegalTerms.launchLegalTerms(getActivity(), LegalTerms.PlatformOpenSource);
        } else if (TextUtils.equals(getString(R.string.key_apps_open_source), lPreferenceKey)) {
            LegalTerms.launchLegalTerms(getActivity(), LegalTerms.NookOpenSource);
        }
        // Returning false reports the click as not consumed, so AndroidX's default
        // preference-click handling still runs after the document launch.
        return false;
    }
}
