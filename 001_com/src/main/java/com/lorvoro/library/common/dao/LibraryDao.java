/*
 * Builds SQL for a content provider's library views, runs it through the provider's raw-query uri,
 * and edits the shelf and shelf-item tables. Public query, search and lookup methods first fill
 * the volatile mCurrentProfile when it is empty and profile listening is on. The media-type
 * queryRaw then calls getRawQueryString, which unions the tables a DaoMediaType names, joins the
 * profile's entitlements, ANDs the media type's cached criteria with the ExtraFilter criteria,
 * adds a DaoSortType order, and passes the text to the provider as one path segment. Results come
 * back wrapped in LibraryItemCursor, fetched in chunks when no limit is given, and grouped by
 * StackCursor for stacked query types. The profile is replaced by the listener and receiver that
 * the constructor registers, and release() unregisters them; shelf edits end with syncShelves,
 * which broadcasts a list sync request.
 */
package com.lorvoro.library.common.dao;

import com.lorvoro.app.lib.R;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.Uri;
import com.bn.nook.model.profile.Profile;
import java.util.HashMap;
import java.util.List;
import com.bn.nook.model.QueryHelper;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.CollectionUtils;
import com.lorvoro.encore.D;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore.Docs.EntitlementsProducts;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore.Docs.LibraryItems;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore.Docs.ProductVideo;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore.Docs.Shelf;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore.Docs.ShelfDisplay;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore.Docs.ShelfItem;
import java.util.Collections;
import java.util.Locale;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.os.SystemClock;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.StackCursor;
import com.bn.nook.model.product.SmartProductCursor;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.FormatUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;
import java.util.ArrayList;
import java.util.Arrays;
import android.Manifest;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import com.bn.nook.app.NookApplication;
import com.bn.nook.model.profile.ProfileUtils;
import android.database.MatrixCursor;
import com.lorvoro.util.AndroidUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;
import android.content.ContentUris;
import android.content.ContentValues;
import com.bn.nook.model.profile.Profiles;
import java.util.Set;
import com.bn.gpb.sync.SyncGPB;
import com.lorvoro.usage.LocalyticsUtils;
import com.bn.nook.util.LaunchUtils;

/**
 * All query methods share one instance field, mCurrentProfile; the static helpers at the end work
 * only with the Context or ContentResolver they are given and never touch it.
 */
public class LibraryDao {
    /**
     * An immutable snapshot of the profile that queries run for. It is replaced as a whole rather
     * than changed, so a thread that reads the volatile mCurrentProfile once sees an id, type and
     * sideload flag that belong together.
     */
    private static class ProfileInfo {
        /**
         * Written into "profileId=" criteria and into the ON clause of the entitlements join.
         * setCurrentProfile rejects values of zero or below, but createProfileInfo stores whatever
         * id the profile source reports.
         */
        final long id;

        /**
         * Passed to ProfileUtils.isChild, which picks the kids criteria in
         * DaoMediaType.getSelectionCriteriaList and decides between JOIN and LEFT JOIN for shelf
         * media types in getRawQueryString.
         */
        final int type;

        /**
         * Whether the profile sees the sideloaded items.
         */
        final boolean sideloadAllowed;

        /**
         * Used by the profile listener and by createProfileInfo, so every profile they create may
         * see sideloaded items; only setCurrentProfile with false can turn them off.
         */
        public ProfileInfo(long profileId, int profileType) {
            this(profileId, profileType, true);
        }

        /**
         * When sideloadAllowed is false, getRawQueryString starts with sideloaded items excluded,
         * which makes DaoMediaType.getTables drop every sideload table from the union.
         */
        public ProfileInfo(long profileId, int profileType, boolean sideloadAllowed) {
            this.id = profileId;
            this.type = profileType;
            this.sideloadAllowed = sideloadAllowed;
        }

        @Override
        public String toString() {
            return "ProfileInfo{id=" + id + ", type=" + type + '}';
        }
    }

    private static final String TAG = LibraryDao.class.getSimpleName();

    /**
     * Tied to D.D. It gates the logging of each raw query string and of the result column names,
     * which can be long.
     */
    private static final boolean TRACE = D.D;

    /**
     * Names of the provider's views and tables. The query builders below write the same names as
     * string literals rather than reading these constants, so a rename has to be made in both
     * places.
     */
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

    /**
     * Every media table in a built query is aliased "l" and the entitlements table "e". Criteria
     * written with "l." or "e." prefixes therefore work only inside queries built by
     * getRawQueryString, getTableQueryStackItemSet or the shelf queries, which use the same
     * aliases.
     */
    private static final String ALIAS_ENTITLEMENTS = "e";

    private static final String ALIAS_LIBRARY_ITEMS = "l";

    /**
     * Qualified with the l alias so that it names the media table's column in the joined queries.
     */
    private static final String ALIASED_COLUMN_NAME_PRODUCT_TYPE = ALIAS_LIBRARY_ITEMS + ".product_type";

    private static final String ALIASED_COLUMN_NAME_EAN = ALIAS_LIBRARY_ITEMS + ".ean";

    /**
     * queryLibraryItem and queryLibraryItemByEan compare the first path segment of a content uri
     * with these literal values to choose PRODUCTS, FILES or DOCS.
     */
    private static final String ID_SEGMENT_PRODUCTS = "products";

    private static final String ID_SEGMENT_FILES = "files";

    private static final String ID_SEGMENT_DOCS = "docs";

    /**
     * Product tables are joined to the entitlements by ean, and sideload tables by matching the
     * file path in _data against sideload_path; getRawQueryString and getTableQueryStackItemSet
     * build the same two conditions.
     */
    private static final String JOIN_CONSTRAINT_EANS_EQUAL = "l.ean=e.ean";

    private static final String JOIN_CONSTRAINT_SIDELOAD_PATH_EQUAL = "_data=sideload_path";

    /**
     * Drawable name that mergeDummyCursorWithShelfCursor appends to the android drawable scheme
     * for the cover columns of the placeholder shelf row.
     */
    private static final String DEFAULT_CREATE_SHELF_DRAWABLE = "bn_content_default_create_shelf";

    /**
     * Since AND binds tighter than OR, this reads (type 1 AND NOT(subtype in B7/BA AND format in
     * the list)) OR (type 4 AND subtype N2). A type 1 row is dropped only when it matches both
     * lists; a null subtype or format keeps it.
     */
    public static final String CATEGORY_HINT_SELECTION_CRITERIA_BOOKS = "(l.product_type=1 AND (productSubTypeCode IS NULL OR productSubTypeCode NOT IN ('B7','BA') OR format_code IS NULL OR format_code NOT IN ('KA','RV','RW','RY','RZ')) OR (l.product_type=4 AND productSubTypeCode='N2'))";

    /**
     * The books criterion with one more AND: the format code must be null or outside the list that
     * CATEGORY_HINT_SELECTION_CRITERIA_KIDS matches, so kids formats drop out of type 1 rows. Type
     * 4 N2 rows are kept as before.
     */
    public static final String CATEGORY_HINT_SELECTION_CRITERIA_BOOKS_NO_KIDS = "(l.product_type=1 AND (productSubTypeCode IS NULL OR productSubTypeCode NOT IN ('B7','BA') OR format_code IS NULL OR format_code NOT IN ('KA','RV','RW','RY','RZ')) AND ((format_code IS NULL OR format_code NOT IN ('K1','K2','K3','Q5','Q6','Q7','Q8','Q9','QX'))) OR (l.product_type=4 AND productSubTypeCode='N2'))";

    public static final String CATEGORY_HINT_SELECTION_CRITERIA_COMICS = "(l.product_type=1 AND productSubTypeCode IN ('B7','BA') AND format_code IN ('KA','KB', 'RV','RW','RY','RZ'))";

    /**
     * LIKE with '%game%' matches the word anywhere in the category. SQLite's LIKE ignores case for
     * ASCII letters, so "Games" and "GAME" match as well.
     */
    public static final String CATEGORY_HINT_SELECTION_CRITERIA_GAMES = "(l.product_type=4 AND category LIKE '%game%')";

    public static final String CATEGORY_HINT_SELECTION_CRITERIA_KIDS = "(format_code IN ('K1','K2','K3','Q5','Q6','Q7','Q8','Q9','QX'))";

    /**
     * Evaluates to 1 when the last name is missing or a single space and to 0 otherwise. Sorting
     * it ASC first puts all authored items before the authorless ones.
     */
    private static final String COLUMN_EXPRESSION_NO_AUTHOR = "(mainAuthorLastName IS NULL OR mainAuthorLastName=' ')";

    /**
     * Types 5 and 6 sort by publisher wherever other items sort by author last name.
     * getModifiedAuthorString builds the same expression inline.
     */
    public static final String COLUMN_EXPRESSION_ORDER_VIDEOS_BY_PUBLISHER = "(CASE WHEN (l.product_type=5 OR l.product_type=6) THEN publisher ELSE mainAuthorLastName END)";

    /**
     * Wraps each column in IFNULL because in SQLite a || concatenation with NULL yields NULL.
     * Example: title "Dune" with null authors, subscriptionTitle and seasonTitle gives "Dune"
     * followed by three spaces, not NULL, so LIKE still finds it.
     */
    private static final String COLUMN_EXPRESSION_SEARCH_MATCH = "IFNULL(title,'')||' '|| IFNULL(authors,'')||' '|| IFNULL(subscriptionTitle,'')||' '|| IFNULL(seasonTitle,'')";

    /**
     * Types 3 and 2 yield their date_published; every other row yields the constant 1, so this key
     * leaves their relative order to the next key.
     */
    public static final String COLUMN_EXPRESSION_STACK_ORDER_NEWSSTAND_BY_PUBLISHED_DATE = "(CASE WHEN (l.product_type=3 OR l.product_type=2) THEN date_published ELSE 1 END)";

    /**
     * Issues of a subscription take the subscription's title, so they sort together with it; any
     * other item uses its own title.
     */
    private static final String COLUMN_EXPRESSION_STACK_TITLE = "(CASE WHEN subscriptionTitle IS NOT NULL THEN subscriptionTitle ELSE title END)";

    private static final String COLUMN_EXPRESSION_STACK_TITLE_WITH_VIDEO = "(CASE WHEN subscriptionTitle IS NOT NULL THEN subscriptionTitle WHEN seasonTitle IS NOT NULL THEN seasonTitle ELSE title END)";

    /**
     * A subscription parent (isSubscription=1) yields its own ean and each issue yields
     * subscription_ean. A parent and its issues therefore share one value, which the default stack
     * selectors read under the alias subStackEan.
     */
    private static final String COLUMN_EXPRESSION_SUBSCRIPTION_STACK_EAN = "CASE WHEN isSubscription=1 THEN ean ELSE subscription_ean END";

    private static final String COLUMN_NAME_SEARCH_MATCH = "match";

    private static final String COLUMN_NAME_STACK_TITLE = "stackTitle";

    private static final String COLUMN_NAME_SUBSCRIPTION_STACK_EAN = "subStackEan";

    /**
     * In LIKE, "_" matches any single character, so "Quick_Start" also matches paths with "Quick
     * Start" or "Quick-Start".
     */
    private static final String SELECTION_USER_GUIDES = "(_data LIKE '%Quick_Start%' OR _data LIKE '%User_Guide%')";

    /**
     * Never true. FILES returns it as its criterion when storage permission is denied, so the
     * query stays valid but yields no rows.
     */
    private static final String SELECTION_CRITERIA_NONE = "1 = 0";

    private static final String SELECTION_CRITERIA_FILE_DOWNLOADED = "_data IS NOT NULL";

    /**
     * A row counts as on the device when it has a file path, or when its subtype is B0, even with
     * no path.
     */
    private static final String SELECTION_CRITERIA_IN_DEVICE = "("+SELECTION_CRITERIA_FILE_DOWNLOADED+" OR"+" productSubTypeCode='B0')";

    /**
     * IS NOT keeps rows whose subtype is NULL: NULL IS NOT 'B0' is true in SQLite, where NULL !=
     * 'B0' would be NULL and drop the row.
     */
    private static final String SELECTION_CRITERIA_REMOVABLE = SELECTION_CRITERIA_FILE_DOWNLOADED+" AND productSubTypeCode IS NOT 'B0'";

    /**
     * Newspapers and magazines as defined by the two criteria below (types 3 and 2, plus type 4
     * with subtypes N4 and N3), together with type 7.
     */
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
     * IS NOT keeps rows whose product_type is NULL; "!=" would drop them.
     */
    private static final String SELECTION_CRITERIA_NOT_APP = "l.product_type IS NOT 4";

    private static final String SELECTION_CRITERIA_NOOK_APPS = "((l.product_type=4) AND  (productSubTypeCode IS NOT 'N5'))";

    private static final String SELECTION_CRITERIA_NON_NOOK_APP = "productSubTypeCode='N5'";

    /**
     * IS NOT rather than != so that rows with a NULL ean are kept.
     */
    private static final String SELECTION_CRITERIA_EXCLUDE_AUDIOBOOK_APP = "(l.ean IS NOT 2940147235485)";

    private static final String SELECTION_CRITERIA_MYDOCUMENTS = "l.product_type=1500";

    private static final String SELECTION_CRITERIA_OTHER_SIDELOADS = "l.product_type=1501";

    private static final String SELECTION_CRITERIA_NOT_BUNDLED = "productSubTypeCode IS NOT 'B0'";

    private static final String SELECTION_CRITERIA_BUNDLED = "productSubTypeCode='B0'";

    private static final String SELECTION_CRITERIA_NOT_PREORDER_ITEM = "isComingSoon=0";

    private static final String SELECTION_CRITERIA_DOWNLOADABLE = "isDownloadable=1 AND downloadRestrictionCause=0";

    /**
     * The downloadable condition plus two more: the item is not a coming-soon title and its
     * lending_state is 0.
     */
    private static final String SELECTION_CRITERIA_AUTO_DOWNLOAD = "isDownloadable=1 AND downloadRestrictionCause=0 AND isComingSoon=0 AND lending_state=0";

    private static final String SELECTION_CRITERIA_NOT_LENDING_ITEM = "lending_state=0";

    private static final String SELECTION_CRITERIA_CONTENT_NOT_SUPPORTED = "downloadRestrictionCause=7";

    private static final String SELECTION_CRITERIA_CONTENT_SUPPORTED = "downloadRestrictionCause IS NOT 7";

    private static final String SELECTION_CRITERIA_DICT = "dc_item_type= DICT";

    private static final String SELECTION_CRITERIA_HIDE_ON_HOME = "(isHideOnHome IS 1 )";

    /**
     * Keeps every non-sample, and every row with locker_status 0 even when it is a sample.
     */
    private static final String SELECTION_CRITERIA_HIDE_SAMPLE = "(isSample = 0 OR locker_status = 0)";

    /**
     * IN_CLOUD and NOT_SIDELOADED below are the same expression under two names; both also count
     * as excluding sideloaded items in DaoExtraFilter.excludesSideloadedItems.
     */
    private static final String SELECTION_CRITERIA_IN_CLOUD = "locker_status > 0";

    private static final String SELECTION_CRITERIA_NOT_SIDELOADED = "locker_status > 0";

    private static final String SELECTION_CRITERIA_SIDELOADED = "locker_status = 0";

    private static final String SELECTION_CRITERIA_NOT_HIDDEN = "isHidden = 0 ";

    /**
     * Drops rows that have locker_status 0 and also carry an assetID; every other row passes.
     */
    private static final String SELECTION_CRITERIA_NOT_LINKED_FILE = "NOT (locker_status = 0 AND assetID IS NOT NULL)";

    private static final String SELECTION_CRITERIA_SUBSCRIPTION_PARENT = "isSubscription= 1 ";

    private static final String SELECTION_CRITERIA_NOT_SUBSCRIPTION_PARENT = "isSubscription IS NOT 1 ";

    /**
     * Unread means not marked read and not on the last page; a NULL page_count counts as unread.
     * Example: page_count 200 and pagenumber 200 is read. With page_count 200 and a NULL
     * pagenumber the comparison is NULL, so the row matches neither this nor its negation.
     */
    private static final String SELECTION_CRITERIA_UNREAD = "(markasread = 0 AND (page_count IS NULL OR page_count != pagenumber))";

    private static final String SELECTION_CRITERIA_HAS_LAST_ACCESSED_DATE = "last_accessed_date!=0";

    private static final String SELECTION_CRITERIA_NOT_UNACCESSED_SIDELOADS = "(last_accessed_date!=0 OR locker_status > 0)";

    /**
     * Keeps sideloads (locker_status 0) only once they have been opened, and every non-sideload
     * whatever its access date.
     */
    private static final String SELECTION_CRITERIA_OPENED_SIDELOAD = "( (last_accessed_date!=0 AND locker_status = 0) OR locker_status > 0)";

    /**
     * Excludes the listed launcher types, samples and type 4. IS NOT keeps rows with a NULL
     * product_type.
     */
    private static final String SELECTION_CRITERIA_ALLOW_MOVING_TO_ADOPTIVE_SDCARD = "(launcher_type NOT IN ('ofip', 'afs', 'bnwws', 'folio') AND isSample=0 AND l.product_type IS NOT 4)";

    private static final String SELECTION_CRITERIA_ALLOW_MOVING_TO_SDCARD = "(format_code NOT IN ('D8', 'DX', 'EF', 'EG', 'EE', 'K6', 'K7', 'K8', 'EY', 'EK', 'KB', 'RW', 'RZ', 'QY', 'Q2', 'Q4', 'Q6', 'Q8', 'QX', 'OY') AND isSample=0 AND l.product_type IS NOT 4)";

    private static final String SELECTION_CRITERIA_NEWSSTAND_WITHOUT_APP = "l.product_type IN(3,2)";

    /**
     * The aliased form is for queries where the media table is named l. The _WITHOUT_ALIAS
     * variants below are for statements where the column is not qualified.
     */
    private static final String SELECTION_CRITERIA_NOT_PDF_DOWNLOADS = ALIASED_COLUMN_NAME_PRODUCT_TYPE+" IS NOT 4097";

    private static final String SELECTION_CRITERIA_NOT_EPUB_DOWNLOADS = ALIASED_COLUMN_NAME_PRODUCT_TYPE+" IS NOT 4096";

    private static final String SELECTION_CRITERIA_NO_SIDELOADS = ALIASED_COLUMN_NAME_PRODUCT_TYPE+" NOT IN (1500,1501,1800,4096,4097)";

    private static final String SELECTION_CRITERIA_NO_SIDELOADS_WITHOUT_ALIAS = "product_type NOT IN (1500,1501,1800,4096,4097)";

    private static final String SELECTION_CRITERIA_NOT_EPUB_DOWNLOADS_WITHOUT_ALIAS = "product_type IS NOT 4096";

    private static final String SELECTION_CRITERIA_NOT_PDF_DOWNLOADS_WITHOUT_ALIAS = "product_type IS NOT 4097";

    // Added within the last 14 days and never opened
    private static final String SELECTION_CRITERIA_ACTIVE_SHELF_NEW = "time_added>strftime('%s',date('now','-14 days')) AND NOT("+SELECTION_CRITERIA_HAS_LAST_ACCESSED_DATE+")";

    /**
     * The same four lists as the preference branches of DaoMediaType.ACTIVE_SHELF_NOT_ISSUES: the
     * full list, and variants leaving out 1800 and 4096, 4097, or all three.
     */
    private static final String SELECTION_CRITERIA_ACTIVE_SHELF_NOT_ISSUES_ITEMS =
            ALIASED_COLUMN_NAME_PRODUCT_TYPE+" IN(1, 4, 1500,1501,1800,4096,4097)";

    /**
     * The same type lists that FILES.getAdultMediaCriteria returns for each pair of epub and pdf
     * preference values.
     */
    private static final String SELECTION_CRITERIA_ALL_SIDELOADS =
            ALIASED_COLUMN_NAME_PRODUCT_TYPE+ " IN (1500,1501,1800,4096,4097)";

    private static final String SELECTION_CRITERIA_ALL_SIDELOADS_EXCLUDE_DOWNLOADS =
            ALIASED_COLUMN_NAME_PRODUCT_TYPE+ " IN (1500,1501)";

    private static final String SELECTION_CRITERIA_ALL_SIDELOADS_EXCLUDE_DOWNLOAD_EPUBS =
            ALIASED_COLUMN_NAME_PRODUCT_TYPE+ " IN (1500,1501,4097)";

    private static final String SELECTION_CRITERIA_ALL_SIDELOADS_EXCLUDE_DOWNLOAD_PDFS =
            ALIASED_COLUMN_NAME_PRODUCT_TYPE+ " IN (1500,1501,1800,4096)";

    private static final String SELECTION_CRITERIA_ACTIVE_SHELF_ISSUE_ITEMS_WITHOUT_APP = ALIASED_COLUMN_NAME_PRODUCT_TYPE+" IN(3,2,6,7,5)";

    private static final String SELECTION_CRITERIA_ACTIVE_SHELF_NOT_ISSUES_ITEMS_EXCLUDE_DOWNLOADS =
            ALIASED_COLUMN_NAME_PRODUCT_TYPE+" IN(1, 4, 1500,1501)";

    private static final String SELECTION_CRITERIA_ACTIVE_SHELF_NOT_ISSUES_ITEMS_EXCLUDE_DOWNLOAD_PDFS =
            ALIASED_COLUMN_NAME_PRODUCT_TYPE+" IN(1, 4, 1500,1501,1800,4096)";

    private static final String SELECTION_CRITERIA_ACTIVE_SHELF_NOT_ISSUES_ITEMS_EXCLUDE_DOWNLOAD_EPUBS =
            ALIASED_COLUMN_NAME_PRODUCT_TYPE+" IN(1, 4, 1500,1501,4097)";

    /**
     * Alias of the computed column that buildMediaTypesColumn adds; each row holds the type labels
     * of the media types it matches.
     */
    public static final String COLUMN_NAME_MEDIA_TYPES = "mediaTypes";

    private static final String SORT_ASC = "ASC";

    private static final String SORT_DESC = "DESC";

    /**
     * A one-element list holding null. Clause.build passes it to removeAll, which drops every null
     * criterion from a list in one call. Empty strings are not removed.
     */
    private static final List<String> EMPTY_CRITERIA = Collections.singletonList(null);

    /**
     * Provider uris that queryRaw, the shelf methods and the static helpers pass to the
     * ContentResolver. CONTENT_URI_SHELF_ALL is read by insertShelf to see the positions of every
     * shelf, while shelf writes use the client uri.
     */
    private static Uri
    CONTENT_URI_SHELF_ALL = Shelf.EXTERNAL_CONTENT_URI,
    CONTENT_URI_SHELF = Shelf.EXTERNAL_CONTENT_URI_CLIENT,
    CONTENT_URI_SHELF_ITEM = ShelfItem.EXTERNAL_CONTENT_URI_CLIENT,
    CONTENT_URI_SHELF_DISPLAY = ShelfDisplay.EXTERNAL_CONTENT_URI,
    CONTENT_URI_PRODUCTS_VIDEO = ProductVideo.EXTERNAL_CONTENT_URI,
    CONTENT_URI_ENTITLEMENT_PRODUCTS_VIDEO = EntitlementsProducts.EXTERNAL_CONTENT_URI,
    CONTENT_URI_LIBRARY_ITEMS = LibraryItems.EXTERNAL_CONTENT_URI
    ;

    /**
     * Lets the uri-based queryRaw turn a provider uri into a raw SQL table name. Only the five
     * uris put in by the static block below resolve; any other uri yields a null table name.
     */
    private static final HashMap<Uri, String> sContentUriToTableNameMap;

    /**
     * Ranks each item by the later of its last access (NULL counted as 0) and its date added. An
     * item added yesterday and never opened sorts next to one opened yesterday.
     */
    private static final String[] SORT_ORDER_ENTITLEMENT_ITEMS_BY_MAX_DATE_ADDED_LAST_ACCESSED =
            new String[] { "max(COALESCE(last_accessed_date,0),date_added)", "DESC" };

    private static final String[] SORT_ORDER_RECENT_PURCHASED = new String[] { "date_added", "DESC" };

    /**
     * Most recently opened first. Among equal access dates samples come first, since isSample=1 is
     * 1 for a sample and DESC puts 1 first; then the newest publication.
     */
    private static final String[] SORT_ORDER_ACTIVE_SHELF_RECENT = new String[] { "last_accessed_date", "DESC", "isSample=1", "DESC", "date_published", "DESC" };

    /**
     * Title sort: stack titles without a leading English article, in localized collation, then
     * subscription parents before their issues, periodicals newest first, then item titles.
     * Example: "The Hobbit" sorts as "Hobbit".
     */
    private static final String[] SORT_ORDER_ITEMS_BY_TITLE = new String[] {
        Language.EN.getExpressionCullingArticles("stackTitle") + " COLLATE LOCALIZED", "ASC",
        "isSubscription", "DESC",
        "(CASE WHEN (l.product_type=3 OR l.product_type=2) THEN date_published ELSE 1 END)", "DESC",
        Language.EN.getExpressionCullingArticles("title") + " COLLATE LOCALIZED", "ASC"
    };

    /**
     * Reverses only the stack-title key. Parents still lead, periodicals stay newest first, and
     * items within a stack stay in ascending title order.
     */
    private static final String[] SORT_ORDER_ITEMS_BY_TITLE_Z_A = new String[] {
        Language.EN.getExpressionCullingArticles("stackTitle") + " COLLATE LOCALIZED", "DESC",
        "isSubscription", "DESC",
        "(CASE WHEN (l.product_type=3 OR l.product_type=2) THEN date_published ELSE 1 END)", "DESC",
        Language.EN.getExpressionCullingArticles("title") + " COLLATE LOCALIZED", "ASC"
    };

    /**
     * Authorless items last, then last, first and middle names, then the title keys, then newest
     * publication first.
     */
    private static final String[] SORT_ORDER_ITEMS_BY_AUTHOR = new String[] {
            "(mainAuthorLastName IS NULL OR mainAuthorLastName=' ')", "ASC",
            "mainAuthorLastName COLLATE LOCALIZED", "ASC",
            "mainAuthorFirstName COLLATE LOCALIZED", "ASC",
            "mainAuthorMiddleName COLLATE LOCALIZED", "ASC",
            Language.EN.getExpressionCullingArticles("stackTitle") + " COLLATE LOCALIZED", "ASC",
            "isSubscription", "DESC",
            "(CASE WHEN (l.product_type=3 OR l.product_type=2) THEN date_published ELSE 1 END)", "DESC",
            Language.EN.getExpressionCullingArticles("title") + " COLLATE LOCALIZED", "ASC",
            "date_published", "DESC"
    };

    private static final String[] SORT_ORDER_ITEMS_BY_CATEGORY = new String[] {
        "category", "ASC",
        Language.EN.getExpressionCullingArticles("title") + " COLLATE LOCALIZED", "ASC"
    };

    /**
     * After recency, series number and episode sequence go up so parts of a series stay in reading
     * order among ties; publication date breaks any remaining tie.
     */
    private static final String[] SORT_ORDER_ITEMS_BY_LAST_ACCESSED_DATE = new String[] {
        "max(COALESCE(last_accessed_date,0),date_added)", "DESC",
            "seriesNumber", "ASC",
            "episodeSeqNO", "ASC",
            "date_published", "DESC"
    };

    /**
     * DESC puts the newest publication first. SQLite treats NULL as the smallest value, so undated
     * items come last.
     */
    private static final String[] SORT_ORDER_ITEMS_BY_DATE_PUBLISHED = new String[] {
        "date_published", "DESC",
            "seriesNumber", "ASC",
            "episodeSeqNO", "ASC",
        "max(COALESCE(last_accessed_date,0),date_added)", "DESC"
    };

