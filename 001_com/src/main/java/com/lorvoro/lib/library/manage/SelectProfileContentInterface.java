/*
 * Assigns library items to one profile and removes them from it, by editing that profile's
 * entitlement records. The target profile comes from the launch Bundle, or is the current profile
 * when no id is given. That profile is stored in a field, and the query and the edit use the
 * field, not the profile passed in by the caller. Per-product info is the item's sample flag,
 * which checkIfSamplesExistInList reads to tell analytics whether the batch held only samples.
 * When the screen was opened from quick settings, done() opens the profiles quick settings page
 * again.
 */
package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.FormatUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SelectProfileContentInterface implements ManageContentInterface
{
    /**
     * Unlike the move and remove screens, this list also offers DOCS and UNSUPPORTED.
     */
    private final LibraryConstants.MediaType[] desiredMediaType =
    {LibraryConstants.MediaType.ALL, LibraryConstants.MediaType.BOOKS, LibraryConstants.MediaType.MAGAZINES, LibraryConstants.MediaType.NEWSPAPERS, LibraryConstants.MediaType.KIDS, LibraryConstants.MediaType.COMICS,
            LibraryConstants.MediaType.CATALOGS, LibraryConstants.MediaType.VIDEOS,LibraryConstants.MediaType.APPS, LibraryConstants.MediaType.DOCS, LibraryConstants.MediaType.UNSUPPORTED};

    private final LibraryConstants.SortType[] desiredSortType =
    {LibraryConstants.SortType.MOST_RECENT, LibraryConstants.SortType.TITLE, LibraryConstants.SortType.AUTHOR};

    /**
     * The profile being edited, fixed at construction. Query and edit both use it.
     */
    private final Profile.ProfileInfo profileInfo;
    private final boolean mFromQuickSettings;

    public SelectProfileContentInterface(final Bundle bundle)
    {
        // A missing or zero "selected_profile_id" falls back to the current profile.
        long pid = bundle.getLong("selected_profile_id", 0);
        if ( pid == 0)
            profileInfo = Profile.getCurrentProfileInfo(NookApplication.getContext().getContentResolver());
        else
            profileInfo = Profile.getProfileFromProfileId(NookApplication.getContext(), pid);

        // Read by done() to decide whether to reopen the profiles quick settings page.
        mFromQuickSettings = bundle.getBoolean("inQuickSettings", false);
    }

    @Override
    public boolean isContentInitSelected(final Product product)
    {
        // An item starts out selected when its profile id is non-zero.
        return product.getProfileId() != 0;
    }

    @Override
    public boolean isShowingProductTitle()
    {
        return false;
    }

    @Override
    public void showLimitMessage(final boolean show)
    {
    }

    @Override
    public void done()
    {
        //Re-launch quicksetting profile page if it comes from there.
        if (mFromQuickSettings)
        {
            CommonLaunchUtils.openProfilesQuickSettings(NookApplication.getContext());
        }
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
        return true;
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
        return ctx.getString(R.string.btn_save);
    }

    @Override
    public Intent getResultIntent()
    {
        return null;
    }

    @Override
    public IntentFilter getIntentFilter()
    {
        // The screen listens for this broadcast action, which is the only non-null filter among
        // the three screens.
        return new IntentFilter("com.bn.nook.intent.action.add.entitlements.done");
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
        // Returns null for the default sort type, unlike the other screens, which return
        // FILE_SIZE.
        return null;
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
        // Stores a Boolean sample flag per product. containFullProduct treats false as a full
        // title.
        return product.isSample();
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
        LibraryItemCursor cursor = null;
        // The dao's current profile is switched to the target profile only for this query and
        // cleared right after it. The caller's profileInfo argument is not used here.
        dao.setCurrentProfile(this.profileInfo.getId(), this.profileInfo.getType());
        cursor = dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITHOUT_STACKS,
                     new LibraryDao.ExtraFilter[]{new LibraryDao.IsInShelfExtraFilter(this.profileInfo.getId()),
                     LibraryDao.DaoExtraFilter.OUTER_PROFILE, LibraryDao.DaoExtraFilter.NOT_DELETED});
        dao.clearCurrentProfile();
        return cursor;
    }

    @Override
    public boolean isProfileBased()
    {
        // Returns false while the query and edit still use the profile from the Bundle.
        return false;
    }

    @Override
    public String getExtraInfo(final HashMap<String, Object> selectedProductMap)
    {
        return null;
    }

    @Override
    public int executeEditInBackground(final Context context, final LibraryDao dao, final Profile.ProfileInfo curProfileInfo, final HashMap<String, Object> addToProfileProduct, final HashMap<String, Object> removeFromProfileProduct, final Set<String> addToProfileSidToAdd, final Set<String> addToProfileSidToRemove)
    {
        // This runs first, so the sample flag is set before any entitlements change and before the
        // report at the end reads it.
        checkIfSamplesExistInList(addToProfileProduct, removeFromProfileProduct, addToProfileSidToAdd, addToProfileSidToRemove);


        //Delete records in ENTITLEMENTS table for the selected profile
        Entitlements.deleteEntitlements(context, profileInfo.getId(), addToProfileSidToRemove);


        int r = 0;
        // Manage profile
        final Set<Long> profileIds = new HashSet<>();
        // The set holds only the target profile's id and is passed to the sideloaded update.
        profileIds.add(profileInfo.getId());

        //Handle add to profile operation
        if (addToProfileSidToAdd.size() > 0)
        {
            // Non-numeric ids are sideloaded items; they are updated separately
            final Set<String> badStrings = new HashSet<>();
            // Example: {"123", "abc"} gives one sideloaded update for "abc". The set shrinks to
            // {"123"}, which is then inserted, and r becomes 30000.
            for (String entitlementString : addToProfileSidToAdd)
            {
                if (!TextUtils.isDigitsOnly(entitlementString))
                {
                    badStrings.add(entitlementString);

                    Entitlements.updateSideLoadedEntitlements(context, profileIds, entitlementString, 1);
                }
            }

            // This removes ids from the caller's set itself, so the report below counts only
            // numeric ids that were added.
            addToProfileSidToAdd.removeAll(badStrings);
            // If every id was non-numeric, nothing is inserted and r stays 0.
            if (addToProfileSidToAdd.size() > 0)
            {
                //Add items to the selected profile in ENTITLEMENTS table.
                Entitlements.insertEntitlements(context, FormatUtils.toSqlEscapeCommaSeparatedString(addToProfileSidToAdd), profileInfo.getId());

                // The return value is 30000 only when numeric ids were inserted; otherwise it is
                // 0.
                r = 30000;

            }
        } else if (addToProfileSidToRemove.size() > 0)
        {
            // The entitlements category sync runs only when nothing was added and something was
            // removed.
            CloudUtils.syncEntitlementsCategory(context);
        }

        Profile.ProfileInfo curr = Profile.getCurrentProfileInfo(context.getContentResolver());
        // The label is the current profile's type, then "2", then the target profile's type. Both
        // getType() values must be valid indexes into profileType2String.
        String labelPTypes = LocalyticsUtils.profileType2String[curr.getType()] + "2"
                + LocalyticsUtils.profileType2String[profileInfo.getType()];
        // Reports the added count, after sideloaded ids were taken out, and the removed count.
        LocalyticsUtils.reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.PMANAGE, "NA", labelPTypes, "NA", addToProfileSidToAdd.size(), addToProfileSidToRemove.size(), "NA");

        return r;
    }

    //Check if bulk manage operation includes samples
    private void checkIfSamplesExistInList(final HashMap<String, Object> addToProfileProduct, final HashMap<String, Object> removeFromProfileProduct, final Set<String> addToProfileSidToAdd, final Set<String> addToProfileSidToRemove)
    {
        // Each id set is looked up in the other direction's product map.
        boolean addListHasFull = false;
        boolean removeListHasFull = false;

        addListHasFull = containFullProduct(addToProfileSidToAdd, removeFromProfileProduct);
        removeListHasFull = containFullProduct(addToProfileSidToRemove, addToProfileProduct);

        // If any full title is found in either lookup, the flag is "No". If none is found,
        // including when both sets are empty, it is "Yes".
        if (addListHasFull || removeListHasFull)
        {
            LocalyticsUtils.getInstance().libraryModifiedData.isSample = "No";
        } else
        {
            LocalyticsUtils.getInstance().libraryModifiedData.isSample = "Yes";
        }

    }

    /**
     * Returns true when any SID's map entry is a Boolean false (a full title). SIDs without a
     * Boolean entry are skipped; if no SID has one, the result is false.
     */
    private boolean containFullProduct(final Set<String> addToSidToAdd, final HashMap<String, Object> removedFromProductList)
    {
        for (String key : addToSidToAdd)
        {
            Object item = removedFromProductList.get(key);
            if (item instanceof Boolean && !(Boolean)item)
            {

                return true;
            }
        }

        return false;
    }
}
