/*
 * Loads, writes and version-checks a book's bookmarks through the bookmarks content provider with
 * AsyncQueryHandler. Inserts from addSearchResult and deletes from saveProgress carry a Token
 * cookie, and their completion calls setLastRead, which queries the same ean and profile again.
 * onQueryComplete turns the cursor into Bookmark objects, posts them to the handler as message 935
 * and then, unless skipMigration is set, runs the version check that may update rows and post 957
 * or 958. applyStyle must supply the page count and reading direction before results arrive, since
 * readBookmarks uses them to resolve and flag pages.
 */
package bookmark;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.DrpConfig;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.util.DateUtils;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.usage.AnalyticsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.lrp.BookmarkWriter;
import app.model.ProfileHelper;
import app.provider.BookmarksContract;
import app.reader.callback.ReaderCallback;
import com.bn.nook.epub.Meta.ReadingDirection;

public class BookmarkHandler extends AsyncQueryHandler implements ReaderCallback {
  /**
   * Cookie passed with each async call so the completion callback knows which ean and profile to
   * query again.
   */
  private class Token {
    public String ean;
    
    public Long profileId;
    
    public Token(String ean, Long profileId) {
      this.ean = ean;
      this.profileId = profileId;
    }
  }
  
  /**
   * One bookmark as read from the provider, with page already resolved for reading direction and
   * stale set when the page is out of range or repeated.
   */
  public class Bookmark {
    private String deviceModel;
    
    private int fileVersion;
    
    private long lastUpdated;
    
    private int lastValidatedVersion;
    
    private int page;
    
    private boolean stale;
    
    Bookmark(int page, int fileVersion, String deviceModel, int lastValidatedVersion, long lastUpdated, boolean stale) {
      this.page = page;
      this.fileVersion = fileVersion;
      this.deviceModel = deviceModel;
      this.lastValidatedVersion = lastValidatedVersion;
      this.lastUpdated = lastUpdated;
      this.stale = stale;
    }
    
    public String getDeviceModel() {
      return this.deviceModel;
    }
    
    public int getFileVersion() {
      return this.fileVersion;
    }
    
    public String getLastUpdatedText() {
      return DateUtils.getDateStringFromMilliseconds(this.lastUpdated);
    }
    
    public int getLastValidatedVersion() {
      return this.lastValidatedVersion;
    }
    
    public int getPage() {
      return this.page;
    }
    
    public boolean isStale() {
      return this.stale;
    }
  }
  
  /**
   * Orders bookmarks by ascending page; Integer.compare avoids the overflow that subtracting two
   * ints could give.
   */
  public static final class PageComparator implements Comparator<Bookmark> {
    @Override
    public int compare(BookmarkHandler.Bookmark first, BookmarkHandler.Bookmark second) {
      return Integer.compare(first.getPage(), second.getPage());
    }
  }
  
  private ReadingDirection direction = ReadingDirection.leftToRight;
  
  /**
   * Target for result and migration messages; every send checks for null and is skipped then.
   */
  private Handler handler;
  
  /**
   * Version of the local book file that each bookmark's fileVersion and lastValidatedVersion are
   * compared against.
   */
  private int localVersion;
  
  private int pageCount;
  
  private ContentResolver resolver;
  
  /**
   * When true, onQueryComplete only posts the list and never checks or updates versions.
   */
  private boolean skipMigration;
  
  public BookmarkHandler(Handler handler, ContentResolver resolver, int localVersion, boolean skipMigration) {
    super(resolver);
    this.handler = handler;
    this.resolver = resolver;
    this.localVersion = localVersion;
    this.skipMigration = skipMigration;
  }
  
