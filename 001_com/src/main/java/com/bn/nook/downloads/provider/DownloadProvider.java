/*
 * Keeps downloads and user-trigger rows in one SQLite database and maps each URI to a table
 * through a UriMatcher. The helpers table and where resolve a URI to its table and narrow the
 * selection to a row id. insert, update and delete notify observers of the URI after writing. An
 * update that touches current_bytes, status or control re-reads the affected download rows and
 * broadcasts progress for those not yet completed.
 */
package com.bn.nook.downloads.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.bn.nook.Downloads;
import com.bn.nook.downloads.CommonConstants;

/**
 * The download provider of Downloads.Impl (authority com.bn.nook.downloads): the table of downloads
 * (my_downloads and all_downloads are the same rows, one app uses them) and the eans whose download
 * the user started (user_trigger_info). A change of a download's progress or status tells the app
 * through the progress broadcast.
 */
public class DownloadProvider extends ContentProvider {
    private static final int DOWNLOADS = 1;
    private static final int DOWNLOAD_ID = 2;
    private static final int USER_TRIGGER_INFO = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Both path prefixes map to the same match codes, so they reach the same rows.
        MATCHER.addURI(Downloads.AUTHORITY, "my_downloads", DOWNLOADS);
        MATCHER.addURI(Downloads.AUTHORITY, "my_downloads/#", DOWNLOAD_ID);
        MATCHER.addURI(Downloads.AUTHORITY, "all_downloads", DOWNLOADS);
        MATCHER.addURI(Downloads.AUTHORITY, "all_downloads/#", DOWNLOAD_ID);
        MATCHER.addURI(Downloads.AUTHORITY, "user_trigger_info", USER_TRIGGER_INFO);
    }

    private SQLiteOpenHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // The schema is at version 1 and onUpgrade does nothing, so a schema change needs a
            // new version number and upgrade code.
            super(context, "downloads.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // New rows default to status 190 (pending) and total_bytes -1.
            // DownloadInfo.sendProgress reports 0 percent whenever the total is not above zero,
            // and DownloadInfo reads the method column as the retry-after delay.
            db.execSQL("CREATE TABLE downloads(_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, hint TEXT, _data TEXT,"
                    + " mimetype TEXT, destination INTEGER DEFAULT 10, control INTEGER DEFAULT 0, status INTEGER DEFAULT 190,"
                    + " numfailed INTEGER DEFAULT 0, method INTEGER DEFAULT 0, lastmod BIGINT, total_bytes INTEGER DEFAULT -1,"
                    + " current_bytes INTEGER DEFAULT 0, etag TEXT, title TEXT, extras TEXT, bn_relative_path TEXT,"
                    + " content_md5 TEXT, errorMsg TEXT, is_notified INTEGER DEFAULT 0, category TEXT, media_type TEXT,"
                    + " item_id INTEGER, zipped INTEGER DEFAULT 0)");
            // Because ean is UNIQUE and insert uses CONFLICT_REPLACE, inserting a known ean
            // replaces its row with one that has a new _id.
            db.execSQL("CREATE TABLE user_trigger_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, ean TEXT UNIQUE,"
                    + " allow_using_cell_net INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // The helper opens the database only on the first get*Database call, so onCreate does no
        // disk work.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static String table(int match, Uri uri) {
        if (match == USER_TRIGGER_INFO) {
            return "user_trigger_info";
        }
        if (match == DOWNLOADS || match == DOWNLOAD_ID) {
            return "downloads";
        }
        // An unmatched URI throws here, so query, update, delete and download inserts reject it.
        throw new IllegalArgumentException("unknown URI " + uri);
    }

    /** The selection, narrowed to the row whose id the URI ends with. */
    private static String where(int match, Uri uri, String selection) {
        if (match != DOWNLOAD_ID) {
            return selection;
        }
        // For example, all_downloads/7 with selection "status=190" becomes "_id=7 AND
        // (status=190)"; the parentheses keep an OR in the caller's selection from escaping the
        // id.
        String byId = "_id=" + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        Cursor c = mHelper.getReadableDatabase().query(table(match, uri), projection, where(match, uri, selection),
                selectionArgs, null, null, sortOrder);
        // Cursors registered on the URI are refreshed by the notifyChange calls that insert,
        // update and delete make.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        if (match == USER_TRIGGER_INFO) {
            id = db.insertWithOnConflict("user_trigger_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            // The insert stamps lastmod into the caller's ContentValues when it is absent;
            // isReadyToStart times retries from lastmod.
            if (!values.containsKey("lastmod")) {
                values.put("lastmod", System.currentTimeMillis());
            }
            id = db.insert(table(match, uri), null, values);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // A failed insert returns null, but observers were already notified.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String where = where(match, uri, selection);
        int count = mHelper.getWritableDatabase().update(table(match, uri), values, where, selectionArgs);
        // Progress is sent only for download rows and only when a column that affects progress
        // changed.
        if (count > 0 && match != USER_TRIGGER_INFO
                && (values.containsKey("current_bytes") || values.containsKey("status") || values.containsKey("control"))) {
            // The same selection is run again after the write, so rows whose new values no longer
            // match it are not reported.
            sendProgress(where, selectionArgs);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Tells the app the progress of the downloads that a change touched and that are still going. */
    private void sendProgress(String where, String[] whereArgs) {
        try (Cursor c = mHelper.getReadableDatabase().query("downloads",
                new String[] {"title", "status", "control", "current_bytes", "total_bytes", "_data"},
                where, whereArgs, null, null, null)) {
            while (c.moveToNext()) {
                // Column indexes follow the projection order above: 0 title, 1 status, 2 control,
                // 3 current_bytes, 4 total_bytes, 5 _data.
                int status = c.getInt(1);
                // Completed rows (2xx, 4xx, 5xx) get no progress broadcast; their end is reported
                // by DownloadInfo.sendIntentIfRequested.
                if (!Constants.isStatusCompleted(status)) {
                    DownloadInfo.sendProgress(getContext(), CommonConstants.destructTitleToEan(c.getString(0)), status,
                            c.getInt(2), c.getLong(3), c.getLong(4), c.getString(5));
                }
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int count = mHelper.getWritableDatabase().delete(table(match, uri), where(match, uri, selection), selectionArgs);
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
