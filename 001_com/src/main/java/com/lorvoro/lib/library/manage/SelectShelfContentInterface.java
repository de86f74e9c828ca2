/*
 * Drives the library's multi-select screen for choosing the titles on a new or existing shelf. The
 * constructor decides from the extras whether a shelf id exists. The first background query loads
 * that shelf's current EANs into mShelfItemIds, which then preselects those items and feeds the
 * unqueried-selected count. On commit, executeEditInBackground creates the shelf if needed,
 * removes deselected items, revives deleted shelf rows for re-added EANs through
 * updateDeletedShelfItemsIds, inserts the rest and syncs shelves. A selection must hold between 1
 * and 1000 items.
 */
package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile.ProfileInfo;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.LibraryConstants.MediaType;
import com.lorvoro.lib.library.LibraryConstants.SortType;
import com.lorvoro.lib.library.model.LibraryBaseViewModel.TitlesType;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryDao.DaoExtraFilter;
import com.lorvoro.library.common.dao.LibraryDao.DaoQueryType;
import com.lorvoro.library.common.dao.LibraryDao.ExtraFilter;
import com.lorvoro.library.common.dao.LibraryDao.IsInShelfExtraFilter;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SelectShelfContentInterface implements ManageContentInterface {
    private static final String TAG = "SelectShelfContentInterface";
    /**
     * Media tabs offered by this picker; unlike the shortcut picker, the list ends with
     * UNSUPPORTED.
     */
    private final LibraryConstants.MediaType []  desiredMediaType = {
            LibraryConstants.MediaType.ALL, 
            LibraryConstants.MediaType.BOOKS, 
            LibraryConstants.MediaType.MAGAZINES, 
            LibraryConstants.MediaType.NEWSPAPERS, 
            LibraryConstants.MediaType.KIDS, 
            LibraryConstants.MediaType.COMICS,
            LibraryConstants.MediaType.CATALOGS,
            LibraryConstants.MediaType.VIDEOS,
            LibraryConstants.MediaType.APPS,
            LibraryConstants.MediaType.DOCS,
            LibraryConstants.MediaType.UNSUPPORTED
    };
    private final LibraryConstants.SortType []  desiredSortType = {
            LibraryConstants.SortType.MOST_RECENT, 
            LibraryConstants.SortType.TITLE, 
            LibraryConstants.SortType.AUTHOR,
    };
    private final boolean isNewShelf;
    private final String mShelfId;
    private final String mShelfName;
    /**
     * EANs already on the shelf. It stays null until the first queryContentInBackground call fills
     * it, and later queries reuse it.
     */
    private HashSet<String> mShelfItemIds;
    
    public SelectShelfContentInterface(Bundle extras) {
        // Only a missing SHELF_ID key marks a new shelf. mShelfId is then null, and the shelf row
        // is created only when the edit is executed.
        isNewShelf = !extras.containsKey("SHELF_ID");
        mShelfId = isNewShelf ? null : extras.getString("SHELF_ID");
        mShelfName = extras.getString("SHELF_NAME");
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
    public TitlesType getInitialType() {
        return TitlesType.ALL;
    }

    @Override
    public LibraryConstants.MediaType[] getDesiredMediaType() {
        return desiredMediaType;
    }

    @Override
    public LibraryConstants.SortType getDefaultSortType() {
        return null;
    }

    @Override
    public LibraryConstants.SortType[] getDesiredSortType() {
        return desiredSortType;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return null;
    }

    @Override
    public boolean supportShowDownloadItemOnlyFilter() {
        return true;
    }

    @Override
    public boolean supportShowSampleFilter() {
        return true;
    }

    @Override
    public boolean supportShowInShelfFilter() {
        return true;
    }

    @Override
    public boolean isProfileBased() {
        return true;
    }
    
    @Override
    public boolean isContentInitSelected(Product product) {
        // Before the first background query the set is null, so nothing starts selected.
        return mShelfItemIds != null && mShelfItemIds.contains(product.getEan());
    }
    
    @Override
    public boolean isContentSuggested(Product product) {
        return false;
    }

    @Override
    public boolean isShowingProductTitle() {
        return false;
    }

    @Override
    public String getExtraInfo(HashMap<String, Object> editProducts) {
        return null;
    }

    @Override
    public Object getProductInfo(Product product, MediaType card_filter,
            SortType sort_filter) {
        return null;
    }

    @Override
    public int getMaxLimitCount() {
        return 1000;
    }

    @Override
    public int getMinLimitCount() {
        return 1;
    }

    @Override
    public int getUnQueriedSelectedCount(int queriedSelectedCount) {
        // Counts shelf items that the current query did not return. For example, a shelf of 12
        // items with 9 selected in the result gives 3, and a negative difference is clamped to 0.
        // The set must already be loaded by a query.
        return Math.max(mShelfItemIds.size() - queriedSelectedCount, 0);
    }

    @Override
    public String getActionString(int inShelfCount) {
        // A new shelf's button shows the selected count formatted into the add label; an existing
        // shelf shows the fixed update label.
        if (isNewShelf) {
            return NookApplication.getContext().getString(R.string.ab_add_btn, inShelfCount);
        }
        return NookApplication.getContext().getString(R.string.update);
    }

    @Override
    public boolean hasConfirmDialog() {
        return false;
    }

    @Override
    public void getConfirmDialog(Context context, Product product,
            OnClickListener listener) {
        return;
    }

    @Override
    public void showLimitMessage(boolean isLeCount) {
        final Context context = NookApplication.getContext();
        // The 1000 in the text matches getMaxLimitCount. A true isLeCount picks the upper-limit
        // message; otherwise the minimum-of-one message is shown.
        Toast.makeText(context, isLeCount ? 
                        context.getString(R.string.bulk_manage_shelf_count_limit, 1000) :
                        context.getString(R.string.bulk_manage_shelf_min_limit), 
                        Toast.LENGTH_LONG).show();
    }

    @Override
    public Cursor queryContentInBackground(LibraryDao dao, ProfileInfo profileInfo, MediaType mediaType, SortType sortType) {
        // The profile is set on the DAO only for this method and cleared before returning, so it
        // covers both the shelf-id read and the main query.
        dao.setCurrentProfile(profileInfo.getId(), profileInfo.getType());
        if (mShelfItemIds == null) {
            mShelfItemIds = queryShelfItemIds(dao);
        }
        // Stacks are excluded, and the NOT_DELETED filter and an in-shelf filter for this
        // profile's id are applied.
        final Cursor cursor = dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(),
                DaoQueryType.WITHOUT_STACKS, new ExtraFilter[] {
                        DaoExtraFilter.NOT_DELETED,
                        new IsInShelfExtraFilter(profileInfo.getId()) });
        dao.clearCurrentProfile();
        return cursor;
    }

    @Override
    public int executeEditInBackground(Context context, LibraryDao dao, ProfileInfo profileInfo,
            HashMap<String, Object> editProducts, HashMap<String,Object> unQueryedItems, Set<String> addProducts, Set<String> removeProducts) {
        // Starts as the existing id. For a new shelf it is replaced by the id that insertShelf
        // returns, and the insert steps below use that value.
        String shelfId = mShelfId;
        if (isNewShelf) {
            LocalyticsUtils.reportLibraryModified(
                    LocalyticsUtils.LibraryModifiedAction.SCREATE, "NA",
                    mShelfName);
            shelfId = dao.insertShelf(mShelfName, false);
        }

        Log.d(TAG, "Deleting item = " + removeProducts.toString() + " from shelf = " + shelfId);
        dao.deleteShelfItems(mShelfId, removeProducts, false);
        Log.d(TAG, "Adding item = " + addProducts.toString() + " to shelf = " + shelfId);

        // EANs being added that still have a deleted row on this shelf are revived by
        // updateDeletedShelfItemsIds, and only the remainder is inserted. When there are no
        // deleted rows, every added EAN is inserted directly.
        Cursor deletedShelfItemCursor = dao.queryDeletedShelfItemIds(shelfId);
        if (deletedShelfItemCursor != null && deletedShelfItemCursor.getCount() > 0) {
            Set<String> addItems = updateDeletedShelfItemsIds(
                    dao, addProducts, deletedShelfItemCursor, shelfId);
            // Skips the insert when every added EAN was revived.
            if (addItems.size() > 0) {
                dao.insertShelfItem(shelfId, addItems, false);
            }
        } else {
            dao.insertShelfItem(shelfId, addProducts, false);
        }
        // Closed after both branches, once the helper has finished iterating the cursor.
        if (deletedShelfItemCursor != null) {
            deletedShelfItemCursor.close();
        }
        // Reports the requested add and remove counts, not how they split between revived and
        // inserted rows.
        LocalyticsUtils.reportLibraryModified(
                LocalyticsUtils.LibraryModifiedAction.SMANAGE, "NA", "NA",
                mShelfName, addProducts.size(), removeProducts.size(),
                "NA");

        // Syncs shelves after all local writes for this edit are done.
        dao.syncShelves();

        return 0;
    }

    /**
     * Returns an empty set for a new shelf without touching the DAO. Column 0 of each row is read
     * as an EAN, and the finally block closes the cursor even if reading throws.
     */
    private HashSet<String> queryShelfItemIds(LibraryDao dao) {
        if (TextUtils.isEmpty(mShelfId)) {
            return new HashSet<String>();
        }
        Cursor cursor = null;
        try {
            cursor = dao.queryShelfItemIds(mShelfId);
            final int count = cursor != null ? cursor.getCount() : 0;
            HashSet<String> set = new HashSet<String>(count);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String ean = cursor.getString(0);
                    set.add(ean);
                } while (cursor.moveToNext());                
            }
            return set;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
    
    /** Update deleted shelfItems ids, return added items which were new to be inserted */ 
    public HashSet<String> updateDeletedShelfItemsIds(LibraryDao dao, Set<String> addShelfItems, 
            Cursor deletedShelfItemsCursor, String shelfId) {
        // For each added EAN, the deleted cursor is rewound with moveToFirst and scanned in full,
        // so the work is the added count times the deleted rows. A match moves the EAN from the
        // insert set to the revive set. The test is String.contains on the deleted value, not
        // equality. Example: adding {A, B, C} with deleted rows {B} revives B and returns {A, C}.
        HashSet<String> updateDeletedItems = new HashSet<String>();
        // A new copy, so removing matches leaves the caller's addShelfItems unchanged.
        HashSet<String> insertNewItems = new HashSet<String>(addShelfItems);
        for (String ean : addShelfItems) {
            if (deletedShelfItemsCursor != null && deletedShelfItemsCursor.moveToFirst()) {
                do {
                    String deletedEan = deletedShelfItemsCursor.getString(0);
                    if (deletedEan.contains(ean)) {
                        updateDeletedItems.add(ean);
                        insertNewItems.remove(ean);
                    }
                } while (deletedShelfItemsCursor.moveToNext());
            }            
        }
        Log.d(TAG, "UpdateDeletedShelfItem: " + updateDeletedItems + " InsertShelfItems: " + insertNewItems);
        // The DAO update runs only when at least one EAN matched.
        if (updateDeletedItems.size() > 0) {
            dao.updateDeletedShelfItems(shelfId, updateDeletedItems, false);
        }
        return insertNewItems;
    }

    @Override
    public Intent getResultIntent() {
        return null;
    }

    @Override
    public void done() {
    }
}
