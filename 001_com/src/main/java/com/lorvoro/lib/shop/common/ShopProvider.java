/*
 * Serves the shop cache from one SQLite database. Every operation picks its table from the URI's
 * first path segment, and a second segment filters to one _id. The three path names in LISTS are
 * virtual views. Reads on them join mappings with products, plus the list table when one is named.
 * Writes on them split each row into a products row and a mappings row. Each write notifies
 * observers on the URI it was called with. The schema is created once in onCreate and afterwards
 * only grows, through ALTER TABLE, when callers send columns it lacks.
 */
package com.lorvoro.lib.shop.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The shop's local cache (authority com.lorvoro.app.lib.providers.shop, the URIs of
 * com.bn.nook.constants.ShopItems): the products the shop showed, the searches and lists they
 * came in, the mappings between them (relation 0 curated list, 1 search, 2 browse history,
 * 3 wishlist, 4 user list), the search history and the product reviews. search_products and
 * curated_list_products read a list's products joined with the list, user_list_products the
 * mapped products of every relation (history and wishlist rows name their list in parent_id); they
 * take rows that carry both the mapping (parent_id, child_id, extra) and the product's columns.
 * A column a row brings that a table lacks is added to the table.
 */
public class ShopProvider extends ContentProvider {
    /**
     * Columns the products table starts with besides _id; they are declared without types, so
     * SQLite keeps each value in the storage class it arrives with.
     */
    private static final String[] PRODUCT_COLUMNS = {"producttype", "title", "author", "mainAuthorFirstName",
            "mainAuthorMiddleName", "mainAuthorLastName", "contributors", "publishdate", "avgrating", "ratings",
            "imgthumburl", "imgcoverurl", "shortsynopsis", "long_synopsis", "formatcode", "productcode",
            "subscription_ean", "onlineprice", "listprice", "iscoming", "sampleean", "browseable_minutes", "file_size",
            "soldby", "publisher", "deliveryfrequency", "deliveryfrequencystring", "issueean", "issueprice", "available",
            "subscription_price", "currentissuedate", "islendable", "is_compatible", "pottermore_url", "subauthdisc_value",
            "subauthdisc_type", "isSubscription", "timestamp", "currency_code", "series_id", "seriestitle", "isMature",
            "purchase_option", "ageRangeMin", "ageRangeMax", "extra_screenshot_urls", "age_range", "extra_version_name",
            "extra_version_code", "extra_version_date", "extra_requires_connectivity", "extra_supported_versions",
            "extra_support_email", "extra_support_url", "extra_support_phone", "extra_footprint", "language",
            "video_info", "pagecount", "salesrank", "isfree", "isrecent", "isbrowsable"};
    /** A list kind by its URI path: the list table and the mappings' relation. */
    private static final String[][] LISTS = {{"search_products", "search", "hash_id", "1"},
            {"curated_list_products", "curated_lists", "_id", "0"}, {"user_list_products", null, null, "4"}};
    /**
     * Keys that belong to the mappings row; insert moves these out of a list row and stores the
     * rest as the product.
     */
    private static final Set<String> MAPPING_COLUMNS = new HashSet<>(Arrays.asList("parent_id", "child_id", "extra"));

