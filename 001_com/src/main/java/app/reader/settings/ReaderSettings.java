/*
 * Keeps the reader's layout and display preferences in one process-wide instance, backed by a
 * per-profile SharedPreferences file. loadSettings must run first: it copies the activity's own
 * preferences into the profile file when that file is absent, resolves the theme (legacy colour
 * mapping on a first load, lookup by theme name otherwise, then a dark-mode swap) and upgrades old
 * font sizes. Most ReaderSettingsContract setters change one field and call notifySettingsChanged,
 * which saves every field through clearSelection and posts message 939 to the registered Handler.
 * Getters return the fields in memory, while per-guid tip flags are read and written straight to
 * the preferences.
 */
package app.reader.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import app.display.ReaderThemeUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.DrpConfig;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.DeviceUtils;

import java.io.File;
import java.util.List;

import prefs.PreferenceMigrator;
import reader.state.FontFamilyItem;
import settings.ReaderSettingsContract;

/**
 * The settings for the reader layout and features
 */
public class ReaderSettings implements ReaderSettingsContract {

    private static final String TAG = "Settings";
    /**
     * Created eagerly, so the field defaults below hold until loadSettings replaces them; members
     * that read mPreferences directly need loadSettings to have run.
     */
    private static ReaderSettings instance = new ReaderSettings();

    private static final String CURRENT_VERSION = "CURRENT_VERSION";

    private boolean mShowDefaultDefaultTip = true;

    private boolean mShowArticleTip = true;
    private boolean mShowPureReadingTip = true;

    /**
     * Starts at the custom theme index, the same value loadSettings writes when no stored colours
     * exist.
     */
    private int mBackgroundColor = ReaderThemeUtils.getCustomThemeIndex();
    private String mThemeName = "";
    private int mFontSize = 4;
    private int mFontFamily = 3;
    private int mLineHeight = 2;
    private int mTextColor = ReaderThemeUtils.getCustomThemeIndex();
    private int mMargin = 2;
    private boolean mShowNotes;
    private boolean mPublisherSettings;

    private SharedPreferences mPreferences;
    /**
     * Makes the build-and-commit in clearSelection run one thread at a time.
     */
    private Object mLock = new Object();
    private Handler mHandler;
    private String mCurrentVersion;

    private ReaderSettings() {
    }

    public static ReaderSettings getInstance() {
        return instance;
    }

    /**
     * Converts a colour index from the older scheme used on 2014 devices: 2 becomes 6, 3 becomes
     * 5, 4 becomes 2, 5 and 6 both become 3, and 1 or any other value becomes 1.
     */
    private int mapLegacyColor(int color) {
        switch (color) {
        case 2:
            return 6;
        case 3:
            return 5;
        case 4:
            return 2;
        case 5:
            return 3;
        case 6:
            return 3;
        case 1:
        default:
            return 1;
        }
    }

    /**
     * Runs only while FONT_SIZE_VERSION is below 1. It maps sizes 1 to 10 onto 8 to 13 (for
     * example 5 becomes 10) and leaves any other value unchanged, then stores version 1 so the
     * mapping never runs twice on the same file.
     */
    private void upgradeFontSizeSetting() {
        Log.d(TAG, "doesNeedToUpgradeFontSizeSetting() = " + needsFontSizeUpgrade());
        if (!needsFontSizeUpgrade()) {
            return;
        }
        final int oldSize = mFontSize;
        switch (mFontSize) {
        case 1:
            mFontSize = 8;
            break;
        case 2:
        case 3:
            mFontSize = 9;
            break;
        case 4:
        case 5:
            mFontSize = 10;
            break;
        case 6:
        case 7:
            mFontSize = 11;
            break;
        case 8:
        case 9:
            mFontSize = 12;
            break;
        case 10:
            mFontSize = 13;
            break;
        }
        Log.d(TAG, "Upgrade mFontSize from " + oldSize + " to " + mFontSize);
        // Uses apply, which writes in the background, unlike the commit calls elsewhere in this
        // class.
        mPreferences.edit().putInt(("FONT_SIZE"),(mFontSize))
                .putInt((FONT_SIZE_VERSION),(1)).apply();
    }

