/*
 * Adapts a BaseThreadPool to the SearchResultsSource interface. Results, corpus, group limit and
 * item lookups are passed straight through to it, while the promoted-row settings reach it only
 * when it is a ResultsAdapter. The focus and click listeners are only held here for whoever reads
 * them back through the getters.
 */
package com.lorvoro.lib.search.ui;

import android.view.View;

import com.lorvoro.lib.search.ResultFiller;
import com.lorvoro.lib.search.SearchItem;
import com.lorvoro.lib.search.SearchResults;
import com.lorvoro.lib.search.SearchSource;

/**
 * The SearchResultsSource of a results adapter.
 */
public class ProductSuggestionsAdapter<A> implements SearchResultsSource<A> {
    /**
     * The one adapter that every call forwards to, fixed at construction.
     */
    private final BaseThreadPool<A> adapter;
    private View.OnFocusChangeListener focusListener;
    private SuggestionClickListener clickListener;

    public ProductSuggestionsAdapter(BaseThreadPool<A> adapter) {
        this.adapter = adapter;
    }

    @Override
    public A getAdapter() {
        return adapter.getAdapter();
    }

    /**
     * Nothing is wrapped here, so this returns the same adapter as getAdapter.
     */
    @Override
    public A getWrappedAdapter() {
        return adapter.getAdapter();
    }

    @Override
    public SearchResults getResults() {
        return adapter.getResults();
    }

    @Override
    public void setResults(SearchResults results) {
        adapter.setResults(results);
    }

    @Override
    public void setCorpus(SearchSource source) {
        adapter.setCorpus(source);
    }

    @Override
    public void setMaxPromoted(int max) {
        // Other adapters have no promoted rows, so the value is dropped for them without any
        // error.
        if (adapter instanceof ResultsAdapter) {
            ((ResultsAdapter) adapter).setMaxPromoted(max);
        }
    }

    @Override
    public void setMaxGroupCount(int max) {
        adapter.setMaxGroupCount(max);
    }

    @Override
    public void setFiller(ResultFiller filler) {
        // As with setMaxPromoted, a filler given to any other adapter is silently ignored.
        if (adapter instanceof ResultsAdapter) {
            ((ResultsAdapter) adapter).setFiller(filler);
        }
    }

    @Override
    public void setFocusListener(View.OnFocusChangeListener listener) {
        // Only stored here; nothing in this class calls the listener.
        focusListener = listener;
    }

    public View.OnFocusChangeListener getFocusListener() {
        return focusListener;
    }

    @Override
    public void setClickListener(SuggestionClickListener listener) {
        clickListener = listener;
    }

    public SuggestionClickListener getClickListener() {
        return clickListener;
    }

    @Override
    public SearchItem getItem(long id) {
        return adapter.getItem(id);
    }
}
