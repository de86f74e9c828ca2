/*
 * Wraps a Cursor and appends virtual columns after the wrapped cursor's own columns, each
 * supplying its value through an ExtraColumn subclass. The combined name list is built once in the
 * constructor, and every index-based getter maps indices past the wrapped column count to an
 * ExtraColumn, passing smaller ones to the wrapper. Name lookup searches that combined list after
 * stripping any dotted prefix. An extra column must supply getString and getType; the other typed
 * getters throw unless a subclass overrides them.
 */
package com.bn.nook.model;

import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.bn.nook.util.CollectionUtils;

/**
 * A cursor that has support for adding extra columns on top of the ones
 * provided by the underlying cursor.
 */
public class ExtraColumnCursor extends CursorWrapper {
    /**
     * A single column to add to the set of columns provided by the cursor.
     */
    public static abstract class ExtraColumn {
        private final String mColumnName;
        /**
         * Set by the outer constructor to the wrapped cursor, so subclasses can derive values from
         * the current row; building a second cursor with the same column overwrites it.
         */
        private Cursor mCursor;

        public ExtraColumn(String columnName) {
            mColumnName = columnName;
        }

        /**
         * Returning null makes copyStringToBuffer report zero characters.
         */
        public abstract String getString();

        public int getInt() {
            throw new UnsupportedOperationException();
        }

        public float getFloat() {
            throw new UnsupportedOperationException();
        }

        public double getDouble() {
            throw new UnsupportedOperationException();
        }

        public long getLong() {
            throw new UnsupportedOperationException();
        }

        public short getShort() {
            throw new UnsupportedOperationException();
        }

        /**
         * The buffer's array is reused when large enough, otherwise replaced: with a 4-char array
         * and "hello", a new 5-char array is assigned and sizeCopied is 5; for a null string only
         * sizeCopied changes, to 0.
         */
        public final void copyStringToBuffer(CharArrayBuffer buffer) {
            String s = getString();
            if (s != null) {
                char[] data = buffer.data;
                if (data == null || data.length < s.length()) {
                    buffer.data = s.toCharArray();
                } else {
                    s.getChars(0, s.length(), data, 0);
                }
                buffer.sizeCopied = s.length();
            } else {
                buffer.sizeCopied = 0;
            }
        }

        public byte[] getBlob() {
            throw new UnsupportedOperationException();
        }

        public abstract int getType();

        /**
         * Derived from getType, so a subclass signals null values through getType alone.
         */
        public boolean isNull() {
            return getType() == Cursor.FIELD_TYPE_NULL;
        }
    }

    private final ExtraColumn[] mExtraColumnList;
    private String[] mColumns;

    /**
     * Constructs a cursor that can be used to add extra columns to a cursor.
     * @param cursor The underlying cursor.
     * @param extraColumn The additional columns.
     */
    public ExtraColumnCursor(Cursor cursor, ExtraColumn... extraColumn) {
        super(cursor);
        mExtraColumnList = extraColumn;

        // Names are gathered in the same order as mExtraColumnList, so position k in the extras
        // part of mColumns names mExtraColumnList[k].
        String[] extraColumnNames = new String[extraColumn.length];
        int i = 0;
        for (ExtraColumn column : extraColumn) {
            column.mCursor = cursor;
            extraColumnNames[i++] = column.mColumnName;
        }
        mColumns = CollectionUtils.arrayConcat(cursor.getColumnNames(), extraColumnNames);
    }

    /**
     * Example: with 3 wrapped columns and 2 extras, index 3 gives extra 0, index 4 gives extra 1,
     * and index 5 or any index below 3 gives null, leaving the call to the wrapped cursor.
     */
    private ExtraColumn getExtraColumn(int index) {
        // Extra columns follow the columns of the underlying cursor.
        int extraColumnIndex = index - super.getColumnCount();
        if (extraColumnIndex >= 0 && extraColumnIndex < mExtraColumnList.length) {
            return mExtraColumnList[extraColumnIndex];
        }
        return null;
    }

    @Override
    public int getColumnCount() {
        return mColumns.length;
    }

    @Override
    public int getColumnIndex(String columnName) {
        // "books.title" becomes "title"; a name without a dot is searched unchanged.
        int lastDotIndex = columnName.lastIndexOf('.');
        if (lastDotIndex != -1) {
            // If the name contains a '.', chop off the prefix.
            columnName = columnName.substring(lastDotIndex + 1);
        }
        String[] columnNames = getColumnNames();
        // The first match wins, so a name shared by a wrapped column and an extra column resolves
        // to the wrapped one.
        for (int i = 0, size = columnNames.length; i < size; i++) {
            // Column names are matched case insensitively.
            if (columnNames[i].equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return index;
    }

    @Override
    public String getColumnName(int index) {
        // Indexes the combined array directly, so an index past the last extra column throws
        // ArrayIndexOutOfBoundsException.
        return mColumns[index];
    }

    @Override
    public String[] getColumnNames() {
        // Hands out the internal array itself, not a copy.
        return mColumns;
    }

    @Override
    public byte[] getBlob(int index) {
        // This getter and those below share one dispatch: an extra column answers when the index
        // maps to one, otherwise the wrapped cursor does.
        final ExtraColumn column = getExtraColumn(index);
        return column != null ? column.getBlob() : super.getBlob(index);
    }

    @Override
    public void copyStringToBuffer(int index, CharArrayBuffer buffer) {
        final ExtraColumn column = getExtraColumn(index);
        if (column != null) {
            column.copyStringToBuffer(buffer);
        } else {
            super.copyStringToBuffer(index, buffer);
        }
    }

    @Override
    public double getDouble(int index) {
        final ExtraColumn column = getExtraColumn(index);
        return column != null ? column.getDouble() : super.getDouble(index);
    }

    @Override
    public float getFloat(int index) {
        final ExtraColumn column = getExtraColumn(index);
        return column != null ? column.getFloat() : super.getFloat(index);
    }

    @Override
    public int getInt(int index) {
        final ExtraColumn column = getExtraColumn(index);
        // The call reaches ExtraColumn.getInt, which throws UnsupportedOperationException unless
        // the subclass overrides it; the same holds for the other numeric and blob getters.
        return column != null ? column.getInt() : super.getInt(index);
    }

    @Override
    public long getLong(int index) {
        final ExtraColumn column = getExtraColumn(index);
        return column != null ? column.getLong() : super.getLong(index);
    }

    @Override
    public short getShort(int index) {
        final ExtraColumn column = getExtraColumn(index);
        return column != null ? column.getShort() : super.getShort(index);
    }

    @Override
    public String getString(int index) {
        final ExtraColumn column = getExtraColumn(index);
        return column != null ? column.getString() : super.getString(index);
    }

    @Override
    public int getType(int index) {
        final ExtraColumn column = getExtraColumn(index);
        return column != null ? column.getType() : super.getType(index);
    }

    @Override
    public boolean isNull(int index) {
        final ExtraColumn column = getExtraColumn(index);
        return column != null ? column.isNull() : super.isNull(index);
    }
}
