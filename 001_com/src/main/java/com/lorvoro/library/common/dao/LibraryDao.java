package com.lorvoro.library.common.dao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.Uri;
import com.bn.nook.model.profile.Profile;
import java.util.HashMap;
import java.util.List;

public class LibraryDao {
    /**
     * Immutable pair of profile id and type. Because the fields are final, a reader of the
     * volatile field always sees both values from the same profile.
     */
    private static class ProfileInfo {

        final long id;
        final int type;

        public ProfileInfo(long profileId, int profileType) {
            this.id = profileId;
            this.type = profileType;
        }

        @Override
        public String toString() {
            return "ProfileInfo{id=" + id + ", type=" + type + '}';
        }
    }

    private static final String TAG;
    private static final boolean TRACE;

    private static final String VIEW_SHELF_DISPLAY = "shelf_display";
    private static final String VIEW_SHELF_STACKS = "shelf_stacks";
    private static final String TABLE_ENTITLEMENTS = "entitlements";
    private static final String VIEW_ENTITLEMENTS_PRODUCTS_VIDEOS = "entitlements_products_view";
    private static final String VIEW_LIBRARY_ITEMS = "library_items";
    private static final String VIEW_PRODUCT_WITH_VIDEO = "library_items_products_with_videos";
    private static final String VIEW_PRODUCT_BASIC = "library_items_products";
    private static final String VIEW_SIDELOAD_WITH_VIDEO = "library_items_docs_with_videos";
    private static final String VIEW_SIDELOAD_BASIC = "library_items_docs";

    private static final String TABLE_SHELF = "shelf";
    private static final String TABLE_SHELF_ITEM = "shelf_item";

    private static final String ALIAS_ENTITLEMENTS = "e";
    private static final String ALIAS_LIBRARY_ITEMS = "l";
    /**
     * Every fragment that uses "l." is only valid in queries that alias the library items source
     * as ALIAS_LIBRARY_ITEMS. Use the WITHOUT_ALIAS variants elsewhere.
     */
    private static final String ALIASED_COLUMN_NAME_PRODUCT_TYPE = ALIAS_LIBRARY_ITEMS + ".product_type";
    private static final String ALIASED_COLUMN_NAME_EAN = ALIAS_LIBRARY_ITEMS + ".ean";

    private static final String ID_SEGMENT_PRODUCTS = "products";
    private static final String ID_SEGMENT_FILES = "files";
    private static final String ID_SEGMENT_DOCS = "docs";

    /**
     * Needs both aliases, l for library items and e for entitlements, in the same query.
     */
    private static final String JOIN_CONSTRAINT_EANS_EQUAL = "l.ean=e.ean";
    private static final String JOIN_CONSTRAINT_SIDELOAD_PATH_EQUAL = "_data=sideload_path";

    private static final String DEFAULT_CREATE_SHELF_DRAWABLE = "bn_content_default_create_shelf";

    /**
     * Book rows are type 1 items outside the comic subtype/format pair, plus type 4 items with
     * subtype N2. A NULL subtype or format_code still counts as a book. AND binds tighter than OR,
     * so the outer parentheses keep the whole test together when it is ANDed with other criteria.
     */
    public static final String CATEGORY_HINT_SELECTION_CRITERIA_BOOKS = "(l.product_type=1 AND (productSubTypeCode IS NULL OR productSubTypeCode NOT IN ('B7','BA') OR format_code IS NULL OR format_code NOT IN ('KA','RV','RW','RY','RZ')) OR (l.product_type=4 AND productSubTypeCode='N2'))";
    /**
     * Same as the books criteria, with the kids format codes left out. Keep that list in step with
     * the kids criteria below, or kids titles will leak into this result.
     */
    public static final String CATEGORY_HINT_SELECTION_CRITERIA_BOOKS_NO_KIDS = "(l.product_type=1 AND (productSubTypeCode IS NULL OR productSubTypeCode NOT IN ('B7','BA') OR format_code IS NULL OR format_code NOT IN ('KA','RV','RW','RY','RZ')) AND ((format_code IS NULL OR format_code NOT IN ('K1','K2','K3','Q5','Q6','Q7','Q8','Q9','QX'))) OR (l.product_type=4 AND productSubTypeCode='N2'))";
    public static final String CATEGORY_HINT_SELECTION_CRITERIA_COMICS = "(l.product_type=1 AND productSubTypeCode IN ('B7','BA') AND format_code IN ('KA','KB', 'RV','RW','RY','RZ'))";
    public static final String CATEGORY_HINT_SELECTION_CRITERIA_GAMES = "(l.product_type=4 AND category LIKE '%game%')";
    public static final String CATEGORY_HINT_SELECTION_CRITERIA_KIDS = "(format_code IN ('K1','K2','K3','Q5','Q6','Q7','Q8','Q9','QX'))";

