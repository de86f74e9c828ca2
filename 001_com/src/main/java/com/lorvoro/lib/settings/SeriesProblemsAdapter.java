/*
 * Items adapter for the series-problems feedback screen. It passes the cursor, media and sort
 * types and the count listener to the base adapter, and every row starts unchecked.
 */
package com.lorvoro.lib.settings;

import android.app.Activity;

import com.bn.nook.model.product.CursorBackedProduct;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.view.ItemsAdapter;
import com.lorvoro.library.common.dao.LibraryItemCursor;

public class SeriesProblemsAdapter extends ItemsAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = "Lib_" + SeriesProblemsAdapter.class.getSimpleName();


    /**
     * Takes the count listener as its last argument, unlike CategoryProblemsAdapter, which takes
     * it second.
     */
    public SeriesProblemsAdapter(
            Activity context,
            LibraryItemCursor libraryItemCursor,
            LibraryConstants.MediaType mediaType,
            LibraryConstants.SortType sortType,
            OnChangedCountListener onChangedCountListener) {
        super(context, libraryItemCursor, mediaType, sortType, onChangedCountListener);
    }

    @Override
    public boolean isInitiallyEnabled(CursorBackedProduct item) {
        // No row is pre-selected, whatever its current series.
        return false;
    }

}
