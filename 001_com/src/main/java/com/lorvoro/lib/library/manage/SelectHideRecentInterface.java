/*
 * Drives a library selection where selected items get their hide-on-home flag set for the current
 * profile and unselected ones get it cleared. queryContentInBackground lists single products,
 * without stacks, filtered by IsInShelfExtraFilter for the profile id and with home items
 * included. isContentInitSelected pre-selects items whose flag is already set, so the starting
 * selection mirrors the stored state. On save, executeEditInBackground passes the unselected and
 * selected EAN sets to showItemOnHome and hideItemOnHome, which each update isHideOnHome on that
 * profile's matching entitlement rows. No per-product info, confirm dialog, selection limit or
 * result intent is used.
 */
package com.lorvoro.lib.library.manage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.FormatUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants$MediaType;
import com.lorvoro.lib.library.LibraryConstants$SortType;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.library.common.dao.LibraryDao;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore$Docs$Entitlements;

import java.util.HashMap;
import java.util.Set;

public class SelectHideRecentInterface implements ManageContentInterface {

	/**
	 * Offers ALL plus nine separate media categories.
	 */
	private final LibraryConstants$MediaType[] desiredMediaType = new LibraryConstants$MediaType[] {
            LibraryConstants$MediaType.ALL,
            LibraryConstants$MediaType.BOOKS,
            LibraryConstants$MediaType.MAGAZINES,
            LibraryConstants$MediaType.NEWSPAPERS,
            LibraryConstants$MediaType.KIDS,
            LibraryConstants$MediaType.COMICS,
            LibraryConstants$MediaType.CATALOGS,
            LibraryConstants$MediaType.VIDEOS,
            LibraryConstants$MediaType.APPS,
            LibraryConstants$MediaType.DOCS
    };

    private final LibraryConstants$SortType[] desiredSortType = new LibraryConstants$SortType[] {
            LibraryConstants$SortType.MOST_RECENT,
            LibraryConstants$SortType.TITLE,
            LibraryConstants$SortType.AUTHOR
    };

    public SelectHideRecentInterface() {
    }

    @Override
    public boolean supportSelectAll() {
        return true;
    }

    /**
     * Reads the stored flag, so items that are already hidden start out selected.
     */
    @Override
    public boolean isContentInitSelected(Product product) {
    	// Yes, true if hide on home is enabled
        return product.getIsHideOnHome();
    }

    @Override
    public boolean supportMultiSelect() {
        return true;
    }

    @Override
    public boolean supportShowSampleFilter() {
        return true;
    }

    @Override
    public boolean supportShowDownloadItemOnlyFilter() {
        return true;
    }

    @Override
    public boolean supportShowInShelfFilter() {
        return true;
    }

    @Override
    public LibraryBaseViewModel.TitlesType getInitialType() {
        return LibraryBaseViewModel.TitlesType.ALL;
    }

    @Override
    public LibraryConstants$SortType getDefaultSortType() {
        return null;
    }

    @Override
    public LibraryConstants$MediaType[] getDesiredMediaType() {
        return desiredMediaType;
    }

    @Override
    public LibraryConstants$SortType[] getDesiredSortType() {
        return desiredSortType;
    }

    @Override
    public String getActionString(int selectedCount) {
        return NookApplication.getContext().getString(R.string.btn_save);
    }

    @Override
    public boolean isShowingProductTitle() {
        return false;
    }

    @Override
    public String getExtraInfo(HashMap<String, Object> productActionInfo) {
        return null;
    }

    @Override
    public boolean isProfileBased() {
        return true;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return null;
    }

    /**
     * Nothing is stored per product; executeEditInBackground works only from the two EAN sets.
     */
    @Override
    public Object getProductInfo(Product product, LibraryConstants$MediaType queryMediaType, LibraryConstants$SortType querySortType) {
        return null;
    }

    @Override
    public int getMinLimitCount() {
        return -1;
    }

    @Override
    public int getMaxLimitCount() {
        return -1;
    }

    @Override
    public void showLimitMessage(boolean tooFewItemsSelected) {
    }

    @Override
    public void getConfirmDialog(Context context, Product product, DialogInterface.OnClickListener listener) {
        // no confirm dialog
    }

