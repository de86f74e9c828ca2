package com.lorvoro.lib.nookcore.provider;

import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bn.nook.cloud.iface.SyncedContentProvider;

/**
 * The reading positions of the books on this device (LastReadingPointProviderAPI's local URIs):
 * the position of each book and profile that the readers save, and the books not opened yet. They
 * share the database of the synced positions.
 */
public class LocalReadingPointProvider extends SyncedContentProvider {

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        return LastReadingPointProvider.LastReadingDbHelper.getInstance(getContext());
    }

    @Override
    protected SyncedContentProvider.SyncedTable[] getSyncedTables() {
        return new SyncedContentProvider.SyncedTable[] {
                new SyncedContentProvider.SyncedTable("client", false),
                new SyncedContentProvider.SyncedTable("new_book_ean", false)
        };
    }

    @Override
    protected String getAuthority() {
        return "com.lorvoro.app.lib.providers.reader.local";
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.nook.locallastreadingpoint";
    }
}
