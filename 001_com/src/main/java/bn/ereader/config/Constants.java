/*
 * Holds the app's shared constants: intent actions and extras, content-provider authorities,
 * version parts, storage paths, UI preference codes and size limits. It also settles which source
 * id is kept under the "SOURCE_ID" preference. setSourceId picks and stores that value, and
 * getSourceId reads it back with a default based on layout type. Old places that held a source id
 * are used up as they are read: the ".sourceid" file is deleted, the white-label SharedPreferences
 * file is cleared, and the upgrade marker file is deleted in a finally block. Some paths are
 * worked out from external storage and Build when the class loads; others stay null until code
 * outside this file assigns them.
 */
package bn.ereader.config;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import b.a.a.c.d;

import bn.client.api.Config;
import bn.ereader.app.EReaderApp;
import bn.ereader.util.AppUtils;
import bn.ereader.util.LogUtil;
import bn.ereader.util.Preferences;
import bn.ereader.util.StringHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Every field and method is static, so callers reach everything through the class name. Several
 * non-final String fields are changed at runtime, which makes them shared global state and not
 * fixed constants.
 */
public class Constants {
    /**
     * A sentinel for "no value" on int settings. It is a boxed Integer outside the small-value
     * cache, so compare it with equals or after unboxing, not by reference.
     */
    public static final Integer UNKNOWN_INT_VALUE = Integer.MIN_VALUE;

    public final static String ACTION_REMOVE_CC_NOTIFICATION = "bn.ereader.intent.action.REMOVE_CC_NOTIFICATION";
    /**
     * This action is the only one in CC_UPDATE_FILTER further down, so a receiver registered with
     * that filter gets just this broadcast.
     */
    public final static String ACTION_REQUIRES_CREDIT_CARD = "bn.ereader.intent.action.REQUIRES_CREDIT_CARD";

    public final static String ACTION_UPDATE_PREFS = "bn.ereader.intent.action.UPDATE_PREFS";

    public final static String ACTION_DICT_DOWNLOAD_NOTIFICATION = "bn.ereader.intent.action.DICT_DOWNLOAD_NOTIFICATION";

    public static final String EXTRA_SIGN_OUT = "bn.ereader.extra.sign_out";
    public static final String INTENT_USER_CHANGED = "bn.ereader.intent.action.USER_CHANGED";

    public static final String EXTRA_SAMPLE_EANS = "bn.ereader.extra_sample_eans";

    public static final String EXTRA_REDIRECT = "bn.ereader.intent.action.EXTRA_REDIRECT";

    public static final String INTENT_LEND_ME_ACTIVITY_BROADCAST = "bn.ereader.intent.action.INTENT_LEND_ME_ACTIVITY_BROADCAST";
    public static final String INTENT_LOCKER_SYNC_BROADCAST = "bn.ereader.intent.action.INTENT_LOCKER_SYNC_BROADCAST";
    public static final String INTENT_DOWNLOAD_PROGRESS_UPDATE_BROADCAST = "bn.ereader.intent.action.INTENT_LOCKER_SYNC_BROADCAST";
    public static final String EXTRA_LOCKER_SYNC_BROADCAST_STATUS = "bn.ereader.intent.action.EXTRA_LOCKER_SYNC_BROADCAST_STATUS";
    public static final String EXTRA_LOCKER_SYNC_BROADCAST_SYNC_TYPE = "bn.ereader.intent.action.EXTRA_LOCKER_SYNC_BROADCAST_SYNC_TYPE";
    public static final String EXTRA_LOCKER_SYNC_BROADCAST_SYNC_CATEGORY = "bn.ereader.intent.action.EXTRA_LOCKER_SYNC_BROADCAST_SYNC_CATEGORY";
    public static final String EXTRA_LOCKER_SYNC_BROADCAST_INITITAL_SYNC = "bn.ereader.intent.action.EXTRA_LOCKER_SYNC_BROADCAST_INITITAL_SYNC";
    public static final String INTENT_EPUB_DOWNLOADED_BROADCAST = "bn.ereader.intent.action.INTENT_EPUB_DOWNLOADED_BROADCAST";
    public static final String INTENT_THUMBIMAGEUPDATED_BROADCAST = "bn.ereader.intent.action.INTENT_THUMBIMAGEUPDATED_BROADCAST";

    public static final String INTENT_LEND_OFFER_SENT_BROADCAST = "bn.ereader.intent.action.INTENT_LEND_OFFER_SENT_BROADCAST";

    public static final String INTENT_PROFILE_SWITCHED_BROADCAST = "bn.ereader.intent.action.INTENT_PROFILE_SWITCHED_BROADCAST";

    public static final String EXTRA_PROFILE_SWITCHED_BROADCAST_OLD_ID = "bn.ereader.intent.action.INTENT_PROFILE_SWITCHED_BROADCAST_OLD_ID";
    public static final String EXTRA_PROFILE_SWITCHED_BROADCAST_NEW_ID = "bn.ereader.intent.action.INTENT_PROFILE_SWITCHED_BROADCAST_NEW_ID";
    public static final String EXTRA_PROFILE_SWITCHED_BROADCAST_TIMESTAMP = "bn.ereader.intent.action.INTENT_PROFILE_SWITCHED_BROADCAST_TIMESTAMP";
    public static final String EXTRA_CURRENT_IMAGE_FILEPATH = "bn.ereader.extra_image_filepath";

