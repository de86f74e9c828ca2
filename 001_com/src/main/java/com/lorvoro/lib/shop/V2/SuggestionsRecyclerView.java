/*
 * RecyclerView that also acts as a suggestions list. It keeps the search-results source and
 * displays that source's adapter, and its selected item id is always 0.
 */
package com.lorvoro.lib.shop.V2;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvoro.lib.search.ui.SearchResultsSource;
import com.lorvoro.lib.search.ui.SuggestionsListView;

public class SuggestionsRecyclerView extends RecyclerView implements SuggestionsListView<RecyclerView.Adapter<?>> {
    private SearchResultsSource<RecyclerView.Adapter<?>> suggestionsAdapter;

    public SuggestionsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public long getSelectedItemId() {
        // Just giving a dummy implementation
        return 0;
    }

    @Override
    public SearchResultsSource<RecyclerView.Adapter<?>> getSuggestionsAdapter() {
        return suggestionsAdapter;
    }

    public void setSuggestionsAdapter(SearchResultsSource<RecyclerView.Adapter<?>> suggestionsAdapter) {
        // A null source clears the adapter, and the source is stored after the adapter is swapped.
        super.setAdapter(suggestionsAdapter == null ? null : suggestionsAdapter.getAdapter());
        this.suggestionsAdapter = suggestionsAdapter;
    }

}
