/*
 * Builds the home shelf list in stages. Two worker threads query the library for non-issues and
 * issues into shared cursor fields; the caller waits for both, then converts both cursors through
 * one filter into an EAN-keyed map. Recent recommendations from the shop search provider are
 * merged next, then user guides are queried and converted on the calling thread, all cursors are
 * closed, and the map's values are returned sorted by the recent-items comparator. The main
 * overload is synchronized because every call reuses the same cursor fields.
 */
package com.lorvoro.home.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TimingLogger;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.model.QueryHelper;
import com.bn.nook.model.product.Product;
import com.google.android.gms.common.util.ArrayUtils;
import com.lorvoro.encore.D;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryDao.DaoMediaType;
import com.lorvoro.library.common.dao.LibraryDao.DaoQueryType;
import com.lorvoro.library.common.dao.LibraryDao.DaoSortType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.TreeSet;

/**
 * Loads new, recent, recommended and user guide items, querying issues and
 * non-issues on parallel threads.
 */
public class NewAndRecentLoader {

	public static final String TAG = NewAndRecentLoader.class.getSimpleName();

	/**
	 * Selection argument for the hash_id=? condition used by the recommendation query.
	 */
	private static final String[] RECOMMENDATIONS_WHERE_ARGUMENTS = new String[] { "com.bn.nook.cloud.impl.RecommendSyncAdpater" };

    /**
     * Per-type cap passed to every filter; copied from Constant when the loader is created.
     */
    private int mPerTypeItemsLimit = Constant.PER_TYPE_ITEMS_LIMIT;
    
    private final ContentResolver mResolver;
    private final NookHomeWidgetConverter mConverter;

	/**
	 * Written by the worker threads and read only after both have been joined.
	 */
	private Cursor mNonIssueCursor;
	private Cursor mIssueCursor;
	private LibraryDao mLibraryDao;

	/**
	 * Created once per loader and reused by every call.
	 */
	private final NookHomeWidgetConverter.RecentItemsComparator mRecentItemsComparator = new NookHomeWidgetConverter.RecentItemsComparator();
	private final NookHomeWidgetConverter.RecommendedItemConverter mRecommendedItemConverter = new NookHomeWidgetConverter.RecommendedItemConverter();

	public NewAndRecentLoader(Context context, LibraryDao libraryDao,
			ContentResolver resolver) {
		mLibraryDao = libraryDao;
		mResolver = resolver;
		mConverter = new NookHomeWidgetConverter(context);
	}

    /**
     * The shortcut picker's form, from the older home settings: comics and kids books count as
     * books, and TV show issues take the fourth issue count. Movies have no shelf of their own here.
     */
    public ArrayList<Product> loadRecentOrNewItems(Context context, TreeSet<String> hiddenSet, boolean showBooks,
            boolean showApps, boolean showMovies, boolean showDocuments, int newspaperIssues, int magazineIssues,
            int tvShowIssues, int catalogIssues, boolean showRecommended, boolean includeLendingIssues) {
        // Forwards with no extra filters; an empty varargs array is non-null, so IS_SHOW_ON_HOME
        // is the only extra filter.
        return loadRecentOrNewItems(context, hiddenSet, showBooks, showApps, showBooks, showBooks, showDocuments,
                newspaperIssues, magazineIssues, tvShowIssues, catalogIssues, showRecommended, includeLendingIssues);
    }

