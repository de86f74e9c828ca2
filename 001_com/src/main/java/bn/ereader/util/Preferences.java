/*
 * Reads and writes app settings through ContentHashStore, keeping every value as text under a key
 * name that can be scoped by a profile id and a content id. The typed getters parse the stored
 * text and return the caller's default when nothing is stored. The typed setters turn their value
 * into text and pass it to one string put, which inserts or updates. A few reader settings (full
 * screen, margins, orientation, brightness) are read for the current profile from ProfileAdapter.
 * The migration methods copy entries from older SharedPreferences files through addPreference,
 * which turns old font indexes into FontConfig values. Every store call uses
 * EReaderApp.appContext's ContentResolver, so that context must exist before any method here runs.
 */
package bn.ereader.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import bn.ereader.app.AppFlags;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.store.ContentHashStore;
import bn.ereader.bookAccess.FontConfig;
import bn.ereader.config.Constants;
import bn.ereader.profile.adapters.ProfileAdapter;

import java.io.File;
import java.util.Map;

/**
 * Static helpers to read / store preferences
 */
public class Preferences {

    /**
     * Log tag used by the debug and verbose messages in this class.
     */
    public static final String TAG = "Preferences";

    public static final String LASTREAD_EAN_KEY = "GENERAL_PREFERENCES_LASTREADTITLE__EAN";
    /**
     * A null default means getString returns null when no last-read EAN has been stored.
     */
    public static final String LASTREAD_EAN_DEFAULT = null;

    public static final String NO_OF_BOOKS_READ = "numberofbooksread";

    // Persist time at which last book was read
    public static final String PERSIST_LAST_READ_TIME = "persistlastreadtime";
    // save file path product details to shared preference
    public static final String FILE_PATH_PRODUCT_OPEN = "filePathProductOpen";

    public static final String WHITELABEL_PREFERENCES = "WHITELABEL_PREFERENCES";
    public static final String WHITELABEL_PREFERENCES_SOURCEID = "WHITELABEL_PREFERENCES_SOURCEID";
    public static final String SOURCE_ID = "SOURCE_ID";

    public static final String DELETE_QUEUE_KEY = "deleteQueueQue";
    public static final String DELETE_QUEUE_DEFAULT = "";

    public static final String PROBLEMATIC_GUIDS = "problematicGuids";

    public static final String DICTIONARY = "DICTIONARY";

    public static final String PREVIOUS_VERSION_CODE = "previousVersionCode";
    public static final String CURRENT_VERSION_CODE = "currentVersionCode";

    public static final String CLOUD_SERVER_KEY = "CLOUD_SERVER";
    public static final String CLOUD_URL_KEY = "BNCLOUD_URL";
    public static final String ANALYTICS_URL = "BNCLOUD_URL_UPLOAD_V2";

    // The last sync date. 0 is the default date for never having sync'd
    public static final String LAST_SYNC_DATE_KEY = "lastSyncDate";
    public static final long LAST_SYNC_DATE_DEFAULT = 0;

    public static final String ACCOUNT_COPPA_COMPLIANT = "ACCOUNT_COPPA_COMPLIANT";

    public static final String REMIND_AFTER_DATE = "remind_after_date";

    public static final String DEFERRED_SIGN_IN_MODE = "DEFERRED_SIGN_IN_MODE";

    // Filtering options
    public static final String LIBRARY_FILTER_KEY = "GENERAL_PREFERENCES_FILTER3";
    public static final int LIBRARY_FILTER_DEFAULT = 1;

    // Sort Order Preference
    public static final String LIBRARY_SORT_KEY = "GENERAL_PREFERENCES_SORT";
    public static final int LIBRARY_SORT_DEFAULT = 1;

    // build default UI preferences
    public static final String LIBRARY_VIEW_KEY = "libraryViewKey-" + LIBRARY_SORT_DEFAULT;
    /**
     * The key just above is built by concatenation, so it evaluates to "libraryViewKey-1" while
     * LIBRARY_SORT_DEFAULT is 1. Changing that sort default also renames this key, and view values
     * saved under the old name are then no longer found.
     */
    public static final int LIBRARY_VIEW_DEFAULT = 1;
    public static final int ORIENTATION_DEFAULT = 0;
    public static final String ORIENTATION_KEY = "orientation";


    public static final String APP_INSTALL_DATE = "appinstalldate";
    public static final String APP_UPGRADE_DATE = "appupgradedate";
    public static final String APP_UPGRADE = "appUpgrade";


