/*
 * Runs the multi-step profile flow, either during first-time setup or on its own, by swapping one
 * full-screen fragment at a time and tracking the current step in mState. The first fragment is
 * chosen from the launch intent. Each finished step's results are handed to stateComplete, which
 * picks and queues the next fragment through setTransactionAndState. While the activity is paused,
 * that method holds fragment changes and passcode-dialog requests, and onPostResume replays them.
 * Every path ends in finishProfileCreationBlocking, which either opens the permissions screen for
 * a new child profile or closes the activity, first restoring a previously current profile during
 * setup.
 */
package com.lorvoro.app.profiles;

import androidx.appcompat.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bn.gpb.GpbCommons;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.profile.ProfileProvider;
import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.widget.PasscodeDialog;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.OobeUtils;
import com.lorvoro.cloudcall.CloudClassifiableError;
import com.lorvoro.encore.D;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.viewutils.HideKeyboardHelper;

import java.io.File;

/**
 * Implements ProfilePasscodeAction so the passcode dialog can call back into OnCancelListener and
 * the click-listener getters, even when the system rebuilds that dialog.
 */
public class ProfileActivity extends AppCompatActivity implements ProfilePasscodeDialogFragment.ProfilePasscodeAction {
    private static final String TAG = ProfileActivity.class.getSimpleName();

    /**
     * Each constant's toString() is used as the tag of its fragment, so renaming a constant
     * changes the tags that findFragmentByTag looks up. PASSCODE is never stored in mState; it
     * only appears in mTransactionState to mark a passcode dialog waiting for resume.
     */
    protected static enum ProfileState {
        SYNC,
        PICKER,
        CREATE,
        CREATING,
        PERMISSION,
        ADULT_VERIFY,
        PASSCODE
    }

    /**
     * The current step. It is saved in onSaveInstanceState and read back in onCreate, and it
     * decides how stateComplete, onBackPressed and onActivityResult behave.
     */
    private ProfileState mState;
    /**
     * False from onPause until onPostResume. While it is false, fragment commits and dialog shows
     * are held back, because committing after the state has been saved would throw
     * IllegalStateException.
     */
    private boolean enableTransaction = true;
    /**
     * At most one transaction is held at a time. A second request made while paused replaces the
     * first.
     */
    private FragmentTransaction mTransaction;
    private ProfileState mTransactionState;
    private boolean fromOobe;
    /**
     * When set, finish reopens profile quick settings before closing.
     */
    private boolean fromQuickSettings;

    /**
     * Copied from the "newCreateChild" argument in the CREATING step. Together with
     * permissionProfileId, it decides whether finishProfileCreationBlocking shows permissions or
     * finishes.
     */
    private boolean setPermissionForNewProfile;
    // Always stored on profile creation - but only delivered to the permissions fragment
    // if the newCreateChild flag is set.
    private long permissionProfileId;

    /**
     * The OobeUtils and EpdUtils helpers take this handle and return its replacement, so it must
     * always be reassigned from their result.
     */
    private EpdUtils.EpdOnWindowFocusChangeListener mWindowFocusListener;
    private boolean removedWindowFocusListenerByPause = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();