    /**
     * A surname of a single space is treated the same as no author.
     */
    private static final String COLUMN_EXPRESSION_NO_AUTHOR = "(mainAuthorLastName IS NULL OR mainAuthorLastName=' ')";
    /**
     * Video types 5 and 6 sort by publisher where other items sort by author surname.
     */
    public static final String COLUMN_EXPRESSION_ORDER_VIDEOS_BY_PUBLISHER = "(CASE WHEN (l.product_type=5 OR l.product_type=6) THEN publisher ELSE mainAuthorLastName END)";
    /**
     * SQLite's || yields NULL if any operand is NULL. IFNULL keeps one missing field from blanking
     * the whole searchable string.
     */
    private static final String COLUMN_EXPRESSION_SEARCH_MATCH = "IFNULL(title,'')||' '|| IFNULL(authors,'')||' '|| IFNULL(subscriptionTitle,'')||' '|| IFNULL(seasonTitle,'')";
    /**
     * Only newsstand types sort by date_published. All other rows get the constant 1 and tie, so a
     * later sort key decides their order.
     */
    public static final String COLUMN_EXPRESSION_STACK_ORDER_NEWSSTAND_BY_PUBLISHED_DATE = "(CASE WHEN (l.product_type=3 OR l.product_type=2) THEN date_published ELSE 1 END)";
    /**
     * Falls back to the item title when there is no subscription title.
     */
    private static final String COLUMN_EXPRESSION_STACK_TITLE = "(CASE WHEN subscriptionTitle IS NOT NULL THEN subscriptionTitle ELSE title END)";
    /**
     * Fallback order is subscription title, then season title, then title.
     */
    private static final String COLUMN_EXPRESSION_STACK_TITLE_WITH_VIDEO = "(CASE WHEN subscriptionTitle IS NOT NULL THEN subscriptionTitle WHEN seasonTitle IS NOT NULL THEN seasonTitle ELSE title END)";
    /**
     * A subscription parent keys on its own ean, and its issues key on subscription_ean. Parent
     * and issues then share one stack value.
     */
    private static final String COLUMN_EXPRESSION_SUBSCRIPTION_STACK_EAN = "CASE WHEN isSubscription=1 THEN ean ELSE subscription_ean END";

    private static final String COLUMN_NAME_SEARCH_MATCH = "match";
    private static final String COLUMN_NAME_STACK_TITLE = "stackTitle";
    private static final String COLUMN_NAME_SUBSCRIPTION_STACK_EAN = "subStackEan";

    private static final String SELECTION_USER_GUIDES = "(_data LIKE '%Quick_Start%' OR _data LIKE '%User_Guide%')";

    /**
     * Always false, so it returns zero rows while still being valid SQL to combine with other
     * clauses.
     */
    private static final String SELECTION_CRITERIA_NONE = "1 = 0";

    private static final String SELECTION_CRITERIA_FILE_DOWNLOADED = "_data IS NOT NULL";

    /**
     * A bundled item (B0) counts as on the device even when it has no downloaded file.
     */
    private static final String SELECTION_CRITERIA_IN_DEVICE = "("+SELECTION_CRITERIA_FILE_DOWNLOADED+" OR"+" productSubTypeCode='B0')";

    /**
     * Bundled items are excluded even when downloaded, so they are never offered for removal.
     */
    private static final String SELECTION_CRITERIA_REMOVABLE = SELECTION_CRITERIA_FILE_DOWNLOADED+" AND productSubTypeCode IS NOT 'B0'";

    private static final String SELECTION_CRITERIA_ISSUES = "((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')) OR l.product_type=7)";

    private static final String SELECTION_CRITERIA_ISSUES_WITHOUT_APP = "l.product_type IN(3,2,6,7)";