    // Support settings
    public static final String SUPPORT_EMAIL = "supportEmail";
    /**
     * setConfigPreference overwrites SUPPORT_EMAIL and SUPPORT_PHONE when the SUPPORT service type
     * arrives with an EMAIL or TEL category.
     */
    public static final String SUPPORT_EMAIL_DEFAULT_VALUE = "support@mail.example";

    public static final String SUPPORT_PHONE = "supportPhone";
    public static final String SUPPORT_PHONE_DEFAULT_VALUE = "1-800-555-0100";

    public static final String SUPPORT_FAQ_URL = "supportFAQUrl";
    public static final String SUPPORT_FAQ_URL_DEFAULT_VALUE = "http://www.store.example/" +
            "faq";

    // device country code
    public static final String COUNTRY_CODE = "countryCode";

    // Home Page Settings
    public static final String NOOK_HOME_URL = "nookURL";
    /**
     * setConfigPreference stores a server value under NOOK_HOME_URL for the HOMEPAGE service type.
     */
    public static final String NOOK_HOME_URL_DEFAULT_VALUE = "home.example";

    // Terms & Privacy Urls
    public static final String TERMS_CONDITIONS_URL_DEFAULT_VALUE = "http://www.store.example/terms";
    public static final String TERMS_PRIVACY_URL_DEFAULT_VALUE = "http://www.store.example/privacy";
    public static final String TERMS_EULA_URL_DEFAULT_VALUE = "http://www.store.example/eula";

    public static final String SHOW_ARCHIVE_WARNING_KEY = "showArchiveWarningKey";
    /**
     * This default is not final, unlike most defaults here, so other code can reassign it at run
     * time. setDefaultFontSize does the same to FONT_SIZE_DEFAULT_INDEX.
     */
    public static boolean SHOW_ARCHIVE_WARNING_DEFAULT = true;

    // first use tutorial flag
    public static final String ACCESSIBILITY_TUTORIAL_SHOWN = "accessibilityTutorialShown";

    //deep link data paths for both open and redeem
    public static final String URI_DATA_PATH_PRODUCT_OPEN = "uriDataPathProductOpen";
    public static final String URI_DATA_PATH_REDEEM = "uriDataPathRedeem";
    public static final String URI_DATA_PATH_PRODUCT_DETAILS = "uriDataPathProductDetails";

    public static String INITIAL_LO_CLOUD_SYNC = "initialLOCloudSync";

    public static final String DOWNLOAD_LARGE_FILE_WIFI_ONLY_KEY = "downloadWiFiOnly";
    public static boolean DOWNLOAD_LARGE_FILE_WIFI_ONLY_DEFAULT = false;

    public static final String SHOW_DOWNLOAD_LARGE_FILE_WIFI_WARNING_KEY = "downloadDialogWiFiOnly";
    public static boolean SHOW_DOWNLOAD_LARGE_FILE_WIFI_WARNING_DEFAULT = true;

    public static final String WISHLIST_UPDATED_DIALOG_HAS_DISPLAYED_KEY = "wishlistUpdatedDialogHasDisplayed";

    public static final String SET_CHILD_PROFILE_PASSCODE_SHOWN = "setChildProfilePasscodeShown";

    public static final String SUPPORT_PROFILES_SHOWN = "supportProfilesShown";

    public static final String ACTIVITY_VISIBLE_KEY = "activityVisible";

    public static final String USER_HAS_DEFAULT_CREDIT_CARD_KEY = "userHasDefaultCreditCard";
    public static final boolean USER_HAS_DEFAULT_CREDIT_CARD_DEFAULT = false;

    public static final String USER_HASH_KEY = "userh";

    public static final String COPPA_PURCHASE_EAN = "COPPA_PURCHASE_EAN";

    public static final String START_MANAGE_CONTENT = "startManageContent";

    public static final String CHILD_PROFILE_PASSCODE = "childProfilePasscode";
    public static final String CHILD_PASSCODE_ON = "childPasscodeOn";
    public static final boolean CHILD_PASSCODE_ON_DEFAULT = false;

    //Flag to signify if device has been registered in 3.4
    public static final String DEVICE_REGISTERED_IN_3_4 = "deviceRegisteredIn3.4";

    public static final String ASSIGN_SIDELOADED_TO_PROFILES_IN_3_4_1 = "assignSideloadedToProfilesIn3.4.1";

    public static final String SHOW_NOTIFICATIONS = "showNotifications";
    public static boolean SHOW_NOTIFICATIONS_DEFAULT = true;

    public static final String ANALYTICS_NEXT_UPLOAD_TIME = "CLOUD_ANALYTICS_NEXT_UPLOAD_TIME";

    public static final String SHOW_FEEDBACK_DIALOG = "showfeedbackdialog";

