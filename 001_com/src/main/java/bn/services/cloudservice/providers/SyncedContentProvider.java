/*
 * onCreate turns the configs from getTableSpecs into two URI matchers. tableMatcher yields an
 * index into tableConfigs and so a table name. uriMatcher yields the sync code handed to
 * SyncedDatabaseUtils: 1 to 6 for a suffix path, 0x64 for the duplicate-rows path, and -1
 * otherwise. Every operation first resolves the table, throwing for an unmatched URI, then picks
 * the synced or plain SQLite call and, when rows changed, notifies the URI and any subclass extra
 * URIs. onCreate must run before the other operations, since it fills tablesByName and creates
 * dbHelper.
 */
package bn.services.cloudservice.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import bn.ereader.util.DebugLog;
import com.bn.provider.utils.SyncedDatabaseUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Content provider over one SQLite database whose tables come from getTableSpecs. Synced tables
 * send inserts, deletes and queries through SyncedDatabaseUtils with the URI's sync match code.
 * Unsynced tables use plain SQLite calls.
 */
public abstract class SyncedContentProvider extends ContentProvider {
    /**
     * 0x64 is 100, which lies outside the sync codes 1 to 6 that addSyncPaths assigns.
     */
    private static final int DUPLICATE_ROWS_WITH_SAME_ID = 0x64;
    protected SQLiteOpenHelper dbHelper;
    /**
     * Maps each table name to its config and is filled by onCreate. Lookups use names that
     * getTableName took from tableConfigs, so each one has an entry.
     */
    private final HashMap tablesByName = new HashMap();
    protected final UriMatcher tableMatcher = new UriMatcher(-1);
    protected final UriMatcher uriMatcher = new UriMatcher(-1);
    /**
     * Initialised while this superclass is being constructed, so a subclass's getTableSpecs runs
     * before the subclass's own field initialisers and constructor body and cannot rely on them.
     */
    public final SyncTableConfig[] tableConfigs = getTableSpecs();

    /**
     * For authority A and base path books this registers A/books/client as 1 up to
     * A/books/syncoutdeletes as 6; a null or empty base registers A/client and so on at the root.
     */
    private static void addSyncPaths(UriMatcher uriMatcher, String authority, String basePath) {
        if (TextUtils.isEmpty(basePath)) {
            basePath = "";
        } else {
            basePath = basePath + "/";
        }
        uriMatcher.addURI(authority, basePath + "client", 1);
        uriMatcher.addURI(authority, basePath + "syncin", 2);
        uriMatcher.addURI(authority, basePath + "syncack", 3);
        uriMatcher.addURI(authority, basePath + "syncoutadds", 4);
        uriMatcher.addURI(authority, basePath + "syncoutupdates", 5);
        uriMatcher.addURI(authority, basePath + "syncoutdeletes", 6);
    }

    private boolean isSynced(String tableName) {
        return ((SyncTableConfig)this.tablesByName.get(tableName)).synced;
    }

    // True for a synced table when the values hold at least one key outside the table's listed columns.
    private boolean hasUnsyncedValues(String tableName, ContentValues contentValues) {
        SyncTableConfig syncTableConfig = (SyncTableConfig)this.tablesByName.get(tableName);
        boolean synced = syncTableConfig.synced;
        boolean hasUnsynced = false;
        if (synced) {
            int listedCount;
            String[] columns = syncTableConfig.columns;
            if (columns != null) {
                listedCount = 0;
                for (String column : columns) {
                    if (contentValues.containsKey(column)) {
                        listedCount++;
                    }
                }
            } else {
                listedCount = 0;
            }
            // Example: columns {title, author} and values {title, rating} give listedCount 1
            // against size 2, so the result is true. Null columns make any non-empty values count
            // as unsynced, and an unsynced table always yields false.
            if (contentValues.size() > listedCount) {
                hasUnsynced = true;
            }
        }
        return hasUnsynced;
    }

    private static Uri trimLastPathSegment(Uri uri) {
        Uri.Builder buildUpon = uri.buildUpon();
        buildUpon.path("");
        List<String> pathSegments = uri.getPathSegments();
        int size = pathSegments.size() - 1;
        for (int i = 0; i < size; i++) {
            buildUpon.appendPath(pathSegments.get(i));
        }
        return buildUpon.build();
    }

