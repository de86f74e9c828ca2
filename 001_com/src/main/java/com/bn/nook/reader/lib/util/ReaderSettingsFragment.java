/*
 * Builds the reader settings screen from an XML preference resource and attaches a change listener
 * to each list or checkbox preference. On creation it sets each list's selected index from stored
 * settings, taken from the per-profile helper or the default shared preferences. Each listener
 * writes the new choice back, updates the summary text and, in most cases, finishes the running
 * reader activity. On resume it shows the default dictionary's title, starts usage tracking for
 * this screen and broadcasts a request for the newspaper view to finish; on pause it stops
 * tracking. Subclasses can swap the preference resource and the animation index mapping through
 * the protected methods.
 */
package com.bn.nook.reader.lib.util;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.nookinterfaces.NookCoreContext;
import com.lorvoro.lib.nookinterfaces.ProductInterface;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.LocalyticsUtils;

public class ReaderSettingsFragment extends PreferenceFragment {
    private static final String TAG = ReaderSettingsFragment.class.getSimpleName();

    private boolean needLaunchReader;

    public static String getIsPDFKey() {
        return "com.bn.intent.action.BOOK_OPENED_EVENT";
    }

    /**
     * Maps the stored EPUB navigation mode to an index in the animation list: curl gives 2, slide
     * gives 1, and any other mode, including tap, gives 0.
     */
    protected int getAnimationMode(Context context) {
        int mode = 0;
        ReaderActivityLib.NavigationMode navigationMode = Helper.getInstance().getEPUBNavigationMode(context);
        if (navigationMode == ReaderActivityLib.NavigationMode.NAVIGATION_CURL_MODE) {
            mode = 2;
        } else if (navigationMode == ReaderActivityLib.NavigationMode.NAVIGATION_SLIDE_MODE) {
            mode = 1;
        }

        return mode;
    }

    /**
     * Subclasses can load another layout here, but the init methods below call methods on the
     * preferences they find with no null check, so any layout must define those keys.
     */
    protected int getPreferencesResource() {
        return R.xml.epub_settings;
    }

    protected boolean isNeedLaunchReader() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(getActivity());
        super.onCreate(savedInstanceState);
        // Must run before the init calls below, because they look up preferences by key in this
        // resource.
        addPreferencesFromResource(getPreferencesResource());

