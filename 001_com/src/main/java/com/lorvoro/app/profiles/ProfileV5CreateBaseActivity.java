/*
 * The profile creation step moves mState from CREATE to CREATING when stateComplete sends the
 * create-profile broadcast and registers a one-shot receiver for the completion broadcast. A
 * failed creation puts the state back to CREATE and shows an error dialog. A successful one writes
 * the profile's details on a background handler, then, on the main thread, sets MANAGE and pops
 * the create form off its back stack; if fragment state is already saved, the pop waits for
 * onPostResume. Separately, the activity connects a cloud request service on first demand, shuts
 * it down in onDestroy, and hands out a product action listener for the hosted lists.
 */
package com.lorvoro.app.profiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bn.cloud.CloudRequestService;
import com.bn.gpb.profile.GpbProfile;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.profile.ProfileProvider;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.AlertDialog;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.app.lib.R;
import com.lorvoro.util.AndroidUtils;

import app.library.ProductActionListener;

/**
 * Base of the profile screens of the V5 generation (the two-pane ProfileV5Activity and
 * ProfileV5SinglePaneActivity). It runs the profile creation step: ProfileV5CreateFragment hands
 * the filled form to stateComplete, which has the cloud service create the profile (the same
 * create-profile broadcast as the first generation's setup step), then writes the profile's
 * birthday, gender and avatar, imports the locker when asked and goes back to the screen that
 * opened the form.
 */
public class ProfileV5CreateBaseActivity extends BaseAppCompatActivity {
    private static final String TAG = "ProfileV5CreateBase";

    /**
     * stateComplete acts only in CREATE and moves to CREATING, so a second submit is ignored until
     * the receiver returns the state to CREATE on failure or closeCreateForm returns it to MANAGE.
     */
    public enum ProfileState {
        MANAGE,
        CREATE,
        CREATING
    }

    /**
     * Starts in MANAGE, so stateComplete does nothing until setState(CREATE) has been called.
     */
    private ProfileState mState = ProfileState.MANAGE;
    /**
     * The form's extras are kept from stateComplete until the completion broadcast, when
     * finishProfileCreation reads them on the background handler.
     */
    private Bundle mCreateExtras;
    private final ProfileBehavior mProfileBehavior = new ProfileBehavior();
    private CloudRequestService mCloudRequestService;
    /**
     * This is true from the connect request until a disconnect or a failed request, so calls made
     * while connecting do not request again; it stays true once connected.
     */
    private boolean mCloudRequestPending;
    /**
     * This is set when the create form could not be popped because fragment state was saved;
     * onPostResume retries the close.
     */
    private boolean mCloseFormPending;

    private final BroadcastReceiver mCreationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver unregisters itself first so it handles one completion per request;
            // onDestroy unregisters it again in case no broadcast ever came.
            ActivityHelper.unregisterReceiver(ProfileV5CreateBaseActivity.this, this);
            boolean failed = intent.getBooleanExtra("com.bn.intent.extra.create.profile.failed", false);
            long profileId = intent.getLongExtra("com.bn.intent.extra.create.profile.id", 0);
            Log.d(TAG, "profile created, failed=" + failed + " profileId=" + profileId);
            // A missing id reads as 0 and counts as a failure; returning to CREATE lets the form
            // submit again.
            if (failed || profileId == 0) {
                mState = ProfileState.CREATE;
                new AlertDialog.Builder(ProfileV5CreateBaseActivity.this)
                        .setMessage(R.string.network_creation_error_msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else {
                finishProfileCreation(profileId);
            }
        }
    };

    public ProfileState getState() {
        return mState;
    }

    public void setState(ProfileState state) {
        mState = state;
    }

    public boolean inOobe() {
        return getIntent().getBooleanExtra("inOobe", false);
    }

    /** The container whose screen the creation step's own screens (the avatar picker) replace. */
    public int getFragmentResId() {
        // The two-pane layout has details_container; the single-pane layout has only
        // fragment_container.
        return findViewById(R.id.details_container) != null ? R.id.details_container : R.id.fragment_container;
    }

    /**
     * Called by the create form with the request (createProfileGpbBytes) and the profile's
     * details; sends the request once.
     */
    public void stateComplete(Bundle extras) {
        // Any call outside CREATE, including one made while a request is in flight, is dropped.
        if (mState != ProfileState.CREATE) {
            return;
        }
        GpbProfile.CreateAccountProfileRequestV1 request;
        try {
            // A request that cannot be parsed leaves the state at CREATE, so the form can call
            // again.
            request = GpbProfile.CreateAccountProfileRequestV1.parseFrom(extras.getByteArray("createProfileGpbBytes"));
        } catch (Exception e) {
            Log.e(TAG, "stateComplete: no profile request", e);
            return;
        }
        // The state moves to CREATING before the receiver is registered and the broadcast sent, so
        // a repeat call returns at the guard above.
        mState = ProfileState.CREATING;
        mCreateExtras = extras;
        ActivityHelper.registerReceiver(this, mCreationReceiver,
                new IntentFilter("com.bn.intent.extra.create.profile.completed"));
        // Only the type and the trimmed first name travel in the broadcast; the last name is
        // always empty, and the rest of the form is written after creation.
        AndroidUtils.sendBroadcastForO(this, new Intent("com.bn.nook.intent.action.create.profile")
                .putExtra("com.bn.nook.intent.action.create.profile.type", request.getProfileType())
                .putExtra("com.bn.intent.extra.create.profile.fname", request.getFirstName().trim())
                .putExtra("com.bn.intent.extra.create.profile.lname", ""));
    }

