/*
 * Groups the rows of a library cursor into stacks: create scans every row once, takes a selector
 * from the first usable field in the given list or from an author value, and gathers rows with the
 * same key into one list whose first row becomes the stack's header. The StackCursor is a
 * FilteredCursor over header positions only, and each grouped header gets its own FilteredCursor
 * over the group's rows of the same underlying cursor. Selectors and item cursors sit in
 * SparseArrays keyed by the header's unfiltered position, which is how the three extra columns
 * find the current stack. create returns it wrapped in an ExtraColumnCursor exposing those
 * columns.
 */
package com.bn.nook.model;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bn.nook.model.product.SmartProductCursor;
import com.lorvoro.library.common.dao.LibraryDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code Cursor} designed to support Item-stacking. Rows are grouped into stacks, every stack
 * being represented by exactly one header row in the cursor. Adds three columns:
 * {@code stackItemCount}, {@code stackType} and {@code stackSelector}, the value the stack
 * was grouped by.
 */
public class StackCursor extends FilteredCursor {

    /**
     * Each value is computed from the current header row on every read; stackSelector is
     * string-typed and overrides only getString.
     */
    public final ExtraColumnCursor.ExtraColumn[] mExtraColumns = new ExtraColumnCursor.ExtraColumn[] {
            new ExtraColumnCursor.ExtraColumn("stackItemCount") {
                @Override
                public int getType() {
                    return Cursor.FIELD_TYPE_INTEGER;
                }

                @Override
                public int getInt() {
                    return getStackItemCount();
                }

                @Override
                public String getString() {
                    return String.valueOf(getStackItemCount());
                }
            },
            new ExtraColumnCursor.ExtraColumn("stackType") {
                @Override
                public int getType() {
                    return Cursor.FIELD_TYPE_INTEGER;
                }

                @Override
                public int getInt() {
                    return getStackType();
                }

                @Override
                public String getString() {
                    return String.valueOf(getStackType());
                }
            },
            new ExtraColumnCursor.ExtraColumn("stackSelector") {
                @Override
                public int getType() {
                    return Cursor.FIELD_TYPE_STRING;
                }

                @Override
                public String getString() {
                    return getStackSelector();
                }
            }
    };

    /**
     * DISTINCT makes a row with no selector (and showEmptyItems off) a standalone header;
     * NOT_DISTINCT groups all such rows, since a null value concatenates into the key "null".
     */
    public enum NullHandling {
        DISTINCT,
        NOT_DISTINCT
    }

    private final int mStackType;
    private final SparseArray<String> mStackSelectors;
    private final SparseArray<FilteredCursor> mStackItemCursors;
    private final int mLibItemIdIndex;

    private StackCursor(Cursor cursor, int[] positions, int stackType,
            SparseArray<String> stackSelectors, SparseArray<FilteredCursor> stackItemCursors) {
        super(cursor, positions);
        mStackType = stackType;
        mStackSelectors = stackSelectors;
        mStackItemCursors = stackItemCursors;
        // The library_item_id index is looked up only for stack type 3, the only case in which
        // getStackItemCount reads it.
        if (stackType == 3) {
            mLibItemIdIndex = getColumnIndex(SmartProductCursor.Column.library_item_id.name());
        } else {
            mLibItemIdIndex = -1;
        }
    }

    /**
     * Each name in fields must exist, as must seriesId, seriesTitle, product_type and publisher,
     * or getColumnIndexOrThrow throws IllegalArgumentException; fields are tried in the order
     * given.
     */
    public static Cursor create(Cursor cursor, int stackType, NullHandling nullMode, LibraryDao.DaoSortType daoSortType, boolean showEmptyItems, String... fields) {
        final int[] fieldIndicies = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fieldIndicies[i] = cursor.getColumnIndexOrThrow(fields[i]);
        }
        int seriesIdIndex = cursor.getColumnIndexOrThrow("seriesId");
        int seriesTitle  = cursor.getColumnIndexOrThrow("seriesTitle");
        // The product_type value read here decides, in getAuthorStackSelector, whether the
        // publisher or the main author's name is used.
        int mainAuthorIndex  = cursor.getColumnIndexOrThrow("product_type");
        int mainAuthorForCategoryIndex = cursor.getColumnIndexOrThrow("publisher");

