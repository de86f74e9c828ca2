package com.lorvoro.lib.search.ui;

/**
 * A view that lists search results from a SearchResultsSource.
 */
public interface SuggestionsListView<A> {
    SearchResultsSource<A> getSuggestionsAdapter();

    long getSelectedItemId();
}
