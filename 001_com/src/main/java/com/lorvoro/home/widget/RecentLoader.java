/*
 * Loads recent items through NewAndRecentLoader, then reloads while the result holds items with no
 * last reading position in either the sync or the local database. Each reload adds an SQL NOT IN
 * filter on their EANs, so the next load fills those slots with other items. After at most 12
 * loads any remaining such items are dropped locally, and the list is cut to mMaxItemCount when
 * that limit is set.
 */
package com.lorvoro.home.widget;

import android.content.ContentResolver;
import android.content.Context;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.FormatUtils;
import com.bn.nook.util.LRPUtils;
import com.google.android.gms.common.util.ArrayUtils;
import com.lorvoro.library.common.dao.LibraryDao;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class RecentLoader extends NewAndRecentLoader {

    /**
     * -1 means no limit; setMaxItemCount ignores zero and negative values, so once set the limit
     * can only change to another positive value.
     */
    private int mMaxItemCount = -1;

    public RecentLoader(Context context, LibraryDao libraryDao, ContentResolver cr) {
        super(context, libraryDao, cr);
    }

    @Override
    public ArrayList<Product> loadRecentOrNewItems(Context context,
            TreeSet<String> eanSet, boolean loadSampleBook, boolean loadFreemiumBook,
            boolean loadDownloadingProduct, boolean forActiveShelf,
            boolean preferNewDownloadApps, int contentOrientation, int finishedLimit,
            int isSideloaded, int hideNonLaunchable, boolean hideNCXAccount,
            boolean excludeSecondaryProducts, LibraryDao.ExtraFilter... extraFilters) {
        int i = 0;
        ArrayList<Product> tempResult = null;
        List<String> readBooks;

        // Reload while items without a reading position are found, excluding them each time
        do {
            tempResult = super.loadRecentOrNewItems(context, eanSet, loadSampleBook,
                    loadFreemiumBook, loadDownloadingProduct, forActiveShelf,
                    preferNewDownloadApps, contentOrientation, finishedLimit, isSideloaded,
                    hideNonLaunchable, hideNCXAccount, excludeSecondaryProducts, extraFilters);
            // readBooks holds the EANs that filterUnreadItems found without a reading position.
            readBooks = filterUnreadItems(context, tempResult);
            if (readBooks == null || readBooks.size() == 0) {
                break;
            }
            // i counts passes that found such items, so the twelfth one stops reloading and
            // returns tempResult minus those EANs, which can leave the list shorter than a full
            // load.
            if (++i >= 12) {
                Log.d(TAG, "loadRecentOrNewItems will over 12 Times in do-while loop...");
                ArrayList<Product> result = new ArrayList<Product>();
                for (Product item : tempResult) {
                    if (!readBooks.contains(item.getEan())) {
                        result.add(item);
                    }
                }
                return result;
            }
            // The filter is appended to the existing ones, so each pass keeps excluding every EAN
            // rejected earlier.
            LibraryDao.CustomExtraFilter filter = new LibraryDao.CustomExtraFilter("l.ean NOT IN ("
                    + FormatUtils.toSqlEscapeCommaSeparatedString(readBooks) + ")");
            if (extraFilters != null) {
                extraFilters = ArrayUtils.appendToArray(extraFilters, filter);
            } else {
                extraFilters = new LibraryDao.ExtraFilter[] { filter };
            }
        } while (true);

        // A list exactly mMaxItemCount long is also copied, and a shorter one is returned as
        // loaded; with a limit of 6, a list of 9 becomes its first 6 items.
        if (mMaxItemCount > 0 && tempResult.size() >= mMaxItemCount) {
            ArrayList<Product> result = new ArrayList<Product>(tempResult.subList(0, mMaxItemCount));
            return result;
        }
        return tempResult;
    }

    public void setMaxItemCount(int maxItemCount) {
        if (maxItemCount > 0) {
            mMaxItemCount = maxItemCount;
        }
    }

    private List<String> filterUnreadItems(Context context, ArrayList<Product> items) {
        List<String> result = new ArrayList<String>();
        // Reading positions are looked up for the current profile's account.
        long accountId = Profile.getCurrentProfileInfo(context.getContentResolver()).getId();
        int checkCount = 0;
        for (Product product : items) {
            try {
                if (LRPUtils.isLRPExistInSyncDB(context, accountId, product.getEan())
                        || LRPUtils.isLRPExistInLocalDB(context, accountId, product.getEan())) {
                    // already read
                } else {
                    result.add(product.getEan());
                }
            } catch (Exception ex) {
            }
            checkCount++;
            // Stops early once mMaxItemCount items have been checked and all had positions; at -1
            // the count never matches and every item is checked. With a limit of 5 and the first
            // five all read, the empty result ends the reload loop.
            if (checkCount == mMaxItemCount && result.size() == 0) {
                break;
            }
        }
        return result;
    }
}
