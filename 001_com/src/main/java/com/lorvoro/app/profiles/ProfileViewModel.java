/*
 * Keeps the profile list, the current account state, the registration status and a count as
 * LiveData for screens to observe. The list is queried on the shared data executor and published
 * from the main thread. A content observer on the profile URI waits until changes stop for 100 ms,
 * then republishes the account state and reloads the list. Rename, delete and avatar changes run
 * on a ProfileErrorHandler, then report analytics. The observer is registered in the constructor
 * and removed in onCleared.
 */
package com.lorvoro.app.profiles;

import app.auth.AuthenticationManager;
import app.auth.RegistrationStatus;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.lorvoro.app.profiles.Profile;
import app.model.ProfileContract;

import app.sync2.SyncScheduler;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.profile.ProfileProvider;
import com.bn.nook.cloud.sync.SyncStatus;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.ArrayList;
import java.util.List;

import app.dates.Dates;

public class ProfileViewModel extends AndroidViewModel {
    /**
     * Written only on the main thread, through postProfiles.
     */
    private final MutableLiveData<List<Profile>> profilesData = new MutableLiveData<>();
    private final MutableLiveData<RegistrationStatus> statusData = new MutableLiveData<>();
    /**
     * Given its first value synchronously in the constructor, then updated from the observer with
     * postValue.
     */
    private final MutableLiveData<Profile.AccountState> currentProfileData;
    /**
     * Written only through setCount; nothing in this class produces a count itself.
     */
    private final MutableLiveData<Integer>  countData;
    /**
     * Used both for the observer's delay and for publishing loaded lists, so clearing it in
     * onChange also drops any list post still queued; the reload that follows posts a fresh one.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AuthenticationManager repository;
    /**
     * One Runnable is reused for every reload.
     */
    private final Runnable reloadTask = this::loadProfiles;
    private final ProfileErrorHandler executor;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the view model must be
     * built on a looper thread.
     */
    private final ContentObserver profileObserver = new ContentObserver(new Handler()) {
        private void updateCurrentProfile() {
            Context context = getApplication();
            Profile.AccountState currentProfileState = Profile.getAccountState(context.getContentResolver());
            currentProfileData.postValue(currentProfileState);
            reloadProfiles();
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Each change cancels the pending update and restarts the 100 ms wait; three changes
            // 30 ms apart lead to one update 100 ms after the last.
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler.postDelayed(this::updateCurrentProfile, 100); // Debounce bursts of changes.
        }
    };

    public ProfileViewModel(Application application) {
        super(application);
        executor = new ProfileErrorHandler();
        currentProfileData = new MutableLiveData<>();
        // setValue must be called on the main thread, which is another reason the constructor has
        // to run there.
        currentProfileData.setValue(Profile.getAccountState(getApplication().getContentResolver()));
        countData  = new MutableLiveData<>();
        // true also reports changes to URIs below the base URI.
        getApplication().getContentResolver().registerContentObserver(
                ProfileContract.BASE_URI, true, profileObserver);
        repository = AuthenticationManager.getInstance(application);
        // The list stays empty until this first load has posted its result.
        reloadProfiles();
    }

    private void postProfiles(ArrayList<Profile> list) {
        profilesData.setValue(list);
    }

