/*
 * Lists items the user can remove from the device and deletes the selected ones. Items whose
 * manage key is in the given suggestions list are flagged as suggested. The per-product info is
 * the file size, which getExtraInfo adds up into a total-space message. A confirm dialog runs
 * through one listener for confirm, cancel and back. executeEditInBackground loads each selected
 * id as a locker product, removes it from the device and closes it.
 */
package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.view.NookDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SelectRemoveProductInterface implements ManageContentInterface
{
    private final LibraryConstants.MediaType[] desiredMediaType =
    {LibraryConstants.MediaType.ALL, LibraryConstants.MediaType.BOOKS, LibraryConstants.MediaType.MAGAZINES, LibraryConstants.MediaType.NEWSPAPERS, LibraryConstants.MediaType.KIDS, LibraryConstants.MediaType.COMICS,
            LibraryConstants.MediaType.CATALOGS, LibraryConstants.MediaType.VIDEOS, LibraryConstants.MediaType.APPS};

    private final LibraryConstants.SortType[] desiredSortType =
    {LibraryConstants.SortType.FILE_SIZE, LibraryConstants.SortType.MOST_RECENT, LibraryConstants.SortType.TITLE, LibraryConstants.SortType.AUTHOR};

    /**
     * Manage keys of items to flag as suggested. May be null, in which case nothing is flagged.
     */
    private final ArrayList<String> suggestions;

    public SelectRemoveProductInterface(final ArrayList<String> sgs)
    {
        suggestions = sgs;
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
        // A null list flags nothing. Otherwise an item is flagged when the list contains its
        // manage key.
        return suggestions != null && suggestions.contains(product.getManageKey());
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
        // The selected count is passed as a format argument to the remove button string.
        return ctx.getString(R.string.ab_remove_btn, selectedSize);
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
        return true;
    }

    @Override
    public void getConfirmDialog(final Context context, final Product product, final DialogInterface.OnClickListener listener)
    {
        // The same listener handles both buttons. The title string is reused for the positive
        // button.
        NookDialog.Builder b = new NookDialog.Builder(context);
        b.setTitle(R.string.remove_from_device);
        b.setMessage(R.string.delete_locker_item_hint_message);

        b.setPositiveButton(R.string.remove_from_device, listener);
        b.setNegativeButton(R.string.button_cancel, listener);
        // The dialog can be cancelled. Cancelling is sent to the listener as BUTTON_NEGATIVE, so
        // back or an outside tap follows the same path as Cancel.
        b.setCancelable(true);
        b.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        b.show();
    }

    @Override
    public Object getProductInfo(final Product product, final LibraryConstants.MediaType mediaType, final LibraryConstants.SortType sortType)
    {
        // File size per product. These Long values are what getExtraInfo adds up.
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
        // With an SD card path present, items are listed wherever they are stored.
        if (LaunchUtils.hasSdCardPath(NookApplication.getContext()))
        {
            return dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITHOUT_STACKS,
                         new LibraryDao.ExtraFilter[]{new LibraryDao.IsInShelfExtraFilter(profileInfo.getId()),
                         LibraryDao.DaoExtraFilter.USER_REMOVABLE, LibraryDao.DaoExtraFilter.NOT_SIDELOADED});
        }
        // Without an SD card path, a custom clause limits the list to items whose _data path
        // starts with the main file path, built by string concatenation.
        return dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITHOUT_STACKS,
                         new LibraryDao.ExtraFilter[]{new LibraryDao.CustomExtraFilter("_data LIKE '" + NookApplication.getMainFilePath() + "%'"),
                         new LibraryDao.IsInShelfExtraFilter(profileInfo.getId()),
                         LibraryDao.DaoExtraFilter.USER_REMOVABLE, LibraryDao.DaoExtraFilter.NOT_SIDELOADED});
    }

    @Override
    public boolean isProfileBased()
    {
        return true;
    }

    @Override
    public String getExtraInfo(final HashMap<String, Object> selectedProductMap)
    {
        // Values that are not Long are skipped, and a null map gives a total of 0. Example: {500L,
        // 1500L} gives 2000 bytes before formatting.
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
        final String humanReadableByteCount = DeviceUtils.humanReadableByteCount(selectedTotal, true);
        Context ctx = NookApplication.getContext();
        return ctx.getString(R.string.bulk_manage_total_space, humanReadableByteCount);
    }

    @Override
    public int executeEditInBackground(final Context context, final LibraryDao dao, final Profile.ProfileInfo profileInfo, final HashMap<String, Object> removeFromDeviceProduct, final HashMap<String, Object> addToDeviceProduct, final Set<String> removeFromDeviceSidToAdd, final Set<String> removeFromDeviceSidToRemove)
    {
        // Only the sixth argument, removeFromDeviceSidToAdd, is used. Each id is loaded with a
        // blocking call, removed, and its product closed before the next one.
        for (String ean : removeFromDeviceSidToAdd)
        {
            Product product = Products.newLockerProductFromEanBlocking(context, ean);
            Products.removeFromDevice(context, product);
            product.close();
        }
        // Returns 0 after the loop, since no removal result is checked.
        return 0;
    }
}
