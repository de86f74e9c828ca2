/*
 * Runs the edit mode that marks owned items as archived. The BOOKS, MAGAZINES, NEWSPAPERS and
 * ARCHIVED lists show in-cloud items without stacks, and an item starts checked if it is already
 * archived. On confirm, a background runnable archives each EAN from getAdds and deletes its local
 * file, then sends one analytics event, then unarchives each EAN from getDeletes that is still
 * archived. It then finishes with RESULT_OK on the UI thread.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.LibraryConstants.MediaType;
import com.lorvoro.lib.library.LibraryConstants.SortType;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.IOUtils;

public class ArchiveItemsModeHandler extends EditModeHandler {

    final String TAG = ArchiveItemsModeHandler.class.getSimpleName();

    @Override
    public void setupActionBar(Activity activity) {
        super.setupActionBar(activity);
        updateTitleText(activity.getString(R.string.bulk_manage_archive_title));
        updateActionButtonText(activity.getString(R.string.ab_update_btn, 0));
        // The button stays disabled until at least one item differs from its initial archived
        // state.
        enableActionButton(false);
    }

    @Override
    public boolean isBulkManageScreen() {
        return false;
    }

    @Override
    public void onActionConfirm() {
        // Product lookups block and files are deleted, so all of this runs on the background
        // handler and not on the UI thread.
        getBgHandler().post(new Runnable() {
            @Override
            public void run() {
                for (String ean : getAdds()) {
                    final Product product = Products.newLockerProductFromEanBlocking(mActivity, ean);
                    // The file path is read from the open product before the archive flag is set
                    // and before the product is closed; the file is then deleted.
                    String filePath = product.getLocalFilePath();
                    if (LibraryConstants.D_2) Log.d(TAG, "Archiving " + ean);
                    Products.updateArchived(mActivity, ean, true);

                    // Delete the file
                    IOUtils.deleteFile(filePath);
                    product.close();
                }

                // At most one event is sent per confirm, and none if nothing was archived. A
                // single EAN is reported by value with count 1; several are reported as "NA" with
                // their count, e.g. four archived items give one event carrying 4.
                if (getAdds().size() > 0) {
                    if (getAdds().size() == 1) {

                        String ean = getAdds().iterator().next();
                        LocalyticsUtils.getInstance().
                                reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.ARCHIVE,
                                        ean, "NA", "NA", 0, 1, "NA");
                    } else
                        LocalyticsUtils.getInstance().
                                reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.ARCHIVE,
                                        "NA", "NA", "NA", 0, getAdds().size(), "NA");
                }

                for (String ean : getDeletes()) {
                    final Product product = Products.newLockerProductFromEanBlocking(mActivity, ean);
                    // Only products that are still archived are unarchived. The update result is
                    // used only for debug logging.
                    if (product.isArchived()) {
                        boolean isUnarchived = Products.updateArchived(mActivity, ean, false);
                        if (LibraryConstants.D_2) Log.d(TAG, "Unarchiving " + ean + " isUnarchived: " + isUnarchived);
                    }
                    product.close();
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // cleanUpAndFinish touches the activity, so it is posted back to the UI
                        // thread after all database and file work is done.
                        cleanUpAndFinish(Activity.RESULT_OK);
                    }
                });
            }
        });
    }

    /* (non-Javadoc)
     * @see com.lorvoro.lib.library.view.EditModeHandler#isInitiallyEnabled(com.bn.nook.model.product.CursorBackedProduct)
     */
    @Override
    public boolean isInitiallyEnabled(CursorBackedProduct product) {
        // Each item's checked state starts out equal to its archived flag, so unchecking an
        // archived item asks for it to be unarchived.
        return product.isArchived();
    }

    @Override
    protected void onSelectedItemCountChange() {
        int count = getChangedCount();
        if (count > 0) {
            enableActionButton(true);
        } else {
            enableActionButton(false);
        }
        updateActionButtonText(mActivity.getString(R.string.ab_update_btn, count));
    }

    @Override
    public MediaType[] getDesiredMediaType() {
        return new MediaType[]{MediaType.BOOKS,
                MediaType.MAGAZINES,
                MediaType.NEWSPAPERS,
                MediaType.ARCHIVED};
    }

    /* (non-Javadoc)
     * @see com.lorvoro.lib.library.view.EditModeHandler#queryContent(com.lorvoro.library.common.dao.LibraryDao, com.lorvoro.lib.library.LibraryConstants.MediaType, com.lorvoro.lib.library.LibraryConstants.SortType)
     */
    @Override
    public Cursor queryContent(LibraryDao dao, MediaType mediaType, SortType sortType) {
    	// The IN_CLOUD extra filter and WITHOUT_STACKS limit the rows to single cloud items that
    	// can be archived one by one.
    	Cursor c =  dao.query(mediaType.getDaoMediaType(),
    							  sortType.getDaoSortType(),
    			   				  LibraryDao.DaoQueryType.WITHOUT_STACKS,
    			   				  new LibraryDao.ExtraFilter[]{LibraryDao.DaoExtraFilter.IN_CLOUD}
                                  );
    	return c;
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
        // The tri-box is turned on here, together with the mark-all hint returned by
        // getSupportText.
        return true;
    }
}
