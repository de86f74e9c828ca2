/*
 * ArchiveManageMode is a ContentSelectInterface strategy for a multi-select screen that either
 * moves the selected titles into the archive or returns them to the library, depending on the flag
 * given to the constructor. queryItems runs a product query whose options come from
 * buildQueryColumns, which adds ARCHIVED_ONLY only when restoring. applySelection walks the
 * selected EANs, loads each Product and submits it to the shared ProductTaskExecutor, using a
 * different submit call for the last item than for the rest; every completion callback refreshes
 * its product. showConfirmDialog picks archive or library wording by the same flag and reports a
 * cancel to the caller as a negative button press.
 */
package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import app.model.ProfileHelper;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.lorvoro.lib.library.MediaType;
import com.lorvoro.lib.library.SortOrder;
import com.lorvoro.lib.library.alltitles.ProductTaskExecutor;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.view.NookDialog;
import com.peldavex.entity.ProductDTOKey;

import app.library.base.LibraryDataSource;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import config.AppConfig;
import com.lorvoro.app.lib.R;

public class ArchiveManageMode implements ContentSelectInterface {
    /**
     * Media types offered by the filter; getMediaTypes returns this same array instance on every
     * call, so a caller that writes into it changes what later calls see.
     */
    private final MediaType[] mediaTypes = new MediaType[]{MediaType.ALL, MediaType.AUDIOBOOKS, MediaType.BOOKS, MediaType.CATALOGS, MediaType.COMICS, MediaType.KIDS, MediaType.MAGAZINES, MediaType.NEWSPAPERS};
    private final SortOrder[] sortTypes = new SortOrder[]{SortOrder.MOST_RECENT, SortOrder.TITLE, SortOrder.AUTHOR};
    /**
     * True archives the selection and false restores it; fixed at construction and read by
     * buildQueryColumns, getActionLabel, applySelection and showConfirmDialog.
     */
    private final boolean archiveMode;

    public ArchiveManageMode(boolean archiveMode) {
        this.archiveMode = archiveMode;
    }

    @Override
    public boolean isItemPreselected(ProductDTOKey item) {
        return false;
    }

