package com.bn.nook.model;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import com.bn.nook.util.CollectionUtils;

import java.util.ArrayList;

/**
 * A {@link Cursor} that joins a primary cursor with one or more other
 * {@link Cursor}s on equal join column values.
 * <p>
 * Each joined cursor is wrapped in a {@link FilteredCursor} whose rows follow
 * the rows of the primary cursor; rows without a matching value are allowed
 * and reported through {@link #isEmptyRow(Cursor)}.
 */
public class JoinedCursor implements Cursor {

	/**
	 * The primary, "left" side of this join.
	 */
	final private Cursor mPrimaryCursor;

	/**
	 * The array of joined cursors.
	 */
	final private FilteredCursor[] mJoinedCursors;

	/**
	 * The combined column names.
	 */
	final private String[] mJoinedColumnNames;

	/**
	 * The mapping of absolute column indices to cursor and relative column
	 * index. See {@link #getColumnIndex(String)} for details on the column
	 * indexing scheme.
	 */
	final private ColumnIndexMapper[] mColumnIndexMappers;

	/**
	 * Create a JoinedCursor on the specified default/primary cursor and joined
	 * to one ore more other cursors.
	 * 
	 * @param primaryJoinColumn
	 *            The join column of the primary cursor.
	 * @param primaryCursor
	 *            The primary {@link Cursor} of the join.
	 * @param joinColumns
	 *            The join column for each of the joinedCursors, in the same
	 *            order.
	 * @param joinedCursors
	 *            The one or more {@link Cursor}s to join on the
	 *            primaryCursor.
	 */
	public JoinedCursor(final String primaryJoinColumn,
			final Cursor primaryCursor, final String[] joinColumns,
			final Cursor... joinedCursors) {
		// At least one joined cursor is required; the primary cursor alone is not enough.
		if (joinedCursors.length == 0) {
			throw new IllegalArgumentException("No cursors to join");
		}

		mPrimaryCursor = primaryCursor;
		String[] joinedColumnNames = primaryCursor.getColumnNames();
		final ArrayList<String> joinColumnValues = new ArrayList<String>(
				primaryCursor.getCount());
		int i = 0;

		// Get the values of the primary cursor's join column.
		if (primaryCursor.moveToFirst()) {
			final int primaryJoinColumnIndex = primaryCursor
					.getColumnIndexOrThrow(primaryJoinColumn);
			do {
				final String primaryJoinColumnValue = primaryCursor
						.getString(primaryJoinColumnIndex);
				joinColumnValues.add(primaryJoinColumnValue);
			} while (primaryCursor.moveToNext());
		}

		mJoinedCursors = new FilteredCursor[joinedCursors.length];
		for (final Cursor joinedCursor : joinedCursors) {
			// The shared counter i picks both the slot and its join column, and the post-increment
			// moves it on once per cursor. joinColumns must have at least as many entries as
			// joinedCursors, or this throws ArrayIndexOutOfBoundsException.
			mJoinedCursors[i] = FilteredCursor.createCursorAllowMissingValues(
					joinedCursor, joinColumns[i++], joinColumnValues);

			joinedColumnNames = CollectionUtils.arrayConcat(joinedColumnNames,
					joinedCursor.getColumnNames());
		}

		mJoinedColumnNames = joinedColumnNames;
		// This must come after mJoinedCursors is filled, because getColumnCount() sums over it.
		// The two loops below fill exactly that many slots only if each FilteredCursor reports the
		// same column count as the cursor it wraps.
		mColumnIndexMappers = new ColumnIndexMapper[getColumnCount()];

		// i carries on from the primary columns into the joined ones, giving absolute indices.
		// With 3 primary columns and a first joined cursor of 2, absolute index 3 maps to that
		// joined cursor's column 0.
		i = 0;
		for (int j = 0; j < mPrimaryCursor.getColumnCount(); i++,j++) {
			mColumnIndexMappers[i] = new ColumnIndexMapper(j, mPrimaryCursor);
		}
		for (final Cursor joinedCursor : joinedCursors) {
			for (int j = 0; j < joinedCursor.getColumnCount(); i++,j++) {
				mColumnIndexMappers[i] = new ColumnIndexMapper(j, joinedCursor);
			}
		}
	}

