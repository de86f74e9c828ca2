/*
 * Feeds the grouped SuggestionAdapter from the current results and, once the query is done, builds
 * the promoted rows. The base class calls updateAdapter on each results change, so the list
 * refreshes as sources report. The promoted cursor is made only after the results are finished,
 * and only with both a filler and a cursor listener set.
 */
package com.lorvoro.lib.search.ui;

import android.content.Context;
import android.widget.ExpandableListAdapter;

import com.lorvoro.lib.search.DistinctSuggestionCursor;
import com.lorvoro.lib.search.ResultFiller;
import com.lorvoro.lib.search.SearchItem;
import com.lorvoro.lib.search.SearchResults;

/**
 * The grouped results list of the search screen: one group a source. Once every source has
 * reported, the filler picks the promoted rows (up to maxPromoted), which go to the cursor
 * listener.
 */
public class ResultsAdapter extends BaseThreadPool<ExpandableListAdapter> implements SuggestionController {
    private final SuggestionAdapter adapter;
    private CursorCallback cursorListener;
    private ResultFiller filler;
    /**
     * Integer.MAX_VALUE lets the filler take as many rows as it finds until setMaxPromoted lowers
     * it.
     */
    private int maxPromoted = Integer.MAX_VALUE;

    public ResultsAdapter(SearchViewController searchView, Context context, boolean hideGroupView) {
        super(searchView);
        adapter = new SuggestionAdapter(context, searchView, null);
        adapter.setHideGroupLabels(hideGroupView);
    }

    @Override
    public ExpandableListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public SearchItem getItem(long id) {
        // The id is the expandable list's combined id of group and child, as the list hands it
        // out.
        return adapter.getChildByCombinedId(id);
    }

    @Override
    public void updateAdapter() {
        SearchResults results = getResults();
        adapter.setData(results, null);
        adapter.notifyDataSetChanged();
        // Each update of finished results makes a fresh cursor for their query, so a change after
        // finishing sends the listener another one.
        if (results != null && results.isFinished() && filler != null && cursorListener != null) {
            DistinctSuggestionCursor promoted = new DistinctSuggestionCursor(results.getQuery());
            filler.fill(results, maxPromoted, promoted);
            cursorListener.onCursor(promoted);
        }
    }

    public void setFiller(ResultFiller filler) {
        this.filler = filler;
    }

    public void setMaxPromoted(int maxPromoted) {
        this.maxPromoted = maxPromoted;
    }

    @Override
    public void setCursorListener(CursorCallback listener) {
        cursorListener = listener;
    }

    @Override
    public void setLimit(int limit) {
        // This sets the list's own per-group cap; the base class's maxGroupCount is not passed to
        // the list here.
        adapter.setMaxChildrenPerGroup(limit);
    }

    @Override
    public void setHideGroupView(boolean hideGroupView) {
        adapter.setHideGroupLabels(hideGroupView);
    }
}
