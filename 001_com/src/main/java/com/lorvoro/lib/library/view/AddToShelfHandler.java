/*
 * Runs the edit mode in which the user picks shelves to receive one product, identified by the EAN
 * given to the constructor. The list shows MY_SHELVES rows, leaving out rows whose
 * shelf_sync_status is 3 or 6. Tapping a row toggles its shelf id in the current edit set. A shelf
 * is refused if it already holds the EAN or has 1000 or more items, and tapping the dummy shelf
 * starts shelf creation instead. Confirming writes the selection on a background task, then shows
 * a toast with the outcome and finishes with RESULT_OK.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.ContentManagementActivity;
import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.LibraryConstants.MediaType;
import com.lorvoro.lib.library.LibraryConstants.SortType;
import com.lorvoro.lib.library.controller.ContentManager;
import com.lorvoro.lib.library.model.ProductKey;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.HashSet;

public class AddToShelfHandler extends EditModeHandler {
	
	private String mEan;
	/**
	 * The hosting activity seen as a ContentManager; it supplies the communicator for toasts and
	 * the shelves handler for shelf creation.
	 */
	private ContentManager contentManager;

	public AddToShelfHandler(String ean, Activity activity) {
		mEan = ean;
		// The cast throws ClassCastException unless the hosting activity implements
		// ContentManager.
		contentManager = (ContentManager) activity;
	}

	@Override
	public void setupActionBar(Activity activity) {
		super.setupActionBar(activity);
		updateTitleText(activity.getString(R.string.add_shelf_title));
		// The button starts with a count of 0; onSelectedItemCountChange rewrites it each time a
		// shelf is toggled.
		updateActionButtonText(activity.getString(R.string.ab_add_btn, 0));
	}

	@Override
	public boolean showProductDownloadIcon() {
		return false;
	}

	@Override
	public boolean isBulkManageScreen() {
		return false;
	}

	@Override
	public void onActionConfirm() {
        showSaving();
        LibraryApplication.execute(new LibraryApplication.BgUiTask<Void, Boolean>(){
            @Override
            protected Boolean runInBg(Void input, LibraryDao dao) {
            	// Stays false when getAdds is empty, because the loop body never runs, so
            	// confirming with no shelves shows the failure toast.
            	boolean isSuccess = false;
            	HashSet<String> shelfIds = getAdds();
            	for (String shelfId: shelfIds) {
            		try {
            			// Deleted shelf-item rows are checked first, so an EAN that was once
            			// removed from this shelf has its old row updated instead of getting a
            			// second row inserted.
            			Cursor cursor = dao.queryDeletedShelfItemIds(shelfId);
            			boolean isItemExistInDB = isItemExistInShelf(cursor, mEan);
            			if(isItemExistInDB) {
            				isSuccess = dao.updateDeletedShelfItem(shelfId, mEan, true);
            			} else {
            				isSuccess = dao.insertShelfItem(shelfId, mEan, true);
            			}
                        if (LibraryConstants.D_2) {
                            Log.d(TAG, (isSuccess?"Inserted":"Failed to insert") + " shelf item: "
                                    + mEan + " in shelf " + shelfId);
                        }
                        cursor.close();
                        // Stops at the first shelf that fails, so later shelves are not attempted
                        // and the failure toast is shown.
                        if(!isSuccess) break;
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to add item " + mEan + " to shelf " + shelfId, e);
                        // Any exception ends the loop after logging, and the analytics report for
                        // that shelf is skipped.
                        break;
                    }
            		
            		// One event is sent for each shelf that succeeded. With one shelf, the EAN is
            		// sent with a count of 1. With several, "NA" is sent with the total selection
            		// size, e.g. three shelves give three events that each carry 3.
            		if(shelfIds.size() == 1) {
            			LocalyticsUtils.getInstance().
    					reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.SMANAGE,
    								mEan, "NA", shelfId, 1, 0, "NA");
            		}else{
            			LocalyticsUtils.getInstance().
    					reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.SMANAGE,
    								"NA", "NA", shelfId, shelfIds.size(), 0, "NA");
            		}
            	}
            	return isSuccess;
            }

            @Override
			protected void runOnUi(Void input, Boolean isSuccess) {			
		    	// The toast text depends only on isSuccess; the screen finishes with RESULT_OK
		    	// either way.
		    	contentManager.getCommunicator().showToast(mActivity.getString(isSuccess?
		    			R.string.add_to_shelf_success_plain:R.string.add_to_shelf_failure_plain), Toast.LENGTH_SHORT);
	    		cleanUpAndFinish(Activity.RESULT_OK);
			}
        }, null);
	}

	/* (non-Javadoc)
	 * @see com.lorvoro.lib.library.view.EditModeHandler#isInitiallyEnabled(com.bn.nook.model.product.CursorBackedProduct)
	 */
	@Override
	public boolean isInitiallyEnabled(CursorBackedProduct product) {
		// No shelf starts checked, so every checked shelf counts toward getChangedCount.
		return false;
	}

	@Override
	protected void onSelectedItemCountChange() {
		int count = getChangedCount();
		if (count > 0) {
			enableActionButton(true);
		} else {
			enableActionButton(false);
		}
		updateActionButtonText(mActivity.getString(R.string.ab_add_btn, count));
	}

	@Override
	public MediaType[] getDesiredMediaType() {
		return new MediaType[] { MediaType.MY_SHELVES };
	}

	/* (non-Javadoc)
	 * @see com.lorvoro.lib.library.view.EditModeHandler#queryContent(com.lorvoro.library.common.dao.LibraryDao, com.lorvoro.lib.library.LibraryConstants.MediaType, com.lorvoro.lib.library.LibraryConstants.SortType)
	 */
	@Override 
	public Cursor queryContent(LibraryDao dao, MediaType mediaType, SortType sortType) {
		// The custom filter leaves out shelves whose shelf_sync_status is 3 or 6, so they cannot
		// be picked.
		Cursor result =  dao.query(mediaType.getDaoMediaType(),
								   sortType.getDaoSortType(),
								   new LibraryDao.ExtraFilter[] {
												new LibraryDao.CustomExtraFilter("shelf_sync_status NOT IN (3,6)")
		});
		
		return result;
	}

	@Override
	public void setupAbsListViewBehavior(final AbsListView listView) {
		mListView = listView;
		
		Log.d(TAG, "Setup edit mode listener");
		listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				@SuppressWarnings("deprecation")
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					Cursor cursor = null;
					LibraryDao dao = new LibraryDao(mActivity, false);
					ProductView2 pv2 = (ProductView2) view;
					// Only lists backed by a CursorAdapter are handled; for any other adapter a
					// click changes no selection.
					if (mListView.getAdapter() instanceof CursorAdapter) {
						Cursor cs = ((CursorAdapter)mListView.getAdapter()).getCursor();
						Product product = Products.newCachedLockerProductFromCursorAtPosition(cs, position);
						// The dummy shelf row is never checked; it starts creating a new shelf for
						// this EAN.
						if (product.isDummyShelfStack()) {
							createNewShelf(mEan);
							product.close();
						}
						else {
							HashSet<String> data = getCurrentEditList();
							// Without a current edit list the selection is left unchanged, but the
							// product is still closed and the count is refreshed.
							if(data != null) {
								try {
									// Unchecking needs no database lookup; checking first loads
									// the shelf's current item ids so that it can be refused.
									if (pv2.isChecked()) {
										pv2.setChecked(false);
										listView.setItemChecked(position, false);
										data.remove(product.getShelfId());
									} else {
										cursor = dao.queryShelfItemIds(product.getShelfId());
										boolean isItemExistInDB = isItemExistInShelf(cursor, mEan);
										if(isItemExistInDB) {
											contentManager.getCommunicator().showToast(
													mActivity.getString(R.string.add_to_shelf_failure, product.getShelfName()),
													Toast.LENGTH_LONG);	
										}else if((null != cursor) && (cursor.getCount() >= 1000)) {
											contentManager.getCommunicator().showToast(
													mActivity.getString(R.string.bulk_manage_shelf_count_limit, 1000),
													Toast.LENGTH_LONG);
										}else{
											((ProductView2) view).setChecked(true);
											listView.setItemChecked(position, true);
											data.add(product.getShelfId());
										}
									}
								}finally {
									// Closes the item-id cursor on every path, including when a
									// toast refuses the shelf.
									if(cursor != null) cursor.close();
								}								
							}
							product.close();
			                onSelectedItemCountChange();
						}
					}
					// In this class hasSupportTriBox returns false, so updateTriBox runs only if a
					// subclass overrides it.
					if (hasSupportTriBox()) {
						updateTriBox(listView.getCount());
					}
					
				};
			}
		);
	}

	@Override
	public boolean hasSupportText() {
		return true;
	}

	@Override
	public String getSupportText(Context context) {
		return context.getString(R.string.add_shelf_hint);
	}

	@Override
	public boolean hasSupportTriBox() {
		return false;
	}

	@Override
	public boolean showCheckBoxOnStack() {
		return true;
	}
	
	/**
	 * Walks the first column of every row and stops at the first value that contains ean as a
	 * substring. A null or empty cursor gives false. The cursor is left at the matching or last
	 * row, and the caller closes it.
	 */
	private boolean isItemExistInShelf(Cursor cursor, String ean) {
		boolean result = false;
		if(null != cursor) {
    		if(cursor.moveToFirst()) {
	    		do {
	    			if(cursor.getString(0).contains(ean)) {
	    				result = true;
	    				break;
	    			}	    			
	    		}while(cursor.moveToNext());
    		}
    	}
    	return result;
	}
	
	private void createNewShelf(String ean) {
	    
	    // This lookup blocks and runs on the thread that handles the click. If no valid product is
	    // found, productKey stays null and is still passed on.
	    Product product = Products.newLockerProductFromEanBlocking(mActivity, ean);
	    ProductKey productKey = null;
	    if (product!=null && product.isValid()) {
            productKey = new ProductKey(product);
	    }
	    else {
	        Log.d(TAG, " Failed to get Product information for EAN: "+ean);
	    }
	    
		// Without feature 33, the shelves handler creates the shelf inside this activity. With it,
		// ContentManagementActivity is started in CREATE_SHELF mode, and the ProductKey is passed
		// as a Serializable extra.
		if (!NookApplication.hasFeature(33)) {
	        contentManager.getShelvesHandler().onCreateNewShelf(productKey);
		}
		else {
		    Intent intent = new Intent();
		    intent.putExtra(ContentManagementActivity.MANAGE_ARG, LibraryConstants.RUNNING_MODE.CREATE_SHELF);
	        intent.putExtra("PRODUCT_KEY", productKey);
		    // NEW_TASK together with CLEAR_TASK replaces the current task with the new activity.
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    intent.setClass(mActivity, ContentManagementActivity.class);
		    mActivity.startActivity(intent);
		}
	}
}
