package com.lorvoro.lib.search;

/**
 * Something named that gives suggestions for a query.
 */
public interface SuggestionCursorProvider<C extends SuggestionCursor> {
    String getName();

    C getSuggestions(String query, int queryLimit);
}
