/*
 * Records which words the user looked up in the dictionary, stored in the dictionary-history
 * provider for each book and the current profile. load returns a book's lookups sorted by word,
 * ignoring case. add updates the row for the same word and profile if one exists, and inserts a
 * new row only if the update changed nothing. remove deletes one word or all of a book's lookups.
 * deleteWord builds a lookup that carries only the ean and the term so it can reuse remove.
 */
package com.lorvoro.lib.nookcore.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.encore.D;
import com.lorvoro.lib.nookinterfaces.DictionaryHistoryProviderAPI;
import com.lorvoro.lib.nookinterfaces.DictionaryHistoryStorage;
import com.lorvoro.lib.nookinterfaces.DictionaryLookup;

import java.util.Vector;

public class DictionaryHistoryStorageImpl implements DictionaryHistoryStorage {
    private static final String TAG = DictionaryHistoryStorageImpl.class.getSimpleName();
    private final Context mContext;

    public DictionaryHistoryStorageImpl(Context context) {
        mContext = context;
    }

    /**
     * Value holder for one lookup. The term is trimmed on construction, so words are stored and
     * matched without surrounding spaces, and a null term throws a NullPointerException.
     */
    private class DictionaryLookupImpl implements DictionaryLookup {
        private final String mEan;
        private final String mTitle;
        private final String mStartLoc;
        private final String mEndLoc;
        private final String mTerm;
        private final String mWordContext;
        private final int mPageNumber;
        private final int mBookDna;
        private final long mTime;

        public DictionaryLookupImpl(
                String ean,
                String title,
                String startLoc,
                String endLoc,
                String term,
                String wordContext,
                int pageNumber,
                int bookDna,
                long time) {
            mEan = ean;
            mTitle = title;
            mStartLoc = startLoc;
            mEndLoc = endLoc;
            // For example, " cat " becomes "cat". In load there is no catch around each row, so a
            // row with a null lookupword makes load throw.
            mTerm = term.trim();
            mWordContext = wordContext;
            mPageNumber = pageNumber;
            mBookDna = bookDna;
            mTime = time;
        }

        @Override
        public String getEan() {
            return mEan;
        }
        
        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getStartLoc() {
            return mStartLoc;
        }

        @Override
        public String getEndLoc() {
            return mEndLoc;
        }

        @Override
        public String getTerm() {
            return mTerm;
        }

        @Override
        public String getWordContext() {
            return mWordContext;
        }

        @Override
        public int getPageNumber() {
            return mPageNumber;
        }

        @Override
        public int getBookDna() {
            return mBookDna;
        }

        @Override
        public long getTime() {
            return mTime;
        }

        @Override
        public String toString() {
            return  "mEan=" + mEan + ", "
                    + "mTitle=" + mTitle + ", "
                    + "mStartLoc=" + mStartLoc + ", "
                    + "mEndLoc=" + mEndLoc + ", "
                    + "mTerm=" + mTerm + ", "
                    + "mWordContext=" + mWordContext + ", "
                    + "mPageNumber=" + mPageNumber + ", "
                    + "mBookDna=" + mBookDna + ", "
                    + "mTime=" + mTime;
        }
    }

    /**
     * The Vector returned is never null. It is empty when the query failed or found no rows.
     */
    @Override
    public Vector<DictionaryLookup> load(String ean) {

        Vector<DictionaryLookup> result = new Vector<DictionaryLookup>();
        Cursor cursor = loadLookups(mContext.getContentResolver(), ean);
        // The count check stops the do-while from reading a row when the cursor is empty.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                final String eanTemp = cursor.getString(cursor.getColumnIndex("ean"));
                final String titleTemp = cursor.getString(cursor.getColumnIndex("book_title"));
                final String startLoc = cursor.getString(cursor.getColumnIndex("rmsdk_start_loc"));
                final String endLoc = cursor.getString(cursor.getColumnIndex("rmsdk_end_loc"));
                final String term = cursor.getString(cursor.getColumnIndex("lookupword"));
                final String context = cursor.getString(cursor.getColumnIndex("lookup_context"));
                final int pageNumber = cursor.getInt(cursor.getColumnIndex("pagenumber"));
                final int bookDna = cursor.getInt(cursor.getColumnIndex("bookdna"));
                final long time = cursor.getLong(cursor.getColumnIndex("lastupdated"));

                result.add(new DictionaryLookupImpl(
                        eanTemp,
                        titleTemp,
                        startLoc,
                        endLoc,
                        term,
                        context,
                        pageNumber,
                        bookDna,
                        time
                ));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        if (D.D) Log.d(TAG, "load: " + result);
        return result;
    }

    /**
     * dictEan is the dictionary's ean, stored as dict_ean. The book's ean comes from
     * lookup.getEan().
     */
    @Override
    public void add(String dictEan, DictionaryLookup lookup) {
        addLookup(mContext.getContentResolver(), dictEan, lookup);
    }