    public static final String INTENT_LAUNCH_FULLSCREEN_IMAGE_ACTIVITY = "bn.ereader.intent.action.INTENT_FULL_SCREEN_IMAGE";
    public static final String INTENT_SYNC_CHECK_LEND_ME = "bn.ereader.intent.action.INTENT_SYNC_CHECK_LEND_ME";
    public static final String INTENT_GENERAL_EXCEPTION_BROADCAST = "bn.ereader.intent.action.INTENT_CONNECTION_EXCEPTION_BROADCAST";
    public static final String INTENT_BOOK_DETAILS = "bn.ereader.intent.action.BOOK_DETAILS";
    public final static String ACTION_UPDATE_SAMPLES = "com.bn.ereader.intent.update_samples";

    public final static String INTENT_CLOUD_SHUTDOWN_COMPLETE = "bn.ereader.intent.action.INTENT_CLOUD_SHUTDOWN_COMPLETE";

    public static final String PACKAGE_NAME = "bn.ereader";
    private static final String TAG = "Constants";

    /**
     * The dot used to join version parts, file names and intent names. For example, INTENT_PREFIX
     * + DLM + "intent.action.do_sync" gives "com.bn.ereader.intent.action.do_sync".
     */
    private static final String DLM = ".";
    /**
     * Starts with the dot, so the file name is ".dmtxt", which is a hidden file on Unix-style file
     * systems.
     */
    public static final String DEVICE_ID_FILE = DLM + "dmtxt";
    public static final String BN_APP_ROOT_FOLDER_NAME = "Nook";
    /**
     * Gives "bn.ereader.nook" by adding a suffix to the package name.
     */
    public static final String AUTHORITY_NOOK = PACKAGE_NAME + ".nook";

    public static String THIS_APP_ROOT_FOLDER_NAME = BN_APP_ROOT_FOLDER_NAME;
    /**
     * Starts empty and is not filled in by this class. getAppVersion computes its version string
     * on its own and never reads this field.
     */
    public static String APP_VERSION = "";

    private static String WHITELABEL_SOURCE_ID = "WL01000000";
    public static String MYDOCUMENTS_DIR = "MyDocuments";
    /**
     * These path fields have no initializer here, so each one is null until other code sets it.
     * String concatenation with an unset field produces the text "null".
     */
    public static String BASEROOT_DIR_PATH;
    public static String EXTERNAL_TEMP_DIR_PATH;
    public static String ROOT_DIR_PATH;
    /**
     * Built from the external storage directory when the class loads. The path is fixed for the
     * life of the process, even if storage later changes.
     */
    public static String PACKAGEREPLACE_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/nookreplace";
    /**
     * setSourceId deletes this file in its finally block, so the file is removed after every call,
     * including the early return.
     */
    public static String UPGRADE_SOURCE_ID_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/upgradesourceid";
    /**
     * Calls getAppVersion while the class is loading. The path therefore includes whatever device
     * model EReaderApp.getDeviceModel2 returns at that moment and is not updated afterwards.
     */
    public static String SOURCE_ID_SET = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sourceidset" + getAppVersion();
    public static String ROOT_EXTERNAL_DIR_PATH;
    public static String CONTENT_DIR_PATH;
    public static String MYDOCUMENTS_DIR_PATH;
    public static String CONTENT_TMP_DIR_PATH;
    public static String IMAGE_DIR_PATH;
    public static String SAMPLES_DIR_PATH;
    public static String DATABASE_DIR_PATH;
    public static String WEB_DIR_PATH;
    public static String APPCACHE_DIR_PATH;
    public static String APP_LOG_PATH;
    public static final String AUTHORITY_PRODUCTS_PROVIDER = "com.bn.nook.reader.providers.productsprovider";
    public static final String AUTHORITY_LIST_PROVIDER = "com.bn.nook.reader.providers.listProvider";
    public static final String AUTHORITY_BOOKMARKS_PROVIDER = "com.bn.nook.reader.providers.bookmarksprovider";
    public static final String AUTHORITY_ANNOTATIONS_PROVIDER = "com.bn.nook.reader.providers.annotationsprovider";
    public static final String AUTHORITY_CONFIG_PROVIDER = "bn.ereader.app.providers.configprovider";
    public static final String AUTHORITY_LAST_READING_POINT_PROVIDER = "com.bn.nook.reader.providers.lastreadingpointprovider";
    public static final String AUTHORITY_DICTIONARY_PROVIDER = "bn.ereader.dictionary.providers.dictionaryprovider";
    public static final String AUTHORITY_PROFILE_PROVIDER = "com.bn.ereader.profile.providers.profileprovider";

    public static final String AUTHORITY_DEVICE_CONTENT_PROVIDER = "bn.ereader.devicecontent.providers.devicecontentprovider";
    public static final int AUTO_DOWNLOAD_INTERVAL_HOURS = 24;
    public static final int AUTO_DOWNLOAD_NUM_RECENT_ITEMS_TO_DOWNLOAD = 2;
    public static final String DO_SET_READ_POSITION = "com.bn.ereader.intent.action.do_set_read_position";
    public static final String DO_GET_READ_POSITION = "com.bn.ereader.intent.action.do_get_read_position";
    public static final String DO_SYNC_UPGRADE_REQUEST = "com.bn.ereader.intent.action.do_sync_upgrade_request";
    public static final String DEVICE_MODEL_KIDS_TABLET = "AKIDTBL";
    public static final String DEVICE_MODEL_KIDS_TABLET_HD = "AKIDTBLHD";

