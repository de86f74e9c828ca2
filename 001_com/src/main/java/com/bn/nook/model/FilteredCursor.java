package com.bn.nook.model;

import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;
import java.util.List;

/**
 * Shows a chosen list of rows of another cursor, in the order given: row i of this cursor is row
 * positions[i] of the wrapped one. Several filtered cursors may share one wrapped cursor, so each
 * read first moves the wrapped cursor back to this cursor's row.
 */
public class FilteredCursor extends CursorWrapper {

    private final int[] mPositions;
    private int mPosition = -1;

    public FilteredCursor(Cursor cursor, int[] positions) {
        super(cursor);
        mPositions = positions;
    }

    /**
     * A filtered cursor is rearranged over its own source rather than wrapped once more.
     */
    public static Cursor createOrRearrangeFilteredCursor(Cursor cursor, int[] positions) {
        if (cursor instanceof FilteredCursor) {
            FilteredCursor filtered = (FilteredCursor) cursor;
            int[] sourcePositions = new int[positions.length];
            for (int i = 0; i < positions.length; i++) {
                sourcePositions[i] = filtered.mPositions[positions[i]];
            }
            return new FilteredCursor(filtered.getWrappedCursor(), sourcePositions);
        }
        return new FilteredCursor(cursor, positions);
    }

    /**
     * Row i shows the first row of cursor whose column holds values' entry i; an entry that no row
     * holds gives an empty row (see isEmptyRow), so the rows follow another cursor's join values.
     */
    public static FilteredCursor createCursorAllowMissingValues(Cursor cursor, String column, List<String> values) {
        HashMap<String, Integer> rows = new HashMap<>();
        int index = cursor.getColumnIndexOrThrow(column);
        if (cursor.moveToFirst()) {
            do {
                String value = cursor.getString(index);
                if (!rows.containsKey(value)) {
                    rows.put(value, cursor.getPosition());
                }
            } while (cursor.moveToNext());
        }
        int[] positions = new int[values.size()];
        for (int i = 0; i < positions.length; i++) {
            Integer row = rows.get(values.get(i));
            positions[i] = (row != null) ? row : -1;
        }
        return new FilteredCursor(cursor, positions);
    }

    /**
     * Whether the current row has no row of the wrapped cursor behind it.
     */
    public boolean isEmptyRow() {
        return mPosition >= 0 && mPosition < mPositions.length && mPositions[mPosition] < 0;
    }

    /**
     * The current row's position in the wrapped cursor.
     */
    public int getUnfilteredPosition() {
        return mPositions[mPosition];
    }

    private void sync() {
        Cursor cursor = getWrappedCursor();
        if (mPosition >= 0 && mPosition < mPositions.length && cursor.getPosition() != mPositions[mPosition]) {
            cursor.moveToPosition(mPositions[mPosition]);
        }
    }

    @Override
    public int getCount() {
        return mPositions.length;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean moveToPosition(int position) {
        if (position < 0) {
            mPosition = -1;
            return false;
        }
        if (position >= mPositions.length) {
            mPosition = mPositions.length;
            return false;
        }
        mPosition = position;
        if (mPositions[position] < 0) {
            // An empty row is still a row of this cursor.
            return true;
        }
        return super.moveToPosition(mPositions[position]);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(mPosition + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(mPositions.length - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPosition + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mPosition - 1);
    }

    @Override
    public boolean isFirst() {
        return mPositions.length > 0 && mPosition == 0;
    }

    @Override
    public boolean isLast() {
        return mPositions.length > 0 && mPosition == mPositions.length - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        return mPositions.length == 0 || mPosition == -1;
    }

    @Override
    public boolean isAfterLast() {
        return mPositions.length == 0 || mPosition == mPositions.length;
    }

    @Override
    public String getString(int columnIndex) {
        sync();
        return super.getString(columnIndex);
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        sync();
        super.copyStringToBuffer(columnIndex, buffer);
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        sync();
        return super.getBlob(columnIndex);
    }

    @Override
    public short getShort(int columnIndex) {
        sync();
        return super.getShort(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        sync();
        return super.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        sync();
        return super.getLong(columnIndex);
    }

    @Override
    public float getFloat(int columnIndex) {
        sync();
        return super.getFloat(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) {
        sync();
        return super.getDouble(columnIndex);
    }

    @Override
    public int getType(int columnIndex) {
        sync();
        return super.getType(columnIndex);
    }

    @Override
    public boolean isNull(int columnIndex) {
        sync();
        return super.isNull(columnIndex);
    }
}