    public static final String DEVICE_COUNTRY = "deviceCountry";

    public static final String RETAILER_ID = "retailerID";
    public static final String STARTUP_UPGRADE_SYNC_REQUIRED = "upgradesyncrequired";

    // Font config

    public static final String FONT_TYPEFACE_KEY_V2 = "typefaceV2";
    public static final String FONT_TYPEFACE_KEY_OLD = "typeface";
    public static final String FONT_TYPEFACE_DEFAULT_V2 = "Georgia";

    public static final String FONT_SIZE_KEY = "fontSize";
    public static final String LINE_SPACING_KEY = "lineSpacing";
    public static final String MARGIN_KEY = "margin";
    public static final String MARGIN_TOP_KEY = "marginTop";
    public static final String MARGIN_BOTTOM_KEY = "marginBottom";
    public static final String MARGIN_LEFT_KEY = "marginLeft";
    public static final String MARGIN_RIGHT_KEY = "marginRight";
    public static final String JUSTIFIED_KEY = "justified";
    public static final String THEME_KEY = "theme";
    public static final String TWOPAGE_KEY = "twopage";
    public static boolean FULLSCREEN_DEFAULT = false;
    public static boolean JUSTIFIED_DEFAULT = true;
    public static int THEME_DEFAULT = 0;
    /**
     * These indexes point into FontConfig arrays; getMarginIndex uses MARGIN_DEFAULT_INDEX to pick
     * the default row of getMargins().
     */
    public static int MARGIN_DEFAULT_INDEX = 1;
    public static int LINE_SPACING_DEFAULT_INDEX = 1;
    public static int FONT_SIZE_DEFAULT_INDEX = 2;

    // letter boxing
    public static final String LETTERBOXING_KEY = "letterboxing";
    public static final boolean LETTERBOXING_DEFAULT = false;

    /////////////////////////////////////////////////////////////////////////////////////
    // Page Turn configuration;
    //////////////////////////////////////////////////////////////////////////////////////

    public static final String PAGETURN_STYLE_KEY = "pageTurnAnimated";
    public static final boolean PAGETURN_STYLE_DEFAULT = true;
    /**
     * This is the integer midpoint between the minimum brightness and 255, and the division
     * truncates. For example, a minimum of 20 gives (20 + 255) / 2 = 137.
     */
    public static final int BRIGHTNESS_DEFAULT = (Constants.MIN_BRIGHTNESS + 255) / 2;
    public static final String READING_SCREEN_BRIGHTNESS_KEY = "readingScreenBrightness";
    public static final String FULLSCREEN_KEY = "fullscreen";

    ///////////////////////////////////////////////////////////////////////////////////////
    // Publisher Setting Key
    ///////////////////////////////////////////////////////////////////////////////////////
    public static final String PUBLISHER_SETTINGS_KEY = "publisherSettingsKey";
    public static final boolean PUBLISHER_SETTINGS_DEFAULT = false;

    ///////////////////////////////////////////////////////////////////////////////////////
    // Value for whether the reading position was handled
    ///////////////////////////////////////////////////////////////////////////////////////
    public static final String READ_POSITION_HANDLED_KEY = "ReadingPosHandled";
    public static final String READ_POSITION_HANDLED_DEFAULT = null;

    ///////////////////////////////////////////////////////////////////////////////////////
    // App Value keys
    ///////////////////////////////////////////////////////////////////////////////////////
    // Maps the stored orientation index to the page orientation value
    public static final int[] ORIENTATION_MAPPINGS = new int[]{4,
        1, 0};

    public static final Integer[] UI_THEME_ARRAY = new Integer[]{1, 2,
        3, 4};

    /**
     * The stored flag is read for the current profile. Full screen is also reported when the
     * device is both capable of it and forced into it, whatever the stored flag says.
     */
    public static boolean getFullScreenMode() {
        return getBoolean(Preferences.FULLSCREEN_KEY, FULLSCREEN_DEFAULT, ProfileAdapter
                .getCurrentProfileId(), null)
                || (AppFlags.isFullScreenCapable() && AppFlags.isFullScreenForced());

    }

