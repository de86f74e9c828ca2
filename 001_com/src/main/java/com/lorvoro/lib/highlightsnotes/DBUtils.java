/*
 * Static helpers that read and change annotation rows through the annotations content provider,
 * and look up the matching library items. Every call shares two statics: a lazily loaded profile
 * id that scopes each query, and the last library cursor handed out. cleanup closes that cursor
 * and then resets the profile id. Per-book counts come either from grouping a whole annotation
 * cursor (getBookHighlightInfo) or from querying a single EAN again (updateBookHighlightInfo).
 */
package com.lorvoro.lib.highlightsnotes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.lib.nookinterfaces.AnnotationsProviderAPI;
import com.lorvoro.library.common.dao.LibraryDao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class DBUtils {
    private static final String TAG = DBUtils.class.getSimpleName();

    /**
     * Replaced by each library query below and closed by cleanup.
     */
    private static Cursor mLibraryItemsCursor;
    /**
     * -1 means the id has not been read yet; getProfileID loads it once, and cleanup resets it so
     * the next call reads the current profile again.
     */
    private static long mProfileID = -1;

    public static int deleteHighlight(Context context, long rowid) {
        int retVal = 0;

        ContentResolver cr = context.getContentResolver();

        Uri uri = AnnotationsProviderAPI.CONTENT_URI_CLIENT;
        String where = "_id=? ";
        String[] selectionArgs = { String.valueOf(rowid) };

        // Removes the whole annotation row with that _id and returns how many rows were deleted, 0
        // if none matched.
        retVal = cr.delete(uri, where, selectionArgs);

        return retVal;
    }

    public static int deleteNote(Context context, long rowid, long lastupdated) {
        ContentResolver cr = context.getContentResolver();
        String where = "_id=?";
        String[] selectionArgs = new String[] { String.valueOf(rowid) };

        // The highlight row stays; only its note text is blanked and hasNote cleared, with
        // lastupdated written as a decimal string.
        ContentValues values = new ContentValues();
        values.put("note", "");
        values.put("hasNote", 0);
        values.put("lastupdated", Long.toString(lastupdated));

        return cr.update(AnnotationsProviderAPI.CONTENT_URI_CLIENT, values, where, selectionArgs);
    }

    public static int updateNote(Context context, long rowid, String note, long lastupdated) {
        ContentResolver cr = context.getContentResolver();
        String where = "_id=?";
        String[] selectionArgs = new String[] { String.valueOf(rowid) };

        ContentValues values = new ContentValues();
        // A null note throws here. A note of only spaces trims to empty and is stored like a
        // deleted note, with hasNote 0.
        note = note.trim();
        values.put("note", note);
        if (TextUtils.isEmpty(note)) {
            values.put("note", "");
            values.put("hasNote", 0);
        } else {
            values.put("note", note);
            values.put("hasNote", 1);
        }
        values.put("lastupdated", Long.toString(lastupdated));

        return cr.update(AnnotationsProviderAPI.CONTENT_URI_CLIENT, values, where, selectionArgs);
    }

    public static void updateBookHighlightInfo(Context context, ArrayList<BookHighlightInfo> info,
            String ean) {
        long start = System.currentTimeMillis();

        // Remove old info if it exists
        for (BookHighlightInfo bInfo : info) {
            if (bInfo.getEan().equals(ean)) {
                info.remove(bInfo);
                break;
            }
        }

        ContentResolver cr = context.getContentResolver();

        Uri uri = AnnotationsProviderAPI.CONTENT_URI_CLIENT;
        String[] projection = new String[] { "ean", "hasNote" };
        String selection = "profileId=? AND ean=?";
        String[] selectionArgs = new String[] { Long.toString(getProfileID(context)), ean };

        // If the query returns null the method ends with the old entry already removed.
        Cursor c = cr.query(uri, projection, selection, selectionArgs, null);

        if (c == null) {
            return;
        }

        // Each row is one highlight, and rows with hasNote 1 are notes: rows with hasNote 1, 0, 1
        // give 3 highlights and 2 notes.
        int highlights = c.getCount();
        int notes = 0;

        if (c.moveToFirst()) {
            int hasNoteCol = c.getColumnIndex("hasNote");
            do {
                if (c.getInt(hasNoteCol) == 1) {
                    notes++;
                }
            } while (c.moveToNext());
        }

        c.close();

        // A book with no remaining rows is left out, so deleting its last highlight drops it from
        // the list.
        if (highlights > 0) {
            BookHighlightInfo bhi = new BookHighlightInfo(ean, highlights, notes);
            info.add(bhi);
        }

        long elapsed = System.currentTimeMillis() - start;
        Log.v(TAG, "UPDATE BOOK HIGHLIGHT INFO TOOK: " + elapsed + " ms");
    }

    // Takes the cursor returned by the annotations provider and builds
    // BookHighlightInfo objects, grouping consecutive rows by EAN
    public static ArrayList<BookHighlightInfo> getBookHighlightInfo(Context context, Cursor highlightCursor) {
        // Rows must arrive grouped by ean: eans A, A, B give (A, 2) and (B, 1), while A, B, A
        // gives three entries. A null cursor gives null and an empty one gives an empty list. The
        // cursor is left open for the caller.
        long start = System.currentTimeMillis();

        ArrayList<BookHighlightInfo> highlightInfo = null;

        if (highlightCursor == null) {
            return null;
        }

        highlightInfo = new ArrayList<BookHighlightInfo>();

        String currentEan = null;
        String cursorEan = null;

        int numHighlights = 0;
        int numNotes = 0;

        if (highlightCursor.moveToFirst()) {
            int eanCol = highlightCursor.getColumnIndex("ean");
            int hasNoteCol = highlightCursor.getColumnIndex("hasNote");
            do {
                cursorEan = highlightCursor.getString(eanCol);
                if (!cursorEan.equals(currentEan)) {
                    // This check skips the first pass, where currentEan is still null, and any
                    // group whose ean is an empty string.
                    if (!TextUtils.isEmpty(currentEan)) {
                        // Add the previous EAN
                        BookHighlightInfo bhi = new BookHighlightInfo(currentEan, numHighlights,
                                numNotes);
                        highlightInfo.add(bhi);
                    }

                    // Update the current EAN
                    currentEan = cursorEan;
                    // Reset the values
                    numHighlights = 0;
                    numNotes = 0;
                }

                numHighlights++;

                if (highlightCursor.getInt(hasNoteCol) == 1) {
                    numNotes++;
                }
            } while (highlightCursor.moveToNext());

            // Add the last EAN
            if (!TextUtils.isEmpty(currentEan)) {
                BookHighlightInfo bhi = new BookHighlightInfo(currentEan, numHighlights, numNotes);
                highlightInfo.add(bhi);
            }
        }

        long elapsed = System.currentTimeMillis() - start;
        Log.d(TAG, "GET BOOK HIGHLIGHT INFO TOOK: " + elapsed + " ms");

        return highlightInfo;
    }

    public static Cursor getLibraryItemsCursorForHighlights(Context context, Constants.SortOrder sortOrder,
            String[] mUniqueEANs) {
        if (mUniqueEANs != null) {
            LibraryDao libraryDao = new LibraryDao(context, true);
            // Matches library items whose ean or _data column equals any of the given values, so
            // both store EANs and local file paths find their items.
            LibraryDao.CustomExtraFilter extraFilter = LibraryDao.buildOrExtra(
                    LibraryDao.buildSelectionExtra("ean",
                            mUniqueEANs), LibraryDao.buildSelectionExtra(
                            "_data", mUniqueEANs));
            LibraryDao.DaoSortType sortType = LibraryDao.DaoSortType.TITLE;
            if (sortOrder == Constants.SortOrder.SORT_BY_DATE_ASC
                    || sortOrder == Constants.SortOrder.SORT_BY_DATE_DSC) {
                sortType = LibraryDao.DaoSortType.MOST_RECENT;
            }
            mLibraryItemsCursor = libraryDao.queryLibraryItems(LibraryDao.DaoMediaType.EVERYTHING,
                    sortType, extraFilter, LibraryDao.DaoExtraFilter.ALL_PLUS_SHOP_AND_LIBRARY);
            libraryDao.release();
        }
        // With a null EAN array no query runs, and the previously stored cursor, possibly null, is
        // returned.
        return mLibraryItemsCursor;
    }

    public static Cursor getLibraryItemsCursorForHighlights(Context context, Constants.SortOrder sortOrder) {
        if (context == null || (context.getContentResolver() == null)) {
            Log.d(TAG, "context is null - returning!");
            return null;
        }

        Cursor highlightCursor = context.getContentResolver().query(
                AnnotationsProviderAPI.CONTENT_URI_CLIENT,
                new String[] { "ean" },
                "profileId=?",
                new String[] { Long.toString(DBUtils.getProfileID(context)) },
                null);

        // A profile with no annotations gives null, not an empty cursor.
        if (highlightCursor == null || highlightCursor.getCount() == 0) {
            if (highlightCursor != null) {
                highlightCursor.close();
            }
            return null;
        }

        // The set drops duplicate EANs, since a book has one row per highlight.
        HashSet<String> mUniqueEANs = new HashSet<String>(highlightCursor.getCount());

        if (highlightCursor.moveToFirst()) {
            do {
                mUniqueEANs.add(highlightCursor.getString(highlightCursor.getColumnIndex("ean")));
            } while (highlightCursor.moveToNext());
        }
        highlightCursor.close();

        String[] mItemDbProjection = mUniqueEANs.toArray(new String[mUniqueEANs.size()]);
        String filePath;
        String fileUri;

        // Side-loaded items are stored by file URI; match them by local file path
        for (int i = 0; i < mItemDbProjection.length; i++) {
            if (!Products.isValidEan(mItemDbProjection[i])) {
                fileUri = mItemDbProjection[i];
                if ((filePath = getFilePathFromFileUri(fileUri)) != null) {
                    mItemDbProjection[i] = filePath;
                }
            }
        }

        LibraryDao libraryDao = new LibraryDao(context, true);
        LibraryDao.CustomExtraFilter extraFilter = LibraryDao.buildOrExtra(LibraryDao
                .buildSelectionExtra("ean", mItemDbProjection),
                LibraryDao.buildSelectionExtra("_data",
                        mItemDbProjection));
        LibraryDao.DaoSortType sortType = LibraryDao.DaoSortType.TITLE;
        if (sortOrder == Constants.SortOrder.SORT_BY_DATE_ASC
                || sortOrder == Constants.SortOrder.SORT_BY_DATE_DSC) {
            sortType = LibraryDao.DaoSortType.MOST_RECENT;
        }
        mLibraryItemsCursor = libraryDao.queryLibraryItems(LibraryDao.DaoMediaType.EVERYTHING,
                sortType, extraFilter, LibraryDao.DaoExtraFilter.ALL_PLUS_SHOP_AND_LIBRARY);
        // The cursor is returned after the DAO is released, and is also kept in
        // mLibraryItemsCursor for cleanup.
        libraryDao.release();

        return mLibraryItemsCursor;
    }

    public static Cursor getAllHighlightsForEan(Context context, String ean) {
        String selection = "profileId=? AND ean=?";
        String[] selectionArgs = new String[] { Long.toString(getProfileID(context)), ean };
        // Returns every column of one book's rows for this profile, newest first; the caller
        // closes the cursor.
        String sortOrder = "lastupdated DESC";
        return context.getContentResolver().query(AnnotationsProviderAPI.CONTENT_URI_CLIENT, null,
                selection, selectionArgs, sortOrder);
    }

    public static void cleanup() {
        if (mLibraryItemsCursor != null) {
            mLibraryItemsCursor.close();
            mLibraryItemsCursor = null;
        }
        mProfileID = -1;
    }

    public static long getProfileID(Context context) {
        if (mProfileID == -1) {
            // Cached after the first call, so a profile switch is seen only after cleanup.
            mProfileID = Profile.getCurrentProfileInfo(context.getContentResolver()).getId();
        }
        return mProfileID;
    }

    public static String convertLocalFilePathToFileUri(String filePath) {
        return "file://" + filePath;
    }

    public static String getFilePathFromFileUri(String fileUri) {
        Uri uri = Uri.parse(fileUri);
        String filePath = null;
        if(uri != null && uri.getPath() != null) {
            File file = new File(uri.getPath());
            try {
                filePath = file.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return filePath;
    }

}
