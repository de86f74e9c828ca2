/*
 * Caches a reader's text and theme settings in memory and persists them in a SharedPreferences
 * file chosen by the session's profile id. loadSettings fills the fields from that file, migrating
 * older stored values such as the version marker, legacy background indices, font sizes and line
 * spacings, and reconciles the theme with dark mode. The getters fill any field still holding its
 * unset marker (-1 or null) from app defaults on first read. applyTextSettings and
 * setShowHighlights change fields and then call saveBookSettings, which rewrites the whole set
 * through those getters.
 */
package reader.preferences

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import app.display.DebugFlags
import app.display.ReaderCommonUIUtils
import app.display.ReaderThemeUtils
import com.bn.nook.cloud.iface.Log
import com.bn.nook.reader.lib.util.ReaderApplication
import com.bn.nook.util.ActivityHelper
import com.bn.nook.util.DeviceUtils
import com.lorvoro.lib.epdcommon.EpdUtils
import k2.ReaderSession
import com.lorvoro.app.lib.R

/**
 * With a null session no preferences file is opened, so every stored read falls back to its
 * default.
 */
class UserPreferences(private val session: ReaderSession?) {
    private var showHighlights: Boolean = false
    /**
     * Profile whose file is open in preferences; a mismatch with session.profileId forces the file
     * to be reopened and settings reloaded.
     */
    private var profileId: Long = 0

    private var preferences: SharedPreferences? = null
    /**
     * Stored "current_version" marker; loadSettings replaces it with the three-character app
     * version, and every save writes it back.
     */
    private var currentVersion: String? = null
    /**
     * The m* fields use -1 or null as "not loaded"; their getters replace that marker with a
     * default on first read.
     */
    private var mFontSize: Double = -1.0
    private var mFontStyle: String? = null
    private var mFontWeight: String? = null
    private var mJustification: String? = null
    private var mLineSpacing: Int = -1
    private var mMarginSize: Int = -1
    private var mPeriodicalMarginSize: Int = -1
    private var mBackgroundColor: Int = -1
    private var publisherDefaults: Boolean = false
    /**
     * Starts empty so that the first backgroundColor read refreshes both theme fields from the
     * theme helper.
     */
    private var mThemeName: String? = ""

    val backgroundColor: Int
        get() {
            // Refreshes the index and the name together when either is unset, so the two stay
            // paired.
            if (mBackgroundColor == -1 || TextUtils.isEmpty(mThemeName)) {
                mThemeName = ReaderThemeUtils.helper.getCurrentThemeName()
                mBackgroundColor = ReaderThemeUtils.helper.getCustomThemeIndex()
            }
            Log.d(TAG, "getBGColor: $mBackgroundColor")
            // On EPD displays the getter returns 0 while the cached index is kept, so
            // saveBookSettings stores 0 as bgcolor there.
            if (EpdUtils.isEpd()) {
                return 0
            }
            return mBackgroundColor
        }

    val marginSize: Int
        get() {

            // Default comes from the default_margin_selection integer resource.
            if (mMarginSize == -1) {
                mMarginSize =
                    ReaderApplication.getContext().getResources().getInteger(
                        R.integer.default_margin_selection
                    )
            }
            return mMarginSize
        }

    val periodicalMarginSize: Int
        get() {
            if (mPeriodicalMarginSize == -1) {
                // Same default of 1 that loadSettings uses when nothing is stored.
                mPeriodicalMarginSize = 1
            }
            return mPeriodicalMarginSize
        }

    val fontSize: Double
        get() {
            // Held in display units; storage keeps the value times 100, so 11.0 is stored as 1100.
            if (mFontSize == -1.0) {
                mFontSize = ReaderCommonUIUtils.getDefaultFontSize(session?.context)
            }
            return mFontSize
        }


    val lineSpacing: Int
        get() {
            if (mLineSpacing == -1) {
                mLineSpacing = ReaderCommonUIUtils.getDefaultMarginWidth(session?.context)
            }
            return mLineSpacing
        }


