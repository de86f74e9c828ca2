package com.lorvoro.lib.search.ui;

import android.view.View;

import com.lorvoro.lib.search.ResultFiller;
import com.lorvoro.lib.search.SearchResults;
import com.lorvoro.lib.search.SearchSource;

/**
 * The search results as a view's adapter of type A: it takes the results of a query and shows the
 * items of its source, or of all sources.
 */
public interface SearchResultsSource<A> {
    A getAdapter();

    /** The adapter the view shows; the same as getAdapter unless this one wraps another. */
    A getWrappedAdapter();

    SearchResults getResults();

    void setResults(SearchResults results);

    /** Shows only the results of this source; null shows all. */
    void setCorpus(SearchSource source);

    void setMaxPromoted(int max);

    /** The most items a source shows. */
    void setMaxGroupCount(int max);

    void setFiller(ResultFiller filler);

    void setFocusListener(View.OnFocusChangeListener listener);

    void setClickListener(SuggestionClickListener listener);

    /** The item with the adapter's id, or null. */
    com.lorvoro.lib.search.SearchItem getItem(long id);
}
