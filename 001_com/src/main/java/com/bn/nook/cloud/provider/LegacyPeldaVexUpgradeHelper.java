/*
 * Upgrades an existing SQLite library database through numbered schema steps that add columns,
 * indexes, triggers and views, or rebuild tables, for products, sideloaded documents, shelves and
 * entitlements. updateDatabase is the entry point: it runs, in ascending order, each step whose
 * number is greater than fromVersion, with two steps also requiring a nonzero fromVersion. Each
 * step has its own try/catch, so a failure is logged and the following steps still run. The base
 * schema comes from onCreateSchema through PeldaVexSchema, and later steps call
 * createNewLibraryItemsProductView and createSchemaForUser to rebuild the shared products view and
 * the per-user docs_N and shelf_item_N objects. Both helpers keep one rule: each
 * library_items_docs_N view must list the same columns in the same order as
 * library_items_products, because library_items_N stacks the two with UNION ALL.
 */
package com.bn.nook.cloud.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.preferences.Preferences;
import com.lorvoro.encore.D;
import com.lorvoro.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds no state apart from the log tag. Every method works only through the SQLiteDatabase it is
 * given, so the order of calls inside updateDatabase is the only sequencing the class imposes.
 */
public class LegacyPeldaVexUpgradeHelper {

    /**
     * Tag written on every log line from this class; it is an instance field, but every instance
     * computes the same simple class name.
     */
    private final String TAG = LegacyPeldaVexUpgradeHelper.class.getSimpleName();

