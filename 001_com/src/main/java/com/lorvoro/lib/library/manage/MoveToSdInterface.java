/*
 * Bulk action that moves downloaded titles between device storage and the SD card, with the
 * direction fixed by the constructor flag. query lists titles that can be moved to the card, can
 * be removed by the user, are not sideloaded and sit in the source storage. Each listed title must
 * be downloaded in full, or also in parts when the audiobook part-download preference is on, and
 * the query adds a _size column. readRow stores that size as each product's tag. summary and
 * execute both pass a product map to sumTagSizes: the total is shown as readable text, or handed
 * to MoveManager together with the eans to move.
 */
package com.lorvoro.lib.library.manage;

import com.lorvoro.app.lib.R;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import app.model.ProfileHelper;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.lib.library.MediaType;
import com.lorvoro.lib.library.SortOrder;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.AnalyticsManager;
import com.peldavex.entity.ProductDTOKey;

import library.LibraryDataSource;

import java.util.Map;
import java.util.Set;

import prefs.Preferences;
import storage.MoveManager;

public class MoveToSdInterface implements ContentSelectInterface {
    /**
     * Same choices as the other bulk screens except that DOCS is not offered.
     */
    private final MediaType[] mediaTypes = {
            MediaType.ALL,
            MediaType.AUDIOBOOKS,
            MediaType.BOOKS,
            MediaType.CATALOGS,
            MediaType.COMICS,
            MediaType.KIDS,
            MediaType.MAGAZINES,
            MediaType.NEWSPAPERS};

    /**
     * FILE_SIZE is listed first and is also the value getDefaultSort returns.
     */
    private final SortOrder[] sortTypes = {
            SortOrder.FILE_SIZE,
            SortOrder.MOST_RECENT,
            SortOrder.TITLE,
            SortOrder.AUTHOR};

    /**
     * Also picks the source storage in query: true lists titles in local storage, false lists
     * titles on the SD card.
     */
    private final boolean moveToExternal;

    /**
     * Create a new MoveToSdInterface instance
     *
     * @param moveToExternal if true the books are being moved to the external storage, otherwise
     *                       to the local storage
     */
    public MoveToSdInterface(boolean moveToExternal) {
        this.moveToExternal = moveToExternal;
    }

    @Override
    public String summary(Map<String, ProductDTOKey> set) {
        // The total comes from the map passed in, the one holding the size tags set by readRow,
        // and humanReadableByteCount turns it into text for the format string.
        long totalSpace = sumTagSizes(set);
        Object[] keys = {
                DeviceUtils.humanReadableByteCount(totalSpace, true)
        };
        return NookApplication.getContext().getString(R.string.bulk_manage_total_space, keys);
    }

    @Override
    public int execute(Context context, LibraryDao libraryDao,
                       ProfileHelper.AccountState currentProfile,
                       Map<String, ProductDTOKey> ignored,
                       Map<String, ProductDTOKey> stagedProducts,
                       Set<String> eansToMove,
                       Set<String> ignored2) {
        // The byte total comes from stagedProducts, while the move itself uses the eansToMove set,
        // so the two need to describe the same selection.
        long totalSize = sumTagSizes(stagedProducts);

        boolean status;
        Log.d("SelectMoveToSDProductInterface", "ActionExecute: moveToExternal = " + moveToExternal);
        if (moveToExternal) {
            status = MoveManager.getInstance().moveToExternalStorage(context, eansToMove, totalSize);
        } else {
            status = MoveManager.getInstance().moveToLocalStorage(context, eansToMove, totalSize);
        }

        // One ean is reported by name with count 1; several are reported as "NA" with their count,
        // for example 3 eans give ("EXTERNAL", "NA", …, 3, 0, "NA"); an empty set reports nothing.
        if (eansToMove.size() == 1) {
            String ean = eansToMove.iterator().next();
            AnalyticsManager.reportLibraryModified(moveToExternal ? "EXTERNAL" : "INTERNAL", ean, "NA", "NA", 1, 0, "NA");
        } else if (eansToMove.size() > 0) {
            AnalyticsManager.reportLibraryModified(moveToExternal ? "EXTERNAL" : "INTERNAL", "NA", "NA", "NA", eansToMove.size(), 0, "NA");
        }

        // MoveManager's boolean result becomes 0 on success and -1 on failure.
        return status ? 0 : -1;
    }

    @Override
    public boolean isSelectable(ProductDTOKey key) {
        return false;
    }

    @Override
    public Intent createIntent() {
        return null;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return null;
    }