    /**
     * The four margins are stored under separate keys, so this rebuilds the index by reading all
     * four and looking for the matching row of FontConfig's margin table. Each side falls back to
     * its own value in the default row.
     */
    public static int getMarginIndex(final long profileId) {
        int[][] marginList = FontConfig.getInstance(EReaderApp.getSizeType())
                .getMargins();
        int[] defaultArray = marginList[MARGIN_DEFAULT_INDEX];
        int marginTop = getInt(MARGIN_TOP_KEY, defaultArray[0], profileId, null);
        int marginBottom = getInt(MARGIN_BOTTOM_KEY, defaultArray[1], profileId, null);
        int marginLeft = getInt(MARGIN_LEFT_KEY, defaultArray[2], profileId, null);
        int marginRight = getInt(MARGIN_RIGHT_KEY, defaultArray[3], profileId, null);

        int[] margins = new int[]{marginTop, marginBottom, marginLeft, marginRight};
        // The array order here must match the row order used by addPreference: top, bottom, left,
        // right. Otherwise no row would compare equal.
        return AppUtils.indexOfArray(marginList, margins, MARGIN_DEFAULT_INDEX);
    }

    public static int getPageOrientation() {
        int orientation = getInt(ORIENTATION_KEY, ORIENTATION_DEFAULT, ProfileAdapter
                .getCurrentProfileId(), null);
        // Stored index 0 (ORIENTATION_DEFAULT) maps to 4, index 1 to 1 and index 2 to 0. An index
        // of 3 or more falls back to the first mapping. A negative stored index is not guarded and
        // would throw ArrayIndexOutOfBoundsException.
        if (orientation >= ORIENTATION_MAPPINGS.length) {
            return ORIENTATION_MAPPINGS[0];
        } else {
            return ORIENTATION_MAPPINGS[orientation];
        }
    }

    /**
     * Brightness is scoped to the current profile, so each profile keeps its own level and starts
     * at BRIGHTNESS_DEFAULT.
     */
    public static int getReaderBrightness() {
        return getInt(READING_SCREEN_BRIGHTNESS_KEY, BRIGHTNESS_DEFAULT, ProfileAdapter
                .getCurrentProfileId(), null);
    }

    public static void setReaderBrightness(final int value) {
        put(READING_SCREEN_BRIGHTNESS_KEY, value, ProfileAdapter.getCurrentProfileId(), null);
    }

    /**
     * Copies one entry from an old SharedPreferences map into the store. The three font keys held
     * indexes in the old format; they are swapped for the real values at those positions in
     * FontConfig. Every other entry is stored as text according to its boxed type. All writes here
     * are global, with profile 0 and no content id. A font value that is not an Integer throws
     * ClassCastException, and so does a null value in the other branch. The migration callers
     * catch and ignore both.
     */
    public static void addPreference(Map.Entry<String, ?> entry) {
        /*
         *  Migrate font config from old format to new format.
         *
         *  Simply convert the values directly because
         *  old format and new format are in same order.
         */
        if (entry.getKey().equals(FONT_SIZE_KEY)) {
            // The entry is re-stored under the same key FONT_SIZE_KEY, so this overwrites the
            // index with a double.
            int fontSizeIndex = (Integer) entry.getValue();
            FontConfig fontConfig = FontConfig.getInstance(
                    EReaderApp.getSizeType());
            double[] fonts = fontConfig.getFontSizes();
            // An index outside the size table is dropped without writing anything, so the key
            // keeps whatever the store already held.
            if (fontSizeIndex >= 0 && fontSizeIndex < fonts.length) {
                if (DebugLog.DEBUG) {
                    DebugLog.debug(TAG,
                            "addPreference() converting FONT_SIZE: " +
                                    fontSizeIndex + " -> " + fonts[fontSizeIndex]);
                }
                // For example, an old index 2 becomes fonts[2], saved through put(String, double)
                // as text such as "18.0". After that the key can only be read with getDouble,
                // because Integer.parseInt rejects that text.
                Preferences.put(FONT_SIZE_KEY, fonts[fontSizeIndex]);
            }
        } else if (entry.getKey().equals(LINE_SPACING_KEY)) {
            int lineSpacingIndex = (Integer) entry.getValue();
            FontConfig fontConfig = FontConfig.getInstance(
                    EReaderApp.getSizeType());
            int[] lineSpacings = fontConfig.getLineSpacings();
            if (lineSpacingIndex >= 0 && lineSpacingIndex < lineSpacings.length) {
                if (DebugLog.DEBUG) {
                    DebugLog.debug(TAG,
                            "addPreference() converting LINE_SPACING: " +
                                    lineSpacingIndex + " -> " + lineSpacings[lineSpacingIndex]);
                }
                Preferences.put(LINE_SPACING_KEY, lineSpacings[lineSpacingIndex]);
            }
        } else if (entry.getKey().equals(MARGIN_KEY)) {
            // One old margin index expands into four keys. For example, index 1 writes
            // margins[1][0..3] to the top, bottom, left and right keys, which getMarginIndex reads
            // back.
            int marginIndex = (Integer) entry.getValue();
            FontConfig fontConfig = FontConfig.getInstance(
                    EReaderApp.getSizeType());
            int[][] margins = fontConfig.getMargins();
            if (marginIndex >= 0 && marginIndex < margins.length) {
                int[] margin = margins[marginIndex];
                if (DebugLog.DEBUG) {
                    DebugLog.debug(TAG,
                            String.format(
                                    "addPreference() converting MARGIN: " +
                                            marginIndex + " -> (%d, %d, %d, %d)",
                                    margin[0],
                                    margin[1],
                                    margin[2],
                                    margin[3]));
                }
                Preferences.put(MARGIN_TOP_KEY, margin[0]);
                Preferences.put(MARGIN_BOTTOM_KEY, margin[1]);
                Preferences.put(MARGIN_LEFT_KEY, margin[2]);
                Preferences.put(MARGIN_RIGHT_KEY, margin[3]);
            }
        } else {
            // The type is chosen by the runtime class name suffix. Boolean, Float, Integer, Long
            // and String end in different words, so at most one branch runs. A value of any other
            // type is skipped without being stored.
            if (entry.getValue().getClass().getName().endsWith("Boolean")) {
                Preferences.put(entry.getKey(),
                        Boolean.toString((Boolean) entry.getValue()));
            }
            if (entry.getValue().getClass().getName().endsWith("Float")) {
                Preferences.put(entry.getKey(),
                        Float.toString((Float) entry.getValue()));
            }
            if (entry.getValue().getClass().getName().endsWith("Integer")) {
                Preferences.put(entry.getKey(),
                        Integer.toString((Integer) entry.getValue()));
            }
            if (entry.getValue().getClass().getName().endsWith("Long")) {
                Preferences.put(entry.getKey(),
                        Long.toString((Long) entry.getValue()));
            }
            if (entry.getValue().getClass().getName().endsWith("String")) {
                // Strings are stored as they are. The other types go through their toString form,
                // so the typed getters can parse them later.
                Preferences.put(entry.getKey(), (String) entry.getValue());
            }
        }
    }

