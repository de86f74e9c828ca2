/*
 * Drives a full-screen bulk editing screen for library items, which subclasses finish by supplying
 * the profile, the title, the adapter and the save action. onCreate shows a wait overlay and posts
 * work to a private looper thread, which builds the profile and adds a BulkManageContentFragment.
 * Through the ManageContentInterface methods, createAdapter stores the subclass adapter and
 * updateWaitMode runs onCreateFg before swapping the overlay for the content. Count changes
 * reported by the adapter's listener recompute whether Save is enabled and refresh the title. Save
 * delegates to onSave, Cancel finishes with RESULT_CANCELED, and onDestroy stops the background
 * looper.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import androidx.fragment.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.ConnectivityWatcher;
import com.bn.nook.widget.TriBox;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.view.NookButtonBar;

public abstract class BulkManageContentActivity extends FragmentActivity
        implements BulkManageContentFragment.ManageContentInterface {
    private static final String TAG = "Lib_" + BulkManageContentActivity.class.getSimpleName();
    /**
     * Posts to the main thread; cleanUpAndFinish uses it to drop a pending save timeout.
     */
    protected final Handler mUiHandler = new Handler(Looper.getMainLooper());
    protected final Activity mActivity = this;
    /**
     * Bound in onCreate to a started HandlerThread, so posted work runs off the UI thread and may
     * block.
     */
    protected Handler mBgHandler;
    private ConnectivityWatcher mConnectivityClient;
    private NookButtonBar mButtonBar;
    private Profile.ProfileInfo mProfile;
    protected Fragment mCurrentFragment;
    /** mStackView is true when flipping to the nested cabinet */
    private boolean mStackView = false;
    private View mFragmentView;
    private TextView mSubtitle;
    private TextView mHeader;
    private TextView mWaitText;
    private View mProgressBar;
    private View mWaitView;
    /**
     * Last Save state computed by updateSaveButton, kept so setWaitMode can restore it when the
     * overlay goes away.
     */
    private boolean mSaveButtonEnabled;
    /**
     * Set in onDestroy so that later calls to updateViewUI leave the views untouched.
     */
    private boolean isDestroyed;
    protected ItemsAdapter mItemsAdapter;

    @Override
    public void onBackPressed() {
        // While the nested cabinet is shown, Back returns to the main cabinet instead of leaving
        // the activity.
        if (mStackView) { // Nested cabinet - flip it back
            flipToMainView();
        } else { // Main cabinet - handle as normal back press
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);
        if (D.D) Log.d(TAG, "onCreate");

        setContentView(R.layout.cv_ack_bulk_manage_content);

        // Stretches the window to fill the screen in both directions.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mHeader = (TextView) findViewById(R.id.title);
        mSubtitle = (TextView) findViewById(R.id.subtitle);

        mWaitView = findViewById(R.id.saving);
        mProgressBar = mWaitView.findViewById(R.id.progress);
        mWaitText = ((TextView) mWaitView.findViewById(R.id.message));

        mConnectivityClient = new ConnectivityWatcher(this);

        // Apply listeners to fixed buttons
        mButtonBar = (NookButtonBar) findViewById(R.id.button_bar);
        // The label comes from an overridable method, so subclasses can relabel Save.
        mButtonBar.setButtonPositive(getSaveButtonStringId());
        mButtonBar.setButtonPositiveOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BulkManageContentActivity.this.onCompleteTask();
            }
        });
        mButtonBar.setButtonNegative(android.R.string.cancel);
        mButtonBar.setButtonNegativeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanUpAndFinish(RESULT_CANCELED);
            }
        });

        // Prepare a handler thread for background operations
        final HandlerThread bgThread = new HandlerThread(
                "BulkManageActivity-BGHandler");
        bgThread.setPriority(Thread.NORM_PRIORITY);
        // The thread must be started before getLooper, which returns null for a thread that has
        // not started.
        bgThread.start();
        mBgHandler = new Handler(bgThread.getLooper());

        // Grab reference to the fragment view
        mFragmentView = findViewById(R.id.fragment_container);

        // Keeps the overlay up with both buttons disabled until updateWaitMode calls showContent.
        showLoading();

        // On a fresh start the profile and fragment are built in the background; after a recreate
        // the fragment manager has restored the fragment, so it is only looked up again.
        if (mFragmentView == null || savedInstanceState == null) {
            mBgHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the background thread, so subclasses may block here; the profile it
                    // returns is later passed to createItemsByCategoryAdapter.
                    mProfile = onCreateBlocking();
                    BulkManageContentFragment fragment = new BulkManageContentFragment();
                    mCurrentFragment = fragment;
                    getFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
                }
            });
        } else {
            mCurrentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    @Override
    public abstract Profile.ProfileInfo onCreateBlocking();

    /**
     * Reached from the positive button; by default it just calls the subclass's onSave.
     */
    public void onCompleteTask() {
        onSave();
    }

    @Override
    public void onInitBlocking(LibraryDao dao) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalyticsUtils.getInstance().tagScreen(
                LocalyticsUtils.ScreenType.SETTINGS_PROFILES_MANAGE);

    }

    protected int getSaveButtonStringId() {
        return R.string.btn_save;
    }

    protected abstract void onCreateFg();

    protected abstract void onSave();

    public void showSaving() {
        setWaitMode(true, true, false, getString(R.string.saving));
    }

    private void showLoading() {
        setWaitMode(true, true, false, null);
    }

    private void showContent() {
        setWaitMode(false, false, true, null);
    }

    /**
     * For example, showSaving shows the overlay and spinner with the "saving" text and disables
     * both buttons, while showContent hides them, enables Cancel and restores Save to
     * mSaveButtonEnabled.
     */
    private void setWaitMode(boolean isOn, boolean showSpinner, boolean canCancel, CharSequence msg) {
        mWaitText.setText(msg);
        mWaitView.setVisibility(isOn ? View.VISIBLE : View.INVISIBLE);
        mProgressBar.setVisibility(isOn && showSpinner ? View.VISIBLE : View.INVISIBLE);
        mButtonBar.setButtonPositiveEnabled(!isOn && mSaveButtonEnabled);
        mButtonBar.setButtonNegativeEnabled(canCancel);
        // The fragment container is hidden or shown only after mCurrentFragment has been set.
        if (null != mFragmentView && null != mCurrentFragment) mFragmentView.setVisibility(isOn ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (D.D) Log.d(TAG, "onDestroy");

        // Hands the adapter a null cursor before dropping the reference.
        if (mItemsAdapter != null) {
            mItemsAdapter.changeCursor(null);
            mItemsAdapter = null;
        }

        if (D.D) Log.d(TAG, "Closing category cursors & clearing category adapters");

        isDestroyed = true;

        if (mBgHandler != null) {
            // quitSafely lets messages that are already due finish, then stops the background
            // thread.
            mBgHandler.getLooper().quitSafely();
        }
    }

    /**
     * Clean up and finish this activity
     * @param resultCode is the code for the finished activity
     */
    protected void cleanUpAndFinish(int resultCode) {
        if (D.D) Log.d(TAG, "cleanUpAndFinish resultCode=" + resultCode);
        // Cancels any pending save timeout so that it cannot run after this finish.
        mUiHandler.removeCallbacks(mSaveTimeoutCallback);
        setResult(resultCode);
        finish();
    }

    /**
     * When run, it ends the screen as a success with RESULT_OK.
     */
    private final Runnable mSaveTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            // Timed out, close activity
            cleanUpAndFinish(RESULT_OK);
        }
    };

    /**
     * Subclasses return false to base Save on checked items rather than on changes.
     */
    protected boolean saveButtonEnabledOnChanges() {
        return true; //default behavior, can be exceptional for children classes 
    };

    protected CharSequence getSubtitle() {
        return null;
    }

    protected abstract CharSequence getActivityTitle();

    protected int getCheckedCount() {
        return mItemsAdapter != null ? mItemsAdapter.getCheckedCount() : 0;
    }

    protected int getTotalChangedCount() {
        return mItemsAdapter != null ? mItemsAdapter.getTotalChangedCount() : 0;
    }

    /**
     * With the default, 2 changes enable Save and 0 changes disable it even if items are checked;
     * with the override, 3 checked items enable it.
     */
    protected void updateSaveButton() {
        final boolean enabled;
        if (saveButtonEnabledOnChanges()) {
            enabled = getTotalChangedCount() != 0;  
        } else {
            enabled = getCheckedCount() > 0;
        }
        mSaveButtonEnabled = enabled;
        mButtonBar.setButtonPositiveEnabled(mSaveButtonEnabled);
    }    

    private void refreshActivityTitle() {
        mHeader.setText(getActivityTitle());
        
        final CharSequence subtitle = getSubtitle();
        // A null subtitle leaves the subtitle view as it is.
        if (subtitle != null) {
            mSubtitle.setVisibility(View.VISIBLE);
            mSubtitle.setText(subtitle);
        }
    }

    private void updateViewUI() {
        if (isDestroyed) {
            Log.d(TAG, "manageProfiles-updateViewUI, activity is destroyed");
            return;
        }
        // The overlay is dropped first, then updateSaveButton recomputes the Save state from the
        // adapter's current counts.
        showContent();
        updateSaveButton();
        refreshActivityTitle();
    }

    /**
     * Creates a new adapter for the items and keeps it as mItemsAdapter.
     * @param itemCursor is the LibraryItemCursor for the new adapter
     * @return a new ItemsAdapter which will be used as a mItemsAdapter
     */
    @Override
    public ItemsAdapter createAdapter(final LibraryItemCursor itemCursor, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {
        // The adapter gets the count listener and the profile from onCreateBlocking, and is kept
        // so that the count getters and onDestroy can reach it.
        mItemsAdapter = createItemsByCategoryAdapter(mOnChangedCountListener, mProfile, itemCursor, mediaType, sortType);
        return mItemsAdapter;
    }

    protected abstract ItemsAdapter createItemsByCategoryAdapter(ItemsAdapter.OnChangedCountListener listener, Profile.ProfileInfo profile, LibraryItemCursor itemCursor, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType);

    private final ItemsAdapter.OnChangedCountListener mOnChangedCountListener =
            new ItemsAdapter.OnChangedCountListener() {
        @Override
        public void onChangedCount(int nCount) {
            updateSaveButton();
            refreshActivityTitle();
        }
    };

    /**
     * For example, 5 of 5 gives CHECKED, 2 of 5 gives MIDDLE and 0 of 5 gives UNCHECKED; any
     * positive count that differs from nTotal gives MIDDLE.
     */
    protected void updateMarkAllCheckBoxState(int nSelected, int nTotal){
        TriBox.State state = null;
        if (nSelected > 0){
            if(nSelected == nTotal){
                // All selected, update MarkCategory CheckBox with value checked
                state = TriBox.State.CHECKED;
            }
            else{
                // Some selected, update MarkCategory CheckBox with value intermittent
                state = TriBox.State.MIDDLE;
            }
        }
        else{
            // None selected, update MarkCategory CheckBox with value unchecked
            state = TriBox.State.UNCHECKED;
        }
        updateMarkAllCheckBoxState(state);
    }

    protected void updateMarkAllCheckBoxState(TriBox.State state) {
        // The state is forwarded only when the current fragment is a BulkManageContentFragment;
        // otherwise the call does nothing.
        if (mCurrentFragment instanceof BulkManageContentFragment) {
            ((BulkManageContentFragment)mCurrentFragment).setMarkAllCheckBoxState(state);
        }
    }

    protected final void flipToMainView() {
        if (mCurrentFragment instanceof BulkManageContentFragment) {
            ((BulkManageContentFragment)mCurrentFragment).flipToMainView();
        }
        // Cleared even when no fragment is present, so the next Back press leaves the activity.
        mStackView = false;
    }

    @Override
    public void updateWaitMode() {
        // The subclass setup runs before the overlay drops, so the counts and title read by
        // updateViewUI reflect it.
        onCreateFg();
        updateViewUI();
    }
}