    @Override
    public LibraryDataSource.TitlesType getScope() {
        return LibraryDataSource.TitlesType.ALL;
    }

    @Override
    public boolean isPreselected(ProductDTOKey key) {
        return false;
    }

    @Override
    public Cursor query(LibraryDao libraryDao, ProfileHelper.AccountState currentProfile, MediaType mediaType, SortOrder sort) {
        // On adoptable-storage devices the ADOPTIVE_SDCARD_MOVABLE filter is used, and
        // SDCARD_MOVABLE otherwise.
        boolean isAdoptedStorage = LaunchUtils.isAdaptiveStorageSupport(NookApplication.getContext());
        // If the preference was never set it reads false, so only fully downloaded titles qualify.
        boolean isDownloadByParts = Preferences.getBoolean(NookApplication.getContext(), "auto_download_audiobooks_in_parts", false);

        // With part downloads on, titles downloaded fully or in parts are listed; with them off,
        // only full downloads are listed.
        LibraryDao.ProductFilter notFullDownlaoded = isDownloadByParts ?
                LibraryDao.ProductFilter.FULL_OR_PARTS_DOWNLOADED_BOOK : LibraryDao.ProductFilter.FULL_DOWNLOADED_BOOK;

        Log.d("SelectMoveToSDProductInterface",
                "isDownloadByParts = " + isDownloadByParts + ", isAdoptedStorage = " + isAdoptedStorage + ", moveToExternal = " + moveToExternal);

        LibraryDao.MediaTypeFilter daoMediaType = mediaType.getDaoMediaType();
        LibraryDao.SortTypeFilter daoSortType = sort.getDaoSortType();
        LibraryDao.StackMode stackMode = LibraryDao.StackMode.WITHOUT_STACKS;
        LibraryDao.ProfileFilter profileFilter = new LibraryDao.ProfileFilter(currentProfile.getProfileId());
        LibraryDao.ProductFilter isSdcardMovable = isAdoptedStorage ?
                LibraryDao.ProductFilter.ADOPTIVE_SDCARD_MOVABLE : LibraryDao.ProductFilter.SDCARD_MOVABLE;
        // Picks where the titles come from, not where they go: moving to the card lists local
        // titles.
        LibraryDao.StorageFilter storageType =
                moveToExternal ? LibraryDao.StorageFilter.IN_LOCAL_STORAGE : LibraryDao.StorageFilter.IN_SDACARD;

        // The _size column is what readRow reads, so it must stay in the query.
        LibraryDao.ColumnSpec sizeColumnSpec = new LibraryDao.ColumnSpec(null, "_size");
        LibraryDao.ColumnSpec stackTitleColumnSpec = new LibraryDao.ColumnSpec(null,
                "(CASE WHEN isSubscription=1 THEN subscriptionTitle ELSE title END) AS stackTitle");

        Cursor cursor = libraryDao.query(daoMediaType,
                daoSortType,
                stackMode,
                profileFilter,
                isSdcardMovable,
                LibraryDao.ProductFilter.USER_REMOVABLE,
                LibraryDao.ProductFilter.NOT_SIDELOADED,
                storageType,
                LibraryDao.ProductFilter.DTO_KEY_ONLY,
                sizeColumnSpec,
                stackTitleColumnSpec,
                notFullDownlaoded);

        return cursor;
    }

    @Override
    public boolean allowsBulkAction() {
        return true;
    }

    @Override
    public String getActionLabel(int selectedCount) {
        return NookApplication.getContext().getString(R.string.ab_move_btn, selectedCount);
    }


    @Override
    public void confirmAction(Context context, Product product, DialogInterface.OnClickListener forward) {
    }

    @Override
    public Object readRow(Cursor cursor, MediaType mediaType, SortOrder sort) {
        // Returns the size as a boxed Long; the cursor must carry _size, because getColumnIndex
        // gives -1 when it is absent.
        return cursor.getLong(cursor.getColumnIndex("_size"));
    }

    @Override
    public MediaType[] getMediaTypes() {
        return mediaTypes;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void onSelectionChanged(boolean allSelected, int completeness) {
        // Do nothing
    }

    @Override
    public boolean requiresConfirmation() {
        return false;
    }

    @Override
    public boolean isDestructive() {
        return false;
    }

    @Override
    public int getIconResource(int iconProvider) {
        return 0;
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public int getDefaultIndex() {
        return -1;
    }

    @Override
    public SortOrder[] getSortTypes() {
        return sortTypes;
    }

    @Override
    public SortOrder getDefaultSort() {
        return SortOrder.FILE_SIZE;
    }

}