        ActionBar ab = getActivity().getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.settings_title_reader);
        }

        initAnimationPref();

        init2PageModePref();
        initAccessibilityPreference();
        initShowStatusBarPreference();
        initOrientationPref();

        // remove ADE activation if the Adobe DRM feature (flag 4194304) is not enabled
        Preference pref = findPreference("pref_ade_activation");
        if (pref != null && !NookApplication.hasFeature(4194304)) {
            // Assumes the other-settings category exists whenever the activation preference does.
            PreferenceCategory category = (PreferenceCategory)findPreference("pref_other_settings");
            category.removePreference(pref);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalyticsUtils.getInstance().resume(LocalyticsUtils.ScreenType.EPUB_READER_SETTINGS);

        // If no default dictionary is set, the summary from the resource is left unchanged.
        Preference pref = findPreference("dictionary_settings");
        // Retrieve system wide instance of CoreContext from Application.
        NookCoreContext context = ((NookCoreContext.Getter)getActivity().getApplicationContext()).
            getNookCoreContext();
        ProductInterface dict = context.getDictionaryLookupStorage().getDefaultDictionary();
        if (dict != null) {
            pref.setSummary(dict.getTitle());
        }

        // Ask the newspaper app to finish.
        Intent intent = new Intent("com.bn.nook.newspaper.ACTION_FINISH_NEWSPAPER");
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        needLaunchReader = false;

        LocalyticsUtils.getInstance().pause();
    }

    // The home button is reported as handled; everything else is not.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                handled = true;
                break;
        }

        return handled;
    }

    protected void init2PageModePref() {
        // The profile id is read once here and reused by the listener, so changes are saved for
        // the profile that was current when the screen was built.
        final long profileId = Profile.getCurrentProfileInfo(getActivity().getContentResolver()).getId();
        final ListPreference pageModePref = (ListPreference)findPreference("pref_2pagemode");
        pageModePref.setValueIndex(Helper.getTwoPageModeIndex(getActivity(), profileId));
        pageModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Entry values are numeric strings that also serve as indexes into the summary
                // array; for example, value "1" stores mode 1 and shows the second entry of the
                // two-page-mode array.
                int mode = Integer.parseInt((String) newValue);
                Helper.setTwoPageMode(getActivity(), mode, profileId);
                String[] stringArray = getResources().getStringArray(R.array.epub2PageModeArray);
                pageModePref.setSummary(stringArray[mode]);
                if (ReaderApplication.getActivity() != null) {
                    ReaderApplication.getActivity().finish();
                }
                // Returning true lets the ListPreference persist the new value itself, unlike the
                // animation and orientation listeners, which set the index by hand and return
                // false.
                return true;
            }
        });
    }

    protected void initAnimationPref() {
        final ListPreference animationPref = (ListPreference)findPreference("pref_animation");
        animationPref.setValueIndex(getAnimationMode(getActivity()));
        animationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Values 0, 1 and 2 select tap, slide and curl. Only slide and curl add an
                // animation-type extra, so tap mode broadcasts the action with no extra.
                final int mode = Integer.parseInt((String) newValue);
                final Intent i = new Intent("com.bn.intent.action.ANIMATION_MODE_CHANGE");

                switch (mode) {
                    case 0:
                        animationPref.setValueIndex(0);

                        Helper.getInstance().setEPUBNavigationMode(getActivity(), ReaderActivityLib.NavigationMode.NAVIGATION_TAP_MODE);

                        break;
                    case 1:
                        animationPref.setValueIndex(1);
                        i.putExtra("animation-type", "epub_animation");
                        Helper.getInstance().setEPUBNavigationMode(getActivity(), ReaderActivityLib.NavigationMode.NAVIGATION_SLIDE_MODE);
                        break;
                    case 2:
                        animationPref.setValueIndex(2);
                        i.putExtra("animation-type", "epub_curl_animation");
                        Helper.getInstance().setEPUBNavigationMode(getActivity(), ReaderActivityLib.NavigationMode.NAVIGATION_CURL_MODE);
                        break;
                }

                String[] stringArray = getResources().getStringArray(R.array.epubAnimationArray);
                animationPref.setSummary(stringArray[mode]);

                getActivity().sendBroadcast(i);

                if (ReaderApplication.getActivity() != null) {
                    ReaderApplication.getActivity().finish();
                }
                // False stops the preference from storing newValue itself; the index was already
                // set in the switch and the mode saved through the helper.
                return false;
            }
        });
        
        final ListPreference drpAnimationPref = (ListPreference)findPreference("pref_drp_animation");
        // Stored values are 1-based strings with a default of "2", while list indexes are 0-based,
        // so a stored "2" selects index 1.
        drpAnimationPref.setValueIndex(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("pref_drp_animation", "2")) - 1);
        drpAnimationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final int mode = Integer.parseInt((String) newValue);
                final String[] stringArray = getResources().getStringArray(R.array.drpAnimationArray);
                // Uses the same 1-based offset: value "3" shows summary entry 2.
                drpAnimationPref.setSummary(stringArray[mode - 1]);
                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor edit = shared.edit();
                edit.putString("pref_drp_animation", (String)newValue);
                // The write is committed synchronously, and the preference accepts the change only
                // if that commit returns true.
                return edit.commit();
            }
        });
    }

    /**
     * Converts the stored per-profile orientation to a list index: values 1 and 2 map to the same
     * index, and anything else becomes 0.
     */
    private int getOrientationSettingIndex() {
        int result = 0;

        long profileId = Profile.getCurrentProfileInfo(getActivity().getContentResolver()).getId();
        Helper helper = Helper.getInstance();

        int orientation = helper.getReaderOrientation(getActivity(), profileId);

        if (orientation == 1)
            result = 1;
        else if (orientation == 2)
            result = 2;

        return result;
    }

    protected void initOrientationPref() {
        final ListPreference orientationPref = (ListPreference)findPreference("pref_orientation");
        // Read once when the screen is built, so the listener finishes the reader only when the
        // new choice differs from the value at creation, not from the previous change.
        final int originalOrientation = getOrientationSettingIndex();
        orientationPref.setValueIndex(originalOrientation);
        orientationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

               final long profileId = Profile.getCurrentProfileInfo(getActivity().getContentResolver()).getId();
               // Values 1 and 2 are stored as given and any other number is stored as 0, but the
               // summary still indexes its array with the raw value.
               final int newOrientation = Integer.parseInt((String) newValue);

               switch (newOrientation) {
                   case 1:
                       orientationPref.setValueIndex(1);
                       Helper.getInstance().setReaderOrientation(getActivity(), 1, profileId);
                       break;
                   case 2:
                       orientationPref.setValueIndex(2);
                       Helper.getInstance().setReaderOrientation(getActivity(), 2, profileId);
                       break;
                   default:
                       orientationPref.setValueIndex(0);
                       Helper.getInstance().setReaderOrientation(getActivity(), 0, profileId);
                       break;
               }

               final String[] orientationStrings = getResources().getStringArray(R.array.readerOrientationArray);
               orientationPref.setSummary(orientationStrings[newOrientation]);

               if ((newOrientation != originalOrientation) && ReaderApplication.getActivity() != null) {
                   ReaderApplication.getActivity().finish();
               }
               // False keeps the preference from persisting newValue; the index was already set in
               // the switch above.
               return false;
            }
        });
    }

    private void initAccessibilityPreference(){
        final CheckBoxPreference accessibilityPref = (CheckBoxPreference)findPreference("pref_accessibility");
        accessibilityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new checked state is not stored here. Returning true lets the checkbox
                // persist it, and the broadcast only announces that the mode changed.
                boolean isEnable = (Boolean)newValue;
                if (isEnable)
                {
                    isEnable = true;
                }
                else
                {
                    isEnable = false;
                }

                getActivity().sendBroadcast(new Intent("com.bn.intent.action.ACCESSIBILITY_MODE_CHANGE"));
                return true;
            }
        });
    }

    private void initShowStatusBarPreference() {
        final CheckBoxPreference showStatusBarPref = (CheckBoxPreference)findPreference("pref_show_statusbar");
        showStatusBarPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the checkbox persist the new state, and the open reader is
                // finished whichever way the box was toggled.
                boolean isEnable = (Boolean)newValue;
                if (isEnable)
                {
                    isEnable = true;
                }
                else
                {
                    isEnable = false;
                }
               
                if (ReaderApplication.getActivity() != null) {
                    ReaderApplication.getActivity().finish();
                }

                return true;
            }
        
        });
    }
}
