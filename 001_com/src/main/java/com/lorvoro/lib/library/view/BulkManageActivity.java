/*
 * Base screen for bulk-managing a profile's library items: a multi-choice category list that can
 * flip to a per-stack item list, a wait overlay, and Save/Cancel buttons. onCreate builds the
 * views, starts a private HandlerThread and shows the loading state. On that thread it calls
 * onCreateBlocking, createItemsByCategoryAdapter and the adapter's initBlocking in that order,
 * then posts back to the UI thread to install the adapter, call onCreateFg and lay out the
 * content. The adapter's change listener keeps the Save button and title current, and subclasses
 * supply the profile, adapter, title and onSave, ending with cleanUpAndFinish.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.ConnectivityWatcher;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.view.NookButtonBar;

public abstract class BulkManageActivity extends Activity {
    private static final String TAG = ("Lib_" + BulkManageActivity.class.getSimpleName());
    /**
     * Set in onDestroy; the load's UI callback and updateViewUI check it so that a late result
     * does not touch a torn-down screen.
     */
    private boolean isDestroyed;
    /**
     * Runs on the HandlerThread started in onCreate, and subclasses post their blocking work here.
     * Its looper is quit in onDestroy.
     */
    protected Handler mBgHandler;
    private NookButtonBar mButtonBar;
    private ExpandableListView mCategoriesListView;
    private ConnectivityWatcher mConnectivityClient;
    private ViewFlipper mContentFlipper;
    private Parcelable mExpandableListSavedState;
    private int mExpandableListSelectedPosition;
    private TextView mHeader;
    protected ItemsByCategoryAdapter mItemsAdapter;
    private View mProgressBar;
    /**
     * Computed by updateSaveButton; setWaitMode combines it with the wait state.
     */
    private boolean mSaveButtonEnabled;
    private ListView mStackItemListView;
    private TextView mSubtitle;
    private TextView mWaitText;
    private View mWaitView;
    protected final Handler mUiHandler = new Handler(Looper.getMainLooper());
    protected final Activity mActivity = this;
    private boolean mIsDefaultExpand = false;
    /**
     * Finishes with -1 (RESULT_OK) when run; cleanUpAndFinish removes it from the UI handler
     * before finishing.
     */
    private final Runnable mSaveTimeoutCallback = new Runnable() {
        public void run() {
            BulkManageActivity.this.cleanUpAndFinish(-1);
        }
    };
    /**
     * Fires when the adapter's changed count moves, re-evaluating the Save button and refreshing
     * the title and subtitle.
     */
    private final ItemsByCategoryAdapter.OnChangedCountListener mOnChangedCountListener = new ItemsByCategoryAdapter.OnChangedCountListener() {
        public void onChangedCount(int newChangedCount) {
            BulkManageActivity.this.updateSaveButton();
            BulkManageActivity.this.refreshActivityTitle();
        }
    };

    public void onBackPressed() {
        // Child 1 is the stack item list opened by flipToListView. From there, Back returns to the
        // category list with the reverse slide instead of leaving the screen.
        if (this.mContentFlipper.getDisplayedChild() == 1) {
            this.mContentFlipper.setInAnimation(this, R.anim.slide_in_left);
            this.mContentFlipper.setOutAnimation(this, R.anim.slide_out_right);
            this.mContentFlipper.setDisplayedChild(0);
            return;
        }
        super.onBackPressed();
    }

    protected void setIsDefaultExpand(boolean mIsDefaultExpand) {
        this.mIsDefaultExpand = mIsDefaultExpand;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (D.D) {
            Log.d(TAG, "onCreate");
        }
        NookStyle.apply(this);
        setContentView(R.layout.cv_act_bulk_manage);
        // -1 is MATCH_PARENT in both directions.
        getWindow().setLayout(-1, -1);
        this.mHeader = (TextView) findViewById(R.id.title);
        this.mContentFlipper = (ViewFlipper) findViewById(R.id.content_flipper);
        this.mStackItemListView = (ListView) findViewById(R.id.list);
        this.mCategoriesListView = (ExpandableListView) findViewById(R.id.exp_list);
        // 2 is CHOICE_MODE_MULTIPLE, so several rows can be checked at once.
        this.mCategoriesListView.setChoiceMode(2);
        this.mSubtitle = (TextView) findViewById(R.id.subtitle);
        this.mWaitView = findViewById(R.id.saving);
        this.mProgressBar = this.mWaitView.findViewById(R.id.progress);
        this.mWaitText = (TextView) this.mWaitView.findViewById(R.id.message);
        this.mConnectivityClient = new ConnectivityWatcher(this);
        this.mButtonBar = (NookButtonBar) findViewById(R.id.button_bar);
        this.mButtonBar.setButtonPositive(getSaveButtonStringId());
        this.mButtonBar.setButtonPositiveOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saving needs the network. When it is unreachable, a long toast (length 1) is
                // shown, Wi-Fi settings open, and onSave is not called.
                if (BulkManageActivity.this.mConnectivityClient.isInternetUnreachable()) {
                    Log.d(BulkManageActivity.TAG, "Internet is unreachable, showing wifi dialog");
                    Toast.makeText(BulkManageActivity.this.getApplicationContext(), R.string.error_conn_message, 1).show();
                    BulkManageActivity.this.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                    return;
                }
                BulkManageActivity.this.onSave();
            }
        });
        this.mButtonBar.setButtonNegative(android.R.string.cancel);
        this.mButtonBar.setButtonNegativeOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel finishes with result 0 (RESULT_CANCELED) without saving.
                BulkManageActivity.this.cleanUpAndFinish(0);
            }
        });
        setupListeners();
        HandlerThread bgThread = new HandlerThread("BulkManageActivity-BGHandler");
        // 5 is Thread.NORM_PRIORITY.
        bgThread.setPriority(5);
        bgThread.start();
        this.mBgHandler = new Handler(bgThread.getLooper());
        showLoading();
        this.mBgHandler.post(new Runnable() {
            public void run() {
                // Order matters: the profile from onCreateBlocking feeds adapter creation, and
                // initBlocking loads that profile's data before anything reaches the UI thread.
                final Profile.ProfileInfo profile = BulkManageActivity.this.onCreateBlocking();
                final ItemsByCategoryAdapter itemAdapter = BulkManageActivity.this.createItemsByCategoryAdapter(BulkManageActivity.this.mOnChangedCountListener, profile);
                itemAdapter.initBlocking(profile.getId(), profile.getType());
                BulkManageActivity.this.mUiHandler.post(new Runnable() {
                    public void run() {
                        // If the activity was destroyed during the load, the freshly loaded
                        // adapter is cleared instead of installed.
                        if (BulkManageActivity.this.isDestroyed) {
                            itemAdapter.clear();
                            return;
                        }
                        BulkManageActivity.this.mItemsAdapter = itemAdapter;
                        BulkManageActivity.this.onCreateFg();
                        BulkManageActivity.this.updateViewUI();
                    }
                });
            }
        });
    }

    protected void onResume() {
        super.onResume();
        LocalyticsUtils.getInstance().tagScreen(LocalyticsUtils.ScreenType.SETTINGS_PROFILES_MANAGE);
    }

    protected int getSaveButtonStringId() {
        return R.string.btn_save;
    }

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
     * 0 is VISIBLE and 4 is INVISIBLE. showSaving and showLoading show the overlay and spinner,
     * hide the lists and disable both buttons. showContent hides the overlay, enables Cancel, and
     * leaves Save enabled only when mSaveButtonEnabled is set.
     */
    private void setWaitMode(boolean isOn, boolean showSpinner, boolean canCancel, CharSequence msg) {
        this.mWaitText.setText(msg);
        this.mWaitView.setVisibility(isOn ? 0 : 4);
        this.mProgressBar.setVisibility((isOn && showSpinner) ? 0 : 4);
        this.mButtonBar.setButtonPositiveEnabled(!isOn && this.mSaveButtonEnabled);
        this.mButtonBar.setButtonNegativeEnabled(canCancel);
        this.mContentFlipper.setVisibility(isOn ? 4 : 0);
    }

    public void onDestroy() {
        super.onDestroy();
        if (D.D) {
            Log.d(TAG, "onDestroy");
        }
        // Hides the lists before their adapters are cleared.
        this.mContentFlipper.setVisibility(4);
        if (D.D) {
            Log.d(TAG, "Closing category cursors & clearing category adapters");
        }
        clearAdapters();
        this.isDestroyed = true;
        // Quitting the looper ends the background thread, and messages still queued on mBgHandler
        // are dropped without running.
        this.mBgHandler.getLooper().quit();
    }

    protected void cleanUpAndFinish(int resultCode) {
        if (D.D) {
            Log.d(TAG, "cleanUpAndFinish resultCode=" + resultCode);
        }
        // Drops a pending save-timeout callback so it does not run after this finish.
        this.mUiHandler.removeCallbacks(this.mSaveTimeoutCallback);
        setResult(resultCode);
        finish();
    }

    private void setupListeners() {
        this.mCategoriesListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView list, View v, int groupPosition, long id) {
                boolean toExpand;
                if (D.D) {
                    Log.d(BulkManageActivity.TAG, "Toggled category at index " + groupPosition);
                }
                // Records the state the group is about to take. Returning false lets the list
                // perform the expand or collapse itself.
                if (list.isGroupExpanded(groupPosition)) {
                    toExpand = false;
                } else {
                    toExpand = true;
                }
                BulkManageActivity.this.mItemsAdapter.saveUserCategoryState(groupPosition, toExpand);
                return false;
            }
        });
    }

    protected void clearAdapters() {
        if (this.mItemsAdapter != null) {
            // Detaches the adapter from the list before clearing it.
            this.mCategoriesListView.setAdapter((ItemsByCategoryAdapter) null);
            this.mItemsAdapter.clear();
        }
    }

    protected boolean saveButtonEnabledOnChanges() {
        return true;
    }

    protected CharSequence getSubtitle() {
        return null;
    }

    /**
     * Relies on mItemsAdapter, which is set only after the background load. Subclasses that manage
     * several adapters override this and getCheckedCount.
     */
    protected int getChangedCount() {
        return this.mItemsAdapter.getChangedCount();
    }

    protected int getCheckedCount() {
        return this.mItemsAdapter.getCheckedCount();
    }

    /**
     * With the default saveButtonEnabledOnChanges, Save is enabled only when the changed count is
     * nonzero, so 0 changes disable it. Subclasses that return false enable it instead when at
     * least one item is checked.
     */
    protected void updateSaveButton() {
        boolean enabled;
        if (saveButtonEnabledOnChanges()) {
            if (getChangedCount() != 0) {
                enabled = true;
            } else {
                enabled = false;
            }
            this.mSaveButtonEnabled = enabled;
        } else {
            if (getCheckedCount() > 0) {
                enabled = true;
            } else {
                enabled = false;
            }
            this.mSaveButtonEnabled = enabled;
        }
        this.mButtonBar.setButtonPositiveEnabled(this.mSaveButtonEnabled);
    }

    private void refreshActivityTitle() {
        this.mHeader.setText(getActivityTitle());
        CharSequence subtitle = getSubtitle();
        // A null subtitle leaves the subtitle view as it was; it is never hidden here.
        if (subtitle != null) {
            this.mSubtitle.setVisibility(0);
            this.mSubtitle.setText(subtitle);
        }
    }

    private void updateViewUI() {
        if (this.isDestroyed) {
            Log.d(TAG, "manageProfiles-updateViewUI, activity is destroyed");
            return;
        }
        showContent();
        updateSaveButton();
        refreshActivityTitle();
        // Animations are cleared so that switching to child 0 here does not slide.
        this.mContentFlipper.setInAnimation(null);
        this.mContentFlipper.setOutAnimation(null);
        this.mContentFlipper.setDisplayedChild(0);
        this.mCategoriesListView.setAdapter(this.mItemsAdapter);
        // A saved list state takes precedence, restoring expansion and selection. Otherwise, when
        // setIsDefaultExpand(true) was called, every group is expanded.
        if (this.mExpandableListSavedState != null) {
            this.mCategoriesListView.onRestoreInstanceState(this.mExpandableListSavedState);
            this.mCategoriesListView.setSelection(this.mExpandableListSelectedPosition);
        } else if (this.mIsDefaultExpand) {
            int groupCount = this.mItemsAdapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                this.mCategoriesListView.expandGroup(i);
            }
        }
        this.mCategoriesListView.invalidate();
    }

    /**
     * Installs the stack's adapter in child 1 and slides it in from the right; onBackPressed
     * reverses this.
     */
    protected final void flipToListView(ListAdapter listAdapter) {
        this.mStackItemListView.setAdapter(listAdapter);
        this.mContentFlipper.setInAnimation(this, R.anim.slide_in_right);
        this.mContentFlipper.setOutAnimation(this, R.anim.slide_out_left);
        this.mContentFlipper.setDisplayedChild(1);
    }

    protected final void setSaveButtonVisibility(int visible) {
        // Guards calls made before onCreate has bound the button bar.
        if (this.mButtonBar != null) {
            this.mButtonBar.setButtonPositiveVisibility(visible);
        }
    }

    protected abstract ItemsByCategoryAdapter createItemsByCategoryAdapter(ItemsByCategoryAdapter.OnChangedCountListener onChangedCountListener, Profile.ProfileInfo profileInfo);

    protected abstract CharSequence getActivityTitle();

    protected abstract Profile.ProfileInfo onCreateBlocking();

    protected abstract void onCreateFg();

    protected abstract void onSave();
}
