/*
 * Item adapter for the bulk archive screen that keeps ItemsAdapter's behaviour except for the
 * starting check state. That state depends only on the adapter's media type and never on the
 * product passed in, so all rows in one category start the same way.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;

import com.bn.nook.model.product.CursorBackedProduct;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.library.common.dao.LibraryItemCursor;

public class ArchiveItemsByCategoryAdapter extends ItemsAdapter {
    LibraryConstants.MediaType mMediaType;

    public ArchiveItemsByCategoryAdapter(final Activity context,
            ItemsAdapter.OnChangedCountListener onChangedCountListener,
            LibraryItemCursor c, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {
        super(context, c, mediaType, sortType, onChangedCountListener);
        mMediaType = mediaType;
    }

    // Items start checked only in the archived category.
    @Override
    public boolean isInitiallyEnabled(CursorBackedProduct product) {
        return getMediaType() == LibraryConstants.MediaType.ARCHIVED;
    }
}