    /**
     * Asks about the global entry only: no profile scope and no content id.
     */
    public static boolean containsKey(final String key) {
        return ContentHashStore.containsKey(
                EReaderApp.appContext.getContentResolver(), key, null, null);
    }

    /**
     * Profile ids of zero or below become a null scope, which means the global entry. The same
     * rule is used by every profile-aware method below, so put(key, v, 0, null) and put(key, v)
     * reach the same entry.
     */
    public static boolean containsKey(final String key, final long profileId,
                                      final String contentID) {
        String profileIdStr = null;
        if (profileId > 0) {
            profileIdStr = Long.toString(profileId);
        }
        return ContentHashStore.containsKey(
                EReaderApp.appContext.getContentResolver(), key, profileIdStr, contentID);
    }

    /**
     * Only the key is passed, with no profile or content id argument.
     */
    public static boolean deleteKey(final String key) {
        return ContentHashStore
                .deleteKey(EReaderApp.appContext.getContentResolver(), key);
    }

    // === for boolean ===

    public static boolean getBoolean(final String key, final boolean defaultValue) {
        // The two-argument getters for boolean, double, int and long read through getGlobalValue,
        // not through getValue with null scope.
        String value = ContentHashStore.getGlobalValue(EReaderApp.appContext
                .getContentResolver(), key);
        // Boolean.parseBoolean returns true only for "true", ignoring case. Any other stored text
        // reads as false rather than as the default.
        return (value != null) ? Boolean.parseBoolean(value) : defaultValue;
    }

    public static boolean getBoolean(final String key, final boolean defaultValue,
                                     final long profileId, final String contentID) {
        String profileIdStr = null;
        if (profileId > 0) {
            profileIdStr = Long.toString(profileId);
        }
        String value = ContentHashStore
                .getValue(EReaderApp.appContext.getContentResolver(), key, profileIdStr, contentID);
        // The default is used only when nothing is stored. Stored text is parsed even if it was
        // written under a different type.
        return (value != null) ? Boolean.parseBoolean(value) : defaultValue;
    }

    public static void put(final String key, final boolean value) {
        // Profile 0 turns into a null scope in the string put, so this writes the global entry.
        put(key, Boolean.toString(value), 0, null);
    }

    public static void put(final String key, final boolean value, final long profileId,
                           final String contentID) {
        put(key, Boolean.toString(value), profileId, contentID);
    }

    // === for double ===

