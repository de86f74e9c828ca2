package com.lorvoro.lib.search.ui;

/**
 * Settings of the grouped results list of the search screen.
 */
public interface SuggestionController {
    void setCursorListener(CursorCallback listener);

    void setLimit(int limit);

    void setHideGroupView(boolean hideGroupView);
}
