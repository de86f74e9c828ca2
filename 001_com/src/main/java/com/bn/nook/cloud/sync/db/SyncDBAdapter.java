/*
 * Keeps a local SQLite record linking each synced item's local id (luid) to its server id (guid),
 * with a modification time and an error marker, plus one row per sync category holding its anchor
 * and start anchor. open() must run before any other method, because it creates the helper and the
 * writable handle every query uses. getTableNameForCategory maps category enums to per-category
 * tables. recordProcessingError marks failed items, addSyncAcksForErrors reports them as error
 * acks, and resetErrorValuesForCategory clears them. The nested helper creates the schema at
 * version 18 and migrates older files step by step.
 */
package com.bn.nook.cloud.sync.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bn.gpb.sync.SyncGPB;
import com.bn.gpb.sync.SyncGPB.SyncAck;
import com.bn.gpb.sync.SyncGPB.SyncAction;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.gpb.sync.SyncGPB.SyncError;
import com.bn.gpb.sync.SyncGPB.SyncItem;
import com.bn.gpb.sync.SyncGPB.SyncRequestV1;
import com.bn.gpb.sync.SyncGPB.SyncStatus;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.encore.D;

public final class SyncDBAdapter {
    private static final String TAG = SyncDBAdapter.class.getSimpleName();

    /**
     * Columns read by addSyncAcksForErrors, which looks each one up by name, so their order here
     * does not matter.
     */
    private static final String[] ERROR_QUERY_PROJECTION = new String[] {
        "guid", 
        "luid",
        "error", 
    };
    /**
     * The error column stores a SyncAction number plus one, so 0 stays free to mean no error. Only
     * ADD and UPDATE failures are selected, matching the two placeholders of the error query in
     * this order.
     */
    private static final String[] ERROR_COLUMN_VALUES = new String[] {
        String.valueOf(SyncGPB.SyncAction.ADD.getNumber() + 1),
        String.valueOf(SyncGPB.SyncAction.UPDATE.getNumber() + 1),
    };


    
    /**
     * Created by open(); also carries the version numbers recorded during an upgrade.
     */
    private DatabaseHelper m_helper;
    /**
     * Null until open() runs; every data method uses it without a check, so open() must come
     * first.
     */
    private SQLiteDatabase m_db;
    
    /**
     * The context argument is not kept; open() builds the helper from the application's main
     * context instead.
     */
    public SyncDBAdapter(Context ctx) {
        if (D.D) {
            Log.d(TAG, "SyncDBAdapter constructed");
        }
    }
    


    /**
     * Starts a non-exclusive transaction; the caller must pair it with endTransaction and call
     * setTransactionSuccessful before that, or SQLiteDatabase rolls the changes back.
     */
    public void beginTransaction() {
        m_db.beginTransactionNonExclusive();
    }

    public void setTransactionSuccessful() {
        m_db.setTransactionSuccessful();
    }

    public void endTransaction() {
        m_db.endTransaction();
    }


    /**
     * Each call builds a new helper and database handle, replacing the previous ones;
     * getWritableDatabase runs onCreate or onUpgrade first when the file is new or older than
     * version 18.
     */
    public SyncDBAdapter open() {
        Log.d(TAG, "open()");
        m_helper = new DatabaseHelper(NookApplication.getMainContext());
        m_db = m_helper.getWritableDatabase();
        // disable locking at SQLiteDatabase level;
        // caller has to manage locking as needed.
        m_db.setLockingEnabled(false);
        return this;
    }

    /**
     * Closing the helper closes the database it opened; m_db is not reset, so the adapter needs
     * open() again before further use.
     */
    public void close() {
        Log.d(TAG, "close()");
        m_helper.close();
    }

    /**
     * Reads one category row's anchor by numeric id. It returns 0 when no row exists, the same
     * value rows are seeded with, so callers cannot tell a missing row from a fresh one.
     */
    public long getCategoryAnchor(int category) {
        if (D.D) {
            Log.d(TAG, "getCategoryInfo() categoryId = " + category);
        }

        long anchor = 0;
        /*
         * get the anchor stored for the category
         */
        Cursor cursor = m_db.query(true, "categoryinfo",
        new String[] {
            "anchor"
        }, "catid=?", new String[] {
            String.valueOf(category)
        }, null, null, null, null);

        if (cursor.moveToFirst()) {
            anchor = cursor.getLong(cursor.getColumnIndex("anchor"));
            if (D.D) {
                Log.d(TAG, "anchor value for category: " + category + " = " + anchor);
            }
        }

        cursor.close();
        return anchor;
    }

