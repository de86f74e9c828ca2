/*
 * Lets the user assign one library item, identified by the EAN passed to the constructor, to
 * shelves picked from a multi-select list of the profile's shelves, and applies the changes.
 * queryContentInBackground lists shelves, marks which ones already hold the item, and hides
 * shelves that are full. getProductInfo stores each row's shelf id, so executeEditInBackground can
 * map each added or removed row back to a shelf. It then inserts or revives shelf items for added
 * rows and deletes them for removed rows, unless the shelf would be left empty. Analytics are
 * reported per successful change, and toasts are posted to the main thread.
 */
package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants$MediaType;
import com.lorvoro.lib.library.LibraryConstants$SortType;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.HashMap;
import java.util.Set;

/**
 * Adds one content item to the newly selected shelves and removes it from the deselected ones.
 */
public class SelectAssignedShelfInterface implements ManageContentInterface {

    private static final String TAG = "SelectAssignedShelfInterface";

    /**
     * Only MY_SHELVES is requested, so the list shows shelves rather than titles; the three sorts
     * below are offered, with MOST_RECENT returned as the default.
     */
    private final LibraryConstants$MediaType[] desiredMediaType = {LibraryConstants$MediaType.MY_SHELVES};
    private final LibraryConstants$SortType[] desiredSortType = {LibraryConstants$SortType.MOST_RECENT, LibraryConstants$SortType.SHELF_NAME, LibraryConstants$SortType.SHELF_NAME_Z_A};

