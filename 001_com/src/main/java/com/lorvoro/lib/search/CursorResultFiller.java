/*
 * Copies cursor rows from the results into partialSuggestions as wrapped items, and stops when the
 * rows end or maxResults is reached.
 */
package com.lorvoro.lib.search;

public class CursorResultFiller implements ResultFiller {
    @Override
    public void fill(SearchResults results, int maxResults,
            ListSuggestionCursor partialSuggestions) {
        SearchCursor cursor = results.getCursor();
        int resultCount = cursor == null ? 0 : cursor.getCount();

        if (resultCount == 0) {
            return;
        }

        // The cap counts entries already present, and an add that is refused does not count toward
        // it.
        for (int i = 0; (i < resultCount) && (partialSuggestions.getCount() < maxResults); i++) {
            cursor.setPosition(i);
            partialSuggestions.addResult(SearchResultItem.Companion.create(cursor));
        }
    }
}
