/*
 * Serves two SQLite tables, lists and listitems, through a SyncedContentProvider and picks the
 * table for each URI by scanning its path segments. Lists calls mostly go to the base class.
 * Listitems reads and writes run on the helper's writable database inside a transaction, and
 * observers are notified when rows change. A few last path segments select special cases:
 * DEFAULTWISHLIST inserts or fetches a default list row, AUTOADD appends an item at the end of its
 * list, UPDATELISTPOS closes a gap in item positions, and RECREATE drops and rebuilds both tables.
 */
package bn.ereader.lists.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import b.a.a.c.d;

import bn.ereader.util.DebugLog;
import bn.services.cloudservice.providers.SyncTableConfig;
import bn.services.cloudservice.providers.SyncedContentProvider;

public class ListProvider extends SyncedContentProvider {
    /**
     * Every URI is the provider authority plus a table segment (lists or listitems) and a suffix.
     * getTableName reads only the table segment, while the last segment chooses the special cases
     * handled in insert, query and update.
     */
    public static final Uri autoAddUri;
    public static final Uri contentUri;
    public static final Uri defaultWishlistUri;
    public static final Uri listItemsClientUri;
    public static final Uri listItemsSyncAckUri;
    public static final Uri listItemsSyncInUri;
    public static final Uri listItemsSyncOutAddsUri;
    public static final Uri listItemsSyncOutDeletesUri;
    public static final Uri listItemsSyncOutUpdatesUri;
    public static final Uri listsClientUri;
    public static final Uri listsSyncAckUri;
    public static final Uri listsSyncInUri;
    public static final Uri listsSyncOutAddsUri;
    public static final Uri listsSyncOutDeletesUri;
    public static final Uri listsSyncOutUpdatesUri;
    public static final Uri recreateUri;
    public static final Uri updateListPosUri;

    static {
        contentUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider");
        recreateUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider/RECREATE");
        listsClientUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider/lists/client");
        defaultWishlistUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider/lists/client/DEFAULTWISHLIST");
        listItemsClientUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider/listitems/client");
        autoAddUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider/listitems/client/AUTOADD");
        updateListPosUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider/listitems/client/UPDATELISTPOS");
        listsSyncInUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider/lists/syncin");
        listsSyncAckUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider/lists/syncack");
        listsSyncOutAddsUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider/lists/syncoutadds");
        listsSyncOutUpdatesUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider/lists/syncoutupdates");
        listsSyncOutDeletesUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider/lists/syncoutdeletes");
        listItemsSyncInUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider/listitems/syncin");
        listItemsSyncAckUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider/listitems/syncack");
        listItemsSyncOutAddsUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider/listitems/syncoutadds");
        listItemsSyncOutUpdatesUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider/listitems/syncoutupdates");
        listItemsSyncOutDeletesUri = Uri.parse("content://com.bn.nook.reader.providers.listProvider/listitems/syncoutdeletes");
    }

    /**
     * Walks the path segments in order and returns the first one equal to lists or listitems,
     * ignoring case. For /lists/client the split gives "", "lists" and "client", so the result is
     * lists. For /RECREATE nothing matches and the result is null, which query takes as the
     * rebuild request.
     */
    @Override // bn.services.cloudservice.providers.SyncedContentProvider
    protected final String getTableName(Uri uri) {
        boolean debugEnabled = DebugLog.enabled;
        if (debugEnabled) {
            DebugLog.log("ListProvider", "getTable() : uri.toString = " + uri.toString());
        }
        String[] split = uri.getPath().split("/");
        if (split != null) {
            for (String str : split) {
                if (str.equalsIgnoreCase("lists")) {
                    return "lists";
                }
                if (str.equalsIgnoreCase("listitems")) {
                    return "listitems";
                }
            }
        }
        return null;
    }

    /**
     * Declares lists and then listitems, each built with the second argument true.
     */
    @Override // bn.services.cloudservice.providers.SyncedContentProvider
    protected final SyncTableConfig[] getTableSpecs() {
        SyncTableConfig listsConfig = new SyncTableConfig("lists", true);
        SyncTableConfig listItemsConfig = new SyncTableConfig("listitems", true);
        SyncTableConfig[] configs = new SyncTableConfig[2];
        configs[0] = listsConfig;
        configs[1] = listItemsConfig;
        return configs;
    }