    /**
     * Hard-coded locations inside the app's private data directory. They hold only if the package
     * name stays "bn.ereader", and other code can reassign them because they are not final.
     */
    public static String PATH_IMAGES = "/data/data/bn.ereader/images/";
    public static String PATH_CACHE = "/data/data/bn.ereader/imagecache/";
    public static String PATH_SHARED_PREFS = "/data/data/bn.ereader/shared_prefs/";
    public static String PATH_TEMP = "/data/data/bn.ereader/temp/";
    public static String PATH_LOGS = "/data/data/bn.ereader/logs/";

    /**
     * These are compile-time false constants, so any branch guarded by them is fixed at build
     * time.
     */
    public static final boolean ENABLE_KPI = false;
    public static final boolean USE_INTERNAL_STORAGE = false;

    /**
     * The timezone ID of the New York. 'East Coast' time zone. UTC-5 in winter, UTC-4 in summer.
     */
    public static final String NEW_YORK_TIMEZONE = "America/New_York";

    public static final String Device_ID = "1112229999999997";
    public static final boolean IS_WHITELABEL_BUILD = false;
    public static final String PARTNER_BN = "BN2";
    public static final String PARTNER_COUNTRY_ID = "US";
    public static final String PARTNER_ID = "BN2";
    public static final String ENDPOINT_TYPE = "Android";
    public static final String APP_BRANCH_NAME = "3.5.3";
    public static final int APP_MAJOR_VERSION = 3;
    public static final int APP_MINOR_VERSION = 5;
    public static final int APP_UPDATE_NUMBER = 3;
    public static final int APP_BUILD_NUMBER = 5;
    public static final String ANDMBL_SOURCE_ID = "P001000022";
    public static final String ANDTBL_SOURCE_ID = "P001000036";
    public static final String USER_GUIDE_FILE_NAME = "Welcome to nook for Android.epub";
    public static String USER_GUIDE_FILE_PATH;
    public static final String USER_GUIDE_FILE_VERSION = "1.2.4";
    public static final String DEVICE_MODEL_PHONE = "ANDMBL";
    public static final String DEVICE_MODEL_TABLET = "ANDTBL";
    public static final String DEVICE_MODEL_HD = "ANDTBLHD";

    /**
     * Preference value for Lock Orientation Setting
     */
    public static final int ORIENTATION_AUTO = 0;
    public static final int ORIENTATION_PORT = 1;
    public static final int ORIENTATION_LAND = 2;

    /**
     * Preference value for pageturn style Setting
     */
    public static final boolean PAGETURN_STYLE_SLIDING = false;
    public static final boolean PAGETURN_STYLE_ANIMATED = true;

    /**
     * The scaling values come in density and width pairs for each device class: phone is 240 dpi
     * at 540 wide, large tablet is 160 dpi at 600, and extra-large tablet is 160 dpi at 800.
     */
    public static final boolean SCALE_EPUB = true;
    public static final int SCALE_EPUB_PHONE_DPI = 240;
    public static final int SCALE_EPUB_PHONE_WIDTH = 540;
    public static final int SCALE_EPUB_TABLET_L_DPI = 160;
    public static final int SCALE_EPUB_TABLET_L_WIDTH = 600;
    public static final int SCALE_EPUB_TABLET_XL_DPI = 160;
    public static final int SCALE_EPUB_TABLET_XL_WIDTH = 800;

    /**
     * Get the full version, where the full version is branch.buildnumber.
     */
    public static String getAppVersionNumber() {
        return APP_BRANCH_NAME + DLM + APP_BUILD_NUMBER;
    }

    public static String getAppVersion() {
        // Both arms of the conditional build the same text: branch, build number and device model
        // joined by dots. For example, "3.5.3" and 5 give "3.5.3.5." followed by the model string.
        String version = d.d(APP_BRANCH_NAME) ? APP_BRANCH_NAME + DLM + APP_BUILD_NUMBER + DLM + EReaderApp.getDeviceModel2() :
                APP_BRANCH_NAME + DLM + APP_BUILD_NUMBER + DLM + EReaderApp.getDeviceModel2();
        return version;
    }

    /**
     * This prefix differs from the "bn.ereader" prefix used by the actions above. Each action or
     * extra below is the prefix plus a dot plus its own suffix, and a receiver must match the full
     * string.
     */
    private static final String INTENT_PREFIX = "com.bn.ereader";
    public static final String ON_DOWNLOAD_FAILED = INTENT_PREFIX + DLM + "intent.action.download_failed";
    public static final String DO_DOWNLOAD = INTENT_PREFIX + DLM + "intent.action.do_download";
    public static final String DO_DOWNLOAD_PRODUCT_TYPE = INTENT_PREFIX + DLM + "intent.extra.do_download_product_type";
    public static final String DO_DOWNLOAD_CHECK_FILESIZE = INTENT_PREFIX + DLM + "intent.extra.do_download_check_filesize";
    public static final String DO_DOWNLOAD_CONTENT_TYPE = INTENT_PREFIX + DLM + "intent.extra.do_download_content_type";
    public static final String DO_DOWNLOAD_EAN = INTENT_PREFIX + DLM + "intent.extra.do_download_ean";
    public static final String DO_DOWNLOAD_PRODUCT_EAN = INTENT_PREFIX + DLM + "intent.extra.do_download_product_ean";
    public static final String DO_DOWNLOAD_PRODUCT_TITLE = INTENT_PREFIX + DLM + "intent.extra.do_download_product_title";
    public static final String DO_DOWNLOAD_URL = INTENT_PREFIX + DLM + "intent.extra.do_download_url";