    fun isOldFont(fontName: String?): Boolean {
        Log.d(TAG, "isOldFont : ${fontName}")
        // Null or empty names are never treated as aliases.
        if (fontName != null && fontName.length != 0) {
            return ReaderCommonUIUtils.fontAliases.contains(fontName)
        }
        return false
    }

    val isShowHighlights: Boolean
        get() {
            return showHighlights
        }

    val fontStyle: String?
        get() {
            if (mFontStyle == null) {
                mFontStyle = ReaderCommonUIUtils.getDefaultFontFamily()
            }
            // Alias names are replaced in the cache, so later reads and saves use the mapped name
            // from fontAliasMap.
            if (isOldFont(mFontStyle)) {
                val oldFont = mFontStyle
                mFontStyle = ReaderCommonUIUtils.fontAliasMap.get(oldFont) as String?
                Log.d(TAG, "Mapping to new font : ${mFontStyle}")
            }
            Log.d(TAG, "getFontStyle : ${mFontStyle}")
            return mFontStyle
        }

    val fontWeight: String?
        get() {
            if (mFontWeight == null) {
                mFontWeight = ReaderCommonUIUtils.getDefaultFontStyle()
            }
            return mFontWeight
        }

    val justification: String
        get() {
            if (mJustification == null) {
                // An unset justification becomes an empty string, so this getter never returns
                // null.
                mJustification = ""
            }
            return mJustification!!
        }


