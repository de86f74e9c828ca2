/*
 * Marks an item as initially enabled when its EAN is in a set of shelf item ids, and shows a toast
 * with the limit 1000 as its error. The set is static and shared by every instance, so
 * setShelfItemIds must be called before items are checked. Until then, or after it is set to null,
 * no item starts enabled.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.widget.Toast;

import com.bn.nook.model.product.CursorBackedProduct;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.util.Set;

public class ShelfItemsByCategoryAdapter extends ItemsAdapter {
    public static Set<String> mShelfItemIds;

    public ShelfItemsByCategoryAdapter(Activity activity,
            OnChangedCountListener changeListener, LibraryItemCursor cur,  LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {
        super(activity, cur, mediaType, sortType, changeListener, 1000);
    }

    @Override
    public boolean isInitiallyEnabled(CursorBackedProduct product) {
        String id = product.getEan();

        return mShelfItemIds != null ? mShelfItemIds.contains(id) : false;
    }
    
    public static void setShelfItemIds(Set<String> shelfItemIds) {
        mShelfItemIds = shelfItemIds;
    }

    @Override
    protected void showError() {
        // The 1000 formatted into the message is the same literal passed to the ItemsAdapter
        // constructor, so change both together.
        Toast.makeText(mContext.getApplicationContext(), 
                String.format(mContext.getString(R.string.bulk_manage_shelf_count_limit),1000), 
                Toast.LENGTH_SHORT).show();        
    }
}