  /**
   * Marks every bookmark from a newer file version that is not yet validated at localVersion as
   * validated. Example with localVersion 3: fileVersion 5 with lastValidatedVersion 2 is migrated,
   * while fileVersion 5 with lastValidatedVersion 3 is skipped. The in-memory list is left
   * unchanged, and the method returns true if any row was updated.
   */
  private boolean migrateBookmarks(String ean, List<Bookmark> bookmarks) {
    Iterator<Bookmark> iterator;
    AnalyticsManager.UGCMigratedData uGCMigratedData = AnalyticsManager.getBookmarkMigratedData();
    setMigrationData(ean);
    boolean migrated = false;
    for (iterator = bookmarks.iterator(); iterator.hasNext(); ) {
      Bookmark bookmark = iterator.next();
      if (bookmark.getFileVersion() > this.localVersion && bookmark.getLastValidatedVersion() != this.localVersion) {
        migrated = true;
        // The row is matched by offsetrmsdk equal to the page number as text, under the current
        // profile.
        updateVersion(ean, String.valueOf(pageOf(bookmark)), this.localVersion);
        uGCMigratedData.mTotalMigrations++;
        // mLatestVersion keeps the highest file version seen; mTotalMigrations is incremented here
        // and not reset by setMigrationData.
        if (bookmark.getFileVersion() > uGCMigratedData.mLatestVersion)
          uGCMigratedData.mLatestVersion = bookmark.getFileVersion(); 
      } 
    } 
    return migrated;
  }
  
  /**
   * True if any bookmark has both versions 0, or comes from an older file and is not validated at
   * localVersion. For example, with localVersion 3, fileVersion 1 and lastValidatedVersion 1
   * qualifies. An empty list gives false.
   */
  private boolean needsMigration(List<Bookmark> bookmarks) {
    Iterator<Bookmark> iterator = bookmarks.iterator();
    while (iterator.hasNext()) {
      Bookmark bookmark = iterator.next();
      if ((bookmark.getFileVersion() == 0 && bookmark.getLastValidatedVersion() == 0) || (
        bookmark.getFileVersion() < this.localVersion && 
        bookmark.getLastValidatedVersion() != this.localVersion))
        return true; 
    } 
    return false;
  }
  
  /**
   * Migration runs first, and needsMigration is checked only when nothing was migrated, so at most
   * one of messages 957 and 958 is sent per query.
   */
  private void notifyMigration(List<Bookmark> bookmarks, String ean) {
    if (migrateBookmarks(ean, bookmarks)) {
      if (this.handler != null)
        this.handler.obtainMessage(957).sendToTarget(); 
    } else if (needsMigration(bookmarks) && 
      this.handler != null) {
      this.handler.obtainMessage(958).sendToTarget();
    } 
  }
  
  private static int pageOf(Bookmark bookmark) {
    return bookmark.page;
  }
  
  /**
   * Builds the list in cursor order and closes the cursor in finally; a null or empty cursor
   * yields an empty list.
   */
  private List<Bookmark> readBookmarks(Cursor cursor) {
    ArrayList<Bookmark> bookmarks = new ArrayList<>();
    if (cursor != null) {
      try {
        if (cursor.getCount() > 0)
          while (cursor.moveToNext()) {
            boolean stale;
            cursor.getString(cursor.getColumnIndex("startAbs"));
            String offsetRmsdk = cursor.getString(cursor.getColumnIndex("offsetrmsdk"));
            int fileVersion = cursor.getInt(cursor.getColumnIndex("fileVersion"));
            String deviceModel = cursor.getString(cursor.getColumnIndex("deviceModel"));
            int lastValidatedVersion = cursor.getInt(cursor.getColumnIndex("lastValidatedVersion"));
            long lastUpdated = cursor.getLong(cursor.getColumnIndex("lastupdated"));
            int page = cursor.getInt(cursor.getColumnIndex("pagenumber"));
            try {
              // When offsetrmsdk parses, its value is the page and no direction flip applies.
              // Otherwise pagenumber is used, so in a right-to-left book with pageCount 10, a
              // stored 2 becomes 10 - 2 - 1 = 7.
              page = Integer.parseInt(offsetRmsdk);
            } catch (NumberFormatException numberFormatException) {
              Log.e("BookmarkHandler",
                  " Exception Parsing offsetRmsdk field for bookmark. Use Page number instead");
              // The stored page number counts from the other side in right-to-left books
              if (this.direction == ReadingDirection.rightToLeft)
                page = this.pageCount - page - 1;
            } 
            // A page below 0, at or above pageCount, or already in the list is marked stale but
            // still added. pageCount is 0 until applyStyle runs, so every page is stale before
            // then.
            if (page < 0 || page >= this.pageCount || removeAnnotations(bookmarks, page)) {
              stale = true;
            } else {
              stale = false;
            } 
            bookmarks.add(new Bookmark(page, fileVersion, deviceModel, lastValidatedVersion, lastUpdated, stale));
          }  
      } finally {
        cursor.close();
      } 
    } 
    return bookmarks;
  }
  
