package com.lorvoro.library.common.dao;

import android.net.Uri;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

// Shared constants: URIs, sort orders, column projections and selection strings used for library queries.
public class LibraryDao
{
    private static final String TAG = LibraryDao.class.getSimpleName();
    private static final boolean TRACE = D.D;

    /**
     * This list holds one null element and is not empty. Iterating over it yields a single null
     * criterion.
     */
    private static final List<String> EMPTY_CRITERIA = Collections.singletonList(null);

    private static Uri
    CONTENT_URI_SHELF_ALL = Shelf.EXTERNAL_CONTENT_URI,
    CONTENT_URI_SHELF = Shelf.EXTERNAL_CONTENT_URI_CLIENT,
    CONTENT_URI_SHELF_ITEM = ShelfItem.EXTERNAL_CONTENT_URI_CLIENT,
    CONTENT_URI_SHELF_DISPLAY = ShelfDisplay.EXTERNAL_CONTENT_URI,
    CONTENT_URI_PRODUCTS_VIDEO = ProductVideo.EXTERNAL_CONTENT_URI,
    CONTENT_URI_ENTITLEMENT_PRODUCTS_VIDEO = EntitlementsProducts.EXTERNAL_CONTENT_URI,
    CONTENT_URI_LIBRARY_ITEMS = LibraryItems.EXTERNAL_CONTENT_URI
    ;

    private static final HashMap<Uri, String> sContentUriToTableNameMap;
    static {
        sContentUriToTableNameMap = new HashMap<Uri, String>();
        // Static initializers run in textual order, so this block must stay below the URI fields;
        // moved above them, every key would be null. Looking up a Uri not put here, such as
        // CONTENT_URI_SHELF_ALL or CONTENT_URI_LIBRARY_ITEMS, returns null.
        sContentUriToTableNameMap.put(CONTENT_URI_SHELF, "shelf");
        sContentUriToTableNameMap.put(CONTENT_URI_SHELF_ITEM, "shelf_item");
        sContentUriToTableNameMap.put(CONTENT_URI_SHELF_DISPLAY, "shelf_display");
        sContentUriToTableNameMap.put(CONTENT_URI_PRODUCTS_VIDEO, "library_items_products_with_videos");
        sContentUriToTableNameMap.put(CONTENT_URI_ENTITLEMENT_PRODUCTS_VIDEO, "entitlements_products_view");
    }