    public synchronized ArrayList<Product> loadRecentOrNewItems(Context context, TreeSet<String> hiddenSet, boolean hideHiddenItems,
            boolean exculudePastDueV2, boolean includePurchased, boolean includeSampleItems, boolean orderByDateAdded,
            int minRating, int maxRating, int minPrice, int maxPrice, boolean includeRecommended, boolean includeLendingIssues,
            LibraryDao.ExtraFilter... extraFilters) {
        long startTime = System.currentTimeMillis();
        LinkedHashMap<String, Product> productsMap = new LinkedHashMap<String, Product>();
		// Used for both library cursors; it passes the caller's orderByDateAdded, where the user
		// guide filter below forces true.
		final NookHomeWidgetConverter.ParcelableProductFilter converterFilter = new NookHomeWidgetConverter.ParcelableProductFilter(context, hiddenSet, hideHiddenItems,
				exculudePastDueV2, includePurchased, includeSampleItems, orderByDateAdded, true, true, minRating, maxRating, minPrice, maxPrice, mPerTypeItemsLimit);
		final int PER_TYPE_SIZE = mPerTypeItemsLimit;
		// Do regular query on a background thread, and add the results to a
		// results map
		// in order to properly filter on status.
		final LinkedHashMap<String, Product> result = new LinkedHashMap<String, Product>();
        TimingLogger timings = new TimingLogger(TAG, "loadRecentOrNewItems");
        // Every library query in this call adds IS_SHOW_ON_HOME to the caller's filters; a null
        // array yields just that filter.
        final LibraryDao.ExtraFilter[] filtersNoStacks = (extraFilters != null)
                ? ArrayUtils.appendToArray(extraFilters, LibraryDao.HomeItemsExtraFilter.IS_SHOW_ON_HOME)
                : new LibraryDao.ExtraFilter[]{LibraryDao.HomeItemsExtraFilter.IS_SHOW_ON_HOME};
		Thread nonIssueThread = new Thread("LoadNonIssueThread") {
			@Override
			public void run() {
				super.run();
				Log.d(TAG, "nonIssueThread start");
				// Both workers and the caller add splits to one TimingLogger, so worker splits are
				// taken under its lock.
				synchronized (timings) {
					timings.addSplit(("nonIssueThread start"));
				}
				// Passes five times the per-type cap, 75 with the default of 15; the issue query
				// gets no such count.
				mNonIssueCursor = mLibraryDao.query(
						DaoMediaType.ACTIVE_SHELF_NOT_ISSUES,
						DaoSortType.ACTIVE_SHELF_MOST_RECENT_OR_NEW,
						DaoQueryType.WITHOUT_STACKS, PER_TYPE_SIZE * 5,
						filtersNoStacks);
                synchronized (timings) {
                    timings.addSplit(("Query non-issues"));
                }
				if (mNonIssueCursor != null) {
					Log.d(TAG, "non-issues query size = " + mNonIssueCursor.getCount() + " result = "
							+ result.size());
				}
			}
		};
		Thread issueThread = new Thread("LoadIssueThread") {
			@Override
			public void run() {
				super.run();
				Log.d(TAG, "issueThread start");
				synchronized (timings) {
					timings.addSplit(("issueThread start"));
				}
				mIssueCursor = mLibraryDao.query(DaoMediaType.ACTIVE_SHELF_ISSUES,
						DaoSortType.ACTIVE_SHELF_MOST_RECENT_OR_NEW, DaoQueryType.WITHOUT_STACKS, filtersNoStacks);
                synchronized (timings) {
                    timings.addSplit(("Query issues"));
                }
				if (mIssueCursor != null) {
					Log.d(TAG, "Issues query size = " + mIssueCursor.getCount() + " result = " + result.size());
				}
			}
		};
		try {
			nonIssueThread.start();
			issueThread.start();

			// Joining both before converting gives the caller a consistent view of the cursor
			// fields the workers wrote.
			nonIssueThread.join();
			issueThread.join();
		} catch (InterruptedException e) {
			// On interruption the method still goes on to convert whatever cursors are set.
			e.printStackTrace();
		}

		// Must follow the joins, since it reads both cursor fields.
		convertCursors(converterFilter, result, timings);
		// Load the rest after cursor query
		if (includeRecommended) {
			// Load recommended items
			load(mResolver, ShopItems.SearchProducts.CONTENT_URI,
					QueryHelper.SEARCH_RESULTS_PROJECTION, "hash_id=?",
					RECOMMENDATIONS_WHERE_ARGUMENTS, null,
					mRecommendedItemConverter, productsMap);
			for (Product p : productsMap.values()) {
				final String ean = p.getEan();
				// Filter based on the result map, hidden set and date added
                if (!TextUtils.isEmpty(ean)
                        && (result.containsKey(p.getEan()) || (hiddenSet != null && hiddenSet.contains(ean))) ||
                        (System.currentTimeMillis() - p.getDateAdded()) >= (14 * DateUtils.DAY_IN_MILLIS)) {
                    // By operator precedence, an item is skipped when its EAN is non-empty and
                    // already in result or hidden, or, regardless of EAN, when it was added 14
                    // days (1,209,600,000 ms) ago or more; library products therefore win over
                    // recommendations with the same EAN.
                    continue;
                }
                result.put(ean, p);
			}
		}
        timings.addSplit(("Query and covert Recommend"));
		Log.d(TAG, "after recommended, result size = " + result.size());
		// Same as converterFilter except that its orderByDateAdded argument is always true.
		final NookHomeWidgetConverter.ParcelableProductFilter userGuideFilter = new NookHomeWidgetConverter.ParcelableProductFilter(context, hiddenSet, hideHiddenItems,
				exculudePastDueV2, includePurchased, includeSampleItems, true, true, true, minRating, maxRating, minPrice, maxPrice, mPerTypeItemsLimit);
		// Load user guides
		final LibraryDao.ExtraFilter[] userGuideFilters = ArrayUtils.appendToArray(filtersNoStacks,
		        LibraryDao.DaoExtraFilter.USER_GUIDE);

		// Runs on the calling thread after the workers, querying DOCS with the home filters plus
		// USER_GUIDE; results go into the same map.
		Cursor userGuideCursor = mLibraryDao.query(DaoMediaType.DOCS,
				DaoSortType.ACTIVE_SHELF_MOST_RECENT_OR_NEW,
				DaoQueryType.WITHOUT_STACKS, userGuideFilters);
        timings.addSplit(("Query UG"));
		Log.d(TAG, "user guide = " + (userGuideCursor != null ? userGuideCursor.getCount() : 0) + " result = " + result.size());
		// pass result map to convert results
		mConverter.convert(userGuideCursor, userGuideFilter, result);
		Log.d(TAG, "result = " + result.size());
        timings.addSplit(("Convert UG"));
        // Close cursor to free up memory
        if (mNonIssueCursor != null) mNonIssueCursor.close();
        // Cursors are closed only after every conversion has finished with them.
        if (mIssueCursor != null) mIssueCursor.close();
        if (userGuideCursor != null) userGuideCursor.close();
        timings.addSplit(("Close cursor"));
		// Sort the final list
		ArrayList<Product> sortedProducts = new ArrayList<Product>(
				result.values());
		// The final order comes from the comparator alone, not from the map's insertion order.
		Collections.sort(sortedProducts, mRecentItemsComparator);
        timings.addSplit(("Sort items"));
        timings.dumpToLog();
		Log.d(TAG, "loadRecentOrNewItems time: "
				+ (System.currentTimeMillis() - startTime) + "ms size:" + result.size());
		return sortedProducts;
	}

