/*
 * Starts bookmark inserts, deletes and queries against the bookmarks content provider in the
 * background through AsyncQueryHandler, keyed by ean and profile id. Each start call passes a
 * Cookie carrying those two values, and the insert, delete and update completion callbacks reissue
 * loadBookmarks with them, so every change is followed by a fresh query. Query results are reduced
 * to a de-duplicated list of integer offsets and sent to the supplied Handler as message 935.
 * Exceptions thrown while starting an operation are caught and only printed in debug builds.
 */
package com.bn.nook.drpreader.bookmarks;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.db.Bookmarks;
import com.bn.nook.drpcommon.Constants;
import com.bn.nook.drpcommon.bookmarks.IBookmarkHandler;

import java.util.ArrayList;
import java.util.List;

public class BookmarkHandler extends AsyncQueryHandler implements
        IBookmarkHandler {

    private static final String TAG = BookmarkHandler.class.getSimpleName();
    /**
     * Target for bookmark lists; when null, queries still run and their cursors are closed, but
     * the results are dropped.
     */
    private Handler mHandler;

    public BookmarkHandler(Handler handler, ContentResolver resolver) {
        super(resolver);
        mHandler = handler;
    }

    /**
     * Carries the ean and profile id from a start call to its completion callback so the reload
     * can rebuild the same query.
     */
    private class Cookie {

        public String mEAN;
        public Long mProfileID;

        public Cookie(String ean, Long profileID) {
            mEAN = ean;
            mProfileID = profileID;
        }
    }

    /**
     * The offset is stored as a string in the offsetrmsdk column and lastupdated is the current
     * time in milliseconds; token 0 is used for every operation.
     */
    public void addBookmark(int offset, int bookDna, String ean, long profileID) {
        try {

            ContentValues values = new ContentValues();
            values.put("offsetrmsdk",
                    Integer.toString(offset));
            values.put("ean", ean);
            values.put("bookdna", bookDna);
            values.put("lastupdated",
                    System.currentTimeMillis());
            values.put("profileId", profileID);

            startInsert(0, new Cookie(ean, profileID),
                    Bookmarks.CONTENT_URI_CLIENT, values);
        } catch (Exception e) {
            if (Constants.DBG) {
                e.printStackTrace();
            }
        }
    }

    public void loadBookmarks(String ean, long profileID) {
        try {
            // Both values are bound to placeholders, with the profile id converted to a string.
            String selection = "ean =? AND profileId=?";
            String[] selectionArgs = new String[]{ean,
                    Long.toString(profileID)};
            startQuery(0, new Cookie(ean, profileID),
                    Bookmarks.CONTENT_URI_CLIENT, null, selection,
                    selectionArgs, null);
        } catch (Exception e) {
            if (Constants.DBG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An offset of -1 deletes every bookmark for this ean and profile; any other offset is
     * appended as a literal number, while ean and profile id stay bound to the two placeholders.
     */
    public void removeBookmark(int offset, String ean, long profileID) {
        try {
            StringBuilder whereString = new StringBuilder();
            whereString.append("ean=? AND profileId=?");
            if (offset != -1) {
                whereString.append(" AND offsetrmsdk=" + offset);
            }
            startDelete(0, new Cookie(ean, profileID),
                    Bookmarks.CONTENT_URI_CLIENT, whereString.toString(),
                    new String[]{ean, Long.toString(profileID)});
        } catch (Exception e) {
            if (Constants.DBG) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reloads after the delete so the handler receives the updated list.
     */
    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        if (cookie != null && cookie instanceof Cookie) {
            Cookie c = (Cookie) cookie;
            loadBookmarks(c.mEAN, c.mProfileID);
        }
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        if (cookie != null && cookie instanceof Cookie) {
            Cookie c = (Cookie) cookie;
            loadBookmarks(c.mEAN, c.mProfileID);
        }
    }

    /**
     * A null cursor yields an empty list, and the message is sent even when the list is empty.
     */
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        List<Integer> bookmarks = pickBookmarksForMobile(cursor);
        if (mHandler != null) {
            mHandler.obtainMessage(935, bookmarks)
                    .sendToTarget();
        }
    }

    /**
     * Applies the same reload as the insert and delete callbacks.
     */
    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        if (cookie != null && cookie instanceof Cookie) {
            Cookie c = (Cookie) cookie;
            loadBookmarks(c.mEAN, c.mProfileID);
        }
    }

    /**
     * Keeps offsets in first-seen order and skips repeats, so rows "120", "45", "120" give [120,
     * 45]; a value that does not parse is logged and skipped, and the cursor is always closed.
     */
    private List<Integer> pickBookmarksForMobile(Cursor cursor) {
        List<Integer> bookmarks = new ArrayList<Integer>();
        try {
            if (cursor != null && cursor.getCount() > 0) {
                // The cursor starts before the first row, so moveToNext visits every row once.
                while (cursor.moveToNext()) {
                    String offset = cursor.getString(cursor
                            .getColumnIndex("offsetrmsdk"));
                    try {
                        Integer i = Integer.parseInt(offset);
                        if (!bookmarks.contains(i)) {
                            bookmarks.add(i);
                        }
                    } catch (NumberFormatException ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookmarks;
    }
}