	/**
	 * Get the index of the column with the specified name.
	 * <p>
	 * The primary cursor's columns come first, followed by the columns of each
	 * joined cursor in the order they were passed to the constructor. The
	 * first column found with the given name is returned, or -1 if none.
	 */
	@Override
	public int getColumnIndex(final String columnName) {
		// First look in the default cursor.
		int columnIndex = mPrimaryCursor.getColumnIndex(columnName);

		// A name found in the primary cursor always wins. A join column present on both sides
		// therefore resolves to the primary's copy, and later duplicates are reachable only by
		// absolute index.
		if (columnIndex == -1) {
			// Then look in each joined cursor. Note that cursors use zero-based
			// indices.
			int currentIndex = mPrimaryCursor.getColumnCount();
			for (final FilteredCursor cursor : mJoinedCursors) {
				columnIndex = cursor.getColumnIndex(columnName);
				if (columnIndex != -1) {
					// Converts a relative index to an absolute one by adding the column counts of
					// everything before it. With 3 primary columns, a first joined cursor of 2 and
					// a match at column 1 of the second, the result is 3 + 2 + 1 = 6.
					columnIndex += currentIndex;
					break;
				}
				currentIndex += cursor.getColumnCount();
			}
		}

		return columnIndex;
	}

	/**
	 * @see Cursor#getColumnIndexOrThrow(String)
	 */
	@Override
	public int getColumnIndexOrThrow(final String columnName)
			throws IllegalArgumentException {
		final int columnIndex = getColumnIndex(columnName);
		if (columnIndex == -1) {
			throw new IllegalArgumentException("Column " + columnName
					+ " not found in main or joined cursors");
		}
		return columnIndex;
	}

	/**
	 * @return The primary Cursor used in this JoinedCursor.
	 */
	public Cursor getPrimaryCursor() {
		return mPrimaryCursor;
	}

	/**
	 * @return One of the joined Cursors used in this JoinedCursor. Indices are
	 *         based on the order in which the joinedCursors were passed into
	 *         the constructor.
	 */
	public Cursor getJoinedCursor(final int index) {
		return mJoinedCursors[index].getWrappedCursor();
	}

	@Override
	public int getColumnCount() {
		int count = mPrimaryCursor.getColumnCount();
		for (final FilteredCursor cursor : mJoinedCursors) {
			count += cursor.getColumnCount();
		}
		return count;
	}

	@Override
	public String getColumnName(final int columnIndex) {
		// Throws ArrayIndexOutOfBoundsException for an index outside 0 to getColumnCount() - 1;
		// the same holds for every getter that goes through mColumnIndexMappers.
		final ColumnIndexMapper columnIndexMapper = mColumnIndexMappers[columnIndex];
		return columnIndexMapper.cursor.getColumnName(columnIndexMapper.columnIndex);
	}

	@Override
	public String[] getColumnNames() {
		// Returns the stored array itself, so callers must not modify it.
		return mJoinedColumnNames;
	}

	/**
	 * The row count is that of the primary cursor.
	 */
	@Override
	public int getCount() {
		// Joined rows never change the count, even where a primary row has no match.
		return mPrimaryCursor.getCount();
	}

	/**
	 * The position is that of the primary cursor.
	 */
	@Override
	public int getPosition() {
		return mPrimaryCursor.getPosition();
	}

	@Override
	public void copyStringToBuffer(final int columnIndex,
			final CharArrayBuffer buffer) {
		final ColumnIndexMapper columnIndexMapper = mColumnIndexMappers[columnIndex];
		columnIndexMapper.cursor.copyStringToBuffer(columnIndexMapper.columnIndex, buffer);
	}

	@Override
	public byte[] getBlob(final int columnIndex) {
		final ColumnIndexMapper columnIndexMapper = mColumnIndexMappers[columnIndex];
		return columnIndexMapper.cursor.getBlob(columnIndexMapper.columnIndex);
	}

	@Override
	public double getDouble(final int columnIndex) {
		final ColumnIndexMapper columnIndexMapper = mColumnIndexMappers[columnIndex];
		return columnIndexMapper.cursor.getDouble(columnIndexMapper.columnIndex);
	}

	@Override
	public int getType(final int columnIndex) {
		final ColumnIndexMapper columnIndexMapper = mColumnIndexMappers[columnIndex];
		return columnIndexMapper.cursor.getType(columnIndexMapper.columnIndex);
	}

