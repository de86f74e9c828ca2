/*
 * Hosts the library screen: a main categories view plus a back stack of category detail views, all
 * placed in one container under a shared fragment tag, along with four headless helper fragments
 * that other views reach through the ContentManager getters. Broadcast receivers for sync,
 * storage, lending and app install or update events all lead into refreshContentView. That method
 * refreshes through the contentContainer delegate or, while the activity is stopped, records a
 * forced refresh for the next onResume. A Handler merges delayed refreshes into one pending
 * message. The options menu is rebuilt from the current fragment and media type in
 * onPrepareOptionsMenu, and the sync icon rotation is driven by the mNeedSyncAnim flag, which the
 * animation listener also reads.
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
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.widget.Toast;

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
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.globalnav.TargetConfiguration;
import com.lorvoro.lib.hub.HubActivityHelper;
import com.lorvoro.lib.hub.HubActivityInterface;
import com.lorvoro.lib.library.LibraryConstants.LocationType;
import com.lorvoro.lib.library.LibraryConstants.MediaType;
import com.lorvoro.lib.library.LibraryConstants.SortType;
import com.lorvoro.lib.library.LibraryConstants.StorageType;
import com.lorvoro.lib.library.LibraryConstants.ViewType;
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
import com.lorvoro.lib.library.view.BulkManageShelfActivity;
import com.lorvoro.lib.library.view.CategoriesFragment;
import com.lorvoro.lib.library.view.CategoriesOrderingActivity;
import com.lorvoro.lib.library.view.CategoryFragment;
import com.lorvoro.lib.library.view.ContentContainer;
import com.lorvoro.lib.library.view.GetNumberOfItemsInterface;
import com.lorvoro.lib.library.view.ManageStorageActivity;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.LocalyticsReportService;
import com.lorvoro.usage.LocalyticsUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class LibraryActivity extends Activity implements HubActivityInterface, ContentManager {

	private static final String TAG = "Lib_" + LibraryActivity.class.getSimpleName();
	
	/**
	 * The ordinals of these constants are passed as the order argument of menu.add in
	 * onPrepareOptionsMenu, so their declaration order decides where each menu item is placed; the
	 * three shelf actions share SHELF's ordinal.
	 */
	public enum Options {
		REFRESH,
		SEARCH,
		PROFILE,
		SHOP,
		NEW_SHELF,
		SHELF, // all shelf operations
		VIEW, // list or grid view
		SORT, 
		MOVE,
		UV,
		APPS_UPDATES,
		ARCHIVE,
		REORDER, // reorder categories
		NOOKVIDEO,
		INBOX,
	}
	
	SharedPreferences mPrefsManager;
	/**
	 * Delay in milliseconds before a sync-running or media-scanner-finished event triggers a
	 * refresh; storage mount and removal events use a separate 5000 ms delay in
	 * updateViewOnStorageEvent.
	 */
	private static final int DELAY_REFRESH_CONTENT_VIEW = 3000;
	/**
	 * What code of the only message mHandler acts on; refreshContentViewDelayed checks hasMessages
	 * with it, so at most one delayed refresh is pending at any time.
	 */
	private static final int SYNC_REFRESH_CONTENT_VIEW = 1;
	/**
	 * Set in onStop and cleared in onStart; while true, refreshContentView defers instead of
	 * refreshing, and updateHeader and navigateBackToMainViewIfNeeded return at once.
	 */
	boolean activityStopped;
	
	/**
	 * Delegate built in onCreate that forwards queries to whatever getCurrentFragment returns;
	 * getContentContainer hands it out, and onPrepareOptionsMenu returns false while it is still
	 * null.
	 */
	ContentContainer contentContainer = null;
	/**
	 * Last menu passed to onPrepareOptionsMenu; startSyncAnimation and clearSyncAnim find the
	 * refresh action view through it and do nothing while it is null.
	 */
	private Menu mMenu;
	/**
	 * Rotation played on the refresh icon; with a repeat count of 1, each run plays twice before
	 * onAnimationEnd, where the listener restarts it for as long as mNeedSyncAnim stays true.
	 */
	private Animation mSyncAnimation;
	IntentFilter syncIntentFilter;
	BroadcastReceiver syncReceiver;
	

	private static final String FRAG_CATEGORY = "FRAG_CATEGORY";
	private FragmentManager.OnBackStackChangedListener backStackChangedListener;
	
	private IntentFilter downloadIntentFilter;
	private BroadcastReceiver downloadReceiver;
	
	
	/**
	 * Main view fragment, created once in onCreate; getCurrentFragment falls back to it, and
	 * refreshMainView, profileSwitched and the reorder result act on it directly whatever is on
	 * top.
	 */
	CategoriesFragment categoriesFragment = null;

	private IntentFilter appStateFilter;
	private BroadcastReceiver appStateReceiver;

	private BroadcastReceiver appUpdatesReceiver;
	private IntentFilter appUpdatesFilter;
	private ProgressDialog appUpdatesProgressDlg;
	
	private IntentFilter storageIntentFilter;
	private BroadcastReceiver storageReceiver;

	private IntentFilter lendingFilter;
	private BroadcastReceiver lendingReceiver;

	/**
	 * Media type parsed from the launch intent in handleLaunchIntentExtras; it is null when the
	 * extra is absent, names the memory card, or matches no MediaType constant.
	 */
	LibraryConstants.MediaType launchedMediaType;

	/**
	 * True from onCreate until the first onResume, which uses it to handle the launch extras and
	 * to register the long-lived receivers a single time for this instance.
	 */
	boolean created;
	/**
	 * Set by onNewIntent so that the next onResume handles the new intent's extras even though
	 * created is already false.
	 */
	boolean intentChanged;
	/**
	 * Records that a forced refresh was requested while stopped; onResume then runs
	 * refreshContentView(true) and clears the flag. Non-forced requests made while stopped are
	 * dropped, because onResume performs a plain refresh anyway.
	 */
	boolean refreshUponRestart;


	// The handler is used by UI updates from the broadcast receivers.
	private Handler mHandler;
	
	/**
	 * Headless fragments created in onCreate and attached or detached as a group by
	 * addNonUiFragments and removeNonUiFragments; the ContentManager getters return them so
	 * category views can reach touch, input, shelf and messaging logic.
	 */
	CommunicatorFragment communicatorFragment;
	InputHandlerFragment inputHandlerFragment;
	TouchHandlerFragment touchHandlerFragment;
	ShelvesHandlerFragment shelvesHandlerFragment;

	/**
	 * Guards addNonUiFragments so that the calls from onStart, onResume and onRestoreInstanceState
	 * attach the four fragments only once; removeNonUiFragments clears it.
	 */
	boolean nonUiFragmentsAdded;
	/**
	 * Read by the animation listener: while true, a finished rotation restarts itself; while
	 * false, a rotation that starts is cancelled at once. Writes go through synchronized(this) in
	 * the start and stop helpers.
	 */
	private boolean mNeedSyncAnim;
	private InStoreNetworkListener mNetworkListener;
	private HubActivityHelper mHubHelper;
	/**
	 * Static, so a dialog still showing from any instance of this activity stops
	 * showFeedbackDialog from stacking a second one on top.
	 */
	private static AlertDialog feedbackDialog;

	/**
	 * Current profile's id, type and first name, read in onCreate and again in profileSwitched;
	 * profileType decides in onPrepareOptionsMenu whether the child-profile menu rules apply.
	 */
	private long profileId;
	private int profileType;
	private String profileName;

	private BroadcastReceiver mAppPostInstallationReceiver;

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
	 * Order matters here. The helper fragments must exist before onStart adds them, and the
	 * profile fields must be set before the first menu is built. mHandler is created after the
	 * receivers are built but before onResume registers them, so any delayed refresh a receiver
	 * requests finds a handler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SystemUtils.startOobeIfOobeHasNeverRun(
				this, this, true);

		mPrefsManager = PreferenceManager.getDefaultSharedPreferences(this);

		Log.d(TAG, "onCreate this: " + this.getClass().getName());
		NookStyle.apply(this);
		mHubHelper = HubActivityHelper.getHubHelper(this);
		mHubHelper.onCreate(savedInstanceState, -2, -2, -2);


		// Create Library/Main view
		FragmentManager mgr = getFragmentManager();
		categoriesFragment = new CategoriesFragment();
		FragmentTransaction transaction = mgr.beginTransaction();
		transaction.replace(R.id.for_fragment, categoriesFragment, FRAG_CATEGORY);
		transaction.commit();

		mNetworkListener = new InStoreNetworkListener(getApplicationContext());
		mSyncAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_image);
		mSyncAnimation.setFillAfter(true);
		mSyncAnimation.setFillEnabled(true);
		mSyncAnimation.setRepeatCount(1);
		mSyncAnimation.setRepeatMode(Animation.RESTART);
		mSyncAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// A start that arrives after stopSyncAnimation has cleared the flag is cancelled
				// and reset right away, so a late startAnimation call never leaves the icon
				// spinning.
				if (!mNeedSyncAnim) {
					animation.cancel();
					animation.reset();
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Restarting only while the flag holds means stopSyncAnimation ends the rotation
				// after the current run, without touching the view.
				if (mNeedSyncAnim) {
					animation.start();
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		
		createNonUiFragments();
		// Proxy that makes the activity look like one ContentContainer: reads go to the current
		// fragment, and a refresh reaches both the detail view and the main view.
		contentContainer = new ContentContainer() {
			
			@Override
			public void refreshView(boolean forceRefresh) {
				Fragment fragment = getCurrentFragment();
				if ( fragment instanceof ContentContainer) {
					// With a category on top, the detail view refreshes first and the hidden main
					// view is refreshed too, so it is current when the user goes back; with the
					// main view on top it is refreshed once. If the current fragment is not a
					// ContentContainer, nothing refreshes.
					if (fragment != categoriesFragment) { // refresh the detail view as well
						Log.d(TAG, "Refreshing detail view...");
						((ContentContainer)fragment).refreshView(forceRefresh);
					}
					Log.d(TAG, "contentContainer Refreshing main view, force refresh:" + forceRefresh);
					if (categoriesFragment != null) {
						categoriesFragment.refreshView(forceRefresh);
					}
				}
			}
			
			@Override
			public MediaType getMediaType() {
				Fragment fragment = getCurrentFragment();
				// Null when the current fragment is not a ContentContainer; callers that compare
				// the result with MediaType constants then find no match.
				return (fragment instanceof ContentContainer) ? ((ContentContainer)fragment).getMediaType() : null;
			}

			@Override
			public void setMediaType(MediaType mt) {
				// nothing to set for the main view
			}

			@Override
			public String getTitle() {
				Fragment fragment = getCurrentFragment();
				return (fragment instanceof ContentContainer) ? ((ContentContainer)fragment).getTitle() : null;
			}

			@Override
			public ItemKey getItemKey() {
				Fragment fragment = getCurrentFragment();
				return (fragment instanceof ContentContainer) ? ((ContentContainer)fragment).getItemKey() : null;
			}
			
		};

		// The profile is read here, before the menu needs profileType; profileSwitched repeats the
		// same three reads when the profile changes.
		Profile.ProfileInfo info = Profile.getCurrentProfileInfo(getContentResolver());
		profileId = info.getId();
		profileType = info.getType();
		profileName = info.getFirstName();
		setupListeners();
		setupSyncReceiver();
		setupDownloadBroadcastReceiver();
		setupAppStateBroadcastReceiver();
		setupAppUpdatesBroadcastReceiver();
		setupStorageBroadcastReceiver();
		setupLendingBroadcastReceiver();
		setupAppPostInstallationReceiver();

		created = true;

		// The handler is used by the UI 
		this.mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SYNC_REFRESH_CONTENT_VIEW:	
					Log.d(TAG, "Got refresh content view message");

					Fragment fragment = getCurrentFragment();		
					// Only refresh the content view if the main view or a category view is shown.
					if ( fragment instanceof CategoriesFragment || fragment instanceof CategoryFragment) {				
						Log.d(TAG, "start to refresh content view, force refresh:" + false);
						refreshContentView(false);		
					}
					break;
	
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		// Open the most recent book when the launch intent asks for it
		if (getIntent().getBooleanExtra("REDIRECT_READ", false)) {
			CommonLaunchUtils.openLastReadBook(this, false); // go directly to Active Reading
		}
	}

	/**
	 * The two receivers registered here are unregistered in onStop, which keeps registration
	 * balanced across every start and stop cycle.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart " + this.getClass().getName());
		activityStopped = false;

		// addNonUiFragments is guarded by nonUiFragmentsAdded, so this call and the ones in
		// onResume and onRestoreInstanceState attach the fragments once.
		addNonUiFragments();

		ActivityHelper.registerReceiver(this, appUpdatesReceiver, appUpdatesFilter);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bn.nook.POST_APP_INSTALLATION_COMPLETED");
		filter.addAction("com.bn.nook.POST_APP_UNINSTALLATION_COMPLETED");
		ActivityHelper.registerSystemReceiver(this, mAppPostInstallationReceiver, filter);

		updateHeader();
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		// Show progress dialog if any file is being moved
		MoveFilesManager.getInstance().showMovingProgressDialogIfNecessary();
		
		LocalyticsUtils.getInstance().resume(LocalyticsUtils.ScreenType.LIBRARY);
		LocalyticsUtils.getInstance().libraryViewedData.setStartTime();

		// Launch extras are handled on the first resume after creation and after every
		// onNewIntent; an ordinary return to the activity leaves the current view as it is.
		if (created || intentChanged) {
			handleLaunchIntentExtras();
		}
		// Receivers registered here stay registered until onDestroy, so they keep firing while
		// stopped; refreshContentView turns those events into a deferred forced refresh instead of
		// view updates.
		if (created ) {
			ActivityHelper.registerReceiver(this, syncReceiver, syncIntentFilter);
			ActivityHelper.registerReceiver(this, downloadReceiver, downloadIntentFilter);
			ActivityHelper.registerReceiver(this, appStateReceiver, appStateFilter);
			ActivityHelper.registerSystemReceiver(this, storageReceiver, storageIntentFilter);
			ActivityHelper.registerReceiver(this, lendingReceiver, lendingFilter);

			ActivityHelper.registerReceiver(this, profileReceiver, new IntentFilter("com.bn.nook.intent.ACTION_PROFILE_SWITCHED"));

			created = false;
		} else {
			// On later resumes this only reattaches the helper fragments if onSaveInstanceState
			// detached them.
			addNonUiFragments();
		}
		intentChanged = false;

		// A refresh forced while stopped is replayed here as a forced refresh; otherwise a plain
		// refresh runs on every resume.
		if (refreshUponRestart) {
			Log.d(TAG, "onResume() calls refreshContentView");
			refreshContentView(true);
			refreshUponRestart = false;
		} else {
			refreshContentView(false);
		}
		
		// Connect to the in-store network
		WifiManager wifiMgr = (WifiManager) (this.getSystemService(Context.WIFI_SERVICE));
		if (wifiMgr.isWifiEnabled()) {
			if (mNetworkListener != null) {
				mNetworkListener.connect();
			}
		}
		mHubHelper.setCurrentTarget(TargetConfiguration.Target.LIBRARY);

    	// The accessibility tutorial and the feedback prompt never both appear in one resume: the
    	// tutorial wins while accessibility is on and its preference is unset, and
    	// showAccessibilityTutorialDialog sets that preference.
    	if (AccessibilityUtils.isAccessibilityOn(this) &&
    			!Preferences.getBoolean(LibraryActivity.this, "accessibilityTutorialShown", false)) {
    		showAccessibilityTutorialDialog();
    	} else {
    		// Ask for feedback
    		if (askForFeedback()) {
    			showFeedbackDialog();
    		}
    	}

    	invalidateOptionsMenu();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mHubHelper.onConfigurationChanged(newConfig);
		// A configuration change clears the animation flag, so any running rotation stops after
		// its current run.
		stopSyncAnimation();
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// These receivers were registered in the first onResume after creation; the app-updates
		// and post-installation receivers are paired with onStart and onStop instead.
		unregisterReceiver(syncReceiver);
		stopSyncAnimation();
		unregisterReceiver(downloadReceiver);
		unregisterReceiver(appStateReceiver);
		unregisterReceiver(storageReceiver);
		unregisterReceiver(lendingReceiver);
		unregisterReceiver(profileReceiver);
	
		
		NookApplication.clearGlideCache();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		activityStopped = true;

		Object currentFragment = getCurrentFragment();
		// The usage report is sent only when the current fragment implements
		// GetNumberOfItemsInterface and the device is not in appliance mode; it carries the media
		// type, its sort type, the categories mode and whether the view is a grid.
		if(currentFragment instanceof GetNumberOfItemsInterface
				&& !EpdUtils.isApplianceMode()) {
			GetNumberOfItemsInterface getNumberOfItems = (GetNumberOfItemsInterface) currentFragment;
			if(getNumberOfItems != null) {
				ViewType viewType = LibraryApplication.getPreferences().getViewType(getContentContainer().getMediaType());
				// Both grid variants count as grid for the report: GRID and LARGE_GRID send true,
				// and only LIST or any other type sends false.
				boolean isGridView = (viewType == ViewType.GRID || viewType == ViewType.LARGE_GRID);
				MediaType mediaType = getContentContainer().getMediaType();
				SortType currentSortType = LibraryApplication.getPreferences().getSortType(mediaType, true);
				final Intent serviceIntent = new Intent( this, LocalyticsReportService.class );
				serviceIntent.setData(Uri.parse("report://bn.ereader/library"));
				serviceIntent.putExtra( "KEY_FILTER_TYPE", mediaType.toString());
				serviceIntent.putExtra( "KEY_SORT_TYPE",  currentSortType.toString());
				serviceIntent.putExtra( "KEY_CATEGORIES_ENABLE",  SystemUtils.isLibraryMultiCategoriesMode(this));
				serviceIntent.putExtra( "KEY_LIBRARY_STACKS_ENABLE", false);
				serviceIntent.putExtra( "KEY_VIEW_STYLE_IS_GRID", isGridView);
				startService( serviceIntent );
			}
		}


		// Unregister for updates
		unregisterReceiver(appUpdatesReceiver);
		unregisterReceiver(mAppPostInstallationReceiver);
	}

	@Override
	public void onTrimMemory(int level) {
		Log.d(TAG, "onTrimMemory: " + level);
		// The image cache is cleared only when the UI has just been hidden; other trim levels are
		// logged and ignored.
		if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {	
			NookApplication.clearGlideCache();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		// The helper fragments are detached before the platform saves state, and
		// nonUiFragmentsAdded is cleared, so onRestoreInstanceState or the next onStart or
		// onResume attaches the same four instances again.
		removeNonUiFragments();
		Log.d(TAG,"onSaveInstanceState");
		super.onSaveInstanceState(state);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState");

		// Re-add the non-UI fragments removed in onSaveInstanceState
		addNonUiFragments();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		mHubHelper.onNewIntent(intent);
		Log.d(TAG, "onNewIntent -- this: " + this.getClass().getName() + " action:" + intent.getAction());
		// setIntent makes getIntent return this intent when handleLaunchIntentExtras reads it, and
		// intentChanged makes the next onResume run that method.
		setIntent(intent);
		intentChanged = true;
		// A search intent opens the search screen and stores the query in recent suggestions under
		// the library suggestions authority.
		if ("android.intent.action.SEARCH".equals(intent.getAction())) {
            String query = intent.getStringExtra("query");

            onSearchRequested();
            final SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, "com.lorvoro.lib.providers.library.suggestions", 3);
            suggestions.saveRecentQuery(query, null);
		}else if ("android.intent.action.VIEW".equals(intent.getAction())) {
			// A VIEW intent with no data but a query extra becomes a store search; with data, the
			// data string is launched as a product EAN; with neither, nothing happens.
			if(intent.getDataString() == null && intent.hasExtra("intent_extra_data_key")){
				String userQuery = intent.getStringExtra("intent_extra_data_key");
				Log.d(TAG, "onNewIntent -- go to shop extra " + userQuery);
				Intent searchIntent = new Intent("com.lorvoro.lib.shop.action.show.results");
				searchIntent.putExtra("user_query", userQuery);
				startActivity(searchIntent);
			}else {
				Log.d(TAG, "onNewIntent -- launchProduct " + intent.getDataString());
				if(intent.getDataString() != null){
					LaunchUtils.launchProductByEan(this, intent.getDataString());
				}
			}

        }

	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.d(TAG, "onPause");		
		LocalyticsUtils.getInstance().pause();

		// Connect to the in-store network
		WifiManager wifiMgr = (WifiManager) (this.getSystemService(Context.WIFI_SERVICE));
		if (wifiMgr.isWifiEnabled()) {
			if (mNetworkListener != null) {
				mNetworkListener.connect();
			}
		}

		// Pausing hides the refresh icon and clears its animation; a visible icon returns only
		// when onPrepareOptionsMenu inflates a new action view.
		clearSyncAnim();
		
		NookApplication.clearGlideCache();
	}

	/**
	 * Decides which category view to show from the media.type extra. For example, "books" is
	 * upper-cased, matched with MediaType.valueOf and opened through onSeeAll after unwinding to
	 * the main view, while "media.type.memory_card" or an unknown value only unwinds.
	 */
	private void handleLaunchIntentExtras() {
		String mediaTypeStr = getIntent().getStringExtra("media.type");

		// The media type is read before any back navigation, so it reflects the view that was
		// shown when the intent arrived.
		MediaType type = getMediaType();
		
		if (getIntent().hasExtra(LocalyticsUtils.libraryIntentExtraKey)) {
			LocalyticsUtils.reportDeviceHome("Library");
		}

		if (mediaTypeStr != null) {
			Log.d(TAG, "Launched with media type string extra: '" + mediaTypeStr + "'");
			navigateBackToMainViewIfNeeded();
			if ("media.type.memory_card".equals(mediaTypeStr)) {
				launchedMediaType = null;
			} else {
				try {
					launchedMediaType = LibraryConstants.MediaType.valueOf(mediaTypeStr.toUpperCase());
				} catch (IllegalArgumentException e) {
					Log.d(TAG, "Unrecognized launch intent extra value: " + mediaTypeStr);
					launchedMediaType = null;
				}
			}
			if (launchedMediaType != null) {
				onSeeAll(launchedMediaType);
			}
		} else {
			// Without the extra, a resume while the Apps view is current pushes another Apps
			// category view through onSeeAll.
			if (type != null && type == MediaType.APPS)  {
				Log.d(TAG, "Launched to apps...");
				launchedMediaType = MediaType.APPS;
				onSeeAll(launchedMediaType);
			} else {
				Log.d(TAG, "Launched without any media type string extra.");
				launchedMediaType = null;
				// Re-launched while the Apps view is displayed: go back to the main view.
				if (getContentContainer().getMediaType() == LibraryConstants.MediaType.APPS) {
					Log.d(TAG, "Re-launched while in apps. Displaying main view");
					navigateBackToMainViewIfNeeded();
				}
			}
		}
	}
	
	// Return the top category fragment, or the main view fragment.
	private Fragment getCurrentFragment() {
		// The main view and every category view share FRAG_CATEGORY, so this one lookup covers
		// both; the field fallback covers the time before the first transaction has executed.
		Fragment fragment = getFragmentManager().findFragmentByTag(FRAG_CATEGORY);
		if ( fragment == null) { // if stack is empty
			fragment = categoriesFragment;
		}
		return fragment;
	}
	
	
	private void setupListeners() {
		

        // After every push or pop this listener rebuilds the menu and forces a full e-paper
        // redraw; navigateBackToMainViewIfNeeded detaches it while unwinding several entries.
        backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
            	Log.d(TAG, "onBackStackChanged");
                updateHeader();

                // Full refresh of the e-paper display
                EpdUtils.fullRefresh(getWindow().getDecorView());
            }
        };
        getFragmentManager().addOnBackStackChangedListener(backStackChangedListener);
	}
	
	private void updateHeader() {
		if (activityStopped) {
			Log.d(TAG, "Activity stopped. No need to update the header.");
			return;
		}
		// Refresh options menu
		invalidateOptionsMenu();
		
		FragmentManager mgr = getFragmentManager();
		
		// A depth of 0 means the main view is shown, and a depth of 1 means one category view sits
		// on top of it.
		boolean isHome = mgr.getBackStackEntryCount() == 0;
		boolean isCategoryHome = mgr.getBackStackEntryCount() == 1;

		Log.d(TAG, "Updating header section, isHome:"+ isHome + ", isCategoryHome:" + isCategoryHome);
	}

	
	@Override
	public void refreshMainView() {
		Log.d(TAG, "Refreshing main view...");
		if (categoriesFragment != null) {
			categoriesFragment.refreshView(true);
		}
	}


	@Override
	public boolean isAppsOnly() {
		// fromOtherLauncher returns false in this class, so this is true only in a subclass that
		// overrides it; when it is true, back finishes the activity and unwinding reopens the Apps
		// view.
		return (getMediaType() == MediaType.APPS) && fromOtherLauncher();	
	}

	private void setupSyncReceiver() {
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received " + intent);
                String action = intent.getAction();
                // Status 0 stores the completion time in preferences and lets the rotation finish;
                // status 2 starts the rotation and schedules one merged refresh. A missing status
                // extra reads as 0 and counts as completion, and every other status is ignored.
                if ("com.bn.nook.intent.action.sync.event".equals(action)) {
                    int status = intent.getIntExtra("com.bn.intent.extra.sync.event.status",
                            0);
                    if (status == 0) {
                        Preferences.put(context, "lastSyncDate", new Date().getTime());

                        stopSyncAnimation();
                        
					Log.d(TAG, "Sync completed");
				} else if   ((status == 2)) {
					Log.d(TAG, "Sync running");
					startSyncAnimation();
					refreshContentViewDelayed( DELAY_REFRESH_CONTENT_VIEW);
				}
                } else if ("com.bn.nook.intent.action.synced.data".equals(action)) {
					boolean products = intent.getBooleanExtra("com.bn.nook.intent.extra.synced.products", false);
					boolean entitlements = intent.getBooleanExtra("com.bn.nook.intent.extra.synced.entitlements", false);
					Log.d(TAG, "Synced Products = " + products + " Entitlements = " + entitlements);
					// A synced-data event refreshes at once, without forcing, and only when
					// products or entitlements changed.
					if (products || entitlements) {
						Log.d(TAG, "Sync changed products/entitlements so need to refresh view");
						refreshContentView(false);
						
					}
                } else if ("com.bn.nook.intent.action.sync.indicator".equals(action)) {
                    boolean active = intent.getBooleanExtra("com.bn.intent.extra.sync.indicator.status",
                            false);
                    NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    // Indicator events toggle an ongoing notification; notify and cancel use the
                    // same id, so turning the indicator off removes it and also clears the
                    // animation flag.
                    if (active) {
                        // Support notification builder for backwards compatibility
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        builder.setSmallIcon(android.R.drawable.stat_notify_sync);
                        builder.setOngoing(true);
                        builder.setContentTitle("Syncing");
                        builder.setContentText("Your library is syncing");
                        builder.setContentIntent(PendingIntent.getBroadcast(context, 0, new Intent(), 0));
                        mgr.notify(10, builder.build());
                    }
					else
					{
						mgr.cancel(10);
						stopSyncAnimation();
					}
				}
			}
		};
		syncIntentFilter = new IntentFilter("com.bn.nook.intent.action.sync.event");
		syncIntentFilter.addAction("com.bn.nook.intent.action.synced.data");
		syncIntentFilter.addAction("com.bn.nook.intent.action.sync.indicator");
	}

	private void setupAppStateBroadcastReceiver() {
		// Install and uninstall completions force a refresh, which is deferred to the next resume
		// while the activity is stopped.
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
	
	private void setupAppUpdatesBroadcastReceiver() {
        // Registered in onStart and unregistered in onStop, so a result that arrives while stopped
        // is not received. The progress dialog from onCheckForUpdates is dismissed first; a
        // failure shows a toast only while a network is connected, and success opens
        // LibraryAppsActivity with apps_show_updates set.
        appUpdatesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	Log.d(TAG, "Received " + intent);
            	// Dismiss the progress dialog and invoke updates screen.
            	if (appUpdatesProgressDlg != null && appUpdatesProgressDlg.isShowing()) {
        			appUpdatesProgressDlg.dismiss();
        			appUpdatesProgressDlg = null;
        		}
            	boolean failed = intent.getBooleanExtra("com.bn.nook.intent.extra.do.check.forupdates.failed", false);
            	if (failed) {
            		Log.d(TAG, "Check for updates failed");
            		ConnectivityManager connMgr = (ConnectivityManager)
            				getSystemService(Context.CONNECTIVITY_SERVICE);
            		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            		if (networkInfo != null && networkInfo.isConnected()) {
                		getCommunicator().showToast(R.string.apps_check_for_updates_failed, Toast.LENGTH_SHORT);
            		}
            	} else {
            		Intent updatesIntent = new Intent(getApplicationContext(), LibraryAppsActivity.class);
            		updatesIntent.putExtra("apps_show_updates", true);
            		startActivity(updatesIntent);
            	}
            }
        };
        appUpdatesFilter = new IntentFilter("com.bn.nook.intent.action.do.check.forupdates.done");
	}

	private void setupLendingBroadcastReceiver() {
        // Lend and lend-accept completions force a refresh, deferred while stopped.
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
	
	private void setupDownloadBroadcastReceiver() {
        // Registered in the first onResume and unregistered in onDestroy; on receipt it only logs
        // the intent.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	Log.d(TAG, "Received " + intent);
            	Log.d(TAG, "Refreshing the view upon Download");
            }
        };
        downloadIntentFilter = new IntentFilter("com.bn.nook.download.DOWNLOAD_COMPLETED");
	}
	
	private void setupStorageBroadcastReceiver() {
        // Scanner start is only logged, and scanner finish schedules a merged refresh; mount,
        // removal and sideload-scan-done events go through updateViewOnStorageEvent, which acts
        // only in the ALL view.
        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	Log.d(TAG, "Received " + intent);
            	String action = intent.getAction();
            	if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
            		Log.d(TAG, "Scanner started");
            	} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
            		Log.d(TAG, "Scanner finished");
            				refreshContentViewDelayed( DELAY_REFRESH_CONTENT_VIEW);
            	} else {
            		String data = intent.getDataString();
            		String removableStorageRoot = StorageType.REMOVABLE.getRoot().getAbsolutePath();
            		Log.d(TAG, "Storage Intent Data: " + data + " Removable Storage Root: " + removableStorageRoot);
					
					// Removable storage is detected by a substring match of its root path in the
					// intent data, and the result only chooses the log message.
					boolean isRemovableStorage = (data != null && data.contains(removableStorageRoot));
										
					if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
						if (isRemovableStorage) {
	            			Log.d(TAG, "Removable storage location mounted");
	            		} else {
	            			Log.d(TAG, "Builtin storage location mounted");
	            		}
						updateViewOnStorageEvent(true);
					} else if (Intent.ACTION_MEDIA_REMOVED.equals(action) || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
						if (isRemovableStorage) {
	            			Log.d(TAG, "Removable storage removed");
	            		} else {
	            			Log.d(TAG, "Unexpected MEDIA_REMOVED for " + data);
	    				}
						updateViewOnStorageEvent(false);
					} else if ("com.bn.nook.intent.SCAN_SIDELOAD_CONTENT_DONE".equals(action)) {
						Log.d(TAG, "Got scan sideload content done INTENT!");
						updateViewOnStorageEvent(true);
					}	
            	}
            }
        };
		storageIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		storageIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		storageIntentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		storageIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		storageIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		storageIntentFilter.addAction("com.bn.nook.intent.SCAN_SIDELOAD_CONTENT_DONE");
		// Because the filter lists data schemes, an intent matches only when its data uses the
		// file or content scheme, and this applies to the sideload scan action as well.
		storageIntentFilter.addDataScheme("file");
		storageIntentFilter.addDataScheme("content");
	}

	private void setupAppPostInstallationReceiver() {
        // The filter for this receiver is built in onStart, and the receiver is unregistered in
        // onStop, unlike the app-state receiver, which stays registered until onDestroy.
        mAppPostInstallationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: " + intent);
				refreshContentView(true);
            }
        };
	}
	private void updateViewOnStorageEvent(boolean mounted) {
		// Refresh the content view only if the media type shown is ALL
		MediaType mt = getMediaType();
		// Uses the same merged message as the sync events, so a mount that arrives while a 3000 ms
		// sync refresh is pending adds no second refresh, and the earlier delay wins.
		if (mt == MediaType.ALL) {
			Log.d(TAG, "In Main view and My Files displayed so refreshing content");
			refreshContentViewDelayed( 5000);
		}
	}

	/**
	 * Example: a sync-running event at t=0 queues a refresh for t=3000; another at t=1000 finds
	 * the message pending and is ignored, so the view refreshes once at t=3000, and the next event
	 * after that schedules a new one.
	 */
	private void refreshContentViewDelayed( int delay) {
		if (mHandler != null && !mHandler.hasMessages(SYNC_REFRESH_CONTENT_VIEW)) {
			Log.d(TAG, "Send refresh content view message " + delay);
			mHandler.sendEmptyMessageDelayed(SYNC_REFRESH_CONTENT_VIEW, delay);
		}
	}

	private void refreshContentView(boolean forceRefresh) {
		// While stopped, a non-forced request is dropped and a forced one sets refreshUponRestart;
		// a later non-forced request does not clear that flag.
		if (activityStopped) {
			Log.d(TAG, "Activity stopped so scheduling a refresh upon restart");
			if (forceRefresh) {
					refreshUponRestart = true;
			}
		} else {
			contentContainer.refreshView(forceRefresh);
		}
	}

	@Override
	public void onAppInitiatedSync() {
		// Requests a library-only sync by broadcast; unlike onUserInitiatedSync, it neither starts
		// the rotation nor asks for a sideload rescan.
		Log.d(TAG, "onAppInitiatedSync: sending ACTION_BN_DO_SYNC");
		Intent intent = new Intent("com.bn.nook.intent.action.do.sync");		
		intent.putExtra("com.bn.intent.extra.do.sync.category", SyncManagerIface.SYNC_CATEGORY_LIBRARY);
		sendBroadcast(intent);
	}

	public void onCheckForUpdates() {
		Log.d(TAG, "Initiating Check for Updates");
		// Any progress dialog left from an earlier request is dismissed before a new cancellable,
		// indeterminate one is shown; the app-updates receiver dismisses it when the done
		// broadcast arrives.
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
		// Closes the navigation drawer before launching search and returns true to report the
		// request as handled.
		mHubHelper.closeNavigationDrawer();
		LaunchUtils.launchSearch(this);
		return true;	
	}

	@Override
	public void onSeeAll(LibraryConstants.MediaType mediaType) {
		Log.d(TAG, "Showing All " + mediaType);
		// A null key opens the whole media type rather than a single item.
		onShowCategory(mediaType, null);
		
	}

	@Override
	public void onSelect(LibraryConstants.MediaType mediaType, ItemKey itemKey) {
		clearSyncAnim();
		Log.d(TAG, "Select " + mediaType + " item " + (itemKey != null ? itemKey.getTitle() : null));
		onShowCategory(mediaType, itemKey);
	}

	private void onShowCategory(MediaType mediaType, ItemKey itemKey) {
		// Each call pushes one back-stack entry that hides the fragment now tagged FRAG_CATEGORY
		// and adds the new one under that tag; popping the entry reverses both, so the hidden view
		// is shown again without being recreated.
		FragmentTransaction ftx = getFragmentManager().beginTransaction();
	    ftx.addToBackStack(null);

	    // Go to Category
		Fragment fragment = CategoryFragment.newInstance(mediaType, itemKey);
		// hide top fragment or categoriesFragment
		Fragment last = getFragmentManager().findFragmentByTag(FRAG_CATEGORY);
		if (last != null) {
			ftx.hide(last);
		}
		ftx.add(R.id.for_fragment, fragment, FRAG_CATEGORY);
		
		ftx.commit();
	}

	@Override
	public void onManageShelfContent( final ShelfKey shelfKey, boolean created) {
		Log.d(TAG, "Launching Manage Shelf Content activity...");
		Intent intent = (new Intent(this, BulkManageShelfActivity.class))
		.putExtra("shelf_name", shelfKey.getTitle())
		.putExtra("shelf_id", shelfKey.getId())
		.putExtra("shelf_created", created);
		// This request code is matched in onActivityResult, where RESULT_OK forces a content
		// refresh.
		startActivityForResult(intent, 1297302351);		
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	/**
	 * Three cases: an apps-only launch finishes the activity; a non-empty back stack pops one view
	 * and reapplies the title with count when a category remains on top; at the main view the
	 * storefront-or-library entry point is opened.
	 */
	public void onBack() {
		getMediaType();
		if (isAppsOnly()) {
			finish();
		} else if (getFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
			if(getCurrentFragment() instanceof CategoryFragment){
				NookStyle.applyActionBarTitle(this, ((CategoryFragment) getCurrentFragment()).getTitleWithCount());
			}

			// Full refresh of the e-paper display
			EpdUtils.fullRefresh(getWindow().getDecorView());
		} else {
			CommonLaunchUtils.openStorefrontOrLibrary(this, "com.lorvoro.lib.library.MainActivity");
		}
	}

	/**
	 * Returns true when it navigated. With feature 24 present and an empty back stack, it calls
	 * onBackPressed, which through onBack ends in openStorefrontOrLibrary.
	 */
	private boolean navigateBackToMainViewIfNeeded() {
		if (activityStopped) {
			Log.d(TAG, "Activity stopped. No need to navigate back.");
			return false;
		}
		FragmentManager mgr = getFragmentManager();
		int backStackDepth = mgr.getBackStackEntryCount();

		// If we're already at the main view, no need to navigate back.
		if (backStackDepth <= 0) {
			Log.d(TAG, "Already at the main view. No need to navigate back.");
            if(NookApplication.hasFeature(24))
            {
                onBackPressed();
                return true;
            }
			return false;
		}

		// Temporarily remove the back stack listener while popping back to the main view.
		mgr.removeOnBackStackChangedListener(backStackChangedListener);


		// Navigate back to the main view.
		while (backStackDepth > 0) {
			Log.d(TAG, "Navigating back...");
			mgr.popBackStackImmediate();
			backStackDepth--;
			if (isAppsOnly()) {
				onSeeAll(MediaType.APPS);
			}
		}
		mgr.addOnBackStackChangedListener(backStackChangedListener);
		updateHeader();
		return true;
	}

	
	public void onUserInitiatedSync() {
		// Sends the sync broadcast and the sideload rescan, then starts the rotation; any
		// exception is only logged, so the menu click never sees it.
		try {
			Log.d(TAG, "onUserInitiatedSync: sending ACTION_BN_DO_SYNC");
			Intent syncIntent = new Intent("com.bn.nook.intent.action.do.sync");
			syncIntent.putExtra("com.bn.intent.extra.do.sync.user.initiated", true);
			
			// Also broadcast intent to rescan sideloaded content.
			sendBroadcast(syncIntent);
			sendBroadcast(new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT"));
			startSyncAnimation();
		}
		catch (Exception e) {
			Log.d(TAG, "Failed to launch Sync", e);
		}
	}
	
	private void startSyncAnimation() {
		// The flag is set in every case, but the rotation starts only when the refresh action view
		// exists, is not GONE and has no run in progress, so a call during a run leaves that run
		// alone.
		synchronized (this) {
			mNeedSyncAnim = true;
			if (mMenu != null) {			
				MenuItem item = mMenu.findItem(R.id.action_refresh);		
				if (item != null) {
					View syncView = item.getActionView();
					if (syncView != null) {
						ImageView imageView = (ImageView) syncView;
						Animation animationObj = imageView.getAnimation();
						if (imageView.getVisibility() != View.GONE 
								&& ( animationObj == null || !animationObj.hasStarted() || animationObj.hasEnded())) {
							imageView.startAnimation(mSyncAnimation);					
						}
					}
				}
			}
		}	
	}
	
	private void stopSyncAnimation() {
		// Only clears the flag: the view keeps rotating until the current run ends, and the
		// listener then does not restart it.
		synchronized (this) {
			mNeedSyncAnim = false;
		}
	}
	private void clearSyncAnim() {
		// Unlike stopSyncAnimation, this acts on the view at once, clearing its animation and
		// hiding it; startSyncAnimation then skips the hidden view until the menu is rebuilt.
		synchronized (this) {
			if (mMenu != null) {			
				MenuItem item = mMenu.findItem(R.id.action_refresh);		
				if (item != null) {
					View syncView = item.getActionView();
					if (syncView != null) {
						Log.d(TAG, "Hide sync icon");
						ImageView imageView = (ImageView) syncView;
						imageView.clearAnimation();
						imageView.setVisibility(View.GONE);
					}
				}
			}
		}	
	}

	@Override
	public ContentContainer getContentContainer(){
		return contentContainer;
	}

	/**
	 * Created once per activity instance; the same four objects are reattached every time
	 * addNonUiFragments runs.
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

	private void addNonUiFragments() {
		if (nonUiFragmentsAdded) {
			Log.d(TAG, "Non-UI fragments already added.");
			return;
		}
		Log.d(TAG, "Adding non-UI fragments...");
		FragmentManager mgr = getFragmentManager();
		// All four fragments go into one transaction under fixed tags, so they are attached
		// together or not at all.
		FragmentTransaction ftx = mgr.beginTransaction();
		ftx.add(touchHandlerFragment, "FRAG_TOUCH_HANDLER");
		ftx.add(inputHandlerFragment, "FRAG_INPUT_HANDLER");
		ftx.add(shelvesHandlerFragment, "FRAG_SHELVES_HANDLER");
		ftx.add(communicatorFragment, "FRAG_COMMUNICATOR");
		ftx.commit();
		nonUiFragmentsAdded = true;
	}

	private void removeNonUiFragments() {
		Log.d(TAG, "Removing non-UI fragments...");
		FragmentManager mgr = getFragmentManager();
		// Removed by instance in one transaction, mirroring addNonUiFragments, and the guard flag
		// is cleared so the next add goes ahead.
		FragmentTransaction ftx = mgr.beginTransaction();
		ftx.remove(touchHandlerFragment);
		ftx.remove(inputHandlerFragment);
		ftx.remove(shelvesHandlerFragment);
		ftx.remove(communicatorFragment);
		ftx.commit();
		nonUiFragmentsAdded = false;
	}


	
	@Override
	public LocationType getLocationType() {
		return LibraryApplication.getPreferences().getLocationType();
	}

	@Override
	public StorageType getStorageType() {
		// Fixed to built-in storage; no preference is consulted.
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
	
	public MediaType getMediaType() {
		// Null whenever the current fragment is not a ContentContainer.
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Holding either volume key turns on the input handler's easter-egg mode until the
		// matching key-up turns it off; the event is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			getInputHandler().setEasterEggEnabled(true);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			getInputHandler().setEasterEggEnabled(false);
		}
		return super.onKeyUp(keyCode, event);
	}

	public void onReorderCategories() {
		Log.d(TAG, "Launching Categories Ordering activity...");
		// This request code is matched in onActivityResult, where RESULT_OK recreates the main
		// view; when the user reaches this from the menu, onOptionsItemSelected reports the
		// ARRANGE action a second time with "NA" as its detail.
		Intent intent = new Intent();
		intent.setClassName(this, CategoriesOrderingActivity.class.getName());
		startActivityForResult(intent, 1129271876);
		LocalyticsUtils.getInstance().reportLibraryModified(
				LocalyticsUtils.LibraryModifiedAction.ARRANGE, null);
	}

	@Override
	    protected void onActivityResult(int requestCode,
										int resultCode,
										Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult with requestCode: "  + requestCode
				+ " resultCode: " + resultCode + " intent: " + data);
		// Only RESULT_OK changes anything: the reorder result recreates the main view, the other
		// three request codes force a content refresh, and unknown codes are ignored.
		if (requestCode == 1129271876) { // reorder categories
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "Categories ordering changed. Recreating main view...");
				if (categoriesFragment != null) {
					categoriesFragment.recreateView();
				}				
			} else {
				Log.d(TAG, "Categories ordering unchanged.");
			}
		} else if (requestCode == 20562) { // performed UV...
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "Entitlements changed. Refreshing view...");				
				refreshContentView(true);				
			} else {
				Log.d(TAG, "Entitlements unchanged.");
			}
		} else if (requestCode == 1297302351) { // shelf content managed
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "Shelf changed. Refreshing view...");
				refreshContentView(true);				
			} else {
				Log.d(TAG, "Shelf unchanged.");
			}
		} else if (requestCode == 1297236815) { // performed Move Items...
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "Content changed. Refreshing view...");
				refreshContentView(true);				
			} else {
				Log.d(TAG, "Content unchanged.");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The whole menu is rebuilt on every invalidateOptionsMenu. Example: if the main view
		// reports ALL for an adult profile with accessibility off, the menu holds reorder, create
		// shelf, manage storage, archive, search and refresh, plus profiles when they are not
		// switchable; there is no view-as or sort item because the back stack is empty.
		if (getContentContainer() == null ) {
			return false;
		}
		menu.clear();
		MediaType mediaType = getMediaType();
		Fragment currentFragment = getCurrentFragment();
		// The main view takes its title from the container and shows the drawer, unless feature 24
		// is present, in which case it shows up navigation instead; category views always show up
		// navigation.
		if (!(currentFragment instanceof CategoryFragment)) {
			NookStyle.applyActionBarTitle(this,contentContainer.getTitle());
			if(NookApplication.hasFeature(24))
            {
				mHubHelper.setNavigationDrawerVisibility(false);
				getActionBar().setHomeButtonEnabled(true);
				getActionBar().setDisplayHomeAsUpEnabled(true);
            }
			else{
				mHubHelper.setNavigationDrawerVisibility(true);
			}
		} else {
			mHubHelper.setNavigationDrawerVisibility(false);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (mediaType == MediaType.ALL && !AccessibilityUtils.isAccessibilityOn(this) && (NookApplication.hasFeature(35) || currentFragment instanceof CategoriesFragment)) {
			menu.add(0, R.id.action_reorder, Options.REORDER.ordinal(), R.string.option_manage_reorder_categories);
		}

		if ((mediaType == MediaType.ALL) || (mediaType == MediaType.MY_SHELVES)) {
			menu.add(0, R.id.action_create_shelf, Options.NEW_SHELF.ordinal(), R.string.option_manage_create_shelf);
		}

		if (mediaType == MediaType.SHELF_ITEM_SET) {
			menu.add(0, R.id.action_shelf_content, Options.SHELF.ordinal(), R.string.my_shelves_manage_content);
			menu.add(0, R.id.action_rename_shelf, Options.SHELF.ordinal(), R.string.my_shelves_rename_shelf);
			menu.add(0, R.id.action_remove_shelf, Options.SHELF.ordinal(), R.string.my_shelves_remove_shelf);
		} else

		if (ProfileUtils.isChild(profileType) || mediaType == MediaType.ARCHIVED) {
			Log.d(TAG, "Disabling Manage Profiles option for Child profile");
		} else {
			if (!SystemUtils.isProfileSwitchable( this)) {
				ProfileUtils.addProfilesSubmenu(menu, Options.PROFILE.ordinal(), true);
			}

			menu.add(0, R.id.action_manage_storage, Options.MOVE.ordinal(), R.string.option_manage_storage);
		}
		if (mediaType == MediaType.APPS ) {
			menu.add(0, R.id.action_updates, Options.APPS_UPDATES.ordinal(), R.string.option_manage_updates);
		}
		if (mediaType != MediaType.ARCHIVED) {
			if (currentFragment instanceof CategoriesFragment || currentFragment instanceof CategoryFragment) {
				menu.add(0, R.id.action_view_archive, Options.ARCHIVE.ordinal(), R.string.option_manage_view_archive);
			}
		}

		// Create the search option on every options menu.
		final MenuItem item = menu.add(0, R.id.action_search, Options.SEARCH.ordinal(), R.string.library_search_bar_hint);
		item.setIcon(R.drawable.bn_ic_ab_search);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// The refresh item exists only in the main view; its action view is inflated anew on each
		// rebuild, and a click does what selecting the item does in onOptionsItemSelected.
		if (currentFragment instanceof CategoriesFragment) {
		    final MenuItem syncItem = menu.add(0, R.id.action_refresh, Options.REFRESH.ordinal(), R.string.option_manage_refresh);
			ImageView refreshIconView = (ImageView) getLayoutInflater().inflate(R.layout.refresh_icon_view, null);
			syncItem.setActionView(refreshIconView);
			refreshIconView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onUserInitiatedSync();
					getContentContainer().refreshView(false);

				}
			});
			syncItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		if (currentFragment instanceof CategoryFragment) { // We only show view types in Category fragment.
			boolean showViewAs = true;
			// A stack whose key is a StackKey of VIDEOS gets no view-as item; other stacks and
			// categories get it.
			if ((currentFragment instanceof CategoryFragment)
					&& (mediaType == LibraryConstants.MediaType.STACK_ITEM_SET) ) {
				// No view type option when showing a video stack
				ItemKey itemKey = contentContainer.getItemKey();
				if (itemKey instanceof StackKey) {
					if(((StackKey) itemKey).getMediaType()==MediaType.VIDEOS){
						showViewAs = false;
					}
				}
			}
			if (showViewAs) {
				String viewType;
				ViewType currentViewType = LibraryApplication.getPreferences().getViewType(getContentContainer().getMediaType());
				// Label example: with feature 37 or large-grid support, LARGE_GRID shows the
				// large-grid label and GRID the small-grid one; without them, anything but LIST is
				// labelled grid.
				if(NookApplication.hasFeature(37) || LibraryApplication.isSupportLargeGrid()) {                                                                            
				    if(currentViewType == ViewType.GRID){ viewType = getString(R.string.option_view_choice_small_grid); }
				    else if(currentViewType == ViewType.LARGE_GRID) { viewType = getString(R.string.option_view_choice_large_grid); }
				    else { viewType = getString(R.string.option_view_choice_list); }
				} else {
	                viewType = (currentViewType == ViewType.LIST) ?
	                        getString(R.string.option_view_choice_list) : getString(R.string.option_view_choice_grid);
				}
	            menu.add(0, R.id.action_view, Options.VIEW.ordinal(), String.format(getString(R.string.option_view_as), viewType));
			}
		}

		// The sort item appears only off the main view and outside stacks; an unlisted sort type
		// falls through default into the MOST_RECENT label.
		if (getFragmentManager().getBackStackEntryCount() > 0 && contentContainer.getMediaType() != MediaType.STACK_ITEM_SET
				) { // not in main view
			String sortType;
			SortType currentSortType = LibraryApplication.getPreferences().getSortType(getContentContainer().getMediaType(), true);
			switch (currentSortType) {
			case TITLE:
				sortType = getString(R.string.sort_by_title);
				break;
			case AUTHOR:
				sortType = getString(R.string.sort_by_author);
				break;
			default:
			case MOST_RECENT:
				sortType = getString(R.string.sort_by_most_recent);
				break;
			}

			menu.add(0, R.id.action_change_sort_type, Options.SORT.ordinal(), String.format(getString(R.string.option_sort_by), sortType));
		}
		// The menu is stored only once fully built, so the animation helpers find the new refresh
		// view; if a sync is already running, the rotation starts at once.
		mMenu = menu;
		if (CloudUtils.getSyncManager() != null && CloudUtils.getSyncManager().isSyncing()) {
			startSyncAnimation();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Easter Egg tracking variables
	private long lastEasterEggClickTime = 0;
	private int easterEggClickCount = 0; 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
		
        // Each handled id returns true; unhandled ids, and home clicks that do not navigate, go on
        // to the hub helper and then to the platform.
        int id = item.getItemId();
        if ( id == android.R.id.home) { // app icon
        	 // compensate stack detail with an up navigation.
        	if(getMediaType()==MediaType.STACK_ITEM_SET){
        		onBack();
        		return true;
        	}
        	
        	// Easter Egg: count clicks less than 2 seconds apart
        	long currTime = System.currentTimeMillis();
        	if (currTime - lastEasterEggClickTime < 2000) {
        		easterEggClickCount++;
        	} 
        	else {
        		easterEggClickCount = 0;
        	}
        	
        	lastEasterEggClickTime = currTime;
        	
        	if (easterEggClickCount > 9) {
        		easterEggClickCount = 0;
    			lastEasterEggClickTime = 0;
        	}
        	
        	// Navigate the tab(s) back to the main view.
        	else if(navigateBackToMainViewIfNeeded()){
        		return true;
        	}
		} else if (id == R.id.action_refresh) { // refresh
			Log.d(TAG, "Refresh initiated by the user");
			onUserInitiatedSync();
			getContentContainer().refreshView(false);
			return true;
		} else if (id == R.id.action_reorder) {
			Log.d(TAG, "Reorder");
			onReorderCategories();
			LocalyticsUtils.getInstance().reportLibraryModified(
					LocalyticsUtils.LibraryModifiedAction.ARRANGE, "NA");
			return true;
		} else if (id == R.id.action_create_shelf) { // Create shelf
			Log.d(TAG, "Creating new shelf");
			// With feature 33, shelf creation opens ContentManagementActivity in a new, cleared
			// task; otherwise the shelves handler is called with a null argument.
			if(NookApplication.hasFeature(33)){
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setClass(this, ContentManagementActivity.class);
			startActivity(intent);
			}
			else{
				getShelvesHandler().onCreateNewShelf(null);
			}
			return true;
		} else if (id == R.id.action_profiles_manage) {
			Log.d(TAG, "Manage Profiles");
			ProfileUtils.onManageProfiles(this);
			return true;
		} else if (id == R.id.action_manage_storage) {
			Log.d(TAG, "Move to cloud");
			
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this, ManageStorageActivity.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.action_view_archive) {
			Log.d(TAG, "View archive");
			onSeeAll(MediaType.ARCHIVED);
			return true;
		} else if (id == R.id.action_updates) {
			Log.d(TAG, "Updates");
			onCheckForUpdates();
			return true;
		} else if (id == R.id.action_remove_shelf) {
			Log.d(TAG, "Remove shelf");
			// The shelf actions are added only when the media type is SHELF_ITEM_SET, and each
			// casts the container's item key to ShelfKey; removal passes a callback that unwinds
			// to the main view afterwards.
			getShelvesHandler().onRemoveShelf((ShelfKey)getContentContainer().getItemKey(), 
					new Runnable() {
						public void run() {
							navigateBackToMainViewIfNeeded();
						}
					});
			return true;
		} else if (id == R.id.action_rename_shelf) {
			Log.d(TAG, "Rename shelf");
			getShelvesHandler().onRenameShelf((ShelfKey)getContentContainer().getItemKey());
			return true;
		} else if (id == R.id.action_shelf_content) {
			Log.d(TAG, "Shelf content");
			onManageShelfContent( (ShelfKey)getContentContainer().getItemKey(), false);
			return true;
		} else if (id == R.id.action_view) { // grid or list
			Log.d(TAG, "Change view type");

			// With large grid support the choice is SMALL_GRID, LARGE_GRID or LIST,
			// otherwise GRID or LIST
			int currChoice;
			int names;
			ViewType currentViewType = LibraryApplication.getPreferences().getViewType(getContentContainer().getMediaType());
			if (!NookApplication.hasFeature(37) && !LibraryApplication.isSupportLargeGrid()) {
				switch (currentViewType) {
				case LIST: currChoice = 1; break;
				default: currChoice = 0; break;
				}
		        names = R.array.view_types;
			} else {
				switch (currentViewType) {
				case LARGE_GRID: currChoice = 1; break;
				case LIST: currChoice = 2; break;
				default: currChoice = 0; break;
				}
		        names = R.array.view_types_with_large_grid;
			}
			AlertDialog dialog = new com.lorvoro.app.AlertDialog.Builder(this)
			.setSingleChoiceItems(names, currChoice, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (!NookApplication.hasFeature(37) && !LibraryApplication.isSupportLargeGrid()) {
						switch(which) {
						case 0: LibraryApplication.getPreferences().setViewType(getContentContainer().getMediaType(), ViewType.GRID); break;
						case 1: LibraryApplication.getPreferences().setViewType(getContentContainer().getMediaType(), ViewType.LIST); break;
						}
					} else {
						switch(which) {
						case 0: LibraryApplication.getPreferences().setViewType(getContentContainer().getMediaType(), ViewType.GRID); break;
						case 1: LibraryApplication.getPreferences().setViewType(getContentContainer().getMediaType(), ViewType.LARGE_GRID); break;
						case 2: LibraryApplication.getPreferences().setViewType(getContentContainer().getMediaType(), ViewType.LIST); break;
						}
					}
					// After saving, the menu is rebuilt so the view-as label changes, and the
					// content is refreshed with force.
					invalidateOptionsMenu();
					getContentContainer().refreshView(true);
				}
			})
			.setTitle(R.string.option_view_desc)
			.show();
			dialog.setCanceledOnTouchOutside(true);
			return true;
		}  else if (id == R.id.action_grid) { // Grid view option
			Log.d(TAG, "SMALL_Grid");
			// Each of these direct view and sort ids saves the preference for the current media
			// type, rebuilds the menu so its label updates, and forces a content refresh.
			LibraryApplication.getPreferences().setViewType(getContentContainer().getMediaType(), ViewType.GRID);
			invalidateOptionsMenu();
			getContentContainer().refreshView(true);
			return true;
		}   else if (id == R.id.action_large_grid) { // Large Grid view option
			Log.d(TAG, "LARGE_Grid");
			LibraryApplication.getPreferences().setViewType(getContentContainer().getMediaType(), ViewType.LARGE_GRID);
			invalidateOptionsMenu();
			getContentContainer().refreshView(true);
			return true;
		}   else if (id == R.id.action_list) { // List view option
			Log.d(TAG, "List");
			LibraryApplication.getPreferences().setViewType(getContentContainer().getMediaType(), ViewType.LIST);
			invalidateOptionsMenu();
			getContentContainer().refreshView(true);
			return true;
		} else if (id == R.id.action_sort_recent) { // Sort by Recent view option
			Log.d(TAG, "Recent");
			LibraryApplication.getPreferences().setSortType(getContentContainer().getMediaType(), SortType.MOST_RECENT, true);
			invalidateOptionsMenu();
			getContentContainer().refreshView(true);
			return true;
		} else if (id == R.id.action_sort_title) {// Sort by Title view option
			Log.d(TAG, "Title");
			LibraryApplication.getPreferences().setSortType(getContentContainer().getMediaType(), SortType.TITLE, true);
			invalidateOptionsMenu();
			getContentContainer().refreshView(true);
			return true;
		} else if (id == R.id.action_change_sort_type) {// Sort by dialog
			Log.d(TAG, "Change sort type");
			int currChoice;
			SortType currentSortType = LibraryApplication.getPreferences().getSortType(getContentContainer().getMediaType(), true);
			// Indices are 0 for MOST_RECENT, 1 for TITLE and 2 for AUTHOR, matching the dialog
			// handler below.
			switch (currentSortType) {
			case TITLE: currChoice = 1; break;
			case AUTHOR: currChoice = 2; break;
			default: currChoice = 0; break;
			}
			
			// ALL, BOOKS and KIDS get the full sort array; every other media type gets the limited
			// one.
			int itemsArray = R.array.sort_types_limited;
			MediaType mt = getContentContainer().getMediaType();
			if (mt == MediaType.ALL || mt == MediaType.BOOKS || mt == MediaType.KIDS) {
				itemsArray = R.array.sort_types;
			}
			AlertDialog dialog = new com.lorvoro.app.AlertDialog.Builder(this)
			.setSingleChoiceItems(itemsArray, 
					currChoice, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					switch(which) {
					case 0: 
						LibraryApplication.getPreferences().setSortType(getContentContainer().getMediaType(), SortType.MOST_RECENT, true); 
						invalidateOptionsMenu();
						getContentContainer().refreshView(true);
						break;
					case 1: 
						LibraryApplication.getPreferences().setSortType(getContentContainer().getMediaType(), SortType.TITLE, true); 
						invalidateOptionsMenu();
						getContentContainer().refreshView(true);
						break;
					case 2: 
						LibraryApplication.getPreferences().setSortType(getContentContainer().getMediaType(), SortType.AUTHOR, true); 
						invalidateOptionsMenu();
						getContentContainer().refreshView(true);
						break;
					}
				}
			})
			.setTitle(R.string.dialog_title_sort_by)
			.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			return true;
		} else if (id == R.id.action_sort_author) {// Sort by Author view option
			Log.d(TAG, "Author");
			LibraryApplication.getPreferences().setSortType(getContentContainer().getMediaType(), SortType.AUTHOR, true);
			invalidateOptionsMenu();
			getContentContainer().refreshView(true);
			return true;
		}  else if (id == R.id.action_search) {
			onSearchRequested();
			return true;
		}

		return mHubHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Registered for the profile-switched action in the first onResume and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			profileSwitched();
		}
	};

	/**
	 * Rereads the profile so the child-profile menu rules follow the new profile; only the main
	 * view is refreshed, even if a category is on top.
	 */
	private void profileSwitched() {
		Profile.ProfileInfo info = Profile.getCurrentProfileInfo(getContentResolver());
		profileId = info.getId();
		profileType = info.getType();
		profileName = info.getFirstName();

		Log.d(TAG, "profileSwitched : new profile id = " + profileId);

		refreshMainView();
		invalidateOptionsMenu();
	}


	/**
	 * Returns false at once without feature 34, for a child profile, for an empty customer id, or
	 * when the stored show-dialog flag is false; otherwise it weighs the remind-after time, the
	 * install or upgrade date and the count of books read.
	 */
	private boolean askForFeedback() {
		boolean ret = false;
		// Do not proceed if Feedback is not supported
		if (!NookApplication.hasFeature(34)) {
			return ret;
		}
		
		// Never ask for feedback on Kids profiles
		Profile.ProfileInfo currentProfile = Profile.getCurrentProfileInfo(getContentResolver());
		try {
			if(currentProfile.isChild()) return false;

			String customerId = ConfigsAdapter.getCustID(this);
			if(TextUtils.isEmpty(customerId)) return false;

			boolean showFeedbackDialog = ConfigsAdapter.getShowFeedbackDialog(this, customerId);
			if (showFeedbackDialog)  {
				Calendar currentCalendar = Calendar.getInstance();
				currentCalendar.getTime();
				Long installDate = Preferences.getLong(this, "appinstalldate", 0L);
				Long upgradeDate = Preferences.getLong(this, "appupgradedate", 0L);
				// Default install date to -today- if no install date found in preferences
				if(upgradeDate > 1 && upgradeDate > installDate) installDate = upgradeDate;
				else if (installDate < 1) 
				{
					installDate=currentCalendar.getTimeInMillis();
					Preferences.put(this, "appinstalldate", installDate.longValue());
					if (D.D) Log.d(TAG," assigning current time to install time since install time is "+installDate);
				}

				int booksReadSinceInstall = ConfigsAdapter.getNumberOfBooksRead(this, customerId);
				long remindAfter = ConfigsAdapter.getRemindAfter(this, customerId);

				// Use either the install date or upgrade date if available to evaluate whether we should show the dialog or not.
				Calendar installDateCalendar = Calendar.getInstance();
				installDateCalendar.setTimeInMillis(installDate);

				final int numberOfDaysBeforeShowingReportSampleApp = 1;
				final int numberOfDaysBeforeShowingReport = 7;
				installDateCalendar.add(
						   Calendar.DAY_OF_MONTH,
						   (D.D ? numberOfDaysBeforeShowingReportSampleApp : numberOfDaysBeforeShowingReport));
				// A stored remind-after time overrides both the waiting period and the book count:
				// the prompt is due once the current time is past it. Otherwise, with D.D false,
				// an install 10 days ago and 16 books read give true, since 7 days have passed and
				// 16 > 15.
				if(remindAfter > 0)
				{
					DateFormat df = DateFormat.getDateInstance();
					Calendar remindAfterCalendar = df.getCalendar();
					remindAfterCalendar.setTimeInMillis(remindAfter);
					if(currentCalendar.compareTo(remindAfterCalendar)>0)
					{
						if (D.D) Log.d(TAG,"Ask for feedback, currentCalendar is " + currentCalendar + " remindAfterCalendar is "+ remindAfterCalendar );
						ret = true;
					}
				}
				else if (installDateCalendar.after( currentCalendar) ) {
					// too early since install or upgrade
				} else {
					final int numberOfBooksReadThreshold = (D.D ? 2 : 15);
					if (booksReadSinceInstall > numberOfBooksReadThreshold) {//we'll check for number of books also
						ret = true;

						if (D.D) Log.d(TAG,"Ask for feedback, currentCalendar is " + currentCalendar + " numberOfBooksRead is "+ booksReadSinceInstall);
					}
				}
			}
		}
		catch (Exception e) {
			// Any exception is printed and the method returns ret as it stood, which is false
			// unless it was set just before the failure.
			e.printStackTrace();
		}

		return ret;
	}

	private void showFeedbackDialog() {
		// Returns without showing anything while an earlier feedback dialog is still on screen or
		// this activity is finishing.
		if ((feedbackDialog != null) && feedbackDialog.isShowing())
			return;

		// Don't show the dialogue if the activity is finishing
		if (isFinishing())
			return;

		final String userId = ConfigsAdapter.getCustID(this);

		feedbackDialog = new com.lorvoro.app.AlertDialog.Builder(this).create();
		feedbackDialog.setOwnerActivity(this);
		feedbackDialog.setTitle(R.string.library_feedback_dialog_title);
		feedbackDialog.setMessage(getString(R.string.library_feedback_dialog_message));
		feedbackDialog.setButton(AlertDialog.BUTTON_POSITIVE, 
				getString(R.string.library_feedback_dialog_rate_nook_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonLaunchUtils.openAppStore(LibraryActivity.this);
						if (!TextUtils.isEmpty(userId)) {
							// Rate and no-thanks both store 0 through setShowFeedbackDialog, which
							// askForFeedback reads back through getShowFeedbackDialog; nothing is
							// stored when the customer id is empty.
							ConfigsAdapter.setShowFeedbackDialog(
									getApplicationContext(), userId, 0);
						}
						dialog.dismiss();
					}
				});
		feedbackDialog.setButton(AlertDialog.BUTTON_NEUTRAL, 
				getString(R.string.library_feedback_dialog_remind_me_later_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!TextUtils.isEmpty(userId)) {
							// Remind-later stores the current time plus 7 days, or 1 day when D.D
							// is true, as the remind-after time that askForFeedback compares
							// against.
							Calendar currentCalendar = DateFormat.getDateInstance().getCalendar();
							currentCalendar.setTime(new Date());
							currentCalendar.add(Calendar.DAY_OF_YEAR, (D.D ? 1 : 7));
							ConfigsAdapter.setRemindAfter(
									getApplicationContext(), userId, currentCalendar.getTimeInMillis());
						}
						dialog.dismiss();
					}
				});
		feedbackDialog.setButton(AlertDialog.BUTTON_NEGATIVE, 
				getString(R.string.library_feedback_dialog_no_thanks_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!TextUtils.isEmpty(userId)) {
							ConfigsAdapter.setShowFeedbackDialog(
									getApplicationContext(), userId, 0);
						}
						dialog.dismiss();
					}
				});
		feedbackDialog.show();
	}

	private void showAccessibilityTutorialDialog() {
		new com.lorvoro.app.AlertDialog.Builder(this)
			.setTitle(R.string.accessibility_tutorial)
			.setMessage(R.string.accessibility_tutorial_message)
			.setPositiveButton(R.string.show_tutorial, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LegalTerms.launchLegalTerms(LibraryActivity.this, LegalTerms.Accessibility);
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
		// The preference is written as soon as the dialog is shown, whichever button is pressed,
		// so onResume does not offer the tutorial again.
		Preferences.put(LibraryActivity.this, "accessibilityTutorialShown", true);
	}

}