    /**
     * Created in onCreate; the database file only opens on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // This is version 1 and onUpgrade is empty, so the schema changes only through
        // addMissingColumns, never through version migration.
        helper = new SQLiteOpenHelper(getContext(), "shop.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE products (_id TEXT PRIMARY KEY, " + TextUtils.join(", ", PRODUCT_COLUMNS) + ")");
                db.execSQL("CREATE TABLE mappings (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id TEXT, child_id TEXT,"
                        + " relation INTEGER, extra TEXT, time_updated INTEGER)");
                // Storing a search whose hash_id is already present replaces the old row, and the
                // new row gets a new _id.
                db.execSQL("CREATE TABLE search (_id INTEGER PRIMARY KEY AUTOINCREMENT, hash_id TEXT UNIQUE ON CONFLICT REPLACE,"
                        + " keyword TEXT, query_type INTEGER, product_type INTEGER, sort_type INTEGER, query_language TEXT,"
                        + " expiration_date INTEGER, result_count INTEGER, timestamp INTEGER, cloud_list_hash_id TEXT)");
                // Callers supply _id themselves; a repeated id replaces the existing list row.
                db.execSQL("CREATE TABLE curated_lists (_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, name TEXT,"
                        + " result_count INTEGER, expiration_date INTEGER, cloud_list_hash_id TEXT)");
                db.execSQL("CREATE TABLE user_lists (_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, name TEXT, result_count INTEGER)");
                db.execSQL("CREATE TABLE links (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
                db.execSQL("CREATE TABLE search_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, query TEXT, timestamp INTEGER)");
                db.execSQL("CREATE TABLE product_reviews (_id INTEGER PRIMARY KEY AUTOINCREMENT, ean TEXT, review_id INTEGER,"
                        + " header TEXT, review TEXT, rating INTEGER, author TEXT, date INTEGER, is_nook_friend INTEGER,"
                        + " image_url TEXT, account_id TEXT, product_type INTEGER)");
                // a list's products go with the list
                for (String[] list : new String[][]{LISTS[0], LISTS[1]}) {
                    // For search this builds "CREATE TRIGGER search_delete AFTER DELETE ON search
                    // BEGIN DELETE FROM mappings WHERE relation=1 AND parent_id=OLD.hash_id; END".
                    // Search mappings therefore hang off hash_id and curated-list mappings off
                    // _id. User lists get no trigger.
                    db.execSQL("CREATE TRIGGER " + list[1] + "_delete AFTER DELETE ON " + list[1] + " BEGIN DELETE FROM mappings"
                            + " WHERE relation=" + list[3] + " AND parent_id=OLD." + list[2] + "; END");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table of a URI's first path segment; "search" is the searches' table. */
    private static String table(Uri uri) {
        // The segment right after the authority; a URI with no path segments throws here.
        return uri.getPathSegments().get(0);
    }

