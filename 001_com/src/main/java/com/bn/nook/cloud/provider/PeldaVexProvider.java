package com.bn.nook.cloud.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bn.nook.cloud.iface.Log;
import com.bn.provider.utils.SyncedDatabaseUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The library's data (com.lorvoro.app.lib.providers.nookdata): products, documents,
 * entitlements, shelves and their views, in one database whose schema PeldaVexUpgradeHelper
 * builds and upgrades. content://.../TABLE reads and writes a table or view as it is;
 * .../TABLE/client, syncin, syncack, syncoutadds, syncoutupdates and syncoutdeletes keep its
 * sync_status as SyncedDatabaseUtils does; .../raw_query/SQL runs the SQL of its last segment, where
 * the per-user tables go by their names without the user;
 * .../change_count counts the writes since the provider started, for screens that reload on a
 * change. A leading "internal" segment names the same data.
 */
public class PeldaVexProvider extends ContentProvider {

    private static final String TAG = "PeldaVexProvider";

    static final String DATABASE_NAME = "nookdata.db";
    static final int DATABASE_VERSION = 533;

    private static final String[] SYNC_OPERATIONS = {
            null, "client", "syncin", "syncack", "syncoutadds", "syncoutupdates", "syncoutdeletes"
    };

    private DatabaseHelper mHelper;
    private final Set<String> mTables = new HashSet<>();
    private volatile int mChangeCount = 0;

    /**
     * The schema keeps these per device user, as NAME_UID; the queries name them without the uid.
     */
    private static final String[] USER_TABLES = {
            "docs", "library_items", "library_items_docs", "library_search", "shelf_display", "shelf_item", "shelf_stacks"
    };

    /**
     * The queries' names for the item views with the video columns, which the item views already
     * hold.
     */
    private static final String[][] VIDEO_VIEWS = {
            {"library_items_products_with_videos", "library_items_products"},
            {"library_items_docs_with_videos", "library_items_docs"}
    };

    /**
     * The device user whose tables this process reads.
     */
    static int userId() {
        return android.os.Process.myUid() / 100000;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            new PeldaVexUpgradeHelper().updateDatabase(db, false, 0, DATABASE_VERSION, mContext);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            new PeldaVexUpgradeHelper().updateDatabase(db, false, oldVersion, newVersion, mContext);
        }

        /**
         * Names the user's tables and the video views as the queries do, for this connection.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            for (String name : USER_TABLES) {
                db.execSQL("CREATE TEMP VIEW IF NOT EXISTS " + name + " AS SELECT * FROM " + name + "_" + userId());
            }
            for (String[] view : VIDEO_VIEWS) {
                db.execSQL("CREATE TEMP VIEW IF NOT EXISTS " + view[0] + " AS SELECT * FROM " + view[1]);
            }
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** Closes the database, as the data wipe asks before it deletes the file; the next call opens it anew. */
    @Override
    public void shutdown() {
        mHelper.close();
    }

    /**
     * The path without the volume: [table] or [table, operation] or [raw_query, sql].
     */
    private static List<String> segments(Uri uri) {
        List<String> segments = new ArrayList<>(uri.getPathSegments());
        if (!segments.isEmpty() && "internal".equals(segments.get(0))) {
            segments.remove(0);
        }
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments;
    }

    /**
     * The table or view a URI names, the user's own table for a per-user name; only names the
     * database holds are taken.
     */
    private String table(List<String> segments, Uri uri) {
        String name = segments.get(0);
        synchronized (mTables) {
            if (mTables.isEmpty()) {
                Cursor c = mHelper.getReadableDatabase().rawQuery(
                        "SELECT name FROM sqlite_master WHERE type IN ('table','view')", null);
                try {
                    while (c.moveToNext()) {
                        mTables.add(c.getString(0));
                    }
                } finally {
                    c.close();
                }
            }
            if (mTables.contains(name + "_" + userId())) {
                return name + "_" + userId();
            }
            if (!mTables.contains(name)) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        return name;
    }

    /**
     * 0 for a plain table, else the SyncedDatabaseUtils operation the second segment names.
     */
    private static int operation(List<String> segments, Uri uri) {
        if (segments.size() < 2) {
            return 0;
        }
        for (int i = 1; i < SYNC_OPERATIONS.length; i++) {
            if (SYNC_OPERATIONS[i].equals(segments.get(1))) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private void changed(Uri uri) {
        mChangeCount++;
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = segments(uri);
        String first = segments.get(0);
        if ("change_count".equals(first)) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"count"});
            cursor.addRow(new Object[] {mChangeCount});
            return cursor;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if ("raw_query".equals(first) || "raw_query_nocache".equals(first)) {
            if (segments.size() < 2) {
                throw new IllegalArgumentException("No SQL in " + uri);
            }
            Cursor cursor = db.rawQuery(segments.get(segments.size() - 1), selectionArgs);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }
        String table = table(segments, uri);
        int operation = operation(segments, uri);
        // the selection stands in parentheses, as a query builder puts it, so a caller's
        // "x) GROUP BY (y" groups the rows
        Cursor cursor = operation == 0
                ? db.query(table, projection, selection != null ? "(" + selection + ")" : null, selectionArgs, null, null, sortOrder)
                : SyncedDatabaseUtils.querySynced(operation, db, table, projection, selection, selectionArgs, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> segments = segments(uri);
        String table = table(segments, uri);
        int operation = operation(segments, uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues copy = values == null ? new ContentValues() : new ContentValues(values);
        // a new shelf or shelf item is stamped with the time it was added, in seconds, as the
        // shelf triggers stamp their changes
        String added = table.equals("shelf") ? "shelf_date_added" : table.startsWith("shelf_item") ? "shelf_item_date_added" : null;
        if (added != null && !copy.containsKey(added)) {
            copy.put(added, System.currentTimeMillis() / 1000);
        }
        long id = operation == 0 ? db.insert(table, null, copy)
                : SyncedDatabaseUtils.insertSynced(operation, db, table, copy);
        if (id < 0) {
            Log.d(TAG, "insert into " + table + " failed");
            return null;
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Counts the rows that went in, so a caller sees which of a batch failed (and updates those). */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int inserted = 0;
        for (ContentValues v : values) {
            if (insert(uri, v) != null) {
                inserted++;
            }
        }
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> segments = segments(uri);
        String table = table(segments, uri);
        int operation = operation(segments, uri);
        ContentValues copy = values == null ? new ContentValues() : new ContentValues(values);
        int count = SyncedDatabaseUtils.updatedSynced(operation, mHelper.getWritableDatabase(), table, copy,
                selection, selectionArgs);
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = segments(uri);
        String table = table(segments, uri);
        int operation = operation(segments, uri);
        int count = SyncedDatabaseUtils.deleteSynced(operation, mHelper.getWritableDatabase(), table, selection,
                selectionArgs);
        if (count > 0) {
            changed(uri);
        }
        return count;
    }
}
