package com.lorvoro.lib.search;

/**
 * Fills the suggestion list with the results of the query's own first source: the rows that
 * match the typed text.
 */
public class TextSearchSource implements ResultFiller {
    private final String query;

    public TextSearchSource(String query) {
        this.query = query;
    }

    @Override
    public void fill(SearchResults results, int maxResults, ListSuggestionCursor partialSuggestions) {
        if (results == null || !query.equals(results.getQuery())) {
            return;
        }
        new CursorResultFiller().fill(results, maxResults, partialSuggestions);
    }
}
