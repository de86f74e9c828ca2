/*
 * Keeps bookmarks for each book and the current profile in the bookmarks content provider. A
 * bookmark is identified within a book by its position string, stored as offsetrmsdk, and remove
 * and update find rows by that value. load turns rows ordered by pagenumber into BookmarkImpl
 * values. add inserts a row stamped with the current time. The two remove overloads delete a
 * single position, every bookmark of the book when the position is empty, or a list of positions
 * in one batch.
 */
package com.lorvoro.lib.nookcore.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.encore.D;
import com.lorvoro.lib.nookinterfaces.BookmarksProviderAPI;
import com.lorvoro.lib.nookinterfaces.BookmarksStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarksStorageImpl implements BookmarksStorage {
    private static final String TAG = BookmarksStorageImpl.class.getSimpleName();
    private final Context mContext;

    public BookmarksStorageImpl(Context context) {
        mContext = context;
    }

    /**
     * Holds title, position, page number and time. The bookDna argument is accepted here but not
     * stored in any field.
     */
    private final class BookmarkImpl implements Bookmark {
        private final String mPosition;
        private final long mTime;
        private final String mPageNumber;
        private final String mTitle;

        public BookmarkImpl(
                String title,
                String position,
                String pageNumber,
                long time,
                int bookDna) {
            mTitle = title;
            mPosition = position;
            mPageNumber = pageNumber;
            mTime = time;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getPosition() {
            return mPosition;
        }

        @Override
        public String getPageNumber() {
            return mPageNumber;
        }

        @Override
        public long getTime() {
            return mTime;
        }
    }

    /**
     * When the query fails, the result is Collections.emptyList(), which cannot be modified.
     * Otherwise a new ArrayList is returned, which may be empty.
     */
    @Override
    public List<Bookmark> load(String ean) {
        Cursor cursor = loadBookmarks(mContext.getContentResolver(), ean);
        if (cursor == null) {
            return Collections.emptyList();
        }

        ArrayList<Bookmark> result = new ArrayList<Bookmark>();
        final int count = cursor.getCount();
        // The count check stops the do-while from reading a row when the cursor is empty.
        if (cursor.getCount() > 0) {
            result.ensureCapacity(count);
            cursor.moveToFirst();
            do {
                final String title = cursor.getString(cursor.getColumnIndex("snippet"));
                final String position = cursor.getString(cursor.getColumnIndex("offsetrmsdk"));
                final String pageNumber = cursor.getString(cursor.getColumnIndex("pagenumber"));
                final long time = cursor.getLong(cursor.getColumnIndex("lastupdated"));
                final int bookDna = cursor.getInt(cursor.getColumnIndex("bookdna"));

                result.add(new BookmarkImpl(
                        title,
                        position,
                        pageNumber,
                        time,
                        bookDna));
            } while (cursor.moveToNext());
        }

        cursor.close();
        if (D.D) Log.d(TAG, "load: " + result);
        return result;
    }

    @Override
    public void add(String ean, String position, String title, String pageNumber, int bookDna) {
        addBookmark(mContext.getContentResolver(), ean, position, title, pageNumber, bookDna);
    }

    @Override
    public void remove(String ean, String position) {
        removeBookmark(mContext.getContentResolver(), ean, position);
    }

    @Override
    public void remove(String ean, List<String> positions) {
        removeBookmark(mContext.getContentResolver(), ean, positions);
    }

    @Override
    public void update(String ean, String oldPosition, String newPosition, String pageNumber) {
        updateBookmark(mContext.getContentResolver(), ean, oldPosition, newPosition, pageNumber);
    }

    private Cursor loadBookmarks(ContentResolver cr, String ean) {
        Cursor result = null;
        try {
            final long profileId = Profile.getCurrentProfileInfo(cr).getId();

            result = cr.query(BookmarksProviderAPI.CONTENT_URI_CLIENT,
                    null,                                               // projection (which fields to select)
                    "ean=? AND "
                            + "profileId=?",                                        // selection
                    new String[]{ean, Long.toString(profileId)},            // selection args
                    "pagenumber ASC");                                      // sort order
        } catch (Exception e) {
            Log.e(TAG, "loadBookmarks", e);
        }
        return result;
    }

    /**
     * Provider exceptions are logged and dropped, so the caller cannot tell whether a bookmark was
     * saved.
     */
    private void addBookmark(
            ContentResolver cr,
            String ean,
            String position,
            String title,
            String pageNumber,
            int bookDna) {
        try {
            ContentValues cv = new ContentValues();
            final long profileId = Profile.getCurrentProfileInfo(cr).getId();
            cv.put("ean", ean);
            cv.put("offsetrmsdk", position);
            // An empty title or page number is left out rather than stored as "", so the
            // provider's column default applies.
            if (!TextUtils.isEmpty(title)) {
                cv.put("snippet", title);
            }
            if (!TextUtils.isEmpty(pageNumber)) {
                cv.put("pagenumber", pageNumber);
            }
            cv.put("bookdna", bookDna);
            // The time stored is when the row is written, not a time supplied by the caller.
            cv.put("lastupdated", System.currentTimeMillis());
            cv.put("profileId", profileId);
            cr.insert(BookmarksProviderAPI.CONTENT_URI_CLIENT, cv);
        } catch (Exception e) {
            Log.e(TAG, "addBookmark", e);
        }
    }

    /**
     * If the position is null or "", the extra clause is left off and every bookmark of the ean in
     * the current profile is deleted. With position "p", only rows whose offsetrmsdk equals "p"
     * are removed.
     */
    private void removeBookmark(ContentResolver cr, String ean, String position) {

        final long currentProfileId = Profile.getCurrentProfileInfo(cr).getId();

        // Remove the bookmark for particular profile
        final String delString = "ean=?"
                + " AND " + "profileId=?"
                + (TextUtils.isEmpty(position) ? "" : " AND offsetrmsdk=?");
        final String[] delArgs = TextUtils.isEmpty(position)
                ? new String[]{ean, Long.toString(currentProfileId)}
                : new String[]{ean, Long.toString(currentProfileId), position};

        try {
            cr.delete(BookmarksProviderAPI.CONTENT_URI_CLIENT, delString, delArgs);
        } catch (Exception e) {
            Log.e(TAG, "removeBookmark", e);
        }
    }

    /**
     * Builds one delete operation per position, all sharing the profile id read once here, and
     * applies them together. An empty list yields an empty batch. The profile lookup is outside
     * the try, so its exceptions reach the caller.
     */
    private void removeBookmark(ContentResolver cr, String ean, List<String> positions) {

        final long currentProfileId = Profile.getCurrentProfileInfo(cr).getId();

        // Remove the bookmark for particular profile
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (String position : positions) {
            final String delString = "ean=?"
                    + " AND " + "profileId=?"
                    + " AND offsetrmsdk=?";

            ContentProviderOperation op = ContentProviderOperation.newDelete(BookmarksProviderAPI.CONTENT_URI_CLIENT)
                    .withSelection(delString, new String[]{ean, Long.toString(currentProfileId), position})
                    .build();
            operations.add(op);
        }

        try {
            // applyBatch sends the operations to the provider registered under this authority, so
            // it must match the authority of CONTENT_URI_CLIENT.
            cr.applyBatch("com.lorvoro.app.lib.providers.reader.bookmarks", operations);
        } catch (Exception e) {
            Log.e(TAG, "removeBookmark", e);
        }
    }

    /**
     * Moves a bookmark from oldPosition to newPosition and sets pagenumber, even when pageNumber
     * is null. Rows are matched only on ean and the old position.
     */
    private void updateBookmark(ContentResolver cr, String ean, String oldPosition, String newPosition, String pageNumber) {
        final String whereClause = "ean=?"
                                    + " AND " + "offsetrmsdk=?";
        ContentValues cv = new ContentValues();
        cv.put("offsetrmsdk", newPosition);
        cv.put("pagenumber", pageNumber);
        try {
            cr.update(BookmarksProviderAPI.CONTENT_URI_CLIENT, cv, whereClause, new String[]{ean, oldPosition});
        } catch (Exception e) {
            Log.e(TAG, "updateBookmark", e);
        }
    }
}
