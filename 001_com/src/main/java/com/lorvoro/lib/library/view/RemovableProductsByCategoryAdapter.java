/*
 * Feeds the remove-from-device category list. For each media type it queries removable,
 * non-sideloaded items, drops those not removable from the chosen storage location, and sorts the
 * rest by computed file size, largest first. Each category header shows the selected size out of
 * the total size, found by walking the category cursor and summing computed file sizes; QuickReads
 * instead takes values the base class provides. Items are keyed by their raw local file path, and
 * an item starts checked only if that path was added as a suggested file.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.database.Cursor;
import android.text.format.Formatter;
import android.util.Pair;

import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.library.common.dao.LibraryCursorHelper;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Get mapping of content (products) to content categories and composing 
 * the space usage for Remove Items From Device  
 *
 */
public class RemovableProductsByCategoryAdapter extends ItemsByCategoryAdapter{
    private static final String TAG = "Lib_" + RemovableProductsByCategoryAdapter.class.getSimpleName();

    private LibraryCursorHelper mLibraryCursorHelper = new LibraryCursorHelper();
    /**
     * Chooses which storage the items are filtered by: true for EXTERNAL, false for INTERNAL.
     */
    private final boolean mManageExternalStorage;
    /**
     * Paths to pre-check on load. This class only ever adds to the set.
     */
    private HashSet<String> mSuggestedFiles = new HashSet<String>();


    public RemovableProductsByCategoryAdapter(Activity c, ItemsByCategoryAdapter.OnChangedCountListener listener, boolean manageExternalStorage) {
        super(c, listener);
        mManageExternalStorage = manageExternalStorage;
    }

    public void addSuggestedFiles(Collection<String> files) {
        // A null collection is ignored, and duplicate paths collapse in the set.
        if (files != null) {
            mSuggestedFiles.addAll(files);
        }
    }

    @Override
    protected LibraryConstants.MediaType[] getMediaTypes() {
        return new LibraryConstants.MediaType[] {LibraryConstants.MediaType.BOOKS, LibraryConstants.MediaType.COMICS,
                LibraryConstants.MediaType.MAGAZINES, LibraryConstants.MediaType.QUICKREADS,
                LibraryConstants.MediaType.NEWSPAPERS, LibraryConstants.MediaType.CATALOGS,
                LibraryConstants.MediaType.VIDEOS, LibraryConstants.MediaType.APPS, LibraryConstants.MediaType.KIDS,
                LibraryConstants.MediaType.ALL};
    }

    @Override
    public boolean isInitiallyEnabled(CursorBackedProduct item) {
        // Matches on the raw local file path, the same key getUniqueId returns, so suggestions
        // must be given as raw paths.
        return mSuggestedFiles.contains(item.getLocalFilePathRaw());
    }

    @Override
    protected CharSequence getCategoryTitleStats(CategoriesCursor.Category category,
                                                 Pair<Cursor, LibraryConstants.MediaType> children, int[] itemCount) {
        long categoryConsumption = 0;
        long selectedConsumption = 0;
        // QuickReads sizes come from mQuickReadDirSize and getQRComputedFileSize rather than from
        // the cursor rows.
        if (category.mediaType == LibraryConstants.MediaType.QUICKREADS) {
            categoryConsumption = mQuickReadDirSize;
            selectedConsumption = getQRComputedFileSize();
        } else {
            // moveToFirst returns false on an empty cursor, which leaves both totals at 0.
            // Otherwise each row becomes a product whose computed size is added to the total, and
            // also to the selected sum when checked. For example, rows of 2 MB (checked) and 3 MB
            // give 2 MB selected out of 5 MB.
            if(children.first.moveToFirst()){
                do{
                    CursorBackedProduct child = (CursorBackedProduct)Products.newLockerProductFromCursor(children.first);
                    final long childSize = child.getComputedFileSize();
                    if(isProductChecked(child)){
                        selectedConsumption += childSize;
                    }
                    categoryConsumption += childSize;
                }while(children.first.moveToNext());
            }
        }
        String totalSpace = Formatter.formatFileSize(context, categoryConsumption);
        String selectedSpace = Formatter.formatFileSize(context, selectedConsumption);
        // Both sizes are filled into number_of_number with the selected size first and the total
        // second.
        return context.getString(R.string.number_of_number, selectedSpace, totalSpace);
    }

    @Override
    public String getUniqueId(Product p) {
        return p.getLocalFilePathRaw();
    }

    @Override
    protected List<LibraryItemCursor> queryChildren(LibraryDao dao, LibraryDao.DaoMediaType[] mediaTypeArray) {
    	LibraryCursorHelper.StorageLocation storageLocation;
    	if (mManageExternalStorage) {
    	    storageLocation = LibraryCursorHelper.StorageLocation.EXTERNAL;
    	} else {
    	    storageLocation = LibraryCursorHelper.StorageLocation.INTERNAL;
    	}
    	// The current profile is cleared before querying. The sort argument is null because each
    	// cursor is re-sorted below.
    	dao.clearCurrentProfile();
        List<LibraryItemCursor> cursorList = dao.queryMediaTypes(mediaTypeArray,
                null, LibraryDao.DaoQueryType.WITHOUT_STACKS, 
                LibraryDao.DaoExtraFilter.USER_REMOVABLE, LibraryDao.DaoExtraFilter.NOT_SIDELOADED);

        final int cursorCount = cursorList.size();
        for (int i = 0; i < cursorCount; i++) {
            LibraryItemCursor cursor = cursorList.get(i);
            // Each cursor is first filtered to the items removable from the chosen storage
            // location. Its slot is then replaced with the cursor returned by
            // sortByComputedFileSizeDesc.
            cursor = mLibraryCursorHelper.excludeNonRemovableItems(context, cursor, storageLocation);
            
            cursorList.set(i, mLibraryCursorHelper.sortByComputedFileSizeDesc(context, cursor));
        }
        return cursorList;
    }


}
