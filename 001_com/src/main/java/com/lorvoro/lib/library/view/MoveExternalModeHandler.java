/*
 * Drives a bulk-manage edit screen that moves selected library items either to the SD card or back
 * to internal storage, depending on the flag fixed at construction. The flag picks the title, the
 * query filters and the MoveFilesManager call, so one instance serves only one direction. The
 * action button starts disabled with a count of zero, and it is enabled and relabelled as the
 * selection count changes. On confirm the move runs on the background handler, and its result is
 * posted back to the UI handler, which either finishes with RESULT_OK or refreshes the
 * ManageStorageActivity view.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.bn.nook.model.MoveFilesManager;
import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.library.common.dao.LibraryDao;

public class MoveExternalModeHandler extends EditModeHandler {
    /**
     * Direction of the move: true moves items from local storage to the SD card and false moves
     * them back. It also decides which storage location the candidate query is limited to.
     */
    private boolean moveExternal;

    public MoveExternalModeHandler(boolean moveExternal) {
        this.moveExternal = moveExternal;
    }

    @Override
    public void setupActionBar(Activity activity) {
        super.setupActionBar(activity);
        if(moveExternal) {
            updateTitleText(activity.getString(R.string.move_to_sd_card));
        }
        else {
            updateTitleText(activity.getString(R.string.move_from_sd_card));
        }
        // Starts at a count of 0 and disabled because no item is pre-selected (see
        // isInitiallyEnabled); onSelectedItemCountChange keeps the label and enabled state in step
        // afterwards.
        updateActionButtonText(activity.getString(R.string.ab_move_btn, 0));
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
    public boolean isBulkManageScreen() {
        return true;
    }

    @Override
    public boolean hasSupportTriBox() {
        return true;
    }

    @Override
    public LibraryConstants.MediaType[] getDesiredMediaType() {
        return new LibraryConstants.MediaType[]{LibraryConstants.MediaType.ALL, LibraryConstants.MediaType.BOOKS,
                LibraryConstants.MediaType.MAGAZINES, LibraryConstants.MediaType.NEWSPAPERS,
                LibraryConstants.MediaType.KIDS};
    }

    @Override
    public void onActionConfirm() {
        // The file move runs on the background handler. The follow-up UI work is posted back to
        // mUiHandler because views may only be touched on that thread.
        mBgHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean succeeded;
                if(moveExternal){
                    // Both branches read the current selection from getAdds() and the byte total
                    // from getTotalBytesSelected() at run time, on the background thread.
                    succeeded =  MoveFilesManager.getInstance().moveBooksToSDCard(mActivity, getAdds(), getTotalBytesSelected());
                }else {
                    succeeded =  MoveFilesManager.getInstance().moveBooksToInternal(mActivity, getAdds(), getTotalBytesSelected());
                }
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (succeeded) {
                            // On success the edit mode closes with RESULT_OK. On failure the
                            // activity, cast to ManageStorageActivity, reloads its main view, so
                            // this handler must be hosted by that activity or the cast throws
                            // ClassCastException.
                            cleanUpAndFinish(Activity.RESULT_OK);
                        } else {
                            ((ManageStorageActivity)mActivity).refreshMainView();
                        }


                    }
                });

            }
        });
    }

    @Override
    public boolean isInitiallyEnabled(CursorBackedProduct product) {
        return false; // user has to explicitly move the item
    }

    @Override
    public Cursor queryContent(LibraryDao dao, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {

        // Candidates are removable, non-sideloaded, movable items that sit in the source location:
        // local storage when moving out and IN_SDACARD when moving in. Without adaptive storage
        // support the SDCARD_MOVABLE filter is used; with it, ADOPTIVE_SDCARD_MOVABLE takes its
        // place, and the other three filters are the same in all four queries.
        if(!LaunchUtils.isAdaptiveStorageSupport(mActivity)){
            return moveExternal?dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITHOUT_STACKS,
                    new LibraryDao.ExtraFilter[]{LibraryDao.DaoExtraFilter.SDCARD_MOVABLE, LibraryDao.DaoExtraFilter.USER_REMOVABLE,
                            LibraryDao.DaoExtraFilter.NOT_SIDELOADED, LibraryDao.FilePathExtraFilter.IN_LOCAL_STORAGE}):
                    dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITHOUT_STACKS,
                            new LibraryDao.ExtraFilter[]{LibraryDao.DaoExtraFilter.SDCARD_MOVABLE, LibraryDao.DaoExtraFilter.USER_REMOVABLE,
                                    LibraryDao.DaoExtraFilter.NOT_SIDELOADED, LibraryDao.FilePathExtraFilter.IN_SDACARD});
        }
        else {
            return moveExternal?dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITHOUT_STACKS,
                    new LibraryDao.ExtraFilter[]{LibraryDao.DaoExtraFilter.ADOPTIVE_SDCARD_MOVABLE, LibraryDao.DaoExtraFilter.USER_REMOVABLE,
                            LibraryDao.DaoExtraFilter.NOT_SIDELOADED, LibraryDao.FilePathExtraFilter.IN_LOCAL_STORAGE}):
                    dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITHOUT_STACKS,
                            new LibraryDao.ExtraFilter[]{LibraryDao.DaoExtraFilter.ADOPTIVE_SDCARD_MOVABLE, LibraryDao.DaoExtraFilter.USER_REMOVABLE,
                                    LibraryDao.DaoExtraFilter.NOT_SIDELOADED, LibraryDao.FilePathExtraFilter.IN_SDACARD});
        }

    }

    @Override
    protected void onSelectedItemCountChange() {

        // The changed count drives both the button state and its label. For example, 3 selected
        // items enable the button and label it with 3, while 0 disables it and labels it with 0.
        int changeCount = getChangedCount();
        if (changeCount > 0) {
            enableActionButton(true);
        } else {
            enableActionButton(false);
        }

        updateActionButtonText(mActivity.getString(R.string.ab_move_btn, changeCount));
    }
}
