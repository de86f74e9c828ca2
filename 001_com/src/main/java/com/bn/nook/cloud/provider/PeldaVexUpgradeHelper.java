/*
 * Brings an Android SQLite library database up to the current schema, one gated step per schema
 * version, starting from whatever version it was at. updateDatabase runs every step whose version
 * is above the starting version, in source order. Each step has its own catch, so a failing step
 * is logged and the later steps still run. The oldest path builds the whole schema in one
 * transaction from the statement array that onCreateSchema returns; later steps alter tables,
 * backfill data and rebuild views. Per-user tables, indices, triggers and views carry a numeric
 * suffix and are dropped or created through createSchemaForUser, whose flag arguments choose which
 * kinds of object to touch.
 */
package com.bn.nook.cloud.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.preferences.Preferences;
import com.lorvoro.encore.D;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helper class for upgrading NOOK Media DB
 */

public class PeldaVexUpgradeHelper {

    /**
     * Tag for every log line. getClass() is evaluated at run time, so an instance of a subclass
     * logs under the subclass's simple name.
     */
    private final String TAG = getClass().getSimpleName();
    private int NookIcsDatabaseInitialVersion = 532;
    /**
     * Provider authority string. The SQL below spells the same authority out inside its content
     * URIs instead of reading this field, so changing one does not change the other.
     */
    final public String AUTHORITY = "com.lorvoro.app.lib.providers.nookdata";