    @Override
    public Cursor queryItems(LibraryDao dao, ProfileHelper.AccountState profile, MediaType mediaType, SortOrder sortOrder) {
        // Returns null without touching the DAO when either the media type or the sort order is
        // missing; otherwise it queries with StackMode.WITHOUT_STACKS and passes the option list
        // as an array for the varargs parameter.
        return mediaType == null || sortOrder == null ? null : dao.queryProducts(mediaType.getDaoMediaType(),
                    sortOrder.getDaoSortType(),
                    LibraryDao.StackMode.WITHOUT_STACKS,
                    buildQueryColumns().toArray(new LibraryDao.QueryOption[0]));
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    public String sumTagSizes(Map<String, ProductDTOKey> itemsToTag) {
        return "";
    }

    @Override
    public int computeTagSpace(int sumTagSpace) {
        return 0;
    }

    @Override
    public void onSelectionChanged(boolean isSelected, int count) {

    }

    @Override
    public boolean showsSizes() {
        return false;
    }

    @Override
    public boolean hasActionLabel() {
        return true;
    }

    @Override
    public boolean showsMediaFilter() {
        return true;
    }

    @Override
    public String getActionLabel(int itemsCount) {
        // The item count is the format argument, so with 3 titles selected the archive or
        // unarchive button string is formatted with 3.
        return archiveMode ? NookApplication.getContext().getString(R.string.manage_archive_archive_btn, itemsCount) :
                NookApplication.getContext().getString(R.string.manage_archive_unarchive_btn, itemsCount);
    }

    @Override
    public void release() {

    }

    @Override
    public int applySelection(Context context, LibraryDao dao, ProfileHelper.AccountState profile, Map<String, ProductDTOKey> selectedDownload, Map<String, ProductDTOKey> selectedUnDownload, Set<String> selectedItems, Set<String> unselectedItems) {
       // Each branch counts items to recognise the last one: with three selected EANs, items 1 and
       // 2 use the "other" submit call and item 3 (count 3 == size 3) the "last" one. The Set's
       // iteration order decides which EAN ends up last.
       if (archiveMode) {
           int count = 0;

           for (String selectedEan : selectedItems) {
               count++;
               if (AppConfig.DEBUG) {
                   Log.d("SelectArchiveInterface", "archive ean = " + selectedEan + ", count = " + count);
               }
               final Product selectedProduct = ProductHelper.getProduct(context, selectedEan);
               if (count == selectedItems.size()) {
                   ProductTaskExecutor.Companion.getInstance().submit(selectedProduct,  (isSuccess, result) -> {
                       onArchiveLastDone(selectedProduct, isSuccess, result);
                   });
               } else {
                   ProductTaskExecutor.Companion.getInstance().submitProduct(selectedProduct, false, (isSuccess, result) -> {
                       onArchiveOtherDone(selectedProduct, isSuccess, result);
                   });
               }
           }
       } else {
           int count = 0;

           for (String selectedEan : selectedItems) {
               count++;
               if (AppConfig.DEBUG) {
                   Log.d("SelectArchiveInterface", "unarchive ean = " + selectedEan + ", count = " + count);
               }
               final Product selectedProduct = ProductHelper.getProduct(context, selectedEan);

               // When restoring, the last item goes through submitWithContext and the others
               // through submitProductWithContext, each with the Context and a null argument.
               if (count == selectedItems.size()) {
                   ProductTaskExecutor.Companion.getInstance().submitWithContext(
                           context,
                           selectedProduct,
                           null,
                           false,
                           (isSuccess, result) -> {
                               onUnarchiveLastDone(selectedProduct, isSuccess, result);
                           }
                   );
               } else {
                   ProductTaskExecutor.Companion.getInstance().submitProductWithContext(
                           context,
                           selectedProduct,
                           null,
                           false,
                           false,
                           (isSuccess, result) -> {
                               onUnarchiveOtherDone(selectedProduct, isSuccess, result);
                           }
                   );
               }
           }
       }
        // Returns 0 however many tasks were submitted; the outcome of each task is seen only in
        // the callbacks below.
        return 0;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return null;
    }

    @Override
    public Intent getResultIntent() {
        return null;
    }

    @Override
    public int getDefaultPosition() {
        return -1;
    }

    @Override
    public LibraryDataSource.TitlesType getDefaultTitlesType() {
        return LibraryDataSource.TitlesType.ALL;
    }

    @Override
    public void showConfirmDialog(Context context, Product selectedProduct, DialogInterface.OnClickListener callBackClickListener) {
        // Both dialogs attach the same listener to the positive and negative buttons, so the
        // caller tells the choices apart by the which argument. A cancel, allowed because
        // setCancelable is true, is forwarded as BUTTON_NEGATIVE, so it looks like pressing
        // cancel.
        if (archiveMode) {
            new NookDialog.Builder(context)
                    .setTitle(R.string.move_to_archive_dialog_title)
                    .setMessage(R.string.move_to_archive_dialog_message)
                    .setPositiveButton(R.string.btn_confirm, callBackClickListener)
                    .setNegativeButton(R.string.button_cancel, callBackClickListener)
                    .setCancelable(true)
                    .setOnCancelListener(dialog -> cancelArchiveDialog(callBackClickListener, dialog))
                    .show();
        } else {
            new NookDialog.Builder(context)
                    .setTitle(R.string.move_to_library_dialog_title)
                    .setMessage(R.string.move_to_library_dialog_message)
                    .setPositiveButton(R.string.btn_confirm, callBackClickListener)
                    .setNegativeButton(R.string.button_cancel, callBackClickListener)
                    .setCancelable(true)
                    .setOnCancelListener(dialog -> cancelUnarchiveDialog(callBackClickListener, dialog))
                    .show();
        }
    }

    /**
     * The four completion handlers ignore isSuccess and result and only refresh the product, so
     * its state is reloaded whether or not the task succeeded.
     */
    private static void onArchiveLastDone(Product product, boolean isSuccess, Object result) {
        product.refresh();
    }

    private static void onArchiveOtherDone(Product product, boolean isSuccess, Object result) {
        product.refresh();
    }

    private static void onUnarchiveLastDone(Product product, boolean isSuccess, Object result) {
        product.refresh();
    }

    private static void onUnarchiveOtherDone(Product product, boolean isSuccess, Object result) {
        product.refresh();
    }

    /**
     * Turns a dialog cancel into a negative click on the caller's listener; the listener is called
     * without a null check.
     */
    private static void cancelArchiveDialog(DialogInterface.OnClickListener callBackClickListener, DialogInterface dialog) {
        callBackClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

    private static void cancelUnarchiveDialog(DialogInterface.OnClickListener callBackClickListener, DialogInterface dialog2) {
        callBackClickListener.onClick(dialog2, DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    public SortOrder getDefaultSortType() {
        return SortOrder.MOST_RECENT;
    }

    @Override
    public boolean isItemExcluded(ProductDTOKey info) {
        return false;
    }

    @Override
    public MediaType[] getMediaTypes() {
        return mediaTypes;
    }

    @Override
    public SortOrder[] getSortTypes() {
        return sortTypes;
    }

    @Override
    public Object readItem(Cursor c, MediaType type, SortOrder sort) {
        return null;
    }

    /**
     * Builds the query options in order: DTO_KEY_ONLY and NOT_SIDELOADED always, ARCHIVED_ONLY
     * only when restoring, then a computed stackTitle column, NO_AUDIOBOOKS when the hasFeature
     * check is false, and MANAGE_ARCHIVE last.
     */
    private ArrayList<LibraryDao.QueryOption> buildQueryColumns() {
        ArrayList<LibraryDao.QueryOption> columns = new ArrayList<>();
        columns.add(LibraryDao.QueryFlag.DTO_KEY_ONLY);
        columns.add(LibraryDao.QueryFlag.NOT_SIDELOADED);
        if (!archiveMode) {
            columns.add(LibraryDao.QueryFlag.ARCHIVED_ONLY);
        }
        // Rows with isSubscription=1 take subscriptionTitle as their stackTitle and all others
        // take title, so subscription items carry their subscription's name.
        String stackProductTitle = "(CASE WHEN isSubscription=1 THEN subscriptionTitle ELSE title END) AS stackTitle";
        columns.add(new LibraryDao.CustomColumn(null, stackProductTitle));
        if (!NookApplication.hasFeature(65)) {
            columns.add(LibraryDao.QueryFlag.NO_AUDIOBOOKS);
        }
        columns.add(LibraryDao.QueryFlag.MANAGE_ARCHIVE);
        return columns;
    }

    /**
     * Exposes the inverse of the constructor flag, so true means the screen restores titles from
     * the archive.
     */
    public boolean isUnarchiveMode() {
        return !archiveMode;
    }
}
