/*
 * Lets the user pick which library items belong to one shelf, either an existing shelf or a new
 * stack created on save. queryContent loads the shelf's current EANs once, and isInitiallyEnabled
 * uses them to pre-check rows; queryContent must therefore run before isInitiallyEnabled. The
 * click listener toggles checks, keeps a running count capped at 1000, and stops an existing shelf
 * from being emptied. onActionConfirm saves on the background handler in this order: create the
 * shelf if needed, delete the removed items, revive previously deleted rows that match the
 * additions, insert the rest, sync, and finish on the UI thread.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.model.product.Product;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdAbsListViewInterface;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.model.ShelfKey;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.HashSet;
import java.util.Set;

public class ManageShelfHandler extends EditModeHandler {
	/**
	 * Passed to EPD list views in setupAbsListViewBehavior.
	 */
	private final int EPD_AUTO_REFRESH_THRESHOLD = 6;
	private ShelfKey mShelfKey;

	/**
	 * Null until the first queryContent call.
	 */
	private Set<String> mShelfItemIds;
    private String mShelfId;
    private String mShelfName;
    /**
     * True for a stack being created. The button then shows the add count, and the last item may
     * be unchecked.
     */
    private boolean mIsNewStack = false;
    /**
     * Seeded with the shelf's size and moved by one per click. For example, a shelf of 3 with two
     * more checked gives 5, which is compared against the 1000 cap.
     */
    private int mCheckedCount;

    private Context mAppContext;

	public ManageShelfHandler(ShelfKey shelfKey, boolean isNewStack) {
		mShelfKey = shelfKey;
        mShelfId = shelfKey.getId();
        mShelfName = shelfKey.getTitle();
		mIsNewStack = isNewStack;
	}

	/**
	 * Reads EANs from column 0. The result is empty when the shelf has no id yet or the cursor is
	 * null. The cursor is always closed in finally.
	 */
	private Set<String> queryShelfItemIds(LibraryDao dao) {
	    final Set<String> currentIds;
	    if (mShelfId == null) {
	        currentIds = new HashSet<String>() {};
	    } else {
	        Cursor c = null;
	        try {
    	        c = dao.queryShelfItemIds(mShelfId);
    	        // A null cursor gives capacity 0 and skips the loop.
    	        final int size = c == null ? 0 : c.getCount();
    	        currentIds = new HashSet<String>(size);
      	        if (c != null && c.moveToFirst()) {
      	            do{
      	                currentIds.add(c.getString(0));
      	            }while(c.moveToNext());
      	        }
	        } finally {
	            if (c != null) c.close();
	        }
	    }
	    return currentIds;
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
	public void setupActionBar(Activity activity) {
		super.setupActionBar(activity);

        if (EpdUtils.isApplianceMode()) {
            updateTitleText(activity.getString(R.string.manage_content));
        } else {
            updateTitleText(activity.getString(R.string.mp_title, mShelfKey.getTitle()));
        }
        
		if (mIsNewStack) {
			// A new stack starts with a count of 0 in its button text.
			updateActionButtonText(activity.getString(R.string.ab_add_btn, 0));
		} else {
			updateActionButtonText(activity.getString(R.string.update));
		}

        mAppContext = activity.getApplicationContext();
		// Disabled until onSelectedItemCountChange sees at least one change.
		enableActionButton(false);
	}

	@Override
	public void onActionConfirm() {
		// Both sets are captured on the calling thread before the background work is posted.
		final HashSet<String> deletes = getDeletes();
	    final HashSet<String> adds = getAdds();
		if (D.D) Log.d(TAG, "onSave: deletes=" + deletes.size() + " adds=" + adds.size());
		/*
		* Show user that items are being saved.
		*/
		showSaving();

		mBgHandler.post(new Runnable() {
			@Override
			public void run() {
			    final LibraryDao dao = new LibraryDao(mActivity, true);
			    
				// A new stack gets its id here, and the id is stored so every later step and later
				// calls use it.
				if(mShelfId == null){
				    mShelfId = dao.insertShelf(mShelfName, false);
				}
				if (D.D) Log.d(TAG, "Deleting item = " + deletes.toString() + " from shelf = " + mShelfId);
				// Deletes are applied before the adds are examined.
				dao.deleteShelfItems(mShelfId, deletes, false);
				if (D.D) Log.d(TAG, "Adding item = " + adds.toString() + " to shelf = " + mShelfId);
				// If the shelf has deleted rows, additions that match them are revived by update
				// and only the rest are inserted.
				Cursor deletedItems = dao.queryDeletedShelfItemIds(mShelfId);
				if(deletedItems != null && deletedItems.getCount() > 0){
				    final Set<String> items = updateDeletedShelfItemsIds(dao, adds, deletedItems);
                    if (items.size() > 0) {
                        dao.insertShelfItem(mShelfId, items, false);
                    }
				} else {
				    dao.insertShelfItem(mShelfId, adds, false);
				}
				// Closed only after updateDeletedShelfItemsIds has finished reading it.
				if (deletedItems != null) {
				    deletedItems.close();
				}

				LocalyticsUtils.getInstance().reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.SMANAGE, "NA", "NA", mShelfName, adds.size(), deletes.size(), "NA"); 
				
				// Sync the shelves
				dao.syncShelves();
				// The DAO is released after the sync and before the UI finish is posted.
				dao.release();    		
	
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						cleanUpAndFinish(Activity.RESULT_OK);
					}
				});
			}
		});
	}
	
	/**
	 * Rewinds the cursor for each added EAN and scans every row, so the cost is adds times rows. A
	 * match is a substring test, contains, on the row string. For example, adds {A, B} and a row
	 * containing A give update {A} and return {B}. The return value is what still needs inserting.
	 */
	public HashSet<String> updateDeletedShelfItemsIds(LibraryDao LibraryDao, HashSet<String> adds, Cursor deletedItems){
	    HashSet<String> UpdateDeletedShelfItems = new HashSet<String>();
	    HashSet<String> InsertShelfItems = new HashSet<String>(adds);
        for (String eanToUpdate : adds){
            if(deletedItems != null && deletedItems.moveToFirst()){
                do{
                    String eans =  deletedItems.getString(0);
                    if(eans.contains(eanToUpdate)){
                        UpdateDeletedShelfItems.add(eanToUpdate);
                        InsertShelfItems.remove(eanToUpdate);
                    }
                } while(deletedItems.moveToNext());
            }
            
        }
        if (D.D) Log.d(TAG, "UpdateDeletedShelfItem: " + UpdateDeletedShelfItems +" InsertShelfItems: " + InsertShelfItems);
        
        // The update call is skipped when nothing matched.
        if(UpdateDeletedShelfItems.size() > 0){
            LibraryDao.updateDeletedShelfItems(mShelfId, UpdateDeletedShelfItems, false);
        }
        return InsertShelfItems;
	}

	@Override
	public boolean isInitiallyEnabled(CursorBackedProduct product) {
        // Throws if queryContent has not yet filled mShelfItemIds.
        return mShelfItemIds.contains(product.getEan());
	}

	@Override
	protected void onSelectedItemCountChange() {
		// Any change enables the button, so unchecking alone can also be confirmed.
		int checkedCount = getChangedCount();

		if (checkedCount > 0) {
			enableActionButton(true);
		} else {
			enableActionButton(false);
		}
		if (mIsNewStack) {
			updateActionButtonText(mActivity.getString(R.string.ab_add_btn, checkedCount));
		} else {
			updateActionButtonText(mActivity.getString(R.string.update));
		}
	}

	@Override
	public boolean hasSupportText() {
		return false;
	}

	@Override
	public String getSupportText(Context ctx) {
		return null;
	}

	/**
	 * Because this returns false, the click listener never calls updateTriBox.
	 */
	@Override
	public boolean hasSupportTriBox() {
		return false;
	}

	@Override
	public LibraryConstants.MediaType[] getDesiredMediaType() {
		return new LibraryConstants.MediaType[]{
				LibraryConstants.MediaType.ALL,
				LibraryConstants.MediaType.BOOKS,
				LibraryConstants.MediaType.COMICS,
				LibraryConstants.MediaType.MAGAZINES,
				LibraryConstants.MediaType.NEWSPAPERS,
				LibraryConstants.MediaType.CATALOGS,
				LibraryConstants.MediaType.VIDEOS,
				LibraryConstants.MediaType.APPS,
				LibraryConstants.MediaType.KIDS,
				LibraryConstants.MediaType.UNSUPPORTED,
		};

	}

	@Override
	public Cursor queryContent(LibraryDao dao, LibraryConstants.MediaType desiredMediaType, LibraryConstants.SortType sortType) {
        // Loaded only once, so re-querying another media type or sort keeps the running
        // mCheckedCount.
        if (mShelfItemIds == null) {
            mShelfItemIds = queryShelfItemIds(dao);
            mCheckedCount = mShelfItemIds.size();
        }
        // No extra filters, so local and cloud items are both listed.
        Cursor out = dao.query(desiredMediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITHOUT_STACKS, new LibraryDao.ExtraFilter[0]);
		return out;
	}

	@Override
	public void setupAbsListViewBehavior(final AbsListView listView) {
		mListView = listView;
		Log.d(TAG, "Setup edit mode listener");
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Assumes every row view is a ProductView2.
				final ProductView2 pv2 = (ProductView2) view;				
				Product product = pv2.getBadgeInfo().getProduct();

				final HashSet<String> editList = getCurrentEditList();
				// With no edit list, the checks do not change, but the refresh flag and the button
				// update still run.
				if (editList != null) {
					if (!pv2.isChecked()) {
						//check item
                        if (mCheckedCount < 1000) {
                            ((ProductView2) view).setChecked(true);
                            listView.setItemChecked(position, true);
                            editList.add(product.getEan());
                            mCheckedCount++;
                        } else { // shelf is already at its item limit
                            // At 1000 checked items, a toast is shown and nothing changes.
                            showError(true);
                            return;
                        }
					} else {
						//trying to uncheck item
					    if (mCheckedCount == 1 && !mIsNewStack) {
					        // An existing shelf keeps at least one item; a new stack may drop to
					        // zero.
					        showError(false);
					        return;
					    } else {
					        ((ProductView2) view).setChecked(false);
					        listView.setItemChecked(position, false);
					        editList.remove(product.getEan());
					        mCheckedCount--;
					    }
					}
				}

				if (mListView instanceof EpdAbsListViewInterface) {
					// block auto full refresh remove highlight delay
					((EpdAbsListViewInterface)mListView).setNeedFullRefreshInNextPagenation(true);
				}

				// Refreshes the button state and text after every accepted toggle.
				onSelectedItemCountChange();
				
				if ( hasSupportTriBox()) {
					updateTriBox(listView.getCount());
				}
			}
		});
		
		if (mListView instanceof EpdAbsListViewInterface) {
			((EpdAbsListViewInterface)mListView).setAutoRefreshThreshold(EPD_AUTO_REFRESH_THRESHOLD);
		}		
	}

    /**
     * Uses the application context captured in setupActionBar; before that call, no toast appears.
     * The limit message is formatted with 1000.
     */
    private void showError(boolean isShelfMaxError) {
        if (mAppContext != null) {
            String msg = isShelfMaxError ? String.format(mAppContext
                    .getString(R.string.bulk_manage_shelf_count_limit), 1000)
                    : mAppContext.getString(R.string.bulk_manage_shelf_min_limit);
            Toast.makeText(mAppContext, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
