/*
 * Bulk action that sets the reading state of library titles to finished or to not started, with
 * the direction fixed once by the constructor flag. query lists only titles in the opposite state,
 * with samples and preorder items left out, and only sideloaded titles for a profile that is
 * limited to sideloaded content. execute walks the sixth-argument ean set, updates each title's
 * last reading point and reports one analytics event per title. It then sends a single refresh
 * broadcast and a single cloud sync request.
 */
package com.lorvoro.lib.library.manage;

import com.lorvoro.app.lib.R;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import app.model.ProfileHelper;
import app.model.KidsMode;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.CloudHandler;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.RefreshUtils;
import com.lorvoro.lib.library.MediaType;
import com.lorvoro.lib.library.SortOrder;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.AnalyticsManager;
import com.peldavex.entity.ProductDTOKey;

import library.LibraryDataSource;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import app.lrp.LastReadingPointManager;

public class MarkReadInterface implements ContentSelectInterface {
    private final MediaType[] mediaTypes = {
            MediaType.ALL,
            MediaType.AUDIOBOOKS,
            MediaType.BOOKS,
            MediaType.CATALOGS,
            MediaType.COMICS,
            MediaType.KIDS,
            MediaType.MAGAZINES,
            MediaType.DOCS,
            MediaType.NEWSPAPERS};

    private final SortOrder[] sortTypes = {
            SortOrder.MOST_RECENT,
            SortOrder.TITLE,
            SortOrder.AUTHOR};

    /**
     * True marks the chosen titles finished, false marks them not started; the flag also picks the
     * query filter, the button label and the analytics event name.
     */
    private final boolean markRead;

    public MarkReadInterface(boolean markRead) {
        this.markRead = markRead;
    }

    @Override
    public String summary(Map<String, ProductDTOKey> set) {
        // No summary line; returns an empty string, not null.
        return "";
    }

    @Override
    public int execute(Context context, LibraryDao libraryDao,
                       ProfileHelper.AccountState currentProfile,
                       Map<String, ProductDTOKey> ignored,
                       Map<String, ProductDTOKey> stagedProducts,
                       Set<String> eansToClear,
                       Set<String> ignored2) {

        // Only the sixth parameter is read, and the staged maps and the last set are ignored; an
        // empty set skips the loop, but the refresh and sync below still run.
        for (String ean : eansToClear) {
            if (markRead) {
                LastReadingPointManager.markFinished(ean, currentProfile.account, false);

            } else {
                LastReadingPointManager.markNotStarted(ean, currentProfile.account, false);
            }

            // The shared analytics record is set to non-sample before each report, which fits the
            // HIDE_SAMPLE filter in query that keeps samples off the list.
            AnalyticsManager.getLibraryModifiedData().isSample = "No";
            AnalyticsManager.reportLibraryModified(markRead ? "MARK_READ" : "MARK_UNREAD", ean);
        }
        // Runs once after all titles are updated, not once per title.
        RefreshUtils.sendRefreshBroadcast(context);
        CloudHandler.requestSync(context, -1);
        return 0;
    }

    @Override
    public boolean isSelectable(ProductDTOKey key) {
        return false;
    }

    @Override
    public Intent createIntent() {
        return null;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return null;
    }

    @Override
    public LibraryDataSource.TitlesType getScope() {
        return LibraryDataSource.TitlesType.ALL;
    }

    @Override
    public boolean isPreselected(ProductDTOKey key) {
        return false;
    }

    @Override
    public Cursor query(LibraryDao libraryDao, ProfileHelper.AccountState currentProfile, MediaType mediaType, SortOrder sort) {
        // If mediaType or sort is null, no query is run and a null cursor is returned.
        if (mediaType != null && sort != null) {
            ArrayList<LibraryDao.QueryFilter> productFilter = new ArrayList<>();
            productFilter.add(new LibraryDao.ColumnSpec(null, "(CASE WHEN isSubscription=1 THEN subscriptionTitle ELSE title END) AS stackTitle"));
            // Lists the opposite state: marking read shows unread titles, and marking unread shows
            // read ones.
            productFilter.add(markRead ? LibraryDao.ProductFilter.SHOW_UNREAD : LibraryDao.ProductFilter.SHOW_READ);
            productFilter.add(LibraryDao.ProductFilter.HIDE_SAMPLE);
            productFilter.add(LibraryDao.ProductFilter.DTO_KEY_ONLY);
            productFilter.add(LibraryDao.ProductFilter.NOT_PREORDER_ITEM);
            // The sideloaded-only check uses the current profile's id.
            if(KidsMode.isSideloadedOnly(NookApplication.getContext(), currentProfile.getProfileId())) {
                productFilter.add(LibraryDao.ProductFilter.ONLY_SIDELOADED);
            }

            // The filters are copied into an array of exact size so they can be passed as the
            // varargs of query.
            LibraryDao.QueryFilter[] products = new LibraryDao.QueryFilter[productFilter.size()];
            productFilter.toArray(products);

            return libraryDao.query(mediaType.getDaoMediaType(), sort.getDaoSortType(), LibraryDao.StackMode.WITHOUT_STACKS, products);
        }
        return null;
    }

    @Override
    public boolean allowsBulkAction() {
        return true;
    }

    @Override
    public String getActionLabel(int selectedCount) {
        // selectedCount is formatted into the label; for example, markRead=false with 3 selected
        // uses the not-started string with the number 3.
        if (!markRead) {
            return NookApplication.getContext().getString(R.string.manage_progress_not_started_btn, selectedCount);
        }
        return NookApplication.getContext().getString(R.string.manage_progress_completed_btn, selectedCount);
    }

    @Override
    public void confirmAction(Context context, Product product, DialogInterface.OnClickListener callback) {
    }

    @Override
    public Object readRow(Cursor row, MediaType mediaType, SortOrder sort) {
        // Rows get no tag; isPreselected returns false anyway, so nothing starts selected.
        return null;
    }

    @Override
    public MediaType[] getMediaTypes() {
        return mediaTypes;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void onSelectionChanged(boolean allSelected, int completeness) {

    }

    @Override
    public boolean requiresConfirmation() {
        return false;
    }

    @Override
    public boolean isDestructive() {
        return false;
    }

    @Override
    public int getIconResource(int iconProvider) {
        return 0;
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public int getDefaultIndex() {
        return -1;
    }

    @Override
    public SortOrder[] getSortTypes() {
        return sortTypes;
    }

    @Override
    public SortOrder getDefaultSort() {
        return SortOrder.MOST_RECENT;
    }
}