    /**
     * Does nothing when a file is already open for the session's current profile; otherwise it
     * reopens the file and reloads every field. With a null session it reloads on every call.
     */
    fun loadSettings() {

        val settings: UserPreferences = this
        // Only the first three characters of the manifest version name are kept; for example,
        // "1.2.7" becomes "1.2".
        val latestVersion = DeviceUtils.getVersionNameFromManifest(session?.context)
            .substring(0, 3)
        if (settings.preferences == null || session == null || settings.profileId != session.profileId) {
            // Must run before any read below, because it updates profileId and opens the profile's
            // file, or leaves preferences null without a session.
            settings.getPreferencesForProfile()
            settings.currentVersion = settings.preferences?.getString("current_version", "")
            if (DebugFlags.enabled) {
                Log.d(
                    TAG, "onLoad: current version = " + settings.currentVersion
                            + " latest version = " + latestVersion
                )
            }
            // An empty version marker starts the first-run path: stored legacy values are
            // migrated, and the version, index and theme name are written together.
            if (TextUtils.isEmpty(settings.currentVersion)) {
                settings.currentVersion = latestVersion

                val bgcolor = settings.preferences?.getInt("bgcolor", -1) ?: -1
                // Legacy migration runs only on 2014 devices with a stored bgcolor. A stored 3
                // maps to 5, a stored theme name wins over the name at the mapped index, and the
                // index is then re-derived from that name.
                if (bgcolor != -1 && DeviceUtils.getNookDeviceYear() == 2014) {
                    settings.mBackgroundColor = mapLegacyBackgroundColor(bgcolor)
                    settings.mThemeName = settings.preferences!!.getString("theme_name", "")
                    if (TextUtils.isEmpty(settings.mThemeName)) {
                        settings.mThemeName =
                            ReaderThemeUtils.helper.getThemeNameAt(
                                settings.mBackgroundColor
                            )
                    }
                    settings.mBackgroundColor = ReaderThemeUtils.helper
                        .findThemeIndex(settings.mThemeName)
                    Log.i(TAG, "onLoad: Upgrade old setting: $bgcolor")
                } else {
                    // Without a legacy value, the helper's current theme supplies both the index
                    // and the name.
                    settings.mBackgroundColor =
                        ReaderThemeUtils.helper.getCustomThemeIndex()
                    settings.mThemeName = ReaderThemeUtils.helper.getCurrentThemeName()
                }

                settings.preferences?.edit()?.putString("current_version", settings.currentVersion)
                    ?.putInt("bgcolor", settings.mBackgroundColor)
                    ?.putString("theme_name", settings.mThemeName)?.commit()
            } else {
                // The version marker is rewritten only when it differs.
                if (settings.currentVersion != latestVersion) {
                    settings.currentVersion = latestVersion
                    settings.preferences?.edit()
                        ?.putString("current_version", settings.currentVersion)
                        ?.commit()
                }

                val storedBackgroundColor = settings.preferences?.getInt("bgcolor", -1)
                // On EPD a stored index of 1 is replaced by the helper's current theme before the
                // values are read back below.
                if (storedBackgroundColor != null
                    && storedBackgroundColor == 1
                    && EpdUtils.isEpd()
                ) {
                    settings.preferences?.edit()
                        ?.putInt("bgcolor", ReaderThemeUtils.helper.getCustomThemeIndex())
                        ?.putString("theme_name", ReaderThemeUtils.helper.getCurrentThemeName())
                        ?.commit()
                }

                // A missing index defaults to the helper's custom theme index.
                settings.mBackgroundColor = settings.preferences?.getInt(
                    "bgcolor",
                    ReaderThemeUtils.helper.getCustomThemeIndex()
                ) ?: ReaderThemeUtils.helper.getCustomThemeIndex()
                settings.mThemeName = settings.preferences?.getString("theme_name", "")
                // An empty stored name is derived from the index.
                if (TextUtils.isEmpty(settings.mThemeName)) {
                    val themeIndex = settings.mBackgroundColor
                    settings.mThemeName =
                        ReaderThemeUtils.helper.getThemeNameAt(themeIndex)
                }

                // The name decides: the index is re-derived from it, and both are written back so
                // the stored pair stays consistent.
                settings.mBackgroundColor = ReaderThemeUtils.helper
                    .findThemeIndex(settings.mThemeName)

                settings.preferences?.edit()?.putInt("bgcolor", settings.mBackgroundColor)
                    ?.putString("theme_name", settings.mThemeName)?.commit()
            }

            // Runs after the stored theme is settled and before the helper is updated, so
            // pendingColor and selectedTheme include any dark-mode swap; a context that is not an
            // Activity is passed as null.
            applyDarkModeTheme(settings.session?.context as? Activity)

            ReaderThemeUtils.helper.pendingColor = settings.mBackgroundColor
            ReaderThemeUtils.helper.selectedTheme = settings.mThemeName
            var lineSpacing: Int = ReaderCommonUIUtils.getDefaultMarginWidth(
                settings.session?.context
            )
            if (settings.preferences != null) {
                lineSpacing = settings.preferences!!.getInt("line_spacing", lineSpacing)
            }
            settings.mLineSpacing = lineSpacing
            // The raw value is stored first, then known old values are remapped (145 becomes 160);
            // the remapped value is persisted only by the next saveBookSettings.
            mapLineSpacing(lineSpacing)

            var marginSize: Int = ReaderApplication.getContext().getResources()
                .getInteger(R.integer.default_margin_selection)
            if (settings.preferences != null) {
                marginSize = settings.preferences!!.getInt("margin_size", marginSize)
            }
            settings.mMarginSize = marginSize

            var periodicalMarginSize: Int = 1
            if (settings.preferences != null) {
                periodicalMarginSize = settings.preferences!!.getInt("periodical_margin_size", periodicalMarginSize)
            }
            settings.mPeriodicalMarginSize = periodicalMarginSize

            // The default is scaled by 100 and truncated to an Int to match the stored scale.
            var fontSize = (ReaderCommonUIUtils.getDefaultFontSize(settings.session?.context)
                    * 100.0).toInt()
            if (settings.preferences != null) {
                fontSize = settings.preferences!!.getInt("font_size", fontSize)
            }
            settings.mFontSize = fontSize.toDouble()
            // The upgrade runs on the scaled value (1000 becomes 1100) before the conversion
            // below.
            settings.upgradeFontSize()
            // Magnitudes below 100 are treated as unscaled and multiplied first, so a stored 1100
            // and a stored 11 both end as 11.0.
            if (Math.abs(settings.mFontSize) < 100.0) {
                settings.mFontSize *= 100.0
            }
            settings.mFontSize /= 100.0


            // Without a file these become null, and the getters supply defaults later.
            settings.mFontStyle = if (settings.preferences != null) settings.preferences!!.getString(
                "font_style",
                ReaderCommonUIUtils.getDefaultFontFamily()
            ) else null


            settings.mFontWeight = if (settings.preferences != null) settings.preferences!!.getString(
                "font_weight",
                ReaderCommonUIUtils.getDefaultFontStyle()
            ) else null

            settings.publisherDefaults = if (settings.preferences != null) settings.preferences!!.getBoolean(
                "publisher_defaults",
                false
            ) else false


            // Highlights default to on once loaded, although the field starts as false.
            settings.showHighlights = if (settings.preferences != null) settings.preferences!!.getBoolean(
                "show_highlights",
                true
            ) else true

            // The stored default is the default font variant, while the getter's fallback for null
            // is an empty string.
            settings.mJustification = if (settings.preferences != null) settings.preferences!!.getString(
                "justification",
                ReaderCommonUIUtils.getDefaultFontVariant()
            ) else null
        }
    }