    private static final String SELECTION_CRITERIA_MAGAZINES = "(l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3'))";

    private static final String SELECTION_CRITERIA_NEWSPAPERS = "(l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4'))";

    private static final String SELECTION_CRITERIA_NEWSSTAND = "((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')))";

    private static final String SELECTION_CRITERIA_NEWSPAPERS_WITHOUT_APP = "l.product_type=3";

    private static final String SELECTION_CRITERIA_MAGAZINES_WITHOUT_APP = "l.product_type=2";

    private static final String SELECTION_CRITERIA_CATALOGS = "l.product_type=7";

    private static final String SELECTION_CRITERIA_MOVIES = "l.product_type=5";

    private static final String SELECTION_CRITERIA_APPS = "l.product_type=4";

    /**
     * IS NOT also keeps rows whose product_type is NULL. The IS NOT criteria below behave the same
     * way.
     */
    private static final String SELECTION_CRITERIA_NOT_APP = "l.product_type IS NOT 4";

    private static final String SELECTION_CRITERIA_NOOK_APPS = "((l.product_type=4) AND  (productSubTypeCode IS NOT 'N5'))";

    private static final String SELECTION_CRITERIA_NON_NOOK_APP = "productSubTypeCode='N5'";

    /**
     * IS NOT, unlike !=, is true when the left side is NULL. Rows with no ean are kept.
     */
    private static final String SELECTION_CRITERIA_EXCLUDE_AUDIOBOOK_APP = "(l.ean IS NOT 2940147235485)";

    private static final String SELECTION_CRITERIA_MYDOCUMENTS = "l.product_type=1500";

    private static final String SELECTION_CRITERIA_OTHER_SIDELOADS = "l.product_type=1501";

    private static final String SELECTION_CRITERIA_NOT_BUNDLED = "productSubTypeCode IS NOT 'B0'";

    private static final String SELECTION_CRITERIA_BUNDLED = "productSubTypeCode='B0'";

    private static final String SELECTION_CRITERIA_NOT_PREORDER_ITEM = "isComingSoon=0";

    private static final String SELECTION_CRITERIA_DOWNLOADABLE = "isDownloadable=1 AND downloadRestrictionCause=0";

    private static final String SELECTION_CRITERIA_AUTO_DOWNLOAD = "isDownloadable=1 AND downloadRestrictionCause=0 AND isComingSoon=0 AND lending_state=0";

    private static final String SELECTION_CRITERIA_NOT_LENDING_ITEM = "lending_state=0";

    private static final String SELECTION_CRITERIA_CONTENT_NOT_SUPPORTED = "downloadRestrictionCause=7";

    private static final String SELECTION_CRITERIA_CONTENT_SUPPORTED = "downloadRestrictionCause IS NOT 7";

    private static final String SELECTION_CRITERIA_DICT = "dc_item_type= DICT";

    private static final String SELECTION_CRITERIA_HIDE_ON_HOME = "(isHideOnHome IS 1 )";

    /**
     * Keeps every non-sample, and also keeps samples whose locker_status is 0.
     */
    private static final String SELECTION_CRITERIA_HIDE_SAMPLE = "(isSample = 0 OR locker_status = 0)";

    /**
     * Same condition as SELECTION_CRITERIA_NOT_SIDELOADED. locker_status 0 marks a sideload, and
     * any positive value means a cloud locker item.
     */
    private static final String SELECTION_CRITERIA_IN_CLOUD = "locker_status > 0";

    private static final String SELECTION_CRITERIA_NOT_SIDELOADED = "locker_status > 0";

    private static final String SELECTION_CRITERIA_SIDELOADED = "locker_status = 0";

    private static final String SELECTION_CRITERIA_NOT_HIDDEN = "isHidden = 0 ";

    /**
     * Drops rows with sideload status 0 that also carry an assetID.
     */
    private static final String SELECTION_CRITERIA_NOT_LINKED_FILE = "NOT (locker_status = 0 AND assetID IS NOT NULL)";

    private static final String SELECTION_CRITERIA_SUBSCRIPTION_PARENT = "isSubscription= 1 ";

    private static final String SELECTION_CRITERIA_NOT_SUBSCRIPTION_PARENT = "isSubscription IS NOT 1 ";

