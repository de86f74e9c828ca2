package com.lorvoro.lib.search.ui;

/**
 * Told when a search result row is clicked.
 */
public interface SuggestionClickListener {
    void onSuggestionClicked(SearchResultsSource<?> adapter, long id);
}
