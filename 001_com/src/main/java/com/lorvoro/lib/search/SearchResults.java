package com.lorvoro.lib.search;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of one query, one cursor a source. Sources report as they finish; observers hear of
 * each. The holders of the results share them: acquire/open count a holder, close lets one go,
 * and the cursors close when the last lets go.
 */
public class SearchResults {
    private final String query;
    private final int expected;
    private final List<SearchCursor> cursors = new ArrayList<>();
    private final DataSetObservable observable = new DataSetObservable();
    private int holders;
    private boolean closed;

    public SearchResults(String query, int expectedSources) {
        this.query = query;
        this.expected = expectedSources;
    }

    public String getQuery() {
        return query;
    }

    public synchronized void add(SearchCursor cursor) {
        if (closed) {
            cursor.close();
            return;
        }
        cursors.add(cursor);
        observable.notifyChanged();
    }

    public synchronized List<SearchCursor> getCursors() {
        return new ArrayList<>(cursors);
    }

    /** The first source's results, or null before any reported. */
    public synchronized SearchCursor getCursor() {
        return cursors.isEmpty() ? null : cursors.get(0);
    }

    /** The number of rows of all sources. */
    public synchronized int getCount() {
        int count = 0;
        for (SearchCursor c : cursors) {
            count += c.getCount();
        }
        return count;
    }

    public synchronized boolean isFinished() {
        return cursors.size() >= expected;
    }

    /** Puts each cursor back on its first row. */
    public synchronized void prepare() {
        for (SearchCursor c : cursors) {
            c.setPosition(0);
        }
    }

    public synchronized void acquire() {
        holders++;
    }

    public void open() {
        acquire();
    }

    public synchronized void close() {
        if (--holders > 0 || closed) {
            return;
        }
        closed = true;
        for (SearchCursor c : cursors) {
            c.close();
        }
        observable.unregisterAll();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    @Override
    public String toString() {
        return "SearchResults{" + query + ", " + cursors + "}";
    }
}
