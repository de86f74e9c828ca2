/*
 * Assigns library titles to a profile and removes them from it, with the target profile and the
 * options taken from a Bundle. query lists the library with stacks, joined against the target
 * profile so each row carries a profileId and an isSample value. readRow packs these into a
 * ProfileSampleEntry tag, and isPreselected selects rows whose profileId is nonzero. When the
 * bundle asks for unentitled content, a separate query is used and nothing is preselected. execute
 * records whether only samples changed, removes one ean set from the profile and assigns the
 * other, sending non-digit eans down a local path, then reports the change and returns a batch
 * limit based on how many were assigned.
 */
package com.lorvoro.lib.library.manage;

import com.lorvoro.app.lib.R;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.model.ProfileHelper;
import app.model.KidsMode;
import app.model.EntitlementChecker;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.VersionComparer;
import com.bn.nook.util.ConfigFlags;
import com.lorvoro.lib.library.MediaType;
import com.lorvoro.lib.library.SortOrder;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.WrappedCursorHolder;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.LocalyticsUtils;
import com.peldavex.entity.ProductDTOKey;

import library.LibraryDataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import sync.ProfileSync;

public class ProfileTransferInterface implements ContentSelectInterface {
    /**
     * Unlike the other bulk screens, this list also offers UNSUPPORTED.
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
            MediaType.NEWSPAPERS,
            MediaType.UNSUPPORTED
    };

    private final SortOrder[] sortTypes = {
            SortOrder.MOST_RECENT,
            SortOrder.TITLE,
            SortOrder.AUTHOR};
    /**
     * Target profile, fixed in the constructor; it can differ from the currentProfile passed to
     * query and execute.
     */
    public final ProfileHelper.AccountState profile;
    private final boolean inQuickSettings;
    /**
     * Switches query to the unentitled selection and makes isPreselected return false for every
     * key.
     */
    private final boolean unentitledContent;

    /**
     * profileId and isSample must stay in this list, because readRow reads both by name.
     */
    public static String[] queryColumns = {
            "profileId",
            "isSample",
            "(CASE WHEN isSubscription=1 THEN subscriptionTitle ELSE title END) AS stackTitle"};

    public ProfileTransferInterface(Bundle args) {

        // A missing key reads as 0, which falls back to the profile that is current at
        // construction time.
        long profileId = args.getLong("selected_profile_id", 0);
        if (profileId == 0) {
            profile = ProfileHelper.getCurrentProfile(NookApplication.getContext().getContentResolver());
        } else {
            profile = ProfileHelper.getProfile(NookApplication.getContext(), profileId);
        }

        inQuickSettings = args.getBoolean("inQuickSettings", false);
        unentitledContent = args.getBoolean("unentitled_content", false);
    }

    /**
     * Sets the shared analytics isSample field to "Yes" only if no checked ean (looked up in
     * stagedSet) and no unchecked ean (looked up in prevSelectedSet) maps to a non-sample entry;
     * two empty sets also give "Yes".
     */
    private void recordSampleStatus(Map<String, ProductDTOKey> prevSelectedSet,
                                    Map<String, ProductDTOKey> stagedSet,
                                    Set<String> checkedBooks,
                                    Set<String> uncheckedBooks) {

        if (!hasNonSampleItem(checkedBooks, stagedSet) && !hasNonSampleItem(uncheckedBooks, prevSelectedSet)) {
            AnalyticsManager.getLibraryModifiedData().isSample = "Yes";
        } else {
            AnalyticsManager.getLibraryModifiedData().isSample = "No";
        }
    }

    // Every ean of the set is checked.
    private boolean hasNonSampleItem(Set<String> changeEans, Map<String, ProductDTOKey> map) {
        // Returns true at the first ean whose tag is a non-sample entry; an ean missing from the
        // map, or one with no tag, does not count.
        for (String eans : changeEans) {
            ProfileSampleEntry tag = null;
            ProductDTOKey key = map.get(eans);
            if (key != null) {
                // The tag must be the ProfileSampleEntry built by readRow, or the cast throws.
                tag = (ProfileSampleEntry) key.getTag();
            }
            if (tag != null && !tag.isSample) {
                return true;
            }
        }
        return false;
    }

