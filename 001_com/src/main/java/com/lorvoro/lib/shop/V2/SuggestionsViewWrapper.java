/*
 * Wraps a RecyclerView for the suggestions list and forwards adapter, layout manager, nested
 * scrolling, visibility and enabled calls to it unchanged. setSuggestionsAdapter2 hands the search
 * results source to whichever of two suggestions view types the wrapped list is.
 */
package com.lorvoro.lib.shop.V2;

import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.lib.search.ui.SearchResultsSource;

public class SuggestionsViewWrapper {
    private RecyclerView mRecyclerView;

    public SuggestionsViewWrapper(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        mRecyclerView.setNestedScrollingEnabled(enabled);
    }


    public void setSuggestionsAdapter2(SearchResultsSource<RecyclerView.Adapter<?>> source) {
        Log.d("SuggestionsView", "suggestions mRecyclerView = " + mRecyclerView);
        // Any view that is not an EpdSuggestionsRecyclerView is cast to SuggestionsRecyclerView,
        // so the wrapper must hold one of the two for this call, or the cast throws
        // ClassCastException.
        if (mRecyclerView instanceof EpdSuggestionsRecyclerView) {
            ((EpdSuggestionsRecyclerView) mRecyclerView).setSuggestionsAdapter(source);
        } else {
            ((SuggestionsRecyclerView) mRecyclerView).setSuggestionsAdapter(source);
        }
    }

    public void setVisibility(int visibility) {
        mRecyclerView.setVisibility(visibility);
    }

    public void setEnabled(boolean enabled) {
        mRecyclerView.setEnabled(enabled);
    }
}