	@Override
	public Bundle getExtras() {
		return mPrimaryCursor.getExtras();
	}

	@Override
	public float getFloat(final int columnIndex) {
		final ColumnIndexMapper columnIndexMapper = mColumnIndexMappers[columnIndex];
		return columnIndexMapper.cursor.getFloat(columnIndexMapper.columnIndex);
	}

	@Override
	public int getInt(final int columnIndex) {
		final ColumnIndexMapper columnIndexMapper = mColumnIndexMappers[columnIndex];
		return columnIndexMapper.cursor.getInt(columnIndexMapper.columnIndex);
	}

	@Override
	public long getLong(final int columnIndex) {
		final ColumnIndexMapper columnIndexMapper = mColumnIndexMappers[columnIndex];
		return columnIndexMapper.cursor.getLong(columnIndexMapper.columnIndex);
	}

	@Override
	public short getShort(final int columnIndex) {
		final ColumnIndexMapper columnIndexMapper = mColumnIndexMappers[columnIndex];
		return columnIndexMapper.cursor.getShort(columnIndexMapper.columnIndex);
	}

	@Override
	public String getString(final int columnIndex) {
		final ColumnIndexMapper columnIndexMapper = mColumnIndexMappers[columnIndex];
		return columnIndexMapper.cursor.getString(columnIndexMapper.columnIndex);
	}

	@Override
	public boolean isNull(final int columnIndex) {
		final ColumnIndexMapper columnIndexMapper = mColumnIndexMappers[columnIndex];
		return columnIndexMapper.cursor.isNull(columnIndexMapper.columnIndex);
	}

	/**
	 * Checked on the primary cursor only.
	 */
	@Override
	public boolean isAfterLast() {
		return mPrimaryCursor.isAfterLast();
	}

	/**
	 * Checked on the primary cursor only.
	 */
	@Override
	public boolean isBeforeFirst() {
		return mPrimaryCursor.isBeforeFirst();
	}

	/**
	 * Checked on the primary cursor only.
	 */
	@Override
	public boolean isFirst() {
		return mPrimaryCursor.isFirst();
	}

	/**
	 * Checked on the primary cursor only.
	 */
	@Override
	public boolean isLast() {
		return mPrimaryCursor.isLast();
	}

	/**
	 * Moves the primary and all joined cursors in lock-step. Returns true only
	 * if every cursor moved successfully.
	 */
	@Override
	public boolean move(final int offset) {
		// &= does not short-circuit, so every joined cursor still moves when the primary or an
		// earlier cursor fails. This keeps all of them at the same position.
		boolean moved = mPrimaryCursor.move(offset);
		for (final FilteredCursor cursor : mJoinedCursors) {
			moved &= cursor.move(offset);
		}
		return moved;
	}

	/**
	 * Moves the primary and all joined cursors in lock-step. Returns true only
	 * if every cursor moved successfully.
	 */
	@Override
	public boolean moveToFirst() {
		boolean moved = mPrimaryCursor.moveToFirst();
		for (final FilteredCursor cursor : mJoinedCursors) {
			moved &= cursor.moveToFirst();
		}
		return moved;
	}

	/**
	 * Moves the primary and all joined cursors in lock-step. Returns true only
	 * if every cursor moved successfully.
	 */
	@Override
	public boolean moveToLast() {
		boolean moved = mPrimaryCursor.moveToLast();
		for (final FilteredCursor cursor : mJoinedCursors) {
			moved &= cursor.moveToLast();
		}
		return moved;
	}

	/**
	 * Moves the primary and all joined cursors in lock-step. Returns true only
	 * if every cursor moved successfully.
	 */
	@Override
	public boolean moveToNext() {
		boolean moved = mPrimaryCursor.moveToNext();
		for (final FilteredCursor cursor : mJoinedCursors) {
			moved &= cursor.moveToNext();
		}
		return moved;
	}

	/**
	 * Moves the primary and all joined cursors in lock-step. Returns true only
	 * if every cursor moved successfully.
	 */
	@Override
	public boolean moveToPosition(final int position) {
		boolean moved = mPrimaryCursor.moveToPosition(position);
		for (final FilteredCursor cursor : mJoinedCursors) {
			moved &= cursor.moveToPosition(position);
		}
		return moved;
	}