    public static double getDouble(final String key, final double defaultValue) {
        String value = ContentHashStore.getGlobalValue(EReaderApp.appContext
                .getContentResolver(), key);
        if (DebugLog.VERBOSE) {
            DebugLog.verbose(TAG, "Preference getDouble " + key + "=" + value);
        }
        // Stored text that is not a number makes Double.parseDouble throw NumberFormatException to
        // the caller; the default is not used.
        return (value != null) ? Double.parseDouble(value) : defaultValue;
    }

    public static double getDouble(final String key, final double defaultValue,
                                   final long profileId, final String contentID) {
        String profileIdStr = null;
        if (profileId > 0) {
            profileIdStr = Long.toString(profileId);
        }
        String value = ContentHashStore
                .getValue(EReaderApp.appContext.getContentResolver(), key, profileIdStr, contentID);
        if (DebugLog.VERBOSE) {
            DebugLog.verbose(TAG, "Preference getDouble " + key + "=" + value);
        }
        return (value != null) ? Double.parseDouble(value) : defaultValue;
    }

    public static void put(final String key, final double value) {
        put(key, Double.toString(value), 0, null);
    }

    public static void put(final String key, final double value, final long profileId,
                           final String contentID) {
        put(key, Double.toString(value), profileId, contentID);
    }

    // === for int ===

    public static int getInt(final String key, final int defaultValue) {
        // Integer.parseInt throws NumberFormatException on text such as "18.0". That can happen
        // for FONT_SIZE_KEY after addPreference has converted it.
        String value = ContentHashStore.getGlobalValue(EReaderApp.appContext
                .getContentResolver(), key);
        if (DebugLog.VERBOSE) {
            DebugLog.verbose(TAG, "Preference getInt " + key + "=" + value);
        }
        // For example, a stored "3" returns 3, and no entry returns defaultValue.
        return (value != null) ? Integer.parseInt(value) : defaultValue;
    }

    public static int getInt(final String key, final int defaultValue,
                             final long profileId, final String contentID) {
        String profileIdStr = null;
        if (profileId > 0) {
            profileIdStr = Long.toString(profileId);
        }
        String value = ContentHashStore
                .getValue(EReaderApp.appContext.getContentResolver(), key, profileIdStr, contentID);
        if (DebugLog.VERBOSE) {
            DebugLog.verbose(TAG, "Preference getInt " + key + "=" + value);
        }
        return (value != null) ? Integer.parseInt(value) : defaultValue;
    }

    public static void put(final String key, final int value) {
        put(key, Integer.toString(value), 0, null);
    }

    public static void put(final String key, final int value, final long profileId,
                           final String contentID) {
        put(key, Integer.toString(value), profileId, contentID);
    }

    // === for long ===

    public static long getLong(final String key, final long defaultValue) {
        // Long.parseLong throws NumberFormatException on non-integer text, like the int getter.
        String value = ContentHashStore.getGlobalValue(EReaderApp.appContext
                .getContentResolver(), key);
        return (value != null) ? Long.parseLong(value) : defaultValue;
    }

    public static long getLong(final String key, final long defaultValue,
                               final long profileId, final String contentID) {
        String profileIdStr = null;
        if (profileId > 0) {
            profileIdStr = Long.toString(profileId);
        }
        String value = ContentHashStore
                .getValue(EReaderApp.appContext.getContentResolver(), key, profileIdStr, contentID);
        return (value != null) ? Long.parseLong(value) : defaultValue;
    }

    public static void put(final String key, final long value) {
        put(key, Long.toString(value), 0, null);
    }

    public static void put(final String key, final long value, final long profileId,
                           final String contentID) {
        put(key, Long.toString(value), profileId, contentID);
    }

    // === for String ===

    public static String getString(final String key, final String defaultValue) {
        // Unlike the other two-argument getters, this reads through getValue with a null profile
        // and content id instead of getGlobalValue.
        String value = ContentHashStore.getValue(EReaderApp.appContext
                .getContentResolver(), key, null, null);
        return (value != null) ? value : defaultValue;
    }

    public static String getString(final String key, final String defaultValue,
                                   final long profileId, final String contentID) {
        String profileIdStr = null;
        if (profileId > 0) {
            profileIdStr = Long.toString(profileId);
        }
        String value = ContentHashStore
                .getValue(EReaderApp.appContext.getContentResolver(), key, profileIdStr, contentID);
        return (value != null) ? value : defaultValue;
    }

    /**
     * Every typed setter ends up in the four-argument string put. That method also logs, so with
     * verbose logging on, a call through this overload logs twice.
     */
    public static void put(final String key, final String value) {
        if (DebugLog.VERBOSE) {
            DebugLog.verbose(TAG, "Preference put : key : " + key + "; value : " + value);
        }
        put(key, value, 0, null);
    }