    @Override
    public void remove(String ean, DictionaryLookup lookup) {
        removeLookups(mContext.getContentResolver(), ean, lookup);
    }

    @Override
    public void deleteWord(String ean, String term) {
        // Only the ean and the term matter to removeLookups, so the other fields are placeholders.
        // Because the term is trimmed, deleting " cat " removes "cat".
        remove(ean, new DictionaryLookupImpl(ean, null, null, null, term, null, 0, 0, 0));
    }

    private Cursor loadLookups(ContentResolver cr, String ean) {
        Cursor result = null;
        try {
            final long profileId = Profile.getCurrentProfileInfo(cr).getId();
            // COLLATE NOCASE keeps "Apple" and "apple" next to each other in the results. Any
            // exception, including one from the profile lookup, gives a null cursor.
            result = cr.query(DictionaryHistoryProviderAPI.CONTENT_URI_CLIENT,
                    null, // projection (which fields to select)
                    "ean=? AND "
                            + "profileId=?",    // selection
                    new String[]{ean, Long.toString(profileId)}, // selection args
                    "lookupword COLLATE NOCASE ASC");    // sort order
        } catch (Exception e) {
            Log.e(TAG, "loadLookups", e);
        }
        return result;
    }

    /**
     * Unlike the other methods, this one has no try, so provider exceptions reach the caller.
     */
    private void addLookup(ContentResolver cr, String dictEan, DictionaryLookup lookup) {
        final long profileId = Profile.getCurrentProfileInfo(cr).getId();
        // A profile id of 0 counts as invalid, and nothing is written.
        if (profileId == 0) {
            Log.e(TAG, "addLookup: Invalid profile ID - returning");
            return;
        }
        if (D.D) Log.d(TAG, "addLookup: " + lookup);

        ContentValues cv = new ContentValues();
        // Empty optional values are left out. On an update this keeps the columns already stored
        // instead of blanking them.
        if (!TextUtils.isEmpty(lookup.getEan())) {
            cv.put("ean", lookup.getEan());
        }
        if (!TextUtils.isEmpty(lookup.getTitle())) {
            cv.put("book_title", lookup.getTitle());
        }
        cv.put("bookdna", lookup.getBookDna());
        cv.put("lastupdated", lookup.getTime());

        if (!TextUtils.isEmpty(lookup.getStartLoc())) {
            cv.put("rmsdk_start_loc", lookup.getStartLoc());
        }
        if (!TextUtils.isEmpty(lookup.getEndLoc())) {
            cv.put("rmsdk_end_loc", lookup.getEndLoc());
        }
        cv.put("pagenumber", lookup.getPageNumber());
        cv.put("lookupword", lookup.getTerm());
        if (!TextUtils.isEmpty(lookup.getWordContext())) {
            cv.put("lookup_context", lookup.getWordContext());
        }
        if (!TextUtils.isEmpty(dictEan)) {
            cv.put("dict_ean", dictEan);
        }
        cv.put("profileId", profileId);

        // refresh an existing entry for the word, insert a new one when there is none
         int updatedRows = cr.update(DictionaryHistoryProviderAPI.CONTENT_URI_CLIENT,
                        cv,
                        "lookupword=? AND "
                                + "profileId=?",
                        new String[]{lookup.getTerm(), String.valueOf(profileId)});
        if (D.D) Log.d(TAG, "addLookup: rows = " + updatedRows);
        // The update matches the word and profile without the ean, so each profile keeps one row
        // per word. For example, looking up "cat" in book A and then in book B updates the same
        // row, which then holds B's ean and time, and only the first lookup inserts.
        if (updatedRows == 0) {
            cr.insert(DictionaryHistoryProviderAPI.CONTENT_URI_CLIENT, cv);
        }
    }

    /**
     * With a null lookup, all entries for the ean in the current profile are deleted. Otherwise
     * only rows whose lookupword exactly equals the trimmed term are deleted. The profile lookup
     * is outside the try.
     */
    private void removeLookups(ContentResolver cr, String ean, DictionaryLookup lookup) {
        final long currentProfileId = Profile.getCurrentProfileInfo(cr).getId();
        final StringBuilder selection = new StringBuilder();
        selection.append("ean").append("=?");
        selection.append(" AND ");
        selection.append("profileId").append("=?");
        // Clause and arguments test the same condition, so the number of placeholders matches the
        // number of values.
        selection.append((lookup == null) ? "" : " AND lookupword=?");
        final String[] selectionArgs = (lookup == null)
                ? new String[]{ean, Long.toString(currentProfileId)}
                : new String[]{ean, Long.toString(currentProfileId), lookup.getTerm()};

        try {
            cr.delete(DictionaryHistoryProviderAPI.CONTENT_URI_CLIENT, selection.toString(), selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, "removeLookups", e);
        }
    }
}