    /**
     * Returns the LISTS entry whose path name matches, or null for a plain table. That null is
     * what every operation tests to choose between direct table access and the mappings path.
     */
    private static String[] list(String table) {
        for (String[] list : LISTS) {
            if (list[0].equals(table)) {
                return list;
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String table = table(uri);
        String[] list = list(table);
        String where = selection;
        // A second segment selects one row by _id, quoted as an SQL string, e.g. search_products/7
        // gives mappings._id='7'. For list views the column is qualified as mappings._id because
        // the join has several _id columns.
        if (uri.getPathSegments().size() > 1) {
            where = concat((list != null ? "mappings." : "") + "_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()), selection);
        }
        if (list != null) {
            String from = "mappings JOIN products ON products._id=mappings.child_id";
            // search_products and curated_list_products also join their list table and keep only
            // mappings of that list's relation. user_list_products has no list table, so it
            // returns the mapped products of every relation.
            if (list[1] != null) {
                from += " JOIN " + list[1] + " ON mappings.parent_id=" + list[1] + "." + list[2];
                where = concat("mappings.relation=" + list[3], where);
            }
            String columns = projection == null ? "*" : TextUtils.join(", ", projection);
            // With no sort order, rows come back in mapping insertion order, which is the order
            // the list was stored.
            return db.rawQuery("SELECT " + columns + " FROM " + from + (TextUtils.isEmpty(where) ? "" : " WHERE " + where) + " ORDER BY "
                    + (sortOrder == null ? "mappings._id" : sortOrder), selectionArgs);
        }
        return db.query(table, projection, where, selectionArgs, null, null, sortOrder);
    }

    private static String concat(String a, String b) {
        // E.g. concat("relation=1", "keyword=?") gives "relation=1 AND (keyword=?)", and a null or
        // empty b gives a alone. The parentheses stop an OR in the caller's selection from
        // escaping the added condition.
        return TextUtils.isEmpty(b) ? a : a + " AND (" + b + ")";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = insert(db, table(uri), values);
        // Notifies on the URI as given, not on the row URI returned below.
        getContext().getContentResolver().notifyChange(uri, null);
        // The appended id is the row id of the plain table, or of the new mapping for a list view.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction covers the batch: if any row throws, the whole batch rolls back, the
        // exception propagates and no notification is sent.
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                insert(db, table(uri), v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Reports the number of rows passed in, not the number actually inserted.
        return values.length;
    }

    private long insert(SQLiteDatabase db, String table, ContentValues values) {
        String[] list = list(table);
        if (list == null) {
            // Direct mapping rows get the current time only when the caller sends none; list-view
            // rows below always get the current time.
            if (table.equals("mappings") && !values.containsKey("time_updated")) {
                values.put("time_updated", System.currentTimeMillis());
            }
            addMissingColumns(db, table, values);
            // CONFLICT_REPLACE makes a row with an existing key replace the old one, so a product
            // can be stored again under the same _id.
            return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        ContentValues mapping = new ContentValues();
        // the product's values keep their types: contributors and purchase_option are blobs
        ContentValues product = new ContentValues(values);
        // Mapping keys are copied as strings and removed from the product copy; e.g. {child_id,
        // parent_id, title} becomes the mapping {child_id, parent_id} and the product {title}.
        for (String key : MAPPING_COLUMNS) {
            if (values.containsKey(key)) {
                mapping.put(key, values.getAsString(key));
                product.remove(key);
            }
        }
        // The relation comes from the URI path, never from the row.
        mapping.put("relation", Integer.parseInt(list[3]));
        mapping.put("time_updated", System.currentTimeMillis());
        // A row holding only mapping keys links a product already cached and leaves products
        // untouched. Otherwise the product is stored with child_id as its _id.
        if (product.size() > 0) {
            product.put("_id", values.getAsString("child_id"));
            addMissingColumns(db, "products", product);
            db.insertWithOnConflict("products", null, product, SQLiteDatabase.CONFLICT_REPLACE);
        }
        // Each call adds a new mapping, even for a pair already stored, because mappings has no
        // unique key besides _id.
        return db.insert("mappings", null, mapping);
    }

    private static void addMissingColumns(SQLiteDatabase db, String table, ContentValues values) {
        Set<String> columns = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(1));
            }
        }
        for (String key : values.keySet()) {
            if (!columns.contains(key)) {
                // Added without a type, so stored values keep their own storage class; the key is
                // used as the column name exactly as given.
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = table(uri);
        String[] list = list(table);
        if (uri.getPathSegments().size() > 1) {
            // Unlike in query, _id is not qualified here, because every update targets a single
            // table.
            selection = concat("_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()), selection);
        }
        // Plain tables update themselves; search_products and curated_list_products update their
        // list tables (search, curated_lists); user_list_products updates mappings.
        String target = list == null ? table : list[1] == null ? "mappings" : list[1];
        // New keys become columns first, so the update is not rejected for naming an unknown
        // column.
        addMissingColumns(db, target, values);
        int count = db.update(target, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = table(uri);
        String[] list = list(table);
        int count;
        if (uri.getPathSegments().size() > 1) {
            selection = concat("_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()), selection);
        }
        if (list != null) {
            // List views delete mappings only, never products. Search and curated views limit the
            // delete to their relation; the user view deletes matching mappings of any relation.
            count = db.delete("mappings", list[1] == null ? selection : concat("relation=" + list[3], selection), selectionArgs);
        } else {
            // Callers may use reference_count in a products selection, e.g. "reference_count=0"
            // deletes every product that no mapping names.
            if (table.equals("products") && selection != null) {
                // a product's references are the mappings that name it
                selection = selection.replace("reference_count",
                        "(SELECT count(*) FROM mappings WHERE mappings.child_id=products._id)");
            }
            count = db.delete(table, selection, selectionArgs);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always the directory form, even for a single-row URI; e.g. products gives
        // vnd.android.cursor.dir/vnd.lorvoro.shop.products.
        return "vnd.android.cursor.dir/vnd.lorvoro.shop." + table(uri);
    }
}