        // On a fresh start the extras are checked in order: "inOobe", then "profileId", then
        // neither. On a restore the fragment manager brings the fragments back itself, so only the
        // fields are reloaded.
        if (savedInstanceState == null) {
            if (getIntent().hasExtra("inOobe")) {
                if(ab != null){
                    ab.hide();
                }
                mState = ProfileState.SYNC;
                fromOobe = true;

                ProfileSetupFragment setupFragment = new ProfileSetupFragment();
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, setupFragment,
                    mState.toString()).commit();
            } else if (getIntent().hasExtra("profileId")) {
                mState = ProfileState.PERMISSION;
                fromOobe = false;

                // A missing extra gives 0. That id is passed on to the permissions fragment
                // unchanged.
                long profileId = getIntent().getLongExtra("profileId", 0);

                Bundle bundle = new Bundle();
                bundle.putLong("profileId", profileId);

                ProfilePermissionsFragment permissionsFragment = new ProfilePermissionsFragment();
                permissionsFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, permissionsFragment,
                        mState.toString()).commit();
            } else {
                mState = ProfileState.CREATE;
                fromOobe = false;
                ProfileCreateFragment createFragment = new ProfileCreateFragment(1);
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, createFragment,
                        mState.toString()).commit();
            }

            // Read only on a fresh start. After a restore the value comes from the saved bundle.
            fromQuickSettings = getIntent().getBooleanExtra("inQuickSettings",
                    false);
        } else {
            mState = (ProfileState) savedInstanceState.getSerializable("profileState");
            fromOobe = savedInstanceState.getBoolean("fromOobe", false);
            fromQuickSettings = savedInstanceState.getBoolean("fromQuickSettings", false);
        }

        PlatformIface.disableMultiWindow(this);

        // Runs on restore as well, because fromOobe has been restored by this point. This hide is
        // undone by showInteractScreenInOobe when the passcode dialog opens.
        if (fromOobe) {
            mWindowFocusListener = OobeUtils.hideInteractScreenInOobe(this,
                    getString(R.string.network_creation_title), mWindowFocusListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("profileState", mState);
        outState.putBoolean("fromOobe", fromOobe);
        outState.putBoolean("fromQuickSettings", fromQuickSettings);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Commits the held transaction and only now moves mState, so the state always matches the
        // fragment on screen. If only a passcode request was held, the dialog is shown instead.
        enableTransaction = true;
        if (mTransaction != null) {
            mState = mTransactionState;
            mTransaction.commit();
            mTransaction = null;
            mTransactionState = null;
        } else if ((mTransactionState == ProfileState.PASSCODE)) {
            mTransactionState = null;
            showNookSupportProfilesDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only in the two states whose fragments start other activities. The
        // fragment is found by the current state's tag, and results in other states are not passed
        // on, not even to super.
        if (mState == ProfileState.CREATING || mState == ProfileState.SYNC) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(mState.toString());
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The focus listener was removed in onPause; re-add it here.
        if (EpdUtils.isApplianceMode()) {
            // Re-adds the listener only if onPause removed it and nothing else has set a new one
            // since, such as the OOBE helpers.
            if (removedWindowFocusListenerByPause && mWindowFocusListener == null) {
                mWindowFocusListener = EpdUtils.addWindowOnFocusFullRefresh(this);
                removedWindowFocusListenerByPause = false;
            }
        }
    }

    @Override
    public void onPause() {
        if (EpdUtils.isApplianceMode()) {
            EpdUtils.removeWindowOnFocusFullRefresh(this, mWindowFocusListener);
            mWindowFocusListener = null;
            removedWindowFocusListenerByPause = true;
        }
        // Cleared before super.onPause so that no commit can start once pausing begins.
        enableTransaction = false;
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The action bar's home button follows the same state rules as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden first, and the step runs 500 ms after hiding. In OOBE, CREATE is
        // only reached from the picker with addToBackStack, so popping shows the picker again.
        if (mState == ProfileState.CREATE) {
            new HideKeyboardHelper(this, new Runnable() {
                @Override
                public void run() {
                    Fragment frag = getSupportFragmentManager().findFragmentByTag(ProfileState.CREATE.toString());
                    if (frag != null) {
                        if (inOobe()) {
                            mState = ProfileState.PICKER;
                            getSupportFragmentManager().popBackStack();
                        } else {
                            finish();
                        }
                    }
                }
            }).setRunnableDelayAfterHide(500).hideKeyboard();
        } else if (mState == ProfileState.PERMISSION) {
            // Back closes the permissions screen only when it was opened by intent outside OOBE.
            // Otherwise it is ignored. Because super is never called, back also does nothing in
            // SYNC, PICKER and CREATING.
            Fragment frag = getSupportFragmentManager().findFragmentByTag(ProfileState.PERMISSION.toString());
            if (frag != null && !inOobe() && !isNewCreationChild()) {
                finish();
            }
        } else if (mState == ProfileState.ADULT_VERIFY) {
            // During OOBE, leaving age verification is reported as a fatal profile-creation error
            // instead of closing the activity.
            Fragment frag = getSupportFragmentManager().findFragmentByTag(ProfileState.ADULT_VERIFY.toString());
            if (frag != null) {
                if (inOobe()) {
                    ProfileBehavior.reportFatalProfileErrorDuringOobe(ProfileActivity.this,
                            ProfileBehavior.ProfileOobeError.PROFILE_CREATION_C.name(), "", true);
                } else {
                    finish();
                }
            }
        }
    }

    public ProfileState getState() {
        return mState;
    }

    public boolean inOobe() {
        return fromOobe;
    }

    public boolean isNewCreationChild() {
        return setPermissionForNewProfile;
    }

    /**
     * Moves the flow on from the step in mState. Each branch reads its own keys from args. Except
     * in ADULT_VERIFY, args must be non-null.
     */
    public void stateComplete(Bundle args) {
        if (D.D) Log.d(TAG, "stateComplete " + mState);
        if (mState == ProfileState.SYNC) {
            long profileId = args.getLong("profileId", 0);
            // On switchable devices or with feature 11, the synced profile is made current right
            // away. Otherwise a current profile with a nonzero id skips the picker.
            if (SystemUtils.isProfileSwitchable(this) ||
                NookApplication.hasFeature(11)) {
                ProfileProvider.updateProfileBlocking(this, profileId);
                checkPasscode();
            } else {
                Profile.ProfileInfo profile = Profile.getCurrentProfileInfo(getContentResolver());
                if (profile.getId() != 0) {
                    checkPasscode();
                } else {
                    ProfilePickerFragment pickerFragment = new ProfilePickerFragment();
                    FragmentTransaction trans = getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                            pickerFragment, ProfileState.PICKER.toString());
                    setTransactionAndState(ProfileState.PICKER, trans);
                }
            }
        } else if (mState == ProfileState.PICKER) {
            // get() is used because getLong cannot tell a missing key from 0. A present
            // "profileId" means an existing profile was chosen; otherwise a new profile of the
            // requested type is created.
            if (args.get("profileId") != null) {
                long profileId = args.getLong("profileId", 0);
                ProfileProvider.updateProfileBlocking(this, profileId);
                finishProfileCreationBlocking();
            } else {
                int profileType = args.getInt("profileType", 1);
                ProfileCreateFragment createFragment = new ProfileCreateFragment(profileType);
                // Added on top of the picker with a back-stack entry, which is what lets
                // onBackPressed pop back to the picker.
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                        createFragment, ProfileState.CREATE.toString()).addToBackStack(null);
                setTransactionAndState(ProfileState.CREATE, trans);
            }
        } else if (mState == ProfileState.CREATE) {
            ProfileSetupFragment setupFragment = new ProfileSetupFragment();
            setupFragment.setArguments(args);
            // The create fragment's args are passed straight to the setup fragment, which is
            // tagged CREATING, not SYNC.
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    setupFragment, ProfileState.CREATING.toString());
            setTransactionAndState(ProfileState.CREATING, trans);
        } else if (mState == ProfileState.CREATING) {
            setPermissionForNewProfile = args.getBoolean("newCreateChild", false);

            // Stored even when newCreateChild is false. A missing id gives 0, which blocks the
            // permissions step in finishProfileCreationBlocking.
            permissionProfileId = args.getLong("profileId", 0);

            Profile.ProfileInfo current = Profile.getCurrentProfileInfo(getContentResolver());
            int type = args.getInt("profileType");

            // Both profile types index profileType2String, so they must lie within that array. For
            // example, a current type of 1 and a new type of 2 give entry 1, then "2", then entry
            // 2. A missing "profileType" gives index 0.
            String reviewerRelationship = LocalyticsUtils.profileType2String[current.getType()] + "2"
                    + LocalyticsUtils.profileType2String[type];
            LocalyticsUtils.getInstance().reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.PCREATE,
                    "NA", reviewerRelationship, "NA", 0, 0, "NA");
            checkPasscode();
        } else if (mState == ProfileState.PERMISSION) {
            // permissionProfileId is only set in the CREATING step. The intent-launched
            // permissions screen always has fromOobe false, so it never reaches this switch.
            boolean isGatekeeper = inOobe();
            if (isGatekeeper && !SystemUtils.isProfileSwitchable(this) &&
                    !NookApplication.hasFeature(11)) {
                ProfileProvider.updateProfileBlocking(this, permissionProfileId);
            } 
            finishProfileCreationBlocking();
        } else if (mState == ProfileState.ADULT_VERIFY) {
            // handleCloudError hid the CREATING fragment and added verification with a back-stack
            // entry. Popping therefore removes verification and shows CREATING again, and mState
            // is set to match it.
            if (args != null && args.get("adultVerified") != null) {
                Fragment frag = getSupportFragmentManager().findFragmentByTag(ProfileState.ADULT_VERIFY.toString());
                if (frag != null) {
                    mState = ProfileState.CREATING;
                    getSupportFragmentManager().popBackStack();
                }
            } else {
                if (inOobe()) {
                    ProfileBehavior.reportFatalProfileErrorDuringOobe(ProfileActivity.this,
                            ProfileBehavior.ProfileOobeError.PROFILE_CREATION_C.name(), "", true);
                } else {
                    finish();
                }
            }
        }
    }
    
    public void handleCloudError(Intent intent) {
        // A missing code gives 0.
        int code = intent.getIntExtra("com.bn.intent.extra.create.profile.error.code.int", 0);
        GpbCommons.Error error = null;
        try {
            byte[] errorData = intent.getByteArrayExtra("com.bn.intent.extra.create.profile.error.gpb.bytes");
            if (errorData != null) {
                // If the bytes are missing or cannot be parsed, error stays null and
                // ProfileCloudError falls back to the integer code.
                error = GpbCommons.Error.parseFrom(errorData);
            } else {
                Log.w(TAG, "cloud error: no extra data provided");
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        ProfileCloudError cloudError = new ProfileCloudError(error, code);
        // "AD2102" can only come from a parsed error, because the fallback user code is the digits
        // of an int. That is why error is not null on this path.
        boolean ageVerification = ("AD2102".equals(cloudError.getUserCode()));
        if (ageVerification) {
            Bundle limits = new Bundle();
            limits.putString("verifyEan", error.getErrorText());
            ProfileAdultVerificationFragment verifyFragment = new ProfileAdultVerificationFragment();
            verifyFragment.setArguments(limits);
            // Verification goes on top of the hidden CREATING fragment rather than replacing it,
            // so that fragment survives and can be shown again by the ADULT_VERIFY branch of
            // stateComplete.
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction()
                    .hide(getSupportFragmentManager().findFragmentByTag(ProfileState.CREATING.toString()))
                    .add(android.R.id.content, verifyFragment, ProfileState.ADULT_VERIFY.toString()).addToBackStack(null);
            setTransactionAndState(ProfileState.ADULT_VERIFY, trans);
        } else {
            ProfileBehavior.handleCloudError(this, this.getString(R.string.network_creation_error_msg), cloudError);
        }
    }

    /**
     * Commits right away while resumed. Otherwise it holds the transaction and target state for
     * onPostResume. In both cases mState changes only when the commit happens.
     */
    private void setTransactionAndState(ProfileState state, FragmentTransaction trans) {
        if (D.D) Log.d(TAG, "setTransactionAndState " + enableTransaction + " " + state + " " + trans);
        if (enableTransaction) {
            mState = state;
            trans.commit();
        } else {
            mTransactionState = state;
            mTransaction = trans;
        }
    }

    private void checkPasscode() {
        // The dialog appears only when all three checks pass. The "setChildProfilePasscodeShown"
        // preference is read here but not written.
        if (SystemUtils.isProfileSwitchable(this) &&
                ProfileProvider.hasProfileTypeBlocking(getContentResolver(), 2) &&
                !Preferences.getBoolean(this,
                        "setChildProfilePasscodeShown",
                        false)) {
            showNookSupportProfilesDialog();
        } else {
            finishProfileCreationBlocking();
        }
    }

    private void showNookSupportProfilesDialog() {
        // While paused, only the request is noted, and onPostResume calls this method again.
        if (!enableTransaction) {
            mTransactionState = ProfileState.PASSCODE;
        } else {
            DialogFragment dialog = ProfilePasscodeDialogFragment.newInstance(this);


            dialog.show(getSupportFragmentManager(), "passcodeDialog");
            if (fromOobe) {
                // Brings the interactive screen back during OOBE, reversing the hide done in
                // onCreate, so the dialog can be used.
                mWindowFocusListener = OobeUtils.showInteractScreenInOobe(this, mWindowFocusListener);
            }
        }
    }

    // Every way out of the passcode dialog (negative, cancel, passcode success or passcode
    // cancel) ends in finishProfileCreationBlocking. The dialog takes these from its host, so a
    // dialog that the system makes again after a turn or a restore reaches them too.
    public DialogInterface.OnClickListener getNagativeClickListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finishProfileCreationBlocking();
            }
        };
    }

    /**
     * Confirming opens the passcode entry. Both success and cancel there finish the flow, so
     * skipping the passcode still completes creation.
     */
    public DialogInterface.OnClickListener getPositiveClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final Runnable onSuccessListener = new Runnable() {
                    public void run() {
                        finishProfileCreationBlocking();
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        finishProfileCreationBlocking();
                    }
                };
                PasscodeDialog pd = new PasscodeDialog(ProfileActivity.this, 1,
                        onSuccessListener, onCancelListener);
                pd.show();
            }
        };
    }

    /**
     * Called through ProfilePasscodeAction when the passcode dialog is cancelled.
     */
    @Override
    public void OnCancelListener() {
        finishProfileCreationBlocking();
    }

    private void finishProfileCreationBlocking() {
        // For example, a child created with a nonzero id goes to PERMISSION. Later, stateComplete
        // calls this again with mState now PERMISSION, which takes the finishing branch.
        if (mState == ProfileState.CREATING && setPermissionForNewProfile && permissionProfileId != 0) {
            Bundle bundle = new Bundle();
            bundle.putLong("profileId", permissionProfileId);
            ProfilePermissionsFragment permissionsFragment = new ProfilePermissionsFragment();
            permissionsFragment.setArguments(bundle);
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    permissionsFragment, ProfileState.PERMISSION.toString());
            setTransactionAndState(ProfileState.PERMISSION, trans);
        } else {
            if (inOobe()) {
                startActivity(new Intent("com.lorvoro.app.oobe.PROFILES_SUCCESSOR"));
                // Restore the current profile from a pre-4.0 database, if there is one.
                long pre40CurrentProfileID = -1;
                Cursor cursor = null;
                SQLiteDatabase db = null;
                try {
                    File f = this.getDatabasePath("pre40_products.db");
                    if (f.exists()) {
                        // Opened read-write because the table is dropped after reading.
                        db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                        cursor = db.rawQuery("SELECT * FROM ProfileSettings", null);
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                // The first row with isCurrent equal to 1 wins. The table is then
                                // dropped so the migration happens only once.
                                while (cursor.moveToNext()) {
                                    long profileId = cursor.getLong(cursor.getColumnIndex("profileid"));
                                    int isCurrentProfile = cursor.getInt(cursor.getColumnIndex("isCurrent"));
                                    if (isCurrentProfile == 1) {
                                        pre40CurrentProfileID = profileId;
                                        // erase old table so we don't find it the next time.
                                        db.execSQL("DROP TABLE IF EXISTS ProfileSettings");
                                        break;
                                    }
                                }
                            }
                            cursor.close();
                        }
                    }
                } catch (SQLiteException e) {
                    Log.d(TAG, "There is no profile from previous version. Error : " + e.getMessage());
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    if (db != null) {
                        db.close();
                    }
                    Profile.ProfileInfo info = Profile.getCurrentProfileInfo(getContentResolver());
                    // Switches only when the stored profile differs from the one that is already
                    // current.
                    if (pre40CurrentProfileID > 0 && pre40CurrentProfileID != info.getId()) {
                        Profile.ProfileInfo newCurrProfile = Profile.getProfileFromProfileId(this,
                                pre40CurrentProfileID);
                        ProfileUtils.switchProfile(this, info.getId(), newCurrProfile);
                    }
                }
            }
            finish();
        }
    }

    /**
     * Every close, whether from back, from completion or from the verification step, goes through
     * here, so quick settings reopen in each case.
     */
    public void finish() {
        if (fromQuickSettings) {
            CommonLaunchUtils.openProfilesQuickSettings(this);
        }
        super.finish();
    }

    /**
     * getUserCode prefers the code in the parsed error. For example, with no parsed error and an
     * integer code of 500, it returns "500". The cloud code is always the integer as text.
     */
    private static class ProfileCloudError extends CloudClassifiableError {
        private final GpbCommons.Error mError;
        private final int mBcrsCode;
        public ProfileCloudError(GpbCommons.Error error, int bcrsCode) {
            mError = error;
            mBcrsCode = bcrsCode;
        }

        public String getUserCode() {
            return mError != null ? mError.getErrorCode() : String.valueOf(mBcrsCode);
        }
        public String getCloudErrorCodeOrNull() {
            return String.valueOf(mBcrsCode);
        }
    }
}
