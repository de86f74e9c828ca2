/*
 * Runs the library screen: it shows owned items as a list or grid, feeds the stored filter and
 * sort preferences into a LibraryListAdapter query, and answers taps by opening, downloading or
 * describing items or by showing issue popups. onCreate builds views and receivers and starts
 * SetupThread; onResume schedules a refresh and checks the account, and onAccountReady then
 * registers the receivers and starts the library load. Sync threads and broadcast receivers call
 * back through the listener interfaces, which update the status area and the empty-state text.
 * Static flags such as syncing and forceUpdate are shared across instances.
 */
package bn.ereader.myLibrary.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.analytics.tracking.AnalyticsTracker;
import bn.ereader.app.AccountCheckListener;
import bn.ereader.app.DialogHelper;
import bn.ereader.app.DownloadStartListener;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.ui.BnListActivity;
import bn.ereader.app.ui.SplashActivity;
import bn.ereader.config.Folders;
import bn.ereader.customcontrols.BookThumbView;
import bn.ereader.dialogs.ArchiveDialog;
import bn.ereader.dialogs.LendMeDialog;
import bn.ereader.myLibrary.data.LibraryListAdapter;
import bn.ereader.myLibrary.data.LibraryManager;
import bn.ereader.myLibrary.model.DocumentItem;
import bn.ereader.myLibrary.model.LibraryItem;
import bn.ereader.myLibrary.model.MagazineSubscription;
import bn.ereader.myLibrary.providers.ProductsProvider;
import bn.ereader.receivers.BootSyncStarter;
import bn.ereader.receivers.CheckOffersListener;
import bn.ereader.receivers.ConnectionExceptionListener;
import bn.ereader.receivers.EpubDownloadListener;
import bn.ereader.receivers.EpubDownloadedReceiver;
import bn.ereader.receivers.GeneralExceptionReceiver;
import bn.ereader.receivers.LendMeCheckOffersReceiver;
import bn.ereader.receivers.LockerSyncListener;
import bn.ereader.receivers.LockerSyncReceiver;
import bn.ereader.shop.navigation.ShopNavigator;
import bn.ereader.shop.ui.MainShoppingListActivity;
import bn.ereader.util.AppErrors;
import bn.ereader.util.AppUtils;
import bn.ereader.util.BookActions;
import bn.ereader.util.DebugLog;
import bn.ereader.util.Preferences;
import bn.ereader.util.StoragePaths;

import com.bn.gpb.sync.SyncGPB.LendStatus;
import com.bn.gpb.sync.SyncGPB.DisplaytStatus;
import com.bn.protocol.library.SyncData;

import java.util.List;

/**
 * Acts as its own listener for clicks, scroll state, account checks, downloads, connection errors,
 * sync events and lend-me offers, so receivers, menus and threads call straight back into the
 * methods below.
 */