    /**
     * Unread means not marked read and not on the last page. A NULL page_count always counts as
     * unread.
     */
    private static final String SELECTION_CRITERIA_UNREAD = "(markasread = 0 AND (page_count IS NULL OR page_count != pagenumber))";

    private static final String SELECTION_CRITERIA_HAS_LAST_ACCESSED_DATE = "last_accessed_date!=0";

    private static final String SELECTION_CRITERIA_NOT_UNACCESSED_SIDELOADS = "(last_accessed_date!=0 OR locker_status > 0)";

    private static final String SELECTION_CRITERIA_OPENED_SIDELOAD = "( (last_accessed_date!=0 AND locker_status = 0) OR locker_status > 0)";

    /**
     * Blocks the listed launcher types, samples and apps.
     */
    private static final String SELECTION_CRITERIA_ALLOW_MOVING_TO_ADOPTIVE_SDCARD = "(launcher_type NOT IN ('ofip', 'afs', 'bnwws', 'folio') AND isSample=0 AND l.product_type IS NOT 4)";

    /**
     * Blocks the listed format codes, samples and apps (type 4).
     */
    private static final String SELECTION_CRITERIA_ALLOW_MOVING_TO_SDCARD = "(format_code NOT IN ('D8', 'DX', 'EF', 'EG', 'EE', 'K6', 'K7', 'K8', 'EY', 'EK', 'KB', 'RW', 'RZ', 'QY', 'Q2', 'Q4', 'Q6', 'Q8', 'QX', 'OY') AND isSample=0 AND l.product_type IS NOT 4)";

    private static final String SELECTION_CRITERIA_NEWSSTAND_WITHOUT_APP = "l.product_type IN(3,2)";

    private static final String SELECTION_CRITERIA_NOT_PDF_DOWNLOADS = ALIASED_COLUMN_NAME_PRODUCT_TYPE+" IS NOT 4097";

    private static final String SELECTION_CRITERIA_NOT_EPUB_DOWNLOADS = ALIASED_COLUMN_NAME_PRODUCT_TYPE+" IS NOT 4096";

    /**
     * The sideload product types are 1500, 1501, 1800, 4096 and 4097. Per the names above, 4096 is
     * EPUB downloads and 4097 is PDF downloads.
     */
    private static final String SELECTION_CRITERIA_NO_SIDELOADS = ALIASED_COLUMN_NAME_PRODUCT_TYPE+" NOT IN (1500,1501,1800,4096,4097)";

    private static final String SELECTION_CRITERIA_NO_SIDELOADS_WITHOUT_ALIAS = "product_type NOT IN (1500,1501,1800,4096,4097)";

    private static final String SELECTION_CRITERIA_NOT_EPUB_DOWNLOADS_WITHOUT_ALIAS = "product_type IS NOT 4096";

    private static final String SELECTION_CRITERIA_NOT_PDF_DOWNLOADS_WITHOUT_ALIAS = "product_type IS NOT 4097";

    // Added within the last 14 days and never opened
    private static final String SELECTION_CRITERIA_ACTIVE_SHELF_NEW = "time_added>strftime('%s',date('now','-14 days')) AND NOT("+SELECTION_CRITERIA_HAS_LAST_ACCESSED_DATE+")";

    /**
     * Types 1 and 4 plus the sideload set. The EXCLUDE_ variants below mirror the sideload
     * variants above, so change them together.
     */
    private static final String SELECTION_CRITERIA_ACTIVE_SHELF_NOT_ISSUES_ITEMS =
            ALIASED_COLUMN_NAME_PRODUCT_TYPE+" IN(1, 4, 1500,1501,1800,4096,4097)";

    private static final String SELECTION_CRITERIA_ALL_SIDELOADS =
            ALIASED_COLUMN_NAME_PRODUCT_TYPE+ " IN (1500,1501,1800,4096,4097)";

    /**
     * Keeps only 1500 and 1501, so 1800 and both download types are dropped.
     */
    private static final String SELECTION_CRITERIA_ALL_SIDELOADS_EXCLUDE_DOWNLOADS =
            ALIASED_COLUMN_NAME_PRODUCT_TYPE+ " IN (1500,1501)";