    /**
     * ASC puts undated items first, since SQLite sorts NULL as the smallest value.
     */
    private static final String[] SORT_ORDER_ITEMS_BY_DATE_PUBLISHED_OLDEST_NEWEST = new String[] {
            "date_published", "ASC",
            "seriesNumber", "ASC",
            "episodeSeqNO", "ASC",
            "max(COALESCE(last_accessed_date,0),date_added)", "DESC"
    };

    /**
     * Stack contents by author: names first, then series and episode order, so the books of one
     * author's series follow each other.
     */
    private static final String[] SORT_STACK_ITEMS_BY_AUTHOR = new String[] {
            "mainAuthorLastName COLLATE LOCALIZED", "ASC",
            "mainAuthorFirstName COLLATE LOCALIZED", "ASC",
            "mainAuthorMiddleName COLLATE LOCALIZED", "ASC",
            "seriesNumber", "ASC",
            "episodeSeqNO", "ASC",
        "(mainAuthorLastName IS NULL OR mainAuthorLastName=' ')", "ASC",
        Language.EN.getExpressionCullingArticles("stackTitle") + " COLLATE LOCALIZED", "ASC",
        "isSubscription", "DESC",
        "(CASE WHEN (l.product_type=3 OR l.product_type=2) THEN date_published ELSE 1 END)", "DESC",
        Language.EN.getExpressionCullingArticles("title") + " COLLATE LOCALIZED", "ASC",
        "date_published", "DESC"
    };

    /**
     * Stack contents by item title, ignoring a leading English article, then series and episode
     * order for equal titles.
     */
    private static final String[] SORT_STACK_ITEMS_BY_TITLE = new String[] {
            Language.EN.getExpressionCullingArticles("title") + " COLLATE LOCALIZED", "ASC",
            "seriesNumber", "ASC",
            "episodeSeqNO", "ASC",
            Language.EN.getExpressionCullingArticles("stackTitle") + " COLLATE LOCALIZED", "ASC",
            "isSubscription", "DESC",
            "(CASE WHEN (l.product_type=3 OR l.product_type=2) THEN date_published ELSE 1 END)", "DESC"
    };

    private static final String[] SORT_STACK_ITEMS_BY_TITLE_A_Z = new String[] {
            Language.EN.getExpressionCullingArticles("title") + " COLLATE LOCALIZED", "ASC",
    };

    private static final String[] SORT_STACK_ITEMS_BY_TITLE_Z_A = new String[] {
            Language.EN.getExpressionCullingArticles("title") + " COLLATE LOCALIZED", "DESC",
    };

    /**
     * seriesId DESC keeps the items of each series together and puts items with a NULL seriesId
     * last; within a series, seriesNumber then runs first to last.
     */
    private static final String[] SORT_STACK_ITEMS_BY_SERIES_FIRST_LAST = new String[] {
            "seriesId", "DESC",
            "seriesNumber", "ASC"
    };

    /**
     * Same grouping as above, but each series runs from last to first.
     */
    private static final String[] SORT_STACK_ITEMS_BY_SERIES_LAST_FIRST = new String[] {
            "seriesId", "DESC",
            "seriesNumber", "DESC"
    };

    /**
     * The authorless flag leads, so authorless items come after all authored ones in A-Z order.
     */
    private static final String[] SORT_STACK_ITEMS_BY_AUTHOR_A_Z = new String[] {
            "(mainAuthorLastName IS NULL OR mainAuthorLastName=' ')", "ASC",
            "mainAuthorLastName COLLATE LOCALIZED", "ASC",
            "mainAuthorFirstName COLLATE LOCALIZED", "ASC",
            "mainAuthorMiddleName COLLATE LOCALIZED", "ASC"
    };

    /**
     * Every key is reversed, so the flag now puts authorless items first.
     */
    private static final String[] SORT_STACK_ITEMS_BY_AUTHOR_Z_A = new String[] {
            "(mainAuthorLastName IS NULL OR mainAuthorLastName=' ')", "DESC",
            "mainAuthorLastName COLLATE LOCALIZED", "DESC",
            "mainAuthorFirstName COLLATE LOCALIZED", "DESC",
            "mainAuthorMiddleName COLLATE LOCALIZED", "DESC"
    };

    private static final String[] SORT_ORDER_ITEMS_BY_FILE_SIZE = new String[] {
        "_size", "DESC"
    };

    private static final String[] SORT_ORDER_ENTITLEMENT_ITEMS_BY_TIME_ADDED = new String[] {
            "time_added", "DESC"
    };

    /**
     * Latest modified shelf first; shelves modified at the same time fall back to name order.
     */
    private static final String[] SORT_ORDER_SHELF_HEADERS_BY_MOST_RECENT = new String[] {
        "shelf_date_modified", "DESC",
        "shelf_name COLLATE LOCALIZED", "ASC"
    };

    private static final String[] SORT_ORDER_SHELF_HEADERS_BY_SHELF_NAME = new String[] {
        "shelf_name COLLATE LOCALIZED", "ASC"
    };

    private static final String[] SORT_ORDER_SHELF_ITEMS_BY_SHELF_NAME = new String[] {
        "shelf_name COLLATE LOCALIZED", "ASC"
    };

    private static final String[] SORT_ORDER_SHELF_ITEMS_BY_SHELF_NAME_Z_A = new String[] {
        "shelf_name COLLATE LOCALIZED", "DESC"
    };

    private static final String[] SORT_ORDER_SHELF_ITEMS_BY_MOST_RECENT = new String[] {
            "shelf_item_date_modified", "DESC"
    };

    /**
     * Shelf columns appended to the full projection for the SHELF_STACKS and SHELF_DISPLAY tables.
     */
    private static final String[] SHELFDISPLAY_COLUMNS = {
            "shelf_id",
            "shelf_name",
            "library_item_id",
            "shelf_item_date_modified",
            "profileId"
    };

    /**
     * Per-profile columns that come from the joined entitlements. buildRawQueryColumns appends
     * them whenever a profile is set.
     */
    private static final String[] ENTITLEMENTS_COLUMNS = {
            "profileId",
            "last_accessed_date",
            "time_added",
            "pagenumber",
            "markasread"
    };

    /**
     * Used for the grouped entitlements subquery. With one max() aggregate, SQLite takes the other
     * bare columns from the row holding the maximum, so profileId, pagenumber and markasread come
     * from the most recently accessed entitlement of that ean or path.
     */
    private static final String[] ENTITLEMENTS_MAX_LAST_ACCESSED_DATE_SUBQUERY_COLUMNS = new String[] {
        "profileId",
        "isEntitled",
        "ean",
        "sideload_path",
        "max(last_accessed_date) AS last_accessed_date",
        "time_added",
        "pagenumber",
        "markasread"
    };

    /**
     * The aliases follow Android's search suggestion columns (suggest_intent_data, suggest_text_1
     * and the rest), so a cursor with them can back a search suggestion list.
     */
    private static final String[] SEARCH_COLUMNS = {
        "_id AS suggest_intent_data",
        "local_thumb_image AS suggest_icon_1",
        "title AS suggest_text_1",
        "authors AS suggest_text_2",
        "_id AS suggest_shortcut_id",
        "mime_type",
        "_data AS suggest_intent_extra_data",
        "IFNULL(title,'')||' '|| IFNULL(authors,'')||' '|| IFNULL(subscriptionTitle,'')||' '|| IFNULL(seasonTitle,'') AS match"
    };

    /**
     * Computed columns the stacking and sorting code reads: subStackEan for the default stack
     * selectors and stackTitle for the title sort keys.
     */
    private static final String[] EXTRA_DEFAULT_COLUMNS = {
        "isHidden",
        "CASE WHEN isSubscription=1 THEN ean ELSE subscription_ean END AS subStackEan",
        "(CASE WHEN subscriptionTitle IS NOT NULL THEN subscriptionTitle ELSE title END) AS stackTitle",
        "mainAuthorLastName",
        "mainAuthorMiddleName",
        "mainAuthorFirstName",
        "page_count"
    };

    /**
     * Same as EXTRA_DEFAULT_COLUMNS, but seasonTitle is tried before falling back to title, and
     * the file's MIME type is read, which the opening of a title takes.
     */
    private static final String[] EXTRA_DEFAULT_COLUMNS_WITH_VIDEO = {
            "isHidden",
            "CASE WHEN isSubscription=1 THEN ean ELSE subscription_ean END AS subStackEan",
            "(CASE WHEN subscriptionTitle IS NOT NULL THEN subscriptionTitle WHEN seasonTitle IS NOT NULL THEN seasonTitle ELSE title END) AS stackTitle",
            "mainAuthorLastName",
            "mainAuthorMiddleName",
            "mainAuthorFirstName",
            "page_count",
            "mime_type"
    };

    /**
     * Each projection is a QueryHelper base list followed by these extra columns. DaoQueryTable
     * pairs one projection with each table.
     */
    private static final String[] PROJECTION_DEFAULT = CollectionUtils.arrayConcat(QueryHelper.LIBRARYITEMS_PROJECTION_DEFAULT, EXTRA_DEFAULT_COLUMNS);

    private static final String[] PROJECTION_DEFAULT_WITH_ENTITLEMENTS = CollectionUtils.arrayConcat(PROJECTION_DEFAULT, ENTITLEMENTS_COLUMNS);

    private static final String[] PROJECTION_DEFAULT_WITH_VIDEO = CollectionUtils.arrayConcat(QueryHelper.LIBRARYITEMS_PROJECTION_WITH_VIDEO, EXTRA_DEFAULT_COLUMNS_WITH_VIDEO);

    private static final String[] PROJECTION_DEFAULT_WITH_VIDEO_AND_ENTITLEMENTS = CollectionUtils.arrayConcat(PROJECTION_DEFAULT_WITH_VIDEO, ENTITLEMENTS_COLUMNS);

    private static final String[] PROJECTION_DEFAULT_WITH_APPS = CollectionUtils.arrayConcat(QueryHelper.LIBRARYITEMS_PROJECTION_WITH_APPS, EXTRA_DEFAULT_COLUMNS);

    private static final String[] PROJECTION_DEFAULT_WITH_APPS_AND_ENTITLEMENTS = CollectionUtils.arrayConcat(PROJECTION_DEFAULT_WITH_APPS, ENTITLEMENTS_COLUMNS);

    private static final String[] PROJECTION_DEFAULT_WITH_DEVICE_CONTENT = CollectionUtils.arrayConcat(QueryHelper.LIBRARYITEMS_PROJECTION_WITH_DEVICE_CONTENT, EXTRA_DEFAULT_COLUMNS);

    private static final String[] PROJECTION_DEFAULT_FULL = CollectionUtils.arrayConcat(QueryHelper.LIBRARYITEMS_PROJECTION_FULL, EXTRA_DEFAULT_COLUMNS_WITH_VIDEO);

    private static final String[] PROJECTION_DEFAULT_FULL_WITH_SHELF = CollectionUtils.arrayConcat(PROJECTION_DEFAULT_FULL, SHELFDISPLAY_COLUMNS);

    private static final String[] PROJECTION_DEFAULT_FULL_WITH_ENTITLEMENTS = CollectionUtils.arrayConcat(PROJECTION_DEFAULT_FULL, ENTITLEMENTS_COLUMNS);

    /**
     * Projection for the shelf table. getShelfId reads _id here, since shelf_id is not in it.
     */
    private static final String[] PROJECTION_SHELF_HEADERS = {
        "_id",
        "shelf_name",
        "total_library_items",
        "shelf_date_modified",
        "profileId"
    };

    /**
     * For shelf_display, which holds one row per shelf item. DISTINCT collapses the rows of the
     * same shelf, and the resulting column is named shelf_id, which getShelfId looks for first.
     */
    private static final String[] PROJECTION_DISTINCT_SHELF_HEADERS = {
            "DISTINCT shelf_id",
            "shelf_name",
            "total_library_items",
            "shelf_date_modified",
            "profileId"
    };

    private static final String[] PROJECTION_SHELF_ITEM_IDS = { "library_item_id" };

    /**
     * Built from Product's locker status constants, so these criteria follow that class's values.
     */
    private static final String SELECTION_CRITERIA_LOCKER_ACTIVE = "locker_status = " + Product.LOCKER_STATUS_ACTIVE;

    private static final String SELECTION_CRITERIA_LOCKER_ACTIVE_OR_SIDELOADED = "locker_status IN ( 0, " + Product.LOCKER_STATUS_ACTIVE + ")";

    private static final String SELECTION_CRITERIA_ARCHIVED = "locker_status=" + Product.LOCKER_STATUS_ARCHIVED;

    /**
     * Assigned in the static block below; it becomes the adult criterion of DaoMediaType.BOOKS.
     */
    private static final String SELECTION_CRITERIA_BOOKS_NO_KIDS;

    /**
     * Expands to "l.product_type IN (1, 4) AND (category_hint & 1 = 1 OR category_hint IS NULL)".
     * In SQLite & binds tighter than =, so category_hint 3 gives 3&1=1 and matches, while 2 gives
     * 0 and fails.
     */
    private static final String SELECTION_CRITERIA_BOOKS = String.format(Locale.ENGLISH,
            "%s IN (%d, %d) AND (%s & %d = %d OR %s IS NULL)",
            "l.product_type", 1, 4, "category_hint", 1, 1, "category_hint");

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

    /**
     * Created once by registerProvisionedListener and reused; it is set back to null on
     * unregistering so that unregistering again does nothing.
     */
    private BroadcastReceiver mProvisionedReceiver;

    /**
     * Read by every query and written by the profile listener, the provisioned receiver and the
     * setters on other threads, hence volatile. Several methods copy it into a local first, so one
     * query uses a single snapshot.
     */
    private volatile ProfileInfo mCurrentProfile = null;

    /**
     * When true, a null profile is recreated before each query. When false, a null profile means
     * queries run with no entitlements join and the adult criteria.
     */
    private boolean mRegisterListener = false;

    private final Context mAppContext;

    /**
     * Held so the same instance can be handed to unregisterProfileSwitchedListener; null once
     * unregistered or when listening is off.
     */
    private Profile.ProfileSwitchedListener mProfileListener;

    static {
        // Only these five uris can be resolved by contentUriToTableName; the uri-based queryRaw
        // uses it for shelf headers and app updates.
        sContentUriToTableNameMap = new HashMap<Uri, String>();
        sContentUriToTableNameMap.put(CONTENT_URI_SHELF, "shelf");
        sContentUriToTableNameMap.put(CONTENT_URI_SHELF_ITEM, "shelf_item");
        sContentUriToTableNameMap.put(CONTENT_URI_SHELF_DISPLAY, "shelf_display");
        sContentUriToTableNameMap.put(CONTENT_URI_PRODUCTS_VIDEO, "library_items_products_with_videos");
        sContentUriToTableNameMap.put(CONTENT_URI_ENTITLEMENT_PRODUCTS_VIDEO, "entitlements_products_view");
    }

    static {
        // Expands to "l.product_type IN (1, 4) AND (category_hint & 2 = 2 OR category_hint IS
        // NULL)": books test bit 2 of category_hint where SELECTION_CRITERIA_BOOKS tests bit 1.
        SELECTION_CRITERIA_BOOKS_NO_KIDS = String.format(Locale.ENGLISH,
                "%s IN (%d, %d) AND (%s & %d = %d OR %s IS NULL)",
                "l.product_type", 1, 4, "category_hint", 2, 2, "category_hint");
    }

    static {
        // Expands to "... AND (category_hint & 2 = 2 OR category_hint & 64 = 64 OR category_hint
        // IS NULL)". A hint of 64 passes here but fails the adult BOOKS criterion, whose only bit
        // is 2.
        SELECTION_CRITERIA_KIDS_PROFILE_BOOKS = String.format(Locale.ENGLISH,
                "%s IN (%d, %d) AND (%s & %d = %d OR %s & %d = %d OR %s IS NULL)",
                "l.product_type", 1, 4, "category_hint", 2, 2, "category_hint", 64, 64, "category_hint");

        // Type 1 only (not 4), with bit 4 of category_hint set or no hint at all.
        SELECTION_CRITERIA_COMICS = String.format(Locale.ENGLISH,
                "%s = %d AND (%s & %d = %d OR %s IS NULL)",
                "l.product_type", 1, "category_hint", 4, 4, "category_hint");

        // The outer parentheses keep the books criterion's OR from mixing with neighbouring AND
        // terms when Clause.AND joins it with others.
        SELECTION_CRITERIA_BOOKS_OR_NEWSSTAND =
                "(" + SELECTION_CRITERIA_BOOKS
                        + " OR ((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3'))))";

        SELECTION_CRITERIA_VIDEOS = String.format(Locale.ENGLISH,
                "%s IN (%d, %d)",
                "l.product_type", 5, 6);

        // Bit 64 for kids items and bit 128 for games, tested the same way as the book bits above.
        SELECTION_CRITERIA_KIDS = String.format(Locale.ENGLISH,"(%s & %d = %d)", "category_hint", 64, 64);

        SELECTION_CRITERIA_GAMES = String.format(Locale.ENGLISH,"(%s & %d = %d)", "category_hint", 128, 128);

        // The in-device condition widened to videos and to subtype N5, whether or not a file is
        // present.
        SELECTION_CRITERIA_IN_DEVICE_OR_VIDEO = "((_data IS NOT NULL OR productSubTypeCode='B0') OR "
                + SELECTION_CRITERIA_VIDEOS + " OR productSubTypeCode='N5')";

        // Clause.AND with one criterion returns it unchanged, without parentheses.
        SELECTION_CRITERIA_RECENT_DRAWER = Clause.AND.build("last_accessed_date!=0");

        // Joined as "(A AND B AND C)": active or sideloaded, not of restriction cause 7, and not a
        // sideload row carrying an assetID.
        SELECTION_CRITERIA_ALL_PLUS_SHOP_AND_LIBRARY = Clause.AND.build(SELECTION_CRITERIA_LOCKER_ACTIVE_OR_SIDELOADED,
                "downloadRestrictionCause IS NOT 7",
                "NOT (locker_status = 0 AND assetID IS NOT NULL)");

        // IS NOT 1 keeps rows whose isHideOnHome is NULL, so only items explicitly marked 1 leave
        // the home list.
        SELECTION_CRITERIA_SHOWED_ON_HOME = "((isHideOnHome IS NOT 1 ) AND ("+SELECTION_CRITERIA_LOCKER_ACTIVE_OR_SIDELOADED+"))";

        SELECTION_CRITERIA_NOT_LOCKER_DELETED = "locker_status IS NOT " + Product.LOCKER_STATUS_DELETED;

        SELECTION_CRITERIA_CURRENT_READ_SUPPORTED_CONTENT =
                "(" + SELECTION_CRITERIA_BOOKS_OR_NEWSSTAND
            + " OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')) OR (last_accessed_date!=0 AND locker_status = 0))";
        // The issue types of SELECTION_CRITERIA_ISSUES plus the two video types.
        SELECTION_CRITERIA_ACTIVE_SHELF_ISSUE_ITEMS =
            "(((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')) OR l.product_type=7)"
            + " OR " + SELECTION_CRITERIA_VIDEOS + ")";
    }

    /**
     * A filter contributes a WHERE criterion (null for none) and extra projected columns.
     * filtersOnEntitlements marks criteria that need the entitlements join, and getRawQueryString
     * throws without a profile; excludesSideloadedItems makes it drop the sideload tables.
     */
    public interface ExtraFilter {
        String getSelectionCriteria();

        String[] getExtraColumns();

        boolean filtersOnEntitlements();

        boolean excludesSideloadedItems();
    }

    /**
     * @param context              (Using Application context)
     * @param registerProfileChanges If true, listeners are registered that keep the current profile up to date
     */
    public LibraryDao(final Context context, final boolean registerProfileChanges) {
        // The application context lets the dao outlive the caller's activity; every resolver call
        // and receiver registration below uses it.
        mAppContext = context.getApplicationContext();
        mRegisterListener = registerProfileChanges;

        if (registerProfileChanges) {
            // The listener ignores a notification for the id it already holds. A switch to another
            // id replaces the profile with one that may see sideloads, whatever setCurrentProfile
            // had set.
            mProfileListener = new Profile.ProfileSwitchedListener() {
                @Override
                public void profileChanged(long id, int profileType, String uuid) {
                    if (mCurrentProfile != null && mCurrentProfile.id == id) {
                        return;
                    }
                    Log.d(TAG, "profileChanged : profile id = " + id);
                    mCurrentProfile = new ProfileInfo(id, profileType);
                    Log.d(TAG, "Listener changed profile to: " + mCurrentProfile);
                }
            };
            // The current profile is read only after both registrations, so a switch that happens
            // meanwhile is either delivered to the listener or already visible to the read.
            Profile.registerProfileSwitchedListener(mAppContext, mProfileListener);

            // Register ProvisionedListener after registering ProfileSwtichedListener
            registerProvisionedListener();
            mCurrentProfile = createProfileInfo();
        } else {
            mProfileListener = null;
            mCurrentProfile = null;
        }

        // Runs in appliance mode only, and changes the shared BOOKS enum constant for every
        // instance.
        if (EpdUtils.isApplianceMode()) {
            adjustEpdQueryString();
        }
    }

    /**
     * Callers must call this when done, or the registered listener and receiver keep this object
     * reachable; both unregister methods do nothing the second time.
     */
    public void release() {
        unregisterProfileListener();
        unregisterProvisionedListener();
    }

    private void adjustEpdQueryString() {
        // Switches BOOKS from the bit-2 test to the bit-1 test of SELECTION_CRITERIA_BOOKS.
        // Criteria lists already cached keep the old text until cleanCriteriaLists drops them.
        DaoMediaType.BOOKS.mMediaTypeCriterionAdultProfile = SELECTION_CRITERIA_BOOKS;
    }

    /**
     * Reads the provider's current profile through the content resolver; returns null only when
     * there is no context. The id may be 0 when the provider reports no profile.
     */
    private ProfileInfo createProfileInfo() {
        long id = 0;
        int type = 0;
        if (mAppContext != null) {
            com.bn.nook.model.profile.Profile.ProfileInfo pInfo = com.bn.nook.model.profile.Profile
                    .getCurrentProfileInfo(mAppContext.getContentResolver());
            id = pInfo.getId();
            type = pInfo.getType();
            Log.d(TAG, "Create ProfileInfo: id = " + id + ", type = " + type);
        } else {
            return null;
        }

        return new ProfileInfo(id, type);
    }

