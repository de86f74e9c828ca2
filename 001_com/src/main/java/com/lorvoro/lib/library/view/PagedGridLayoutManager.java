package com.lorvoro.lib.library.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * The grid of the recent titles' rows: spanCount lines that scroll along the orientation.
 */
public class PagedGridLayoutManager extends GridLayoutManager {

    public PagedGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
