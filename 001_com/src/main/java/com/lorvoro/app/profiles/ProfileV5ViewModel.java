package com.lorvoro.app.profiles;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.UserData;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.cloud.profile.ProfileProvider;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profiles;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.shop.common.util.ShopUtil;
import com.lorvoro.usage.AnalyticsTypes;
import com.lorvoro.usage.LocalyticsUtils;

/**
 * A single class to hold the application state data for the profile V5 screens.
 */
public class ProfileV5ViewModel extends AndroidViewModel {
    private static final String TAG = ProfileV5ViewModel.class.getSimpleName();

    /**
     * One receiver handles both the profile-switch and the sync broadcasts. It is registered in
     * the constructor and unregistered in onCleared, so the two calls must stay paired.
     */
    private BroadcastReceiver mReceiver;
    private ProfileBehavior mProfileBehavior = new ProfileBehavior();

    private MutableLiveData<Profile.ProfileInfo> mCurrentInfo = new MutableLiveData<>();
    private MutableLiveData<Cursor> mProfilesCursor;
    private MutableLiveData<Integer> mCreateProfileAvatarId;
    private boolean mCleared;

    /**
     * Watches the profile prefs table so the current profile info live data is refreshed when it
     * changes.
     */
    private ContentObserver mProfileObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // postValue works from any thread, unlike setValue.
            mCurrentInfo.postValue(
                Profile.getCurrentProfileInfo(
                    ProfileV5ViewModel.this.getApplication().getContentResolver()
                )
            );
        }
    };

    /**
     * Constructor.  Sets the current {@link com.bn.nook.model.profile.Profile.ProfileInfo} for
     * the current profile and registers a broadcast receiver so we know when the user is
     * either switched or synced.  We also set an observer on our profile database so we can be
     * notified when our profile table updates.
     *
     * @param application App-wide application instance
     */
    public ProfileV5ViewModel(Application application) {
        super(application);
        // setValue delivers the current info to the first observer immediately, but it requires
        // the main thread.
        mCurrentInfo.setValue(Profile.getCurrentProfileInfo(getApplication().getContentResolver()));
        mProfilesCursor = new MutableLiveData<>();
        mCreateProfileAvatarId = new MutableLiveData<>();
        // The results of this sync arrive through the sync-event branch of the receiver.
        CloudUtils.syncUserProfilesCategory(getApplication());

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.bn.nook.intent.action.sync.event")) {
                    int status = intent.getIntExtra("com.bn.intent.extra.sync.event.status",
                        0);
                    int category = intent.getIntExtra("com.bn.intent.extra.do.sync.category", -1);
                    // Only status 0 events for the user-profiles category refresh data. The
                    // category defaults to -1, so events without that extra never match.
                    if (status == 0
                        && category == SyncManagerIface.SYNC_CATEGORY_USERPROFILES) {

                        queryProfilesCursor();
                        mCurrentInfo.postValue(
                            Profile.getCurrentProfileInfo(
                                ProfileV5ViewModel.this.getApplication().getContentResolver()
                            )
                        );
                    }
                } else {
                    // A profile switch refreshes only the current info, not the profiles list.
                    mCurrentInfo.postValue(
                        Profile.getCurrentProfileInfo(
                            ProfileV5ViewModel.this.getApplication().getContentResolver()
                        )
                    );
                }
            }
        };
        getApplication().registerReceiver(mReceiver,
            new IntentFilter("com.bn.nook.intent.ACTION_PROFILE_SWITCHED"));
        getApplication().registerReceiver(mReceiver,
            new IntentFilter("com.bn.nook.intent.action.sync.event"));
        getApplication().getContentResolver().registerContentObserver(
            Profiles.CONTENT_URI_PREFS, false, mProfileObserver);
    }

    /**
     * Returns our current {@link com.bn.nook.model.profile.Profile.ProfileInfo}.
     *
     * @return the current ProfileInfo
     */
    public MutableLiveData<Profile.ProfileInfo> getCurrentProfileInfoObservable() {
        return mCurrentInfo;
    }

    /**
     * Deletes the specified {@link Profile}.
     *
     * @param profile a profile to be deleted.
     */
    public void deleteProfile(Profile profile) {
        // Id and type are read on the caller's thread, so the background task does not read the
        // Profile later.
        final long deleteProfileId = profile.getProfileId();
        final int delProfileType = profile.getType();

        mProfileBehavior.postOnBgHandler(new Runnable() {
            @Override
            public void run() {
                int dcount = getApplication().getContentResolver().delete(
                    Profiles.CONTENT_URI_CLIENT, "profileId=?",
                    new String[] { String.valueOf(deleteProfileId)} );
                Log.d(TAG, "Deleting profile with id=" + deleteProfileId + " count=" + dcount);
                // Follow-up work runs only if a row was removed. Deleting the same id again
                // returns 0 and does nothing more.
                if (dcount > 0) {
                    CloudUtils.syncUserProfilesCategory(getApplication());

                    Profile.ProfileInfo currentInfo =
                        Profile.getCurrentProfileInfo(getApplication().getContentResolver());

                    // Types index profileType2String and must lie within it. With strings "X"
                    // for the current type and "Y" for the deleted one, accountPair is "X2Y".
                    String oldType = LocalyticsUtils.profileType2String[currentInfo.getType()];
                    String newType = LocalyticsUtils.profileType2String[delProfileType];
                    String accountPair = oldType + "2" + newType;
                    LocalyticsUtils.getInstance().reportLibraryModified(
                        LocalyticsUtils.LibraryModifiedAction.PDELETE, "NA", accountPair, "NA", 0,
                        0, "NA");
                    ShopUtil.removeLangInfo(getApplication().getApplicationContext(),
                        deleteProfileId);
                    ShopUtil.removeWishListInfo(getApplication().getApplicationContext(),
                        deleteProfileId);
                    queryProfilesCursor();
                }
            }
        });
    }

    /**
     * Changes the name of the specified {@link Profile}.
     *
     * @param profile A profile that needs to have the name changed
     * @param name The new name given to this profile.
     */
    public void changeProfileName(Profile profile, String name) {
        mProfileBehavior.postOnBgHandler(new Runnable() {
            @Override
            public void run() {
                // Profile reads from a cursor. queryProfilesCursor closes replaced cursors, so a
                // stale profile drops the rename.
                if (profile.isBackingCursorClosed())
                    return;
                final int profileType = profile.getType();

                ProfileProvider.updateProfileNameBlocking(
                    getApplication(), profile.getProfileId(), profile.isCurrentProfile(), name);

                queryProfilesCursor();

                Profile.ProfileInfo currentInfo =
                    Profile.getCurrentProfileInfo(getApplication().getContentResolver());

                String oldType = LocalyticsUtils.profileType2String[currentInfo.getType()];
                String newType = LocalyticsUtils.profileType2String[profileType];
                String accountPair = oldType + "2" + newType;
                LocalyticsUtils.getInstance().reportLibraryModified(
                    LocalyticsUtils.LibraryModifiedAction.PRENAME, "NA", accountPair, "NA", 0, 0,
                    "NA");

                // The status bar shows the current profile's name, which may not be the profile
                // just renamed.
                if (NookApplication.hasFeature(30)) {
                    EpdUtils.updateStatusBar(
                        0, currentInfo.getFirstName());
                }
            }
        });
    }

    /**
     * Update the given profile with the specified {@code avatarId}.
     *
     * @param profileId Database ID for the Profile
     * @param avatarId Numeric ID for the Avatar Image
     * @param localytics If we should report a Localytics usage event.
     */
    public void setAvatar(long profileId, int avatarId, boolean localytics) {
        mProfileBehavior.postOnBgHandler(new Runnable() {
            public void run() {
                // The loaded profile is cursor-backed and owned by this task. Every read of it
                // must come before the closeBackingCursor call at the end.
                Profile profile = Profile.loadProfileBlocking(getApplication(), profileId);
                ProfileProvider.updateProfileAvatarBlocking(getApplication(),
                    profile.getProfileId(), profile.isCurrentProfile(), avatarId);
                queryProfilesCursor();
                if (localytics) {
                    int localyticsAvatarId;
                    // Index mapping: -2 gives 0, -1 gives 1, and n ≥ 0 gives n+1, so 3 gives 4.
                    // The result must lie within AVATAR_IMAGE_NAMES.
                    if ( avatarId == -2
                        || avatarId == -1)
                    {
                        localyticsAvatarId = avatarId + 2;
                    }
                    else {
                        localyticsAvatarId = avatarId + 1;
                    }

                    // Both types come from the same profile, so the pair reads like "X2X".
                    String oldType =  LocalyticsUtils.profileType2String[profile.getType()];
                    String newType =  LocalyticsUtils.profileType2String[profile.getType()];
                    String accountPair = oldType + "2" + newType;
                    LocalyticsUtils.getInstance().reportLibraryModified(
                        LocalyticsUtils.LibraryModifiedAction.PAVATAR,
                        "NA", accountPair, "NA", 0,
                        0, AnalyticsTypes.AVATAR_IMAGE_NAMES[localyticsAvatarId]);
                }

                //Finally, close the backing cursor
                profile.closeBackingCursor();
            }
        });
    }

    /**
     * @return the account user data.
     */
    public LiveData<UserData> getAccountData() {
        // Returns a new LiveData on every call, holding a one-off snapshot that never updates.
        MutableLiveData<UserData> authData = new MutableLiveData<>();
        AuthenticationManager authManager = new AuthenticationManager(getApplication());
        authData.setValue(authManager.getUserData());
        return authData;
    }

    /**
     * Queries the current list of profiles so that they can be diplayed in the Profile V5 screen.
     */
    private void queryProfilesCursor() {
        // The query runs on the data executor, and onPostExecute runs on the main thread, so
        // setValue is allowed there.
        new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... voids) {
                return getApplication().getContentResolver().query(
                    Profiles.CONTENT_URI_CLIENT, Profiles.DEFAULT_PROFILE_PROJECTION, null,
                    null, "type ASC, firstName ASC");
            }

            @Override
            protected void onPostExecute(Cursor profilesCursor) {
                if (mCleared) {
                    if (profilesCursor != null)
                        profilesCursor.close();
                    return;
                }
                Cursor oldCursor = mProfilesCursor.getValue();
                mProfilesCursor.setValue(profilesCursor);
                // The old cursor is closed only after observers have been handed the new one. With
                // overlapping queries, the last one to finish wins, and each replaced cursor is
                // closed.
                if (oldCursor != null && !oldCursor.isClosed()) {
                    oldCursor.close();
                }
            }

            @Override
            protected void onCancelled(Cursor profilesCursor) {
                // A cancelled query's cursor never reaches the LiveData, so it is closed here.
                super.onCancelled(profilesCursor);
                if (profilesCursor != null)
                    profilesCursor.close();
            }
        }.executeOnExecutor(NookApplication.getDataExecutor());
    }

    /**
     * Allows callers to observe the profiles list Cursor for changes.
     */
    public LiveData<Cursor> getProfilesCursor() {
        // Every call starts a fresh query. Observers first see the previous value, which is null
        // before any query has finished.
        queryProfilesCursor();
        return mProfilesCursor;
    }

    /**
     * Signs the user out and restarts the out-of-box setup.
     *
     * @param context Context
     */
    public void logout(Context context) {
        Intent loginIntent = new Intent("com.lorvoro.app.action.SIGNOUT_WITH_RESTART_OOBE");
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(loginIntent);
    }

    /**
     * Closes our profiles cursor and unregisters our broadcast receiver and our content
     * observer.
     */
    @Override
    public void onCleared() {
        mCleared = true;
        // Only the latest cursor is closed here, because earlier ones were closed when they were
        // replaced.
        if (mProfilesCursor.getValue() != null && !mProfilesCursor.getValue().isClosed()) {
            mProfilesCursor.getValue().close();
        }
        getApplication().unregisterReceiver(mReceiver);
        getApplication().getContentResolver().unregisterContentObserver(mProfileObserver);
    }

    /**
     * Requests a sync of the user profiles category.
     */
    public void syncUserProfile() {
        CloudUtils.syncUserProfilesCategory(getApplication());
    }

    /**
     * Returns a {@link LiveData} object that will inform callers of changes to the avatar ID for
     * the avatar being known for the profile currently being created.
     */
    public LiveData<Integer> getCreateProfileAvatarId() {
        return mCreateProfileAvatarId;
    }

    /**
     * Allows callers to update the avatar ID for the profile currently being created.
     *
     * @param avatarId the avatar ID assigned to the profile being created.
     */
    public void setCreateProfileAvatarId(int avatarId) {
        // setValue requires the main thread.
        mCreateProfileAvatarId.setValue(avatarId);
    }
}
