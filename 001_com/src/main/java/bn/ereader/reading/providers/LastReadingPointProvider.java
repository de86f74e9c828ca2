/*
 * Serves two tables, the synced lastreadingpoint table and the locallastreadingpoint table, which
 * the table specs list with the flags true and false. getTableName resolves each request to one of
 * the two names. delete, insertRow and update use that name to route: lastreadingpoint goes
 * through SyncedContentProvider, and any other table is written directly on the helper's writable
 * database. query routes on the match codes added in onCreate instead: 100 reads with a status
 * filter, 101 drops and rebuilds both tables, and other codes go to the base query. Logging runs
 * only when DebugLog.DEBUG is set, except in onCreate and in the exception handler of
 * getTableName.
 */
package bn.ereader.reading.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import bn.ereader.util.DebugLog;
import bn.services.cloudservice.providers.SyncTableConfig;
import bn.services.cloudservice.providers.SyncedContentProvider;
import com.bn.provider.utils.SyncedDatabaseUtils;

import org.apache.commons.lang3.StringUtils;

public class LastReadingPointProvider extends SyncedContentProvider {
   public static final Uri clientUri = Uri.parse("content://com.bn.nook.reader.providers.lastreadingpointprovider/lastreadingpoint/client");
   /**
    * contentUri and lastReadingPointUri parse the same string, so both resolve to the synced
    * table. The sync paths here sit under /lastreadingpoint/ rather than at the root.
    */
   public static final Uri contentUri = Uri.parse("content://com.bn.nook.reader.providers.lastreadingpointprovider/lastreadingpoint");
   public static final Uri dropLastReadingPointUri = Uri.parse("content://com.bn.nook.reader.providers.lastreadingpointprovider/droplastreadingpoint");
   public static final Uri duplicateRowsUri = Uri.parse("content://com.bn.nook.reader.providers.lastreadingpointprovider/duplicaterowswithsameid");
   public static final Uri lastReadingPointUri = Uri.parse("content://com.bn.nook.reader.providers.lastreadingpointprovider/lastreadingpoint");
   public static final Uri localLastReadingPointUri = Uri.parse("content://com.bn.nook.reader.providers.lastreadingpointprovider/locallastreadingpoint");
   public static final Uri syncAckUri = Uri.parse("content://com.bn.nook.reader.providers.lastreadingpointprovider/lastreadingpoint/syncack");
   public static final Uri syncInUri = Uri.parse("content://com.bn.nook.reader.providers.lastreadingpointprovider/lastreadingpoint/syncin");
   public static final Uri syncOutAddsUri = Uri.parse("content://com.bn.nook.reader.providers.lastreadingpointprovider/lastreadingpoint/syncoutadds");
   public static final Uri syncOutDeletesUri = Uri.parse("content://com.bn.nook.reader.providers.lastreadingpointprovider/lastreadingpoint/syncoutdeletes");
   public static final Uri syncOutUpdatesUri = Uri.parse("content://com.bn.nook.reader.providers.lastreadingpointprovider/lastreadingpoint/syncoutupdates");

   @Override
   protected final SQLiteOpenHelper createDatabaseHelper() {
      return new LastReadingPointDbHelper(this);
   }

   @Override
   protected final String getAuthority() {
      return "com.bn.nook.reader.providers.lastreadingpointprovider";
   }

   /**
    * The base class is asked first, and the path is checked only when it throws a
    * RuntimeException. Delete, insertRow and update all route on the result.
    */
   @Override
   protected final String getTableName(Uri uri) {
      if(DebugLog.DEBUG) {
         DebugLog.debug("LastReadingPointProvider", "getTable() : uri.toString = " + uri.toString());
      }

      String tableName;
      try {
         tableName = super.getTableName(uri);
      } catch (RuntimeException e) {
         // The base class does not know the local table; fall back on the path
         DebugLog.debug("LastReadingPointProvider", e.getMessage());
         String fallbackTable;
         // A path containing "locallastreadingpoint" gives the local table. Any other path, such
         // as "/droplastreadingpoint" or "/lastreadingpoint/syncin", gives "lastreadingpoint".
         if(uri.getPath().contains("locallastreadingpoint")) {
            fallbackTable = "locallastreadingpoint";
         } else {
            fallbackTable = "lastreadingpoint";
         }

         tableName = fallbackTable;
      }

      return tableName;
   }

   @Override
   protected final SyncTableConfig[] getTableSpecs() {
      // Two entries are passed to the base class. The first names the only table that delete,
      // insertRow and update hand on to super.
      return new SyncTableConfig[]{new SyncTableConfig("lastreadingpoint", true), new SyncTableConfig("locallastreadingpoint", false)};
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      if(DebugLog.DEBUG) {
         DebugLog.debug("LastReadingPointProvider", "  delete  Uri :" + uri);
      }

      String tableName = this.getTableName(uri);
      int deleted;
      // The comparison ignores case. Any other name, in practice the local table, is deleted from
      // directly and skips the base class.
      if(tableName.equalsIgnoreCase("lastreadingpoint")) {
         deleted = super.delete(uri, selection, selectionArgs);
      } else {
         deleted = this.dbHelper.getWritableDatabase().delete(tableName, selection, selectionArgs);
      }

      return deleted;
   }

