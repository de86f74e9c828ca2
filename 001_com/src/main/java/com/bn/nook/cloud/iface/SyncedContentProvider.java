package com.bn.nook.cloud.iface;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bn.provider.utils.SyncedDatabaseUtils;

/**
 * A content provider over one SQLite database. A synced table T keeps sync_status and luid through
 * SyncedDatabaseUtils: T/client takes the app's own changes, T/syncin the changes from the cloud,
 * T/syncack the cloud's acknowledgements, and T/syncoutadds, T/syncoutupdates and T/syncoutdeletes
 * hand out the changes to send. T itself and the tables that are not synced take plain SQLite
 * calls. A provider whose first table is synced also answers at its authority's root: the root and
 * the sync paths under it name that table.
 */
public abstract class SyncedContentProvider extends ContentProvider {

    /** A table of the database and whether it is synced with the cloud. */
    public static class SyncedTable {
        final String name;
        final boolean synced;

        public SyncedTable(String name, boolean synced) {
            this.name = name;
            this.synced = synced;
        }
    }

    /** The sync paths under a synced table, numbered as SyncedDatabaseUtils' operations. */
    private static final String[] SYNC_PATHS = {
            "client", "syncin", "syncack", "syncoutadds", "syncoutupdates", "syncoutdeletes"
    };

    private final UriMatcher mTableMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final UriMatcher mOperationMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SyncedTable[] mTables;
    private SQLiteOpenHelper mDbHelper;

    protected abstract SQLiteOpenHelper getDatabaseHelper();

    protected abstract SyncedTable[] getSyncedTables();

    protected abstract String getAuthority();

    @Override
    public boolean onCreate() {
        String authority = getAuthority();
        mTables = getSyncedTables();
        if (mTables[0].synced) {
            mTableMatcher.addURI(authority, null, 0);
            for (int operation = 1; operation <= SYNC_PATHS.length; operation++) {
                mTableMatcher.addURI(authority, SYNC_PATHS[operation - 1], 0);
                mOperationMatcher.addURI(authority, SYNC_PATHS[operation - 1], operation);
            }
        }
        for (int i = 0; i < mTables.length; i++) {
            mTableMatcher.addURI(authority, mTables[i].name, i);
            if (mTables[i].synced) {
                for (int operation = 1; operation <= SYNC_PATHS.length; operation++) {
                    mTableMatcher.addURI(authority, mTables[i].name + "/" + SYNC_PATHS[operation - 1], i);
                    mOperationMatcher.addURI(authority, mTables[i].name + "/" + SYNC_PATHS[operation - 1], operation);
                }
            }
        }
        mDbHelper = getDatabaseHelper();
        return true;
    }

    /** Closes the database, as the data wipe asks before it deletes the file; the next call opens it anew. */
    @Override
    public void shutdown() {
        mDbHelper.close();
    }

    private SyncedTable getTable(Uri uri) {
        int match = mTableMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return mTables[match];
    }

    /** The sync operation of the uri, or -1 for a plain call. */
    private int getOperation(Uri uri) {
        return mOperationMatcher.match(uri);
    }

    /** The table's own uri, which cursors watch and every change notifies. */
    private Uri getTableUri(SyncedTable table) {
        return new Uri.Builder().scheme("content").authority(getAuthority()).appendPath(table.name).build();
    }

    protected void notifyClients(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        Uri tableUri = getTableUri(getTable(uri));
        if (!tableUri.equals(uri)) {
            getContext().getContentResolver().notifyChange(tableUri, null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SyncedTable table = getTable(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = table.synced
                ? SyncedDatabaseUtils.querySynced(getOperation(uri), db, table.name, projection, selection, selectionArgs, sortOrder)
                : db.query(table.name, projection, selection, selectionArgs, null, null, sortOrder);
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), getTableUri(table));
        }
        return cursor;
    }

    private long insertRow(SyncedTable table, int operation, SQLiteDatabase db, ContentValues values) {
        return table.synced
                ? SyncedDatabaseUtils.insertSynced(operation, db, table.name, values)
                : db.insert(table.name, null, values);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SyncedTable table = getTable(uri);
        long id = insertRow(table, getOperation(uri), mDbHelper.getWritableDatabase(),
                values == null ? new ContentValues() : new ContentValues(values));
        if (id < 0) {
            return null;
        }
        notifyClients(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Inserts all rows or none. */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        SyncedTable table = getTable(uri);
        int operation = getOperation(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues values : valuesArray) {
                if (insertRow(table, operation, db, new ContentValues(values)) < 0) {
                    return 0;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyClients(uri);
        return valuesArray.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SyncedTable table = getTable(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues copy = values == null ? new ContentValues() : new ContentValues(values);
        int count = table.synced
                ? SyncedDatabaseUtils.updatedSynced(getOperation(uri), db, table.name, copy, selection, selectionArgs)
                : db.update(table.name, copy, selection, selectionArgs);
        if (count > 0) {
            notifyClients(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SyncedTable table = getTable(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = table.synced
                ? SyncedDatabaseUtils.deleteSynced(getOperation(uri), db, table.name, selection, selectionArgs)
                : db.delete(table.name, selection, selectionArgs);
        if (count > 0) {
            notifyClients(uri);
        }
        return count;
    }
}
