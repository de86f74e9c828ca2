/*
 * Implements the content selection mode for removing downloaded products from the device.
 * queryCursor lists downloaded items for the chosen media type and sort, readItemValue exposes
 * each row's _size value, and formatTotalSize sums the selected sizes from item tags into a
 * localized total. removeDownloadedItems deletes each selected product and then broadcasts one
 * refresh. The key list given to the constructor decides which items isManaged reports.
 */
package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import app.library.base.LibraryDataSource;
import app.model.ProfileHelper;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.RefreshUtils;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.lib.library.MediaType;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.view.DialogBuilder;
import com.peldavex.entity.ProductDTOKey;

import com.lorvoro.app.lib.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class RemoveProductInterface implements ContentSelectInterface {
    /**
     * The same array instances are returned by getContentTypes and getSortOptions, so callers
     * share them.
     */
    private final MediaType[] contentTypes = {
            MediaType.ALL, MediaType.AUDIOBOOKS, MediaType.BOOKS, MediaType.CATALOGS,
            MediaType.COMICS, MediaType.KIDS, MediaType.MAGAZINES, MediaType.NEWSPAPERS};
    private final LibrarySortType[] sortOptions = {LibrarySortType.FILE_SIZE, LibrarySortType.MOST_RECENT, LibrarySortType.TITLE, LibrarySortType.AUTHOR};

    /**
     * Raw list holding the constructor's keys; a null list makes isManaged false for every item.
     */
    private final ArrayList manageKeys;

    public RemoveProductInterface(ArrayList<String> libraryKeys){
        this.manageKeys = libraryKeys;
    }

    /**
     * Lets a dialog cancel reach the caller's listener as a negative-button click.
     */
    private static void invokeNegative(DialogInterface.OnClickListener onClick, DialogInterface dialog) {
        onClick.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    public int removeDownloadedItems(Context context, LibraryDao libraryDao, ProfileHelper.AccountState currentAccount, Map<String, ProductDTOKey> profileLibraryKeyMap, Map<String, ProductDTOKey> currentGoogleLibraryKeyMap, Set<String> selectedProductKeys, Set<String> selectedDeviceFileKeys) {
        // Only selectedProductKeys is used; device file keys and the key maps are ignored. Each
        // product is removed and invalidated in turn, and the refresh broadcast is sent once after
        // the loop rather than per item. The return value is 0 whatever was removed.
        for (String productKey : selectedProductKeys) {
            Product product = ProductHelper.getProduct(context, productKey);
            ProductHelper.removeFromDevice(context, product);
            product.invalidate();
        }
        RefreshUtils.sendRefreshBroadcast(context);
        return 0;
    }

    @Override
    public boolean isManaged(ProductDTOKey dto) {
        // Matches on the item's manage key by list membership; dto must be non-null.
        return manageKeys != null && manageKeys.contains(dto.getManageKey());
    }

    @Override
    public Intent getLaunchIntent() {
        return null;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return null;
    }

    @Override
    public LibraryDataSource.TitlesType getDefaultSelection() {
        return LibraryDataSource.TitlesType.ALL;
    }

    @Override
    public boolean isSelectable(ProductDTOKey dto) {
        // No item is selectable in this mode, whatever its key.
        return false;
    }

    @Override
    public Cursor queryCursor(LibraryDao libraryDao, ProfileHelper.AccountState currentAccount, MediaType mediaFilter, LibrarySortType sortOption) {
        // Archived items are included only when no SD card path is found. Both mediaFilter and
        // sortOption are dereferenced, so neither may be null.
        boolean showArchivedItems = !LaunchUtils.hasSdCardPath(NookApplication.getContext());
        return libraryDao.queryDownloadedItems(mediaFilter.getDaoMediaType(), sortOption.getDaoSortType(), currentAccount, showArchivedItems);
    }

    @Override
    public boolean isMultiSelectAllowed() {
        return true;
    }


    @Override
    public String getRemoveButtonLabel(int count) {
        return NookApplication.getContext().getString(R.string.ab_remove_btn, count);
    }

    @Override
    public void showRemoveDialog(Context context, Product product, DialogInterface.OnClickListener onClick) {
        // The same listener handles both buttons, and a back press or outside tap is sent to it as
        // BUTTON_NEGATIVE, so the caller handles cancel and dismiss through one path.
        new DialogBuilder.Builder(context)
                .setTitle(R.string.remove_downloaded_title)
                .setMessage(R.string.remove_downloaded_message)
                .setPositiveButton(R.string.remove_from_device, onClick)
                .setNegativeButton(R.string.button_cancel, onClick)
                .setCancelable(true)
                .setOnCancelListener(dialog -> invokeNegative(onClick, dialog))
                .show();
    }

    @Override
    public String formatTotalSize(Map<String, ProductDTOKey> selectKeys) {
        // Sums only Long tags through sumTagSizes, then formats the total in readable units into
        // the total-space string; an empty selection still formats a zero size.
        long totalSize = sumTagSizes(selectKeys);
        String humanize = DeviceUtils.humanReadableByteCount(totalSize, true);
        Object[] args = new Object[]{humanize};
        Context context = NookApplication.getContext();
        return context.getString(R.string.bulk_manage_total_space, args);
    }

    @Override
    public Object readItemValue(Cursor cursor, MediaType mediaType, LibrarySortType sort) {
        // Reads the _size column for every row, ignoring the media type and sort arguments, so the
        // cursor from queryCursor must include that column.
        return cursor.getLong(cursor.getColumnIndex("_size"));
    }

    @Override
    public MediaType[] getContentTypes() {
        return contentTypes;
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    public void onSelectionChanged(boolean success, int action) {
    }

    @Override
    public boolean hasExtraInfo() {
        return false;
    }

    @Override
    public boolean isDeleteAllowed() {
        return true;
    }

    @Override
    public int getPlaceholderHeight(int order) {
        return 0;
    }

    @Override
    public void onDataChanged() {
    }

    @Override
    public int getDefaultSortIndex() {
        return -1;
    }

    @Override
    public LibrarySortType[] getSortOptions() {
        return sortOptions;
    }

    @Override
    public LibrarySortType getDefaultSortOption() {
        // File size is the default sort, which is also the first entry of sortOptions.
        return LibrarySortType.FILE_SIZE;
    }
}
