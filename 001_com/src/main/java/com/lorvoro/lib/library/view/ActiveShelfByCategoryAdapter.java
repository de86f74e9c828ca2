/*
 * Supplies the category list, the initial enabled state and the child query that
 * ItemsByCategoryAdapter uses for the active shelf. Children are queried with the active-shelf
 * "most recent or new" sort, without stacks and with home items.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.CursorBackedProduct;
import com.lorvoro.lib.library.LibraryConstants.MediaType;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.util.List;

public class ActiveShelfByCategoryAdapter extends ItemsByCategoryAdapter {

	private static final String TAG = "Lib_"+ActiveShelfByCategoryAdapter.class.getSimpleName();

	public ActiveShelfByCategoryAdapter(Activity activity, OnChangedCountListener listener) {
		super(activity, listener);
	}

	@Override
	protected MediaType[] getMediaTypes() {
		MediaType[] mediaTypes;
		// With feature 2 present, the list gains NOOK_APPS between VIDEOS and KIDS. Otherwise both
		// lists hold the same categories in the same order, and each ends with ALL.
		if (NookApplication.hasFeature(2)) {
			mediaTypes = new MediaType[]
					 {
						MediaType.BOOKS,
						MediaType.MAGAZINES,
						MediaType.COMICS,
						MediaType.NEWSPAPERS,
						MediaType.CATALOGS,
						MediaType.VIDEOS,
						MediaType.NOOK_APPS,
						MediaType.KIDS,
						MediaType.ALL,
					 };
		} else {
			mediaTypes = new MediaType[]
					 {
						MediaType.BOOKS,
						MediaType.MAGAZINES,
						MediaType.COMICS,
						MediaType.NEWSPAPERS,
						MediaType.CATALOGS,
						MediaType.VIDEOS,
						MediaType.KIDS,
						MediaType.ALL
				     };
		}
		return mediaTypes;
	}

	@Override
	public boolean isInitiallyEnabled(CursorBackedProduct product) {
		// Initial state is taken directly from the product's hide-on-home flag, so items already
		// hidden on home start enabled.
		return product.getIsHideOnHome();
	}
	
    protected List<LibraryItemCursor> queryChildren(LibraryDao dao, LibraryDao.DaoMediaType[] daoMediaTypes)
    {
    	// Passes the caller's DAO media types through unchanged, so the category order above
    	// decides the query order.
    	return dao.queryMediaTypes(daoMediaTypes,
                LibraryDao.DaoSortType.ACTIVE_SHELF_MOST_RECENT_OR_NEW, 
                LibraryDao.DaoQueryType.WITHOUT_STACKS,
                LibraryDao.HomeItemsExtraFilter.WITH_HOME_ITEMS);
    }
}
