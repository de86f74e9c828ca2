package com.lorvoro.lib.library.view;

import android.app.Activity;

import com.bn.nook.model.product.CursorBackedProduct;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.library.common.dao.LibraryItemCursor;

/**
 * Adapter for Delete Content Activity. Items are initially enabled only in the "Archived" category.
 * Similar to EntitlementsByCategoryAdapter, but doesn't need any functionality associated with profiles.
 */
public class DeleteItemsByCategoryAdapter extends ItemsAdapter {

    LibraryConstants.MediaType mMediaType;

    public DeleteItemsByCategoryAdapter(Activity context,
                                      OnChangedCountListener listener,
                                      LibraryItemCursor c,
                                      LibraryConstants.MediaType mediaType,
                                      LibraryConstants.SortType sortType) {
        super(context, c, mediaType, sortType, listener);
        mMediaType = mediaType;
    }

    /**
     * The result depends on this adapter's media type, not on the product, so every item in the
     * ARCHIVED adapter is enabled and none elsewhere.
     */
    @Override
    public boolean isInitiallyEnabled(CursorBackedProduct product) {
        LibraryConstants.MediaType productType = getMediaType();

        return productType == LibraryConstants.MediaType.ARCHIVED;
    }
}