	/**
	 * Queries a content provider, converts every row into result with the given converter, and
	 * closes the cursor; a null cursor is passed on to convert as is.
	 */
	private void load(ContentResolver resolver, Uri uri, String[] projection,
			String where, String[] whereArgs, String sort,
			NookHomeWidgetConverter.Converter converter, LinkedHashMap<String, Product> result) {
		if (D.D) {
			Log.d(TAG, "Loading uri: '" + uri + "'");
			Log.d(TAG, "where:'" + where + "'");
		}
		Cursor c = resolver.query(uri, projection, where, whereArgs, sort);
		mConverter.convert(c, converter, result);
		if (c != null) c.close();
	}

	/**
	 * Converts non-issues before issues through the same filter into one map; call only after both
	 * worker threads have finished.
	 */
	private void convertCursors(final NookHomeWidgetConverter.ParcelableProductFilter filter, final LinkedHashMap<String, Product> eanMap, TimingLogger timings) {
		mConverter.convert(mNonIssueCursor, filter, eanMap);
        if (mNonIssueCursor != null) {
            timings.addSplit(("Convert non-issues:" + mNonIssueCursor.getCount()));
        }
		if (eanMap != null) {
            Log.d(TAG, "after convert non-issues result = " + eanMap.size());
        }
		Log.d(TAG, "nonIssueThread compelete");
		mConverter.convert(mIssueCursor, filter, eanMap);
        if (mIssueCursor != null) {
            timings.addSplit(("Convert Issues:" + mIssueCursor.getCount()));
        }
		if (eanMap != null) {
            Log.d(TAG, "after convert issues items result = " + eanMap.size());
        }
		Log.d(TAG, "issueThread compelete");
	}

}