public class MyLibraryListActivity extends
		BnListActivity implements
		OnClickListener,
		OnScrollListener,
		AccountCheckListener,
		DownloadStartListener,
		ConnectionExceptionListener,
		EpubDownloadListener,
		CheckOffersListener,
		LockerSyncListener {
	private static final String TAG = "MyLibraryListActivity";

	/**
	 * Public static flags outlive any single activity instance; forceUpdate is raised by
	 * sendForceUpdate before its broadcast goes out.
	 */
	public static boolean initialLoadDone = false;
	public static boolean sideLoadedFlag = false;
	public static boolean forceUpdate = false;

	/**
	 * Set while a full or initial sync runs and cleared by onSyncComplete or onSyncError; starting
	 * an incremental sync leaves it unchanged.
	 */
	static boolean syncing = false;

	TextView statusText;
	View statusProgress;
	View statusView;
	/**
	 * Cached from the GENERAL_PREFERENCES flag in onResume and set in onSyncComplete;
	 * updateEmptyState uses it to tell an empty library from a sync still in progress.
	 */
	boolean initialSyncComplete;
	/**
	 * True from onCreate until setupViews clears it, so the onContentChanged fired by
	 * setContentView in onCreate skips setupAfterResume2 while later calls run it.
	 */
	boolean created;

	/**
	 * Header used for the last adapter build; setupListAdapter rebuilds when searchHeaderView no
	 * longer matches it.
	 */
	View previousHeaderView;

	/**
	 * Set when an issue popup is shown; while it is true a click only dismisses the popup, and
	 * back dismisses it unless a search is active.
	 */
	boolean popupShowing;
	LibraryPopup currentPopup;

	AnalyticsTracker analyticsTracker;

	/**
	 * Each receiver below is created in onCreate, registered in onAccountReady and unregistered in
	 * onPause, paired with the filter naming its broadcast action.
	 */
	LockerSyncReceiver lockerSyncReceiver;
	IntentFilter lockerSyncFilter;

	GeneralExceptionReceiver generalExceptionReceiver;
	IntentFilter connectionExceptionFilter;

	IntentFilter epubDownloadedFilter;
	EpubDownloadedReceiver epubDownloadedReceiver;

	IntentFilter lendMeCheckFilter;
	LendMeCheckOffersReceiver lendMeCheckReceiver;

	View searchHeaderView;
	ImageView globalSearchButton;

	LinearLayout subnav;
	LinearLayout librarySubnav;
	LinearLayout archiveSubnav;
	LinearLayout myFilesSubnav;

	/**
	 * Built with this activity so filter broadcasts can rewrite its intent; registered against
	 * realTimeFilter in onAccountReady.
	 */
	FilterReceiver filterReceiver = new FilterReceiver(this);

	IntentFilter realTimeFilter = new IntentFilter(
			"bn.ereader.intent.action.INTENT_FILTER_REAL_TIME");

	/**
	 * Registered in onResume for ACTION_FORCE_UPDATE; because sendForceUpdate sends a sticky
	 * broadcast, a force update sent while paused is delivered when this receiver registers again.
	 */
	public final BroadcastReceiver forceUpdateReceiver = new ForceUpdateReceiver(this);
	
	/**
	 * Holds the escaped search text; while it is non-null applyFilter does nothing, so the filter
	 * query never replaces search results.
	 */
	String searchQuery = null;
	/**
	 * Raised by onBusyChanged(true), lowered by onEpubDownloaded, and reset to zero by
	 * setupAfterResume2.
	 */
	private int pendingCount = 0;
	/**
	 * Set whenever handleSearchIntent leaves a query in place; handleBack checks it first so back
	 * clears a search before anything else.
	 */
	private boolean searchActive = false;

	/**
	 * 0 shows the ListView and 1 the GridView; mirrors the libraryViewKey-1 preference, which
	 * defaults to 1.
	 */
	int libraryView = 1;

	/**
	 * Set by setViewMode so the onContentChanged it triggers runs setupAfterResume2 even after
	 * creation; cleared at the end of onContentChanged.
	 */
	private boolean needsRefresh = false;

	/**
	 * Kept only on non-tablets, where the options menu is inflated; setViewMode updates its view
	 * item when it is present.
	 */
	private Menu optionsMenu = null;
	TextView sortButton = null;
	TextView filterButton = null;

	/**
	 * Bound to the thread that constructs the activity; used to delay refreshTask by 100 ms after
	 * each resume.
	 */
	Handler handler = new Handler();
	private Runnable refreshTask = new ResumeRunnable(this);

	/**
	 * Selection and arguments handed to every LibraryListAdapter built here, leaving out items
	 * whose lendStatus is PENDINGBORROW or PENDINGVIEWED.
	 */
	String lendStatusSelection = "lendStatus <> ? AND lendStatus <> ?";
	String[] lendStatusArgs = {
			LendStatus.PENDINGBORROW.toString(),
			LendStatus.PENDINGVIEWED.toString() };

	// ================================================================================
	// ------------------------------------------------------- Sync / Setup Methods

	static void sync(MyLibraryListActivity activity, SyncData syncData) {
		if (DebugLog.enabled) {
			DebugLog.log(TAG, "***** sync  ");
		}
		Preferences.getInstance(activity.getApplicationContext());

		// Without a network no sync thread starts. A null syncData asks for a full sync; otherwise
		// the stored sync EAN picks an incremental sync when present and an initial sync when
		// absent.
		if (AppUtils.isNetworkAvailable(activity)) {
			if (syncData == null) {
				if (DebugLog.enabled) {
					DebugLog.log(TAG, " sync(null)");
				}
				syncing = true;
				activity.showSyncStatus();
				new FullSyncThread(activity).start();
			} else {
				String ean = LibraryManager.getSyncEan(activity.getContentResolver());
				if (DebugLog.enabled) {
					DebugLog.log(TAG, " GET EAN in Sync " + (ean == null ? "NULL" : ean));
				}
				// Only full and initial syncs set syncing and show the status bar; an incremental
				// sync runs without them.
				if (ean != null) {
					new IncrementalSyncThread(activity, ean).start();
				} else {
					syncing = true;
					activity.showSyncStatus();
					new InitialSyncThread(activity).start();
				}
			}
		}
		// Started on every call, with or without a network.
		new SyncFollowUpThread(activity).start();
	}

	static void setupListAdapter(MyLibraryListActivity activity, boolean force) {
		// Rebuilds only when the search header changed, a rebuild is forced, or no adapter exists
		// yet; otherwise the call does nothing.
		if (activity.searchHeaderView != activity.previousHeaderView || force
				|| activity.getListAdapter() == null) {
			activity.previousHeaderView = activity.searchHeaderView;

			// An existing adapter is reused; only the first call creates one, with the lend-status
			// selection.
			if (activity.getListAdapter() == null) {
				LibraryListAdapter listAdapter = new LibraryListAdapter(
						activity, activity, activity.lendStatusSelection,
						activity.lendStatusArgs);

				if (DebugLog.enabled) {
					DebugLog.log(TAG,
							"listAdapter = new list adapter ... setting setListAdapter also");
				}

				activity.setListAdapter(listAdapter);
			}

			// With a search active, the adapter's cursor is replaced by the result of querying
			// with searchQuery as the constraint.
			if (activity.searchQuery != null) {
				if (DebugLog.enabled) {
					DebugLog.log(TAG, "query ===== "
							+ activity.searchQuery);
				}

				ListAdapter adapter = activity.getListAdapter();
				if (adapter != null) {
					((LibraryListAdapter) adapter).changeCursor(((LibraryListAdapter) adapter)
							.runQueryOnBackgroundThread(activity.searchQuery));
					((LibraryListAdapter) adapter).notifyDataSetChanged();
				}
			}

			// updateSortOrder also calls applyFilter, which does nothing while searchQuery is set,
			// so the search results loaded above are kept.
			activity.updateSortOrder();
		}
	}

	static void setupViews(MyLibraryListActivity activity) {
		// Clearing created lets every later onContentChanged run setupAfterResume2.
		activity.created = false;

		// Starts the tracker, records this page view and dispatches it at once; onDestroy stops
		// the tracker.
		activity.analyticsTracker = AnalyticsTracker.getInstance();
		activity.analyticsTracker.start("UA-00000000-0", activity.getApplicationContext());
		activity.analyticsTracker.trackPageView("/MyLibraryList");
		activity.analyticsTracker.dispatch();

		activity.setSetupListener(new SetupListener(activity));
		// View initialisation is posted with runOnUiThread, and final setup is posted the same way
		// at the end, so both run in posting order on the UI thread.
		activity.runOnUiThread(new InitViewsRunnable(activity));

		boolean networkAvailable = AppUtils.isNetworkAvailable(activity);
		// Sync prompts are skipped during a search and in offline mode; BootSyncStarter still
		// starts when no network is available.
		if (activity.searchQuery == null && !AppUtils.isOfflineMode()) {
			if (networkAvailable) {
				activity.runOnUiThread(new SyncDialogRunnable(activity));
			}
			BootSyncStarter.start(activity.getApplicationContext());
		}

		activity.globalSearchButton = (ImageView) activity.findViewById(R.id.global_searchbutton);
		activity.globalSearchButton.setOnClickListener(new SearchClickListener(activity));

		activity.subnav = (LinearLayout) activity.findViewById(R.id.subnav);
		activity.librarySubnav = (LinearLayout) activity.findViewById(R.id.library_subnav);
		activity.archiveSubnav = (LinearLayout) activity.findViewById(R.id.archive_subnav);
		activity.myFilesSubnav = (LinearLayout) activity.findViewById(R.id.myfiles_subnav);

		// On screen size 0 the subnav itself opens the sort menu, matching the subnav case in
		// onClick.
		if (AppUtils.getScreenSize(activity.getApplicationContext()) == 0) {
			activity.subnav.setOnClickListener(activity);
		}

		RadioButton listRadioButton = (RadioButton) activity.findViewById(R.id.lib_view_list_radiobutton);
		RadioButton gridRadioButton = (RadioButton) activity.findViewById(R.id.lib_view_grid_radiobutton);
		listRadioButton.setOnClickListener(activity);
		gridRadioButton.setOnClickListener(activity);

		((ImageView) activity.findViewById(R.id.global_faqbutton)).setOnClickListener(activity);

		// Text filtering and the context menu attach to whichever view libraryView selects; both
		// branches read the current intent for a search query.
		if (activity.libraryView == 0) {
			activity.getListView().setTextFilterEnabled(true);
			activity.handleSearchIntent(activity.getIntent());
			activity.registerForContextMenu(activity.getListView());
		} else {
			activity.getGridView().setTextFilterEnabled(true);
			activity.handleSearchIntent(activity.getIntent());
			activity.registerForContextMenu(activity.getGridView());
		}

		activity.findViewById(R.id.global_title_imageview).setOnClickListener(activity);
		activity.runOnUiThread(new FinishSetupRunnable(activity));
	}

	// ================================================================================
	// ------------------------------------------------------- Activity Methods

	/*
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);

		Preferences prefs = Preferences.getInstance(this);
	
	
		// 0 means list and 1 grid; any other stored value leaves both views as the layout declares
		// them.
		libraryView = prefs.getInt("libraryViewKey-1", 1);
		
		if (DebugLog.enabled) {
			DebugLog.log(TAG, "MyLibraryListActivity.onCreate() .... gridOrList = "
					+ libraryView);
		}

		created = true;

		setContentView(R.layout.mylibrarylist);

		if (libraryView == 0) {
			findViewById(R.id.gridlibrary_gridview).setVisibility(View.GONE);
			findViewById(android.R.id.list).setVisibility(View.VISIBLE);
		} else if (libraryView == 1) {
			findViewById(R.id.gridlibrary_gridview).setVisibility(View.VISIBLE);
			findViewById(android.R.id.list).setVisibility(View.GONE);
		}

		updateViewRadioButtons(libraryView);

		Preferences app_Prefs = Preferences.getInstance(
				getApplicationContext());

		// Sets the filter button label from the stored filter, defaulting to 1 on tablets and 8
		// elsewhere; an unknown value leaves the label as laid out.
		switch (app_Prefs.getInt("GENERAL_PREFERENCES_FILTER3",
				(AppUtils.isTablet(getApplicationContext()) ? 1 : 8))) {

		case 1: {
			if (DebugLog.enabled) {
				DebugLog.log("h5", "FILTER_BY_ALL");
			}
			((TextView) findViewById(R.id.filter_button))
					.setText(getString(R.string.filter_by_all));
			break;
		}
		case 4: {
			if (DebugLog.enabled) {
				DebugLog.log("h5", "FILTER_BY_NEWSPAPER");
			}
			((TextView) findViewById(R.id.filter_button))
					.setText(getString(R.string.filter_by_newspapers));
			break;
		}
		case 5: {
			if (DebugLog.enabled) {
				DebugLog.log("h5", "FILTER_BY_MAGAZINE");
			}
			((TextView) findViewById(R.id.filter_button))
					.setText(getString(R.string.filter_by_magazines));
			break;
		}
		case 6: {
			if (DebugLog.enabled) {
				DebugLog.log("h5", "FILTER_BY_BOOK");
			}
			((TextView) findViewById(R.id.filter_button))
					.setText(getString(R.string.filter_by_books));
			break;
		}
		case 7: {
			if (DebugLog.enabled) {
				DebugLog.log("h5", "FILTER_BY_ARCHIVE");
			}
			((TextView) findViewById(R.id.filter_button))
					.setText(getString(R.string.filter_by_archive));
			break;
		}
		case 8: {

			// On tablets filter 8 is rewritten to 1, so from then on a tablet reads the plain all
			// filter; the label is the same in both cases.
			if (AppUtils.isTablet(getApplicationContext())) {
				app_Prefs.write(
						"GENERAL_PREFERENCES_FILTER3",
						1);
			}

			if (DebugLog.enabled) {
				DebugLog.log("h5", "FILTER_BY_ALL_EXCLUDING_SIDE_LOADED");
			}
			((TextView) findViewById(R.id.filter_button))
					.setText(getString(R.string.filter_by_all));
			break;
		}
		case 2: {
			if (DebugLog.enabled) {
				DebugLog.log("h5", "FILTER_BY_MY_DOCUMENTS");
			}
			((TextView) findViewById(R.id.filter_button))
					.setText(getString(R.string.filter_by_myfiles));
			break;
		}
		}

		SharedPreferences sortPreference = getSharedPreferences(
				"GENERAL_PREFERENCES", 0);

		// Sort label: 1 is date read and also the default, 2 author, 3 title; other values keep
		// the layout text.
		switch (sortPreference.getInt("GENERAL_PREFERENCES_SORT", 1)) {
		case 1:
			((TextView) findViewById(R.id.sort_button))
					.setText(getString(R.string.mylibrary_menu_sort_sort_by_date_read));
			break;
		case 2:
			((TextView) findViewById(R.id.sort_button))
					.setText(getString(R.string.mylibrary_menu_sort_sort_by_author));
			break;
		case 3:
			((TextView) findViewById(R.id.sort_button))
					.setText(getString(R.string.mylibrary_menu_sort_sort_by_title));
			break;	
	
		}

		statusView = findViewById(R.id.statusview);
		statusText = (TextView) findViewById(R.id.statustext);
		statusProgress = findViewById(R.id.statusprogress);

		// Receivers get their listener here but are registered only in onAccountReady, after the
		// account check.
		lockerSyncFilter = new IntentFilter(
				"bn.ereader.intent.action.INTENT_LOCKER_SYNC_BROADCAST");

		if (DebugLog.enabled) {
			DebugLog.log(TAG, "registering SyncReceiver");
		}
		lockerSyncReceiver = new LockerSyncReceiver();
		lockerSyncReceiver.setListener(this);

		connectionExceptionFilter = new IntentFilter(
				"bn.ereader.intent.action.INTENT_CONNECTION_EXCEPTION_BROADCAST");
		generalExceptionReceiver = new GeneralExceptionReceiver();
		generalExceptionReceiver.setListener(this);

		epubDownloadedFilter = new IntentFilter(
				"bn.ereader.intent.action.INTENT_EPUB_DOWNLOADED_BROADCAST");
		epubDownloadedReceiver = new EpubDownloadedReceiver();
		epubDownloadedReceiver.setListener(this);

		lendMeCheckFilter = new IntentFilter(
				"bn.ereader.intent.action.INTENT_SYNC_CHECK_LEND_ME");
		lendMeCheckReceiver = new LendMeCheckOffersReceiver();
		lendMeCheckReceiver.setListener(this);

		sortButton = ((TextView) findViewById(R.id.sort_button));
		sortButton.setTypeface(EReaderApp.defaultTypeface);
		sortButton.setOnClickListener(this);

		filterButton = ((TextView) findViewById(R.id.filter_button));
		filterButton.setTypeface(EReaderApp.defaultTypeface);
		filterButton.setOnClickListener(this);

		// Phones hide these buttons and rely on the options menu instead, which
		// onCreateOptionsMenu inflates only on non-tablets.
		if (!AppUtils.isTablet(this)) {
			sortButton.setVisibility(View.GONE);
			filterButton.setVisibility(View.GONE);
		}

		TextView goToTextView = (TextView) findViewById(R.id.goto_text_link);
		goToTextView.setTypeface(EReaderApp.defaultTypeface);
		goToTextView.setOnClickListener(this);

		((GridView) findViewById(R.id.gridlibrary_gridview)).setOnScrollListener(this);
		((ListView) findViewById(android.R.id.list)).setOnScrollListener(this);

		// The rest of the setup continues on SetupThread.
		new SetupThread(this).start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (DebugLog.enabled) {
			DebugLog.log(TAG,
					"onPause() called");
		}

		// Drops a refresh still waiting from onResume so it cannot run while paused.
		handler.removeCallbacks(refreshTask);

		// Each unregister is wrapped because unregisterReceiver throws IllegalArgumentException
		// for a receiver that is not registered, as happens when onAccountReady returned early or
		// never ran.
		try {
			unregisterReceiver(lockerSyncReceiver);
		} catch (Exception e) {
		}

		try {
			unregisterReceiver(generalExceptionReceiver);
		} catch (Exception e) {
		}
		
		try {
			unregisterReceiver(epubDownloadedReceiver);
		} catch (Exception e) {
		}

		try {
			unregisterReceiver(lendMeCheckReceiver);
		} catch (Exception e) {
		}

		try {
			unregisterReceiver(filterReceiver);
		} catch (Exception e) {
		}
		
		try {
			unregisterReceiver(forceUpdateReceiver);
		}catch(Exception e){
		}

		// Thumbnail loading pauses with the screen and resumes when scrolling goes idle in
		// onScrollStateChanged.
		if (getListAdapter()!=null) {
			LibraryListAdapter.pauseThumbnailLoading();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Registering for the sticky ACTION_FORCE_UPDATE broadcast also delivers one sent while
		// this screen was paused.
		registerReceiver(forceUpdateReceiver, new IntentFilter("ACTION_FORCE_UPDATE"));

		if (DebugLog.enabled) {
			DebugLog.log(TAG, "MyLibraryListActivity.onResume() .... gridOrList = " + libraryView);
		}

		// Removing before posting keeps a single refreshTask queued.
		handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, 100);

		// Re-read on each resume because the flag may have been written since the last one.
		initialSyncComplete = getSharedPreferences("GENERAL_PREFERENCES", 0)
				.getBoolean("GENERAL_PREFERENCES_INITIAL_SYNC_COMPLETE", false);

		// The check reports back through AccountCheckListener; onAccountReady does the remaining
		// resume work.
		DialogHelper.checkAccount(getApplicationContext(), this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (DebugLog.enabled) {
			DebugLog.log(TAG, "******************  onDestroy ");
		}

		analyticsTracker.stop();
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Asks for a 32-bit surface with 8 bits per colour channel plus alpha.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	void handleSearchIntent(Intent intent) {
		if (DebugLog.enabled) {
			DebugLog.log(TAG, "checking if search query received ...");
		}

		// A non-search intent keeps any earlier searchQuery, so an active search survives intents
		// that carry no query.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			searchQuery = intent.getStringExtra(SearchManager.QUERY);
		}

		if (searchQuery != null) {
			// sqlEscapeString wraps the text in single quotes and doubles inner quotes, then the
			// outer pair is stripped; for example Tom's becomes 'Tom''s' and then Tom''s. An empty
			// query is left unescaped but still marks the search active.
			if (searchQuery.length() > 0 && Intent.ACTION_SEARCH.equals(intent.getAction())) {
				// escape query - adds quotes
				searchQuery = DatabaseUtils.sqlEscapeString(searchQuery);
				if (searchQuery.length() >= 2 && searchQuery.startsWith("'")
						&& searchQuery.endsWith("'")) {
					searchQuery = searchQuery.substring(1,
							searchQuery.length() - 1);
				}
			}
			searchActive = true;
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The header is inflated without a parent and only stored; setupListAdapter notices the
		// changed view and rebuilds.
		if (searchQuery != null) {
			searchHeaderView = inflater.inflate(
					R.layout.search_results_header, null);
		}
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		if (DebugLog.enabled) {
			DebugLog.log(TAG, "onContentChanged() called from MyLibraryListActivity");
		}
		
		// setContentView in onCreate reaches here while created is true and needsRefresh false, so
		// setup waits until setupViews clears created or setViewMode sets needsRefresh.
		if (!created || needsRefresh) {
			setupAfterResume2();
		}

		needsRefresh = false;
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);

		if (DebugLog.enabled) {
			DebugLog.log(TAG, "MyLibrary onNewIntent");
		}

		// Replacing the stored intent lets later getIntent calls, in onAccountReady, setupViews
		// and FilterReceiver, see this one.
		setIntent(newIntent);

		String fromActivity = null;

		Bundle extras = newIntent.getExtras();
		if (extras != null) {
			fromActivity = extras.getString("INTENT_KEY_FROM_ACTIVITY");

			// CLEAR_SEARCH goes through handleBack, which clears an active search, else dismisses
			// a popup, else finishes the activity.
			boolean clear_search = extras.getBoolean("CLEAR_SEARCH");
			if (clear_search == true) {
				handleBack();
			}

			applyViewFromBundle(extras);

		}

		// Returning from sign-in shows the syncing progress dialog built in onCreateDialog;
		// onConnectionException dismisses it on errors.
		if ((fromActivity != null)
				&& ("SignInActivity".equals(fromActivity)))
		{
			showDialog(R.string.mylibrarylist_synching_text);
		}

		handleSearchIntent(newIntent);

		// Offers flagged while this screen was elsewhere are shown now.
		checkLendMeOffers2();
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	//
	// Navigation methods
	//

	private void handleBack() {
		// Clearing a search starts this activity again with FORCE_EXECUTE_SETUPLIST instead of
		// re-querying in place.
		if (searchActive) {
			searchActive = false;
			searchQuery = null;
			Intent refresh = new Intent(getApplicationContext(), MyLibraryListActivity.class);
			refresh.putExtra("FORCE_EXECUTE_SETUPLIST", true);
			startActivity(refresh);
		} else if (popupShowing) {
			dismissPopup();
		} else {
			finish();
		}
	}


	
	@Override
	public final void onAccountReady() {
		
		// An invalid account signs out and returns before any receiver is registered, which is why
		// onPause tolerates failed unregistering.
		if (!DialogHelper.isAccountValid()) {
			final ProgressDialog progressDlg = DialogHelper.createProgressDialog(this, "Signing Out");
			progressDlg.show();
			new SignOutThread(this, progressDlg).start();
			return;
		} 
		
		registerReceiver(filterReceiver, realTimeFilter);
		registerReceiver(lockerSyncReceiver, lockerSyncFilter);
		registerReceiver(generalExceptionReceiver, connectionExceptionFilter);
		registerReceiver(epubDownloadedReceiver, epubDownloadedFilter);
		registerReceiver(lendMeCheckReceiver, lendMeCheckFilter);

		// Re-read so a view mode written elsewhere takes effect on this resume.
		libraryView = Preferences.getInstance(
				this).getInt(
				"libraryViewKey-1", 1);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			applyViewFromBundle(extras);

			// The extra is removed after opening search so a later resume with the same intent
			// does not open it again.
			if (extras.getBoolean("OPEN_SEARCH_DIALOG", false)) {
				onSearchRequested();
				getIntent().removeExtra("OPEN_SEARCH_DIALOG");
			}
		}

		// Loading the library happens on its own thread once the account is known to be valid.
		new LibraryLoadThread(this).start();
	}

	final void setupAfterResume2() {
		if (DebugLog.enabled) {
			DebugLog.log(TAG, "setupAfterResume() called");
		}
		pendingCount = 0;

		final View loadingView = findViewById(R.id.librarylist_loading_layout);
		// Copied now because onContentChanged clears needsRefresh right after this method returns,
		// before a posted runnable would run.
		final boolean refresh = needsRefresh;

		runOnUiThread(new HideLoadingRunnable(this, loadingView, refresh));
	}

	// ================================================================================
	// ---------------------------------------------------- Options Menu Methods

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (DebugLog.enabled) {
			DebugLog.log("h2", "onCreateOptionsMenu(Menu menu) called");
		}

		if (!AppUtils.isTablet(getApplicationContext())) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.mylibrarylist_menu, menu);

			// ------------- LIBRARY VIEW
			int gridOrListPref = Preferences.getInstance(
					getApplicationContext()).getInt(
					"libraryViewKey-1", 1);

			// The item offers the other mode: list mode shows the grid icon and title, grid mode
			// the list ones.
			if (gridOrListPref == 0) {
				final MenuItem menuItem = menu
						.findItem(R.id.viewlayout_menuitem);
				menuItem.setIcon(R.drawable.icon_grid_view);
				menuItem.setTitle(R.string.grid_view_menuitem_text);

			} else if (gridOrListPref == 1) {
				final MenuItem menuItem = menu
						.findItem(R.id.viewlayout_menuitem);
				menuItem.setIcon(R.drawable.icon_list_view);
				menuItem.setTitle(R.string.list_view_menuitem_text);
			}

			optionsMenu = menu;
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		final AdapterContextMenuInfo acmi = (AdapterContextMenuInfo) menuInfo;
		if (acmi != null) {
			String ean = null;

			if (acmi.targetView != null) {
				// Rows carry their EAN as the view tag.
				ean = (String) acmi.targetView.getTag();
			}

			if (a.a.a.b.d.a(ean)) {

				try {
					// Otherwise the EAN is read from the products provider row whose _id is the
					// adapter id of the pressed item; no matching row closes the cursor and builds
					// no menu.
					Cursor cursor = getContentResolver()
							.query(ProductsProvider.CONTENT_URI,
									new String[] { "ean",
											"subscriptionEAN" },
									"_id = ?",
									new String[] { String.valueOf(acmi.id) },
									null);

					if (cursor.moveToFirst()) {
						cursor.getString(cursor
								.getColumnIndex("subscriptionEAN"));
						ean = cursor.getString(cursor
								.getColumnIndex("ean"));
						cursor.close();
					} else {
						cursor.close();
						return;
					}
				} catch (Exception ex) {
					if (DebugLog.enabled) {
						DebugLog.log(
								TAG,
								"---------------> onCreateContextMenu : EXCEPTION :  "
										+ ex);
					}
				}

			}

			// The item is loaded by EAN and createItemContextMenu fills the menu for it.
			if (!a.a.a.b.d.a(ean)) {
				LibraryItem libraryItem = LibraryManager.getItem(ean,
						getContentResolver());

				createItemContextMenu(menu,
						libraryItem);
			}
		}
	}
	
	private void showSortMenu() {
		// Anchored on the library subnav, with choices reported back to this activity and the
		// tracker.
		SubnavSortMenu menu = new SubnavSortMenu(librarySubnav);
        menu.listener =  this;
        menu.tracker = analyticsTracker;
        menu.show(0, 0);
      
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem pMenuItem) {
		SharedPreferences uiPreferences = getSharedPreferences(
				"GENERAL_PREFERENCES", 0);

		String lastReadEAN = uiPreferences.getString("GENERAL_PREFERENCES_LASTREADTITLE__EAN", null);

		if (DebugLog.enabled) {
			DebugLog.log(TAG, "**************   lastReadEan :" + lastReadEAN);
		}

		Editor editor = uiPreferences.edit();

		switch (pMenuItem.getItemId()) {
		case R.id.home_menuitem: {
			Intent restartMainIntent = new Intent(this,
					AppUtils.getHomeActivityClass(getApplicationContext()));
			startActivity(restartMainIntent);
			break;
		}

		case R.id.sort_menuitem: {
			showSortMenu();
			break;
		}
		case R.id.viewlayout_menuitem: {

			if (DebugLog.enabled) {
				DebugLog.log("h2", "\n\nview layout menu item selected");
			}
			// Toggles from the stored preference rather than libraryView: 1 becomes 0 and any
			// other value becomes 1.
			int vLayout = Preferences.getInstance(
					getApplicationContext()).getInt(
					"libraryViewKey-1", 1);

			setViewMode((vLayout == 1) ? 0 : 1);
			break;

		}


		}
		editor.commit();
		return super.onOptionsItemSelected(pMenuItem);
	}

	// ===============================================================================
	// ------------------------------------------------------
	// Download/Open/Context Menu Methods

	private void downloadItem(LibraryItem theItem) {
		if (DebugLog.enabled) {
			DebugLog.log(TAG, "doDownload");
		}

		// Null and non-downloadable items are ignored, as is every item while the archive filter 7
		// is active.
		if ((theItem != null) && (theItem.isDownloadable())) {

			if (Preferences.getInstance(
					getApplicationContext()).getFilterBy() == 7) {
				// archived items are not downloaded
			} else {
				analyticsTracker.trackEvent("Click", "Button", "Download",
						1);
				analyticsTracker.dispatch();

				DebugLog.log(TAG, "theItem.getTitle() = " + theItem.getTitle()
						+ " [ ean =" + theItem.getEan() + "]");

				// Pre-orders get an alert instead of a download.
				if (theItem.isPreOrder()) {
					AppUtils.showAlert(
							this,
							getString(R.string.mylibrarylist_pre_order_download_error_title),
							getString(R.string.mylibrarylist_pre_order_download_error_msg_no_date));
				} else {
					AppUtils.startDownload(this, this, theItem);
				}
			}
		}
	}

	private void openItem(LibraryItem theItem) {
		if (DebugLog.enabled) {
			DebugLog.log(TAG, "openItem");
		}
		
		// Documents use the document opener; every other item is tracked as Open Book and opened
		// as a book.
		if (theItem instanceof DocumentItem) {	
			BookActions.openDocument(theItem, this);
		} else {
			analyticsTracker.trackEvent("Click", "Button", "Open Book", 1);
			BookActions.openBook(theItem, this);
		}
	}

	/**
	 * Permits handling button clicks.
	 * 
	 * @param clickedView
	 *            : Clicked View.
	 */
	@Override
	public void onClick(View clickedView) {
		
		if (DebugLog.enabled) {
			DebugLog.log(TAG, "onClick()");
		}
		
		// While a popup shows, a click only dismisses it; the clicked control's own action does
		// not run.
		if (popupShowing) {
			dismissPopup();
			
		} else {

			switch (clickedView.getId()) {
			case R.id.subnav:
				if (AppUtils.getScreenSize(getApplicationContext()) == 0) {
					showSortMenu();
				}
				break;
			case R.id.filter_button:
				FilterMenu filterMenu = new FilterMenu(filterButton);
                filterMenu.setListener(this);
                filterMenu.setTracker(analyticsTracker);
                filterMenu.show(0, 0);
				break;
			case R.id.sort_button:
				SortMenu sortMenu = new SortMenu(sortButton);
			    sortMenu.setListener(this);
			    sortMenu.setTracker(analyticsTracker);
			    sortMenu.show(0, 0);
				break;
			case R.id.global_title_imageview:
				Intent restartMainIntent = new Intent(
						this,
						AppUtils.getHomeActivityClass(getApplicationContext()));
				startActivity(restartMainIntent);
				break;
			case R.id.goto_text_link: {
				ShopNavigator.open(this, MainShoppingListActivity.class);
				break;
			}
			case R.id.global_faqbutton:
				String faqURL = getResources().getString(
						R.string.help_url);
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(faqURL)));
				break;
			case R.id.mylibrarylist_book_cover_frame_layout: {
				
				if (DebugLog.enabled) {
					DebugLog.log(TAG, "item cover click");
				}
			
				// Cover views carry the item's EAN as their tag.
				String ean = (String) clickedView.getTag();

				LibraryItem theItem = LibraryManager.getItem(ean,
						getContentResolver());

				if ((theItem != null) ) {
					if (theItem instanceof MagazineSubscription) {
					
						// For a subscription, the newest issue's EAN comes from the tag on the
						// thumbnailtop view inside the cover.
						View issueBook = clickedView .findViewById(R.id.thumbnailtop);
						((MagazineSubscription) theItem)
								.setNewestIssueEan((String) issueBook .getTag());

						if (DebugLog.enabled) {
							DebugLog.log(TAG,
									"click on SubscriptionItem: ean = "+ ean);
						}
						
						if (!popupShowing) {
							clickedView.setTag(R.string.mylibrarylist_row_tag_key, theItem.getEan());
							MagazineSubscription subItem = (MagazineSubscription) theItem;
							Preferences prefs = Preferences.getInstance(getApplicationContext());
							
							// Large screens use LargeScreenIssuePopup and others IssuePopup; list
							// mode anchors the popup to the cover, grid mode also passes the grid.
							// Archive filter 7 selects archived issues, any other filter active
							// ones.
							if (AppUtils.isLargeScreen) {
							
							GridView gridView = (GridView) findViewById(R.id.gridlibrary_gridview);
							boolean showArchived = (prefs.getFilterBy() == 7 );
							
							if (libraryView==0) {
								currentPopup = LargeScreenIssuePopup.create(this, subItem, clickedView, showArchived ? DisplaytStatus.ARCHIVED : DisplaytStatus.ACTIVE);
							} else {
								currentPopup = LargeScreenIssuePopup.createForGrid(this, subItem, clickedView, gridView, showArchived ? DisplaytStatus.ARCHIVED : DisplaytStatus.ACTIVE);
							}
							
							} else {
								
								GridView gridView = (GridView) findViewById(R.id.gridlibrary_gridview);
								boolean showArchived = (prefs.getFilterBy() == 7 );
								if (libraryView==0) {
									currentPopup = IssuePopup.create(this, subItem, clickedView, showArchived ? DisplaytStatus.ARCHIVED : DisplaytStatus.ACTIVE);
								} else {
									currentPopup = IssuePopup.createForGrid(this, subItem, clickedView, gridView, showArchived ? DisplaytStatus.ARCHIVED : DisplaytStatus.ACTIVE);
								}
							}
							
							LibraryPopup currentPopup2 = currentPopup;
							// Display popup
							if (currentPopup2 != null) {
								currentPopup2.setOnDismissListener(new PopupDismissListener(this));
								currentPopup2 .show();
								popupShowing = true;
							}
						}
					} else if (theItem.getProductType() == 5) { // Side loaded item
						if (DebugLog.enabled) {
							DebugLog
									.log(TAG,
											"click on side loaded item: ean = "
													+ ean);
						}
					

							if (!theItem.isFileAvailable()) {
								AppUtils.showAlert(
										this,
										getString(R.string.mylibrarylist_file_not_exists_error_title),
										getString(R.string.mylibrarylist_file_not_exists_error_msg));

								LibraryManager.rescanFolder(Folders.MY_DOCUMENTS, this);
								LibraryManager
										.rescanFolder(StoragePaths.SIDELOAD_DIR, this);

								refreshList();
							} else {
								openItem(theItem);
							}
						} else {
							// Returned, expired and lent items, and anything under the archive
							// filter, open the details screen instead of the reader.
							if ((theItem.isReturned())
									|| (theItem.isExpired())
									|| (theItem.isLent())
									|| (Preferences.getInstance(getApplicationContext()).getFilterBy() == 7)) {
								// Book is returned or
								// expired or lent item
								if (DebugLog.enabled) {
									DebugLog.log(TAG, "click on Returned, Expired or Lent item: ean = " + ean);
								}

								BookActions.showItemDetails(theItem, this, null);

							} else if (!theItem.isDownloadable()) {
								if (DebugLog .enabled) {
									DebugLog.log(
											TAG,
											"click on not downloadable item: ean = "
													+ ean);
								}
						
								// An error text derived from the item's stored status is shown
								// when there is one; otherwise the details screen opens.
								String errMsg = AppUtils.getErrorMessage(LibraryManager.getItemStatus(this, theItem.getEan()));
								if (errMsg != null) {
									AppUtils.showAlert(this, theItem.getTitle(), errMsg);
								} else {
									BookActions.showItemDetails(theItem, this, null);
								}

							} else {
								if (DebugLog .enabled) {
									DebugLog
											.log(TAG,
													"click on downloaded item: ean = "
															+ ean);
								}
				
								// Opens only when the file is present and no new download is
								// required; otherwise starts a download.
								if (theItem.isFileAvailable()
										&& !theItem.isDownloadRequired()) {
									openItem(theItem);
								} else {
									downloadItem(theItem);
								}
							}
						}

				}

				break;
			}
			case R.id.download_btn: {
				String downloadEan = (String) clickedView.getTag();
				LibraryItem downloadedItem = LibraryManager.getItem(
						downloadEan, getContentResolver());
				CharSequence btnTxt = ((Button) clickedView).getText();
			
				// A button labelled with the see-issues text opens product details; any other
				// label downloads, and downloadItem ignores a null item.
				if (downloadedItem != null && btnTxt.equals(getString(R.string.mylibrarylist_see_issues))) {
					Intent seeInMagListIntent = new Intent(this, ProductDetailsActivity.class);
					seeInMagListIntent.putExtra("intentKeyEan", downloadedItem.getEan());
					startActivity(seeInMagListIntent);
					
				} else {
					downloadItem(downloadedItem);		
				}
				break;
			}

			case R.id.mylibrary_green_arrow_small: {

				String ean = (String) clickedView.getTag();
				LibraryItem theItem = LibraryManager.getItem(ean,
						getContentResolver());

				if (theItem == null) {
					break;
				}

				if (theItem.getProductType() == 5) { // Side loaded item
					// Only MY_DOCUMENTS is rescanned here, unlike the cover click, and the action
					// menu is not shown.
					if (!theItem.isFileAvailable()) {
						AppUtils.showAlert(
								this,
								getString(R.string.mylibrarylist_file_not_exists_error_title),
								getString(R.string.mylibrarylist_file_not_exists_error_msg));

						LibraryManager.rescanFolder(Folders.MY_DOCUMENTS,
								this);

						refreshList();
						break;

					}
				}

				int[] pos = new int[2];
				clickedView.getLocationOnScreen(pos);

				// The EAN is stored on the anchor view under the row tag key before the view is
				// handed to ItemActionMenu.
				clickedView.setTag(R.string.mylibrarylist_row_tag_key,
						theItem.getEan());

				ItemActionMenu menu = new ItemActionMenu(this, clickedView);
				menu.listener =  this;
				menu.show(0, 0);
				break;
			}
			case R.id.lib_view_list_radiobutton: {
				setViewMode(0);
				break;
			} 
			case R.id.lib_view_grid_radiobutton: {
				setViewMode(1);
				break;
			} 
			default:
				break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// An open issue popup is closed on any configuration change.
		if (popupShowing) {
			dismissPopup();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Any popup still held is closed whenever the screen stops.
		dismissPopup();
		
	}
	
	private void dismissPopup() {
		if (currentPopup!=null) {
			currentPopup.dismiss();
			currentPopup = null;
		}
	}

	@Override
	public final void onEpubDownloaded(
			String pEAN,
			int pDownloadStatus,
			String pErrorTitle,
			String pErrorMessage,
			boolean isPreOrderError) {
		
		if (DebugLog.enabled) {
			DebugLog
					.log(
							TAG,
							"*************  [epubDownloaded()] in epubDownloaded for ean: "
									+ pEAN);
		}

		// Balances the increment made in onBusyChanged(true).
		pendingCount--;

		LibraryItem theItem = LibraryManager.getItem(
				pEAN, getContentResolver());

		// Status 1 reports a failure as an alert titled with the item title, or Error when the
		// item or title is unknown; pre-order errors are not shown here.
		if (pDownloadStatus == 1 && !isPreOrderError) {

			String errorMsg = AppUtils.formatError(pErrorTitle,
					pErrorMessage);

			AppUtils.showAlert(
					this,
					(theItem != null && theItem.getTitle() != null) ? theItem
							.getTitle() : "Error", errorMsg);
		}

	}

	@Override
	public final void onConnectionException(String errorMessage,
			int errorCode) {

		if (DebugLog.enabled) {
			DebugLog.log(
					TAG,
					"connectionExceptionOccurred() : An exception occurred!!");
		}

		// dismissDialog throws when that dialog was never shown, so the failure is swallowed.
		try {
			dismissDialog(R.string.mylibrarylist_synching_text);
		} catch (Exception e) {
		}

		// Sync errors show a non-cancelable alert; an expired session signs out, opens the splash
		// screen and finishes. Other codes only close the dialog.
		if (errorCode == AppErrors.SYNCH_ERROR) {
			if (DebugLog.enabled) {
				DebugLog
						.log(
								TAG,
								"connectionExceptionOccurred() : An exception occurred!!  AppErrors.SYNCH_ERROR");
			}

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					this);
			alertDialog.setCancelable(false);
			alertDialog.setTitle("Error");
			alertDialog.setMessage(errorMessage);
			alertDialog.setPositiveButton("Ok", null);
			alertDialog.show();
		} else if (errorCode == AppErrors.SESSION_EXPIRED) {
			if (DebugLog.enabled) {
				DebugLog
						.log(
								TAG,
								"connectionExceptionOccurred() : An exception occurred!!  AppErrors.SYNCH_ERROR");
			}

			DialogHelper
					.signOut(getApplicationContext());

			Intent intent = new Intent(
					getApplicationContext(),
					SplashActivity.class);
			startActivity(intent);

			finish();
		}
	}

	/**
	 * Update user sort order.
	 */

	final void updateSortOrder() {
		SharedPreferences genPref = getSharedPreferences(
				"GENERAL_PREFERENCES", 0);

		if ((getListAdapter() != null) && (genPref != null)) {
			LibraryListAdapter listAdapter = (LibraryListAdapter) getListAdapter();

			// The stored sort value sets the label and the adapter's ordering, 1 or unknown giving
			// recent DESC, 2 lastName, firstName and 3 sortTitle; applyFilter then re-runs the
			// query so the new order is used.
			switch (genPref.getInt("GENERAL_PREFERENCES_SORT", 1)) {
			case 1:
				((TextView) findViewById(R.id.librarylist_sortOrder_textView))
						.setText(getString(
								R.string.mylibrary_menu_sort_sort_by_date_read)
								.toLowerCase());
				listAdapter.setSortOrder("recent DESC");
				applyFilter();
				break;
			case 2:
				((TextView) findViewById(R.id.librarylist_sortOrder_textView))
						.setText(getString(
								R.string.mylibrary_menu_sort_sort_by_author)
								.toLowerCase());
				listAdapter.setSortOrder("lastName, firstName");
				applyFilter();
				break;
			case 3:
				((TextView) findViewById(R.id.librarylist_sortOrder_textView))
						.setText(getString(
								R.string.mylibrary_menu_sort_sort_by_title)
								.toLowerCase());
				listAdapter.setSortOrder("sortTitle");
				applyFilter();
				break;
			default:
				((TextView) findViewById(R.id.librarylist_sortOrder_textView))
						.setText(getString(
								R.string.mylibrary_menu_sort_sort_by_date_read)
								.toLowerCase());
				listAdapter.setSortOrder("recent DESC");
				applyFilter();
				break;
			}

		}
	}

	private void applyViewFromBundle(Bundle extras) {
		Preferences preferences = Preferences.getInstance(getApplicationContext());

		if (extras != null) {
			// The first true flag wins in the order LIBRARY_VIEW, ARCHIVE_VIEW, MYDOCS_VIEW,
			// writing filter 8, 7 or 2 and showing the matching subnav. The subnavs are
			// null-checked because only setupViews assigns them.
			if (extras.getBoolean("LIBRARY_VIEW")) {
				preferences.write(
						"GENERAL_PREFERENCES_FILTER3",
						8);
				if (librarySubnav != null) {
					librarySubnav.setVisibility(View.VISIBLE);
				}
				if (archiveSubnav != null) {
					archiveSubnav.setVisibility(View.GONE);
				}
				if (myFilesSubnav != null) {
					myFilesSubnav.setVisibility(View.GONE);
				}
			} else if (extras.getBoolean("ARCHIVE_VIEW")) {
				preferences.write(
						"GENERAL_PREFERENCES_FILTER3",
						7);
				if (librarySubnav != null) {
					librarySubnav.setVisibility(View.GONE);
				}
				if (archiveSubnav != null) {
					archiveSubnav.setVisibility(View.VISIBLE);
				}
				if (myFilesSubnav != null) {
					myFilesSubnav.setVisibility(View.GONE);
				}
			} else if (extras.getBoolean("MYDOCS_VIEW")) {
				preferences.write(
						"GENERAL_PREFERENCES_FILTER3",
						2);
				if (librarySubnav != null) {
					librarySubnav.setVisibility(View.GONE);
				}
				if (archiveSubnav != null) {
					archiveSubnav.setVisibility(View.GONE);
				}
				if (myFilesSubnav != null) {
					myFilesSubnav.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	final void applyFilter() {
		// Does nothing during a search, so search results are not replaced by the filter query.
		if ((searchQuery == null) && (getListAdapter() != null)
				&& (Preferences.getInstance(getApplicationContext()) != null)) {
			LibraryListAdapter ala = (LibraryListAdapter) getListAdapter();
			int filterType = Preferences.getInstance(
					getApplicationContext())
					.getFilterBy();

			if (DebugLog.enabled) {
				DebugLog.log("content", "filterByPreferences");
			}

			// The filter number becomes the adapter query's text constraint, for example filter 5
			// becomes "5"; unknown values fall back to 1 on tablets and 8 elsewhere.
			switch (filterType) {

			case 1: {
				ala.changeCursor(ala.runQueryOnBackgroundThread(String
						.valueOf(1)));
				break;
			}
			case 4: {
				ala.changeCursor(ala.runQueryOnBackgroundThread(String
						.valueOf(4)));
				break;
			}
			case 5: {
				ala.changeCursor(ala.runQueryOnBackgroundThread(String
						.valueOf(5)));
				break;
			}
			case 6: {
				ala.changeCursor(ala.runQueryOnBackgroundThread(String
						.valueOf(6)));
				break;
			}
			case 7: {
				ala.changeCursor(ala.runQueryOnBackgroundThread(String
						.valueOf(7)));
				break;
			}
			case 8: {
				ala.changeCursor(ala.runQueryOnBackgroundThread(String
						.valueOf(8)));
				break;
			}
			case 2: {
				ala.changeCursor(ala.runQueryOnBackgroundThread(String
						.valueOf(2)));
				break;
			}
			default: {
				ala.changeCursor(ala.runQueryOnBackgroundThread(String
						.valueOf(AppUtils.isTablet(getApplicationContext()) ? 1
										: 8)));
				break;
			}
			}
			updateEmptyState();
		}
	}

	private void updateEmptyState() {

		int filterType = Preferences.getInstance(getApplicationContext())
				.getFilterBy();
		boolean isTablet = AppUtils.isTablet(getApplicationContext());
		String msg;
		// Filters 1, 8 and unknown values share the general message, which on phones points to
		// Shop from Home instead of Go To Shop.
		switch (filterType) {
		case 1:

			if (isTablet) {
				msg = "You currently have no titles in your library.  Select \u201cGo To Shop\u201d to discover great books, magazines and newspapers.";
			} else {
				msg = "You currently have no titles in your library.  Select Shop from Home to discover great books.";
			}

			break;

		case 4:
			msg = "You currently have no newspapers in your library.  Select \u201cGo To Shop\u201d to discover great newspapers.";
			break;
		case 5:
			msg = "You currently have no magazines in your library.  Select \u201cGo To Shop\u201d to discover great magazines.";
			break;
		case 6:
			msg = "You currently have no books in your library.  Select \u201cGo To Shop\u201d to discover great books.";
			break;
		case 7:
			msg = "You currently have no titles archived in your library.";
			break;
		case 2:
			msg = "You currently have no sideloaded titles in your library.";
			break;

		case 8:

			if (isTablet) {
				msg = "You currently have no titles in your library.  Select \u201cGo To Shop\u201d to discover great books, magazines and newspapers.";
			} else {
				msg = "You currently have no titles in your library.  Select Shop from Home to discover great books.";
			}

			break;

		default:

			if (isTablet) {
				msg = "You currently have no titles in your library.  Select \u201cGo To Shop\u201d to discover great books, magazines and newspapers.";
			} else {
				msg = "You currently have no titles in your library.  Select Shop from Home to discover great books.";
			}

			break;
		}

		final ListAdapter listAdapter = getListAdapter();

		// After the first full sync an empty list always shows the message. Before it, filter 2
		// still shows its message because side-loaded items come from the device rather than a
		// sync; otherwise a network shows Syncing Library with the spinner, and no network hides
		// the status area.
		if (initialSyncComplete) {
			if ((listAdapter != null) && (!listAdapter.isEmpty())) {
				statusView.setVisibility(View.GONE);

			} else {
				statusView.setVisibility(View.VISIBLE);
				statusProgress.setVisibility(View.GONE);
				statusText.setText(msg);
			}
		} else {
			if ((listAdapter != null) && (!listAdapter.isEmpty())) {
				statusView.setVisibility(View.GONE);
			} else if (filterType == 2) {
				statusView.setVisibility(View.VISIBLE);
				statusProgress.setVisibility(View.GONE);
				statusText.setText(msg);
			} else if (AppUtils.isNetworkAvailable(this)) {
				statusView.setVisibility(View.VISIBLE);
				statusProgress.setVisibility(View.VISIBLE);
				statusText.setText("Syncing Library");
			} else {
				statusView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onSyncDone() {
		// Refreshes the status area and then the empty-state text.
		showSyncStatus();
		updateEmptyState();
	}

	@Override
	public final void onNewSyncData() {
		if (DebugLog.enabled) {
			DebugLog.log(TAG, "************newSynchDataReceived() called");
		}
		// Posted with runOnUiThread so the list update runs on the UI thread whichever thread
		// calls in.
		runOnUiThread(new NewSyncDataRunnable(this));
	}

	@Override
	public final void onSyncComplete() {
		// The first completion is persisted so later launches treat an empty list as truly empty
		// rather than still syncing.
		if (!initialSyncComplete) {
			Editor editor = getSharedPreferences("GENERAL_PREFERENCES", 0)
					.edit();

			editor.putBoolean(
					"GENERAL_PREFERENCES_INITIAL_SYNC_COMPLETE", true);

			editor.commit();

			initialSyncComplete = true;
		}

		syncing = false;

		runOnUiThread(new SyncCompleteRunnable(this));
		// Offers flagged during the sync are checked once it completes.
		checkLendMeOffers2();
	}

	@Override
	public final void onSyncError() {
		// Clears the flag so a new sync can show its status again, then falls back to the
		// empty-state text.
		syncing = false;

		hideSyncStatus();

		updateEmptyState();

		AppUtils.showAlert(this,
				getString(R.string.error_generic_title),
				getString(R.string.error_sync__msg));
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Dialog ids are string resource ids, the same ones passed to showDialog and
		// dismissDialog.
		switch (id) {

		case R.string.error_103_no_network_connection_title: {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					this);
			alertDialog.setCancelable(false);
			alertDialog.setTitle(getResources().getString(
					R.string.error_103_no_network_connection_title));
			alertDialog.setMessage(getResources().getString(
					R.string.error_103_no_network_connection));
			alertDialog.setPositiveButton("Ok", null);

			return alertDialog.create();
		}
		case R.string.mylibrarylist_synching_text:
			final ProgressDialog progressDlg = new ProgressDialog(this);
			progressDlg.setMessage(getString(R.string.mylibrarylist_synching_text));
			progressDlg.setCancelable(false);

			return progressDlg;
		case R.string.archive_dialog_title:
			ArchiveDialog dlg = new ArchiveDialog(
					this,
					getString(R.string.archive_dialog_title),
					getString(R.string.archive_dialog_tv_txt),
					getString(R.string.archive_dialog_cancel_button),
					getString(R.string.archive_dialog_archive_button));

			// The listener receives both this activity and the dialog it confirms.
			dlg.setListener(new ArchiveConfirmListener(this, dlg));

			return dlg;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void checkLendMeOffers2() {

		if (DebugLog.enabled) {
			DebugLog.log(TAG, "in checkLendMeOffers()");
		}

		// The pending flag is cleared before the query, so each raise yields at most one
		// LendMeDialog, even when no offers are found.
		if (EReaderApp.lendMeOffersPending) {
			EReaderApp.lendMeOffersPending = false;

			List lmOffers = LibraryManager.getLendMeOffers(getContentResolver());

			if (lmOffers != null && lmOffers.size() > 0) {
				if (DebugLog.enabled) {
					DebugLog
							.log(TAG,
									"about to create and show LendMeDialog ... number of offers = "
											+ lmOffers.size());
				}
				// The dialog is told how many offers were found.
				new LendMeDialog(this,
						lmOffers.size()).show();
			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		

		// Idle re-enables the thumbnail filter and resumes loading; any scrolling state disables
		// the filter.
		if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			BookThumbView.setFilterEnabled(true);
			LibraryListAdapter.resumeThumbnailLoading((Context)this);
		} else {
			BookThumbView.setFilterEnabled(false);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// nothing
	}

	private void setViewMode(int mode) {
		if (DebugLog.enabled) {
			DebugLog.log("h2", "\n\nview layout menu item selected");
		}

		Preferences app_Prefs = Preferences.getInstance(
				getApplicationContext());
		final MenuItem menuItem;

		if (optionsMenu!=null) {
			menuItem = optionsMenu.findItem(R.id.viewlayout_menuitem);
		} else {
			menuItem = null;
		}

		if (mode==1) {
			if (DebugLog.enabled) {
				DebugLog.log("h2", "1.0");
			}

			// Each switch writes the preference, installs a fresh adapter and swaps visibility;
			// needsRefresh then makes onContentChanged rerun setupAfterResume2 with refresh true.
			app_Prefs.write(
					"libraryViewKey-1", 1);

			ListAdapter adapter = new LibraryListAdapter(this, this, lendStatusSelection, lendStatusArgs);
			setListAdapter(adapter);

			findViewById(R.id.gridlibrary_gridview).setVisibility(View.VISIBLE);
			findViewById(android.R.id.list).setVisibility(View.GONE);
			needsRefresh = true;
			onContentChanged();

			if (menuItem != null) {
				menuItem.setIcon(R.drawable.icon_list_view);
				menuItem.setTitle(R.string.list_view_menuitem_text);
			}
		} else if (mode == 0) {
			if (DebugLog.enabled) {
				DebugLog.log("h2", "2.0");
			}

			app_Prefs.write(
					"libraryViewKey-1", 0);

			ListAdapter adapter = new LibraryListAdapter(this, this, lendStatusSelection, lendStatusArgs);
			setListAdapter(adapter);
			findViewById(R.id.gridlibrary_gridview).setVisibility(View.GONE);
			findViewById(android.R.id.list).setVisibility(View.VISIBLE);
			needsRefresh = true;
			onContentChanged();

			if (menuItem != null) {
				menuItem.setIcon(R.drawable.icon_grid_view);
				menuItem.setTitle(R.string.grid_view_menuitem_text);
			}
		}

		// Values other than 0 and 1 change no views but still update the radio buttons and
		// libraryView.
		updateViewRadioButtons(mode);
		libraryView = mode;
	}


	private void updateViewRadioButtons(int viewLayout) {

		RadioButton gridRadioButton = (RadioButton) findViewById(R.id.lib_view_grid_radiobutton);
		RadioButton listRadioButton = (RadioButton) findViewById(R.id.lib_view_list_radiobutton);

		// Any value other than 1 checks the list button.
		if (viewLayout == 1) {
			gridRadioButton.setChecked(true);
			listRadioButton.setChecked(false);
		} else {
			gridRadioButton.setChecked(false);
			listRadioButton.setChecked(true);
		}
	}

	@Override
	public final void onBusyChanged(boolean busy) {

		// Only busy=true is counted; the matching decrement happens in onEpubDownloaded.
		if (busy) {
			pendingCount++;
		}
	}


	final void refreshList() {

		// Recomputes the shared library state and drops cached thumbnails before requerying the
		// current cursor, so rows and covers are rebuilt from current data.
		EReaderApp.libraryState = LibraryManager
				.queryLibraryState(getApplicationContext());

		LibraryListAdapter.clearThumbnailCache();

		ListAdapter adapter = getListAdapter();

		// With no adapter or cursor yet, only the empty-state text is updated.
		if ((adapter != null) && (((LibraryListAdapter) adapter).getCursor() != null)) {
			((LibraryListAdapter) adapter).getCursor().requery();
		}

		updateEmptyState();
	}
	
	public static void sendForceUpdate(Context context) {
		// The static flag is raised first; the sticky broadcast stays pending for a receiver that
		// registers later, such as forceUpdateReceiver in onResume.
		forceUpdate = true;
		Intent intent = new Intent("ACTION_FORCE_UPDATE");
		intent.putExtra("EXTRA_FORCE_UPDATE", true);
		context.sendStickyBroadcast(intent);
	}

}
