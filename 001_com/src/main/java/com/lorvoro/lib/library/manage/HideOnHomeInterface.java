/*
 * Lets the user pick which of the current profile's library titles are hidden from the home
 * screen, by editing the isHideOnHome column of entitlement rows. query lists the profile's
 * products, home items included. readRow turns each row's isHideOnHome value into a Boolean tag,
 * and isPreselected treats a true tag as preselected, so titles already hidden start out selected.
 * execute then writes the flag back through the entitlements content provider: one ean set is set
 * to 0 and the other to 1.
 */
package com.lorvoro.lib.library.manage;

import com.lorvoro.app.lib.R;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import app.model.ProfileHelper;

import library.LibraryDataSource;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.VersionComparer;
import com.lorvoro.lib.library.MediaType;
import com.lorvoro.lib.library.SortOrder;
import com.lorvoro.library.common.dao.LibraryDao;
import com.peldavex.entity.ProductDTOKey;

import java.util.Map;
import java.util.Set;

import provider.EntitlementsContract;

public class HideOnHomeInterface implements ContentSelectInterface {
    /**
     * Media-type choices offered by this screen; getMediaTypes returns this same array instance,
     * so a caller that changes it changes it here too.
     */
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

    /**
     * Sort choices offered here; getDefaultSort returns null, so this class names no default.
     */
    private final SortOrder[] sortTypes = {
            SortOrder.MOST_RECENT,
            SortOrder.TITLE,
            SortOrder.AUTHOR};

    /**
     * Sets isHideOnHome=1 on the given profile's entitlement rows whose ean is in the set; an
     * empty set returns before any provider call is made.
     */
    private void setHiddenOnHome(ContentResolver resolver, long profileId, Set<String> eans) {
        if (eans.size() == 0) {
            return;
        }

        Uri uri = EntitlementsContract.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("isHideOnHome", 1);
        // The profile id and the ean list are joined straight into the SQL text and no
        // selectionArgs are passed, so how each ean is quoted is up to VersionComparer.toSqlList.
        String where = "profileId=" + profileId + " AND ean IN (" + VersionComparer.toSqlList(eans) + ")";
        resolver.update(uri, values, where, null /* selectionArgs */);
    }

    /**
     * Mirror of setHiddenOnHome that writes isHideOnHome=0, with the same early return on an empty
     * set.
     */
    private void setVisibleOnHome(ContentResolver resolver, long profileId, Set<String> eans) {
        if (eans.size() == 0) {
            return;
        }
        Uri uri = EntitlementsContract.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("isHideOnHome", 0);
        String where = "profileId=" + profileId + " AND ean IN (" + VersionComparer.toSqlList(eans) + ")";
        resolver.update(uri, values, where, null /* selectionArgs */);
    }

    @Override
    public String summary(Map<String, ProductDTOKey> stagedProducts) {
        return null;
    }

    @Override
    public int execute(Context context, LibraryDao libraryDao,
                       ProfileHelper.AccountState currentProfile,
                       Map<String, ProductDTOKey> prevSelectedProducts,
                       Map<String, ProductDTOKey> stagedProducts,
                       Set<String> deselectedEans,
                       Set<String> selectedEans) {
        // The last parameter's eans are made visible first and the sixth parameter's eans are
        // hidden second, so an ean found in both sets ends up hidden (1).
        setVisibleOnHome(context.getContentResolver(), currentProfile.getProfileId(), selectedEans);
        setHiddenOnHome(context.getContentResolver(), currentProfile.getProfileId(), deselectedEans);

        // Always returns 0; the row counts returned by both updates are discarded.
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
        // The tag must be the Boolean built by readRow, or any other non-null type throws
        // ClassCastException; for example, isHideOnHome=1 gives true, which means preselected.
        return key.getTag() != null && ((Boolean)(key.getTag())).booleanValue();
    }

    @Override
    public Cursor query(LibraryDao libraryDao, ProfileHelper.AccountState currentProfile,
                        MediaType mediaType, SortOrder sort) {
        LibraryDao.MediaTypeFilter daoMediaType = mediaType.getDaoMediaType();
        LibraryDao.SortTypeFilter daoSortType = sort.getDaoSortType();
        LibraryDao.StackMode stackMode = LibraryDao.StackMode.WITHOUT_STACKS;
        LibraryDao.ProfileFilter profileFilter = new LibraryDao.ProfileFilter(currentProfile.getProfileId());
        // Adds a stackTitle column that shows subscriptionTitle for subscription rows and title
        // for all others.
        LibraryDao.ColumnSpec columnSpec = new LibraryDao.ColumnSpec(null,
                "(CASE WHEN isSubscription=1 THEN subscriptionTitle ELSE title END) AS stackTitle");

        // WITH_HOME_ITEMS keeps home items in the list, and DTO_KEY_ONLY with WITHOUT_STACKS
        // returns single products, not stacks.
        return libraryDao.query(daoMediaType,
                daoSortType,
                stackMode,
                profileFilter,
                LibraryDao.HomeItemsFilter.WITH_HOME_ITEMS,
                LibraryDao.ProductFilter.DTO_KEY_ONLY,
                columnSpec);
    }

    @Override
    public boolean allowsBulkAction() {
        return true;
    }

    @Override
    public String getActionLabel(int selectedCount) {
        // The label uses the application context and ignores selectedCount, so it stays the same
        // whatever the count.
        return NookApplication.getContext().getString(R.string.btn_save);
    }

    @Override
    public void confirmAction(Context context, Product p, DialogInterface.OnClickListener forward) {

    }

    @Override
    public Object readRow(Cursor row, MediaType mediaType, SortOrder sort) {
        // The cursor must carry an isHideOnHome column, because getColumnIndex gives -1 when it is
        // absent; any value above 0 maps to true.
        return row.getInt(row.getColumnIndex("isHideOnHome")) > 0;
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
    public int getIconResource(int viewType) {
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
        return null;
    }
}
