/*
 * Bulk archive screen that supplies BulkManageContentActivity's hooks. It loads the current
 * profile, queries each listed category without stacks, and builds an
 * ArchiveItemsByCategoryAdapter whose mark-all checkbox changes are passed to
 * updateMarkAllCheckBoxState. On save, or when the task completes, the background handler archives
 * the checked items and deletes their local files. It also unarchives unchecked items that are
 * currently archived. The UI handler then sets RESULT_OK with the launching intent and finishes.
 */
package com.lorvoro.lib.library.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.app.lib.R;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.util.IOUtils;

import java.util.Collection;

public class BulkManageArchiveActivity extends BulkManageContentActivity {
    private static final String TAG = BulkManageArchiveActivity.class.getSimpleName();

    private Context mAppContext;
    private Profile.ProfileInfo mCurrentProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is what the background runnable in onSave passes to the archive
        // updates.
        mAppContext = getApplicationContext();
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
        // user checked items are archived, and user unchecked items are unarchived
        final Collection<Product> deletes = mItemsAdapter.getDeletes();
        final Collection<Product> adds = mItemsAdapter.getAdds();
        Log.d(TAG, "onSave: deletes=" + deletes.size() + " adds=" + adds.size());
        mBgHandler.post(new Runnable() {
            @Override
            public void run() {

                // Archiving runs before unarchiving, and the two loops run one after the other on
                // the same background handler.
                for (Product addProduct : adds) {
                    // Add (archive) user selected items
                    String ean = addProduct.getEan();
                    String filePath = addProduct.getLocalFilePath();
                    if (LibraryConstants.D_2) Log.d(TAG, "Archiving " + ean);
                    Products.updateArchived(mAppContext, ean, true);
                    // The local file is deleted after each archive update, whatever updateArchived
                    // returns.
                    IOUtils.deleteFile(filePath);
                }

                for (Product deleteProduct : deletes) {
                    // Only unchecked items that are archived now get unarchived; unchecked items
                    // that were never archived are skipped.
                    if (deleteProduct.isArchived()) {
                        // Delete (unarchive) user unselected items (could be previously archived items)
                        String ean = deleteProduct.getEan();
                        boolean unarchived = Products.updateArchived(mAppContext, ean, false);
                        if (LibraryConstants.D_2) Log.d(TAG, "Unarchiving " + ean
                                + " isUnarchived: " + unarchived);
                    }
                }

                // The result is set and the activity finished only after every update has run, by
                // posting back to the UI handler.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The launching intent is returned unchanged as the result data.
                        Intent result = getIntent();
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
            }
        });

    }

    @Override
    protected ItemsAdapter createItemsByCategoryAdapter(ItemsAdapter.OnChangedCountListener onChangedCountListener,
            Profile.ProfileInfo profileInfo, LibraryItemCursor itemCursor, LibraryConstants.MediaType mediaType,
            LibraryConstants.SortType sortType) {
        ArchiveItemsByCategoryAdapter adapter = new ArchiveItemsByCategoryAdapter(this, onChangedCountListener, itemCursor,
                mediaType, sortType);
        // Mark-all clicks pass the added count and adjusted maximum through so the header checkbox
        // can be refreshed.
        adapter.setManageParentCheckBoxListener(new ItemsAdapter.MarlAllCheckboxClickListener() {
            @Override
            public void onChangedCount(int countAdd, int adjMax) {
                updateMarkAllCheckBoxState(countAdd, adjMax);
            }
        });
        return adapter;
    }

    @Override
    public LibraryItemCursor query(LibraryDao dao, LibraryConstants.MediaType mediaType,
            LibraryConstants.SortType sortType) {
        return dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(),
                LibraryDao.DaoQueryType.WITHOUT_STACKS);
    }

    @Override
    public boolean hasMarkAllCheckBox() {
        return true;
    }

    @Override
    protected CharSequence getActivityTitle() {
        return getString(R.string.bulk_manage_archive_title);
    }

    @Override
    public LibraryConstants.MediaType[] getMediaTypes() {
        // ARCHIVED is the last category and the only one where the adapter starts items checked.
        return new LibraryConstants.MediaType[] { LibraryConstants.MediaType.BOOKS,
                LibraryConstants.MediaType.MAGAZINES, LibraryConstants.MediaType.COMICS,
                LibraryConstants.MediaType.NEWSPAPERS, LibraryConstants.MediaType.CATALOGS,
                LibraryConstants.MediaType.VIDEOS, LibraryConstants.MediaType.KIDS,
                LibraryConstants.MediaType.ARCHIVED };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCompleteTask() {
        // Completing the task follows the same save path as an explicit save.
        onSave();
    }
}