    /**
     * Each sort array holds pairs of SQL expression and direction. In SQLite, multi-argument max()
     * returns NULL if any argument is NULL, so the COALESCE is needed. A never-opened item added
     * at 100 sorts by 100; if it was opened at 250, it sorts by 250.
     */
    private static final String[] SORT_ORDER_ENTITLEMENT_ITEMS_BY_MAX_DATE_ADDED_LAST_ACCESSED =
            new String[] { "max(COALESCE(last_accessed_date,0),date_added)", "DESC" };
    private static final String[] SORT_ORDER_RECENT_PURCHASED = new String[] { "date_added", "DESC" };
    private static final String[] SORT_ORDER_ACTIVE_SHELF_RECENT = new String[] { "last_accessed_date", "DESC", "isSample=1", "DESC", "date_published", "DESC" };
    /**
     * stackTitle is an alias defined in EXTRA_DEFAULT_COLUMNS(_WITH_VIDEO), and l.product_type
     * needs the table alias l. These sorts therefore only work with a matching projection and FROM
     * clause. The CASE term orders types 2 and 3 newest first; every other row gets the constant
     * 1, so this term leaves their order unchanged.
     */
    private static final String[] SORT_ORDER_ITEMS_BY_TITLE = new String[] {
        Language.EN.getExpressionCullingArticles("stackTitle") + " COLLATE LOCALIZED", "ASC",
        "isSubscription", "DESC",
        "(CASE WHEN (l.product_type=3 OR l.product_type=2) THEN date_published ELSE 1 END)", "DESC",
        Language.EN.getExpressionCullingArticles("title") + " COLLATE LOCALIZED", "ASC"
    };
    /**
     * Only the stack title is reversed. Titles inside a stack still run A to Z.
     */
    private static final String[] SORT_ORDER_ITEMS_BY_TITLE_Z_A = new String[] {
        Language.EN.getExpressionCullingArticles("stackTitle") + " COLLATE LOCALIZED", "DESC",
        "isSubscription", "DESC",
        "(CASE WHEN (l.product_type=3 OR l.product_type=2) THEN date_published ELSE 1 END)", "DESC",
        Language.EN.getExpressionCullingArticles("title") + " COLLATE LOCALIZED", "ASC"
    };
    /**
     * The boolean term is 0 or 1, so ASC puts rows with a NULL or single-space last name after all
     * named authors.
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

    private static final String[] SORT_ORDER_ITEMS_BY_LAST_ACCESSED_DATE = new String[] {
        "max(COALESCE(last_accessed_date,0),date_added)", "DESC",
            "seriesNumber", "ASC",
            "episodeSeqNO", "ASC",
            "date_published", "DESC"
    };
    private static final String[] SORT_ORDER_ITEMS_BY_DATE_PUBLISHED = new String[] {
        "date_published", "DESC",
            "seriesNumber", "ASC",
            "episodeSeqNO", "ASC",
        "max(COALESCE(last_accessed_date,0),date_added)", "DESC"
    };

    private static final String[] SORT_ORDER_ITEMS_BY_DATE_PUBLISHED_OLDEST_NEWEST = new String[] {
            "date_published", "ASC",
            "seriesNumber", "ASC",
            "episodeSeqNO", "ASC",
            "max(COALESCE(last_accessed_date,0),date_added)", "DESC"
    };
    /**
     * The missing-author flag comes after the name columns here. NULL last names therefore sort
     * first, because SQLite orders NULL lowest in ASC.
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
    private static final String[] SORT_STACK_ITEMS_BY_SERIES_FIRST_LAST = new String[] {
            "seriesId", "DESC",
            "seriesNumber", "ASC"
    };
    private static final String[] SORT_STACK_ITEMS_BY_SERIES_LAST_FIRST = new String[] {
            "seriesId", "DESC",
            "seriesNumber", "DESC"
    };
    private static final String[] SORT_STACK_ITEMS_BY_AUTHOR_A_Z = new String[] {
            "(mainAuthorLastName IS NULL OR mainAuthorLastName=' ')", "ASC",
            "mainAuthorLastName COLLATE LOCALIZED", "ASC",
            "mainAuthorFirstName COLLATE LOCALIZED", "ASC",
            "mainAuthorMiddleName COLLATE LOCALIZED", "ASC"
    };
    /**
     * Reversing the flag puts rows without an author first.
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

    private static final String[] SHELFDISPLAY_COLUMNS = {
            "shelf_id",
            "shelf_name",
            "library_item_id",
            "shelf_item_date_modified",
            "profileId"
    };
    private static final String[] ENTITLEMENTS_COLUMNS = {
            "profileId",
            "last_accessed_date",
            "time_added",
            "pagenumber",
            "markasread"
    };
    private static final String[] ENTITLEMENTS_MAX_LAST_ACCESSED_DATE_SUBQUERY_COLUMNS = new String[] {
        "profileId",
        "isEntitled",
        "ean",
        "sideload_path",
        "last_accessed_date",
        "time_added",
        "pagenumber",
        "markasread"
    };

    /**
     * The aliases are the column names Android search suggestions read. IFNULL is needed because
     * || with NULL yields NULL. A title "A" with no other fields still gives a match of "A"
     * followed by three spaces.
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
     * Subscriptions key on their own ean and issues on subscription_ean, so both end up with the
     * same subStackEan.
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
     * Same as EXTRA_DEFAULT_COLUMNS, but seasonTitle is tried before falling back to title.
     */
    private static final String[] EXTRA_DEFAULT_COLUMNS_WITH_VIDEO = {
            "isHidden",
            "CASE WHEN isSubscription=1 THEN ean ELSE subscription_ean END AS subStackEan",
            "(CASE WHEN subscriptionTitle IS NOT NULL THEN subscriptionTitle WHEN seasonTitle IS NOT NULL THEN seasonTitle ELSE title END) AS stackTitle",
            "mainAuthorLastName",
            "mainAuthorMiddleName",
            "mainAuthorFirstName",
            "page_count"
    };

    /**
     * These concatenations read EXTRA_DEFAULT_COLUMNS and ENTITLEMENTS_COLUMNS at class init, so
     * those arrays must be declared above; declared later, they would still be null here.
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

    private static final String[] PROJECTION_SHELF_HEADERS = {
        "_id",
        "shelf_name",
        "total_library_items",
        "shelf_date_modified",
        "profileId"
    };
    /**
     * DISTINCT applies to the whole selected row, not only to shelf_id.
     */
    private static final String[] PROJECTION_DISTINCT_SHELF_HEADERS = {
            "DISTINCT shelf_id",
            "shelf_name",
            "total_library_items",
            "shelf_date_modified",
            "profileId"
    };
    private static final String[] PROJECTION_SHELF_ITEM_IDS = { "library_item_id" };

    private static final String SELECTION_CRITERIA_LOCKER_ACTIVE = "locker_status = " + Product.LOCKER_STATUS_ACTIVE;

    /**
     * Unlike SELECTION_CRITERIA_LOCKER_ACTIVE, this also admits locker_status 0.
     */
    private static final String SELECTION_CRITERIA_LOCKER_ACTIVE_OR_SIDELOADED = "locker_status IN ( 0, " + Product.LOCKER_STATUS_ACTIVE + ")";

