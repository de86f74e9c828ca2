/*
 * Routes content-resolver calls on configuration URIs to tables in a SQLite database opened by the
 * helper created in onCreate. getTable2 maps each URI path to a table name. query, insert, update
 * and delete each run one statement inside a transaction on the writable database, and insert,
 * update and delete notify observers when rows change. A special query path picks the most
 * specific config row for a key, preferring key plus profile plus EAN, then key plus profile, then
 * key alone. A RECREATE path drops and rebuilds tables while putting the SOURCE_ID preference
 * back, and static helpers read and write key/value preferences through ContentHashStore on a
 * database the caller supplies.
 */
package bn.ereader.app.providers;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import bn.ereader.app.storage.ContentHashStore;
import bn.ereader.util.DebugLog;

import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.util.DeviceUtils;

/**
 * Content provider for configuration data. This provides access to the
 * configs, userconfigs and cchash tables.
 */
public class ConfigProvider extends ContentProvider {

    public static final Uri CCHASH_URI = Uri.parse("content://bn.ereader.app.providers.configprovider/cchash");

    public static final Uri CONFIGS_URI = Uri.parse("content://bn.ereader.app.providers.configprovider/configs");

    /**
     * Names no table; queries on this URI run the ranked key/profile/EAN lookup in query() against
     * the configs table.
     */
    public static final Uri PROFILE_EAN_URI = Uri
            .parse("content://bn.ereader.app.providers.configprovider/query_configs_profile_ean");
    
    public static final Uri USERCONFIGS_URI = Uri
    .parse("content://bn.ereader.app.providers.configprovider/userconfigs");    
    // Querying this uri drops and recreates the tables
    public static final Uri RECREATE_URI = Uri.parse("content://bn.ereader.app.providers.configprovider/RECREATE");

    private static final String LOG_TAG = "ConfigProvider";

