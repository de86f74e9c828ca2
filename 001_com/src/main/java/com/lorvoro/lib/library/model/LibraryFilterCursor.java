/*
 * Cursor that shows only some rows of another cursor, based on three flags and three lists of row
 * indexes. setFilter scans the row positions of the wrapped cursor and collects those that pass.
 * It then builds a FilteredCursor over them, and all movement, count and close calls go to that
 * filtered cursor. Positions seen by callers are therefore positions in the filtered view, while
 * getOriginalCount still gives the unfiltered total.
 */
package com.lorvoro.lib.library.model;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.bn.nook.model.FilteredCursor;
import com.bn.nook.util.FormatUtils;

import java.util.ArrayList;

public class LibraryFilterCursor extends CursorWrapper {

    private Cursor mCursor;
    private Cursor mFilteredCursor;

    /**
     * Each list holds row positions in the wrapped cursor and is checked with contains, a linear
     * scan for each row.
     */
    private ArrayList<Integer> showDownloadOnly;
    private ArrayList<Integer> showSample;
    private ArrayList<Integer> showInShelf;

    public LibraryFilterCursor(Cursor cursor, boolean downloadOnly, boolean sampleItem, boolean inShelfItem,
                               ArrayList<Integer> downloadOnlyList, ArrayList<Integer> sampleList, ArrayList<Integer> inShelfList) {
        super(cursor);
        this.mCursor = cursor;
        this.showDownloadOnly = downloadOnlyList;
        this.showSample = sampleList;
        this.showInShelf = inShelfList;

        setFilter(downloadOnly, sampleItem, inShelfItem);
    }

    public void setFilter(boolean downloadOnly, boolean sampleItem, boolean inShelfItem) {
        if (!downloadOnly && sampleItem && inShelfItem) {
            mFilteredCursor = mCursor;
        }

        ArrayList<Integer> pos = new ArrayList<>();
        // For example, with 4 rows, a download list of [0,2,3], a sample list of [2], downloadOnly
        // true, sampleItem false and inShelfItem true, row 1 is dropped as not downloaded and row
        // 2 is dropped as a sample. That leaves positions [0,3] and a count of 2.
        for (int i = 0; i < mCursor.getCount(); i++) {
            // downloadOnly keeps only listed rows, while a false sampleItem or inShelfItem removes
            // the listed rows, so the first flag includes rows and the other two exclude them.
            if (downloadOnly && !showDownloadOnly.contains(i)) {
                continue;
            }
            if (!sampleItem && showSample.contains(i)) {
                continue;
            }
            if (!inShelfItem && showInShelf.contains(i)) {
                continue;
            }
            pos.add(i);
        }
        // Calling setFilter again replaces the filtered view and resets the position, since the
        // new FilteredCursor starts fresh.
        mFilteredCursor = new FilteredCursor(mCursor, FormatUtils.toIntArray(pos));
    }

    /**
     * The row count before filtering, which differs from getCount whenever rows were removed.
     */
    public int getOriginalCount() {
        return mCursor.getCount();
    }

    @Override
    public int getCount() {
        return mFilteredCursor.getCount();
    }

    @Override
    public Cursor getWrappedCursor() {
        return mFilteredCursor;
    }

    @Override
    public void close() {
        mFilteredCursor.close();
    }

    @Override
    public boolean isClosed() {
        return mFilteredCursor.isClosed();
    }

    @Override
    public boolean moveToFirst() {
        return mFilteredCursor.moveToFirst();
    }

    @Override
    public boolean isAfterLast() {
        return mFilteredCursor.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() {
        return mFilteredCursor.isBeforeFirst();
    }

    @Override
    public boolean isFirst() {
        return mFilteredCursor.isFirst();
    }

    @Override
    public boolean isLast() {
        return mFilteredCursor.isLast();
    }

    @Override
    public boolean moveToLast() {
        return mFilteredCursor.moveToLast();
    }

    @Override
    public boolean move(int offset) {
        return mFilteredCursor.move(offset);
    }

    @Override
    public boolean moveToPosition(int position) {
        return mFilteredCursor.moveToPosition(position);
    }

    @Override
    public boolean moveToNext() {
        return mFilteredCursor.moveToNext();
    }

    @Override
    public int getPosition() {
        return mFilteredCursor.getPosition();
    }

    @Override
    public boolean moveToPrevious() {
        return mFilteredCursor.moveToPrevious();
    }

    @Override
    public int hashCode() {
        return mFilteredCursor.hashCode();
    }

}