    /**
     * Steps are cumulative thresholds. A database at 520 runs the steps for 521 through 532, and
     * one at 0 runs all of them except the 531 and 532 steps, which also require fromVersion != 0.
     * A thrown exception ends only the current step: statements that ran before the failure in
     * that step stay applied, and later steps still run. toVersion is only logged, internalDb is
     * only passed on to PeldaVexSchema, and context is only used by the preference and broadcast
     * steps at the end.
     */
    public void updateDatabase(SQLiteDatabase db, boolean internalDb, int fromVersion, int toVersion, Context context) {
        Log.d(TAG, "updateDatabase(from=" + fromVersion + ",to=" + toVersion + ")");
        // Step 500 builds the whole base schema from onCreateSchema inside PeldaVexSchema's
        // transaction. If any statement fails with a SQLException there, for example because a
        // table already exists, the whole base schema is rolled back and only a log line results,
        // because PeldaVexSchema catches that exception itself.
        if (fromVersion < 500) {
            try {
                PeldaVexSchema(db, internalDb);
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 500", e);
            }
        }
        // Adds an index on nookvideos.fulfillmentEAN. The statement has no IF NOT EXISTS, so on a
        // database that already has the index it throws; the error is only logged and the
        // following steps still run.
        if (fromVersion < 502) {
            try {
                db.execSQL("CREATE INDEX nookvideos_fulfillment_ean_index on nookvideos(fulfillmentEAN);");
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 502", e);
            }
        }
        // Adds an index on entitlements(profileId, isEntitled) and two triggers that remove shelf
        // items when an entitlement is lost. The three statements run in order inside one try, so
        // if the index already exists the triggers are not created either.
        if (fromVersion < 503) {
            try {
                db.execSQL("CREATE INDEX entitlements_profile_isentitled on entitlements(profileId, isEntitled);");
                // After an entitlement row with an EAN is deleted, this deletes each shelf_item
                // row that sits on a shelf of the same profile and points at a product with that
                // EAN. The correlated (SELECT 1 ...) yields 1 when the row's library_item_id is in
                // that joined set and NULL otherwise, so only matching rows are deleted. The
                // product URI compared is the peldavex/products/ prefix followed by the product
                // _id.
                db.execSQL("CREATE TRIGGER delete_shelf_items_after_unentitle_1 AFTER DELETE ON entitlements " +
                        "WHEN old.ean IS NOT NULL BEGIN " +
                        "DELETE FROM shelf_item " +
                        "WHERE (SELECT 1 FROM (SELECT * FROM (SELECT * FROM shelf WHERE profileId=old.profileId) AS s " +
                        "JOIN shelf_item si ON s._id=si.shelf_id " +
                        "JOIN (SELECT * FROM products WHERE ean=old.ean) AS p " +
                        "ON si.library_item_id='content://com.lorvoro.app.lib.providers.nookdata/peldavex/products/'||p._id) AS sl " +
                        "WHERE shelf_item.library_item_id=sl.library_item_id); END;");
                // Same cleanup as the delete trigger, but it fires when isEntitled is updated and
                // the new value is 0. It reads new.profileId and new.ean instead of the old
                // values, and an update that leaves ean NULL removes nothing.
                db.execSQL("CREATE TRIGGER delete_shelf_items_after_unentitle_2 AFTER UPDATE OF isEntitled ON entitlements " +
                        "WHEN new.isEntitled=0 AND new.ean IS NOT NULL BEGIN " +
                        "DELETE FROM shelf_item " +
                        "WHERE (SELECT 1 FROM (SELECT * FROM (SELECT * FROM shelf WHERE profileId=new.profileId) AS s " +
                        "JOIN shelf_item si ON s._id=si.shelf_id " +
                        "JOIN (SELECT * FROM products WHERE ean=new.ean) AS p " +
                        "ON si.library_item_id='content://com.lorvoro.app.lib.providers.nookdata/peldavex/products/'||p._id) AS sl " +
                        "WHERE shelf_item.library_item_id=sl.library_item_id); END;");
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 503", e);
            }
        }
        // Adds rental_days to nookvideos and rebuilds every view layered over nookvideos in
        // dependency order: first the products/video join, then entitlements_products_view and
        // library_items_products on top of it, then the docs view, and last library_items, which
        // unions the two library views.
        if (fromVersion < 506) {
            try {
                // Existing video rows read rental_days as 0 through the DEFAULT, and new rows get
                // 0 when no value is given.
                db.execSQL("ALTER TABLE nookvideos ADD COLUMN rental_days INTEGER DEFAULT 0");

                // The view is dropped and recreated so that its definition is built against the
                // altered nookvideos table. Every view that selects from it is rebuilt further
                // down in the same step.
                db.execSQL("DROP VIEW IF EXISTS product_nookvideos_view");
                // LEFT JOIN keeps every product. A product with no nookvideos row for its EAN
                // still appears, with NULL in all video columns, including the new rental_days.
                db.execSQL("CREATE VIEW product_nookvideos_view " +
                        "AS SELECT * FROM products AS p " +
                        "LEFT JOIN nookvideos AS nv " +
                        "ON p.ean=nv.ean");

                db.execSQL("DROP VIEW IF EXISTS entitlements_products_view");
                // This is an inner join on EAN, so a product with no entitlement row is absent
                // from the view. A product entitled to several profiles appears once per
                // entitlement row, because entitlements allows one row per (profileId, ean) pair.
                db.execSQL("CREATE VIEW entitlements_products_view " +
                        "AS SELECT * FROM product_nookvideos_view AS p " +
                        "JOIN entitlements AS e " +
                        "ON p.ean=e.ean");

                // library_items_products now reads from product_nookvideos_view
                final String libraryItemsProducts =
                        "CREATE VIEW library_items_products AS "
                                + "SELECT "
                                + "'content://com.lorvoro.app.lib.providers.nookdata/products/'||_id AS _id,"
                                + "_id AS row_id,"
                                + "ean ,"
                                + "_data,"
                                + "_size,"
                                + "product_type,"
                                + "NULL as mime_type,"
                                + "NULL as _display_name,"
                                + "storage_location,"
                                + "product_code,"
                                + "title,"
                                + "format_code ,"
                                + "purchase_status,"
                                + "authors,"
                                + "mainAuthorFirstName,"
                                + "mainAuthorMiddleName,"
                                + "mainAuthorLastName,"
                                + "publisher,"
                                + "date_published,"
                                + "date_added,"
                                + "date_modified,"
                                + "date_last_accessed,"
                                + "thumb_image,"
                                + "cover_image,"
                                + "rating,"
                                + "user_rating,"
                                + "subscription_ean,"
                                + "isSubscription ,"
                                + "isSample,"
                                + "locker_delivery_id,"
                                + "locker_status,"
                                + "short_synopsis,"
                                + "lendable,"
                                + "lending_state,"
                                + "lendee,"
                                + "lender,"
                                + "lend_message,"
                                + "lend_id,"
                                + "lend_offer_expires,"
                                + "lend_starts,"
                                + "lend_ends,"
                                + "category,"
                                + "luid,"
                                + "sync_status,"
                                + "isNew,"
                                + "page_count,"
                                + "rating_count,"
                                + "local_thumb_image,"
                                + "local_cover_image,"
                                + "launcher_type,"
                                + "isDownloadable,"
                                + "productEAN,"
                                + "isComingSoon,"
                                + "DeliveryFrequency,"
                                + "seriesTitle,"
                                + "soldBy,"
                                + "trialExpirationDate,"
                                + "NULL AS volume_id,"
                                + "packageName,"
                                + "className,"
                                + "productSubTypeCode,"
                                + "version,"
                                + "supportedDeviceVersion,"
                                + "requiresConnectivity,"
                                + "supportPhone,"
                                + "supportEmail,"
                                + "supportUrl,"
                                + "versionCode,"
                                + "subscriptionTitle,"
                                + "date_current_issue,"
                                + "isbn,"
                                + "installedVersionCode,"
                                + "installedVersionString,"
                                + "appVersionCode,"
                                + "lenderPartyType,"
                                + "downloadRestrictionCause,"
                                + "analytics,"
                                + "isAutoUpdatable,"
                                + "isHidden,"
                                + "isMature,"
                                + "ageRangeMin,"
                                + "ageRangeMax, "
                                + "duration,"
                                + "assetID,"
                                + "rightID,"
                                + "titleID, "
                                + "seasonEAN,"
                                + "fulfillmentEAN,"
                                + "isSeason,"
                                + "numberOfEpisodes,"
                                + "seasonTitle,"
                                + "seasonSeqNo,"
                                + "episodeSeqNO,"
                                + "isUV,"
                                + "duration,"
                                + "videorating,"
                                + "ratingType,"
                                + "contributor,"
                                + "resolution,"
                                + "rightType,"
                                + "effectiveDate,"
                                + "purchaseExpDate,"
                                + "calculatedExpDate,"
                                + "trailerID,"
                                + "licensor,"
                                + "firstPlayTime,"
                                + "isCCAvailable,"
                                + "rental_days,"
                                + "NULL AS media_type "
                                + "FROM "
                                + "product_nookvideos_view;";
                // library_items selects from both library views, so it is removed before its
                // inputs are replaced and is only created again at the end of the step, after both
                // halves exist.
                db.execSQL("DROP VIEW IF EXISTS library_items");
                db.execSQL("DROP VIEW IF EXISTS library_items_products");
                // In the new library_items_products, _id becomes a products/ content URI built
                // from the row key, and row_id keeps the bare integer. The NULL placeholders
                // (mime_type, _display_name, volume_id, media_type) hold positions that the docs
                // view fills or also leaves NULL.
                db.execSQL(libraryItemsProducts);

                // This is the docs counterpart of library_items_products. It must list the same
                // number of columns in the same order, because library_items stacks the two with
                // UNION ALL, which pairs columns by position, not by name. Columns the docs table
                // lacks are NULL, isNew and isHidden are fixed at 0, and local_thumb_image and
                // local_cover_image reuse thumb_image and cover_image.
                String libraryItemsDocsView = "CREATE VIEW library_items_docs AS "
                        + "SELECT "
                        + "'content://com.lorvoro.app.lib.providers.nookdata/docs/'||_id AS _id,"
                        + "_id AS row_id,"
                        + "ean,"
                        + "_data,"
                        + "_size,"
                        + "product_type,"
                        + "mime_type,"
                        + "_display_name,"
                        + "storage_location,"
                        + "NULL AS product_code,"
                        + "title,"
                        + "NULL as format_code,"
                        + "NULL as purchase_status,"
                        + "authors,"
                        + "mainAuthorFirstName,"
                        + "mainAuthorMiddleName,"
                        + "mainAuthorLastName,"
                        + "publisher,"
                        + "date_published,"
                        + "date_added,"
                        + "date_modified,"
                        + "date_last_accessed,"
                        + "thumb_image,"
                        + "cover_image,"
                        + "rating,"
                        + "user_rating,"
                        + "NULL AS subscription_ean,"
                        + "NULL AS isSubscription,"
                        + "NULL AS isSample,"
                        + "NULL as locker_delivery_id,"
                        + "NULL as locker_status,"
                        + "NULL AS short_synopsis,"
                        + "NULL as lendable,"
                        + "NULL as lending_state,"
                        + "NULL AS lendee,"
                        + "NULL AS lender,"
                        + "NULL AS lend_message,"
                        + "NULL AS lend_id,"
                        + "NULL AS lend_offer_expires,"
                        + "NULL AS lend_starts,"
                        + "NULL AS lend_ends,"
                        + "category,"
                        + "NULL AS luid,"
                        + "NULL AS sync_status,"
                        + "0 AS isNew,"
                        + "page_count,"
                        + "NULL as rating_count,"
                        + "thumb_image AS local_thumb_image,"
                        + "cover_image AS local_cover_image,"
                        + "launcher_type,"
                        + "NULL AS isDownloadable,"
                        + "NULL AS productEAN,"
                        + "NULL AS isComingSoon,"
                        + "NULL AS DeliveryFrequency,"
                        + "NULL AS seriesTitle,"
                        + "NULL AS soldBy,"
                        + "NULL AS trialExpirationDate,"
                        + "volume_id,"
                        + "NULL AS packageName,"
                        + "NULL AS className,"
                        + "NULL AS productSubTypeCode,"
                        + "NULL AS version,"
                        + "NULL AS supportedDeviceVersion,"
                        + "NULL AS requiresConnectivity,"
                        + "NULL AS supportPhone,"
                        + "NULL AS supportEmail,"
                        + "NULL AS supportUrl,"
                        + "NULL AS versionCode,"
                        + "NULL AS subscriptionTitle,"
                        + "NULL AS date_current_issue,"
                        + "NULL AS isbn,"
                        + "NULL AS installedVersionCode,"
                        + "NULL AS installedVersionString,"
                        + "NULL AS appVersionCode,"
                        + "NULL AS lenderPartyType,"
                        + "NULL AS downloadRestrictionCause,"
                        + "NULL AS analytics,"
                        + "NULL AS isAutoUpdatable,"
                        + "0 AS isHidden,"
                        + "NULL AS isMature,"
                        + "NULL AS ageRangeMin,"
                        + "NULL AS ageRangeMax,"
                        + "NULL AS duration, "
                        + "assetID, "
                        + "NULL AS rightID,"
                        + "NULL AS titleID, "
                        + "NULL AS seasonEAN, "
                        + "NULL AS fulfillmentEAN,"
                        + "NULL AS isSeason,"
                        + "NULL AS numberOfEpisodes,"
                        + "NULL AS seasonTitle, "
                        + "NULL AS seasonSeqNo ,"
                        + "NULL AS episodeSeqNO ,"
                        + "NULL AS isUV ,"
                        + "NULL AS duration ,"
                        + "NULL AS videorating ,"
                        + "NULL AS ratingType,"
                        + "NULL AS  contributor, "
                        + "NULL AS resolution,"
                        + "NULL AS rightType,"
                        + "NULL AS effectiveDate,"
                        + "NULL AS purchaseExpDate,"
                        + "NULL AS calculatedExpDate,"
                        + "NULL AS  trailerID,"
                        + "NULL AS licensor,"
                        + "NULL AS firstPlayTime, "
                        + "NULL AS isCCAvailable,"
                        + "NULL AS rental_days,"
                        + "NULL AS media_type "
                        + "FROM "
                        + "docs;";
                db.execSQL("DROP VIEW IF EXISTS library_items_docs");
                db.execSQL(libraryItemsDocsView);

                // UNION ALL keeps every row from both views without removing duplicates. Products
                // and docs rows stay distinguishable because each view builds _id with its own URI
                // prefix: products/ for one and docs/ for the other.
                final String libraryItemsView = "CREATE VIEW library_items AS "
                        + "SELECT * from library_items_products UNION ALL SELECT * from library_items_docs;";
                // The earlier library_items view was already dropped above, so the CREATE that
                // follows does not collide with it. This line only clears a separately named view.
                db.execSQL("DROP VIEW IF EXISTS library_items_files");
                db.execSQL(libraryItemsView);
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 506", e);
            }
        }
        // Removes the base-schema trigger that deleted all of a profile's shelves whenever any one
        // of that profile's entitlement rows was deleted. The per-item triggers created by the 503
        // step are not touched.
        if (fromVersion < 508) {
            try {
                db.execSQL("DROP TRIGGER IF EXISTS delete_shelf_for_unentitled_profile;");
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 508", e);
            }
        }
        // Adds time_added to entitlements and fills it in two passes, sideloaded documents first
        // and store products second. The docs_data_index created here indexes docs._data, which is
        // the column the first UPDATE looks up once per entitlement row.
        if (fromVersion < 512) {
            try {
                // Existing entitlements start at 0 from the DEFAULT, and the two UPDATEs below
                // then overwrite that value.
                db.execSQL("ALTER TABLE entitlements ADD COLUMN time_added INTEGER DEFAULT 0;");
                db.execSQL("CREATE INDEX docs_data_index on docs(_data);");
                // Each entitlement gets the date_added of the docs row whose _data equals its
                // sideload_path. The scalar subquery yields NULL when no docs row matches, and
                // that NULL replaces the default 0.
                db.execSQL("UPDATE entitlements SET time_added=(SELECT date_added FROM docs WHERE docs._data=entitlements.sideload_path);");
                // COALESCE keeps the value from the docs pass when no product shares the
                // entitlement's EAN. For example, an entitlement matching a product with
                // date_added 900 ends with 900. A sideloaded one whose docs row has date_added 400
                // and no product keeps 400. One that matches neither stays NULL.
                db.execSQL("UPDATE entitlements SET time_added=COALESCE((SELECT date_added FROM products WHERE products.ean=entitlements.ean), time_added);");
                // Changes the category of at most one row, the product whose EAN is the literal
                // '-1013', since products.ean is UNIQUE.
                db.execSQL("UPDATE products set category='Tools & Utilities' where ean='-1013';");
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 512", e);
            }
        }

        if (fromVersion < 514) {
            // Adds isHidden to the single docs table, with 0 for existing rows. It then rebuilds
            // library_items_docs so the flag passes through from the table instead of the fixed 0
            // the 506 view used. Every other column matches the 506 definition, which keeps the
            // view aligned with library_items_products for the UNION ALL in library_items.
            try {
                // Add isHidden column to docs table
                db.execSQL("ALTER TABLE docs ADD COLUMN isHidden BOOLEAN DEFAULT 0;");

                //add isHidden to library_items_docs
                final String libraryItemsDocsView = 
                        "CREATE VIEW library_items_docs AS "
                        + "SELECT "
                        + "'content://com.lorvoro.app.lib.providers.nookdata/docs/'||_id AS _id,"
                        + "_id AS row_id,"
                        + "ean,"
                        + "_data,"
                        + "_size,"
                        + "product_type,"
                        + "mime_type,"
                        + "_display_name,"
                        + "storage_location,"
                        + "NULL AS product_code,"
                        + "title,"
                        + "NULL as format_code,"
                        + "NULL as purchase_status,"
                        + "authors,"
                        + "mainAuthorFirstName,"
                        + "mainAuthorMiddleName,"
                        + "mainAuthorLastName,"
                        + "publisher,"
                        + "date_published,"
                        + "date_added,"
                        + "date_modified,"
                        + "date_last_accessed,"
                        + "thumb_image,"
                        + "cover_image,"
                        + "rating,"
                        + "user_rating,"
                        + "NULL AS subscription_ean,"
                        + "NULL AS isSubscription,"
                        + "NULL AS isSample,"
                        + "NULL as locker_delivery_id,"
                        + "NULL as locker_status,"
                        + "NULL AS short_synopsis,"
                        + "NULL as lendable,"
                        + "NULL as lending_state,"
                        + "NULL AS lendee,"
                        + "NULL AS lender,"
                        + "NULL AS lend_message,"
                        + "NULL AS lend_id,"
                        + "NULL AS lend_offer_expires,"
                        + "NULL AS lend_starts,"
                        + "NULL AS lend_ends,"
                        + "category,"
                        + "NULL AS luid,"
                        + "NULL AS sync_status,"
                        + "0 AS isNew,"
                        + "page_count,"
                        + "NULL as rating_count,"
                        + "thumb_image AS local_thumb_image,"
                        + "cover_image AS local_cover_image,"
                        + "launcher_type,"
                        + "NULL AS isDownloadable,"
                        + "NULL AS productEAN,"
                        + "NULL AS isComingSoon,"
                        + "NULL AS DeliveryFrequency,"
                        + "NULL AS seriesTitle,"
                        + "NULL AS soldBy,"
                        + "NULL AS trialExpirationDate,"
                        + "volume_id,"
                        + "NULL AS packageName,"
                        + "NULL AS className,"
                        + "NULL AS productSubTypeCode,"
                        + "NULL AS version,"
                        + "NULL AS supportedDeviceVersion,"
                        + "NULL AS requiresConnectivity,"
                        + "NULL AS supportPhone,"
                        + "NULL AS supportEmail,"
                        + "NULL AS supportUrl,"
                        + "NULL AS versionCode,"
                        + "NULL AS subscriptionTitle,"
                        + "NULL AS date_current_issue,"
                        + "NULL AS isbn,"
                        + "NULL AS installedVersionCode,"
                        + "NULL AS installedVersionString,"
                        + "NULL AS appVersionCode,"
                        + "NULL AS lenderPartyType,"
                        + "NULL AS downloadRestrictionCause,"
                        + "NULL AS analytics,"
                        + "NULL AS isAutoUpdatable,"
                        + "isHidden,"
                        + "NULL AS isMature,"
                        + "NULL AS ageRangeMin,"
                        + "NULL AS ageRangeMax,"
                        + "NULL AS duration, "
                        + "assetID, "
                        + "NULL AS rightID,"
                        + "NULL AS titleID,"
                        + "NULL AS seasonEAN, "
                        + "NULL AS fulfillmentEAN,"
                        + "NULL AS isSeason,"
                        + "NULL AS numberOfEpisodes,"
                        + "NULL AS seasonTitle, "
                        + "NULL AS seasonSeqNo,"
                        + "NULL AS episodeSeqNO ,"
                        + "NULL AS isUV ,"
                        + "NULL AS duration ,"
                        + "NULL AS videorating ,"
                        + "NULL AS ratingType,"
                        + "NULL AS contributor,"
                        + "NULL AS resolution,"
                        + "NULL AS rightType,"
                        + "NULL AS effectiveDate,"
                        + "NULL AS purchaseExpDate,"
                        + "NULL AS calculatedExpDate,"
                        + "NULL AS trailerID,"
                        + "NULL AS licensor,"
                        + "NULL AS firstPlayTime, "
                        + "NULL AS isCCAvailable,"
                        + "NULL AS rental_days,"
                        + "NULL AS media_type "
                        + "FROM "
                        + "docs;";
                // Only library_items_docs is replaced. library_items refers to it by name, so it
                // reads the new definition from then on without being recreated.
                db.execSQL("DROP VIEW IF EXISTS library_items_docs");
                db.execSQL(libraryItemsDocsView);
            } catch (Exception e) {
                Log.d(TAG, "updating PeldaVexProvider for 514 error: " + e);
            }
        }

        // Replaces the single-user layout with per-user objects. The single docs and shelf_item
        // tables and every view and trigger built on them are dropped, docs_sdcard is created, and
        // then user 0's docs_0 and shelf_item_0 tables are created with their indexes and
        // triggers. Rows in the dropped docs and shelf_item tables are not copied anywhere. The
        // view pass is 0 here; the user-0 views are built by the 519 step.
        if (fromVersion < 516) { 
            try{
                // SQLite drops a table's own indexes and triggers along with it. It does not drop
                // views that read from the table, or triggers on other tables whose bodies write
                // to it, so those are dropped by name in the lines that follow.
                db.execSQL("DROP TABLE IF EXISTS docs;");
                db.execSQL("DROP VIEW IF EXISTS library_items_docs;");
                db.execSQL("DROP VIEW IF EXISTS library_items;");
                db.execSQL("DROP VIEW IF EXISTS library_search;");
                db.execSQL("DROP TABLE IF EXISTS shelf_item;");
                db.execSQL("DROP VIEW IF EXISTS shelf_stacks;");
                db.execSQL("DROP VIEW IF EXISTS shelf_display;");
                db.execSQL("DROP TRIGGER IF EXISTS delete_shelf_item_before_products;");
                db.execSQL("DROP TRIGGER IF EXISTS delete_shelf_item_before_shelf;");
                db.execSQL("DROP TRIGGER IF EXISTS delete_shelf_items_after_unentitle_1;");
                db.execSQL("DROP TRIGGER IF EXISTS delete_shelf_items_after_unentitle_2;");
                // Must run before createSchemaForUser. The delete_shelf_item_before_docs_sdcard_0
                // trigger created there is attached to docs_sdcard, and SQLite cannot create a
                // trigger on a table that does not exist. If docs_sdcard already exists, this call
                // throws and the user-0 objects are skipped as well.
                createDocsSdcardSchema(db);

                // A pass value of 3 sets bit 1 (drop) and bit 2 (create), so tables, indexes and
                // triggers are each dropped if present and then created. The final 0 for the view
                // pass does neither.
                int schema = 3;
                // userId 0 fills every placeholder with 0, which gives docs_0, shelf_item_0 and
                // trigger names such as library_change_log_insert_docs_0.
                createSchemaForUser(db, 0, schema, schema, schema, 0);
            } catch (Exception e) {
                Log.d(TAG, "Exception when creating sideload tables/views! " + e);
            }
        }

        // Adds fulfilment_ean to products, NULL for existing rows. The column reaches
        // library_items_products only when createNewLibraryItemsProductView rebuilds that view, as
        // later steps do.
        if(fromVersion < 517){
            try{
                db.execSQL("ALTER TABLE products ADD COLUMN fulfilment_ean TEXT DEFAULT NULL;");
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 517", e);
            }            
        }
        if (fromVersion < 518) {
            try {
                // Rebuilds library_items_products with the column list from
                // createNewLibraryItemsProductView. That method catches and logs its own
                // exceptions, so this step's catch never receives a failure from it.
                createNewLibraryItemsProductView(db, 3 /*Drop and create*/);
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 518", e);
            }
        }

        if (fromVersion < 519) {
            // All pass arguments are 0 except the view pass. Its value 3 drops and recreates
            // library_items_docs_0, library_items_0, library_search_0, shelf_stacks_0 and
            // shelf_display_0, and leaves tables, indexes and triggers alone.
            try {
                // drop and recreate the user views
                createSchemaForUser(db, 0, 0, 0, 0, 3 /*Drop and create*/);
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading library_items_docs_0 to version 519", e);
            }
        }

        if (fromVersion < 520) {
            // SQLite can add a NOT NULL column to a table that already holds rows only when the
            // column has a non-null default. Here each existing entitlement gets 0.
            try{
                // Add isHideInHome column to entitlements table with default value as 0
                db.execSQL("ALTER TABLE entitlements ADD COLUMN isHideInHome BOOLEAN NOT NULL DEFAULT 0;");
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 512", e);
            }
        }

        if (fromVersion < 521) {
            // IF NOT EXISTS makes this a no-op when home_items is already present, which is the
            // case when the base schema came from onCreateSchema, since that schema creates the
            // same table. UNIQUE on ean allows one row per EAN.
            try{
                // create home_items table for content hidden on the default home
                db.execSQL("CREATE TABLE IF NOT EXISTS home_items("
                        + "_id INTEGER PRIMARY KEY,"
                        + "ean TEXT NOT NULL UNIQUE, "
                        + "isHideOnHome BOOLEAN NOT NULL DEFAULT 0"
                        + " );");
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 521", e);
            }
        }

        if(fromVersion < 522){
            try {
                // Existing products get skipAutoDownload 0 from the default, and new rows get 0
                // when no value is given.
                db.execSQL("ALTER TABLE products ADD COLUMN skipAutoDownload BOOLEAN DEFAULT 0;");
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 522", e);
            }
        }

        // Renames the per-user tables of whichever user owns them to user 0. The first docs_<n>
        // table in sqlite_master other than docs_sdcard decides the old id. If that table is
        // already docs_0, or no such table exists, nothing changes.
        if (fromVersion < 523) {
            // The cursor starts as null, so the finally block closes it only if the query produced
            // a cursor that was not already closed below.
            Cursor c = null;

            try {
                // In LIKE the underscore matches any single character, so the pattern covers names
                // such as docs_0 and docs_12. docs_sdcard also matches the pattern, so it is
                // excluded by name.
                c = db.rawQuery("SELECT name FROM sqlite_master " +
                                "WHERE type='table' AND name LIKE 'docs_%' AND tbl_name!='docs_sdcard';",
                        null);
                // Only the first matching row is read. The cursor is closed and set to null at
                // once, so the finally block does not close it a second time.
                if (c.moveToNext()) {
                    String docsTableName = c.getString(0);
                    c.close();
                    c = null;

                    // Strips the 'docs_' prefix and parses the rest, so 'docs_12' gives 12. A
                    // non-numeric suffix throws NumberFormatException, which ends this step
                    // through the catch below.
                    int prevUserId = Integer.parseInt(docsTableName.substring("docs_".length()));
                    if (prevUserId != 0) {
                        Log.d(TAG, "Renaming " + docsTableName + " to docs_0; shelf_item_" + prevUserId + " to shelf_item_0.");

                        // The first pass runs for the old id with 1 for indexes, triggers and
                        // views, which means drop only, with tables untouched. SQLite keeps
                        // indexes and triggers attached to a table when it is renamed. Without
                        // this pass, the renamed tables would keep objects named for the old id,
                        // and that id's views would refer to tables that no longer exist under
                        // those names.
                        int userId = prevUserId;
                        int schema = 1;
                        createSchemaForUser(db, userId, 0,
                                schema, schema, schema);
                        // For example, with docs_12 this renames docs_12 to docs_0, and the next
                        // line renames shelf_item_12 to shelf_item_0. The shelf_item table name is
                        // built from the same id that was read from the docs table.
                        db.execSQL("ALTER TABLE " + docsTableName + " RENAME TO docs_0");
                        db.execSQL("ALTER TABLE shelf_item_" + prevUserId + " RENAME TO shelf_item_0");
                        userId = 0;
                        // The second pass for user 0 uses 3 (drop if present, then create) for
                        // indexes, triggers and views, so they are built fresh against the renamed
                        // tables. The table pass of 0 leaves the renamed data untouched.
                        schema = 3;
                        createSchemaForUser(db, userId, 0,
                                schema, schema, schema);
                    } else {
                        // already docs_0
                        Log.d(TAG, "Table " + docsTableName + " needs no upgrade.");
                    }
                } else {
                    // No docs_<userid> table in the database
                    Log.d(TAG, "Did not find the docs_<userid> table in the database");
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 523", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        // Existing home_items rows get profile_id 0 from the default.
        if (fromVersion < 524) {
            try{
                // Add profile_id column to home_items table with default value as 0
                db.execSQL("ALTER TABLE home_items ADD COLUMN profile_id LONG DEFAULT 0;");
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 524", e);
            }
        }

        // Only exact matches are cleared. An authors value that merely contains one of these
        // words, for example as part of a longer list of names, keeps it.
        if (fromVersion < 525) {
            try {
                // Clear authors stored as "Unknown" (or the misspelled "Unkown")
                db.execSQL("UPDATE products set authors = '' " +
                        "WHERE authors = 'Unknown' OR authors = 'Unkown';");
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 525", e);
            }
        }

        // Adds luid and sync_status to shelf and shelf_item_0, marks every existing row, and gives
        // each row a random luid. It then rebuilds shelf_stacks_0 and finally rewrites
        // shelf_item_0.library_item_id from a content URI to the item's EAN, so that it matches
        // the EAN join in the new view. Any failure stops the rest of this block.
        if (fromVersion < 525) {
            // Add luid and sync_status columns to shelf and shelf_item_0
            Cursor c = null;
            try {
                // shelf.luid is added here without NOT NULL. The NOT NULL form comes with the
                // shelf table rebuild in the 527 step.
                db.execSQL("ALTER TABLE shelf ADD COLUMN luid TEXT;");
                // sync_status defaults to 0 for future inserts, but the UPDATEs below set every
                // existing row to 1.
                db.execSQL("ALTER TABLE shelf ADD COLUMN sync_status INTEGER DEFAULT 0;");
                // only user ID 0 is handled here
                db.execSQL("ALTER TABLE shelf_item_0 ADD COLUMN luid TEXT;");
                db.execSQL("ALTER TABLE shelf_item_0 ADD COLUMN sync_status INTEGER DEFAULT 0;");

                // add the values
                db.execSQL("update shelf set sync_status=1;");
                // random() is evaluated once per row, so each shelf gets its own value, and the
                // same holds for shelf_item_0 below. abs() makes the value non-negative before it
                // is stored in the TEXT column as decimal text.
                db.execSQL("update shelf set luid=abs(random());");
                db.execSQL("update shelf_item_0 set sync_status=1;");
                db.execSQL("update shelf_item_0 set luid=abs(random());");

                // drop and recreate the shelf_stacks_0 view as it should have the new columns
                db.execSQL("drop view " + "shelf_stacks_0" + ";");
                // The DROP VIEW just above has no IF EXISTS, so a missing shelf_stacks_0 throws
                // and skips the rest of the block, including the EAN conversion. The new view
                // lists both sync_status columns under their own aliases before *, because * alone
                // would return two columns both named sync_status. It joins library items on ean
                // rather than _id.
                final String shelfStacksView = "CREATE VIEW IF NOT EXISTS " +
                        "shelf_stacks_0"
                        + " AS SELECT shelf.sync_status as shelf_sync_status, shelf_item_0.sync_status as item_sync_status, * FROM "
                        + "shelf"
                        + " LEFT OUTER JOIN "
                        + "shelf_item_0"
                        + " ON "
                        + "shelf"
                        + "._id = "
                        + "shelf_item_0" + ".shelf_id "
                        + "LEFT OUTER JOIN "
                        + "library_items_0"
                        + " ON "
                        + "library_items_0"
                        + ".ean = "
                        + "shelf_item_0"
                        + ".library_item_id;";
                // IF NOT EXISTS has no effect at this point, because the view was just dropped.
                // Reaching this line means that DROP succeeded, so the view is rebuilt with the
                // new definition.
                db.execSQL(shelfStacksView);

                // Convert library_item_id to EAN in shelf_item
                c = db.rawQuery("select library_items_0._id, library_items_0.ean from library_items_0, shelf_item_0 where library_items_0._id = shelf_item_0.library_item_id;", new String[]{});
                // Each cursor row pairs a shelved item's URI _id with its EAN, and the loop
                // rewrites every shelf_item_0 row that holds that URI. For example, a row holding
                // the products/ URI of product 42, whose ean is X, is set to X. An item on several
                // shelves yields several cursor rows, but the first UPDATE already replaces all of
                // them, so the repeats match nothing.
                if (c.moveToFirst()) {
                    do {
                        String DocsId = c.getString(0);
                        String ean = c.getString(1);
                        // The values are passed as bound arguments, so EANs or URIs containing
                        // quotes need no escaping.
                        db.execSQL("update shelf_item_0 set library_item_id = ? where library_item_id = ?",
                                new Object[]{ean, DocsId});
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 525", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } // doc to EAN fix

        // Rebuilds library_items_products and then every user-0 index, trigger and view, leaving
        // tables alone. The products view is rebuilt first because library_items_0 reads from it.
        if (fromVersion < 526) {
            try{
                createNewLibraryItemsProductView(db, 3 /*Drop and create*/);
                int schema = 0;
                createSchemaForUser(db, 0, schema, schema, schema, 3 /*Drop and create*/);
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 526", e);
            }           
        }

        // Rebuilds shelf to add UNIQUE on shelf_name and NOT NULL on luid, because SQLite's ALTER
        // TABLE cannot add constraints to an existing table. If two shelves share a name, or a
        // luid is NULL, the INSERT fails and the step stops. In that case the old shelf table is
        // still in place next to the partly built Shelf_New.
        if (fromVersion < 527) {
            try{
                // recreate shelf table with a unique constraint on shelf_name
                db.execSQL("CREATE TABLE Shelf_New(" +
                        "_id INTEGER PRIMARY KEY," +
                        "luid TEXT NOT NULL," +
                        "sync_status INTEGER DEFAULT 0," +
                        "shelf_name TEXT NOT NULL UNIQUE," +
                        "shelf_position INTEGER," +
                        "total_library_items INTEGER DEFAULT 0," +
                        "shelf_date_added INTEGER NOT NULL," +
                        "shelf_date_modified INTEGER, " +
                        "profileId LONG);");
                // INSERT without a column list fills columns by position, so the SELECT names the
                // columns in Shelf_New's declared order. The old _id values are kept, so
                // shelf_item rows that refer to a shelf by shelf_id still point at the same shelf.
                db.execSQL("INSERT INTO Shelf_New SELECT _id, luid, sync_status, shelf_name, shelf_position, total_library_items, shelf_date_added, shelf_date_modified, profileId FROM shelf;");
                // Dropping shelf also drops its indexes and every trigger attached to it,
                // including the per-user delete_shelf_item_before_shelf_0. That is why the 528
                // step recreates the shelf_name index and a delete trigger on shelf.
                db.execSQL("DROP TABLE shelf;");
                db.execSQL("ALTER TABLE Shelf_New RENAME TO shelf");
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 527", e);
            }
        }

        // Restores what dropping shelf removed: the shelf_name index, and a trigger that deletes a
        // shelf's shelf_item_0 rows before the shelf row itself. Both statements use IF NOT
        // EXISTS, so they do nothing when the objects are already present.
        if (fromVersion < 528) {
            try{
                db.execSQL("CREATE INDEX IF NOT EXISTS shelf_shelf_name_INDEX on shelf(shelf_name);");
                // The trigger body deletes only from shelf_item_0, so deleting a shelf does not
                // clear any other user's shelf_item_N through this trigger.
                db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_shelf_item_before_shelf "
                        + "BEFORE DELETE ON shelf "
                        + "FOR EACH ROW "
                        + "BEGIN "
                        + "DELETE from shelf_item_0 WHERE shelf_item_0.shelf_id = old._id; "
                        + "END;");
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 528", e);
            }
        }

        // Adds seriesId and seriesNumber to products and rebuilds library_items_products, which
        // lists both explicitly. It then rebuilds the user-0 views, whose docs half adds a NULL
        // for each of them, so library_items_0 keeps equal column counts on both sides of its
        // UNION ALL.
        if (fromVersion < 529) {
            try{
                // add two columns seriesId and seriesNumber to products table
                db.execSQL("ALTER TABLE products ADD COLUMN seriesId int");
                db.execSQL("ALTER TABLE products ADD COLUMN seriesNumber int");

                // need to drop and recreate library_items_products view to include seriesId and seriesNumber
                createNewLibraryItemsProductView(db, 3 /*Drop and create*/);

                // update 3 - drop and recreate library view
                createSchemaForUser(db, 0, 0, 0, 0, 3 /*Drop and create*/);
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 529", e);
            }
        }

        // Strips a trailing 'Series' from every non-null seriesTitle through updateSeriesTitle.
        // Throwable is caught here because that method rethrows whatever it caught, and the
        // finally block closes the cursor in every case.
        if (fromVersion < 530) {
            Cursor cursor = null;
            try {
                // get all product rows that have a series title
                cursor = db.query("products",
                        new String[]{"seriesTitle", "_id"},
                        "seriesTitle IS NOT NULL ",
                        null,
                        null, null, null);

                updateSeriesTitle(db, cursor);
            } catch (Throwable e) {
                Log.d(TAG, "Exception upgrading to version 530 ", e);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Skipped when fromVersion is 0. Otherwise this stores true under the
        // modifyAuthorsOnUpgradeRequired preference key and touches no table.
        if (fromVersion < 531 && fromVersion != 0){
            try {
                Preferences.put(context, "modifyAuthorsOnUpgradeRequired", true);
            } catch (Throwable e) {
                Log.d(TAG, "Exception upgrading to version 531 ", e);
            }
        }

        // Skipped when fromVersion is 0. The broadcast is sent only when hasFeature(13) returns
        // true, and any exception from either call is logged and ignored.
        if (fromVersion < 532 && fromVersion != 0) {
            try {
                // ask for the guide cover to be generated again
                if (NookApplication.hasFeature(13)) {
                    AndroidUtils.sendBroadcastForO(context, new Intent("com.bn.nook.intent.GUIDE_GENERATE_GUIDE_COVER"));
                }
            } catch (Throwable e) {
                Log.d(TAG, "Exception upgrading to version 532 ", e);
            }
        }

    }

    /**
     * Walks the cursor from its first row. For each non-null seriesTitle that ends in 'Series' (in
     * any letter case, with any whitespace before it), it writes the shortened title back to
     * products by _id; rows whose title would not change are not written. The cursor must hold
     * seriesTitle and _id columns. A null or empty cursor does nothing. A failure is logged with
     * the last _id read and rethrown, and rows updated before it stay updated.
     */
    private void updateSeriesTitle(SQLiteDatabase db, Cursor cursor) throws Throwable {
        if (null != cursor){
            // Stays -1 until the first row is read, so a failure before that point logs ID = -1.
            int id = -1;
            try{
                if (cursor.moveToFirst()) {
                    // One ContentValues serves every update. It only ever holds the seriesTitle
                    // key, and each put overwrites the previous value.
                    ContentValues cv = new ContentValues();// cv will reuse
                    do {
                        // Column indexes are looked up again on every row. getColumnIndexOrThrow
                        // throws IllegalArgumentException when a column is missing, and the catch
                        // below logs and rethrows it.
                        int clmSeriesTitle = cursor.getColumnIndexOrThrow("seriesTitle");
                        String seriesTitle = cursor.getString(clmSeriesTitle); // get series title
                        int clmId = cursor.getColumnIndexOrThrow("_id");
                        id = cursor.getInt(clmId); // get id
                        // strip a trailing "Series" from the title
                        if (seriesTitle != null) {
                            // For example, 'Blue Lake Series' gives 'Blue Lake', 'Blue Lake
                            // series' gives the same, and 'Miniseries' gives 'Mini' because the
                            // whitespace before the word is optional. 'Series One' is unchanged
                            // because the match must reach the end of the string.
                            String newTitle = seriesTitle.replaceAll("(?i)\\s*Series$", "");
                            if (!seriesTitle.equals(newTitle)) {
                                cv.put("seriesTitle", newTitle);
                                // Updates by _id, passed as a string selection argument. At most
                                // one row matches, because _id is the primary key.
                                db.update("products", cv, "_id=?",
                                        new String[]{Integer.toString(id)});
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }catch (Throwable e){
                Log.d(TAG, "updateSeriesTitle: series title update failed for ID = "+id+" !!!!!!!!! ", e);
                // Rethrown after logging, so updateDatabase's catch logs the failure again and the
                // 530 step ends.
                throw e;
            }
        }
    }

    /**
     * Creates docs_sdcard with its indexes and triggers by running the statements in array order;
     * the table comes first because every later statement names it. No statement has IF NOT EXISTS
     * and nothing is caught here. If docs_sdcard already exists, the first statement throws out to
     * the caller and nothing else runs.
     */
    private void createDocsSdcardSchema(SQLiteDatabase db) {
        // The triggers keep library_change_log in step with the table. Each insert, update and
        // delete writes one row keyed by the sdcard URI docs/sdcard/ plus _id, and INSERT OR
        // REPLACE on the log's _id primary key keeps only the latest operation per item. For
        // example, inserting and then updating row 5 leaves one 'UPDATE' row. Updates that change
        // _id are not logged, and the timestamp column always receives the same literal. Deleting
        // a row first deletes the entitlements whose sideload_path equals its _data.
        String[] sdcardDocsSchema = {
                "CREATE TABLE docs_sdcard(_id INTEGER PRIMARY KEY, ean TEXT, _data TEXT, _size INTEGER, product_type INTEGER, mime_type TEXT, _display_name TEXT, title TEXT, authors TEXT, mainAuthorFirstName TEXT, mainAuthorMiddleName TEXT DEFAULT NULL, mainAuthorLastName TEXT, publisher TEXT, date_added INTEGER, date_modified INTEGER, date_published INTEGER, date_last_accessed INTEGER DEFAULT 0, valid INTEGER, thumb_image TEXT, cover_image TEXT,rating INTEGER DEFAULT 0, user_rating INTEGER DEFAULT 0, storage_location INTEGER DEFAULT 0, category TEXT, page_count INTEGER, launcher_type TEXT, volume_id INTEGER DEFAULT 0, assetID INTEGER, isHidden BOOLEAN DEFAULT 0);",
                "CREATE INDEX docs_category_index_sdcard on docs_sdcard(category);",
                "CREATE INDEX docs_date_last_accessed_INDEX_sdcard on docs_sdcard(date_last_accessed);",
                "CREATE INDEX docs_ean_index_sdcard on docs_sdcard(ean);",
                "CREATE INDEX docs_product_type_index_sdcard on docs_sdcard(product_type);",
                "CREATE INDEX docs_volume_index_sdcard on docs_sdcard(volume_id);",
                "CREATE INDEX docs_data_index_sdcard on docs_sdcard(_data);",
                "CREATE TRIGGER library_change_log_delete_docs_sdcard DELETE ON docs_sdcard FOR EACH ROW BEGIN INSERT OR REPLACE INTO library_change_log(_id, ean, file_path, operation, timestamp) VALUES ('content://com.lorvoro.app.lib.providers.nookdata/docs/sdcard/'||old._id, old.ean, old._data, 'DELETE', 1303930464); END;",
                "CREATE TRIGGER library_change_log_insert_docs_sdcard AFTER INSERT ON docs_sdcard FOR EACH ROW BEGIN INSERT OR REPLACE INTO library_change_log(_id, ean, file_path, operation, timestamp) VALUES ('content://com.lorvoro.app.lib.providers.nookdata/docs/sdcard/'||new._id, new.ean, new._data, 'INSERT', 1303930464); END;",
                "CREATE TRIGGER library_change_log_update_docs_sdcard UPDATE ON docs_sdcard FOR EACH ROW WHEN old._id = new._id BEGIN INSERT OR REPLACE INTO library_change_log(_id, ean, file_path, operation, timestamp) VALUES ('content://com.lorvoro.app.lib.providers.nookdata/docs/sdcard/'||old._id, new.ean, new._data, 'UPDATE', 1303930464); END;",
                "CREATE TRIGGER delete_entitlements_of_docs_sdcard BEFORE DELETE ON docs_sdcard FOR EACH ROW BEGIN delete from entitlements where entitlements.sideload_path = old._data; END;"};
        String sql;
        // Runs the statements in array order, logging each one first when D.D is true. A failing
        // statement throws and stops the loop.
        for (int i = 0; i < sdcardDocsSchema.length; i++) {
            sql = sdcardDocsSchema[i];
            if (D.D) {
                Log.d(TAG, "createDocsSdcardSchema: s = " + sql);
            }
            db.execSQL(sql);
        }
    }

    /**
     * Recreates library_items_products over product_nookvideos_view. Only bit 1 of updatePass is
     * read: with bit 1 the old view is dropped first, and the CREATE runs in every case, so a pass
     * without bit 1 fails when the view exists. Exceptions are caught and logged here, so callers
     * continue either way. Every library_items_docs_N must mirror this column order for the UNION
     * ALL in library_items_N; the last three columns are fulfilment_ean, seriesId and
     * seriesNumber.
     */
    private void createNewLibraryItemsProductView(SQLiteDatabase db, int updatePass) {
        // For example, 3 and 1 drop the view first, while 2 and 0 do not.
        boolean drop = (updatePass & 1) != 0;// Drop view? otherwise just recreate
                
        try{
            if(drop){
                db.execSQL("DROP VIEW IF EXISTS library_items_products");
            }
            // _id becomes a content URI such as the products/ prefix followed by 42 for row 42,
            // and row_id keeps the integer. mime_type, _display_name and volume_id are NULL here
            // but are filled by the docs views; media_type is NULL in both.
            final String libraryItemsProducts =
                    "CREATE VIEW library_items_products AS "
                            + "SELECT "
                            + "'content://com.lorvoro.app.lib.providers.nookdata/products/'||_id AS _id, "
                            + "_id AS row_id, "
                            + "ean, "
                            + "_data, "
                            + "_size, "
                            + "product_type, "
                            + "NULL as mime_type, "
                            + "NULL as _display_name, "
                            + "storage_location, "
                            + "product_code, "
                            + "title, "
                            + "format_code, "
                            + "purchase_status, "
                            + "authors, "
                            + "mainAuthorFirstName, "
                            + "mainAuthorMiddleName, "
                            + "mainAuthorLastName, "
                            + "publisher, "
                            + "date_published, "
                            + "date_added, "
                            + "date_modified, "
                            + "date_last_accessed, "
                            + "thumb_image, "
                            + "cover_image, "
                            + "rating, "
                            + "user_rating, "
                            + "subscription_ean, "
                            + "isSubscription ,"
                            + "isSample, "
                            + "locker_delivery_id, "
                            + "locker_status, "
                            + "short_synopsis, "
                            + "lendable, "
                            + "lending_state, "
                            + "lendee, "
                            + "lender, "
                            + "lend_message, "
                            + "lend_id, "
                            + "lend_offer_expires, "
                            + "lend_starts, "
                            + "lend_ends, "
                            + "category, "
                            + "luid, "
                            + "sync_status, "
                            + "isNew, "
                            + "page_count, "
                            + "rating_count, "
                            + "local_thumb_image, "
                            + "local_cover_image, "
                            + "launcher_type, "
                            + "isDownloadable, "
                            + "productEAN, "
                            + "isComingSoon, "
                            + "DeliveryFrequency, "
                            + "seriesTitle, "
                            + "soldBy, "
                            + "trialExpirationDate, "
                            + "NULL AS volume_id, "
                            + "packageName, "
                            + "className, "
                            + "productSubTypeCode, "
                            + "version, "
                            + "supportedDeviceVersion, "
                            + "requiresConnectivity, "
                            + "supportPhone, "
                            + "supportEmail, "
                            + "supportUrl, "
                            + "versionCode, "
                            + "subscriptionTitle, "
                            + "date_current_issue, "
                            + "isbn, "
                            + "installedVersionCode, "
                            + "installedVersionString, "
                            + "appVersionCode, "
                            + "lenderPartyType, "
                            + "downloadRestrictionCause, "
                            + "analytics, "
                            + "isAutoUpdatable, "
                            + "isHidden, "
                            + "isMature, "
                            + "ageRangeMin, "
                            + "ageRangeMax, "
                            + "duration, "
                            + "assetID, "
                            + "rightID, "
                            + "titleID, "
                            + "seasonEAN, "
                            + "fulfillmentEAN, "
                            + "isSeason, "
                            + "numberOfEpisodes, "
                            + "seasonTitle, "
                            + "seasonSeqNo, "
                            + "episodeSeqNO, "
                            + "isUV, "
                            + "duration, "
                            + "videorating, "
                            + "ratingType, "
                            + "contributor, "
                            + "resolution, "
                            + "rightType, "
                            + "effectiveDate, "
                            + "purchaseExpDate, "
                            + "calculatedExpDate, "
                            + "trailerID, "
                            + "licensor, "
                            + "firstPlayTime, "
                            + "isCCAvailable, "
                            + "rental_days, "
                            + "NULL AS media_type, "
                            + "fulfilment_ean, "
                            + "seriesId, "
                            + "seriesNumber "
                            + "FROM "
                            + "product_nookvideos_view"
                            + ";";
            db.execSQL(libraryItemsProducts);
        }
        catch (Exception e) {
            // The exception is logged and swallowed, so the caller cannot tell from the return
            // whether the view now exists.
            Log.d(TAG, "createNewLibraryItemsProductView", e);
        }
    }

    /**
     * Creates (and/or drops) the tables, views, triggers, and indexes associated with a user.
     * In each pass argument bit 1 drops the objects and bit 2 creates them.
     *
     * @param db The SQLite db handle.
     * @param userId The user ID.
     * @param updateTablePass Whether to drop and/or create tables
     * @param updateIndexPass Whether to drop and/or create indexes
     * @param updateTriggerPass Whether to drop and/or create triggers
     * @param updateViewPass Whether to drop and/or create views
     */
    private void createSchemaForUser(final SQLiteDatabase db, final int userId,
            final int updateTablePass, final int updateIndexPass,
            final int updateTriggerPass, final int updateViewPass) {

        // Statements are collected first and run at the end, so that one format argument, userId,
        // can fill every placeholder. Within each group the drop statements come before the create
        // statements. The groups run in this order: docs table, docs indexes, docs triggers,
        // library views, shelf_item table, shelf_item indexes, shelf triggers, shelf views. That
        // places each object after the table it is attached to and after the views it reads from.
        final List<String> sqlList = new ArrayList<String>();

        // Bit 1 of each pass value means drop and bit 2 means create. For example, 3 does both, 1
        // only drops, 2 only creates, and 0 skips that group.
        boolean drop = (updateTablePass & 1) != 0;
        if (drop) {
            // Plain %d and %1$d both read the first and only argument, so for user 0 this becomes
            // DROP TABLE IF EXISTS docs_0.
            sqlList.add("DROP TABLE IF EXISTS docs_%d;");
        }
        boolean create = (updateTablePass & 2) != 0;
        if (create) {
            // Same columns as docs_sdcard, so the two tables can be stacked in
            // library_items_docs_N. There is no IF NOT EXISTS, so creating over an existing table
            // throws and stops the rest of the list.
            sqlList.add("CREATE TABLE docs_%d("
                    + "_id INTEGER PRIMARY KEY, ean TEXT, _data TEXT, _size INTEGER, product_type INTEGER, "
                    + "mime_type TEXT, _display_name TEXT, title TEXT, authors TEXT, mainAuthorFirstName TEXT, "
                    + "mainAuthorMiddleName TEXT DEFAULT NULL, mainAuthorLastName TEXT, publisher TEXT, "
                    + "date_added INTEGER, date_modified INTEGER, date_published INTEGER, "
                    + "date_last_accessed INTEGER DEFAULT 0, valid INTEGER, thumb_image TEXT, cover_image TEXT,"
                    + "rating INTEGER DEFAULT 0, user_rating INTEGER DEFAULT 0, storage_location INTEGER DEFAULT 0, "
                    + "category TEXT, page_count INTEGER, launcher_type TEXT, volume_id INTEGER DEFAULT 0, "
                    + "assetID INTEGER, isHidden BOOLEAN DEFAULT 0"
                    + ");");
        }

        drop = (updateIndexPass & 1) != 0;
        if (drop) {
            // Index names carry the user id, so dropping or creating them for one user leaves
            // other users' indexes untouched.
            sqlList.add("DROP INDEX IF EXISTS " + "docs_category_index_%1$d");
            sqlList.add("DROP INDEX IF EXISTS " + "docs_date_last_accessed_INDEX_%1$d");
            sqlList.add("DROP INDEX IF EXISTS " + "docs_ean_index_%1$d");
            sqlList.add("DROP INDEX IF EXISTS " + "docs_product_type_index_%1$d");
            sqlList.add("DROP INDEX IF EXISTS " + "docs_volume_index_%1$d");
            sqlList.add("DROP INDEX IF EXISTS " + "docs_data_index_%1$d");
        }
        create = (updateIndexPass & 2) != 0;
        if (create) {
            sqlList.add("CREATE INDEX docs_category_index_%1$d on docs_%1$d(category);");
            sqlList.add("CREATE INDEX docs_date_last_accessed_INDEX_%1$d on docs_%1$d(date_last_accessed);");
            sqlList.add("CREATE INDEX docs_ean_index_%1$d on docs_%1$d(ean);");
            sqlList.add("CREATE INDEX docs_product_type_index_%1$d on docs_%1$d(product_type);");
            sqlList.add("CREATE INDEX docs_volume_index_%1$d on docs_%1$d(volume_id);");
            sqlList.add("CREATE INDEX docs_data_index_%1$d on docs_%1$d(_data);");
        }

        // delete_shelf_item_before_docs_sdcard_N is attached to the shared docs_sdcard table, so
        // it is dropped by name here. A drop of docs_N alone would not remove it.
        drop = (updateTriggerPass & 1) != 0;
        if (drop) {
            sqlList.add("DROP TRIGGER IF EXISTS delete_shelf_item_before_docs_%1$d;");
            sqlList.add("DROP TRIGGER IF EXISTS delete_shelf_item_before_docs_sdcard_%1$d");
            sqlList.add("DROP TRIGGER IF EXISTS library_change_log_delete_docs_%1$d;");
            sqlList.add("DROP TRIGGER IF EXISTS library_change_log_insert_docs_%1$d;");
            sqlList.add("DROP TRIGGER IF EXISTS library_change_log_update_docs_%1$d;");
            sqlList.add("DROP TRIGGER IF EXISTS delete_entitlements_of_docs_%1$d;");
        }
        create = (updateTriggerPass & 2) != 0;
        if (create) {
            // Deleting a docs_N row first removes the shelf_item_N rows whose library_item_id is
            // that row's docs/ URI, for example the docs/ prefix followed by 7 for row 7.
            sqlList.add("CREATE TRIGGER delete_shelf_item_before_docs_%1$d "
                            + "BEFORE DELETE ON docs_%1$d "
                            + "FOR EACH ROW "
                            + "BEGIN "
                            + "delete from "
                            + "shelf_item_%1$d where "
                            + "shelf_item_%1$d"
                            + ".library_item_id = '"
                            + "content://com.lorvoro.app.lib.providers.nookdata/docs/"
                            + "'"
                            + "||old._id; END;"
                    );

            // Each user has its own trigger on the shared docs_sdcard table, which cleans that
            // user's shelf_item_N using the docs/sdcard/ prefix. Deleting one sdcard row therefore
            // reaches every user whose trigger exists.
            sqlList.add("CREATE TRIGGER delete_shelf_item_before_docs_sdcard_%1$d "
                    + "BEFORE DELETE ON docs_sdcard "
                    + "FOR EACH ROW "
                    + "BEGIN "
                    + "delete from "
                    + "shelf_item_%1$d where "
                    + "shelf_item_%1$d"
                    + ".library_item_id = '"
                    + "content://com.lorvoro.app.lib.providers.nookdata/docs/"
                    + "sdcard/"
                    + "'"
                    + "||old._id; END;"
                    );

            // The three change-log triggers match those on docs_sdcard but use the plain docs/
            // prefix. A docs_N row and a docs_sdcard row with the same _id therefore get different
            // log keys.
            sqlList.add("CREATE TRIGGER library_change_log_delete_docs_%1$d "
                            + "DELETE ON docs_%1$d "
                            + "FOR EACH ROW "
                            + "BEGIN "
                            + "INSERT OR REPLACE INTO library_change_log"
                            + "(_id, ean, file_path, operation, timestamp)"
                            + " VALUES "
                            + "('"
                            + "content://com.lorvoro.app.lib.providers.nookdata/docs/"
                            + "'"
                            + "||old._id, old.ean"
                            + ", old._data, "
                            + "'DELETE', 1303930464"
                            + ");"
                            + " END;"
                    );

            // The after-insert entry is keyed by the new row's URI. If a log row for that URI
            // remains from an earlier delete, INSERT OR REPLACE overwrites it with 'INSERT'.
            sqlList.add("CREATE TRIGGER library_change_log_insert_docs_%1$d "
                            + "AFTER INSERT ON docs_%1$d "
                            + "FOR EACH ROW "
                            + "BEGIN "
                            + "INSERT OR REPLACE INTO library_change_log"
                            + "(_id, ean, file_path, operation, timestamp)"
                            + " VALUES "
                            + "("
                            + "'"
                            + "content://com.lorvoro.app.lib.providers.nookdata/docs/"
                            + "'"
                            + "||new._id, new.ean"
                            + ", new._data, 'INSERT'"
                            + ", 1303930464); END;"
                    );

            // WHEN old._id = new._id leaves unlogged any update that changes the primary key.
            sqlList.add("CREATE TRIGGER library_change_log_update_docs_%1$d "
                            + "UPDATE ON docs_%1$d "
                            + "FOR EACH ROW "
                            + "WHEN old._id = new._id "
                            + "BEGIN "
                            + "INSERT OR REPLACE INTO library_change_log"
                            + "(_id, ean, file_path, operation, timestamp)"
                            + " VALUES "
                            + "("
                            + "'"
                            + "content://com.lorvoro.app.lib.providers.nookdata/docs/"
                            + "'"
                            + "||old._id, new.ean"
                            + ", new._data, 'UPDATE'"
                            + ", 1303930464"
                            + "); END;"
                    );

                    // Before a docs_N row is deleted, this removes the entitlements whose
                    // sideload_path equals the row's _data.
                    sqlList.add("CREATE TRIGGER delete_entitlements_of_docs_%1$d " +
                               "BEFORE DELETE ON docs_%1$d " +
                               "FOR EACH ROW " +
                               "BEGIN " +
                               "delete from entitlements where " +
                               "entitlements." +
                               "sideload_path = old._data; END;"
                            );
        }

        // Only the three library views are dropped in this group. shelf_stacks_N and
        // shelf_display_N are dropped with the shelf group further down, after the shelf_item
        // table.
        drop = (updateViewPass & 1) != 0;
        if (drop) {
            sqlList.add("DROP VIEW IF EXISTS library_items_docs_%1$d");
            sqlList.add("DROP VIEW IF EXISTS library_items_%1$d");
            sqlList.add("DROP VIEW IF EXISTS library_search_%1$d");
        }
        create = (updateViewPass & 2) != 0;
        if (create) {
            // Distinct prefixes keep _id unique across the union. Row 5 of docs_N becomes the
            // docs/ prefix followed by 5, row 5 of docs_sdcard becomes the docs/sdcard/ prefix
            // followed by 5, and row_id is 5 in both.
            final String docsBaseURI = "content://com.lorvoro.app.lib.providers.nookdata/docs/";
            final String sdcardDocsBaseURI = "content://com.lorvoro.app.lib.providers.nookdata/docs/sdcard/";
            // Both halves of this UNION ALL, and library_items_products, must have the same column
            // count in the same order. Columns the docs tables lack are NULL, isNew is 0, and the
            // local image columns reuse thumb_image and cover_image. Adding a column to the
            // products view needs a matching NULL column in both halves here.
            final String libraryItemsDocsView =
                    "CREATE VIEW "
                            + "library_items_docs_%1$d"
                        + " AS "
                            + "SELECT "
                            + "'" + docsBaseURI + "'" + "||_id AS _id, "
                            + "_id AS row_id, "
                            + "ean, "
                            + "_data, "
                            + "_size, "
                            + "product_type, "
                            + "mime_type, "
                            + "_display_name, "
                            + "storage_location, "
                            + "NULL AS product_code, "
                            + "title, "
                            + "NULL as format_code, "
                            + "NULL as purchase_status, "
                            + "authors, "
                            + "mainAuthorFirstName, "
                            + "mainAuthorMiddleName, "
                            + "mainAuthorLastName, "
                            + "publisher, "
                            + "date_published, "
                            + "date_added, "
                            + "date_modified, "
                            + "date_last_accessed, "
                            + "thumb_image, "
                            + "cover_image, "
                            + "rating, "
                            + "user_rating, "
                            + "NULL AS subscription_ean, "
                            + "NULL AS isSubscription, "
                            + "NULL AS isSample, "
                            + "NULL as locker_delivery_id, "
                            + "NULL as locker_status, "
                            + "NULL AS short_synopsis, "
                            + "NULL as lendable, "
                            + "NULL as lending_state, "
                            + "NULL AS lendee, "
                            + "NULL AS lender, "
                            + "NULL AS lend_message, "
                            + "NULL AS lend_id, "
                            + "NULL AS lend_offer_expires, "
                            + "NULL AS lend_starts, "
                            + "NULL AS lend_ends, "
                            + "category, "
                            + "NULL AS luid, "
                            + "NULL AS sync_status, "
                            + "0 AS isNew, "
                            + "page_count, "
                            + "NULL as rating_count, "
                            + "thumb_image AS local_thumb_image, "
                            + "cover_image AS local_cover_image, "
                            + "launcher_type, "
                            + "NULL AS isDownloadable, "
                            + "NULL AS productEAN, "
                            + "NULL AS isComingSoon, "
                            + "NULL AS DeliveryFrequency,"
                            + "NULL AS seriesTitle, "
                            + "NULL AS soldBy, "
                            + "NULL AS trialExpirationDate, "
                            + "volume_id, "
                            + "NULL AS packageName, "
                            + "NULL AS className, "
                            + "NULL AS productSubTypeCode, "
                            + "NULL AS version, "
                            + "NULL AS supportedDeviceVersion, "
                            + "NULL AS requiresConnectivity, "
                            + "NULL AS supportPhone, "
                            + "NULL AS supportEmail, "
                            + "NULL AS supportUrl, "
                            + "NULL AS versionCode, "
                            + "NULL AS subscriptionTitle, "
                            + "NULL AS date_current_issue, "
                            + "NULL AS isbn, "
                            + "NULL AS installedVersionCode, "
                            + "NULL AS installedVersionString, "
                            + "NULL AS appVersionCode, "
                            + "NULL AS lenderPartyType, "
                            + "NULL AS downloadRestrictionCause, "
                            + "NULL AS analytics, "
                            + "NULL AS isAutoUpdatable, "
                            + "isHidden, "
                            + "NULL AS isMature, "
                            + "NULL AS ageRangeMin, "
                            + "NULL AS ageRangeMax, "
                            + "NULL AS duration, "
                            + "assetID, "
                            + "NULL AS rightID, "
                            + "NULL AS titleID, "
                            + "NULL AS seasonEAN, "
                            + "NULL AS fulfillmentEAN, "
                            + "NULL AS isSeason, "
                            + "NULL AS numberOfEpisodes, "
                            + "NULL AS seasonTitle, "
                            + "NULL AS seasonSeqNo, "
                            + "NULL AS episodeSeqNO, "
                            + "NULL AS isUV, "
                            + "NULL AS duration, "
                            + "NULL AS videorating, "
                            + "NULL AS ratingType, "
                            + "NULL AS contributor, "
                            + "NULL AS resolution, "
                            + "NULL AS rightType, "
                            + "NULL AS effectiveDate, "
                            + "NULL AS purchaseExpDate, "
                            + "NULL AS calculatedExpDate, "
                            + "NULL AS trailerID, "
                            + "NULL AS licensor, "
                            + "NULL AS firstPlayTime, "
                            + "NULL AS isCCAvailable,"
                            + "NULL AS rental_days, "
                            + "NULL AS media_type, "
                            + "NULL as fulfilment_ean,"
                            + "NULL AS seriesId, "
                            + "NULL AS seriesNumber "
                            + "FROM "
                            + "docs_%1$d"

                            + " UNION ALL "

                            + "SELECT "
                            + "'" + sdcardDocsBaseURI + "'" + "||_id AS _id, "
                            + "_id AS row_id, "
                            + "ean, "
                            + "_data, "
                            + "_size, "
                            + "product_type, "
                            + "mime_type, "
                            + "_display_name, "
                            + "storage_location, "
                            + "NULL AS product_code, "
                            + "title, "
                            + "NULL as format_code, "
                            + "NULL as purchase_status, "
                            + "authors, "
                            + "mainAuthorFirstName, "
                            + "mainAuthorMiddleName, "
                            + "mainAuthorLastName, "
                            + "publisher, "
                            + "date_published, "
                            + "date_added, "
                            + "date_modified, "
                            + "date_last_accessed, "
                            + "thumb_image, "
                            + "cover_image, "
                            + "rating, "
                            + "user_rating, "
                            + "NULL AS subscription_ean, "
                            + "NULL AS isSubscription, "
                            + "NULL AS isSample, "
                            + "NULL as locker_delivery_id, "
                            + "NULL as locker_status, "
                            + "NULL AS short_synopsis, "
                            + "NULL as lendable, "
                            + "NULL as lending_state, "
                            + "NULL AS lendee, "
                            + "NULL AS lender, "
                            + "NULL AS lend_message, "
                            + "NULL AS lend_id, "
                            + "NULL AS lend_offer_expires, "
                            + "NULL AS lend_starts, "
                            + "NULL AS lend_ends, "
                            + "category, "
                            + "NULL AS luid, "
                            + "NULL AS sync_status, "
                            + "0 AS isNew, "
                            + "page_count, "
                            + "NULL as rating_count, "
                            + "thumb_image AS local_thumb_image, "
                            + "cover_image AS local_cover_image, "
                            + "launcher_type, "
                            + "NULL AS isDownloadable, "
                            + "NULL AS productEAN, "
                            + "NULL AS isComingSoon, "
                            + "NULL AS DeliveryFrequency,"
                            + "NULL AS seriesTitle, "
                            + "NULL AS soldBy, "
                            + "NULL AS trialExpirationDate, "
                            + "volume_id, "
                            + "NULL AS packageName, "
                            + "NULL AS className, "
                            + "NULL AS productSubTypeCode, "
                            + "NULL AS version, "
                            + "NULL AS supportedDeviceVersion, "
                            + "NULL AS requiresConnectivity, "
                            + "NULL AS supportPhone, "
                            + "NULL AS supportEmail, "
                            + "NULL AS supportUrl, "
                            + "NULL AS versionCode, "
                            + "NULL AS subscriptionTitle, "
                            + "NULL AS date_current_issue, "
                            + "NULL AS isbn, "
                            + "NULL AS installedVersionCode, "
                            + "NULL AS installedVersionString, "
                            + "NULL AS appVersionCode, "
                            + "NULL AS lenderPartyType, "
                            + "NULL AS downloadRestrictionCause, "
                            + "NULL AS analytics, "
                            + "NULL AS isAutoUpdatable, "
                            + "isHidden, "
                            + "NULL AS isMature, "
                            + "NULL AS ageRangeMin, "
                            + "NULL AS ageRangeMax, "
                            + "NULL AS duration, "
                            + "assetID, "
                            + "NULL AS rightID, "
                            + "NULL AS titleID, "
                            + "NULL AS seasonEAN, "
                            + "NULL AS fulfillmentEAN, "
                            + "NULL AS isSeason, "
                            + "NULL AS numberOfEpisodes, "
                            + "NULL AS seasonTitle, "
                            + "NULL AS seasonSeqNo, "
                            + "NULL AS episodeSeqNO, "
                            + "NULL AS isUV, "
                            + "NULL AS duration, "
                            + "NULL AS videorating, "
                            + "NULL AS ratingType, "
                            + "NULL AS contributor, "
                            + "NULL AS resolution, "
                            + "NULL AS rightType, "
                            + "NULL AS effectiveDate, "
                            + "NULL AS purchaseExpDate, "
                            + "NULL AS calculatedExpDate, "
                            + "NULL AS trailerID, "
                            + "NULL AS licensor, "
                            + "NULL AS firstPlayTime, "
                            + "NULL AS isCCAvailable,"
                            + "NULL AS rental_days, "
                            + "NULL AS media_type, "
                            + "NULL as fulfilment_ean, "
                            + "NULL AS seriesId, "
                            + "NULL AS seriesNumber "
                            + "FROM "
                            + "docs_sdcard"
                            + ";";
            sqlList.add(libraryItemsDocsView);

            // Every user's library_items_N reads the one shared library_items_products view. Store
            // products therefore appear for every user, while documents come from that user's
            // docs_N plus the shared docs_sdcard.
            final String libraryItemsView =
                    "CREATE VIEW " +
                            "library_items_"
                            + "%1$d AS "
                            + "SELECT * from library_items_products"
                            + " UNION ALL SELECT * from "
                            + "library_items_docs_"
                            + "%1$d"
                            + ";";
            sqlList.add(libraryItemsView);

            // Search view over library_items_N. match joins title, authors and publisher with
            // spaces, and globalsearch joins title and authors. IFNULL stops a NULL field from
            // turning the whole string NULL: title 'Tides', authors NULL and publisher 'Harbor'
            // give match 'Tides  Harbor' with two spaces, and globalsearch 'Tides '.
            final String librarySearch =
                    "CREATE VIEW "
                            + "library_search_%1$d"
                            + " AS "
                            + "SELECT "
                            + "_id, "
                            + "ean , "
                            + "_data, "
                            + "_size, "
                            + "product_type, "
                            + "mime_type, "
                            + "_display_name, "
                            + "storage_location, "
                            + "product_code, "
                            + "title,"
                            + "format_code, "
                            + "purchase_status, "
                            + "authors, "
                            + "mainAuthorFirstName, "
                            + "mainAuthorMiddleName, "
                            + "mainAuthorLastName, "
                            + "publisher, "
                            + "date_published, "
                            + "date_added, "
                            + "date_modified, "
                            + "date_last_accessed, "
                            + "thumb_image, "
                            + "cover_image, "
                            + "rating, "
                            + "user_rating, "
                            + "subscription_ean, "
                            + "isSubscription, "
                            + "isSample, "
                            + "locker_delivery_id, "
                            + "locker_status, "
                            + "short_synopsis, "
                            + "lendable, "
                            + "lending_state, "
                            + "lendee, "
                            + "lender, "
                            + "lend_message, "
                            + "lend_id, "
                            + "lend_offer_expires, "
                            + "lend_starts, "
                            + "lend_ends, "
                            + "category, "
                            + "luid, "
                            + "sync_status, "
                            + "isNew, "
                            + "page_count, "
                            + "rating_count, "
                            + "local_thumb_image, "
                            + "local_cover_image, "
                            + "launcher_type, "
                            + "isDownloadable, "
                            + "productEAN, "
                            + "isComingSoon, "
                            + "DeliveryFrequency, "
                            + "seriesTitle, "
                            + "soldBy, "
                            + "trialExpirationDate, "
                            + "volume_id, "
                            + "IFNULL(title,'') || ' ' || IFNULL(authors,'') || ' ' || IFNULL(publisher,'') AS match, "
                            + "IFNULL(title,'') || ' ' || IFNULL(authors,'') AS globalsearch, "
                            + "packageName, "
                            + "className, "
                            + "productSubTypeCode, "
                            + "version, "
                            + "supportedDeviceVersion, "
                            + "requiresConnectivity, "
                            + "supportPhone, "
                            + "supportEmail, "
                            + "supportUrl, "
                            + "versionCode, "
                            + "subscriptionTitle, "
                            + "date_current_issue, "
                            + "isbn, "
                            + "installedVersionCode, "
                            + "installedVersionString, "
                            + "appVersionCode, "
                            + "lenderPartyType, "
                            + "downloadRestrictionCause, "
                            + "analytics, "
                            + "isAutoUpdatable, "
                            + "isHidden, "
                            + "isMature, "
                            + "ageRangeMin, "
                            + "ageRangeMax, "
                            + "seasonEAN, "
                            + "fulfillmentEAN, "
                            + "isSeason, "
                            + "numberOfEpisodes, "
                            + "seasonTitle, "
                            + "seasonSeqNo, "
                            + "episodeSeqNO, "
                            + "isUV, "
                            + "videorating, "
                            + "ratingType"
                            + " FROM "
                            + "library_items_%1$d"
                            + ";";

            sqlList.add(librarySearch);
        }

        // The table pass is read again for the second table, so one pass value controls both
        // docs_N above and shelf_item_N here.
        drop = (updateTablePass & 1) != 0;
        if (drop) {
            sqlList.add("DROP TABLE IF EXISTS shelf_item_%1$d;");
        }
        create = (updateTablePass & 2) != 0;
        if (create) {
            // UNIQUE (shelf_id, library_item_id) allows an item only once per shelf. A second
            // insert of the same pair fails under SQLite's default ABORT handling unless the
            // insert names another conflict policy.
            sqlList.add(
                    "CREATE TABLE " +
                            "shelf_item_%1$d "
                            + "(" +
                            "_id"
                            + " INTEGER PRIMARY KEY, "
                            + "shelf_id INTEGER REFERENCES shelf (_id), "
                            + "luid TEXT NOT NULL, "
                            + "sync_status INTEGER DEFAULT 0, "
                            + "library_item_id TEXT REFERENCES library_items_%1$d (_id), "
                            + "shelf_item_position INTEGER, "
                            + "shelf_item_date_added INTEGER NOT NULL, "
                            + "shelf_item_date_modified INTEGER, "
                            + "UNIQUE ("
                            + "shelf_id,library_item_id)" +
                    ");"
           );
        }

        drop = (updateIndexPass & 1) != 0;
        if (drop) {
            sqlList.add("DROP INDEX IF EXISTS " + "shelf_item_library_item_id_INDEX_%1$d;");
            sqlList.add("DROP INDEX IF EXISTS " + "shelf_item_shelf_id_INDEX_%1$d;");
        }
        create = (updateIndexPass & 2) != 0;
        if (create) {
            // These indexes cover the two columns that the per-user triggers use to find
            // shelf_item_N rows to delete: library_item_id when a product or document goes, and
            // shelf_id when a shelf goes.
            sqlList.add(
                    "CREATE INDEX shelf_item_library_item_id_INDEX_%1$d on " +
                            "shelf_item_%1$d(library_item_id);"
            );
            sqlList.add(
                    "CREATE INDEX shelf_item_shelf_id_INDEX_%1$d on " +
                            "shelf_item_%1$d(shelf_id);"
            );
        }

        drop = (updateTriggerPass & 1) != 0;
        if (drop) {
            sqlList.add("DROP TRIGGER IF EXISTS " + "decrement_shelf_total_items_%1$d;");
            sqlList.add("DROP TRIGGER IF EXISTS " + "increment_shelf_total_items_%1$d;");
            sqlList.add("DROP TRIGGER IF EXISTS " + "delete_shelf_item_before_products_%1$d;");
            sqlList.add("DROP TRIGGER IF EXISTS " + "delete_shelf_item_before_shelf_%1$d;");
            sqlList.add("DROP TRIGGER IF EXISTS " + "delete_shelf_items_after_unentitle_1_%1$d;");
            sqlList.add("DROP TRIGGER IF EXISTS " + "delete_shelf_items_after_unentitle_2_%1$d;");
        }
        create = (updateTriggerPass & 2) != 0;
        // Shelf counters. Each insert into shelf_item_N adds 1 to the owning shelf's
        // total_library_items and each delete subtracts 1, and both set shelf_date_modified to the
        // current Unix time in seconds. For example, a shelf at 3 goes to 4 after an insert and
        // back to 3 after a delete.
        if (create) {
            // '%%s' keeps the strftime seconds specifier intact through String.format
            sqlList.add(
                    "CREATE TRIGGER decrement_shelf_total_items_%1$d "
                            + "DELETE ON shelf_item_%1$d "
                            + "FOR EACH ROW "
                            + "BEGIN "
                            + "UPDATE shelf SET total_library_items = total_library_items"
                            + " - 1, shelf_date_modified = "
                            + "strftime('%%s','now')"
                            + " WHERE shelf._id = old.shelf_id; "
                            + "END;"
            );

            sqlList.add(
                    "CREATE TRIGGER increment_shelf_total_items_%1$d "
                            + "INSERT ON shelf_item_%1$d "
                            + "FOR EACH ROW "
                            + "BEGIN "
                            + "UPDATE shelf SET total_library_items = total_library_items"
                            + " + 1, shelf_date_modified = "
                            + "strftime('%%s','now')"
                            + " WHERE shelf._id = new.shelf_id; "
                            + "END;"
            );

            // Deleting product row 42 first removes every shelf_item_N row whose library_item_id
            // is the products/ prefix followed by 42.
            sqlList.add(
                    "CREATE TRIGGER delete_shelf_item_before_products_%1$d "
                            + "BEFORE DELETE ON products "
                            + "FOR EACH ROW "
                            + "BEGIN "
                            + "delete from "
                            + "shelf_item_%1$d where "
                            + "shelf_item_%1$d"
                            + ".library_item_id = '"
                            + "content://com.lorvoro.app.lib.providers.nookdata/products/"
                            + "'"
                            + "||old._id; END;"
            );

            // Removes a shelf's items before the shelf row itself is deleted, so no shelf_item_N
            // row is left pointing at a missing shelf_id. Each of those item deletions also fires
            // the decrement trigger against the shelf row that is about to go.
            sqlList.add(
                    "CREATE TRIGGER delete_shelf_item_before_shelf_%1$d "
                            + "BEFORE DELETE ON shelf "
                            + "FOR EACH ROW "
                            + "BEGIN "
                            + "DELETE from shelf_item_%1$d "
                            + "WHERE shelf_item_"
                            + "%1$d" + ".shelf_id = old."
                            + "_id; END;"
            );

            // Per-user form of the trigger from the 503 step, applied to shelf_item_N. The (SELECT
            // 1 ...) is 1 when a row's library_item_id belongs to a shelf of old.profileId and
            // points at a product with old.ean, and NULL otherwise, so only those rows are
            // deleted.
            sqlList.add(
                    "CREATE TRIGGER delete_shelf_items_after_unentitle_1_%1$d "
                            + "AFTER DELETE ON entitlements "
                            + "WHEN old.ean IS NOT NULL BEGIN "
                            + "DELETE FROM shelf_item_%1$d "
                            + "WHERE (SELECT 1 FROM "
                            + "(SELECT * FROM "
                            + "(SELECT * FROM shelf WHERE profileId = old.profileId) AS s "
                            + "JOIN shelf_item_%1$d si "
                            + "ON s._id=si.shelf_id "
                            + "JOIN (SELECT * FROM products WHERE ean = old.ean) AS p "
                            + "ON si.library_item_id='content://com.lorvoro.app.lib.providers.nookdata/peldavex/"
                            + "products/'||p._id) AS sl "
                            + "WHERE shelf_item_%1$d.library_item_id = sl.library_item_id); END;"
            );

            // Fires when an update sets isEntitled to 0 on a row that has an EAN, and reads
            // new.profileId and new.ean instead of the old values.
            sqlList.add(
                    "CREATE TRIGGER delete_shelf_items_after_unentitle_2_%1$d "
                            + "AFTER UPDATE OF isEntitled ON entitlements "
                            + "WHEN new.isEntitled = 0 AND new.ean IS NOT NULL BEGIN "
                            + "DELETE FROM shelf_item_%1$d "
                            + "WHERE (SELECT 1 FROM "
                            + "(SELECT * FROM "
                            + "(SELECT * FROM shelf WHERE profileId = new.profileId) AS s "
                            + "JOIN shelf_item_%1$d si "
                            + "ON s._id = si.shelf_id "
                            + "JOIN (SELECT * FROM products WHERE ean = new.ean) AS p "
                            + "ON si.library_item_id="
                            + "'content://com.lorvoro.app.lib.providers.nookdata/peldavex/"
                            + "products/"
                            + "'||p._id) AS sl "
                            + "WHERE shelf_item_%1$d.library_item_id=sl.library_item_id); END;"
            );
        }

        // Shelf views come last because they read from shelf_item_N and library_items_N, both of
        // which are built earlier in the list.
        drop = (updateViewPass & 1) != 0;
        if (drop) {
            sqlList.add("DROP VIEW IF EXISTS shelf_stacks_%1$d;");
            sqlList.add("DROP VIEW IF EXISTS shelf_display_%1$d;");
        }
        create = (updateViewPass & 2) != 0;
        if (create) {
            // IF NOT EXISTS means a create-only pass keeps an existing shelf_stacks_N, while a
            // pass that also drops rebuilds it. LEFT OUTER JOINs keep a shelf with no items as one
            // row with NULL item columns. Both sync_status columns are listed first under their
            // own names, and items join library_items_N on ean, the value the 525 step writes into
            // shelf_item_0.library_item_id.
            final String shelfStacksView =
                    "CREATE VIEW IF NOT EXISTS " +
                            "shelf_stacks_%1$d"
                            + " AS SELECT shelf.sync_status as shelf_sync_status, shelf_item_%1$d.sync_status as item_sync_status, * FROM "
                            + "shelf"
                            + " LEFT OUTER JOIN "
                            + "shelf_item_%1$d"
                            + " ON "
                            + "shelf"
                            + "._id = "
                            + "shelf_item_%1$d" + ".shelf_id "
                            + "LEFT OUTER JOIN "
                            + "library_items_%1$d"
                            + " ON "
                            + "library_items_%1$d"
                            + ".ean = "
                            + "shelf_item_%1$d"
                            + ".library_item_id;";
            sqlList.add(shelfStacksView);

            // Inner joins list only the shelf items whose shelf and library item both exist. _id
            // is a URI built from the shelf_item _id, such as the shelf_item/ prefix followed by
            // 9. shelf_id and library_item_id are named explicitly before *, which returns them
            // again.
            final String shelfDisplayView =
                    "CREATE VIEW "
                            + "shelf_display_%1$d"
                            + " AS "
                            + "SELECT "
                            + "'content://com.lorvoro.app.lib.providers.nookdata/"
                            + "shelf_item/"
                            + "'"
                            + "||si._id AS _id, si.shelf_id AS shelf_id"
                            + ", "
                            + "si.library_item_id AS library_item_id, * "
                            + "FROM shelf s "
                            + "INNER JOIN "
                            + "shelf_item_%1$d"
                            + " si "
                            + "ON s._id = si.shelf_id "
                            + "JOIN "
                            + "library_items_%1$d"
                            + " li "
                            + "ON si.library_item_id = li._id;";
            sqlList.add(shelfDisplayView);
        }

        for (String sqlFormat : sqlList) {
            // Locale.US keeps the formatted id in ASCII digits under any device locale, so
            // generated names look like docs_12. A literal percent sign must be written as %% in
            // these strings; a single one would make String.format throw.
            String sql = String.format(Locale.US, sqlFormat, userId);
            if (D.D) {
                Log.d(TAG, "createSchemaForUser: sql = " + sql);
            }
            // Statements run one by one without a transaction in this method. The first failure
            // throws out of it, leaving the earlier statements applied and the later ones not run.
            db.execSQL(sql);
        }
    }

    // =========================================================================
    // Creating tables
    // =========================================================================
    private void PeldaVexSchema(SQLiteDatabase db, boolean isDebug) {
        // Runs the full base schema from onCreateSchema inside one transaction, which is committed
        // only when every statement succeeds. A SQLException, which includes SQLite errors, is
        // logged, and the transaction then ends without success, rolling all statements back. Any
        // other exception also rolls back through finally and then reaches the caller.
        Log.d(TAG, "PeldaVexSchema()");

        db.beginTransaction();
        try {
            // create tables
            execMultipleSQL(db, onCreateSchema(isDebug));

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("Error creating tables and debug data", e.toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Trims each statement and skips entries that are empty after trimming. A failing statement
     * throws, and the remaining statements are not run.
     */
    private void execMultipleSQL(SQLiteDatabase db, String[] sql) {
        for (String s : sql) {
            String trimmed = s.trim();
            if (trimmed.length() > 0) {
                Log.d(TAG, "exec SQL:\"" + trimmed + "\"");
                db.execSQL(trimmed);
            }
        }
    }

    // ========================================================================
    // onCreate - Creates library Schema
    // ========================================================================
    final String[] onCreateSchema(boolean isDebug) {
        // Base schema, in execution order: docs and products with their indexes and triggers,
        // nookvideos and its left join with products, library_change_log, library_items and
        // library_search, then shelf and shelf_item with their counter triggers and views, and
        // last entitlements, video_playback_position and home_items. strftime('%s') needs a single
        // percent sign here because these strings never pass through String.format. The
        // last_accessed_date default is computed once, when this array is built, so every later
        // row inserted without a value gets that same constant. ageRangeMin and ageRangeMax
        // default to Integer.MAX_VALUE.
        return new String[]{
                "CREATE TABLE docs("
                        + "_id INTEGER PRIMARY KEY,"
                        + "ean TEXT,"
                        + "_data TEXT,"
                        + "_size INTEGER,"
                        + "product_type INTEGER,"
                        + "mime_type TEXT,"
                        + "_display_name TEXT,"
                        + "title TEXT,"
                        + "authors TEXT,"
                        + "mainAuthorFirstName TEXT,"
                        + "mainAuthorMiddleName TEXT DEFAULT NULL,"
                        + "mainAuthorLastName TEXT,"
                        + "publisher TEXT,"
                        + "date_added INTEGER,"
                        + "date_modified INTEGER,"
                        + "date_published INTEGER,"
                        + "date_last_accessed INTEGER DEFAULT 0,"
                        + "valid INTEGER,"
                        + "thumb_image TEXT,"
                        + "cover_image TEXT,"
                        + "rating INTEGER DEFAULT 0,"
                        + "user_rating INTEGER DEFAULT 0,"
                        + "storage_location INTEGER DEFAULT 0,"
                        + "category TEXT,"
                        + "page_count INTEGER,"
                        + "launcher_type TEXT,"
                        + "volume_id INTEGER DEFAULT 0,"
                        + "assetID INTEGER" + ");",
                "CREATE INDEX docs_category_index"
                        + " on docs"
                        + "(category);",
                "CREATE INDEX docs_date_last_accessed_INDEX"
                        + " on docs"
                        + "(date_last_accessed);",
                "CREATE INDEX docs_ean_index"
                        + " on docs"
                        + "(ean);",
                "CREATE INDEX docs_product_type_index"
                        + " on docs"
                        + "(product_type);",
                "CREATE INDEX docs_volume_index"
                        + " on docs"
                        + "(volume_id);",
                "CREATE TRIGGER delete_shelf_item_before_docs "
                        + "BEFORE DELETE ON docs "
                        + "FOR EACH ROW "
                        + "BEGIN  "
                        + "delete from shelf_item"
                        + " where "
                        + "shelf_item."
                        + "library_item_id = '"
                        + "content://com.lorvoro.app.lib.providers.nookdata/docs/"
                        + "'"
                        + "||old._id; END;"
                ,
                "CREATE TRIGGER library_change_log_delete_docs "
                        + "DELETE ON docs "
                        + "FOR EACH ROW "
                        + "BEGIN "
                        + "INSERT OR REPLACE INTO library_change_log"
                        + "(_id,ean,file_path,operation,timestamp)"
                        + " VALUES "
                        + "('"
                        + "content://com.lorvoro.app.lib.providers.nookdata/docs/"
                        + "'" +
                        "||old._id,old.ean"
                        + ",old._data,'DELETE',"
                        + "1303930464"
                        + "); END;"
                ,
                "CREATE TRIGGER library_change_log_insert_docs "
                        + "AFTER INSERT ON docs "
                        + "FOR EACH ROW "
                        + "BEGIN "
                        + "INSERT OR REPLACE INTO library_change_log"
                        + "(_id,ean,file_path,operation,timestamp)"
                        + " VALUES "
                        + "("
                        + "'"
                        + "content://com.lorvoro.app.lib.providers.nookdata/docs/"
                        + "'" +
                        "||new._id,new.ean"
                        + ",new._data,'INSERT',"
                        + "1303930464"
                        + "); END;"
                ,
                "CREATE TRIGGER library_change_log_update_docs "
                        + "UPDATE ON docs "
                        + "FOR EACH ROW "
                        + "WHEN old._id=new._id "
                        + "BEGIN "
                        + "INSERT OR REPLACE INTO library_change_log"
                        + "(_id,ean,file_path,operation,timestamp)"
                        + " VALUES "
                        + "("
                        + "'"
                        + "content://com.lorvoro.app.lib.providers.nookdata/docs/"
                        + "'" +
                        "||old._id,new.ean"
                        + ",new._data,'UPDATE',"
                        + "1303930464"
                        + "); END;"
                ,
                "CREATE TRIGGER delete_entitlements_of_docs " +
                        "BEFORE DELETE ON docs " +
                        "FOR EACH ROW " +
                        "BEGIN " +
                        "delete from entitlements where " +
                        "entitlements." +
                        "sideload_path = old._data; END;"
                ,
                "CREATE TABLE products("
                        + "_id INTEGER PRIMARY KEY,"
                        + "ean TEXT NOT NULL UNIQUE,"
                        + "_data TEXT,"
                        + "_size INTEGER,"
                        + "product_type INTEGER NOT NULL,"
                        + "mime_type TEXT,"
                        + "_display_name TEXT,"
                        + "product_code TEXT NOT NULL,"
                        + "format_code TEXT NOT NULL,"
                        + "purchase_status TEXT NOT NULL,"
                        + "title TEXT NOT NULL,"
                        + "authors TEXT NOT NULL,"
                        + "mainAuthorFirstName TEXT,"
                        + "mainAuthorMiddleName TEXT DEFAULT NULL,"
                        + "mainAuthorLastName TEXT NOT NULL,"
                        + "publisher TEXT NOT NULL,"
                        + "date_published INTEGER NOT NULL,"
                        + "date_added INTEGER NOT NULL,"
                        + "date_modified INTEGER,"
                        + "date_last_accessed INTEGER DEFAULT 0,"
                        + "thumb_image TEXT,"
                        + "cover_image TEXT,"
                        + "rating INTEGER DEFAULT 0,"
                        + "user_rating INTEGER DEFAULT 0,"
                        + "subscription_ean TEXT DEFAULT NULL,"
                        + "isSubscription BOOLEAN DEFAULT 0,"
                        + "isSample BOOLEAN DEFAULT 0,"
                        + "locker_delivery_id INTEGER NOT NULL,"
                        + "locker_status TEXT NOT NULL,"
                        + "short_synopsis TEXT,"
                        + "storage_location INTEGER DEFAULT 1,"
                        + "isNew INTEGER DEFAULT 0,"
                        + "lendable BOOLEAN DEFAULT 0,"
                        + "lending_state TEXT,"
                        + "lendee TEXT,"
                        + "lender TEXT,"
                        + "lend_message TEXT,"
                        + "lend_id TEXT,"
                        + "lend_offer_expires INTEGER,"
                        + "lend_starts INTEGER,"
                        + "lend_ends INTEGER,"
                        + "category TEXT,"
                        + "luid TEXT NOT NULL,"
                        + "sync_status INTEGER DEFAULT 0,"
                        + "page_count INTEGER,"
                        + "rating_count INTEGER,"
                        + "local_thumb_image TEXT,"
                        + "local_cover_image TEXT,"
                        + "launcher_type TEXT,"
                        + "isDownloadable INTEGER DEFAULT 1,"
                        + "productEAN TEXT,"
                        + "isComingSoon INTEGER,"
                        + "DeliveryFrequency INTEGER,"
                        + "seriesTitle TEXT,"
                        + "soldBy TEXT,"
                        + "trialExpirationDate INTEGER ,"
                        + "packageName TEXT DEFAULT NULL,"
                        + "className TEXT DEFAULT NULL,"
                        + "productSubTypeCode TEXT DEFAULT NULL,"
                        + "version TEXT DEFAULT NULL,"
                        + "supportedDeviceVersion TEXT DEFAULT NULL,"
                        + "requiresConnectivity BOOLEAN DEFAULT 0,"
                        + "supportPhone TEXT DEFAULT NULL,"
                        + "supportEmail TEXT DEFAULT NULL,"
                        + "supportUrl TEXT DEFAULT NULL,"
                        + "versionCode TEXT DEFAULT NULL,"
                        + "subscriptionTitle TEXT DEFAULT NULL,"
                        + "date_current_issue TEXT DEFAULT NULL,"
                        + "isbn TEXT DEFAULT NULL,"
                        + "installedVersionCode INTEGER DEFAULT 0,"
                        + "installedVersionString TEXT,"
                        + "appVersionCode INTEGER,"
                        + "lenderPartyType INTEGER,"
                        + "downloadRestrictionCause INTEGER DEFAULT 0,"
                        + "analytics TEXT DEFAULT NULL,"
                        + "isAutoUpdatable BOOLEAN DEFAULT 0,"
                        + "isHidden BOOLEAN DEFAULT 0,"
                        + "content_url TEXT DEFAULT NULL,"
                        + "country TEXT DEFAULT NULL,"
                        + "language TEXT DEFAULT NULL,"
                        + "dc_item_type TEXT DEFAULT NULL,"
                        + "isMature BOOLEAN DEFAULT 0,"
                        + "ageRangeMin INTEGER default 2147483647,"
                        + "ageRangeMax INTEGER default 2147483647," + " fulfilment_ean TEXT, skipAutoDownload BOOLEAN DEFAULT 0," +
                        " seriesId INT, seriesNumber INT);",
                "CREATE TABLE nookvideos("
                        + "_id INTEGER PRIMARY KEY,"
                        + "ean TEXT NOT NULL UNIQUE,"
                        + "assetID TEXT,"
                        + "rightID TEXT,"
                        + "titleID TEXT, "
                        + "seasonEAN TEXT," +
                        "fulfillmentEAN TEXT," +
                        "isSeason BOOLEAN DEFAULT 0,"
                        + "numberOfEpisodes INTEGER,"
                        + "seasonTitle TEXT,"
                        + "seasonSeqNo INTEGER,"
                        + "episodeSeqNO INTEGER,"
                        + "isUV boolean DEFAULT 0,"
                        + "duration TEXT,"
                        + "videorating TEXT, "
                        + "ratingType TEXT, "
                        + "contributor blob, "
                        + "resolution TEXT,"
                        + "rightType TEXT,"
                        + "effectiveDate INTEGER,"
                        + "purchaseExpDate INTEGER,"
                        + "calculatedExpDate INTEGER, "
                        + "trailerID TEXT,"
                        + "licensor TEXT,"
                        + "firstPlayTime INTEGER, "
                        + "isCCAvailable BOOLEAN DEFAULT 0"
                        + " );",
                "CREATE INDEX nookvideos_ean_index on nookvideos(ean);",
                "CREATE TRIGGER delete_nookvideos_for_products BEFORE DELETE ON products FOR EACH ROW BEGIN " +
                        "delete from nookvideos where nookvideos.ean= old.ean; END"
                ,
                "CREATE VIEW product_nookvideos_view"
                        + " AS SELECT * FROM "
                        + "products"
                        + " AS p LEFT JOIN "
                        + "nookvideos"
                        + " AS nv ON p."
                        + "ean"
                        + "=nv."
                        + "ean"
                ,
                "CREATE INDEX products_category_index"
                        + " on products"
                        + "(category);",
                "CREATE INDEX products_cover_image_index"
                        + " on products"
                        + "(cover_image);",
                "CREATE INDEX products_date_last_accessed_INDEX"
                        + " on products"
                        + "(date_last_accessed);",
                "CREATE INDEX products_ean_index"
                        + " on products"
                        + "(ean);",
                "CREATE INDEX products_isNew_index"
                        + " on products"
                        + "(isNew);",
                "CREATE INDEX products_locker_status_index"
                        + " on products"
                        + "(locker_status);",
                "CREATE INDEX products_luid_index"
                        + " on products"
                        + "(luid);",
                "CREATE INDEX products_product_type_index"
                        + " on products"
                        + "(product_type);",
                "CREATE INDEX products_sample_ean_index"
                        + " on products"
                        + "(productEAN);",
                "CREATE INDEX products_series_title_index"
                        + " on products"
                        + "(seriesTitle);",
                "CREATE INDEX products_sync_status_index"
                        + " on products"
                        + "(sync_status);",
                "CREATE INDEX products_thumb_image_index"
                        + " on products"
                        + "(thumb_image);",
                "CREATE TRIGGER delete_shelf_item_before_products"
                        + " BEFORE DELETE ON products "
                        + "FOR EACH ROW "
                        + "BEGIN "
                        + " delete from "
                        + "shelf_item"
                        + " where "
                        + "shelf_item."
                        + "library_item_id = '"
                        + "content://com.lorvoro.app.lib.providers.nookdata/"
                        + "products/"
                        + "'" +
                        "||old._id; END;"
                ,
                "CREATE TRIGGER library_change_log_delete_products"
                        + " DELETE ON products "
                        + "FOR EACH ROW "
                        + "BEGIN "
                        + "INSERT OR REPLACE INTO library_change_log"
                        + "(_id,ean,file_path,operation,timestamp)"
                        + " VALUES "
                        + "('"
                        + "content://com.lorvoro.app.lib.providers.nookdata/"
                        + "products/"
                        + "'||old._id,old.ean,old._data,'DELETE',"
                        + "1303930464"
                        + "); END;"
                ,
                "CREATE TRIGGER library_change_log_insert_products"
                        + " AFTER INSERT ON products "
                        + "FOR EACH ROW "
                        + "BEGIN "
                        + "INSERT OR REPLACE INTO library_change_log"
                        + "(_id,ean,file_path,operation,timestamp)"
                        + "  VALUES "
                        + "('"
                        + "content://com.lorvoro.app.lib.providers.nookdata/"
                        + "products/"
                        + "'||new._id,new.ean,new._data,'INSERT',"
                        + "1303930464"
                        + "); END;"
                ,
                "CREATE TRIGGER library_change_log_update_products"
                        + " AFTER UPDATE ON products "
                        + "FOR EACH ROW " + " WHEN old._id"
                        + "=new._id "
                        + "BEGIN " + " INSERT OR REPLACE INTO library_change_log"
                        + " (_id,ean,file_path,operation,timestamp)"
                        + "  VALUES "
                        + "('"
                        + "content://com.lorvoro.app.lib.providers.nookdata/"
                        + "products/"
                        + "'||old._id,new.ean,new._data,'UPDATE',"
                        + "1303930464"
                        + "); END;"
                ,
                "CREATE TRIGGER update_downloadtime"
                        + " UPDATE OF _data"
                        + " ON products"
                        + " FOR EACH ROW WHEN  new._data"
                        + " != old._data "
                        + "BEGIN  update products"
                        + " set date_last_accessed = "
                        + "strftime('%s','now') "
                        + "WHERE _id = new._id; END;"
                ,
                "CREATE TABLE library_change_log("
                        + "_id TEXT PRIMARY KEY,"
                        + "ean TEXT,"
                        + "file_path TEXT,"
                        + "operation INTEGER NOT NULL,"
                        + "timestamp INTEGER NOT NULL"
                        + ");",
                "CREATE INDEX library_change_log_ean_index"
                        + " on library_change_log"
                        + "(ean);",
                "CREATE INDEX library_change_log_operation_index"
                        + " on library_change_log"
                        + "(operation);",
                "CREATE INDEX library_change_log_timestamp_index"
                        + " on library_change_log"
                        + "(timestamp);",
                "CREATE VIEW "
                        + "library_items"
                        + " AS "
                        + "SELECT "
                        + "'content://com.lorvoro.app.lib.providers.nookdata/products/'" + "||_id AS _id,"
                        + "ean ,"
                        + "_data,"
                        + "_size,"
                        + "product_type,"
                        + "NULL as mime_type,"
                        + "NULL as _display_name,"
                        + "storage_location,"
                        + "product_code,"
                        + "title,"
                        + "format_code ,"
                        + "purchase_status,"
                        + "authors,"
                        + "mainAuthorFirstName,"
                        + "mainAuthorMiddleName,"
                        + "mainAuthorLastName,"
                        + "publisher,"
                        + "date_published,"
                        + "date_added,"
                        + "date_modified,"
                        + "date_last_accessed,"
                        + "thumb_image,"
                        + "cover_image,"
                        + "rating,"
                        + "user_rating,"
                        + "subscription_ean,"
                        + "isSubscription ,"
                        + "isSample,"
                        + "locker_delivery_id,"
                        + "locker_status,"
                        + "short_synopsis,"
                        + "lendable,"
                        + "lending_state,"
                        + "lendee,"
                        + "lender,"
                        + "lend_message,"
                        + "lend_id,"
                        + "lend_offer_expires,"
                        + "lend_starts,"
                        + "lend_ends,"
                        + "category,"
                        + "luid,"
                        + "sync_status,"
                        + "isNew,"
                        + "page_count,"
                        + "rating_count,"
                        + "local_thumb_image,"
                        + "local_cover_image,"
                        + "launcher_type,"
                        + "isDownloadable,"
                        + "productEAN,"
                        + "isComingSoon,"
                        + "DeliveryFrequency,"
                        + "seriesTitle,"
                        + "soldBy,"
                        + "trialExpirationDate,"
                        + "NULL AS volume_id,"
                        + "packageName,"
                        + "className,"
                        + "productSubTypeCode,"
                        + "version,"
                        + "supportedDeviceVersion,"
                        + "requiresConnectivity,"
                        + "supportPhone,"
                        + "supportEmail,"
                        + "supportUrl,"
                        + "versionCode,"
                        + "subscriptionTitle,"
                        + "date_current_issue,"
                        + "isbn,"
                        + "installedVersionCode,"
                        + "installedVersionString,"
                        + "appVersionCode,"
                        + "lenderPartyType,"
                        + "downloadRestrictionCause,"
                        + "analytics,"
                        + "isAutoUpdatable,"
                        + "isHidden,"
                        + "isMature,"
                        + "ageRangeMin,"
                        + "ageRangeMax, "
                        + "duration,"
                        + "assetID,"
                        + "rightID,"
                        + "titleID, "
                        + "seasonEAN,"
                        + "fulfillmentEAN,"
                        + "isSeason,"
                        + "numberOfEpisodes,"
                        + "seasonTitle,"
                        + "seasonSeqNo,"
                        + "episodeSeqNO,"
                        + "isUV,"
                        + "duration,"
                        + "videorating,"
                        + "ratingType,"
                        + "contributor,"
                        + "resolution,"
                        + "rightType,"
                        + "effectiveDate,"
                        + "purchaseExpDate,"
                        + "calculatedExpDate, "
                        + "trailerID,"
                        + "licensor,"
                        + "firstPlayTime,"
                        + "isCCAvailable"
                        + " FROM "
                        + "product_nookvideos_view"
                        + " "
                        + " UNION ALL SELECT "
                        + "'content://com.lorvoro.app.lib.providers.nookdata/docs/'" + "||_id AS _id,"
                        + "ean,"
                        + "_data,"
                        + "_size,"
                        + "product_type,"
                        + "mime_type,"
                        + "_display_name,"
                        + "storage_location,"
                        + "NULL AS product_code,"
                        + "title,"
                        + "NULL as format_code,"
                        + "NULL as purchase_status,"
                        + "authors,"
                        + "mainAuthorFirstName,"
                        + "mainAuthorMiddleName,"
                        + "mainAuthorLastName,"
                        + "publisher,"
                        + "date_published,"
                        + "date_added,"
                        + "date_modified,"
                        + "date_last_accessed,"
                        + "thumb_image,"
                        + "cover_image,"
                        + "rating,"
                        + "user_rating,"
                        + "NULL AS subscription_ean,"
                        + "NULL AS isSubscription,"
                        + "NULL AS isSample,"
                        + "NULL as locker_delivery_id,"
                        + "NULL as locker_status,"
                        + "NULL AS short_synopsis,"
                        + "NULL as lendable,"
                        + "NULL as lending_state,"
                        + "NULL AS lendee,"
                        + "NULL AS lender,"
                        + "NULL AS lend_message,"
                        + "NULL AS lend_id,"
                        + "NULL AS lend_offer_expires,"
                        + "NULL AS lend_starts,"
                        + "NULL AS lend_ends,"
                        + "category,"
                        + "NULL AS luid,"
                        + "NULL AS sync_status,"
                        + "0 AS isNew,"
                        + "page_count,"
                        + "NULL as rating_count,"
                        + "thumb_image AS local_thumb_image,"
                        + "cover_image AS local_cover_image,"
                        + "launcher_type,"
                        + "NULL AS isDownloadable,"
                        + "NULL AS productEAN,"
                        + "NULL AS isComingSoon,"
                        + "NULL AS DeliveryFrequency,"
                        + "NULL AS seriesTitle,"
                        + "NULL AS soldBy,"
                        + "NULL AS trialExpirationDate,"
                        + "volume_id,"
                        + "NULL AS packageName,"
                        + "NULL AS className,"
                        + "NULL AS productSubTypeCode,"
                        + "NULL AS version,"
                        + "NULL AS supportedDeviceVersion,"
                        + "NULL AS requiresConnectivity,"
                        + "NULL AS supportPhone,"
                        + "NULL AS supportEmail,"
                        + "NULL AS supportUrl,"
                        + "NULL AS versionCode,"
                        + "NULL AS subscriptionTitle,"
                        + "NULL AS date_current_issue,"
                        + "NULL AS isbn,"
                        + "NULL AS installedVersionCode,"
                        + "NULL AS installedVersionString,"
                        + "NULL AS appVersionCode,"
                        + "NULL AS lenderPartyType,"
                        + "NULL AS downloadRestrictionCause,"
                        + "NULL AS analytics,"
                        + "NULL AS isAutoUpdatable,"
                        + "0 AS isHidden,"
                        + "NULL AS isMature,"
                        + "NULL AS ageRangeMin,"
                        + "NULL AS ageRangeMax,"
                        + "NULL AS duration, "
                        + "assetID, "
                        + "NULL AS rightID,"
                        + "NULL AS titleID, "
                        + "NULL AS seasonEAN, "
                        + "NULL AS fulfillmentEAN,"
                        + "NULL AS isSeason,"
                        + "NULL AS numberOfEpisodes,"
                        + "NULL AS seasonTitle, "
                        + "NULL AS seasonSeqNo ,"
                        + "NULL AS episodeSeqNO ,"
                        + "NULL AS isUV ,"
                        + "NULL AS duration ,"
                        + "NULL AS videorating ,"
                        + "NULL AS ratingType,"
                        + "NULL AS  contributor, "
                        + "NULL AS resolution,"
                        + "NULL AS rightType,"
                        + "NULL AS effectiveDate,"
                        + "NULL AS purchaseExpDate,"
                        + "NULL AS calculatedExpDate,"
                        + "NULL AS  trailerID,"
                        + "NULL AS licensor,"
                        + "NULL AS firstPlayTime, "
                        + "NULL AS isCCAvailable "
                        + " FROM "
                        + "docs"
                        + ";",
                "CREATE VIEW library_search"
                        + " AS "
                        + "SELECT _id,"
                        + "ean ,"
                        + "_data,"
                        + "_size,"
                        + "product_type,"
                        + "mime_type,"
                        + "_display_name,"
                        + "storage_location,"
                        + "product_code,"
                        + "title,"
                        + "format_code ,"
                        + "purchase_status,"
                        + "authors,"
                        + "mainAuthorFirstName,"
                        + "mainAuthorMiddleName,"
                        + "mainAuthorLastName,"
                        + "publisher,"
                        + "date_published,"
                        + "date_added,"
                        + "date_modified,"
                        + "date_last_accessed,"
                        + "thumb_image,"
                        + "cover_image,"
                        + "rating,"
                        + "user_rating,"
                        + "subscription_ean,"
                        + "isSubscription,"
                        + "isSample,"
                        + "locker_delivery_id,"
                        + "locker_status,"
                        + "short_synopsis,"
                        + "lendable,"
                        + "lending_state,"
                        + "lendee,"
                        + "lender,"
                        + "lend_message,"
                        + "lend_id,"
                        + "lend_offer_expires,"
                        + "lend_starts,"
                        + "lend_ends,"
                        + "category,"
                        + "luid,"
                        + "sync_status,"
                        + "isNew,"
                        + "page_count,"
                        + "rating_count,"
                        + "local_thumb_image,"
                        + "local_cover_image,"
                        + "launcher_type,"
                        + "isDownloadable,"
                        + "productEAN,"
                        + "isComingSoon,"
                        + "DeliveryFrequency,"
                        + "seriesTitle,"
                        + "soldBy,"
                        + "trialExpirationDate,"
                        + "volume_id,"
                        + "IFNULL(title,'') || ' ' || IFNULL(authors,'') || ' ' || IFNULL(publisher,'') AS match,"
                        + "IFNULL(title,'') || ' ' || IFNULL(authors,'') AS globalsearch,"
                        + "packageName,"
                        + "className,"
                        + "productSubTypeCode,"
                        + "version,"
                        + "supportedDeviceVersion,"
                        + "requiresConnectivity,"
                        + "supportPhone,"
                        + "supportEmail,"
                        + "supportUrl,"
                        + "versionCode,"
                        + "subscriptionTitle,"
                        + "date_current_issue,"
                        + "isbn,"
                        + "installedVersionCode,"
                        + "installedVersionString,"
                        + "appVersionCode,"
                        + "lenderPartyType,"
                        + "downloadRestrictionCause,"
                        + "analytics,"
                        + "isAutoUpdatable,"
                        + "isHidden, "
                        + "isMature,"
                        + "ageRangeMin,"
                        + "ageRangeMax,"
                        + "seasonEAN,"
                        + "fulfillmentEAN,"
                        + "isSeason,"
                        + "numberOfEpisodes,"
                        + "seasonTitle,"
                        + "seasonSeqNo,"
                        + "episodeSeqNO,"
                        + "isUV,"
                        + "videorating, "
                        + "ratingType"
                        + " FROM "
                        + "library_items"
                        + ";",
                "CREATE TABLE "
                        + "shelf"
                        + "("
                        + "_id"
                        + " INTEGER PRIMARY KEY,"
                        + "luid"
                        + " TEXT NOT NULL,"
                        + "sync_status"
                        + " INTEGER DEFAULT 0,"
                        + "shelf_name"
                        + " TEXT NOT NULL UNIQUE,"
                        + "shelf_position"
                        + " INTEGER,"
                        + "total_library_items"
                        + " INTEGER DEFAULT 0,"
                        + "shelf_date_added"
                        + " INTEGER NOT NULL,"
                        + "shelf_date_modified"
                        + " INTEGER, "
                        + "profileId"
                        + " LONG);",
                "CREATE INDEX "
                        + "shelf_shelf_name_INDEX"
                        + " on "
                        + "shelf"
                        + "("
                        + "shelf_name"
                        + ");",
                "CREATE TRIGGER "
                        + "delete_shelf_item_before_shelf"
                        + " BEFORE DELETE ON "
                        + "shelf"
                        + " "
                        + "FOR EACH ROW "
                        + "BEGIN  "
                        + "DELETE from "
                        + "shelf_item"
                        + " "
                        + "WHERE "
                        + "shelf_item"
                        + "."
                        + "shelf_id"
                        + " = old."
                        + "_id" + "; END;",
                "CREATE TABLE "
                        + "shelf_item"
                        + " (" + "_id"
                        + " INTEGER PRIMARY KEY,"
                        + "luid TEXT NOT NULL,"
                        + "sync_status INTEGER DEFAULT 0,"
                        + "shelf_id"
                        + " INTEGER REFERENCES "
                        + "shelf"
                        + " ("
                        + "_id"
                        + ") ,"
                        + "library_item_id"
                        + " TEXT REFERENCES "
                        + "library_items"
                        + " ("
                        + "_id"
                        + ") ,"
                        + "shelf_item_position"
                        + " INTEGER,"
                        + "shelf_item_date_added"
                        + " INTEGER NOT NULL,"
                        + "shelf_item_date_modified"
                        + " INTEGER,"
                        + "UNIQUE ("
                        + "shelf_id"
                        + ","
                        + "library_item_id"
                        + "));",
                "CREATE INDEX "
                        + "shelf_item_library_item_id_INDEX"
                        + " on "
                        + "shelf_item"
                        + "("
                        + "library_item_id"
                        + ");",
                "CREATE INDEX "
                        + "shelf_item_shelf_id_INDEX"
                        + " on "
                        + "shelf_item"
                        + "("
                        + "shelf_id"
                        + ");",
                "CREATE TRIGGER "
                        + "decrement_shelf_total_items"
                        + " DELETE ON "
                        + "shelf_item"
                        + " FOR EACH ROW BEGIN  UPDATE "
                        + "shelf"
                        + " SET "
                        + "total_library_items"
                        + " = "
                        + "total_library_items"
                        + " - 1,"
                        + "shelf_date_modified"
                        + " = "
                        + "strftime('%s','now')"
                        + " WHERE "
                        + "shelf." + "_id"
                        + " = old."
                        + "shelf_id"
                        + "; END;",
                "CREATE TRIGGER "
                        + "increment_shelf_total_items"
                        + " INSERT ON "
                        + "shelf_item"
                        + " FOR EACH ROW"
                        + " BEGIN  UPDATE "
                        + "shelf"
                        + " SET "
                        + "total_library_items"
                        + " = "
                        + "total_library_items"
                        + " + 1,"
                        + "shelf_date_modified"
                        + " = "
                        + "strftime('%s','now')"
                        + " WHERE "
                        + "shelf"
                        + "."
                        + "_id"
                        + " = new."
                        + "shelf_id"
                        + "; END;",
                "CREATE VIEW IF NOT EXISTS " + "shelf_stacks"
                        + " AS SELECT * FROM "
                        + "shelf"
                        + " LEFT OUTER JOIN "
                        + "shelf_item"
                        + " ON "
                        + "shelf"
                        + "._id=" + "shelf_item"
                        + ".shelf_id LEFT OUTER JOIN "
                        + "library_items"
                        + " ON "
                        + "library_items"
                        + "._id=" + "shelf_item"
                        + ".library_item_id;",
                "CREATE VIEW " + "shelf_display"
                        + " AS "
                        + "SELECT '" + "content://com.lorvoro.app.lib.providers.nookdata/shelf_item/" + "'||si._id AS _id,si.shelf_id AS shelf_id"
                        + ","
                        + "si.library_item_id AS library_item_id,* "
                        + "FROM shelf s INNER JOIN "
                        + "shelf_item si ON s._id = si.shelf_id JOIN library_items li "
                        + "ON si.library_item_id = li._id;",
                // c1 aborts on a duplicate (profileId, ean); c2 ignores a duplicate (profileId, sideload_path)
                "CREATE TABLE entitlements (_id INTEGER PRIMARY KEY, profileId LONG, ean TEXT,luid TEXT, product_type INTEGER, sync_status INTEGER DEFAULT 0,locker_delivery_id INTEGER,ejected BOOLEAN NOT NULL DEFAULT 0,banished BOOLEAN NOT NULL DEFAULT 0,last_accessed_date LONG NOT NULL DEFAULT " + System.currentTimeMillis() / 1000 + ",isEntitled BOOLEAN NOT NULL DEFAULT 0,sideload_path TEXT, " +
                        "CONSTRAINT c1 UNIQUE (profileId, ean) ON CONFLICT ABORT, CONSTRAINT c2 UNIQUE (profileId, sideload_path) ON CONFLICT IGNORE);",
                "CREATE INDEX entitlements_ean_index on entitlements(ean);",
                "CREATE INDEX entitlements_sideload_path_index on entitlements(sideload_path);",
                "CREATE VIEW entitlements_products_view AS SELECT * FROM " + "product_nookvideos_view" + " AS p JOIN entitlements AS e ON p." + "ean" + "=e.ean",
                "CREATE INDEX " + "profileid_entitlements_index" + " ON entitlements(" + "profileId" + ")",
                "CREATE TRIGGER delete_shelf_for_unentitled_profile " +
                        "AFTER DELETE ON entitlements " +
                        "FOR EACH ROW " +
                        "BEGIN " +
                        "delete from shelf where " +
                        "shelf." +
                        "profileId = old.profileId; END;",
                "CREATE TABLE IF NOT EXISTS " + "video_playback_position" + "(" +
                        "_id TEXT PRIMARY KEY," +
                        "ean TEXT," +
                        "fullfillment_ean TEXT, " +
                        "profileId LONG, " +
                        "position LONG," +
                        "sync_status INTEGER DEFAULT 0" +
                        ");",
                // This create statement is for the table to hold the content which user want to be hidden on default home page
                "CREATE TABLE IF NOT EXISTS " + "home_items" + "(" +
                        "_id INTEGER PRIMARY KEY," +
                        "ean TEXT NOT NULL UNIQUE, " +
                        "isHideOnHome BOOLEAN NOT NULL DEFAULT 0" +
                        " );"};
    }
}
