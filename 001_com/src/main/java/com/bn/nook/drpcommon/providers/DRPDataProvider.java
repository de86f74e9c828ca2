/*
 * Serves highlights and last-reading-point rows through a content provider, keeping one DBAdapter
 * per volume name in a map. onCreate registers for media-eject broadcasts and attaches the
 * "internal" volume. An eject detaches the "external" volume and closes its database. Each query,
 * insert, update and delete picks the database by the URI's first path segment and maps the URI to
 * a table through URI_MATCHER. Item URIs also get an _id condition from the fourth path segment.
 * Writes notify observers of the URI and query cursors watch it, while delete and update share one
 * static out-parameter object guarded by its own lock.
 */
package com.bn.nook.drpcommon.providers;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.bn.nook.drpcommon.db.DBAdapter;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.nookcore.provider.Pre40ProviderHelper;

import java.io.File;
import java.util.HashMap;

public class DRPDataProvider extends ContentProvider {

  private static final String TAG = DRPDataProvider.class.getSimpleName();
  /**
   * Maps a volume name, the first URI path segment, to its database. Every read or write of the
   * map locks the map itself.
   */
  private HashMap<String, DBAdapter> databases;

  /**
   * Match codes returned by URI_MATCHER. A collection code and its item code differ only by the
   * trailing numeric id.
   */
  private static final int _HIGHLIGHTS = 9;
  private static final int _HIGHLIGHTS_ID = 10;
  private static final int _LAST_READING_POINTS = 11;
  private static final int _LAST_READING_POINTS_ID = 12;

  public static final String[] EXTERNAL_DATABASE_TABLES = { "highlights", "last_reading_points" };

  /**
   * Unmatched URIs yield -1, which every switch sends to its default branch.
   */
  private static final UriMatcher URI_MATCHER = new UriMatcher(-1);
  /**
   * Shared by delete and update. Holding its lock while it is filled and used stops two calls from
   * overwriting each other's table and where clause.
   */
  static final GetTableAndWhereOutParameter sGetTableAndWhereParam = new GetTableAndWhereOutParameter();

  /**
   * Deletes rows in the table the URI names, combining an item URI's _id with the caller's clause.
   * Returns the row count and notifies observers even when it is zero.
   */
  public int delete(Uri url, String userWhere, String[] whereArgs)
  {
      int count;
      int match = URI_MATCHER.match(url);
      // Null here means the URI has fewer than two path segments or names an unattached volume;
      // both are reported as an unknown URI.
      DBAdapter database = getDatabaseForUri(url);

      if (database == null) {
          throw new UnsupportedOperationException("Unknown URI: " + url);
      }
      SQLiteDatabase db = database.getWritableDatabase();
      synchronized (sGetTableAndWhereParam) {
          getTableAndWhere(url, match, userWhere, sGetTableAndWhereParam);
          count = db.delete(sGetTableAndWhereParam.table, sGetTableAndWhereParam.where, whereArgs);

          getContext().getContentResolver().notifyChange(url, null);
      }
      return count;
  }

  /**
   * Returns a dir MIME type for collection URIs and an item type for single-row URIs; any other
   * URI throws.
   */
  public String getType(Uri url) {
    String s;
      switch (URI_MATCHER.match(url)) {
        case _HIGHLIGHTS:
            s = "vnd.android.cursor.dir/highlights";
            break;

        case _HIGHLIGHTS_ID:
            s = "vnd.android.cursor.item/highlight";
            break;

        case _LAST_READING_POINTS:
            s = "vnd.android.cursor.dir/last_reading_points";
            break;

        case _LAST_READING_POINTS_ID:
            s = "vnd.android.cursor.item/last_reading_point";
            break;

        default:
            throw new IllegalStateException("Unknown URL");
      }

    return s;
  }

  public Uri insert(Uri uri, ContentValues initialValues) {
    Uri newUri = insertInternal(uri, initialValues);

      // Observers are notified only when a row was added, that is, when insertInternal returned a
      // URI.
      if (newUri != null)
      {
          getContext().getContentResolver().notifyChange(uri, null);
      }
      return newUri;
  }

  public boolean onCreate() {
    Pre40ProviderHelper.movePre40Databases(getContext());
      // The map must exist before attachVolume runs, since attachVolume stores the internal
      // database in it.
      databases = new HashMap<String, DBAdapter>();
      IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
      iFilter.addDataScheme("file");
      getContext().registerReceiver(unmountReceiver, iFilter);
      // Outside an incoming binder call, Binder.getCallingPid returns this process's id, so the
      // process check in attachVolume passes here.
      attachVolume("internal");
      return true;
  }

