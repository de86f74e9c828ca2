/*
 * Wraps one RecyclerView and passes layout, visibility, scrolling and adapter settings straight to
 * it; setSuggestionsAdapter hands a results source to whichever of the two suggestion list classes
 * the view is.
 */
package com.lorvoro.lib.shop.V2;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvoro.lib.search.ui.SearchResultsSource;

/**
 * A convenience class for interacting with {@link RecyclerView}/{@link EpdSuggestionsRecyclerView}
 */
public class SuggestionsView {

    /**
     * The wrapped view that every method delegates to; it is set once in the constructor.
     */
    private RecyclerView mRecyclerView;

    public SuggestionsView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        mRecyclerView.setNestedScrollingEnabled(enabled);
    }

    public void setVisibility(int visibility) {
        mRecyclerView.setVisibility(visibility);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    public void setSuggestionsAdapter(SearchResultsSource<RecyclerView.Adapter<?>> adapter) {
        // Any view that is not an EpdSuggestionsRecyclerView is cast to SuggestionsRecyclerView,
        // so a plain RecyclerView throws ClassCastException here.
        if (mRecyclerView instanceof EpdSuggestionsRecyclerView) {
            ((EpdSuggestionsRecyclerView)mRecyclerView).setSuggestionsAdapter(adapter);

        } else {
            ((SuggestionsRecyclerView)mRecyclerView).setSuggestionsAdapter(adapter);
        }
    }
}
