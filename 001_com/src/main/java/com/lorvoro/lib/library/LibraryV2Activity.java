/*
 * Runs the library screen. It puts a MainFragment into the for_fragment container and adds four
 * headless handler fragments (touch, input, shelves, communicator), which it hands out through the
 * ContentManager getters. It also wraps whatever fragment is tagged FRAG_MAIN in an anonymous
 * ContentContainer, so callers reach the visible view through one object. Broadcast receivers for
 * sync, storage, lending, app installs and connectivity lead into refreshContentView or into the
 * delayed MSG_REFRESH_CONTENT_VIEW handler message; these refresh at once while the activity is
 * started, and otherwise leave refreshUponRestart set for the next onResume. Drilling into a
 * category pushes another MainFragment onto the back stack, and back or home navigation pops it
 * again. onPrepareOptionsMenu rebuilds the menu from the current media type and captures the
 * refresh icon view that the sync animation drives.
 */
package com.lorvoro.lib.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bn.nook.app.InStoreNetworkListener;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.model.MoveFilesManager;
import com.bn.nook.model.preferences.ConfigsAdapter;
import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.util.AccessibilityUtils;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.LegalTerms;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.lib.epdcommon.EpdPageKeyEventInterface;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdImageView;
import com.lorvoro.lib.globalnav.TargetConfiguration;
import com.lorvoro.lib.hub.HubActivityHelper;
import com.lorvoro.lib.hub.HubActivityInterface;
import com.lorvoro.lib.library.controller.Communicator;
import com.lorvoro.lib.library.controller.CommunicatorFragment;
import com.lorvoro.lib.library.controller.ContentManager;
import com.lorvoro.lib.library.controller.InputHandler;
import com.lorvoro.lib.library.controller.InputHandlerFragment;
import com.lorvoro.lib.library.controller.ShelvesHandler;
import com.lorvoro.lib.library.controller.ShelvesHandlerFragment;
import com.lorvoro.lib.library.controller.TouchHandler;
import com.lorvoro.lib.library.controller.TouchHandlerFragment;
import com.lorvoro.lib.library.model.ItemKey;
import com.lorvoro.lib.library.model.ShelfKey;
import com.lorvoro.lib.library.model.StackKey;
import com.lorvoro.lib.library.view.CategoriesOrderingActivity;
import com.lorvoro.lib.library.view.ContentContainer;
import com.lorvoro.lib.library.view.GetNumberOfItemsInterface;
import com.lorvoro.lib.library.view.MainFragment;
import com.lorvoro.lib.library.view.ManageStorageActivity;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.LocalyticsReportService;
import com.lorvoro.usage.LocalyticsUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Activity that implements both the hub contract and ContentManager, so fragments can reach the
 * handlers, the profile and the content container through this instance; most state below is tied
 * to the lifecycle order onCreate, onStart, onResume, onPause, onStop, onDestroy.
 */