  public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs,
          String sort)
  {
      Cursor c;
      String groupBy = null;
      int table = URI_MATCHER.match(url);
      DBAdapter database = getDatabaseForUri(url);
      // Unlike the write methods, an unknown or unattached volume returns null instead of
      // throwing. A volume that matches no table pattern still throws below.
      if (database == null) {
          return null;
      }
      SQLiteDatabase db = database.getReadableDatabase();

      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

     
      switch (table) {
        case _HIGHLIGHTS:
            qb.setTables("highlights");
            // Only the presence of the distinct parameter is tested, so any value, even an empty
            // one, turns on SELECT DISTINCT.
            if (url.getQueryParameter("distinct") != null)
            {
                qb.setDistinct(true);
            }
            break;

        case _HIGHLIGHTS_ID:
          qb.setTables("highlights");
            if (url.getQueryParameter("distinct") != null)
            {
                qb.setDistinct(true);
            }
            // Segment 3 is the numeric id in volume/data/highlights/id. For example,
            // internal/data/highlights/42 adds _id = 42.
            qb.appendWhere("_id" + " = " + url.getPathSegments().get(3));
            break;

        case _LAST_READING_POINTS:
          qb.setTables("last_reading_points");
            if (url.getQueryParameter("distinct") != null)
            {
                qb.setDistinct(true);
            }
            break;

        case _LAST_READING_POINTS_ID:
          qb.setTables("last_reading_points");
            if (url.getQueryParameter("distinct") != null)
            {
                qb.setDistinct(true);
            }
            qb.appendWhere("_id" + " = " + url.getPathSegments().get(3));
            break;

        default:
            throw new IllegalStateException("Unknown URL: " + url.toString());
      }

    // groupBy stays null and the having argument is null, so no grouping is applied.
    c = qb.query(db, projectionIn, selection, selectionArgs, groupBy, null, sort);


      if (c != null)
      {
          // Tell the cursor what uri to watch, so it knows when its source data changes
          c.setNotificationUri(getContext().getContentResolver(), url);
      }
      return c;
  }

  public int update(Uri url, ContentValues initialValues, String userWhere, String[] whereArgs)
  {
      int count;
      int match = URI_MATCHER.match(url);
      DBAdapter database = getDatabaseForUri(url);
      if (database == null) {
          throw new UnsupportedOperationException("Unknown URI: " + url);
      }
      SQLiteDatabase db = database.getWritableDatabase();
      synchronized (sGetTableAndWhereParam) {
          getTableAndWhere(url, match, userWhere, sGetTableAndWhereParam);
          count = db.update(sGetTableAndWhereParam.table, initialValues, sGetTableAndWhereParam.where, whereArgs);
      }

      // Unlike delete, observers are notified only when at least one row changed.
      if (count > 0) {
          getContext().getContentResolver().notifyChange(url, null);
      }

      return count;
  }

  private BroadcastReceiver unmountReceiver = new BroadcastReceiver() {
    @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          // Any eject of a file-scheme path detaches the volume named "external", whichever path
          // was ejected.
          if(action.equals(Intent.ACTION_MEDIA_EJECT)) {
              detachVolume(Uri.parse("content://com.bn.nook.drpreader.providers/external"));
          }
      }
  };

  /**
   * Refuses callers from other processes, then creates and opens a database once per volume name.
   * A second call for the same name returns its URI without reopening.
   */
  private Uri attachVolume(String volume) {

      if (Process.supportsProcesses() && Binder.getCallingPid() != Process.myPid()) {
          throw new SecurityException(getContext().getResources().getString(R.string.open_closing_db_not_allowed));
      }

      synchronized (databases) {
          if (databases.get(volume) != null) {
              return Uri.parse("content://com.bn.nook.drpreader.providers/" + volume); // already attached
          }
          DBAdapter db = new DBAdapter(getContext(), 8, "internal.db", getContext().getString(R.string.sql_schema), true);
          try {
              // The schema comes from the sql_schema string resource. openDb(8) reruns it when the
              // stored version is not 8.
              db.openDb(8);
          } catch (Exception e) {
              // A failed open is only logged. The adapter is still stored, so later calls reach it
              // and SQLiteOpenHelper opens the file on demand.
              Log.e(TAG, " [DRP]      " + e.getMessage());
          }
          databases.put(volume, db);
      }
      return Uri.parse("content://com.bn.nook.drpreader.providers/" + volume);
  }

  /**
   * Removes a volume's database from the map and closes it. The internal volume can never be
   * detached, and an unattached volume returns early without a notification.
   */
  private void detachVolume(Uri uri) {

      if (Process.supportsProcesses() && Binder.getCallingPid() != Process.myPid()) {
          throw new SecurityException(getContext().getResources().getString(R.string.open_closing_db_not_allowed));
      }

      String volume = uri.getPathSegments().get(0);
      if ("internal".equals(volume)) {
          throw new UnsupportedOperationException(getContext().getResources().getString(R.string.deleting_internal_volume_not_allowed));
      }
      synchronized (databases) {
          DBAdapter database = databases.get(volume);
          if (database == null) {
              return;
          }

          try {
              //  touch the database file
              File file = new File(database.getReadableDatabase().getPath());
              file.setLastModified(System.currentTimeMillis());
          } catch (SQLException e) {
              Log.e(TAG, " [DRP]      [Can't touch database file] ", e);
          }
          databases.remove(volume);
          database.close();
      }

      getContext().getContentResolver().notifyChange(uri, null);
  }

  /**
   * Needs at least two path segments, such as internal/data, and takes the first as the volume. A
   * bare volume URI gives null.
   */
  private DBAdapter getDatabaseForUri(Uri uri) {
      synchronized (databases) {
          if (uri.getPathSegments().size() > 1) {
              return databases.get(uri.getPathSegments().get(0));
          }
          return null;
      }
  }

  /**
   * Fills out.table from the match code and out.where from the item id and the caller's clause.
   * For example, id 42 with userWhere "color=1" gives "_id=42 AND (color=1)". Unmatched URIs throw
   * before out is touched.
   */
  private void getTableAndWhere(Uri uri, int match, String userWhere, GetTableAndWhereOutParameter out) {

      String where = null;
      switch (match) {
          case _HIGHLIGHTS:
              out.table = "highlights";
              break;

          case _HIGHLIGHTS_ID:
              out.table = "highlights";
              where = "_id" + '=' + uri.getPathSegments().get(3);
              break;

          case _LAST_READING_POINTS:
              out.table = "last_reading_points";
              break;

          case _LAST_READING_POINTS_ID:
              out.table = "last_reading_points";
              where = "_id" + '=' + uri.getPathSegments().get(3);
              break;

          default:
              throw new UnsupportedOperationException("Unknown or unsupported URL: " + uri.toString());
      }

      // Add in the user's where clause
      if (!TextUtils.isEmpty(userWhere)) {
          // The user clause is wrapped in parentheses so an OR inside it cannot escape the _id
          // condition.
          if (!TextUtils.isEmpty(where)) {
              out.where = where + " AND (" + userWhere + ")";
          } else {
              out.where = userWhere;
          }
      } else {
          out.where = where;
      }
  }

  /**
   * Inserts into the table the URI names and returns the URI with the new row id appended. It
   * returns null when insert reports no positive id, and it throws for an unknown volume or URI.
   */
  private Uri insertInternal(Uri uri, ContentValues initialValues) {
      ContentValues values;
      long rowId;
      int match = URI_MATCHER.match(uri);
      DBAdapter database = getDatabaseForUri(uri);


      if (database == null) {
          throw new UnsupportedOperationException("Unknown URI: " + uri);
      }
      SQLiteDatabase db = database.getWritableDatabase();
      Uri newUri = null;

      // A null initialValues becomes an empty ContentValues. With "_id" as the null-column hack,
      // an empty insert still adds a row.
      if(initialValues == null) {
          values = new ContentValues();
      } else {
          values = initialValues;
      }

      switch (match) {
          case _HIGHLIGHTS:
            rowId = db.insert("highlights", "_id", values);
            if (rowId > 0) {
                newUri = ContentUris.withAppendedId(uri, rowId);
            }
            break;

          case _HIGHLIGHTS_ID:
            // For item URIs the values are copied and inserted as they are. The URI's id is not
            // written into the row, and the new id is appended after it, such as highlights/5/17.
            values = new ContentValues(values);
            rowId = db.insert("highlights", "_id", values);
            if (rowId > 0) {
                newUri = ContentUris.withAppendedId(uri, rowId);
            }
            break;

          case _LAST_READING_POINTS:
            rowId = db.insert("last_reading_points", "_id", values);
            if (rowId > 0) {
                newUri = ContentUris.withAppendedId(uri, rowId);
            }
            break;

          case _LAST_READING_POINTS_ID:
            values = new ContentValues(values);
            rowId = db.insert("last_reading_points", "_id", values);
            if (rowId > 0) {
                newUri = ContentUris.withAppendedId(uri, rowId);
            }
            break;

          default:
              throw new UnsupportedOperationException("Invalid URI " + uri);
      }

      return newUri;
  }

  /**
   * Carries the two results of getTableAndWhere; one shared instance is reused across calls.
   */
  private static final class GetTableAndWhereOutParameter {
      public String table;
      public String where;
  }

  static {
      // '*' matches any volume name and '#' only a numeric id, so every item URI has its id at
      // path segment 3.
      URI_MATCHER.addURI("com.bn.nook.drpreader.providers", "*/data/highlights", _HIGHLIGHTS);
      URI_MATCHER.addURI("com.bn.nook.drpreader.providers", "*/data/highlights/#", _HIGHLIGHTS_ID);
      URI_MATCHER.addURI("com.bn.nook.drpreader.providers", "*/data/last_reading_points", _LAST_READING_POINTS);
      URI_MATCHER.addURI("com.bn.nook.drpreader.providers", "*/data/last_reading_points/#", _LAST_READING_POINTS_ID);
  }
}
