/*
 * Wraps a cursor so that columns are read through the constants of an enum that each subclass
 * supplies, with an int array mapping every constant's ordinal to its index in the projection. The
 * first constructor builds that mapping or reuses one from a shared cache keyed by projection plus
 * subclass name. The enum getters resolve the index through the mapping and then reach the
 * int-index overrides, which all call ensureValidPosition before delegating. The second
 * constructor pins a view to one row, so each of its reads first moves the shared wrapped cursor
 * there. With FAIL_EARLY set, reads on a closed cursor or before the first row throw instead of
 * reaching the wrapped cursor.
 */
package com.bn.nook.model;

import android.content.ContentValues;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;

import com.bn.nook.util.LruCache;
import com.bn.nook.util.MapEntryComparator;
import com.lorvoro.encore.D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

/** Wrapper for {@link Cursor}s with better fail-fast behavior. */
public abstract class SmartCursor extends CursorWrapper {

    /**
     * Keys compare by content, so equal projections of one cursor class share one mapping. At most 30
     * projections are kept, and the map is synchronized because cursors can be built on any
     * thread.
     */
    private static final Map<List<String>, int[]> sLookupCache =
        Collections.synchronizedMap(new LruCache<List<String>, int[]>(30));
    // Sort properties of ContentValues entries in a reproducible order.
    private static final MapEntryComparator VALUES_COMPARATOR = new MapEntryComparator();
    /**
     * Read from D.D once at class load; it switches on the closed check and the before-first check
     * in ensureValidPosition, and turns a failed move into an exception.
     */
    private static final boolean FAIL_EARLY = D.D;

    /**
     * Reported by getColumnNames in place of the wrapped cursor's own names.
     */
    private final String[] mProjection;
    /**
     * -1 means reads follow the wrapped cursor's position; a value of 0 or more pins every read to
     * that row.
     */
    private final int mFixedPosition;

    /**
     * Indexed by enum ordinal and holding -1 for constants absent from the projection; the array
     * can be shared with other instances through the cache or the row-view constructor, so it must
     * not be changed in place.
     */
    private int[] mFastLookup;
    /**
     * Thrown instead of the generic NoSuchElementException when an absent column is requested by
     * enum.
     */
    private RuntimeException mFastException;

    protected SmartCursor(Cursor wrappedCursor, String[] projection) {
        super(wrappedCursor);
        // The null check runs only when D.D is set; otherwise a null projection fails later in
        // Arrays.asList.
        if (D.D && (wrappedCursor == null || projection == null)) {
            throw new IllegalArgumentException("Neither cursor nor projection may be null");
        }

        mProjection = projection;
        mFixedPosition = -1;
        // The key is the projection followed by the class name, so two subclasses with equal
        // projections but different column enums never share a mapping.
        final List<String> lookupKey = new ArrayList<String>(Arrays.asList(mProjection));
        lookupKey.add(getClass().getName());
        mFastLookup = sLookupCache.get(lookupKey);
        // Two threads may both miss and build a mapping; both results are equal, so the later put
        // is harmless.
        if (mFastLookup == null) {
            mFastLookup = createMapping(mProjection);
            sLookupCache.put(lookupKey, mFastLookup);
        }
    }

    /**
     * Returns -1 for a column not in the projection; the constant must belong to the enum from
     * getColumnValues, because its ordinal indexes mFastLookup directly.
     */
    public int getColumnIndex(Enum column) {
        return mFastLookup[column.ordinal()];
    }

    public int getColumnIndexOrThrow(Enum column) {
        final int index = mFastLookup[column.ordinal()];
        if (index == -1) {
            if (mFastException != null) {
                throw mFastException;
            }
            throw new NoSuchElementException(
                "Could not obtain column index for column = " + column);
        }
        return index;
    }

    public boolean hasColumn(Enum column) {
        return getColumnIndex(column) >= 0;
    }

    public void setFastException(RuntimeException exception) {
        mFastException = exception;
    }

    /**
     * Walks the projection from last to first, so with a duplicated name the earliest index is the
     * one left: for {"_id", "title", "_id"} the _id constant maps to 0. Dots become underscores,
     * so "books.title" needs a constant named books_title; Enum.valueOf throws
     * IllegalArgumentException for any other name without a constant, and getColumnValues must
     * return at least one constant.
     */
    private int[] createMapping(String[] projection) {
        final Enum[] values = getColumnValues();
        final Class c = values[0].getClass();
        final int[] result = new int[values.length];
        Arrays.fill(result, -1);
        for (int i = projection.length - 1; i >= 0; i--) {
            if (projection[i] == null || projection[i].equals("null")) {
                continue;
            }
            if (projection[i].indexOf(':') != -1) {
                // can't use enum names for projections with : sequences
                continue;
            }
            final String name = projection[i].replace('.', '_');
            final Enum e = Enum.valueOf(c, name);
            result[e.ordinal()] = i;
        }
        return result;
    }

