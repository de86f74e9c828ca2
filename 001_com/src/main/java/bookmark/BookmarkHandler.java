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

/**
 * Every insert, update or delete completion queries the book again. The handler then gets a fresh,
 * page-checked bookmark list in message 935 after each change.
 */
public class BookmarkHandler extends AsyncQueryHandler implements ReaderCallback {
  /**
   * Cookie passed through each async call, so the completion callback can query the same ean and
   * profile again.
   */
  private class Token {
    public String ean;
    
    public Long profileId;
    
    public Token(String param1String, Long param1Long) {
      this.ean = param1String;
      this.profileId = param1Long;
    }
  }
  
  public class Bookmark {
    private String deviceModel;
    
    private int fileVersion;
    
    private long lastUpdated;
    
    private int lastValidatedVersion;
    
    private int page;
    
    private boolean stale;
    
    Bookmark(int param1Int1, int param1Int2, String param1String, int param1Int3, long param1Long, boolean param1Boolean) {
      this.page = param1Int1;
      this.fileVersion = param1Int2;
      this.deviceModel = param1String;
      this.lastValidatedVersion = param1Int3;
      this.lastUpdated = param1Long;
      this.stale = param1Boolean;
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
  
  public static final class PageComparator implements Comparator<Bookmark> {
    @Override
    public int compare(BookmarkHandler.Bookmark param1Bookmark1, BookmarkHandler.Bookmark param1Bookmark2) {
      return Integer.compare(param1Bookmark1.getPage(), param1Bookmark2.getPage());
    }
  }
  
  private ReadingDirection direction = ReadingDirection.leftToRight;
  
  private Handler handler;
  
  private int localVersion;
  
  private int pageCount;
  
  private ContentResolver resolver;
  
  private boolean skipMigration;
  
  public BookmarkHandler(Handler paramHandler, ContentResolver paramContentResolver, int paramInt, boolean paramBoolean) {
    super(paramContentResolver);
    this.handler = paramHandler;
    this.resolver = paramContentResolver;
    this.localVersion = paramInt;
    this.skipMigration = paramBoolean;
  }
  
  /**
   * Returns true if at least one bookmark was marked as validated. It also adds to the shared
   * bookmark analytics counters.
   */
  private boolean migrateBookmarks(String paramString, List<Bookmark> paramList) {
    Iterator<Bookmark> iterator;
    AnalyticsManager.UGCMigratedData uGCMigratedData = AnalyticsManager.getBookmarkMigratedData();
    setMigrationData(paramString);
    boolean bool = false;
    for (iterator = paramList.iterator(); iterator.hasNext(); ) {
      Bookmark bookmark = iterator.next();
      // Only bookmarks written by a newer file version that are not yet validated against
      // localVersion qualify. Writing lastValidatedVersion keeps them from being counted again.
      if (bookmark.getFileVersion() > this.localVersion && bookmark.getLastValidatedVersion() != this.localVersion) {
        bool = true;
        updateVersion(paramString, String.valueOf(pageOf(bookmark)), this.localVersion);
        uGCMigratedData.mTotalMigrations++;
        if (bookmark.getFileVersion() > uGCMigratedData.mLatestVersion)
          uGCMigratedData.mLatestVersion = bookmark.getFileVersion(); 
      } 
    } 
    return bool;
  }
  
  private boolean needsMigration(List<Bookmark> paramList) {
    Iterator<Bookmark> iterator = paramList.iterator();
    while (iterator.hasNext()) {
      Bookmark bookmark = iterator.next();
      // Bookmarks without version data (both 0) also count, as do older ones not yet validated
      // against localVersion.
      if ((bookmark.getFileVersion() == 0 && bookmark.getLastValidatedVersion() == 0) || (
        bookmark.getFileVersion() < this.localVersion && 
        bookmark.getLastValidatedVersion() != this.localVersion))
        return true; 
    } 
    return false;
  }
  
  /**
   * Sends 957 after bookmarks were migrated, or 958 when some still only need migration. Nothing
   * is sent without a handler.
   */
  private void notifyMigration(List<Bookmark> paramList, String paramString) {
    if (migrateBookmarks(paramString, paramList)) {
      if (this.handler != null)
        this.handler.obtainMessage(957).sendToTarget(); 
    } else if (needsMigration(paramList) && 
      this.handler != null) {
      this.handler.obtainMessage(958).sendToTarget();
    } 
  }
  
  private static int pageOf(Bookmark paramBookmark) {
    return paramBookmark.page;
  }
  
  /**
   * A null cursor gives an empty list. Otherwise the cursor is always closed, even when reading
   * fails.
   */
  private List<Bookmark> readBookmarks(Cursor paramCursor) {
    ArrayList<Bookmark> arrayList = new ArrayList<>();
    if (paramCursor != null) {
      try {
        if (paramCursor.getCount() > 0)
          while (paramCursor.moveToNext()) {
            boolean bool;
            paramCursor.getString(paramCursor.getColumnIndex("startAbs"));
            String str2 = paramCursor.getString(paramCursor.getColumnIndex("offsetrmsdk"));
            int i = paramCursor.getInt(paramCursor.getColumnIndex("fileVersion"));
            String str3 = paramCursor.getString(paramCursor.getColumnIndex("deviceModel"));
            int j = paramCursor.getInt(paramCursor.getColumnIndex("lastValidatedVersion"));
            long l = paramCursor.getLong(paramCursor.getColumnIndex("lastupdated"));
            int k = paramCursor.getInt(paramCursor.getColumnIndex("pagenumber"));
            // offsetrmsdk takes precedence over the pagenumber column. pagenumber is used only
            // when offsetrmsdk does not parse, and it is mirrored for right-to-left books: with
            // 100 pages, stored 0 becomes 99.
            try {
              k = Integer.parseInt(str2);
            } catch (NumberFormatException numberFormatException) {
              Log.e("BookmarkHandler",
                  " Exception Parsing offsetRmsdk field for bookmark. Use Page number instead");
              // The stored page number counts from the other side in right-to-left books
              if (this.direction == ReadingDirection.rightToLeft)
                k = this.pageCount - k - 1;
            } 
            // A page below 0, at or above pageCount, or already in the list is marked stale but
            // still added. pageCount is 0 until applyStyle runs, so every page is stale before
            // then.
            if (k < 0 || k >= this.pageCount || removeAnnotations(arrayList, k)) {
              bool = true;
            } else {
              bool = false;
            } 
            arrayList.add(new Bookmark(k, i, str3, j, l, bool));
          }  
      } finally {
        paramCursor.close();
      } 
    } 
    return arrayList;
  }
  
  private void updateVersion(String paramString1, String paramString2, int paramInt) {
    String str = "ean=? AND profileId=? AND offsetrmsdk=?";
    // The profile comes from the current profile, not from the Token. The offset is matched as
    // text.
    String[] args = new String[] { paramString1, String.valueOf(ProfileHelper.getInstance(this.resolver).getCurrentProfileId()), paramString2 };
    ContentValues contentValues = new ContentValues();
    contentValues.put("lastValidatedVersion", Integer.valueOf(paramInt));
    // A failed update is only logged. The caller still counts the bookmark as migrated.
    try {
      this.resolver.update(BookmarksContract.bookmarksClientUri, contentValues, str, args);
    } catch (Exception exception) {
      Log.e("BookmarkHandler", "updateBookmark", exception);
    } 
  }
  
  @Override
  public Bookmark createAnnotation(int paramInt1, int paramInt2, String paramString) {
    // A new annotation starts unvalidated (version 0), with timestamp 0 and not stale.
    return new Bookmark(paramInt1, paramInt2, paramString, 0, 0L, false);
  }
  
  /**
   * Must run before bookmarks are read, because readBookmarks checks bounds and mirrors pages with
   * these values.
   */
  @Override
  public void applyStyle(int paramInt, ReadingDirection paramReadingDirection) {
    this.pageCount = paramInt;
    this.direction = paramReadingDirection;
  }
  
  @Override
  public void saveProgress(int paramInt, String paramString, long paramLong) {
    try {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("ean=? AND profileId=?");
      if (paramInt != -1) {
        stringBuilder.append(" AND offsetrmsdk=");
        stringBuilder.append(paramInt);
      } 
      String str = stringBuilder.toString();
      // Failures are swallowed and printed only in debug builds.
      startDelete(0, new Token(paramString, Long.valueOf(paramLong)), BookmarksContract.bookmarksClientUri, str, new String[] { paramString, Long.toString(paramLong) });
    } catch (Exception exception) {
      if (DrpConfig.debug)
        exception.printStackTrace(); 
    } 
  }
  
  @Override
  public boolean removeAnnotations(List<Bookmark> paramList, int paramInt) {
    for (Bookmark bookmark : paramList) {
      if (bookmark.getPage() == paramInt)
        return true; 
    } 
    return false;
  }
  
  @Override
  public void setLastRead(String paramString, long paramLong) {
    try {
      startQuery(0, new Token(paramString, Long.valueOf(paramLong)), BookmarksContract.bookmarksClientUri, null, "ean =? AND profileId=?", new String[] { paramString, Long.toString(paramLong) }, null);
    } catch (Exception exception) {
      if (DrpConfig.debug)
        exception.printStackTrace(); 
    } 
  }
  
  @Override
  public void replaceAnnotations(List<Bookmark> paramList) {
    // Sorts the caller's list in place by ascending page.
    Collections.sort(paramList, new PageComparator());
  }
  
  @Override
  public void addSearchResult(int paramInt1, int paramInt2, int paramInt3, String paramString1, long paramLong, int paramInt4, String paramString2) {
    try {
      ContentValues contentValues = new ContentValues();
      contentValues.put("startAbs", paramString2);
      contentValues.put("offsetrmsdk", Integer.toString(paramInt1));
      contentValues.put("pagenumber", Integer.valueOf(paramInt2));
      contentValues.put("ean", paramString1);
      contentValues.put("bookdna", Integer.valueOf(paramInt3));
      contentValues.put("lastupdated", Long.valueOf(System.currentTimeMillis()));
      contentValues.put("profileId", Long.valueOf(paramLong));
      contentValues.put("fileVersion", Integer.valueOf(paramInt4));
      contentValues.put("deviceModel", DeviceUtils.getModelName());
      startInsert(0, new Token(paramString1, Long.valueOf(paramLong)), BookmarksContract.bookmarksClientUri, contentValues);
    } catch (Exception exception) {
      if (DrpConfig.debug)
        exception.printStackTrace(); 
    } 
  }
  
  public void syncToLibrary(String paramString, List<Bookmark> paramList, int paramInt1, int paramInt2) {
    // Nothing is written unless paramInt2 is positive.
    if (paramInt2 <= 0)
      return; 
    ArrayList<app.lrp.Bookmark> arrayList = new ArrayList();
    // The page string fills both position fields, and the timestamp is 0.
    for (Bookmark bookmark : paramList)
      arrayList.add(new app.lrp.Bookmark(String.valueOf(pageOf(bookmark)), null, String.valueOf(pageOf(bookmark)), 0L, bookmark.getFileVersion(), bookmark
            .getDeviceModel(), bookmark.getLastValidatedVersion(), null)); 
    BookmarkWriter.writeBookmarks(ReaderApplication.getContext(), paramString, arrayList, this.localVersion, paramInt2);
  }
  
  @Override
  protected void onDeleteComplete(int paramInt, Object paramObject, int paramInt1) {
    // Re-querying here keeps the displayed list in step with the database.
    if (paramObject != null && paramObject instanceof Token) {
      setLastRead(((Token)paramObject).ean, ((Token)paramObject).profileId.longValue());
    } 
  }
  
  @Override
  protected void onInsertComplete(int paramInt, Object paramObject, Uri paramUri) {
    if (paramObject != null && paramObject instanceof Token) {
      setLastRead(((Token)paramObject).ean, ((Token)paramObject).profileId.longValue());
    } 
  }
  
  @Override
  protected void onQueryComplete(int paramInt, Object paramObject, Cursor paramCursor) {
    List<Bookmark> list = readBookmarks(paramCursor);
    if (this.handler != null) {
      Log.d("BookmarkHandler", "onQueryComplete SET_BOOKMARKS_CMD");
      // The list is sent before migration runs, so the handler gets bookmarks even when migration
      // later changes them.
      this.handler.obtainMessage(935, list).sendToTarget();
    } 
    // Migration runs only for Token cookies and when it was not disabled at construction.
    if (paramObject instanceof Token && !this.skipMigration)
      notifyMigration(list, ((Token)paramObject).ean); 
  }
  
  @Override
  protected void onUpdateComplete(int paramInt1, Object paramObject, int paramInt2) {
    if (paramObject != null && paramObject instanceof Token) {
      setLastRead(((Token)paramObject).ean, ((Token)paramObject).profileId.longValue());
    } 
  }
  
  private void setMigrationData(String paramString) {
    AnalyticsManager.UGCMigratedData uGCMigratedData = AnalyticsManager.getBookmarkMigratedData();
    uGCMigratedData.mUGCType = "BOOKMARK";
    uGCMigratedData.mEan = paramString;
    uGCMigratedData.mFormatType = "DRP";
    uGCMigratedData.mLocalVersion = this.localVersion;
  }
}
