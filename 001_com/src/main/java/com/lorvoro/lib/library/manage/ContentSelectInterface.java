/*
 * Defines what the content manage screen needs from each selection mode: how to query and sort
 * items, which items may be picked or are already managed, the remove label and dialog, and how
 * the selected total is summarized. Callers get rows from queryCursor and per-row values from
 * readItemValue, then act on the selection with removeDownloadedItems. The default methods hold
 * logic shared by every mode: the busy and item-limit toasts, summing selected sizes from item
 * tags, and the selection-limit test.
 */
package com.lorvoro.lib.library.manage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import app.library.base.LibraryDataSource;
import app.model.ProfileHelper;

import com.bn.nook.model.product.Product;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.lib.library.MediaType;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.view.SafeToast;
import com.peldavex.entity.ProductDTOKey;

import com.lorvoro.app.lib.R;

import java.util.Map;
import java.util.Set;

public interface ContentSelectInterface {

    String formatTotalSize(Map<String, ProductDTOKey> selectKeys);

    int removeDownloadedItems(Context context, LibraryDao libraryDao, ProfileHelper.AccountState currentAccount, Map<String, ProductDTOKey> profileLibraryKeyMap, Map<String, ProductDTOKey> currentGoogleLibraryKeyMap, Set<String> selectedProductKeys, Set<String> selectedDeviceFileKeys);

    boolean isManaged(ProductDTOKey dto);

    public Intent getLaunchIntent();

    public IntentFilter getIntentFilter();

    public LibraryDataSource.TitlesType getDefaultSelection();

    /**
     * Picks the unarchiving text when msg contains the localized unarchive word, and the archiving
     * text otherwise, so msg must be non-null. The toast is posted through runOnUiThread, so this
     * may be called from a worker thread. A null activity shows nothing.
     */
    default public void showBusyMessage(Activity activity, final String msg) {
        if (activity == null) {
            return;
        }
        final String text;
        if (msg.contains(activity.getString(R.string.unarchive))) {
            text = activity.getString(R.string.the_device_is_busy_unarchiving_books);
        } else {
            text = activity.getString(R.string.the_device_is_busy_archiving_books);
        }
        activity.runOnUiThread(() -> showShortToast(activity, text));
    }

    public boolean isSelectable(ProductDTOKey identifier);

    public Cursor queryCursor(LibraryDao libraryDao, ProfileHelper.AccountState currentAccount, MediaType mediaFilter, LibrarySortType sortOption);

    /**
     * The number formatted into the message is the same 1000 that isOverItemLimit uses as its
     * threshold, so the message and the check agree.
     */
    default public void showItemLimitMessage(Activity activity) {
        if (activity == null) {
            return;
        }
        final String text = activity.getString(R.string.over_handle_item_max_number_message, 1000);
        activity.runOnUiThread(() -> showLongToast(activity, text));
    }

    public boolean isMultiSelectAllowed();

    public String getRemoveButtonLabel(int count);

    public void showRemoveDialog(Context context, Product selectedProduct, DialogInterface.OnClickListener listener);

    public Object readItemValue(Cursor cursor, MediaType contentType, LibrarySortType sortType);

    public MediaType[] getContentTypes();

    public boolean isSortable();

    public void onSelectionChanged(boolean success, int action);

    boolean hasExtraInfo();

    boolean isDeleteAllowed();

    /**
     * Counts only tags that are Long values and skips null entries and tags of any other type. For
     * example, tags 2048L, "x" and null give 2048, and a null or empty map gives 0.
     */
    public default long sumTagSizes(Map<String, ProductDTOKey> selectKeys) {
        long totalSize = 0;
        if (selectKeys == null) {
            return 0;
        }
        for (ProductDTOKey dto : selectKeys.values()) {
            Object tag = (dto == null ? null : dto.getTag());
            if (tag instanceof Long) {
                totalSize += (Long) tag;
            }
        }
        return totalSize;
    }

    /**
     * Uses >= so reaching exactly 1000 selected entries already counts as over: 999 gives false
     * and 1000 gives true. A null map is never over.
     */
    public default boolean isOverItemLimit(Map<String, ProductDTOKey> selectKeys) {
        return (selectKeys != null) && (selectKeys.size() >= 1000);
    }

    public int getPlaceholderHeight(int order);

    void onDataChanged();

    int getDefaultSortIndex();

    LibrarySortType[] getSortOptions();

    LibrarySortType getDefaultSortOption();

    /**
     * Private static interface helpers, so implementations cannot override them and the default
     * methods above share one way of building toasts.
     */
    private static void showShortToast(Activity activity, String message) {
        SafeToast.createFromText(activity, message, 0).show();
    }

    private static void showLongToast(Activity activity, String message) {
        SafeToast.createFromText(activity, message, 1).show();
    }
}
