/*
 * Base for suggestion cursors that delegate search results while keeping the user query fixed from
 * construction.
 */
package com.lorvoro.lib.search;

public abstract class AbstractSuggestionCursorWrapper
        extends DelegatingSearchResult implements SuggestionCursor {

    private final String mUserQuery;

    public AbstractSuggestionCursorWrapper(String userQuery) {
        mUserQuery = userQuery;
    }

    public String getUserQuery() {
        return mUserQuery;
    }

}
