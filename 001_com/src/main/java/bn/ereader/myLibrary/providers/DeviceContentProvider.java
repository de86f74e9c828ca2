/*
 * Serves a single devicecontent table through a SyncedContentProvider. Every URI maps to that
 * table, and most calls go straight to the base class. A delete first queries the matching rows
 * and hands each EAN to DictionaryStore.deleteByEan, then lets the base class remove the rows. A
 * query that matches code 1001, the droptable path, clears the table and reruns the helper's
 * onCreate instead of returning rows.
 */
package bn.ereader.myLibrary.providers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import bn.ereader.myLibrary.data.DictionaryStore;
import bn.ereader.util.DebugLog;
import bn.services.cloudservice.providers.SyncTableConfig;
import bn.services.cloudservice.providers.SyncedContentProvider;

public class DeviceContentProvider extends SyncedContentProvider {
    /**
     * All seven URIs share one authority and add one path segment each. Only droptable is also
     * registered in onCreate, under code 1001.
     */
    public static final Uri clientUri;
    public static final Uri dropTableUri;
    public static final Uri syncAckUri;
    public static final Uri syncInUri;
    public static final Uri syncOutAddsUri;
    public static final Uri syncOutDeletesUri;
    public static final Uri syncOutUpdatesUri;

    static {
        syncAckUri = Uri.parse("content://bn.ereader.devicecontent.providers.devicecontentprovider/syncack");
        syncInUri = Uri.parse("content://bn.ereader.devicecontent.providers.devicecontentprovider/syncin");
        clientUri = Uri.parse("content://bn.ereader.devicecontent.providers.devicecontentprovider/client");
        syncOutAddsUri = Uri.parse("content://bn.ereader.devicecontent.providers.devicecontentprovider/syncoutadds");
        syncOutUpdatesUri = Uri.parse("content://bn.ereader.devicecontent.providers.devicecontentprovider/syncoutupdates");
        syncOutDeletesUri = Uri.parse("content://bn.ereader.devicecontent.providers.devicecontentprovider/syncoutdeletes");
        dropTableUri = Uri.parse("content://bn.ereader.devicecontent.providers.devicecontentprovider/droptable");
    }

    /**
     * The URI is ignored, so every path, including the sync and droptable ones, maps to
     * devicecontent.
     */
    @Override // bn.services.cloudservice.providers.SyncedContentProvider
    protected final String getTableName(Uri uri) {
        return "devicecontent";
    }

    @Override // bn.services.cloudservice.providers.SyncedContentProvider
    protected final SyncTableConfig[] getTableSpecs() {
        return new SyncTableConfig[]{new SyncTableConfig("devicecontent", true)};
    }

    @Override // bn.services.cloudservice.providers.SyncedContentProvider
    protected final String getAuthority() {
        return "bn.ereader.devicecontent.providers.devicecontentprovider";
    }

    @Override // bn.services.cloudservice.providers.SyncedContentProvider
    protected final SQLiteOpenHelper createDatabaseHelper() {
        return new DeviceDatabaseHelper(this);
    }

    @Override // bn.services.cloudservice.providers.SyncedContentProvider, android.content.ContentProvider
    public int delete(Uri uri, String str, String[] strArr) {
        // The delete's own selection is reused to find the rows it will remove. Three columns are
        // requested, but only EAN is read.
        Cursor query = query(uri, new String[]{"EAN", "TITLE", "APP_INSTALLED_VERSIONCODE"}, str, strArr, null);
        // If there are no matching rows, or the query returns null, moveToFirst is never true and
        // no EAN is passed on. The base delete still runs.
        if (query != null && query.moveToFirst()) {
            do {
                if (query.isAfterLast()) {
                    break;
                }
                DictionaryStore.deleteByEan(query.getString(query.getColumnIndex("EAN")), getContext().getContentResolver());
            } while (query.moveToNext());
        }
        // The cursor is closed before the base delete, so it is not left open over rows that are
        // about to go.
        if (query != null) {
            query.close();
        }
        // The returned count is whatever the base delete reports.
        return super.delete(uri, str, strArr);
    }

    /**
     * Returns one item MIME type for every URI.
     */
    @Override // bn.services.cloudservice.providers.SyncedContentProvider, android.content.ContentProvider
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.nook.devicecontent";
    }

    /**
     * After the base onCreate, device_content is registered as 1000 and droptable as 1001 on the
     * inherited matcher.
     */
    @Override // bn.services.cloudservice.providers.SyncedContentProvider, android.content.ContentProvider
    public boolean onCreate() {
        super.onCreate();
        this.uriMatcher.addURI("bn.ereader.devicecontent.providers.devicecontentprovider", "device_content", 1000);
        this.uriMatcher.addURI("bn.ereader.devicecontent.providers.devicecontentprovider", "droptable", 1001);
        return true;
    }

    @Override // bn.services.cloudservice.providers.SyncedContentProvider, android.content.ContentProvider
    public Cursor query(Uri uri, String[] strArr, String str, String[] strArr2, String str2) {
        // The code from matchSameIdCode decides between the table wipe and an ordinary query.
        int match = matchSameIdCode(uri);
        if (DebugLog.enabled) {
            DebugLog.log("DeviceContentProvider", "query");
        }
        if (match == 1001) {
            if (DebugLog.enabled) {
                DebugLog.log("DeviceContentProvider", "calling recreateTables");
            }
            if (DebugLog.enabled) {
                DebugLog.log("DeviceContentProvider", "recreateTables");
            }
            // the drop-table URI empties the content table and lets the helper recreate it
            SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
            writableDatabase.execSQL("DELETE FROM devicecontent");
            // Unlike the list provider's RECREATE, the rows are deleted but the table is not
            // dropped before the helper's onCreate runs. The method returns null, so the caller
            // gets no cursor.
            this.dbHelper.onCreate(writableDatabase);
            return null;
        }
        // Any other code, including 1000 and unmatched URIs, is queried by the base class with the
        // caller's arguments unchanged.
        return super.query(uri, strArr, str, strArr2, str2);
    }
}
