/*
 * Supplies SyncedContentProvider with the SQLite store of reading positions. Its helper is
 * package-visible because LocalReadingPointProvider opens the same database through it. One file
 * holds three tables. lastreadingpoint and new_book_ean are registered here, while client, which
 * has the same columns as lastreadingpoint, is registered by the local provider.
 */
package com.lorvoro.lib.nookcore.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.SyncedContentProvider;

/**
 * The reading positions of the books (LastReadingPointProviderAPI.CONTENT_URI_CLIENT): the one of
 * each book and profile synced with the cloud, which the readers compare with their own.
 */
public class LastReadingPointProvider extends SyncedContentProvider {

    static class LastReadingDbHelper extends SQLiteOpenHelper {
        private static LastReadingDbHelper instance;

        /**
         * One helper serves the whole process and is shared by this provider and the local one.
         * The method is synchronized so that their first calls can't create two helpers.
         */
        static synchronized LastReadingDbHelper getInstance(Context context) {
            if (instance == null) {
                instance = new LastReadingDbHelper(NookApplication.getMainContext(context));
            }
            return instance;
        }

        LastReadingDbHelper(Context context) {
            super(context, "lastreading.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column list sits in one string so lastreadingpoint and client stay identical. A
            // column added here lands in both tables.
            String columns = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, ean TEXT, luid TEXT, lastupdated LONG, bookdna INT, "
                    + "offsetrmsdk TEXT, pagenumber TEXT, markAsRead BOOLEAN DEFAULT 0, sync_status INT, profileId LONG DEFAULT 0);";
            db.execSQL("CREATE TABLE lastreadingpoint " + columns);
            // The positions read on this device, and the books opened for the first time.
            db.execSQL("CREATE TABLE client " + columns);
            db.execSQL("CREATE TABLE new_book_ean (_id INTEGER PRIMARY KEY AUTOINCREMENT, ean TEXT, profileId LONG DEFAULT 0);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        return LastReadingDbHelper.getInstance(getContext());
    }

    @Override
    protected SyncedContentProvider.SyncedTable[] getSyncedTables() {
        // Only lastreadingpoint, which has luid and sync_status columns, is flagged true.
        // new_book_ean has neither column and is flagged false, and both providers list it.
        return new SyncedContentProvider.SyncedTable[] {new SyncedContentProvider.SyncedTable("lastreadingpoint", true),
                new SyncedContentProvider.SyncedTable("new_book_ean", false)};
    }

    @Override
    protected String getAuthority() {
        return "com.lorvoro.app.lib.providers.reader.lastreading";
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.nook.lastreadingpoint";
    }
}
