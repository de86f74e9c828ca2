package com.lorvoro.library.common.dao;

/**
 * The cursor that LibraryDao hands back from a query made with a StackMode. It holds the library
 * cursor of the query, which getWrappedCursor() gives back, and that cursor's total count.
 */
public class WrappedCursorHolder extends LibraryItemCursor {

    public WrappedCursorHolder(LibraryItemCursor cursor) {
        super(cursor, cursor.getColumnNames());
        setTotalCount(cursor.getTotalCount());
    }
}