    /**
     * Drops 1800 together with 4096, keeping 4097.
     */
    private static final String SELECTION_CRITERIA_ALL_SIDELOADS_EXCLUDE_DOWNLOAD_EPUBS =
            ALIASED_COLUMN_NAME_PRODUCT_TYPE+ " IN (1500,1501,4097)";

    /**
     * Drops only 4097 and keeps 1800.
     */
    private static final String SELECTION_CRITERIA_ALL_SIDELOADS_EXCLUDE_DOWNLOAD_PDFS =
            ALIASED_COLUMN_NAME_PRODUCT_TYPE+ " IN (1500,1501,1800,4096)";

    private static final String SELECTION_CRITERIA_ACTIVE_SHELF_ISSUE_ITEMS_WITHOUT_APP = ALIASED_COLUMN_NAME_PRODUCT_TYPE+" IN(3,2,6,7,5)";

    private static final String SELECTION_CRITERIA_ACTIVE_SHELF_NOT_ISSUES_ITEMS_EXCLUDE_DOWNLOADS =
            ALIASED_COLUMN_NAME_PRODUCT_TYPE+" IN(1, 4, 1500,1501)";

    private static final String SELECTION_CRITERIA_ACTIVE_SHELF_NOT_ISSUES_ITEMS_EXCLUDE_DOWNLOAD_PDFS =
            ALIASED_COLUMN_NAME_PRODUCT_TYPE+" IN(1, 4, 1500,1501,1800,4096)";

    private static final String SELECTION_CRITERIA_ACTIVE_SHELF_NOT_ISSUES_ITEMS_EXCLUDE_DOWNLOAD_EPUBS =
            ALIASED_COLUMN_NAME_PRODUCT_TYPE+" IN(1, 4, 1500,1501,4097)";
    public static final String COLUMN_NAME_MEDIA_TYPES = "mediaTypes";
    private static final String SORT_ASC = "ASC";
    private static final String SORT_DESC = "DESC";
    private static final List<String> EMPTY_CRITERIA;
    private static Uri CONTENT_URI_SHELF_ALL;
    private static Uri CONTENT_URI_SHELF;
    private static Uri CONTENT_URI_SHELF_ITEM;
    private static Uri CONTENT_URI_SHELF_DISPLAY;
    private static Uri CONTENT_URI_PRODUCTS_VIDEO;
    private static Uri CONTENT_URI_ENTITLEMENT_PRODUCTS_VIDEO;
    private static Uri CONTENT_URI_LIBRARY_ITEMS;
    /**
     * Maps a content Uri to the table or view name it stands for. Lookups rely on Uri equality.
     */
    private static final HashMap<Uri, String> sContentUriToTableNameMap;

    private static final String[] SORT_ORDER_ENTITLEMENT_ITEMS_BY_MAX_DATE_ADDED_LAST_ACCESSED;
    private static final String[] SORT_ORDER_RECENT_PURCHASED;
    private static final String[] SORT_ORDER_ACTIVE_SHELF_RECENT;
    private static final String[] SORT_ORDER_ITEMS_BY_TITLE;
    private static final String[] SORT_ORDER_ITEMS_BY_TITLE_Z_A;
    private static final String[] SORT_ORDER_ITEMS_BY_AUTHOR;
    private static final String[] SORT_ORDER_ITEMS_BY_CATEGORY;
    private static final String[] SORT_ORDER_ITEMS_BY_LAST_ACCESSED_DATE;
    private static final String[] SORT_ORDER_ITEMS_BY_DATE_PUBLISHED;
    private static final String[] SORT_ORDER_ITEMS_BY_DATE_PUBLISHED_OLDEST_NEWEST;
    private static final String[] SORT_STACK_ITEMS_BY_AUTHOR;
    private static final String[] SORT_STACK_ITEMS_BY_TITLE;
    private static final String[] SORT_STACK_ITEMS_BY_TITLE_A_Z;
    private static final String[] SORT_STACK_ITEMS_BY_TITLE_Z_A;
    private static final String[] SORT_STACK_ITEMS_BY_SERIES_FIRST_LAST;
    private static final String[] SORT_STACK_ITEMS_BY_SERIES_LAST_FIRST;
    private static final String[] SORT_STACK_ITEMS_BY_AUTHOR_A_Z;
    private static final String[] SORT_STACK_ITEMS_BY_AUTHOR_Z_A;
    private static final String[] SORT_ORDER_ITEMS_BY_FILE_SIZE;
    private static final String[] SORT_ORDER_ENTITLEMENT_ITEMS_BY_TIME_ADDED;
    private static final String[] SORT_ORDER_SHELF_HEADERS_BY_MOST_RECENT;
    private static final String[] SORT_ORDER_SHELF_HEADERS_BY_SHELF_NAME;
    private static final String[] SORT_ORDER_SHELF_ITEMS_BY_SHELF_NAME;
    private static final String[] SORT_ORDER_SHELF_ITEMS_BY_SHELF_NAME_Z_A;
    private static final String[] SORT_ORDER_SHELF_ITEMS_BY_MOST_RECENT;

