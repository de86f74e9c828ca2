package com.lorvoro.lib.search;

/**
 * Copies up to maxResults of the results into a suggestion list.
 */
public interface ResultFiller {
    void fill(SearchResults results, int maxResults, ListSuggestionCursor partialSuggestions);
}
