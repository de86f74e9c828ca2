/*
 * Shared constants for the services: string action names, extra and bundle key names, package
 * names, folder and list names, and small int codes. The class is final, so it cannot be extended.
 * Every field except READ_TO_ME_TEXT_COLOR is a compile-time constant that javac copies into each
 * class reading it, so after changing a value those classes must be recompiled too;
 * READ_TO_ME_TEXT_COLOR is computed when this class is initialized instead.
 */
package bn.ereader.config;

import android.graphics.Color;

/**
 * Constants shared across all services.
 *
 */
public final class ServicesConstants
{
	/**
	 * These three are separate bits (1, 2, 4), so they can be OR-ed: PURCHASE_BUTTON_CLICKED |
	 * READ_BUTTON_CLICKED is 5, and (5 & CONFIRM_BUTTON_CLICKED) is 0 while (5 &
	 * READ_BUTTON_CLICKED) is 4.
	 */
	public static final int PURCHASE_BUTTON_CLICKED = 1;
	public static final int CONFIRM_BUTTON_CLICKED = 2;
	public static final int READ_BUTTON_CLICKED = 4;
	/**
	 * Action values use more than one namespace, com.encore.intent.action.* for most and
	 * com.bn.nook.shop.action.* for several others, so the field name does not show the prefix;
	 * read the literal before matching on it.
	 */
	public static final String INTENT_LAUNCH_SHOP_MENU = "com.encore.intent.action.menu.shop";
	public static final String INTENT_LAUNCH_PRODUCT_DETAILES_ACTIVITY = "com.bn.nook.shop.action.show.details";
	public static final String INTENT_LAUNCH_END_OK_BOOK_ACTIVITY = "com.bn.nook.shop.action.show.end";
	public static final String INTENT_LAUNCH_RATE_REVIEW_ACTIVITY = "com.encore.intent.action.share.review";
	public static final String INTENT_LAUNCH_RATE_ACTIVITY = "com.encore.intent.action.share.rate";
	public static final String INTENT_LAUNCH_READING_STATUS_ACTIVITY = "com.encore.intent.action.share.reading.status";
	public static final String INTENT_LAUNCH_USER_CREDENTIALS_ACTIVITY = "com.encore.intent.action.usercredentials";
	public static final String INTENT_LAUNCH_SHARE_ACTIVITY = "com.encore.intent.action.share";
	public static final String INTENT_LAUNCH_RECOMMEND_RECEIVER_ACTIVITY = "com.encore.intent.action.recommend.receiver";
	public static final String INTENT_LAUNCH_LEND_RECEIVER_ACTIVITY = "com.encore.intent.action.lend.receiver";
    public static final String INTENT_LAUNCH_READ_IN_STORE_TERMS = "com.bn.nook.shop.action.readinstore.terms";
	public static final String INTENT_LAUNCH_READER_ACTIVITY = "com.encore.intent.action.reader";
	public static final String INTENT_LAUNCH_SHOP = "com.encore.intent.action.shop";
	/**
	 * Menu and direct variants differ only by a .menu segment, e.g.
	 * com.encore.intent.action.menu.library versus com.encore.intent.action.library, so swapping
	 * the two fields still compiles but names the other action.
	 */
	public static final String INTENT_LAUNCH_LIBRARY_MENU = "com.encore.intent.action.menu.library";
    public static final String INTENT_LAUNCH_LIBRARY = "com.encore.intent.action.library";
    public static final String INTENT_LAUNCH_SEARCH_MENU = "com.encore.intent.action.menu.search";
    public static final String INTENT_LAUNCH_SEARCH = "com.encore.intent.action.search";
    public static final String INTENT_LAUNCH_QUICKNAV = "com.encore.intent.action.QUICKNAV_LAUNCH";
    public static final String INTENT_LAUNCH_JUMP_MENU = "com.encore.intent.action.menu.jump";
    public static final String INTENT_LAUNCH_JUMP = "com.encore.intent.action.jump";
    public static final String INTENT_LAUNCH_WEB_MENU = "com.encore.intent.action.menu.web";
    public static final String INTENT_LAUNCH_WEB = "com.encore.intent.action.web";
    public static final String INTENT_LAUNCH_SETTINGS_MENU = "com.encore.intent.action.menu.settings";
    public static final String INTENT_LAUNCH_SETTINGS = "com.encore.intent.action.settings";
    public static final String INTENT_LAUNCH_PURCHASE_ACTIVITY = "com.encore.intent.action.purchase";
    public static final String INTENT_LAUNCH_SHOP_PASSWORD_ENTRY = "com.bn.nook.shop.action.password";
    
    /* Keys for intent extras*/
    public static final String EXTRA_MEDIA_TYPE_KEY = "media.type";
    /**
     * This value is the key text "media.type" plus ".memory_card", so a prefix check on
     * "media.type" matches both the key and this value.
     */
    public static final String EXTRA_MEDIA_TYPE_MEMORY_CARD = "media.type.memory_card";
    
