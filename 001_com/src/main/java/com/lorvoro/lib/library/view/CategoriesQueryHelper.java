/*
 * Wraps a CategoriesCursor built from the given profile flags and answers index-based questions
 * about its categories, plus runs the DAO query that lists one category's children. The index
 * getters return null when the lookup throws, for example for an index out of range, so callers
 * must check for null. queryChildren sorts newest first; shelves use the stacked query with an
 * extra filter on shelf_sync_status, and every other type uses the unstacked query with no extra
 * filters.
 */
package com.lorvoro.lib.library.view;

import android.content.Context;
import android.database.Cursor;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.library.common.dao.LibraryDao;

public class CategoriesQueryHelper {
    private final String TAG = CategoriesQueryHelper.class.getSimpleName();

    private CategoriesCursor categoriesCursor;
    
    private Context context;
    
    /**
     * Both constructors pass true as the cursor's first flag; this one lets the cursor choose the
     * media types.
     */
    public CategoriesQueryHelper(Context context, boolean showKids, boolean showMyFiles) {
        this.context = context;
        categoriesCursor = new CategoriesCursor(context, true, showKids, showMyFiles);
    }
    
    public CategoriesQueryHelper(Context context, boolean showKids, boolean showMyFiles,
            LibraryConstants.MediaType[] desiredMediaTypes) {
        this.context = context;
        categoriesCursor = new CategoriesCursor(context, true, showKids, showMyFiles, 
                                                                        desiredMediaTypes);
    }

    public int getCategoryCount() {
        return categoriesCursor != null ? categoriesCursor.getCount() : 0;
    }

    public CategoriesCursor.Category getCategoryInfo(int categoryIdx) {
        CategoriesCursor.Category category = null;
        try {
            category = categoriesCursor.getCategory(categoryIdx);
        } catch(Exception e) {}
        return category;
    }

    public LibraryConstants.MediaType getCategoryMediaType(int categoryIdx) {
        LibraryConstants.MediaType mediaType = null;
        try {
            mediaType = categoriesCursor.getCategory(categoryIdx).mediaType;
        } catch(Exception e) {}
        return mediaType;
    }

    /**
     * Unlike the other lookups, this one is not wrapped, so any exception from the cursor reaches
     * the caller.
     */
    public int getCategoryIdxByMediaType(LibraryConstants.MediaType type) {
        return categoriesCursor.getCategoryPositionByMediaType(type);
    }

    public String getCategoryTitle(int categoryIdx) {
        String title = null;
        try {
            title = categoriesCursor.getCategory(categoryIdx).title;
        } catch(Exception e) {}
        return title;
    }
    
    /**
     * Only archived, docs and shelves map to a drawable; any other type, or a failed lookup,
     * returns null.
     */
    public Integer getCategoryImage(int categoryIdx) {
    	Integer id = null;
    	try {
    		LibraryConstants.MediaType mediaType = categoriesCursor.getCategory(categoryIdx).mediaType;
    		switch(mediaType) {
    		case ARCHIVED:
    			id = R.drawable.archived;
    			break;
    		case DOCS:
    			id = R.drawable.my_files;
    			break;
    		case MY_SHELVES:
    		    id = R.drawable.my_shelves;
    		    break;
    		}
	    } catch(Exception e) {}
    	return id;
    }

    public Cursor queryChildren(LibraryDao dao, LibraryConstants.MediaType type) {
        if(LibraryConstants.D_2) Log.d(TAG, "Fetching children for category " + type);
        Cursor cursor = null;
        // Shelves include stacks and drop rows by a sync-status filter.
        if (type == LibraryConstants.MediaType.MY_SHELVES) {
            cursor = dao.query(type.getDaoMediaType(), LibraryConstants.SortType.MOST_RECENT.getDaoSortType()
                    , LibraryDao.DaoQueryType.WITH_STACKS, new LibraryDao.ExtraFilter[] {
                    new LibraryDao.CustomExtraFilter("shelf_sync_status NOT IN (3,6)")});
        } else {
            cursor = dao.query(type.getDaoMediaType(), LibraryConstants.SortType.MOST_RECENT.getDaoSortType(),
                    LibraryDao.DaoQueryType.WITHOUT_STACKS, new LibraryDao.ExtraFilter[0]);
        }
        // Logs the count only when the DAO returned a cursor; null is passed to the caller
        // unchanged.
        if (cursor != null && LibraryConstants.D_2)
            Log.d(TAG, "Fetched " + cursor.getCount() + " children for category " + type);
        return cursor;
    }
}
