/*
 * Immutable value object describing one dictionary lookup: the term, its surrounding text, a
 * location range, the page, book identifiers and a time. All values are fixed in the constructor
 * and only read back through the interface getters.
 */
package com.bn.nook.dictionary;

import com.lorvoro.lib.nookinterfaces.DictionaryLookup;

public class LookupEpub implements DictionaryLookup {

    private final String mTitle;
    private final String mTerm;
    private final String mWordContext;
    private final String mStartLoc;
    private final String mEndLoc;
    private final String mEan;
    private final int mPageNumber;
    private final int mBookDna;
    private final long mTime;

    public LookupEpub(final String ean, final String title, final String startLoc,
            final String endLoc, final String term, final String wordContext, int pageNum,
            int bookDna, long time)
    {
        mEan = ean;
        mTitle = title;
        mStartLoc = startLoc;
        mEndLoc = endLoc;
        // term must not be null, because trim() would throw NullPointerException; surrounding
        // whitespace is removed, so "  cat " is stored and returned as "cat".
        mTerm = term.trim();
        mWordContext = wordContext;
        mPageNumber = pageNum;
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

    /**
     * Builds a debug string of every field; null fields print as "null".
     */
    @Override
    public String toString() {
        return new String("mEan=" + mEan + ", mTitle=" + mTitle + "mStartLoc=" + mStartLoc +
                ", mEndLoc=" + mEndLoc + ", mTerm=" + mTerm + ", mWordContext=" + mWordContext +
                ", mPageNumber=" + mPageNumber + ", mBookDna=" + mBookDna + ", mTime=" + mTime);
    }

    /**
     * Builds a lookup with only the term set, leaving the other strings null and the numbers zero.
     * The term is still trimmed, so it must be non-null.
     */
    public static DictionaryLookup createTermOnly(String term) {
        return new LookupEpub(null, null, null, null, term, null, 0, 0, 0);
    }
}