    @Override
    public boolean hasConfirmDialog() {
        //no confirm dialog. return false
        return false;
    }

    @Override
    public int getUnQueriedSelectedCount(int selectedCount) {
        return 0;
    }

    @Override
    public Cursor queryContentInBackground(LibraryDao dao, Profile.ProfileInfo profile,
                                           LibraryConstants$MediaType mediaType, LibraryConstants$SortType sortType) {
        // IsInShelfExtraFilter is built from the profile id, and WITH_HOME_ITEMS is passed with it
        // in the same query. WITHOUT_STACKS makes every row a single product, so each selection
        // maps to exactly one EAN.
        LibraryDao.ExtraFilter[] filters = new LibraryDao.ExtraFilter[] {
                new LibraryDao.IsInShelfExtraFilter(profile.getId()),
                LibraryDao.HomeItemsExtraFilter.WITH_HOME_ITEMS
        };
        
        return dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(),
                LibraryDao.DaoQueryType.WITHOUT_STACKS, filters);
    }

    /**
     * Show runs before hide, so an EAN present in both sets ends up hidden. Exceptions from either
     * update are not caught here, and the method returns 0 when both complete.
     */
    @Override
    public int executeEditInBackground(Context context, LibraryDao dao, Profile.ProfileInfo profile,
            HashMap<String, Object> extraInfo, HashMap<String, Object> productInfo,
            Set<String> eansToSelect, Set<String> eansToRemoveSelect) {
        // Show the items by their being unselected
        showItemOnHome(context.getContentResolver(), profile.getId(), eansToRemoveSelect);
    	// Hide the items by their being selected
    	hideItemOnHome(context.getContentResolver(), profile.getId(), eansToSelect);
        return 0;
    }

    @Override
    public Intent getResultIntent() {
    	// no intent
        return null;
    }

    @Override
    public void done() {
        // no-op
    }

    /**
     * content can't be suggested
     */
    @Override
    public boolean isContentSuggested(Product product) {
        return false;
    }

    /**
     * Marks the given products of the profile as hidden on home.
     */
    private void hideItemOnHome(ContentResolver resolver, long profileId, Set<String> productsToBeHidden) {

        // An empty set returns early, so no update with an empty IN list is ever sent.
        if(productsToBeHidden.size() == 0) {
            return;
        }

    	final Uri updateEntitlementsUri = PeldaVexStore$Docs$Entitlements.EXTERNAL_CONTENT_URI;
        ContentValues cv = new ContentValues();
        // 1 marks an entitlement as hidden; showItemOnHome writes 0 to the same column.
        cv.put("isHideOnHome", Integer.valueOf(1));
        
        // build the ean query
        final String whereClause = new StringBuilder()
                .append("profileId")
                .append('=')
                .append(profileId)
                .append(" AND ")
                .append("ean")
                .append(" IN (")
                .append(FormatUtils.toSqlEscapeCommaSeparatedString(productsToBeHidden))
                .append(')')
                .toString();

        // The profileId condition confines the change to this profile's entitlements, so other
        // profiles holding the same EAN keep their own flag.
        resolver.update(updateEntitlementsUri, cv, whereClause, null);
    }

    /**
     * Marks the given products of the profile as shown on home.
     */
    private void showItemOnHome(ContentResolver resolver, long profileId, Set<String> productsToBeShown) {
        
        // Same early return and where clause as hideItemOnHome; only the value written differs.
        if (productsToBeShown.size() == 0) {
            return;
        }

        final Uri updateEntitlementsUri = PeldaVexStore$Docs$Entitlements.EXTERNAL_CONTENT_URI;
        ContentValues cv = new ContentValues();
        cv.put("isHideOnHome", Integer.valueOf(0));

        // Build the ean query
        final String whereClause = new StringBuilder()
                .append("profileId")
                .append('=')
                .append(profileId)
                .append(" AND ")
                .append("ean")
                .append(" IN (")
                .append(FormatUtils.toSqlEscapeCommaSeparatedString(productsToBeShown))
                .append(')')
                .toString();

        resolver.update(updateEntitlementsUri, cv, whereClause, null);
    }
}