    /**
     * Item being assigned. It is used as library_item_id inside the shelf query and as the item
     * argument of every insert, update and delete below.
     */
    private final String mEan;
    /**
     * Bound to the main looper so showToast can be called from the background edit and still
     * display the toast on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public SelectAssignedShelfInterface(String ean) {
        mEan = ean;
    }

    @Override
    public LibraryBaseViewModel.TitlesType getInitialType() {
        return LibraryBaseViewModel.TitlesType.SHELVES;
    }

    @Override
    public String getActionString(int selectedCount) {
        return NookApplication.getContext().getString(R.string.btn_save);
    }

    @Override
    public boolean hasConfirmDialog() {
        return false;
    }

    @Override
    public void getConfirmDialog(Context context, Product origProduct, DialogInterface.OnClickListener clickListener) {
    }

    @Override
    public LibraryConstants$MediaType[] getDesiredMediaType() {
        return desiredMediaType;
    }

    @Override
    public LibraryConstants$SortType[] getDesiredSortType() {
        return desiredSortType;
    }

    @Override
    public LibraryConstants$SortType getDefaultSortType() {
        return LibraryConstants$SortType.MOST_RECENT;
    }

    @Override
    public boolean supportShowDownloadItemOnlyFilter() {
        return false;
    }

    @Override
    public boolean supportShowSampleFilter() {
        return false;
    }

    @Override
    public boolean supportShowInShelfFilter() {
        return false;
    }

    @Override
    public boolean supportSelectAll() {
        return false;
    }

    @Override
    public boolean supportMultiSelect() {
        return true;
    }

    @Override
    public boolean isProfileBased() {
        return true;
    }

    @Override
    public boolean isShowingProductTitle() {
        return true;
    }

    @Override
    public int getUnQueriedSelectedCount(int initialSelectedCount) {
        // Every shelf the item is on is returned by the query, so no selected shelves are left
        // uncounted.
        return 0;
    }

    @Override
    public boolean isContentInitSelected(Product product) {
        // A shelf starts checked when the product reports it is in the shelf; the query builds an
        // isInShelf column (1 or 0) for each shelf row.
        return product.isInShelf();
    }

    @Override
    public boolean isContentSuggested(Product product) {
        return false;
    }

    @Override
    public void showLimitMessage(boolean isMin) {
    }

    @Override
    public int getMinLimitCount() {
        return -1;
    }

    @Override
    public int getMaxLimitCount() {
        return -1;
    }

    @Override
    public Object getProductInfo(Product product, LibraryConstants$MediaType mediaType, LibraryConstants$SortType sortType) {
        // The shelf id becomes the value stored per row in the item maps that
        // executeEditInBackground reads back.
        return product.getShelfId();
    }

    @Override
    public Cursor queryContentInBackground (LibraryDao libraryDao, Profile.ProfileInfo activeProfile,
                                            LibraryConstants$MediaType mediaType, LibraryConstants$SortType sortType) {
        // The EAN is spliced into SQL text twice, so quotes in it are doubled first to keep it
        // inside the quoted literal.
        String ean = escapeSqlLiteral(mEan);
        // The first clause drops shelves that have 1000 or more items whose sync_status is not 3
        // or 6. A shelf that already holds this EAN is kept even when it is that large, so it can
        // still be unchecked. For example, a shelf with 1200 such items is hidden unless the item
        // is already on it. The second clause adds the isInShelf flag.
        return libraryDao.query(
                mediaType.getDaoMediaType(), sortType.getDaoSortType(),
                new LibraryDao.ExtraFilter[]{
                        new LibraryDao.CustomExtraFilter("shelf_id NOT IN (SELECT shelf_id FROM (" +
                                "SELECT COUNT(shelf_id) AS SHELF_ITEM_COUNT, shelf_id FROM SHELF_ITEM " +
                                "WHERE sync_status NOT IN (3,6) GROUP BY shelf_id ORDER BY SHELF_ITEM_COUNT DESC)" +
                                " WHERE SHELF_ITEM_COUNT >= 1000 AND shelf_id NOT IN " +
                                "(SELECT shelf_id FROM SHELF_ITEM WHERE library_item_id IS '" + ean + "' AND sync_status NOT IN (3,6)))",
                                "CASE WHEN shelf_id IN (SELECT shelf_id FROM SHELF_ITEM WHERE library_item_id IS '" + ean + "' AND sync_status NOT IN (3,6)) THEN 1 ELSE 0 END AS isInShelf"
                        )
                });
    }

    // Doubles single quotes so the value stays inside its SQL string literal.
    private static String escapeSqlLiteral(String value) {
        // A null value stays null; for example a'b becomes a''b.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public int executeEditInBackground(Context context, LibraryDao libraryDao, Profile.ProfileInfo activeProfile,
                                        HashMap<String, Object> selectedItems, HashMap<String, Object> allItems,
                                        Set<String> addedItems, Set<String> deletedItems) {
        boolean isSuccess = true;
        //check if we are adding new shelf items
        for (String addedItem : addedItems) {
            // Added row keys are resolved to shelf ids through allItems.
            String shelfId = (String)allItems.get(addedItem);
            try {
                // When the insert reports no new row, the item is assumed to have an existing
                // shelf-item row, which updateDeletedShelfItem is then called on.
                boolean hasAdded = libraryDao.insertShelfItem(shelfId, mEan, true);
                if (!hasAdded) {
                    libraryDao.updateDeletedShelfItem(shelfId, mEan, true);
                }
            } catch (Exception e) {
                // The toast names the shelf only when its name can be read; a failure is logged
                // and marks the whole edit as unsuccessful.
                String shelfName = libraryDao.getShelfName(shelfId);
                if (!TextUtils.isEmpty(shelfName)) {
                    showToast(context, context.getString(R.string.add_to_shelf_failure, shelfName));
                }
                Log.d(TAG, "Failed to add item " + addedItem + " from shelf " + shelfId, e);
                isSuccess = false;
                // Skips the analytics report, so only changes that went through are reported, with
                // 1 in the added position.
                continue;
            }
            LocalyticsUtils.reportLibraryModified(
                    LocalyticsUtils.LibraryModifiedAction.SMANAGE, mEan, "NA", shelfId, 1, 0, "NA");
        }
        // check if we are deleting old shelf items
        for (String deletedItem : deletedItems) {
            // Removed row keys are resolved through selectedItems, not allItems as for additions.
            String shelfId = (String)selectedItems.get(deletedItem);
            try {
                boolean deleted = false;
                // A removal goes ahead only while the shelf has more than one item. For example, a
                // count of 1 blocks it and shows the limit toast instead. A shelf id that is not
                // numeric makes Integer.valueOf throw, which lands in the catch below.
                if (getShelfCounts(libraryDao, activeProfile.getId(), Integer.valueOf(shelfId)) > 1) {
                    deleted = libraryDao.deleteShelfItem(shelfId, mEan, true);
                } else {
                    // minimal limit = 1;
                    showToast(context, context.getString(R.string.bulk_manage_shelf_min_limit));
                }
                Log.d(TAG, (deleted ? "Deleted":"Failed to delete") + " shelf item: " + deletedItem + " in shelf "+ shelfId);
                // A refused or failed delete skips analytics but leaves isSuccess true, so the
                // success toast can still appear.
                if (!deleted) {
                    continue;
                }
            } catch (Exception e) {
                String shelfName = libraryDao.getShelfName(shelfId);
                if (!TextUtils.isEmpty(shelfName)) {
                    showToast(context, context.getString(R.string.remove_from_shelf_failure, shelfName));
                }
                Log.d(TAG, "Failed to remove item " + deletedItem + " from shelf " + shelfId, e);
                isSuccess = false;
                continue;
            }
            LocalyticsUtils.reportLibraryModified(
                    LocalyticsUtils.LibraryModifiedAction.SMANAGE, mEan, "NA", shelfId, 0, 1, "NA");

        }
        // Success is announced only if no add or remove threw an exception.
        if (isSuccess) {
            showToast(context, context.getString(R.string.assigned_to_shelf_success));
        }
        // Returns 0 whatever the outcome; failures are signalled only through toasts and logs.
        return 0;
    }

    private int getShelfCounts(LibraryDao libraryDao, long activeProfileId, int shelfId) {
        int count = 0;
        // The count is the row count of the cursor returned by queryShelfItems; a null cursor
        // yields 0, which blocks the removal.
        Cursor cur = libraryDao.queryShelfItems(shelfId, activeProfileId, 0);
        if (cur != null) {
            count = cur.getCount();
            cur.close();
        }
        return count;
    }

    private void showToast(final Context context, final String msg) {
        // Posting lets background callers show toasts, since Toast.makeText needs a thread with a
        // Looper.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public String getExtraInfo(HashMap<String, Object> allItems) {
        return null;
    }

    @Override
    public Intent getResultIntent() {
        return null;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return null;
    }

    @Override
    public void done() {
    }
}
