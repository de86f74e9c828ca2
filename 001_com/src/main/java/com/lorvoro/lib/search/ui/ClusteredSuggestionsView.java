/*
 * Shows a SearchResultsSource's expandable adapter as a list grouped by source.
 * setSuggestionsAdapter wires the source's adapter in, and refresh opens the groups after the data
 * changes, since an expandable list starts with its groups closed.
 */
package com.lorvoro.lib.search.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * The search results of the search screen, grouped by source with every group open.
 */
public class ClusteredSuggestionsView extends ExpandableListView implements SuggestionsListView<ExpandableListAdapter> {
    private SearchResultsSource<ExpandableListAdapter> source;

    public ClusteredSuggestionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuggestionsAdapter(SearchResultsSource<ExpandableListAdapter> source) {
        this.source = source;
        // A null source clears the list's adapter too, so the view does not keep showing the
        // adapter of a source it no longer holds.
        setAdapter(source == null ? null : source.getAdapter());
    }

    @Override
    public SearchResultsSource<ExpandableListAdapter> getSuggestionsAdapter() {
        return source;
    }

    /** Opens every group. */
    public void refresh() {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (adapter != null) {
            // The group count is read again on each pass; with no adapter or no groups, nothing is
            // expanded.
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                expandGroup(i);
            }
        }
    }
}
