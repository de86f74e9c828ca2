package com.lorvoro.lib.search.ui;

import android.database.DataSetObserver;

import com.lorvoro.lib.search.SearchCursor;
import com.lorvoro.lib.search.SearchItem;
import com.lorvoro.lib.search.SearchResults;
import com.lorvoro.lib.search.SearchSource;

/**
 * The base of the adapters that show search results: it follows the results of the current query
 * and updates its view adapter (of type A) as sources report. With a corpus set it shows that
 * source's results only.
 */
public abstract class BaseThreadPool<A> {
    private final SearchViewController searchView;
    private SearchResults results;
    private SearchSource corpus;
    private int maxGroupCount;
    private final DataSetObserver resultsObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateAdapter();
        }
    };

    protected BaseThreadPool(SearchViewController searchView) {
        this.searchView = searchView;
    }

    public SearchViewController getSearchView() {
        return searchView;
    }

    public SearchResults getResults() {
        return results;
    }

    public void setResults(SearchResults newResults) {
        if (results == newResults) {
            return;
        }
        if (results != null) {
            results.unregisterDataSetObserver(resultsObserver);
        }
        results = newResults;
        if (results != null) {
            results.registerDataSetObserver(resultsObserver);
        }
        updateAdapter();
    }

    public void setCorpus(SearchSource corpus) {
        this.corpus = corpus;
    }

    public SearchSource getCorpus() {
        return corpus;
    }

    public void setMaxGroupCount(int maxGroupCount) {
        this.maxGroupCount = maxGroupCount;
    }

    /** The most items a source shows; 0 for no limit. */
    public int getMaxGroupCount() {
        return maxGroupCount;
    }

    /** The results of the corpus, or of the first source when no corpus is set; null before any. */
    public SearchCursor getCursor() {
        if (results == null) {
            return null;
        }
        if (corpus == null) {
            return results.getCursor();
        }
        for (SearchCursor cursor : results.getCursors()) {
            if (cursor.getSource() != null && corpus.getName().equals(cursor.getSource().getName())) {
                return cursor;
            }
        }
        return null;
    }

    public abstract SearchItem getItem(long id);

    /** Shows the current results. */
    public abstract void updateAdapter();

    public abstract A getAdapter();

    public void onVisibilityChanged(boolean isShowing) {
    }

    public void onDetach() {
        setResults(null);
    }

    public boolean isEmptyStateShown() {
        return false;
    }
}