        final Map<String,ArrayList<Integer>> positionsBySelector = new HashMap<String, ArrayList<Integer>>();
        final SparseArray<ArrayList<Integer>> innerItemPositions = new SparseArray<ArrayList<Integer>>();
        final SparseArray<String> headerPositionSelectors = new SparseArray<String>();
        final ArrayList<Integer> headerPositions = new ArrayList<Integer>();

        // An empty cursor leaves every collection empty and yields a stack cursor with no rows.
        if (cursor.moveToFirst()) {
            do {
                final String seriesTitleValue = cursor.getString(seriesTitle);
                final int mainAuthorIndexValue = cursor.getInt(mainAuthorIndex);
                String value = null;
                String mainAuthorForCategoryValue = "";
                for (int i = 0, n = fieldIndicies.length; i < n; i++) {
                    final int fieldIndex = fieldIndicies[i];
                    value = cursor.getString(fieldIndex);
                    if (value != null){
                        value = value.trim();
                        // A blank value is no selector; a seriesId value also counts as none when
                        // it is "0" or the series title is null, "ePeriodical" or "NOOKapps", so
                        // the loop goes on to the next field and value stays null if no field is
                        // usable.
                        if("".equals(value) || fieldIndex == seriesIdIndex && ("0".equals(value)
                                || seriesTitleValue == null || "ePeriodical".equals(seriesTitleValue) || "NOOKapps".equals(seriesTitleValue))){
                            value = null;
                        }else {
                            // For author sorting with showEmptyItems, the author selector replaces
                            // the field value; otherwise it survives as a key suffix only when the
                            // match came from seriesId, so a series splits per author: seriesId
                            // "123" by "Ann Lee" gives key "123Ann Lee" with selector "123".
                            if (daoSortType == LibraryDao.DaoSortType.AUTHOR) {
                                mainAuthorForCategoryValue = getAuthorStackSelector(cursor, mainAuthorIndexValue, mainAuthorForCategoryIndex);
                                if(showEmptyItems){
                                    value = mainAuthorForCategoryValue;
                                    mainAuthorForCategoryValue = "";
                                }else if (fieldIndex != seriesIdIndex){
                                    mainAuthorForCategoryValue = "";
                                }
                            }else{
                                mainAuthorForCategoryValue = "";
                            }
                            break;
                        }
                    }
                }
                // getAuthorStackSelector never returns an empty string, so with showEmptyItems
                // every row gets a selector and joins a stack.
                if (TextUtils.isEmpty(value) && showEmptyItems) {
                    value = getAuthorStackSelector(cursor, mainAuthorIndexValue, mainAuthorForCategoryIndex);
                }
                final int cursorPosition = cursor.getPosition();
                // Unless nulls are grouped together, rows without a selector stand alone.
                if (nullMode == NullHandling.NOT_DISTINCT || value != null || showEmptyItems) {
                    String key = value + mainAuthorForCategoryValue;
                    ArrayList<Integer> positions = positionsBySelector.get(key);
                    // The first row with a new key becomes the header; its list is registered both
                    // by key and by header position, and the header's own position is added to it,
                    // so a stack's item count includes the header row.
                    if (positions == null) {
                        positions = new ArrayList<Integer>();
                        positionsBySelector.put(key, positions);
                        innerItemPositions.put(cursorPosition, positions);
                        headerPositionSelectors.put(cursorPosition, value);
                        headerPositions.add(cursorPosition);
                    }
                    positions.add(cursorPosition);
                }
                else {
                    // A standalone header has neither a selector nor an item cursor, so both
                    // lookups return null for it.
                    headerPositions.add(cursorPosition);
                }
            } while (cursor.moveToNext());
        }

        final SparseArray<FilteredCursor> headerPositionInnerCursors = new SparseArray<FilteredCursor>();
        // Each list holds at least its header, so every grouped header gets an item cursor over
        // the rows in scan order.
        for (int j = 0, n = innerItemPositions.size(); j < n; j++) {
            final int headerPosition = innerItemPositions.keyAt(j);
            final ArrayList<Integer> innerPositions = innerItemPositions.get(headerPosition);
            if (innerPositions.size() > 0) {
                FilteredCursor stackItems = new FilteredCursor(cursor,
                        integerListToIntArray(innerPositions));
                headerPositionInnerCursors.put(headerPosition, stackItems);
            }
        }