    /**
     * Saves the settings and notifies the Handler of a change in the settings
     */
    private void notifySettingsChanged() {
        if (DrpConfig.DEBUG) {
            Log.d(TAG, " [DRP]     [SETTINGS CHANGED] ");
        }
        // Saves every field before the Handler hears of the change, so a listener that reads the
        // preferences sees the new values.
        clearSelection();
        if (mHandler != null) {
            // Removing a pending 939 before sending makes a burst of quick changes leave a single
            // queued message.
            mHandler.removeMessages(939);
            mHandler.sendEmptyMessage(939);
        }
    }

    /**
     * In dark mode, a stored theme equal to the current theme name is swapped for the last theme;
     * in light mode, the last theme is swapped back for the current one. Nothing changes unless
     * the names match exactly, and both colour indices move together.
     */
    private void applyDarkModeTheme(DRPCommonActivity activity) {
        Log.d(TAG, "AndroidUtils.isDarkModeOn(activity) = " + ActivityHelper.isDarkModeOn(activity) + ", mThemeName = " + mThemeName
                + ", mBackgroundColor = " + mBackgroundColor + ", mTextColor = " + mTextColor);
        if (ActivityHelper.isDarkModeOn(activity)) {
            if (mThemeName.equals(ReaderThemeUtils.getCurrentThemeName())) {
                mThemeName = ReaderThemeUtils.getLastThemeName();
                mBackgroundColor = ReaderThemeUtils.getLastThemeIndex();
                mTextColor = ReaderThemeUtils.getLastThemeIndex();
                mPreferences.edit()
                .putString(("THEME_NAME"),(mThemeName))
                .putInt(("BACKGROUND_COLOR"), mBackgroundColor)
                .putInt(("TEXT_COLOR"),(mTextColor))
                .commit();
            }
        } else {
            if (mThemeName.equals(ReaderThemeUtils.getLastThemeName())) {
                mThemeName = ReaderThemeUtils.getCurrentThemeName();
                mBackgroundColor = ReaderThemeUtils.getCustomThemeIndex();
                mTextColor = ReaderThemeUtils.getCustomThemeIndex();
                mPreferences.edit()
                .putString(("THEME_NAME"),(mThemeName))
                .putInt(("BACKGROUND_COLOR"), mBackgroundColor)
                .putInt(("TEXT_COLOR"),(mTextColor))
                .commit();
            }
        }
    }

    /**
     * Copies the activity's private preferences into the profile file only when that file does not
     * yet exist on disk, so later loads keep the profile's own values.
     */
    private void migratePreferences(DRPCommonActivity activity, String filename) {
        if (hasPreferencesFile(activity, filename))
        {
            return;
        }

        SharedPreferences oldPreferences = activity.getPreferences(Context.MODE_MULTI_PROCESS);
        SharedPreferences newPreferences = activity.getSharedPreferences(
                filename, Context.MODE_MULTI_PROCESS);
        PreferenceMigrator.migrate(oldPreferences, newPreferences);
    }

    private static final String FONT_SIZE_VERSION = "FONT_SIZE_VERSION";
    private boolean needsFontSizeUpgrade() {
        // A file without the key reads as version 0, so it gets the upgrade.
        return mPreferences.getInt(FONT_SIZE_VERSION, 0) < 1;
    }

