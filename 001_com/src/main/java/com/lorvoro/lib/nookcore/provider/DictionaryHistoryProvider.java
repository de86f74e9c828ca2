/*
 * Supplies SyncedContentProvider with a one-table SQLite store of dictionary lookups, plus its
 * authority and MIME type. A synchronized getter caches the helper per process. The lookuphistory
 * table is created when the database file is first opened, and it is registered with the flag
 * true.
 */
package com.lorvoro.lib.nookcore.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.SyncedContentProvider;

/**
 * The words looked up in the dictionary while reading (DictionaryHistoryProviderAPI), kept per book
 * and profile: the reader's lookup history.
 */
public class DictionaryHistoryProvider extends SyncedContentProvider {

    private static class LookupHistoryDbHelper extends SQLiteOpenHelper {
        private static LookupHistoryDbHelper instance;

        /**
         * Lazy creation under a lock gives one helper for the whole process. It is built from the
         * context that NookApplication.getMainContext returns for the first caller.
         */
        static synchronized LookupHistoryDbHelper getInstance(Context context) {
            if (instance == null) {
                instance = new LookupHistoryDbHelper(NookApplication.getMainContext(context));
            }
            return instance;
        }

        LookupHistoryDbHelper(Context context) {
            super(context, "lookuphistory.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Unlike a bookmark row, this row keeps a start and an end location and stores
            // pagenumber as an integer. profileId is 0 when an insert omits it.
            db.execSQL("CREATE TABLE lookuphistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, ean TEXT, luid TEXT, book_title TEXT, "
                    + "bookdna INT, lastupdated LONG, rmsdk_start_loc TEXT, rmsdk_end_loc TEXT, pagenumber INT, lookupword TEXT, "
                    + "lookup_context TEXT, dict_ean TEXT, sync_status INT, profileId LONG DEFAULT 0);");
        }

        /**
         * This is empty because the schema is at version 1. SQLiteOpenHelper calls this only when
         * the constructor's version exceeds the stored one, so a schema change needs both a higher
         * version and steps here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        return LookupHistoryDbHelper.getInstance(getContext());
    }

    @Override
    protected SyncedContentProvider.SyncedTable[] getSyncedTables() {
        return new SyncedContentProvider.SyncedTable[] {new SyncedContentProvider.SyncedTable("lookuphistory", true)};
    }

    @Override
    protected String getAuthority() {
        return "com.lorvoro.app.lib.providers.dictionary.lookuphistory";
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.nook.lookuphistory";
    }
}