    public static final String DO_SYNC = INTENT_PREFIX + DLM + "intent.action.do_sync";
    public static final String DO_SYNC_ID = INTENT_PREFIX + DLM + "intent.extra.do_sync_id";
    public static final String DO_SYNC_TYPE = INTENT_PREFIX + DLM + "intent.extra.do_sync_type";
    public static final String DO_SYNC_CATEGORY = INTENT_PREFIX + DLM + "intent.extra.do_sync_category";

    public static final String DO_PURCHASE = INTENT_PREFIX + DLM + "intent.action.do_purchase";

    public static final String DO_PURCHASE_EAN = INTENT_PREFIX + DLM + "intent.extra.do_purchase_ean";
    public static final String DO_PURCHASE_SEND_EMAIL = INTENT_PREFIX + DLM + "intent.extra.do_purchase_send_email";
    public static final String DO_ADD_ENTITLEMENTS = INTENT_PREFIX + DLM + "intent.action.add_entitlements";
    public static final String DO_ADD_REMOVE_ENTITLEMENTS = INTENT_PREFIX + DLM + "intent.action.add_remove_entitlements";
    public static final String DO_LEND = INTENT_PREFIX + DLM + "intent.action.do_lend";
    public static final String DO_LEND_RECEPIENT = INTENT_PREFIX + DLM + "intent.extra.do_lend_recepient";
    public static final String DO_LEND_MSG = INTENT_PREFIX + DLM + "intent.extra.do_lend_msg";
    public static final String CREATE_PROFILE = INTENT_PREFIX + DLM + "intent.action.create_profile";

    public static final String INIT_SYNC = INTENT_PREFIX + DLM + "intent.action.init_sync";
    public static final String DO_SHUTDOWN = INTENT_PREFIX + DLM + "intent.action.shutdown_sync";
    public static final String LEND_OP_EAN = INTENT_PREFIX + DLM + "intent.extra.do_lend_ean";

    public static final String DO_FETCH_CCHASH = INTENT_PREFIX + DLM + "intent.action.fetch_cchash";
    public static final String CANCEL_DOWNLOAD = INTENT_PREFIX + DLM + "intent.action.cancel_download";
    public static final String DO_ACCEPT_LEND = INTENT_PREFIX + DLM + "intent.action.do_accept_lend";
    public static final String DO_REJECT_LEND = INTENT_PREFIX + DLM + "intent.action.do_reject_lend";
    public static final String DO_RETURN_LEND = INTENT_PREFIX + DLM + "intent.action.do_return_lend";
    public static final String DO_ADD_SAMPLES_TO_LOCKER = INTENT_PREFIX + DLM + "intent.action.add_samples_to_locker";

    public static final String ACTION_BROADCAST_FAILED_DOWNLOAD = INTENT_PREFIX + DLM + "download.FAILED_DOWNLOAD";

    /**
     * One IntentFilter object shared by everyone who uses it. IntentFilter can be changed, so
     * adding actions to it would affect every receiver registered with this field.
     */
    public final static IntentFilter CC_UPDATE_FILTER = new IntentFilter(ACTION_REQUIRES_CREDIT_CARD);