    private static final String SELECTION_CRITERIA_ARCHIVED = "locker_status=" + Product.LOCKER_STATUS_ARCHIVED;

    static {
        // SQLite evaluates & before =, so "category_hint & 2 = 2" means (category_hint & 2) = 2.
        // With the arguments below this formats to "l.product_type IN (1, 4) AND (category_hint &
        // 2 = 2 OR category_hint IS NULL)". Locale.ENGLISH keeps %d as ASCII digits whatever the
        // device locale is.
        SELECTION_CRITERIA_BOOKS_NO_KIDS = String.format(Locale.ENGLISH,
                "%s IN (%d, %d) AND (%s & %d = %d OR %s IS NULL)",
                "l.product_type", 1, 4, "category_hint", 2, 2, "category_hint");
    }

    private static final String SELECTION_CRITERIA_BOOKS = String.format(Locale.ENGLISH,
            "%s IN (%d, %d) AND (%s & %d = %d OR %s IS NULL)",
            "l.product_type", 1, 4, "category_hint", 1, 1, "category_hint");

    static {
        // A row matches on bit 2 or bit 64 of category_hint. Rows with a NULL category_hint always
        // pass.
        SELECTION_CRITERIA_KIDS_PROFILE_BOOKS = String.format(Locale.ENGLISH,
                "%s IN (%d, %d) AND (%s & %d = %d OR %s & %d = %d OR %s IS NULL)",
                "l.product_type", 1, 4, "category_hint", 2, 2, "category_hint", 64, 64, "category_hint");

        // Only product_type 1 is matched here, not 4 as in the book filters.
        SELECTION_CRITERIA_COMICS = String.format(Locale.ENGLISH,
                "%s = %d AND (%s & %d = %d OR %s IS NULL)",
                "l.product_type", 1, "category_hint", 4, 4, "category_hint");

        // SELECTION_CRITERIA_BOOKS is assigned earlier in textual order, so it is already set when
        // this string is built. The same ordering rule applies to SELECTION_CRITERIA_VIDEOS, which
        // is used further down.
        SELECTION_CRITERIA_BOOKS_OR_NEWSSTAND =
                "(" + SELECTION_CRITERIA_BOOKS
                        + " OR ((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3'))))";

        SELECTION_CRITERIA_VIDEOS = String.format(Locale.ENGLISH,
                "%s IN (%d, %d)",
                "l.product_type", 5, 6);

        SELECTION_CRITERIA_KIDS = String.format(Locale.ENGLISH,"(%s & %d = %d)", "category_hint", 64, 64);

        SELECTION_CRITERIA_GAMES = String.format(Locale.ENGLISH,"(%s & %d = %d)", "category_hint", 128, 128);

        SELECTION_CRITERIA_IN_DEVICE_OR_VIDEO = "((_data IS NOT NULL OR productSubTypeCode='B0') OR "
                + SELECTION_CRITERIA_VIDEOS + " OR productSubTypeCode='N5')";

        // A NULL last_accessed_date fails this test as well, because NULL != 0 is NULL in SQL.
        SELECTION_CRITERIA_RECENT_DRAWER = Clause.AND.build("last_accessed_date!=0");

        // "IS NOT 7" keeps rows whose downloadRestrictionCause is NULL, which "!= 7" would drop.
        // The last term removes status-0 rows that have an assetID.
        SELECTION_CRITERIA_ALL_PLUS_SHOP_AND_LIBRARY = Clause.AND.build(SELECTION_CRITERIA_LOCKER_ACTIVE_OR_SIDELOADED,
                "downloadRestrictionCause IS NOT 7",
                "NOT (locker_status = 0 AND assetID IS NOT NULL)");

        // "IS NOT 1" also lets rows with a NULL isHideOnHome through.
        SELECTION_CRITERIA_SHOWED_ON_HOME = "((isHideOnHome IS NOT 1 ) AND ("+SELECTION_CRITERIA_LOCKER_ACTIVE_OR_SIDELOADED+"))";

        // "IS NOT" keeps rows whose locker_status is NULL.
        SELECTION_CRITERIA_NOT_LOCKER_DELETED = "locker_status IS NOT " + Product.LOCKER_STATUS_DELETED;

        // The last alternative admits status-0 rows only after they have been opened.
        SELECTION_CRITERIA_CURRENT_READ_SUPPORTED_CONTENT =
                "(" + SELECTION_CRITERIA_BOOKS_OR_NEWSSTAND
            + " OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')) OR (last_accessed_date!=0 AND locker_status = 0))";
        SELECTION_CRITERIA_ACTIVE_SHELF_ISSUE_ITEMS =
            "(((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')) OR l.product_type=7)"
            + " OR " + SELECTION_CRITERIA_VIDEOS + ")";
    }
}
