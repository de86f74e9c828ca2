/*
 * Lists library items that can be moved between local storage and the SD card, and moves the
 * selected ones in one batch. The constructor flag picks the direction. That flag is read in two
 * places: queryContentInBackground uses it to choose which storage the listed items must come
 * from, and executeEditInBackground uses it to choose the move call and the analytics action.
 * Per-product info is the file size, and getTotalBytesSelected adds up the Long values in a
 * selection map for both the summary text and the move call.
 */
package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.MoveFilesManager;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.HashMap;
import java.util.Set;

public class SelectMoveToSDProductInterface implements ManageContentInterface
{
    /**
     * Media type tabs offered by this screen; getDesiredMediaType returns this same array
     * instance.
     */
    private final LibraryConstants.MediaType[] desiredMediaType =
    {LibraryConstants.MediaType.ALL, LibraryConstants.MediaType.BOOKS, LibraryConstants.MediaType.MAGAZINES, LibraryConstants.MediaType.NEWSPAPERS, LibraryConstants.MediaType.KIDS, LibraryConstants.MediaType.COMICS,
            LibraryConstants.MediaType.CATALOGS, LibraryConstants.MediaType.VIDEOS, LibraryConstants.MediaType.APPS};

    /**
     * FILE_SIZE is listed first and is also what getDefaultSortType returns.
     */
    private final LibraryConstants.SortType[] desiredSortType =
    {LibraryConstants.SortType.FILE_SIZE, LibraryConstants.SortType.MOST_RECENT, LibraryConstants.SortType.TITLE, LibraryConstants.SortType.AUTHOR};

    /**
     * True moves local items to the SD card; false moves SD card items to local storage. It is set
     * once in the constructor and read by the query and the edit.
     */
    private boolean moveToExternal;

    public SelectMoveToSDProductInterface(boolean toExternal)
    {
        moveToExternal = toExternal;
    }

    @Override
    public boolean isContentInitSelected(final Product product)
    {
        return false;
    }

    @Override
    public boolean isShowingProductTitle()
    {
        return false;
    }

    @Override
    public void showLimitMessage(boolean show)
    {
    }

    @Override
    public void done()
    {
    }

    @Override
    public boolean supportMultiSelect()
    {
        return true;
    }

    @Override
    public boolean supportSelectAll()
    {
        return true;
    }

    @Override
    public boolean supportShowInShelfFilter()
    {
        return true;
    }

    @Override
    public boolean supportShowDownloadItemOnlyFilter()
    {
        return false;
    }

    @Override
    public int getMaxLimitCount()
    {
        return -1;
    }

    @Override
    public int getMinLimitCount()
    {
        return -1;
    }

    @Override
    public boolean isContentSuggested(final Product product)
    {
        return false;
    }

    @Override
    public LibraryBaseViewModel.TitlesType getInitialType()
    {
        return LibraryBaseViewModel.TitlesType.ALL;
    }

    @Override
    public String getActionString(final int selectedSize)
    {
        Context ctx = NookApplication.getContext();
        // The selected count is passed as a format argument to the move button string.
        return ctx.getString(R.string.ab_move_btn, selectedSize);
    }

    @Override
    public Intent getResultIntent()
    {
        return null;
    }

    @Override
    public IntentFilter getIntentFilter()
    {
        return null;
    }

    @Override
    public LibraryConstants.MediaType[] getDesiredMediaType()
    {
        return desiredMediaType;
    }

    @Override
    public LibraryConstants.SortType[] getDesiredSortType()
    {
        return desiredSortType;
    }

    @Override
    public LibraryConstants.SortType getDefaultSortType()
    {
        return LibraryConstants.SortType.FILE_SIZE;
    }

    @Override
    public boolean hasConfirmDialog()
    {
        return false;
    }

    @Override
    public void getConfirmDialog(final Context context, final Product product, final DialogInterface.OnClickListener listener)
    {
    }

    @Override
    public Object getProductInfo(final Product product, final LibraryConstants.MediaType mediaType, final LibraryConstants.SortType sortType)
    {
        // The value kept per product is its file size. getTotalBytesSelected only adds up Long
        // values, so these sizes are what the totals count.
        return product.getFileSize();
    }

    @Override
    public int getUnQueriedSelectedCount(int size)
    {
        return 0;
    }