    /**
     * Loads the settings from the shared preferences.
     *
     * @param activity the activity whose preferences are loaded
     */
    public void loadSettings(DRPCommonActivity activity) {
        if (DrpConfig.DEBUG) {
            Log.d(TAG, "loadSettings");
        }

        // Each profile id gets its own preferences file.
        String filename = "DrpReaderPreferences" + activity.getProfileIdValue();
        migratePreferences(activity, filename);

        mMargin = activity.getResources().getInteger(DimenIds.article_default_margin);
        // Keeps the first three characters of the version name, so "4.5.1" gives "4.5"; a name
        // shorter than three characters makes substring throw.
        String latestVersion = DeviceUtils.getVersionNameFromManifest(activity)
                .substring(0, 3);
        mPreferences = activity.getSharedPreferences(filename, Context.MODE_MULTI_PROCESS);
        // An empty stored version marks the first load of this profile file.
        mCurrentVersion = mPreferences.getString(CURRENT_VERSION, "");

        if (DrpConfig.DEBUG) {
            Log.d(TAG, "loadSettings: current version = " + mCurrentVersion + ", latest version = " + latestVersion);
        }

        if (TextUtils.isEmpty(mCurrentVersion)) {
            mCurrentVersion = latestVersion;

            // -1 means no TEXT_COLOR was ever stored; only a stored colour on a 2014 device takes
            // the legacy mapping.
            int textColor = mPreferences.getInt(("TEXT_COLOR"), -1);
            if (textColor != -1 && DeviceUtils.getNookDeviceYear() == 2014) {
                // Upgrade the colour settings of an older version
                int backgroundIndex = mPreferences
                        .getInt(("BACKGROUND_COLOR"), ReaderThemeUtils.getCustomThemeIndex());
                mTextColor = mapLegacyColor(textColor);
                mBackgroundColor = mapLegacyColor(backgroundIndex);

                mThemeName = mPreferences.getString(("THEME_NAME"), "");
                if (TextUtils.isEmpty(mThemeName)) {
                    mThemeName = ReaderThemeUtils.getThemeNameAt(mBackgroundColor);
                }
                // The background index is derived again from the theme name, so the name overrides
                // the mapped colour.
                mBackgroundColor = ReaderThemeUtils.findThemeIndex(mThemeName);
                Log.i(TAG, "upgrade old setting: " + textColor);
            } else {
                // No stored settings: use the defaults
                mBackgroundColor = ReaderThemeUtils.getCustomThemeIndex();
                mThemeName = ReaderThemeUtils.getCurrentThemeName();
                mTextColor = ReaderThemeUtils.getCustomThemeIndex();
            }
            // Writes the default font size together with FONT_SIZE_VERSION 1, so
            // upgradeFontSizeSetting skips this file later; any FONT_SIZE already stored is
            // replaced.
            mPreferences
                    .edit()
                    .putInt(("BACKGROUND_COLOR"), mBackgroundColor)
                    .putString(("THEME_NAME"), mThemeName)
                    .putInt(("TEXT_COLOR"), mTextColor)
                    .putInt(("FONT_SIZE"),
                            activity.getResources().getInteger(
                                    DimenIds.default_font_size_index_for_drp))
                    .putInt((FONT_SIZE_VERSION), 1)
                    .putString(CURRENT_VERSION, mCurrentVersion)
                    .commit();
        } else {
            // The stored version is written only when it differs from the manifest's.
            if (!mCurrentVersion.equals(latestVersion)) {
                mCurrentVersion = latestVersion;
                mPreferences
                        .edit()
                        .putString(CURRENT_VERSION, mCurrentVersion)
                        .commit();
            }
            mTextColor = mPreferences.getInt(("TEXT_COLOR"), 1);
            mBackgroundColor = mPreferences.getInt(("BACKGROUND_COLOR"),
                    ReaderThemeUtils.getCustomThemeIndex());
            mThemeName = mPreferences.getString(("THEME_NAME"), "");
            if (TextUtils.isEmpty(mThemeName)) {
                mThemeName = ReaderThemeUtils.getThemeNameAt(mBackgroundColor);
            }
            // Both colour indices are derived from the theme name, so the TEXT_COLOR read just
            // above is replaced before it is saved again.
            mTextColor = ReaderThemeUtils.findThemeIndex(mThemeName);
            mBackgroundColor = ReaderThemeUtils.findThemeIndex(mThemeName);
            mPreferences
                    .edit()
                    .putInt(("BACKGROUND_COLOR"), mBackgroundColor)
                    .putString(("THEME_NAME"), mThemeName)
                    .putInt(("TEXT_COLOR"), mTextColor)
                    .commit();
        }
        // Runs after the theme is resolved so that dark mode can still change it.
        applyDarkModeTheme(activity);

        mFontSize = mPreferences.getInt(("FONT_SIZE"),
                activity.getResources().getInteger(DimenIds.default_font_size_index_for_drp));
        // Has to follow the FONT_SIZE read, since it converts the value just loaded.
        upgradeFontSizeSetting();
        mFontFamily = mPreferences.getInt(("FONT_FAMILY"), 3);
        mLineHeight = mPreferences.getInt(("LINE_HEIGHT"), 2);
        mMargin = mPreferences.getInt(("MARGIN"), activity
                .getResources().getInteger(DimenIds.article_default_margin));
        mShowNotes = mPreferences.getBoolean(("SHOW_NOTES"), true);
        mPublisherSettings = mPreferences.getBoolean(("PUBLISHER_SETTINGS"), false);
        mShowArticleTip = mPreferences.getBoolean(("SHOW_ARTICLE_TIP"), true);
        mShowPureReadingTip = mPreferences.getBoolean(("SHOW_PURE_READING_TIP"), true);
    }