    /**
     * Build the product type clause depending on whether magazines and newspapers are supported.
     *
     * @param hasSupportMagazine  hasSupportMagazine
     * @param hasSupportNewspaper hasSupportNewspaper
     * @return the product type clause
     */
    @NonNull
    private static String buildProductTypeFilter(boolean hasSupportMagazine, boolean hasSupportNewspaper) {
        // Each branch replaces the default clause. When both are supported, both types are added
        // to the range.
        String productTypeFilter = "l.product_type<4096";
        if (hasSupportMagazine && hasSupportNewspaper) {
            productTypeFilter = "(l.product_type<=4096 OR l.product_type=4097)";
        } else if (hasSupportMagazine) {
            // With magazines alone the bound widens from <4096 to <=4096, which admits type 4096
            // itself; the newspaper branches add type 4097 by an exact match.
            productTypeFilter = "l.product_type<=4096";
        } else if (hasSupportNewspaper) {
            productTypeFilter = "(l.product_type<4096 OR l.product_type=4097)";
        }
        return productTypeFilter;
    }

    /**
     * Examples: 256 eans give 1000, 300 give 15000 and 600 give 30000.
     */
    private int getBatchLimit(int size) {
        if (size <= 256) {
            return 1000;
        } else if (size <= 512) {
            return 15000;
        } else {
            return 30000;
        }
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
                       Set<String> selectedEans,
                       Set<String> deselectedEans) {

        // Must run before selectedEans is changed below, so the sample check still sees the full
        // selection, local eans included.
        recordSampleStatus(prevSelectedProducts, stagedProducts, selectedEans, deselectedEans);

        // The deselected eans are removed from the target profile before any assignment is made.
        EntitlementChecker.removeFromProfile(context, profile.getProfileId(), deselectedEans);

        Set<Long> changedProfileIds = new HashSet<>();
        changedProfileIds.add(profile.getProfileId());

        int batchLimit = 0;
        if (selectedEans.size() > 0) {
            // Eans that are not all digits are handled locally, apart from the rest.
            HashSet<String> localEans = new HashSet<>();
            // Null eans are skipped; any other ean that is not all digits goes to the local path.
            for (String ean : selectedEans) {
                if (ean != null && !TextUtils.isDigitsOnly(ean)) {
                    localEans.add(ean);
                }
            }
            // Called even when localEans is empty.
            EntitlementChecker.updateLocalProfiles(true, changedProfileIds, localEans);

            // Remove local eans from being changed.
            selectedEans.removeAll(localEans);

            if (selectedEans.size() > 0) {
                // The remaining all-digit eans are joined into a single SQL list string and
                // assigned in one call.
                final String eanStr = VersionComparer.toSqlList(selectedEans);

                EntitlementChecker.assignToProfile(context, eanStr, profile.getProfileId());
                batchLimit = getBatchLimit(selectedEans.size());
            } else if (selectedEans.size() == 0) {
                KidsMode.resetFlags(context, profile.getProfileId());
            }
        } else {
            // Nothing was selected: profiles are synced only if something was deselected, and the
            // flags are reset in either case.
            if (deselectedEans.size() > 0) {
                ProfileSync.syncProfiles(context);
            }

            KidsMode.resetFlags(context, profile.getProfileId());
        }

        // report library modified
        ProfileHelper.AccountState state = ProfileHelper.getCurrentProfile(context.getContentResolver());
        // The second field reads as "<current type>2<target type>". Both profile types must be
        // valid indexes into profileType2String.
        AnalyticsManager.reportLibraryModified("PMANAGE", "NA",
                LocalyticsUtils.profileType2String[state.getProfileType()] + "2" +
                        LocalyticsUtils.profileType2String[profile.getProfileType()],
                "NA",
                selectedEans.size(), deselectedEans.size(), "NA");
        // Stays 0 unless some all-digit ean was assigned.
        return batchLimit;
    }

    @Override
    public boolean isSelectable(ProductDTOKey pdto) {
        return false;
    }

    @Override
    public Intent createIntent() {
        return null;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.bn.nook.intent.action.add.entitlements.done");
    }

    @Override
    public LibraryDataSource.TitlesType getScope() {
        return LibraryDataSource.TitlesType.ALL;
    }

