/*
 * Builds the reader's settings screen from an XML preference resource and wires each setting to
 * storage and broadcasts. onCreate loads fonts, migrates the hot-spot setting, inflates the
 * preferences, then runs one init method per setting; each init reads the current value from
 * DeviceHelper or shared preferences, sets the control and installs a change listener. Several
 * listeners save the new value and broadcast FINISH_READER through the activity captured in
 * onAttach, while others send a setting-specific action. Most listeners return false when the
 * fragment has no context, so the change is not applied.
 */
package com.bn.nook.reader.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.bn.nook.app.BaseSettingsFragment;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.StatusBarPrefs;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.settings.CustomSwitchPreference;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;

import com.bn.nook.util.FileUtils;

import com.lorvoro.lib.nookinterfaces.NookCoreContext;
import com.lorvoro.lib.nookinterfaces.ProductInterface;

import fonts.FontLoader;

import reader.state.DeviceHelper;

import app.model.ProfileHelper;

import com.lorvoro.app.lib.R;

import app.display.DebugFlags;
import app.display.ReaderCommonUIUtils;

public class ReaderSettingsFragment extends BaseSettingsFragment {
	private static final String TAG = "ReaderSettingsFragment";
	/**
	 * Set in onAttach; listeners use it rather than getActivity for broadcasts and DeviceHelper
	 * writes.
	 */
	private Activity mActivity;

	/**
	 * Maps stored orientation 1 and 2 to the same list index, and any other value, e.g. 0 or 5, to
	 * index 0.
	 */
	private int getOrientationSettingIndex() {
		final long profileId = ProfileHelper.getInstance(getActivity().getContentResolver()).getCurrentProfileId();
		switch (DeviceHelper.getOrientation(getActivity(), profileId)) {
		case 1:
			return 1;

		case 2:
			return 2;

		default:
			return 0;
		}

	}