    public static void put(final String key, final String value, final long profileId,
                           final String contentID) {
        if (DebugLog.VERBOSE) {
            DebugLog.verbose(TAG, "Preference put : key : " + key + "; value : " + value);
        }
        String profileIdStr = null;
        if (profileId > 0) {
            profileIdStr = Long.toString(profileId);
        }
        // Chooses between insert and update by checking for the key first. This makes two separate
        // store calls, and the check must use the same key, profile and content id as the write.
        if (!containsKey(key, profileId, contentID)) {
            ContentHashStore.insertValue(
                    EReaderApp.appContext.getContentResolver(), key, value, profileIdStr, contentID);
        } else {
            ContentHashStore.updateValue(
                    EReaderApp.appContext.getContentResolver(), key, value, profileIdStr, contentID);
        }
    }

    // === migration ===

    /**
     * Migrate settings related to credentials from old installation to new data
     * store.
     *
     * @param context context used to open the old shared preferences
     */
    public static void migrateAuthSettings(Context context) {
        // Any exception stops the loop at that entry and skips the clear. Entries not yet copied
        // stay in the old file, and the ones already copied remain in the store.
        try {
            SharedPreferences cs = context.getSharedPreferences(
                    "ProxyService", Context.MODE_PRIVATE);
            // getAll returns every key in the "ProxyService" file, including the font keys that
            // addPreference converts.
            Map<String, ?> savedPref = cs.getAll();
            if (DebugLog.DEBUG) {
                DebugLog.info(TAG, "Number of ProxyService keys from Old Install : " + savedPref.size());
            }
            for (Map.Entry<String, ?> e : savedPref.entrySet()) {
                if (DebugLog.DEBUG) {
                    DebugLog.info(TAG, "migrateOldPreferences" +
                            " key: " + e.getKey());
                }
                addPreference(e);
            }
            // commit writes the cleared file synchronously, so the old entries are gone before
            // this method returns.
            cs.edit().clear().commit();
        } catch (Exception e) {
            // Exception is acceptable
        }
    }

    /**
     * Rename the DRP reader shared preferences file from its old name to the
     * new one, unless the new file already exists.
     */
    public static void migrateDRPSettings() {
        if (DebugLog.DEBUG) {
            DebugLog.debug(TAG, "migrateDRPSettings");
        }
        // Both paths are files in the shared preferences folder named by
        // Constants.PATH_SHARED_PREFS. Only the package prefix of the file name changes.
        final String renameFrom = Constants.PATH_SHARED_PREFS
                + "com.bn.drpreader.DRPReaderActivity.xml";
        final String renameTo = Constants.PATH_SHARED_PREFS
                + "bn.drpreader.DRPReaderActivity.xml";
        try {
            File fileFrom = new File(renameFrom);
            if (fileFrom.exists()) {
                File fileTo = new File(renameTo);
                // The rename runs only when the old file exists and the new one does not, so data
                // already under the new name is never replaced.
                if (!fileTo.exists()) {
                    if (DebugLog.DEBUG) {
                        DebugLog.debug("MigratePreference", "rename from:" +
                                renameFrom + " to:" + renameTo);
                    }
                    // The boolean result of renameTo is ignored. If the rename fails, both files
                    // stay as they were and nothing is logged.
                    fileFrom.renameTo(fileTo);
                }
            }
        } catch (Exception e) {
            // Exception is acceptable
        }
    }

    /**
     * Migrate old general preferences, and from old install.
     *
     * @param context context used to open the old shared preferences
     * @param contentResolver resolver used to migrate the user hash
     */
    public static void migrateOldSharedPreferences(Context context,
                                                   ContentResolver contentResolver) {
        // The two old files are processed in order inside one try block. A failure while copying
        // the first file stops the method before the first file is cleared and before the second
        // file is read.
        if (DebugLog.DEBUG) {
            DebugLog.info(TAG, "migrateOldSharedPreferences");
        }
        try {
            SharedPreferences cs = context.getSharedPreferences(
                    "GENERAL_PREFERENCES", Context.MODE_PRIVATE);
            Map<String, ?> savedPref = cs.getAll();
            if (DebugLog.DEBUG) {
                DebugLog.info(TAG, "Number of keys from old GENERAL_PREFERENCES : "
                        + savedPref.size());
            }
            for (Map.Entry<String, ?> e : savedPref.entrySet()) {
                addPreference(e);
            }
            cs.edit().clear().commit();
            // The second file holds the user hash alongside ordinary preferences, so its loop has
            // one extra case.
            cs = context.getSharedPreferences("bn.ereader_preferences",
                    Context.MODE_PRIVATE);
            savedPref = cs.getAll();
            if (DebugLog.DEBUG) {
                DebugLog.info(TAG, "Number of keys from " + "bn.ereader_preferences"
                        + " : " + savedPref.size());
            }
            for (Map.Entry<String, ?> e : savedPref.entrySet()) {
                // The key is matched ignoring case. A matching entry is never stored as a normal
                // preference; it goes only to ContentHashStore.migrateUserHash.
                if (e.getKey().equalsIgnoreCase(USER_HASH_KEY)) {
                    if (e.getValue() != null) {
                        // The value is cast to String, so a non-string hash throws
                        // ClassCastException, which the catch below absorbs. A null hash is
                        // skipped.
                        ContentHashStore.migrateUserHash(contentResolver, (String) e.getValue());
                    }
                } else {
                    addPreference(e);
                }
            }
            cs.edit().clear().commit();
        } catch (Exception e) {
            // Exception is acceptable
        }
    }

