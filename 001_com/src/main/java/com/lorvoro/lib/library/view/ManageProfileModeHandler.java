/*
 * Lets the user choose which cloud library items are assigned to one profile and saves the changes
 * as entitlement inserts and deletes. setupActionBar must run first: it stores the activity and
 * resolves the profile, and queryContent and onActionConfirm both dereference them. queryContent
 * points the DAO at the selected profile, so isInitiallyEnabled sees each product's profile
 * assignment. On confirm, the work runs on the background handler. If anything was added, the
 * screen waits for an "add entitlements done" broadcast before finishing; otherwise it finishes at
 * once through the UI handler.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.FormatUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.HashSet;

public class ManageProfileModeHandler extends EditModeHandler {

    /**
     * Log tag for this class
     */
    private final String TAG = ManageProfileModeHandler.class.getSimpleName();

    /**
     * Profile that is being managed
     */
    long mSelectedProfileId;

    /**
     * When true, cleanUpAndFinish reopens the profiles quick settings before the base class
     * finishes.
     */
    boolean mFromQuickSettings;

    /**
     * Stays null until setupActionBar resolves it; it also stays null if no profile matches the
     * id.
     */
    private Profile.ProfileInfo mSelectedProfile;

    private Activity mActivity;

    public ManageProfileModeHandler(long selectedProfileId, boolean fromQuickSettings) {

        mSelectedProfileId = selectedProfileId;
        mFromQuickSettings = fromQuickSettings;
    }

    @Override
    public void setupActionBar(final Activity activity) {
        super.setupActionBar(activity);
        mActivity = activity;
        // If the lookup returns null, the title falls through as the empty string.
        mSelectedProfile = Profile.getProfileFromProfileId(mActivity, mSelectedProfileId);
        String title = "";
        if (mSelectedProfile != null) {
            String profileName = mSelectedProfile.getFirstName();

            // Appliance mode shows a generic title, and the profile name is not used.
            if (EpdUtils.isApplianceMode()) {
                title = activity.getString(R.string.manage_content);
            } else {
                title = activity.getString(R.string.mp_title, profileName);
            }
        }

        updateTitleText(title);

    }

    @Override
    public boolean isBulkManageScreen() {
        return false;
    }

    @Override
    public void onActionConfirm() {
        /*
        * Show user that items are being saved.
        */
        showSaving();

        // Database work runs on mBgHandler; finishing the activity is posted back to mUiHandler.
        mBgHandler.post(new Runnable() {
            @Override
            public void run() {
                HashSet<String> deletes = getDeletes();
                Log.d(TAG, "onSave: deleting " + deletes.size());
                // Called even when the delete set is empty.
                Entitlements.deleteEntitlements(mActivity, mSelectedProfileId, deletes);

                HashSet<String> adds = getAdds();
                Log.d(TAG, "onSave: adding " + adds.size());
                // With additions, the activity is not closed here; mReceiver finishes it when the
                // done broadcast arrives, and postSavingTimeout is armed alongside.
                if (adds.size() > 0) {
                    Entitlements.insertEntitlements(mActivity, FormatUtils.toSqlEscapeCommaSeparatedString(adds), mSelectedProfileId);
                    postSavingTimeout();
                    IntentFilter intentFilter = new IntentFilter("com.bn.nook.intent.action.add.entitlements.done");
                    mActivity.registerReceiver(mReceiver, intentFilter);
                    // Lets onDestroy unregister the receiver only when this path ran.
                    isReceiverRegistered = true;
                } else {
                    // Sync is requested only on the delete-only path; the add path waits for the
                    // broadcast instead.
                    if (deletes.size() > 0) {
                        CloudUtils.syncEntitlementsCategory(mActivity);
                    }

                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.finish();
                            cleanUpAndFinish(Activity.RESULT_OK);
                        }
                    });
                }
                // Runs on both paths, after the finish was posted or the receiver was registered.
                Profile.ProfileInfo currProfile = Profile.getCurrentProfileInfo(mActivity.getContentResolver());
                // Indexes the name table by each profile's type and joins the two names with "2".
                // For example, current name X and selected name Y give "X2Y".
                String profileTransition = LocalyticsUtils.profileType2String[currProfile.getType()] + "2" + LocalyticsUtils.profileType2String[mSelectedProfile.getType()];
                LocalyticsUtils.getInstance().reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.PMANAGE, "NA", profileTransition, "NA", adds.size(), deletes.size(), "NA");
            }
        });
    }

    /**
     * A zero profile id counts as unassigned, so the item starts unchecked.
     */
    @Override
    public boolean isInitiallyEnabled(CursorBackedProduct product) {
        //enable if assigned to at least one profile
        return product.getProfileId() != 0L;
    }

    @Override
    protected void onSelectedItemCountChange() {
    }

    @Override
    public boolean hasSupportText() {
        return true;
    }

    @Override
    public String getSupportText(Context ctx) {
        return ctx.getString(R.string.bulk_manage_mark_all);
    }

    @Override
    public boolean hasSupportTriBox() {
        return true;
    }

    @Override
    public LibraryConstants.MediaType[] getDesiredMediaType() {
        // Both lists are the same except that this branch adds NOOK_APPS between VIDEOS and KIDS.
        if (NookApplication.hasFeature(2)) {
            return new LibraryConstants.MediaType[]{
                    LibraryConstants.MediaType.BOOKS,
                    LibraryConstants.MediaType.MAGAZINES,
                    LibraryConstants.MediaType.COMICS,
                    LibraryConstants.MediaType.NEWSPAPERS,
                    LibraryConstants.MediaType.CATALOGS,
                    LibraryConstants.MediaType.VIDEOS,
                    LibraryConstants.MediaType.NOOK_APPS,
                    LibraryConstants.MediaType.KIDS,
                    LibraryConstants.MediaType.UNSUPPORTED,
            };
        } else {
            return new LibraryConstants.MediaType[]{
                    LibraryConstants.MediaType.BOOKS,
                    LibraryConstants.MediaType.MAGAZINES,
                    LibraryConstants.MediaType.COMICS,
                    LibraryConstants.MediaType.NEWSPAPERS,
                    LibraryConstants.MediaType.CATALOGS,
                    LibraryConstants.MediaType.VIDEOS,
                    LibraryConstants.MediaType.KIDS,
                    LibraryConstants.MediaType.UNSUPPORTED,
            };
        }
    }

    @Override
    public Cursor queryContent(LibraryDao dao, LibraryConstants.MediaType desiredMediaType, LibraryConstants.SortType sortType) {
        // Switches the DAO to the managed profile, not the active one.
        dao.setCurrentProfile(mSelectedProfile.getId(), mSelectedProfile.getType(), true);
        // Limits results to cloud items, using the OUTER_PROFILE filter, with stacks flattened.
        Cursor out = dao.query(desiredMediaType.getDaoMediaType(),
                sortType.getDaoSortType(),
                LibraryDao.DaoQueryType.WITHOUT_STACKS,
                new LibraryDao.ExtraFilter[]{LibraryDao.DaoExtraFilter.IN_CLOUD, LibraryDao.DaoExtraFilter.OUTER_PROFILE});

        return out;
    }

    /**
     * Dismisses the saving dialog if one exists, then finishes with RESULT_OK.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            cleanUpAndFinish(Activity.RESULT_OK);
        }
    };

    private boolean isReceiverRegistered = false;

    /**
     * Android throws if an unregistered receiver is unregistered, so the flag gates this call and
     * is cleared after it.
     */
    @Override
    public void onDestroy() {
        if (isReceiverRegistered) {
            mActivity.unregisterReceiver(mReceiver);
            isReceiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    protected void cleanUpAndFinish(int resultCode) {
        if (mFromQuickSettings) {
            CommonLaunchUtils.openProfilesQuickSettings(mActivity);
        }
        super.cleanUpAndFinish(resultCode);
    }
}