    /**
     * Assigned in onCreate; every other method uses it without a null check, so they rely on
     * onCreate having run first.
     */
    protected SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        if (DebugLog.DEBUG) {
            DebugLog.debug(LOG_TAG, "getDatabaseHelper()");
        }
        dbHelper = new ConfigDatabaseHelper(this);
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        Cursor c = null;
        if (DebugLog.DEBUG) {
            DebugLog.debug(LOG_TAG, "Query ");
        }
        // Null here means the path holds none of the four known segments, which sends control to
        // the RECREATE branch below.
        String Table = getTable2(uri);
        if (null != Table) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (Table.equalsIgnoreCase("query_configs_profile_ean")) {
                String withWhere = null;
                String[] whereArgs = null;
                // selectionArgs is read by position: [0] the key, [1] an optional profile id, [2]
                // an optional EAN; projection, selection and sortOrder are not used on this path.
                if (selectionArgs != null && selectionArgs.length > 0) {
                    String Key = selectionArgs[0];
                    // key, profile id and ean are bound as query arguments
                    List<String> args = new ArrayList<String>();
                    // The imp column ranks candidate rows; 3 marks the least specific match, a row
                    // with neither profile nor EAN.
                    String Temp = " Select 3 as imp , * from configs where key = ?"
                            + " and profileid is null and ean is null ";
                    args.add(Key);
                    String TempSQL;
                    // Sorting by imp ascending and keeping one row returns the most specific match
                    // present; with only a key given this is the generic row.
                    TempSQL = " Select * from ( " + Temp + " )  order by imp Limit 1 ";
                    String ProfileID = null;
                    if (selectionArgs.length > 1) {
                        if (selectionArgs[1] != null) {
                            ProfileID = selectionArgs[1];
                            // Adds the profile-specific candidate at rank 2; every ? appended to
                            // the SQL is matched by values appended to args in the same order.
                            Temp += " Union Select 2 as imp , * from configs where key = ?"
                                    + " and profileid = ? and ean is null ";
                            args.add(Key);
                            args.add(ProfileID);
                            TempSQL = " Select * from ( " + Temp + " )  order by imp Limit 1 ";
                        }
                    }
                    // Example: with arguments k, p, e the SQL unions three selects and whereArgs
                    // becomes k, k, p, k, p, e; if rows exist at ranks 3 and 1, the rank 1 row is
                    // returned.
                    if (selectionArgs.length > 2) {
                        if (selectionArgs[2] != null) {
                            Temp += " Union Select 1 as imp , * from configs where key = ?"
                                    + " and profileid = ? and ean = ? ";
                            args.add(Key);
                            args.add(String.valueOf(ProfileID));
                            args.add(selectionArgs[2]);
                            TempSQL = " Select * from ( " + Temp + " )  order by imp Limit 1 ";
                        }
                    }
                    withWhere = TempSQL;
                    whereArgs = args.toArray(new String[args.size()]);
                }

                db.beginTransaction();
                try {
                    if (DebugLog.INFO) {
                        DebugLog.info(LOG_TAG, "Configs SQL :" + withWhere);
                    }
                    // The cursor is handed back open, and the caller is responsible for closing
                    // it.
                    c = db.rawQuery(withWhere, whereArgs);
                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }
            } else {
                db.beginTransaction();
                try {
                    // Generic path: the table named by the URI is queried with the caller's own
                    // projection, selection, arguments and sort order.
                    c = db.query(Table, projection, selection, selectionArgs, null, null, sortOrder);
                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }
            }
        } else {
            // Invalid table, also check whether the query was directed at the
            // dummy table then it can recreate the underlying tables
            if ((null == Table) && uri.getLastPathSegment().equalsIgnoreCase("RECREATE")) {
                // SOURCE_ID is read before the tables are dropped, falling back to the device's
                // product source id, and is put again after the rebuild.
                String mSourceId = Preferences.getString(getContext(), "SOURCE_ID",
                        DeviceUtils.getProductSourceId(getContext()));
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Only cchash and configs are dropped here; dbHelper.onCreate is then called on
                // the same database to create tables again.
                db.execSQL("DROP TABLE IF EXISTS cchash");
                db.execSQL("DROP TABLE IF EXISTS configs");
                // Recreate the tables
                dbHelper.onCreate(db);
                Preferences.put(getContext(), "SOURCE_ID", mSourceId);
            }
        }
        return c;
    }

    private static String getTable2(final Uri uri) {

        if (DebugLog.DEBUG) {
            DebugLog.debug(LOG_TAG, "getTable() : uri.toString = " + uri.toString());
        }
        // Segments are scanned from the left and the first known name wins, so a path such as
        // /configs/5 maps to configs.
        String[] uriSplit = uri.getPath().split("/");

        String table = null;

        if (uriSplit != null) {
            for (String uriPart : uriSplit) {
                if (uriPart.equalsIgnoreCase("cchash")) {
                    table = "cchash";
                    break;
                } else if (uriPart.equalsIgnoreCase("configs")) {
                    table = "configs";
                    break;
                }
                else if(uriPart.equalsIgnoreCase("userconfigs")){
                    table = "userconfigs"; 
                    break;
                }
                else if (uriPart.equalsIgnoreCase("query_configs_profile_ean")) {
                    table = "query_configs_profile_ean";
                    break;
                }
            }
        }
        // Null when no segment matches.
        return table;
    }

    @Override
    public String getType(final Uri uri) {
        // The same directory MIME type is reported for every URI, including row and RECREATE URIs.
        return "vnd.android.cursor.dir/vnd.nook.configs";
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        Uri retUri = null;
        String table = getTable2(uri);
        if (DebugLog.DEBUG) {
            DebugLog.debug(LOG_TAG, "Insert ");
        }
        long rowID = 0;
        if (values != null) {
            // Null-column hack passed to SQLiteDatabase.insert, used only when values is empty:
            // value for configs and userconfigs, cchashvalue for any other table.
            String NullCol = "cchashvalue";
            if (table.equalsIgnoreCase("configs")
                    || table.equalsIgnoreCase("userconfigs") ) {
                NullCol = "value";
            }
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // The insert call fails with SQLiteConstraintException if the
                // value already exists in the database; that is ignored.
                rowID = db.insert(table, NullCol, values);
                db.setTransactionSuccessful();
            } catch (SQLiteConstraintException e) {  
           
            } finally {
                db.endTransaction();
            }
            // SQLiteDatabase.insert returns -1 on failure, which skips the notification and leaves
            // the returned Uri null.
            if (rowID >= 0) {
                // For example, new row 7 on CONFIGS_URI gives the configs URI with /7 appended,
                // and observers of that row URI are notified.
                retUri = ContentUris.withAppendedId(uri, rowID);
                getContext().getContentResolver().notifyChange(retUri, null);
            }
        }
        return retUri;
    }

    /**
     * Stores the text true under the key.
     */
    static void putTruePreference(SQLiteDatabase db, String TableName, String key) {
        putPreference(db, TableName, key, Boolean.toString(true));
    }

    static void putDoublePreference(SQLiteDatabase db, String TableName, String key, double value) {
        putPreference(db, TableName, key, Double.toString(value));
    }

    static void putIntPreference(SQLiteDatabase db, String TableName, String key, int value) {
        putPreference(db, TableName, key, Integer.toString(value));
    }

    /**
     * Only a missing key yields the default; a stored value that is not an integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    static int getIntPreference(SQLiteDatabase db, String TableName, String key, int defaultValue) {
        String value = ContentHashStore.getValue(db, TableName, key);
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    static String getStringPreference(SQLiteDatabase db, String TableName, String key, String defaultValue) {
        String value = ContentHashStore.getValue(db, TableName, key);
        return value != null ? value : defaultValue;
    }

    /**
     * Inserts the key if ContentHashStore does not yet hold it, otherwise updates it; the check
     * and the write are two separate calls on the caller's database.
     */
    static void putPreference(SQLiteDatabase db, String TableName, String key, String value) {
        if (DebugLog.DEBUG){
            DebugLog.debug(LOG_TAG, "Preference put : key : " + key + "; value : " + value);
        }
        if (!ContentHashStore.containsKey(db, TableName, key)) {
            ContentHashStore.insertValue(db, TableName, key, value);
        } else {
            ContentHashStore.updateValue(db, TableName, key, value);
        }
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // Replaced by the count from db.delete unless that call throws.
        int rc = -1;
        SQLiteDatabase db = null;
        String table = getTable2(uri);
        db = dbHelper.getWritableDatabase();
        if (DebugLog.INFO) {
            // Builds a readable form of the statement for the log only; it is never executed.
            String vals = "";
            if (selectionArgs != null && selectionArgs.length > 0) {
                vals = TextUtils.join(" , ", selectionArgs);
            } else {
                vals = " ";
            }
            String DebugQuery = "Delete Query :  Delete   From " + table + " Where  : " + selection + "  " + vals;
            DebugLog.info(LOG_TAG, DebugQuery);
        }
        db.beginTransaction();
        try {
            // A null selection deletes every row in the table.
            rc = db.delete(table, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Observers are told only when at least one row was removed, and they are notified on the
        // URI as passed in.
        if (rc > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rc;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        // Stays 0 when values is null, in which case the database is not opened and nothing
        // changes.
        int rc = 0;
        SQLiteDatabase db = null;
        if (DebugLog.DEBUG) {
            DebugLog.debug(LOG_TAG, "update ");
        }
        String table = getTable2(uri);
        if (DebugLog.INFO) {
            String vals = "";
            if (selectionArgs != null && selectionArgs.length > 0) {
                vals = TextUtils.join(" , ", selectionArgs);
            } else {
                vals = " ";
            }
            String DebugQuery = "Update Query :  Update    From " + table + " Where  : " + selection + "  " + vals;
            DebugLog.info(LOG_TAG, DebugQuery);

        }

        if (null != values) {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                rc = db.update(table, values, selection, selectionArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Notification goes to the caller's URI, not to per-row URIs, and only when some row
            // was changed.
            if (rc > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return rc;
    }
}
