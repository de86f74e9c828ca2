package com.lorvoro.lib.search.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.search.SearchItem;
import com.lorvoro.lib.search.SearchManager;

/**
 * Makes the row views of search results: the label with the typed text in bold, and the subtitle
 * when the item has one. Subclasses may filter items out.
 */
public class SearchViewController {
    private final Context context;

    public SearchViewController(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    /** Whether the item is left out of the results. */
    public boolean isFiltered(SearchItem item) {
        return false;
    }

    public int getViewType(SearchItem item) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public View getView(SearchItem item, String userQuery, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion, parent, false);
        TextView label = view.findViewById(R.id.text1);
        label.setText(userQuery == null ? item.getLabel() : SearchManager.highlightPrefix(userQuery, item.getLabel()));
        TextView subtitle = view.findViewById(R.id.text2);
        String text = item.getSubtitle();
        subtitle.setText(text);
        subtitle.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        return view;
    }
}
