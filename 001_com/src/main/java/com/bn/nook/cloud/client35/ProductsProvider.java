/*
 * Serves a library database of purchased products, side-loaded documents, per-profile entitlements
 * and profile settings through a content provider built on SyncedContentProvider. onCreate maps
 * each contract URI to an integer code. query, insert, update and delete turn that code into a
 * table or view name with getTable, then either run their own SQL against the helper's database or
 * pass the call to the superclass. The inner DatabaseHelper owns products.db and, on upgrade,
 * alters the tables and rebuilds a family of SQL views that merge products, periodical issues,
 * subscriptions and documents per profile. The direct SQL paths all read the shared myDBHelper
 * field, which getDatabaseHelper fills.
 */
package com.bn.nook.cloud.client35;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bn.nook.cloud.iface.SyncedContentProvider;
import com.bn.provider.utils.SyncedDatabaseUtils;

public class ProductsProvider extends SyncedContentProvider
{
  /**
   * Not final, and never reassigned in the shown code, so it stays true. Every guarded Log.d below
   * therefore runs, and so does the sqlite_master dump in query's error handler. The
   * DEBUG_DUPE_COUNT branch also depends on it and returns a null cursor whenever this flag is
   * false.
   */
  private boolean DEBUG_ENABLED = true;
  
  /**
   * Upper bound on tries for the library-item queries. The attempt counter runs 1 to 3, and only
   * attempts 1 and 2 fetch the readable database again before the next try.
   */
  private final int MAX_QUERY_ATTEMPTS = 3;
  
  /**
   * Matches incoming URIs against the patterns added in onCreate. Anything else gives NO_MATCH
   * (-1), which getTable maps to Products and getType maps to the single-item MIME type.
   */
  private final UriMatcher syncCodeUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  
  /**
   * Assigned only by getDatabaseHelper, and dereferenced without a null check by every direct
   * query, insert, update, delete and recreateTables path. Those paths throw NullPointerException
   * if they run while it is still null.
   */
  SQLiteOpenHelper myDBHelper = null;
  
  // URI codes registered with syncCodeUriMatcher
  private static final int PRODUCTS = 100;
  private static final int PRODUCT = 101;
  private static final int SIDELOADED_CONTENT = 102;
  private static final int DOC = 103;
  private static final int LIBRARY_ITEMS = 104;
  private static final int DROP_PRODUCTS = 105;
  private static final int UPDATE_DL_PROGRESS = 106;
  private static final int LIBRARY_ITEMS_V2 = 108;
  private static final int DROP_DOCS = 109;
  private static final int DEBUG_DUPE_COUNT = 110;
  private static final int PROFILE_SETTINGS = 111;
  private static final int LIB_ITEMS_CURRENT_PROFILE = 112;
  private static final int PRODUCTS_FOR_CURRENT_PROFILE = 113;
  private static final int ALL_PRODUCTS_FOR_CURRENT_PROFILE = 114;
  private static final int LIB_STACK_CURRENT_PROFILE = 115;
  private static final int LIBRARY_ITEMS_V2_WITHOUT_SIDELOADED = 116;
  private static final int LIB_ITEMS_WITHOUT_SIDELOADED_CURRENT_PROFILE = 117;
  private static final int ENTITLEMENTS_UPDATE_LOCAL_COL = 118;
  private static final int ENTITLEMENTS_FOR_SIDE_LOADED_CONTENT = 119;
  private static final int PERSISTING_LAST_READ = 120;
  private static final int LIB_ITEM_COUNT = 121;
  private static final int PRODUCTS_SEARCH = 123;
  private static final int PRODUCTS_SEARCH_SUGGESTS = 124;
  private static final int VIEW_ALL_ITEMS_FILTER = 125;
  private static final int VIEW_BOOKS_FILTER = 126;
  private static final int VIEW_MAGAZINES_FILTER = 127;
  private static final int VIEW_NEWS_PAPER_FILTER = 128;
  private static final int VIEW_ARCHIVE_FILTER = 129;
  private static final int VIEW_EVERYTHING_ELSE_FILTER = 130;
  private static final int VIEW_MY_DOCUMENTS_FILTER = 131;
  private static final int ALL_PRODUCTS_REGARDLESS_OF_SYNC_STATUS = 132;
  private static final int DOC_ITEM_COUNT = 133;

  /**
   * Strips a leading '/' from the path on API levels below 18.
   */
  private String stripLeadingSlash(String uriPath)
  {
    // UriMatcher before API 18 treats a leading '/' as an empty first path segment, so a pattern
    // such as "/abc" would never match there. Stripping it gives "abc". From API 18 on, the path
    // is returned as is. Null and empty paths pass through unchanged, and so does a path without a
    // leading slash.
    return Build.VERSION.SDK_INT < 18 && uriPath != null && uriPath.length() > 0 && uriPath.charAt(0) == '/'
            ? uriPath.substring(1) : uriPath;
  }

