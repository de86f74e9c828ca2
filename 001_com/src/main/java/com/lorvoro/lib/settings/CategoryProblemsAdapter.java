/*
 * Backs the category-problems feedback screen: a library items adapter built from a cursor, media
 * type and sort type whose rows all start unchecked.
 */
package com.lorvoro.lib.settings;

import android.app.Activity;

import com.bn.nook.model.product.CursorBackedProduct;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.view.ItemsAdapter;
import com.lorvoro.library.common.dao.LibraryItemCursor;

public class CategoryProblemsAdapter extends ItemsAdapter
{

    public CategoryProblemsAdapter(Activity context, OnChangedCountListener listener, LibraryItemCursor c, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType)
    {
        super(context, c, mediaType, sortType, listener);
    }

    @Override
    public boolean isInitiallyEnabled(CursorBackedProduct item)
    {
        // Every item starts unchecked, so the user must tick each title they want to report.
        return false;
    }

}
