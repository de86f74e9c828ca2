/*
 * Serves a synced "info" table of recommendations through a content provider, leaving sync and
 * general queries to SyncedContentProvider. onCreate registers the "info" path as code 1 and
 * "distinct_info" as code 2 with the inherited uriMatcher. createDatabaseHelper also keeps a
 * writable database, which only the distinct query uses. query answers code 2 itself and passes
 * every other URI to the superclass.
 */
package bn.ereader.social.providers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import bn.ereader.config.CloudServiceConfig;
import bn.ereader.util.DebugLog;
import bn.services.cloudservice.providers.SyncTableConfig;
import bn.services.cloudservice.providers.SyncedContentProvider;

/**
 * Synced content provider for the recommendation info table.
 */
public class RecommendationProvider extends SyncedContentProvider {

  private static final String AUTHORITY = "com.lorvoro.app.lib.providers.social.recommend";
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
  public static final Uri DISTINCT_INFO_URI = Uri.withAppendedPath(CONTENT_URI, "distinct_info");
  public static final Uri CLIENT_URI = Uri.withAppendedPath(CONTENT_URI, "client");
  public static final Uri SYNC_IN_URI = Uri.withAppendedPath(CONTENT_URI, "syncin");
  public static final Uri SYNC_ACK_URI = Uri.withAppendedPath(CONTENT_URI, "syncack");
  public static final Uri SYNC_OUT_ADDS_URI = Uri.withAppendedPath(CONTENT_URI, "syncoutadds");
  public static final Uri SYNC_OUT_UPDATES_URI = Uri.withAppendedPath(CONTENT_URI, "syncoutupdates");
  public static final Uri SYNC_OUT_DELETES_URI = Uri.withAppendedPath(CONTENT_URI, "syncoutdeletes");
  private static final int DISTINCT_INFO = 2;

  /**
   * Set in createDatabaseHelper; the distinct query needs it set before it runs.
   */
  private SQLiteDatabase database;

  @Override
  protected final String getAuthority() {
    return AUTHORITY;
  }

  @Override
  protected final String getTableName(Uri uri) {
    // Every URI maps to the single "info" table.
    return "info";
  }

  @Override
  protected final SQLiteOpenHelper createDatabaseHelper() {
    RecommendationDbHelper dbHelper = new RecommendationDbHelper(getContext());
    this.database = dbHelper.getWritableDatabase();
    return dbHelper;
  }

  @Override
  protected final SyncTableConfig[] getTableSpecs() {
    return new SyncTableConfig[]{new SyncTableConfig("info", true)};
  }

  @Override
  public String getType(Uri uri) {
    // The same single-item type is returned for every URI, including ones that give many rows.
    return "vnd.android.cursor.item/vnd.nook.recommendations";
  }

  @Override
  public boolean onCreate() {
    super.onCreate();
    DebugLog.log("RecommendationProvider", "onCreate() called");
    uriMatcher.addURI(AUTHORITY, "info", 1);
    uriMatcher.addURI(AUTHORITY, "distinct_info", 2);
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    if (CloudServiceConfig.D) Log.d("RecommendationProvider", "query: uri=" + uri);
    Cursor c;
    switch (uriMatcher.match(uri)) {
      case DISTINCT_INFO: {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("info");
        // Grouping by product_ean returns one row per product even when several recommendations
        // share it; the caller's projection is ignored in favor of these fixed columns.
        qb.setDistinct(true);
        // Strict mode makes the builder reject projections or selections that try to reach outside
        // the listed columns and table.
        qb.setStrict(true);
        String[] columns = new String[]{"product_ean", "_id", "product_title", "product_author", "product_thumb_image_url"};
        // An empty sort order becomes null, so the query has no ORDER BY.
        String order = TextUtils.isEmpty(sortOrder) ? null : sortOrder;
        c = qb.query(this.database, columns, selection, selectionArgs, "product_ean", null, order);
        break;
      }
      default: {
        c = super.query(uri, projection, selection, selectionArgs, sortOrder);
      }
    }
    return c;
  }
}