    /**
     * Whether the page needs to be rotated for an orientation change
     *
     * @param oldOrientation old orientation value
     * @param newOrientation new orientation value
     * @return boolean whether needs rotate page
     */
    public static boolean needToRotatePage(final int oldOrientation, final int newOrientation) {
        // Returns true only when the orientation really changed, the system auto-rotate setting is
        // on, and the stored page orientation maps to 4. A missing setting leaves autorotate at 0,
        // so the result is false.
        boolean result = false;
        if (oldOrientation != newOrientation) {
            int autorotate = 0;
            try {
                autorotate = Settings.System.getInt(
                        EReaderApp.appContext.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            int expectedOrientation = getPageOrientation();
            // For example, old 1 and new 2, with auto-rotate on and a stored index of 0, maps to 4
            // and gives true. With a stored index of 1, the mapping is 1 and the result is false.
            result = (autorotate != 0) && expectedOrientation == 4;
        }

        return result;
    }

    /**
     * function to set configuration properties
     * @param serviceType service type
     * @param category category of service type
     * @param value value of property
     */

    public static void setConfigPreference(String serviceType, String category, String value) {
        // If the check fails for any one of the three arguments, the method returns early and
        // nothing is stored.
        if (b.a.a.c.d.a(serviceType) || b.a.a.c.d.a(category) || b.a.a.c.d.a(value)) {
            return;
        }
        //add support config
        if ("SUPPORT".equalsIgnoreCase(serviceType)) {
            // Service types and categories are matched ignoring case. Pairs that match no branch
            // are ignored, and every write here is global.
            if ("TEL".equalsIgnoreCase(category)) {
                put(SUPPORT_PHONE, value);
            } else if ("EMAIL".equalsIgnoreCase(category)) {
                put(SUPPORT_EMAIL, value);
            }
        } else if ("HOMEPAGE".equalsIgnoreCase(serviceType)) {
            if ("Nook.com".equalsIgnoreCase(category)) {

                put(NOOK_HOME_URL, value);
            }
        } else if ("RETAILER".equalsIgnoreCase(serviceType)) {
            if ("RETAILERID".equalsIgnoreCase(category)) {

                put(RETAILER_ID, value);
            } else if ("COUNTRYID".equalsIgnoreCase(category)) {

                put(DEVICE_COUNTRY, value);
                // One COUNTRYID value fills both country keys, so readers of either key see the
                // same code.
                put(COUNTRY_CODE, value);
            }
        }
    }

    /**
     * function to set default font size
     */
    public static void setDefaultFontSize() {
        // The index is set only when screen density is at least 1.5 or the size type is 2.
        // Otherwise the current value of FONT_SIZE_DEFAULT_INDEX is left as it is.
        if (EReaderApp.displayMetrics.density >= DENSITY_HIGH_SCALE
                || EReaderApp.getSizeType() == 2) {
            FONT_SIZE_DEFAULT_INDEX = 2;
        }
    }

    /**
     * As a compile-time float constant, this can be used in setDefaultFontSize even though it is
     * declared below that method.
     */
    public static final float DENSITY_HIGH_SCALE = 1.5f;

    /**
     * Switch on animated page turning on devices that need it
     */
    public static void setDefaultPageAnimeForSpecialDev() {
        // This writes "true" to the global page-turn entry only on devices that Constants flags.
        // On other devices nothing is written, and any stored value stays as it is.
        if (Constants.isDevSpecialForPageTurning()) {
            put(PAGETURN_STYLE_KEY, true);
        }
    }
}
