/*
 * Collects the content Uris of one provider authority as constants, parsed once when the class
 * loads. Products and Entitlements each have a base Uri plus client, syncin, syncack and three
 * syncout variants. The other paths name library views, counts, current-profile filters, search
 * and profile settings. The class only defines the Uris and performs no queries itself.
 */
package com.bn.nook.cloud.client35;

import android.net.Uri;

public class ProductsProviderAPI {
    /**
     * Package-private, so only code in this package can name its four states; it has no fields or
     * behaviour beyond the constants.
     */
    enum ContentState {
        ACTIVE_ALL, ACTIVE_DOWNLOADED, ARCHIVED, UNSUPPORTED
    };

    /**
     * Base Products Uri. Uri.equals compares the full strings, so this capitalised Products path
     * is a different Uri from CONTENT_URI_PRODUCTS, which uses lowercase products.
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/Products");//$NON-NLS-1$
    /**
     * A single-segment path directly under the authority, not nested under Products.
     */
    public static final Uri CONTENT_URI_ALL_PRODUCTS_REGARDLESS_OF_SYNC_STATUS = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/productregardlessofsyncstatus");//$NON-NLS-1$

    /**
     * The client, syncin, syncack and three syncout Uris each append one segment to the Products
     * path. The ENTITLEMENTS_ constants repeat the same six suffixes under Entitlements.
     */
    public static final Uri CONTENT_URI_CLIENT = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/Products/client");//$NON-NLS-1$

    public static final Uri CONTENT_URI_SYNC_IN = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/Products/syncin");//$NON-NLS-1$

    public static final Uri CONTENT_URI_SYNC_ACK = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/Products/syncack");//$NON-NLS-1$

    /**
     * Adds, updates and deletes are separate Uris, so each kind of outgoing change has its own
     * path.
     */
    public static final Uri CONTENT_URI_SYNC_OUT_ADDS = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/Products/syncoutadds");//$NON-NLS-1$

    public static final Uri CONTENT_URI_SYNC_OUT_UPDATES = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/Products/syncoutupdates");//$NON-NLS-1$

    public static final Uri CONTENT_URI_SYNC_OUT_DELETES = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/Products/syncoutdeletes");//$NON-NLS-1$

    public static final Uri CONTENT_URI_PRODUCTS = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/products");//$NON-NLS-1$

    /**
     * dropproducts and dropdocs are root-level paths, parallel to the products and docs paths.
     */
    public static final Uri CONTENT_URI_DROP_PRODUCTS = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/dropproducts");//$NON-NLS-1$

    public static final Uri CONTENT_URI_DROP_DOCS = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/dropdocs");//$NON-NLS-1$

    /**
     * The constant's name says sideloaded content, but the path segment is docs, the same word
     * that dropdocs uses.
     */
    public static final Uri CONTENT_URI_SIDELOADED_CONTENT = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/docs");//$NON-NLS-1$

    public static final Uri CONTENT_URI_VIEW_LIB_ITEMS = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/libitems");//$NON-NLS-1$

    public static final Uri CONTENT_URI_UPDATE_DL_PROGRESS = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/updatedlprogress");//$NON-NLS-1$

    /**
     * The V2 views use upper-case path segments, unlike the lower-case libitems Uri. The
     * WITHOUT_SIDELOADED variant differs only by its suffix.
     */
    public static final Uri CONTENT_URI_VIEW_LIB_ITEMS_V2 = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/LIB_ITEMS_V2");

    public static final Uri CONTENT_URI_VIEW_LIB_ITEMS_V2_WITHOUT_SIDELOADED = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/LIB_ITEMS_V2_WITHOUT_SIDELOADED");

    /**
     * DEBUG_DUPE_COUNT, LIB_ITEM_COUNT and DOC_ITEM_COUNT are single upper-case segments at the
     * authority root.
     */
    public static final Uri CONTENT_URI_DEBUG_DUPE_COUNT = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/DEBUG_DUPE_COUNT");

    public static final Uri CONTENT_URI_LIB_ITEM_COUNT = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/LIB_ITEM_COUNT");

    public static final Uri CONTENT_URI_DOC_ITEM_COUNT = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/DOC_ITEM_COUNT");

    /**
     * One of the few nested paths outside Products and Entitlements. Its second segment,
     * currentprofile, is lower-case, while LIB_STACK is upper-case.
     */
    public static final Uri CONTENT_URI_LIB_STACK_CURRENT_PROFILE = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/LIB_STACK/currentprofile");

    /**
     * The current-profile library item views come as a full set and a set without sideloaded
     * items, mirroring the V2 pair.
     */
    public static final Uri CONTENT_URI_VIEW_LIB_ITEMS_CURRENT_PROFILE = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/libitemsforcurrentprofile");//$NON-NLS-1$

    public static final Uri CONTENT_URI_VIEW_LIB_ITEMS_WITH_OUT_SIDE_LOADED_CURRENT_PROFILE = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/libitemsforcurrentprofilewithoutsideloadeditems");//$NON-NLS-1$