    @Override
    public boolean supportShowSampleFilter()
    {
        return true;
    }

    @Override
    public Cursor queryContentInBackground(final LibraryDao dao, final Profile.ProfileInfo profileInfo, final LibraryConstants.MediaType mediaType, final LibraryConstants.SortType sortType)
    {
        // Adopted storage changes which movable filter applies. The check runs on every query, so
        // a storage change is picked up on the next query.
        boolean isAdoptedStorage = LaunchUtils.isAdaptiveStorageSupport(NookApplication.getContext());

        // Filters: items on the profile's shelf, movable under the current storage mode,
        // user-removable and not sideloaded, plus a path filter chosen by direction. When moving
        // to external, only items in local storage are listed; otherwise only items on the SD card
        // are listed.
        return dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITHOUT_STACKS, new LibraryDao.ExtraFilter[] {
                new LibraryDao.IsInShelfExtraFilter(profileInfo.getId()),
                isAdoptedStorage ? LibraryDao.DaoExtraFilter.ADOPTIVE_SDCARD_MOVABLE : LibraryDao.DaoExtraFilter.SDCARD_MOVABLE,
                LibraryDao.DaoExtraFilter.USER_REMOVABLE, LibraryDao.DaoExtraFilter.NOT_SIDELOADED,
                moveToExternal ? LibraryDao.FilePathExtraFilter.IN_LOCAL_STORAGE : LibraryDao.FilePathExtraFilter.IN_SDACARD});
    }

    @Override
    public boolean isProfileBased()
    {
        return true;
    }

    @Override
    public String getExtraInfo(final HashMap<String, Object> selectedProductMap)
    {
        // Sums the Long values of the selection, then formats the byte total through
        // DeviceUtils.humanReadableByteCount with its second argument set to true.
        final String humanReadableByteCount = DeviceUtils.humanReadableByteCount(getTotalBytesSelected(selectedProductMap), true);
        Context ctx = NookApplication.getContext();
        return ctx.getString(R.string.bulk_manage_total_space, humanReadableByteCount);
    }

    @Override
    public int executeEditInBackground(final Context context, final LibraryDao dao, final Profile.ProfileInfo profileInfo, final HashMap<String, Object> moveToSDProduct, final HashMap<String, Object> removeFromSDProduct, final Set<String> moveToSDSidToAdd, final Set<String> moveToSDSidToRemove)
    {

        boolean isSuccess = false;

        // Both move calls take the ids from moveToSDSidToAdd and a byte total computed from the
        // fifth argument map, removeFromSDProduct.
        if (moveToExternal)
        {
            isSuccess = MoveFilesManager.getInstance().moveBooksToSDCard(context, moveToSDSidToAdd, getTotalBytesSelected(removeFromSDProduct));
        }
        else
        {
            isSuccess = MoveFilesManager.getInstance().moveBooksToInternal(context, moveToSDSidToAdd, getTotalBytesSelected(removeFromSDProduct));
        }


        //Localytics report
        if (moveToSDSidToAdd.size() == 1)
        {
            String title = moveToSDSidToAdd.iterator().next();
            LocalyticsUtils.reportLibraryModified(moveToExternal ? LocalyticsUtils.LibraryModifiedAction.EXTERNAL : LocalyticsUtils.LibraryModifiedAction.INTERNAL, title, "NA", "NA", 1, 0, "NA");
        } else if (moveToSDSidToAdd.size() > 0)
        {
            LocalyticsUtils.reportLibraryModified(moveToExternal ? LocalyticsUtils.LibraryModifiedAction.EXTERNAL : LocalyticsUtils.LibraryModifiedAction.INTERNAL, "NA", "NA", "NA", moveToSDSidToAdd.size(), 0, "NA");
        }

        // Maps the move result to 0 on success and -1 on failure.
        return isSuccess ? 0 : -1;
    }


    /**
     * Returns 0 for a null or empty map. Values that are not Long are skipped. Example: values
     * {1024L, 2048L, "x"} give 3072.
     */
    private long getTotalBytesSelected(final HashMap<String, Object> selectedProductMap)
    {
        long selectedTotal = 0;
        if (selectedProductMap != null)
        {
            for (Object object : selectedProductMap.values())
            {
                if (object instanceof Long)
                {
                    selectedTotal += ((Long)object).longValue();
                }
            }
        }

        return selectedTotal;
    }
}
