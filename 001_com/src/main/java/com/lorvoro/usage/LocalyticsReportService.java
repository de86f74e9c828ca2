/*
 * Produces library usage analytics in the background. Callers hand an intent to enqueueWork, and
 * the JobIntentService later runs onHandleWork on a worker thread. That method reads item and
 * shelf counts for the current profile through LibraryDao and pairs them with the library view
 * settings carried as intent extras. The results go to LocalyticsUtils twice: once as a
 * library-viewed event and once as profile attributes. The small count getters are public wrappers
 * over LibraryDao that onHandleWork calls in turn.
 */
package com.lorvoro.usage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.CrashTracker;
import com.lorvoro.library.common.dao.LibraryDao;

public class LocalyticsReportService extends JobIntentService {
    public static final String TAG = LocalyticsReportService.class.getSimpleName();

    /**
     * Uses the application context so the queued work does not keep a reference to an activity;
     * 50000 is the job ID that JobIntentService ties to this service class.
     */
    public static void enqueueWork(Context context, Intent intent) {
        CrashTracker.leaveBreadcrumb(TAG + " enqueueWork");
        // WakeLock will be acquired within JobIntentService.
        JobIntentService.enqueueWork(context.getApplicationContext(), LocalyticsReportService.class, 50000, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        CrashTracker.leaveBreadcrumb(TAG + " onHandleWork");

        String cmd = intent.getDataString();
        Log.d(TAG, "onHandleIntent dataString = " + cmd);

        // Only this exact data string triggers a report; any other string, or a null one, makes
        // the call a no-op because equals is called on the constant.
        if ("report://bn.ereader/library".equals(cmd)) {
            ContentResolver resolver = getContentResolver();
            long profileId = Profile.getCurrentProfileInfo(resolver).getId();

            int numberOfShelves = getNumberOfCustomShelves(resolver, profileId);
            int numberOfSideloads = getSideloadedItemCount(resolver);
            int numberOfPurchases = getPurchaseItemCount(resolver, profileId);
            int numberOfSamples = getNumberOfSampleItems(resolver, profileId);
            // Differs from totalItems below: it adds unarchived purchases for the profile to
            // sideloads counted across all, and leaves samples out.
            int totalUnarchivedItems = getTotalNumberOfUnarchivedItems(resolver, profileId);
            // For example, 10 purchases, 3 sideloads and 2 samples give 15.
            int totalItems = numberOfPurchases + numberOfSideloads + numberOfSamples;
            // Missing extras fall back to the defaults given here: library stacks, author stacks,
            // samples and shelved items default to on, the other flags to off, and the two strings
            // to null.
            String filterType = intent.getStringExtra("KEY_FILTER_TYPE");
            String sortType = intent.getStringExtra("KEY_SORT_TYPE");
            boolean categoriesEnable = intent.getBooleanExtra("KEY_CATEGORIES_ENABLE", false);
            boolean stackEnable = intent.getBooleanExtra("KEY_LIBRARY_STACKS_ENABLE", true);
            boolean shelfStackEnable = intent.getBooleanExtra("KEY_SHELF_STACKS_ENABLE", false);
            boolean authorStackEnable = intent.getBooleanExtra("KEY_AUTHOR_STACKS_ENABLE", true);
            boolean downloadedOnly = intent.getBooleanExtra("KEY_DOWNLOADED_ONLY", false);
            boolean unreadOnly = intent.getBooleanExtra("KEY_UNREAD_ONLY", false);
            boolean showSamples = intent.getBooleanExtra("KEY_SHOW_SAMPLES", true);
            boolean showShelved = intent.getBooleanExtra("KEY_SHOW_SHELVED", true);
            boolean viewStyleIsGrid = intent.getBooleanExtra("KEY_VIEW_STYLE_IS_GRID", false);

            Log.d(TAG, "numberOfCustomShelves = " + numberOfShelves + " filterType = " + filterType + " sortType = " + sortType +
                    " totalItem = " + totalItems + " sideloadedItems = " + numberOfSideloads +
                    " categoriesEnable = " + categoriesEnable + " stackEnable = " + stackEnable +
                    " shelfStackEnable = " + shelfStackEnable + " authorStackEnable = " + authorStackEnable +
                    " downloadedOnly = " + downloadedOnly + " unreadOnly = " + unreadOnly +
                    " showSamples = " + showSamples + " showShelved = " + showShelved +
                    " viewStyleIsGrid = " + viewStyleIsGrid + " purchasedItems = " + numberOfPurchases +
                    " numberOfSamples = " + numberOfSamples);

            // The viewed event receives the unarchived total rather than totalItems, while the
            // attribute call below receives totalItems.
            LocalyticsUtils.reportLibraryViewed(numberOfShelves, filterType, sortType, totalUnarchivedItems,
                    numberOfSideloads, categoriesEnable, stackEnable, shelfStackEnable, authorStackEnable,
                    downloadedOnly, unreadOnly, showSamples, showShelved, viewStyleIsGrid);

            // report number of items in library data
            LocalyticsUtils.reportLibraryProfileAttribute(totalItems, numberOfPurchases, numberOfSideloads, numberOfSamples);
        }
    }

    public int getNumberOfCustomShelves(ContentResolver resolver, long profileId) {
        return LibraryDao.getNumberOfShelves(resolver, profileId);
    }

    /**
     * Sum of two separate queries: unarchived purchases for this profile plus sideloads counted
     * without a profile filter.
     */
    public int getTotalNumberOfUnarchivedItems(ContentResolver resolver, long profileId) {
        return LibraryDao.getNumberOfUnarchivedPurchased(resolver, profileId) + LibraryDao.getNumberOfSideloadsInAll(resolver);
    }

    public int getPurchaseItemCount(ContentResolver resolver, long profileId) {
        return LibraryDao.getNumberOfPurchased(resolver, profileId);
    }

    /**
     * Takes no profile ID, so this count is the same whichever profile is current.
     */
    public int getSideloadedItemCount(ContentResolver resolver) {
        return LibraryDao.getNumberOfSideloads(resolver);
    }

    public int getNumberOfSampleItems(ContentResolver resolver, long profileId) {
        return LibraryDao.getNumberOfSamples(resolver, profileId);
    }
}