    /**
     * Only updates an existing row and never inserts, so it returns false when the category has no
     * categoryinfo row. Rows are seeded for every SyncCategoryType value when the file is created,
     * and onUpgrade adds some.
     */
    public boolean updateCategoryAnchor(SyncCategoryType categoryType, long anchor) {
        if (D.D) {
            Log.d(TAG, "updateCategoryAnchor() categoryId = " + categoryType.getNumber()
                            + " anchor = " + anchor);
        }

        int category = categoryType.getNumber();
        
        ContentValues values = new ContentValues();
        values.put("catid", category);
        values.put("anchor", anchor);

        // Update the row to the database and return true if success
        return m_db.update("categoryinfo", values, 
                                   "catid=?",
                                   new String[] {
                                                  String.valueOf(category)}) > 0;
    }

    /**
     * Same lookup as getCategoryAnchor but on startanchor, a column that files older than version
     * 17 gain with default 0 during upgrade.
     */
    public long getCategoryStartAnchor(int category) {
        if (D.D) {
            Log.d(TAG, "getCategoryStartAnchor() categoryId = " + category);
        }

        long anchor = 0;
        /*
         * get the start anchor stored for the category
         */
        Cursor cursor = m_db.query(true, "categoryinfo",
        new String[] {
            "startanchor"
        }, "catid=?", new String[] {
            String.valueOf(category)
        }, null, null, null, null);

        if (cursor.moveToFirst()) {
            anchor = cursor.getLong(cursor.getColumnIndex("startanchor"));
            if (D.D) {
                Log.d(TAG, "start anchor value for category: " + category + " = " + anchor);
            }
        }

        cursor.close();
        return anchor;
    }

    /**
     * Like updateCategoryAnchor, an update only: it returns false when the catid row is missing.
     */
    public boolean updateCategoryStartAnchor(SyncCategoryType categoryType, long anchor) {
        if (D.D) {
            Log.d(TAG, "updateCategoryStartAnchor() categoryId = " + categoryType.getNumber()
                            + " anchor = " + anchor);
        }

        int category = categoryType.getNumber();
        
        ContentValues values = new ContentValues();
        values.put("catid", category);
        values.put("startanchor", anchor);

        // Update the row to the database and return true if success
        return m_db.update("categoryinfo", values, 
                                   "catid=?",
                                   new String[] {
                                                  String.valueOf(category)}) > 0;
    }

    /**
     * Uses replace without an _id, and _id is the item tables' only unique key, so this always
     * adds a new row. Returns false only when the insert fails and replace yields -1.
     */
    public boolean addItem(SyncCategoryType category, String luid, String guid, long modTime) {
        ContentValues values = new ContentValues();
        values.put("luid", luid);
        values.put("guid", guid);
        values.put("modtime", modTime);

        String table = getTableNameForCategory(category);
        return m_db.replace(table, null, values) != -1;
    }


    /**
     * Rewrites guid and modtime on every row with this luid; returns false when no row matched.
     */
    public boolean updateItem(SyncCategoryType category, String luid, String guid, long modTime) {
        ContentValues values = new ContentValues();
        values.put("guid", guid);
        values.put("modtime", modTime);

        String table = getTableNameForCategory(category);
        return m_db.update(table, values, "luid=?",
                                       new String[] {luid}) > 0;
    }


    /**
     * A null luid turns the filter into "1", which deletes every row of the category's table; the
     * result is true when at least one row was removed.
     */
    public boolean deleteItem(SyncCategoryType category, String luid) {
        String table = getTableNameForCategory(category);
        String where = "luid=?";
        String[] whereArgs = new String[]{luid};
        if (luid == null) {
            where = "1";
            whereArgs = null;
        }
        return m_db.delete(table, where, whereArgs) > 0;
    }


    /**
     * Tries the update first so an existing luid keeps its row; it inserts only when no row
     * matched.
     */
    public boolean updateOrAddItem(SyncCategoryType category, String luid, String guid, long modTime) {
        if (updateItem(category, luid, guid, modTime)) {
            return true;
        }
        else {
            return addItem(category, luid, guid, modTime);
        }
    }


    /**
     * Reverse lookup from server id to local id; returns null when no row has this guid.
     */
    public String getItemLuid(SyncCategoryType category, String guid) {
        Cursor cursor = m_db.query(true, getTableNameForCategory(category),
        new String[] {
            "luid"
        }, "guid=?",
        new String[] {
            guid
        }, null, null, null, null);

        String result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }

