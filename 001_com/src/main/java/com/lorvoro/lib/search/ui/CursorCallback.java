package com.lorvoro.lib.search.ui;

import com.lorvoro.lib.search.SearchCursor;

/**
 * Gets the promoted rows (the recent searches) when they change.
 */
public interface CursorCallback {
    void onCursor(SearchCursor cursor);
}