    @Override // bn.services.cloudservice.providers.SyncedContentProvider
    protected final String getAuthority() {
        return "com.bn.nook.reader.providers.listProvider";
    }

    /**
     * Each call builds a new ListDatabaseHelper bound to this provider.
     */
    @Override // bn.services.cloudservice.providers.SyncedContentProvider
    protected final SQLiteOpenHelper createDatabaseHelper() {
        if (DebugLog.enabled) {
            DebugLog.log("ListProvider", "getDatabaseHelper()");
        }
        return new ListDatabaseHelper(this);
    }

    /**
     * Lists deletes go to the base class. Listitems deletes run here in their own transaction.
     */
    @Override // bn.services.cloudservice.providers.SyncedContentProvider, android.content.ContentProvider
    public int delete(Uri uri, String str, String[] strArr) {
        String tableName = getTableName(uri);
        if (tableName.equalsIgnoreCase("lists")) {
            return super.delete(uri, str, strArr);
        }
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        if (DebugLog.enabled) {
            StringBuilder sb = new StringBuilder();
            // The selection arguments are joined for the log only when there is at least one,
            // otherwise a blank is appended.
            sb.append("Delete Query :  Delete   From ").append(tableName).append(" Where  : ").append(str).append("  ").append(strArr != null && strArr.length > 0 ? d.a(strArr, " , ") : " ");
            DebugLog.log("ListProvider", sb.toString());
        }
        int i = 0;
        // endTransaction in the finally block commits only if setTransactionSuccessful was
        // reached. If delete throws, the change is rolled back and the exception propagates.
        writableDatabase.beginTransaction();
        try {
            i = writableDatabase.delete(tableName, str, strArr);
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
        // Observers are told only when at least one row was removed, so a delete that matches
        // nothing causes no notification.
        if (i > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return i;
    }

    /**
     * Returns the same directory MIME type for every URI, whatever table or suffix it names.
     */
    @Override // bn.services.cloudservice.providers.SyncedContentProvider, android.content.ContentProvider
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.nook.books";
    }

    /**
     * A null ContentValues makes the method return null without opening the database.
     */
    @Override // bn.services.cloudservice.providers.SyncedContentProvider, android.content.ContentProvider
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri uri2 = null;
        if (contentValues != null) {
            String tableName = getTableName(uri);
            SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
            long j = 0;
            if (tableName.equalsIgnoreCase("lists")) {
                // Ordinary list inserts go to the base class. Only the DEFAULTWISHLIST suffix is
                // handled here.
                if (!uri.getLastPathSegment().equalsIgnoreCase("DEFAULTWISHLIST")) {
                    return super.insert(uri, contentValues);
                }
                // The new list is named wishlist, with category 0, position 0 and the caller's
                // profileid. Its listid is one above the current maximum. If the highest listid is
                // 4, the new row gets 5. On an empty table coalesce turns the missing maximum into
                // 0, so the row gets 1.
                writableDatabase.execSQL("Insert into lists (name, category, position, profileid, listid) values (?, ?, ?, ?, (Select coalesce(max(listid),0) from lists)  + 1)", new String[]{"wishlist", "0", "0", contentValues.getAsString("profileid")});
            }
            else if (uri.getLastPathSegment().equalsIgnoreCase("AUTOADD")) {
                // The item goes to the end of its own list. list_id is bound twice, once for the
                // row and once for the subquery. If that list holds positions 1 to 3, the new item
                // gets listpos 4. An empty list starts at 1. Created and modified times are both
                // set to the current milliseconds.
                writableDatabase.execSQL("Insert into listitems (ean, list_id, created_time, modified_time, listpos )  values(?,?,?,?,(select coalesce(max( listpos),0) from listitems where list_id = ?) + 1 )", new String[]{contentValues.getAsString("ean"), contentValues.getAsString("list_id"), Long.toString(System.currentTimeMillis()), Long.toString(System.currentTimeMillis()), contentValues.getAsString("list_id")});
            } else {
                writableDatabase.beginTransaction();
                try {
                    // luid is the null-column hack, which lets an empty ContentValues still insert
                    // a row. SQLiteDatabase.insert returns the new row id, or -1 on failure.
                    j = writableDatabase.insert(tableName, "luid", contentValues);
                    writableDatabase.setTransactionSuccessful();
                } finally {
                    writableDatabase.endTransaction();
                }
            }
            // With a negative id (a failed generic insert) no URI is built, no notification is
            // sent and null is returned. Otherwise the id is appended to the request URI, and that
            // URI is both notified and returned.
            if (j >= 0) {
                uri2 = ContentUris.withAppendedId(uri, j);
                getContext().getContentResolver().notifyChange(uri2, null);
            }
        }
        return uri2;
    }

