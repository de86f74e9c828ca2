package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.database.Cursor;

import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.model.product.Products;
import com.bn.nook.widget.TriBox;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.library.common.dao.LibraryItemCursor;

/**
 * Adapter for the entitlement screen. Items start enabled when they carry a nonzero profile id.
 */
public class EntitlementsByCategoryAdapter extends ItemsAdapter {
	private static final String TAG = "Lib_" + EntitlementsByCategoryAdapter.class.getSimpleName();

	public EntitlementsByCategoryAdapter(Activity context,
			OnChangedCountListener listener, LibraryItemCursor c, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {
		super(context, c, mediaType, sortType, listener);
	}

	@Override
	public boolean isInitiallyEnabled(CursorBackedProduct product) {
		// A profile id of 0 gives a disabled item.
		return product.getProfileId() != 0L;
	}
	
	/**
	 * Get the state of the TriBox based on all of the stack items.  If all the stack content items are checked, it
	 * should return 'checked', if only some are checked, 'middle', and if none are checked, 'unchecked'.
	 * @param stackProduct a stack product
	 * @return a TriBox.State representing the checked, unchecked, or middle state for the stack product.
	 */
	@Override
	public TriBox.State getStackTriBoxState(CursorBackedProduct stackProduct) {
		// get the stack cursor for the stack product
		int count = stackProduct.getStackCount();
		// Starts with every item counted as unchecked and subtracts one per checked row. For
		// example, count 3 with 2 checked leaves 1, which is MIDDLE. An empty stack (count 0)
		// gives CHECKED. The count comes from getStackCount, so it must match the cursor's rows.
		int uncheckedCount = count;
		Cursor stackCursor = stackProduct.getStackItemCursor();
		// cycle through the products checking if any are currently checked
		if (stackCursor.moveToFirst()) {
			do {
				CursorBackedProduct product = (CursorBackedProduct) Products.newLockerProductFromCursor(stackCursor);  
				if (isProductChecked(product)) {
					uncheckedCount--;
				}
			} while (stackCursor.moveToNext());
		}
		// if all products are checked, return the on state
		if(uncheckedCount == 0) {
			return TriBox.State.CHECKED;
		}
		// if no products are checked, return the off state
		if(uncheckedCount == count) {
			return TriBox.State.UNCHECKED;
		}
		// if some products are checked, return the middle state
		return TriBox.State.MIDDLE;
	}
}
