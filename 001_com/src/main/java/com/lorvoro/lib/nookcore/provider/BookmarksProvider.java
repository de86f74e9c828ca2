/*
 * Supplies SyncedContentProvider with a one-table SQLite store of bookmarks, plus the store's
 * authority and MIME type. The helper is built once per process and reused by every later call.
 * The single bookmarks table is created when the database file is first opened, and it is
 * registered with the flag true.
 */
package com.lorvoro.lib.nookcore.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.SyncedContentProvider;

/**
 * The readers' bookmarks (BookmarksProviderAPI), kept per book and profile and synced like the
 * annotations beside them.
 */
public class BookmarksProvider extends SyncedContentProvider {

    private static class BookmarksDbHelper extends SQLiteOpenHelper {
        private static BookmarksDbHelper instance;

        /**
         * Synchronized, so two first callers can't build two helpers. Every later call returns the
         * first helper, whatever context it is given.
         */
        static synchronized BookmarksDbHelper getInstance(Context context) {
            if (instance == null) {
                instance = new BookmarksDbHelper(NookApplication.getMainContext(context));
            }
            return instance;
        }

        BookmarksDbHelper(Context context) {
            super(context, "bookmarks.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // profileId is 0 when an insert leaves it out. LONG is not one of SQLite's type names,
            // so lastupdated and profileId take numeric affinity, and pagenumber is stored as
            // text.
            db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, ean TEXT, luid TEXT, lastupdated LONG, "
                    + "bookdna INT, offsetrmsdk TEXT, snippet TEXT, pagenumber TEXT, sync_status INT, profileId LONG DEFAULT 0);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        return BookmarksDbHelper.getInstance(getContext());
    }

    @Override
    protected SyncedContentProvider.SyncedTable[] getSyncedTables() {
        return new SyncedContentProvider.SyncedTable[] {new SyncedContentProvider.SyncedTable("bookmarks", true)};
    }

    @Override
    protected String getAuthority() {
        return "com.lorvoro.app.lib.providers.reader.bookmarks";
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.nook.bookmarks";
    }
}
