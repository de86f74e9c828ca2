/*
 * Holds added search items in insertion order and uses a movable position to pick the one the
 * inherited getters forward to, so the cursor itself reads as the item at that position. Entries
 * are only appended, and close empties them.
 */
package com.lorvoro.lib.search;

import java.util.ArrayList;

/**
 * A ListSuggestionCursor is a list implementation of suggestions that
 * iterates over the provided list of suggestions.
 */
public abstract class ListSuggestionCursor extends DelegatingSearchResult implements SearchCursor {
    private final ArrayList entries;
    private final String query;
    /**
     * Index of the current entry, starting at 0. setPosition accepts any value, but getDelegate
     * throws IndexOutOfBoundsException when it lies outside 0 to count-1, as on an empty list.
     */
    private int position;

    private static class SuggestionEntry {
        private final SearchItem result;

        public SuggestionEntry(SearchItem result) {
            this.result = result;
        }

        public SearchItem getResult() {
            return result;
        }

    }

    public ListSuggestionCursor(String query) {
        this(query, 16);
    }

    public ListSuggestionCursor(String query, int capacity) {
        position = 0;
        this.query = query;
        entries = new ArrayList(capacity);
    }

    public boolean addResult(SearchItem result) {
        entries.add(new SuggestionEntry(result));
        return true;
    }

    @Override
    public String getQuery2() {
        return query;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void close() {
        entries.clear();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    protected SearchItem getDelegate() {
        SuggestionEntry entry = (SuggestionEntry) entries.get(position);
        return entry.getResult();
    }

    @Override
    public boolean moveToNext() {

        // With 3 entries, position 1 moves to 2 and returns true, and 2 moves to 3 and returns
        // false. From 3 it stays put and returns false.
        int count = entries.size();
        if (position >= count) {
            return false;
        }

        position++;
        return position < count;
    }

    @Override
    public String toString() {
        return "ListSuggestionCursor{[" + getQuery2() + "] " + entries + "}";
    }
}