   @Override
   public String getType(Uri uri) {
      return "vnd.android.cursor.item/vnd.nook.books";
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      if(DebugLog.DEBUG) {
         DebugLog.debug("LastReadingPointProvider", "  insert  Uri :" + uri);
      }

      // Always passes notify as true.
      return this.insertRow(uri, values, true);
   }

   /**
    * For the local table the input uri comes back unchanged, not a URI for the new row.
    */
   @Override
   public final Uri insertRow(Uri uri, ContentValues values, boolean notify) {
      if(DebugLog.DEBUG) {
         DebugLog.debug("LastReadingPointProvider", "  insert  Uri :" + uri);
      }

      String tableName = this.getTableName(uri);
      if(tableName.equalsIgnoreCase("lastreadingpoint")) {
         uri = super.insertRow(uri, values, notify);
      } else {
         // The local table is not synced, so write it directly
         String[] rowValues = new String[]{values.getAsString("ean"), values.getAsString("offsetRmsdk"), values.getAsString("profileId")};
         this.dbHelper.getWritableDatabase().execSQL("Insert into locallastreadingpoint ( ean, offsetRmsdk, profileId )  values (?,?,?)", rowValues);
      }

      return uri;
   }

   @Override
   public boolean onCreate() {
      super.onCreate();
      DebugLog.debug("LastReadingPointProvider", "onCreate() called");
      // Only these two paths are added here, and query checks for exactly these codes.
      this.uriMatcher.addURI("com.bn.nook.reader.providers.lastreadingpointprovider", "lastreadingpoint", 100);
      this.uriMatcher.addURI("com.bn.nook.reader.providers.lastreadingpointprovider", "droplastreadingpoint", 101);
      return true;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      Cursor cursor = null;
      if(DebugLog.DEBUG) {
         DebugLog.debug("LastReadingPointProvider", "  query  Uri :" + uri);
      }

      String tableName = this.getTableName(uri);
      int matchCode = this.matchSameIdCode(uri);
      if(matchCode == 100) {
         SQLiteDatabase readableDatabase = this.dbHelper.getReadableDatabase();
         // Hide rows whose sync status is 3 or 6
         String visibleSelection = SyncedDatabaseUtils.appendSelection(selection, "sync_status NOT IN (?,?)");
         // The placeholders of the added clause follow the caller's, so "3" and "6" are appended
         // after selectionArgs for positional binding to match.
         String[] visibleSelectionArgs = SyncedDatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{Integer.toString(3), Integer.toString(6)});
         if(DebugLog.DEBUG) {
            StringBuilder message = (new StringBuilder()).append(" Query : ").append(uri).append(" Select *  From ").append(tableName).append(" Where  : ").append(visibleSelection).append("  ");
            String argsText;
            if(visibleSelectionArgs != null && visibleSelectionArgs.length > 0) {
               argsText = StringUtils.join(visibleSelectionArgs, " , ");
            } else {
               argsText = " ";
            }

            DebugLog.debug("LastReadingPointProvider", message.append(argsText).append(" Order By ").append(sortOrder).append(" URICode :").append(matchCode).toString());
         }

         cursor = readableDatabase.query(tableName, projection, visibleSelection, visibleSelectionArgs, (String)null, (String)null, sortOrder);
      } else if(matchCode == 101) {
         // Drop both tables and recreate them empty
         SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
         writableDatabase.execSQL("DROP TABLE IF EXISTS lastreadingpoint");
         writableDatabase.execSQL("DROP TABLE IF EXISTS locallastreadingpoint");
         // After both drops, the helper's onCreate is relied on to recreate both tables. cursor
         // keeps its initial null, which the caller receives.
         this.dbHelper.onCreate(writableDatabase);
      } else {
         if(DebugLog.DEBUG) {
            StringBuilder message = (new StringBuilder()).append(" SYNC Query : ").append(uri).append(" Select *  From ").append(tableName).append(" Where  : ").append(selection).append("  ");
            String projectionText;
            if(projection != null && projection.length > 0) {
               projectionText = StringUtils.join(projection, " , ");
            } else {
               projectionText = " ";
            }

            DebugLog.debug("LastReadingPointProvider", message.append(projectionText).append(" Order By ").append(sortOrder).append(" URICode :").append(matchCode).toString());
         }

         // Codes other than 100 and 101 reach the base query unchanged, without the status filter.
         cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
      }

      return cursor;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      if(DebugLog.DEBUG) {
         DebugLog.debug("LastReadingPointProvider", "  update  Uri :" + uri);
      }

      String tableName = this.getTableName(uri);
      if(DebugLog.DEBUG) {
         StringBuilder message = (new StringBuilder()).append("Table Name : ").append(tableName).append(" Selection :").append(selection).append("  SelectionArgs : ");
         String argsText;
         if(selectionArgs != null && selectionArgs.length > 0) {
            // StringUtils.join treats a null separator as empty, so the args {"12","34"} log as
            // "1234". Null or empty args log as "null".
            argsText = StringUtils.join(selectionArgs, (String)null);
         } else {
            argsText = "null";
         }

         DebugLog.debug("LastReadingPointProvider", message.append(argsText).toString());
      }

      int updated;
      // Same routing as delete: only lastreadingpoint goes through the base class, and any other
      // table is updated directly.
      if(tableName.equalsIgnoreCase("lastreadingpoint")) {
         updated = super.update(uri, values, selection, selectionArgs);
      } else {
         updated = this.dbHelper.getWritableDatabase().update(tableName, values, selection, selectionArgs);
      }

      return updated;
   }
}