    public boolean hasPreferencesFile(DRPCommonActivity activity, String filename) {
        // Looks for the standard SharedPreferences XML file under the app's data directory.
        File file = new File(activity.getApplicationInfo().dataDir +
                              "/shared_prefs/" + filename + ".xml");
        return file.exists();
    }

    /**
     * Sets the Handler for the settings
     *
     * @param h the Handler that is notified of changes
     */
    public void setHandler(Handler h) {
        mHandler = h;
    }

    @Override
    public void setPageOffset(int pageIndex) {
        // Stores the value as mFontSize, which getMargin returns.
        mFontSize = pageIndex;
        notifySettingsChanged();
    }

    @Override
    public void setBrightness(int color) {
        mBackgroundColor = color;
        // Turns the index into a theme name and back into an index, so a value with no theme is
        // replaced by whatever findThemeIndex returns for the name found.
        mThemeName = ReaderThemeUtils.getThemeNameAt(mBackgroundColor);
        mBackgroundColor = ReaderThemeUtils.findThemeIndex(mThemeName);
        notifySettingsChanged();
    }

    @Override
    public int getCurrentPage() {
        return mTextColor;
    }

    @Override
    public void setCurrentPage(int page) {
        // Stores the value as mMargin, which getFontSize returns.
        mMargin = page;
        notifySettingsChanged();
    }

    @Override
    public int getTotalPages() {
        return mLineHeight;
    }

    @Override
    public boolean isAnimating() {
        return mPublisherSettings;
    }

    @Override
    public int getFontSize() {
        return mMargin;
    }

    @Override
    public int getMargin() {
        return mFontSize;
    }

    @Override
    public boolean isNightMode() {
        return mShowArticleTip;
    }

    @Override
    public void setFullScreen(boolean onOff) {
        if (DrpConfig.DEBUG) {
            Log.d(TAG, " [DRP]     [SHOW ARTICLE TIP] ");
        }
        // Saved through clearSelection without posting 939, so the Handler is not told.
        mShowArticleTip = onOff;
        clearSelection();
    }

    @Override
    public int getLineSpacing() {
        return mBackgroundColor;
    }

    @Override
    public void setLineSpacing(int pages) {
        mLineHeight = pages;
        notifySettingsChanged();
    }

    @Override
    public boolean hasNote(String guid) {
        // Reads the per-guid flag that setSelectionState writes; a guid never written counts as
        // true.
        return mPreferences.getBoolean("SHOW_ZOOMVIEW_TIP"
                + guid, true);
    }

