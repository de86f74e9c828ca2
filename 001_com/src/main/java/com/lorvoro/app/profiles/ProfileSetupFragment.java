/*
 * Runs the background steps of profile setup, choosing them from the state of the host
 * ProfileActivity. In SYNC it loads the master profile, or asks for one to be created if loading
 * fails, and then requests a cloud profile sync with a 30-second timeout. In CREATING it parses a
 * create request from the arguments and broadcasts a create-profile intent. Results come back as
 * broadcasts to mReceiver, which moves the flow on: a completed creation leads to the sync, or to
 * updating the new profile and optionally importing content. Sync-done, timeout or
 * entitlements-done broadcasts end the step through stateComplete. Tasks posted on
 * ProfileBehavior's background handler share mProfileId and mProfileType with the receiver.
 */
package com.lorvoro.app.profiles;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bn.gpb.profile.GpbProfile;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.profile.ProfileProvider;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.ActivityHelper;
import com.lorvoro.app.lib.R;
import com.lorvoro.util.AndroidUtils;

public class ProfileSetupFragment extends Fragment {
    private static final String TAG = ProfileSetupFragment.class.getSimpleName();

    private ProfileActivity mActivity;
    /**
     * Makes synced-data and timeout broadcasts end the step only after a sync has been requested.
     * executeSyncProfilesTask sets it, and nothing here clears it.
     */
    private boolean startSyncProfiles = false;
    /**
     * Holds the master profile id in SYNC, or the id carried by the completed broadcast, which is
     * Long.MIN_VALUE if that extra is missing.
     */
    private long mProfileId;
    private int mProfileType;

    /**
     * The last create-profile broadcast. It is rebuilt from saved state and sent again from
     * onActivityResult.
     */
    private Intent mCreateProfileIntent;
    private ProfileBehavior mProfileBehavior;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (ProfileActivity) getActivity();
        mProfileBehavior = new ProfileBehavior();

        // Rebuilds the intent from the type and first name saved by onSaveInstanceState, with an
        // empty last name. If no intent was saved, this gives type 0 and a null first name.
        if (savedInstanceState != null) {
            mCreateProfileIntent = new Intent(
                    "com.bn.nook.intent.action.create.profile")
                    .putExtra(
                            "com.bn.nook.intent.action.create.profile.type",
                            savedInstanceState
                                    .getInt("com.bn.nook.intent.action.create.profile.type"))
                    .putExtra(
                            "com.bn.intent.extra.create.profile.fname",
                            savedInstanceState
                                    .getString("com.bn.intent.extra.create.profile.fname"))
                    .putExtra("com.bn.intent.extra.create.profile.lname", "");
        }