    /**
     * saveBookSettings writes every setting, not only the highlight flag.
     */
    fun setShowHighlights(showHighlights: Boolean) {
        this.showHighlights = showHighlights
        saveBookSettings()
    }


    /**
     * Because 1000 becomes 1100 before the second check, a call upgrades at most one step; the new
     * value is saved at once with apply.
     */
    private fun upgradeFontSize() {
        if (1000.0 == mFontSize || 1200.0 == mFontSize) {
            var edit: SharedPreferences.Editor?
            if (1000.0 == mFontSize) {
                mFontSize = 1100.0
                Log.d(TAG, "Upgrade mFontSize from 1000 to 1100")
            }
            if (1200.0 == mFontSize) {
                mFontSize = 1300.0
                Log.d(TAG, "Upgrade mFontSize from 1200 to 1300")
            }
            edit = preferences?.edit()
            if (edit != null) {
                edit.putInt("font_size", mFontSize.toInt())?.apply()
            }
        }
    }


    /**
     * Swaps only when the name matches one of the helper's two themes. In dark mode the current
     * theme becomes the last theme with its index; in light mode the last theme becomes the
     * current theme with the custom index. Other themes are left as they are, and a swapped pair
     * is saved with commit.
     */
    private fun applyDarkModeTheme(activity: Activity?) {
        var edit: SharedPreferences.Editor?
        Log.d(
            TAG,
            "AndroidUtils.isDarkModeOn(activity) = " + ActivityHelper.isDarkModeOn(activity) + ", mThemeName = " + mThemeName + ", mBackgroundColor = " + mBackgroundColor
        )
        if (ActivityHelper.isDarkModeOn(activity)) {
            if (mThemeName == ReaderThemeUtils.helper.getCurrentThemeName()) {
                // We are switching from light -> dark mode...
                val internalThemeIndex = ReaderThemeUtils.helper.getLastThemeIndex()
                mThemeName = ReaderThemeUtils.helper.getLastThemeName()
                mBackgroundColor = internalThemeIndex
                edit = preferences?.edit()
                if (edit != null) {// saving theme to preference

                    edit.putString("theme_name", mThemeName)?.putInt("bgcolor", mBackgroundColor)
                        ?.commit()
                }
            }
        } else if (mThemeName == ReaderThemeUtils.helper.getLastThemeName()) {
            // We are switching from dark -> light mode...
            val index = ReaderThemeUtils.helper.getCustomThemeIndex()
            mThemeName = ReaderThemeUtils.helper.getCurrentThemeName()
            mBackgroundColor = index
            edit = preferences?.edit()
            if (edit != null) {
                edit.putString("theme_name", mThemeName)?.putInt("bgcolor", mBackgroundColor)
                    ?.commit()
            }
        }
    }

    // Remaps a few stored line spacing values to their current equivalents.
    private fun mapLineSpacing(lineSpacing: Int) {
        // Values not listed are kept as stored.
        when (lineSpacing) {
            113 -> mLineSpacing = 130
            145 -> mLineSpacing = 160
            170 -> mLineSpacing = 200
        }
    }