    /**
     * Applies every upgrade step whose threshold is above from. For example, from = 520 runs the
     * steps for 521 through 533 plus the final broadcast step. from = 0 runs all of them,
     * including the full schema build, but skips the preference and broadcast steps, which also
     * require from != 0. The to value is only logged, and context is read only by those two steps.
     * Each step catches its own exception, so a failure leaves earlier steps applied and skips the
     * rest of that step's statements.
     */
    public void updateDatabase(SQLiteDatabase db, boolean internal, int from, int to, Context context) {
        Log.d(TAG, "updateDatabase(from=" + from + ",to=" + to + ")");
        // Versions below 500 get the whole schema built from scratch. On a fresh database (from =
        // 0) this runs first and every later step then runs on top of it. An ALTER that adds a
        // column the fresh schema already has therefore throws, and that step's catch only logs
        // it.
        if (from < 500) {
            try {
                PeldaVexSchema(db, internal);
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version " + 500, ex);
            }
        }
        // The index lets nookvideos rows be found by fulfillmentEAN without scanning the table.
        if (from < 502) {
            try {
                db.execSQL("CREATE INDEX nookvideos_fulfillment_ean_index on nookvideos(fulfillmentEAN);");
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version " + 502, ex);
            }
        }
        if (from < 503) {
            // The two triggers created in this step delete shelf_item rows for a product once a
            // profile loses it. The DELETE removes a shelf_item row when its correlated subquery
            // finds a row: a shelf item on one of that profile's shelves whose library_item_id is
            // the peldavex/products URI of a product with that ean. The first trigger fires after
            // an entitlements row with a non-null ean is deleted.
            try {
                // For User created shelf performace
                db.execSQL("CREATE INDEX entitlements_profile_isentitled on entitlements(profileId, isEntitled);");
                // Delete child shelf_item when the product's entitlement is removed
                String sqlTrigger = "CREATE TRIGGER delete_shelf_items_after_unentitle_1 AFTER DELETE ON entitlements"
                        + " WHEN old.ean IS NOT NULL"
                        + " BEGIN"
                        + " DELETE FROM shelf_item WHERE"
                        + " (SELECT 1 FROM"
                        + " (SELECT * FROM (SELECT * FROM shelf WHERE profileId=old.profileId) AS s JOIN shelf_item si ON"
                        + " s._id=si.shelf_id JOIN (SELECT * FROM products WHERE ean=old.ean) AS p ON si.library_item_id='content://com.lorvoro.app.lib.providers.nookdata/peldavex/products/'||p._id) AS sl"
                        + " WHERE shelf_item.library_item_id=sl.library_item_id); END;";
                db.execSQL(sqlTrigger);
                // The second trigger does the same deletion, keyed on new.profileId and new.ean.
                // It fires whenever an UPDATE names isEntitled and leaves it at 0, even if it was
                // already 0. An update that sets isEntitled nonzero does not fire it.
                sqlTrigger = "CREATE TRIGGER delete_shelf_items_after_unentitle_2 AFTER UPDATE OF isEntitled ON entitlements"
                        + " WHEN new.isEntitled=0 AND new.ean IS NOT NULL"
                        + " BEGIN"
                        + " DELETE FROM shelf_item WHERE"
                        + " (SELECT 1 FROM"
                        + " (SELECT * FROM (SELECT * FROM shelf WHERE profileId=new.profileId) AS s JOIN shelf_item si ON"
                        + " s._id=si.shelf_id JOIN (SELECT * FROM products WHERE ean=new.ean) AS p ON si.library_item_id='content://com.lorvoro.app.lib.providers.nookdata/peldavex/products/'||p._id) AS sl"
                        + " WHERE shelf_item.library_item_id=sl.library_item_id); END;";
                db.execSQL(sqlTrigger);
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version " + 503, ex);
            }
        }
        // Adds rental_days, rebuilds the two product views, then rebuilds library_items as the
        // UNION ALL of a products branch and a docs branch. UNION ALL pairs columns by position,
        // so the two SELECT lists must keep the same count and order. The docs branch fills every
        // product-only column with NULL. Both branches list duration twice, so the positions still
        // line up.
        if (from < 506) {
            try {
                // Add rental_days column to nookvideos table
                db.execSQL("ALTER TABLE nookvideos ADD COLUMN rental_days INTEGER DEFAULT 0");
                // product_nookvideos_view and entitlements_products_view are dropped and
                // re-created with the same SQL right after the column is added.
                // entitlements_products_view selects from product_nookvideos_view, so the inner
                // view is created first.
                db.execSQL("DROP VIEW IF EXISTS product_nookvideos_view");
                db.execSQL("CREATE VIEW product_nookvideos_view AS SELECT * FROM products AS p LEFT JOIN nookvideos AS nv ON p.ean=nv.ean");
                db.execSQL("DROP VIEW IF EXISTS entitlements_products_view");
                db.execSQL("CREATE VIEW entitlements_products_view AS SELECT * FROM product_nookvideos_view AS p JOIN entitlements AS e ON p.ean=e.ean");
                // library_items is dropped before its two branch views are replaced. It is
                // re-created only at the end of the step, once both branches exist again.
                db.execSQL("DROP VIEW IF EXISTS library_items");

                // Modify library item view
                db.execSQL("DROP VIEW IF EXISTS library_items_products");
                // Each product row gets an _id made of the products content URI plus its numeric
                // _id, while row_id keeps the bare integer. Columns that products lacks, such as
                // mime_type, _display_name and volume_id, come out as NULL.
                db.execSQL("CREATE VIEW library_items_products AS SELECT 'content://com.lorvoro.app.lib.providers.nookdata/products/'||_id AS _id,_id AS row_id,ean ,_data,_size,product_type"
                        + ",NULL as mime_type,NULL as _display_name,storage_location,product_code,title,format_code ,purchase_status,authors,mainAuthorFirstName"
                        + ",mainAuthorMiddleName,mainAuthorLastName,publisher,date_published,date_added,date_modified,date_last_accessed,thumb_image"
                        + ",cover_image,rating,user_rating,subscription_ean,isSubscription ,isSample,locker_delivery_id,locker_status,short_synopsis"
                        + ",lendable,lending_state,lendee,lender,lend_message,lend_id,lend_offer_expires,lend_starts,lend_ends,category,luid,sync_status"
                        + ",isNew,page_count,rating_count,local_thumb_image,local_cover_image,launcher_type,isDownloadable,productEAN,isComingSoon"
                        + ",DeliveryFrequency,seriesTitle,soldBy,trialExpirationDate,NULL AS volume_id,packageName,className,productSubTypeCode"
                        + ",version,supportedDeviceVersion,requiresConnectivity,supportPhone,supportEmail,supportUrl,versionCode,subscriptionTitle"
                        + ",date_current_issue,isbn,installedVersionCode,installedVersionString,appVersionCode,lenderPartyType,downloadRestrictionCause"
                        + ",analytics,isAutoUpdatable,isHidden,isMature,ageRangeMin,ageRangeMax, duration,assetID,rightID,titleID, seasonEAN"
                        + ",fulfillmentEAN,isSeason,numberOfEpisodes,seasonTitle,seasonSeqNo,episodeSeqNO,isUV,duration,videorating,ratingType"
                        + ",contributor,resolution,rightType,effectiveDate,purchaseExpDate,calculatedExpDate,trailerID,licensor,firstPlayTime"
                        + ",isCCAvailable,rental_days,NULL AS media_type FROM product_nookvideos_view;");

                db.execSQL("DROP VIEW IF EXISTS library_items_docs");
                // Docs rows get a docs content URI as _id. Product-only columns become NULL, isNew
                // and isHidden are the constant 0, and local_thumb_image and local_cover_image
                // reuse thumb_image and cover_image.
                db.execSQL("CREATE VIEW library_items_docs AS SELECT 'content://com.lorvoro.app.lib.providers.nookdata/docs/'||_id AS _id"
                        + ",_id AS row_id,ean,_data,_size,product_type,mime_type,_display_name,storage_location,NULL AS product_code,title"
                        + ",NULL as format_code,NULL as purchase_status,authors,mainAuthorFirstName,mainAuthorMiddleName,mainAuthorLastName,publisher"
                        + ",date_published,date_added,date_modified,date_last_accessed,thumb_image,cover_image,rating,user_rating,NULL AS"
                        + " subscription_ean,NULL AS isSubscription,NULL AS isSample,NULL as locker_delivery_id,NULL as locker_status,NULL AS short_synopsis"
                        + ",NULL as lendable,NULL as lending_state,NULL AS lendee,NULL AS lender,NULL AS lend_message,NULL AS lend_id,NULL AS lend_offer_expires"
                        + ",NULL AS lend_starts,NULL AS lend_ends,category,NULL AS luid,NULL AS sync_status,0 AS isNew,page_count,NULL as rating_count"
                        + ",thumb_image AS local_thumb_image,cover_image AS local_cover_image,launcher_type,NULL AS isDownloadable,NULL AS productEAN"
                        + ",NULL AS isComingSoon,NULL AS DeliveryFrequency,NULL AS seriesTitle,NULL AS soldBy,NULL AS trialExpirationDate,volume_id"
                        + ",NULL AS packageName,NULL AS className,NULL AS productSubTypeCode,NULL AS version,NULL AS supportedDeviceVersion"
                        + ",NULL AS requiresConnectivity,NULL AS supportPhone,NULL AS supportEmail,NULL AS supportUrl,NULL AS versionCode,NULL AS subscriptionTitle"
                        + ",NULL AS date_current_issue,NULL AS isbn,NULL AS installedVersionCode,NULL AS installedVersionString,NULL AS appVersionCode"
                        + ",NULL AS lenderPartyType,NULL AS downloadRestrictionCause,NULL AS analytics,NULL AS isAutoUpdatable,0 AS isHidden,NULL AS isMature"
                        + ",NULL AS ageRangeMin,NULL AS ageRangeMax,NULL AS duration, assetID, NULL AS rightID,NULL AS titleID, NULL AS seasonEAN, NULL AS fulfillmentEAN"
                        + ",NULL AS isSeason,NULL AS numberOfEpisodes,NULL AS seasonTitle, NULL AS seasonSeqNo "
                        + ",NULL AS episodeSeqNO ,NULL AS isUV ,NULL AS duration ,NULL AS videorating ,NULL AS ratingType"
                        + ",NULL AS  contributor, NULL AS resolution,NULL AS rightType,NULL AS effectiveDate,NULL AS purchaseExpDate"
                        + ",NULL AS calculatedExpDate,NULL AS  trailerID,NULL AS licensor,NULL AS firstPlayTime, NULL AS isCCAvailable"
                        + ",NULL AS rental_days,NULL AS media_type FROM docs;");

                // library_items_files is only dropped here; the new library_items reads
                // library_items_products and library_items_docs instead.
                db.execSQL("DROP VIEW IF EXISTS library_items_files");
                db.execSQL("CREATE VIEW library_items AS SELECT * from library_items_products UNION ALL SELECT * from library_items_docs;");
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version " + 506, ex);
            }
        }
        // Drops the trigger that the from-scratch schema puts on entitlements. That trigger
        // deleted every shelf of a profile whenever any one of that profile's entitlements rows
        // was deleted.
        if (from < 508) {
            try {
                db.execSQL("DROP TRIGGER IF EXISTS delete_shelf_for_unentitled_profile;");
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version 508", ex);
            }
        }
        if (from < 512) {
            try {
                // time_added is backfilled in two passes. The first pass copies date_added from
                // the docs row whose _data equals the entitlement's sideload_path; when no docs
                // row matches, the scalar subquery yields NULL. The second pass uses COALESCE, so
                // a matching product's date_added overwrites that value and otherwise the first
                // pass's result stays. Example: an entitlement with ean E whose product has
                // date_added 900 ends with 900, whatever the docs pass found.
                db.execSQL("ALTER TABLE entitlements ADD COLUMN time_added INTEGER DEFAULT 0;");
                // docs._data is indexed before the backfill, so the first UPDATE's per-row
                // subquery can look up the docs row by path instead of scanning docs for every
                // entitlement.
                db.execSQL("CREATE INDEX docs_data_index on docs(_data);");
                db.execSQL("UPDATE entitlements SET time_added=(SELECT date_added FROM docs WHERE docs._data=entitlements.sideload_path);");
                db.execSQL("UPDATE entitlements SET time_added=COALESCE((SELECT date_added FROM products WHERE products.ean=entitlements.ean), time_added);");
                // Re-categorises only the product whose ean is the literal '-1013'; no other row
                // is touched.
                db.execSQL("UPDATE products set category='Tools & Utilities' where ean='-1013';");
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version 512", ex);
            }
        }

        // The re-created library_items_docs differs from the step-506 version only in selecting
        // the new isHidden column instead of the constant 0. library_items is not rebuilt here and
        // reads the replaced view by name.
        if (from < 514) {
            try {
                //Modify docs table to have isHidden filed added
                db.execSQL("ALTER TABLE docs ADD COLUMN isHidden BOOLEAN DEFAULT 0;");
                //recreate the library_items_docs view with isHidden field
                db.execSQL("DROP VIEW IF EXISTS library_items_docs");
                db.execSQL("CREATE VIEW library_items_docs AS SELECT 'content://com.lorvoro.app.lib.providers.nookdata/docs/'||_id AS _id"
                        + ",_id AS row_id,ean,_data,_size,product_type,mime_type,_display_name,storage_location,NULL AS product_code,title"
                        + ",NULL as format_code,NULL as purchase_status,authors,mainAuthorFirstName,mainAuthorMiddleName,mainAuthorLastName,publisher"
                        + ",date_published,date_added,date_modified,date_last_accessed,thumb_image,cover_image,rating,user_rating,NULL AS"
                        + " subscription_ean,NULL AS isSubscription,NULL AS isSample,NULL as locker_delivery_id,NULL as locker_status,NULL AS short_synopsis"
                        + ",NULL as lendable,NULL as lending_state,NULL AS lendee,NULL AS lender,NULL AS lend_message,NULL AS lend_id,NULL AS lend_offer_expires"
                        + ",NULL AS lend_starts,NULL AS lend_ends,category,NULL AS luid,NULL AS sync_status,0 AS isNew,page_count,NULL as rating_count"
                        + ",thumb_image AS local_thumb_image,cover_image AS local_cover_image,launcher_type,NULL AS isDownloadable,NULL AS productEAN"
                        + ",NULL AS isComingSoon,NULL AS DeliveryFrequency,NULL AS seriesTitle,NULL AS soldBy,NULL AS trialExpirationDate,volume_id"
                        + ",NULL AS packageName,NULL AS className,NULL AS productSubTypeCode,NULL AS version,NULL AS supportedDeviceVersion"
                        + ",NULL AS requiresConnectivity,NULL AS supportPhone,NULL AS supportEmail,NULL AS supportUrl,NULL AS versionCode,NULL AS subscriptionTitle"
                        + ",NULL AS date_current_issue,NULL AS isbn,NULL AS installedVersionCode,NULL AS installedVersionString,NULL AS appVersionCode"
                        + ",NULL AS lenderPartyType,NULL AS downloadRestrictionCause,NULL AS analytics,NULL AS isAutoUpdatable,isHidden,NULL AS isMature"
                        + ",NULL AS ageRangeMin,NULL AS ageRangeMax,NULL AS duration, assetID, NULL AS rightID,NULL AS titleID,NULL AS seasonEAN, NULL AS fulfillmentEAN"
                        + ",NULL AS isSeason,NULL AS numberOfEpisodes,NULL AS seasonTitle, NULL AS seasonSeqNo,NULL AS episodeSeqNO "
                        + ",NULL AS isUV ,NULL AS duration ,NULL AS videorating ,NULL AS ratingType,NULL AS contributor,NULL AS resolution"
                        + ",NULL AS rightType,NULL AS effectiveDate,NULL AS purchaseExpDate,NULL AS calculatedExpDate,NULL AS trailerID"
                        + ",NULL AS licensor,NULL AS firstPlayTime, NULL AS isCCAvailable,NULL AS rental_days,NULL AS media_type"
                        + " FROM docs;");
            } catch (Exception e) {
                // This step logs only the exception's text, not its stack trace.
                Log.d(TAG, "updating PeldaVexProvider for 514 error: " + e);
            }
        }
        if (from < 516) {
            try {
                // Moves from the shared docs and shelf_item tables to a docs_sdcard table plus
                // per-user docs_0 and shelf_item_0 tables. Dropping docs and shelf_item discards
                // their rows, and the listed views and triggers tied to them are dropped too.
                // createDocsSdcardSchema uses plain CREATE statements, so if docs_sdcard already
                // exists it throws and the per-user call after it does not run. That call passes 3
                // (bits 0 and 1) for tables, indices and triggers, so each is dropped if present
                // and then created. It passes 0 for views, so docs_0 gets no views until step 519.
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
                // Create the docs_sdcard table with its indices and triggers.
                createDocsSdcardSchema(db);
                // Re-create the new 'docs' files table.
                createSchemaForUser(db, 0, //userid
                        (1 << 0) + (1 << 1), // table flags
                        (1 << 0) + (1 << 1), // index flags
                        (1 << 0) + (1 << 1), // trigger flags
                        0); //View flags
            } catch (Exception e) {
                Log.d(TAG, "Exception when creating sideload tables/views! " + e);
            }
        }
        // Add fulfilment_ean column to products
        if (from < 517) {
            try {
                // Adds fulfilment_ean to products. It is a separate column from
                // nookvideos.fulfillmentEAN, and the later library_items_products view exposes
                // both.
                db.execSQL("ALTER TABLE products ADD COLUMN fulfilment_ean TEXT DEFAULT NULL;");
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version 517", ex);
            }
        }
        if (from < 518) {
            try {
                // Rebuilds library_items_products with the column list held in
                // createNewLibraryItemsProductView. That method catches and logs its own
                // exceptions, so this step's catch only sees failures outside it.
                createNewLibraryItemsProductView(db, (1 << 0) + (1 << 1));
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version 518", ex);
            }
        }

        if (from < 519) {
            // Every flag except the view flag is 0, so only the user-0 views are dropped and
            // re-created: library_items_docs_0, library_items_0, library_search_0, shelf_stacks_0
            // and shelf_display_0. Tables, indices and triggers stay as they are.
            try {
                // Re-create the docs_0 views.
                createSchemaForUser(db, 0, //userid
                        (0 << 0) + (0 << 1), // table flags
                        (0 << 0) + (0 << 1), // index flags
                        (0 << 0) + (0 << 1), // trigger flags
                        (1 << 0) + (1 << 1)); //View flags
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading library_items_docs_0 to version 519", ex);
            }
        }

        // Adds isHideOnHome as NOT NULL DEFAULT 0. SQLite accepts NOT NULL in ADD COLUMN only with
        // a non-null default, so every existing row reads 0.
        if (from < 520) {
            try {
                //Add isHideOnHome column to entitlements table
                db.execSQL("ALTER TABLE entitlements ADD COLUMN isHideOnHome BOOLEAN NOT NULL DEFAULT 0;");
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version 512", ex);
            }
        }

        // CREATE TABLE IF NOT EXISTS lets this step pass on a database where the from-scratch
        // schema already made home_items. ean is UNIQUE, so there is at most one row per ean.
        if (from < 521) {
            try {
                //home items table
                String sql = "CREATE TABLE IF NOT EXISTS home_items("
                        + "_id INTEGER PRIMARY KEY,"
                        + "ean TEXT NOT NULL UNIQUE, "
                        + "isHideOnHome BOOLEAN NOT NULL DEFAULT 0 );";
                db.execSQL(sql);
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version 521", ex);
            }
        }

        // Adds skipAutoDownload to products; existing rows read 0.
        if (from < 522) {
            try {
                //products table; skipAutoDownload filed
                db.execSQL("ALTER TABLE products ADD COLUMN skipAutoDownload BOOLEAN DEFAULT 0;");
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version 522", ex);
            }
        }

        // Finds a per-user docs table and renumbers it to user 0. In LIKE, the underscore matches
        // any one character, so the pattern matches table names that start with docs and have at
        // least one more character. docs_sdcard is excluded by name, and only the first row
        // returned is used.
        if (from < 523) {
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'docs_%' AND tbl_name!='docs_sdcard';", null);
                if (c.moveToNext()) {
                    String oldDocsTable = c.getString(0);
                    // The cursor is closed as soon as the name is read, before more SQL runs on
                    // the database. The finally block closes it on the paths that throw or find no
                    // row.
                    c.close();
                    // The text after 'docs_' is parsed as the uid, so docs_7 gives 7. A suffix
                    // that is not an integer throws NumberFormatException, which this step's catch
                    // logs.
                    int uid = Integer.parseInt(oldDocsTable.substring("docs_".length()));
                    // Only a uid other than 0 needs renaming. Index, trigger and view names carry
                    // the uid. For uid 7, the first call (table flag 0, the other flags 1) only
                    // drops objects ending in _7, the two renames move the tables, and the second
                    // call drops and re-creates indices, triggers and views under _0. No table is
                    // dropped, so rows survive.
                    if (uid != 0) {
                        Log.d(TAG, "Renaming " + oldDocsTable + " to docs_0; shelf_item_" + uid + " to shelf_item_0.");
                        //Drop the indices, triggers and views of docs_'uid' and 'shelf_item_'uid'.
                        createSchemaForUser(db, uid, 0, (1 << 0), (1 << 0), (1 << 0));
                        // Rename docs_'uid' to docs_0
                        db.execSQL("ALTER TABLE " + oldDocsTable + " RENAME TO docs_0");
                        // Rename shelf_item_'uid' to shelf_item_0
                        db.execSQL("ALTER TABLE " + "shelf_item_" + uid + " RENAME TO shelf_item_0");
                        // Now drop and recreate docs_0 related indices, triggers and views.
                        createSchemaForUser(db, 0, 0, (1 << 0) + (1 << 1), (1 << 0) + (1 << 1), (1 << 0) + (1 << 1));
                    } else {
                        Log.d(TAG, "Table " + oldDocsTable + " needs no upgrade.");
                    }
                } else {
                    Log.d(TAG, "Did not find the docs_<userid> table in the database");
                }
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version 523", ex);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        if (from < 524) {
            try {
                //home items table, profile id col
                String sql = "ALTER TABLE home_items ADD COLUMN profile_id LONG DEFAULT 0;";
                // Adds profile_id to home_items; existing rows get 0.
                db.execSQL(sql);
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version 524", ex);
            }
        }

        if (from < 525) {
            try {
                // Replaces both the 'Unknown' and the 'Unkown' spelling with an empty string.
                // products.authors is NOT NULL in the from-scratch schema, so setting NULL there
                // would be rejected.
                String sql = "UPDATE products set authors = '' WHERE authors = 'Unknown' OR authors = 'Unkown';";
                db.execSQL(sql);
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version 525", ex);
            }
        }


        // A second step under the same threshold, run right after the authors cleanup. It adds
        // luid and sync_status to shelf and shelf_item_0, sets sync_status to 1 on every existing
        // row, and gives each row a luid from abs(random()). SQLite evaluates random() per row, so
        // rows get separate values. All statements share one try, so a failure, such as adding a
        // column that already exists, skips everything after it, including the library_item_id
        // conversion.
        if (from < 525) {
            try {
                String addShelfCol = "ALTER TABLE shelf ADD COLUMN luid TEXT;";
                db.execSQL(addShelfCol);
                addShelfCol = "ALTER TABLE shelf ADD COLUMN sync_status INTEGER DEFAULT 0;";
                db.execSQL(addShelfCol);

                String addShelfItemCol = "ALTER TABLE shelf_item_0 ADD COLUMN luid TEXT;";
                db.execSQL(addShelfItemCol);
                addShelfItemCol = "ALTER TABLE shelf_item_0 ADD COLUMN sync_status INTEGER DEFAULT 0;";
                db.execSQL(addShelfItemCol);

                String updateShelfCol = "update shelf set sync_status=1;";
                db.execSQL(updateShelfCol);
                updateShelfCol = "update shelf set luid=abs(random());";
                db.execSQL(updateShelfCol);

                String updateShelfItemCol = "update shelf_item_0 set sync_status=1;";
                db.execSQL(updateShelfItemCol);
                updateShelfItemCol = "update shelf_item_0 set luid=abs(random());";
                db.execSQL(updateShelfItemCol);

                // This DROP has no IF EXISTS, so a missing shelf_stacks_0 throws and ends the
                // step. The re-created view joins library_items_0 by ean instead of _id, matching
                // the conversion that follows.
                db.execSQL("drop view shelf_stacks_0;");

                String stacksView = "CREATE VIEW IF NOT EXISTS shelf_stacks_0 AS SELECT shelf.sync_status as shelf_sync_status, shelf_item_0.sync_status as item_sync_status, * FROM shelf LEFT OUTER JOIN shelf_item_0 ON shelf._id = shelf_item_0.shelf_id LEFT OUTER JOIN library_items_0 ON library_items_0.ean = shelf_item_0.library_item_id;";
                db.execSQL(stacksView);

                // update shelf_item library_item_id to uses ean rather than _id
                Cursor cursor = db.rawQuery("select library_items_0._id, library_items_0.ean from library_items_0, shelf_item_0 where library_items_0._id = shelf_item_0.library_item_id;", new String[0]);
                if (cursor.moveToFirst()) {
                    // recreate library_item_id values in shelf_item table to hold ean rather than _id
                    do {
                        String _id = cursor.getString(0);
                        String ean = cursor.getString(1);
                        db.execSQL("update shelf_item_0 set library_item_id = ? where library_item_id = ?", new Object[]{ean, _id});
                    }
                    while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version 525", ex);
            }
        }


        if (from < 526) {
            try {
                // library_items_products is rebuilt before the user-0 views because
                // library_items_0, and the views built on it, read library_items_products.
                createNewLibraryItemsProductView(db, (1 << 0) + (1 << 1));
                createSchemaForUser(db, 0, (0 << 0) + (0 << 1), (0 << 0) + (0 << 1), (0 << 0) + (0 << 1), (1 << 0) + (1 << 1));
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 526", e);
            }
        }

        if (from < 527) {
            // Rebuilds shelf by copy, drop and rename, because SQLite's ALTER TABLE cannot add
            // constraints to existing columns; the new table makes luid NOT NULL and shelf_name
            // UNIQUE. INSERT … SELECT maps columns by position, so the select list must keep
            // Shelf_New's column order. Step 525 gave every shelf row a luid, which the NOT NULL
            // copy relies on. A NULL luid or a duplicate shelf_name makes the INSERT fail, and the
            // step stops before the old table is dropped.
            try {
                //create new table from latest sch
                String createSql = "CREATE TABLE Shelf_New("
                        + "_id INTEGER PRIMARY KEY,"
                        + "luid TEXT NOT NULL,"
                        + "sync_status INTEGER DEFAULT 0,"
                        + "shelf_name TEXT NOT NULL UNIQUE,"
                        + "shelf_position INTEGER,"
                        + "total_library_items INTEGER DEFAULT 0,"
                        + "shelf_date_added INTEGER NOT NULL,"
                        + "shelf_date_modified INTEGER, profileId LONG);";
                db.execSQL(createSql);

                //insert into shelf_New select from old one
                String insertSql = "INSERT INTO Shelf_New "
                        + "SELECT _id, luid, sync_status, shelf_name, shelf_position, total_library_items, shelf_date_added, shelf_date_modified, profileId FROM shelf;";
                // Dropping shelf also drops the index and triggers attached to it, such as the
                // user-0 trigger that deleted a shelf's items with it. Step 528 puts back an index
                // on shelf_name and a delete trigger.
                db.execSQL(insertSql);
                //drop shelf
                db.execSQL("DROP TABLE shelf;");
                //rename Shelf_New to shelf
                db.execSQL("ALTER TABLE Shelf_New RENAME TO shelf");

            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version 527", ex);
            }
        }

        if (from < 528) {
            // Both statements use IF NOT EXISTS, so the step does nothing where the index or
            // trigger already exists. The trigger removes a shelf's rows in shelf_item_0 before
            // the shelf row itself is deleted.
            try {
                String sql = "CREATE INDEX IF NOT EXISTS shelf_shelf_name_INDEX on shelf(shelf_name);";
                db.execSQL(sql);
                String sqlTrigger = "CREATE TRIGGER IF NOT EXISTS delete_shelf_item_before_shelf BEFORE DELETE ON shelf FOR EACH ROW"
                        + " BEGIN DELETE from shelf_item_0 WHERE shelf_item_0.shelf_id = old._id; END;";
                db.execSQL(sqlTrigger);
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version 528", ex);
            }
        }
        
        if (from < 529) {
            // Adds seriesId and seriesNumber, then rebuilds library_items_products, whose column
            // list names them, and the user-0 views that read it. If either ALTER throws, the view
            // rebuilds in this step do not run.
            try {
                // Add seriesId and seriesNumber to products and library_items_products
                db.execSQL("ALTER TABLE products ADD COLUMN seriesId int");
                db.execSQL("ALTER TABLE products ADD COLUMN seriesNumber int");
                createNewLibraryItemsProductView(db, (1 << 0) + (1 << 1));
                createSchemaForUser(db, 0, 0, 0, 0, (1 << 0) + (1 << 1));
            } catch (Exception e) {
                Log.d(TAG, "Exception upgrading to version 529", e);
            }
        }

        if (from < 530) {
            // The cursor holds only seriesTitle and _id for rows where seriesTitle is set.
            // updateSeriesTitle writes through db while walking the cursor, and this step closes
            // it in finally. Throwable is caught, so even an Error from the walk is logged instead
            // of ending the upgrade.
            Cursor c = null;
            try {
                String[] columns = {"seriesTitle", BaseColumns._ID};
                c = db.query("products", columns, "seriesTitle IS NOT NULL ", null, null, null, null);
                updateSeriesTitle(db, c);
            } catch (Throwable t) {
                Log.d(TAG, "Exception upgrading to version 530 ", t);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        // Skipped when from is 0, so only a database that existed before this upgrade gets the
        // preference set to true.
        if (from < 531 && from != 0) {
            try {
                Preferences.put(context, "modifyAuthorsOnUpgradeRequired", true);

            } catch (Throwable t) {
                Log.d(TAG, "Exception upgrading to version 531 ", t);
            }
        }


        if (from < 533) {
            // Adds category_hint to products, rebuilds library_items_products and the user-0 views
            // so they expose it, then adds four entitlements columns. The statements run in order
            // inside one try, so a failing statement skips every statement after it in this step.
            try {
                // the reading state of each profile's titles and the library's category flags
                db.execSQL("ALTER TABLE products ADD COLUMN category_hint INTEGER;");
                createNewLibraryItemsProductView(db, (1 << 0) + (1 << 1));
                createSchemaForUser(db, 0, 0, 0, 0, (1 << 0) + (1 << 1));
                db.execSQL("ALTER TABLE entitlements ADD COLUMN pagenumber INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE entitlements ADD COLUMN markasread BOOLEAN NOT NULL DEFAULT 0;");
                // whether a profile's title is left out of automatic downloads (set when it is removed from the device)
                db.execSQL("ALTER TABLE entitlements ADD COLUMN skipAutoDownload BOOLEAN DEFAULT 0;");
                // the entitlements table that the 500 step builds has isSideLoaded already
                db.execSQL("ALTER TABLE entitlements ADD COLUMN isSideLoaded BOOLEAN NOT NULL DEFAULT 0;");
            } catch (Exception ex) {
                Log.d(TAG, "Exception upgrading to version 533", ex);
            }
        }

        /**
         * Always keep this data upgrade block as last for adding new version
         */
        try {
            // Skipped for from = 0. For an older database the guide-cover intent is broadcast only
            // when the hasFeature(13) check passes. A null context would throw here; the catch
            // logs it.
            if (from < 532 && from != 0) {
                //Ask for the guide cover to be generated
                if (NookApplication.hasFeature(13)) {
                    context.sendBroadcast(new Intent("com.bn.nook.intent.GUIDE_GENERATE_GUIDE_COVER"));
                }
            }
        } catch (Throwable t) {
            Log.d(TAG, "Exception upgrading to version 532 ", t);
        }
        
    }

    /**
     * Walks the cursor from its first row. For each non-null seriesTitle it removes a
     * case-insensitive trailing 'Series' plus any whitespace before it, then writes the result to
     * the products row with the same _id. Example: 'Epic Quest SERIES' becomes 'Epic Quest'. A
     * title without the suffix is unchanged, so no write is made for it. A null or empty cursor
     * does nothing, and the caller keeps ownership of the cursor and closes it.
     */
    private void updateSeriesTitle(SQLiteDatabase db, Cursor c) throws Throwable {
        // Stays -1 until the first row is read, so a failure before that logs ID = -1.
        int _id = -1;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // One ContentValues is reused; each put replaces the seriesTitle value, so
                    // every update carries only the current row's title.
                    ContentValues cv = new ContentValues();
                    do {
                        String series = c.getString(c.getColumnIndexOrThrow("seriesTitle"));
                        _id = c.getInt(c.getColumnIndexOrThrow(BaseColumns._ID));
                        if (series != null) {
                            // $ anchors the match to the end of the string, so 'Series' in the
                            // middle of a title is kept.
                            String updatedSeriesTitle = series.replaceAll("(?i)\\s*Series$", "");
                            if (!series.equals(updatedSeriesTitle)) {
                                cv.put("seriesTitle", updatedSeriesTitle);
                                // The _id is bound as a string argument to the _id=? filter. _id
                                // is the primary key, so at most the row just read is updated.
                                db.update("products", cv, BaseColumns._ID + "=?", new String[]{Integer.toString(_id)});

                            }
                        }
                    } while (c.moveToNext());
                }
            } catch (Throwable t) {
                Log.d(TAG, "updateSeriesTitle: series title update failed for ID = " + _id + " !!!!!!!!! ", t);
                // Rethrowing lets the calling step's catch log the failure again; that step's
                // finally still closes the cursor.
                throw t;
            }
        }
    }