        // Both calls run on every activity creation, including a restore, so the task for the
        // current state starts again.
        updateActionBar();
        executeByState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater factory = getActivity().getLayoutInflater();
        return factory.inflate(R.layout.profile_setup_layout, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        /**
         * Recreate the layout of the view when device flipped
         */
        // remove old views
        LayoutInflater mInflater = LayoutInflater.from(mActivity);
        // Clears the old children and inflates the layout into the fragment's own root. If
        // getView() is null, the new layout is attached to nothing.
        ViewGroup vg = (ViewGroup) getView();
        if (vg != null)
            vg.removeAllViewsInLayout();

        mInflater.inflate(R.layout.profile_setup_layout, vg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 resends the pending create-profile broadcast, unless the activity is
        // finishing.
        if (requestCode == 50 &&
                !mActivity.isFinishing()) {
            AndroidUtils.sendBroadcastForO(mActivity, mCreateProfileIntent);
        }
    }

    // Remember enough information to restart the create profile request
    // if the registered broadcast receiver never receives its expected message
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCreateProfileIntent != null) {
            outState.putInt(
                    "com.bn.nook.intent.action.create.profile.type",
                    mCreateProfileIntent
                            .getIntExtra(
                                    "com.bn.nook.intent.action.create.profile.type",
                                    0));
            outState.putString(
                    "com.bn.intent.extra.create.profile.fname",
                    mCreateProfileIntent
                            .getStringExtra("com.bn.intent.extra.create.profile.fname"));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Unregistering a receiver that is not registered throws, so the exception is ignored.
            mActivity.unregisterReceiver(mReceiver); // should already be unregistered
        } catch (Exception e) {
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateActionBar();
        // When the fragment is shown again, the task for the current state runs again and
        // registers the receiver once more.
        if (!hidden) {
            executeByState();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NookApplication.watchMemoryLeaks(this);
    }

    private void updateActionBar() {
        ActionBar actionBar = mActivity.getActionBar();
        // In OOBE, or when there is no action bar, the bar is left as it is.
        if (mActivity.inOobe() || actionBar == null) {
            return;
        }
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle("");
    }

    public void executeByState() {
        ProfileActivity.ProfileState state = mActivity.getState();

        // States other than SYNC and CREATING start no work.
        if (state == ProfileActivity.ProfileState.SYNC) {
            executeSyncMasterProfileTask();
        } else if (state == ProfileActivity.ProfileState.CREATING) {
            executeCreateProfileTask();
        }
    }

    /**
     * Loads the master profile (creating it if missing) and syncs profiles from cloud to local db
     */
    private void executeSyncMasterProfileTask() {
        // The receiver is registered before the background work is posted, so a completion
        // broadcast cannot arrive before anything is listening for it.
        final IntentFilter filter = new IntentFilter("com.bn.intent.extra.create.profile.completed");
        filter.addAction("com.bn.nook.intent.action.synced.data");
        filter.addAction("com.lorvoro.app.profile_sync.timeout");
        ActivityHelper.registerReceiver(mActivity, mReceiver, filter);

        mProfileBehavior.postOnBgHandler(() -> {
            try {
                // Any exception while loading counts as "no master profile" and sends a request
                // for a type-0 profile. In SYNC, the completed broadcast for that profile leads
                // back to executeSyncProfilesTask.
                Profile masterProfile = Profile.loadMasterProfile(mActivity);
                mProfileId = masterProfile.getProfileId();
                // Only the id is needed, so the backing cursor is closed at once.
                masterProfile.closeBackingCursor();
                executeSyncProfilesTask();
            } catch (Exception ne) {
                Log.d(TAG, "loadMasterProfile " + ne.getMessage());
                generateProfileCreateIntent(true, null);
            }
        });
    }

    private void executeSyncProfilesTask() {
        // Set before the sync is posted, so a synced-data broadcast that arrives after the request
        // is accepted.
        startSyncProfiles = true;
        mProfileBehavior.postOnBgHandler(() -> {
            CloudUtils.syncUserProfilesCategory(mActivity);
            CloudUtils.syncUserProfilesCategory(mActivity);
            // Posted after the sync requests. If no synced-data broadcast comes within 30000 ms,
            // mTimeoutRunnable broadcasts the timeout action, which the receiver handles the same
            // way as a finished sync.
            mProfileBehavior.postDelayOnBgHandler(mTimeoutRunnable, 1000 * 30); // 30 second timeout
        });
    }

    /**
     * Executes a task to create new profiles
     */
    private void executeCreateProfileTask() {
        final IntentFilter filter = new IntentFilter("com.bn.intent.extra.create.profile.completed");
        filter.addAction("com.bn.nook.intent.action.add.entitlements.done");
        ActivityHelper.registerReceiver(mActivity, mReceiver, filter);

        mProfileBehavior.postOnBgHandler(() -> {
            // The fragment arguments must carry the serialized request under
            // "createProfileGpbBytes". A parse failure is rethrown on the background handler.
            byte[] newProfileGpb = getArguments().getByteArray("createProfileGpbBytes");
            GpbProfile.CreateAccountProfileRequestV1 createProfile = null;
            try {
                createProfile = GpbProfile.CreateAccountProfileRequestV1.parseFrom(newProfileGpb);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // profile type 0 is the master profile
            boolean master = !ProfileProvider.hasProfileTypeBlocking(mActivity.getContentResolver(), 0);
            generateProfileCreateIntent(master, createProfile);
        });
    }


    // The profile was created. We now update the profile properties then call stateComplete.
    private void executeImportContentTask() {
        // Reads optional details from the arguments, with defaults for each: a null gender becomes
        // "O", the import flag becomes false, and the birthday millis and avatar id become 0.
        mProfileBehavior.postOnBgHandler(() -> {
            Bundle arguments = getArguments();
            final String profileGender = arguments.getString("profileGender");
            final boolean importAllContent = arguments.getBoolean("importAllContent", false);
            final long profileBirthdayMillis = arguments.getLong("profileBirthdayMillis", 0);
            final int avatarId = arguments.getInt("avatarId", 0);

            Profile newProfile = Profile.loadProfileBlocking(mActivity, mProfileId);
            Log.d(TAG, "Network creation finished, inOobe=" + mActivity.inOobe());
            Log.d(TAG, "Avatar path is " + newProfile.getAvatarLocalPath());

            // Go with Other if the profile gender was undetermined
            final String gender = profileGender == null ? "O" : profileGender;
            // The type is stored for handleEntitlementsSet, which the receiver may call later when
            // the import finishes.
            mProfileType = newProfile.getType();
            ProfileProvider.updateProfileBlocking(mActivity, mProfileId, null, profileBirthdayMillis, gender, avatarId);

            boolean importing = false;

            if (importAllContent) {
                Log.d(TAG, "Importing all locker content into new profile");
                CloudUtils.addAllEntitlements(mActivity, mProfileId, false, true);
                importing = true;
            }
            newProfile.closeBackingCursor();

            // Finishes at once when no import was started or when in OOBE. Otherwise the step
            // waits for the add.entitlements.done broadcast. The receiver is unregistered first,
            // so later broadcasts are ignored.
            if (!importing || mActivity.inOobe()) {
                AndroidUtils.unregisterReceiver(mActivity, mReceiver);
                mActivity.runOnUiThread(() -> handleEntitlementsSet(mProfileId, mProfileType));
            }
        });
    }

    /**
     * Sends the create profile request; creates the master profile if none was found
     */
    private void generateProfileCreateIntent(boolean masterProfileNotFound, GpbProfile.CreateAccountProfileRequestV1 createRequest) {
        // Example: masterProfileNotFound true gives type 0 and the name "Hello". Otherwise the
        // type and name come from createRequest, which is null only on the master path.
        final int profileType;
        final String fname;
        final String lname = "";  // we dont use last name

        // Check if master profile exists
        if (masterProfileNotFound) {
            profileType = 0;
            fname = "Hello";
        } else {
            profileType = createRequest.getProfileType();
            fname = createRequest.getFirstName();
        }

        Log.d(TAG, "Creating new profile, type=" + profileType);

        // Start the Profile creation through the service.
        mCreateProfileIntent = new Intent("com.bn.nook.intent.action.create.profile")
                .putExtra("com.bn.nook.intent.action.create.profile.type", profileType)
                .putExtra("com.bn.intent.extra.create.profile.fname", fname.trim())
                .putExtra("com.bn.intent.extra.create.profile.lname", lname);
        AndroidUtils.sendBroadcastForO(mActivity, mCreateProfileIntent);
    }

    /**
     * Example: type 2 puts newCreateChild true, profileId and profileType 2, while type 1 puts
     * only profileType 1.
     */
    private void handleEntitlementsSet(long profileId, long type) {
        Bundle b = new Bundle();
        // type 2 is a child profile
        if (type == 2L) {
            b.putBoolean("newCreateChild", true);
            b.putLong("profileId", profileId);
        }
        b.putInt("profileType", (int) type);
        mActivity.stateComplete(b);
    }

    /**
     * Runs 30 s after the sync request. The receiver removes it once a sync or timeout broadcast
     * has been handled.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AndroidUtils.sendBroadcastForO(mActivity, new Intent("com.lorvoro.app.profile_sync.timeout"));
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Reads the failed flag and the new id. A failure goes to the activity's cloud error
            // handling unless the activity is finishing. A success continues according to the
            // current state.
            if ("com.bn.intent.extra.create.profile.completed".equals(action)) {
                boolean failed = intent.getBooleanExtra("com.bn.intent.extra.create.profile.failed", false);
                mProfileId = intent.getLongExtra("com.bn.intent.extra.create.profile.id", Long.MIN_VALUE);
                Log.d(TAG, "Create profile completed intent received, failed=" + failed + ", profileId=" + mProfileId);

                if (failed) {
                    if (!mActivity.isFinishing()) {
                        mActivity.handleCloudError(intent);
                    }
                } else if (mActivity.getState() == ProfileActivity.ProfileState.SYNC) {
                    // we created a master profile set it up and call executeSyncProfilesTask
                    executeSyncProfilesTask();
                } else if (mActivity.getState() == ProfileActivity.ProfileState.CREATING) {
                    executeImportContentTask();
                }
            } else if (startSyncProfiles && ("com.bn.nook.intent.action.synced.data".equals(action) || "com.lorvoro.app.profile_sync.timeout".equals(action))) {
                // Stops listening and cancels the pending timeout, then completes the step with
                // mProfileId on the background handler.
                mActivity.unregisterReceiver(mReceiver);
                mProfileBehavior.removeCallbacks(mTimeoutRunnable);

                mProfileBehavior.postOnBgHandler(() -> {
                    Bundle b = new Bundle();
                    b.putLong("profileId", mProfileId);
                    mActivity.stateComplete(b);
                });
            } else if ("com.bn.nook.intent.action.add.entitlements.done".equals(action)) {
                // The content import has finished, so the step completes with the stored id and
                // type.
                mActivity.unregisterReceiver(mReceiver);
                mProfileBehavior.postOnBgHandler(() -> handleEntitlementsSet(mProfileId, mProfileType));
            }
        }
    };
}
