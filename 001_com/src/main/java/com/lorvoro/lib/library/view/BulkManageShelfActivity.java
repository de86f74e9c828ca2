/*
 * Edits which items belong to one shelf; the intent supplies the shelf id and name, and a null id
 * means the shelf does not exist yet. onInitBlocking loads the shelf's current item ids into a set
 * and hands it to ShelfItemsByCategoryAdapter through a static setter. onSave reads the adapter's
 * deletes and adds, creates the shelf if it still has no id, applies deletes before adds, syncs
 * shelves and releases the DAO on the background handler. It then finishes on the UI handler.
 * Items are queried without stacks across ten media types, and the back key does nothing here.
 */
package com.lorvoro.lib.library.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class BulkManageShelfActivity extends BulkManageContentActivity {
    
    private static final String TAG = "Lib_" + BulkManageShelfActivity.class.getSimpleName();
    private Profile.ProfileInfo mCurrentProfile;
    private String mShelfId;
    private String mShelfName;
    private Set<String> mShelfItemIds;
    private boolean mShelfCreated;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Both extras are read before super.onCreate, so the id and name are available to anything
        // the superclass calls during creation.
        mShelfId = intent.getStringExtra("shelf_id");
        mShelfName = intent.getStringExtra("shelf_name");
        mShelfCreated = intent.getBooleanExtra("shelf_created", false);
        
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        LocalyticsUtils.getInstance().tagScreen(LocalyticsUtils.ScreenType.MY_SHELF_MANAGE);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        mShelfItemIds.clear();
    }
    
    @Override
    public Profile.ProfileInfo onCreateBlocking() {
        mCurrentProfile = Profile.getCurrentProfileInfo(getContentResolver());
        return mCurrentProfile;
    }

    @Override
    protected void onCreateFg() {
    }

    @Override
    protected void onSave() {
        showSaving();
        
        final Collection<Product> deletes = mItemsAdapter.getDeletes();
        final Collection<Product> adds = mItemsAdapter.getAdds();
        
        if (D.D) Log.d(TAG, "onSave: deletes=" + deletes.size() + " adds=" + adds.size());

        mBgHandler.post(new Runnable() {
            @Override
            public void run() {
                LibraryDao dao = new LibraryDao(mActivity, true);
                // A shelf with no id yet is created here, and the returned id is stored so the
                // loops below, and any later save, use it.
                if (mShelfId == null) {
                    mShelfId = dao.insertShelf(mShelfName, false);
                }
                for (Product pinfo : deletes) {
                    String itemId = pinfo.getLibraryItemId();
                    // The EAN, not getLibraryItemId, is what is passed to the shelf DAO calls; the
                    // library item id only appears in the log.
                    String libItemId = pinfo.getEan();
                    if (D.D) Log.d(TAG, "Deleting item = " + itemId + " from shelf = " + mShelfId);
                    dao.deleteShelfItem(mShelfId, libItemId, false);
                }
                for (Product pinfo : adds) {
                    String itemId = pinfo.getLibraryItemId();
                    String libItemId = pinfo.getEan();
                    if (D.D) Log.d(TAG, "Adding item = " + itemId + " to shelf = " + mShelfId);
                    dao.insertShelfItem(mShelfId, libItemId, false);
                }

                // Shelves are synced once after all deletes and adds, then the DAO is released;
                // the UI finish is posted only after both.
                dao.syncShelves();
                dao.release();
                
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cleanUpAndFinish(RESULT_OK);
                    }
                });
            }
        });
    }

    @Override
    protected CharSequence getActivityTitle() {
        return getString(R.string.mp_title, mShelfName);
    }

    @Override
    protected ItemsAdapter createItemsByCategoryAdapter(
            ItemsAdapter.OnChangedCountListener onChangedCountListener, Profile.ProfileInfo currentProfile,
            LibraryItemCursor cursor,
            LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {
        ShelfItemsByCategoryAdapter newAdapter = new ShelfItemsByCategoryAdapter(this,
                onChangedCountListener, cursor, mediaType, sortType);
        return newAdapter;
    }

    @Override
    public LibraryItemCursor query(LibraryDao dao, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {
        // WITHOUT_STACKS makes every item appear on its own, so single items can be added to or
        // removed from the shelf.
        return dao.query(mediaType.getDaoMediaType(),
                sortType.getDaoSortType(),
                LibraryDao.DaoQueryType.WITHOUT_STACKS);
    }
    
    @Override
    public boolean hasMarkAllCheckBox() {
        return false;
    }
    
    @Override
    public LibraryConstants.MediaType[] getMediaTypes() {
        // Ten media types are offered, with ALL first.
        return new LibraryConstants.MediaType[] { LibraryConstants.MediaType.ALL, LibraryConstants.MediaType.BOOKS,
                LibraryConstants.MediaType.COMICS, LibraryConstants.MediaType.MAGAZINES,
                LibraryConstants.MediaType.NEWSPAPERS, LibraryConstants.MediaType.CATALOGS,
                LibraryConstants.MediaType.VIDEOS, LibraryConstants.MediaType.APPS, LibraryConstants.MediaType.KIDS,
                LibraryConstants.MediaType.UNSUPPORTED};
    }
    
    @Override
    public void onBackPressed() {
        // Back is ignored on this screen.
    }
    
    @Override
    public void onInitBlocking(LibraryDao dao) {
        // query shelf items
        mShelfItemIds = queryShelfItemIds(dao);
        // The static setter passes this same set object to the adapter class, rather than to one
        // adapter instance.
        ShelfItemsByCategoryAdapter.setShelfItemIds(mShelfItemIds);
    }
    
    private Set<String> queryShelfItemIds(LibraryDao dao) {
        Set<String> set;
        // A new shelf has no stored items, so an empty set is returned without a query.
        if (mShelfId == null) {
            // new set
            set = new HashSet<String>() {
            };
        } else {
            Cursor cursor = null;
            try {
                cursor = dao.queryShelfItemIds(mShelfId);
                // The set is sized to the cursor's row count, and the value in column 0 of each
                // row is added. A null cursor gives an empty set, and finally closes the cursor
                // even if reading throws.
                set = new HashSet<String>(cursor != null ? cursor.getCount() : 0);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            set.add(cursor.getString(0));
                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return set;
    }
}