    /**
     * Creates the docs_sdcard table, six indices on it and four triggers, running the statements
     * in array order. Plain CREATE statements are used, so if any of these objects already exists
     * the call throws at that statement and leaves the earlier ones in place. A delete also
     * removes entitlements whose sideload_path equals the deleted row's _data.
     */
    private void createDocsSdcardSchema(SQLiteDatabase db) {
        // Prefix of the item URIs that the triggers write as library_change_log._id. That column
        // is the table's primary key and the triggers use INSERT OR REPLACE, so each item keeps
        // one log row holding its latest operation. The timestamp written is the same fixed
        // literal for every operation.
        final String URI = "content://com.lorvoro.app.lib.providers.nookdata";
        // 'docs_sdcard' schemas
        // docs_sdcard table
        final String[] schemaDocs = new String[]{
                "CREATE TABLE docs_sdcard("
                + "_id INTEGER PRIMARY KEY, "
                + "ean TEXT, "
                + "_data TEXT, "
                + "_size INTEGER, "
                + "product_type INTEGER, "
                + "mime_type TEXT, "
                + "_display_name TEXT, "
                + "title TEXT, "
                + "authors TEXT, "
                + "mainAuthorFirstName TEXT, "
                + "mainAuthorMiddleName TEXT DEFAULT NULL, "
                + "mainAuthorLastName TEXT, "
                + "publisher TEXT, "
                + "date_added INTEGER, "
                + "date_modified INTEGER, "
                + "date_published INTEGER, "
                + "date_last_accessed INTEGER DEFAULT 0, "
                + "valid INTEGER, "
                + "thumb_image TEXT, "
                + "cover_image TEXT,"
                + "rating INTEGER DEFAULT 0, "
                + "user_rating INTEGER DEFAULT 0, "
                + "storage_location INTEGER DEFAULT 0, "
                + "category TEXT, "
                + "page_count INTEGER, "
                + "launcher_type TEXT, "
                + "volume_id INTEGER DEFAULT 0, "
                + "assetID INTEGER, "
                + "isHidden BOOLEAN DEFAULT 0"
                + ");",
                "CREATE INDEX docs_category_index_sdcard on docs_sdcard(category);",
                "CREATE INDEX docs_date_last_accessed_INDEX_sdcard on docs_sdcard(date_last_accessed);",
                "CREATE INDEX docs_ean_index_sdcard on docs_sdcard(ean);",
                "CREATE INDEX docs_product_type_index_sdcard on docs_sdcard(product_type);",
                "CREATE INDEX docs_volume_index_sdcard on docs_sdcard(volume_id);",
                "CREATE INDEX docs_data_index_sdcard on docs_sdcard(_data);",
                ////////////////////////////////////////////////////////////
                // docs_sdcard Triggers
                ////////////////////////////////////////////////////////////
                "CREATE TRIGGER library_change_log_delete_docs_sdcard DELETE ON docs_sdcard FOR EACH ROW"
                + " BEGIN"
                + " INSERT OR REPLACE INTO library_change_log(_id, ean, file_path, operation, timestamp)"
                + " VALUES ('" + URI + "/docs/sdcard/'||old._id, old.ean, old._data, 'DELETE', 1303930464);"
                + " END;",
                "CREATE TRIGGER library_change_log_insert_docs_sdcard AFTER INSERT ON docs_sdcard FOR EACH ROW"
                + " BEGIN"
                + " INSERT OR REPLACE INTO library_change_log(_id, ean, file_path, operation, timestamp)"
                + " VALUES ('" + URI + "/docs/sdcard/'||new._id, new.ean, new._data, 'INSERT', 1303930464);"
                + " END;",
                "CREATE TRIGGER library_change_log_update_docs_sdcard UPDATE ON docs_sdcard FOR EACH ROW"
                + " WHEN old._id = new._id"
                + " BEGIN"
                + " INSERT OR REPLACE INTO library_change_log(_id, ean, file_path, operation, timestamp)"
                + " VALUES ('" + URI + "/docs/sdcard/'||old._id, new.ean, new._data, 'UPDATE', 1303930464);"
                + " END;",
                // Ensures that there is no entitlement for a content that is deleted.
                "CREATE TRIGGER delete_entitlements_of_docs_sdcard BEFORE DELETE ON docs_sdcard FOR EACH ROW"
                + " BEGIN"
                + " delete from entitlements where entitlements.sideload_path = old._data;"
                + " END;",
        };
        // Statements run one at a time in array order, so the table is created before its indices
        // and triggers.
        for (int i = 0; i < schemaDocs.length; i++) {
            // Each statement is logged before it runs, but only when D.D is true.
            if (D.D) Log.d(TAG, "createDocsSdcardSchema: s = " + schemaDocs[i]);
            db.execSQL(schemaDocs[i]);
        }
    }