	/**
	 * Moves the primary and all joined cursors in lock-step. Returns true only
	 * if every cursor moved successfully.
	 */
	@Override
	public boolean moveToPrevious() {
		boolean moved = mPrimaryCursor.moveToPrevious();
		for (final FilteredCursor cursor : mJoinedCursors) {
			moved &= cursor.moveToPrevious();
		}
		return moved;
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return mPrimaryCursor.getWantsAllOnMoveCalls();
	}

	@Override
	public void setExtras(final Bundle extras) {
		mPrimaryCursor.setExtras(extras);
	}

	/**
	 * Check whether the given Cursor is empty at the current row position.
	 * 
	 * @param cursor
	 *            The {@link Cursor}
	 * @return True if the endpoint of the join is empty for the provided
	 *         cursor, false otherwise.
	 */
	public boolean isEmptyRow(final Cursor cursor) {
		for (final FilteredCursor filteredCursor : mJoinedCursors) {
			// Matches by reference against the cursor as passed to the constructor, which is also
			// what getJoinedCursor returns. Passing the primary cursor or any other cursor throws.
			if (filteredCursor.getWrappedCursor() == cursor) {
				return filteredCursor.isEmptyRow();
			}
		}
		throw new IllegalArgumentException(
				"Given cursor not used in this JoinedCursor");
	}

	@Override
	public boolean isClosed() {
		// Reports true only when the primary and every joined cursor are closed, so after
		// closePrimary() this still returns false.
		boolean isClosed = mPrimaryCursor.isClosed();
		for (final FilteredCursor cursor : mJoinedCursors) {
			isClosed &= cursor.isClosed();
		}
		return isClosed;
	}

	@Override
	public void close() {
		mPrimaryCursor.close();
		for (final FilteredCursor cursor : mJoinedCursors) {
			cursor.close();
		}
	}

	/**
	 * Closes the primary {@link Cursor} but not the joined cursors.
	 */
	public void closePrimary() {
		// The joined cursors stay open and must still be closed separately.
		mPrimaryCursor.close();
	}

	@Override
	public void deactivate() {
		mPrimaryCursor.deactivate();
		for (final FilteredCursor cursor : mJoinedCursors) {
			cursor.deactivate();
		}
	}

	@Override
	public boolean requery() {
		throw new UnsupportedOperationException(
				"requery() is currently not supported.");
	}

	@Override
	public Bundle respond(final Bundle extras) {
		return mPrimaryCursor.respond(extras);
	}

	@Override
	public void setNotificationUri(final ContentResolver cr, final Uri uri) {
		mPrimaryCursor.setNotificationUri(cr, uri);
		for (final FilteredCursor cursor : mJoinedCursors) {
			cursor.setNotificationUri(cr, uri);
		}
	}

	@Override
	public Uri getNotificationUri() {
		throw new UnsupportedOperationException(
				"cannot call mPrimaryCursor.getNotificationUri(); requires API 19.");
	}

	@Override
	public void registerContentObserver(final ContentObserver observer) {
		mPrimaryCursor.registerContentObserver(observer);
		for (final FilteredCursor cursor : mJoinedCursors) {
			cursor.registerContentObserver(observer);
		}
	}
	

	@Override
	public void registerDataSetObserver(final DataSetObserver observer) {
		mPrimaryCursor.registerDataSetObserver(observer);
		for (final FilteredCursor cursor : mJoinedCursors) {
			cursor.registerDataSetObserver(observer);
		}
	}

	@Override
	public void unregisterContentObserver(final ContentObserver observer) {
		mPrimaryCursor.unregisterContentObserver(observer);
		for (final FilteredCursor cursor : mJoinedCursors) {
			cursor.unregisterContentObserver(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(final DataSetObserver observer) {
		mPrimaryCursor.unregisterDataSetObserver(observer);
		for (final FilteredCursor cursor : mJoinedCursors) {
			cursor.unregisterDataSetObserver(observer);
		}
	}

	/**
	 * Pairs the cursor that owns a column with that column's index inside that cursor.
	 */
	private static class ColumnIndexMapper {
		int columnIndex;
		Cursor cursor;

		private ColumnIndexMapper(final int columnIndex, final Cursor cursor) {
			this.columnIndex = columnIndex;
			this.cursor = cursor;
		}
	}

}
