package com.lorvoro.lib.search;

/**
 * The suggestions of a corpus for a query, read row by row.
 */
public interface SuggestionCursor extends SearchCursor {
}