    /**
     * Replaces library_items_products with the full current column list. Only bit 0 of viewFlags
     * is read, and it drops the old view first. The CREATE runs regardless of the flags, so
     * without bit 0 it throws when the view exists. Any Exception is caught and logged here, so
     * callers carry on to their next statement.
     */
    private void createNewLibraryItemsProductView(SQLiteDatabase db, int viewFlags) {
        try {

            //Modify  library item view
            if ((viewFlags & (1 << 0)) != 0) {
                db.execSQL("DROP VIEW IF EXISTS library_items_products");
            }
            // The select list must line up by position with each library_items_docs_<uid> view
            // that library_items_<uid> unions with it. The last five columns here (fulfilment_ean,
            // seriesId, seriesNumber, dc_item_type and category_hint) match the five NULL columns
            // at the end of each docs branch. A column added here therefore needs a matching NULL
            // column in both docs branches.
            String sqlLibItemsProd = "CREATE VIEW library_items_products AS SELECT 'content://com.lorvoro.app.lib.providers.nookdata/products/'||_id AS _id, _id AS row_id, ean, _data, _size, product_type"
                    + ", NULL as mime_type, NULL as _display_name, storage_location, product_code, title, format_code, purchase_status, authors, mainAuthorFirstName"
                    + ", mainAuthorMiddleName, mainAuthorLastName, publisher, date_published, date_added, date_modified, date_last_accessed, thumb_image"
                    + ", cover_image, rating, user_rating, subscription_ean, isSubscription ,isSample, locker_delivery_id, locker_status, short_synopsis"
                    + ", lendable, lending_state, lendee, lender, lend_message, lend_id, lend_offer_expires, lend_starts, lend_ends, category, luid, sync_status"
                    + ", isNew, page_count, rating_count, local_thumb_image, local_cover_image, launcher_type, isDownloadable, productEAN, isComingSoon"
                    + ", DeliveryFrequency, seriesTitle, soldBy, trialExpirationDate, NULL AS volume_id, packageName, className, productSubTypeCode"
                    + ", version, supportedDeviceVersion, requiresConnectivity, supportPhone, supportEmail, supportUrl, versionCode, subscriptionTitle"
                    + ", date_current_issue, isbn, installedVersionCode, installedVersionString, appVersionCode, lenderPartyType, downloadRestrictionCause"
                    + ", analytics, isAutoUpdatable, isHidden, isMature, ageRangeMin, ageRangeMax, duration, assetID, rightID, titleID, seasonEAN"
                    + ", fulfillmentEAN, isSeason, numberOfEpisodes, seasonTitle, seasonSeqNo, episodeSeqNO, isUV, duration, videorating, ratingType"
                    + ", contributor, resolution, rightType, effectiveDate, purchaseExpDate, calculatedExpDate, trailerID, licensor, firstPlayTime"
                    + ", isCCAvailable, rental_days, NULL AS media_type, fulfilment_ean, seriesId, seriesNumber, dc_item_type, category_hint FROM product_nookvideos_view;";
            db.execSQL(sqlLibItemsProd);
        } catch (Exception e) {
            Log.d(TAG, "createNewLibraryItemsProductView", e);
        }
    }