    public static final String GOOGLE_ANALYTICS_WEBID = "UA-XXXXXXXX-X";
    public static final String GOOGLE_ANALYTICS_CATEGORY_ERRORS = "Errors";
    public static final String GOOGLE_ANALYTICS_CATEGORY_CLICKS = "Click";
    public static final String GOOGLE_ANALYTICS_CATEGORY_SERVICES = "Service";
    public static final String GOOGLE_ANALYTICS_ACTION_ITEM_NULL = "Item Null";
    public static final String GOOGLE_ANALYTICS_ACTION_EXTRAS_NULL = "Extras Null";
    public static final String GOOGLE_ANALYTICS_ACTIVITY_SHOP_NOW = "/Shop";
    public static final String GOOGLE_ANALYTICS_ACTIVITY_MYLIBRARY = "/MyLibrary";
    public static final String GOOGLE_ANALYTICS_ACTIVITY_MYLIBRARYLIST = "/MyLibraryList";
    public static final String GOOGLE_ANALYTICS_ACTIVITY_SIGNIN = "/SignIn";
    public static final String GOOGLE_ANALYTICS_ACTIVITY_SHOPBYAUTHOR = "/ShopByAuthor";
    public static final String GOOGLE_ANALYTICS_ACTIVITY_BOOKDETAIL = "/BookDetails";
    public static final String GOOGLE_ANALYTICS_ACTIVITY_PERIODICALDETAIL = "/PeriodicalDetails";
    public static final String GOOGLE_ANALYTICS_ACTIVITY_BOOKPAGE = "/BookPage";
    public static final String GOOGLE_ANALYTICS_ACTIVITY_DASHBOARD = "/Dashboard";
    public static final String GOOGLE_ANALYTICS_ACTIVITY_CONTENTS = "/BookTOC";
    public static final String GOOGLE_ANALYTICS_ACTIVITY_SETTINGS = "/Settings";
    public static final String GOOGLE_ANALYTICS_ACTIVITY_READINGNOW = "/ReadingNow";
    public static final String GOOGLE_ANALYTICS_ELEMENT_MENUITEM = "Menu";
    public static final String GOOGLE_ANALYTICS_ELEMENT_BUTTON = "Button";
    public static final String GOOGLE_ANALYTICS_ELEMENT_ITEM = "Item";
    public static final String GOOGLE_ANALYTICS_ELEMENT_NAME_FONTSIZE = "Set Font Size";
    public static final String GOOGLE_ANALYTICS_ELEMENT_NAME_BOOKCONTENTS = "Book Contents";
    public static final String GOOGLE_ANALYTICS_ELEMENT_NAME_ORIENTATION = "Set Orientation";
    public static final String GOOGLE_ANALYTICS_ELEMENT_NAME_BOOKDETAILS = "Book Details";
    public static final String GOOGLE_ANALYTICS_ELEMENT_NAME_PERIODICALDETAILS = "Periodical Details";
    public static final String GOOGLE_ANALYTICS_ELEMENT_NAME_SETTINGS = "Settings";
    public static final String GOOGLE_ANALYTICS_ELEMENT_NAME_OPENBOOK = "Open Book";
    public static final String GOOGLE_ANALYTICS_ELEMENT_NAME_SHOP = "Shop";
    public static final String GOOGLE_ANALYTICS_ELEMENT_NAME_SORT = "Sort";
    public static final String GOOGLE_ANALYTICS_ELEMENT_NAME_FILTER = "Filter";
    public static final String GOOGLE_ANALYTICS_ELEMENT_NAME_DOWNLOAD = "Download";
    public static final String GOOGLE_ANALYTICS_ELEMENT_NAME_REMOVE = "Remove";
    public static final String GOOGLE_ANALYTICS_ELEMENT_NAME_SYNC = "Sync";
    public static final String GOOGLE_ANALYTICS_ELEMENT_NAME_SIGNOUT = "Sign Out";
    public static final String LIBRARY_LOGO_CLICKED = "LIBRARY_LOGO_CLICKED";
    public static final String SHOP_LOGO_CLICKED = "SHOP_LOGO_CLICKED";
    public static final String LIBRARY_TAG = "LIBRARY_TAG";
    public static final String SHOP_TAG = "SHOP_TAG";
    public static final String OPEN_DICTIONARY_LIST = "OPEN_DICTIONARY_LIST";

    public static final String GOOGLE_ANALYTICS_SERVICE_DOWNLOAD = "Start Download";
    public static final String GOOGLE_ANALYTICS_SERVICE_AUTH = "Signing In";
    public static final String GOOGLE_ANALYTICS_SERVICE_SYNC = "Start Sync";

    /**
     * The sort-by-recent, author and title codes match SORT_BY_RECENT, SORT_BY_AUTHOR and
     * SORT_BY_TITLE (1 to 3). Code 0 stands for the sort action in general.
     */
    public static final int GOOGLE_ANALYTICS_VALUE_SORT = 0;
    public static final int GOOGLE_ANALYTICS_VALUE_SORT_BY_RECENT = 1;
    public static final int GOOGLE_ANALYTICS_VALUE_SORT_BY_AUTHOR = 2;
    public static final int GOOGLE_ANALYTICS_VALUE_SORT_BY_TITLE = 3;
    /**
     * Library filter codes run from 0 to 13, and code that checks the filter compares against
     * these exact ints. Adding a filter means picking a new unused number.
     */
    public static final int FILTER_BY_NONE = 0;
    public static final int FILTER_BY_ALL = 1;
    public static final int FILTER_BY_MY_DOCUMENTS = 2;
    public static final int FILTER_BY_MY_BN_LIBRARY = 3;
    public static final int FILTER_BY_NEWSPAPER = 4;
    public static final int FILTER_BY_MAGAZINE = 5;
    public static final int FILTER_BY_BOOK = 6;
    public static final int FILTER_BY_ARCHIVE = 7;
    public static final int FILTER_BY_ALL_EXCLUDING_SIDE_LOADED = 8;
    public static final int FILTER_BY_RESTRICTED = 9;
    public static final int FILTER_BY_ACTIVE_SUBSCRIPTION_ISSUES = 10;
    public static final int FILTER_BY_ARCHIVED_SUBSCRIPTION_ISSUES = 11;
    public static final int FILTER_BY_ALL_SUBSCRIPTION_ISSUES = 12;
    public static final int FILTER_BY_RESTRICTED_SUBSCRIPTION_ISSUES = 13;