    @Override
    public void setTocVisible(boolean visibility) {
        // Stores the value as mPublisherSettings, which isAnimating returns.
        mPublisherSettings = visibility;
        notifySettingsChanged();
    }

    @Override
    public void setSelectionState(boolean showTip, String guid) {
        if (DrpConfig.DEBUG) {
            Log.d(TAG, " [DRP]     [SHOW ZOOM VIEW TIP] ");
        }
        // Writes only this guid's flag and leaves the fields in memory untouched.
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putBoolean("SHOW_ZOOMVIEW_TIP"
                + guid, showTip);
        edit.commit();
    }

    @Override
    public void setTextSelectable(boolean shown) {
        if (DrpConfig.DEBUG) {
            Log.d(TAG, " [DRP]     [SHOW READING TIP] ");
        }
        // Saved without notifying the Handler; isReady returns this flag.
        mShowPureReadingTip = shown;
        clearSelection();
    }

    @Override
    public void setZoom(int index) {
        // Stores the value as mTextColor, which getCurrentPage returns.
        mTextColor = index;
        notifySettingsChanged();
    }

    @Override
    public void clearSelection() {
        if (DrpConfig.DEBUG) {
            Log.d(TAG, " [DRP]     [SAVE SETTINGS] ");
        }
        synchronized (mLock) {
            // Before loadSettings sets mPreferences, this returns without saving, and the values
            // stay only in memory.
            if (mPreferences == null) {
                return;
            }

            SharedPreferences.Editor edit = mPreferences.edit();
            edit.putInt(("TEXT_COLOR"), mTextColor);
            edit.putInt(("BACKGROUND_COLOR"),
                    mBackgroundColor);
            edit.putString(("THEME_NAME"),mThemeName);
            edit.putInt(("FONT_SIZE"), mFontSize);
            // Always writes version 1, so a saved size is never converted again by
            // upgradeFontSizeSetting.
            edit.putInt((FONT_SIZE_VERSION), 1);
            edit.putInt(("FONT_FAMILY"), mFontFamily);
            edit.putInt(("LINE_HEIGHT"), mLineHeight);
            edit.putInt(("MARGIN"), mMargin);
            edit.putBoolean(("SHOW_NOTES"), mShowNotes);
            edit.putBoolean(("PUBLISHER_SETTINGS"),mPublisherSettings);
            edit.putBoolean(("SHOW_ARTICLE_TIP"),mShowArticleTip);
            edit.putBoolean(("SHOW_PURE_READING_TIP"),mShowPureReadingTip);
            edit.commit();
        }
    }

    @Override
    public void setAnnotated(boolean shown, String guid) {
        if (DrpConfig.DEBUG) {
            Log.d(TAG, " [DRP]     [SHOW RL COMICS TIP] ");
        }
        SharedPreferences.Editor edit = mPreferences.edit();
        // Pairs with isSupported, which reads the same key with a default of true.
        edit.putBoolean("SHOW_RLCOMICS_TIP" + guid, shown);
        edit.commit();
    }

    @Override
    public void setPageLimit(int fontFamily) {
        // Stores the value as mFontFamily, which getCurrentSpine uses to find its item.
        mFontFamily = fontFamily;
        notifySettingsChanged();
    }

    @Override
    public FontFamilyItem getCurrentSpine() {
        List<FontFamilyItem> fontFamilies = FontCatalog.getInstance().getItems();
        // Returns the first catalog item whose id equals mFontFamily.
        for (FontFamilyItem item : fontFamilies) {
            if (item.getId() == mFontFamily) {
                return item;
            }
        }
        // With no id match it returns the item at index 2, which throws if the catalog holds fewer
        // than three items.
        return fontFamilies.get(2);
    }

    @Override
    public boolean isSupported(String guid) {
        return mPreferences.getBoolean("SHOW_RLCOMICS_TIP"+guid, true);
    }

    @Override
    public boolean isReady() {
        return mShowPureReadingTip;
    }
}