    private void finishProfileCreation(long profileId) {
        // The extras are captured on the main thread before posting, so the background task uses
        // this creation's form.
        final Bundle extras = mCreateExtras;
        mProfileBehavior.postOnBgHandler(() -> {
            String gender = extras.getString("profileGender");
            // Missing values default to a birthday of 0, gender "O" and avatar 0.
            ProfileProvider.updateProfileBlocking(this, profileId, null,
                    extras.getLong("profileBirthdayMillis", 0), gender == null ? "O" : gender,
                    extras.getInt("avatarId", 0));
            if (extras.getBoolean("importAllContent", false)) {
                CloudUtils.addAllEntitlements(this, profileId, false, true);
            }
            CloudUtils.syncUserProfilesCategory(this);
            // The close goes back to the main thread because fragment transactions must run there.
            runOnUiThread(this::closeCreateForm);
        });
    }

    /** Leaves the create form for the screen that opened it. */
    private void closeCreateForm() {
        // MANAGE is set even if the activity is finishing, so the state never stays in CREATING
        // after a success.
        mState = ProfileState.MANAGE;
        if (isFinishing()) {
            return;
        }
        Fragment form = findCreateForm(getSupportFragmentManager());
        // Popping after the state is saved would throw, hence the deferred case below.
        if (form != null && !form.getParentFragmentManager().isStateSaved()) {
            form.getParentFragmentManager().popBackStack();
        } else if (form == null) {
            // If no create form is in any fragment manager, the activity itself is left instead.
            finish();
        } else {
            mCloseFormPending = true;
        }
    }

    /**
     * The search is depth-first: each top-level fragment, then its children, returning the first
     * create form found.
     */
    private static Fragment findCreateForm(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof ProfileV5CreateFragment) {
                return fragment;
            }
            Fragment nested = findCreateForm(fragment.getChildFragmentManager());
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    /**
     * The cloud request service for the lists that the profile screens host (the wishlist): the
     * first call connects it, and it is null until the connection is up.
     */
    public CloudRequestService getCloudRequestService() {
        // The service is connected lazily; callers receive null until
        // onServiceConnectedBnCloudRequestSvc has run, and must call again later.
        if (mCloudRequestService == null && !mCloudRequestPending) {
            mCloudRequestPending = true;
            try {
                CloudRequestService.requestHandler(this, new CloudRequestService.ServiceListener() {
                    @Override
                    public void onServiceConnectedBnCloudRequestSvc(CloudRequestService service) {
                        // The connection can arrive after the activity is destroyed; the service
                        // is shut down then rather than kept.
                        if (isDestroyed()) {
                            service.shutdown();
                            return;
                        }
                        mCloudRequestService = service;
                    }

                    @Override
                    public void onServiceDisconnectedBnCloudRequestSvc() {
                        mCloudRequestService = null;
                        // Clearing the pending flag lets the next getCloudRequestService call
                        // reconnect.
                        mCloudRequestPending = false;
                    }
                });
            } catch (Exception e) {
                // A connect that throws clears the flag so a later call can try again.
                mCloudRequestPending = false;
                Log.e(TAG, "cloud request service unavailable", e);
            }
        }
        return mCloudRequestService;
    }

    /**
     * The actions on a product of a list that the profile screens host (the wishlist): its shop
     * details open, and an owned product opens to read.
     */
    public ProductActionListener getProductActionListener() {
        // A new listener is made on each call. Only onRead and onOpen launch the product; delete,
        // install, download, sample and select all open the shop details like onInfo.
        return new ProductActionListener() {
            @Override public void onInfo(Product product) { LaunchUtils.showShopDetails(ProfileV5CreateBaseActivity.this, product.getEan()); }
            @Override public void onRead(Product product) { LaunchUtils.launchProduct2(ProfileV5CreateBaseActivity.this, product); }
            @Override public void onOpen(Product product, String readAfterInstall, boolean docShownEarlier) { onRead(product); }
            @Override public void onDelete(Product product) { onInfo(product); }
            @Override public void onInstall(Product product, String readAfterInstall, boolean showUninstall, boolean fromLibrary) { onInfo(product); }
            @Override public void onDownload(Product product) { onInfo(product); }
            @Override public void onSample(Product product) { onInfo(product); }
            @Override public void onSelect(Product product) { onInfo(product); }
        };
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is cleared before retrying; closeCreateForm sets it again if state is still
        // saved.
        if (mCloseFormPending) {
            mCloseFormPending = false;
            closeCreateForm();
        }
    }

    @Override
    protected void onDestroy() {
        // This covers a creation whose completion broadcast never arrived before destruction.
        ActivityHelper.unregisterReceiver(this, mCreationReceiver);
        if (mCloudRequestService != null) {
            mCloudRequestService.shutdown();
            mCloudRequestService = null;
        }
        super.onDestroy();
    }
}
