/*
 * Gathers the content URIs of the shop content provider, one nested class per table, all under one
 * provider authority. Each table class implements BaseColumns, directly or through the empty
 * column interfaces here, so callers get the standard _ID and _COUNT column names from it along
 * with CONTENT_URI. The column interfaces add no names of their own; they only group tables, so
 * Products, SearchProducts, CuratedListProducts and UserListProducts all count as ProductColumns.
 */
package com.bn.nook.constants;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ShopItems {
    public static final class Mappings implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.lorvoro.app.lib.providers.shop/mappings");
    }
    
    /**
     * Declares no columns; it only ties Links to BaseColumns.
     */
    protected interface LinkColumns extends BaseColumns {}

    public static final class Links implements LinkColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.lorvoro.app.lib.providers.shop/links");
    }
    
    public interface Extras extends BaseColumns {}
    public interface ProductColumns extends BaseColumns {}

    /**
     * Counts as both Extras and ProductColumns, which here gives it nothing beyond BaseColumns.
     */
    public static final class Products implements Extras, ProductColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.lorvoro.app.lib.providers.shop/products");
    }

    protected interface SearchColumns extends BaseColumns {}

    public static final class Searches implements SearchColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.lorvoro.app.lib.providers.shop/search");
    }

    public static final class SearchHistory implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.lorvoro.app.lib.providers.shop/search_history");
    }

    public static final class ProductReviews implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.lorvoro.app.lib.providers.shop/product_reviews");
    }

    /**
     * The only table typed as both product and search columns; unlike the final table classes it
     * can be subclassed.
     */
    public static class SearchProducts implements ProductColumns, SearchColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.lorvoro.app.lib.providers.shop/search_products");
    }

    public static class CuratedListProducts implements ProductColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.lorvoro.app.lib.providers.shop/curated_list_products");
    }

    public static class UserListProducts implements ProductColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.lorvoro.app.lib.providers.shop/user_list_products");
    }

    public static class UserLists implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.lorvoro.app.lib.providers.shop/user_lists");
    }

    public static class CuratedLists implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.lorvoro.app.lib.providers.shop/curated_lists");
    }
}