    /**
     * Library layout codes run from 0 to 3: list view, then three grid styles.
     */
    public static final int LIBRARY_VIEW_LIST = 0;
    public static final int LIBRARY_VIEW_GRID = 1;
    public static final int LIBRARY_VIEW_GRID_LARGE = 2;
    public static final int LIBRARY_VIEW_GRID_SMALL = 3;

    public static final int SORT_BY_RECENT = 1;
    public static final int SORT_BY_AUTHOR = 2;
    public static final int SORT_BY_TITLE = 3;

    /**
     * The debug thresholds are lower than the production ones, at 2 books and 1 day against 15
     * books and 7 days, so the same check is reached sooner in debug builds.
     */
    public static final int NO_OF_BOOKS_READ_DEBUG = 2;
    public static final int NO_OF_BOOKS_READ_PROD = 15;
    public static final int NO_OF_DAYS_FROM_INSTALL_DEBUG = 1;
    public static final int NO_OF_DAYS_FROM_INSTALL_PROD = 7;

    public static final int MAX_BRIGHTNESS = 255;
    /**
     * Worked out once from Build.MODEL when the class loads. It is 50 when the model string
     * contains "NABI2" and 20 for every other model, and MAX_BRIGHTNESS is 255.
     */
    public static final int MIN_BRIGHTNESS = Build.MODEL.contains("NABI2") ? 50 : 20;

    /**
     * 86,400,000 is 24 × 60 × 60 × 1000, the number of milliseconds in a day. MINUTE, 60,000, uses
     * the same unit.
     */
    public static final int DAY = 86400000;
    public static final int MINUTE = 60000;
    /**
     * 1024 × 1024 = 1,048,576 bytes, the same value as MEGABYTE below.
     */
    public final static int FILESIZE_1MB = 1024 * 1024;
    /**
     * The product is worked out in int arithmetic and then widened to long. The result,
     * 86,400,000, is well below Integer.MAX_VALUE, so it does not overflow.
     */
    public static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

    public static final String TRUSTE_URL = "http://privacy-policy.truste.com/certified-policy/mobile/app/en/lorvoro.com/index.html";
    /**
     * Download restriction codes run from 1 to 8, with 100 for unknown. A gap is left so new codes
     * can be added between them.
     */
    public static final int DOWNLOAD_RESTRICTION_INVALIDPURCHASE = 1;
    public static final int DOWNLOAD_RESTRICTION_SUBSCRIPTION_PARENT = 2;
    public static final int DOWNLOAD_RESTRICTION_ARCHIVED = 3;
    public static final int DOWNLOAD_RESTRICTION_LENDING = 4;
    public static final int DOWNLOAD_RESTRICTION_SAMPLE_NOT_AVAILABLE = 5;
    public static final int DOWNLOAD_RESTRICTION_APP_VERSION_NOT_COMPATIABLE = 6;
    public static final int DOWNLOAD_RESTRICTION_CONTENT_NOT_COMPATIABLE = 7;
    public static final int DOWNLOAD_RESTRICTION_PREORDER = 8;
    public static final int DOWNLOAD_RESTRICTION_UNKNOWN = 100;
    public static final int MEGABYTE = 1024 * 1024;
    /**
     * 50 × 1,048,576 = 52,428,800 bytes. The multiplication stays within int range.
     */
    public static final int CELLULAR_FILE_SIZE_LIMIT = 50 * MEGABYTE;

    /**
     * Gives "_thumb.png", which is added to a base name to form a thumbnail file name.
     */
    public static String MYLIBRARY_THUMBNAIL_FILE_SUFFIX = "_thumb" + DLM + "png";

    /**
     * Null until other code assigns it.
     */
    public static String IMAGE_THUMB_FILE_FORMAT;

    /**
     * Returns a source id found in older storage with the device model removed, or null. Each
     * source it reads is used up as it is read, so a second call usually finds nothing.
     */
    private static String getSourceIdFromOldPreferences() {
        // The ".sourceid" file is tried first. The white-label preferences are read and cleared
        // only when that file gives no value.
        String sourceID = upgradeSourceIdToPreferences();
        if (sourceID == null) {
            sourceID = upgradeWhiteLabelPreferences();
        }
        if (LogUtil.enabled) {
            LogUtil.log(TAG, "getSourceIdFromOldPreferences() Before removing Device Model form old preferences id " + sourceID);
        }
        // Empty results become null, so callers see null both when nothing was found and when an
        // empty string was stored.
        if (!StringHelper.isEmpty(sourceID)) {
            // Exact model names are checked before the contains tests, and these checks ignore
            // case. For example, "andmbl" maps to ANDMBL_SOURCE_ID, and "ANDTBL" or "ANDTBLHD" map
            // to ANDTBL_SOURCE_ID. The contains tests below are case-sensitive.
            if (sourceID.equalsIgnoreCase(DEVICE_MODEL_PHONE)) {
                sourceID = Constants.ANDMBL_SOURCE_ID;
            } else if (sourceID.equalsIgnoreCase(DEVICE_MODEL_TABLET)
                    || sourceID.equalsIgnoreCase(DEVICE_MODEL_HD)) {
                sourceID = Constants.ANDTBL_SOURCE_ID;
            } else if (sourceID.contains(DEVICE_MODEL_PHONE)) {
                // An id carrying a model is cut down to its part before the model. For example,
                // "P001000036-ANDTBL" becomes "P001000036". If the model is at the very start, the
                // result is the empty string, not null.
                sourceID = removeModel(sourceID, DEVICE_MODEL_PHONE);
            } else if (sourceID.contains(DEVICE_MODEL_TABLET)) {
                sourceID = removeModel(sourceID, DEVICE_MODEL_TABLET);
            } else if (sourceID.contains(DEVICE_MODEL_HD)) {
                sourceID = removeModel(sourceID, DEVICE_MODEL_HD);
            }
            if (LogUtil.enabled) {
                LogUtil.log(TAG, "getSourceIdFromOldPreferences()  Returning   id " + sourceID);
            }
        } else {
            sourceID = null;
        }
        return sourceID;
    }