    @Override
    public boolean isPreselected(ProductDTOKey key) {
        // For unentitled content no row starts out selected.
        if (this.unentitledContent) {
            return false;
        }
        ProfileSampleEntry tag = null;
        if (key != null) {
            tag = (ProfileSampleEntry) key.getTag();
        }
        // A row counts as already in the profile when its tag's profileId is nonzero.
        return tag != null && tag.profileId != 0;
    }

    @Override
    public Cursor query(LibraryDao libraryDao, ProfileHelper.AccountState currentProfile, MediaType mediaType, SortOrder sort) {
        // The query profile is set from the current profile, and the main branch clears it again
        // after querying.
        libraryDao.setQueryProfile(currentProfile.getProfileId(), currentProfile.getProfileType());

        if (this.unentitledContent) {
            /**
             * unentitled content to show
             */
            return libraryDao.queryUnentitled(ProfileHelper.getUnentitledSelection(NookApplication.getContext()));
        } else {
            // Magazine and newspaper support is checked against the current profile's account.
            String productTypeFilter = buildProductTypeFilter(ConfigFlags.supportsMagazines(NookApplication.getContext(), currentProfile.account), ConfigFlags.supportsNewspapers(NookApplication.getContext(), currentProfile.account));

            ArrayList<LibraryDao.QueryFilter> productFilter = new ArrayList<>();
            // It's filter for dao query.
            productFilter.add(LibraryDao.ProductFilter.OUTER_PROFILE);
            productFilter.add(LibraryDao.ProductFilter.NOT_DELETED);
            productFilter.add(LibraryDao.ProductFilter.DTO_KEY_ONLY);
            // The profile filter uses the target profile, not the current one passed in.
            productFilter.add(new LibraryDao.ProfileFilter(profile.getProfileId()));
            productFilter.add(new LibraryDao.ColumnSpec(null, queryColumns));
            productFilter.add(new LibraryDao.ColumnSpec(productTypeFilter));

            // The sideloaded-only check uses the target profile's id.
            if(KidsMode.isSideloadedOnly(NookApplication.getContext(), profile.getProfileId())) {
                productFilter.add(LibraryDao.ProductFilter.ONLY_SIDELOADED);
            }

            if (NookApplication.hasFeature(59)) {
                productFilter.add(LibraryDao.ProductFilter.SHOW_EVERYTHING_ELSE);
            }

            LibraryDao.QueryFilter[] products = new LibraryDao.QueryFilter[productFilter.size()];
            productFilter.toArray(products);

            // Runs WITH_STACKS, unlike the other bulk screens, and returns the holder as the
            // Cursor.
            WrappedCursorHolder wrappedCursorHolder = libraryDao.query(mediaType.getDaoMediaType(), sort.getDaoSortType(), LibraryDao.StackMode.WITH_STACKS, products);
            libraryDao.clearQueryProfile();
            return wrappedCursorHolder;
        }
    }

    @Override
    public boolean allowsBulkAction() {
        return true;
    }

    @Override
    public String getActionLabel(int selectedCount) {
        return NookApplication.getContext().getString(R.string.btn_save);
    }


    @Override
    public void confirmAction(Context context, Product product, DialogInterface.OnClickListener callback) {
    }

    @Override
    public Object readRow(Cursor row, MediaType mediaType, SortOrder sort) {
        // Reads the two columns named in queryColumns for the tag used by isPreselected and
        // hasNonSampleItem.
        long profileId = row.getLong(row.getColumnIndex("profileId"));
        boolean isSample = row.getInt(row.getColumnIndex("isSample")) > 0;
        return new ProfileSampleEntry(profileId, isSample);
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
        // Runs only when the bundle set inQuickSettings.
        if (inQuickSettings) {
            CommonLaunchUtils.handleQuickSettings(NookApplication.getContext());
        }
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

    /**
     * Row tag made by readRow: the profile id from the joined profile data and whether the title
     * is a sample.
     */
    private static class ProfileSampleEntry {
        long profileId;
        boolean isSample;

        ProfileSampleEntry(long profileId, boolean isSample) {
            this.profileId = profileId;
            this.isSample = isSample;
        }
    }
}