    public static final String EXTRA_CURRENT_VIDEO_FILEPATH = "current_video_filepath";
    public static final String EXTRA_CURRENT_VIDEO_POSITION = "current_video_position";

	public static final String PACKAGE_HOME = "com.bn.nook.home";
	public static final String PACKAGE_LIBRARY = "com.bn.nook.library";
	public static final String PACKAGE_SHOP = "com.bn.nook.shop";
	public static final String PACKAGE_SEARCH = "com.bn.nook.gsearch";

	/**
	 * Request codes 1, 3, 1001 and 1002 are distinct from each other; REQUEST_CODE_PURCHASE shares
	 * the value 1 with PURCHASE_BUTTON_CLICKED and SHARE_MODE_LEND, so only the context says which
	 * one a 1 means.
	 */
	public static final int REQUEST_CODE_PURCHASE = 1;
	public static final int UC_REQUEST_CODE  = 1001;
	public static final int VIDEO_FS_REQUEST_CODE = 1002;
	public static final int REQUEST_CODE_READ = 3;
	public static final String IS_CHOICE_MODE_MULTIPLE = "is_choice_mode_multiple";

	/**
	 * These int codes fall in non-overlapping groups, 20–21, 40–41, 50–52, 71–72 and 81–82, so one
	 * switch can take any mix of them without duplicate case labels.
	 */
	public static final int HANDLE_ERROR = 50;
	public static final int HANDLE_BROWSE_ERROR = 51;
	public static final int HANDLE_ERROR_GO_HOME = 52;
    
    public static final String WIFI_DIALOG_ACTION = "com.android.settings.WIFI_DIALOG";
    public static final String WIFI_DIALOG_EXTRA_MESSAGE = "extra_message";

    public static final int TOO_MANY_ITEMS_ON_THE_DEFAULT_PANEL = 100;

    public static final int RESULTS_FETCH_STARTED = 40;
    public static final int RESULTS_FETCH_FINISHED = 41;
    
    public static final int PURCHASE_FAILED = 20;
    public static final int PURCHASE_SUCCEEDED = 21;
    
    public static final String EXTRA_BN_BOOK_EAN = "com.bn.intent.extra.book.ean";
    public static final String EXTRA_PRODUCT_TYPE = "user_product_type";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_CREDITCARD = "credit_card";
    public static final String EXTRA_SEARCH_STRING = "user_query";
    public static final String EXTRA_CATEGORY_ID = "user_category_id";
    public static final String IN_STORE_TITLE = "title";
    public static final String IN_STORE_AUTHOR = "author";
    public static final String IN_STORE_DATE_PUBLISHED = "date_published";
    public static final String IN_STORE_BROWSE_MINUTES = "browse_minutes";
    public static final String IN_STORE_PROGRESS_EAN = "ean";
    public static final int PRODUCT_TAG_KEY = 1347699015;
    public static final String CONTACT_ID = "contact_id";
    /**
     * Folder and list names are display text with spaces, and one holds an '&', so they need
     * escaping wherever spaces or '&' have a special meaning.
     */
    public static final String BN_DOWNLOADS_FOLDER_NAME = "B&N Downloads";
    public static final String MY_FILES_FOLDER_NAME = "My Files";
    public static final String DIGITAL_EDITIONS_FOLDER_NAME = "Digital Editions";
    public static final String MY_WISH_LIST_NAME = "My Wishlist";
    public static final String MY_SHOP_HISTORY_LIST_NAME = "My Shop History";
    
    /**
     * Product-detail keys share the product_details_ prefix; the cover key's value says
     * thumbnail_url although its field name says COVER_URL, so go by the value when matching
     * stored data.
     */
    public static final String PRODUCT_DETAILS_TITLE_KEY = "product_details_title";
    public static final String PRODUCT_DETAILS_PRICE_KEY = "product_details_price";
    public static final String PRODUCT_DETAILS_EAN_KEY = "product_details_ean";
    public static final String PRODUCT_DETAILS_TYPE_KEY = "product_details_type";
    public static final String PRODUCT_DETAILS_COVER_URL_KEY = "product_details_thumbnail_url";
	public static final String PRODUCT_DETAILS_DESC_KEY = "product_details_desc";
    public static final String PRODUCT_DETAILS_SAMPLE_EAN_KEY = "product_details_sample_ean";
    public static final String PRODUCT_DETAILS_LAUNCHED_FROM_SHOP = "product_details_launched_from_shop";
    public static final String PRODUCT_DETAILS_AUTHOR_KEY = "product_details_author";

    public static final String PRODUCT_DETAILS_LENDING_STATE_KEY = "product_details_lending_state";
	public static final String PRODUCT_DETAILS_IS_PURCHASABLE_KEY = "product_details_is_purchasable";

