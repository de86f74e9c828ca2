/*
 * Stores name and value rows in one SQLite table and serves them through a single content URI;
 * every operation first checks the URI, runs on the helper's database, which is opened on first
 * use, and each write then notifies observers unless told not to.
 */
package com.bn.devicemanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The device manager's registry: the device and account properties, as name and value rows, at
 * content://com.lorvoro.app.lib.providers.devicemanager/registry. The notify query parameter says
 * whether observers of the registry hear of a change.
 */
public class DeviceManagerProvider extends ContentProvider {
    private static final String AUTHORITY = "com.lorvoro.app.lib.providers.devicemanager";
    private static final String TABLE = "registry";
    private static final int REGISTRY = 1;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the bare registry path matches; any other path, even one with a row id appended,
        // makes checkUri throw IllegalArgumentException.
        sMatcher.addURI(AUTHORITY, TABLE, REGISTRY);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "devicemanager.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE name lets insert replace an existing property instead of adding a
                // second row with the same name.
                db.execSQL("CREATE TABLE registry (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE NOT NULL, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Closes the database, as the data wipe asks before it deletes the file; the next call opens it anew. */
    @Override
    public void shutdown() {
        mHelper.close();
    }

    private static void checkUri(Uri uri) {
        if (sMatcher.match(uri) != REGISTRY) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private void notifyChange(Uri uri) {
        // Only the exact value false suppresses the notice: no notify parameter, or notify=0,
        // still notifies.
        if (!"false".equals(uri.getQueryParameter("notify"))) {
            Context context = getContext();
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the query URI, so a later notifyChange on it tells holders of
        // the cursor that their rows changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        return "vnd.android.cursor.dir/vnd.bn.registry";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        // With CONFLICT_REPLACE an insert of an existing name deletes the old row and adds a new
        // one, so that name gets a fresh _id; a failed insert gives -1 and the method then returns
        // null.
        long id = mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(uri);
        return id < 0 ? null : uri.buildUpon().appendPath(Long.toString(id)).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        int count = mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        // Notifies even when no row matched and the count is 0.
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        int count = mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }
}