    /**
     * Loads profiles from the database in the background and posts
     * them on the main thread.
     */
    private void loadProfiles() {
        ArrayList<Profile> list = new ArrayList<>();
        // Sorted by type and then by first name, the order the list is shown in.
        Cursor cursor = getApplication().getContentResolver()
                .query(ProfileContract.PROFILES_URI, ProfileContract.PROJECTION,
                        null, null, "type ASC, firstName ASC");
        // A null cursor or rows that fail to parse still lead to a post, possibly of an empty
        // list.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Profile profile=(Profile.fromCursor(cursor));
                    if(profile!=null) {
                        list.add(profile);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Sent back to the main thread because postProfiles uses setValue.
        mainHandler.post(() -> postProfiles(list));
    }

    public void renameProfile(Profile profile, String name) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The id, selected flag and new name are read from the profile when the task runs.
                ProfileProvider.renameProfile(getApplication(), profile.getId(), profile.isSelected(), name);
                Profile.AccountState postAccountState = Profile.getAccountState(getApplication().getContentResolver());
                // Label is "<current type>2<profile type>", using the account state read after the
                // rename. Both types index profileType2String, so they must be in range.
                AnalyticsManager.reportLibraryModified("PRENAME", "NA",
                        LocalyticsUtils.profileType2String[postAccountState.getProfileType()]+"2"+LocalyticsUtils.profileType2String[profile.getType()], "NA", 0, 0, "NA");
                if (NookApplication.hasFeature(23)) {
                    EpdUtils.onProfileChanged(0,postAccountState.getProfileKey());
                }
            }
        });
    }

    public void deleteProfile(Profile profile) {
        final long profileId = profile.getId();
        // Id and type are read on the calling thread before the task is queued.
        final int type = profile.getType();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                int affected = getApplication().getContentResolver()
                        .delete(ProfileContract.PROFILES_URI,
                                "profileId=?", new String[]{String.valueOf(profileId)});
                Log.d("ProfileV5ViewModel", "Deleting profile with id=" + profileId + " count=" + affected);

                // Sync, analytics and the clearing of the profile's date state happen only when a
                // row was actually deleted.
                if (affected > 0) {
                    SyncScheduler.requestSync(getApplication());
                    Profile.AccountState postAccountState = Profile.getAccountState(getApplication().getContentResolver());
                    // Both profile types index profileType2String, so they must be in range.
                    AnalyticsManager.reportLibraryModified("PDELETE", "NA",LocalyticsUtils.profileType2String[postAccountState.getProfileType()]+"2"+LocalyticsUtils.profileType2String[type], "NA", 0, 0, "NA");
                    Dates.clearProfile(getApplication().getApplicationContext(), profileId);
                    Dates.clearProfileState(getApplication().getApplicationContext(), profileId);
                }
            }
        });
    }

    public LiveData<RegistrationStatus> getStatus() {
        // Refreshed synchronously on every call, which has to be made on the main thread because
        // of setValue.
        statusData.setValue(repository.getRegistrationStatus());
        return statusData;
    }

    public LiveData<Integer> getCount() {
        return countData;
    }

    public MutableLiveData<Profile.AccountState> getCurrentProfile() {
        return currentProfileData;
    }

    public LiveData<List<Profile>> getProfiles() {
        return profilesData;
    }

    @Override
    public void onCleared() {
        // Stops observer callbacks once the view model is cleared.
        getApplication().getContentResolver().unregisterContentObserver(profileObserver);
    }

    public void signOut(Context context) {
        Intent intent = new Intent("com.lorvoro.app.action.SIGNOUT_WITH_RESTART_OOBE");
        // SINGLE_TOP reuses the target activity when it is already on top of the stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    protected void reloadProfiles() {
        // The query runs on the shared data executor, not on the calling thread.
        NookApplication.getDataExecutor().execute(reloadTask);
    }

    public void updateAvatar(long profileId, int avatarId, boolean reportAnalytics) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The profile is loaded again by id inside the task, so its selected flag and type
                // are current when it runs.
                Profile profile = Profile.load(getApplication(), profileId);
                ProfileProvider.setAvatar(getApplication(), profile.getId(), profile.isSelected(), avatarId);

                if (reportAnalytics) {
                    // Map the avatar index to its analytics image name index
                    int imageIndex = avatarId;
                    // Maps the avatar id to an index into AVATAR_IMAGE_NAMES: 0 becomes 1 and 5
                    // becomes 6, while -1 becomes 1 and -2 becomes 0. The result must fall inside
                    // the array.
                    if (imageIndex != -2 && imageIndex != -1) {
                        imageIndex += 1;
                    } else {
                        imageIndex = imageIndex + 2;
                    }
                    // The label repeats the profile's own type on both sides of the "2".
                    AnalyticsManager.reportLibraryModified("PAVATAR",
                            "NA",
                            LocalyticsUtils.profileType2String[profile.getType()]+"2"+LocalyticsUtils.profileType2String[profile.getType()],
                            "NA",
                            0,
                            0,
                            AnalyticsTypes.AVATAR_IMAGE_NAMES[imageIndex]
                    );
                }
            }
        });
    }

    public void setCount(int count) {
        // setValue makes this a main-thread-only call.
        countData.setValue(count);
    }

    /**
     * Requests a sync unless one is already in progress.
     */
    public void ensureProfilesSynced(){
        // Checks the sync status first so a running sync is not requested again.
        if (!SyncStatus.isSyncInProgress(getApplication())) {
            SyncScheduler.requestSync(getApplication());
        }
    }
}
