package com.lorvoro.lib.shop.V2;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.widget.EpdRecyclerView;
import com.lorvoro.lib.search.ui.SearchResultsSource;
import com.lorvoro.lib.search.ui.SuggestionsListView;

/**
 * {@link EpdRecyclerView} which shows the adapter wrapped by a {@link SearchResultsSource}.
 */
public class EpdSuggestionsRecyclerView extends EpdRecyclerView
        implements SuggestionsListView<RecyclerView.Adapter<?>> {

    /**
     * This keeps the source. The RecyclerView itself only ever holds the adapter it wraps.
     */
    private SearchResultsSource suggestionsAdapter;

    /**
     * Creates the <code>EpdSuggestionsRecyclerView</code>.
     *
     * @param context The current UI context.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public EpdSuggestionsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFromMixedResults(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSelectedItemId() {
        // No item is ever selected.
        return 0;
    }

    @Override
    public SearchResultsSource<RecyclerView.Adapter<?>> getSuggestionsAdapter() {
        return suggestionsAdapter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Only a SearchResultsSource is accepted. We simply make
        // its wrapped adapter our adapter.
        if (!(adapter instanceof SearchResultsSource)) {
            // Any other adapter, null included, clears the displayed adapter but leaves
            // suggestionsAdapter as it was.
            super.setAdapter(null);
        } else {
            this.suggestionsAdapter = (SearchResultsSource) adapter;
            // Null never reaches this branch, so the wrapped adapter is always the one installed.
            super.setAdapter(adapter != null
                    ? (RecyclerView.Adapter<?>) (((SearchResultsSource<RecyclerView.Adapter<?>>) adapter).getWrappedAdapter()) : null);
        }
    }

    public void setSuggestionsAdapter(SearchResultsSource<RecyclerView.Adapter<?>> sourceAdapter) {
        // Unlike setAdapter, null here clears both the displayed adapter and the stored source.
        super.setAdapter(sourceAdapter == null ? null : sourceAdapter.getWrappedAdapter());
        suggestionsAdapter = sourceAdapter;
    }
}