  /**
   * Uses a blocking resolver.update, so no onUpdateComplete follows. The profile comes from
   * ProfileHelper rather than a Token, and errors are logged and swallowed.
   */
  private void updateVersion(String ean, String offset, int version) {
    String selection = "ean=? AND profileId=? AND offsetrmsdk=?";
    String[] args = new String[] { ean, String.valueOf(ProfileHelper.getInstance(this.resolver).getCurrentProfileId()), offset };
    ContentValues contentValues = new ContentValues();
    contentValues.put("lastValidatedVersion", Integer.valueOf(version));
    try {
      this.resolver.update(BookmarksContract.bookmarksClientUri, contentValues, selection, args);
    } catch (Exception exception) {
      Log.e("BookmarkHandler", "updateBookmark", exception);
    } 
  }
  
  /**
   * Builds an unsaved bookmark with zero validation version and timestamp, not marked stale.
   */
  @Override
  public Bookmark createAnnotation(int page, int fileVersion, String deviceModel) {
    return new Bookmark(page, fileVersion, deviceModel, 0, 0L, false);
  }
  
  /**
   * Only stores the values; they take effect when the next query result is read.
   */
  @Override
  public void applyStyle(int pageCount, ReadingDirection direction) {
    this.pageCount = pageCount;
    this.direction = direction;
  }
  
  /**
   * Deletes this ean and profile's rows: all of them when offset is -1, otherwise only rows whose
   * offsetrmsdk equals offset, e.g. 12 gives "... AND offsetrmsdk=12". onDeleteComplete then
   * reloads the list, and errors print only when DrpConfig.debug is set.
   */
  @Override
  public void saveProgress(int offset, String ean, long profileId) {
    try {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("ean=? AND profileId=?");
      if (offset != -1) {
        stringBuilder.append(" AND offsetrmsdk=");
        stringBuilder.append(offset);
      } 
      String selection = stringBuilder.toString();
      startDelete(0, new Token(ean, Long.valueOf(profileId)), BookmarksContract.bookmarksClientUri, selection, new String[] { ean, Long.toString(profileId) });
    } catch (Exception exception) {
      if (DrpConfig.debug)
        exception.printStackTrace(); 
    } 
  }
  
  /**
   * Reports whether the list already holds a bookmark on this page; readBookmarks uses it to flag
   * repeats as stale, and nothing is removed.
   */
  @Override
  public boolean removeAnnotations(List<Bookmark> bookmarks, int page) {
    for (Bookmark bookmark : bookmarks) {
      if (bookmark.getPage() == page)
        return true; 
    } 
    return false;
  }
  
  /**
   * Starts the async query for all bookmarks of this ean and profile; results arrive in
   * onQueryComplete.
   */
  @Override
  public void setLastRead(String ean, long profileId) {
    try {
      startQuery(0, new Token(ean, Long.valueOf(profileId)), BookmarksContract.bookmarksClientUri, null, "ean =? AND profileId=?", new String[] { ean, Long.toString(profileId) }, null);
    } catch (Exception exception) {
      if (DrpConfig.debug)
        exception.printStackTrace(); 
    } 
  }
  
  @Override
  public void replaceAnnotations(List<Bookmark> bookmarks) {
    Collections.sort(bookmarks, new PageComparator());
  }
  