    private fun mapLegacyBackgroundColor(colorIndex: Int): Int {
        // Any index not listed maps to 1, and both 5 and 6 map to 3.
        var mappedIndex = 1
        when (colorIndex) {
            2 -> mappedIndex = 6
            3 -> mappedIndex = 5
            4 -> mappedIndex = 2

            5 -> mappedIndex = 3

            6 -> mappedIndex = 3
        }
        return mappedIndex
    }


    /**
     * Reopens only when no file is open, there is no session, or the profile changed; otherwise
     * the cached file is returned.
     */
    private fun getPreferencesForProfile(): SharedPreferences? {
        if (preferences == null || session == null || profileId != session.profileId) {
            // profileId follows the session and becomes 0 when there is none.
            if (session == null || profileId != session.profileId) {
                Log.i(TAG, "getProfileID: Profile changed, retrieve from ReaderActivity again...")
                profileId = session?.profileId ?: 0L
            }
            var context: Context? = null
            val readerActivity: ReaderSession?
            if (session != null) {
                readerActivity = session

                context = readerActivity.context
            }
            // The file name carries the profile id, so each profile keeps separate settings;
            // profile 42 uses "ReaderPreferences42". Without a session the context is null, so
            // preferences becomes null.
            preferences = context?.getSharedPreferences(
                "ReaderPreferences" + profileId.toString(),
                4
            )
        }
        return preferences
    }

    val isPublisherDefaults: Boolean
        get() = publisherDefaults

    /** Takes the text settings that the reader changed (the others stay) and saves them. */
    fun applyTextSettings(
        fontSize: Double = this.fontSize, fontStyle: String? = this.fontStyle, fontWeight: String? = this.fontWeight,
        justification: String = this.justification, lineSpacing: Int = this.lineSpacing, marginSize: Int = this.marginSize,
        publisherDefaults: Boolean = this.publisherDefaults,
    ) {
        // Omitted arguments were evaluated through the getters, so they keep current values with
        // lazy defaults and alias mapping applied; fields are set before saving so
        // saveBookSettings writes them.
        mFontSize = fontSize
        mFontStyle = fontStyle
        mFontWeight = fontWeight
        mJustification = justification
        mLineSpacing = lineSpacing
        mMarginSize = marginSize
        this.publisherDefaults = publisherDefaults
        saveBookSettings()
    }

    fun saveBookSettings() {
        if (DebugFlags.enabled) {
            Log.d(TAG, "saveBookSettingsLocally")
        }
        // Values go through the getters, so unset fields are saved as defaults. The font size is
        // stored times 100 and truncated (11.5 becomes 1150), and theme_name is derived from the
        // saved index, not from mThemeName.
        getPreferencesForProfile()?.edit()?.putString(
            "current_version",
            this.currentVersion
        )?.putString("font_weight", this.fontWeight)
            ?.putInt("font_size", (this.fontSize * 100.0).toInt())
            ?.putInt("bgcolor", this.backgroundColor)
            ?.putString(
                "theme_name",
                ReaderThemeUtils.helper.getThemeNameAt(
                    this.backgroundColor
                )
            )
            ?.putInt("margin_size", this.marginSize)
            ?.putInt("periodical_margin_size", this.periodicalMarginSize)
            ?.putInt("line_spacing", this.lineSpacing)
            ?.putBoolean(
                "publisher_defaults",
                this.publisherDefaults
            )
            ?.putBoolean(
                "show_highlights",
                this.showHighlights
            )
            ?.putString(
                "justification",
                this.justification
            )?.commit()

        // font_style is committed separately and skipped for "Original Fonts" and for an empty
        // string; a null style is still passed to putString.
        if (this.fontStyle != "Original Fonts") {
            val font_style = this.fontStyle
            if (font_style == null || font_style.length != 0) {
                getPreferencesForProfile()?.edit()
                    ?.putString("font_style", this.fontStyle)?.commit()

            }
        }
    }


    companion object {
        private const val TAG: String = "R2UserPreferences"
    }
}