    private void notifyChanged(Uri uri) {
        notifyClients(uri);
    }

    /**
     * Shared by insert with notify true. A null value set becomes an empty one, and a negative row
     * id from either insert path returns null with no notification; otherwise only the row URI
     * with the new id appended is notified.
     */
    public Uri insertRow(Uri uri, ContentValues contentValues, boolean notify) {
        ContentValues values;
        if (contentValues == null) {
            values = new ContentValues();
        } else {
            values = contentValues;
        }
        String tableName = getTableName(uri);
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        // Synced inserts pass the uriMatcher code, which is -1 for a URI without a sync suffix.
        long insert = isSynced(tableName) ? SyncedDatabaseUtils.insertSynced(matchSameIdCode(uri), writableDatabase, tableName, values)
                : writableDatabase.insert(tableName, null, values);
        Uri rowUri = null;
        if (insert >= 0) {
            rowUri = ContentUris.withAppendedId(uri, insert);
            if (notify) {
                notifyChanged(rowUri);
            }
        }
        return rowUri;
    }

    protected String getTableName(Uri uri) {
        // onCreate registers each table path with its array index as the code, so the match
        // indexes tableConfigs directly.
        int match = this.tableMatcher.match(uri);
        if (match != -1) {
            return this.tableConfigs[match].name;
        }
        if (DebugLog.enabled)
            DebugLog.log("SyncedContentProvider", "Could not find table corresponding to uri: " + uri);
        throw new RuntimeException("Could not find table corresponding to uri: " + uri);
    }

    protected abstract SyncTableConfig[] getTableSpecs();

    /**
     * All rows go in one transaction. The first insert returning -1 returns 0 before
     * setTransactionSuccessful, so endTransaction rolls back every earlier row and no notification
     * is sent. An empty array commits nothing yet still notifies and returns 0.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] contentValuesArr) {
        int matchCode;
        String tableName = getTableName(uri);
        boolean isSynced = isSynced(tableName);
        if (isSynced) {
            matchCode = matchSameIdCode(uri);
        } else {
            matchCode = -1;
        }
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            for (ContentValues contentValues : contentValuesArr) {
                long insert;
                if (isSynced) {
                    insert = SyncedDatabaseUtils.insertSynced(matchCode, writableDatabase, tableName, contentValues);
                } else {
                    insert = writableDatabase.insert(tableName, null, contentValues);
                }
                if (insert == -1) {
                    return 0;
                }
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
        notifyClients(uri);
        return contentValuesArr.length;
    }

    /**
     * Returns -1 when the URI matches no sync path.
     */
    protected final int matchSameIdCode(Uri uri) {
        return this.uriMatcher.match(uri);
    }

    protected abstract SQLiteOpenHelper createDatabaseHelper();

    protected abstract String getAuthority();

    /**
     * Subclass hook for additional URIs to notify after a change; null means none.
     */
    protected Uri[] getExtraNotifyUris(Uri uri) {
        return null;
    }