  /**
   * Inserts a row stamped with the current time and this device's model. offset is stored as text,
   * which is what readBookmarks parses and updateVersion matches, and onInsertComplete reloads the
   * list.
   */
  @Override
  public void addSearchResult(int offset, int pageNumber, int bookDna, String ean, long profileId, int fileVersion, String startAbs) {
    try {
      ContentValues contentValues = new ContentValues();
      contentValues.put("startAbs", startAbs);
      contentValues.put("offsetrmsdk", Integer.toString(offset));
      contentValues.put("pagenumber", Integer.valueOf(pageNumber));
      contentValues.put("ean", ean);
      contentValues.put("bookdna", Integer.valueOf(bookDna));
      contentValues.put("lastupdated", Long.valueOf(System.currentTimeMillis()));
      contentValues.put("profileId", Long.valueOf(profileId));
      contentValues.put("fileVersion", Integer.valueOf(fileVersion));
      contentValues.put("deviceModel", DeviceUtils.getModelName());
      startInsert(0, new Token(ean, Long.valueOf(profileId)), BookmarksContract.bookmarksClientUri, contentValues);
    } catch (Exception exception) {
      if (DrpConfig.debug)
        exception.printStackTrace(); 
    } 
  }
  
  /**
   * Writes the bookmarks through BookmarkWriter using the page as text in two fields, a zero
   * timestamp and localVersion; the pageCount argument is used, not the field.
   */
  public void syncToLibrary(String ean, List<Bookmark> bookmarks, int bookDna, int pageCount) {
    // Nothing is written unless pageCount is positive.
    if (pageCount <= 0)
      return; 
    ArrayList<app.lrp.Bookmark> libraryBookmarks = new ArrayList();
    for (Bookmark bookmark : bookmarks)
      libraryBookmarks.add(new app.lrp.Bookmark(String.valueOf(pageOf(bookmark)), null, String.valueOf(pageOf(bookmark)), 0L, bookmark.getFileVersion(), bookmark
            .getDeviceModel(), bookmark.getLastValidatedVersion(), null)); 
    BookmarkWriter.writeBookmarks(ReaderApplication.getContext(), ean, libraryBookmarks, this.localVersion, pageCount);
  }
  
  /**
   * Each completed delete, insert or update whose cookie is a Token reloads that ean and profile,
   * so the handler receives the list after the change.
   */
  @Override
  protected void onDeleteComplete(int token, Object cookie, int result) {
    if (cookie != null && cookie instanceof Token) {
      setLastRead(((Token)cookie).ean, ((Token)cookie).profileId.longValue());
    } 
  }
  
  @Override
  protected void onInsertComplete(int token, Object cookie, Uri uri) {
    if (cookie != null && cookie instanceof Token) {
      setLastRead(((Token)cookie).ean, ((Token)cookie).profileId.longValue());
    } 
  }
  
  @Override
  protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    List<Bookmark> list = readBookmarks(cursor);
    if (this.handler != null) {
      Log.d("BookmarkHandler", "onQueryComplete SET_BOOKMARKS_CMD");
      this.handler.obtainMessage(935, list).sendToTarget();
    } 
    if (cookie instanceof Token && !this.skipMigration)
      notifyMigration(list, ((Token)cookie).ean); 
  }
  
  @Override
  protected void onUpdateComplete(int token, Object cookie, int result) {
    if (cookie != null && cookie instanceof Token) {
      setLastRead(((Token)cookie).ean, ((Token)cookie).profileId.longValue());
    } 
  }
  
  /**
   * Fills the analytics record's type, ean, format and localVersion before migrateBookmarks counts
   * into it.
   */
  private void setMigrationData(String ean) {
    AnalyticsManager.UGCMigratedData uGCMigratedData = AnalyticsManager.getBookmarkMigratedData();
    uGCMigratedData.mUGCType = "BOOKMARK";
    uGCMigratedData.mEan = ean;
    uGCMigratedData.mFormatType = "DRP";
    uGCMigratedData.mLocalVersion = this.localVersion;
  }
}