        // Header positions are in scan order, so stacks appear where their first row was.
        StackCursor stackCursor = new StackCursor(cursor, integerListToIntArray(headerPositions),
                stackType, headerPositionSelectors, headerPositionInnerCursors);
        return new ExtraColumnCursor(stackCursor, stackCursor.mExtraColumns);
    }

    /**
     * For the listed product_type values the publisher column is used, otherwise the main author's
     * name; an empty result becomes a single space, so rows with no author or publisher share the
     * " " stack instead of having none.
     */
    private static String getAuthorStackSelector(Cursor cursor, int mainAuthorIndexValue, int mainAuthorForCategoryIndex) {
        String mainAuthorForCategoryValue = null;
        if(mainAuthorIndexValue == 2
                || mainAuthorIndexValue == 6
                || mainAuthorIndexValue == 5
                || mainAuthorIndexValue == 3
                || mainAuthorIndexValue == 7
                || mainAuthorIndexValue == 4){
            mainAuthorForCategoryValue = cursor.getString(mainAuthorForCategoryIndex);
        }else{
            mainAuthorForCategoryValue = getMainAuthor(cursor);
        }
        return TextUtils.isEmpty(mainAuthorForCategoryValue) ? " " : mainAuthorForCategoryValue;
    }

    /**
     * Missing name parts become empty and trim drops the joining space: a null first name with
     * last name "Lee" gives "Lee", and both missing give "".
     */
    private static String getMainAuthor(Cursor cursor){
        int firstNameColumnIndex = cursor.getColumnIndexOrThrow("mainAuthorFirstName");
        int lastNameColumnIndex = cursor.getColumnIndexOrThrow("mainAuthorLastName");

        String firstName = cursor.getString(firstNameColumnIndex);
        String lastName = cursor.getString(lastNameColumnIndex);

        StringBuilder builder = new StringBuilder();
        builder.append(TextUtils.isEmpty(firstName) ? "" : firstName);
        builder.append(" ");
        builder.append(TextUtils.isEmpty(lastName) ? "" : lastName);
        return builder.toString().trim();
    }

    private static int[] integerListToIntArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        int i = 0;
        for (Integer e : list)
            ret[i++] = e.intValue();
        return ret;
    }

    /**
     * A standalone row counts as 1, except with stack type 3 when its library_item_id is null,
     * which counts as 0; a stack counts all its rows, header included.
     */
    public final int getStackItemCount() {
        Cursor stackCursor = getStackItemCursor();
        if (stackCursor == null) {
            if (mStackType == 3 && getString(mLibItemIdIndex) == null) {
                return 0;
            }
            return 1;
        }

        return stackCursor.getCount();
    }

    public final int getStackType() {
        return mStackType;
    }

    /**
     * Looked up by the header's position in the underlying cursor, so this is null on standalone
     * rows.
     */
    public final String getStackSelector() {
        return mStackSelectors.get(getUnfilteredPosition());
    }

    public final Cursor getStackItemCursor() {
        return mStackItemCursors.get(getUnfilteredPosition());
    }

    /**
     * Convenience function to get the current stack items cursor when the caller
     * knows the top level cursor wraps a {@link StackCursor}.  Caller assumes responsibility
     * for checking position.
     * @param cursor A cursor that wraps a {@link StackCursor} instance at some nesting depth
     * @return Cursor for current stack group, or null if the current row has no stack items
     * @throws RuntimeException if there isn't a StackCursor at some depth
     */
    public static Cursor getStackItemCursor(Cursor cursor){
        // Unwraps CursorWrapper layers, such as the one create adds, until a StackCursor is found.
        while (!(cursor instanceof StackCursor)){
            if (cursor instanceof CursorWrapper){
                cursor = ((CursorWrapper) cursor).getWrappedCursor();
            } else {
                throw new RuntimeException(String.format("Given cursor is neither %1$s nor does it wrap a %1$s",
                        StackCursor.class.getSimpleName()));
            }
        }
        return ((StackCursor)cursor).getStackItemCursor();
    }

    @Override
    public void close() {
        // The early return makes close idempotent, so the item cursors are not closed a second
        // time.
        if (isClosed()) {
            return;
        }
        for (int i = 0, n = mStackItemCursors.size(); i < n; i++) {
            FilteredCursor fc = mStackItemCursors.get(mStackItemCursors.keyAt(i));
            fc.close();
        }
        super.close();
    }
}
