/*
 * Final step of profile creation: it waits for a profile sync when needed, offers a one-time
 * passcode prompt, then wraps up the new profile and closes. In OOBE, on a device where profiles
 * are switchable, it requests a sync of the profiles category and registers mSyncReceiver. The
 * receiver acts on whichever comes first: a synced-data broadcast carrying profiles, or the
 * timeout broadcast that mTimeoutRunnable sends after 30 seconds. Both paths lead to
 * checkPasscode, which either shows the prompt or calls finishProfileCreationBlocking directly.
 * That method loads the profile named by the profileId extra, broadcasts or updates it by type,
 * starts the OOBE successor when applicable, switches to a profile marked current in an older
 * local database, and finishes.
 */
package com.lorvoro.app.profiles;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Space;

import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.widget.PasscodeDialog;
import com.lorvoro.app.lib.R;
import com.lorvoro.styleutils.NookStyle;

import java.io.File;

public class ProfileCreationDoneActivity extends Activity {

    /** Constants */
    private static final String TAG = ProfileCreationDoneActivity.class.getSimpleName();

    /** Member variables */
    private ProfileBehavior mProfileBehavior;
    /**
     * Taken from the profileId extra; it is Long.MIN_VALUE if the extra is absent.
     */
    private long mProfileId;
    private Handler mHandler;
    private Runnable mTimeoutRunnable;

    /**
     * Acts only on the first matching broadcast: it cancels the pending timeout and unregisters
     * itself, so after that neither a later sync nor the timeout reaches checkPasscode again.
     */
    private final BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A synced-data broadcast without the synced profiles extra is ignored, and the wait
            // continues.
            if (("com.bn.nook.intent.action.synced.data".equals(action)
                            && intent.hasExtra("com.bn.nook.intent.extra.synced.profiles"))
                    || "com.lorvoro.app.profile_sync.timeout".equals(action)) {
                mHandler.removeCallbacks(mTimeoutRunnable);
                checkPasscode();
                unregisterReceiver(mSyncReceiver);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the sync wait and the final steps run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.profile_normal_screen);

        mProfileBehavior = new ProfileBehavior(this, ProfileBehavior.ScreenType.FULL_SCREEN);

        Space headerInterest = (Space)findViewById(R.id.header_interest);
        headerInterest.setVisibility(View.VISIBLE);
        mProfileBehavior.switchToWorkingView();

        mProfileBehavior.setTitle(R.string.network_creation_title);

        ActionBar ab = getActionBar();
        if (ab != null) {
            if (!mProfileBehavior.inOobe()) {
                ab.setHomeButtonEnabled(true);
            } else {
                ab.hide();
            }
        }

        Intent intent = getIntent();
        ProfileBehavior.throwIfMissingExtras(intent, "profileId");
        mProfileId = intent.getLongExtra("profileId",
                Long.MIN_VALUE);

        mHandler = new Handler();