    /**
     * Only reads; nothing is stored. With no stored id, layout type 0 gives ANDMBL_SOURCE_ID and
     * any other layout type gives ANDTBL_SOURCE_ID, so the answer can change if the layout type
     * changes.
     */
    public static String getSourceId() {
        String sourceID = Preferences.getString("SOURCE_ID", null);
        if (StringHelper.isEmpty(sourceID)) {
            int layoutType = EReaderApp.getLayoutType();
            if (layoutType == 0) {
                sourceID = Constants.ANDMBL_SOURCE_ID;
            } else {
                sourceID = Constants.ANDTBL_SOURCE_ID;
            }
        }
        return sourceID;
    }

    /**
     * Checks only the stored preference, with no layout fallback. A missing or empty id gives
     * false, and the test is a case-sensitive prefix match.
     */
    public static boolean isDevSpecialForPageTurning() {
        String sourceId = Preferences.getString("SOURCE_ID", null);
        return !StringHelper.isEmpty(sourceId) && (sourceId.startsWith("DAT0000004") || sourceId.startsWith("DAT0000005"));
    }

    public static boolean isRmsdklHighlight() {
        // The literal is on the left, so a missing preference compares against null and gives
        // false rather than throwing. Only an exact match returns true.
        return "DI00000014".equals(Preferences.getString("SOURCE_ID", null));
    }

    /**
     * Returns id unchanged when it is null, empty or does not contain model.
     */
    private static String removeModel(String id, String model) {
        if (!StringHelper.isEmpty(id)) {
            // The model is found first; then the cut point moves back to the dash when "-" + model
            // is present, so the dash is dropped as well. For "P001000036-ANDTBL" the model is at
            // index 11 and the dash at index 10, so substring(0, 10) gives "P001000036". Without
            // the dash the cut is made at the model itself.
            int indexOfModel = id.indexOf(model);
            if (indexOfModel != -1) {
                String modelRemovedFormat = "-" + model;
                int dashedModelIndex = id.indexOf(modelRemovedFormat);
                if (dashedModelIndex != -1) {
                    indexOfModel = dashedModelIndex;
                }
                id = id.substring(0, indexOfModel);
                if (LogUtil.enabled) {
                    LogUtil.log(TAG, "removeModel() Returning id " + id);
                }
            }
        }
        return id;
    }

