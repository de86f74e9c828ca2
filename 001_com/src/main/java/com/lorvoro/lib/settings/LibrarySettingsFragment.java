/*
 * Builds the library settings screen, showing stored library preferences as switches and writing
 * each toggle back through LibraryPreferences. onCreate inflates the XML and wires the EPUB and
 * PDF download switches. Those two are gated on READ_EXTERNAL_STORAGE and pushed to
 * SideloadManager for the current profile. onResume re-checks that permission, re-applies the
 * download values, and binds the filter and stack switches. Each of those switches sets its
 * summary through setLibrarySettingsPrefSummery using a numeric scenario code. For some summaries
 * on EPD-type devices, the text gets white padding from addDummyTextForFlickerScreenToEPD.
 */
package com.lorvoro.lib.settings;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import com.bn.nook.app.BaseSettingsFragment;
import com.bn.nook.app.NookApplication;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.ConfigFlags;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.DefaultLibraryPreferences;
import com.lorvoro.lib.library.LibraryPreferences;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;

import sideload.SideloadManager;

import com.lorvoro.app.lib.R;

public class LibrarySettingsFragment
        extends BaseSettingsFragment {
    /**
     * Created in onCreate on top of mLibraryDao. It is the source of every switch state and the
     * target of every change.
     */
    private LibraryPreferences mPreferences;
    /**
     * Shared with mPreferences and also used for the current profile id and type passed to
     * SideloadManager.
     */
    private LibraryDao mLibraryDao;

    /**
     * Returns the text followed by a run of spaces and a period, with a solid_white foreground
     * span over only the added tail. For example, "Abc" has length 3, so the span runs from index
     * 3 to the new end and the original text keeps its normal color.
     */
    private SpannableStringBuilder addDummyTextForFlickerScreenToEPD(String aString) {
        SpannableStringBuilder spannableStringBuilder;
        ForegroundColorSpan foregroundColor =
                new ForegroundColorSpan(getResources().getColor(R.color.solid_white));
        // The length is taken before appending, so the span starts exactly where the padding
        // begins.
        int stringLength = aString.length();
        aString += "                                    .";
        spannableStringBuilder = new SpannableStringBuilder(aString);
        spannableStringBuilder.setSpan(foregroundColor, stringLength, aString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * Despite the name, returns a boolean: true when either EpdUtils check reports an EPD device
     * or variant. It selects the padded summaries.
     */
    private boolean getDeviceType() {
        return EpdUtils.isEpdDevice() || EpdUtils.isEpdDeviceVariant();
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.library_setting_title);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The DAO must exist before DefaultLibraryPreferences, which takes it as a constructor
        // argument.
        mLibraryDao = new LibraryDao(getContext(), true);
        mPreferences = new DefaultLibraryPreferences(getContext(), mLibraryDao);
        // Inflates the screen before any findPreference or removePreference call in this method.
        addPreferencesFromResource(R.xml.library_settings);
        // Without feature 57, the classic-grid entry is removed from the screen.
        if (!NookApplication.hasFeature(57)) {
            final PreferenceGroup preferenceScreen = getPreferenceScreen();
            preferenceScreen.removePreference(findPreference("pref_lib_classic_grid"));
        }
        final CustomSwitchPreference epubDownloadPreference =
                (CustomSwitchPreference) findPreference("pref_lib_enable_show_epub_downloads");
        // The null check lets the XML leave this switch out.
        if (epubDownloadPreference != null) {
            // If the storage permission is missing, the switch is always shown off, whatever
            // isSyncEnabled reports.
            if (ConfigFlags.isPermissionMissing(
                    NookApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                epubDownloadPreference.setChecked(false);
            } else {
                epubDownloadPreference.setChecked(mPreferences.isSyncEnabled());
            }
            // The change listener always returns true, so the switch takes the new position. If
            // the permission is missing, it only requests it with the "launch_sideload" tag and
            // does not update the setting. In both branches the media-type criteria lists are
            // cleared and the downloads-change broadcast is sent.
            epubDownloadPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (ConfigFlags.isPermissionMissing(
                        NookApplication.getContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityHelper.requestStoragePermission(
                            getContext(),
                            null, "launch_sideload");
                } else {
                    updateDownloadsEpubSettings((Boolean) newValue);
                }
                LibraryDao.DaoMediaType.cleanCriteriaLists();
                sendShowDownloadChange();
                return true;
            });
        }

        // Same pattern as the EPUB switch, but it reads isStoredFlag, writes through
        // updateDownloadsPDFSettings, and uses the "launch_sd_card" permission tag.
        final CustomSwitchPreference pdfDownloadPreference =
                (CustomSwitchPreference) findPreference("pref_lib_enable_show_pdf_downloads");
        if (pdfDownloadPreference != null) {
            if (ConfigFlags.isPermissionMissing(
                    NookApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                pdfDownloadPreference.setChecked(false);
            } else {
                pdfDownloadPreference.setChecked(mPreferences.isStoredFlag());
            }
            pdfDownloadPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (ConfigFlags.isPermissionMissing(
                        NookApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityHelper.requestStoragePermission(
                            getContext(), null, "launch_sd_card");
                } else {
                    updateDownloadsPDFSettings((Boolean) newValue);
                }
                LibraryDao.DaoMediaType.cleanCriteriaLists();
                sendShowDownloadChange();
                return true;
            });
        }
    }

    /**
     * Runs on every return to the screen, so a permission granted or revoked in the meantime is
     * reflected here. The listeners set up below are replaced on each resume rather than added
     * alongside the old ones.
     */
    @Override
    public void onResume() {
        super.onResume();
        final TwoStatePreference epubDownloadPreference =
                (CustomSwitchPreference) findPreference("pref_lib_enable_show_epub_downloads");
        if (epubDownloadPreference != null) {
            if (ConfigFlags.isPermissionMissing(
                    NookApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // A missing permission forces the switch off on screen only. The stored value and
                // the entitlements are left untouched.
                epubDownloadPreference.setChecked(false);
            } else {
                // Re-applies the switch's current state. updateDownloadsEpubSettings does nothing
                // when the stored value already matches.
                updateDownloadsEpubSettings(epubDownloadPreference.isChecked());
            }
        }
        final TwoStatePreference pdfDownloadPreference =
                (CustomSwitchPreference) findPreference("pref_lib_enable_show_pdf_downloads");
        if (pdfDownloadPreference != null) {
            if (ConfigFlags.isPermissionMissing(
                    NookApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                pdfDownloadPreference.setChecked(false);
            } else {
                updateDownloadsPDFSettings(pdfDownloadPreference.isChecked());
            }
        }
        // Each switch below follows the same steps: load the stored value, set the summary with
        // its scenario code, then on change update the summary and store the value. The listener
        // returns true so the switch accepts the change.
        final CustomSwitchPreference showShelfItemPreference =
                (CustomSwitchPreference) findPreference("key_show_items_in_shelves");
        if (showShelfItemPreference != null) {
            showShelfItemPreference.setChecked(mPreferences.isShowShelvesItem());
            // Scenario 3 selects the items-in-shelves summary pair in
            // setLibrarySettingsPrefSummery.
            setLibrarySettingsPrefSummery(mPreferences.isShowShelvesItem(), showShelfItemPreference, 3);
            showShelfItemPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Boolean boolValue = (Boolean) newValue;
                setLibrarySettingsPrefSummery(boolValue, showShelfItemPreference, 3);
                mPreferences.setShowShelvesItem(boolValue);
                return true;
            });
        }

        final CustomSwitchPreference downloadedItemOnlyPreference =
                (CustomSwitchPreference) findPreference("key_show_downloaded_items_only");
        if (downloadedItemOnlyPreference != null) {
            downloadedItemOnlyPreference.setChecked(mPreferences.isDownloadedOnly());
            setLibrarySettingsPrefSummery(
                    mPreferences.isDownloadedOnly(), downloadedItemOnlyPreference, 0);
            downloadedItemOnlyPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Boolean boolValue = (Boolean) newValue;
                setLibrarySettingsPrefSummery(boolValue, downloadedItemOnlyPreference, 0);
                mPreferences.setDownloadedOnly(boolValue);
                return true;
            });
        }
        final CustomSwitchPreference annotatedItemsOnlyPreference =
                (CustomSwitchPreference) findPreference("key_show_annotated_items_only");
        if (annotatedItemsOnlyPreference != null) {
            annotatedItemsOnlyPreference.setChecked(mPreferences.isAnnotatedOnly());
            setLibrarySettingsPrefSummery(
                    mPreferences.isAnnotatedOnly(), annotatedItemsOnlyPreference, 7);
            annotatedItemsOnlyPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Boolean boolValue = (Boolean) newValue;
                setLibrarySettingsPrefSummery(boolValue, annotatedItemsOnlyPreference, 7);
                mPreferences.setAnnotatedOnly(boolValue);
                return true;
            });
        }

        final CustomSwitchPreference unreadItemsOnlyPreference =
                (CustomSwitchPreference) findPreference("key_show_unread_items_only");
        if (unreadItemsOnlyPreference != null) {
            unreadItemsOnlyPreference.setChecked(mPreferences.isUnreadOnly());
            setLibrarySettingsPrefSummery(mPreferences.isUnreadOnly(), unreadItemsOnlyPreference, 1);
            unreadItemsOnlyPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Boolean boolValue = (Boolean) newValue;
                setLibrarySettingsPrefSummery(boolValue, unreadItemsOnlyPreference, 1);
                mPreferences.setLibraryUnreadOnly(boolValue);
                return true;
            });
        }

        final CustomSwitchPreference preOrderedItemsOnlyPreference =
                (CustomSwitchPreference) findPreference("key_show_preordered_only");
        if (preOrderedItemsOnlyPreference != null) {
            preOrderedItemsOnlyPreference.setChecked(mPreferences.isShowPreordered());
            // Scenario 9 maps to the preordered summaries, even though this switch is bound after
            // several lower codes.
            setLibrarySettingsPrefSummery(mPreferences.isShowPreordered(), preOrderedItemsOnlyPreference, 9);
            preOrderedItemsOnlyPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Boolean boolValue = (Boolean) newValue;
                setLibrarySettingsPrefSummery(boolValue, preOrderedItemsOnlyPreference, 9);
                mPreferences.setShowPreordered(boolValue);
                return true;
            });
        }

        final CustomSwitchPreference samplesItemsOnlyPreference =
                (CustomSwitchPreference) findPreference("key_show_samples_only");
        if (samplesItemsOnlyPreference != null) {
            samplesItemsOnlyPreference.setChecked(mPreferences.isShowSample());
            setLibrarySettingsPrefSummery(mPreferences.isShowSample(), samplesItemsOnlyPreference, 2);
            samplesItemsOnlyPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Boolean boolValue = (Boolean) newValue;
                setLibrarySettingsPrefSummery(boolValue, samplesItemsOnlyPreference, 2);
                mPreferences.setShowSample(boolValue);
                return true;
            });
        }

        final CustomSwitchPreference unsupportedPreference =
                (CustomSwitchPreference) findPreference("key_show_unsupported_only");
        if (unsupportedPreference != null) {
            unsupportedPreference.setChecked(mPreferences.isShowUnsupported());
            setLibrarySettingsPrefSummery(mPreferences.isShowUnsupported(), unsupportedPreference, 8);
            unsupportedPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Boolean boolValue = (Boolean) newValue;
                setLibrarySettingsPrefSummery(boolValue, unsupportedPreference, 8);
                mPreferences.setShowUnsupported(boolValue);
                return true;
            });
        }

        // Scenarios 4, 5 and 6 cover the library, shelf and author stack switches. Only 5 and 6
        // can get padded summaries.
        final CustomSwitchPreference showStacksInLibPreference =
                (CustomSwitchPreference) findPreference("pref_lib_enable_stacks");
        if (showStacksInLibPreference != null) {
            showStacksInLibPreference.setChecked(mPreferences.isEnableStack());
            setLibrarySettingsPrefSummery(mPreferences.isEnableStack(), showStacksInLibPreference, 4);
            showStacksInLibPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Boolean boolValue = (Boolean) newValue;
                setLibrarySettingsPrefSummery(boolValue, showStacksInLibPreference, 4);
                mPreferences.setEnableStack(boolValue);
                return true;
            });
        }
        final CustomSwitchPreference showStacksInShelfPreference =
                (CustomSwitchPreference) findPreference("pref_shelf_enable_stacks");
        if (showStacksInShelfPreference != null) {
            showStacksInShelfPreference.setChecked(mPreferences.isEnableShelvesStack());
            setLibrarySettingsPrefSummery(mPreferences.isEnableShelvesStack(), showStacksInShelfPreference, 5);
            showStacksInShelfPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Boolean boolValue = (Boolean) newValue;
                setLibrarySettingsPrefSummery(boolValue, showStacksInShelfPreference, 5);
                mPreferences.setEnableShelvesStack(boolValue);
                return true;
            });
        }
        final CustomSwitchPreference showStacksInAuthorsPreference =
                (CustomSwitchPreference) findPreference("pref_enable_author_stacks");
        if (showStacksInAuthorsPreference != null) {
            showStacksInAuthorsPreference.setChecked(mPreferences.isEnableAuthorSorting());
            setLibrarySettingsPrefSummery(mPreferences.isEnableAuthorSorting(), showStacksInAuthorsPreference, 6);
            showStacksInAuthorsPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Boolean boolValue = (Boolean) newValue;
                setLibrarySettingsPrefSummery(boolValue, showStacksInAuthorsPreference, 6);
                mPreferences.setEnableAuthorSorting(boolValue);
                return true;
            });
        }
        AnalyticsManager.getInstance().resume(getActivity(), AnalyticsTypes.ScreenType.SETTINGS_LIBRARY);
        // When downloads should be hidden, the entry keyed by pref_show_donwloads is removed on
        // every resume. The null check covers later resumes, after it is already gone.
        if (ActivityHelper.shouldHideDownloadsOption()) {
            Preference pUnCheckDownloadsShown = findPreference(getString(R.string.pref_show_donwloads));
            if (pUnCheckDownloadsShown != null) {
                getPreferenceScreen().removePreference(pUnCheckDownloadsShown);
            }
        }
    }

    /**
     * Sets the switch summary from a code and its on/off value. Codes map to: 0 downloaded, 1
     * unread, 2 samples, 3 shelf items, 4 library stacks, 5 shelf stacks, 6 author stacks, 7
     * annotated, 8 unsupported, 9 preordered. Any other code leaves the summary unchanged.
     */
    private void setLibrarySettingsPrefSummery(boolean value, CustomSwitchPreference preference,
                                               int scenario) {
        switch (scenario) {
            case 0:
                // Only the on state of codes 0, 5, 6 and 7 checks the device type. For example,
                // value=true with code 0 on an EPD-type device sets the padded downloaded-only
                // text.
                if (value) {
                    if (getDeviceType()) {
                        preference.setSummary(
                                addDummyTextForFlickerScreenToEPD(
                                        getString(
                                                R.string.pref_show_downloaded_items_only_summary)));
                    } else {
                        preference.setSummary(R.string.pref_show_downloaded_items_only_summary);
                    }
                } else {
                    preference.setSummary(R.string.pref_show_both_downloaded_undownload_items_only_summary);
                }
                break;
            case 1:
                if (value) {
                    preference.setSummary(R.string.pref_show_unread_items_only_summary);
                } else {
                    preference.setSummary(R.string.pref_show_both_read_unread_items_only_summary);
                }
                break;
            case 2:
                if (value) {
                    preference.setSummary(R.string.pref_show_samples_only_summary);
                } else {
                    preference.setSummary(R.string.pref_show_no_samples_only_summary);
                }
                break;
            case 4:
                if (value) {
                    preference.setSummary(R.string.pref_lib_stack_mode_summary);
                } else {
                    preference.setSummary(R.string.pref_lib_no_stack_mode_summary);
                }
                break;
            case 5:
                if (value) {
                    if (getDeviceType()) {
                        preference.setSummary(
                                addDummyTextForFlickerScreenToEPD(
                                        getString(
                                                R.string.pref_shelf_stack_mode_summary)));
                    } else {
                        preference.setSummary(R.string.pref_shelf_stack_mode_summary);
                    }
                } else {
                    preference.setSummary(R.string.pref_shelf_no_stack_mode_summary);
                }
                break;
            case 6:
                if (value) {
                    if (getDeviceType()) {
                        preference.setSummary(
                                addDummyTextForFlickerScreenToEPD(
                                        getString(
                                                R.string.pref_lib_stack_by_author_summary)));
                    } else {
                        preference.setSummary(R.string.pref_lib_stack_by_author_summary);
                    }
                } else {
                    preference.setSummary(R.string.pref_lib_no_stack_by_author_summary);
                }
                break;
            case 7:
                if (value) {
                    if (getDeviceType()) {
                        preference.setSummary(
                                addDummyTextForFlickerScreenToEPD(
                                        getString(
                                                R.string.pref_show_annotated_items_only_summary)));
                    } else {
                        preference.setSummary(R.string.pref_show_annotated_items_only_summary);
                    }
                } else {
                    preference.setSummary(R.string.pref_show_both_annotated_clean_items_summary);
                }
                break;
            case 8:
                if (value) {
                    preference.setSummary(R.string.pref_show_unsupported_summary);
                } else {
                    preference.setSummary(R.string.pref_show_no_unsupported_summary);
                }
                break;
            case 9:
                if (value) {
                    preference.setSummary(R.string.pref_show_preordered_only_summary);
                } else {
                    preference.setSummary(R.string.pref_show_no_preordered_only_summary);
                }
                break;
            // Case 3 has no break of its own, but it falls into default, which only breaks, so
            // nothing else runs.
            case 3:
                if (value) {
                    preference.setSummary(R.string.pref_show_items_in_shelves_summary);
                } else {
                    preference.setSummary(R.string.pref_show_no_items_in_shelves_summary);
                }
            default:
                break;
        }
    }

    /**
     * Tells listeners that the downloads display changed. Both download switch listeners send it
     * after every change, even when only a permission request was made.
     */
    private void sendShowDownloadChange() {
        Intent intent = new Intent("com.lorvoro.home.widget.ACTION_SHOW_DOWNLOADS_CHANGE");
        ActivityHelper.sendBroadcast(getActivity(), intent);
    }

    /**
     * Acts only when the requested value differs from isSyncEnabled. It then stores it through
     * setGlobalFlag and updates EPUB entitlements for the current profile. For example, stored
     * true with prefValue true makes no calls.
     */
    private void updateDownloadsEpubSettings(boolean prefValue) {
        if (mPreferences.isSyncEnabled() != prefValue) {
            mPreferences.setGlobalFlag(prefValue);
            SideloadManager.getDefaultInstance().updateEpubDownloadEntitlements(
                    prefValue, mLibraryDao.getCurrentProfileId(), mLibraryDao.getCurrentProfileType());
        }
    }

    /**
     * Same guard for PDF: compares with isStoredFlag, stores through setSyncedFlag, and updates
     * PDF entitlements only on a difference.
     */
    private void updateDownloadsPDFSettings(boolean prefValue) {
        if (mPreferences.isStoredFlag() != prefValue) {
            mPreferences.setSyncedFlag(prefValue);
            SideloadManager.getDefaultInstance().updatePdfDownloadEntitlements(
                    prefValue, mLibraryDao.getCurrentProfileId(), mLibraryDao.getCurrentProfileType());
        }
    }

    /**
     * Left empty. Inflation happens in onCreate through addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
