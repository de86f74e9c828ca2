package com.lorvoro.app.profiles;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Space;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.profile.GpbProfile;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.platform.PlatformIface;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudClassifiableError;
import com.lorvoro.styleutils.NookStyle;

// ---------------------------------------------------------------------------------------

/**
 * This activity is called when the user wants to create a new profile,
 * and is responsible for creating the profile in the cloud/local db and downloading entitlements.
 * <p/>
 * When finished, the user is directed to ProfilePermissionsActivity or the creation done screen.
 */
public class ProfileNetworkCreationActivity extends Activity {

    private static final String TAG = ProfileNetworkCreationActivity.class.getSimpleName();
    
    // ---------------------------------------------------------------------------------------

    private long mProfileId;
    private boolean mImportAllContent;
    private int mProfileType;
    private String mGender;
    private long mBirthdayMillis;

    // ---------------------------------------------------------------------------------------

    // the behavior for this activity
    private ProfileBehavior mProfileBehavior;
    // the broadcast requesting profile creation, kept so creation can be retried
    private Intent mCreateProfileIntent;

    // ---------------------------------------------------------------------------------------

    // the filter and receiver called when the profile is finished being created in the cloud/local db
    private final IntentFilter mCreationFilter = new IntentFilter("com.bn.intent.extra.create.profile.completed");
    private final BroadcastReceiver mCreationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the completion action is acted on. The filter registers just that action, so
            // this check is defensive.
            if ("com.bn.intent.extra.create.profile.completed".equals(action)) {
                boolean failed = intent.getBooleanExtra("com.bn.intent.extra.create.profile.failed", false);
                // An intent without an id reads as Long.MIN_VALUE.
                long profileId = intent.getLongExtra("com.bn.intent.extra.create.profile.id", Long.MIN_VALUE);

                Log.d(TAG, "Create profile completed intent received, failed=" + failed + ", profileId=" + profileId);

                if (failed) {
                    // Error handling is skipped once the activity is closing, so no error UI or
                    // verification screen starts over a finishing screen.
                    if (!isFinishing()) {
                        handleCloudError(intent);
                    }
                } else {
                    finishProfileCreation(profileId);
                }
            }
        }
    };
    
    // the filter and receiver called when the entitlements have been added to the profile
    private final BroadcastReceiver mEntitlementsAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the fields set in finishProfileCreation. This receiver is only registered
            // after those fields are assigned.
            handleEntitlementsSet(mProfileId, mProfileType);
        }
    };
    private final IntentFilter mEntitlementsAddedFilter = new IntentFilter("com.bn.nook.intent.action.add.entitlements.done");
    // ---------------------------------------------------------------------------------------
    // OVERRIDDEN METHODS
    // ---------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before the layout is inflated by setContentView.
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_normal_screen);

        // create behavior and listen for creation intent
        mProfileBehavior = new ProfileBehavior(this, ProfileBehavior.ScreenType.FULL_SCREEN);

        // add some spacing to the header
        Space interest = (Space) findViewById(R.id.header_interest);
        interest.setVisibility(View.VISIBLE);

        mProfileBehavior.switchToWorkingView();
        mProfileBehavior.setTitle(R.string.network_creation_title);
        
        // enable home outside of oobe, hide the action bar in oobe
        ActionBar ab = getActionBar();
        if (ab != null) {
            if (!mProfileBehavior.inOobe()) {
                ab.setHomeButtonEnabled(true);
            } else {
                ab.hide();
            }
        }

        // get required parameters from intent
        final Intent intent = getIntent();
        // A missing type defaults to 2, the value handleEntitlementsSet routes to the permissions
        // screen. finishProfileCreation later replaces it with the created profile's own type.
        mProfileType = intent.getIntExtra("profileType", 2);
        mGender = intent.getStringExtra("profileGender");
        mImportAllContent = intent.getBooleanExtra("importAllContent", false);
        byte[] createProfileData = intent.getByteArrayExtra("createProfileGpbBytes");
        mBirthdayMillis = intent.getLongExtra("profileBirthdayMillis", 0L);

        final GpbProfile.CreateAccountProfileRequestV1 profileRequest;
        try {
            // A missing or malformed request makes parseFrom throw, and onCreate aborts with a
            // RuntimeException because creation cannot start without it.
            profileRequest = GpbProfile.CreateAccountProfileRequestV1.parseFrom(createProfileData);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        // tell the cloud to request profile creation
        mProfileBehavior.postOnBgHandler(new Runnable() {
            @Override
            public void run() {
                // The provider query blocks, so it runs on the background handler rather than the
                // UI thread.
                boolean asPrimary = !hasPrimaryProfileBlocking();
                
                int profileType = profileRequest.getProfileType();
                String nameToCreate = profileRequest.getFirstName();
                
                // this is the first profile in the system, just create it primary
                if (asPrimary) {
                    // With no type 0 profile yet, the request's type and first name are ignored.
                    // The profile is created as type 0 under this fixed name.
                    profileType = 0;
                    nameToCreate = "Hello";
                }
                
                // Kept in a field so onActivityResult can rebroadcast the same request after
                // verification or a retry.
                mCreateProfileIntent = new Intent("com.bn.nook.intent.action.create.profile")
                .putExtra("com.bn.nook.intent.action.create.profile.type", profileType)
                .putExtra("com.bn.intent.extra.create.profile.fname", nameToCreate.trim())
                .putExtra("com.bn.intent.extra.create.profile.lname", "");
                // Registered before the broadcast is sent, so the completion reply cannot arrive
                // while nothing is listening.
                registerReceiver(mCreationReceiver, mCreationFilter);
                sendBroadcast(mCreateProfileIntent);
            }
        });

        PlatformIface.disableMultiWindow(this);
    }

    private boolean hasPrimaryProfileBlocking() {
        // Counts profiles whose type column is 0. Any match means a primary profile already
        // exists.
        Cursor cursor = getContentResolver().query(Profiles.CONTENT_URI_CLIENT, null, "type" +
                  "=?", new String[] { String.valueOf(0) }, null);
        boolean hasProfiles = cursor.getCount() > 0;
        cursor.close();
        return hasProfiles;
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(mCreationReceiver);
        } catch (Exception e) {
            // might not be registered yet
        }
        try {
            // The entitlements receiver is registered only after a successful creation and only
            // outside oobe. The exception from unregistering it otherwise is swallowed.
            unregisterReceiver(mEntitlementsAddedReceiver);
        } catch (Exception e) {
            // might not be registered
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // relayout the window on config changes
        final View decorView = getWindow().getDecorView();
        decorView.requestLayout();
    }

    // ---------------------------------------------------------------------------------------
    // HELPER METHODS
    // ---------------------------------------------------------------------------------------

    private void handleCloudError(Intent cloudServiceIntent) {
        // Reads as 0 when the extra is absent.
        int bcrsCode = cloudServiceIntent.getIntExtra("com.bn.intent.extra.create.profile.error.code.int", 0);

        GpbCommons.Error error;
        try {
            byte[] extraData = cloudServiceIntent.getByteArrayExtra("com.bn.intent.extra.create.profile.error.gpb.bytes");
            // When the error bytes are missing or fail to parse, error stays null and
            // ProfileCloudError falls back to the numeric code.
            if (extraData != null) {
                error = GpbCommons.Error.parseFrom(extraData);
            } else {
                Log.w(TAG, "cloud error: no extra data provided");
                error = null;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            error = null;
        }
        
        ProfileCloudError profileCloudError = new ProfileCloudError(error, bcrsCode);
        
        final boolean adultVerificationNeeded = "AD2102".equals(profileCloudError
                  .getUserCode());
        if (adultVerificationNeeded) {
            // error is non-null here. A null error gives a user code built from an int, which can
            // never equal this string.
            String verificationEan = error.getErrorText();
            Intent intent = mProfileBehavior.createTransitionActivityIntent(ProfileAdultVerificationActivity.class)
                      .putExtra("verifyEan", verificationEan);
            // Request code 1 is matched in onActivityResult, where result code 1 resends the
            // creation request.
            startActivityForResult(intent, 1);
        } else {
            mProfileBehavior.handleCloudError(0L, getString(R.string.network_creation_error_msg), profileCloudError);
        }
    }

    /**
     * This method fills out the rest of the information for the profile
     *
     * @param profileId the id of the newly created profile
     */
    private void finishProfileCreation(long profileId) {
        // Stored for the entitlements receiver, which reads the field rather than its intent.
        mProfileId = profileId;
        
        mProfileBehavior.postOnBgHandler(new Runnable() {
            @Override
            public void run() {
                // load the created profile
                Profile profile = Profile.loadProfileBlocking(ProfileNetworkCreationActivity.this, profileId);
                
                // fix null genders if we have to
                if (mGender == null) mGender = "O";
                // The created profile's type replaces the requested one. A profile forced to type
                // 0 therefore goes to the done screen, not the permissions screen.
                mProfileType = profile.getType();
                mProfileBehavior.updateProfileBlocking(profileId,
                        null, mBirthdayMillis, mGender);
                
                // In oobe no receiver is registered, and the transition below happens directly.
                if (!mProfileBehavior.inOobe()) {
                    registerReceiver(mEntitlementsAddedReceiver, mEntitlementsAddedFilter);
                }
                
                boolean added = false;
                // start importing entitlements if requested
                if (mImportAllContent) {
                    added = true;
                    CloudUtils.addAllEntitlements(ProfileNetworkCreationActivity.this, mProfileId, false, true);
                }
                // close the backing cursor
                profile.closeBackingCursor();
                
                // outside of oobe, the entitlements done broadcast triggers the transition
                if (added && !mProfileBehavior.inOobe()) {
                    // Outside oobe, once an import has started, the transition waits for the
                    // entitlements-done broadcast.
                    return;
                }
                // either in oobe or no entitlements were requested, so just transition now
                mProfileBehavior.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleEntitlementsSet(profileId, mProfileType);
                    }
                });
            }
        });
    }

    private void handleEntitlementsSet(long profileId, long profileType) {
        // Only type 2 goes to permissions. Every other type, including primary 0, ends at the
        // creation done screen.
        if (profileType == 2L) {
            // go to the permissions screen
            Intent intent = mProfileBehavior.createTransitionActivityIntent(ProfilePermissionsActivity.class)
                      .putExtra("profileId", profileId);
            mProfileBehavior.startActivityAndFinishMyself(intent);
        } else {
            // go to the creation done screen
            mProfileBehavior.startProfileCreationDoneActivity(profileId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Result code 1 means verification passed. Any other result is reported as a fatal
            // creation error.
            if (resultCode == 1) {
                // try creation again now that we passed
                // verification
                sendBroadcast(mCreateProfileIntent);
            } else {
                // verification failed, report the fatal error
                ProfileBehavior.reportFatalProfileErrorDuringOobe(this,
                          ProfileBehavior.ProfileOobeError.PROFILE_CREATION_C.name(), "", true);
            }
        } else if (requestCode == 50) {
            // ensure that we only retry the profile creation if the
            // activity hasn't already finished
            if (!isFinishing()) {
                // try creation again now
                sendBroadcast(mCreateProfileIntent);
            }
        }
    }

    // Cloud error implementation to communicate to ProfileBehavior.handleCloudError
    private static class ProfileCloudError extends CloudClassifiableError {
        private final int mBcrsCode;
        private final GpbCommons.Error mError;

        public ProfileCloudError(GpbCommons.Error error, int bcrsCode) {
            mError = error;
            mBcrsCode = bcrsCode;
        }
        
        @Override
        public String getUserCode() {
            // Prefers the parsed cloud error code. Without one, the numeric code is returned as a
            // string, e.g. 0 becomes "0".
            return mError != null ? mError.getErrorCode() : String.valueOf(mBcrsCode);
        }

        @Override
        public String getCloudErrorCodeOrNull() {
            return String.valueOf(mBcrsCode);
        }
    };
}
// ---------------------------------------------------------------------------------------