    /**
     * Settles the "SOURCE_ID" preference. The boolean argument is only logged and does not change
     * what is chosen.
     */
    public static void setSourceId(boolean IsLeagacyUpgraded) {
        if (LogUtil.enabled) {
            LogUtil.log(TAG, "setSourceId IsUpdate : " + IsLeagacyUpgraded);
        }
        // The try/finally means UPGRADE_SOURCE_ID_FILE is deleted even when shouldSkipSourceId
        // makes the method return early, and even if the lookup throws.
        try {
            if (AppUtils.shouldSkipSourceId()) {
                return;
            }
            // A stored id that is not empty and contains no model name is kept as it is. The model
            // checks are case-sensitive, so a lowercase model suffix counts as valid.
            String sourceID = Preferences.getString("SOURCE_ID", null);
            // A blank source id or one still carrying a device model, e.g. P001000036-ANDTBL, is reassigned here.
            if (StringHelper.isEmpty(sourceID) || sourceID.indexOf(Constants.DEVICE_MODEL_HD) != -1 ||
                    sourceID.indexOf(Constants.DEVICE_MODEL_TABLET) != -1 ||
                    sourceID.indexOf(Constants.DEVICE_MODEL_PHONE) != -1) {

                // Old format source id should be converted into new format source id.
                String id = Preferences.getString("WHITELABEL_PREFERENCES_SOURCEID", null);
                if (!StringHelper.isEmpty(id)) {
                    // If old format source id format is found in WhiteLabel key then convert it in new format and
                    // assign it to sourceid
                    if (LogUtil.enabled) {
                        LogUtil.log(TAG, "Passing to removeModel()  id " + id);
                    }
                    // An id without any model is stored unchanged, because convertedID starts out
                    // as the id itself.
                    String convertedID = id;
                    if (id.contains(DEVICE_MODEL_PHONE)) {
                        convertedID = removeModel(id, DEVICE_MODEL_PHONE);
                    } else if (id.contains(DEVICE_MODEL_TABLET)) {
                        convertedID = removeModel(id, DEVICE_MODEL_TABLET);
                    } else if (id.contains(DEVICE_MODEL_HD)) {
                        convertedID = removeModel(id, DEVICE_MODEL_HD);
                    }
                    if (!StringHelper.isEmpty(convertedID)) {
                        if (LogUtil.enabled)
                            LogUtil.log(TAG, "setSourceId() Convert old WL sourceid into new format " + convertedID);
                        Preferences.put("SOURCE_ID", convertedID);
                    } else {
                        if (LogUtil.enabled) {
                            LogUtil.log(TAG, "removeModel returned blank Checking whether std model");
                        }
                        if (id.equalsIgnoreCase(DEVICE_MODEL_PHONE)) {
                            convertedID = Constants.ANDMBL_SOURCE_ID;
                        } else if (id.equalsIgnoreCase(DEVICE_MODEL_TABLET) || id.equalsIgnoreCase(DEVICE_MODEL_HD)) {
                            convertedID = Constants.ANDTBL_SOURCE_ID;
                        }
                        Preferences.put("SOURCE_ID", convertedID);
                    }
                } else {
                    // Without a white-label id, the candidates are tried in order:
                    // Config.sourceId, then the older storage, then the current preference, then a
                    // default based on layout. A value from Config.sourceId is only trimmed, not
                    // stripped of any model.
                    id = Config.sourceId;
                    if (StringHelper.isEmpty(id)) {
                        // Fall back to the source id stored by older versions
                        id = getSourceIdFromOldPreferences();
                        if (LogUtil.enabled) {
                            LogUtil.log(TAG, "setSourceId() SourceID from getSourceIdFromOldPreferences " + (StringHelper.isEmpty(id) ? "null" : id));
                        }
                    }
                    if (StringHelper.isEmpty(id)) {
                        // If sourceID is not formed by any way then take the present SOURCE_ID.
                        id = Preferences.getString("SOURCE_ID", null);
                        if (LogUtil.enabled) {
                            LogUtil.log(TAG, "setSourceId() Assigning sourceid from Preferences.SOURCE_ID. " + (StringHelper.isEmpty(id) ? "null" : id));
                        }
                    }
                    if (!StringHelper.isEmpty(id)) {
                        // Surrounding spaces are trimmed before storing, so " P001000022 " is
                        // saved as "P001000022".
                        id = id.trim();
                        Preferences.put("SOURCE_ID", id);
                        if (LogUtil.enabled) {
                            LogUtil.log(TAG, "setSourceId() Storing sourceid in Preferences.SOURCE_ID  " + (StringHelper.isEmpty(id) ? "null" : id));
                        }
                    } else {
                        String stdId = null;
                        // Same layout rule as getSourceId, but the choice is stored here, so later
                        // reads return it without checking layout again.
                        int layoutType = EReaderApp.getLayoutType();
                        if (layoutType == 0) {
                            stdId = ANDMBL_SOURCE_ID;
                        } else {
                            stdId = ANDTBL_SOURCE_ID;
                        }
                        Preferences.put("SOURCE_ID", stdId);
                        if (LogUtil.enabled) {
                            LogUtil.log(TAG, "setSourceId() Assigning Std sourceid " + stdId);
                        }
                    }
                }
            } else {
                if (LogUtil.enabled) {
                    LogUtil.log(TAG, "setSourceId() Valid sourceid exists. " + sourceID);
                }
            }
        } finally {
            AppUtils.deleteFile(UPGRADE_SOURCE_ID_FILE);
        }
    }

    /**
     * Reads the first line of ROOT_DIR_PATH + ".sourceid" and then deletes the file. Any exception
     * is swallowed and whatever was read up to that point is returned, which may be null. An empty
     * file gives null because readLine returns null.
     */
    private static String upgradeSourceIdToPreferences() {
        String sourceId = null;
        try {
            // ROOT_DIR_PATH must already be set; if it is still null, concatenation gives the
            // relative path "null.sourceid".
            File sourceIDFile = new File(ROOT_DIR_PATH + ".sourceid");
            if (sourceIDFile.exists()) {
                BufferedReader bufReader = new BufferedReader(new FileReader(sourceIDFile));
                sourceId = bufReader.readLine();
                bufReader.close();
                sourceIDFile.delete();
            }
        } catch (Exception ignored) {
        }
        return sourceId;
    }


    /**
     * Needs EReaderApp.appContext to be set before it is called. It returns the stored white-label
     * id or null, and is public, so other callers also empty that preferences file.
     */
    public static String upgradeWhiteLabelPreferences() {
        String prefId = null;
        SharedPreferences prefs = EReaderApp.appContext.getSharedPreferences("WHITELABEL_PREFERENCES", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (LogUtil.enabled) {
                LogUtil.log(TAG, "upgradeWhiteLabelPreferences() Setting Preferences.WHITELABEL_PREFERENCES_SOURCEID " +
                        "from old preference file(upgradeWhiteLabelPreferences)." + (prefs.getString("WHITELABEL_PREFERENCES_SOURCEID", null) == null ? "null" : prefs.getString("WHITELABEL_PREFERENCES_SOURCEID", "")));
            }
            // The id is read before the file is cleared, so the value is returned even though it
            // no longer exists on disk.
            prefId = prefs.getString("WHITELABEL_PREFERENCES_SOURCEID", null);
            // Every key in this preferences file is removed, not just the id, and commit writes
            // the change synchronously. A second call therefore returns null.
            prefs.edit().clear().commit();
        }
        return prefId;
    }

}
