/*
 * Edit mode that lets the user check library items stored in the cloud and delete them from the
 * locker after a confirmation dialog. Nothing starts checked, so every checked item counts as a
 * change and is deleted. onSelectedItemCountChange keeps the action button's label and enabled
 * state in step with the selection. The deletes run on the background handler, and control then
 * returns to the UI thread to close the screen.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.model.product.Products;
import com.lorvoro.app.AlertDialog;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.library.common.dao.LibraryDao;

import java.util.HashSet;

public class DeleteItemsModeHandler extends EditModeHandler {

    final String TAG = ArchiveItemsModeHandler.class.getSimpleName();

    @Override
    public void setupActionBar(Activity activity) {
        super.setupActionBar(activity);
        updateTitleText(activity.getString(R.string.bulk_manage_delete_title));
        // The button starts with a count of 0 and disabled because no item is checked when the
        // screen opens.
        updateActionButtonText(activity.getString(R.string.ab_delete_btn, 0));
        enableActionButton(false);
    }

    @Override
    public boolean isBulkManageScreen() {
        return false;
    }

    @Override
    public boolean isInitiallyEnabled(CursorBackedProduct product) {
        // Because no product starts checked, the initial selection stays empty. getAdds then
        // returns the whole current selection and getChangedCount equals its size.
        return false;
    }

    @Override
    public void onActionConfirm() {
        // The dialog is not built once the activity is finishing, which avoids showing a window on
        // an activity being torn down.
        if(!mActivity.isFinishing()) {
            new AlertDialog.Builder(mActivity)
            .setTitle(mActivity.getString(R.string.bulk_manage_delete_dialog_title))
            .setMessage(mActivity.getString(R.string.bulk_manage_delete_dialog_message))
            .setPositiveButton(mActivity.getString(R.string.bulk_manage_delete_confirm_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The busy dialog is shown before the work is posted; cleanUpAndFinish
                    // dismisses it once deletion ends.
                    showSaving();
                    getBgHandler().post(new Runnable() {
                       @Override
                       public void run() {
                           // With an empty initial selection, the adds are exactly the checked
                           // EANs, e.g. checking three items deletes those three.
                           HashSet<String> deletes = getAdds();
                           for (String ean: deletes) {
                               if (LibraryConstants.D_2) Log.d(TAG, "Deleting " + ean);
                               // Each locker delete runs on the background thread, one EAN at a
                               // time, in the set's iteration order.
                               Products.deleteLockerItem(mActivity.getApplicationContext(), ean);
                           }

                           // Finishing touches the activity and dialog, so it is posted back to
                           // the UI thread after every delete has been issued.
                           mActivity.runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  cleanUpAndFinish(Activity.RESULT_OK);
                              }
                           });
                       }
                    });
                }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel also goes through cleanUpAndFinish, which restores the action bar and
                    // sets RESULT_CANCELED before finishing.
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cleanUpAndFinish(Activity.RESULT_CANCELED);
                        }
                    });
                }
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
        }
    }

    @Override
    protected void onSelectedItemCountChange() {
        // For example, checking 4 items gives a count of 4: the button is enabled and its label is
        // formatted with 4. Unchecking all of them gives 0 and disables it.
        int changeCount = getChangedCount();
        if (changeCount > 0) {
            enableActionButton(true);
        } else {
            enableActionButton(false);
        }
        updateActionButtonText(mActivity.getString(R.string.ab_delete_btn, changeCount));
    }

    @Override
    public boolean hasSupportText() {
        return false;
    }

    @Override
    public String getSupportText(Context c) {
        return null;
    }

    @Override
    public boolean hasSupportTriBox() {
        return false;
    }

    @Override
    public LibraryConstants.MediaType[] getDesiredMediaType() {
        // Both branches list the same seven media types in the same order, so the feature check
        // does not change the result.
        return NookApplication.hasFeature(2) ?
               new LibraryConstants.MediaType[] {LibraryConstants.MediaType.BOOKS, LibraryConstants.MediaType.MAGAZINES,
                       LibraryConstants.MediaType.COMICS, LibraryConstants.MediaType.NEWSPAPERS,
                       LibraryConstants.MediaType.CATALOGS, LibraryConstants.MediaType.VIDEOS,
                       LibraryConstants.MediaType.KIDS} :
               new LibraryConstants.MediaType[] {LibraryConstants.MediaType.BOOKS, LibraryConstants.MediaType.MAGAZINES,
                       LibraryConstants.MediaType.COMICS, LibraryConstants.MediaType.NEWSPAPERS,
                       LibraryConstants.MediaType.CATALOGS, LibraryConstants.MediaType.VIDEOS,
                       LibraryConstants.MediaType.KIDS};
    }

    @Override
    public Cursor queryContent(LibraryDao dao, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {
        // Only items in the cloud are listed, and stacks are not grouped, so each row is a single
        // product that can be deleted.
        return dao.query(mediaType.getDaoMediaType(),
                sortType.getDaoSortType(),
                LibraryDao.DaoQueryType.WITHOUT_STACKS,
                new LibraryDao.ExtraFilter[] {LibraryDao.DaoExtraFilter.IN_CLOUD});
    }
}
