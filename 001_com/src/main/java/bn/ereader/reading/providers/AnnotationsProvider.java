/*
 * Serves the annotations SQLite table as a content provider, filling in the hooks of
 * SyncedContentProvider so that every URI maps to the one "annotations" table. onCreate adds two
 * paths to the inherited matcher, and query routes on their codes. Code 100 reads the table
 * directly with a status filter, 101 wipes and rebuilds it, and any other code goes to the base
 * class. A static list, shared by all instances, is exposed through getCache and clearCache.
 */
package bn.ereader.reading.providers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import b.a.a.c.d;

import bn.ereader.util.Logger;
import bn.services.cloudservice.providers.SyncTableConfig;
import bn.services.cloudservice.providers.SyncedContentProvider;
import bn.services.util.SelectionUtils;

import java.util.ArrayList;

public class AnnotationsProvider extends SyncedContentProvider {
   /**
    * Of these URIs, only the annotations and dropannotations paths are registered in onCreate
    * here.
    */
   public static final Uri annotationsUri = Uri.parse("content://com.bn.nook.reader.providers.annotationsprovider/annotations");
   public static final Uri clientUri = Uri.parse("content://com.bn.nook.reader.providers.annotationsprovider/client");
   public static final Uri contentUri = Uri.parse("content://com.bn.nook.reader.providers.annotationsprovider");
   public static final Uri dropAnnotationsUri = Uri.parse("content://com.bn.nook.reader.providers.annotationsprovider/dropannotations");
   public static final Uri duplicateRowsUri = Uri.parse("content://com.bn.nook.reader.providers.annotationsprovider/duplicaterowswithsameid");
   /**
    * Static, so one list is shared by every instance in the process. It starts null, and getCache
    * returns it as it is, so callers must handle null.
    */
   static ArrayList m_mapignoreSyncWithSameId = null;
   public static final Uri syncAckUri = Uri.parse("content://com.bn.nook.reader.providers.annotationsprovider/syncack");
   public static final Uri syncInUri = Uri.parse("content://com.bn.nook.reader.providers.annotationsprovider/syncin");
   public static final Uri syncOutAddsUri = Uri.parse("content://com.bn.nook.reader.providers.annotationsprovider/syncoutadds");
   public static final Uri syncOutDeletesUri = Uri.parse("content://com.bn.nook.reader.providers.annotationsprovider/syncoutdeletes");
   public static final Uri syncOutUpdatesUri = Uri.parse("content://com.bn.nook.reader.providers.annotationsprovider/syncoutupdates");

   public static ArrayList getCache() {
      return m_mapignoreSyncWithSameId;
   }

   /**
    * Clears the list before dropping the reference, so a caller still holding the list from
    * getCache also sees it empty.
    */
   public static void clearCache() {
      if(m_mapignoreSyncWithSameId != null) {
         m_mapignoreSyncWithSameId.clear();
         m_mapignoreSyncWithSameId = null;
      }

   }

   @Override
   protected final SQLiteOpenHelper createDatabaseHelper() {
      return new AnnotationsDbHelper(this);
   }

   @Override
   protected final String getAuthority() {
      return "com.bn.nook.reader.providers.annotationsprovider";
   }

   @Override
   protected final Uri[] getExtraNotifyUris(Uri uri) {
      return new Uri[]{annotationsUri};
   }

   /**
    * The uri is ignored, so every request, whatever its path, is served from the annotations
    * table.
    */
   @Override
   protected final String getTableName(Uri uri) {
      return "annotations";
   }

   @Override
   protected final SyncTableConfig[] getTableSpecs() {
      return new SyncTableConfig[]{new SyncTableConfig("annotations", true)};
   }

   @Override
   public String getType(Uri uri) {
      return "vnd.android.cursor.item/vnd.nook.books";
   }

   /**
    * Paths are added after super.onCreate runs. The codes 100 and 101 must stay in step with the
    * comparisons in query.
    */
   @Override
   public boolean onCreate() {
      super.onCreate();
      Logger.debug("AnnotationsProvider", "onCreate() called");
      this.uriMatcher.addURI("com.bn.nook.reader.providers.annotationsprovider", "annotations", 100);
      this.uriMatcher.addURI("com.bn.nook.reader.providers.annotationsprovider", "dropannotations", 101);
      return true;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      String tableName = this.getTableName(uri);
      // Only the results 100 and 101 get special handling here; every other code takes the final
      // branch.
      int matchCode = this.matchSameIdCode(uri);
      Cursor cursor;
      if(matchCode == 100) {
         SQLiteDatabase readableDatabase = this.dbHelper.getReadableDatabase();
         // Hide rows whose sync status is 3 or 6
         String visibleSelection = SelectionUtils.appendSelection(selection, "syncStatus NOT IN (?,?)");
         // The added clause's placeholders follow the caller's, so "3" and "6" must come after the
         // caller's args for positional binding to line up.
         String[] visibleSelectionArgs = SelectionUtils.appendSelectionArgs(selectionArgs, new String[]{Integer.toString(3), Integer.toString(6)});
         StringBuilder message = (new StringBuilder()).append("AnnottaionsProvider Query : ").append(uri).append(" Select *  From ").append(tableName).append(" Where  : ").append(visibleSelection).append("  ");
         String argsText;
         if(visibleSelectionArgs != null && visibleSelectionArgs.length > 0) {
            argsText = d.a(visibleSelectionArgs, " , ");
         } else {
            argsText = " ";
         }

         Logger.debug("AnnotationsProvider", message.append(argsText).append(" Order By ").append(sortOrder).append(" URICode :").append(matchCode).toString());
         // Reads the database directly rather than through super.query, with no group-by or having
         // clause.
         cursor = readableDatabase.query(tableName, projection, visibleSelection, visibleSelectionArgs, (String)null, (String)null, sortOrder);
      } else if(matchCode == 101) {
         // Drop the table and recreate it empty
         SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
         writableDatabase.execSQL("DROP TABLE IF EXISTS annotations");
         // The helper's onCreate puts an empty table back, so later queries don't fail on a
         // missing table. The caller gets a null cursor, not a result.
         this.dbHelper.onCreate(writableDatabase);
         cursor = null;
      } else {
         StringBuilder message = (new StringBuilder()).append("AnnottaionsProvider SYNC Query : ").append(uri).append(" Select *  From ").append(tableName).append(" Where  : ").append(selection).append("  ");
         String projectionText;
         if(selectionArgs != null && projection != null && projection.length > 0) {
            projectionText = d.a(projection, " , ");
         } else {
            projectionText = " ";
         }

         Logger.debug("AnnotationsProvider", message.append(projectionText).append(" Order By ").append(sortOrder).append(" URICode :").append(matchCode).toString());
         // Any other code goes to the base class unchanged, without the status filter.
         cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
      }

      return cursor;
   }
}
