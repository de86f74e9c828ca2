/*
 * Reads per-user home screen content settings from a shared preferences file named from the user
 * id, answering which content types to show and how many newspaper, magazine, catalog, download
 * and TV show issues to display. Boolean type flags default to true except recommendations, and
 * issue counts are numeric strings that fall back to a shared default string resource. Several
 * getters are also gated by NookApplication.hasFeature, so a missing feature reads as hidden or as
 * "0". Issue counts pass through getIssuesToDisplayValue, which maps the last entry of the issues
 * choice list to -1.
 */
package com.lorvoro.home.widget.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.lib.R;

public class HomeSettings {
    /**
     * Index of the last entry in the issues choice array; stays -1 when the array is missing,
     * which turns off the show-all mapping.
     */
    private int showAllEntriesIndex = -1;
    /**
     * Static and loaded once from the first context, then shared by every instance as the fallback
     * for all issue count keys.
     */
    private static String sIssuesDefaultValue;
    private final SharedPreferences mPreferences;
    private final String mPreferencesFileName;

    public HomeSettings(Context context, long uid) {
        this.mPreferencesFileName = "home_settings-" + uid;
        this.mPreferences = context.getSharedPreferences(this.mPreferencesFileName, 4);
        if (sIssuesDefaultValue == null) {
            sIssuesDefaultValue = context.getString(R.string.settings_issues_default_value);
        }
        CharSequence[] issuesEntries = context.getResources().getTextArray(R.array.settings_issues_entries);
        if (issuesEntries != null) {
            this.showAllEntriesIndex = issuesEntries.length - 1;
        }
    }

    public String getPreferencesFileName() {
        return this.mPreferencesFileName;
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public boolean shouldShowEmpty() {
        // True only when every type flag is off and every issue value is exactly "0"; movies and
        // recommendations play no part here.
        return !shouldShowApps() && !shouldShowBooks() && !shouldShowComics() && !shouldShowDocuments() && !shouldShowKids() && getNewspaperIssuesEntryValue().equals("0") && getCatalogIssuesEntryValue().equals("0") && getDownloadsIssuesEntryValue().equals("0") && getMagazineIssuesEntryValue().equals("0");
    }

    public boolean isAllTypeEnabled() {
        // A type whose feature is absent counts as enabled, so only features present on the device
        // must be switched on; books, documents, newspapers and magazines are always required.
        return (!NookApplication.hasFeature(2) || shouldShowApps()) && shouldShowBooks() && ((!NookApplication.hasFeature(4) || shouldShowComics()) && shouldShowDocuments() && ((!NookApplication.hasFeature(74) || shouldShowKids()) && !getNewspaperIssuesEntryValue().equals("0") && ((!NookApplication.hasFeature(75) || !getCatalogIssuesEntryValue().equals("0")) && ((!NookApplication.hasFeature(76) || !getDownloadsIssuesEntryValue().equals("0")) && !getMagazineIssuesEntryValue().equals("0")))));
    }

    public boolean shouldShowBooks() {
        return this.mPreferences.getBoolean("custom_type_books", true);
    }

    public boolean shouldShowApps() {
        return NookApplication.hasFeature(2) && this.mPreferences.getBoolean("custom_type_apps", true);
    }

    public boolean shouldShowComics() {
        return NookApplication.hasFeature(4) && this.mPreferences.getBoolean("show_comics", true);
    }

    public boolean shouldShowKids() {
        return NookApplication.hasFeature(74) && this.mPreferences.getBoolean("show_kids", true);
    }

    public boolean shouldShowMovies() {
        return this.mPreferences.getBoolean("custom_type_movies", true);
    }

    public boolean shouldShowDocuments() {
        return this.mPreferences.getBoolean("custom_type_myfiles", true);
    }

    public String getNewspaperIssuesEntryValue() {
        return this.mPreferences.getString("issues_news", sIssuesDefaultValue);
    }

    public int newspaperIssuesToDisplay() {
        return getIssuesToDisplayValue(getNewspaperIssuesEntryValue());
    }

    public String getMagazineIssuesEntryValue() {
        return this.mPreferences.getString("issues_mags", sIssuesDefaultValue);
    }

    public String getDownloadsIssuesEntryValue() {
        // Without the feature the stored value is ignored and "0" is returned, which
        // shouldShowEmpty and downloadsIssuesToDisplay read as no issues.
        if (NookApplication.hasFeature(76)) {
            return this.mPreferences.getString("downloads", sIssuesDefaultValue);
        }
        return "0";
    }

    public int magazineIssuesToDisplay() {
        return getIssuesToDisplayValue(getMagazineIssuesEntryValue());
    }

    /**
     * Builds a fresh instance for each call, rereading the default string and choice array, for
     * callers that hold no HomeSettings.
     */
    public static int downloadsIssuesToDisplay(Context ctx, long uid) {
        return new HomeSettings(ctx, uid).downloadsIssuesToDisplay();
    }

    public int downloadsIssuesToDisplay() {
        return getIssuesToDisplayValue(getDownloadsIssuesEntryValue());
    }

    public String getCatalogIssuesEntryValue() {
        if (NookApplication.hasFeature(75)) {
            return this.mPreferences.getString("issues_cats", sIssuesDefaultValue);
        }
        return "0";
    }

    public int tvShowIssuesToDisplay() {
        return getIssuesToDisplayValue(this.mPreferences.getString("issues_tv", sIssuesDefaultValue));
    }

    public int catalogIssuesToDisplay() {
        return getIssuesToDisplayValue(getCatalogIssuesEntryValue());
    }

    public int getIssuesToDisplayValue(String entryValue) {
        // A stored value that is not an integer makes parseInt throw NumberFormatException to the
        // caller.
        int issuesToDisplay = Integer.parseInt(entryValue);
        // Example: with five choice entries the show-all index is 4, so "4" returns -1 while "2"
        // returns 2 and "0" returns 0.
        if (this.showAllEntriesIndex < 0 || issuesToDisplay != this.showAllEntriesIndex) {
            return issuesToDisplay;
        }
        return -1;
    }

    public boolean shouldShowRecommendations() {
        return this.mPreferences.getBoolean("show_recommendations", false);
    }

    /**
     * Does the same as registerListener; unregistering needs the same listener object that was
     * registered.
     */
    public void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unRegisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