    //      This method drops or creates the following user-specific schema objects :
//      1 - docs_<uid> with its indices, triggers and views
//      2 - shelf_item_<uid> with its indices, triggers and views
//      Flags ==> bit 0 - drop, bit 1 - create
    private void createSchemaForUser(SQLiteDatabase db, int uid,
                                     int table_flags, int index_flags, int trigger_flags, int view_flags) {
        // Statements are collected in a fixed order: the docs table, its indices, its triggers,
        // the library views, then the shelf_item table, its indices, its triggers and its views.
        // Within each kind the drops come before the creates, so a flag of 3 replaces the object.
        // Example: uid 0 with table_flags 3 queues DROP TABLE IF EXISTS docs_0, then CREATE TABLE
        // docs_0. No transaction is opened here; the first failing statement throws to the caller
        // and later statements never run.
        List<String> sql = new ArrayList<String>();
        /*****************************************************************/
        /**** Drop / Create tables ****/
        /*****************************************************************/
        if ((table_flags & (1 << 0)) != 0) {
            // Dropping a table discards its rows; step 516 is the only caller that sets a table
            // flag.
            sql.add("DROP TABLE IF EXISTS docs_%d;"); // docs
        }
        if ((table_flags & (1 << 1)) != 0) {
            // Plain CREATE TABLE, so setting bit 1 without bit 0 throws when docs_<uid> already
            // exists. The short_synopsis, isNewEanUsed and profileIdList columns exist only in
            // these per-user tables, not in docs_sdcard.
            sql.add("CREATE TABLE docs_%d("
                    + "_id INTEGER PRIMARY KEY, "
                    + "ean TEXT, "
                    + "_data TEXT, "
                    + "_size INTEGER, "
                    + "product_type INTEGER, "
                    + "mime_type TEXT, "
                    + "_display_name TEXT, "
                    + "title TEXT, "
                    + "authors TEXT, "
                    + "mainAuthorFirstName TEXT, "
                    + "mainAuthorMiddleName TEXT DEFAULT NULL, "
                    + "mainAuthorLastName TEXT, "
                    + "publisher TEXT, "
                    + "date_added INTEGER, "
                    + "date_modified INTEGER, "
                    + "date_published INTEGER, "
                    + "date_last_accessed INTEGER DEFAULT 0, "
                    + "valid INTEGER, "
                    + "thumb_image TEXT, "
                    + "cover_image TEXT,"
                    + "rating INTEGER DEFAULT 0, "
                    + "user_rating INTEGER DEFAULT 0, "
                    + "storage_location INTEGER DEFAULT 0, "
                    + "category TEXT, "
                    + "page_count INTEGER, "
                    + "launcher_type TEXT, "
                    + "volume_id INTEGER DEFAULT 0, "
                    + "assetID INTEGER, "
                    // what the scanner files with a sideloaded title: its synopsis, whether its ean
                    // is the content hash, and the profiles that see it
                    + "short_synopsis TEXT, isNewEanUsed INTEGER DEFAULT 0, profileIdList TEXT, "
                    + "isHidden BOOLEAN DEFAULT 0"
                    + ");"); //docs table
        }
        /*****************************************************************/
        /**** Indices ****/
        /*****************************************************************/
        if ((index_flags & (1 << 0)) != 0) {
            // Index names end in the uid, so these drops affect only the given user's indices.
            sql.add("DROP INDEX IF EXISTS docs_category_index_%1$d");
            sql.add("DROP INDEX IF EXISTS docs_date_last_accessed_INDEX_%1$d");
            sql.add("DROP INDEX IF EXISTS docs_ean_index_%1$d");
            sql.add("DROP INDEX IF EXISTS docs_product_type_index_%1$d");
            sql.add("DROP INDEX IF EXISTS docs_volume_index_%1$d");
            sql.add("DROP INDEX IF EXISTS docs_data_index_%1$d");
        }
        if ((index_flags & (1 << 1)) != 0) {
            // %1$d reuses the single uid argument for every placeholder, so a table and its index
            // names always carry the same number.
            sql.add("CREATE INDEX docs_category_index_%1$d on docs_%1$d(category);");
            sql.add("CREATE INDEX docs_date_last_accessed_INDEX_%1$d on docs_%1$d(date_last_accessed);");
            sql.add("CREATE INDEX docs_ean_index_%1$d on docs_%1$d(ean);");
            sql.add("CREATE INDEX docs_product_type_index_%1$d on docs_%1$d(product_type);");
            sql.add("CREATE INDEX docs_volume_index_%1$d on docs_%1$d(volume_id);");
            sql.add("CREATE INDEX docs_data_index_%1$d on docs_%1$d(_data);");
        }
        /*****************************************************************/
        /**** Triggers ****/
        /*****************************************************************/
        if ((trigger_flags & (1 << 0)) != 0) {
            // The sdcard trigger is named per uid but attached to the shared docs_sdcard table, so
            // each user's copy is dropped and created with that user's other triggers.
            sql.add("DROP TRIGGER IF EXISTS delete_shelf_item_before_docs_%1$d;");
            sql.add("DROP TRIGGER IF EXISTS delete_shelf_item_before_docs_sdcard_%1$d");
            sql.add("DROP TRIGGER IF EXISTS library_change_log_delete_docs_%1$d;");
            sql.add("DROP TRIGGER IF EXISTS library_change_log_insert_docs_%1$d;");
            sql.add("DROP TRIGGER IF EXISTS library_change_log_update_docs_%1$d;");
            sql.add("DROP TRIGGER IF EXISTS delete_entitlements_of_docs_%1$d;");
        }
        if ((trigger_flags & (1 << 1)) != 0) {
            // Before a docs_<uid> row is deleted, its entries in shelf_item_<uid> are deleted too,
            // matched by the docs content URI built from the row's _id.
            sql.add("CREATE TRIGGER delete_shelf_item_before_docs_%1$d BEFORE DELETE ON docs_%1$d FOR EACH ROW"
                    + " BEGIN delete from shelf_item_%1$d where shelf_item_%1$d.library_item_id = 'content://com.lorvoro.app.lib.providers.nookdata/docs/'||old._id; END;");
            // docs_sdcard rows are matched by the '/docs/sdcard/' URI instead. Because there is
            // one such trigger per uid, every user's shelf_item table loses its entries for a
            // removed sdcard item.
            sql.add("CREATE TRIGGER delete_shelf_item_before_docs_sdcard_%1$d BEFORE DELETE ON docs_sdcard FOR EACH ROW"
                    + " BEGIN delete from shelf_item_%1$d where shelf_item_%1$d.library_item_id = 'content://com.lorvoro.app.lib.providers.nookdata/docs/sdcard/'||old._id; END;");
            // The three change-log triggers key entries by the item's URI, and the update
            // trigger's WHEN clause skips updates that change _id.
            sql.add("CREATE TRIGGER library_change_log_delete_docs_%1$d DELETE ON docs_%1$d FOR EACH ROW"
                    + " BEGIN INSERT OR REPLACE INTO library_change_log(_id, ean, file_path, operation, timestamp)"
                    + " VALUES ('content://com.lorvoro.app.lib.providers.nookdata/docs/'||old._id, old.ean, old._data, 'DELETE', 1303930464); END;");
            sql.add("CREATE TRIGGER library_change_log_insert_docs_%1$d AFTER INSERT ON docs_%1$d FOR EACH ROW"
                    + " BEGIN INSERT OR REPLACE INTO library_change_log(_id, ean, file_path, operation, timestamp)"
                    + " VALUES ('content://com.lorvoro.app.lib.providers.nookdata/docs/'||new._id, new.ean, new._data, 'INSERT', 1303930464); END;");
            sql.add("CREATE TRIGGER library_change_log_update_docs_%1$d UPDATE ON docs_%1$d FOR EACH ROW"
                    + " WHEN old._id = new._id"
                    + " BEGIN INSERT OR REPLACE INTO library_change_log(_id, ean, file_path, operation, timestamp)"
                    + " VALUES ('content://com.lorvoro.app.lib.providers.nookdata/docs/'||old._id, new.ean, new._data, 'UPDATE', 1303930464); END;");
            // Ensures that there is no entitlement for a content that is deleted.
            sql.add("CREATE TRIGGER delete_entitlements_of_docs_%1$d BEFORE DELETE ON docs_%1$d FOR EACH ROW"
                    + " BEGIN"
                    + " delete from entitlements where entitlements.sideload_path = old._data;"
                    + " END;");
        }
        /*****************************************************************/
        /**** Views ****/
        /*****************************************************************/
        if ((view_flags & (1 << 0)) != 0) {
            // SQLite lets a view be dropped while other views still name it; those views fail only
            // when queried, which is why these three are dropped and created together.
            sql.add("DROP VIEW IF EXISTS library_items_docs_%1$d");
            sql.add("DROP VIEW IF EXISTS library_items_%1$d");
            sql.add("DROP VIEW IF EXISTS library_search_%1$d");
        }
        if ((view_flags & (1 << 1)) != 0) {
            // The docs view is itself a UNION ALL of docs_<uid> rows under '/docs/<_id>' URIs and
            // docs_sdcard rows under '/docs/sdcard/<_id>' URIs, so every user's library includes
            // the sdcard items. Both branches keep the column order of library_items_products,
            // fill product-only columns with NULL, and fix isNew and locker_status at 0.
            sql.add("CREATE VIEW library_items_docs_%1$d AS SELECT 'content://com.lorvoro.app.lib.providers.nookdata/docs/'||_id AS _id"
                    + ", _id AS row_id, ean, _data, _size, product_type, mime_type, _display_name, storage_location, NULL AS product_code"
                    + ", title, NULL as format_code, NULL as purchase_status, authors, mainAuthorFirstName, mainAuthorMiddleName"
                    + ", mainAuthorLastName, publisher, date_published, date_added, date_modified, date_last_accessed, thumb_image"
                    + ", cover_image, rating, user_rating, NULL AS subscription_ean, NULL AS isSubscription, NULL AS isSample"
                    + ", NULL as locker_delivery_id, 0 as locker_status, NULL AS short_synopsis, NULL as lendable"
                    + ", NULL as lending_state, NULL AS lendee, NULL AS lender, NULL AS lend_message, NULL AS lend_id"
                    + ", NULL AS lend_offer_expires, NULL AS lend_starts, NULL AS lend_ends, category, NULL AS luid, NULL AS sync_status"
                    + ", 0 AS isNew, page_count, NULL as rating_count, thumb_image AS local_thumb_image, cover_image AS local_cover_image"
                    + ", launcher_type, NULL AS isDownloadable, NULL AS productEAN, NULL AS isComingSoon, NULL AS DeliveryFrequency"
                    + ",NULL AS seriesTitle, NULL AS soldBy, NULL AS trialExpirationDate, volume_id, NULL AS packageName"
                    + ", NULL AS className, NULL AS productSubTypeCode, NULL AS version, NULL AS supportedDeviceVersion"
                    + ", NULL AS requiresConnectivity, NULL AS supportPhone, NULL AS supportEmail, NULL AS supportUrl"
                    + ", NULL AS versionCode, NULL AS subscriptionTitle, NULL AS date_current_issue, NULL AS isbn"
                    + ", NULL AS installedVersionCode, NULL AS installedVersionString, NULL AS appVersionCode"
                    + ", NULL AS lenderPartyType, NULL AS downloadRestrictionCause, NULL AS analytics, NULL AS isAutoUpdatable"
                    + ", isHidden, NULL AS isMature, NULL AS ageRangeMin, NULL AS ageRangeMax, NULL AS duration, assetID"
                    + ", NULL AS rightID, NULL AS titleID, NULL AS seasonEAN, NULL AS fulfillmentEAN, NULL AS isSeason"
                    + ", NULL AS numberOfEpisodes, NULL AS seasonTitle, NULL AS seasonSeqNo, NULL AS episodeSeqNO"
                    + ", NULL AS isUV, NULL AS duration, NULL AS videorating, NULL AS ratingType, NULL AS contributor"
                    + ", NULL AS resolution, NULL AS rightType, NULL AS effectiveDate, NULL AS purchaseExpDate"
                    + ", NULL AS calculatedExpDate, NULL AS trailerID, NULL AS licensor, NULL AS firstPlayTime"
                    + ", NULL AS isCCAvailable,NULL AS rental_days, NULL AS media_type, NULL as fulfilment_ean"
                    + ",NULL AS seriesId, NULL AS seriesNumber, NULL AS dc_item_type, NULL AS category_hint FROM docs_%1$d UNION ALL SELECT 'content://com.lorvoro.app.lib.providers.nookdata/docs/sdcard/'||_id AS _id"
                    + ", _id AS row_id, ean, _data, _size, product_type, mime_type, _display_name, storage_location, NULL AS product_code"
                    + ", title, NULL as format_code, NULL as purchase_status, authors, mainAuthorFirstName, mainAuthorMiddleName"
                    + ", mainAuthorLastName, publisher, date_published, date_added, date_modified, date_last_accessed, thumb_image"
                    + ", cover_image, rating, user_rating, NULL AS subscription_ean, NULL AS isSubscription, NULL AS isSample"
                    + ", NULL as locker_delivery_id, 0 as locker_status, NULL AS short_synopsis, NULL as lendable"
                    + ", NULL as lending_state, NULL AS lendee, NULL AS lender, NULL AS lend_message, NULL AS lend_id"
                    + ", NULL AS lend_offer_expires, NULL AS lend_starts, NULL AS lend_ends, category, NULL AS luid, NULL AS sync_status"
                    + ", 0 AS isNew, page_count, NULL as rating_count, thumb_image AS local_thumb_image, cover_image AS local_cover_image"
                    + ", launcher_type, NULL AS isDownloadable, NULL AS productEAN, NULL AS isComingSoon, NULL AS DeliveryFrequency"
                    + ",NULL AS seriesTitle, NULL AS soldBy, NULL AS trialExpirationDate, volume_id, NULL AS packageName"
                    + ", NULL AS className, NULL AS productSubTypeCode, NULL AS version, NULL AS supportedDeviceVersion"
                    + ", NULL AS requiresConnectivity, NULL AS supportPhone, NULL AS supportEmail, NULL AS supportUrl"
                    + ", NULL AS versionCode, NULL AS subscriptionTitle, NULL AS date_current_issue, NULL AS isbn"
                    + ", NULL AS installedVersionCode, NULL AS installedVersionString, NULL AS appVersionCode"
                    + ", NULL AS lenderPartyType, NULL AS downloadRestrictionCause, NULL AS analytics, NULL AS isAutoUpdatable"
                    + ", isHidden, NULL AS isMature, NULL AS ageRangeMin, NULL AS ageRangeMax, NULL AS duration, assetID"
                    + ", NULL AS rightID, NULL AS titleID, NULL AS seasonEAN, NULL AS fulfillmentEAN, NULL AS isSeason"
                    + ", NULL AS numberOfEpisodes, NULL AS seasonTitle, NULL AS seasonSeqNo, NULL AS episodeSeqNO"
                    + ", NULL AS isUV, NULL AS duration, NULL AS videorating, NULL AS ratingType, NULL AS contributor"
                    + ", NULL AS resolution, NULL AS rightType, NULL AS effectiveDate, NULL AS purchaseExpDate"
                    + ", NULL AS calculatedExpDate, NULL AS trailerID, NULL AS licensor, NULL AS firstPlayTime"
                    + ", NULL AS isCCAvailable,NULL AS rental_days, NULL AS media_type, NULL as fulfilment_ean, NULL AS seriesId"
                    + ", NULL AS seriesNumber, NULL AS dc_item_type, NULL AS category_hint FROM docs_sdcard;"); // library_items_docs_ view.
            // library_items_<uid> stacks library_items_products over this user's docs rows, so the
            // two must have the same column count for UNION ALL to be accepted.
            sql.add("CREATE VIEW library_items_%1$d AS SELECT * from library_items_products UNION ALL SELECT * from library_items_docs_%1$d;"); // library_items_ view.
            // match joins title, authors and publisher with spaces, and globalsearch joins title
            // and authors. IFNULL turns each NULL into an empty string, so one missing field does
            // not make the whole string NULL. Example: title 'A', authors NULL and publisher 'P'
            // give match 'A  P' and globalsearch 'A '.
            sql.add("CREATE VIEW library_search_%1$d AS SELECT _id, ean , _data, _size, product_type, mime_type, _display_name"
                    + ", storage_location, product_code, title,format_code, purchase_status, authors, mainAuthorFirstName"
                    + ", mainAuthorMiddleName, mainAuthorLastName, publisher, date_published, date_added, date_modified"
                    + ", date_last_accessed, thumb_image, cover_image, rating, user_rating, subscription_ean"
                    + ", isSubscription, isSample, locker_delivery_id, locker_status, short_synopsis, lendable"
                    + ", lending_state, lendee, lender, lend_message, lend_id, lend_offer_expires, lend_starts, lend_ends"
                    + ", category, luid, sync_status, isNew, page_count, rating_count, local_thumb_image, local_cover_image"
                    + ", launcher_type, isDownloadable, productEAN, isComingSoon, DeliveryFrequency"
                    + ", seriesTitle, soldBy, trialExpirationDate, volume_id, IFNULL(title,'') || ' ' || IFNULL(authors,'')"
                    + " || ' ' || IFNULL(publisher,'') AS match, IFNULL(title,'') || ' ' || IFNULL(authors,'') AS globalsearch"
                    + ", packageName, className, productSubTypeCode, version, supportedDeviceVersion"
                    + ", requiresConnectivity, supportPhone, supportEmail, supportUrl"
                    + ", versionCode, subscriptionTitle, date_current_issue, isbn"
                    + ", installedVersionCode, installedVersionString, appVersionCode"
                    + ", lenderPartyType, downloadRestrictionCause, analytics, isAutoUpdatable"
                    + ", isHidden, isMature, ageRangeMin, ageRangeMax, seasonEAN, fulfillmentEAN"
                    + ", isSeason, numberOfEpisodes, seasonTitle, seasonSeqNo, episodeSeqNO"
                    + ", isUV, videorating, ratingType FROM library_items_%1$d;"); // library_search_ view.
        }
        /*****************************************************************/
        /**** Shelf items ****/
        /*****************************************************************/
        if ((table_flags & (1 << 0)) != 0) {
            // As with docs_<uid>, dropping shelf_item_<uid> discards every shelf entry for that
            // user.
            sql.add("DROP TABLE IF EXISTS shelf_item_%1$d;");
        }
        if ((table_flags & (1 << 1)) != 0) {
            // The UNIQUE pair keeps one library item from being put twice on the same shelf; an
            // insert that repeats the pair fails.
            sql.add("CREATE TABLE shelf_item_%1$d ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "shelf_id INTEGER REFERENCES shelf (_id), "
                    + "luid TEXT NOT NULL, "
                    + "sync_status INTEGER DEFAULT 0, "
                    + "library_item_id TEXT REFERENCES library_items_%1$d (_id), "
                    + "shelf_item_position INTEGER, "
                    + "shelf_item_date_added INTEGER NOT NULL, "
                    + "shelf_item_date_modified INTEGER, "
                    + "UNIQUE (shelf_id,library_item_id));");
        }
        if ((index_flags & (1 << 0)) != 0) {
            sql.add("DROP INDEX IF EXISTS shelf_item_library_item_id_INDEX_%1$d;");
            sql.add("DROP INDEX IF EXISTS shelf_item_shelf_id_INDEX_%1$d;");
        }
        if ((index_flags & (1 << 1)) != 0) {
            sql.add("CREATE INDEX shelf_item_library_item_id_INDEX_%1$d on shelf_item_%1$d(library_item_id);");
            sql.add("CREATE INDEX shelf_item_shelf_id_INDEX_%1$d on shelf_item_%1$d(shelf_id);");
        }
        /*****************************************************************/
        /**** Shelf items triggers ****/
        /*****************************************************************/
        if ((trigger_flags & (1 << 0)) != 0) {
            sql.add("DROP TRIGGER IF EXISTS decrement_shelf_total_items_%1$d;");
            sql.add("DROP TRIGGER IF EXISTS increment_shelf_total_items_%1$d;");
            sql.add("DROP TRIGGER IF EXISTS delete_shelf_item_before_products_%1$d;");
            sql.add("DROP TRIGGER IF EXISTS delete_shelf_item_before_shelf_%1$d;");
            sql.add("DROP TRIGGER IF EXISTS delete_shelf_items_after_unentitle_1_%1$d;");
            sql.add("DROP TRIGGER IF EXISTS delete_shelf_items_after_unentitle_2_%1$d;");
        }
        // The two count triggers keep shelf.total_library_items in step with shelf_item_<uid>
        // inserts and deletes, and stamp shelf_date_modified with the current Unix time in
        // seconds. The pattern is written '%%s' because every statement goes through
        // String.format, which turns it into the '%s' that SQLite expects.
        if ((trigger_flags & (1 << 1)) != 0) {
            // when you remove an item from a shelf decrement the item count
            sql.add("CREATE TRIGGER decrement_shelf_total_items_%1$d DELETE ON shelf_item_%1$d FOR EACH ROW"
                    + " BEGIN"
                    + " UPDATE shelf SET total_library_items = total_library_items - 1,"
                    + " shelf_date_modified = strftime('%%s','now') WHERE shelf._id = old.shelf_id;"
                    + " END;");

            // when you add an item to a shelf increment the item count
            sql.add("CREATE TRIGGER increment_shelf_total_items_%1$d INSERT ON shelf_item_%1$d FOR EACH ROW"
                    + " BEGIN"
                    + " UPDATE shelf SET total_library_items = total_library_items + 1,"
                    + " shelf_date_modified = strftime('%%s','now') WHERE shelf._id = new.shelf_id;"
                    + " END;");

            // While deleteing a product remove that entry from any shelf containing that product.
            sql.add("CREATE TRIGGER delete_shelf_item_before_products_%1$d BEFORE DELETE ON products FOR EACH ROW"
                    + " BEGIN delete from shelf_item_%1$d where shelf_item_%1$d.library_item_id = 'content://com.lorvoro.app.lib.providers.nookdata/products/'||old._id; END;");

            // While deleting shelf, remove all associated entry from the shelf_item.
            sql.add("CREATE TRIGGER delete_shelf_item_before_shelf_%1$d BEFORE DELETE ON shelf FOR EACH ROW"
                    + " BEGIN DELETE from shelf_item_%1$d WHERE shelf_item_%1$d.shelf_id = old._id; END;");

            // Ensures that there is no shelf items for any missing entitlements for a profileId/ean.
            sql.add("CREATE TRIGGER delete_shelf_items_after_unentitle_1_%1$d AFTER DELETE ON entitlements"
                    + " WHEN old.ean IS NOT NULL"
                    + " BEGIN"
                    + " DELETE FROM shelf_item_%1$d WHERE"
                    + " (SELECT 1 FROM"
                    + " (SELECT * FROM (SELECT * FROM shelf WHERE profileId = old.profileId) AS s JOIN shelf_item_%1$d si ON"
                    + " s._id=si.shelf_id JOIN (SELECT * FROM products WHERE ean = old.ean) AS p ON si.library_item_id='content://com.lorvoro.app.lib.providers.nookdata/peldavex/products/'||p._id) AS sl"
                    + " WHERE shelf_item_%1$d.library_item_id = sl.library_item_id);"
                    + " END;");
            // Same deletion as the _1 trigger, fired when an update names isEntitled and leaves it
            // at 0 with a non-null ean; it uses new.profileId and new.ean.
            sql.add("CREATE TRIGGER delete_shelf_items_after_unentitle_2_%1$d AFTER UPDATE OF isEntitled ON entitlements"
                    + " WHEN new.isEntitled = 0 AND new.ean IS NOT NULL"
                    + " BEGIN"
                    + " DELETE FROM shelf_item_%1$d WHERE"
                    + " (SELECT 1 FROM"
                    + " (SELECT * FROM (SELECT * FROM shelf WHERE profileId = new.profileId) AS s JOIN shelf_item_%1$d si ON"
                    + " s._id = si.shelf_id JOIN (SELECT * FROM products WHERE ean = new.ean) AS p ON si.library_item_id='content://com.lorvoro.app.lib.providers.nookdata/peldavex/products/'||p._id) AS sl"
                    + " WHERE shelf_item_%1$d.library_item_id=sl.library_item_id);"
                    + " END;");
        }
        /*****************************************************************/
        /**** Shelf items views ****/
        /*****************************************************************/
        if ((view_flags & (1 << 0)) != 0) {
            sql.add("DROP VIEW IF EXISTS shelf_stacks_%1$d;");
            sql.add("DROP VIEW IF EXISTS shelf_display_%1$d;");
        }
        // shelf_stacks_<uid> uses left joins, so shelves with no items still appear, and it
        // matches library_items_<uid> by ean. shelf_display_<uid> uses inner joins on the library
        // item's _id, so it lists only items whose library_item_id equals a library item's URI
        // _id.
        if ((view_flags & (1 << 1)) != 0) {
            // A view for our shelves and the ones the items belong to
            sql.add("CREATE VIEW IF NOT EXISTS shelf_stacks_%1$d AS SELECT shelf.sync_status as shelf_sync_status, shelf_item_%1$d.sync_status as item_sync_status, * FROM shelf"
                    + " LEFT OUTER JOIN shelf_item_%1$d ON shelf._id = shelf_item_%1$d.shelf_id"
                    + " LEFT OUTER JOIN library_items_%1$d ON library_items_%1$d.ean = shelf_item_%1$d.library_item_id;");

            // A view for our items as they relate to a particular shelf
            sql.add("CREATE VIEW shelf_display_%1$d AS SELECT 'content://com.lorvoro.app.lib.providers.nookdata/shelf_item/'||si._id AS _id"
                    + ", si.shelf_id AS shelf_id, si.library_item_id AS library_item_id, * FROM shelf s INNER JOIN shelf_item_%1$d si ON s._id = si.shelf_id"
                    + " JOIN library_items_%1$d li ON si.library_item_id = li._id;");

        }
        for (String statement : sql) {
            // String.format with Locale.US fills every %d and %1$d with uid in ASCII digits,
            // whatever the device locale. Any literal percent sign in a statement must be doubled,
            // or format throws or rewrites it.
            statement = String.format(Locale.US, statement, uid);
            if (D.D) Log.d(TAG, "createSchemaForUser: sql = " + statement);
            db.execSQL(statement);
        }
    }

