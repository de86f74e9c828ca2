/*
 * Makes sure a master profile exists, then moves on to the done screen or the profile picker.
 * onCreate shows a working view and requests a profile sync. It then tries to load the master
 * profile on the ProfileBehavior background handler, and if loading throws, it builds a
 * create-profile broadcast, registers mCreationReceiver and sends it. The receiver sends a failed
 * reply to handleCloudError and a successful one to finishProfileCreation. mCreateProfileIntent is
 * kept so onActivityResult can resend the same request after adult verification or a retry.
 */
package com.lorvoro.app.profiles;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Space;

import com.bn.gpb.GpbCommons;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudClassifiableError;
import com.lorvoro.styleutils.NookStyle;

public class ProfileSyncActivity extends Activity {
       private static final String TAG = ProfileSyncActivity.class.getSimpleName();
   /**
    * Request code for the adult verification screen; onActivityResult matches results against it.
    */
   private static final int ADULT_VERIFY_REQUEST = 1;

    /**
     * Matches only the creation-completed action, the same string onReceive checks again before
     * reading extras.
     */
    private final IntentFilter mCreationFilter = new IntentFilter("com.bn.intent.extra.create.profile.completed");

    /**
     * Set only on the creation path, when the master profile could not be loaded; onActivityResult
     * resends this same intent on retries.
     */
    private Intent mCreateProfileIntent;
    private ProfileBehavior mProfileBehavior;

    /**
     * Handles the reply to the create-profile broadcast and runs on the main thread.
     */
    private final BroadcastReceiver mCreationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bn.intent.extra.create.profile.completed".equals(action)) {
                // A missing failure flag counts as success, and a missing id arrives as
                // Long.MIN_VALUE.
                boolean failed = intent.getBooleanExtra("com.bn.intent.extra.create.profile.failed", false);
                long profileId = intent.getLongExtra("com.bn.intent.extra.create.profile.id",
                        Long.MIN_VALUE);
                if (failed) {
                    // Error handling is skipped once the activity is finishing, so no verification
                    // screen or error UI starts from a closing activity.
                    if (!isFinishing()) {
                        handleCloudError(intent);
                    }
                } else {
                    finishProfileCreation(profileId);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);
        // The screen stays on while this activity is shown, across the sync and creation round
        // trip.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.profile_normal_screen);

        mProfileBehavior = new ProfileBehavior(this, ProfileBehavior.ScreenType.FULL_SCREEN);

        // show the extra header spacer
        Space headerInterest = (Space) findViewById(R.id.header_interest);
        headerInterest.setVisibility(View.VISIBLE);

        mProfileBehavior.switchToWorkingView();
        mProfileBehavior.setTitle(R.string.network_creation_title);

        getIntent();

        CloudUtils.syncUserProfilesCategory(this);