        // The timeout is delivered as a broadcast to the same receiver, so a real sync and a
        // timeout share one code path.
        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                sendBroadcast(new Intent("com.lorvoro.app.profile_sync.timeout"));
            }
        };

        mProfileBehavior.postOnBgHandler(new Runnable() {
            @Override
            public void run() {

                // Check if this is first time setup.
                if (mProfileBehavior.inOobe() && SystemUtils.isProfileSwitchable(ProfileCreationDoneActivity.this)) {
                    CloudUtils.syncUserProfilesCategory(ProfileCreationDoneActivity.this);
                    IntentFilter syncFilter = new IntentFilter("com.bn.nook.intent.action.synced.data");
                    syncFilter.addAction("com.lorvoro.app.profile_sync.timeout");
                    registerReceiver(mSyncReceiver, syncFilter);
                    // The 30000 ms timeout is posted on mHandler, created in onCreate, so the
                    // fallback broadcast is sent even if no sync result ever arrives.
                    mHandler.postDelayed(mTimeoutRunnable, 30000);
                } else {
                    // Outside OOBE, or when profiles are not switchable, no sync is waited for.
                    checkPasscode();
                }
            }
        });

        // disable split screen for the profile done activity
        PlatformIface.disableMultiWindow(this);

    }

    @Override
    protected void onDestroy() {
        // Cancels any pending timeout so it cannot broadcast after the activity is gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(mTimeoutRunnable);
        }
        try {
            unregisterReceiver(mSyncReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver was not registered or has already been unregistered.
        }
        super.onDestroy();
    }

    private void checkPasscode() {
        // The prompt appears only if profiles are switchable, at least one child profile exists,
        // and the prompt has not been shown before; otherwise creation finishes immediately.
        if (SystemUtils.isProfileSwitchable(this) && hasChildProfile() &&
                !Preferences.getBoolean(
                        ProfileCreationDoneActivity.this,
                        "setChildProfilePasscodeShown", false)) {
            showNookSupportProfilesDialog();
        } else {
            finishProfileCreationBlocking();
        }
    }

    private boolean hasChildProfile() {
        boolean result = false;
        // Counts client profiles of type 2; a null cursor is treated as no child profile.
        Cursor c = getContentResolver().query(
                Profiles.CONTENT_URI_CLIENT,
                Profiles.DEFAULT_PROFILE_PROJECTION,
                "type==2",
                null,
                null);
        if (c != null) {
            int count = c.getCount();
            c.close();
            result = (count > 0);
        }
        return result;
    }

    /**
     * Prompts the user once to set a passcode for use in switching between child and adult profiles.
     */
    private void showNookSupportProfilesDialog() {
        // The flag is stored before the dialog is shown, so the prompt is not repeated even if the
        // user picks Later.
        Preferences.put(ProfileCreationDoneActivity.this,
                "setChildProfilePasscodeShown", true);

        String cancel = getString(R.string.later);
        String ok = getString(R.string.yes);

        // Every button path ends in finishProfileCreationBlocking: Later calls it directly, and
        // Yes calls it after the passcode dialog completes or is cancelled. setCancelable(false)
        // is applied to the shown dialog, so it cannot be dismissed without choosing a button.
        new AlertDialog.Builder(this)
        .setTitle(R.string.nook_support_profiles)
        .setMessage(R.string.switch_to_adult_profile)
        .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finishProfileCreationBlocking();
            }
        })
        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        finishProfileCreationBlocking();
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishProfileCreationBlocking();
                    }
                };
                PasscodeDialog passcodeDialog =
                        new PasscodeDialog(ProfileCreationDoneActivity.this,
                                1, runnable, cancelListener);
                passcodeDialog.show();
                d.dismiss();
            }
        })
        .show()
        .setCancelable(false);
    }

    /**
     * Loads the newly created profile and finishes.
     * Also transitions into oobe activities when applicable.
     */
    private void finishProfileCreationBlocking() {
        Profile profile = Profile.loadProfileBlocking(this, mProfileId);
        long profileId = profile.getProfileId();
        int profileType = profile.getType();
        // Only the id and type are needed, so the backing cursor is closed right away.
        profile.closeBackingCursor();
        // Type 0 profiles trigger the created and profile-set broadcasts; other types are updated
        // through ProfileBehavior only in OOBE.
        if (profileType == 0) {
            Log.d(TAG, "Sending ProfileBehavior.PROFILE_CREATED intent");
            sendBroadcast(new Intent("com.bn.nook.profiles.PROFILE_CREATED"));
            sendBroadcast(new Intent("com.lorvoro.action.PROFILE_SET"));
            Log.d(TAG, "Profile name changed for newly added Profile ID "
                    + profileId + " mapped to user id  " +
                    0);
        } else if (mProfileBehavior.inOobe()) {
            mProfileBehavior.updateProfileBlocking(profileId);
        }

        if (mProfileBehavior.inOobe()) {
            // In OOBE the successor screen is started by action before this activity finishes.
            Intent intent = new Intent("com.lorvoro.app.oobe.PROFILES_SUCCESSOR");
            startActivity(intent);
        }

        // If there is a profile from previous version with a profileId,
        // switch to that profileId
        Cursor c = null;
        SQLiteDatabase pre40Products = null;
        long prevSetProfileId = -1;
        try {
            // Looks for a profile marked current in the older pre40_products database; if the file
            // is absent or reading fails, nothing is switched.
            File oldFile = this.getDatabasePath("pre40_products.db");
            if (oldFile.exists()) {
                pre40Products = SQLiteDatabase.openDatabase(
                        oldFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                c = pre40Products.rawQuery("SELECT * FROM ProfileSettings", null);
                if (c != null && c.getCount() > 0) {
                    // The first row with isCurrent equal to 1 supplies the id, and the
                    // ProfileSettings table is then dropped, so later runs find nothing to
                    // migrate.
                    while (c.moveToNext()) {
                        int idx = c.getColumnIndex("profileid");
                        long profileid = c.getLong(idx);
                        idx = c.getColumnIndex("isCurrent");
                        int isCurrent = c.getInt(idx);
                        if (isCurrent == 1) {
                            prevSetProfileId = profileid;
                            pre40Products.execSQL("DROP TABLE IF EXISTS ProfileSettings");
                            break;
                        }
                    }
                    c.close();
                }
            }
        } catch (SQLiteException exception) {
            // A missing table or an unreadable database is only logged, and prevSetProfileId stays
            // -1.
            Log.d(TAG, "There is no profile from previous version. Error : " + exception.getMessage());
        } finally {
            // Closes whatever was opened, including when the loop broke early or an exception
            // interrupted it.
            if (c != null && !c.isClosed()) c.close();
            if (pre40Products != null) pre40Products.close();
        }

        // Switches only to a positive previous id that differs from the new profile; for example,
        // previous 5 with new 9 switches, while previous 9 with new 9 does not.
        if (prevSetProfileId > 0 && prevSetProfileId != mProfileId) {
            Profile.ProfileInfo profileInfo = Profile.getProfileFromProfileId(this, prevSetProfileId);
            ProfileUtils.switchProfile(this, mProfileId, profileInfo);
        }
        finish();
    }

}
