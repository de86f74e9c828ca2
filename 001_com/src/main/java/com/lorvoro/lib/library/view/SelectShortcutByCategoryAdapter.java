/*
 * Specializes ItemsByCategoryAdapter with three hooks: a fixed list of media categories, no
 * product starting out enabled, and child queries sorted by the active-shelf most-recent-or-new
 * order using the WITHOUT_STACKS query type.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;

import com.bn.nook.model.product.CursorBackedProduct;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.util.List;

public class SelectShortcutByCategoryAdapter extends ItemsByCategoryAdapter {
    private static final String TAG = "Lib_" + SelectShortcutByCategoryAdapter.class.getSimpleName();
    
    public SelectShortcutByCategoryAdapter(Activity context, OnChangedCountListener changedListener,
            boolean singleSelectMode) {
        super(context, changedListener, singleSelectMode);
    }

    @Override
    protected LibraryConstants.MediaType [] getMediaTypes() {
        // A new array is built on every call, so a caller that changes it does not affect later
        // calls; ALL comes after the nine specific categories.
        return new LibraryConstants.MediaType [] {
            LibraryConstants.MediaType.BOOKS,    
            LibraryConstants.MediaType.COMICS,
            LibraryConstants.MediaType.MAGAZINES,     
            LibraryConstants.MediaType.NEWSPAPERS,    
            LibraryConstants.MediaType.CATALOGS,      
            LibraryConstants.MediaType.VIDEOS,  
            LibraryConstants.MediaType.NOOK_APPS,
            LibraryConstants.MediaType.KIDS,     
            LibraryConstants.MediaType.DOCS,     
            LibraryConstants.MediaType.ALL
        };
    }

    @Override
    public boolean isInitiallyEnabled(CursorBackedProduct product) {
        // Returns false for every product, so nothing starts out enabled whatever its state.
        return false;
    }

    @Override
    protected List<LibraryItemCursor> queryChildren(LibraryDao dao,
            LibraryDao.DaoMediaType[] mediaTypes) {
      // The media types come from the caller; only the sort order and query type are fixed here.
      return dao.queryMediaTypes(
              mediaTypes,
              LibraryDao.DaoSortType.ACTIVE_SHELF_MOST_RECENT_OR_NEW,
              LibraryDao.DaoQueryType.WITHOUT_STACKS);          
    }
}
