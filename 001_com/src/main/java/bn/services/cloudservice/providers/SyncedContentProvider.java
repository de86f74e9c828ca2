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
    private static final int DUPLICATE_ROWS_WITH_SAME_ID = 0x64;
    protected SQLiteOpenHelper dbHelper;
    private final HashMap tablesByName = new HashMap();
    protected final UriMatcher tableMatcher = new UriMatcher(-1);
    protected final UriMatcher uriMatcher = new UriMatcher(-1);
    /**
     * Filled while the base class is being constructed, before subclass field initializers run, so
     * getTableSpecs must not rely on subclass instance fields.
     */
    public final SyncTableConfig[] tableConfigs = getTableSpecs();

    /**
     * Registers the six sync paths with codes 1 to 6, under the table name when one is given. For
     * example, "books/syncin" gets 2. For a null or empty name the paths sit at the authority
     * root.
     */
    private static void addSyncPaths(UriMatcher uriMatcher, String str, String str2) {
        if (TextUtils.isEmpty(str2)) {
            str2 = "";
        } else {
            str2 = str2 + "/";
        }
        uriMatcher.addURI(str, str2 + "client", 1);
        uriMatcher.addURI(str, str2 + "syncin", 2);
        uriMatcher.addURI(str, str2 + "syncack", 3);
        uriMatcher.addURI(str, str2 + "syncoutadds", 4);
        uriMatcher.addURI(str, str2 + "syncoutupdates", 5);
        uriMatcher.addURI(str, str2 + "syncoutdeletes", 6);
    }

    private boolean isSynced(String str) {
        // Table names come from getTableName, which only returns names that onCreate put into this
        // map.
        return ((SyncTableConfig)this.tablesByName.get(str)).synced;
    }

    // True for a synced table when the values hold at least one key outside the table's listed columns.
    private boolean hasUnsyncedValues(String str, ContentValues contentValues) {
        SyncTableConfig syncTableConfig = (SyncTableConfig)this.tablesByName.get(str);
        boolean z = syncTableConfig.synced;
        boolean z2 = false;
        if (z) {
            int i2;
            String[] strArr = syncTableConfig.columns;
            if (strArr != null) {
                i2 = 0;
                for (String containsKey : strArr) {
                    if (contentValues.containsKey(containsKey)) {
                        i2++;
                    }
                }
            } else {
                i2 = 0;
            }
            if (contentValues.size() > i2) {
                z2 = true;
            }
        }
        return z2;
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

    public Uri insertRow(Uri uri, ContentValues contentValues, boolean z) {
        ContentValues contentValues2;
        // A null values argument is inserted as an empty ContentValues.
        if (contentValues == null) {
            contentValues2 = new ContentValues();
        } else {
            contentValues2 = contentValues;
        }
        String tableName = getTableName(uri);
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        long insert = isSynced(tableName) ? SyncedDatabaseUtils.insertSynced(matchSameIdCode(uri), writableDatabase, tableName, contentValues2)
                : writableDatabase.insert(tableName, null, contentValues2);
        Uri uri2 = null;
        // A negative id means the insert failed, so the caller gets null and no notification is
        // sent.
        if (insert >= 0) {
            uri2 = ContentUris.withAppendedId(uri, insert);
            if (z) {
                notifyChanged(uri2);
            }
        }
        return uri2;
    }

    protected String getTableName(Uri uri) {
        int match = this.tableMatcher.match(uri);
        if (match != -1) {
            return this.tableConfigs[match].name;
        }
        if (DebugLog.enabled)
            DebugLog.log("SyncedContentProvider", "Could not find table corresponding to uri: " + uri);
        throw new RuntimeException("Could not find table corresponding to uri: " + uri);
    }

    protected abstract SyncTableConfig[] getTableSpecs();

    @Override
    public int bulkInsert(Uri uri, ContentValues[] contentValuesArr) {
        int i;
        String tableName = getTableName(uri);
        boolean isSynced = isSynced(tableName);
        if (isSynced) {
            i = matchSameIdCode(uri);
        } else {
            i = -1;
        }
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        // All rows go in one transaction. The first failing row returns 0 before
        // setTransactionSuccessful, so endTransaction rolls back every row and no notification is
        // sent.
        writableDatabase.beginTransaction();
        try {
            for (ContentValues contentValues : contentValuesArr) {
                long insert;
                if (isSynced) {
                    insert = SyncedDatabaseUtils.insertSynced(i, writableDatabase, tableName, contentValues);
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
        // An empty array commits nothing but still notifies and returns 0.
        notifyClients(uri);
        return contentValuesArr.length;
    }

    protected final int matchSameIdCode(Uri uri) {
        return this.uriMatcher.match(uri);
    }

    protected abstract SQLiteOpenHelper createDatabaseHelper();

    protected abstract String getAuthority();

    protected Uri[] getExtraNotifyUris(Uri uri) {
        return null;
    }

    /**
     * Notifies the URI itself first, then each URI from getExtraNotifyUris. The default returns
     * none.
     */
    protected final void notifyClients(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        if (DebugLog.enabled)
            DebugLog.log("SyncedContentProvider", " notifyClients uri " + uri);
        Uri[] extraNotifyUris = getExtraNotifyUris(uri);
        if (extraNotifyUris != null) {
            for (Uri uri2 : extraNotifyUris) {
                if (DebugLog.enabled)
                    DebugLog.log("SyncedContentProvider", " notifyClients clientUri " + uri2);
                getContext().getContentResolver().notifyChange(uri2, null);
            }
        }
    }

    @Override
    public int delete(Uri uri, String str, String[] strArr) {
        String tableName = getTableName(uri);
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        int delete;
        boolean z;
        if (isSynced(tableName)) {
            int matchSameIdCode = matchSameIdCode(uri);
            // Deletes through the duplicate-rows path bypass SyncedDatabaseUtils and send no
            // notification.
            if (matchSameIdCode != DUPLICATE_ROWS_WITH_SAME_ID) {
                delete = SyncedDatabaseUtils.deleteSynced(matchSameIdCode, writableDatabase, tableName, str, strArr);
                z = true;
            } else {
                delete = writableDatabase.delete(tableName, str, strArr);
                z = false;
            }
        } else {
            delete = writableDatabase.delete(tableName, str, strArr);
            z = true;
        }
        if (z && delete > 0) {
            notifyClients(uri);
        }
        return delete;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return insertRow(uri, contentValues, true);
    }

    @Override
    public boolean onCreate() {
        String authority = getAuthority();
        SyncTableConfig[] syncTableConfigArr = this.tableConfigs;
        int length = syncTableConfigArr.length;
        // A single-table provider must be synced. Its sync paths sit at the authority root, and
        // any one-segment path maps to table 0.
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
                this.tableMatcher.addURI(authority, syncTableConfig.name + "/*", i);
                this.tableMatcher.addURI(authority, syncTableConfig.name, i);
                addSyncPaths(this.uriMatcher, authority, syncTableConfig.name);
            } else {
                this.tableMatcher.addURI(authority, syncTableConfig.name, i);
            }
            this.tablesByName.put(syncTableConfig.name, syncTableConfig);
        }
        this.uriMatcher.addURI(authority, "duplicaterowswithsameid", DUPLICATE_ROWS_WITH_SAME_ID);
        this.dbHelper = createDatabaseHelper();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] strArr, String str, String[] strArr2, String str2) {
        String tableName = getTableName(uri);
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        Cursor cursor;
        int matchSameIdCode;
        if (isSynced(tableName)) {
            matchSameIdCode = matchSameIdCode(uri);
            // The duplicate-rows path cannot be queried here and always throws.
            if (matchSameIdCode != DUPLICATE_ROWS_WITH_SAME_ID) {
                cursor = SyncedDatabaseUtils.querySynced(matchSameIdCode, writableDatabase, tableName, strArr, str, strArr2, str2);
            } else {
                throw new RuntimeException(
                        "Subclass did not implement method getRawQueryForRowsWithSameId");
            }
        } else {
            cursor = writableDatabase.query(tableName, strArr, str, strArr2, null, null, str2);
            matchSameIdCode = -1;
        }
        // Only codes up to 1 get a notification URI: the client path (1) and URIs without a sync
        // code (-1). For the client path the cursor watches the URI without its client segment.
        if (cursor != null && matchSameIdCode <= 1) {
            Uri uri2;
            if (1 == matchSameIdCode) {
                uri2 = trimLastPathSegment(uri);
            } else {
                uri2 = uri;
            }
            cursor.setNotificationUri(getContext().getContentResolver(), uri2);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String str, String[] strArr) {
        int update;
        ContentValues contentValues2;
        // A null values argument becomes an empty ContentValues.
        if (contentValues == null) {
            contentValues2 = new ContentValues();
        } else {
            contentValues2 = contentValues;
        }
        String tableName = getTableName(uri);
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        // Values with keys outside a synced table's listed columns go through SyncedDatabaseUtils. All
        // other updates are plain SQLite updates.
        if (hasUnsyncedValues(tableName, contentValues2)) {
            update = SyncedDatabaseUtils.updatedSynced(matchSameIdCode(uri), writableDatabase, tableName, contentValues2, str, strArr);
        } else {
            update = writableDatabase.update(tableName, contentValues2, str, strArr);
        }
        if (update > 0) {
            notifyChanged(uri);
        }
        return update;
    }
}