        // Runs off the main thread. Any exception from loading the master profile is treated as no
        // master profile and starts creation instead.
        mProfileBehavior.postOnBgHandler(new Runnable() {

            @Override
            public void run() {
                try {
                    // Load the master profile to see if it already exists
                    Profile profile = Profile.loadMasterProfile(ProfileSyncActivity.this);
                    long profileId = profile.getProfileId();
                    // The cursor behind the profile is closed once the id is read and before
                    // control moves on.
                    profile.closeBackingCursor();
                    finishProfileCreation(profileId);
                } catch (Exception e) {
                    int profileType = 0;
                    String firstName = "Hello";

                    Log.d(TAG, "Creating new profile, type=" + profileType);

                    mCreateProfileIntent = new Intent("com.bn.nook.intent.action.create.profile") //
                            .putExtra("com.bn.nook.intent.action.create.profile.type", profileType) //
                            .putExtra("com.bn.intent.extra.create.profile.fname", firstName.trim()) //
                            .putExtra("com.bn.intent.extra.create.profile.lname", "");

                    // The receiver is registered before the broadcast is sent, so the completion
                    // reply cannot arrive unheard; onDestroy unregisters it.
                    registerReceiver(mCreationReceiver, mCreationFilter);

                    sendBroadcast(mCreateProfileIntent);
                }
            }
        });
        PlatformIface.disableMultiWindow(this);
    }

    @Override
    protected void onDestroy() {
        // the receiver might not have been registered, in which case
        // unregisterReceiver throws
        try {
            unregisterReceiver(mCreationReceiver);
        } catch (Exception e) {
            // ignored
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks the whole window to lay out again so its views re-measure for the new
        // configuration.
        getWindow().getDecorView().requestLayout();
    }

    /**
     * Reads the integer error code (0 if absent) and parses the protobuf error bytes when present.
     * Missing bytes or a parse failure leave error null, and both cases are only logged. Either
     * way the result is wrapped in a ProfileCloudError.
     */
    private void handleCloudError(Intent cloudServiceIntent) {
        int bcrsCode = cloudServiceIntent.getIntExtra(
                "com.bn.intent.extra.create.profile.error.code.int", 0);

        GpbCommons.Error error = null;
        try {
            byte[] extraData = cloudServiceIntent.getByteArrayExtra(
                    "com.bn.intent.extra.create.profile.error.gpb.bytes");
            if (extraData != null) {
                error = GpbCommons.Error.parseFrom(extraData);
            } else {
                Log.w(TAG, "cloud error: no extra data provided");
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        // Map the cloud error information to a CloudClassifiableError,
        // which is what ProfileBehavior.handleCloudError understands
        ProfileCloudError profileCloudError = new ProfileCloudError(error, bcrsCode);

        String userCode = profileCloudError.getUserCode();
        // Only the user code "AD2102" opens the adult verification screen, with the error text
        // passed as the "verifyEan" extra. Any other code goes to ProfileBehavior with the generic
        // creation error message. With no parsed error, the user code is the numeric code as text,
        // e.g. "500", which never matches.
        boolean adultVerificationNeeded = "AD2102".equals(userCode);
        if (adultVerificationNeeded) {
            // Adult verification is required: send the user to the verification screen

            String verificationEan = error.getErrorText();
            Intent intent = mProfileBehavior
                    .createTransitionActivityIntent(ProfileAdultVerificationActivity.class)
                    .putExtra("verifyEan", verificationEan);
            startActivityForResult(intent, ADULT_VERIFY_REQUEST);
        } else {
            mProfileBehavior.handleCloudError(0, getString(R.string.network_creation_error_msg), profileCloudError);
        }
    }

    // Used to delegate our failures from the GpbCommons.Error
    // to something ProfileBehavior understands (CloudClassifiableError)
    private static class ProfileCloudError extends CloudClassifiableError {
        private final GpbCommons.Error mError;
        private final int mBcrsCode;

        public ProfileCloudError(GpbCommons.Error error, int bcrsCode) {
            mError = error;
            mBcrsCode = bcrsCode;
        }

        /**
         * Example: if the bytes were missing and the int extra was absent, this returns "0".
         */
        @Override
        public String getUserCode() {
            // The user code is the Error.getErrorCode...which is
            // of the form AD2106 or similar
            return mError != null ? mError.getErrorCode() : String.valueOf(mBcrsCode);
        }

        @Override
        public String getCloudErrorCodeOrNull() {
            // the BCRS error code
            return String.valueOf(mBcrsCode);
        }

    }

    /**
     * Posted to the background handler even when called from it, so it queues behind the work
     * already running. On switchable devices, or when feature 2048 is on, profileId becomes
     * current and the done screen opens for it. Otherwise the new id is ignored: the current
     * profile is used, and if there is none the picker opens and this activity finishes.
     */
    private void finishProfileCreation(final long profileId) {
        mProfileBehavior.postOnBgHandler(new Runnable() {
            @Override
            public void run() {
                if (SystemUtils.isProfileSwitchable(ProfileSyncActivity.this)
                        || NookApplication.hasFeature(2048)) {
                    // set the current profile to be the one we just registered.
                    mProfileBehavior.updateProfileBlocking(profileId);

                    // let's show done screen
                    mProfileBehavior.startProfileCreationDoneActivity(profileId);
                } else {
                    // go on with the current profile if there is one, otherwise pick one
                    Profile.ProfileInfo currentProfileInfo =
                            Profile.getCurrentProfileInfo(getContentResolver());
                    // An id of 0 means there is no current profile.
                    if (currentProfileInfo.getId() != 0L) {
                        mProfileBehavior.startProfileCreationDoneActivity(currentProfileInfo
                                .getId());// if there is a profile available.
                    } else {
                        Intent intent = mProfileBehavior
                                .createTransitionActivityIntent(ProfilePickerActivity.class);
                        mProfileBehavior.startActivityAndFinishMyself(intent);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result of 1 means verification passed. The same creation broadcast is sent again to
        // the still-registered receiver. Any other result finishes the activity.
        if (requestCode == ADULT_VERIFY_REQUEST) {
            if (resultCode == 1) {
                // verification succeeded, retry the creation
                sendBroadcast(mCreateProfileIntent);
            } else {
                // They quit out
                finish();
            }
        } else if (requestCode == 50) {
            if (!isFinishing()) {
                // the user wants to retry
                sendBroadcast(mCreateProfileIntent);
            }
        }
    }
}