public class LibraryV2Activity extends Activity implements HubActivityInterface,
        ContentManager {
    private static final String TAG = "Lib_" + LibraryV2Activity.class.getSimpleName();

    /**
     * Frame counter for the appliance-mode sync icon; being static, it is shared by every
     * instance; the handler increments it every tick and takes it modulo the frame count, so 7 % 6
     * = 1 shows ic_ab_sync_02, and clearSyncAnim resets it to 0.
     */
    private static int mCurrentSyncImageIdx = 0;

    /**
     * Delegating container built in onCreate; it stays null before that, which is why
     * onPrepareOptionsMenu bails out while it is null.
     */
    ContentContainer contentContainer = null;
    /**
     * Root list fragment; refreshMainView, the stack-mode rebuild and the category-ordering result
     * all act on this one even when a detail fragment is on top.
     */
    MainFragment mainFragment = null;
    /**
     * The four handler fragments below are created once in onCreate and added or removed together
     * as a group, guarded by nonUiFragmentsAdded.
     */
    TouchHandlerFragment touchHandlerFragment;
    InputHandlerFragment inputHandlerFragment;
    ShelvesHandlerFragment shelvesHandlerFragment;
    CommunicatorFragment communicatorFragment;

    /**
     * Kept in a field so navigateBackToMainViewIfNeeded can detach it while popping several
     * entries and reattach it afterwards.
     */
    private FragmentManager.OnBackStackChangedListener backStackChangedListener;
    /**
     * Each receiver here is paired with the filter built in its setup method; receivers from the
     * first onResume are unregistered in onDestroy, while those registered in onStart are
     * unregistered in onStop.
     */
    BroadcastReceiver syncReceiver;
    IntentFilter syncIntentFilter;
    private BroadcastReceiver downloadReceiver;
    private IntentFilter downloadIntentFilter;
    private BroadcastReceiver appStateReceiver;
    private IntentFilter appStateFilter;
    private BroadcastReceiver storageReceiver;
    private IntentFilter storageIntentFilter;
    private BroadcastReceiver lendingReceiver;
    private IntentFilter lendingFilter;
    private BroadcastReceiver appUpdatesReceiver;
    private IntentFilter appUpdatesFilter;
    /**
     * Indeterminate dialog shown by onCheckForUpdates and dismissed by appUpdatesReceiver when the
     * check-done broadcast arrives.
     */
    private ProgressDialog appUpdatesProgressDlg;

    private BroadcastReceiver connectivityReceiver;
    private IntentFilter connectivityFilter;
    /**
     * Starts true and is recomputed by updateConnectivity; both the rotation listener and the
     * frame loop stop animating while it is false.
     */
    private boolean isConnected = true;
    SharedPreferences mPrefsManager;

    /**
     * Time and count of recent home-button clicks for the click sequence handled in
     * onOptionsItemSelected.
     */
    private long lastEasterEggClickTime = 0;
    private int easterEggClickCount = 0;

    /**
     * True from the end of onCreate until the first onResume, which uses it to register the
     * long-lived receivers exactly once.
     */
    boolean created;
    /**
     * Set by onNewIntent so the next onResume parses the launch extras of the new intent again.
     */
    boolean intentChanged;
    /**
     * Prevents the headless fragments from being added twice, since addNonUiFragments is reached
     * from onStart, onResume and onRestoreInstanceState.
     */
    boolean nonUiFragmentsAdded;
    /**
     * Records a forced refresh that could not run while stopped, or a library or profile change;
     * onResume consumes it and forces the refresh.
     */
    boolean refreshUponRestart;

    LibraryConstants.MediaType launchedMediaType;
    /**
     * True between onStop and the next onStart; while set, refreshContentView defers, updateHeader
     * skips and navigateBackToMainViewIfNeeded does nothing.
     */
    boolean activityStopped;

    private InStoreNetworkListener mNetworkListener;

    /**
     * Cached profile identity; updateCurrentProfile compares against profileId to detect a switch.
     */
    private long profileId;
    private int profileType;
    private String profileName;

    /**
     * Static so that a dialog still showing from another instance of this activity blocks a second
     * one in showFeedbackDialog.
     */
    private static AlertDialog feedbackDialog;

    private Handler mHandler;

    /**
     * Handler message codes: one is a one-shot content refresh, the other a self-rescheduling icon
     * frame tick.
     */
    private static final int MSG_REFRESH_CONTENT_VIEW = 1;
    private static final int MSG_SYNCING_REFRESH_ICON = 2;

    /**
     * Delay between appliance-mode icon frames; at 500 ms the six frames loop every 3 seconds.
     */
    private final int SYNC_ICON_UPDATE_PERIOD = 500; // in millis

    /**
     * Frames cycled in order by MSG_SYNCING_REFRESH_ICON.
     */
    private int[] mSyncImages = { R.drawable.ic_ab_sync_00, R.drawable.ic_ab_sync_02,
                                  R.drawable.ic_ab_sync_04, R.drawable.ic_ab_sync_06,
                                  R.drawable.ic_ab_sync_08, R.drawable.ic_ab_sync_10};

    /**
     * Whether the sync indicator should keep moving; written under synchronized(this) and read by
     * the animation listener and the handler to decide whether to continue.
     */
    private boolean mNeedSyncAnim = false;

    /**
     * Action view inflated anew on each menu rebuild; clearSyncAnim hides it and sets it to null,
     * and until the next rebuild startSyncAnimation only sets the flag.
     */
    private ImageView mLastRefreshIconView;

    /**
     * Rotation shared by every refresh icon view; it is configured once in onCreate.
     */
    private Animation mSyncAnimation;

    private HubActivityHelper mHubHelper;
    
    private BroadcastReceiver mAppPostInstallationReceiver;

    /**
     * Registered only in the first onResume; each profile-switch broadcast rereads the current
     * profile and refreshes when it changed.
     */
    private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            profileSwitched();
        }
    };

    /**
     * Forwards to the hub helper once the activity's own post-create work is done.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mHubHelper.onPostCreate(savedInstanceState);
    }

    @Override
    public HubActivityHelper getHubHelper() {
        return mHubHelper;
    }

    /**
     * Reads the library stacks preference, defaulting to true when it is unset; a missing-resource
     * exception yields false.
     */
    private boolean getStackMode() {
        boolean pref = false;
        try {
            pref = mPrefsManager.getBoolean("pref_lib_enable_stacks", true);
        } catch (Resources.NotFoundException e) {
            pref = false;
        }

        return pref;
    }

    /**
     * Same pattern for author stacks, again defaulting to true when unset.
     */
    private boolean getAuthorStackMode() {
        boolean pref = false;
        try {
            pref = mPrefsManager.getBoolean("pref_enable_author_stacks", true);
        } catch (Resources.NotFoundException e) {
            pref = false;
        }

        return pref;
    }

    /**
     * Cached values that updateStackModeIfNecessary compares against the preferences; mStackMode
     * is seeded in onCreate, while mAuthorStackEnabled keeps its initial true until the first
     * detected change.
     */
    private boolean mStackMode = true;
    private boolean mAuthorStackEnabled = true;

    /**
     * Rebuilds the root fragment when the stack preference changed, or when the author-stack
     * preference changed while the current sort is AUTHOR. Example: the author preference goes
     * from true to false under a TITLE sort; nothing is rebuilt and the cache stays true, so the
     * change is picked up later, once the sort becomes AUTHOR.
     */
    private void updateStackModeIfNecessary() {
        boolean newMode = getStackMode();
        boolean newAuthorStackMode = getAuthorStackMode();
        boolean isAuthorSort = LibraryApplication.getPreferences().getSortType(LibraryApplication.getPreferences().getMediaType(), false) == LibraryConstants.SortType.AUTHOR;

        boolean libStackModeChanged = (mStackMode != newMode) || (mAuthorStackEnabled != newAuthorStackMode && isAuthorSort);
        if (libStackModeChanged) {
            Log.d(TAG, "Stack mode change, new mode:" + newMode);
            mStackMode = newMode;
            mAuthorStackEnabled = newAuthorStackMode;
            if (libStackModeChanged) {
                // The fragment under FRAG_MAIN is removed and the fresh MainFragment is added
                // under the same tag, so later getCurrentFragment lookups find it.
                mainFragment = new MainFragment();
                FragmentManager fragmentManager = getFragmentManager();
                int id = R.id.for_fragment;

                Fragment frag = getCurrentFragment();

                fragmentManager.beginTransaction()
                        .remove(frag)
                        .add(id, mainFragment, "FRAG_MAIN")
                        .commit();
            }
        }
    }

    /**
     * Returns true and updates the cached id, type and name, and the DAO, when the provider
     * reports a nonzero id that differs from the cached id or from the DAO's current id. A zero id
     * is ignored; for example, cached 5 and DAO 5 with provider 7 gives a switch, while provider 0
     * gives none.
     */
    private boolean updateCurrentProfile() {
        boolean profileSwitched = false;
        Profile.ProfileInfo profileInfo = Profile.getCurrentProfileInfo(this.getContentResolver());
        if (profileInfo.getId() != 0L &&
                (profileId != profileInfo.getId() || LibraryApplication.getDao().getCurrentProfileId() != profileInfo.getId())){
            profileSwitched = true;
            profileId = profileInfo.getId();
            profileType = profileInfo.getType();
            profileName = profileInfo.getFirstName();
            LibraryApplication.getDao().setCurrentProfile(profileId, profileType);
        }

        return profileSwitched;
    }

    /**
     * Sets up the root fragment, the sync animation, the handler fragments, the content container,
     * the profile and all receivers; the receivers are registered later, in the first onResume,
     * which checks created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts first-run setup when it has never run, before any library UI is built.
        SystemUtils.startOobeIfOobeHasNeverRun(this, this, true);

        mPrefsManager = PreferenceManager.getDefaultSharedPreferences(this);
        Log.d(TAG, "onCreate this: " + this.getClass().getName());

        // Style is applied before the hub helper creates its views.
        NookStyle.apply(this);

        mHubHelper = HubActivityHelper.getHubHelper(this);
        mHubHelper.onCreate(savedInstanceState, -2, -2, -2);

        FragmentManager fragmentManager = getFragmentManager();
        mainFragment = new MainFragment();
        int id = R.id.for_fragment;
        
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in the container, for example one restored from
        // saved state, before the new root is added.
        fragmentTransaction.replace(id, mainFragment, "FRAG_MAIN");

        fragmentTransaction.commit();      

        // Seeds the cached stack mode so the first updateStackModeIfNecessary only reacts to later
        // changes.
        mStackMode = getStackMode();

        mNetworkListener = new InStoreNetworkListener(this.getApplicationContext());

        // Load the rotation animation for the sync icon.
        mSyncAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_image);
        // Fill-after keeps the last rotation frame; with a repeat count of 1 the animation plays
        // twice and then ends, and onAnimationEnd restarts it while still needed, so the loop
        // stops by itself once mNeedSyncAnim clears or the network drops.
        mSyncAnimation.setFillAfter(true);
        mSyncAnimation.setFillEnabled(true);
        mSyncAnimation.setRepeatCount(1);
        mSyncAnimation.setRepeatMode(Animation.RESTART);

        mSyncAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Cancels a start that happens after syncing stopped or while offline, so the icon
                // does not spin.
                if (!mNeedSyncAnim || !isConnected) {
                    animation.cancel();
                    animation.reset();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mNeedSyncAnim && isConnected) {
                    animation.start();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The handler fragments must exist before onStart adds them and before any getter is
        // called.
        createNonUiFragments();

        // Forwards every call to the fragment currently tagged FRAG_MAIN; when that fragment is
        // not a ContentContainer, the getters return null and the setters do nothing.
        contentContainer = new ContentContainer() {

            @Override
            public void refreshView(boolean isForced) {
                // When a detail fragment is on top, that fragment is refreshed first and the root
                // is refreshed after it, so the list underneath is current when the user pops
                // back.
                Fragment frag = getCurrentFragment();

                if (frag instanceof ContentContainer) {
                    if (frag != mainFragment) {
                        Log.d(TAG, "Refreshing detail view...");
                        ((ContentContainer) frag).refreshView(isForced);
                    }

                    Log.d(TAG, "contentContainer Refreshing main view, force refresh:" + isForced);
                    if (mainFragment != null) {
                        mainFragment.refreshView(isForced);
                    }
                }
            }

            @Override
            public LibraryConstants.MediaType getMediaType() {
                Fragment frag = getCurrentFragment();
                return frag instanceof ContentContainer ? ((ContentContainer)frag).getMediaType() : null;
            }

            @Override
            public void setMediaType(LibraryConstants.MediaType mediaType) {
                Fragment frag = getCurrentFragment();
                if (frag instanceof ContentContainer) {
                    ((ContentContainer)frag).setMediaType(mediaType);
                }
            }

            @Override
            public String getTitle() {
                Fragment frag = getCurrentFragment();
                return frag instanceof ContentContainer ? ((ContentContainer)frag).getTitle() : null;
            }

            @Override
            public ItemKey getItemKey() {
                Fragment frag = getCurrentFragment();
                return frag instanceof ContentContainer ? ((ContentContainer)frag).getItemKey() : null;
            }
        };

        // Loads the profile before the receivers and fragments ask for getProfileId or
        // getProfileType.
        updateCurrentProfile();
        setupListeners();
        setupConnectivityChangeReceiver();
        setupSyncReceiver();
        setupDownloadBroadcastReceiver();
        setupAppStateBroadcastReceiver();
        setupAppUpdatesBroadcastReceiver();
        setupStorageBroadcastReceiver();
        setupLendingBroadcastReceiver();
        setupAppPostInstallationReceiver();
        // Tells the first onResume to register the long-lived receivers.
        created = true;

        // Created on the main thread, so its messages run there and may touch views; messages sent
        // before this point are impossible because the receivers are not registered yet.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // The delayed refresh runs forced, and only while a MainFragment is current.
                case MSG_REFRESH_CONTENT_VIEW:

                    Log.d(TAG, "Got refresh content view message");

                    Fragment frag = getCurrentFragment();
                    if (frag instanceof MainFragment) {
                        Log.d("Nook", TAG + ": start to refresh content view, force refresh:" + true);
                        refreshContentView(true);
                    }
                    break;

                case MSG_SYNCING_REFRESH_ICON:

                    // Advances one frame and queues the next tick; the loop ends on its own when
                    // the icon reference is cleared, mNeedSyncAnim is false or the network is
                    // down.
                    if (mLastRefreshIconView != null) {
                        if (mNeedSyncAnim && isConnected) {
                            mCurrentSyncImageIdx++;
                            mLastRefreshIconView.setImageResource(mSyncImages[mCurrentSyncImageIdx % mSyncImages.length]);
                            mHandler.sendEmptyMessageDelayed(MSG_SYNCING_REFRESH_ICON, SYNC_ICON_UPDATE_PERIOD);
                        }
                    }

                    break;

                default:
                    break;
                }

                super.handleMessage(msg);
            }
        };

        // A launch carrying REDIRECT_READ opens the last book read on top of the library.
        if (getIntent().getBooleanExtra("REDIRECT_READ", false)) {
            CommonLaunchUtils.openLastReadBook(this,false);
        }
    }

    /**
     * Clears activityStopped before updateHeader so the header update is not skipped, and
     * registers the two receivers that onStop unregisters.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart " + this.getClass().getName());

        activityStopped = false;
        addNonUiFragments();
        ActivityHelper.registerReceiver(this, appUpdatesReceiver, appUpdatesFilter);
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.bn.nook.POST_APP_INSTALLATION_COMPLETED");
        intent.addAction("com.bn.nook.POST_APP_UNINSTALLATION_COMPLETED");
        intent.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        intent.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        // Post-install broadcasts and external-app availability changes each force a content
        // refresh through mAppPostInstallationReceiver.
        ActivityHelper.registerSystemReceiver(this, mAppPostInstallationReceiver, intent);
        updateHeader();
    }

    /**
     * Decides whether the content needs a forced refresh, runs launch-extra handling, registers
     * receivers on the first resume, then refreshes, reconnects networking, and may show the
     * tutorial or feedback dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        MoveFilesManager.getInstance().showMovingProgressDialogIfNecessary();
        LocalyticsUtils.getInstance().resume(LocalyticsUtils.ScreenType.LIBRARY);
        LocalyticsUtils.getInstance().libraryViewedData.setStartTime();
        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_epub_downloads", true);
        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_pdf_downloads", false);
        // A changed library database or profile upgrades this resume's refresh to a forced one.
        if (LibraryDao.DaoMediaType.libraryUpdated()) {
            refreshUponRestart = true;
        }
        if (updateCurrentProfile()) {
            Log.d(TAG, "Profile changed, need to refresh");
            refreshUponRestart = true;
        }

        // Launch extras are parsed on the first resume and after each onNewIntent, but not on an
        // ordinary return to the screen.
        if (created || intentChanged) {
            handleLaunchIntentExtras();
        }
        // First resume registers the receivers that onDestroy unregisters; later resumes instead
        // recheck the stack preferences and re-add the handler fragments if onSaveInstanceState
        // removed them.
        if (created) {
            ActivityHelper.registerReceiver(this, syncReceiver, syncIntentFilter);
            ActivityHelper.registerReceiver(this, downloadReceiver, downloadIntentFilter);
            ActivityHelper.registerReceiver(this, appStateReceiver, appStateFilter);
            ActivityHelper.registerSystemReceiver(this, storageReceiver, storageIntentFilter);
            ActivityHelper.registerReceiver(this, lendingReceiver, lendingFilter);
            ActivityHelper.registerReceiver(this, profileReceiver, new IntentFilter(
                    "com.bn.nook.intent.ACTION_PROFILE_SWITCHED"));
            ActivityHelper.registerSystemReceiver(this, connectivityReceiver, connectivityFilter);
            created = false;
        } else {
            updateStackModeIfNecessary();
            addNonUiFragments();
        }

        intentChanged = false;

        // Forced if anything above or a deferred forced refresh requested it; otherwise an
        // unforced refresh so the view can decide whether work is needed.
        if (refreshUponRestart) {
            Log.d(TAG, "onResume() calls refreshContentView");
            refreshContentView(true);
            refreshUponRestart = false;
        } else {
            refreshContentView(false);
        }

        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        if (wifi.isWifiEnabled() && mNetworkListener != null) {
            mNetworkListener.connect();
        }

        mHubHelper.setCurrentTarget(TargetConfiguration.Target.LIBRARY);
        
        //Display Accessibility Screen reader tutorial dialog when launched for the first time
        //after Accessibility is switched On.
        if (AccessibilityUtils.isAccessibilityOn(this) &&
                !Preferences.getBoolean(this, "accessibilityTutorialShown", false)) {
            showAccessibilityTutorialDialog();
        } else if (askForFeedback()) {
            showFeedbackDialog();
        }

        // Rebuilds the menu so its items match the current media type and profile.
        invalidateOptionsMenu();

        EpdUtils.showStatusBar();
    }


    /**
     * Clears the sync flag so the rotation and frame loop stop after their current cycle.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mHubHelper.onConfigurationChanged(newConfig);

        stopSyncAnimation();
    }


    /**
     * Unregisters the receivers registered in the first onResume and drops the image cache.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        this.unregisterReceiver(syncReceiver);
        stopSyncAnimation();
        this.unregisterReceiver(downloadReceiver);
        this.unregisterReceiver(appStateReceiver);
        this.unregisterReceiver(storageReceiver);

        this.unregisterReceiver(lendingReceiver);
        this.unregisterReceiver(profileReceiver);
        this.unregisterReceiver(connectivityReceiver);

        NookApplication.clearGlideCache();
    }

    /**
     * Sends a usage report with the current filter, sort, category and stack settings and the view
     * style, then unregisters the receivers registered in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        activityStopped = true;

        if (this.getCurrentFragment() instanceof GetNumberOfItemsInterface) {
            GetNumberOfItemsInterface getDisplayedItemCount = (GetNumberOfItemsInterface) this.getCurrentFragment();
            if (getDisplayedItemCount != null) {
                boolean gridMode = false;
                LibraryConstants.ViewType viewMode = LibraryApplication.getPreferences().getViewType(this.getContentContainer().getMediaType());
                // Both grid sizes count as grid mode in the report.
                if (viewMode == LibraryConstants.ViewType.GRID || viewMode == LibraryConstants.ViewType.LARGE_GRID)
                    gridMode = true;

                // Item-set media types are mapped so the sort lookup uses a list type: a stack
                // reports its own media type, and a shelf reports MY_SHELVES.
                LibraryConstants.MediaType mediaType = this.getContentContainer().getMediaType();
                //If in a stack, it is helpful to know what type of stack you're in, and make this equal to EBOOKS, NEWSPAPERS, etc
                if (mediaType == LibraryConstants.MediaType.STACK_ITEM_SET&& this.getContentContainer().getItemKey() instanceof StackKey) {
                    mediaType = ((StackKey) this.getContentContainer().getItemKey()).getMediaType();
                }
                else if (mediaType == LibraryConstants.MediaType.SHELF_ITEM_SET) {
                    mediaType = LibraryConstants.MediaType.MY_SHELVES;
                }

                LibraryConstants.SortType sortType = LibraryApplication.getPreferences().getSortType(mediaType, false);
                Intent intent = new Intent(this,LocalyticsReportService.class);
                intent.setData(Uri.parse("report://bn.ereader/library"));
                intent.putExtra("KEY_FILTER_TYPE", mediaType.toString());
                intent.putExtra("KEY_SORT_TYPE", sortType.toString());
                intent.putExtra("KEY_CATEGORIES_ENABLE", SystemUtils.isLibraryMultiCategoriesMode(this));
                intent.putExtra("KEY_LIBRARY_STACKS_ENABLE", SystemUtils.isLibraryStackEnabled(this));
                intent.putExtra("KEY_SHELF_STACKS_ENABLE", SystemUtils.isShelfStackEnabled(this));
                intent.putExtra("KEY_VIEW_STYLE_IS_GRID", gridMode);
                this.startService(intent);
            }
        }
        this.unregisterReceiver(appUpdatesReceiver);
        this.unregisterReceiver(mAppPostInstallationReceiver);
    }

    /**
     * At TRIM_MEMORY_UI_HIDDEN the image cache is cleared as well; a garbage collection is
     * requested at every level.
     */
    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory: " + level);
        if (level == TRIM_MEMORY_UI_HIDDEN)
            NookApplication.clearGlideCache();

        System.gc();
    }

    /**
     * Removes the handler fragments before the state is saved so they are not recorded in it; the
     * same instances are re-added by onRestoreInstanceState or the next onStart.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        removeNonUiFragments();
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState");
        addNonUiFragments();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }

    /**
     * Stores the new intent so handleLaunchIntentExtras reads it on the next resume, then handles
     * search, view and reload requests directly.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mHubHelper.onNewIntent(intent);
        Log.d(TAG, "onNewIntent -- this: " + this.getClass().getName() +
                " action:" + intent.getAction());
        setIntent(intent);

        intentChanged = true;

        // Opens search and records the query; the mode value passed to SearchRecentSuggestions
        // must match the mode the suggestions provider was set up with.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra("query");
            onSearchRequested();
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "com.lorvoro.lib.providers.library.suggestions",
                    3);
            suggestions.saveRecentQuery(query, null);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // A view intent without data but with a query extra opens the shop results;
            // otherwise the data is launched as a product

            if (intent.getDataString() == null && intent.hasExtra("intent_extra_data_key")) {

                String extra = intent.getStringExtra("intent_extra_data_key");
                Log.d(TAG, "onNewIntent -- go to shop extra " + extra);
                Intent newIntent = new Intent("com.lorvoro.lib.shop.action.show.results");
                newIntent.putExtra("user_query", extra);
                this.startActivity(newIntent);
            } else {

                Log.d(TAG, "onNewIntent -- launchProduct " + intent.getDataString());
                // A view intent with data launches that product; with no data and no query extra,
                // nothing happens.
                if (intent.getDataString() != null)
                    LaunchUtils.launchProductByEan(this, intent.getDataString());
            }
        } else if (intent.getBooleanExtra("RELOAD", false)) {
            refreshContentView(true);
        }
    }

    /**
     * Reconnects networking, then hides the sync icon and drops its reference, so the frame loop
     * ends and the next menu rebuild inflates a new icon.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        LocalyticsUtils.getInstance().pause();

        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        if (wifi.isWifiEnabled() && mNetworkListener != null) {
            mNetworkListener.connect();
        }

        clearSyncAnim();
        NookApplication.clearGlideCache();
    }

    /**
     * Three cases. A media.type extra pops to the root and shows that type when it parses: "apps"
     * upper-cases to APPS, while the memory-card value or an unknown value leaves
     * launchedMediaType null and shows nothing new. With no extra while APPS is showing, apps are
     * shown again. Otherwise launchedMediaType is cleared.
     */
    private void handleLaunchIntentExtras() {
        String launchMediaType = getIntent().getStringExtra("media.type");

        LibraryConstants.MediaType currentMediaType = getMediaType();

        //Report Library opened from Home
        if (getIntent().hasExtra(LocalyticsUtils.libraryIntentExtraKey)) {
            LocalyticsUtils.reportDeviceHome("Library");
            LocalyticsUtils.reportWidgetViewed(LocalyticsUtils.WidgetType.LIBRARY, LocalyticsUtils.WidgetAction.OPEN, null);
        }

        if (launchMediaType != null) {
            Log.d(TAG, "Launched with media type string extra: '" + launchMediaType + "'");
            // Returns to the root before switching media type, so the type is set on the root
            // fragment rather than on a detail fragment.
            navigateBackToMainViewIfNeeded();

            if ("media.type.memory_card".equals(launchMediaType))
                launchedMediaType = null;
            else {
                try {
                    launchedMediaType = LibraryConstants.MediaType.valueOf(launchMediaType.toUpperCase());
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "Unrecognized launch intent extra value: " + launchMediaType);
                    launchedMediaType = null;
                }
            }

            if (launchedMediaType != null) {
                onSeeAll(launchedMediaType);
            }
        } else if (currentMediaType != null && currentMediaType == LibraryConstants.MediaType.APPS) {
            Log.d(TAG, "Launched to apps...");
            launchedMediaType = LibraryConstants.MediaType.APPS;
            onSeeAll(launchedMediaType);
        } else {
            Log.d(TAG, "Launched without any media type string extra.");
            launchedMediaType = null;
            if (this.getContentContainer().getMediaType() == LibraryConstants.MediaType.APPS) {
                Log.d(TAG, "Re-launched while in apps. Displaying main view");
                navigateBackToMainViewIfNeeded();
            }
        }
    }

    /**
     * Returns the fragment tagged FRAG_MAIN, or mainFragment when none is found yet, as happens
     * before the first asynchronous commit in onCreate has executed.
     */
    private Fragment getCurrentFragment() {
        // Find the current foreground fragment
        Fragment fragment = getFragmentManager().findFragmentByTag("FRAG_MAIN");
        if (fragment == null) {
            fragment = mainFragment;
        }
        return fragment;
    }

    /**
     * Each back-stack change updates the header and forces a full e-paper refresh of the window,
     * so remnants of the previous fragment are cleared.
     */
    private void setupListeners() {
        backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Log.d(TAG, "onBackStackChanged");
                updateHeader();
                EpdUtils.fullRefresh(getWindow().getDecorView());
            }
        };

        getFragmentManager().addOnBackStackChangedListener(backStackChangedListener);
    }

    /**
     * Does nothing while stopped; otherwise it invalidates the options menu so
     * onPrepareOptionsMenu rebuilds it for the new fragment. The two flags computed from the
     * back-stack depth are only logged.
     */
    private void updateHeader() {
        if (activityStopped) {
            Log.d(TAG, "Activity stopped. No need to update the header.");
            return;
        }

        invalidateOptionsMenu();

        boolean isHomeFragment;
        boolean isCategoryHome;

        FragmentManager fragmentManager = getFragmentManager();
        int numBackStackEntries = fragmentManager.getBackStackEntryCount();

        isHomeFragment = numBackStackEntries == 0;
        isCategoryHome = numBackStackEntries == 1;

        Log.d(TAG, "Updating header section, isHome:" + isHomeFragment + ", isCategoryHome:" + isCategoryHome);
    }

    /**
     * Forces a refresh of the root fragment only, even when a detail fragment is showing.
     */
    @Override
    public void refreshMainView() {
        Log.d(TAG, "Refreshing main view...");
        if (mainFragment != null) {
            mainFragment.refreshView(true);
        }
    }

    /**
     * fromOtherLauncher returns false in this class, so this is false here unless
     * fromOtherLauncher is overridden.
     */
    @Override
    public boolean isAppsOnly() {
        return this.getMediaType() == LibraryConstants.MediaType.APPS && fromOtherLauncher();
    }

    /**
     * Handles three sync actions. A status of 0, which is also the value when the extra is
     * missing, stores the completion time and stops the animation. Status 2 starts the animation
     * and schedules a refresh for thumbnails that arrive late, and other statuses are ignored.
     * Synced-data broadcasts refresh unforced only when products or entitlements changed, and
     * indicator broadcasts show or cancel the ongoing notification.
     */
    private void setupSyncReceiver() {
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received " + intent);

                String action = intent.getAction();
                if ("com.bn.nook.intent.action.sync.event".equals(action)) {
                    int syncState = intent.getIntExtra("com.bn.intent.extra.sync.event.status", 0);
                    if (syncState == 0) {
                        Preferences.put(context, "lastSyncDate", new Date().getTime());
                        stopSyncAnimation();
                        Log.d(TAG, "Sync completed");
                    } else if (syncState == 2) {
                        Log.d(TAG, "Sync running");
                        startSyncAnimation();
                        // Get mainfragment to refresh the book thumbnails that might
                        // be arriving after the main view loads
                        refreshContentViewDelayed(3000);
                    }
                } else if ("com.bn.nook.intent.action.synced.data".equals(action)) {
                    boolean syncedProducts = intent.getBooleanExtra(
                            "com.bn.nook.intent.extra.synced.products", false);
                    boolean syncedEntitlements = intent.getBooleanExtra(
                            "com.bn.nook.intent.extra.synced.entitlements", false);
                    Log.d(TAG, "Synced Products = " + syncedProducts + " Entitlements = "
                            + syncedEntitlements);

                    if (syncedProducts || syncedEntitlements) {
                        Log.d(TAG, "Sync changed products/entitlements so need to refresh view");
                        refreshContentView(false);
                    }
                } else if ("com.bn.nook.intent.action.sync.indicator".equals(action)) {
                    boolean syncing = intent.getBooleanExtra(
                            "com.bn.intent.extra.sync.indicator.status", false);
                    // Notification id 10 is shared by the show and cancel paths, so a later cancel
                    // removes the ongoing notification posted here.
                    NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    if (syncing) {
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        builder.setSmallIcon(android.R.drawable.stat_notify_sync);
                        builder.setOngoing(true);
                        builder.setContentTitle("Syncing");
                        builder.setContentText("Your library is syncing");
                        builder.setContentIntent(PendingIntent.getBroadcast(context, 0, new Intent(), 0));

                        nm.notify(10, builder.build());
                    } else {
                        nm.cancel(10);
                        stopSyncAnimation();
                    }
                }
            }
        };

        syncIntentFilter = new IntentFilter("com.bn.nook.intent.action.sync.event");
        syncIntentFilter.addAction("com.bn.nook.intent.action.synced.data");
        syncIntentFilter.addAction("com.bn.nook.intent.action.sync.indicator");
    }

    /**
     * Any install or uninstall completion forces a refresh so the apps list changes.
     */
    private void setupAppStateBroadcastReceiver() {
        appStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received " + intent);
                refreshContentView(true);
            }
        };

        appStateFilter = new IntentFilter();
        appStateFilter.addAction("com.bn.nook.app_install_COMPLETED");
        appStateFilter.addAction("com.bn.nook.app_uninstall_COMPLETED");
    }

    /**
     * The progress dialog is dismissed first in both outcomes. A failure shows a toast only while
     * a network is connected, so an offline failure stays silent, while success opens
     * LibraryAppsActivity in updates mode.
     */
    private void setupAppUpdatesBroadcastReceiver() {
        appUpdatesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received " + intent);
                if (appUpdatesProgressDlg != null && appUpdatesProgressDlg.isShowing()) {
                    appUpdatesProgressDlg.dismiss();
                    appUpdatesProgressDlg = null;
                }
                if (intent.getBooleanExtra("com.bn.nook.intent.extra.do.check.forupdates.failed", false)) {
                    Log.d(TAG, "Check for updates failed");
                    ConnectivityManager conMan =
                            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        getCommunicator().showToast(R.string.apps_check_for_updates_failed, 0);
                    }
                } else {
                    Intent showAppsUpdates =
                            new Intent(LibraryV2Activity.this.getApplicationContext(),
                                    LibraryAppsActivity.class);
                    showAppsUpdates.putExtra("apps_show_updates", true);
                    startActivity(showAppsUpdates);
                }
            }
        };

        appUpdatesFilter = new IntentFilter("com.bn.nook.intent.action.do.check.forupdates.done");
    }

    /**
     * Lending or lend-accept completion forces a refresh, which is deferred while stopped.
     */
    private void setupLendingBroadcastReceiver() {
        lendingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received " + intent);
                Log.d(TAG, "Refreshing the view upon Lend/Lend Accept");
                refreshContentView(true);
            }
        };
        lendingFilter = new IntentFilter("com.bn.nook.intent.action.lend.accept.completed");
        lendingFilter.addAction("com.bn.nook.intent.action.lend.completed");
    }

    /**
     * Download completion is only logged; no refresh is triggered here.
     */
    private void setupDownloadBroadcastReceiver() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received " + intent);
                Log.d(TAG, "Refreshing the view upon Download");
            }
        };
        downloadIntentFilter = new IntentFilter(
                "com.bn.nook.download.DOWNLOAD_COMPLETED");
    }

    /**
     * Scanner finish schedules a refresh after 3 s; mount, removal, bad removal and sideload-scan
     * completion go through updateViewOnStorageEvent for a 5 s delay, and scanner start is only
     * logged.
     */
    private void setupStorageBroadcastReceiver() {
        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received " + intent);

                String action = intent.getAction();
                if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
                    Log.d(TAG, "Scanner started");
                } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                    Log.d(TAG, "Scanner finished");
                    // Get mainfragment to refresh the book thumbnails that
                    // might be arriving after the main view loads
                    refreshContentViewDelayed(3000);
                } else {
                    String dataPath = intent.getDataString();
                    String removableStorageRoot = LibraryConstants.StorageType.REMOVABLE.getRoot()
                            .getAbsolutePath();
                    Log.d(TAG, "Storage Intent Data: " + dataPath + " Removable Storage Root: "
                            + removableStorageRoot);
                    // The substring match against the removable root only changes which message is
                    // logged.
                    boolean isRemovable = dataPath != null
                            && dataPath.contains(removableStorageRoot);

                    if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                        if (isRemovable) {
                            Log.d(TAG, "Removable storage location mounted");
                        } else {
                            Log.d(TAG, "Builtin storage location mounted");
                        }
                        updateViewOnStorageEvent(true);
                    } else if (Intent.ACTION_MEDIA_REMOVED.equals(action)
                            || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
                        if (isRemovable) {
                            Log.d(TAG, "Removable storage removed");
                        } else {
                            Log.d(TAG, "Unexpected MEDIA_REMOVED for " + dataPath);
                        }
                        updateViewOnStorageEvent(false);
                    } else if ("com.bn.nook.intent.SCAN_SIDELOAD_CONTENT_DONE".equals(action)) {
                        Log.d(TAG, "Got scan sideload content done INTENT!");
                        updateViewOnStorageEvent(true);
                    }

                }
            }
        };
        // Because data schemes are declared, only intents whose data uses the file or content
        // scheme match this filter; a broadcast without such a URI is not delivered.
        storageIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        storageIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        storageIntentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        storageIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        storageIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        storageIntentFilter.addAction("com.bn.nook.intent.SCAN_SIDELOAD_CONTENT_DONE");
        storageIntentFilter.addDataScheme(ContentResolver.SCHEME_FILE);
        storageIntentFilter.addDataScheme(ContentResolver.SCHEME_CONTENT);
    }

    /**
     * Its filter is built and registered in onStart and unregistered in onStop, so app changes
     * while stopped do not reach it.
     */
    private void setupAppPostInstallationReceiver() {
        mAppPostInstallationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: " + intent);
                refreshContentView(true);
            }
        };
    }

    /**
     * Connecting counts as connected; no active network gives false.
     */
    private void updateConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Seeds isConnected at creation, before the receiver exists; the receiver itself is registered
     * in the first onResume.
     */
    private void setupConnectivityChangeReceiver() {
        connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        updateConnectivity();

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateConnectivity();
                Log.d(TAG, "Connectivity change, isConnected:" + isConnected);
            }
        };
    }

    /**
     * Mount and removal take the same path; isMounted does not change the outcome, which is a
     * refresh after 5 s.
     */
    private void updateViewOnStorageEvent(boolean isMounted) {
        getMediaType();
        Log.d(TAG, "In Main view and My Files displayed so refreshing content");
        // Get mainfragment to refresh the book thumbnails that might be
        // arriving after the main view loads
        refreshContentViewDelayed(5000);
    }

    /**
     * Coalesces requests: while a refresh is pending, later ones are dropped and the earlier
     * deadline is kept. Example: a sync start at t=0 schedules 3000 ms, and a mount at t=1000
     * asking for 5000 ms is ignored, giving one refresh at t=3000.
     */
    private void refreshContentViewDelayed(int millis) {
        if (mHandler != null && !mHandler.hasMessages(MSG_REFRESH_CONTENT_VIEW)) {
            Log.d(TAG, "Send refresh content view message " + millis);
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_CONTENT_VIEW, millis);
        }
    }

    /**
     * While stopped, a forced request is kept in refreshUponRestart and an unforced one is
     * dropped, because onResume runs at least an unforced refresh anyway.
     */
    private void refreshContentView(boolean isForced) {
        if (!activityStopped) {
            contentContainer.refreshView(isForced);
        } else {
            Log.d(TAG, "Activity stopped so scheduling a refresh upon restart");
            if (isForced) {
                refreshUponRestart = true;
            }
        }
    }

    /**
     * Asks for a sync limited to the library category; unlike the user-initiated path, it starts
     * no animation and no sideload scan.
     */
    @Override
    public void onAppInitiatedSync() {
        Log.d(TAG, "onAppInitiatedSync: sending ACTION_BN_DO_SYNC");
        Intent i = new Intent("com.bn.nook.intent.action.do.sync");
        i.putExtra("com.bn.intent.extra.do.sync.category",
                SyncManagerIface.SYNC_CATEGORY_LIBRARY);
        sendBroadcast(i);
    }

    /**
     * Replaces any showing progress dialog with a new cancelable indeterminate one and broadcasts
     * the check; the reply is handled by appUpdatesReceiver, which is registered only between
     * onStart and onStop.
     */
    public void onCheckForUpdates() {
        Log.d(TAG, "Initiating Check for Updates");
        if (appUpdatesProgressDlg != null && appUpdatesProgressDlg.isShowing()) {
            appUpdatesProgressDlg.dismiss();
        }

        CharSequence title = getString(R.string.option_manage_updates);
        CharSequence msg = getString(R.string.apps_requesting_updates);
        appUpdatesProgressDlg = ProgressDialog.show(this, title, msg, true, true);
        sendBroadcast(new Intent("com.bn.nook.intent.action.do.check.forupdates"));
    }

    @Override
    public boolean onSearchRequested() {
        mHubHelper.closeNavigationDrawer();
        LaunchUtils.launchSearch(this);
        return true;
    }

    /**
     * Start bulk archive activity to display differed archivable items
     */
    public void onArchive(){
        Log.d(TAG, "Starting bulk archive activity");
        Intent i = new Intent();
        i.putExtra(ContentManagementActivity.MANAGE_ARG, LibraryConstants.RUNNING_MODE.ARCHIVE_ITEMS);
        i.setClass(this, ContentManagementActivity.class);
        // The archive and delete flows share this request code; onActivityResult forces a refresh
        // when either returns RESULT_OK.
        startActivityForResult(i, 1297236815);
    }

    /**
     * Start bulk delete activity to display differed deletable items
     */
    public void onDelete(){
        Log.d(TAG, "Starting bulk delete activity");
        Intent i = new Intent();
        i.putExtra(ContentManagementActivity.MANAGE_ARG, LibraryConstants.RUNNING_MODE.DELETE_ITEMS);
        i.setClass(this, ContentManagementActivity.class);
        startActivityForResult(i, 1297236815);
    }


    /**
     * Sets the media type on the current FRAG_MAIN fragment and forces its refresh; no back-stack
     * entry is pushed.
     */
    @Override
    public void onSeeAll(LibraryConstants.MediaType mediaType) {
        Log.d(TAG, "Showing All " + mediaType);
        contentContainer.setMediaType(mediaType);
        contentContainer.refreshView(true);
    }

    /**
     * Hides the sync icon and drops its reference before pushing the detail fragment, whose menu
     * rebuild inflates a new one.
     */
    @Override
    public void onSelect(LibraryConstants.MediaType mediaType, ItemKey itemKey) {
        clearSyncAnim();
        String message = "Select " + mediaType + " item "
                + (itemKey != null ? itemKey.getTitle() : null);
        Log.d(TAG, message);
        onShowCategory(mediaType, itemKey);
    }

    /**
     * Pushes a MainFragment in VIEW_STACK mode for the selected item, hides the previous FRAG_MAIN
     * fragment and adds the new one under the same tag; the back-stack entry lets back reveal the
     * hidden fragment again.
     */
    private void onShowCategory(LibraryConstants.MediaType mediaType, ItemKey itemKey) {
        //Leverage a Fragment and just replace them in the layouts as opposed to creating a new activity each time
        FragmentTransaction childTransaction = getFragmentManager().beginTransaction();
        childTransaction.addToBackStack(null);
        Fragment categoryFragment = new MainFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("mode", LibraryConstants.RUNNING_MODE.VIEW_STACK);
        bundle.putSerializable("media_type_arg", mediaType);
        bundle.putSerializable("item_key",itemKey);
        categoryFragment.setArguments(bundle);

        Fragment last = getFragmentManager().findFragmentByTag("FRAG_MAIN");
        if (last != null)
            childTransaction.hide(last);
        
        childTransaction.add(R.id.for_fragment, categoryFragment,"FRAG_MAIN");
        // Allows the commit even after the state has been saved; such a transaction is not kept in
        // the saved state.
        childTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onManageShelfContent(ShelfKey shelfKey, boolean isShelfNew) {
        Log.d(TAG, "Launching Manage Shelf Content activity...");

        Intent shelfContentIntent = new Intent(this, ContentManagementActivity.class)
                .putExtra(ContentManagementActivity.MANAGE_ARG, LibraryConstants.RUNNING_MODE.EDIT_SHELF)
                .putExtra("SHELF_KEY", shelfKey)
                .putExtra("SHELF_CREATED", isShelfNew);

        // onActivityResult matches this code and forces a refresh when the shelf editor returns
        // RESULT_OK.
        startActivityForResult(shelfContentIntent, 1297302351);
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * Apps-only mode finishes the activity; a non-empty back stack pops one level and forces a
     * full screen refresh; at the root, the storefront-or-library launcher is invoked.
     */
    public void onBack() {
        getMediaType();
        if (isAppsOnly()) {
            this.finish();
        } else if (getFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            EpdUtils.fullRefresh(this.getWindow().getDecorView());
        } else {
            //Here it is assumed no backstack means in the main view so remote gets direction to exit
            CommonLaunchUtils.openStorefrontOrLibrary(this, "com.lorvoro.lib.library.MainActivity");
        }
    }

    /**
     * Returns true when it navigated. Every entry is popped synchronously with the listener
     * detached, so several pops cost one header update; for example, two entries give two pops,
     * then updateHeader once. At the root, feature 24 makes it act as back and return true.
     */
    private boolean navigateBackToMainViewIfNeeded() {
        if (activityStopped) {
            Log.d(TAG, "Activity stopped. No need to navigate back.");
            return false;
        }

        FragmentManager fragmentManager = getFragmentManager();
        int numBackStackEntries = fragmentManager.getBackStackEntryCount();
        if (numBackStackEntries > 0) {
            // Avoid header updates while popping the back stack
            fragmentManager.removeOnBackStackChangedListener(backStackChangedListener);
            while (numBackStackEntries > 0) {
                Log.d(TAG, "Navigating back...");
                fragmentManager.popBackStackImmediate();
                numBackStackEntries--;
                // In apps-only mode, apps are shown again after every pop so the newly visible
                // fragment keeps that filter.
                if (this.isAppsOnly()) {
                    onSeeAll(LibraryConstants.MediaType.APPS);
                }
            }

            // Put the update back
            fragmentManager.addOnBackStackChangedListener(backStackChangedListener);
            updateHeader();
            return true;
        } else {
            Log.d(TAG, "Already at the main view. No need to navigate back.");

            if (NookApplication.hasFeature(24)) {
                onBackPressed();
                return true;
            }
            return false;
        }
    }

    /**
     * Sends a user-initiated sync plus a forced sideload scan, then starts the sync indicator; any
     * exception is logged and swallowed.
     */
    public void onUserInitiatedSync() {
        try {
            Log.d(TAG, "onUserInitiatedSync: sending ACTION_BN_DO_SYNC");

            Intent i = new Intent("com.bn.nook.intent.action.do.sync");
            i.putExtra("com.bn.intent.extra.do.sync.user.initiated", true);
            sendBroadcast(i);

            // Trigger a manual sideload scan. We don't get a media scanner intent
            // when a sideloaded item is removed
            sendBroadcast(new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT"));
            startSyncAnimation();
        } catch (Exception e) {
            Log.d(TAG, "Failed to launch Sync", e);
        }
    }

    /**
     * Sets the flag, then animates whichever icon exists: appliance mode starts the frame loop
     * unless a tick is already queued, otherwise the rotation starts if the icon is not GONE and
     * no animation is running. With no icon only the flag changes, and the next menu rebuild calls
     * this again while the sync manager reports syncing.
     */
    private void startSyncAnimation() {
        synchronized (this) {
            mNeedSyncAnim = true;
            // Check if the refresh icon instance is available
            if (mLastRefreshIconView != null) {
                if (EpdUtils.isApplianceMode()) {
                    if (mLastRefreshIconView instanceof EpdImageView) {
                    }

                    if (!mHandler.hasMessages(MSG_SYNCING_REFRESH_ICON)) {
                        mHandler.sendEmptyMessage(MSG_SYNCING_REFRESH_ICON);
                    }
                } else {
                    Animation oldAnim = mLastRefreshIconView.getAnimation();
                    if (mLastRefreshIconView.getVisibility() != View.GONE
                            && (oldAnim == null || !oldAnim.hasStarted() || oldAnim.hasEnded())) {
                        mLastRefreshIconView.startAnimation(mSyncAnimation);
                    }
                }
            }
        }
    }

    /**
     * Only clears the flag: the rotation ends after its current cycle because the listener does
     * not restart it, and the frame loop stops at its next tick; the icon keeps its last frame.
     */
    private void stopSyncAnimation() {
        synchronized (this) {
            mNeedSyncAnim = false;
        }
    }

    /**
     * Stops and removes any animation, hides the icon and drops the reference, so later
     * startSyncAnimation calls change only the flag until a menu rebuild.
     */
    private void clearSyncAnim() {
        synchronized (this) {
            mNeedSyncAnim = false;
            // Check if the refresh icon instance is available
            if (mLastRefreshIconView != null) {
                if (EpdUtils.isApplianceMode()) {
                    mCurrentSyncImageIdx = 0;
                } else {
                    if (mLastRefreshIconView.getAnimation() != null) {
                        mLastRefreshIconView.getAnimation().cancel();
                    }
                    mLastRefreshIconView.clearAnimation();
                }
                mLastRefreshIconView.setVisibility(View.GONE);
            }
            mLastRefreshIconView = null;
        }
    }

    @Override
    public ContentContainer getContentContainer() {
        return contentContainer;
    }

    /**
     * The instances created here are reused for the life of the activity, so the getters below
     * return the same objects after a remove and re-add.
     */
    private void createNonUiFragments() {
        Log.d(TAG, "Creating TouchHandler");
        touchHandlerFragment = new TouchHandlerFragment();

        Log.d(TAG, "Creating InputHandler");
        inputHandlerFragment = new InputHandlerFragment();

        Log.d(TAG, "Creating ShelvesHandler");
        shelvesHandlerFragment = new ShelvesHandlerFragment();
        
        Log.d(TAG, "Creating Communicator");
        communicatorFragment = new CommunicatorFragment();
    }

    /**
     * Adds the four fragments without a container id, so they have no view, under fixed tags in
     * one transaction.
     */
    private void addNonUiFragments() {
        if (nonUiFragmentsAdded) {
            Log.d(TAG, "Non-UI fragments already added.");
            return;
        }
        Log.d(TAG, "Adding non-UI fragments...");
        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction fragTran = fragMgr.beginTransaction();
        fragTran.add(touchHandlerFragment, "FRAG_TOUCH_HANDLER");
        fragTran.add(inputHandlerFragment, "FRAG_INPUT_HANDLER");
        fragTran.add(shelvesHandlerFragment, "FRAG_SHELVES_HANDLER");
        fragTran.add(communicatorFragment,"FRAG_COMMUNICATOR");
        fragTran.commit();
        nonUiFragmentsAdded = true;
    }

    /**
     * Resets the guard so the next addNonUiFragments adds the same instances again.
     */
    private void removeNonUiFragments() {
        Log.d(TAG, "Removing non-UI fragments...");
        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction fragTran = fragMgr.beginTransaction();
        fragTran.remove(touchHandlerFragment);
        fragTran.remove(inputHandlerFragment);
        fragTran.remove(shelvesHandlerFragment);
        fragTran.remove(communicatorFragment);
        fragTran.commit();
        nonUiFragmentsAdded = false;
    }

    @Override
    public LibraryConstants.LocationType getLocationType() {
        return LibraryApplication.getPreferences().getLocationType();
    }

    /**
     * This activity reports built-in storage in every case.
     */
    @Override
    public LibraryConstants.StorageType getStorageType() {
        return LibraryConstants.StorageType.BUILTIN;
    }

    @Override
    public long getProfileId() {
        return profileId;
    }

    @Override
    public int getProfileType() {
        return profileType;
    }

    /**
     * Null when the current fragment is not a ContentContainer.
     */
    public LibraryConstants.MediaType getMediaType() {
        return getContentContainer().getMediaType();
    }

    public boolean fromOtherLauncher() {
        return false;
    }

    @Override
    public TouchHandler getTouchHandler() {
        return touchHandlerFragment;
    }

    @Override
    public ShelvesHandler getShelvesHandler() {
        return shelvesHandlerFragment;
    }

    @Override
    public Communicator getCommunicator() {
        return communicatorFragment;
    }

    @Override
    public InputHandler getInputHandler() {
        return inputHandlerFragment;
    }

    /**
     * The current fragment gets a chance to page on the key, but the event is still passed on and
     * not consumed here.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof EpdPageKeyEventInterface) {
            EpdUtils.handlePaginationKeyEvent(event, (EpdPageKeyEventInterface) currentFragment);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The input handler's easter-egg mode is on only while a volume key is held; onKeyUp turns it
     * off.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            getInputHandler().setEasterEggEnabled(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            getInputHandler().setEasterEggEnabled(false);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The result comes back to onActivityResult under this request code, and a RESULT_OK recreates
     * the root view. The menu path reports a second arrangement event with "NA" after this one.
     */
    public void onReorderCategories() {
        Log.d(TAG, "Launching Categories Ordering activity...");
        Intent reorderCategoriesIntent = new Intent();
        reorderCategoriesIntent.setClassName(this, CategoriesOrderingActivity.class.getName());
        startActivityForResult(reorderCategoriesIntent,
                1129271876);
        LocalyticsUtils.getInstance();
        LocalyticsUtils.reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.ARRANGE, null);
    }

    /**
     * RESULT_OK from category ordering recreates the root view; from the entitlement, shelf or
     * bulk archive/delete codes it forces a content refresh; any other result is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "onActivityResult with requestCode: " + requestCode + " resultCode: "
                + resultCode + " intent: " + intent);
        if (requestCode == 1129271876) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "Categories ordering changed. Recreating main view...");
                if (mainFragment != null) {
                    mainFragment.recreateView();
                }
            } else {
                Log.d(TAG, "Categories ordering unchanged.");
            }
        } else if (requestCode == 20562) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "Entitlements changed. Refreshing view...");
                refreshContentView(true);
            } else {
                Log.d(TAG, "Entitlements unchanged.");
            }
        } else if (requestCode == 1297302351) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "Shelf changed. Refreshing view...");
                refreshContentView(true);
            } else {
                Log.d(TAG, "Shelf unchanged.");
            }
        } else if (requestCode == 1297236815) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "Content changed. Refreshing view...");
                refreshContentView(true);
            } else {
                Log.d(TAG, "Content unchanged.");
            }
        }
    }

    /**
     * At the root without feature 24 the navigation drawer and home icon show; otherwise the
     * drawer is hidden and an up arrow is enabled unless apps-only mode applies.
     */
    public void showActionBarHomeAsUp(boolean showAsUp) {
        if(!showAsUp && !NookApplication.hasFeature(24)) {
            mHubHelper.setNavigationDrawerVisibility(true);
            getActionBar().setDisplayShowHomeEnabled(true);
        } else {
            mHubHelper.setNavigationDrawerVisibility(false);
            getActionBar().setHomeButtonEnabled(!isAppsOnly());
            getActionBar().setDisplayHomeAsUpEnabled(!isAppsOnly());
            getActionBar().setDisplayShowHomeEnabled(isAppsOnly() ? false : true);
        }
    }

    /**
     * Rebuilds the whole menu on each invalidation: it clears the old icon first, because a new
     * refresh view is inflated below, then adds items by media type, profile and feature, ordered
     * by Options ordinals.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (getContentContainer() == null) {
            return false;
        }

        clearSyncAnim();

        menu.clear();

        LibraryConstants.MediaType mediaType = (this.getMediaType());

        Fragment currentFragment = getCurrentFragment();

        NookStyle.applyActionBarTitle(this, contentContainer.getTitle());

        // for any subpages exclude the nook icon/
        final boolean showHomeIconForEpd;
        // A VIEW_STACK detail fragment shows the up arrow and hides the e-paper home icon; the
        // root does the opposite.
        if (currentFragment instanceof MainFragment && ((MainFragment)currentFragment).isViewStack()) {
            showActionBarHomeAsUp(true);
            showHomeIconForEpd = false;
        } else {
            showActionBarHomeAsUp(false);
            showHomeIconForEpd = true;
        }

        if (EpdUtils.isApplianceMode()) {
            getActionBar().setDisplayShowHomeEnabled(showHomeIconForEpd);
            NookStyle.applyActionBarPaddingForEpd(this, !showHomeIconForEpd);
            // At the root in appliance mode the title is reapplied and both home and up are turned
            // off.
            if (getFragmentManager().getBackStackEntryCount()==0) {
                NookStyle.applyActionBarTitle(this, contentContainer.getTitle());
                getActionBar().setDisplayHomeAsUpEnabled(false);
                getActionBar().setHomeButtonEnabled(false);
            }
        }

        // Category reordering is offered only on the ALL view, with accessibility off and feature
        // 35 present.
        if (mediaType == LibraryConstants.MediaType.ALL && !AccessibilityUtils.isAccessibilityOn(this) && NookApplication.hasFeature(35)) {
            menu.add(0, R.id.action_reorder, Options.REORDER.ordinal(), R.string.option_manage_reorder_categories);
        }

        // Adding create shelf button to the options menu
        if (mediaType == LibraryConstants.MediaType.ALL || mediaType == LibraryConstants.MediaType.MY_SHELVES) {
            menu.add(0, R.id.action_create_shelf, Options.NEW_SHELF.ordinal(), R.string.option_manage_create_shelf);
        }
        // Shelf detail views get the three shelf actions. Non-child profiles outside ARCHIVED get
        // storage, archive and delete. A child profile or the ARCHIVED view gets neither group.
        if (mediaType == LibraryConstants.MediaType.SHELF_ITEM_SET) {
            menu.add(0, R.id.action_shelf_content, Options.SHELF.ordinal(),
                    R.string.my_shelves_manage_content);
            menu.add(0, R.id.action_rename_shelf, Options.SHELF.ordinal(),
                    R.string.my_shelves_rename_shelf);
            menu.add(0, R.id.action_remove_shelf, Options.SHELF.ordinal(),
                    R.string.my_shelves_remove_shelf);
        } else if(!ProfileUtils.isChild(profileType) &&
                mediaType != LibraryConstants.MediaType.ARCHIVED) {
            //Manage Profiles option should be disabled for Child profile
            if (!SystemUtils.isProfileSwitchable(this)) {
                ProfileUtils.addProfilesSubmenu(menu, Options.PROFILE.ordinal(), true);
            }
            // Appliance mode offers moving content to the cloud; other modes open storage
            // management instead.
            if (EpdUtils.isApplianceMode()) {
                menu.add(0, R.id.action_move_to_cloud, Options.MOVE.ordinal(), R.string.option_manage_move_to_cloud);
            } else {
                menu.add(0, R.id.action_manage_storage, Options.MOVE.ordinal(), R.string.option_manage_storage);
            }
            menu.add(0, R.id.action_archive, Options.ARCHIVE.ordinal(), getString(R.string.option_manage_archive));
            menu.add(0, R.id.action_delete, Options.ARCHIVE.ordinal(), getString(R.string.option_manage_delete));
        } else {
            Log.d(TAG, "Disabling Manage Profiles option for Child profile");
        }

        // add check for updates just when in the app view
        if (mediaType == LibraryConstants.MediaType.APPS) {
            menu.add(0, R.id.action_updates, Options.APPS_UPDATES.ordinal(),
                    R.string.option_manage_updates);
        }

        MenuItem searchButton = menu.add(0, R.id.action_search, Options.SEARCH.ordinal(),
                R.string.library_search_bar_hint);

        searchButton.setIcon(R.drawable.bn_ic_ab_search);
        searchButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // A new refresh view is inflated on each rebuild and stored so the sync animation can
        // drive it; tapping it does the same as the refresh menu item.
        if (currentFragment instanceof MainFragment) {
            synchronized (this) {
                MenuItem refreshButton = menu.add(0, R.id.action_refresh, Options.REFRESH.ordinal(), R.string.option_manage_refresh);
                mLastRefreshIconView = (ImageView)getLayoutInflater().inflate(R.layout.refresh_icon_view, null);
                refreshButton.setActionView(mLastRefreshIconView);
                mLastRefreshIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemUtils.isNotAllowCellularNow(LibraryV2Activity.this)) {
                            SystemUtils.launchNotAllowCellularDialog(LibraryV2Activity.this);
                        }
                        onUserInitiatedSync();
                        getContentContainer().refreshView(false);
                    }
                });
                refreshButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        if (currentFragment instanceof MainFragment) {
            boolean showDisplayButton = true;
            // The view option is hidden for video stacks
            if (currentFragment instanceof MainFragment
                && mediaType == LibraryConstants.MediaType.STACK_ITEM_SET) {
                ItemKey itemkey = contentContainer.getItemKey();
                if (itemkey instanceof StackKey
                        && ((StackKey)itemkey).getMediaType() == LibraryConstants.MediaType.VIDEOS) {
                    showDisplayButton = false;
                }
            }
            //Add the view option of library view
            if (showDisplayButton) {
                String viewType;
                LibraryConstants.ViewType currentViewType = LibraryApplication.getPreferences().getViewType(this.getContentContainer().getMediaType());
                // With large grid available, the label distinguishes small grid, large grid and
                // list; otherwise it is list or grid, and LARGE_GRID is labelled as grid.
                if (NookApplication.hasFeature(37) || LibraryApplication.isSupportLargeGrid()) {
                    if (currentViewType == LibraryConstants.ViewType.GRID) {
                        viewType = this.getString(R.string.option_view_choice_small_grid);
                    } else if (currentViewType == LibraryConstants.ViewType.LARGE_GRID) {
                        viewType = this.getString(R.string.option_view_choice_large_grid);
                    } else {
                        viewType = this.getString(R.string.option_view_choice_list);
                    }
                } else {
                    if (currentViewType == LibraryConstants.ViewType.LIST) {
                        viewType = this.getString(R.string.option_view_choice_list);
                    } else {
                        viewType = this.getString(R.string.option_view_choice_grid);
                    }
                }
                menu.add(0, R.id.action_view, Options.VIEW.ordinal(), String.format(this.getString(R.string.option_view_as), viewType));
            }
        }

        // Restarts the indicator on the freshly inflated icon when a sync is already running.
        if (CloudUtils.getSyncManager() != null && CloudUtils.getSyncManager().isSyncing()) {
            startSyncAnimation();
        }

        getHubHelper().onPrepareOptionsMenu(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The hub helper sees the item first; an item it does not take is matched against this
     * activity's ids, and unmatched or fall-through cases are offered to the hub helper again and
     * then to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
        int itemId = item.getItemId();
        if (getHubHelper().onOptionsItemSelected(item)) {
            return true;
        }

        // Home inside a stack acts as back; otherwise it counts toward the click sequence and then
        // tries to return to the root.
        if (itemId == android.R.id.home) {
            final LibraryConstants.MediaType mediaType = (this.getMediaType());

            if(mediaType == LibraryConstants.MediaType.STACK_ITEM_SET) {
                onBack();
                return true;
            }

            // EasterEgg handling.
            long currentClickTime = System.currentTimeMillis();
            // Clicks less than 2 s apart increment the count and a slower click resets it to 0, so
            // the eleventh rapid click reaches 10, which is above 9, toggles the FPS test, enables
            // the large grid and recreates the activity.
            if (currentClickTime - lastEasterEggClickTime < 2000) {
                easterEggClickCount++;
            } else {
                easterEggClickCount = 0;
            }
            lastEasterEggClickTime = currentClickTime;
            if (easterEggClickCount > 9) {
                LibraryApplication.enableFpsTest(!LibraryApplication.isEnableFpsTest());
                LibraryApplication.setSupportLargeGrid(true);
                easterEggClickCount = 0;
                lastEasterEggClickTime = 0;
                this.recreate();
            } else if (navigateBackToMainViewIfNeeded()) {
                return true;
            }
        } else if (itemId == R.id.action_refresh) {
            Log.d(TAG, "Refresh initiated by the user");
            if (SystemUtils.isNotAllowCellularNow(this)) {
                SystemUtils.launchNotAllowCellularDialog(this);
            }
            onUserInitiatedSync();
            getContentContainer().refreshView(false);
            return true;
        } else if (itemId == R.id.action_reorder) {
            Log.d(TAG, "Reorder");
            onReorderCategories();
            LocalyticsUtils.getInstance();
            LocalyticsUtils.reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.ARRANGE, "NA");
            return true;
        } else if (itemId == R.id.action_create_shelf) {
            Log.d(TAG, "Creating new shelf");
            // With feature 33, shelf creation opens the content manager in CREATE_SHELF mode in a
            // new, cleared task; otherwise the shelves handler creates one with a null argument.
            if (NookApplication.hasFeature(33)) {
                Intent shelfContentIntent = new Intent();
                shelfContentIntent.putExtra(ContentManagementActivity.MANAGE_ARG, LibraryConstants.RUNNING_MODE.CREATE_SHELF);
                shelfContentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                shelfContentIntent.setClass(this, ContentManagementActivity.class);
                startActivity(shelfContentIntent);
            } else {
                this.getShelvesHandler().onCreateNewShelf(null);
            }
            return true;
        } else if (itemId == R.id.action_profiles_manage) {
            Log.d(TAG, "Manage Profiles");
            ProfileUtils.onManageProfiles(this);
            return true;
        } else if (itemId == R.id.action_move_to_cloud) {
            Log.d(TAG, "Move to cloud");
            Intent moveContentIntent = new Intent();
            //mode needs to be set to move to cloud
            moveContentIntent.putExtra(ContentManagementActivity.MANAGE_ARG, LibraryConstants.RUNNING_MODE.REMOVE_FROM_DEVICE);
            moveContentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            moveContentIntent.setClass(this, ContentManagementActivity.class);
            startActivity(moveContentIntent);
            return true;
        } else if (itemId == R.id.action_manage_storage) {
            Log.d(TAG, "Manage Storage");
            refreshMainView();
            Intent moveContentIntent = new Intent();
            moveContentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            moveContentIntent.setClass(this, ManageStorageActivity.class);
            startActivity(moveContentIntent);
            return true;
        } else if (itemId == R.id.action_archive) {
            onArchive();
        } else if (itemId == R.id.action_delete) {
            onDelete();
        } else if (itemId == R.id.action_updates) {
            Log.d(TAG, "Updates");
            onCheckForUpdates();
            return true;
        } else if (itemId == R.id.action_remove_shelf) {
            Log.d(TAG, "Remove shelf");
            // After the shelf is removed, the callback returns to the root, since the shelf view
            // no longer has content.
            this.getShelvesHandler().onRemoveShelf((ShelfKey) this.getContentContainer().getItemKey(), new Runnable(){
                @Override
                public void run() {
                    navigateBackToMainViewIfNeeded();
                }});
            return true;
        } else if (itemId == R.id.action_rename_shelf) {
            Log.d(TAG, "Rename shelf");
            this.getShelvesHandler().onRenameShelf((ShelfKey) this.getContentContainer().getItemKey());
            return true;
        } else if (itemId == R.id.action_shelf_content) {
            Log.d(TAG, "Shelf content");
            onManageShelfContent((ShelfKey) this.getContentContainer().getItemKey(), false);
            return true;
        } else if (itemId == R.id.action_view) {
            // Preselects the current view style. In the three-item list the order is grid, large
            // grid, list, so LIST selects 2 and LARGE_GRID selects 1; in the two-item list LIST
            // selects 1, and anything else selects 0.
            Log.d(TAG, "Change view type");
            int selectedItem = 0;
            int titles;

            LibraryConstants.ViewType currentViewType = LibraryApplication.getPreferences().getViewType(this.getContentContainer().getMediaType());
            if (NookApplication.hasFeature(37)||LibraryApplication.isSupportLargeGrid()) {
                titles = R.array.view_types_with_large_grid;
                switch (currentViewType){
                    case LIST:
                        selectedItem = 2;
                        break;
                    case LARGE_GRID:
                        selectedItem = 1;
                        break;
                    default:
                        break;
                }
            } else {
                titles = R.array.view_types;
                switch (currentViewType){
                    case LIST:
                        selectedItem = 1;
                        break;
                    default:
                        break;
                }
            }
            com.lorvoro.app.AlertDialog.Builder builder = new com.lorvoro.app.AlertDialog.Builder(this);
            builder.setSingleChoiceItems(titles, selectedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (NookApplication.hasFeature(37) || LibraryApplication.isSupportLargeGrid()) {
                        switch (which) {
                            case 0:
                                LibraryApplication.getPreferences().setViewType(LibraryV2Activity.this.getContentContainer().getMediaType(), LibraryConstants.ViewType.GRID);
                                break;
                            case 1:
                                LibraryApplication.getPreferences().setViewType(LibraryV2Activity.this.getContentContainer().getMediaType(), LibraryConstants.ViewType.LARGE_GRID);
                                break;
                            case 2:
                                LibraryApplication.getPreferences().setViewType(LibraryV2Activity.this.getContentContainer().getMediaType(), LibraryConstants.ViewType.LIST);
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (which) {
                            case 0:
                                LibraryApplication.getPreferences().setViewType(LibraryV2Activity.this.getContentContainer().getMediaType(), LibraryConstants.ViewType.GRID);
                                break;
                            case 1:
                                LibraryApplication.getPreferences().setViewType(LibraryV2Activity.this.getContentContainer().getMediaType(), LibraryConstants.ViewType.LIST);
                                break;
                            default:
                                break;
                        }
                    }
                    // Rebuilds the menu so the view-style label updates, then forces a refresh in
                    // the new style.
                    LibraryV2Activity.this.invalidateOptionsMenu();
                    LibraryV2Activity.this.getContentContainer().refreshView(true);
                }
            });
            builder.setTitle(R.string.option_view_desc);
            builder.show().setCanceledOnTouchOutside(true);
            return true;
        } else if (itemId == R.id.action_search) {
            onSearchRequested();
            return true;
        }
        return mHubHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);

    }

    /**
     * Refreshes the root and rebuilds the menu only when the broadcast actually changed the cached
     * profile.
     */
    private void profileSwitched() {
        if(updateCurrentProfile()) {
            Log.d(TAG,"profileSwitched : new profile id = "+profileId);
            refreshMainView();
            invalidateOptionsMenu();
        }
    }

    /**
     * Feedback is asked only with feature 34 or on a demo device, for a non-child profile with a
     * customer id whose show flag is still set. A stored remind-after time wins: true once now is
     * past it. Otherwise 7 days (1 when D.D is true) after install or upgrade, more than 15 books
     * read and more than 20 sessions (2 and 2 when D.D is true) are needed. Any exception yields
     * false.
     */
    private boolean askForFeedback() {
        if (!(NookApplication.hasFeature(34)
                || CommonLaunchUtils.isDemoDevice(this))) {
            return false;
        }

        Profile.ProfileInfo currentProfileInfo = Profile.getCurrentProfileInfo(this.getContentResolver());
        try {
            if (currentProfileInfo.isChild()) {
                if (D.D) {
                    Log.d(TAG, "Ask for feedback, child profile");
                }
                return false;
            }

            final String userId = ConfigsAdapter.getCustID(this);
            if (TextUtils.isEmpty(userId)) {
                if (D.D) {
                    Log.d(TAG, "Ask for feedback, no userId");
                }
                return false;
            }

            if (!ConfigsAdapter.getShowFeedbackDialog(this, userId)) {
                if (D.D) {
                    Log.d(TAG, "Ask for feedback, getShowFeedbackDialog is false");
                }
                return false;
            }

            Calendar currentCalendar = Calendar.getInstance();
            DateFormat dataFormat = DateFormat.getDateInstance();
            currentCalendar.getTime();

            Long installDate = Preferences.getLong(this, "appinstalldate", 0L);
            Long upgradeDate = Preferences.getLong(this, "appupgradedate", 0L);
            // we would consider only upgrade date if it is available and if it
            // is after install date
            if (upgradeDate > 1 && upgradeDate > installDate) {
                installDate = upgradeDate;
            } else {
                // we are assigning the current date if none is provided
                if (installDate < 1) {
                    installDate = currentCalendar.getTimeInMillis();
                    Preferences.put(this, "appinstalldate", installDate.longValue());
                    if (D.D) {
                        Log.d(TAG,
                                "Ask for feedback, assigning current time to install time since install time is "
                                        + installDate);
                    }
                }
            }

            int numberOfBooksRead = ConfigsAdapter.getNumberOfBooksRead(this, userId);
            long remindFeedbackAfter = ConfigsAdapter.getRemindAfter(this, userId);

            Calendar calendar_installed = Calendar.getInstance();
            calendar_installed.setTimeInMillis(installDate.longValue());

            calendar_installed.getTime();
            calendar_installed.add(Calendar.DATE, D.D ? 1 : 7);
            calendar_installed.getTime();
            if (remindFeedbackAfter > 0) {
                Calendar calendar_remind_feedback_after = dataFormat.getCalendar();
                calendar_remind_feedback_after.setTimeInMillis(remindFeedbackAfter);
                calendar_remind_feedback_after.getTime();
                if (currentCalendar.compareTo(calendar_remind_feedback_after) <= 0) {
                    if (D.D) {
                        Log.d(TAG,
                                "Ask for feedback, remind later, currentCalendar is "
                                        + currentCalendar + " remindAfterCalendar is "
                                        + calendar_remind_feedback_after);
                    }
                    return false;
                } else {
                    if (D.D) {
                        Log.d(TAG,
                                "Ask for feedback, currentCalendar is " + currentCalendar
                                        + " remindAfterCalendar is "
                                        + calendar_remind_feedback_after);
                    }
                    return true;
                }
            } else {
                if (calendar_installed.after(currentCalendar)) {
                    if (D.D) {
                        Log.d(TAG,
                                "Ask for feedback, currentCalendar is " + currentCalendar
                                        + " installCalendar is " + calendar_installed);
                    }
                    return false;
                } else {
                    int numberOfSessions = ConfigsAdapter.getNumberOfSessions(this, userId);
                    // Both thresholds are strict: 16 books and 21 sessions pass, while 15 books
                    // fail even after the waiting period.
                    if (numberOfBooksRead > (D.D ? 2 : 15)
                            && numberOfSessions > (D.D ? 2 : 20)) {
                        if (D.D) {
                            Log.d(TAG,
                                    "Ask for feedback, currentCalendar is " + currentCalendar
                                            + " numberOfBooksRead is " + numberOfBooksRead
                                            + " numberOfSessions is " + numberOfSessions);
                        }
                        return true;
                    } else {
                        if (D.D) {
                            Log.d(TAG,
                                    "Ask for feedback, criteria not met, currentCalendar is "
                                            + currentCalendar + " numberOfBooksRead is "
                                            + numberOfBooksRead + " numberOfSessions is "
                                            + numberOfSessions);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (D.D) {
            Log.d(TAG, "Ask for feedback, fell through");
        }
        return false;
    }

    /**
     * Returns without showing when a dialog from any instance is already up or this activity is
     * finishing. Rate opens the app store and clears the show flag; remind later stores now plus 7
     * days (1 when D.D is true) as remind-after; no thanks clears the flag; without a customer id
     * the buttons only dismiss.
     */
    private void showFeedbackDialog() {
        //Only show this dialog if isn't already showing
        if ((feedbackDialog != null && feedbackDialog.isShowing()) || isFinishing()) {
            return;
        }

        final String userId = ConfigsAdapter.getCustID(this);
        feedbackDialog = new com.lorvoro.app.AlertDialog.Builder(this).create();
        feedbackDialog.setOwnerActivity(this);
        feedbackDialog.setTitle(R.string.library_feedback_dialog_title);
        feedbackDialog.setMessage(this.getString(R.string.library_feedback_dialog_message));
        feedbackDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                this.getString(R.string.library_feedback_dialog_rate_nook_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonLaunchUtils.openAppStore(LibraryV2Activity.this);
                        if (!TextUtils.isEmpty(userId)) {
                            ConfigsAdapter.setShowFeedbackDialog(LibraryV2Activity.this.getApplicationContext(), userId, 0);
                        }
                        dialog.dismiss();
                    }
                });

        feedbackDialog.setButton(
                AlertDialog.BUTTON_NEUTRAL,
                this.getString(R.string.library_feedback_dialog_remind_me_later_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!TextUtils.isEmpty(userId)) {
                            DateFormat dateFormat = DateFormat.getDateInstance();
                            Calendar cal = dateFormat.getCalendar();
                            cal.setTime(new Date());
                            cal.getTime();
                            cal.add(Calendar.DAY_OF_YEAR, D.D ? 1 : 7);
                            cal.getTime();
                            ConfigsAdapter.setRemindAfter(LibraryV2Activity.this.getApplicationContext(), userId, cal.getTimeInMillis());
                        }
                        dialog.dismiss();
                    }
                });

        feedbackDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                this.getString(R.string.library_feedback_dialog_no_thanks_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!TextUtils.isEmpty(userId)) {
                            ConfigsAdapter.setShowFeedbackDialog(LibraryV2Activity.this.getApplicationContext(), userId, 0);
                        }
                        dialog.dismiss();
                    }
                });
        feedbackDialog.show();
    }

    /**
     * The shown flag is stored as soon as the dialog appears, whichever button is pressed, so the
     * tutorial prompt appears once.
     */
    private void showAccessibilityTutorialDialog() {
        new com.lorvoro.app.AlertDialog.Builder(this).setTitle(R.string.accessibility_tutorial)
                .setMessage(R.string.accessibility_tutorial_message)
                .setPositiveButton(R.string.show_tutorial, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LegalTerms.launchLegalTerms(LibraryV2Activity.this, LegalTerms.Accessibility);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.maybe_later, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
        Preferences.put(this, "accessibilityTutorialShown", true);
    }

    /**
     * Ordinals serve as menu order values in onPrepareOptionsMenu, so reordering these constants
     * reorders the menu items.
     */
    public enum Options {
        REFRESH, SEARCH, PROFILE, SHOP, NEW_SHELF, SHELF, VIEW, SORT, MOVE, ARCHIVE, DELETE, UV, APPS_UPDATES, REORDER, NOOKVIDEO, INBOX,
    }
}
