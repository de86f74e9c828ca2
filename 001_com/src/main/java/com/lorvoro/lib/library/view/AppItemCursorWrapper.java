package com.lorvoro.lib.library.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Filtered view over a cursor of apps. It keeps rows whose package is not installed, or installed
 * and not disabled. Positions are remapped through index.
 */
public class AppItemCursorWrapper extends CursorWrapper{

    private int[] index;
    private int count = 0;
    private int pos = 0;

    public AppItemCursorWrapper(Cursor c, Context context) {
        super(c);

        count = super.getCount();
        // Sized for every row; only the first pos entries are filled after filtering.
        index = new int[count];

        boolean isInstalled, isEnabled;
        for (int i = 0; i < count; i ++ ) {
            super.moveToPosition(i);
            PackageManager mPackageManager = context.getPackageManager();
            String packageName = getString(getColumnIndex("packageName"));
            isInstalled = true;
            try
            {
                mPackageManager.getApplicationInfo(packageName, 0);
            }
            catch (android.content.pm.PackageManager.NameNotFoundException e)
            {
                isInstalled = false;
            }

            // Packages that are not installed are kept.
            if (!isInstalled) {
                index[pos++] = i;
            } else {
                try {
                    // Only an explicit DISABLED state drops the row; default and enabled states
                    // keep it. If the lookup throws, the row is dropped.
                    isEnabled = mPackageManager.getApplicationEnabledSetting(packageName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                    if (isEnabled) {
                        index[pos++] = i;
                    }
                } catch (Exception ex) {
                }

            }
        }


        // Example: 5 rows where rows 1 and 3 are disabled give index {0,2,4} and count 3.
        count = pos;
        pos = -1;
        super.moveToPosition(-1);
    }

    /**
     * Move the cursor by a relative amount, forward or backward, from the
     * current position. Positive offsets move forwards, negative offsets move
     * backwards.
     * See {@link Cursor#move(int) Cursor.move(int)} for more details.
     *
     * @param offset
     *            the offset to be applied from the current position
     * @return whether the requested move fully succeeded.
     */
    public final boolean move(int offset) {
        // Offsets count kept rows, not rows of the wrapped cursor.
        return moveToPosition(pos + offset);
    }

    /**
     * Move the cursor to the next row.
     * See {@link Cursor#moveToNext() Cursor.moveToNext()} for more details.
     *
     * @return whether the move succeeded.
     */
    public final boolean moveToNext() {
        return moveToPosition(pos + 1);
    }

    /**
     * Move the cursor to the previous row.
     * See {@link Cursor#moveToPrevious() Cursor.moveToPrevious()} for more
     * details.
     *
     * @return whether the move succeeded.
     */
    public final boolean moveToPrevious() {
        return moveToPosition(pos - 1);
    }

    /**
     * Move the cursor to the first row.
     * See {@link Cursor#moveToFirst() Cursor.moveToFirst()} for more details.
     *
     * @return whether the move succeeded.
     */
    public final boolean moveToFirst() {
        return moveToPosition(0);
    }

    /**
     * Move the cursor to the last row.
     * See {@link Cursor#moveToLast() Cursor.moveToLast()} for more details.
     *
     * @return whether the move succeeded.
     */
    public final boolean moveToLast() {
        return moveToPosition(count - 1);

    }

    /**
     * Move the cursor to an absolute position among the kept rows.
     * See {@link Cursor#moveToPosition(int) Cursor.moveToPosition(int)} for
     * more details.
     *
     * <p>This method will return true if the request destination was
     * reachable, otherwise it returns false.
     *
     * @param position the zero-based position to move to.
     * @return whether the requested move fully succeeded.
     */
    @Override
    public boolean moveToPosition(int position) {
        boolean result = false;
        // Out-of-range positions return false and leave pos unchanged.
        if (position >= 0 && position < count) {
            result = super.moveToPosition(index[position]);
            if (result) {
                pos = position;
            }
            getString(getColumnIndex("packageName"));
        }

        return result;
    }

    /**
     * Returns the total number of rows in the cursor.
     *
     * @return the number of rows in the cursor.
     */
    @Override
    public int getCount() {
        return count;
    }

    /**
     * Returns the current position of the cursor in the row set.
     * The value is zero-based.
     *
     * @return the current cursor position.
     */
    @Override
    public int getPosition() {
        return pos;
    }
}