    /**
     * Builds the whole from-scratch schema inside one transaction. If any statement throws
     * SQLException, it is logged, setTransactionSuccessful is never reached, and endTransaction
     * rolls back every statement, leaving none of the schema. Other runtime exceptions bypass this
     * log, still roll back in finally, and reach the caller's catch.
     */
    private void PeldaVexSchema(SQLiteDatabase db, boolean internal) {
        Log.d(TAG, "PeldaVexSchema()");
        db.beginTransaction();
        try {
            String schemaDebugData[] = onCreateSchema(internal);
            execMultipleSQL(db, schemaDebugData);
            // success will cause transaction commit
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            String err_desc = "Error creating tables and debug data";
            // The description is passed as the log tag instead of TAG, so these entries appear
            // under that text.
            Log.d(err_desc, e.toString());
        } finally {
            // transaction failure will cause rollback
            db.endTransaction();
        }
    }


    /**
     * Runs the statements in array order, trimming each one and skipping any that end up empty;
     * every statement is logged first. The first failure throws and stops the loop, leaving the
     * rest unrun. A view must therefore come after the tables and views it reads.
     */
    private void execMultipleSQL(SQLiteDatabase db, String[] sql) {
        for (String s : sql) {
            s = s.trim();
            if (s.length() > 0) {
                Log.d(TAG, "exec SQL:\"" + s + "\"");
                db.execSQL(s);
            }
        }
    }