	private void initAccessibilityPreference() {

		final CustomSwitchPreference cdSwitchItem = findPreference("pref_accessibility");

		// Only logs and broadcasts FINISH_READER; returning true lets the switch store its own new
		// state.
		cdSwitchItem.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if(getContext() == null){
					return false;
				}
				if ((Boolean) newValue) { // if the CheckBox get's checked
					if(DebugFlags.enabled) Log.d(TAG, " [READER][SETTINGS]                                [ACCESSIBILITY MODE ON] ");
				} else {  // CheckBox get's unchecked
					if(DebugFlags.enabled) Log.d(TAG, " [READER][SETTINGS]                                [ACCESSIBILITY MODE OFF] ");
				}

				Intent intent = new Intent("com.bn.intent.action.FINISH_READER");
				ActivityHelper.sendBroadcast(mActivity, intent);

				return true;
			}
		});

	}

	private void initEPub3DisplayThumbnailPreference() {

		final SwitchPreferenceCompat epub3DisplayThumbnailPref = (SwitchPreferenceCompat) findPreference("pref_display_thumbnail");

		epub3DisplayThumbnailPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				if(getContext() == null){
					return false;
				}

				Intent intent = new Intent("com.bn.intent.action.EPUB3_LAUNCH");
				// The EAN extra carries this preference's key string.
				intent.putExtra("EAN", "pref_display_thumbnail");
				ActivityHelper.sendBroadcast(mActivity, intent);

				return true;

			}

		});

	}

	private void initShowStatusBarPreference() {
		final SwitchPreferenceCompat showStatusBarPreference = (SwitchPreferenceCompat) findPreference("pref_show_statusbar");
		if (showStatusBarPreference == null) {
			return;
		}
		// When the setting is disabled, the switch stays visible but greyed out and cannot be
		// changed.
		if(AppSettingsUtils.isStatusBarSettingDisabled(this.getContext()))
			showStatusBarPreference.setEnabled(false);
		// The value lives under a StatusBarPrefs key rather than the switch's own key, so it is
		// read and written by hand below.
		final String statusBarKey = StatusBarPrefs.getPreferenceKey(getActivity());
		SharedPreferences sharedPreferences = null;
		if(getActivity() != null) {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}
		// Captured before the listener; if there was no activity at setup, the listener skips the
		// write but still broadcasts.
		final SharedPreferences sharedPrefs = sharedPreferences;
		showStatusBarPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if(getContext() == null){
                return false;
            }

            if ((Boolean) newValue) { // if the CheckBox get's checked
                if(DebugFlags.enabled) Log.d(TAG, " [READER][SETTINGS]                                [ShowStatusBar MODE ON] ");
            } else {  // CheckBox get's unchecked
                if(DebugFlags.enabled) Log.d(TAG, " [READER][SETTINGS]                                [ShowStatusBar MODE OFF] ");
            }
            if (sharedPrefs != null) {
                sharedPrefs.edit().putBoolean(statusBarKey, (boolean) newValue).apply();
            }
            Intent intent = new Intent("com.bn.intent.action.STATUS_BAR_MODE_CHANGE");
            ActivityHelper.sendBroadcast(mActivity, intent);
            return true;
        });
		if (sharedPreferences != null) {
			// Initial state comes from the StatusBarPrefs key, false when it is unset.
			showStatusBarPreference.setChecked(sharedPreferences.getBoolean(statusBarKey, false));
		}
	}


    private void initVerticalScrollingPref() {
        final SwitchPreferenceCompat verticalScrollingPref = (SwitchPreferenceCompat)findPreference("pref_vertical_scrolling");
        if (verticalScrollingPref == null)
                return;

        final Context context = getContext();
        if (context == null)
            return;

        // The profile id is read once here, and the listener below reuses it for every change.
        final long profileId = ProfileHelper.getInstance(context.getContentResolver()).getCurrentProfileId();

        verticalScrollingPref.setChecked(
            DeviceHelper.isVerticalScrollingEnabled(
                context,
                profileId));

        verticalScrollingPref.setOnPreferenceChangeListener(
            (preference, value) -> {
                // There is no context check in this listener: it writes through the context
                // captured at setup.
                DeviceHelper.setVerticalScrollingEnabled(
                    context,
                    (boolean)value,
                    profileId);

                Intent intent = new Intent("com.bn.intent.action.FINISH_READER");

                ActivityHelper.sendBroadcast(
                    mActivity,
                    intent);

                return true;
            });
    }


	private void initVolumeBtnPref() {
		Preference preference = findPreference("pref_volume_btn_page_turn");
		// On EPD devices the volume-button page-turn option is removed from the general category,
		// so no listener is set.
		if ( EpdUtils.isEpdDevice() )	{
			PreferenceCategory cat = (PreferenceCategory) findPreference("pref_general_settings");
			cat.removePreference(preference);
		} else {

			preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if(getContext() == null){
						return false;
					}

					if ((Boolean) newValue) { // if the CheckBox get's checked
						if(DebugFlags.enabled) Log.d(TAG, " [READER][SETTINGS] [VOLUME BUTTONS ENABLED FOR PAGE TURN] ");
					} else {  // CheckBox get's unchecked
						if(DebugFlags.enabled) Log.d(TAG, " [READER][SETTINGS] [VOLUME BUTTONS DISABLED FOR PAGE TURN] ");
					}

					Intent intent = new Intent("com.bn.intent.action.VOLUME_BUTTON_PAGE_TURN");
					ActivityHelper.sendBroadcast(mActivity, intent);

					return true;
				}
			});

		}

	}


	protected int getAnimationMode(Context context) {
		DebugFlags.NavigationMode mode = DeviceHelper.getAnimationMode(context);
		// Maps modes to list indices: curl 2, slide 1, anything else 0, matching the cases in
		// initAnimationPref.
		if(mode == DebugFlags.NavigationMode.NAVIGATION_CURL_MODE) {
			return 2;
		} else if(mode == DebugFlags.NavigationMode.NAVIGATION_SLIDE_MODE) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public String getFragmentTitle() {
		return getString(R.string.settings_title_setting_reader);

	}

	/**
	 * A subclass overriding this changes which XML onCreate inflates.
	 */
	protected int getPreferencesResource() {
		return R.xml.epub_settings;
	}

	protected void init2PageModePref() {
		final long profileId = ProfileHelper.getInstance(getActivity().getContentResolver()).getCurrentProfileId();
		final ListPreference pageModePref = (ListPreference) findPreference("pref_2pagemode");
		if (pageModePref == null)
			return;
		// Phones hide the setting; other devices select the stored index, e.g. a stored 1 selects
		// the second list entry.
		if (DeviceUtils.isPhone()) {
			// hide 2 page mode setting.
			pageModePref.setVisible(false);
		} else {
			pageModePref.setValueIndex(DeviceHelper.getTwoPageMode(getActivity(), profileId));
			pageModePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if(getContext() == null){
						return false;
					}
					// newValue is the entry value string parsed as an index, so entry values must
					// be "0", "1" and so on in array order; "1" saves mode 1 and shows
					// epub2PageModeArray[1] as the summary.
					int index = Integer.parseInt((String) newValue);

					DeviceHelper.setTwoPageMode(mActivity, index, profileId);

					// Set the summary to reflect the new value.
					String[] NOOK2PageModeArray = getResources().getStringArray(R.array.epub2PageModeArray);
					pageModePref.setSummary(NOOK2PageModeArray[index]);

					Intent intent = new Intent("com.bn.intent.action.FINISH_READER");
					ActivityHelper.sendBroadcast(mActivity, intent);

					return true;
				}
			});

		}

	}

	protected void initAnimationPref() {
		final ListPreference animationPref = (ListPreference) findPreference("pref_animation");
		// Without hasFeature(19) the pref_animation_settings entry is removed and the method
		// returns before the drp list is set up.
		if(animationPref != null && !NookApplication.hasFeature(19)) {
			getPreferenceScreen().removePreference(findPreference("pref_animation_settings"));
			return;
		}

		animationPref.setValueIndex(getAnimationMode(getActivity()));
		animationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if(getContext() == null){
					return false;
				}
				if (DebugFlags.enabled) Log.d(TAG, "ANIMATION MODE = " + newValue);
				int index = Integer.parseInt((String) newValue);

				switch (index) {
					case 0:
						animationPref.setValueIndex(0);

						DeviceHelper.setAnimationMode(mActivity, DebugFlags.NavigationMode.NAVIGATION_TAP_MODE);
						break;

					case 1:
						animationPref.setValueIndex(1);
						DeviceHelper.setAnimationMode(mActivity, DebugFlags.NavigationMode.NAVIGATION_SLIDE_MODE);

						break;

					case 2:
						animationPref.setValueIndex(2);

						DeviceHelper.setAnimationMode(mActivity, DebugFlags.NavigationMode.NAVIGATION_CURL_MODE);
						break;
				}
				// Set the summary to reflect the new value.
				String[] animationArray = getResources().getStringArray(R.array.epubAnimationArray);
				animationPref.setSummary(animationArray[index]);

				Intent intent = new Intent("com.bn.intent.action.FINISH_READER");
				ActivityHelper.sendBroadcast(mActivity, intent);
				// Returning false stops the library from storing newValue itself; setValueIndex in
				// the switch has already applied it.
				return false;
			}
		});

		// Animation Preference for the Drp PageTurn Mode
		final ListPreference drpAnimationPref = (ListPreference) findPreference("pref_drp_animation");

		// EPD devices always show the first drp entry; others read a stored 1-based string,
		// default "2", so the default selects index 1.
		if ( EpdUtils.isEpdDevice() )	{
			drpAnimationPref.setValueIndex(0);
		} else {

			String drpMode = getActivity().getSharedPreferences(
					getActivity().getPackageName() + "_preferences",
					Context.MODE_MULTI_PROCESS)
					.getString("pref_drp_animation",
							"2");
			drpAnimationPref.setValueIndex(Integer.parseInt(drpMode) - 1);
		}
		drpAnimationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if(getContext() == null){
					return false;
				}
				String drpSwitch = (String)newValue;
				int index = Integer.parseInt(drpSwitch);

				// Set the summary to reflect the new value.
				String[] drpAnimationArray = getResources().getStringArray(R.array.drpAnimationArray);
				// Stored values are 1-based, so "3" shows drpAnimationArray[2].
				drpAnimationPref.setSummary(drpAnimationArray[index-1]);

				SharedPreferences.Editor prefEditor = mActivity.getSharedPreferences(mActivity.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS).edit();
				prefEditor.putString("pref_drp_animation",drpSwitch);
				// The listener returns commit's result, so the list takes the new value only when
				// the write succeeded.
				return prefEditor.commit();
			}

		});
	}

	protected void initOrientationPref() {
		final ListPreference orientationPref = (ListPreference) findPreference("pref_orientation");
		if (orientationPref == null)
			return;
		// Read once at setup; each later change is compared with this value to decide whether to
		// broadcast.
		final int orientationSetting = getOrientationSettingIndex();

		// Set the orientation preference value depending on the current setting.
		orientationPref.setValueIndex(orientationSetting);
		orientationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if(getContext() == null){
					return false;
				}
				if (DebugFlags.enabled) Log.d(TAG, "ORIENTATION = " + newValue);
				// Unlike the vertical-scrolling listener, this one reads the profile id again on
				// every change.
				long profileId = ProfileHelper.getInstance(mActivity.getContentResolver()).getCurrentProfileId();
				int index = Integer.parseInt((String) newValue);
				switch (index) {
					case 0:
						orientationPref.setValueIndex(0);
						DeviceHelper.setOrientation(mActivity, 0, profileId);
						break;

					case 1:
						orientationPref.setValueIndex(1);
						DeviceHelper.setOrientation(mActivity, 1, profileId);
						break;

					case 2:
						orientationPref.setValueIndex(2);
						DeviceHelper.setOrientation(mActivity, 2, profileId);
						break;
					default:
						orientationPref.setValueIndex(0);
						DeviceHelper.setOrientation(mActivity, 0, profileId);
						break;
				}

				// Set the summary to reflect the new value.
				String[] orientationArray = getResources().getStringArray(R.array.readerOrientationArray);
				orientationPref.setSummary(orientationArray[index]);

				// Opened at 0, picking 1 broadcasts and picking 0 does not, even after a change to
				// 1 in between, since orientationSetting is never updated.
				if (index != orientationSetting) {
					Intent intent = new Intent("com.bn.intent.action.FINISH_READER");
					ActivityHelper.sendBroadcast(mActivity, intent);
				}
				// As in the animation listener, false keeps the library from storing newValue;
				// setValueIndex has already applied it.
				return false;
			}
		});
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Fonts are loaded before super.onCreate and before any preference is inflated.
		FontLoader.load(getActivity());

		super.onCreate(savedInstanceState);
		if(DebugFlags.enabled) Log.d(TAG, " [READER][SETTINGS]      [ON CREATE] ");
        // Runs before inflation, so the inflated preferences read the migrated value from the
        // default shared preferences.
        ReaderCommonUIUtils.migrateHotSpotPref(
            PreferenceManager.getDefaultSharedPreferences(getActivity()));
		addPreferencesFromResource(getPreferencesResource());

		// Each init looks up preferences by key, so all of them must run after
		// addPreferencesFromResource.
		initVolumeBtnPref();
		initAnimationPref();
		init2PageModePref();
		initOrientationPref();

		initAccessibilityPreference();

        initShowStatusBarPreference();

		Preference adeModeActivationPref = findPreference("pref_ade_activation");
		// Without hasFeature(17) the ADE activation entry is removed from the other-settings
		// category.
		if (adeModeActivationPref != null && !NookApplication.hasFeature(17)) {
			PreferenceCategory cat = (PreferenceCategory) findPreference("pref_other_settings");
			cat.removePreference(adeModeActivationPref);
		}

		//EPUB3 Thumbnail Display Setting
		initEPub3DisplayThumbnailPreference();

        initVerticalScrollingPref();
	}

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Preferences are loaded in onCreate.
    }


	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home is consumed with no action here; any other item returns false.
            case android.R.id.home:
                return true;
        }
        return false;
    }

	@Override
	public void onResume() {
		super.onResume();

		AnalyticsManager.getInstance().resume(getActivity(),AnalyticsTypes.ScreenType.EPUB_READER_SETTINGS);
        Preference dictionarySettings = findPreference("dictionary_settings");
        // The application context must implement NookCoreContext.Getter, and a default dictionary
        // must be a ParcelableProduct for the cast below.
        NookCoreContext.Getter coreContextProvider = (NookCoreContext.Getter) getActivity().getApplicationContext();
        ProductInterface current = coreContextProvider.getNookCoreContext().getDictionaryLookupStorage().getDefaultDictionary();
        // The dictionary title is shown only when its local file exists; a missing file or no
        // default dictionary shows the none string.
        if (current != null && FileUtils.doesFileExist(((ParcelableProduct) current).getLocalFilePath())) {
            dictionarySettings.setSummary(current.getTitle());
        } else {
            dictionarySettings.setSummary(R.string.settings_dictionary_none);
        }
	}


}