  @Override
  public boolean onCreate()
  {
    super.onCreate();
    Log.d("ProductsProvider", "onCreate() called");
    // Each contract URI's authority and path become one pattern. The bare words "product" and
    // "doc" on the following lines are single-segment paths registered under the products and
    // side-loaded authorities. The registrations stay in syncCodeUriMatcher for the life of this
    // provider instance, and getTable and getType consult it.
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_PRODUCTS.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_PRODUCTS.getPath()), PRODUCTS);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_PRODUCTS.getAuthority(), "product", PRODUCT);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_SIDELOADED_CONTENT.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_SIDELOADED_CONTENT.getPath()), SIDELOADED_CONTENT);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_SIDELOADED_CONTENT.getAuthority(), "doc", DOC);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_VIEW_LIB_ITEMS.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_VIEW_LIB_ITEMS.getPath()), LIBRARY_ITEMS);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_DROP_PRODUCTS.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_DROP_PRODUCTS.getPath()), DROP_PRODUCTS);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_DROP_DOCS.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_DROP_DOCS.getPath()), DROP_DOCS);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_UPDATE_DL_PROGRESS.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_UPDATE_DL_PROGRESS.getPath()), UPDATE_DL_PROGRESS);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_LIB_STACK_CURRENT_PROFILE.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_LIB_STACK_CURRENT_PROFILE.getPath() + "/*"),
            LIB_STACK_CURRENT_PROFILE);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_VIEW_LIB_ITEMS_V2.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_VIEW_LIB_ITEMS_V2.getPath()), LIBRARY_ITEMS_V2);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_VIEW_LIB_ITEMS_V2_WITHOUT_SIDELOADED.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_VIEW_LIB_ITEMS_V2_WITHOUT_SIDELOADED.getPath()),
            LIBRARY_ITEMS_V2_WITHOUT_SIDELOADED);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_DEBUG_DUPE_COUNT.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_DEBUG_DUPE_COUNT.getPath()), DEBUG_DUPE_COUNT);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.PROFILE_SETTINGS_CONTENT_URI.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.PROFILE_SETTINGS_CONTENT_URI.getPath()), PROFILE_SETTINGS);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_ENTITLEMENTS_UPDATE_LOCAL_COL.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_ENTITLEMENTS_UPDATE_LOCAL_COL.getPath()),
            ENTITLEMENTS_UPDATE_LOCAL_COL);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_ENTITLEMENTS_FOR_SIDE_LOADED_CONTENT.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_ENTITLEMENTS_FOR_SIDE_LOADED_CONTENT.getPath()),
            ENTITLEMENTS_FOR_SIDE_LOADED_CONTENT);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_PERSISTING_LAST_READ.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_PERSISTING_LAST_READ.getPath()), PERSISTING_LAST_READ);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_LIB_ITEM_COUNT.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_LIB_ITEM_COUNT.getPath()), LIB_ITEM_COUNT);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_DOC_ITEM_COUNT.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_DOC_ITEM_COUNT.getPath()), DOC_ITEM_COUNT);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_VIEW_LIB_ITEMS_CURRENT_PROFILE.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_VIEW_LIB_ITEMS_CURRENT_PROFILE.getPath()),
            LIB_ITEMS_CURRENT_PROFILE);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_VIEW_ALL_PRODUCTS_FOR_CURRENT_PROFILE.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_VIEW_ALL_PRODUCTS_FOR_CURRENT_PROFILE.getPath()),
            ALL_PRODUCTS_FOR_CURRENT_PROFILE);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_VIEW_LIB_ITEMS_WITH_OUT_SIDE_LOADED_CURRENT_PROFILE.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_VIEW_LIB_ITEMS_WITH_OUT_SIDE_LOADED_CURRENT_PROFILE.getPath()),
            LIB_ITEMS_WITHOUT_SIDELOADED_CURRENT_PROFILE);
    // Search and suggestion patterns also take one trailing segment, for example a base path
    // followed by a search term. getTable maps both resulting codes to
    // allproductsforcurrentprofile.
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_PRODUCTS_SEARCH.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_PRODUCTS_SEARCH.getPath() + "/*"), PRODUCTS_SEARCH);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_PRODUCTS_SEARCH_SUGGESTS.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_PRODUCTS_SEARCH_SUGGESTS.getPath() + "/*"),
            PRODUCTS_SEARCH_SUGGESTS);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_VIEW_ALL_ITEMS_FILTER_FOR_CURRENT_PROFILE.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_VIEW_ALL_ITEMS_FILTER_FOR_CURRENT_PROFILE.getPath()),
            VIEW_ALL_ITEMS_FILTER);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_VIEW_BOOKS_FILTER_FOR_CURRENT_PROFILE.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_VIEW_BOOKS_FILTER_FOR_CURRENT_PROFILE.getPath()),
            VIEW_BOOKS_FILTER);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_VIEW_MAGAZINES_FILTER_FOR_CURRENT_PROFILE.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_VIEW_MAGAZINES_FILTER_FOR_CURRENT_PROFILE.getPath()),
            VIEW_MAGAZINES_FILTER);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_VIEW_NEWS_PAPER_FILTER_FOR_CURRENT_PROFILE.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_VIEW_NEWS_PAPER_FILTER_FOR_CURRENT_PROFILE.getPath()),
            VIEW_NEWS_PAPER_FILTER);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_VIEW_ARCHIVE_FILTER_FOR_CURRENT_PROFILE.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_VIEW_ARCHIVE_FILTER_FOR_CURRENT_PROFILE.getPath()),
            VIEW_ARCHIVE_FILTER);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_VIEW_EVERYTHING_ELSE_FILTER_FOR_CURRENT_PROFILE.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_VIEW_EVERYTHING_ELSE_FILTER_FOR_CURRENT_PROFILE.getPath()),
            VIEW_EVERYTHING_ELSE_FILTER);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_VIEW_MY_DOCUMETS_FILTER_FOR_CURRENT_PROFILE.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_VIEW_MY_DOCUMETS_FILTER_FOR_CURRENT_PROFILE.getPath()),
            VIEW_MY_DOCUMENTS_FILTER);
    syncCodeUriMatcher.addURI(ProductsProviderAPI.CONTENT_URI_ALL_PRODUCTS_REGARDLESS_OF_SYNC_STATUS.getAuthority(),
            stripLeadingSlash(ProductsProviderAPI.CONTENT_URI_ALL_PRODUCTS_REGARDLESS_OF_SYNC_STATUS.getPath()),
            ALL_PRODUCTS_REGARDLESS_OF_SYNC_STATUS);
    return true;
  }

  /**
   * Maps a URI to the table or view name used by the direct SQL paths and by the debug logging.
   * Several codes share a name: PRODUCTS, PRODUCT and DROP_PRODUCTS all give Products. Any code
   * without a case also falls to the default and gives Products. That covers UPDATE_DL_PROGRESS,
   * DROP_DOCS, DEBUG_DUPE_COUNT, LIB_ITEM_COUNT, DOC_ITEM_COUNT,
   * ALL_PRODUCTS_REGARDLESS_OF_SYNC_STATUS and an unmatched URI.
   */
  protected String getTable(Uri uri)
  {
    if (DEBUG_ENABLED)
    {
      Log.d("ProductsProvider", "getTable() : uri.toString = " + uri.toString());
    }
    // Most returned names are views created by DatabaseHelper.createViews or createViewsNew. Only
    // Products, Docs, Entitlements, ProfileSettings and PersistingLastReadValues are tables in the
    // shown schema code.
    switch (syncCodeUriMatcher.match(uri))
    {
      case PRODUCTS:
      case DROP_PRODUCTS:
      case PRODUCT:
        return "Products";
      case SIDELOADED_CONTENT:
      case DOC:
        return "Docs";
      case LIBRARY_ITEMS:
        return "libraryitems";
      case LIBRARY_ITEMS_V2:
        return "libraryitems2";
      case PROFILE_SETTINGS:
        return "ProfileSettings";
      case LIB_ITEMS_CURRENT_PROFILE:
        return "libitemsforcurrentprofile";
      case PRODUCTS_FOR_CURRENT_PROFILE:
      case LIB_STACK_CURRENT_PROFILE:
        return "productsforcurrentprofile";
      case ALL_PRODUCTS_FOR_CURRENT_PROFILE:
        return "allproductsforcurrentprofile";
      case LIBRARY_ITEMS_V2_WITHOUT_SIDELOADED:
        return "libraryitems2withoutsideloaded";
      case LIB_ITEMS_WITHOUT_SIDELOADED_CURRENT_PROFILE:
        return "libitemsforcurrentprofilewithoutsideloadeditems";
      case ENTITLEMENTS_UPDATE_LOCAL_COL:
      case ENTITLEMENTS_FOR_SIDE_LOADED_CONTENT:
        return "Entitlements";
      case PERSISTING_LAST_READ:
        return "PersistingLastReadValues";
      case PRODUCTS_SEARCH:
      case PRODUCTS_SEARCH_SUGGESTS:
        return "allproductsforcurrentprofile";
      case VIEW_ALL_ITEMS_FILTER:
        return "VIEW_ALL_ITEMS_FILTER_FOR_CURRENT_PROFILE";
      case VIEW_BOOKS_FILTER:
        return "productsforbooksfilterview";
      case VIEW_MAGAZINES_FILTER:
        return "VIEW_MAGAZINES_FILTER_FOR_CURRENT_PROFILE";
      case VIEW_NEWS_PAPER_FILTER:
        return "VIEW_NEWS_PAPER_FILTER_FOR_CURRENT_PROFILE";
      case VIEW_ARCHIVE_FILTER:
        return "VIEW_ARCHIVE_FILTER_FOR_CURRENT_PROFILE";
      case VIEW_EVERYTHING_ELSE_FILTER:
        return "VIEW_EVERYTHING_ELSE_FILTER_FOR_CURRENT_PROFILE";
      case VIEW_MY_DOCUMENTS_FILTER:
        return "productsformydocumentsfilterview";
      default:
        return "Products";
    }
  }

  @Override
  protected SyncedContentProvider.TableInfo[] getTableInfoArray()
  {
    // Lists the four tables handed to the superclass, each paired with a boolean whose meaning
    // SyncedContentProvider defines. PersistingLastReadValues and all views are not listed here.
    return new SyncedContentProvider.TableInfo[] {
            new SyncedContentProvider.TableInfo("Products", true),
            new SyncedContentProvider.TableInfo("Docs", false),
            new SyncedContentProvider.TableInfo("Entitlements", true),
            new SyncedContentProvider.TableInfo("ProfileSettings", false)};
  }

  @Override
  protected String getProviderAuthority()
  {
    return ProductsProviderAPI.CONTENT_URI_PRODUCTS.getAuthority();
  }

  @Override
  protected SQLiteOpenHelper getDatabaseHelper()
  {
    // Builds a new helper on each call and overwrites the field. Whichever helper was built last
    // is the one all direct SQL in this class uses.
    myDBHelper = new DatabaseHelper();
    return myDBHelper;
  }

  @Override
  public String getType(Uri uri)
  {
    // Only PRODUCTS and SIDELOADED_CONTENT report the directory (multi-row) type. PRODUCT, DOC,
    // every other code and NO_MATCH fall through to the single-item type.
    switch (syncCodeUriMatcher.match(uri))
    {
      case PRODUCTS:
      case SIDELOADED_CONTENT:
        return "vnd.android.cursor.dir/vnd.nook.books";
      case PRODUCT:
      case DOC:
      default:
        return "vnd.android.cursor.item/vnd.nook.books";
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    // getTable uses this class's matcher, while the branch code comes from getSyncCodeForUri in
    // the superclass. Each branch below compares that code against this class's constants.
    String table = getTable(uri);
    int uricode = getSyncCodeForUri(uri);
    // Feeds the timing line in the finally block, which is logged whether the query returns
    // normally or throws.
    long startTime = System.currentTimeMillis();
    Cursor cursor = null;
    SQLiteDatabase db;
    try
    {
      // The seven filter views ignore the caller's selection and selectionArgs and apply only the
      // projection and sortOrder. A sortOrder such as "recent DESC" works because every filter
      // view defines a recent column.
      if (uricode == VIEW_ALL_ITEMS_FILTER || uricode == VIEW_BOOKS_FILTER
              || uricode == VIEW_MAGAZINES_FILTER || uricode == VIEW_NEWS_PAPER_FILTER
              || uricode == VIEW_ARCHIVE_FILTER || uricode == VIEW_EVERYTHING_ELSE_FILTER
              || uricode == VIEW_MY_DOCUMENTS_FILTER)
      {
        String groupBy = null;
        if (DEBUG_ENABLED)
        {
          Log.d("ProductsProvider", uri + " Select *  From " + table + " Order By " + sortOrder + " URICode :" + uricode);
        }
        // The my-documents view joins Docs to Entitlements, which can yield one row per matching
        // entitlement. Grouping by EAN again keeps one row per document ean.
        if (uricode == VIEW_MY_DOCUMENTS_FILTER)
        {
          groupBy = "EAN";
        }
        db = myDBHelper.getReadableDatabase();
        cursor = db.query(table, projection, null, null, groupBy, null, sortOrder);
      }
      else if (ProductsProviderAPI.CONTENT_URI_PRODUCTS_SEARCH_SUGGESTS.equals(uri))
      {
        // This branch is chosen by exact equality with the suggestion base URI, not by uricode.
        // selectionArgs must hold at least one element, since element 0 is the search term. A null
        // or empty array throws here, before any SQL runs.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("allproductsforcurrentprofile");
        // The term is wrapped in % wildcards and passed to appendWhereEscapeString, which writes
        // it as a quoted SQL string literal, so a quote inside the term cannot end the literal.
        // With the term "cat" the built clause reads title LIKE '%cat%' OR contributors LIKE
        // '%cat%'.
        String likePattern = "%" + selectionArgs[0] + "%";
        qb.appendWhere("title LIKE ");
        qb.appendWhereEscapeString(likePattern);
        qb.appendWhere(" OR contributors LIKE ");
        qb.appendWhereEscapeString(likePattern);
        // SearchManager reads suggestion text from a column named suggest_text_1, so the title is
        // aliased to that name and _id is kept for the cursor.
        String[] suggestProjection = new String[] {"_id", "title as suggest_text_1"};

        // Every suggestion request broadcasts the raw term with action "filterText" under the
        // extra key shown, for any receiver registered for it. The broadcast goes out before the
        // query runs, so it is sent even if the query then fails.
        Intent intent = new Intent();
        intent.setAction("filterText");
        intent.putExtra("bn.ereader.intent.action.INTENT_FILTER_REAL_TIME", selectionArgs[0]);
        getContext().sendBroadcast(intent);

        // Passed to qb.query as the selection. SQLiteQueryBuilder joins it to the appendWhere
        // clause with AND, giving (title LIKE … OR contributors LIKE …) AND (0 = 1).
        String where = "0 = 1";
        if (DEBUG_ENABLED)
        {
          Log.d("ProductsProvider", new StringBuilder().append("URI : ").append(uri)
                  .append(" ProductProvider.SEARCH case ").append(uri).append(" Select ")
                  .append(suggestProjection != null && suggestProjection.length > 0 ? TextUtils.join(" , ", suggestProjection) : " ")
                  .append(" From ").append(table).append(" Where  ").append(where).append("  ")
                  .append(String.format("%s LIKE '%%%s%%' OR %s LIKE '%%%s%%'", "contributors", selectionArgs[0], "title", selectionArgs[0]))
                  .append(" Order By ").append(sortOrder).append(" URICode :").append(uricode).toString());
        }
        db = myDBHelper.getReadableDatabase();
        cursor = qb.query(db, suggestProjection, where, null, null, null, null);
        // Registering this URI means a ContentResolver.notifyChange on the same URI reaches the
        // cursor's content observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
      }
      else if (uricode == PRODUCTS || uricode == PRODUCT || uricode == SIDELOADED_CONTENT
              || uricode == DOC || uricode == LIBRARY_ITEMS || uricode == ALL_PRODUCTS_FOR_CURRENT_PROFILE)
      {
        // Covers the base tables and the unfiltered product views. Rows whose syncStatus is 3 or 6
        // are hidden whatever the caller's selection says.
        db = myDBHelper.getReadableDatabase();
        // Hide rows that are deleted (3) or being deleted (6)
        String where = SyncedDatabaseUtils.appendSelection(selection, "syncStatus NOT IN (?,?)");
        // The caller's args go first and the strings "3" and "6" after them. The filter's two ?
        // placeholders must bind to those two strings, so their position in the combined selection
        // from appendSelection has to match this order.
        String[] whereArgs = SyncedDatabaseUtils.appendSelectionArgs(selectionArgs, Integer.toString(3), Integer.toString(6));
        if (DEBUG_ENABLED)
        {
          Log.d("ProductsProvider", new StringBuilder().append("ProductProvider Query : ").append(uri).append(" Select ")
                  .append(projection != null && projection.length > 0 ? TextUtils.join(" , ", projection) : " ")
                  .append(" From ").append(table).append(" Where  ").append(where).append("  ")
                  .append(whereArgs != null && whereArgs.length > 0 ? TextUtils.join(" , ", whereArgs) : " ")
                  .append(" Order By ").append(sortOrder).append(" URICode :").append(uricode).toString());
        }
        cursor = db.query(table, projection, where, whereArgs, null, null, sortOrder);
      }
      else if (uricode == LIB_ITEMS_CURRENT_PROFILE || uricode == LIB_ITEMS_WITHOUT_SIDELOADED_CURRENT_PROFILE
              || uricode == LIBRARY_ITEMS_V2 || uricode == LIBRARY_ITEMS_V2_WITHOUT_SIDELOADED)
      {
        // The four library-item views are wrapped in a subquery that adds a computed recent
        // column. Callers can then sort these views by recent even though the views themselves do
        // not define it.
        db = myDBHelper.getReadableDatabase();
        // The three terms are scaled so that a last-read flag dominates, because islastread 1
        // becomes 10,000,000,000,000. Example: lastAccessedDate 5,000, dateAdded 7 and islastread
        // 0 give MAX(5,000, 7,000, 0) = 7,000. With islastread 1 the result is 10,000,000,000,000
        // unless another term is larger. SQLite's multi-argument MAX returns NULL if any argument
        // is NULL, so each term goes through IFNULL first.
        String islastread = "(IFNULL(islastread, 0) * 10000000000000)";
        String lastAccessedDate = "IFNULL(lastAccessedDate,0)";
        String dateAdded = "(IFNULL(dateAdded,0))*1000";
        // db.query puts this parenthesised SELECT after FROM, so it acts as a derived table. The
        // projection, the where clause and sortOrder then apply to its columns, recent included.
        String recentTable = "(SELECT *, MAX(" + lastAccessedDate + ", " + dateAdded + ", " + islastread + ") AS recent FROM " + table + ")";
        // Each SQL line comment ends at its newline, so NOT syncStatus IN (3,6) and anything
        // appended after it stay live SQL. Joining these lines would comment out the filter. The
        // statuses are literals, so they take no bind arguments.
        String where = "    -- 3:DELETE\n    -- 6:DELETE IN PROGRESS\n    NOT syncStatus IN (3,6) \n";
        // The caller's selection is added after AND in brackets. The filter uses literal
        // values, so selectionArgs bind only to the caller's placeholders and are passed through
        // unchanged.
        if (!TextUtils.isEmpty(selection))
        {
          where = where + " AND (" + selection + ")";
        }
        if (DEBUG_ENABLED)
        {
          Log.d("ProductsProvider", new StringBuilder().append("ProductProvider Query : ").append(uri).append(" Select ")
                  .append(projection != null && projection.length > 0 ? TextUtils.join(" , ", projection) : " ")
                  .append(" From ").append(recentTable).append(" Where  ").append(where).append("  ")
                  .append(selectionArgs != null && selectionArgs.length > 0 ? TextUtils.join(" , ", selectionArgs) : " ")
                  .append(" Order By ").append(sortOrder).append(" URICode :").append(uricode).toString());
        }
        // Any Exception triggers a retry, not only SQLiteException. After attempt 3 fails, the
        // loop ends with cursor still null, and query returns that null instead of throwing.
        int attempt = 0;
        while (attempt < MAX_QUERY_ATTEMPTS)
        {
          attempt++;
          try
          {
            cursor = db.query(recentTable, projection, where, selectionArgs, null, null, sortOrder);
            break;
          }
          catch (Exception e)
          {
            if (attempt < MAX_QUERY_ATTEMPTS)
            {
              if (DEBUG_ENABLED)
              {
                Log.e("ProductsProvider", "Caught " + e.toString() + "! Re-opening database & trying again... attempt #" + attempt);
              }
              db = myDBHelper.getReadableDatabase();
            }
            else
            {
              Log.e("ProductsProvider", "Still failing at attempt #" + attempt + ", aborting!! Exception = " + e.toString());
            }
          }
        }
      }
      else if (uricode == LIB_STACK_CURRENT_PROFILE)
      {
        // ACTIVE_ALL is the fallback. valueOf throws for a segment that names no constant and for
        // a null segment, and the catch below keeps the default in both cases.
        ProductsProviderAPI.ContentState contentState = ProductsProviderAPI.ContentState.ACTIVE_ALL;
        try
        {
          contentState = ProductsProviderAPI.ContentState.valueOf(uri.getLastPathSegment());
        }
        catch (Exception e)
        {
          // unknown state: keep ACTIVE_ALL
        }
        db = myDBHelper.getReadableDatabase();
        String stackView;
        // Only ARCHIVED selects the archive stack view. Every other state, ACTIVE_ALL included,
        // reads the active one. Selection, selectionArgs and sortOrder are not applied to either
        // view.
        switch (contentState)
        {
          case ARCHIVED:
            stackView = "stackdatadisplaystatusarchive";
            break;
          default:
            stackView = "stackdatadisplaystatusactive";
            break;
        }
        if (DEBUG_ENABLED)
        {
          Log.d("ProductsProvider", "LIB_STACK_FOR_CURRENT_PROFILE URI : " + uri + "  " + stackView);
        }
        cursor = db.query(stackView, projection, null, null, null, null, null);
      }
      else if (uricode == PERSISTING_LAST_READ)
      {
        // PersistingLastReadValues is read in full. Selection, selectionArgs and sortOrder are
        // ignored.
        db = myDBHelper.getReadableDatabase();
        cursor = db.query(table, projection, null, null, null, null, null);
      }
      else if (uricode == ENTITLEMENTS_UPDATE_LOCAL_COL)
      {
        db = myDBHelper.getReadableDatabase();
        // Honours the caller's selection and args, but applies no syncStatus filter and no sort
        // order.
        cursor = db.query(table, projection, selection, selectionArgs, null, null, null);
      }
      else if (uricode == DROP_PRODUCTS)
      {
        // No cursor is created in this branch, so after recreateTables runs the query returns
        // null.
        recreateTables();
      }
      else if (uricode == DROP_DOCS)
      {
        // Also returns a null cursor. The logged number is whatever deleteAllDocsRows returns.
        int recs = deleteAllDocsRows();
        if (DEBUG_ENABLED)
        {
          Log.d("ProductsProvider", "DELETED ALL " + recs + " records from MY DOCS");
        }
      }
      else if (uricode == DEBUG_DUPE_COUNT)
      {
        if (DEBUG_ENABLED)
        {
          db = myDBHelper.getReadableDatabase();
          // Counts Products rows per ean, giving one cnt row for each distinct ean. Example: eans
          // A, A and B give cnt rows 2 and 1. The caller's selection, such as cnt > 1, then
          // filters those counts.
          String countTable = "(SELECT COUNT(*) AS cnt FROM Products GROUP BY ean)";
          cursor = db.query(countTable, projection, selection, selectionArgs, null, null, null);
        }
      }
      else if (uricode == LIB_ITEM_COUNT)
      {
        db = myDBHelper.getReadableDatabase();
        // Yields a single row whose cnt is the total number of Products rows, including rows with
        // syncStatus 3 or 6. The caller's selection applies to that one row.
        String countTable = "(SELECT COUNT(*) AS cnt FROM Products)";
        cursor = db.query(countTable, projection, selection, selectionArgs, null, null, null);
      }
      else if (uricode == DOC_ITEM_COUNT)
      {
        db = myDBHelper.getReadableDatabase();
        // The same single-row total for Docs.
        String countTable = "(SELECT COUNT(*) AS cnt FROM Docs)";
        cursor = db.query(countTable, projection, selection, selectionArgs, null, null, null);
      }
      else
      {
        if (DEBUG_ENABLED)
        {
          Log.d("ProductsProvider", new StringBuilder().append("ProductProvider SYNC Query : ").append(uri)
                  .append(" Select ").append(" From ").append(table).append(" Where  : ")
                  .append(selectionArgs != null && projection != null && projection.length > 0 ? TextUtils.join(" , ", projection) : " ")
                  .append(" Order By ").append(sortOrder).append(" URICode :").append(uricode).toString());
        }
        // Every code not handled above goes to SyncedContentProvider.query with the caller's
        // arguments unchanged. Examples are PROFILE_SETTINGS, UPDATE_DL_PROGRESS and
        // PRODUCTS_SEARCH.
        cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
      }
      return cursor;
    }
    catch (SQLiteException e)
    {
      // The schema dump runs only for the stack URI and lists what sqlite_master holds when a
      // stack view query fails. The exception is then rethrown unchanged, so the caller still
      // receives it.
      if (DEBUG_ENABLED && uricode == LIB_STACK_CURRENT_PROFILE)
      {
        Log.d("ProductsProvider", "SQLiteException occurred for uri code LIB_STACK_FOR_CURRENT_PROFILE, dumping sqlite_master");
        Cursor schema = myDBHelper.getReadableDatabase().rawQuery("select * from sqlite_master", new String[0]);
        DatabaseUtils.dumpCursor(schema);
        schema.close();
      }
      throw e;
    }
    finally
    {
      if (DEBUG_ENABLED)
      {
        Log.d("ProductsProvider", "Query URI : " + uri + " Time : " + Long.toString(System.currentTimeMillis() - startTime));
      }
    }
  }

  /**
   * The notifyClients flag chooses whether a successful direct insert calls notifyClients.
   * Product, document and download-progress URIs insert one row directly, and the side-loaded
   * entitlement URI runs a bulk INSERT … SELECT. Everything else goes to super.insert, which does
   * not receive the flag.
   */
  public Uri insert(Uri uri, ContentValues values, boolean notifyClients)
  {
    String table = getTable(uri);
    long startTime = System.currentTimeMillis();
    try
    {
      // A null map becomes empty so the direct insert can still run. db.insert then uses the
      // nullColumnHack "luid" to write a row with only luid set to NULL, because SQLite rejects an
      // INSERT naming no columns.
      if (values == null)
      {
        values = new ContentValues();
      }
      SQLiteDatabase db = myDBHelper.getWritableDatabase();
      int uriCode = getSyncCodeForUri(uri);
      if (uriCode == PRODUCTS || uriCode == PRODUCT || uriCode == SIDELOADED_CONTENT || uriCode == DOC
              || uriCode == UPDATE_DL_PROGRESS)
      {
        if (DEBUG_ENABLED)
        {
          Log.d("ProductsProvider", "URI : " + uri + " Insert Overridden UriCode" + uriCode + " notifyClients : " + notifyClients);
        }
        // UPDATE_DL_PROGRESS has no case in getTable, so it inserts into Products. insert returns
        // -1 on failure, which becomes a null Uri. Otherwise the new row id is appended, so row 42
        // on a base URI gives that URI with /42 added.
        long addedRowId = db.insert(table, "luid", values);
        if (addedRowId < 0L)
        {
          return null;
        }
        uri = ContentUris.withAppendedId(uri, addedRowId);
        if (notifyClients)
        {
          notifyClients(uri);
        }
        return uri;
      }
      // For one profile, adds an Entitlements row for each distinct Docs ean that the profile is
      // not yet entitled to, so a second identical run adds nothing. Example: Docs holds eans A
      // and B and the profile already has A. Only B is inserted, with productType 5, zeros in the
      // other status columns and the caller's isEntitled value.
      if (uriCode == ENTITLEMENTS_FOR_SIDE_LOADED_CONTENT)
      {
        // Entitle the given profile to every side-loaded doc it is not yet entitled to
        String sql = "Insert Into Entitlements(profileid, ean, productType, syncStatus, lockerDeliveryId, ejected, banished, isEntitled) Select distinct ?, ean, 5, 0, 0, 0, 0, ?  from docs Where Not exists(select * from Entitlements Where Entitlements.profileid = ? and Entitlements.ean = docs.ean);";
        // The array order follows the three placeholders: profileId for the selected profileid
        // column, isEntitled for the isEntitled column, then profileId again inside NOT EXISTS. A
        // missing key makes getAsString return null.
        Object[] bindArgs = new Object[] {values.getAsString("profileId"), values.getAsString("isEntitled"),
                values.getAsString("profileId")};
        if (DEBUG_ENABLED)
        {
          Log.d("ProductsProvider", "URI : " + uri + "ENTITLEMENTS_FOR_SIDE_LOADED_CONTENT : " + sql + " notifyClients : false");
        }
        try
        {
          db.execSQL(sql, bindArgs);
        }
        catch (SQLException e)
        {
          // A failed insert is logged and null is returned, so the caller can tell success from
          // failure.
          Log.e("ProductsProvider", "Insert failed!!! URI = ENTITLEMENTS_FOR_SIDE_LOADED_CONTENT, sql = " + sql);
          Log.e("ProductsProvider", Log.getStackTraceString(e));
          return null;
        }
        if (notifyClients)
        {
          notifyClients(uri);
        }
        // Returns the request URI itself, without a row id, because the statement can add any
        // number of rows, none included.
        return uri;
      }
      if (DEBUG_ENABLED)
      {
        Log.d("ProductsProvider", "URI : " + uri + " Calling super.Insert notifyClients : " + notifyClients);
      }
      // The two-argument super.insert is called, so the notifyClients flag is not passed on.
      return super.insert(uri, values);
    }
    finally
    {
      if (DEBUG_ENABLED)
      {
        Log.d("ProductsProvider", "Insert URI : " + uri + " Time : " + Long.toString(System.currentTimeMillis() - startTime));
      }
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    // ContentResolver callers reach this override and so always ask for notification. In-class
    // callers can use the three-argument form with false.
    return insert(uri, values, true);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    // getTable runs before the code check, so the debug line shows Products for any URI that
    // getTable does not list.
    String table = getTable(uri);
    if (DEBUG_ENABLED)
    {
      Log.d("ProductsProvider", new StringBuilder().append("URI : ").append(uri).append(" Update Query : ")
              .append(" Update   ").append(" From ").append(table).append(" Where  : ").append(selection).append("  ")
              .append(selectionArgs != null && selectionArgs.length > 0 ? TextUtils.join(" , ", selectionArgs) : " ")
              .append(" notifyClients : true ").toString());
    }
    long startTime = System.currentTimeMillis();
    try
    {
      int uriCode = getSyncCodeForUri(uri);
      // These seven codes update with plain SQL. UPDATE_DL_PROGRESS resolves to Products through
      // getTable's default. ENTITLEMENTS_UPDATE_LOCAL_COL resolves to Entitlements and
      // PROFILE_SETTINGS to ProfileSettings.
      if (uriCode == PRODUCTS || uriCode == PRODUCT || uriCode == SIDELOADED_CONTENT || uriCode == DOC
              || uriCode == UPDATE_DL_PROGRESS || uriCode == PROFILE_SETTINGS || uriCode == ENTITLEMENTS_UPDATE_LOCAL_COL)
      {
        if (values == null)
        {
          values = new ContentValues();
        }
        SQLiteDatabase db = myDBHelper.getWritableDatabase();
        int updated = db.update(table, values, selection, selectionArgs);
        // No notification when no row changed, and none for profile-settings updates even when
        // rows did change.
        if (updated > 0 && uriCode != PROFILE_SETTINGS)
        {
          notifyClients(uri);
        }
        return updated;
      }
      // Other codes, view URIs included, go to SyncedContentProvider.update.
      return super.update(uri, values, selection, selectionArgs);
    }
    finally
    {
      if (DEBUG_ENABLED)
      {
        Log.d("ProductsProvider", "update URI : " + uri + " Time : " + Long.toString(System.currentTimeMillis() - startTime));
      }
    }
  }

  private int deleteAllDocsRows()
  {
    // A null where clause makes SQLiteDatabase.delete remove every row of Docs. Its return value
    // goes to the DROP_DOCS branch of query, which only logs it.
    return myDBHelper.getWritableDatabase().delete("Docs", null, null);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    String table = getTable(uri);
    int numRowsAffected;
    // Chosen by table name, not by code. Only URIs that getTable maps to Docs, namely
    // SIDELOADED_CONTENT and DOC, are deleted here. All others go to the superclass, including
    // those that fall to the default Products mapping.
    if (!table.equalsIgnoreCase("Docs"))
    {
      numRowsAffected = super.delete(uri, selection, selectionArgs);
    }
    else
    {
      SQLiteDatabase db = myDBHelper.getWritableDatabase();
      if (DEBUG_ENABLED)
      {
        Log.d("ProductsProvider", new StringBuilder().append("URI : ").append(uri).append(" Delete  ").append(" From ")
                .append(table).append(" Where  : ").append(selection).append("  ")
                .append(selectionArgs != null && selectionArgs.length > 0 ? TextUtils.join(" , ", selectionArgs) : " ")
                .append(" notifyClients : true ").toString());
      }
      // Deleting from Docs fires the onSideLoadedDelete trigger that onUpgrade creates, if it
      // exists in the database. That trigger removes Entitlements rows with the same ean whose
      // productType is not 5.
      numRowsAffected = db.delete(table, selection, selectionArgs);
      if (numRowsAffected > 0)
      {
        notifyClients(uri);
      }
    }
    return numRowsAffected;
  }

  private void recreateTables()
  {
    // Indexes go first, then views, then the Products and Entitlements tables. ProfileSettings and
    // PersistingLastReadValues are emptied rather than dropped, and Docs is not touched. IF EXISTS
    // lets each DROP succeed when the object is already gone, but the two DELETE statements throw
    // if their table is missing.
    SQLiteDatabase db = myDBHelper.getWritableDatabase();
    db.execSQL("DROP INDEX IF EXISTS idx_prod_ean");
    db.execSQL("DROP INDEX IF EXISTS idx_prod_id");
    db.execSQL("DROP INDEX IF EXISTS idx_prod_contribs");
    db.execSQL("DROP INDEX IF EXISTS idx_prod_dt_added");
    db.execSQL("DROP INDEX IF EXISTS idx_prod_title");
    db.execSQL("DROP INDEX IF EXISTS idx_prod_disp_status");
    db.execSQL("DROP INDEX IF EXISTS idx_prod_lend_status");
    db.execSQL("DROP INDEX IF EXISTS idx_prod_is_last_read");
    db.execSQL("DROP INDEX IF EXISTS idx_prod_sub_ean");
    db.execSQL("DROP INDEX IF EXISTS idx_prod_sort_title");
    db.execSQL("DROP INDEX IF EXISTS idx_prod_published_date");
    db.execSQL("DROP INDEX IF EXISTS idx_unique_prod_ean");
    db.execSQL("DROP INDEX IF EXISTS entitlements_profile_isentitled");
    db.execSQL("DROP INDEX IF EXISTS profileid_entitlements_index");
    db.execSQL("DROP INDEX IF EXISTS entitlements_lockerid_index");
    db.execSQL("DROP VIEW IF EXISTS libitemsforcurrentprofilewithoutsideloadeditems");
    db.execSQL("DROP VIEW IF EXISTS productswithfakecolsforsort");
    db.execSQL("DROP VIEW IF EXISTS productsforcurrentprofile");
    db.execSQL("DROP VIEW IF EXISTS allproductsforcurrentprofile");
    db.execSQL("DROP VIEW IF EXISTS libraryitems2withoutsideloaded");
    db.execSQL("DROP VIEW IF EXISTS libitemsforcurrentprofile");
    db.execSQL("DROP VIEW IF EXISTS libraryitems2");
    db.execSQL("DROP VIEW IF EXISTS libraryitems");
    db.execSQL("DROP TABLE IF EXISTS Products");
    db.execSQL("DELETE FROM ProfileSettings");
    db.execSQL("DROP TABLE IF EXISTS Entitlements");
    db.execSQL("DELETE FROM PersistingLastReadValues");
    // Ends by calling the helper's onCreate on the same database; in DatabaseHelper that method
    // only writes a log line.
    myDBHelper.onCreate(db);
  }

  /**
   * The hook that insert, update and delete call after a direct write. Its body is empty here, and
   * as a protected method it can be overridden.
   */
  protected void notifyClients(Uri uri)
  {
  }

/**
 * Opens products.db at schema version 23. SQLiteOpenHelper calls onUpgrade when the stored version
 * is lower, and all view building happens in that path.
 */
private class DatabaseHelper extends SQLiteOpenHelper
{
  /*
   * Instantiates an open helper for the provider's SQLite database.
   */
  public DatabaseHelper()
  {
    // getContext is the enclosing provider's, and a ContentProvider's context is null until the
    // provider is attached. The helper therefore has to be built after attachment.
    super(getContext(), "products.db", null, 23);
     if (DEBUG_ENABLED) {Log.d("ProductsProvider.DatabaseHelper", "new DatabaseHelper() called");}
  }

  
  private final String profileSettingsColumns = "profileid long, isCurrent int ";
		 
  /**
   * sqlite calls onCreate() if the specified database does not exist
   * @param db
   * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
   */
  @Override
  public void onCreate(SQLiteDatabase db)
  {
      Log.i("ProductsProvider.DatabaseHelper", "onCreate(): execution of this statement is proof that we are not upgrading from Client3.5.");
  }
  

  
  /**
   * sqlite calls onUpgrade() if the existing database version does not match the requested database version
   *
   * @param db
   * @param oldVersion
   * @param newVersion
   * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
      // Versions below 19 are rebuilt by dropping and recreating tables instead of altering them.
      // The else branch adds columns step by step for versions 19 to 21, then rebuilds every view
      // for any version from 19 up.
      if(oldVersion < 19)
      {
          db.execSQL("create table if not exists PersistingLastReadValues (ean text NOT NULL, lastreadtime  long,islastread long ) ;");
          
          // The last-read rows must be copied out before Products is dropped below. Only rows with
          // islastread = 1 are kept, carrying their ean and lastreadtime.
          db.execSQL("Insert Into PersistingLastReadValues(ean,lastreadtime,islastread) Select ean, lastreadtime, islastread from Products where islastread = 1");
          
          // --- INDEXES FOR PRODUCTS ---
          db.execSQL("DROP INDEX IF EXISTS idx_prod_ean");
          db.execSQL("DROP INDEX IF EXISTS idx_prod_id");
          db.execSQL("DROP INDEX IF EXISTS idx_prod_contribs");
          db.execSQL("DROP INDEX IF EXISTS idx_prod_dt_added");
          db.execSQL("DROP INDEX IF EXISTS idx_prod_title");
          db.execSQL("DROP INDEX IF EXISTS idx_prod_disp_status");
          db.execSQL("DROP INDEX IF EXISTS idx_prod_lend_status");
          db.execSQL("DROP INDEX IF EXISTS idx_prod_is_last_read");
          db.execSQL("DROP INDEX IF EXISTS idx_prod_sub_ean");
          db.execSQL("DROP INDEX IF EXISTS idx_prod_sort_title");
          db.execSQL("DROP INDEX IF EXISTS idx_prod_published_date");
          db.execSQL("DROP INDEX IF EXISTS idx_unique_prod_ean");
          db.execSQL("DROP INDEX IF EXISTS idx_prod_last_name_first_name");
          // --- INDEXES FOR DOCS ---
          db.execSQL("DROP INDEX IF EXISTS idx_docs_ean");
          db.execSQL("DROP INDEX IF EXISTS idx_docs_id");
          db.execSQL("DROP INDEX IF EXISTS idx_docs_contribs");
          db.execSQL("DROP INDEX IF EXISTS idx_docs_dt_added");
          db.execSQL("DROP INDEX IF EXISTS idx_docs_title");
          db.execSQL("DROP INDEX IF EXISTS idx_docs_disp_status");
          db.execSQL("DROP INDEX IF EXISTS idx_docs_lend_status");
          db.execSQL("DROP INDEX IF EXISTS idx_docs_is_last_read");
          db.execSQL("DROP INDEX IF EXISTS idx_docs_sub_ean");
          db.execSQL("DROP INDEX IF EXISTS idx_docs_sort_title");
          db.execSQL("DROP INDEX IF EXISTS idx_docs_last_name_first_name");
          // --- VIEWS ---
          db.execSQL("DROP VIEW IF EXISTS productswithfakecolsforsort");
          db.execSQL("DROP VIEW IF EXISTS productsforcurrentprofile");
          db.execSQL("DROP VIEW IF EXISTS allproductsforcurrentprofile");
          db.execSQL("DROP VIEW IF EXISTS libraryitems2withoutsideloaded");
          db.execSQL("DROP VIEW IF EXISTS libitemsforcurrentprofile");
          db.execSQL("DROP VIEW IF EXISTS libraryitems2");
          db.execSQL("DROP VIEW IF EXISTS libraryitems");
          
          // Products and Docs are dropped only after their indexes and views. This branch then
          // calls onCreate and does not run createViews or createViewsNew.
          db.execSQL("DROP TABLE IF EXISTS Products");
          db.execSQL("DROP TABLE IF EXISTS Docs");

          onCreate(db);
      }
      else
      {
          
          // The blocks in this branch are cumulative and keyed on oldVersion, so one upgrade runs
          // every block its starting version needs. Example: from 20 the first block is skipped
          // and the series and contributor blocks run. From 22 no column is added and only the
          // views are rebuilt.
          if(oldVersion == 19)
          {
              // ADD COLUMN fails if the column already exists, so each block must run only for
              // versions that lack those columns. The version tests on each block keep the sets
              // apart.
              db.execSQL("ALTER TABLE Products ADD COLUMN kidslastread int DEFAULT 0;");
              db.execSQL("ALTER TABLE Products ADD COLUMN kidsdateLastAccessed long DEFAULT 0;");
              
              db.execSQL("ALTER TABLE Docs ADD COLUMN kidslastread int DEFAULT 0;");
              db.execSQL("ALTER TABLE Docs ADD COLUMN kidsdateLastAccessed long DEFAULT 0;");
              
              db.execSQL("UPDATE Products SET kidslastread =0 , kidsdateLastAccessed =0 ;");
              
              db.execSQL("DROP VIEW IF EXISTS libraryitems");
              db.execSQL("DROP VIEW IF EXISTS libraryitems2");
              db.execSQL("DROP VIEW IF EXISTS productswithfakecolsforsort");
              db.execSQL("DROP VIEW IF EXISTS docswithfakecolsforsort");
          }
          
          if(oldVersion == 19 || oldVersion == 20)
          {
              db.execSQL("ALTER TABLE Products ADD COLUMN seriesId int ;");
              db.execSQL("ALTER TABLE Products ADD COLUMN seriesNumber int ;");
              
              db.execSQL("ALTER TABLE Docs ADD COLUMN seriesId int ;");
              db.execSQL("ALTER TABLE Docs ADD COLUMN seriesNumber int ;");
          }
          
          if(oldVersion >= 19 && oldVersion <= 21)
          {
              db.execSQL("ALTER TABLE Products ADD COLUMN primaryContributorId int DEFAULT 0;");
              db.execSQL("ALTER TABLE Products ADD COLUMN primaryContributorLastName text collate localized;");
              db.execSQL("ALTER TABLE Products ADD COLUMN primaryContributorFirstName text collate localized;");
              
              db.execSQL("ALTER TABLE Docs ADD COLUMN primaryContributorId int DEFAULT 0;");
              db.execSQL("ALTER TABLE Docs ADD COLUMN primaryContributorLastName text collate localized;");
              db.execSQL("ALTER TABLE Docs ADD COLUMN primaryContributorFirstName text collate localized;");
              db.execSQL("ALTER TABLE Products ADD COLUMN purchasedEan text;");
              db.execSQL("ALTER TABLE Docs ADD COLUMN purchasedEan text;");
              // The trigger is dropped first so the one created next always carries this body.
              // After a Docs row is deleted, Entitlements rows for that ean are removed unless
              // their productType is 5.
              db.execSQL("drop trigger if exists onSideLoadedDelete");
              db.execSQL("create trigger if not exists onSideLoadedDelete after delete on Docs for each row  begin  delete from Entitlements where ean= old.ean and productType != 5 ; end");
          }
          
          // CREATE VIEW IF NOT EXISTS would keep an old definition, so all views are dropped
          // before being rebuilt. createViews runs first because the all-items view in
          // createViewsNew selects from sideloadedcontentforcurrentprofile, which createViews
          // builds.
          dropAllViews(db);                 
          //create all views
          createViews(db);
          createViewsNew(db);
      }
  }
  

  /**
   * Drops all 25 views that createViews and createViewsNew create, and no others. IF EXISTS lets
   * every statement succeed when a view is absent, so this can run from any starting version.
   */
  private void dropAllViews(SQLiteDatabase db)
  {
      db.execSQL("DROP VIEW IF EXISTS productsforcurrentprofile");
      db.execSQL("DROP VIEW IF EXISTS sideloadedcontentforcurrentprofile");
      db.execSQL("DROP VIEW IF EXISTS allproductsforcurrentprofile");
      db.execSQL("DROP VIEW IF EXISTS libraryitems");
      db.execSQL("DROP VIEW IF EXISTS productswithfakecolsforsort");
      db.execSQL("DROP VIEW IF EXISTS docswithfakecolsforsort");
      db.execSQL("DROP VIEW IF EXISTS libraryitems2withoutsideloaded");
      db.execSQL("DROP VIEW IF EXISTS libitemsforcurrentprofilewithoutsideloadeditems");
      db.execSQL("DROP VIEW IF EXISTS libitemsforcurrentprofile");
      db.execSQL("DROP VIEW IF EXISTS libraryitems2");
      db.execSQL("DROP VIEW IF EXISTS stackdatadisplaystatusarchive");
      db.execSQL("DROP VIEW IF EXISTS stackdatadisplaystatusactive");
      db.execSQL("DROP VIEW IF EXISTS stackdatadisplaystatusall");
      db.execSQL("DROP VIEW IF EXISTS productsforallitemsfilterview");
      db.execSQL("DROP VIEW IF EXISTS productsforbooksfilterview");
      db.execSQL("DROP VIEW IF EXISTS productsformydocumentsfilterview");
      db.execSQL("DROP VIEW IF EXISTS productsformagazinefilterview");
      db.execSQL("DROP VIEW IF EXISTS productsfornewspaperfilterview");
      db.execSQL("DROP VIEW IF EXISTS productsforarchivefilterview");
      db.execSQL("DROP VIEW IF EXISTS productsforeverythingelsefilterview");
      db.execSQL("DROP VIEW IF EXISTS VIEW_EVERYTHING_ELSE_FILTER_FOR_CURRENT_PROFILE");
      db.execSQL("DROP VIEW IF EXISTS VIEW_ALL_ITEMS_FILTER_FOR_CURRENT_PROFILE");
      db.execSQL("DROP VIEW IF EXISTS VIEW_MAGAZINES_FILTER_FOR_CURRENT_PROFILE");
      db.execSQL("DROP VIEW IF EXISTS VIEW_NEWS_PAPER_FILTER_FOR_CURRENT_PROFILE");
      db.execSQL("DROP VIEW IF EXISTS VIEW_ARCHIVE_FILTER_FOR_CURRENT_PROFILE");
  }
  
  private void createViews(SQLiteDatabase db)
  {
      // Links each Products row to a ProfileSettings profileid through Entitlements with
      // isentitled = 1. It adds that entitlement's lastAccessedDate and islastread, and includes
      // only productType 1, 2 and 3.
      String viewSQLTemplate = "CREATE VIEW IF NOT EXISTS productsforcurrentprofile\nAS\n Select Products.* , Entitlements.lastAccessedDate,Entitlements.islastread from ProfileSettings \n Join Entitlements On Entitlements.profileid = ProfileSettings.profileid\n Join Products On Products.ean = Entitlements.ean \n Where Entitlements.isentitled = 1 \n  AND Products.productType IN (1,2,3);";
      db.execSQL(viewSQLTemplate);
      
      // The same join for Docs, without a product type filter. GROUP BY EAN keeps one row per
      // document ean when several entitlements match.
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS sideloadedcontentforcurrentprofile\nAS\n Select Docs.* , Entitlements.lastAccessedDate,Entitlements.islastread from ProfileSettings \n Join Entitlements On Entitlements.profileid = ProfileSettings.profileid\n Join Docs On Docs.ean = Entitlements.ean \n Where Entitlements.isentitled = 1 group by EAN;";
      db.execSQL(viewSQLTemplate);
      
      //create view which joins the rows from products for current profile and the rows from docs for current profile
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS allproductsforcurrentprofile AS  SELECT * from productsforcurrentprofile UNION ALL SELECT * from sideloadedcontentforcurrentprofile  ;";
      // UNION ALL pairs columns by position, so the two source views need the same column count
      // and order. Both are Products.* or Docs.* plus the same two entitlement columns, and
      // onUpgrade adds each new column to both tables in the same order.
      db.execSQL(viewSQLTemplate);
      
      // Not filtered by profile: every Products row plus one row per Docs ean. The GROUP BY
      // belongs only to the second SELECT, and both parts append the kids columns under the names
      // lastAccessedDate and islastread.
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS libraryitems AS  SELECT * , kidsdateLastAccessed as lastAccessedDate, kidslastread as islastread from Products UNION ALL Select * , kidsdateLastAccessed as lastAccessedDate, kidslastread as islastread from Docs group by EAN ;";
      db.execSQL(viewSQLTemplate);
         
      //products with the kids columns aliased to the sort columns
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS productswithfakecolsforsort AS  SELECT * , kidsdateLastAccessed as lastAccessedDate, kidslastread as islastread from Products  ;";
      db.execSQL(viewSQLTemplate);
          
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS docswithfakecolsforsort AS Select * , kidsdateLastAccessed as lastAccessedDate, kidslastread as islastread from Docs group by EAN ;";
      db.execSQL(viewSQLTemplate);
          
      // A template with placeholders replaceViewName and replaceWithSOURCE, filled by
      // String.replace, which changes every occurrence. Its four UNION ALL parts give: items that
      // are neither subscriptions nor issues; and issues whose subscription record is absent, one
      // row per subscriptionEAN with numIssues from COUNT(*). The last two parts give each
      // subscription record with a summary of its ACTIVE issues, and then again with a summary of
      // its ARCHIVED issues. Each subscription therefore yields two rows.
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS  replaceViewName \nAS\n    --NON SUBSCRIPTION/ISSUE\n    SELECT \n    a._id, a.ean, a.title, a.firstName, a.middleName, a.lastName, a.contributors, a.isSample, a.sampleEan, a.formatCode, a.productCode, a.productType, a.mimeType, \n    a.isSubscription, a.subscriptionEAN, a.currentissueean, a.deliveryId, a.deliveryfrequency, a.displayStatus, a.isDownloadable, a.downloadRestrictionCause, a.isComingSoon,  \n    a.dateAdded, a.publishedDate, a.seriesTitle, a.publisher, a.soldBy, a.category, a.purchaseStatus, a.trialExpirationDate, a.lendable, a.lendStatus, a.lendId, a.lendMessage, a.lendStarted,  \n    a.lendExpires, a.lendee, a.lender, a.userRating, a.ratingCount, a.avgRating, a.pageCount, a.fileSize, a.shortSynopsis, a.smallImage, a.localThumbImage, a.largeImage, a.localCoverImage, a.lastAccessedDate, \n     a.islastread, a.storagelocation, a.isdownoading, a.downloadedPercentage, a.subscriptiontitle, a.dateofcurrentissue, a.lendpartytype, a.product_subtype_code, a.ebook_key, a.filePath, a.isNew, a.luid, a.syncStatus, a.mediaType, \n    a.ageRangeMin, a.ageRangeMax, a.primaryContributorLastName, a.primaryContributorFirstName,  0 AS numIssues \n    FROM replaceWithSOURCE  a \n    LEFT JOIN replaceWithSOURCE  b on a.sampleEAN = b.ean \n    WHERE\n        NOT (a.isSubscription=1 OR NOT a.subscriptionEAN IS NULL) AND (a.isSample=0 OR b.ean IS NULL) \n\n    UNION ALL \n\n    --ISSUES WITHOUT SUBSCRIPTION\n    SELECT \n    a._id, a.ean, a.title, a.firstName, a.middleName, a.lastName, a.contributors, a.isSample, a.sampleEan, a.formatCode, a.productCode, a.productType, a.mimeType, \n    a.isSubscription, a.subscriptionEAN, a.currentissueean, a.deliveryId, a.deliveryfrequency, a.displayStatus, a.isDownloadable, a.downloadRestrictionCause, a.isComingSoon,  \n    a.dateAdded, a.publishedDate, a.seriesTitle, a.publisher, a.soldBy, a.category, 3 AS purchaseStatus, a.trialExpirationDate, a.lendable, a.lendStatus, a.lendId, a.lendMessage, a.lendStarted,  \n    a.lendExpires, a.lendee, a.lender, a.userRating, a.ratingCount, a.avgRating, a.pageCount, a.fileSize, a.shortSynopsis, a.smallImage, a.localThumbImage, a.largeImage, a.localCoverImage, a.lastAccessedDate, \n     a.islastread, a.storagelocation, a.isdownoading, a.downloadedPercentage, a.subscriptiontitle, a.dateofcurrentissue, a.lendpartytype, a.product_subtype_code, a.ebook_key, a.filePath, a.isNew, a.luid, a.syncStatus, a.mediaType, \n    a.ageRangeMin, a.ageRangeMax, a.primaryContributorLastName, a.primaryContributorFirstName, count(*) AS numIssues \n    FROM replaceWithSOURCE a \n    WHERE\n        NOT a.subscriptionEAN IS NULL\n        AND\n        NOT a.subscriptionEAN IN (\n        SELECT ean\n        FROM replaceWithSOURCE \n        WHERE isSubscription=1\n        )\n        GROUP BY a.subscriptionEAN\n\n    UNION ALL \n\n    SELECT \n        a._id, a.ean, a.title, a.firstName, a.middleName, a.lastName, a.contributors, a.isSample, a.sampleEan, a.formatCode, a.productCode, a.productType, a.mimeType, \n        a.isSubscription, a.subscriptionEAN, a.currentissueean, a.deliveryId, a.deliveryfrequency, \n        'ACTIVE' AS displayStatus, \n        a.isDownloadable, a.downloadRestrictionCause, a.isComingSoon, \n        IFNULL(b.dateAdded, a.dateAdded) as dateAdded,        --FROM SUBQUERY2\n        a.publishedDate, a.seriesTitle, a.publisher, a.soldBy, a.category, a.purchaseStatus, a.trialExpirationDate, a.lendable, a.lendStatus, a.lendId, a.lendMessage, a.lendStarted,\n        a.lendExpires, a.lendee, a.lender, a.userRating, a.ratingCount, a.avgRating, a.pageCount, a.fileSize, a.shortSynopsis, \n        a.smallImage, a.localThumbImage, a.largeImage, \n        a.localCoverImage, \n        IFNULL(b.lastAccessedDate, a.lastAccessedDate) as lastAccessedDate,       --FROM SUBQUERY2\n        IFNULL(b.islastread, 0) as islastread,       --FROM SUBQUERY2\n        a.storagelocation, a.isdownoading, a.downloadedPercentage, a.subscriptiontitle, a.dateofcurrentissue, a.lendpartytype, a.product_subtype_code, a.ebook_key, \n        a.filePath, a.isNew, a.luid, a.syncStatus, a.mediaType, \n         a.ageRangeMin, a.ageRangeMax, a.primaryContributorLastName, a.primaryContributorFirstName,  \n        IFNULL(b.numIssues, 0) AS numIssues   --FROM SUBQUERY2 \n    FROM\n        (\n        --SUBQUERY1 SUBSCRIPTIONS\n        SELECT * \n        FROM replaceWithSOURCE \n        WHERE isSubscription=1 \n        ) a\n    LEFT JOIN\n        (\n        --SUBQUERY2 LATEST ACTIVE ISSUE PER SUBSCRIPTION\n        SELECT subscriptionEAN\n            ,MAX(IFNULL(dateAdded,0)) AS dateAdded\n            ,MAX(IFNULL(lastAccessedDate,0)) AS lastAccessedDate\n            ,MAX(IFNULL(islastread,0)) AS islastread\n            ,COUNT(*) AS numIssues\n        FROM replaceWithSOURCE \n        WHERE \n            subscriptionEAN IN ( \n                SELECT ean \n                FROM replaceWithSOURCE  \n                WHERE isSubscription=1 \n                ) \n            AND displayStatus='ACTIVE' \n        GROUP BY subscriptionEAN\n        ) b\n    ON a.ean=b.subscriptionEAN\n\n    UNION ALL \n\n    SELECT \n        a._id, a.ean, a.title, a.firstName, a.middleName, a.lastName, a.contributors, a.isSample, a.sampleEan, a.formatCode, a.productCode, a.productType, a.mimeType, \n        a.isSubscription, a.subscriptionEAN, a.currentissueean, a.deliveryId, a.deliveryfrequency, \n        'ARCHIVED' AS displayStatus, \n        a.isDownloadable, a.downloadRestrictionCause, a.isComingSoon, \n        IFNULL(b.dateAdded, a.dateAdded),        --FROM SUBQUERY2\n        a.publishedDate, a.seriesTitle, a.publisher, a.soldBy, a.category, a.purchaseStatus, a.trialExpirationDate, a.lendable, a.lendStatus, a.lendId, a.lendMessage, a.lendStarted,\n        a.lendExpires, a.lendee, a.lender, a.userRating, a.ratingCount, a.avgRating, a.pageCount, a.fileSize, a.shortSynopsis, \n        a.smallImage, a.localThumbImage, a.largeImage, \n        a.localCoverImage, \n        IFNULL(b.lastAccessedDate, a.lastAccessedDate),       --FROM SUBQUERY2\n        IFNULL(b.islastread, 0),       --FROM SUBQUERY2\n        a.storagelocation, a.isdownoading, a.downloadedPercentage, a.subscriptiontitle, a.dateofcurrentissue, a.lendpartytype, a.product_subtype_code, a.ebook_key, \n        a.filePath, a.isNew, a.luid, a.syncStatus, a.mediaType, \n         a.ageRangeMin, a.ageRangeMax, a.primaryContributorLastName, a.primaryContributorFirstName, \n        IFNULL(b.numIssues, 0) AS numIssues   --FROM SUBQUERY2 \n    FROM\n        (\n        --SUBQUERY1 SUBSCRIPTIONS\n        SELECT * \n        FROM replaceWithSOURCE  \n        WHERE isSubscription=1 \n        ) a\n    LEFT JOIN\n        (\n        --SUBQUERY2 LATEST ARCHIVED ISSUE PER SUBSCRIPTION\n        SELECT subscriptionEAN\n            ,MAX(IFNULL(dateAdded,0)) AS dateAdded\n            ,MAX(IFNULL(lastAccessedDate,0)) AS lastAccessedDate\n            ,MAX(IFNULL(islastread,0)) AS islastread\n            ,COUNT(*) AS numIssues\n        FROM replaceWithSOURCE \n        WHERE \n            subscriptionEAN IN ( \n                SELECT ean \n                FROM replaceWithSOURCE  \n                WHERE isSubscription=1 \n                ) \n            AND displayStatus='ARCHIVED' \n        GROUP BY subscriptionEAN\n        ) b\n    ON a.ean=b.subscriptionEAN\n";
      
      //libraryItems Version2 without side loaded view
      String view = viewSQLTemplate;
      // In the first template part, a sample is dropped when the item its sampleEAN points to is
      // in the same source. A sample S with sampleEAN X survives only if no row has ean X, while
      // non-sample rows always pass that test.
      view = view.replace("replaceWithSOURCE", "productswithfakecolsforsort").replace("replaceViewName", "libraryitems2withoutsideloaded");
      db.execSQL(view);
      
      //view for current profile without side loaded items
      view = viewSQLTemplate;
      // Each subscription summary takes the MAX of dateAdded, lastAccessedDate and islastread over
      // the issues in one status, and counts them. Example: ACTIVE issues added at 5 and 9 give
      // dateAdded 9 and numIssues 2 in the ACTIVE row. With no archived issues, the ARCHIVED row
      // falls back through IFNULL to the subscription's own dateAdded and to numIssues 0.
      view = view.replace("replaceWithSOURCE", "productsforcurrentprofile")
              .replace("replaceViewName", "libitemsforcurrentprofilewithoutsideloadeditems");
      db.execSQL(view);
      
      //view for current profile with side loaded items
      view = viewSQLTemplate;          
      // Adds the profile's side-loaded documents as a fifth part. The fixed column list mirrors
      // the template's and fills the two contributor name columns with null so column counts match
      // across UNION ALL. view is a copy, so the template itself does not gain this part.
      view = view + "\n    UNION ALL \n\n Select  _id, ean, title, firstName, middleName, lastName, contributors, isSample, sampleEan, formatCode, productCode, productType, mimeType,  isSubscription, subscriptionEAN, currentissueean, deliveryId, deliveryfrequency, displayStatus, isDownloadable, downloadRestrictionCause, isComingSoon, dateAdded,  publishedDate, seriesTitle, publisher, soldBy, category, purchaseStatus, trialExpirationDate, lendable, lendStatus, lendId, lendMessage, lendStarted,  lendExpires, lendee, lender, userRating, ratingCount, avgRating, pageCount, fileSize, shortSynopsis, smallImage, localThumbImage, largeImage, localCoverImage,  lastAccessedDate, islastread, storagelocation, isdownoading, downloadedPercentage, subscriptiontitle, dateofcurrentissue, lendpartytype, product_subtype_code, ebook_key, filePath, isNew, luid, syncStatus, mediaType, ageRangeMin, ageRangeMax, null AS primaryContributorLastName, null As primaryContributorFirstName, 0 AS numIssues From sideloadedcontentforcurrentprofile;";
              
      view = view.replace("replaceWithSOURCE", "productsforcurrentprofile")
                     .replace("replaceViewName", "libitemsforcurrentprofile");
      db.execSQL(view);
      
      //view for all the items including side loaded items
      viewSQLTemplate = viewSQLTemplate + "\n    UNION ALL \n\n    --SIDE LOADED CONTENT\n    SELECT _id, ean, title, firstName, middleName, lastName, contributors, isSample, sampleEan, formatCode, productCode,      productType, mimeType,isSubscription, subscriptionEAN, currentissueean, deliveryId, deliveryfrequency, displayStatus, isDownloadable, downloadRestrictionCause, isComingSoon,dateAdded, publishedDate, seriesTitle, publisher, soldBy, category, purchaseStatus, trialExpirationDate, lendable, lendStatus, lendId, lendMessage, lendStarted,lendExpires, lendee, lender, userRating, ratingCount, avgRating, pageCount, fileSize, shortSynopsis, smallImage, localThumbImage, largeImage, localCoverImage, kidsdateLastAccessed as lastAccessedDate, kidslastread as islastread, storagelocation, isdownoading, downloadedPercentage, subscriptiontitle, dateofcurrentissue, lendpartytype, product_subtype_code, ebook_key, filePath, isNew, luid, syncStatus, mediaType,ageRangeMin, ageRangeMax  , primaryContributorLastName, primaryContributorFirstName, 0 AS numIssues FROM Docs group by EAN;";
              
      //libraryItems version2 
      view = viewSQLTemplate;
      // viewSQLTemplate was extended just above with a Docs part, one row per ean. That is why the
      // two without-side-loaded views had to be built first, and libraryitems2 is the only view
      // made from the extended text before the template is replaced.
      view = view.replace("replaceWithSOURCE", "productswithfakecolsforsort")
                 .replace("replaceViewName", "libraryitems2");
      db.execSQL(view);
     
      // replaceDisplayMode sits inside IN (...), so the value must be one or more quoted literals.
      // This assignment and the next two give 'ARCHIVED', 'ACTIVE', and both together.
      String displaymode = "'ARCHIVED'";
      // Builds one row per subscriptionEAN with more than one issue in the chosen statuses. The
      // newest issue, by publishedDate, supplies ean2 and the newest of the remaining issues
      // supplies ean3. Names come from the subscription record when one exists, otherwise from the
      // grouped issues. Example: issues published 1, 2 and 3 give ean2 from 3 and ean3 from 2.
      // Issues sharing the top publishedDate each join as a top issue, giving more than one row
      // for that subscription.
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS  replaceViewName \nAS\n SELECT IFNULL(d.title, a.title) AS title, IFNULL(d.firstName, a.firstName) AS firstName, IFNULL(d.middleName, a.middleName) AS middleName, \n         IFNULL(d.lastName, a.lastName) AS lastName, IFNULL(d.contributors, a.contributors) AS contributors, \n         a.subscriptionEAN AS subscriptionEAN, \n         b.ean AS ean2, b.smallImage AS smallImage2, b.largeImage AS largeImage2,\n         c.ean AS ean3, c.smallImage AS smallImage3, c.largeImage AS largeImage3\nFROM (\n    (\n    -- Active stacks having more than one issue per subscriptionEAN \n    SELECT subscriptionEAN, title, firstName, middleName, lastName, contributors, count(*) AS issueCount \n    FROM products \n    WHERE subscriptionEAN NOT NULL AND displayStatus in (replaceDisplayMode)\n    GROUP BY subscriptionEAN  \n    HAVING issueCount>1 \n    ) a\nLEFT JOIN\n    (\n    -- TOP ISSUES\n    SELECT a.ean, a.smallImage, a.largeImage, a.subscriptionEAN\n    FROM \n         products a\n    JOIN\n        (\n        SELECT subscriptionEAN, MAX(publishedDate) AS publishedDate\n        FROM products \n        WHERE NOT subscriptionEAN IS NULL\n            AND displayStatus in (replaceDisplayMode)\n        GROUP BY subscriptionEAN\n        ) b\n    ON a.subscriptionEAN=b.subscriptionEAN AND a.publishedDate=b.publishedDate\n    ) b\nON a.subscriptionEAN = b.subscriptionEAN\nLEFT JOIN\n    (\n    -- BOTTOM ISSUES\n\n    SELECT a.ean, a.smallImage, a.largeImage, a.subscriptionEAN\n    FROM \n        products a\n    JOIN\n        (\n        SELECT subscriptionEAN, MAX(publishedDate) AS publishedDate\n        FROM products \n        WHERE \n            NOT subscriptionEAN IS NULL\n            AND displayStatus in (replaceDisplayMode)\n            AND ean NOT IN\n            (\n                -- TOP ISSUES\n                SELECT a.ean\n                FROM \n                    products a\n                JOIN\n                    (\n                    SELECT subscriptionEAN, MAX(publishedDate) AS publishedDate\n                    FROM products \n                    WHERE NOT subscriptionEAN IS NULL\n            AND displayStatus in (replaceDisplayMode)\n                    GROUP BY subscriptionEAN\n                    ) b\n                ON a.subscriptionEAN=b.subscriptionEAN AND a.publishedDate=b.publishedDate\n            )\n        GROUP BY subscriptionEAN\n        ) b\n    ON a.subscriptionEAN=b.subscriptionEAN AND a.publishedDate=b.publishedDate\n    ) c\nON a.subscriptionEAN = c.subscriptionEAN)LEFT JOIN\n    (\n    -- Copy info from subscription records, if available \n    SELECT ean, title, firstName, middleName, lastName, contributors \n    FROM products \n    WHERE isSubscription=1 \n    ) d\nON a.subscriptionEAN = d.ean;";
       
      view = viewSQLTemplate;
      view = view.replace("replaceViewName", "stackdatadisplaystatusarchive")
             .replace("replaceDisplayMode", displaymode);
      db.execSQL(view);
      
      displaymode = "'ACTIVE'";
      view = viewSQLTemplate.replace("replaceViewName", "stackdatadisplaystatusactive")
             .replace("replaceDisplayMode", displaymode);
      db.execSQL(view);
      
      displaymode = "'ACTIVE', 'ARCHIVED'";
      view = viewSQLTemplate.replace("replaceViewName", "stackdatadisplaystatusall")
             .replace("replaceDisplayMode", displaymode);
      db.execSQL(view);
  }
  
  private void createViewsNew(SQLiteDatabase db)
  {
      // Shared WHERE fragments. Active and archive differ only in displayStatus, and both exclude
      // downloadRestrictionCause 1, 6, 7 and 100. The everything-else fragment takes exactly those
      // causes, in either status. All three drop syncStatus 3 and 6 and lendStatus 10 and 80.
      String prodWhereClauseActive = " NOT Products.downloadRestrictionCause IN (1,6,7,100) AND Products.displayStatus='ACTIVE' AND NOT Products.syncStatus IN (3,6) AND NOT Products.lendStatus IN (10, 80) ";

      String prodWhereClauseArchive = " NOT Products.downloadRestrictionCause IN (1,6,7,100) AND Products.displayStatus='ARCHIVED' AND NOT Products.syncStatus IN (3,6) AND NOT Products.lendStatus IN (10, 80) ";
      
      String prodWhereClauseEverythingElse = "Products.downloadRestrictionCause IN (1,6,7,100) AND Products.displayStatus IN ('ACTIVE','ARCHIVED') AND NOT Products.syncStatus IN (3,6) AND NOT Products.lendStatus IN (10, 80) ";

      // Each filter view computes the same recent score that query builds for the library-item
      // views, so the filter branch of query can sort on it without a wrapper. This source view
      // covers productType 1 to 3 with the active fragment.
      String viewSQLTemplate = "CREATE VIEW IF NOT EXISTS productsforallitemsfilterview\nAS\n Select Products.* , Entitlements.lastAccessedDate,Entitlements.islastread, max ((IFNULL(islastread, 0) * 10000000000000), IFNULL(lastAccessedDate,0), (IFNULL(dateAdded,0))*1000) AS recent  from ProfileSettings \n Join Entitlements On Entitlements.profileid = ProfileSettings.profileid\n Join Products On Products.ean = Entitlements.ean \n Where Entitlements.isentitled = 1 \n  AND Products.productType IN (1,2,3) AND "
              + prodWhereClauseActive + ";";
      db.execSQL(viewSQLTemplate);

      // Returned directly by getTable for VIEW_BOOKS_FILTER. It holds productType 1 only, with the
      // active fragment, and adds a constant numIssues of 0.
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS productsforbooksfilterview\nAS\n Select Products.* , Entitlements.lastAccessedDate as lastAccessedDate,Entitlements.islastread as islastread , max ((IFNULL(islastread, 0) * 10000000000000), IFNULL(lastAccessedDate,0), (IFNULL(dateAdded,0))*1000) AS recent,  0 AS numIssues   from ProfileSettings \n Join Entitlements On Entitlements.profileid = ProfileSettings.profileid\n Join Products On Products.ean = Entitlements.ean \n Where Entitlements.isentitled = 1 \n  AND Products.productType=1 AND "
              + prodWhereClauseActive + ";";
      db.execSQL(viewSQLTemplate);
      
      // Returned directly by getTable for VIEW_MY_DOCUMENTS_FILTER. No status fragment applies
      // here, and the filter branch of query groups by EAN once more.
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS productsformydocumentsfilterview\nAS\n Select Docs.* , Entitlements.lastAccessedDate as lastAccessedDate,Entitlements.islastread as islastread , max ((IFNULL(islastread, 0) * 10000000000000), IFNULL(lastAccessedDate,0), (IFNULL(dateAdded,0))*1000) AS recent,  0 AS numIssues   from ProfileSettings \n Join Entitlements On Entitlements.profileid = ProfileSettings.profileid\n Join Docs On Docs.ean = Entitlements.ean \n Where Entitlements.isentitled = 1 group by EAN;";
      db.execSQL(viewSQLTemplate);
      
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS productsformagazinefilterview\nAS\n Select Products.* , Entitlements.lastAccessedDate,Entitlements.islastread, max ((IFNULL(islastread, 0) * 10000000000000), IFNULL(lastAccessedDate,0), (IFNULL(dateAdded,0))*1000) AS recent  from ProfileSettings \n Join Entitlements On Entitlements.profileid = ProfileSettings.profileid\n Join Products On Products.ean = Entitlements.ean \n Where Entitlements.isentitled = 1 \n  AND Products.productType=2 AND "
              + prodWhereClauseActive + ";";
      db.execSQL(viewSQLTemplate);
      
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS productsfornewspaperfilterview\nAS\n Select Products.* , Entitlements.lastAccessedDate,Entitlements.islastread, max ((IFNULL(islastread, 0) * 10000000000000), IFNULL(lastAccessedDate,0), (IFNULL(dateAdded,0))*1000) AS recent  from ProfileSettings \n Join Entitlements On Entitlements.profileid = ProfileSettings.profileid\n Join Products On Products.ean = Entitlements.ean \n Where Entitlements.isentitled = 1 \n  AND Products.productType=3 AND "
              + prodWhereClauseActive + ";";
      db.execSQL(viewSQLTemplate);

      // Source for the archive filter: the same join as the all-items source, but with the archive
      // fragment.
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS productsforarchivefilterview\nAS\n Select Products.* , Entitlements.lastAccessedDate,Entitlements.islastread, max ((IFNULL(islastread, 0) * 10000000000000), IFNULL(lastAccessedDate,0), (IFNULL(dateAdded,0))*1000) AS recent  from ProfileSettings \n Join Entitlements On Entitlements.profileid = ProfileSettings.profileid\n Join Products On Products.ean = Entitlements.ean \n Where Entitlements.isentitled = 1 \n  AND Products.productType IN (1,2,3) AND "
              + prodWhereClauseArchive + ";";
      db.execSQL(viewSQLTemplate);

      //only products with a download restriction belong here
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS productsforeverythingelsefilterview\nAS\n Select Products.* , Entitlements.lastAccessedDate,Entitlements.islastread, max ((IFNULL(islastread, 0) * 10000000000000), IFNULL(lastAccessedDate,0), (IFNULL(dateAdded,0))*1000) AS recent  from ProfileSettings \n Join Entitlements On Entitlements.profileid = ProfileSettings.profileid\n Join Products On Products.ean = Entitlements.ean \n Where Entitlements.isentitled = 1 \n  AND Products.productType IN (1,2,3) AND "
              + prodWhereClauseEverythingElse + ";";
      db.execSQL(viewSQLTemplate);

      // The first part takes non-subscription rows from the source with the same sample rule as
      // createViews. The second part reads Products directly and collapses each subscriptionEAN
      // into one row, taking the latest dateAdded and lastAccessedDate, the highest islastread and
      // the issue count. Columns that are not aggregated come from one row of the group, as SQLite
      // picks it.
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS  replaceViewName \nAS\n    --NON SUBSCRIPTION/ISSUE\n    SELECT \n    a._id, a.ean, a.title, a.firstName, a.middleName, a.lastName, a.contributors, a.isSample, a.sampleEan, a.formatCode, a.productCode, a.productType, a.mimeType, \n    a.isSubscription, a.subscriptionEAN, a.currentissueean, a.deliveryId, a.deliveryfrequency, a.displayStatus, a.isDownloadable, a.downloadRestrictionCause, a.isComingSoon,  \n    a.dateAdded, a.publishedDate, a.seriesTitle, a.publisher, a.soldBy, a.category, a.purchaseStatus, a.trialExpirationDate, a.lendable, a.lendStatus, a.lendId, a.lendMessage, a.lendStarted,  \n    a.lendExpires, a.lendee, a.lender, a.userRating, a.ratingCount, a.avgRating, a.pageCount, a.fileSize, a.shortSynopsis, a.smallImage, a.localThumbImage, a.largeImage, a.localCoverImage, a.lastAccessedDate, \n     a.islastread, a.storagelocation, a.isdownoading, a.downloadedPercentage, a.subscriptiontitle, a.dateofcurrentissue, a.lendpartytype, a.product_subtype_code, a.ebook_key, a.filePath, a.isNew, a.luid, a.syncStatus, a.mediaType, \n    a.ageRangeMin, a.ageRangeMax, a.recent, a.primaryContributorLastName, a.primaryContributorFirstName, 0 AS numIssues \n    FROM replaceWithSOURCE  a \n    LEFT JOIN replaceWithSOURCE  b on a.sampleEAN = b.ean \n    WHERE\n        NOT (a.isSubscription=1 OR NOT a.subscriptionEAN IS NULL) AND (a.isSample=0 OR b.ean IS NULL) \n\n    UNION ALL \n\n    SELECT -- Group periodical issues by subscriptionEAN \n    Products._id, Products.ean, title, firstName, middleName, lastName, contributors, isSample, sampleEan, formatCode, productCode, Products.productType, mimeType, \n    isSubscription, subscriptionEAN, currentissueean, deliveryId, deliveryfrequency, displayStatus, isDownloadable, downloadRestrictionCause, isComingSoon, \n    MAX(IFNULL(Products.dateAdded,0)) AS dateAdded, publishedDate, seriesTitle, publisher, soldBy, category, purchaseStatus, trialExpirationDate, lendable, lendStatus, lendId, \n    lendMessage, lendStarted, lendExpires, lendee, lender, userRating, ratingCount, avgRating, pageCount, fileSize, shortSynopsis, smallImage, localThumbImage, largeImage, \n    localCoverImage, MAX(IFNULL(Entitlements.lastAccessedDate,0)) AS lastAccessedDate, MAX(IFNULL(Entitlements.islastread,0)) AS islastread, storagelocation, isdownoading, downloadedPercentage, subscriptiontitle, dateofcurrentissue, \n    lendpartytype, product_subtype_code, ebook_key, filePath, isNew, Products.luid, Products.syncStatus, mediaType, ageRangeMin, ageRangeMax, \n    MAX((IFNULL(islastread, 0) * 10000000000000), IFNULL(MAX(IFNULL(Entitlements.lastAccessedDate,0)),0), MAX(IFNULL(Products.dateAdded,0))*1000) AS recent, Products.primaryContributorLastName, Products.primaryContributorFirstName, COUNT(*) AS numIssues \n    FROM ProfileSettings \n      JOIN Entitlements ON Entitlements.profileid = ProfileSettings.profileid \n      JOIN Products ON Products.ean = Entitlements.ean \n    WHERE \n      NOT subscriptionEAN IS NULL AND Entitlements.isEntitled = 1 AND Products.displaystatus IN ('ARCHIVED','ACTIVE') AND Products.downloadRestrictionCause IN (1,6,7,100) GROUP BY subscriptionEAN;";
      
      String view = viewSQLTemplate;
      // Only this view uses the everything-else source. Its grouped part keeps issues whose cause
      // is one of 1, 6, 7 or 100, in either status.
      view = view.replace("replaceWithSOURCE", "productsforeverythingelsefilterview")
              .replace("replaceViewName", "VIEW_EVERYTHING_ELSE_FILTER_FOR_CURRENT_PROFILE");
      db.execSQL(view);
      
      // Three parts: non-subscription rows from productsforallitemsfilterview; grouped ACTIVE
      // issues whose cause is outside 1, 6, 7 and 100; and the profile's side-loaded documents.
      // The documents get null contributor names and a recent score computed the same way as in
      // the other parts.
      view = "CREATE VIEW IF NOT EXISTS  replaceViewName \nAS\n    --NON SUBSCRIPTION/ISSUE\n    SELECT \n    a._id, a.ean, a.title, a.firstName, a.middleName, a.lastName, a.contributors, a.isSample, a.sampleEan, a.formatCode, a.productCode, a.productType, a.mimeType, \n    a.isSubscription, a.subscriptionEAN, a.currentissueean, a.deliveryId, a.deliveryfrequency, a.displayStatus, a.isDownloadable, a.downloadRestrictionCause, a.isComingSoon,  \n    a.dateAdded, a.publishedDate, a.seriesTitle, a.publisher, a.soldBy, a.category, a.purchaseStatus, a.trialExpirationDate, a.lendable, a.lendStatus, a.lendId, a.lendMessage, a.lendStarted,  \n    a.lendExpires, a.lendee, a.lender, a.userRating, a.ratingCount, a.avgRating, a.pageCount, a.fileSize, a.shortSynopsis, a.smallImage, a.localThumbImage, a.largeImage, a.localCoverImage, a.lastAccessedDate, \n     a.islastread, a.storagelocation, a.isdownoading, a.downloadedPercentage, a.subscriptiontitle, a.dateofcurrentissue, a.lendpartytype, a.product_subtype_code, a.ebook_key, a.filePath, a.isNew, a.luid, a.syncStatus, a.mediaType, \n    a.ageRangeMin, a.ageRangeMax, a.recent, a.primaryContributorLastName, a.primaryContributorFirstName, 0 AS numIssues \n    FROM replaceWithSOURCE  a \n    LEFT JOIN replaceWithSOURCE  b on a.sampleEAN = b.ean \n    WHERE\n        NOT (a.isSubscription=1 OR NOT a.subscriptionEAN IS NULL) AND (a.isSample=0 OR b.ean IS NULL) \n\n    UNION ALL \n\n    SELECT -- Group periodical issues by subscriptionEAN \n    Products._id, Products.ean, title, firstName, middleName, lastName, contributors, isSample, sampleEan, formatCode, productCode, Products.productType, mimeType, \n    isSubscription, subscriptionEAN, currentissueean, deliveryId, deliveryfrequency, displayStatus, isDownloadable, downloadRestrictionCause, isComingSoon, \n    MAX(IFNULL(Products.dateAdded,0)) AS dateAdded, publishedDate, seriesTitle, publisher, soldBy, category, purchaseStatus, trialExpirationDate, lendable, lendStatus, lendId, \n    lendMessage, lendStarted, lendExpires, lendee, lender, userRating, ratingCount, avgRating, pageCount, fileSize, shortSynopsis, smallImage, localThumbImage, largeImage, \n    localCoverImage, MAX(IFNULL(Entitlements.lastAccessedDate,0)) AS lastAccessedDate, MAX(IFNULL(Entitlements.islastread,0)) AS islastread, storagelocation, isdownoading, downloadedPercentage, subscriptiontitle, dateofcurrentissue, \n    lendpartytype, product_subtype_code, ebook_key, filePath, isNew, Products.luid, Products.syncStatus, mediaType, ageRangeMin, ageRangeMax, \n    MAX((IFNULL(islastread, 0) * 10000000000000), IFNULL(MAX(IFNULL(Entitlements.lastAccessedDate,0)),0), MAX(IFNULL(Products.dateAdded,0))*1000) AS recent, Products.primaryContributorLastName, Products.primaryContributorFirstName, COUNT(*) AS numIssues \n    FROM ProfileSettings \n      JOIN Entitlements ON Entitlements.profileid = ProfileSettings.profileid \n      JOIN Products ON Products.ean = Entitlements.ean \n    WHERE \n      NOT subscriptionEAN IS NULL AND Entitlements.isEntitled = 1 AND Products.displayStatus IN ('ACTIVE') AND NOT Products.downloadRestrictionCause IN (1,6,7,100) GROUP BY subscriptionEAN \n\n    UNION ALL \n\n Select  _id, ean, title, firstName, middleName, lastName, contributors, isSample, sampleEan, formatCode, productCode, productType, mimeType,  isSubscription, subscriptionEAN, currentissueean, deliveryId, deliveryfrequency, displayStatus, isDownloadable, downloadRestrictionCause, isComingSoon, dateAdded,  publishedDate, seriesTitle, publisher, soldBy, category, purchaseStatus, trialExpirationDate, lendable, lendStatus, lendId, lendMessage, lendStarted,  lendExpires, lendee, lender, userRating, ratingCount, avgRating, pageCount, fileSize, shortSynopsis, smallImage, localThumbImage, largeImage, localCoverImage,  lastAccessedDate, islastread, storagelocation, isdownoading, downloadedPercentage, subscriptiontitle, dateofcurrentissue, lendpartytype, product_subtype_code, ebook_key, filePath, isNew, luid, syncStatus, mediaType, ageRangeMin, ageRangeMax,  max ((IFNULL(islastread, 0) * 10000000000000), IFNULL(lastAccessedDate,0), (IFNULL(dateAdded,0))*1000) AS recent, null AS primaryContributorLastName, null As primaryContributorFirstName,  0 AS numIssues From sideloadedcontentforcurrentprofile;"
              .replace("replaceWithSOURCE", "productsforallitemsfilterview")
              .replace("replaceViewName", "VIEW_ALL_ITEMS_FILTER_FOR_CURRENT_PROFILE");
      db.execSQL(view);
      
      // Holds only grouped issues of productType 2 that are ACTIVE and have no listed restriction
      // cause, so rows with a null subscriptionEAN never appear. The template has no
      // replaceWithSOURCE, so only the view name is substituted.
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS  replaceViewName \nAS\n  SELECT -- Group periodical issues by subscriptionEAN \n  Products._id, Products.ean, title, firstName, middleName, lastName, contributors, isSample, sampleEan, formatCode, productCode, Products.productType, mimeType, \n  isSubscription, subscriptionEAN, currentissueean, deliveryId, deliveryfrequency, displayStatus, isDownloadable, downloadRestrictionCause, isComingSoon, \n  MAX(IFNULL(Products.dateAdded,0)) AS dateAdded, publishedDate, seriesTitle, publisher, soldBy, category, purchaseStatus, trialExpirationDate, lendable, lendStatus, lendId, \n  lendMessage, lendStarted, lendExpires, lendee, lender, userRating, ratingCount, avgRating, pageCount, fileSize, shortSynopsis, smallImage, localThumbImage, largeImage, \n  localCoverImage, MAX(IFNULL(Entitlements.lastAccessedDate,0)) AS lastAccessedDate, MAX(IFNULL(Entitlements.islastread,0)) AS islastread, storagelocation, isdownoading, downloadedPercentage, subscriptiontitle, dateofcurrentissue, \n  lendpartytype, product_subtype_code, ebook_key, filePath, isNew, Products.luid, Products.syncStatus, mediaType, ageRangeMin, ageRangeMax,  \n  MAX((IFNULL(islastread, 0) * 10000000000000), IFNULL(MAX(IFNULL(Entitlements.lastAccessedDate,0)),0), MAX(IFNULL(Products.dateAdded,0))*1000) AS recent, Products.primaryContributorLastName, Products.primaryContributorFirstName, COUNT(*) AS numIssues \n  FROM ProfileSettings \n    JOIN Entitlements ON Entitlements.profileid = ProfileSettings.profileid \n    JOIN Products ON Products.ean = Entitlements.ean \n  WHERE \n    NOT subscriptionEAN IS NULL AND Entitlements.isEntitled = 1 AND Products.productType= 2 AND Products.displayStatus IN ('ACTIVE') AND NOT Products.downloadRestrictionCause IN (1,6,7,100) GROUP BY subscriptionEAN;";
              
      view = viewSQLTemplate;
      view = view
              .replace("replaceViewName", "VIEW_MAGAZINES_FILTER_FOR_CURRENT_PROFILE");
      db.execSQL(view);
          
      // The same grouped-only shape for productType 3, again with only the view name substituted.
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS  replaceViewName \nAS\n  SELECT -- Group periodical issues by subscriptionEAN \n  Products._id, Products.ean, title, firstName, middleName, lastName, contributors, isSample, sampleEan, formatCode, productCode, Products.productType, mimeType, \n  isSubscription, subscriptionEAN, currentissueean, deliveryId, deliveryfrequency, displayStatus, isDownloadable, downloadRestrictionCause, isComingSoon, \n  MAX(IFNULL(Products.dateAdded,0)) AS dateAdded, publishedDate, seriesTitle, publisher, soldBy, category, purchaseStatus, trialExpirationDate, lendable, lendStatus, lendId, \n  lendMessage, lendStarted, lendExpires, lendee, lender, userRating, ratingCount, avgRating, pageCount, fileSize, shortSynopsis, smallImage, localThumbImage, largeImage, \n  localCoverImage, MAX(IFNULL(Entitlements.lastAccessedDate,0)) AS lastAccessedDate, MAX(IFNULL(Entitlements.islastread,0)) AS islastread, storagelocation, isdownoading, downloadedPercentage, subscriptiontitle, dateofcurrentissue, \n  lendpartytype, product_subtype_code, ebook_key, filePath, isNew, Products.luid, Products.syncStatus, mediaType, ageRangeMin, ageRangeMax,  \n  MAX((IFNULL(islastread, 0) * 10000000000000), IFNULL(MAX(IFNULL(Entitlements.lastAccessedDate,0)),0), MAX(IFNULL(Products.dateAdded,0))*1000) AS recent, Products.primaryContributorLastName, Products.primaryContributorFirstName, COUNT(*) AS numIssues \n  FROM ProfileSettings \n    JOIN Entitlements ON Entitlements.profileid = ProfileSettings.profileid \n    JOIN Products ON Products.ean = Entitlements.ean \n  WHERE \n    NOT subscriptionEAN IS NULL AND Entitlements.isEntitled = 1 AND Products.productType= 3 AND Products.displayStatus IN ('ACTIVE') AND NOT Products.downloadRestrictionCause IN (1,6,7,100) GROUP BY subscriptionEAN;";
              
      view = viewSQLTemplate;
      view = view.replace("replaceViewName", "VIEW_NEWS_PAPER_FILTER_FOR_CURRENT_PROFILE");
      db.execSQL(view);
          
      // Non-subscription rows from productsforarchivefilterview, plus grouped ARCHIVED issues of
      // any product type whose cause is outside 1, 6, 7 and 100.
      viewSQLTemplate = "CREATE VIEW IF NOT EXISTS  replaceViewName \nAS\n    --NON SUBSCRIPTION/ISSUE\n    SELECT \n    a._id, a.ean, a.title, a.firstName, a.middleName, a.lastName, a.contributors, a.isSample, a.sampleEan, a.formatCode, a.productCode, a.productType, a.mimeType, \n    a.isSubscription, a.subscriptionEAN, a.currentissueean, a.deliveryId, a.deliveryfrequency, a.displayStatus, a.isDownloadable, a.downloadRestrictionCause, a.isComingSoon,  \n    a.dateAdded, a.publishedDate, a.seriesTitle, a.publisher, a.soldBy, a.category, a.purchaseStatus, a.trialExpirationDate, a.lendable, a.lendStatus, a.lendId, a.lendMessage, a.lendStarted,  \n    a.lendExpires, a.lendee, a.lender, a.userRating, a.ratingCount, a.avgRating, a.pageCount, a.fileSize, a.shortSynopsis, a.smallImage, a.localThumbImage, a.largeImage, a.localCoverImage, a.lastAccessedDate, \n     a.islastread, a.storagelocation, a.isdownoading, a.downloadedPercentage, a.subscriptiontitle, a.dateofcurrentissue, a.lendpartytype, a.product_subtype_code, a.ebook_key, a.filePath, a.isNew, a.luid, a.syncStatus, a.mediaType, \n    a.ageRangeMin, a.ageRangeMax, a.recent, a.primaryContributorLastName, a.primaryContributorFirstName, 0 AS numIssues \n    FROM replaceWithSOURCE  a \n    LEFT JOIN replaceWithSOURCE  b on a.sampleEAN = b.ean \n    WHERE\n        NOT (a.isSubscription=1 OR NOT a.subscriptionEAN IS NULL) AND (a.isSample=0 OR b.ean IS NULL) \n\n    UNION ALL \n\n    SELECT -- Group periodical issues by subscriptionEAN \n    Products._id, Products.ean, title, firstName, middleName, lastName, contributors, isSample, sampleEan, formatCode, productCode, Products.productType, mimeType, \n    isSubscription, subscriptionEAN, currentissueean, deliveryId, deliveryfrequency, displayStatus, isDownloadable, downloadRestrictionCause, isComingSoon, \n    MAX(IFNULL(Products.dateAdded,0)) AS dateAdded, publishedDate, seriesTitle, publisher, soldBy, category, purchaseStatus, trialExpirationDate, lendable, lendStatus, lendId, \n    lendMessage, lendStarted, lendExpires, lendee, lender, userRating, ratingCount, avgRating, pageCount, fileSize, shortSynopsis, smallImage, localThumbImage, largeImage, \n    localCoverImage, MAX(IFNULL(Entitlements.lastAccessedDate,0)) AS lastAccessedDate, MAX(IFNULL(Entitlements.islastread,0)) AS islastread, storagelocation, isdownoading, downloadedPercentage, subscriptiontitle, dateofcurrentissue, \n    lendpartytype, product_subtype_code, ebook_key, filePath, isNew, Products.luid, Products.syncStatus, mediaType, ageRangeMin, ageRangeMax,  \n    MAX((IFNULL(islastread, 0) * 10000000000000), IFNULL(MAX(IFNULL(Entitlements.lastAccessedDate,0)),0), MAX(IFNULL(Products.dateAdded,0))*1000) AS recent, Products.primaryContributorLastName, Products.primaryContributorFirstName, COUNT(*) AS numIssues \n    FROM ProfileSettings \n      JOIN Entitlements ON Entitlements.profileid = ProfileSettings.profileid \n      JOIN Products ON Products.ean = Entitlements.ean \n    WHERE \n      NOT subscriptionEAN IS NULL AND Entitlements.isEntitled = 1 AND Products.displayStatus IN ('ARCHIVED') AND NOT Products.downloadRestrictionCause IN (1,6,7,100) GROUP BY subscriptionEAN;";
                  
      view = viewSQLTemplate;
      view = view.replace("replaceWithSOURCE", "productsforarchivefilterview")
              .replace("replaceViewName", "VIEW_ARCHIVE_FILTER_FOR_CURRENT_PROFILE");
      db.execSQL(view);
  }
}
}