    /**
     * Assembles the from-scratch schema as one flat statement array. The order is: docs objects;
     * then products, nookvideos, the change log, extra info and the library views; then shelf,
     * shelf_item, entitlements, video playback positions and home_items. execMultipleSQL runs them
     * in this order, so each view follows what it selects from. For instance, library_items
     * follows docs and product_nookvideos_view, and shelf_stacks follows library_items.
     */
    final String[] onCreateSchema(boolean internal) {
        // Authority prefix concatenated into the trigger and view SQL below; the products branch
        // of library_items spells the same prefix literally.
        String URI = "content://com.lorvoro.app.lib.providers.nookdata";
        // The unsuffixed docs table and its objects; step 516 later drops this table and its
        // triggers.
        final String schemaDocs[] = new String[]{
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
                + "assetID INTEGER"
                + ");",
                "CREATE INDEX docs_category_index on docs(category);",
                "CREATE INDEX docs_date_last_accessed_INDEX on docs(date_last_accessed);",
                "CREATE INDEX docs_ean_index on docs(ean);",
                "CREATE INDEX docs_product_type_index on docs(product_type);",
                "CREATE INDEX docs_volume_index on docs(volume_id);",
                "CREATE TRIGGER delete_shelf_item_before_docs BEFORE DELETE ON docs FOR EACH ROW BEGIN"
                + "  delete from shelf_item where shelf_item.library_item_id = '" + URI + "/docs/'||old._id; END;",
                //triggers to update the library_change_log
                "CREATE TRIGGER library_change_log_delete_docs DELETE ON docs FOR EACH ROW"
                + " BEGIN INSERT OR REPLACE INTO library_change_log(_id,ean,file_path,operation,timestamp)"
                + " VALUES ('" + URI + "/docs/'||old._id,"
                + "old.ean,"
                + "old._data,'DELETE',1303930464); END;",
                "CREATE TRIGGER library_change_log_insert_docs AFTER INSERT ON docs FOR EACH ROW BEGIN"
                + " INSERT OR REPLACE INTO library_change_log(_id,ean,file_path,operation,timestamp)"
                + " VALUES ('" + URI + "/docs/'||new._id,"
                + "new.ean,"
                + "new._data,'INSERT',1303930464); END;",
                "CREATE TRIGGER library_change_log_update_docs UPDATE ON docs FOR EACH ROW WHEN old._id=new._id BEGIN"
                + " INSERT OR REPLACE INTO library_change_log(_id,ean,file_path,operation,timestamp)"
                + " VALUES ('" + URI + "/docs/'||old._id,"
                + "new.ean,"
                + "new._data,'UPDATE',1303930464); END;",
                // Ensures that there is no entitlement for a content that is deleted.
                "CREATE TRIGGER delete_entitlements_of_docs BEFORE DELETE ON docs FOR EACH ROW BEGIN"
                + " delete from entitlements where entitlements.sideload_path = old._data; END;",

        };
        // products rows are unique by ean. nookvideos holds video-only fields for the same ean,
        // and product_nookvideos_view joins them with a LEFT JOIN, so products without a video row
        // still appear with NULL video columns. A BEFORE DELETE trigger on products removes the
        // matching nookvideos row. ageRangeMin and ageRangeMax default to Integer.MAX_VALUE.
        // update_downloadtime sets date_last_accessed to the current Unix seconds whenever _data
        // changes to a different value. Its '%s' stays single because this SQL never passes
        // through String.format.
        final String schemaAppsTableAndViews[] = new String[]{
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
                + "ageRangeMax INTEGER default 2147483647,"
                // when the title's file came (the scanner sets it from the file, a delete from the locker clears it)
                + "fileDownloadTime INTEGER DEFAULT 0,"
                + " fulfilment_ean TEXT, skipAutoDownload BOOLEAN DEFAULT 0, seriesId INT, seriesNumber INT);",

                "CREATE TABLE nookvideos("
                + "_id INTEGER PRIMARY KEY,"
                + "ean TEXT NOT NULL UNIQUE,"
                + "assetID TEXT,"
                + "rightID TEXT,"
                + "titleID TEXT, "
                + "seasonEAN TEXT,"
                + "fulfillmentEAN TEXT,"
                + "isSeason BOOLEAN DEFAULT 0,"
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
                + "isCCAvailable BOOLEAN DEFAULT 0 "
                + ");",
                "CREATE INDEX nookvideos_ean_index on nookvideos(ean);",
                "CREATE TRIGGER delete_nookvideos_for_products BEFORE DELETE ON products FOR EACH ROW BEGIN"
                + " delete from nookvideos where nookvideos.ean= old.ean; END",
                "CREATE VIEW product_nookvideos_view AS SELECT * FROM products AS p LEFT JOIN nookvideos AS nv ON p.ean=nv.ean",
                "CREATE INDEX products_category_index on products(category);",
                "CREATE INDEX products_cover_image_index on products(cover_image);",
                "CREATE INDEX products_date_last_accessed_INDEX on products(date_last_accessed);",
                "CREATE INDEX products_ean_index on products(ean);",
                "CREATE INDEX products_isNew_index on products(isNew);",
                "CREATE INDEX products_locker_status_index on products(locker_status);",
                "CREATE INDEX products_luid_index on products(luid);",
                "CREATE INDEX products_product_type_index on products(product_type);",
                "CREATE INDEX products_sample_ean_index on products(productEAN);",
                "CREATE INDEX products_series_title_index on products(seriesTitle);",
                "CREATE INDEX products_sync_status_index on products(sync_status);",
                "CREATE INDEX products_thumb_image_index on products(thumb_image);",
                //triggers to update the library_change_log
                "CREATE TRIGGER delete_shelf_item_before_products BEFORE DELETE ON products FOR EACH ROW BEGIN"
                + "  delete from shelf_item where shelf_item.library_item_id = '" + URI + "/products/'||old._id; END;",
                "CREATE TRIGGER library_change_log_delete_products DELETE ON products FOR EACH ROW"
                + " BEGIN INSERT OR REPLACE INTO library_change_log(_id,ean,file_path,operation,timestamp)"
                + " VALUES ('" + URI + "/products/'||old._id,"
                + "old.ean,"
                + "old._data,'DELETE',1303930464); END;",
                "CREATE TRIGGER library_change_log_insert_products AFTER INSERT ON products FOR EACH ROW"
                + " BEGIN INSERT OR REPLACE INTO library_change_log(_id,ean,file_path,operation,timestamp) "
                + " VALUES ('" + URI + "/products/'||new._id,"
                + "new.ean,"
                + "new._data,'INSERT',1303930464); END;",
                "CREATE TRIGGER library_change_log_update_products AFTER UPDATE ON products FOR EACH ROW "
                + " WHEN old._id=new._id"
                + " BEGIN "
                + " INSERT OR REPLACE INTO library_change_log (_id,ean,file_path,operation,timestamp) "
                + " VALUES ('" + URI + "/products/'||old._id,"
                + "new.ean,"
                + "new._data,'UPDATE',1303930464); END;",
                "CREATE TRIGGER update_downloadtime UPDATE OF _data ON products FOR EACH ROW"
                + " WHEN  new._data != old._data"
                + " BEGIN "
                + " update products set date_last_accessed = strftime('%s','now') WHERE _id = new._id; END;",
                /**
                 * Library change log table and its indices
                 */
                "CREATE TABLE library_change_log(_id TEXT PRIMARY KEY,ean TEXT,file_path TEXT,operation INTEGER NOT NULL,timestamp INTEGER NOT NULL);",
                "CREATE INDEX library_change_log_ean_index on library_change_log(ean);",
                "CREATE INDEX library_change_log_operation_index on library_change_log(operation);",
                "CREATE INDEX library_change_log_timestamp_index on library_change_log(timestamp);",
                /**
                 * The checksums of each product's downloaded files, which Product reads by ean
                 */
                "CREATE TABLE products_extra_info(_id INTEGER PRIMARY KEY,ean TEXT NOT NULL UNIQUE,fileMd5 TEXT,licenseMD5 TEXT,"
                + "keyMD5 TEXT,serverContentMD5 TEXT,injectionFileMD5 TEXT,injectionLicenseMD5 TEXT,injectionDrmKeyMD5 TEXT);",
                "CREATE VIEW library_items AS " +
                /////////////////////////////////////////////////////////////////////////////////////////////////////////
                // Library Items products
                /////////////////////////////////////////////////////////////////////////////////////////////////////////
                "SELECT 'content://com.lorvoro.app.lib.providers.nookdata/products/'||_id AS _id,"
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
                + " FROM product_nookvideos_view "/*products*/
                /////////////////////////////////////////////////////////////////////////////////////////////////////////
                // LIBRARY_ITEMS_DOCS
                /////////////////////////////////////////////////////////////////////////////////////////////////////////
                + " UNION ALL SELECT '" + URI + "/docs/'||_id AS _id," /* docs */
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
                + " FROM docs;",

                // Create a useful global search field that combines
                // several of the more useful fields to search through
                "CREATE VIEW library_search AS SELECT"
                + " _id,"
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
                + " FROM library_items;"
        };
        // shelf_name is unique across the whole table, not per profile. Deleting a shelf first
        // deletes its shelf_item rows through the trigger.
        final String schemaShelf[] = new String[]{
                "CREATE TABLE shelf("
                + "_id INTEGER PRIMARY KEY,"
                + "luid TEXT NOT NULL,"
                + "sync_status INTEGER DEFAULT 0,"
                + "shelf_name TEXT NOT NULL UNIQUE,"
                + "shelf_position INTEGER,"
                + "total_library_items INTEGER DEFAULT 0,"
                + "shelf_date_added INTEGER NOT NULL,"
                + "shelf_date_modified INTEGER, profileId LONG);",
                "CREATE INDEX shelf_shelf_name_INDEX on shelf(shelf_name);",
                "CREATE TRIGGER delete_shelf_item_before_shelf BEFORE DELETE ON shelf FOR EACH ROW BEGIN"
                + "  DELETE from shelf_item WHERE shelf_item.shelf_id = old._id; END;"
        };
        // shelf_item.library_item_id holds a library_items _id URI, and both views join on it. The
        // count triggers keep shelf.total_library_items equal to the number of rows per shelf as
        // long as rows change only by INSERT and DELETE.
        final String schemaShelfItem[] = new String[]{
                "CREATE TABLE shelf_item ("
                + "_id INTEGER PRIMARY KEY,"
                + "luid TEXT NOT NULL,"
                + "sync_status INTEGER DEFAULT 0,"
                + "shelf_id INTEGER REFERENCES shelf (_id) ,"
                + "library_item_id TEXT REFERENCES library_items (_id) ,"
                + "shelf_item_position INTEGER,"
                + "shelf_item_date_added INTEGER NOT NULL,"
                + "shelf_item_date_modified INTEGER,"
                + "UNIQUE (shelf_id,library_item_id));",
                "CREATE INDEX shelf_item_library_item_id_INDEX on shelf_item(library_item_id);",
                "CREATE INDEX shelf_item_shelf_id_INDEX on shelf_item(shelf_id);",
                // when you remove an item from a shelf decrement the item count
                "CREATE TRIGGER decrement_shelf_total_items DELETE ON shelf_item FOR EACH ROW"
                + " BEGIN "
                + " UPDATE shelf SET total_library_items = total_library_items - 1,"
                + "shelf_date_modified = strftime('%s','now') WHERE shelf._id = old.shelf_id;"
                + " END;",
                // when you add an item to a shelf increment the item count
                "CREATE TRIGGER increment_shelf_total_items INSERT ON shelf_item FOR EACH ROW BEGIN "
                + " UPDATE shelf SET total_library_items = total_library_items + 1,"
                + "shelf_date_modified = strftime('%s','now') WHERE shelf._id = new.shelf_id;"
                + " END;",
                // A view for our shelves and the items they hold
                "CREATE VIEW IF NOT EXISTS shelf_stacks AS SELECT * FROM shelf"
                + " LEFT OUTER JOIN shelf_item ON shelf._id=shelf_item.shelf_id"
                + " LEFT OUTER JOIN library_items ON library_items._id=shelf_item.library_item_id;",
                // A view for our items as they relate to a particular shelf
                "CREATE VIEW shelf_display AS SELECT '" + URI + "/shelf_item/'||si._id AS _id"
                + ",si.shelf_id AS shelf_id,si.library_item_id AS library_item_id,* FROM shelf s INNER JOIN shelf_item si ON s._id = si.shelf_id"
                + " JOIN library_items li ON si.library_item_id = li._id;"
        };

        // Each row ties a profileId to either a product ean or a sideloaded file path. A duplicate
        // (profileId, ean) aborts the insert, while a duplicate (profileId, sideload_path) is
        // silently skipped. SQLite treats NULLs as distinct in UNIQUE, so rows with a NULL ean or
        // a NULL path never collide on that column. The last_accessed_date default is computed
        // once, when this array is built, in seconds; for example 5000 ms gives 5, and every later
        // row inserted without a value gets that same number.
        final String schemaEntitlements[] = new String[]{
                "CREATE TABLE entitlements ("
                + "_id INTEGER PRIMARY KEY, "
                + "profileId LONG, "
                + "ean TEXT,"
                + "luid TEXT, "
                + "product_type INTEGER, "
                + "sync_status INTEGER DEFAULT 0,"
                + "locker_delivery_id INTEGER,"
                + "ejected BOOLEAN NOT NULL DEFAULT 0,"
                + "banished BOOLEAN NOT NULL DEFAULT 0,"
                + "last_accessed_date LONG NOT NULL DEFAULT " + (System.currentTimeMillis() / 1000L) + ","
                + "isEntitled BOOLEAN NOT NULL DEFAULT 0,"
                + "isSideLoaded BOOLEAN NOT NULL DEFAULT 0,"
                + "sideload_path TEXT, "
                + "CONSTRAINT c1 UNIQUE (profileId, ean) ON CONFLICT ABORT, "
                + "CONSTRAINT c2 UNIQUE (profileId, sideload_path) ON CONFLICT IGNORE"
                + ");",
                "CREATE INDEX entitlements_ean_index on entitlements(ean);",
                "CREATE INDEX entitlements_sideload_path_index on entitlements(sideload_path);",

                /////////////////////////////////////////////////////////////////////////////////////////////////////////
                // ENTITLEMENTS - view helper
                /////////////////////////////////////////////////////////////////////////////////////////////////////////
                "CREATE VIEW entitlements_products_view AS SELECT * FROM product_nookvideos_view AS p JOIN entitlements AS e ON p.ean=e.ean",
                "CREATE INDEX profileid_entitlements_index ON entitlements(profileId)",

                // Ensures that there is no shelf for that unentitled profile.
                "CREATE TRIGGER delete_shelf_for_unentitled_profile AFTER DELETE ON entitlements"
                + " FOR EACH ROW"
                + " BEGIN"
                + " delete from shelf where shelf.profileId = old.profileId; END;",
        };

        // CREATE TABLE IF NOT EXISTS keeps an existing playback-position table; its _id column is
        // text, not an integer key.
        final String schemaVideoPostions[] = new String[]{
                "CREATE TABLE IF NOT EXISTS video_playback_position("
                + "_id TEXT PRIMARY KEY,"
                + "ean TEXT,"
                + "fullfillment_ean TEXT, "
                + "profileId LONG, "
                + "position LONG,"
                + "sync_status INTEGER DEFAULT 0"
                + ");",
        };

        // Same definition as step 521's home_items, which uses IF NOT EXISTS and so leaves the
        // table made here in place.
        final String schemaHomeItems[] = new String[]{
                "CREATE TABLE IF NOT EXISTS home_items("
                        + "_id INTEGER PRIMARY KEY,"
                        + "ean TEXT NOT NULL UNIQUE, "
                        + "isHideOnHome BOOLEAN NOT NULL DEFAULT 0 "
                        + ");"
        };

        // Concatenation order is execution order, so the docs objects run first and home_items
        // last.
        String[] finalStringsToExec = arrayConcat(schemaDocs,
                schemaAppsTableAndViews,
                schemaShelf,
                schemaShelfItem,
                schemaEntitlements,
                schemaVideoPostions,
                schemaHomeItems);

        return finalStringsToExec;
    }

    /**
     * Flattens the arrays in argument order in two passes: the first sums the lengths to size the
     * result, the second copies each array in at the running offset. Example: arrays of 3 and 2
     * elements give a 5-element array, with the second array starting at index 2. Only element
     * references are copied; the strings themselves are shared.
     */
    private String[] arrayConcat(String[]... arrayOfArrays) {
        int arrayLen = 0;
        for (String[] array : arrayOfArrays) {
            arrayLen += array.length;
        }

        int destPos = 0;
        String[] flattenedArray = new String[arrayLen];
        for (String[] array : arrayOfArrays) {
            System.arraycopy(array, 0, flattenedArray, destPos, array.length);
            destPos += array.length;
        }

        return flattenedArray;
    }


}