    protected final void notifyClients(Uri uri) {
        // A null observer excludes no observer from the change notification.
        getContext().getContentResolver().notifyChange(uri, null);
        if (DebugLog.enabled)
            DebugLog.log("SyncedContentProvider", " notifyClients uri " + uri);
        Uri[] extraNotifyUris = getExtraNotifyUris(uri);
        if (extraNotifyUris != null) {
            for (Uri extraUri : extraNotifyUris) {
                if (DebugLog.enabled)
                    DebugLog.log("SyncedContentProvider", " notifyClients clientUri " + extraUri);
                getContext().getContentResolver().notifyChange(extraUri, null);
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        int delete;
        boolean notify;
        if (isSynced(tableName)) {
            int matchSameIdCode = matchSameIdCode(uri);
            // Deletes through the duplicate-rows path bypass SyncedDatabaseUtils and send no
            // notification.
            if (matchSameIdCode != DUPLICATE_ROWS_WITH_SAME_ID) {
                delete = SyncedDatabaseUtils.deleteSynced(matchSameIdCode, writableDatabase, tableName, selection, selectionArgs);
                notify = true;
            } else {
                delete = writableDatabase.delete(tableName, selection, selectionArgs);
                notify = false;
            }
        } else {
            delete = writableDatabase.delete(tableName, selection, selectionArgs);
            notify = true;
        }
        // Clients are notified only when at least one row was removed.
        if (notify && delete > 0) {
            notifyClients(uri);
        }
        return delete;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return insertRow(uri, contentValues, true);
    }

    /**
     * With a single table, its sync paths also sit at the authority root and any one-segment path
     * maps to index 0; such a table must be synced. Example with one table named books: A/client
     * gets sync code 1 and table index 0, and A/books also resolves to index 0.
     */
    @Override
    public boolean onCreate() {
        String authority = getAuthority();
        SyncTableConfig[] syncTableConfigArr = this.tableConfigs;
        int length = syncTableConfigArr.length;
        if (length == 1) {
            if (syncTableConfigArr[0].synced) {
                addSyncPaths(this.uriMatcher, authority, null);
                this.tableMatcher.addURI(authority, "*", 0);
            } else {
                throw new RuntimeException("The table in this single table SyncedContentProvider must be synced");
            }
        }
        for (int i = 0; i < length; i++) {
            SyncTableConfig syncTableConfig = syncTableConfigArr[i];
            if (syncTableConfig.synced) {
                // A synced table also matches name/anything, which lets its sync suffix paths
                // resolve to it. An unsynced table matches only its bare name, so name/5 throws in
                // getTableName.
                this.tableMatcher.addURI(authority, syncTableConfig.name + "/*", i);
                this.tableMatcher.addURI(authority, syncTableConfig.name, i);
                addSyncPaths(this.uriMatcher, authority, syncTableConfig.name);
            } else {
                this.tableMatcher.addURI(authority, syncTableConfig.name, i);
            }
            this.tablesByName.put(syncTableConfig.name, syncTableConfig);
        }
        // Added at the root after all table paths.
        this.uriMatcher.addURI(authority, "duplicaterowswithsameid", DUPLICATE_ROWS_WITH_SAME_ID);
        this.dbHelper = createDatabaseHelper();
        return true;
    }

    /**
     * Reads also use the writable database.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String tableName = getTableName(uri);
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        Cursor cursor;
        int matchSameIdCode;
        if (isSynced(tableName)) {
            matchSameIdCode = matchSameIdCode(uri);
            if (matchSameIdCode != DUPLICATE_ROWS_WITH_SAME_ID) {
                cursor = SyncedDatabaseUtils.querySynced(matchSameIdCode, writableDatabase, tableName, projection, selection, selectionArgs, sortOrder);
            } else {
                throw new RuntimeException(
                        "Subclass did not implement method getRawQueryForRowsWithSameId");
            }
        } else {
            cursor = writableDatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
            matchSameIdCode = -1;
        }
        // A notification URI is set only for codes up to 1: plain tables and URIs without a sync
        // suffix give -1, and the client path gives 1. Cursors from sync paths 2 to 6 are not
        // registered. For client, trimming gives the table URI, so changes notified at it or below
        // it, such as A/books/client/5 from an insert, reach the cursor.
        if (cursor != null && matchSameIdCode <= 1) {
            Uri notificationUri;
            if (1 == matchSameIdCode) {
                notificationUri = trimLastPathSegment(uri);
            } else {
                notificationUri = uri;
            }
            cursor.setNotificationUri(getContext().getContentResolver(), notificationUri);
        }
        return cursor;
    }

    /**
     * A null value set becomes an empty one. The notification goes to the request URI, not a row
     * URI, and only when some row changed.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int update;
        ContentValues values;
        if (contentValues == null) {
            values = new ContentValues();
        } else {
            values = contentValues;
        }
        String tableName = getTableName(uri);
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        // Values with keys outside a synced table's listed columns go through SyncedDatabaseUtils. All
        // other updates are plain SQLite updates.
        if (hasUnsyncedValues(tableName, values)) {
            update = SyncedDatabaseUtils.updatedSynced(matchSameIdCode(uri), writableDatabase, tableName, values, selection, selectionArgs);
        } else {
            update = writableDatabase.update(tableName, values, selection, selectionArgs);
        }
        if (update > 0) {
            notifyChanged(uri);
        }
        return update;
    }
}