    public byte[] getBlob(Enum column) {
        return getBlob(getColumnIndexOrThrow(column));
    }

    public float getFloat(Enum column) {
        return getFloat(getColumnIndexOrThrow(column));
    }

    public int getInt(Enum column) {
        return getInt(getColumnIndexOrThrow(column));
    }

    /**
     * Checks SQL NULL on the wrapped cursor after ensureValidPosition, so a pinned row is honoured
     * and defaultValue is returned for NULL.
     */
    public int getInt(Enum column, int defaultValue) {
        final int index = getColumnIndexOrThrow(column);
        ensureValidPosition();
        return getWrappedCursor().isNull(index) ? defaultValue : getWrappedCursor().getInt(index);
    }
    public long getLong(Enum column) {
        return getLong(getColumnIndexOrThrow(column));
    }

    public long getLong(Enum column, long defaultValue) {
        final int index = getColumnIndexOrThrow(column);
        ensureValidPosition();
        return getWrappedCursor().isNull(index) ? defaultValue : getWrappedCursor().getLong(index);
    }

    public String getString(Enum column) {
        return getString(getColumnIndexOrThrow(column));
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        ensureValidPosition();
        getWrappedCursor().copyStringToBuffer(columnIndex, buffer);
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        ensureValidPosition();
        return getWrappedCursor().getBlob(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) {
        ensureValidPosition();
        return getWrappedCursor().getDouble(columnIndex);
    }

    @Override
    public float getFloat(int columnIndex) {
        ensureValidPosition();
        return getWrappedCursor().getFloat(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        ensureValidPosition();
        return getWrappedCursor().getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        ensureValidPosition();
        return getWrappedCursor().getLong(columnIndex);
    }

    @Override
    public short getShort(int columnIndex) {
        ensureValidPosition();
        return getWrappedCursor().getShort(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        ensureValidPosition();
        return getWrappedCursor().getString(columnIndex);
    }

    @Override
    public int getType(int columnIndex) {
        ensureValidPosition();
        return getWrappedCursor().getType(columnIndex);
    }

    @Override
    public boolean isNull(int columnIndex) {
        ensureValidPosition();
        return getWrappedCursor().isNull(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        return mProjection;
    }

    /**
     * Shares the source's projection and mapping and wraps the same underlying cursor, so the row
     * view and the source move one cursor between them.
     */
    protected SmartCursor(SmartCursor cursor, int fixedPosition) {
        super(cursor.getWrappedCursor());
        mProjection = cursor.mProjection;
        mFastLookup = cursor.mFastLookup;
        mFixedPosition = fixedPosition;
    }

    private void ensureValidPosition() {
        if (FAIL_EARLY) {
            throwIfClosed();
        }
        final Cursor wrapped = getWrappedCursor();
        boolean valid = true;
        if (mFixedPosition >= 0) {
            // Moves only when the shared cursor has drifted; moveToPosition returns false for an
            // out-of-range row, which is fatal only with FAIL_EARLY.
            if (mFixedPosition != wrapped.getPosition()) {
                valid = wrapped.moveToPosition(mFixedPosition);
            }
        } else if (FAIL_EARLY && wrapped.getPosition() < 0) {
            valid = false;
        }
        if (FAIL_EARLY && !valid) {
            throw new NoSuchElementException("Unable to ensure valid cursor position");
        }
    }

    /**
     * Throws {@link IllegalStateException} if this object was closed. Otherwise returns immediately.
     */
    private void throwIfClosed() {
        if (getWrappedCursor().isClosed()) {
            throw new IllegalStateException("This cursor has been closed");
        }
    }

    /**
     * Return values this cursor contains. Implementers should return the
     * enumerate containing the same columns as the projection.
     *
     * @return values this cursor contains
     */
    protected abstract Enum[] getColumnValues();

    @Override
    public String toString() {
        // Any failure, such as a closed cursor or a bad position, becomes "Name: message" instead
        // of propagating; entries are sorted with VALUES_COMPARATOR so the same row always prints
        // the same way.
        try {
            ensureValidPosition();
            final Cursor cursor = getWrappedCursor();
            final String name = getClass().getSimpleName();
            final int position = cursor.getPosition();
            final ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            final SortedSet<Map.Entry<String, Object>> entries =
                new TreeSet<Map.Entry<String, Object>>(VALUES_COMPARATOR);
            entries.addAll(values.valueSet());
            return name + " Row: " + position + " Values: " + entries.toString();
        }
        catch (Exception e) {
            return getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

}