	/**
	 * Despite the EXTRA_ name, its value carries the same product_details_ prefix as the keys
	 * above.
	 */
	public static final String EXTRA_CONTENT_URI = "product_details_extra_contenturi";

	/**
	 * Each related key below is this base plus a dot and a suffix, e.g.
	 * com.bn.nook.launch.READING.ean; they are written as separate literals, so changing this
	 * value does not change them.
	 */
	public static final String READER_LAUNCHED = "com.bn.nook.launch.READING";
	public static final String READER_LAUNCHED_EAN = "com.bn.nook.launch.READING.ean";
	public static final String READER_LAUNCHED_TITLE = "com.bn.nook.launch.READING.title";
	public static final String READER_LAUNCHED_AUTHOR = "com.bn.nook.launch.READING.author";
	public static final String READER_LAUNCHED_DATE_PUBLISHED = "com.bn.nook.launch.READING.publishDate";
	public static final String READER_LAUNCHED_PRODUCT_TYPE = "com.bn.nook.launch.READING.productType";
	public static final String READER_LAUNCHED_LAUNCHER_TYPE = "com.bn.nook.launch.READING.launcherType";
    public static final String READER_LAUNCHED_IN_STORE = "com.bn.nook.launch.READING.inStore";
	
	public static final int SHOP_SEARCH_SUGGESTION = 81;
	public static final int QSB_SEARCH_SUGGESTION = 82;
	
	/**
	 * Shops "read to me" constants: the format code, title suffix and text color used to indicate read to me titles
	 */
	public static final String READ_TO_ME_FORMAT_CODE = "K2";
	public static final String READ_TO_ME_TITLE_SUFFIX = "[read to me]";
	/**
	 * Color.parseColor runs once during class initialization; a six-digit #RRGGBB string gets full
	 * alpha, so this yields 0xFF00ACCB. A malformed string would throw IllegalArgumentException
	 * there and leave the whole class unusable.
	 */
	public static final int READ_TO_ME_TEXT_COLOR = Color.parseColor("#00accb");
	
	public static final String SHARE_MODE_KEY = "share_mode";
    /**
     * Unlike the 1/2/4 button values these are consecutive, not bits: SHARE_MODE_LEND |
     * SHARE_MODE_QUOTE is 3, which matches no mode.
     */
    public static final int SHARE_MODE_RECOMMEND = 0;
    public static final int SHARE_MODE_LEND = 1;
    public static final int SHARE_MODE_QUOTE = 2;

	public static final String READ_SHARE_STATUS_PAGE = "read_share_status_page";
	public static final String READ_SHARE_STATUS_PROGRESS = "read_share_status_progress";
	
	/**
	 * A constant false, so code under if (DBG_PERF) is compiled out; turning it on needs the
	 * classes that test it to be rebuilt.
	 */
	public static final boolean DBG_PERF = false;

    /** 
     * intent that will launch the InStore session timed out dialog
     */
    public static final String INTENT_LAUNCH_INSTORE_SESSION_TIMED_OUT_DIALOG = "com.bn.nook.shop.action.show.instore.timedout.dialog";
    
    
	/**
	 * Theme type key.
	 */
	public static final String THEME_TYPE = "theme_type";
	
    public static final String ACTION_OOBE_CONNECTED = "com.bn.nook.intent.action.OOBE_CONNECTED";
	
	public static final String ACTION_ERROR_DIALOG = "com.bn.nook.home.action.ERROR_DIALOG";

	/**
	 * ERR_DIALOG_ERROR ("error") and ERR_DIALOG_ERR ("err") are different keys; a value put under
	 * one is not found under the other.
	 */
	public static final String ERR_DIALOG_TITLE = "title";
    public static final String ERR_DIALOG_MSG = "message";
    public static final String ERR_DIALOG_ERROR = "error";
    public static final String ERR_DIALOG_ERR = "err";
    public static final String ERR_DIALOG_ERRORCODE = "errcode";
    
    /**
     * Defines the ACTION used to launch the fullscreen video activity
     */
    public static final String INTENT_LAUNCH_FULLSCREEN_VIDEO_ACTIVITY = "com.encore.intent.action.fullscreenvideo";
	
	public static final String ACTION_ADD_ITEM_TO_HOME = "com.bn.nook.home.ADD_ITEM";
    public static final String ADD_ITEM_TO_HOME_RESULT = "add_to_home_result";
    public static final String COMPONENT_NAME = "component_name";
	
	public static final int DISPLAY_MERCHANDISING = 71;
    public static final int REFRESH_PANEL_INDICATORS = 72;

	/**
	 * The bare scheme name, with no colon or slashes.
	 */
	public static final String DATA_SCHEME_FILE = "file";
	/**
	 * Absolute path with no trailing slash, so joining needs a separator: SD_CARD_FOLDER + "/" +
	 * "a.epub" gives /sdcard/a.epub.
	 */
	public static final String SD_CARD_FOLDER = "/sdcard";
}
