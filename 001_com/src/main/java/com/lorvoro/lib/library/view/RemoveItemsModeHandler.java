/*
 * Drives the bulk remove-from-device edit screen. It lists removable, non-sideloaded items, keeps
 * the action button disabled until something is selected, and asks for confirmation before
 * removing anything. After the dialog's positive button, each selected id is loaded as a product
 * on the background handler. The product is removed from the device if it is in the locker,
 * otherwise deleted as a sideloaded item, and then closed. Once every id is processed, the mode
 * finishes with RESULT_OK on the UI thread.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.app.AlertDialog;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.library.common.dao.LibraryDao;

import java.util.Collection;
import java.util.HashSet;

public class RemoveItemsModeHandler extends EditModeHandler {


    @Override
    public boolean showProductDownloadIcon() {
        // Returning false hides the per-item download icon on this screen.
        return false;
    }

    @Override
    public void setupActionBar(Activity activity) {
        super.setupActionBar(activity);
        updateTitleText(activity.getString(R.string.remove_from_device));
        // Starts at 0 and disabled because nothing is selected yet; onSelectedItemCountChange
        // keeps both in step afterwards.
        updateActionButtonText(activity.getString(R.string.ab_remove_btn, 0));

        enableActionButton(false);

    }

    @Override
    public boolean hasSupportText() {
        return true;
    }

    @Override
    public String getSupportText(Context context) {
        return context.getString(R.string.bulk_manage_mark_all);
    }

    @Override
    public boolean hasSupportTriBox() {
        return true;
    }


    @Override
    public boolean isBulkManageScreen() {
        return true;
    }

    @Override
    public LibraryConstants.MediaType[] getDesiredMediaType() {
        return new LibraryConstants.MediaType[]{LibraryConstants.MediaType.ALL, LibraryConstants.MediaType.BOOKS,
                LibraryConstants.MediaType.COMICS, LibraryConstants.MediaType.MAGAZINES,
                LibraryConstants.MediaType.NEWSPAPERS, LibraryConstants.MediaType.CATALOGS,
                LibraryConstants.MediaType.VIDEOS, LibraryConstants.MediaType.APPS, LibraryConstants.MediaType.KIDS};
    }

    private void onConfirmRemove(){
        // Products are loaded with a blocking call, so the whole loop runs on the background
        // handler; only the finish step returns to the UI thread.
        getBgHandler().post(new Runnable() {
            @Override
            public void run() {
                final Collection<String> adds = getAdds();
                for (String add : adds) {
                    // Each selected id is passed to newLockerProductFromEanBlocking, and the
                    // product is closed after either removal path.
                    final Product product = Products.newLockerProductFromEanBlocking(mActivity, add);
                    // Locker items are removed from the device; any other item is deleted as a
                    // sideloaded item.
                    if (product.isInLocker()) {
                        Products.removeFromDevice(mActivity, product);
                    }else{
                        Products.deleteSideloadItem(mActivity, product);
                    }
                    product.close();
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cleanUpAndFinish(Activity.RESULT_OK);
                    }
                });
            }
        });
    }

    @Override
    public void onActionConfirm() {
        // Removal starts only from the positive button. Cancel, back or a touch outside the dialog
        // leave the selection untouched.
        Dialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.remove_from_device))
                .setMessage(mActivity.getString(R.string.delete_locker_item_hint_message))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.remove_from_device,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onConfirmRemove();
                            }
                        })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    @Override
    public boolean isInitiallyEnabled(CursorBackedProduct item) {
        // A null set yields false. Otherwise an item starts checked only when its exact raw local
        // file path was suggested.
        return mSuggestedFiles != null ? mSuggestedFiles.contains(item.getLocalFilePathRaw()) : false;
    }

    @Override
    public Cursor queryContent(LibraryDao dao, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {
        // No storage-location filter is applied here, so removable, non-sideloaded items from
        // every location are listed.
        return dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITHOUT_STACKS,
                new LibraryDao.ExtraFilter[]{LibraryDao.DaoExtraFilter.USER_REMOVABLE,
                        LibraryDao.DaoExtraFilter.NOT_SIDELOADED});
    }

    @Override
    protected void onSelectedItemCountChange() {

        int changeCount = getChangedCount();
        if (changeCount > 0) {
            enableActionButton(true);
        } else {
            enableActionButton(false);
            // When the count drops to 0, the title is reset to the remove-from-device text as well
            // as the button being disabled.
            updateTitleText(mActivity.getString(R.string.remove_from_device));
        }

        updateActionButtonText(mActivity.getString(R.string.ab_remove_btn, changeCount));
    }

    /**
     * Paths to pre-check. A null collection passed to addSuggestedFiles is ignored, and duplicate
     * paths collapse.
     */
    private HashSet<String> mSuggestedFiles = new HashSet<String>();

    public void addSuggestedFiles(Collection<String> files) {
        if (files != null) {
            mSuggestedFiles.addAll(files);
        }
    }
}