    /**
     * The base onCreate runs first. After it, listitems/AUTOADD is added to the inherited matcher
     * with code 100.
     */
    @Override // bn.services.cloudservice.providers.SyncedContentProvider, android.content.ContentProvider
    public boolean onCreate() {
        super.onCreate();
        this.uriMatcher.addURI("com.bn.nook.reader.providers.listProvider", "listitems/AUTOADD", 100);
        DebugLog.log("ListProvider", "onCreate() called");
        return true;
    }

    @Override // bn.services.cloudservice.providers.SyncedContentProvider, android.content.ContentProvider
    public Cursor query(Uri uri, String[] strArr, String str, String[] strArr2, String str2) {
        Cursor cursor = null;
        String tableName = getTableName(uri);
        if (tableName != null) {
            if (tableName.equalsIgnoreCase("lists")) {
                // The default-wishlist branch ignores projection, selection and sort order. Its
                // selectionArgs must hold category and then profileid, in that order. It returns
                // at most one row, the one with the lowest listid.
                return uri.getLastPathSegment().equalsIgnoreCase("DEFAULTWISHLIST") ? this.dbHelper.getWritableDatabase().rawQuery("Select * from lists  where category = ? and profileid = ? order by listid limit 1 ", strArr2) : super.query(uri, strArr, str, strArr2, str2);
            }
            SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                // Listitems queries pass projection, selection, arguments and sort order straight
                // to SQLiteDatabase.query, with no grouping. The cursor is returned from inside
                // the try block, so the finally block still ends the transaction first.
                cursor = writableDatabase.query(tableName, strArr, str, strArr2, null, null, str2);
                writableDatabase.setTransactionSuccessful();
                return cursor;
            } finally {
                writableDatabase.endTransaction();
            }
        }
        // Dropping both tables removes all lists and items. The helper's onCreate is then called
        // on the same database to build them again, and the caller gets no cursor.
        if (tableName == null && uri.getLastPathSegment().equalsIgnoreCase("RECREATE")) {
            SQLiteDatabase writableDatabase2 = this.dbHelper.getWritableDatabase();
            writableDatabase2.execSQL("DROP TABLE IF EXISTS lists");
            writableDatabase2.execSQL("DROP TABLE IF EXISTS listitems");
            this.dbHelper.onCreate(writableDatabase2);
            return null;
        }
        return null;
    }

    /**
     * Lists updates are passed to the base class before the null check below, so the base class
     * receives null ContentValues unchanged.
     */
    @Override // bn.services.cloudservice.providers.SyncedContentProvider, android.content.ContentProvider
    public int update(Uri uri, ContentValues contentValues, String str, String[] strArr) {
        String tableName = getTableName(uri);
        if (DebugLog.enabled) {
            StringBuilder sb = new StringBuilder();
            sb.append("Update Query :  Update    From ").append(tableName).append(" Where  : ").append(str).append("  ").append(strArr != null && strArr.length > 0 ? d.a(strArr, " , ") : " ");
            DebugLog.log("ListProvider", sb.toString());
        }
        if (tableName.equalsIgnoreCase("lists")) {
            return super.update(uri, contentValues, str, strArr);
        }
        if (contentValues == null) {
            return 0;
        }
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        int i = 0;
        // This branch ignores the selection and uses list_id and listpos from the values to shift
        // later items up by one. If a list holds positions 1 to 4 and listpos is 2, the items at 3
        // and 4 become 2 and 3.
        if (uri.getLastPathSegment().equalsIgnoreCase("UPDATELISTPOS")) {
            writableDatabase.execSQL("Update listitems Set listpos=listpos-1 where list_id=? and listpos> ?", new String[]{contentValues.getAsString("list_id"), contentValues.getAsString("listpos")});
        } else {
            writableDatabase.beginTransaction();
            try {
                // A generic update runs in its own transaction, and its return value is the count
                // of changed rows.
                i = writableDatabase.update(tableName, contentValues, str, strArr);
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
        }
        // Observers are told only when the count of changed rows is above zero.
        if (i > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return i;
    }
}