        cursor.close();

        return result;
    }

    /**
     * Returns null when the luid is unknown to this category's table.
     */
    public String getItemGuid(SyncCategoryType category, String luid) {
        Cursor cursor = m_db.query(true, getTableNameForCategory(category),
        new String[] {
            "guid"
        }, "luid=?",
        new String[] {
            luid
        }, null, null, null, null);

        String result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }

        cursor.close();

        return result;
    }

    /**
     * Returns 0 when the luid has no row, the same value the category tables use for a
     * never-synced anchor.
     */
    public long getItemModTime(SyncCategoryType category, String luid) {
        Cursor cursor = m_db.query(true, getTableNameForCategory(category),
        new String[] {
            "modtime"
        }, "luid=?",
        new String[] {
            luid
        }, null, null, null, null);

        long result;
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0);
        }
        else {

            if (D.D) {
                Log.d(TAG, "getItemModTime got cursor null or empty while called for category = "
                                + category + "(" + category.getNumber() + ")" + " luid = " + luid);
            }
            // set modtime to 0 if no entry found
            result = 0;
        }
        if (D.D) {
            Log.d(TAG, "getItemModTime modTime= " + String.valueOf(result) + "; luid = " + luid);
        }
        cursor.close();

        return result;
    }

    /**
     * The builder's category type picks the table. The guid and modtime of the first row matching
     * the builder's luid are copied into the builder. It returns false and leaves the builder
     * unchanged when no such row exists.
     */
    public boolean populateGuidAndModtime(SyncItem.Builder itemBuilder) {

        SyncCategoryType category = itemBuilder.getCategoryType();
        String luid = itemBuilder.getLuid();
        boolean result = false;

        if (D.D) {
            Log.d(TAG, "populateGuidAndModtime called for category = "
                            + category + "(" + category.getNumber() + ")" + " luid = " + luid);
        }
        String[] columns = new String[] {
                "guid",
                "modtime"};

        Cursor cursor = m_db.query(false, getTableNameForCategory(category), columns, 
                "luid=?", new String[] {luid}, null, null, null, null);
        if (D.D) {
            Log.d(TAG, "populateGuidAndModtime: cursor count = " + cursor.getCount());
        }
        // On a fresh cursor, moveToNext lands on the first row, just as moveToFirst would.
        if (cursor.moveToNext()) {
            String guid = cursor.getString(cursor.getColumnIndex("guid"));
            long modTime = cursor.getLong(cursor.getColumnIndex("modtime"));
            itemBuilder.setGuid(guid);
            itemBuilder.setModTime(modTime);
            result = true;
        }
        else {
            Log.d(TAG, "populateGuidAndModtime: Unable to find luid " + luid + " in the DB!");
        }
        cursor.close();
        return result;
    }

    /**
     * Both values stay 0 unless onUpgrade ran during the last open(). After opening a version 17
     * file, for example, this returns 18 and getDBOldVersion returns 17.
     */
    public int getDBUpgradedVersion() {
        return m_helper.m_dbUpgradedVersion;
    }

    public int getDBOldVersion() {
        return m_helper.m_dbOldVersion;
    }


    /**
     * Adds one error ack per row whose error marks a failed ADD or UPDATE; rows with error 0 are
     * left out. The error column is not cleared here; resetErrorValuesForCategory does that.
     */
    public void addSyncAcksForErrors(SyncCategoryType category, SyncRequestV1.Builder requestBuilder) {
        if (D.D) {
            Log.d(TAG, "addSyncAcksForErrors called for category = "
                            + category + "(" + category.getNumber() + ")");
        }

        // query the db and add entries for error occured, to be sent a response
        Cursor cursor = m_db.query(getTableNameForCategory(category), ERROR_QUERY_PROJECTION,
                                   "(error in (?, ?))",
                                   ERROR_COLUMN_VALUES, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (D.D) {
                    Log.d(TAG, "addSyncAcksForErrors: query returned non empty curor with count = " + cursor.getCount());
                }
                int guidCol = cursor.getColumnIndex("guid");
                int luidCol = cursor.getColumnIndex("luid");
                int errorCol = cursor.getColumnIndex("error");
    
                while (cursor.moveToNext()) {
                    if (D.D) {
                        Log.d(TAG, "addSyncAcksForErrors: adding SyncAck for luid = " + cursor.getString(luidCol));
                    }
                    SyncAck.Builder ackBuilder = SyncAck.newBuilder();
                    ackBuilder.setGuid(cursor.getString(guidCol));
                    ackBuilder.setLuid(cursor.getString(luidCol));
                    // Undoes the plus-one stored by recordProcessingError: a stored value equal to
                    // UPDATE's number plus one gives back UPDATE.
                    SyncAction action = SyncAction.valueOf(cursor.getInt(errorCol)-1);
                    ackBuilder.setAction(action);
                    ackBuilder.setCategoryType(category);
    
                    SyncError.Builder errorBuilder = SyncError.newBuilder();
                    // Every ack gets the same fixed code and description; only guid, luid, action
                    // and category vary from row to row.
                    errorBuilder.setErrorCode("1000");
                    errorBuilder.setErrorDesc("Error processing");
                    ackBuilder.setError(errorBuilder.build());
                    ackBuilder.setStatus(SyncStatus.ERROR_STATUS);
    
                    requestBuilder.addErrorAcks(ackBuilder.build());
                }
            } 
            cursor.close();
        }
    }


    /**
     * Stores the action number plus one in the error column of rows with this luid, so
     * addSyncAcksForErrors can recover the action and 0 keeps meaning no error. Returns false when
     * no row matched, such as for a luid never added.
     */
    public boolean recordProcessingError(String luid, SyncCategoryType category, SyncAction action) {
        if (D.D) {
            Log.d(TAG, "recordProcessingError called for category = "
                            + category + "(" + category.getNumber() + ")");
        }

        ContentValues values = new ContentValues();
        values.put("error", action.getNumber()+1);

        // Update the row to the database and return true if success
        if (m_db.update(getTableNameForCategory(category), values, "luid=?",
                                       new String[] {luid}) <= 0) {
            Log.d(TAG, "recordProcessingError: could not record processing error for luid = "
                           + luid + " in SyncCategory = " + category );
            return false;
        }
        else {
            if (D.D) {
                Log.d(TAG, "recordProcessingError: recorded error for luid = "
                                + luid);
            }
            return true;
        }
    }

    /**
     * Clears every error mark in the category's table in one statement, whatever action it
     * recorded.
     */
    public void resetErrorValuesForCategory(SyncCategoryType category) {
        if (D.D) {
            Log.d(TAG, "resetErrorValues called for Category = "
                            + category);
        }

        String table = getTableNameForCategory(category);
        // When D.D is true, getTableNameForCategory throws for an unmapped category before this
        // check; otherwise null arrives here and no statement runs.
        if (table != null) {
            // update values in the db for this category
            String sql = "UPDATE "+table+" SET error = 0 WHERE error>0";
            m_db.execSQL(sql);
        }
        else {
            if (D.D) {
                Log.d(TAG, "recordProcessingError: ignoring: no table for cat = " + category);
            }
        }
    }



    /**
     * Creates the schema at version 18 under the file name syncDB.db and upgrades older files in
     * place; SQLiteOpenHelper calls onCreate or onUpgrade from getWritableDatabase.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        /**
         * Set only by onUpgrade and read through getDBUpgradedVersion and getDBOldVersion.
         */
        int m_dbUpgradedVersion = 0;
        int m_dbOldVersion = 0;

        DatabaseHelper(Context context) {
            super(context, "syncDB.db", null,
                  18);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "DatabaseHelper");
            // Creates category info first, then one item table per name, each with the same
            // columns from createTable.
            createCategoryInfoTable(db);
            createTable(db, "product");
            createTable(db, "bookmark");
            createTable(db, "readposition");
            createTable(db, "annotation");
            createTable(db, "contact");
            createTable(db, "recommend");
            createTable(db, "lendrequest");
            createTable(db, "socialfeed");
            createTable(db, "devicecontent");
            createTable(db, "profile");
            createTable(db, "entitlement");
            createTable(db, "video");
            createTable(db, "videoent");
            createTable(db, "list");
        }
        
        /**
         * catid is unique, so each category gets at most one row, seeded with both anchors at 0.
         * One ContentValues is reused: only catid changes on each pass, and the anchors stay 0.
         */
        private void createCategoryInfoTable(SQLiteDatabase db) {
            Log.d(TAG, "DatabaseHelper: createCategoryInfoTable");
            db.execSQL("create table categoryinfo (_id integer primary key autoincrement, catid integer unique, anchor long, startanchor long );");
            ContentValues values = new ContentValues();
            values.put("anchor", 0L);
            values.put("startanchor", 0L);
            for (SyncCategoryType category : SyncCategoryType.values()) {
                if (D.D) {
                    Log.d(TAG, "createCategoryInfoTable: creating row for category = " + category.name() + " value = " + category.getNumber());
                }
                values.put("catid", category.getNumber());

                // replace rather than insert, so a catid already present is overwritten instead of
                // failing the unique constraint.
                db.replace("categoryinfo", null, values);
            }
        }

        /**
         * The error column is part of the created schema, so tables made here must not get it
         * again through ALTER TABLE; onUpgrade tracks contactTableRebuilt for that reason.
         */
        private void createTable(SQLiteDatabase db, String tablePrefix) {
            if (D.D) {
                Log.d(TAG, "DatabaseHelper: createTable " + tablePrefix);
            }
            db.execSQL("create table " + tablePrefix
                + " (_id integer primary key autoincrement, luid text not null, guid text not null, modtime long, error integer );");
        }
        
                
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if (D.D) {
                Log.d(TAG, "Upgrading database from version "
                      + oldVersion + " to " + newVersion);
            }
            m_dbUpgradedVersion = newVersion;
            m_dbOldVersion = oldVersion;
            
            // True when the version 1 path creates contact, lendrequest and socialfeed with an
            // error column already, so the version 5 step must skip adding that column to them.
            boolean contactTableRebuilt = false;
            
            if (oldVersion == 1) {
                /*
                 * Move the category info row stored under LIBRARY to LIBRARYOBJECT.
                 */
                if (D.D) {
                    Log.d(TAG, "Will change category info id from: "
                                    + SyncCategoryType.LIBRARY.getNumber()
                                    + " to " + SyncCategoryType.LIBRARYOBJECT.getNumber());
                }
                // catid is unique, so any existing LIBRARYOBJECT row is removed first; otherwise
                // the following UPDATE giving the LIBRARY row that id would break the constraint.
                db.execSQL("DELETE FROM categoryinfo WHERE catid="
                                + SyncCategoryType.LIBRARYOBJECT.getNumber());
                db.execSQL("UPDATE categoryinfo SET catid="
                                + SyncCategoryType.LIBRARYOBJECT.getNumber()
                                + " WHERE catid="
                                + SyncCategoryType.LIBRARY.getNumber());

                createTable(db, "lendrequest");
                createTable(db, "socialfeed");

                // contact is dropped and recreated empty, so the ABC anchor is reset to 0 below
                // and the next contact sync starts from anchor 0.
                db.execSQL("DROP TABLE IF EXISTS contact");
                createTable(db, "contact");
                db.execSQL("UPDATE categoryinfo SET anchor=0 WHERE catid=" + SyncCategoryType.ABC.getNumber());

                contactTableRebuilt = true;
            }
            else if (oldVersion == 2 || oldVersion == 3) {
                // Versions 2 and 3 get no special step; they still pass through the generic checks
                // below.
                Log.d(TAG, "Unexpected Sync DB found. not supporting upgrade of oldVersion = " + oldVersion);
            }
            // Need to check if these categories are present in the table,
            // if not insert them with anchor value 0.
            int catId = SyncCategoryType.LENDREQUEST.getNumber();
            if (D.D) {
                Log.d(TAG, "onUpgrade: checking LENDREQUEST (" + catId + ") anchor value");
            }
            Cursor cursor = db.query(true, "categoryinfo",
                    new String[] {
                        "anchor"
                    }, "catid=?", new String[] {
                        String.valueOf(catId)
                    }, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                long anchor = cursor.getLong(cursor.getColumnIndex("anchor"));
                if (D.D) {
                    Log.d(TAG, "onUpgrade: anchor value for LENDREQUEST: = " + anchor);
                }
            }
            else {
                if (D.D) {
                    Log.d(TAG, "onUpgrade: anchor value for LENDREQUEST not found in db");
                }
                ContentValues values = new ContentValues();
                values.put("anchor", 0L);
                values.put("catid", SyncCategoryType.LENDREQUEST.getNumber());
                db.insert("categoryinfo", null, values);
            }
            if(cursor!=null){
            	cursor.close();
            }
            catId = SyncCategoryType.SOCIALFEED.getNumber();
            if (D.D) {
                Log.d(TAG, "onUpgrade: checking SOCIALFEED (" + catId + ") anchor value");
            }

            cursor = db.query(true, "categoryinfo",
                    new String[] {
                        "anchor"
                    }, "catid=?", new String[] {
                        String.valueOf(catId)
                    }, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                long anchor = cursor.getLong(cursor.getColumnIndex("anchor"));
                if (D.D) {
                    Log.d(TAG, "onUpgrade: anchor value for SOCIALFEED: = " + anchor);
                }
            }
            else {
                ContentValues values = new ContentValues();
                values.put("anchor", 0L);
                values.put("catid", SyncCategoryType.SOCIALFEED.getNumber());
                db.insert("categoryinfo", null, values);
            }
            if(cursor!=null){
            	cursor.close();
            }
            
            // Files up to version 5 lack the error column. A version 4 file gets it on eight
            // tables here and also gains devicecontent; a version 1 file skips the three tables it
            // just created.
            if (oldVersion <= 5) {
                db.execSQL("ALTER TABLE product ADD COLUMN error  INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE bookmark ADD COLUMN error  INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE readposition ADD COLUMN error  INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE annotation ADD COLUMN error  INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE recommend ADD COLUMN error  INTEGER DEFAULT 0;");

                if (!contactTableRebuilt) {
                    db.execSQL("ALTER TABLE socialfeed ADD COLUMN error  INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE lendrequest ADD COLUMN error  INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE contact ADD COLUMN error  INTEGER DEFAULT 0;");
                }

                createTable(db, "devicecontent");
            }

            // The steps add up: a file at version 9 passes the checks for 10, 11, 17 and 18 in
            // turn.
            if (oldVersion < 10) {
                createTable(db, "videoent");
            }
            
            if (oldVersion < 11) {
                // Resets the VIDEOLIBRARY anchor to 0, so the next sync of that category starts
                // from the beginning.
                db.execSQL("UPDATE categoryinfo SET anchor=0 WHERE catid=" + SyncCategoryType.VIDEOLIBRARY.getNumber());
            }
            
            if (oldVersion < 17) {
                db.execSQL("ALTER TABLE categoryinfo ADD COLUMN startanchor  LONG DEFAULT 0");
            }
            // CONFLICT_IGNORE keeps any existing LIST row unchanged instead of failing on the
            // unique catid.
            if (oldVersion < 18) {
                createTable(db, "list");
                ContentValues listValues = new ContentValues();
                listValues.put("catid", SyncCategoryType.LIST.getNumber());
                listValues.put("anchor", 0L);
                listValues.put("startanchor", 0L);
                db.insertWithOnConflict("categoryinfo", null, listValues, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }

    
    /**
     * Maps a category to its item table. LIBRARY, LIBRARYSTATE and LIBRARYOBJECT share product,
     * while DISPLAYTABLES, like any unlisted category, maps to no table.
     */
    private String getTableNameForCategory(SyncCategoryType category) {
        String table = null;

        if (category == SyncCategoryType.ABC) {
            table = "contact";
        }
        else if (category == SyncCategoryType.ANNOTATION) {
            table = "annotation";
        }
        else if (category == SyncCategoryType.BOOKMARK) {
            table = "bookmark";
        }
        else if (category == SyncCategoryType.DISPLAYTABLES) {
            table = null;
        }
        else if (category == SyncCategoryType.LIBRARY
                        || category == SyncCategoryType.LIBRARYSTATE
                        || category == SyncCategoryType.LIBRARYOBJECT) {
            table = "product";
        }
        else if (category == SyncCategoryType.READPOSITION) {
            table = "readposition";
        }
        else if (category == SyncCategoryType.USERPROFILES) {
            table = "profile";
        }

        else if (category == SyncCategoryType.RECOMMENDFROMFRIEND) {
            table = "recommend";
        }
        else if (category == SyncCategoryType.LENDREQUEST) {
            table = "lendrequest";
        }
        else if (category == SyncCategoryType.SOCIALFEED) {
            table = "socialfeed";
        }
        else if (category == SyncCategoryType.DEVICECONTENT) {
            table = "devicecontent";
        }
        else if (category == SyncCategoryType.ENTITLEMENT) {
            table = "entitlement";
        }
        else if (category == SyncCategoryType.VIDEOLIBRARY) {
            table = "video";
        }
        else if (category == SyncCategoryType.VIDEOENTITLEMENT) {
            table = "videoent";
        }
        else if (category == SyncCategoryType.LIST) {
            table = "list";
        }

        // With D.D true, an unmapped category throws; with it false, null is returned, which only
        // resetErrorValuesForCategory checks for.
        if (table == null && D.D) {
            throw new RuntimeException("No table exists for category: " + category);
        }

        return table;
    }

}