    private static final String[] SHELFDISPLAY_COLUMNS;
    private static final String[] ENTITLEMENTS_COLUMNS;
    private static final String[] ENTITLEMENTS_MAX_LAST_ACCESSED_DATE_SUBQUERY_COLUMNS;
    private static final String[] SEARCH_COLUMNS;
    private static final String[] EXTRA_DEFAULT_COLUMNS;
    private static final String[] EXTRA_DEFAULT_COLUMNS_WITH_VIDEO;

    private static final String[] PROJECTION_DEFAULT;
    private static final String[] PROJECTION_DEFAULT_WITH_ENTITLEMENTS;
    private static final String[] PROJECTION_DEFAULT_WITH_VIDEO;
    private static final String[] PROJECTION_DEFAULT_WITH_VIDEO_AND_ENTITLEMENTS;
    private static final String[] PROJECTION_DEFAULT_WITH_APPS;
    private static final String[] PROJECTION_DEFAULT_WITH_APPS_AND_ENTITLEMENTS;
    private static final String[] PROJECTION_DEFAULT_WITH_DEVICE_CONTENT;
    private static final String[] PROJECTION_DEFAULT_FULL;
    private static final String[] PROJECTION_DEFAULT_FULL_WITH_SHELF;
    private static final String[] PROJECTION_DEFAULT_FULL_WITH_ENTITLEMENTS;
    private static final String[] PROJECTION_SHELF_HEADERS;
    private static final String[] PROJECTION_DISTINCT_SHELF_HEADERS;
    private static final String[] PROJECTION_SHELF_ITEM_IDS;

    private static final String SELECTION_CRITERIA_LOCKER_ACTIVE;
    private static final String SELECTION_CRITERIA_LOCKER_ACTIVE_OR_SIDELOADED;
    private static final String SELECTION_CRITERIA_ARCHIVED;
    private static final String SELECTION_CRITERIA_BOOKS_NO_KIDS;
    private static final String SELECTION_CRITERIA_BOOKS;
    private static final String SELECTION_CRITERIA_KIDS_PROFILE_BOOKS;
    private static final String SELECTION_CRITERIA_COMICS;
    private static final String SELECTION_CRITERIA_BOOKS_OR_NEWSSTAND;
    private static final String SELECTION_CRITERIA_VIDEOS;
    private static final String SELECTION_CRITERIA_KIDS;
    private static final String SELECTION_CRITERIA_GAMES;
    private static final String SELECTION_CRITERIA_IN_DEVICE_OR_VIDEO;
    private static final String SELECTION_CRITERIA_RECENT_DRAWER;
    private static final String SELECTION_CRITERIA_ALL_PLUS_SHOP_AND_LIBRARY;
    private static final String SELECTION_CRITERIA_SHOWED_ON_HOME;
    private static final String SELECTION_CRITERIA_NOT_LOCKER_DELETED;
    private static final String SELECTION_CRITERIA_CURRENT_READ_SUPPORTED_CONTENT;
    private static final String SELECTION_CRITERIA_ACTIVE_SHELF_ISSUE_ITEMS;

    private BroadcastReceiver mProvisionedReceiver;
    /**
     * Volatile so a profile swapped in on one thread is visible to readers on others without
     * locking. It is null until a profile is recorded.
     */
    private volatile ProfileInfo mCurrentProfile = null;
    private boolean mRegisterListener = false;
    private final Context mAppContext;
    private Profile.ProfileSwitchedListener mProfileListener;
}