    /**
     * Recreates the current profile info whenever the device reports that it has been provisioned.
     */
    public void registerProvisionedListener() {
        // The action the receiver listens for; each provisioning broadcast rebuilds the profile
        // from the provider.
        IntentFilter intentFilter = new IntentFilter("com.lorvoro.action.PROVISIONED");

        if (mProvisionedReceiver == null) {
            mProvisionedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "Provisioned, recreate profile info");
                    // Replaces the profile outright, so a sideload restriction set by
                    // setCurrentProfile is lost here as well.
                    mCurrentProfile = createProfileInfo();
                }
            };
        }

        // Registered with the application context, so it lives until
        // unregisterProvisionedListener; release() calls that.
        mAppContext.registerReceiver(mProvisionedReceiver, intentFilter);

    }

    public void unregisterProfileListener() {
        if (mProfileListener != null) {
            Profile.unregisterProfileSwitchedListener(mAppContext, mProfileListener);
            mProfileListener = null;
        }
    }

    public void unregisterProvisionedListener() {
        if (mProvisionedReceiver != null) {
            mAppContext.unregisterReceiver(mProvisionedReceiver);
            mProvisionedReceiver = null;
        }
    }

    /**
     * A fallback for instances that were never released. It runs only when the collector finalizes
     * the object, which the listener and receiver themselves can delay.
     */
    @Override
    protected void finalize() throws Throwable {
        unregisterProfileListener();
        unregisterProvisionedListener();
        super.finalize();
    }

    public void setCurrentProfile(long id, int type) {
        // Defaults to letting the profile see sideloaded items.
        setCurrentProfile(id, type, true);
    }

    /**
     * sideloadAllowed false leaves the sideloaded items out of the profile's queries.
     */
    public void setCurrentProfile(long id, int type, boolean sideloadAllowed) {
        throwIfProfileListening();
        // Only positive ids are accepted; zero or a negative id throws RuntimeException and leaves
        // the current profile unchanged. When listening is on, a later profile switch or
        // provisioning broadcast replaces the value set here.
        if (id > 0) {
            mCurrentProfile = new ProfileInfo(id, type, sideloadAllowed);
            Log.d(TAG, "Manually changed profile to: " + mCurrentProfile);
        } else {
            throw new RuntimeException("Invalid profile ID: " + id);
        }
    }

    /**
     * Only valid if profile listening is disabled!
     */
    public void clearCurrentProfile() {
        throwIfProfileListening();
        // With listening on, the next query recreates the profile from the provider; with it off,
        // queries run without a profile until one is set.
        mCurrentProfile = null;
        Log.d(TAG, "Manually cleared profile");
    }

    /**
     * Unlike the query methods, this creates the profile even when listening is off. It returns 0
     * when the provider cannot be read.
     */
    public long getCurrentProfileId() {
        if (mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        if (mCurrentProfile == null) {
            return 0;
        }
        return mCurrentProfile.id;
    }

    /** The current profile's type, as getCurrentProfileId loads it; 0 when there is none. */
    public int getCurrentProfileType() {
        // Called for its side effect of loading the profile; the type is then read from the field.
        getCurrentProfileId();
        return mCurrentProfile == null ? 0 : mCurrentProfile.type;
    }

    private static String contentUriToTableName(Uri contentUri) {
        // Returns null for any uri the static block did not register.
        return sContentUriToTableNameMap.get(contentUri);
    }

    /**
     * Copies into an ArrayList because the caller appends filter columns, and the array itself
     * cannot grow. Entitlement columns go last when asked for.
     */
    private static List<String> buildRawQueryColumns(final String[] columns,
            final boolean includeEntitlementColumns) {
        final List<String> columnList = new ArrayList<>(columns.length);
        Collections.addAll(columnList, columns);
        if (includeEntitlementColumns) {
            Collections.addAll(columnList, ENTITLEMENTS_COLUMNS);
        }
        return columnList;
    }

    /**
     * With isFilteredByEntitlements true, returns "(SELECT profileId, isEntitled, ...,
     * max(last_accessed_date) AS last_accessed_date, ... FROM entitlements GROUP BY ean)", one row
     * per item across all profiles, grouped by sideload_path for sideload tables. Otherwise it
     * returns the plain table name.
     */
    private static String buildEntitlementsTableReference(boolean isFilteredByEntitlements, final boolean isSideloadedPresent) {
        final String topLevelTableReference;
        if (isFilteredByEntitlements) {
            final String columns = FormatUtils.toCommaSeparatedString(ENTITLEMENTS_MAX_LAST_ACCESSED_DATE_SUBQUERY_COLUMNS);
            topLevelTableReference = "(SELECT " + columns + " FROM "
                    + "entitlements"
                    + " GROUP BY " + (isSideloadedPresent ? "sideload_path" : "ean") + ")";
        } else {
            topLevelTableReference = "entitlements";
        }
        return topLevelTableReference;
    }

    /**
     * Builds an SQL selection criteria of the form "&lt;table name&gt;.profileId=&lt;profile id&gt;".
     *
     * @param tableName table whose profileId column is matched
     * @param profileId
     * @return the SQL criteria
     */
    private static String buildProfileSelectionCriteria(final String tableName, final long profileId) {
        // Example: tableName "e" and profileId 42 give "e.profileId=42".
        return tableName + ".profileId=" + profileId;
    }

    /**
     * Keeps rows whose seriesId is set, not 0, and shared by more than one row of the given table
     * expression. Example: three rows with seriesId 7 and one with 9 leave only the three 7s.
     * tableName is the whole union subquery, so it runs that union a second time.
     */
    private static String buildStackOnlySelectionCriteria(final String tableName) {
        final String seriesIdQuery = "(SELECT seriesId FROM "
                + tableName.toString() + " GROUP BY seriesId HAVING COUNT(*) > 1)";
        final String seriesIdCriterion = "seriesId IN " + seriesIdQuery;

        return " seriesId NOT NULL AND seriesId !=0 AND "
                + seriesIdCriterion;
    }

    private LibraryItemCursor queryRaw(final DaoMediaType mediaType,
                                       final DaoSortType sortType,
                                       final DaoQueryType queryType,
                                       final int limit,
                                       final ProfileInfo profile,
                                       final ExtraFilter... extraFilters) {
        // Forwards with no ean list.
        return queryRaw(mediaType, sortType, queryType, limit, profile, null, extraFilters);
    }

    /**
     * Three paths: shelf media types go to the shelf query, no limit means a chunked fetch of
     * everything, and a positive limit means one query. The result is then stacked or returned
     * flat.
     */
    private LibraryItemCursor queryRaw(final DaoMediaType mediaType,
            final DaoSortType sortType,
            final DaoQueryType queryType,
            final int limit,
            final ProfileInfo profile,
            final ArrayList<String> otherOR,
            final ExtraFilter... extraFilters) {
        final LibraryItemCursor libCursor;
        // MY_SHELVES ignores queryType, limit and the ean list here; stacking is still applied
        // below whenever queryType is WITH_STACKS.
        if (mediaType == DaoMediaType.MY_SHELVES) {
            libCursor = queryShelfStackItems(mediaType, sortType, profile, extraFilters);
        } else if (limit <= 0) {
            final ContentResolver contentResolver = mAppContext.getContentResolver();
            final Uri baseUri = LibraryItems.EXTERNAL_RAW_QUERY_URI;
            final ArrayList<Cursor> cursors = new ArrayList<>();

            final long startTimeMillis = SystemClock.uptimeMillis();

            // One cursor window holds a limited amount of data, so rows are fetched in pages of
            // this size rather than in one query.
            final int chunkSize = SystemUtils.getCursorWindowLimit(mAppContext);
            // Built once with limit 0, so it carries no LIMIT and each pass can append its own.
            // Example with chunkSize 500: pass 0 adds "LIMIT 500", pass 1 "LIMIT 500 OFFSET 500",
            // pass 2 "LIMIT 500 OFFSET 1000".
            final String query = getRawQueryString(mediaType, sortType, queryType, 0, profile,
                    otherOR, extraFilters);

            for (int offset = 0; true; offset++) {
                final String offsetClause;
                if (offset == 0) {
                    offsetClause = " LIMIT " + chunkSize;
                } else {
                    offsetClause =  " LIMIT " + chunkSize + " OFFSET " + chunkSize * offset;
                }
                final String chunkedQuery = query + offsetClause;

                Log.d(TAG, "Raw query-multi: " + query);
                // The whole statement becomes one path segment; appendPath encodes it and the
                // provider reads it back as SQL.
                final Uri uri = baseUri.buildUpon().appendPath(chunkedQuery).build();
                final Cursor cursor = contentResolver.query(uri, null, null, null, null);

                if (cursor != null) {
                    cursors.add(cursor);
                }

                // Did we fetch less than requested, implying that we have fetched everything?
                if (cursor == null || cursor.getCount() < chunkSize) {
                    break;
                }
            }

            final long duration = SystemClock.uptimeMillis() - startTimeMillis;
            Log.d(TAG, "Query took " + duration + " millis.");
            final int cursorCount = cursors.size();
            // Null only when the provider returned no cursor for the first page.
            if (cursorCount == 0) {
                return null;
            }
            // All pages run the same ORDER BY and each continues where the previous stopped, so
            // one MergeCursor over them presents the rows in order.
            if (cursorCount != 1) {
                final MergeCursor stagingMergeCursor = new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
                cursors.clear(); // Since we don't need it now.
                libCursor = new LibraryItemCursor(stagingMergeCursor, stagingMergeCursor.getColumnNames());
            } else {
                final Cursor cursor = cursors.get(0);
                libCursor = new LibraryItemCursor(cursor, cursor.getColumnNames());
            }
        } else {
            // A positive limit needs no paging: the string overload runs one statement ending in
            // "LIMIT limit".
            libCursor = queryRaw(getRawQueryString(mediaType, sortType, queryType, limit, profile,
                    otherOR, extraFilters));
        }

        if (libCursor == null) {
            return null;
        } else if (queryType == DaoQueryType.WITH_STACKS) {
            // Shelf media types are always stacked, since the UI groups their items by shelf.
            final boolean showCurrentOnly = mediaType == DaoMediaType.MY_SHELVES ||
                    mediaType == DaoMediaType.SHELF_ITEM_SET;
            // An identity check on the filter array; the StackMode entry points unwrap
            // ProductFilter first so that a wrapped ARCHIVED_ONLY is found here.
            final boolean isArchivedStack = Arrays.asList(extraFilters).contains(DaoExtraFilter.ARCHIVED_ONLY);
            // Author stacks apply only outside shelves, only for AUTHOR sort, and only when the
            // matching archive or library setting is on.
            final boolean isAuthorStack = !showCurrentOnly
                    && sortType == DaoSortType.AUTHOR
                    && (isArchivedStack ?
                    SystemUtils.isArchiveAuthorStackEnabled(mAppContext) :
                    SystemUtils.isAuthorStackEnabled(mAppContext));

            final boolean useStacks;
            if (isArchivedStack) {
                final boolean isArchivedStackEnabled =
                        SystemUtils.isArchiveStackEnabled(mAppContext);
                useStacks = isArchivedStackEnabled;
            } else {
                if (showCurrentOnly) {
                    final boolean isShelfStackEnabled =
                            SystemUtils.isShelfStackEnabled(mAppContext);
                    useStacks = isShelfStackEnabled;
                } else {
                    final boolean isLibraryStackEnabled =
                            SystemUtils.isLibraryStackEnabled(mAppContext);
                    useStacks = isLibraryStackEnabled;
                }
            }

            if (showCurrentOnly || useStacks || isAuthorStack) {
                // The count is taken before stacking, so callers learn the number of items rather
                // than stacks; shelf queries do not set it.
                final int totalCount = libCursor.getCount();

                // isAuthorStack is passed to getStackType(boolean). For BOOKS an author stack gets
                // type 5 and a series stack type 4; MY_SHELVES and NOOK_APPS ignore the flag.
                final Cursor stackCursor = StackCursor.create(libCursor, mediaType.getStackType(isAuthorStack),
                        mediaType.getStackNullHandling(), sortType, isAuthorStack,
                        mediaType.getStackSelectors());
                final LibraryItemCursor stackLibCursor = new LibraryItemCursor(stackCursor,
                        stackCursor.getColumnNames());
                if (!showCurrentOnly) {
                    stackLibCursor.setTotalCount(totalCount);
                }
                return stackLibCursor;
            } else {
                return libCursor;
            }
        } else {
            return libCursor;
        }
    }

    /**
     * Makes title and author sorts series-aware for stacked queries. Example: series 12 holds two
     * titled items with seriesTitle "Saga", so both sort under "Saga" and stay adjacent, while an
     * item alone in its series sorts under its stack title.
     */
    private String getModifiedSortOrder(final String defaultSortOrder,
                                        final String profileTableName,
                                        final DaoSortType sortType) {
        final String sortOrder;

        // Series that hold more than one titled item in the given table
        final String seriesIdQuery = "(SELECT seriesId FROM "
                + profileTableName.toString() + " WHERE seriesId IS NOT NULL"
                + " AND seriesId !=0"
                + " AND "
                + "seriesTitle IS NOT NULL"
                + " GROUP BY seriesId HAVING COUNT(*) > 1)";

        // profileTableName is the full union subquery, so the SQL runs that union again inside
        // every CASE evaluation.
        final String seriesIdCriterion = "seriesId IN "
                + seriesIdQuery;

        // Items of such a series sort by the series title, all others by their stack title
        final String seriesOrStackTitle = "(CASE WHEN " + seriesIdCriterion + " THEN "
                + "seriesTitle" + " ELSE "
                + Language.EN.getExpressionCullingArticles("stackTitle") + " END)"
                + " COLLATE LOCALIZED";

        switch (sortType) {
            case TITLE:
                // The series-aware key goes first and the type's default order follows as tie
                // breaker.
                sortOrder = seriesOrStackTitle + " ASC," + defaultSortOrder;
                break;
            case AUTHOR:
                // For AUTHOR the default order is replaced entirely; the series-aware key is
                // placed after the author names.
                sortOrder = getModifiedAuthorString(seriesOrStackTitle);
                break;
            default:
                sortOrder = defaultSortOrder;
                break;
        }
        return sortOrder;
    }

    /**
     * Authorless items last, then publisher or author last name (publisher for types 5 and 6),
     * then the full name, the series-aware title, and the remaining title keys.
     */
    private String getModifiedAuthorString(final String titleExpression) {
        return getSortOrderString(new String[] { "(mainAuthorLastName IS NULL OR mainAuthorLastName=' ')", "ASC",
                "(CASE WHEN (l.product_type=5 OR l.product_type=6) THEN "
                        + "publisher ELSE "
                        + "mainAuthorLastName END)"
                        + " COLLATE LOCALIZED ", "ASC",
                "mainAuthorLastName COLLATE LOCALIZED", "ASC",
                "mainAuthorFirstName COLLATE LOCALIZED", "ASC",
                "mainAuthorMiddleName COLLATE LOCALIZED", "ASC",
                titleExpression, "ASC",
                Language.EN.getExpressionCullingArticles("stackTitle") + " COLLATE LOCALIZED", "ASC",
                "isSubscription", "DESC",
                "(CASE WHEN (l.product_type=3 OR l.product_type=2) THEN "
                        + "date_published ELSE 1 END)", "DESC",
                Language.EN.getExpressionCullingArticles("title") + " COLLATE LOCALIZED", "ASC",
                "date_published", "DESC"
        });
    }

    /**
     *
     * @param searchString
     * @param searchColumn - column the search terms are matched against
     * @return A string without the " WHERE " clause prefixed.
     */
    private static String buildSearchCriteria(final String searchString, final String searchColumn) {
        final String[] searchTerms;

        // Splits on runs of whitespace. Example: "dune herbert" gives "((col LIKE '%dune%' AND col
        // LIKE '%herbert%') OR productEAN = 'dune herbert')". A leading space yields an empty
        // first term, whose '%%' pattern matches any non-null value.
        final int searchStringLength = searchString.length();
        if (searchStringLength > 0) {
            searchTerms = searchString.split("\\s+");
        } else {
            searchTerms = new String[] {};
        }

        List<String> searchCriteria = new ArrayList<>(searchTerms.length);
        for (String term : searchTerms) {
            // sqlEscapeString quotes the pattern and doubles single quotes. "%" and "_" typed by
            // the user are left as is and act as LIKE wildcards.
            searchCriteria.add(searchColumn + " LIKE "
                    + DatabaseUtils.sqlEscapeString("%" + term + "%"));
        }

        // The whole search string, not each term, is compared with productEAN, so typing an exact
        // product number finds the item even when its text does not contain it.
        return "(" + Clause.AND.build(searchCriteria) + " OR productEAN = "
                + DatabaseUtils.sqlEscapeString(searchString) + ")";
    }

    /**
     * Tells whether the library holds at least one item of the given media type.
     */
    public boolean hasLibraryItem(final DaoMediaType mediaType, boolean isKidsProfile, final boolean isArchivedOnly) {
        // Each listed type runs a query limited to one row. FILES is assumed to have items unless
        // only archived ones are asked for, and every other type answers true without querying.
        final boolean hasItems;

        switch (mediaType) {
            case BOOKS:
                // queryCount returns -1 on failure, so a failed query reads here as no items.
                hasItems = queryCount(DaoMediaType.BOOKS, isKidsProfile, isArchivedOnly) > 0;
                break;
            case COMICS:
                hasItems = queryCount(DaoMediaType.COMICS, isKidsProfile, isArchivedOnly) > 0;
                break;
            case MAGAZINES:
                hasItems = queryCount(DaoMediaType.MAGAZINES, isKidsProfile, isArchivedOnly) > 0;
                break;
            case KIDS:
                hasItems = queryCount(DaoMediaType.KIDS, isKidsProfile, isArchivedOnly) > 0;
                break;
            case CATALOGS:
                hasItems = queryCount(DaoMediaType.CATALOGS, isKidsProfile, isArchivedOnly) > 0;
                break;
            case NEWSPAPERS:
                hasItems = queryCount(DaoMediaType.NEWSPAPERS, isKidsProfile, isArchivedOnly) > 0;
                break;
            case VIDEOS:
                hasItems = queryCount(DaoMediaType.VIDEOS, isKidsProfile, isArchivedOnly) > 0;
                break;
            case NOOK_APPS:
                hasItems = queryCount(DaoMediaType.NOOK_APPS, isKidsProfile, isArchivedOnly) > 0;
                break;
            case APPS:
                hasItems = queryCount(DaoMediaType.APPS, isKidsProfile, isArchivedOnly) > 0;
                break;
            case FILES:
                hasItems = !isArchivedOnly;
                break;
            default:
                hasItems = true;
        }
        return hasItems;
    }

    /**
     * With a limit of 1 the count is 0 or 1, or -1 when the provider returns no cursor.
     */
    private int queryCount(DaoMediaType daoMediaType, boolean isKidsProfile, boolean isArchivedOnly) {
        int qCount = -1;
        Cursor cursor = null;
        try {
            // The profile is refreshed only for the non-kids path, and only when listening is on.
            if (!isKidsProfile && mRegisterListener && mCurrentProfile == null) {
                mCurrentProfile = createProfileInfo();
            }
            ProfileInfo profileInfo = mCurrentProfile;
            // The kids path passes no profile, so no entitlements join is built (OUTER_PROFILE
            // changes nothing) and getSelectionCriteriaList(null) gives the adult criteria.
            if (isKidsProfile)
            {
                if (isArchivedOnly)
                    cursor = queryRaw(daoMediaType, null, DaoQueryType.WITHOUT_STACKS, 1,
                            null, DaoExtraFilter.OUTER_PROFILE, DaoExtraFilter.ARCHIVED_ONLY);
                else
                    cursor = queryRaw(daoMediaType, null, DaoQueryType.WITHOUT_STACKS, 1,
                        null, DaoExtraFilter.OUTER_PROFILE);
            } else {
                if (isArchivedOnly)
                    cursor = queryRaw(daoMediaType, null, DaoQueryType.WITHOUT_STACKS, 1,
                            profileInfo, DaoExtraFilter.ARCHIVED_ONLY);
                else
                    cursor = queryRaw(daoMediaType, null, DaoQueryType.WITHOUT_STACKS, 1, profileInfo);
            }
            if (cursor == null) {
                CrashTracker.leaveBreadcrumb("LibraryDao.queryCount Failed. mediaType: " + daoMediaType.name()
                        + ", outerProfile: " + isKidsProfile  + ", archiveOnly: " + isArchivedOnly);
                return qCount;
            }
            qCount =  cursor.getCount();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return qCount;
    }

    /**
     * Needs a projection with shelf_name, or it throws IllegalStateException. The id is read from
     * shelf_id when present (shelf_display and shelf-stack queries) and from _id otherwise (plain
     * shelf headers).
     */
    public static String getShelfId(final LibraryItemCursor cursor) {
        if (cursor.getColumnIndex(SmartProductCursor.Column.shelf_name) == -1) {
            throw new IllegalStateException("This query's projection doesn't have a shelf id (shelf_name missing).");
        } else {
            int idIndex = cursor.getColumnIndex(SmartProductCursor.Column.shelf_id);
            if (idIndex == -1) {
                idIndex = cursor.getColumnIndex(SmartProductCursor.Column._id);
            }
            return cursor.getString(idIndex);
        }
    }

    public static String getShelfName(final LibraryItemCursor cursor) {
        return cursor.getString(cursor.getColumnIndex(SmartProductCursor.Column.shelf_name));
    }

    public static int getShelfItemCount(LibraryItemCursor cursor) {
       return cursor.getInt(cursor.getColumnIndex(SmartProductCursor.Column.total_library_items));
    }

    /**
     * Reads the array as expression/direction pairs, so it must have even length; a null direction
     * writes the expression alone. Example: {"date_added","DESC","title",null} gives "date_added
     * DESC,title".
     */
    private static String getSortOrderString(final String[] sortOrder) {
        if (sortOrder == null) {
            return null;
        }

        // The capacity is only a first guess; StringBuilder grows as needed.
        final StringBuilder order = new StringBuilder(sortOrder.length * 8);
        for (int i = 0; i < sortOrder.length; i += 2) {
            if (i >= 2) {
                order.append(",");
            }

            order.append(sortOrder[i]);
            if (sortOrder[i + 1] != null) {
                order.append(' ');
                order.append(sortOrder[i + 1]);
            }
        }

        return order.toString();
    }

    private LibraryItemCursor queryRaw(Uri contentUri, String[] userProjectionColumns,
            String userSelectionClause, String sortOrder, ProfileInfo profile) {
        // Limit 0 means no LIMIT clause.
        return queryRaw(contentUri, userProjectionColumns, userSelectionClause, sortOrder, profile, 0);
    }

    private LibraryItemCursor queryRaw(Uri contentUri, String[] userProjectionColumns, String userSelectionClause,
            String sortOrder, ProfileInfo profile, int limit) {
        final List<String> selectionCriteria = new ArrayList<>();
        // With a profile the clause becomes "(profileId=<id> AND [isEntitled=1 AND] <user
        // clause>)". A null user clause is dropped, and without a profile the clause goes through
        // unchanged.
        if (profile != null) {
            selectionCriteria.add("profileId=" + profile.id);
            if (hasIsEntitledColumn(contentUri)) {
                selectionCriteria.add("isEntitled=1");
            }
            selectionCriteria.add(userSelectionClause);
            userSelectionClause = Clause.AND.build(selectionCriteria);
        }
        // The uri is mapped to a table name and the projection joined with commas, then the string
        // overload builds the statement.
        return queryRaw(contentUriToTableName(contentUri), FormatUtils.toCommaSeparatedString(userProjectionColumns),
                userSelectionClause, sortOrder, limit);
    }

    private LibraryItemCursor queryRaw(final String profileTableName,
            final String finalColumnsProjectionString,
            final String finalSelectionClause,
            final String sortOrder,
            final int limit) {
        final Uri contentUri = LibraryItems.EXTERNAL_RAW_QUERY_URI;

        final String queryString = getRawQueryString(profileTableName, finalColumnsProjectionString,
                finalSelectionClause, sortOrder, limit);

        if (TRACE) {
            Log.d(TAG, "Raw query: " + queryString);
        }

        // As with every raw query here, the SQL travels as the last path segment of the provider's
        // raw-query uri.
        Uri uri = contentUri.buildUpon().appendPath(queryString).build();
        
        return queryContentProvider(uri, null, null, null, null);
    }

    /**
     * Runs a statement the caller built in full; nothing is added or checked.
     */
    public LibraryItemCursor queryRaw(String compositeQueryString) {
        final Uri contentUri = LibraryItems.EXTERNAL_RAW_QUERY_URI;
        if (TRACE) {
            Log.d(TAG, "Raw query: " + compositeQueryString);
        }
        Uri uri = contentUri.buildUpon().appendPath(compositeQueryString).build();
        return queryContentProvider(uri, null, null, null, null);
    }

    public enum DaoQueryType {
        WITH_STACKS,
        WITHOUT_STACKS,

    }

    /**
     * Joins criteria with " AND " or " OR ". Example: AND.build("a", null, "b") gives "(a AND b)",
     * a single criterion comes back bare, and none gives null.
     */
    private enum Clause {
        AND,
        OR;
        public String build(String... criteria) {
            if (criteria == null) {
                return null;
            }

            // Copied into a list because the list overload removes nulls from the list it is
            // given.
            final List<String> copyList = new ArrayList<>(criteria.length);
            Collections.addAll(copyList, criteria);
            return build(copyList);
        }

        public String build(List<String> criteria) {
            // Remove all empty components
            criteria.removeAll(EMPTY_CRITERIA);
            
            final int clauseCount = criteria.size();

            // Return null for zero components and the single component for 1
            if (clauseCount == 0) {
                return null;
            }
            if (clauseCount == 1) {
                return criteria.get(0);
            }

            final String delim =  " " + name() + " ";
            final StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < clauseCount; i++) {
                sb.append(criteria.get(i));

                if (i < clauseCount - 1) {
                    sb.append(delim);
                }
            }

            sb.append(")");

            return sb.toString();
        }
    }

    /**
     * A fixed criterion and fixed extra columns. A null criterion contributes nothing once Clause
     * drops it; the filter never needs entitlements and never excludes sideloads.
     */
    public static class CustomExtraFilter implements ExtraFilter {
        private final String[] mExtraColumns;

        private final String mSelectionCriteria;

        public CustomExtraFilter(String selectionCriteria, String... extraColumns) {
            mSelectionCriteria = selectionCriteria;
            mExtraColumns = extraColumns;
        }

        @Override
        public String getSelectionCriteria() {
            return mSelectionCriteria;
        }

        @Override
        public String[] getExtraColumns() {
            return mExtraColumns;
        }

        @Override
        public boolean excludesSideloadedItems() {
            return false;
        }

        @Override
        public boolean filtersOnEntitlements() {
            return false;
        }
    }

    /**
     * Assembles the SQL: read the filters, pick tables and projection, prepend the media criteria,
     * build one SELECT per table joined to entitlements, UNION them, then wrap the union in an
     * outer SELECT with ean or stacks-only selection, ORDER BY and LIMIT.
     */
    private String getRawQueryString(DaoMediaType criterion, DaoSortType sortType, DaoQueryType queryType, int limit, ProfileInfo profileInfo, List<String> eansList, ExtraFilter... extraFilter) {
        // Any profile brings the entitlements join; without one, items are queried regardless of
        // entitlement.
        final boolean isEntitlementNeeded = profileInfo != null;
        final boolean isShelf = criterion == DaoMediaType.SHELF_ITEM_SET;

        // A profile that may not see sideloads starts with them excluded; filters can only add
        // exclusion.
        boolean sideloadedItemsExcluded = profileInfo != null && !profileInfo.sideloadAllowed;
        boolean archivedOnly = false;
        boolean notDeleted = false;
        boolean isQueryParentItem = false;
        boolean useLeftJoin = false;
        boolean hasMostRecentAccessedDate = false;
        boolean stacksOnly = false;
        boolean noGroupBy = false;
        List<String> extraColumns = new ArrayList<String>();

        // Build Selection Criteria from given Extra Filter
        List<String> selectionCriteriaList = new ArrayList<String>();

        String selectionCriteria;
        for (ExtraFilter filter : extraFilter) {
            // Null entries are allowed, for example from optional filter arguments, and skipped.
            if (filter == null) continue;

            // The branches that end in continue are pure flags: their criteria and columns are
            // never added. STACKS_ONLY, NO_GROUP_BY, ARCHIVED_ONLY and NOT_DELETED set a flag and
            // still fall through, adding their criterion (null for the first two).
            if (filter == DaoExtraFilter.IN_DEVICE) {
                // Do not add IN_DEVICE filter for "My Shelves" dao media type
                if (criterion == DaoMediaType.MY_SHELVES) continue;
            } else if (filter == DaoExtraFilter.WITH_SUBSCRIPTION_PARENTS) {
                isQueryParentItem = true;
                continue;
            } else if (filter == DaoExtraFilter.OUTER_PROFILE) {
                useLeftJoin = true;
                continue;
            } else if (filter == DaoExtraFilter.FIND_MOST_RECENTLY_ACCESSED_DATE) {
                useLeftJoin = true;
                hasMostRecentAccessedDate = true;
                continue;
            } else if (filter == DaoExtraFilter.HIDE_SHELVES_ITEM) {
                // This filter's criterion comes from the profile, not from the enum constant; with
                // no profile or profile id 0 nothing is added.
                selectionCriteria = getShelfFilterCriteriaByProfile(profileInfo);
                if (!TextUtils.isEmpty(selectionCriteria)) {
                    selectionCriteriaList.add(selectionCriteria);
                }

                continue;
            }
            else if (filter == DaoExtraFilter.STACKS_ONLY) {
                stacksOnly = true;
            }
            else if (filter == DaoExtraFilter.NO_GROUP_BY) {
                noGroupBy = true;
            }
            else if (filter == DaoExtraFilter.ARCHIVED_ONLY) {
                archivedOnly = true;
            }
            else if (filter == DaoExtraFilter.NOT_DELETED) {
                notDeleted = true;
            }

            if (filter.excludesSideloadedItems()) {
                sideloadedItemsExcluded = true;
            }

            // Entitlement-based criteria refer to columns of e, which exist only when a profile
            // brings the join.
            if (filter.filtersOnEntitlements() && !isEntitlementNeeded) {
                throw new RuntimeException("Entitlement filters only work when profile is set!");
            }

            selectionCriteria = filter.getSelectionCriteria();
            selectionCriteriaList.add(selectionCriteria);

            // Filter columns collect in filter order; their place in the projection is decided
            // below.
            Collections.addAll(extraColumns, filter.getExtraColumns());
        }

        DaoQueryTable[] mediaCriteria = null;
        // Archived queries always read PRODUCT_FULL alone, whatever tables the media type names,
        // so no sideload table is ever part of them.
        if (archivedOnly) {
            mediaCriteria = new DaoQueryTable[]{DaoQueryTable.PRODUCT_FULL};
        } else {
            mediaCriteria = criterion.getTables(sideloadedItemsExcluded);
        }

        String projection = null;
        // FULL_COLUMN puts filter columns first and the PRODUCT_WITH_APPS projection after;
        // COUNT_QUERY replaces everything, filter columns included, with one count column;
        // SUGGESTION_PROJECTION keeps filter columns first; otherwise the media projection comes
        // first. The position decides the column order in the cursor.
        if (Arrays.asList(extraFilter).contains(DaoExtraFilter.FULL_COLUMN)) {
            extraColumns.addAll(extraColumns.size(), buildRawQueryColumns(DaoQueryTable.PRODUCT_WITH_APPS.getProjections(), isEntitlementNeeded));
            projection = FormatUtils.toCommaSeparatedString(extraColumns);
        } else if (Arrays.asList(extraFilter).contains(DaoExtraFilter.COUNT_QUERY)) {
            projection = "count(*) AS count";
        } else {
            if (Arrays.asList(extraFilter).contains(DaoExtraFilter.SUGGESTION_PROJECTION)) {
                extraColumns.addAll(extraColumns.size(), buildRawQueryColumns(criterion.getDefaultProjections(), isEntitlementNeeded));
            } else {
                extraColumns.addAll(0, buildRawQueryColumns(criterion.getDefaultProjections(), isEntitlementNeeded));
            }
            projection = FormatUtils.toCommaSeparatedString(extraColumns);
        }

        if (isQueryParentItem) {
            // Inserted at index 0, so the media criteria lead the WHERE. The cached list itself is
            // copied into this list rather than modified.
            selectionCriteriaList.addAll(0, criterion.getSelectionCriteriaListWithSubscriptionParents());
        } else {
            selectionCriteriaList.addAll(0, criterion.getSelectionCriteriaList(profileInfo));
        }

        // List.remove compares by equals and removes the first equal entry. Example: ARCHIVED_ONLY
        // adds locker_status=<archived>; left next to the active-or-sideloaded condition, the AND
        // could match nothing.
        if (archivedOnly || notDeleted) {
            selectionCriteriaList.remove(SELECTION_CRITERIA_LOCKER_ACTIVE_OR_SIDELOADED);
            selectionCriteriaList.remove(SELECTION_CRITERIA_LOCKER_ACTIVE);
        }

        // When sideloaded items are excluded and no table is left to query,
        // return nothing
        if (sideloadedItemsExcluded && mediaCriteria.length == 0) {
            Log.d(TAG, "Query of media type " + criterion + " returning nothing because given profile " +
                    "doesn't have access to sideloaded content");

            // Restores the tables so the statement stays valid SQL, and the leading "0" criterion
            // makes every branch match nothing.
            mediaCriteria = criterion.getTables(false);
            selectionCriteriaList.add(0, "0");
        }

        String mediaTableName;
        String entitlementId;

        // Shelf media types restrict l.profileId to the profile. Non-child profiles also switch to
        // LEFT JOIN, keeping shelf rows whose item has no entitlement row.
        if (profileInfo != null
                && (criterion == DaoMediaType.MY_SHELVES || criterion == DaoMediaType.SHELF_ITEM_SET)) {
            selectionCriteriaList.add(buildProfileSelectionCriteria("l", profileInfo.id));

            // Profiles other than children join the entitlements with a left join
            if (!ProfileUtils.isChild(profileInfo.type)) {
                useLeftJoin = true;
            }
        }

        StringBuilder criteriaBuilder = new StringBuilder("(");

        // One SELECT per table. UNION also removes rows that are identical across branches.
        for (int i = 0, len = mediaCriteria.length; i < len; ++i) {
            if (i > 0) {
                criteriaBuilder.append(" UNION ");
            }

            mediaTableName = mediaCriteria[i].getTable();
            boolean isMediaTableLocal = mediaCriteria[i].isSideload();

            criteriaBuilder.append("SELECT * FROM ").append(mediaTableName).append(" AS ").append("l");

            if (isEntitlementNeeded) {
                // An inner JOIN keeps only items the profile is entitled to; LEFT JOIN
                // (OUTER_PROFILE, most-recent, non-child shelves) keeps every item and leaves the
                // e columns NULL where no entitlement matches.
                if (useLeftJoin) {
                    criteriaBuilder.append(" LEFT JOIN ");
                } else {
                    criteriaBuilder.append(" JOIN ");
                }

                // The grouped subquery is built per table because sideload tables group by path
                // and product tables by ean.
                entitlementId = buildEntitlementsTableReference(hasMostRecentAccessedDate, isMediaTableLocal);

                criteriaBuilder.append(entitlementId).append(" AS ").append("e");
                criteriaBuilder.append(" ON ");
                // The grouped subquery already spans all profiles, so no profile condition is
                // added to the ON clause for it.
                if (!hasMostRecentAccessedDate) {
                    criteriaBuilder.append(buildProfileSelectionCriteria("e", profileInfo.id));
                    criteriaBuilder.append(" AND ");
                }
                // Entitle only: isEntitled=1
                criteriaBuilder.append("isEntitled").append("=1");
                criteriaBuilder.append(" AND ");
                // Sideload rows match entitlements by file path; product rows by ean.
                if (isMediaTableLocal) {
                    criteriaBuilder.append("_data").append("=").append("sideload_path");
                } else {
                    criteriaBuilder.append("l.ean").append("=").append("e.ean");
                }
            }

            // The same WHERE is repeated in every UNION branch.
            selectionCriteria = Clause.AND.build(selectionCriteriaList);
            if (selectionCriteria != null) {
                criteriaBuilder.append(" WHERE ").append(selectionCriteria);
            }

            // Sideload and shelf branches are grouped by l.ean, so an item joined to several
            // entitlement rows appears once. NO_GROUP_BY skips only the grouping, since nothing
            // follows in the loop body.
            if (isMediaTableLocal || isShelf) {
                if (noGroupBy) {
                    continue;
                }
                criteriaBuilder.append(" GROUP BY ").append("l").append(".").append("ean");
            }
        }
        criteriaBuilder.append(")");

        // A null sortType, as in queryCount, gives no ORDER BY.
        String sortOrder = sortType == null ? null : getSortOrderString(sortType.getOrder(criterion, profileInfo));
        String selection = null;
        // An ean list takes precedence over STACKS_ONLY; either becomes the outer WHERE over the
        // aliased union.
        if (eansList != null) {
            selection = "ean IN (" + FormatUtils.toSqlEscapeCommaSeparatedString(eansList) + ")";
        }
        else if (stacksOnly) {
            selection = buildStackOnlySelectionCriteria(criteriaBuilder.toString());
        }

        // The series-aware order is used only when the result will be stacked.
        if (sortType == DaoSortType.TITLE || sortType == DaoSortType.AUTHOR) {
            if (queryType == DaoQueryType.WITH_STACKS)
                sortOrder = getModifiedSortOrder(sortOrder, criteriaBuilder.toString(), sortType);
        }

        // The final statement has the form "SELECT <projection> FROM (<union>) AS l [WHERE ...]
        // [ORDER BY ...] [LIMIT n]".
        return getRawQueryString(criteriaBuilder.toString(), projection, selection, sortOrder, limit);
    }

    /**
     * Example: ("library_items", null, null, null, 5) gives "SELECT * FROM library_items AS l
     * LIMIT 5"; a limit of 0 or less adds no LIMIT.
     */
    private String getRawQueryString(String tableName, String projection, String selection, String sortOrder, int limit) {
        return "SELECT " + (projection == null ? "*" : projection)
                + " FROM " + tableName + " AS l"
                + (selection == null ? "" : " WHERE " + selection)
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder)
                + (limit > 0 ? " LIMIT " + limit : "");
    }

    private LibraryItemCursor queryContentProvider(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // the selection clause is the equivalent of the WHERE clause
        // (minus the WHERE keyword), so null means no filter
        if (TRACE && projection != null && selection != null) { // only log selection strings with more than a null selection
            Log.d(TAG, "Querying with Uri: " + uri
                    + " Projection: " + Arrays.toString(projection)
                    + " Selection: " + selection
                    + " SelectionArgs: " + Arrays.toString(selectionArgs)
                    + " SortOrder: " + sortOrder);
        }
        long startTime = SystemClock.uptimeMillis();
        Cursor cursor = mAppContext.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

        if (D.D) {
            startTime = SystemClock.uptimeMillis() - startTime;
            int numResults = (cursor != null) ? cursor.getCount() : -1;
            Log.d(TAG, "Query took " + startTime + " millis. Returned " + numResults + " rows.");
            if (TRACE && cursor != null) {
                Log.d(TAG, "ResultSet column names: " + Arrays.toString(cursor.getColumnNames()));
            }
        }

        // The provider's null result passes through as null instead of an empty cursor.
        return cursor == null ? null : new LibraryItemCursor(cursor, cursor.getColumnNames());
    }

    // ------------------------------------------------------------------------------------
    // query builds an sql query from the given media and sort types.
    // An optional list of extra filters adds further criteria to the sql query,
    // effectively filtering out some results.
    // ------------------------------------------------------------------------------------

    public LibraryItemCursor query(DaoMediaType criterion, DaoSortType sortType,
                                   ExtraFilter... extraFilter) {
        // Limit 0 means no limit, which makes queryRaw fetch everything in chunks.
        return query(criterion, sortType, 0, extraFilter);
    }

    public LibraryItemCursor query(DaoMediaType criterion, DaoSortType sortType,
                                   int limit, ExtraFilter... extraFilter) {
        // Whether to stack is left to the media type; for example DOCS and PRODUCTS never stack,
        // and APPS stacks only for category and author sorts.
        return query(criterion, sortType,
                criterion.hasQueryWithStacks(sortType) ? DaoQueryType.WITH_STACKS : DaoQueryType.WITHOUT_STACKS,
                limit, extraFilter);
    }

    public LibraryItemCursor query(DaoMediaType criterion, DaoSortType sortType, DaoQueryType queryType,
                                   ExtraFilter... extraFilter) {
        return query(criterion, sortType, queryType, 0, extraFilter);
    }

    public LibraryItemCursor query(DaoMediaType criterion, DaoSortType sortType, DaoQueryType queryType,
                                   int limit, ExtraFilter... extraFilter) {
        return query(criterion, sortType, queryType, limit, null, extraFilter);
    }

    public LibraryItemCursor query(DaoMediaType criterion, DaoSortType sortType, DaoQueryType queryType,
                                   int limit, ArrayList<String> eans, ExtraFilter... extraFilter) {
        // With listening off, a null profile stays null and the query runs without entitlements.
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }

        return queryRaw(criterion, sortType, queryType, limit, mCurrentProfile, eans, extraFilter);
    }

    public WrappedCursorHolder query(DaoMediaType criterion, DaoSortType sortType, StackMode stackMode,
                                     ExtraFilter... extraFilter) {
        // Unwrapping restores the DaoExtraFilter constants, which getRawQueryString and queryRaw
        // recognise by identity.
        final LibraryItemCursor cursor = query(criterion, sortType, stackMode.getQueryType(),
                unwrapProductFilters(extraFilter));
        return cursor == null ? null : new WrappedCursorHolder(cursor);
    }

    /**
     * A ProductFilter is replaced by the filter it stands for, which the queries recognise.
     */
    private static ExtraFilter[] unwrapProductFilters(ExtraFilter[] extraFilter) {
        // Copies into a new array, so the caller's array is left as it was.
        final ExtraFilter[] filters = new ExtraFilter[extraFilter.length];
        for (int i = 0; i < extraFilter.length; i++) {
            filters[i] = extraFilter[i] instanceof ProductFilter
                    ? ((ProductFilter) extraFilter[i]).getExtraFilter() : extraFilter[i];
        }
        return filters;
    }

    /**
     * A query made with the stack mode that the media type takes for this sort.
     */
    public WrappedCursorHolder queryProducts(DaoMediaType criterion, DaoSortType sortType, QueryFilter... filters) {
        // QueryFilter extends ExtraFilter, so the filters go through the StackMode query, which
        // unwraps ProductFilter entries.
        return query(criterion, sortType,
                criterion.hasQueryWithStacks(sortType) ? StackMode.WITH_STACKS : StackMode.WITHOUT_STACKS, filters);
    }

    /**
     * Returns the SQL without running it, built with the same profile handling as query.
     */
    public String getRawQueryString(DaoMediaType criterion, DaoSortType sortType, DaoQueryType queryType,
                                    int limit, ExtraFilter... extraFilter) {
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }

        return getRawQueryString(criterion, sortType, queryType, limit, mCurrentProfile, null, extraFilter);
    }

    /**
     * One ALL query labels each row with the media types it matches, and LibraryCursorHelper
     * splits that cursor into one group per entry of mediaTypes, in the same order. Types that
     * cannot be combined are queried alone and replace their slot.
     */
    public List<LibraryItemCursor> queryMediaTypes(DaoMediaType[] mediaTypes, DaoSortType sortType, DaoQueryType queryType,
                                                   ExtraFilter... extraFilters) {
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }

        ProfileInfo profileInfo = mCurrentProfile;
        // Query the combinable media types at once using ALL
        ExtraFilter[] mediaTypeFilter = concatExtraFilter(new CustomExtraFilter(null, buildMediaTypesColumn(mediaTypes)), extraFilters);
        // Only this combined query gets the mediaTypes column; the separate queries below use the
        // caller's filters alone.
        LibraryItemCursor cursor = queryRaw(DaoMediaType.ALL, sortType, queryType, 0, profileInfo, mediaTypeFilter);
        LibraryCursorHelper helper = new LibraryCursorHelper();
        List<LibraryItemCursor> list = helper.createMediaTypeGroups(cursor, mediaTypes);

        int idx = 0;
        for (DaoMediaType mediaType : mediaTypes) {
            if (!mediaType.canQueryWithOtherTypes()) {
                LibraryItemCursor cursorMedia = queryRaw(mediaType, sortType, queryType, 0, profileInfo, extraFilters);
                // set(idx) relies on the helper returning one entry per media type, in the same
                // order.
                list.set(idx, cursorMedia);
            }
            idx++;
        }

        return list;
    }

    /**
     * Example: BOOKS and MAGAZINES give "CASE WHEN <books> THEN 'a' ELSE '' END || CASE WHEN
     * <magazines> THEN 'c' ELSE '' END AS mediaTypes". A row matching both reads "ac". At least
     * one combinable type is required, or the delete below gets a negative start and throws.
     */
    private static String buildMediaTypesColumn(DaoMediaType[] mediaTypes) {
        StringBuilder sb = new StringBuilder();
        for (DaoMediaType type : mediaTypes) {
            if (type.canQueryWithOtherTypes()) {
                sb.append("CASE WHEN ").append(type.getMediaTypeCriterion()).append(" THEN '")
                        .append(type.getTypeLabel()).append("' ELSE '' END || ");
            }
        }

        // drop the trailing " || "
        sb.delete(sb.length() - 4, sb.length()).append(" AS ").append("mediaTypes");
        return sb.toString();
    }

    /**
     * Counts shelf_item rows in the profile's shelves, whatever their sync status or entitlement.
     * The count decides between the simple and the batched shelf query.
     */
    private int queryShelfItemsCount(ProfileInfo profileInfo) {
        String sql = "SELECT count(*) from shelf_item WHERE shelf_id IN (SELECT _id FROM shelf WHERE profileId="
                + profileInfo.id + ")";

        Uri queryUri = LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().appendPath(sql).build();
        Cursor cursor = mAppContext.getContentResolver().query(queryUri, null, null, null, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }

            cursor.close();
        }
        return count;
    }

    /**
     * Ids of one shelf's items that the profile is entitled to, newest first. Because the WHERE
     * tests e columns, the LEFT JOIN acts as an inner join: rows without an entitlement match have
     * NULL e.profileId and fail.
     */
    public Cursor queryShelfItems(int shelf_id, long profile_id, int limit) {
        Uri shelfItemsUri = LibraryItems.EXTERNAL_RAW_QUERY_URI;
        String rawQuery = String.format(Locale.ENGLISH, "SELECT si.%s FROM %s as si LEFT JOIN %s as e ON si.%s = e.%s " +
                " WHERE %s = %d AND e.%s =" + profile_id + " AND e.%s=1 ORDER BY %s DESC",
                "_id", "shelf_item", "entitlements", "library_item_id", "ean",
                "shelf_id", shelf_id, "profileId", "isEntitled", "shelf_item_date_modified");
        if (limit > 0) {
            rawQuery += " LIMIT " + limit;
        }
        shelfItemsUri = shelfItemsUri.buildUpon().appendPath(rawQuery).build();
        return mAppContext.getContentResolver().query(shelfItemsUri, null, null, null, null);
    }

    /**
     * Excludes the eans on any shelf of the profile. It refers to e.ean, which exists only with
     * the entitlements join, and is built only for a profile with a non-zero id.
     */
    private String getShelfFilterCriteriaByProfile(ProfileInfo profileInfo) {
        String result = null;

        if (profileInfo != null && profileInfo.id != 0) {
            result = String.format("e.%s NOT IN (SELECT DISTINCT(%s.%s) FROM %s WHERE %s.%s IN (SELECT DISTINCT(%s.%s) FROM %s WHERE %s.%s=" + profileInfo.id + "))",
                    "ean", "shelf_item", "library_item_id", "shelf_item",
                    "shelf_item", "shelf_id", "shelf", "_id", "shelf",
                    "shelf", "profileId");
        }

        return result;
    }

    /**
     * Without storage permission every sideload type is left out. Otherwise the epub and pdf
     * preferences (default true and false) pick an exclusion, and null when both are shown. The
     * column is unqualified because the shelf queries select it from an unaliased subquery.
     */
    private String getShelfCriteriaForSideloaded() {
        String result = null;

        if (SystemUtils.isMarshmallowAndPermissionDenied(NookApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            result = "product_type NOT IN (1500,1501,1800,4096,4097)";
        } else {
            boolean ePubFilterValue = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                    .getBoolean("pref_lib_enable_show_epub_downloads", true);
            boolean pdfFilterValue = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                    .getBoolean("pref_lib_enable_show_pdf_downloads", false);

            if (!ePubFilterValue && !pdfFilterValue) {
                result = "(product_type IS NOT 4096 AND product_type IS NOT 4097)";
            } else if (ePubFilterValue && !pdfFilterValue) {
                result = "product_type IS NOT 4097";
            } else if (!ePubFilterValue && pdfFilterValue) {
                result = "product_type IS NOT 4096";
            }
        }

        return result;
    }

    private LibraryItemCursor queryShelfStackItems(DaoMediaType criterion, DaoSortType sortType,
                                                        ProfileInfo profileInfo, ExtraFilter... extraFilter) {
        LibraryItemCursor libCursor = null;

        // profileInfo must be non-null here; its id goes into every statement.
        int cnt = queryShelfItemsCount(profileInfo);
        // Below 3000 shelf items one joined query is used; from 3000 up the batched two-phase
        // query is used.
        if (cnt < 3000) {
            libCursor = querySimpleShelfStackItems(criterion, sortType, profileInfo, extraFilter);
        } else {
            libCursor = queryHugeShelfStackItems(criterion, sortType, profileInfo, extraFilter);
        }

        for (ExtraFilter ef : extraFilter) {
            if (ef == DaoExtraFilter.DUMMY_SHELF) {
                // The placeholder row is added to the result only when the DUMMY_SHELF filter is
                // present.
                libCursor = mergeDummyCursorWithShelfCursor(libCursor, profileInfo.id);
            }
        }

        return libCursor;
    }

    /**
     * One statement joins shelf, shelf_item, library_items and the profile's entitlements,
     * renaming shelf and item ids and sync statuses so the outer query and cursor can tell them
     * apart.
     */
    private LibraryItemCursor querySimpleShelfStackItems(DaoMediaType criterion, DaoSortType sortType,
                                                         ProfileInfo profileInfo, ExtraFilter... extraFilter) {
        List<String> projections = buildRawQueryColumns(criterion.getDefaultProjections(), false);

        // Build Selection Criteria from given Extra Filter
        List<String> selectionCriteriaList = new ArrayList<String>();

        String criteria;
        for (ExtraFilter filter : extraFilter) {
            if (filter == null) continue;
            criteria = filter.getSelectionCriteria();

            // Unlike getRawQueryString, empty criteria are skipped here as well as null ones.
            if (!TextUtils.isEmpty(criteria)) {
                selectionCriteriaList.add(criteria);
            }

            Collections.addAll(projections, filter.getExtraColumns());
        }

        String projection = FormatUtils.toCommaSeparatedString(projections);
        criteria = Clause.AND.build(selectionCriteriaList);
        // Shelves and items with sync_status 3 or 6 are dropped inside. A shelf without items has
        // a NULL si.sync_status, which fails NOT IN, so empty shelves drop out too. The outer
        // WHERE keeps the profile's rows and rows whose isHidden is not 1, NULL included.
        String queryString = String.format("SELECT %s FROM "
                        + "(SELECT s.%s, s.%s, s.%s AS %s, si.%s, si.%s, s.%s AS %s, si.%s AS %s, l.* "
                        + " FROM shelf AS s LEFT JOIN shelf_item AS si ON si.%s = s.%s "
                        + " LEFT JOIN library_items AS l ON si.%s = l.%s "
                        + " LEFT JOIN entitlements AS e ON l.%s = e.%s AND e.%s="
                        + profileInfo.id +
                        " WHERE s.%s NOT IN (%s, %s) AND si.%s NOT IN (%s, %s))"
                        + " WHERE %s = " + profileInfo.id + " AND %s IS NOT 1",
                projection,
                "shelf_name", "profileId", "_id", "shelf_id",
                "library_item_id", "shelf_item_date_modified",
                "sync_status", "shelf_sync_status", "sync_status", "item_sync_status",
                "shelf_id", "_id",
                "library_item_id", "ean",
                "ean", "ean", "profileId",
                "sync_status", Integer.valueOf(3), Integer.valueOf(6),
                "sync_status", Integer.valueOf(3), Integer.valueOf(6),
                "profileId", "isHidden"
        );

        StringBuilder shelfItemQuerySQL = new StringBuilder(queryString);
        if (criteria != null) {
            shelfItemQuerySQL.append(" AND ");
            shelfItemQuerySQL.append(criteria);
        }

        String shelfCriteria = getShelfCriteriaForSideloaded();
        if (shelfCriteria != null) {
            shelfItemQuerySQL.append(" AND ");
            shelfItemQuerySQL.append(shelfCriteria);
        }

        // The shelf sort replaces the DaoSortType order, since the columns here are shelf and
        // shelf-item ones.
        shelfItemQuerySQL.append(" ORDER BY ").append(getShelfSortOrder(sortType));

        Uri shelfItemsUri = LibraryItems.EXTERNAL_RAW_QUERY_URI;
        shelfItemsUri = shelfItemsUri.buildUpon().appendPath(shelfItemQuerySQL.toString()).build();

        return queryContentProvider(shelfItemsUri, null, null, null, null);
    }

    /**
     * Phase 1 collects the entitled item ids shelf by shelf; phase 2 runs one joined query per
     * batch of ids and merges the cursors. This avoids one huge join when the profile has
     * thousands of shelf items.
     */
    private LibraryItemCursor queryHugeShelfStackItems(DaoMediaType contentType, DaoSortType sortType,
            ProfileInfo profileInfo, ExtraFilter... extraFilters) {
        long startTime = System.currentTimeMillis();
        String[] shelfProjection = {"_id"};
        String shelfSelection = "profileId=" + profileInfo.id;
        Cursor shelfCursor = mAppContext.getContentResolver()
                .query(PeldaVexStore.Docs.Shelf.EXTERNAL_CONTENT_URI_CLIENT, shelfProjection, shelfSelection, null,
                        null, null);
        if (shelfCursor != null) {
            if (shelfCursor.getCount() > 0 && shelfCursor.moveToFirst()) {
                Log.d(TAG, "Found " + shelfCursor.getCount() + " shelves");
                Uri rawQueryUri = PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI;
                Uri rawQueryNoCacheUri = PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_NOCACHE_URI;
                ContentResolver cr = mAppContext.getContentResolver();
                // Comma separated shelf item ids, split into batches of shelves
                List<String> shelfItemIdBatches = new ArrayList<>();
                StringBuilder idsBuilder = new StringBuilder();
                do {
                    int shelfId = shelfCursor.getInt(0);
                    String shelfItemsQuery = String.format(Locale.ENGLISH, "SELECT si.%s FROM %s as si LEFT JOIN %s as e ON si.%s = e.%s  WHERE %s = %d AND e.%s ="
                            + profileInfo.id + " AND e.%s=1 ORDER BY %s DESC", "_id", "shelf_item", "entitlements",
                            "library_item_id", "ean", "shelf_id", Integer.valueOf(shelfId), "profileId", "isEntitled",
                            "shelf_item_date_modified");
                    // The no-cache raw uri is used for these many small per-shelf queries.
                    Cursor shelfItemCursor = cr.query(rawQueryNoCacheUri.buildUpon().appendPath(shelfItemsQuery).build(),
                            null, null, null, null);
                    if (shelfItemCursor != null) {
                        if (shelfItemCursor.getCount() > 0 && shelfItemCursor.moveToFirst()) {
                            do {
                                idsBuilder.append(shelfItemCursor.getInt(0));
                                idsBuilder.append(",");
                            } while (shelfItemCursor.moveToNext());
                        }
                        shelfItemCursor.close();
                    }
                    // A batch is cut after cursor positions 300, 600 and so on. Example: 650
                    // shelves make batches of shelves 0-300, 301-600 and 601-649, the last added
                    // after the loop.
                    if (shelfCursor.getPosition() > 0 && shelfCursor.getPosition() % 300 == 0) {
                        String ids = idsBuilder.toString();
                        // Strips the trailing comma from "12,15,19," to get "12,15,19".
                        shelfItemIdBatches.add(ids.substring(0, ids.length() - 1));
                        idsBuilder = new StringBuilder();
                    }
                } while (shelfCursor.moveToNext());
                String remainingIds = idsBuilder.toString();
                if (!TextUtils.isEmpty(remainingIds)) {
                    shelfItemIdBatches.add(remainingIds.substring(0, remainingIds.length() - 1));
                }
                shelfCursor.close();
                Log.d(TAG, "Shelf phase 1 query spent:" + (System.currentTimeMillis() - startTime));
                long phase2StartTime = System.currentTimeMillis();
                List<String> columnList = buildRawQueryColumns(contentType.getDefaultProjections(), false);
                ArrayList<String> selectionCriteria = new ArrayList<>();
                for (ExtraFilter filter : extraFilters) {
                    if (filter != null) {
                        String fs = filter.getSelectionCriteria();
                        if (!TextUtils.isEmpty(fs)) {
                            selectionCriteria.add(fs);
                        }
                        Collections.addAll(columnList, filter.getExtraColumns());
                    }
                }
                String columns = FormatUtils.toCommaSeparatedString(columnList);
                String whereClause = Clause.AND.build(selectionCriteria);
                Cursor[] cursors = new Cursor[shelfItemIdBatches.size()];
                for (int i = 0; i < shelfItemIdBatches.size(); i++) {
                    // Each batch restricts shelf_item to its ids and excludes items with
                    // sync_status 3 or 6. The ORDER BY applies within each batch, and the batches
                    // are merged in batch order.
                    String shelfQuery = String.format("SELECT %s FROM (SELECT s.%s, s.%s, s.%s as %s, si.%s, si.%s, l.*  FROM %s AS s LEFT JOIN ( SELECT * FROM %s WHERE %s IN ("
                            + shelfItemIdBatches.get(i)
                            + ") AND %s NOT IN (%s, %s)) AS si ON si.%s = s.%s  LEFT JOIN %s AS l ON si.%s = l.%s WHERE s.sync_status NOT IN (3, 6)) WHERE %s = "
                            + profileInfo.id + " AND %s IS NOT 1", columns, "shelf_name", "profileId", "_id", "shelf_id",
                            "library_item_id", "shelf_item_date_modified", "shelf", "shelf_item", "_id", "sync_status",
                            Integer.valueOf(3), Integer.valueOf(6), "shelf_id", "_id", "library_items",
                            "library_item_id", "ean", "profileId", "isHidden");
                    StringBuilder queryBuilder = new StringBuilder(shelfQuery);
                    if (whereClause != null) {
                        queryBuilder.append(" AND ");
                        queryBuilder.append(whereClause);
                    }
                    if (getShelfCriteriaForSideloaded() != null) {
                        queryBuilder.append(" AND ");
                        queryBuilder.append(getShelfCriteriaForSideloaded());
                    }
                    StringBuilder orderedQuery = queryBuilder.append(" ORDER BY ").append(getShelfSortOrder(sortType));
                    cursors[i] = cr.query(rawQueryUri.buildUpon().appendPath(orderedQuery.toString()).build(), null,
                            null, null, null);
                }
                Log.d(TAG, "Shelf phase 2 query spent:" + (System.currentTimeMillis() - phase2StartTime));
                // No batches means no entitled shelf items were found, and the result is null.
                if (cursors.length == 0) {
                    return null;
                }
                Cursor resultCursor;
                if (cursors.length > 1) {
                    resultCursor = new MergeCursor(cursors);
                } else {
                    resultCursor = cursors[0];
                }
                return new LibraryItemCursor(resultCursor, resultCursor.getColumnNames());
            }
            shelfCursor.close();
        }
        return null;
    }

    /**
     * Example: SHELF_NAME gives "shelf_name ASC, shelf_item_date_modified DESC"; any other sort
     * type gives only the date key.
     */
    public String getShelfSortOrder(DaoSortType sortType) {
        //Make the passed preference sort order
        StringBuilder sb = new StringBuilder();
        switch (sortType) {
            case SHELF_NAME:
                sb.append("shelf_name" + " ASC, ");
                break;

            case SHELF_NAME_Z_A:
                sb.append("shelf_name" + " DESC, ");
                break;

            default:
                break;
        }

        // default.
        sb.append("shelf_item_date_modified" + " DESC");

        return sb.toString();
    }

    /**
     * Prepends one placeholder row to a non-empty shelf cursor. An empty cursor is returned
     * rewrapped with no placeholder.
     */
    public LibraryItemCursor mergeDummyCursorWithShelfCursor(Cursor cursor, long profileId) {
        // The cursor moves to its first row so getType below reports the types of that row's
        // values.
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            Log.d(TAG, "Cursor count is zero");
            return new LibraryItemCursor(cursor, cursor.getColumnNames());
        }
        String coverImage = AndroidUtils.getAndroidDrawableScheme() + "bn_content_default_create_shelf";
        String[] columnNames = cursor.getColumnNames();
        MatrixCursor dummyCursor = new MatrixCursor(columnNames);
        // A placeholder "create shelf" row shown ahead of the real shelves
        List<Object> row = new ArrayList<>();
        for (int i = 0; i < columnNames.length; i++) {
            String columnName = columnNames[i];
            // Fixed values for the columns a shelf tile reads: the fixed _id, category, name, the
            // current time as modified date, the profile, and the drawable uri for every cover
            // column.
            if (columnName.equals("_id")) {
                row.add(Integer.valueOf(65535));
            } else if (columnName.equals("category")) {
                row.add(Integer.valueOf(6));
            } else if (columnName.equals("shelf_name")) {
                row.add("New Shelf");
            } else if (columnName.equals("shelf_item_date_modified")) {
                row.add(Long.valueOf(System.currentTimeMillis()));
            } else if (columnName.equals("profileId")) {
                row.add(Long.valueOf(profileId));
            } else if (columnName.equals("cover_image")) {
                row.add(coverImage);
            } else if (columnName.equals("local_cover_image")) {
                row.add(coverImage);
            } else if (columnName.equals("thumb_image")) {
                row.add(coverImage);
            } else {
                // Other columns copy the type of the first real row: 0 for numbers, null for text,
                // blobs and nulls.
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                    case Cursor.FIELD_TYPE_FLOAT:
                        row.add(Integer.valueOf(0));
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                    case Cursor.FIELD_TYPE_STRING:
                    case Cursor.FIELD_TYPE_BLOB:
                        row.add(null);
                        break;
                    default:
                        break;
                }
            }
        }
        dummyCursor.addRow(row.toArray(new Object[row.size()]));
        // The placeholder comes first, followed by the real shelves.
        Cursor mergedCursor = new MergeCursor(new Cursor[]{dummyCursor, cursor});
        return new LibraryItemCursor(mergedCursor, mergedCursor.getColumnNames());
    }

    public LibraryItemCursor queryStackItemSet(DaoMediaType contentType, String stackSelector, DaoSortType sortType,
            DaoExtraFilter... extraFilters) {
        // The public overloads use the sort type also as the stack type, so only an AUTHOR sort
        // selects an author stack.
        return queryStackItemSet(contentType, sortType, stackSelector, sortType, 0, null, null, extraFilters);
    }

    public LibraryItemCursor queryStackItemSet(DaoMediaType contentType, String stackSelector, DaoSortType sortType,
            int limit, DaoExtraFilter... extraFilters) {
        return queryStackItemSet(contentType, sortType, stackSelector, sortType, limit, null, null, extraFilters);
    }

    private LibraryItemCursor queryStackItemSet(DaoMediaType contentType, DaoSortType stackType, String stackSelector,
            DaoSortType sortType, String authorFirstName, String authorLastName, ExtraFilter... extraFilters) {
        return queryStackItemSet(contentType, stackType, stackSelector, sortType, 0, authorFirstName, authorLastName,
                extraFilters);
    }

    /**
     * Lists the items of one stack: the product and sideload union filtered by the media criteria,
     * the stack selector clause and the filters, sorted by the stack order.
     */
    private LibraryItemCursor queryStackItemSet(DaoMediaType contentType, DaoSortType stackType, String stackSelector,
            DaoSortType sortType, int limit, String authorFirstName, String authorLastName,
            ExtraFilter... extraFilters) {
        if (mRegisterListener && this.mCurrentProfile == null) {
            this.mCurrentProfile = createProfileInfo();
        }
        ProfileInfo profileInfo = this.mCurrentProfile;
        String table = getTableQueryStackItemSet(profileInfo);
        String[] projections = contentType.getDefaultProjections();
        // Entitlement columns are appended only when a profile joins the entitlements.
        if (profileInfo != null) {
            projections = CollectionUtils.arrayConcat(projections, ENTITLEMENTS_COLUMNS);
        }
        // An empty selector is turned into null so that it meets the null check below.
        if ("".equals(stackSelector)) {
            stackSelector = null;
        }
        String escapedSelector = DatabaseUtils.sqlEscapeString(stackSelector);
        String selectQuery;
        switch (stackType) {
            case AUTHOR: {
                String authorQuery = getAuthorQuery(authorFirstName, authorLastName);
                // getAuthorQuery always returns a clause, so an AUTHOR stack type always takes
                // this branch and the fall-through below is reached only for other stack types.
                if (authorQuery != null) {
                    selectQuery = getSelectQuery(escapedSelector, authorQuery, extraFilters);
                    break;
                }
            }
            // fall through
            default:
                // Example: selector "123" gives "(subscription_ean='123' OR seasonEAN='123' OR
                // seriesId='123' OR publisher='123')", so one selector serves subscription,
                // season, series and publisher stacks.
                selectQuery = "(subscription_ean=" + escapedSelector + " OR seasonEAN=" + escapedSelector
                        + " OR seriesId=" + escapedSelector + " OR publisher=" + escapedSelector + ")";
                break;
        }
        if (stackSelector == null) {
            throw new NullPointerException("Stack selector is null");
        }
        ArrayList<String> selectionCriteria = new ArrayList<>();
        // Media criteria first, then the stack clause, then each filter's criterion; Clause drops
        // the null ones.
        selectionCriteria.addAll(contentType.getSelectionCriteriaList(profileInfo));
        selectionCriteria.add(selectQuery);
        for (ExtraFilter filter : extraFilters) {
            if (filter != null) {
                selectionCriteria.add(filter.getSelectionCriteria());
            }
        }
        String whereClause = Clause.AND.build(selectionCriteria);
        String sortOrder = getSortOrderString(sortType.getStackOrder(contentType, profileInfo));
        return queryRaw(table, FormatUtils.toCommaSeparatedString(projections), whereClause, sortOrder, limit);
    }

    /**
     * Always reads the product and sideload video tables. Example with profile 42: "(SELECT * FROM
     * library_items_products_with_videos AS l JOIN entitlements AS e ON e.profileId=42 AND
     * isEntitled=1 AND l.ean=e.ean UNION SELECT * FROM library_items_docs_with_videos AS l LEFT
     * JOIN ... GROUP BY l.ean)".
     */
    private String getTableQueryStackItemSet(ProfileInfo profileInfo) {
        boolean hasProfile = (profileInfo != null);

        DaoQueryTable[] queryTables = {DaoQueryTable.PRODUCT_WITH_VIDEO, DaoQueryTable.SIDELOAD_WITH_VIDEO};

        StringBuilder builder = new StringBuilder();
        builder.append("(");

        for (int i = 0, n = queryTables.length; i < n; i++) {
            if (i > 0) {
                builder.append(" UNION ");
            }

            String productTable = queryTables[i].getTable();
            boolean isSideload = queryTables[i].isSideload();

            builder.append("SELECT * FROM ");
            builder.append(productTable);
            builder.append(" AS ");
            builder.append("l");

            if (hasProfile) {
                // Sideloads are left-joined so a sideloaded file shows even without an entitlement
                // row; products need one.
                if (isSideload) {
                    builder.append(" LEFT JOIN ");
                } else {
                    builder.append(" JOIN ");
                }
                builder.append( buildEntitlementsTableReference(false, isSideload) )
                        .append( " AS " )
                        .append( "e" )
                        .append( " ON " )
                        .append( buildProfileSelectionCriteria("e", profileInfo.id) )
                        .append( " AND " )
                        .append( "isEntitled=1" )
                        .append( " AND " );

                if ( isSideload ) {
                    builder.append("_data=sideload_path");
                } else {
                    builder.append( "l.ean=e.ean" );
                }

                //In case of sideloaded table, there could be more than one ean associated with same sideload item, so we do group by ean to get one entry per sideload item
                if(isSideload){
                    builder.append(" GROUP BY "+"l"+"."+"ean");
                }
            }
        }

        builder.append(")");
        return builder.toString();
    }

    /**
     * Without author stacking, a series match must also share the author, so the series stack is
     * split by author. With it, publisher matches count, and book types 1, 1500, 1800 and 4096 by
     * the same author are included.
     */
    private String getSelectQuery(String escapedSelector, String authorQuery, ExtraFilter... extraFilters) {
        boolean authorStackEnabled = Arrays.asList(extraFilters).contains(DaoExtraFilter.ARCHIVED_ONLY)
                ? SystemUtils.isArchiveAuthorStackEnabled(mAppContext) : SystemUtils.isAuthorStackEnabled(mAppContext);
        if (!authorStackEnabled) {
            return "(subscription_ean=" + escapedSelector + " OR seasonEAN=" + escapedSelector + " OR (seriesId="
                    + escapedSelector + " AND " + authorQuery + "))";
        }
        return "(subscription_ean=" + escapedSelector + " OR seasonEAN=" + escapedSelector + " OR seriesId="
                + escapedSelector + " OR publisher=" + escapedSelector
                + " OR ((product_type=1 OR product_type = 1500 OR product_type = 1800 OR product_type = 4096) AND "
                + authorQuery + "))";
    }

    /**
     * A missing name part is matched with IS NULL. Example: ("Frank", null) gives
     * "mainAuthorFirstName='Frank' AND mainAuthorLastName IS NULL".
     */
    private String getAuthorQuery(String firstName, String lastName) {
        if (firstName != null && lastName != null) {
            return "mainAuthorFirstName=" + DatabaseUtils.sqlEscapeString(firstName) + " AND mainAuthorLastName="
                    + DatabaseUtils.sqlEscapeString(lastName);
        }
        if (firstName != null) {
            return "mainAuthorFirstName=" + DatabaseUtils.sqlEscapeString(firstName)
                    + " AND mainAuthorLastName IS NULL ";
        }
        if (lastName != null) {
            return "mainAuthorFirstName IS NULL  AND mainAuthorLastName=" + DatabaseUtils.sqlEscapeString(lastName);
        }
        return "mainAuthorFirstName IS NULL  AND mainAuthorLastName IS NULL";
    }

    /**
     * Lists an author stack and, when stacking and author stacking are both on for the archive or
     * library, regroups its items into series stacks. The stacked cursor is kept only when it
     * yields more than one row.
     */
    public LibraryItemCursor querySubStackItemSet(DaoMediaType contentType, DaoSortType stackType,
            String stackSelector, DaoSortType sortType, String authorFirstName, String authorLastName,
            ExtraFilter... extraFilters) {
        extraFilters = unwrapProductFilters(extraFilters);
        LibraryItemCursor cursor = queryStackItemSet(contentType, stackType, stackSelector, sortType, authorFirstName,
                authorLastName, extraFilters);
        boolean archivedOnly = Arrays.asList(extraFilters).contains(DaoExtraFilter.ARCHIVED_ONLY);
        boolean stackEnabled = archivedOnly ? SystemUtils.isArchiveStackEnabled(mAppContext)
                : SystemUtils.isLibraryStackEnabled(mAppContext);
        boolean authorStacking = (archivedOnly ? SystemUtils.isArchiveAuthorStackEnabled(mAppContext)
                : SystemUtils.isAuthorStackEnabled(mAppContext)) && stackType == DaoSortType.AUTHOR;
        if (stackEnabled && authorStacking) {
            Cursor stackCursor = StackCursor.create(cursor, contentType.getStackType(),
                    contentType.getStackNullHandling(), sortType, false, contentType.getStackSelectors());
            if (stackCursor.getCount() > 1) {
                return new LibraryItemCursor(stackCursor, stackCursor.getColumnNames());
            }
        }
        return cursor;
    }

    public LibraryItemCursor querySubStackItemSet(DaoMediaType contentType, String stackSelector,
            DaoSortType sortType, String authorFirstName, String authorLastName, DaoExtraFilter... extraFilters) {
        // Unlike the overload above, this one does not unwrap ProductFilter and never regroups.
        return queryStackItemSet(contentType, sortType, stackSelector, sortType, authorFirstName, authorLastName,
                extraFilters);
    }

    public LibraryItemCursor search(DaoMediaType contentType, DaoSortType sortType, DaoQueryType queryType,
            String searchText, DaoExtraFilter... extraFilters) {
        return search(contentType, sortType, queryType, searchText, 0, extraFilters);
    }

    public LibraryItemCursor search(DaoMediaType contentType, DaoSortType sortType, DaoQueryType queryType,
            String searchText, int limit, DaoExtraFilter... extraFilters) {
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        // The search filter comes first, so its suggestion columns follow the media projection;
        // without SUGGESTION_PROJECTION getRawQueryString puts the default columns first.
        return queryRaw(contentType, sortType, queryType, limit, mCurrentProfile,
                concatExtraFilter(buildSearchExtra(searchText, getUpdatedSearchColumns(mAppContext)), extraFilters));
    }

    public static CustomExtraFilter buildSearchExtra(String searchText) {
        // Null text is treated as empty.
        String text = searchText == null ? "" : searchText;
        return new CustomExtraFilter(buildSearchCriteria(text,
                "IFNULL(title,'')||' '|| IFNULL(authors,'')||' '|| IFNULL(subscriptionTitle,'')||' '|| IFNULL(seasonTitle,'')"),
                SEARCH_COLUMNS);
    }

    public static CustomExtraFilter buildSearchExtra(String searchText, String[] extraColumns) {
        String text = searchText == null ? "" : searchText;
        return new CustomExtraFilter(buildSearchCriteria(text,
                "IFNULL(title,'')||' '|| IFNULL(authors,'')||' '|| IFNULL(subscriptionTitle,'')||' '|| IFNULL(seasonTitle,'')"),
                extraColumns);
    }

    /**
     * Builds the suggestion columns with a localized second line: publisher for type 5, "<season>
     * N <episode> M" for a type 6 episode, "<season> N" for a type 6 season, and authors
     * otherwise. Example: seasonSeqNo 2 and episodeSeqNO 5 read "Season 2 Episode 5" in English.
     */
    public String[] getUpdatedSearchColumns(Context context) {
        // Second suggestion line: publisher, TV season/episode label or authors depending on the product
        String subtitle = "( CASE WHEN publisher IS NOT NULL AND product_type = 5 THEN publisher WHEN seasonSeqNo IS NOT NULL AND episodeSeqNO IS NOT NULL AND product_type = 6 AND isSeason =  0  THEN \""
                + context.getString(R.string.tv_season) + " \" || seasonSeqNo || \" "
                + context.getString(R.string.tv_episode)
                + "\" || episodeSeqNO WHEN seasonSeqNo IS NOT NULL AND product_type = 6 AND isSeason =  1  THEN \""
                + context.getString(R.string.tv_season) + " \" || seasonSeqNo ELSE authors END )";
        return new String[]{"_id AS suggest_intent_data", "local_thumb_image AS suggest_icon_1",
                "title AS suggest_text_1", subtitle + " AS suggest_text_2", "_id AS suggest_shortcut_id", "mime_type",
                "_data AS suggest_intent_extra_data",
                "IFNULL(title,'')||' '|| IFNULL(authors,'')||' '|| IFNULL(subscriptionTitle,'')||' '|| IFNULL(seasonTitle,'') AS match"};
    }

    private static ExtraFilter[] concatExtraFilter(ExtraFilter filter, ExtraFilter... extraFilters) {
        // The given filter goes before the others in the array.
        return CollectionUtils.arrayConcat(new ExtraFilter[]{filter}, extraFilters);
    }

    public LibraryItemCursor queryLibraryItem(String ean) {
        return queryLibraryItem(ean, null);
    }

    public LibraryItemCursor queryLibraryItem(String id, ExtraFilter filter) {
        final String itemId;
        final DaoMediaType type;
        if (id.startsWith("content")) {
            final Uri uri = Uri.parse(id);
            final String root = uri.getPathSegments().get(0);
            itemId = uri.getLastPathSegment();
            if (root.equals("products")) {
                type = DaoMediaType.PRODUCTS;
            } else if (root.equals("docs")) {
                type = DaoMediaType.DOCS;
            } else if (root.equals("files")) {
                type = DaoMediaType.FILES;
            } else {
                // A content uri whose first segment is not products, docs or files throws
                // RuntimeException.
                throw new RuntimeException("Unsupported uri: " + id);
            }
        } else {
            // numeric ids are treated as products
            type = id.matches("^[0-9]+$") ? DaoMediaType.PRODUCTS : DaoMediaType.DOCS;
            itemId = id;
        }

        return queryLibraryItems(type, null, filter,
                buildOrExtra(buildSelectionExtra("row_id", itemId), buildSelectionExtra("ean", itemId)),
                DaoExtraFilter.OUTER_PROFILE);
    }

    public LibraryItemCursor queryLibraryItemByEan(String ean, ExtraFilter filter) {
        final DaoMediaType type;
        if (ean.startsWith("content")) {
            final String root = Uri.parse(ean).getPathSegments().get(0);
            if (root.equals("products")) {
                type = DaoMediaType.PRODUCTS;
            } else if (root.equals("docs")) {
                type = DaoMediaType.DOCS;
            } else if (root.equals("files")) {
                type = DaoMediaType.FILES;
            } else {
                throw new RuntimeException("Unsupported uri: " + ean);
            }
        } else if (ean.matches("^[0-9]+$")) {
            type = DaoMediaType.PRODUCTS;
        } else {
            type = DaoMediaType.DOCS;
        }

        // Products are matched on productEAN and everything else on ean. The whole input string is
        // the value, even when it is a uri.
        final String column = type == DaoMediaType.PRODUCTS ? "productEAN" : "ean";
        return queryLibraryItems(type, null, filter, buildSelectionExtra(column, ean),
                DaoExtraFilter.OUTER_PROFILE);
    }

    public LibraryItemCursor queryLibraryItemByFilePath(String filePath) {
        // EVERYTHING spans product and sideload tables, so a path finds either kind of item.
        return queryLibraryItems(DaoMediaType.EVERYTHING, null, buildSelectionExtra("_data", filePath),
                DaoExtraFilter.OUTER_PROFILE);
    }

    public static CustomExtraFilter buildSelectionExtra(String column, String... values) {
        // Example: ("ean", "1", "2") gives "l.ean IN ('1','2')", with the values joined by
        // FormatUtils.toSqlEscapeCommaSeparatedString.
        final String selection = "l." + column + " IN ("
                + FormatUtils.toSqlEscapeCommaSeparatedString(Arrays.asList(values)) + ")";
        return new CustomExtraFilter(selection);
    }

    /**
     * ORs the criteria of the given filters into one parenthesized criterion and concatenates
     * their extra columns.
     */
    public static CustomExtraFilter buildOrExtra(CustomExtraFilter... filters) {
        ArrayList<String> criteria = new ArrayList<String>(filters.length);
        String[] extraColumns = null;
        for (ExtraFilter filter : filters) {
            criteria.add(filter.getSelectionCriteria());
            extraColumns = CollectionUtils.arrayConcat(extraColumns, filter.getExtraColumns());
        }
        return new CustomExtraFilter(Clause.OR.build(criteria), extraColumns);
    }

    public LibraryItemCursor queryLibraryItems(DaoMediaType type, DaoSortType sortType, ExtraFilter... filters) {
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        final ProfileInfo profile = mCurrentProfile;
        // Never stacked and never limited, so large results are fetched in chunks.
        return queryRaw(type, sortType, DaoQueryType.WITHOUT_STACKS, 0, profile, filters);
    }

    private static Uri getProductsUri(ProfileInfo profile) {
        // With a profile the entitlements view is queried, which is the one uri where queryRaw
        // adds isEntitled=1.
        if (profile != null) {
            return CONTENT_URI_ENTITLEMENT_PRODUCTS_VIDEO;
        }
        return CONTENT_URI_PRODUCTS_VIDEO;
    }

    private static String[] getProductsProjection(ProfileInfo profile) {
        if (profile == null) {
            return PROJECTION_DEFAULT;
        }
        return PROJECTION_DEFAULT_WITH_ENTITLEMENTS;
    }

    private static boolean hasIsEntitledColumn(Uri uri) {
        return uri.equals(CONTENT_URI_ENTITLEMENT_PRODUCTS_VIDEO);
    }

    private static String[] getSortOrderForShelfHeaders(DaoSortType sortType) {
        // TITLE and SHELF_NAME sort by name, MOST_RECENT by modified date then name; any other
        // sort type throws IllegalArgumentException.
        switch (sortType) {
            case TITLE:
            case SHELF_NAME:
                return SORT_ORDER_SHELF_HEADERS_BY_SHELF_NAME;
            case MOST_RECENT:
                return SORT_ORDER_SHELF_HEADERS_BY_MOST_RECENT;
            default:
                throw new IllegalArgumentException("Unsupported shelves sort type: " + sortType);
        }
    }

    /**
     * The new shelf goes one past the highest position found among all shelves, with 1 as the
     * floor. Example: positions 1, 4, 2 give 5; no shelves give 2. A profile must be available,
     * since its id is stored with the row.
     */
    public String insertShelf(String name, boolean doSync) {
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        final ProfileInfo profile = mCurrentProfile;

        final Uri uri = CONTENT_URI_SHELF;

        final Cursor cursor = mAppContext.getContentResolver().query(CONTENT_URI_SHELF_ALL,
                new String[] { "shelf_position" }, null, null, null);

        int orderPosition = 1;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int cur = cursor.getInt(0);
                if (cur > orderPosition) {
                    orderPosition = cur;
                }
            }
            cursor.close();
        }
        orderPosition++;
        final ContentValues values = new ContentValues();
        values.put("shelf_name", name);
        values.put("shelf_position", orderPosition);
        values.put("profileId", profile.id);

        final Uri result = mAppContext.getContentResolver().insert(uri, values);

        Log.d(TAG, "Inserted shelf Uri " + result);

        if (doSync) {
            syncShelves();
        }

        // The new row id comes from the inserted uri; null when the insert returned no uri.
        return result != null ? String.valueOf(ContentUris.parseId(result)) : null;
    }

    /**
     * Deletes the shelf row and all its item rows, then always syncs. The result reflects only
     * whether the shelf row existed.
     */
    public boolean deleteShelf(String shelfId) {
        final Uri uri = CONTENT_URI_SHELF;

        final int shelfCount = mAppContext.getContentResolver().delete(uri, "_id=?",
                new String[] { shelfId });

        final Uri shelfItemuri = CONTENT_URI_SHELF_ITEM;
        final int shelfItemCount = mAppContext.getContentResolver().delete(shelfItemuri,
                "shelf_id=?", new String[] { shelfId });
        Log.d(TAG, "deleteShelf id: " + shelfId + ", size: " + shelfCount + ", items: "
                + shelfItemCount);

        syncShelves();

        return shelfCount > 0;
    }

    public boolean renameShelf(String shelfId, String newName) {
        final Uri uri = CONTENT_URI_SHELF;

        final ContentValues values = new ContentValues();
        values.put("shelf_name", newName);

        final int shelfCount = mAppContext.getContentResolver().update(uri, values,
                "_id=?", new String[] { shelfId });

        // Syncs even when no row was renamed.
        syncShelves();

        return shelfCount > 0;
    }

    /**
     * Position changes are written without a sync.
     */
    public boolean updateShelfPosition(String shelfId, int position) {
        final ContentValues values = new ContentValues();
        values.put("shelf_position", position);
        return mAppContext.getContentResolver().update(CONTENT_URI_SHELF, values,
                "_id=?", new String[] { shelfId }) > 0;
    }

    /**
     * Writes an item's position within a shelf; the item is named by its library item id, its ean.
     */
    public boolean updateShelfItemPosition(String shelfId, String libraryItemId, int position) {
        final ContentValues values = new ContentValues();
        values.put("shelf_item_position", position);
        return mAppContext.getContentResolver().update(CONTENT_URI_SHELF_ITEM, values,
                "shelf_id=? AND library_item_id=?", new String[] { shelfId, libraryItemId }) > 0;
    }

    /**
     * Issues an update with no values on synced shelves (sync_status 0) that hold an item of
     * another sync status. The count says whether any such shelf exists; syncShelves calls this
     * before each sync broadcast.
     */
    public static boolean touchShelf(Context context) {
        final ContentValues values = new ContentValues();
        final Uri uri = CONTENT_URI_SHELF;
        // synced shelves that hold items which are not synced
        final String where = "sync_status=0 AND _id IN (SELECT shelf_id FROM shelf_item"
                + " WHERE sync_status NOT IN (0) GROUP BY shelf_id)";
        final int result = context.getContentResolver().update(uri, values, where, null);
        Log.d(TAG, "touchShelf " + result);
        return result > 0;
    }

    public static boolean deleteSideloadShelfItem(Context context) {
        final Uri uri = CONTENT_URI_SHELF_ITEM;
        // Deletes items whose id is longer than 13 characters and is no longer an ean in
        // library_items_docs; 13-character ids are left to removeUnassignedShelfItem. Empty
        // shelves are removed and a sync sent only when something was deleted.
        final String where = "LENGTH(library_item_id)>13 AND library_item_id NOT IN"
                + " (SELECT ean FROM library_items_docs)";
        // delete sideloaded ShelfItem
        int result = context.getContentResolver().delete(uri, where, null);
        if (result > 0) {
            removeEmptyShelf(context);
            syncShelves(context);
        }
        Log.d(TAG, "deleteSideloadShelfItem " + result);
        return result > 0;
    }

    /**
     * The order matters: removing unentitled items before removeEmptyShelf lets it catch shelves
     * they emptied, and removeNotLinkedShelfItem runs last to clear items of shelves deleted by
     * the earlier steps. One sync covers all four.
     */
    public static void manageShelfInfo(Context context) {
        boolean needSynced = removeNotLinkedShelf(context);
        needSynced |= removeUnassignedShelfItem(context);
        needSynced |= removeEmptyShelf(context);
        needSynced |= removeNotLinkedShelfItem(context);

        if (needSynced) {
            syncShelves(context);
        }
    }

    /**
     * Deletes shelves whose profileId is not in the provider's profile list.
     */
    private static boolean removeNotLinkedShelf(Context context) {
        ArrayList<String> profileIds = new ArrayList<String>();
        final Cursor cursor = context.getContentResolver().query(
                Profiles.CONTENT_URI_CLIENT, new String[] { "profileId" }, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int idxProfileId = cursor.getColumnIndex("profileId");
                do {
                    profileIds.add(cursor.getString(idxProfileId));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        final String profileIdsString = FormatUtils.toSqlEscapeCommaSeparatedString(profileIds);

        final Uri uri = CONTENT_URI_SHELF;
        final String where = "profileId NOT IN (" + profileIdsString + ")";
        final int result = context.getContentResolver().delete(uri, where, null);
        Log.d(TAG, "removeNotLinkedShelf " + result);
        return result > 0;
    }

    private static boolean removeEmptyShelf(Context context) {
        final Uri uri = CONTENT_URI_SHELF;
        // A shelf counts as empty when none of its items has a sync status other than 3 or 6.
        final String where = "_id NOT IN (SELECT shelf_id FROM shelf_item WHERE sync_status NOT IN (3,6))";
        final int result = context.getContentResolver().delete(uri, where, null);
        Log.d(TAG, "removeEmptyShelf " + result);
        return result > 0;
    }

    private static boolean removeNotLinkedShelfItem(Context context) {
        final Uri uri = CONTENT_URI_SHELF_ITEM;
        // Removes items whose shelf is gone or has sync status 3 or 6.
        final String where = "shelf_id NOT IN (SELECT _id FROM shelf WHERE sync_status NOT IN (3,6))";
        final int result = context.getContentResolver().delete(uri, where, null);
        Log.d(TAG, "removeNotLinkedShelfItem " + result);
        return result > 0;
    }

    private static boolean removeUnassignedShelfItem(Context context) {
        final Uri uri = CONTENT_URI_SHELF_ITEM;

        // For items with 13-character ids, the LEFT JOIN to the entitlements of the shelf's own
        // profile leaves isEntitled NULL or 0 when the profile is not entitled; IS NOT 1 catches
        // both.
        final String where = "_id IN (SELECT si._id FROM shelf AS s LEFT JOIN shelf_item AS si ON si.shelf_id=s._id "
                + "LEFT JOIN entitlements AS e ON si.library_item_id=e.ean AND e.profileId=s.profileId "
                + "WHERE LENGTH(si.library_item_id)=13 AND e.isEntitled IS NOT 1)";
        final int result = context.getContentResolver().delete(uri, where, null);
        Log.d(TAG, "removeUnassignedShelfItem " + result);
        return result > 0;
    }

    /**
     * Returns null when no shelf has that id and "" when the row exists with a NULL name.
     */
    public String getShelfName(String shelfId) {
        final Uri uri = CONTENT_URI_SHELF;
        final String[] projection = { "shelf_name" };

        final String selection = "_id=?";
        final String[] selectionArgs = { shelfId };

        final Cursor cursor = mAppContext.getContentResolver().query(uri, projection, selection,
                selectionArgs, null);

        String shelfName = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                shelfName = cursor.getString(0);
                if (shelfName == null) {
                    shelfName = "";
                }
            }
            cursor.close();
        }

        return shelfName;
    }

    /**
     * Searches shelves of every profile and returns the first match, so duplicate names give
     * whichever row the provider returns first.
     */
    public String getShelfId(String shelfName) {
        final Uri uri = CONTENT_URI_SHELF;
        final String[] projection = { "_id" };

        final String selection = "shelf_name=?";
        final String[] selectionArgs = { shelfName };

        final Cursor cursor = mAppContext.getContentResolver().query(uri, projection, selection,
                selectionArgs, null);

        String shelfId = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                shelfId = cursor.getString(0);
                if (shelfId == null) {
                    shelfId = "";
                }
            }
            cursor.close();
        }

        return shelfId;
    }

    public LibraryItemCursor queryShelfHeaders(DaoSortType sortType) {
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        final ProfileInfo profile = mCurrentProfile;

        // Fetch shelves in the order specified
        final Uri uri = CONTENT_URI_SHELF;
        final String[] projection = PROJECTION_SHELF_HEADERS;
        // Shelves with sync_status 3 or 6 are left out; with a profile, the uri-based queryRaw
        // also restricts profileId.
        final String selection = "sync_status NOT IN (3,6)";
        final String sortOrder = getSortOrderString(getSortOrderForShelfHeaders(sortType));

        final LibraryItemCursor cursor = queryRaw(uri, projection, selection, sortOrder, profile);

        return cursor;
    }

    // returns a list of shelves with just ones this item is on. does NOT return those this isn't on.
    public LibraryItemCursor queryShelfHeaders(DaoSortType sortType, String ean) {
        // A null ean lists all shelves instead.
        if (ean == null) {
            return queryShelfHeaders(sortType);
        }

        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        final ProfileInfo profile = mCurrentProfile;

        // Fetch shelves in the order specified
        final Uri uri = CONTENT_URI_SHELF_DISPLAY;
        final String[] projection = PROJECTION_DISTINCT_SHELF_HEADERS;
        // shelf_display holds one row per shelf item, so this selects the shelves holding the ean
        // and DISTINCT shelf_id collapses duplicates.
        final String selection = "sync_status NOT IN (3,6) AND library_item_id="
                + DatabaseUtils.sqlEscapeString(ean);
        final String sortOrder = getSortOrderString(getSortOrderForShelfHeaders(sortType));

        final LibraryItemCursor cursor = queryRaw(uri, projection, selection, sortOrder, profile);

        return cursor;
    }

    public LibraryItemCursor queryShelvableItems(DaoSortType sortType) {
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        final ProfileInfo profile = mCurrentProfile;
        // All visible library items of the profile without stacks, in the given sort.
        final LibraryItemCursor libraryItemCursor = queryRaw(DaoMediaType.ALL, sortType,
                DaoQueryType.WITHOUT_STACKS, 0, profile);
        return libraryItemCursor;
    }

    /**
     * Queries the library item ids on a shelf.
     */
    public LibraryItemCursor queryShelfItemIds(String shelfId) {
        final Uri uri = CONTENT_URI_SHELF_ITEM;
        final String[] projection = PROJECTION_SHELF_ITEM_IDS;
        final String selection = "shelf_id=?";
        final String[] selectionArgs = { shelfId };
        final String sortOrder = "library_item_id ASC";

        // Plain provider query with selection arguments, ordered by item id.
        return queryContentProvider(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Queries the library item ids deleted from a shelf.
     */
    public LibraryItemCursor queryDeletedShelfItemIds(String shelfId) {
        // Same query against the uri of shelf-item deletions waiting to be synced out.
        final Uri uri = ShelfItem.EXTERNAL_CONTENT_URI_SYNC_OUT_DELETES;
        final String[] projection = PROJECTION_SHELF_ITEM_IDS;
        final String selection = "shelf_id=?";
        final String[] selectionArgs = { shelfId };
        final String sortOrder = "library_item_id ASC";

        return queryContentProvider(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Query for items within a Shelf[Stack]
     */
    public LibraryItemCursor queryShelfStackItems(DaoMediaType type, DaoSortType sortType,
            String shelfId, String stackId) {
        // Lists the items of one stack within a shelf, unstacked.
        Log.d(TAG, "Querying items within shelf stack " + shelfId);

        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        final ProfileInfo profile = mCurrentProfile;

        ExtraFilter stackFilter = new CustomExtraFilter("shelf_id=" + DatabaseUtils.sqlEscapeString(shelfId));

        ExtraFilter shelfItemFilter = new CustomExtraFilter("item_sync_status NOT IN (3,6)");
        if (stackId != null) {
            stackId = stackId.trim();
        }
        // The trimmed id is escaped so it can be compared with subscription_ean, seasonEAN and
        // seriesId in one clause.
        stackId = DatabaseUtils.sqlEscapeString("".equals(stackId) ? null : stackId);

        ExtraFilter stackIdFilter = new CustomExtraFilter(
                "(subscription_ean=" + stackId + " OR seasonEAN=" + stackId + " OR seriesId=" + stackId + ")");

        // NOT_DELETED also makes getRawQueryString remove the locker-active criteria, so items of
        // any locker status other than deleted are listed.
        ExtraFilter whereClause = DaoExtraFilter.NOT_DELETED;

        final ExtraFilter[] filters = { stackFilter, shelfItemFilter, stackIdFilter, whereClause };

        final LibraryItemCursor libraryItemCursor = queryRaw(type, sortType,
                DaoQueryType.WITHOUT_STACKS, 0, profile, filters); // querying a stack never has stacks

        return libraryItemCursor;
    }

    /**
     * Query for items with a Shelf
     *
     * Context will be called on to check if shelf stacks are enabled.
     */
    public LibraryItemCursor queryShelfItems(String shelfId, DaoSortType sortType) {
        Log.d(TAG, "Querying items within shelf " + shelfId);
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        final ProfileInfo profile = mCurrentProfile;

        ExtraFilter stackFilter = new CustomExtraFilter("shelf_id=" + DatabaseUtils.sqlEscapeString(shelfId));
        ExtraFilter shelfItemFilter = new CustomExtraFilter("item_sync_status NOT IN (3,6)");
        ExtraFilter whereClause = DaoExtraFilter.NOT_DELETED;
        final ExtraFilter[] filters = { stackFilter, shelfItemFilter, whereClause };

        final DaoQueryType queryType = SystemUtils.isShelfStackEnabled(mAppContext) ? DaoQueryType.WITH_STACKS
                : DaoQueryType.WITHOUT_STACKS;
        // For SHELF_ITEM_SET queryRaw stacks whenever the query type is WITH_STACKS, so the
        // shelf-stack setting alone decides.
        final LibraryItemCursor libraryItemCursor = queryRaw(DaoMediaType.SHELF_ITEM_SET, sortType,
                queryType, 0, profile, filters);

        return libraryItemCursor;
    }

    /**
     * Insert a shelfItems into a shelf.
     *
     * @return true if the item was inserted
     */
    public boolean insertShelfItem(String shelfId, String libraryItemId, boolean doSync) {
        final Uri uri = CONTENT_URI_SHELF_ITEM;

        final ContentValues values = new ContentValues();
        values.put("shelf_id", shelfId);
        values.put("library_item_id", libraryItemId);

        // Only shelf and item ids are written; any other columns are left to the provider.
        final Uri result = mAppContext.getContentResolver().insert(uri, values);

        if (doSync) {
            syncShelves();
        }

        return result != null;
    }

    /**
     * Insert a list of shelfItems into a shelf.
     *
     * @return true if there are items insert in this shelf, false in case of an error
     */
    public boolean insertShelfItem(String shelfId, Set<String> libraryItemIds, boolean doSync) {
        // An empty set returns false without contacting the provider or syncing.
        if (libraryItemIds.size() == 0) {
            return false;
        }

        final Uri uri = CONTENT_URI_SHELF_ITEM;

        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        for (String libraryItemId : libraryItemIds) {
            final ContentValues value = new ContentValues();
            value.put("shelf_id", shelfId);
            value.put("library_item_id", libraryItemId);
            values.add(value);
        }
        ContentValues[] arrayValues = values.toArray(new ContentValues[values.size()]);
        // bulkInsert returns the number of rows inserted, so true means at least one went in.
        final int result = mAppContext.getContentResolver().bulkInsert(uri, arrayValues);

        if (doSync) {
            syncShelves();
        }

        return result > 0;
    }

    /**
     * Removes the item from every shelf of every profile; empty shelves are removed and a sync
     * sent only when something was deleted.
     */
    public void deleteProductFromShelves(String productEanId) {
        final Uri uri = CONTENT_URI_SHELF_ITEM;

        final String selection = "library_item_id=?";
        final String[] selectionArgs = { productEanId };

        final int size = mAppContext.getContentResolver().delete(uri, selection, selectionArgs);
        if (size > 0) {
            removeEmptyShelf(mAppContext);
            syncShelves();
        }
    }

    public void removeDeletedProductsFromShelves() {
        final Uri uri = CONTENT_URI_SHELF_ITEM;

        // Clears shelf items whose id is no longer an ean in library_items.
        final String whereClause = "library_item_id NOT IN (SELECT ean FROM library_items)";
        final int size = mAppContext.getContentResolver().delete(uri, whereClause, null);
        if (size > 0) {
            removeEmptyShelf(mAppContext);
            syncShelves();
        }
    }

    private void throwIfProfileListening() {
    }

    /**
     * Removes one item from every shelf owned by the given profiles; empty shelves are then
     * removed, and a sync is sent only when asked for and something was deleted.
     */
    public static void deleteShelfItemFromManageEntitle(Context context, Set<Long> currentProfilesIds, String lib_item_ids, boolean sync) {
        int count;

        String selection = "shelf_id IN (SELECT _id FROM shelf WHERE profileId IN(" +
                FormatUtils.toSqlEscapeCommaSeparatedStringFromLong(currentProfilesIds) + ")) AND library_item_id = " + DatabaseUtils.sqlEscapeString(lib_item_ids);

        count = context.getContentResolver().delete(CONTENT_URI_SHELF_ITEM, selection, null);
        Log.d(TAG, "deleteShelfItemFromManageEntitle " + count);
        if (count > 0) {
            removeEmptyShelf(context);
            if (sync) {
                syncShelves(context);
            }
        }
    }

    /**
     * Same for one profile and several item ids.
     */
    public static void deleteShelfItemFromManageEntitle(Context context, long profileId, Set<String> lib_item_ids, boolean sync) {
        int count;
        String selection = "shelf_id IN (SELECT _id FROM shelf WHERE profileId=" + profileId +
                ") AND library_item_id IN (" +
               FormatUtils.toSqlEscapeCommaSeparatedString(lib_item_ids) + ")";

        count = context.getContentResolver().delete(CONTENT_URI_SHELF_ITEM, selection, null);
        Log.d(TAG, "deleteShelfItemFromManageEntitle " + count);
        if (count > 0) {
            removeEmptyShelf(context);
            if (sync) {
                syncShelves(context);
            }
        }
    }

    /**
     * Deletes an item from a shelf.
     * @param sync set true if you want this change to get synced
     * @return whether a shelf item was actually deleted
     */
    public boolean deleteShelfItem(String shelfId, String libraryItemId, boolean sync) {
        Uri uri = CONTENT_URI_SHELF_ITEM;
        String selection = "shelf_id=? AND library_item_id=?";
        int rowsAffected = mAppContext.getContentResolver().delete(uri, selection, new String[]{ shelfId, libraryItemId });
        // Syncs whenever asked, even when nothing was deleted.
        if (sync) { syncShelves(); }
        return rowsAffected > 0;
    }

    public boolean deleteShelfItems(String shelfId, Set<String> libraryItemIds, boolean sync) {
        if (libraryItemIds.size() == 0)
            return false;

        Uri uri = CONTENT_URI_SHELF_ITEM;
        // shelfId is placed into the SQL as given; only the item ids pass through the escaping
        // join.
        String selection = "shelf_id=" + shelfId + " AND library_item_id IN (" + FormatUtils.toSqlEscapeCommaSeparatedString(libraryItemIds) + ")";
        int rowsAffected = mAppContext.getContentResolver().delete(uri, selection, null);
        if (sync) { syncShelves(); }
        return rowsAffected > 0;
    }

    /**
     * Sets the sync status of a shelf item to 1.
     * @param sync set true if you want this change to get synced
     * @return whether a shelf item was actually updated
     */
    public boolean updateDeletedShelfItem(String shelfId, String libraryItemId, boolean sync) {
        Uri uri = CONTENT_URI_SHELF_ITEM;
        // Here the item id is quoted in the SQL, as updateDeletedShelfItems also does.
        String selection = "shelf_id=" + shelfId + " AND library_item_id='" + libraryItemId + "'";

        ContentValues values = new ContentValues();
        // Marks the row with sync_status 1 instead of deleting it.
        values.put("sync_status", Integer.valueOf(1));
        int rowsAffected = mAppContext.getContentResolver().update(uri, values, selection, null);
        if (sync) { syncShelves(); }
        return rowsAffected > 0;
    }

    public boolean updateDeletedShelfItems(String shelfId, Set<String> libraryItemIds, boolean sync) {
        if (libraryItemIds.size() == 0)
            return false;

        int rowsAffected = 0;
        // One update per id, summing the affected rows; true when any row changed.
        for (String libraryItemId : libraryItemIds) {
            Uri uri = CONTENT_URI_SHELF_ITEM;
            String selection = "shelf_id=" + shelfId + " AND library_item_id=" + DatabaseUtils.sqlEscapeString(libraryItemId);

            ContentValues values = new ContentValues();
            values.put("sync_status", Integer.valueOf(1));
            rowsAffected += mAppContext.getContentResolver().update(uri, values, selection, null);
        }

        if (sync) { syncShelves(); }
        return rowsAffected > 0;
    }

    /**
     * Apps whose installed version code is above 0 and differs from the catalog's app version
     * code. It runs through the uri-based path, which maps the products uri to a table name.
     */
    public LibraryItemCursor queryAppUpdates() {
        // get (and cache) the current profile
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        ProfileInfo currentProfile = mCurrentProfile;
        final Uri contentUri = getProductsUri(currentProfile);
        final String[] PROJECTION_PRODUCT2 = getProductsProjection(currentProfile);
        // The title order sorts on stackTitle, which the default projection defines through
        // EXTRA_DEFAULT_COLUMNS.
        final String sortOrder = getSortOrderString(SORT_ORDER_ITEMS_BY_TITLE);

        return queryRaw(
                contentUri,
                PROJECTION_PRODUCT2,
                Clause.AND.build(
                        DaoMediaType.APPS.getMediaTypeCriterion(),
                        "isHidden = 0 ",
                        "productSubTypeCode IS NOT 'B0'",
                        "appVersionCode!=installedVersionCode",
                        "installedVersionCode>0"
                ),
                sortOrder,
                currentProfile
        );
    }

    /**
     * Returns the first column of the provider's change-count row, or -1 when there is no cursor
     * or no row.
     */
    public int queryProviderChangeCount() {
        ContentResolver cr = mAppContext.getContentResolver();

        Cursor cursor = cr.query(PeldaVexStore.Docs.DatabaseChangeCount.getContentUri(), null,
                null, null, null);

        int result = -1;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }

        return result;
    }

    public void createDatabaseIndex() {
        ContentResolver contentResolver = mAppContext.getContentResolver();
        // Asks the provider, through ContentResolver.call with method "genDbIndex", to build its
        // database index.
        contentResolver.call(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, "genDbIndex", null, null);
    }

    //  ACTIONS
    public void syncShelves() {
        syncShelves(mAppContext);
    }

    /**
     * Touches affected shelves first, sets the usage tracker's listCategory flag, and broadcasts
     * the sync action with the LIST category number.
     */
    public static void syncShelves(Context context) {
        touchShelf(context);
        Log.d(TAG, "syncShelves: sending ACTION_BN_DO_SYNC" );
        LocalyticsUtils.getInstance().syncData.listCategory = true;
        Intent intent = new Intent("com.bn.nook.intent.action.do.sync");
        intent.putExtra("com.bn.intent.extra.do.sync.category", SyncGPB.SyncCategoryType.LIST.getNumber());
        AndroidUtils.sendBroadcastForO(context, intent);
    }

    //  ACTIONS

    public boolean isContentPurchased(String productId, String contributor) {
        ContentResolver contentResolver = mAppContext.getContentResolver();
        String[] retCols = {"ean", "title", "authors"};
        String where = "title=? AND authors=? AND isSample=0";
        String whereArgs[] = {productId, contributor};
        boolean purchased = false;
        Cursor cursor = contentResolver.query(CONTENT_URI_LIBRARY_ITEMS, retCols, where, whereArgs, null);
        int count = -1;

        if (cursor != null) {
            count = cursor.getCount();
        }

        if (count > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String pid = cursor.getString(cursor.getColumnIndex("ean"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String contributors = cursor.getString(cursor.getColumnIndex("authors"));
                if (pid != null && title.equals(productId) && contributors.equals(contributor)) {
                    purchased = true;
                    break;
                }
                cursor.moveToNext();
            }
        } else
            Log.d(TAG, "No content found for given title and author");

        if (cursor != null) {
            cursor.close();
        }

        return purchased;
    }

    /**
     * Counts the profile's shelves, excluding sync_status 3 or 6, that hold at least one item row
     * of any sync status.
     */
    public static int getNumberOfShelves(ContentResolver contentResolver, long profileId) {
        String shelfQuery = "SELECT COUNT(DISTINCT(_id))" +
                " FROM shelf" +
                " WHERE shelf.profileId=" + profileId +
                " AND shelf.sync_status NOT IN (3,6)" +
                " AND shelf._id IN (SELECT DISTINCT(shelf_id) FROM shelf_item)";

        int count = 0;
        Cursor cursor = contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(shelfQuery).build(), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Distinct eans the profile is entitled to that appear in the products view and are not
     * samples; IS NOT 1 keeps rows with NULL isSample.
     */
    public static int getNumberOfPurchased(ContentResolver contentResolver, long profileId) {

        String purchasedQuery = "SELECT COUNT(DISTINCT(ean))" +
                " FROM entitlements" +
                " WHERE entitlements.profileId=" + profileId +
                " AND entitlements.isEntitled=1" +
                " AND ean IN (SELECT DISTINCT(ean) " +
                "FROM library_items_products_with_videos" +
                " WHERE isSample IS NOT 1" +
                        ")";

        int count = 0;

        Cursor cursor = contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(purchasedQuery).build(), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Returns {|visible - entitled|, |visible - all entitlement eans|}, with entitlements counted
     * across all profiles. Example: 120 visible, 100 entitled and 130 in total give {20, 10}.
     */
    public static int[] getItemCountForFeedback(ContentResolver contentResolver) {
        int[] itemCounts = new int[2];
        Uri library_uri = PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI;

        final String QUERY_ENTITLMENT_COUNT_ONLY = "SELECT COUNT(DISTINCT(ean))" +
                " FROM entitlements" +
                " WHERE entitlements.isEntitled=1";

        final String QUERY_EAN_AND_DOWNLOAD_RESTRICTION_COUNT = "SELECT COUNT(DISTINCT(ean))" +
                " FROM library_items_products_with_videos" +
                " WHERE isHidden=0" +
                " AND downloadRestrictionCause IS NOT 7";

        final String QUERY_TOTAL_COUNT_FROM_ENTENTILTMENT_ONLY = "SELECT COUNT(DISTINCT(ean))" +
                " FROM entitlements";

        int entitledCount = getQueryResult(QUERY_ENTITLMENT_COUNT_ONLY, library_uri, contentResolver);
        int visibleCount = getQueryResult(QUERY_EAN_AND_DOWNLOAD_RESTRICTION_COUNT, library_uri, contentResolver);
        int totalCount = getQueryResult(QUERY_TOTAL_COUNT_FROM_ENTENTILTMENT_ONLY, library_uri, contentResolver);

        itemCounts[0] = Math.abs(visibleCount - entitledCount);

        itemCounts[1] = Math.abs(visibleCount - totalCount);

        return itemCounts;
    }

    /**
     * Reads an integer from the first column of the first row, and 0 when there is no cursor or no
     * row.
     */
    public static int getQueryResult(String query, Uri unirUri, ContentResolver contentResolver) {
        int count = 0;
        Cursor cursor = contentResolver.query(unirUri.buildUpon().
                appendPath(query).build(), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Like getNumberOfPurchased, but only for locker status 0 or 1, visible,
     * non-subscription-parent items without restriction cause 7.
     */
    public static int getNumberOfUnarchivedPurchased(ContentResolver contentResolver, long profileId) {

        String purchasedQuery = "SELECT COUNT(DISTINCT(ean))" +
                " FROM entitlements" +
                " WHERE entitlements.profileId=" + profileId +
                " AND entitlements.isEntitled=1" +
                " AND ean IN (SELECT DISTINCT(ean) " +
                "FROM library_items_products_with_videos" +
                " WHERE locker_status IN (0,1)" +
                " AND isHidden=0" +
                " AND isSubscription IS NOT 1" +
                " AND downloadRestrictionCause IS NOT 7" +
                ")";

        int count = 0;
        Cursor cursor = contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(purchasedQuery).build(), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }

    /**
     * Returns 0 without storage permission. Otherwise each hidden download type adds an exclusion.
     * Example: the default preferences (epub true, pdf false) give " WHERE product_type IS NOT
     * 4097"; both shown gives no WHERE.
     */
    public static int getNumberOfSideloadsInAll(ContentResolver contentResolver) {
        int count = 0;
        if (SystemUtils.isMarshmallowAndPermissionDenied(NookApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE))
            return 0;

        boolean pref_lib_enable_show_epub_downloads = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                .getBoolean("pref_lib_enable_show_epub_downloads", true);
        boolean pref_lib_enable_show_pdf_downloads = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                .getBoolean("pref_lib_enable_show_pdf_downloads", false);
        String typeStr = "";

        if(!pref_lib_enable_show_epub_downloads){
            typeStr += "product_type IS NOT 4096";
        }
        if(!pref_lib_enable_show_pdf_downloads){
            if(TextUtils.isEmpty(typeStr)) {
                typeStr += "product_type IS NOT 4097";
            }else{
                typeStr += " AND product_type IS NOT 4097";
            }
        }
        if(!TextUtils.isEmpty(typeStr)){
            typeStr= " WHERE " + typeStr;
        }

        String sideloadQuery = "SELECT COUNT(DISTINCT(ean))" +
                " FROM library_items_docs"+typeStr;


        Cursor cursor = contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(sideloadQuery).build(), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }

    public static int getNumberOfSideloads(ContentResolver contentResolver) {
        int count = 0;
        if (SystemUtils.isMarshmallowAndPermissionDenied(NookApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE))
            return 0;

        // Starts from the three base types and adds 4096 and 4097 per preference. Example: the
        // defaults give "IN (1500,1501,1800,4096)".
        String typeStr = "1500,1501,1800";
        boolean pref_lib_enable_show_epub_downloads = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                .getBoolean("pref_lib_enable_show_epub_downloads", true);
        boolean pref_lib_enable_show_pdf_downloads = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                .getBoolean("pref_lib_enable_show_pdf_downloads", false);

        if(pref_lib_enable_show_epub_downloads){
            typeStr += ",4096";
        }
        if(pref_lib_enable_show_pdf_downloads){
            typeStr += ",4097";
        }

        String sideloadQuery = "SELECT COUNT(DISTINCT(ean))" +
                " FROM library_items_docs" +
                " WHERE product_type IN ("+typeStr +")";
        Cursor cursor = contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(sideloadQuery).build(), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }

    /**
     * Samples that the profile is entitled to, counted by distinct ean.
     */
    public static int getNumberOfSamples(ContentResolver contentResolver, long profileId) {
        String sampleQuery = "SELECT COUNT(DISTINCT(ean))" +
                " FROM library_items" +
                " WHERE isSample=1" +
                " AND ean IN (SELECT DISTINCT(ean)" +
                " FROM entitlements" +
                " WHERE entitlements.profileId=" + profileId +
                " AND entitlements.isEntitled=1)";

        int count = 0;
        Cursor cursor = contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(sampleQuery).build(), null, sampleQuery, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }

    /**
     * Groups the library rows by ean for items whose entitlements among the given profiles are all
     * 0. The count is the number of groups, i.e. cursor rows, and 0 when the cursor is empty.
     */
    public static int getNumberOfUnEntitledCount(ContentResolver contentResolver, Set<Long> currentProfilesIds) {
        String unEntitledQuery = "SELECT * FROM library_items AS l LEFT JOIN entitlements" +
                " AS e" + " ON l.ean=e.ean" +
                " WHERE e.ean NOT IN (SELECT ean FROM entitlements" +
                " WHERE isEntitled=1 AND profileId IN (" +
                FormatUtils.toSqlEscapeCommaSeparatedStringFromLong(currentProfilesIds) + "))" + " AND e.isEntitled=0" +
                " AND e.profileId IN (" + FormatUtils.toSqlEscapeCommaSeparatedStringFromLong(currentProfilesIds) + ")" +
                " GROUP BY e.ean HAVING COUNT(*) > 0";

        int count = 0;
        Cursor cursor = contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(unEntitledQuery).build(), null, unEntitledQuery, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
            cursor.close();
        }

        return count;
    }

    /**
     * The number of library items that the profile is entitled to.
     */
    public static long getItemCount(ContentResolver contentResolver, long profileId) {
        String query = "SELECT COUNT(DISTINCT l.ean) FROM library_items AS l JOIN entitlements AS e"
                + " ON l.ean=e.ean WHERE e.isEntitled=1 AND e.profileId=?";
        long count = 0;
        Cursor cursor = contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(query).build(), null, null, new String[] {String.valueOf(profileId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getLong(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Returns the provider's cursor unwrapped; the caller must close it.
     */
    public static Cursor querySideloadTable(ContentResolver contentResolver) {
        String sideloadQuery = "SELECT * FROM library_items_docs";
        return contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(sideloadQuery).build(), null, null, null, null);
    }

    private static boolean containsRowIdColumn(final String dbName) {
        return false;
    }

    public static String getShelfNameColumnName() {
        return "shelf_name";
    }

    /*
     * These are the possible sort orders for items. Some sort orders return a different order clause depending on
     * the DaoMediaType and on whether stacks are being sorted.
     */
    public enum DaoSortType {

        /**
         * For shelves, sorts by shelf id. For stacks, sorts by last accessed date. Otherwise sorts by the max of
         * date added and last accessed date, which has no effect unless there is a current profile.
         */
        MOST_RECENT(null) {
            @Override
            protected String[] getOrderInternal(DaoMediaType mediaType, ProfileInfo currProfile, boolean stackClause) {
                // MY_SHELVES sorts by item modified date. Stacks sort by recency with series
                // order, and other lists need a profile, since the recency keys come from
                // entitlements; without one, null means no ORDER BY.
                switch (mediaType) {
                    case MY_SHELVES:
                        return SORT_ORDER_SHELF_ITEMS_BY_MOST_RECENT;
                    default:
                        if (stackClause) {
                            return SORT_ORDER_ITEMS_BY_LAST_ACCESSED_DATE;
                        }
                        if (currProfile == null) {
                            Log.d(TAG,
                                    "Warning: Sorting by most recent has no effect unless there is a current profile!");
                            return null;
                        }
                        return SORT_ORDER_ENTITLEMENT_ITEMS_BY_MAX_DATE_ADDED_LAST_ACCESSED;
                }
            }
        },
        TITLE(SORT_ORDER_ITEMS_BY_TITLE) {
            @Override
            protected String[] getOrderInternal(DaoMediaType mediaType, ProfileInfo currProfile, boolean stackClause) {
                // Stack contents sort by item title first, while lists and shelves sort by stack
                // title.
                switch (mediaType) {
                    case MY_SHELVES:
                        return SORT_ORDER_ITEMS_BY_TITLE;
                    default:
                        if (stackClause) {
                            return SORT_STACK_ITEMS_BY_TITLE;
                        }
                        return SORT_ORDER_ITEMS_BY_TITLE;
                }
            }
        },
        TITLE_A_Z(SORT_ORDER_ITEMS_BY_TITLE) {
            @Override
            protected String[] getOrderInternal(DaoMediaType mediaType, ProfileInfo currProfile, boolean stackClause) {
                // Inside a stack only the item title counts, A to Z.
                switch (mediaType) {
                    case MY_SHELVES:
                        return SORT_ORDER_ITEMS_BY_TITLE;
                    default:
                        if (stackClause) {
                            return SORT_STACK_ITEMS_BY_TITLE_A_Z;
                        }
                        return SORT_ORDER_ITEMS_BY_TITLE;
                }
            }
        },
        TITLE_Z_A(SORT_ORDER_ITEMS_BY_TITLE_Z_A) {
            @Override
            protected String[] getOrderInternal(DaoMediaType mediaType, ProfileInfo currProfile, boolean stackClause) {
                // Z to A on stack titles for lists and shelves, on item titles within stacks.
                switch (mediaType) {
                    case MY_SHELVES:
                        return SORT_ORDER_ITEMS_BY_TITLE_Z_A;
                    default:
                        if (stackClause) {
                            return SORT_STACK_ITEMS_BY_TITLE_Z_A;
                        }
                        return SORT_ORDER_ITEMS_BY_TITLE_Z_A;
                }
            }
        },
        SHELF_NAME(SORT_ORDER_SHELF_ITEMS_BY_SHELF_NAME),
        SHELF_NAME_Z_A(SORT_ORDER_SHELF_ITEMS_BY_SHELF_NAME_Z_A),
        AUTHOR(SORT_ORDER_ITEMS_BY_AUTHOR) {
            @Override
            protected String[] getOrderInternal(DaoMediaType mediaType, ProfileInfo currProfile, boolean stackClause) {
                // Shelves sort by item recency under AUTHOR, since shelf queries replace this
                // order with getShelfSortOrder anyway.
                switch (mediaType) {
                    case MY_SHELVES:
                        return SORT_ORDER_SHELF_ITEMS_BY_MOST_RECENT;
                    default:
                        if (stackClause) {
                            return SORT_STACK_ITEMS_BY_AUTHOR;
                        }
                        return SORT_ORDER_ITEMS_BY_AUTHOR;
                }
            }
        },
        CATEGORY(SORT_ORDER_ITEMS_BY_CATEGORY),
        FILE_SIZE(SORT_ORDER_ITEMS_BY_FILE_SIZE),
        TIME_ADDED(SORT_ORDER_ENTITLEMENT_ITEMS_BY_TIME_ADDED),
        ACTIVE_SHELF_RECENT(SORT_ORDER_ACTIVE_SHELF_RECENT),
        ACTIVE_SHELF_MOST_RECENT_OR_NEW(SORT_ORDER_ENTITLEMENT_ITEMS_BY_MAX_DATE_ADDED_LAST_ACCESSED),
        DATE_PUBLISHED(SORT_ORDER_ITEMS_BY_DATE_PUBLISHED),
        DATE_PUBLISHED_OLDEST_NEWEST(SORT_ORDER_ITEMS_BY_DATE_PUBLISHED_OLDEST_NEWEST),
        RECENT_PURCHASED(SORT_ORDER_RECENT_PURCHASED),
        SERIES_FIRST_LAST(SORT_STACK_ITEMS_BY_SERIES_FIRST_LAST),
        SERIES_LAST_FIRST(SORT_STACK_ITEMS_BY_SERIES_LAST_FIRST),
        AUTHOR_A_Z(SORT_STACK_ITEMS_BY_AUTHOR_A_Z), AUTHOR_Z_A(SORT_STACK_ITEMS_BY_AUTHOR_Z_A),
        /**
         * The order the items were stored in.
         */
        CUSTOM(null);

        /**
         * The order for constants without an override, independent of media type, profile and
         * stack flag; null for MOST_RECENT and CUSTOM before their overrides.
         */
        private final String[] mOrder;

        private DaoSortType(String[] orderClause) {
            mOrder = orderClause;
        }

        /**
         * Get the order clause to use for this sort type, in a specific media type.
         */
        final String[] getOrder(DaoMediaType mediaType, ProfileInfo currProfile) {
            // The order for a whole list; getStackOrder gives the order inside one stack.
            return getOrderInternal(mediaType, currProfile, false);
        }

        /**
         * Get the order clause for stacks only sort.
         */
        final String[] getStackOrder(DaoMediaType mediaType, ProfileInfo currProfile) {
            return getOrderInternal(mediaType, currProfile, true);
        }

        protected String[] getOrderInternal(DaoMediaType mediaType, ProfileInfo currProfile, boolean stackClause) {
           
    	    return mOrder;
        }
    }

    /**
     * Adds a computed isInShelf column, 1 when the ean is on any shelf of the profile and 0
     * otherwise, and filters out nothing.
     */
    public static class IsInShelfExtraFilter implements ExtraFilter {
        private final long profileId;

        public IsInShelfExtraFilter(long profileId) {
            this.profileId = profileId;
        }

        public String getSelectionCriteria(){
            return null;
        } 
        
        public String[] getExtraColumns(){
            return new String[]{ "(CASE WHEN ean IN (SELECT DISTINCT(shelf_item.library_item_id) "
                    + "FROM shelf_item WHERE shelf_item.shelf_id"
                    + " IN (SELECT DISTINCT(shelf._id) FROM shelf"
                    + " WHERE shelf.profileId=" + profileId + ")) THEN 1 ELSE 0 END) AS isInShelf" };
        }

        public boolean excludesSideloadedItems(){
            return false;
        }

        public boolean filtersOnEntitlements(){
            return false;
        }
    }

    
    /**
     * Predefined extra filters for library queries.
     */
    public enum DaoExtraFilter implements ExtraFilter {
        RECENT_DRAWER(SELECTION_CRITERIA_RECENT_DRAWER),
        ALL_PLUS_SHOP_AND_LIBRARY(SELECTION_CRITERIA_ALL_PLUS_SHOP_AND_LIBRARY),
        NOT_SIDELOADED("locker_status > 0"),
        OPENED_SIDELOADED("( (last_accessed_date!=0 AND locker_status = 0) OR locker_status > 0)"),
        IN_DEVICE("(_data IS NOT NULL OR productSubTypeCode='B0')"),
        IN_DEVICE_OR_VIDEO(SELECTION_CRITERIA_IN_DEVICE_OR_VIDEO),
        IN_CLOUD("locker_status > 0"),
        NOT_APP("l.product_type IS NOT 4"), // 4 = app item type
        APP("l.product_type=4"), // 4 = app item type
        NOOK_APP( "((l.product_type=4) AND  (productSubTypeCode IS NOT 'N5'))"),
        USER_GUIDE("(_data LIKE '%Quick_Start%' OR _data LIKE '%User_Guide%')"),
        CURRENT_READ_CONTENT(SELECTION_CRITERIA_CURRENT_READ_SUPPORTED_CONTENT),
        EXCLUDE_AUDIOBOOK("(l.ean IS NOT 2940147235485)"), // audiobook EAN
        /**
         * Two clauses joined by Clause.AND into "(isHidden = 0  AND NOT (locker_status = 0 AND
         * assetID IS NOT NULL))".
         */
        VISIBLE_AND_UNSUPPORTED("isHidden = 0 ", "NOT (locker_status = 0 AND assetID IS NOT NULL)"),
        WITH_SUBSCRIPTION_PARENTS,
        SUGGESTION_PROJECTION,
        COUNT_QUERY,
        OUTER_PROFILE(),
        USER_REMOVABLE("_data IS NOT NULL AND productSubTypeCode IS NOT 'B0'"),
        FIND_MOST_RECENTLY_ACCESSED_DATE(),
        NOT_DELETED(SELECTION_CRITERIA_NOT_LOCKER_DELETED),
        NOT_LENDING_ITEM("lending_state=0"),
        NOT_PREORDER_ITEM("isComingSoon=0"),
        AUTO_DOWNLOAD_ITEM("isDownloadable=1 AND downloadRestrictionCause=0 AND "
                  + "isComingSoon=0 AND lending_state=0"),
        
        SDCARD_MOVABLE(
                "(" + 
                "format_code NOT IN ('D8', 'DX', 'EF', 'EG', 'EE', 'K6', 'K7', 'K8', 'EY', 'EK', 'KB', 'RW', 'RZ', 'QY', 'Q2', 'Q4', 'Q6', 'Q8', 'QX', 'OY')" + 
                " AND " + "isSample=0" + 
                " AND " + "l.product_type IS NOT 4" + 
                ")"), // 4 = app item type
        ADOPTIVE_SDCARD_MOVABLE(
                "(" + 
                "launcher_type NOT IN ('ofip', 'afs', 'bnwws', 'folio')" +
                " AND " + "isSample=0" +
                " AND " + "l.product_type IS NOT 4" + 
                ")"), // 4 = app item type
                                
        FILE_IN_SDCARD,
        STACKS_ONLY,
        /**
         * Besides its criterion, this constant makes getRawQueryString query PRODUCT_FULL and drop
         * the locker-active criteria, and makes queryRaw use the archive stack settings.
         */
        ARCHIVED_ONLY(LibraryDao.SELECTION_CRITERIA_ARCHIVED),

        /**
         * Returns the full column set for the query.
         */
        FULL_COLUMN,
        /**
         * Don't group the results.
         */
        NO_GROUP_BY,
        
        /**
         * Hides samples, except sideloaded items.
         */
        HIDE_SAMPLE("(isSample = 0 OR locker_status = 0)"),
        
        DUMMY_SHELF,
        
        HIDE_SHELVES_ITEM,
        SHOW_UNREAD("(markasread = 0 AND (page_count IS NULL OR page_count != pagenumber))");
        
        private static final String[] EMPTY_COLUMNS = new String[0];
        private final String mSelectionCriteria;

        /**
         * With no clauses the criterion is null, which Clause then drops from any WHERE.
         */
        private DaoExtraFilter(String... clauses) {
            // null and empty clauses are dropped
            mSelectionCriteria = Clause.AND.build(clauses);
        }

        @Override
        public String getSelectionCriteria() {
            return mSelectionCriteria;
        }

        @Override
        public String[] getExtraColumns() {
            // A shared empty array, since none of these filters adds columns.
            return EMPTY_COLUMNS;
        }

        /**
         * These three make getRawQueryString drop sideload tables from the union; for DOCS, whose
         * only table is a sideload table, the query then returns no rows.
         */
        @Override
        public final boolean excludesSideloadedItems() {
            switch(this) {
            case NOT_SIDELOADED:
            case IN_CLOUD:
            case APP:
                return true;
            default:
                return false;
            }
        }

        /**
         * These need the entitlements join, so they throw without a profile;
         * FIND_MOST_RECENTLY_ACCESSED_DATE also switches to the grouped subquery and LEFT JOIN.
         */
        @Override
        public final boolean filtersOnEntitlements() {
            switch(this) {
            case RECENT_DRAWER:
            case FIND_MOST_RECENTLY_ACCESSED_DATE:
                return true;
            default:
                return false;
            }
        }

    }

    /**
     * Filters items by whether their file is on the external SD card
     */
    /**
     * Whether a query made with a StackMode groups its items into stacks. Each mode stands for the
     * DaoQueryType of the same name.
     */
    public enum StackMode {
        /**
         * Each mode maps one-to-one to the DaoQueryType used by queryRaw.
         */
        WITH_STACKS(DaoQueryType.WITH_STACKS),
        WITHOUT_STACKS(DaoQueryType.WITHOUT_STACKS);

        private final DaoQueryType mQueryType;

        StackMode(DaoQueryType queryType) {
            mQueryType = queryType;
        }

        public DaoQueryType getQueryType() {
            return mQueryType;
        }
    }

    /**
     * A filter handed to a query made with a StackMode.
     */
    public interface QueryFilter extends ExtraFilter {
    }

    /**
     * Named filters for the queries made with a StackMode. Each stands for the DaoExtraFilter of
     * the same name, which the query is given in its place; ONLY_SIDELOADED and SHOW_READ, which
     * have none, hold their own selection.
     */
    public enum ProductFilter implements QueryFilter {
        /**
         * Each constant delegates every method to its wrapped filter; the StackMode query replaces
         * it by that filter, so the identity checks in the query builder still work.
         */
        NOT_SIDELOADED(DaoExtraFilter.NOT_SIDELOADED),
        OUTER_PROFILE(DaoExtraFilter.OUTER_PROFILE),
        USER_REMOVABLE(DaoExtraFilter.USER_REMOVABLE),
        NOT_DELETED(DaoExtraFilter.NOT_DELETED),
        NOT_PREORDER_ITEM(DaoExtraFilter.NOT_PREORDER_ITEM),
        SDCARD_MOVABLE(DaoExtraFilter.SDCARD_MOVABLE),
        ADOPTIVE_SDCARD_MOVABLE(DaoExtraFilter.ADOPTIVE_SDCARD_MOVABLE),
        HIDE_SAMPLE(DaoExtraFilter.HIDE_SAMPLE),
        SHOW_UNREAD(DaoExtraFilter.SHOW_UNREAD),
        /**
         * Negates the unread criterion to "NOT (markasread = 0 AND ...)". A row whose unread test
         * is NULL stays NULL under NOT, so it matches neither SHOW_UNREAD nor SHOW_READ.
         */
        SHOW_READ(new CustomExtraFilter("NOT " + DaoExtraFilter.SHOW_UNREAD.getSelectionCriteria())),
        ONLY_SIDELOADED(new CustomExtraFilter(SELECTION_CRITERIA_SIDELOADED)),
        ARCHIVED_ONLY(DaoExtraFilter.ARCHIVED_ONLY),
        IN_DEVICE(DaoExtraFilter.IN_DEVICE),
        HIDE_SHELVES_ITEM(DaoExtraFilter.HIDE_SHELVES_ITEM),
        /** Files on the device when no SD card is mounted, that is in its internal storage. */
        IN_DEVICE_INTERNAL(new CustomExtraFilter("_data IS NOT NULL")),
        HIDE_UNSUPPORTED(new CustomExtraFilter("downloadRestrictionCause IS NOT 7")),
        NO_AUDIOBOOKS(new CustomExtraFilter("l.product_type IS NOT 8")),
        /** The library, shop and sideloaded items of ALL_PLUS_SHOP_AND_LIBRARY, archived ones included. */
        ALL_PLUS_SHOP_AND_LIBRARY_AND_ARCHIVED(new CustomExtraFilter(Clause.AND.build(
                "locker_status IN ( 0, " + Product.LOCKER_STATUS_ACTIVE + ", " + Product.LOCKER_STATUS_ARCHIVED + ")",
                "downloadRestrictionCause IS NOT 7", "NOT (locker_status = 0 AND assetID IS NOT NULL)"))),
        /** Asks for the key columns that ProductDTOKey reads, which the default projection holds. */
        DTO_KEY_ONLY(new CustomExtraFilter((String) null)),
        /** Lets the items of no library section through; the media type's criterion keeps them. */
        SHOW_EVERYTHING_ELSE(new CustomExtraFilter((String) null));

        /**
         * The filter that stands in for this constant; getExtraFilter hands it to
         * unwrapProductFilters.
         */
        private final ExtraFilter mFilter;

        ProductFilter(ExtraFilter filter) {
            mFilter = filter;
        }

        public ExtraFilter getExtraFilter() {
            return mFilter;
        }

        @Override
        public String getSelectionCriteria() {
            return mFilter.getSelectionCriteria();
        }

        @Override
        public String[] getExtraColumns() {
            return mFilter.getExtraColumns();
        }

        @Override
        public boolean filtersOnEntitlements() {
            return mFilter.filtersOnEntitlements();
        }

        @Override
        public boolean excludesSideloadedItems() {
            return mFilter.excludesSideloadedItems();
        }
    }

    /**
     * Keeps the items entitled to one profile (the entitlements joined as "e").
     */
    public static class ProfileFilter extends CustomExtraFilter implements QueryFilter {
        /**
         * Builds "e.profileId=<id>"; since it reports filtersOnEntitlements, the query throws
         * unless a profile brings the e join.
         */
        public ProfileFilter(long profileId) {
            super(buildProfileSelectionCriteria("e", profileId));
        }

        @Override
        public boolean filtersOnEntitlements() {
            return true;
        }
    }

    /**
     * A selection with the stack title column that a stack query sorts and indexes its letters on.
     */
    public static class StackTitleFilter extends CustomExtraFilter implements QueryFilter {
        /**
         * The stack title column is passed as the filter's only extra column, so it is added to
         * the query's projection.
         */
        public StackTitleFilter(String selectionCriteria, String stackTitleColumn) {
            super(selectionCriteria, stackTitleColumn);
        }
    }

    /**
     * Splits files by a prefix match on the SD card path; with no card path both constants return
     * null and restrict nothing.
     */
    public enum FilePathExtraFilter implements ExtraFilter {
        IN_SDACARD(true), IN_LOCAL_STORAGE(false);
        private static final String[] EMPTY_COLUMNS = new String[0];
        private boolean fileInSdcardFilter = false;

        private FilePathExtraFilter(boolean fileInSdcard) {
            fileInSdcardFilter = fileInSdcard;
        }

        @Override
        public String getSelectionCriteria() {
            // The path is looked up on each call, so the criterion follows the card currently
            // reported.
            String sdcardpath = LaunchUtils.getSdCardPath(NookApplication.getContext());
            if(TextUtils.isEmpty(sdcardpath))
                return null;
                        
            // Example: path "/storage/card" gives "_data LIKE '/storage/card%'" or its NOT LIKE
            // form. The path is inserted as is, so "_" or "%" in it act as wildcards.
            return fileInSdcardFilter?"_data LIKE '"+sdcardpath+"%'":"_data NOT LIKE '"+sdcardpath+"%'";
        }

        @Override
        public String[] getExtraColumns() {
            return FilePathExtraFilter.EMPTY_COLUMNS;
        }

        @Override
        public boolean excludesSideloadedItems() {
            return false;
        }

        @Override
        public boolean filtersOnEntitlements() {
            return false;
        }
    }

    /**
     * Filter for selecting home shelf items
     */
    public enum HomeItemsExtraFilter implements ExtraFilter {
        /**
         * All three add the isHideOnHome column; WITH_HOME_ITEMS filters nothing.
         */
        WITH_HOME_ITEMS, IS_SHOW_ON_HOME(SELECTION_CRITERIA_SHOWED_ON_HOME),
        IS_HIDE_ON_HOME("(isHideOnHome IS 1 )")
        ;
        /**
         * The same column for every constant.
         */
        private final String[] mExtraColumns = new String[]{"isHideOnHome"};
        private final String mSelectionCriteria;

        private HomeItemsExtraFilter(String... clauses) {
            // null and empty clauses are dropped
            mSelectionCriteria = Clause.AND.build(clauses);
        }

        @Override
        public String getSelectionCriteria() {
            return mSelectionCriteria;
        }

        @Override
        public String[] getExtraColumns() {
            return mExtraColumns;
        }

        @Override
        public boolean excludesSideloadedItems() {
            return false;
        }

        @Override
        public boolean filtersOnEntitlements() {
            return false;
        }
    }

    /**
     * Each constant holds an adult and a kids criterion and the tables it reads; overrides change
     * stacking, stack selectors, or compute the criteria from features, permission and
     * preferences.
     */
    public enum DaoMediaType {

        /* Books */
        BOOKS(LibraryDao.SELECTION_CRITERIA_BOOKS_NO_KIDS, LibraryDao.SELECTION_CRITERIA_KIDS_PROFILE_BOOKS,
                DaoQueryTable.PRODUCT, DaoQueryTable.SIDELOAD) {
            // Books stack by series.
            private final String[] STACK_SELECTOR = { "seriesId" };

            @Override
            protected String[] getStackSelectors() {
                return (STACK_SELECTOR);
            }

            @Override
            protected int getStackType() {
                return 4;
            }

            @Override
            protected int getStackType(boolean isSideload) {
                // 5 for author or sideload stacks as queryRaw passes the flag, 4 otherwise.
                return isSideload ? 5 : 4;
            }

            @Override
            protected boolean hasQueryWithStacks(DaoSortType type) {
                return true;
            }
        },
        COMICS(LibraryDao.SELECTION_CRITERIA_COMICS, LibraryDao.SELECTION_CRITERIA_COMICS, DaoQueryTable.PRODUCT) {
            private final String[] STACK_SELECTOR = { "seriesId" };

            @Override
            protected String[] getStackSelectors() {
                return (STACK_SELECTOR);
            }

            @Override
            protected int getStackType() {
                return 4;
            }

            @Override
            protected int getStackType(boolean isSideload) {
                return isSideload ? 5 : 4;
            }

            @Override
            protected boolean hasQueryWithStacks(DaoSortType type) {
                return true;
            }
        },
    	
        MAGAZINES("(l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3'))",
                "(l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3'))",
                DaoQueryTable.PRODUCT, DaoQueryTable.SIDELOAD) {
                @Override
            public String getAdultMediaCriteria() {            
                // hasFeature(2) widens magazines to type 4 items of subtype N3; without it only
                // type 2 counts. The same pattern follows for newspapers, issues and newsstand.
                if(NookApplication.hasFeature(2)){
                return("(l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3'))");
                }else{
                    return("l.product_type=2");
                }
            }
        	
            @Override
            public String getKidsMediaCriteria() {
            if(NookApplication.hasFeature(2)){
            return("(l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3'))");
            }else{
                return("l.product_type=2");
            }
            }
        },
        NEWSPAPERS("(l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4'))",
                "(l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4'))",
                DaoQueryTable.PRODUCT, DaoQueryTable.SIDELOAD) {
            @Override
            public String getAdultMediaCriteria() {
                if(NookApplication.hasFeature(2)){
                return("(l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4'))");
                }else{
                    return("l.product_type=3");
                }
            }
        	
            @Override
            public String getKidsMediaCriteria() {
                if(NookApplication.hasFeature(2)){
                return("(l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4'))");
                }else{
                    return("l.product_type=3");
                }
            }
        },
        /**
         * Only rows with locker_status 0 from the sideload table.
         */
        DOCS("locker_status = 0", "locker_status = 0", DaoQueryTable.SIDELOAD) {
            /**
             * Switches off showing stacks for any sort type in the DOCS media
             * type
             */
            @Override
            protected boolean hasQueryWithStacks(DaoSortType type) {
                return false;
            }
        },
        /**
         * With null criteria, buildSelectionCriteria adds only isHidden = 0. The shelf_id selector
         * groups the shelf query's rows into one stack per shelf.
         */
        MY_SHELVES(null, null,
        	DaoQueryTable.SHELF_STACKS) {
        	private final String[] STACK_SELECTOR = { "shelf_id" };
            @Override
            protected String[] getStackSelectors() {
                return STACK_SELECTOR;
            }
            
			@Override
            protected int getStackType() {
				return 3;
            }

			@Override
            protected int getStackType(boolean isSideload) {
                return getStackType();
            }
        },
        /**
         * Kids profiles get a null criterion and no WHERE terms from this type at all. Adult
         * criteria depend on storage permission and the epub and pdf preferences, read only when
         * the cached list is built.
         */
        SHELF_ITEM_SET(null, null,
        	DaoQueryTable.SHELF_STACKS)
        {
        	@Override
            public String getAdultMediaCriteria() {
                // Without storage permission, sideloaded files are left out
                if (SystemUtils.isMarshmallowAndPermissionDenied(NookApplication.getContext(), "android.permission.READ_EXTERNAL_STORAGE")) {
                    return("l.product_type NOT IN (1500,1501,1800,4096,4097)");
                }
                else
                {
                    boolean showEPubFiles = 
                        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_epub_downloads", true);
                    boolean showPdfFiles = 
                        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_pdf_downloads", false);
                    
                    if (!showEPubFiles && !showPdfFiles) {
                        return("(l.product_type IS NOT 4096 AND l.product_type IS NOT 4097)");
                    } else if (showEPubFiles && !showPdfFiles) {
                        return("l.product_type IS NOT 4097");
                    } else if (!showEPubFiles && showPdfFiles) {
                        return("l.product_type IS NOT 4096");
                    } else {
                        return(null);
                    }
               }
            }
             
        },
        APPS("l.product_type=4", "l.product_type=4", DaoQueryTable.PRODUCT_WITH_APPS) {
            private final String[] STACK_SELECTOR = { "category" };
            // Apps are stacked by category, and only for category and author sorts.
            @Override
            protected boolean hasQueryWithStacks(DaoSortType type) {
                return (type == DaoSortType.CATEGORY || type == DaoSortType.AUTHOR 
                        || type == DaoSortType.AUTHOR_A_Z || type == DaoSortType.AUTHOR_Z_A);
            }

            @Override
            protected String[] getStackSelectors() {
                return (STACK_SELECTOR);
            }

            @Override
            protected StackCursor.NullHandling getStackNullHandling() {
                // NOT_DISTINCT is passed to StackCursor, where the other media types pass
                // DISTINCT; the app types use it for their category stacks.
                return StackCursor.NullHandling.NOT_DISTINCT;
            }
            
            @Override
            protected int getStackType() {
                return 2;
            }
            @Override
            protected int getStackType(boolean isSideload) {
                return isSideload ? 5 : 2;
            }

        },
        NOOK_APPS("((l.product_type=4) AND  (productSubTypeCode IS NOT 'N5'))",
                "((l.product_type=4) AND  (productSubTypeCode IS NOT 'N5'))", DaoQueryTable.PRODUCT_WITH_APPS) {
            private final String[] STACK_SELECTOR = { "category" };
            @Override
            protected boolean hasQueryWithStacks(DaoSortType type) {
                return (type == DaoSortType.CATEGORY);
            }

            @Override
            protected String[] getStackSelectors() {
                return (STACK_SELECTOR);
            }
            
            @Override
            protected StackCursor.NullHandling getStackNullHandling() {
                return StackCursor.NullHandling.NOT_DISTINCT;
            }
            
            @Override
            protected int getStackType() {
                return 2;
            }
            @Override
            protected int getStackType(boolean isSideload) {
                return getStackType();
            }
        },
        
        /* Videos */
        VIDEOS(LibraryDao.SELECTION_CRITERIA_VIDEOS, LibraryDao.SELECTION_CRITERIA_VIDEOS,
                DaoQueryTable.PRODUCT_WITH_VIDEO, DaoQueryTable.SIDELOAD_WITH_VIDEO) {
            @Override
            protected String[] getStackSelectors() {
                // Video stacks also group by season, through seasonEAN.
                return (DEFAULT_STACK_SELECTOR_WITH_VIDEO);
            }
        },
        MOVIES(
            "l.product_type=5", "l.product_type=5",
            DaoQueryTable.PRODUCT_WITH_VIDEO, DaoQueryTable.SIDELOAD_WITH_VIDEO)
        {
            @Override
            protected String[] getStackSelectors() {
                return (DEFAULT_STACK_SELECTOR_WITH_VIDEO);
            }
        },
        TVSHOWS(
            "l.product_type=6", "l.product_type=6",
            DaoQueryTable.PRODUCT_WITH_VIDEO, DaoQueryTable.SIDELOAD_WITH_VIDEO)
        {
            @Override
            protected String[] getStackSelectors() {
                return (DEFAULT_STACK_SELECTOR_WITH_VIDEO);
            }
        },
        

        /* Other */
        CATALOGS("l.product_type=7", "l.product_type=7", DaoQueryTable.PRODUCT),
        /**
         * Audiobooks take the product type after the catalogs.
         */
        AUDIOBOOKS("l.product_type=8", "l.product_type=8", DaoQueryTable.PRODUCT),
        ISSUES("((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')) OR l.product_type=7)",
                "((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')) OR l.product_type=7)",
	        DaoQueryTable.PRODUCT)
	        {
	            @Override
		    public String getAdultMediaCriteria() {
                if(NookApplication.hasFeature(2)){
                  return("((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')) OR l.product_type=7)");
                }else{
                    return("l.product_type IN(3,2,6,7)");
                }
	        }
                @Override
	        public String getKidsMediaCriteria() {
                if(NookApplication.hasFeature(2)){
	          return("((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')) OR l.product_type=7)");
                }else{
                    return("l.product_type IN(3,2,6,7)");
                }
            }
		},
		/**
		 * Null constructor criteria, but getAdultMediaCriteria overrides them, and kids use the
		 * same result.
		 */
		ALL(
			null, null,
			DaoQueryTable.PRODUCT_FULL, DaoQueryTable.SIDELOAD_FULL) {
			@Override
			protected String[] getStackSelectors() {
				return (DEFAULT_STACK_SELECTOR_WITH_VIDEO);
			}

			@Override
            public String getAdultMediaCriteria() {
                // Without storage permission, sideloaded files are left out
                if (SystemUtils.isMarshmallowAndPermissionDenied(NookApplication.getContext(), "android.permission.READ_EXTERNAL_STORAGE")) {
                    // Without storage permission every sideload type is excluded; otherwise the
                    // preferences pick which download types to hide, and null when both are shown.
                    return("l.product_type NOT IN (1500,1501,1800,4096,4097)");
                }
                else
                {
                    boolean showEPubFiles = 
                        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_epub_downloads", true);
                    boolean showPdfFiles = 
                        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_pdf_downloads", false);
                    
                    if (!showEPubFiles && !showPdfFiles) {
                        return("(l.product_type IS NOT 4096 AND l.product_type IS NOT 4097)");
                    } else if (showEPubFiles && !showPdfFiles) {
                        return("l.product_type IS NOT 4097");
                    } else if (!showEPubFiles && showPdfFiles) {
                        return("l.product_type IS NOT 4096");
                    } else {
                        return(null);
                    }
               }
               
            }
            
            @Override
            public String getKidsMediaCriteria() {
                return getAdultMediaCriteria();
            }
        },
        NEWSSTAND("((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')))",
                "((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')))",
          	DaoQueryTable.PRODUCT)
        {
            @Override
            public String getAdultMediaCriteria() {
                if(NookApplication.hasFeature(2)){
              return("((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')))");
                }else{
                    return("l.product_type IN(3,2)");
                }
            }
            
            @Override
            public String getKidsMediaCriteria() {
                if(NookApplication.hasFeature(2)){
              return("((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')))");
                }else{
                    return("l.product_type IN(3,2)");
                }
            }
        },
        KIDS(LibraryDao.SELECTION_CRITERIA_KIDS, LibraryDao.SELECTION_CRITERIA_KIDS, DaoQueryTable.PRODUCT),
        GAMES(LibraryDao.SELECTION_CRITERIA_GAMES, LibraryDao.SELECTION_CRITERIA_GAMES, DaoQueryTable.PRODUCT),
        /**
         * Archived items come from PRODUCT_FULL, and buildSelectionCriteria adds no locker clause,
         * since the criterion itself is the archived locker status.
         */
        ARCHIVED(LibraryDao.SELECTION_CRITERIA_ARCHIVED, LibraryDao.SELECTION_CRITERIA_ARCHIVED,
                DaoQueryTable.PRODUCT_FULL),
        /**
         * buildSelectionCriteria pairs this criterion with locker_status active, and skips the
         * restriction-cause exclusion, which would contradict it.
         */
        UNSUPPORTED("downloadRestrictionCause=7", "downloadRestrictionCause=7",// selectionCriteria
            DaoQueryTable.PRODUCT_FULL)	// queryTables	
		{
        	@Override
        	protected String[] getStackSelectors() {
        		return (DEFAULT_STACK_SELECTOR_WITH_VIDEO);
        	}
        },
        FILES(
            "l.product_type IN (1500,1501,1800,4096,4097)",
            "l.product_type IN (1500,1501,1800,4096,4097)",
        	DaoQueryTable.SIDELOAD_WITH_VIDEO)
        {
                @Override
            public String getAdultMediaCriteria() {
                // Without storage permission, no files are shown
                if (SystemUtils.isMarshmallowAndPermissionDenied(NookApplication.getContext(), "android.permission.READ_EXTERNAL_STORAGE")) {
                    // "1 = 0" keeps the statement valid while returning nothing.
                    return("1 = 0");
                } else {
                    boolean showEPubFiles = 
                        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_epub_downloads", true);
                    boolean showPdfFiles = 
                        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_pdf_downloads", false);
                    
                    if (!showEPubFiles && !showPdfFiles) {
                        return("l.product_type IN (1500,1501)");
                    } else if (showEPubFiles && !showPdfFiles) {
                        return("l.product_type IN (1500,1501,1800,4096)");
                    } else if (!showEPubFiles && showPdfFiles) {
                        return("l.product_type IN (1500,1501,4097)");
                    } else {
                        return("l.product_type IN (1500,1501,1800,4096,4097)");
                    }
               }
            }
                
            @Override
            public String getKidsMediaCriteria() {
                return getAdultMediaCriteria();
            }
        },
        QUICKREADS(null, null,
            DaoQueryTable.SIDELOAD),
        PRODUCTS(null, null, DaoQueryTable.PRODUCT_FULL) {	// products is a catchall media type for
            // functions who want to query for all
            // products regardless of title type.
            // does not query for files.
            @Override
            protected boolean hasQueryWithStacks(DaoSortType type) {
                return false;
            }
        },
        EVERYTHING(null, null, DaoQueryTable.PRODUCT_FULL, DaoQueryTable.SIDELOAD_FULL) {	// everything is a catchall media type for
                                        // functions who want to query for all
                                        // products and all files regardless of
                                        // title type.
            @Override
            protected boolean hasQueryWithStacks(DaoSortType type) {
                return false;
            }

            @Override
            public String getAdultMediaCriteria() {
                // Without storage permission, sideloaded files are left out
                if (SystemUtils.isMarshmallowAndPermissionDenied(NookApplication.getContext(), "android.permission.READ_EXTERNAL_STORAGE")) {
                    return("l.product_type NOT IN (1500,1501,1800,4096,4097)");
                }
                else
                {
                    boolean showEPubFiles = 
                        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_epub_downloads", true);
                    boolean showPdfFiles = 
                        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_pdf_downloads", false);
                    
                    if (!showEPubFiles && !showPdfFiles) {
                        return("(l.product_type IS NOT 4096 AND l.product_type IS NOT 4097)");
                    } else if (showEPubFiles && !showPdfFiles) {
                        return("l.product_type IS NOT 4097");
                    } else if (!showEPubFiles && showPdfFiles) {
                        return("l.product_type IS NOT 4096");
                    } else {
                        return(null);
                    }
                }
               
            }
            
            @Override
            public String getKidsMediaCriteria() {
                return getAdultMediaCriteria();
            }
        },
		/**
		 * Unlike ALL, this type applies the epub and pdf preferences without checking storage
		 * permission.
		 */
		ACTIVE_SHELF_NOT_ISSUES("l.product_type IN(1, 4, 1500,1501,1800,4096,4097)",
			"l.product_type IN(1, 4, 1500,1501,1800,4096,4097)",
			DaoQueryTable.PRODUCT_FULL, 
			DaoQueryTable.SIDELOAD_FULL) { // Active Shelf items minus Periodicals
            @Override
            public String getAdultMediaCriteria() {
                boolean showEPubFiles = 
                    PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_epub_downloads", true);
                boolean showPdfFiles = 
                    PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_pdf_downloads", false);
                
                if (!showEPubFiles && !showPdfFiles) {
                    return("l.product_type IN(1, 4, 1500,1501)");
                } else if (showEPubFiles && !showPdfFiles) {
                    return("l.product_type IN(1, 4, 1500,1501,1800,4096)");
                } else if (!showEPubFiles && showPdfFiles) {
                    return("l.product_type IN(1, 4, 1500,1501,4097)");
                } else {
                    return("l.product_type IN(1, 4, 1500,1501,1800,4096,4097)");
                }
            }
            
            @Override
            public String getKidsMediaCriteria() {
                return getAdultMediaCriteria();
            }            
		},
		ACTIVE_SHELF_ISSUES(
			LibraryDao.SELECTION_CRITERIA_ACTIVE_SHELF_ISSUE_ITEMS,
			LibraryDao.SELECTION_CRITERIA_ACTIVE_SHELF_ISSUE_ITEMS,
			DaoQueryTable.PRODUCT, 
			DaoQueryTable.SIDELOAD)
		{
            @Override
			public String getAdultMediaCriteria() {
				// With hasFeature(2) the full issue criterion is used; without it, a list of
				// product types.
				if(NookApplication.hasFeature(2)){
					return(LibraryDao.SELECTION_CRITERIA_ACTIVE_SHELF_ISSUE_ITEMS);
				}else{
					return("l.product_type IN(3,2,6,7,5)");
				}
       	 }
			
            @Override
             public String getKidsMediaCriteria() {
				if(NookApplication.hasFeature(2)){
					return(LibraryDao.SELECTION_CRITERIA_ACTIVE_SHELF_ISSUE_ITEMS);
				}else{
					return("l.product_type IN(3,2,6,7,5)");
				}
        	 }
		},
		
		DICT("dc_item_type= DICT", "dc_item_type= DICT", 
			DaoQueryTable.DEVICE_CONTENT);
        /**
         * Built on first use and kept until cleanCriteriaLists; changes to preferences or
         * permission read by the criteria methods take effect only after that.
         */
        private List<String> mSelectionCriteriaAdultProfile;

        private List<String> mSelectionCriteriaKidsProfile;

        private List<String> mSelectionCriteriaWithSubscriptionParents;

        /**
         * The stack columns for most media types: the subscription stack ean, then the series.
         */
        protected final String[] DEFAULT_STACK_SELECTOR = { "subStackEan", "seriesId" };

        protected final String[] DEFAULT_STACK_SELECTOR_WITH_VIDEO = { "subStackEan", "seasonEAN", "seriesId" };

        private final DaoQueryTable[] mTables;

        // usually restricted to particular product_type values
        private String mMediaTypeCriterionAdultProfile;

        private String  mMediaTypeCriterionKidsProfile;

        DaoMediaType(String mMediaTypeCriterionAdultProfile,
                String mMediaTypeCriterionKidsProfile,
                DaoQueryTable... mTables) {
            this.mTables = mTables;
            this.mMediaTypeCriterionAdultProfile = mMediaTypeCriterionAdultProfile;
            this.mMediaTypeCriterionKidsProfile = mMediaTypeCriterionKidsProfile;
        }

                
        public String getAdultMediaCriteria() {
            return(mMediaTypeCriterionAdultProfile);
        }

        
        public String getKidsMediaCriteria() {
            return(mMediaTypeCriterionKidsProfile);
        }

        /**
         * @return the type of stack for this media type
         */
        protected int getStackType() {
        	return 4;
        }

        /**
         * @param isSideload whether the stack type is for books in the SideLoad table
         * @return the type of stack for this media type
         */
        protected int getStackType(boolean isSideload) {
			return isSideload ? 5 : 4;
        }

        /**
         * @param type sort type.
         * @return true if the sort type can have query with stacks
         */
        protected boolean hasQueryWithStacks(DaoSortType type) {
            return true;
        }

        protected StackCursor.NullHandling getStackNullHandling() {
            return StackCursor.NullHandling.DISTINCT;
        }

        /**
         * Drops every cached list so the next query rebuilds them from current features,
         * permission and preferences, and raises the flag libraryUpdated reports.
         */
        public static void cleanCriteriaLists(){
            for(DaoMediaType mediaType: DaoMediaType.values()) {
                mediaType.mSelectionCriteriaAdultProfile = null;
                mediaType.mSelectionCriteriaKidsProfile = null;
                mediaType.mSelectionCriteriaWithSubscriptionParents = null;
            }
            sCriteriaListsCleaned = true;
        }

        private static volatile boolean sCriteriaListsCleaned = false;

        /**
         * True once after the criteria lists were dropped, so a library screen showing lists
         * built with the old criteria knows to reload them.
         */
        public static boolean libraryUpdated() {
            boolean updated = sCriteriaListsCleaned;
            sCriteriaListsCleaned = false;
            return updated;
        }

        /**
         * Example, adult BOOKS: [books criterion, locker active-or-sideloaded, "isHidden = 0 ",
         * "isSubscription IS NOT 1 "], plus "downloadRestrictionCause IS NOT 7" when
         * hasFeature(73). UNSUPPORTED uses locker active only, and shelves, ARCHIVED and
         * EVERYTHING get no locker clause.
         */
        public static List<String> buildSelectionCriteria(final DaoMediaType daoMediaType, String mediaTypeCriterion, boolean isSubscriptionParentsShelfEnabled) {
            ArrayList<String> selectionCriteriaList = new ArrayList<String>();
            // build the media type criterion if we've got it (null  for ALL type)
            if (daoMediaType == ALL || mediaTypeCriterion != null) {
                if (daoMediaType == UNSUPPORTED) {
                    selectionCriteriaList.add(mediaTypeCriterion);
                    selectionCriteriaList.add(LibraryDao.SELECTION_CRITERIA_LOCKER_ACTIVE);
                } else if (daoMediaType == MY_SHELVES || daoMediaType == ARCHIVED || daoMediaType == SHELF_ITEM_SET) {
                    selectionCriteriaList.add(mediaTypeCriterion);
                } else if(daoMediaType == EVERYTHING) {
                    selectionCriteriaList.add(mediaTypeCriterion);
                } else {
                    selectionCriteriaList.add(mediaTypeCriterion);
                    selectionCriteriaList.add(LibraryDao.SELECTION_CRITERIA_LOCKER_ACTIVE_OR_SIDELOADED);
                }
                // must not be hidden
                selectionCriteriaList.add("isHidden = 0 ");

                // if not shelf subscription enabled
                if(!isSubscriptionParentsShelfEnabled){
                    // do not show the entries for the parents of subscriptions
                    selectionCriteriaList.add("isSubscription IS NOT 1 ");
                }

                // Check for download restriction
                if(NookApplication.hasFeature(73) && daoMediaType!=ARCHIVED
                    && daoMediaType != UNSUPPORTED && daoMediaType != EVERYTHING && daoMediaType != SHELF_ITEM_SET)
                {
                     selectionCriteriaList.add("downloadRestrictionCause IS NOT 7");

                }
            } else if (daoMediaType == MY_SHELVES) {
                // shelves without a media type criterion must still not be hidden
                selectionCriteriaList.add("isHidden = 0 ");
            }
            return selectionCriteriaList;
        }

        /**
         * A null profile uses the adult list. The cached list itself is returned, so callers copy
         * it, as getRawQueryString and queryStackItemSet do, rather than modify it.
         */
        public List<String> getSelectionCriteriaList(final ProfileInfo profileInfo) {
            List<String> selectionCriteria = null;

            final boolean isChild = profileInfo != null && ProfileUtils.isChild(profileInfo.type);
            if (isChild) {
                if (mSelectionCriteriaKidsProfile == null) {
                    mSelectionCriteriaKidsProfile = buildSelectionCriteria(this, getKidsMediaCriteria(), false);
                }
                selectionCriteria = mSelectionCriteriaKidsProfile;
            } else {
                if (mSelectionCriteriaAdultProfile == null) {
                    mSelectionCriteriaAdultProfile = buildSelectionCriteria(this, getAdultMediaCriteria(), false);
                }
                selectionCriteria = mSelectionCriteriaAdultProfile;
            }
            return selectionCriteria;
        }

        /**
         * @return A list of database selection criterion that also includes the parents of subscriptions.
         */
        public List<String> getSelectionCriteriaListWithSubscriptionParents() {
            if (mSelectionCriteriaWithSubscriptionParents == null) {
                mSelectionCriteriaWithSubscriptionParents = buildSelectionCriteria(this, getAdultMediaCriteria(), true);
            }
            return mSelectionCriteriaWithSubscriptionParents;
        }

        /**
         * Maps each declared table by features. Example: BOOKS {PRODUCT, SIDELOAD} becomes
         * {PRODUCT_WITH_APPS, SIDELOAD_WITH_APPS} with feature 2, stays as declared with only
         * feature 3 or with neither, and keeps only the product table when sideloads are excluded.
         */
        public DaoQueryTable[] getTables(boolean sideloadExcluded) {

            final ArrayList<DaoQueryTable> list = new ArrayList<DaoQueryTable>();

            for (DaoQueryTable table : mTables) {

                if (!table.isSideload() || !sideloadExcluded) {

                    if (NookApplication.hasFeature(2) && NookApplication.hasFeature(3)) {
                        switch (table) {
                            case PRODUCT:
                            case PRODUCT_WITH_APPS:
                                list.add(DaoQueryTable.PRODUCT_WITH_APPS);
                                break;

                            case PRODUCT_WITH_VIDEO:
                                list.add(DaoQueryTable.PRODUCT_FULL);
                                break;

                            case SIDELOAD:
                            case SIDELOAD_WITH_APPS:
                                list.add(DaoQueryTable.SIDELOAD_WITH_APPS);
                                break;

                            case SIDELOAD_WITH_VIDEO:
                                list.add(DaoQueryTable.SIDELOAD_FULL);
                                break;

                            default:
                                list.add(table);
                                break;
                        }
                    }
                    else if (NookApplication.hasFeature(2)) {
                        switch (table) {
                            case PRODUCT:
                            case PRODUCT_WITH_APPS:
                                list.add(DaoQueryTable.PRODUCT_WITH_APPS);
                                break;

                            case PRODUCT_WITH_VIDEO:
                                list.add(DaoQueryTable.PRODUCT_FULL);
                                break;

                            case SIDELOAD:
                            case SIDELOAD_WITH_APPS:
                                list.add(DaoQueryTable.SIDELOAD_WITH_APPS);
                                break;

                            case SIDELOAD_WITH_VIDEO:
                                list.add(DaoQueryTable.SIDELOAD_FULL);
                                break;

                            default:
                                list.add(table);
                                break;
                        }
                    }
                    else if (NookApplication.hasFeature(3)) {
                        // With feature 3 alone, the declared tables are used unchanged.
                        list.add(table);
                    }
                    else {
                        switch (table) {
                            case PRODUCT_WITH_APPS:
                            case PRODUCT_WITH_VIDEO:
                                list.add(DaoQueryTable.PRODUCT);
                                break;

                            case SIDELOAD_WITH_APPS:
                            case SIDELOAD_WITH_VIDEO:
                                list.add(DaoQueryTable.SIDELOAD);
                                break;

                            default:
                                list.add(table);
                                break;
                        }
                    }
                }
            }

            return list.toArray(new DaoQueryTable[list.size()]);
        }

        /**
         * Takes only the first declared table and maps it the way getTables does, so a union's
         * branches share one projection. Sideload tables get the product projections.
         */
        public String[] getDefaultProjections() {
            if ( mTables.length > 0 ) {
                DaoQueryTable table = mTables[0];
                if (NookApplication.hasFeature(2) && NookApplication.hasFeature(3)) {

                    switch (table) {
                        case PRODUCT:
                        case PRODUCT_WITH_APPS:
                        case SIDELOAD:
                        case SIDELOAD_WITH_APPS:
                            return DaoQueryTable.PRODUCT_WITH_APPS.getProjections();
                        case PRODUCT_WITH_VIDEO: case SIDELOAD_WITH_VIDEO: case SIDELOAD_FULL:
                            return DaoQueryTable.PRODUCT_FULL.getProjections();
                        default: return table.getProjections();
                    }
                }
                else if (NookApplication.hasFeature(2)) {
                    switch (table) {
                        case PRODUCT: case SIDELOAD:
                            return DaoQueryTable.PRODUCT_WITH_APPS.getProjections();
                        case PRODUCT_WITH_APPS: case SIDELOAD_WITH_APPS:
                            return DaoQueryTable.PRODUCT_WITH_APPS.getProjections();
                        case PRODUCT_WITH_VIDEO: case SIDELOAD_WITH_VIDEO: case SIDELOAD_FULL:
                            return DaoQueryTable.PRODUCT_FULL.getProjections();
                        default: return table.getProjections();
                    }
                }
                else if (NookApplication.hasFeature(3)) {
                    return table.getProjections();
                }
                else {
                    switch (table) {
                        case PRODUCT_WITH_APPS: case PRODUCT_WITH_VIDEO:
                        case SIDELOAD_WITH_APPS: case SIDELOAD_WITH_VIDEO:
                            return DaoQueryTable.PRODUCT.getProjections();
                        default: return table.getProjections();
                    }
                }
            }
            // Null only for a type with no tables, which no constant declares.
            return null;
        }

        public boolean canQueryWithOtherTypes() {
            // The types left out here are queried separately by queryMediaTypes and get no label
            // in the mediaTypes column.
            return this != ARCHIVED && this != UNSUPPORTED && this != MY_SHELVES && this != DOCS;
        }

        public final String getMediaTypeCriterion() {
            // Always the adult criterion, so the combined mediaTypes labels do not change with the
            // profile.
            return getAdultMediaCriteria();
        }

        /**
         * Magazines and newspapers are listed by subscription, with the issues under each.
         */
        public boolean isGroupedBySubscription() {
            return this == MAGAZINES || this == NEWSPAPERS || this == NEWSSTAND || this == ISSUES;
        }

        /**
         * Every list of titles, but the periodicals and the shelves, can be grouped by initials.
         */
        public boolean isGroupedByTitleInitials() {
            return !isGroupedBySubscription() && this != MY_SHELVES && this != SHELF_ITEM_SET;
        }

        public final char getTypeLabel() {
            // 'a' plus the ordinal: BOOKS 'a', COMICS 'b', MAGAZINES 'c'. Labels follow
            // declaration order, so inserting or reordering constants changes them.
            return (char) ('a' + ordinal());
        }

        protected String[] getStackSelectors() {
            return DEFAULT_STACK_SELECTOR;
        }
    }

    /**
     * Pairs a provider view with its projection and sideload flag. PRODUCT and PRODUCT_WITH_APPS
     * read the same view with different columns, and sideload tables join entitlements by path.
     */
    private enum DaoQueryTable {
        PRODUCT("library_items_products", PROJECTION_DEFAULT, false),
        PRODUCT_WITH_VIDEO("library_items_products_with_videos", PROJECTION_DEFAULT_WITH_VIDEO,false),
        PRODUCT_WITH_APPS("library_items_products", PROJECTION_DEFAULT_WITH_APPS, false),
        PRODUCT_FULL("library_items_products_with_videos", PROJECTION_DEFAULT_FULL, false),
        DEVICE_CONTENT("library_items_products", PROJECTION_DEFAULT_WITH_DEVICE_CONTENT, false),

        SIDELOAD("library_items_docs", PROJECTION_DEFAULT, true),
        SIDELOAD_WITH_VIDEO("library_items_docs_with_videos", PROJECTION_DEFAULT_WITH_VIDEO, true),
        SIDELOAD_WITH_APPS("library_items_docs", PROJECTION_DEFAULT_WITH_APPS, true),
        SIDELOAD_FULL("library_items_docs_with_videos", PROJECTION_DEFAULT_FULL, true),

        SHELF_STACKS("shelf_stacks", PROJECTION_DEFAULT_FULL_WITH_SHELF, false),
        SHELF_DISPLAY("shelf_display", PROJECTION_DEFAULT_FULL_WITH_SHELF, false),
        ;

        private String mTable;
        private String[] mProjections;
        private boolean mIsSideload = false;


        DaoQueryTable(final String table, final String[] projections, final boolean isSideload) {
            mTable = table;
            mProjections = projections;
            mIsSideload = isSideload;
        }

        public String getTable() {
            return mTable;
        }

        public String[] getProjections() {
            return mProjections;
        }

        public boolean isSideload() {
            return mIsSideload;
        }
    }

    /**
     * Only EN is used in this class.
     */
    private enum Language {
        EN,

        GB,

        FR {
            private final String[] ARTICLES =
                    { "le", "la", "l'", "les", "un", "une", "des", "du", "de la", "de l'" };

            @Override
            String[] getArticles() {
                return ARTICLES;
            }
        },

        IT {

            private final String[] ARTICLES =
                    { "il", "lo", "la", "l'", "i", "gli", "le", "un'", "uno", "una", "un",
                            "del", "dello", "della", "dell'", "dei", "degli", "degl'", "delle" };

            @Override
            String[] getArticles() {
                return ARTICLES;
            }
        },
        DE {

            private final String[] ARTICLES =
                    { "der", "die", "das", "des", "dem", "den", "ein", "eine", "einer", "eines", "einem", "einen" };

            @Override
            String[] getArticles() {
                return ARTICLES;
            }
        },

        ES {

            private final String[] ARTICLES =
                    { "el", "la", "lo", "los", "las", "un", "una", "unos", "unas" };

            @Override
            String[] getArticles() {
                return ARTICLES;
            }
        },

        PT {

            private final String[] ARTICLES =
                    { "o", "a", "os", "as", "um", "uma", "uns", "umas" };

            @Override
            String[] getArticles() {
                return ARTICLES;
            }
        };

        private static final String[] ARTICLES_EN = { "the", "a", "an" };

        private final HashMap< String, String > mExpressionCullingArticlesMap =
                new HashMap<String, String>();

        String[] getArticles() {
            return ARTICLES_EN;
        }

        /**
         * Returns the article-stripping expression for the column, built by
         * buildExpressionCullingArticles.
         */
        String getExpressionCullingArticles(String columnName) {
            String key = columnName;
            String map = mExpressionCullingArticlesMap.get(key);
            if (map == null) {
                map = buildExpressionCullingArticles(columnName);
                return map;
            }
            return map;
        }

        /**
         * For EN and "title": "(CASE WHEN title LIKE 'the %' THEN substr(title,5) WHEN title LIKE
         * 'a %' THEN substr(title,3) WHEN title LIKE 'an %' THEN substr(title,4) ELSE title END)".
         * substr is 1-based, so "The Hobbit" yields "Hobbit"; LIKE ignores ASCII case, so "THE
         * HOBBIT" matches too.
         */
        private String buildExpressionCullingArticles(String columnName) {
            StringBuilder expression = new StringBuilder();

            expression.append("(CASE ");
            for (String article : getArticles()) {
                expression
                        .append("WHEN ")
                        .append(columnName)
                        .append(" LIKE ")
                        .append(DatabaseUtils.sqlEscapeString(article + " %"))
                        .append(" THEN substr(")
                        .append(columnName)
                                // Add one more character to trim the space between the article and the
                                // remaining column value.
                        .append(",").append(article.length() + 2).append(") ");
            }
            expression
                    .append("ELSE ")
                    .append(columnName)
                    .append(" END)");
            return expression.toString();
        }
    }
}