    public static final Uri CONTENT_URI_VIEW_ALL_PRODUCTS_FOR_CURRENT_PROFILE = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/allproductsforcurrentprofile");//$NON-NLS-1$

    /**
     * Each of the six _FILTER_FOR_CURRENT_PROFILE Uris uses its constant's name, minus
     * CONTENT_URI_, as its single path segment, letter for letter.
     */
    public static final Uri CONTENT_URI_VIEW_ALL_ITEMS_FILTER_FOR_CURRENT_PROFILE = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/VIEW_ALL_ITEMS_FILTER_FOR_CURRENT_PROFILE");//$NON-NLS-1$

    public static final Uri CONTENT_URI_VIEW_BOOKS_FILTER_FOR_CURRENT_PROFILE = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/VIEW_BOOKS_FILTER_FOR_CURRENT_PROFILE");//$NON-NLS-1$

    public static final Uri CONTENT_URI_VIEW_MAGAZINES_FILTER_FOR_CURRENT_PROFILE = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/VIEW_MAGAZINES_FILTER_FOR_CURRENT_PROFILE");//$NON-NLS-1$

    public static final Uri CONTENT_URI_VIEW_NEWS_PAPER_FILTER_FOR_CURRENT_PROFILE = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/VIEW_NEWS_PAPER_FILTER_FOR_CURRENT_PROFILE");//$NON-NLS-1$

    public static final Uri CONTENT_URI_VIEW_ARCHIVE_FILTER_FOR_CURRENT_PROFILE = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/VIEW_ARCHIVE_FILTER_FOR_CURRENT_PROFILE");//$NON-NLS-1$

    public static final Uri CONTENT_URI_VIEW_EVERYTHING_ELSE_FILTER_FOR_CURRENT_PROFILE = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/VIEW_EVERYTHING_ELSE_FILTER_FOR_CURRENT_PROFILE");//$NON-NLS-1$

    public static final Uri CONTENT_URI_VIEW_MY_DOCUMETS_FILTER_FOR_CURRENT_PROFILE = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/VIEW_MY_DOCUMETS_FILTER_FOR_CURRENT_PROFILE");//$NON-NLS-1$

    /**
     * The search Uri is the base. The suggest Uri appends search_suggest_query, the segment that
     * Android's search framework uses for suggestion queries
     * (SearchManager.SUGGEST_URI_PATH_QUERY).
     */
    public static final Uri CONTENT_URI_PRODUCTS_SEARCH = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/search");

    public static final Uri CONTENT_URI_PRODUCTS_SEARCH_SUGGESTS = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/search/search_suggest_query");

    /**
     * Base Entitlements Uri. The six constants after it add client, syncin, syncack and the three
     * syncout suffixes, mirroring the Products set.
     */
    public static final Uri ENTITLEMENTS_CONTENT_URI = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/Entitlements");//$NON-NLS-1$

    public static final Uri ENTITLEMENTS_CONTENT_URI_CLIENT = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/Entitlements/client");//$NON-NLS-1$

    public static final Uri ENTITLEMENTS_CONTENT_URI_SYNC_IN = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/Entitlements/syncin");//$NON-NLS-1$

    public static final Uri ENTITLEMENTS_CONTENT_URI_SYNC_ACK = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/Entitlements/syncack");//$NON-NLS-1$

    public static final Uri ENTITLEMENTS_CONTENT_URI_SYNC_OUT_ADDS = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/Entitlements/syncoutadds");//$NON-NLS-1$

    public static final Uri ENTITLEMENTS_CONTENT_URI_SYNC_OUT_UPDATES = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/Entitlements/syncoutupdates");//$NON-NLS-1$

    public static final Uri ENTITLEMENTS_CONTENT_URI_SYNC_OUT_DELETES = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/Entitlements/syncoutdeletes");//$NON-NLS-1$

    /**
     * ENTITLEMENTS_UPDATE_LOCAL_COL and ENTITLEMENTS_FOR_SIDE_LOADED_CONTENT are upper-case
     * root-level paths, not nested under the Entitlements segment.
     */
    public static final Uri CONTENT_URI_ENTITLEMENTS_UPDATE_LOCAL_COL = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/ENTITLEMENTS_UPDATE_LOCAL_COL");//$NON-NLS-1$

    public static final Uri CONTENT_URI_ENTITLEMENTS_FOR_SIDE_LOADED_CONTENT = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/ENTITLEMENTS_FOR_SIDE_LOADED_CONTENT");//$NON-NLS-1$

    /**
     * A single upper-case segment at the authority root.
     */
    public static final Uri CONTENT_URI_PERSISTING_LAST_READ = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/PERSISTING_LAST_READ");//$NON-NLS-1$

    /**
     * Mixed-case like Products and Entitlements, but no client or sync variants are defined for it
     * here.
     */
    public static final Uri PROFILE_SETTINGS_CONTENT_URI = Uri
            .parse("content://com.lorvoro.lib.nookcore.providers.productsprovider/ProfileSettings");

}
