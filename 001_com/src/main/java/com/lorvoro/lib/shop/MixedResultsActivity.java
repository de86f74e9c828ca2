/*
 * Shows search results in two capped groups: library matches from the suggestion sources at the
 * top, and shop matches from a cloud query below. Each group has a "more" button that passes the
 * same intent to a full results activity. On each resume, the suggestions adapter is rebuilt and
 * queried, and a data-set observer swaps the library group between its rows and a no-result
 * message. Once the cloud handler is ready, the intent extras become a ShopQuery, the delegator
 * fetches a cursor, and onCursorObtained builds the list and the title. Touches on the shop list
 * go through a gesture detector that finds the touched row, then reports it and opens product
 * details.
 */
package com.lorvoro.lib.shop;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.constants.ShopConstants;
import com.bn.nook.model.JoinedCursor;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.product.SmartProductCursor;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.AccessibilityUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.CrittercismUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.views.NookGestureDetector;
import com.bn.nook.widget.AdapterWrapper;
import com.bn.nook.widget.LinearListView;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListView;
import com.lorvoro.lib.search.LibrarySearchResultsActivity;
import com.lorvoro.lib.search.QsbApplication;
import com.lorvoro.lib.search.Source;
import com.lorvoro.lib.search.SuggestionCursor;
import com.lorvoro.lib.search.SuggestionPosition;
import com.lorvoro.lib.search.Suggestions;
import com.lorvoro.lib.search.ui.DelayingSuggestionsAdapter;
import com.lorvoro.lib.search.ui.SuggestionsAdapter;
import com.lorvoro.lib.search.ui.SuggestionsLinearView;
import com.lorvoro.lib.search.ui.SuggestionsListAdapter;
import com.lorvoro.lib.search.util.Consumer;
import com.lorvoro.lib.search.util.Consumers;
import com.lorvoro.lib.shop.adapter.ResultsCursorAdapter;
import com.lorvoro.lib.shop.common.cloud.AbstractGetResultsTaskDelegator;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.LocalizationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Works through ShopMainActivity hooks: the layout comes from getContentLayoutId, and the shop
 * fetch only starts once onCloudRequestHandlerReady is called.
 */
public class MixedResultsActivity extends ShopMainActivity {

	private static final String TAG = MixedResultsActivity.class.getSimpleName();

	/**
	 * Created on the first cursor in onCursorObtained and set back to null in onDestroy, so most
	 * callers check it for null first.
	 */
	private ResultsCursorAdapter mAdapter;

	/**
	 * True from onResume until onPause; passed to processError so error handling knows whether
	 * this screen is visible.
	 */
	private boolean mForeground;

	/**
	 * Built in processResultsIntent from the intent extras; onPrepareOptionsMenu treats null as
	 * "query not known yet" and leaves the menu untouched.
	 */
	private ShopQuery mQuery;

	/**
	 * The shop result cursor this activity owns: closed when onCursorObtained replaces it, in
	 * onPreExecute when no adapter holds it, and in onDestroy.
	 */
	private Cursor mCursor;

	/**
	 * Set by the list's touch listener before the event reaches the gesture detector, so the
	 * gesture callbacks know which list to map coordinates on.
	 */
	private AdapterView mLastTouchedView;

	/**
	 * Row view under the latest down or tap, recomputed by handleMediaContentGesture; null when
	 * the touch landed on no row.
	 */
	private View mLastTouchedProductView;

	/** The handler to which all callbacks are posted. */
	private final Handler mHandler;

	/**
	 * Replaced on every getResults call; only the latest one is cancelled in onDestroy.
	 */
	private GetResultsTaskDelegator mGetResultsTaskDelegator;
	private NookGestureDetector mGestureDetector;

	/**
	 * At most one wishlist count task is kept here: updateWishlistIcon cancels the previous one
	 * before starting another, and onPause cancels it.
	 */
	private AsyncTask<Void, Void, Boolean> mWishlistNumberTask;
	private MenuItem mWishlistItem;
	/**
	 * String id applied to the action bar title; processResultsIntent sets -1 for searches so the
	 * query title set in onCreate/onResume stays.
	 */
	private int mInitTitleId;

	/**
	 * Rebuilt on every onResume by cleanUpSuggestionsAdapter followed by setupSearch, so it is
	 * null between those two calls and after onDestroy.
	 */
	private SuggestionsAdapter<ListAdapter> mSuggestionsAdapter;
    /**
     * Progress overlay shown until the first non-null suggestions reach the observer.
     */
    private View mProgress;

	private String mQueryString;
	private SuggestionsLinearView mSuggestionsView;
	private Button mLibraryMoreButton;
	private Button mShopMoreButton;
	private TextView mShopZeroDesc;
	private TextView mLibraryZeroDesc;
	private FrameLayout mTopFrame;
	private AbsListView mMediaView;
	private TextView mTitle;
	/**
	 * Copied into every launched suggestion intent as launch_from_library.
	 */
	private boolean mFromLibrary;
	/**
	 * Defaults to true; when false the activity asks for a connection right away and skips the
	 * query title in the action bar.
	 */
	private boolean mSearchResult;
	/**
	 * Set once a product tap has been reported, so onPause does not also send the "no product
	 * chosen" search report.
	 */
	private boolean mProductReported;

	/** Cache map for Localytics GA data */
	public final Map localyticsCloudData = new HashMap();
	/**
	 * Kept in a field so cleanUpSuggestionsAdapter can unregister the same instance that
	 * setupSearch registered.
	 */
	private DataSetObserver mSuggestionObserver;

	/**
	 * The handler belongs to the thread that constructs the activity; getCorporaToQuery delivers
	 * the source list through it.
	 */
	public MixedResultsActivity() {
		mHandler = new Handler();
	}

	/**
	 * Reads the query and launch flags and wires the two "more" buttons; the suggestion query
	 * itself starts later, in onResume.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mQueryString = getIntent().getStringExtra(SearchManager.USER_QUERY);
		CrittercismUtils.leaveBreadcrumb("Search for: " + mQueryString);
		mFromLibrary = getIntent().getBooleanExtra("launch_from_library", false);
		mSearchResult = getIntent().getBooleanExtra("search_results", true);
		// Only search results get the up button; an empty query leaves the default action bar
		// title.
		if(mSearchResult){
			ActionBar ab = getActionBar();
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			if(!TextUtils.isEmpty(mQueryString)){
				ab.setTitle(mQueryString);
			}
		}
		setupGestureListener();
		mSuggestionsView = (SuggestionsLinearView) findViewById(R.id.suggestions);

		mLibraryMoreButton = (Button)findViewById(R.id.library_more_button);
		// Reuses this activity's intent, so the query extras carry over, and only switches the
		// target class; finish keeps back navigation from returning here.
		mLibraryMoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                final Intent intent;
                    intent = getIntent().setClass(MixedResultsActivity.this, LibrarySearchResultsActivity.class);
                startActivity(intent);
                // No enter animation and a fade-out for this screen, matching the shop button
                // below.
                MixedResultsActivity.this.overridePendingTransition(0, android.R.anim.fade_out);
                finish();
			}
		});
		mTopFrame = (FrameLayout)findViewById(R.id.top_frame_content);

		mTitle = (TextView) findViewById(R.id.breadcrumb);
		mLibraryZeroDesc = (TextView) findViewById(R.id.library_no_result);
		mShopZeroDesc = (TextView) findViewById(R.id.shop_no_result);
		mShopMoreButton = (Button)findViewById(R.id.shop_more_button);

		mShopMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same hand-off as the library button, but to the full shop results screen.
				startActivity(getIntent().setClass(MixedResultsActivity.this, ResultsActivity.class));
				MixedResultsActivity.this.overridePendingTransition(0, android.R.anim.fade_out);
				finish();
			}
		});
	}

	/**
	 * Builds the library group: fresh suggestions adapter, observer, page size and click handling.
	 * onResume calls it after cleanUpSuggestionsAdapter, so each resume starts from a new adapter.
	 */
	private void setupSearch(){
		// Clears earlier application-wide search state before this screen's sources are queried.
		getQsbApplication().cleanUp();
		getQsbApplication().setEnabledLibraryView(true);

		mProgress = findViewById(R.id.progress_wrapper);
		mProgress.bringToFront();
		mProgress.requestLayout();
		mProgress.invalidate();

	    // On each change, only the library corpus cursor affects the layout. Zero rows show the
	    // formatted no-result text and hide the group. Otherwise, with a cap of 3, five rows show
	    // the "more" button and three rows hide it. Null suggestions are ignored, which leaves the
	    // progress overlay up.
	    mSuggestionObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
            	if(mSuggestionsAdapter != null){
	                Suggestions suggestions = mSuggestionsAdapter.getSuggestions();
	                if (suggestions == null) {
	                    Log.w(TAG, "onChanged: null suggestions, do nothing...");
	                } else {
	                	mProgress.setVisibility(View.GONE);
	                	for (SuggestionCursor suggestionCursor : suggestions.getCorpusResults()) {
	                		String str = null;
	                		// If the source name lookup throws, str stays null, so that cursor is
	                		// treated as some other corpus and skipped.
	                		try {
	                			str = suggestionCursor.getSuggestionSource().getName();
	                		} catch (Exception e) {
	                		}
	                		Log.d(TAG, "onChanged: Source: " + str + ", count = " + suggestionCursor.getCount());
	                		if (Source.NOOK_LIBRARY_ALL_CORPUS_NAME.equals(str)) {
	                			if (suggestionCursor.getCount() == 0) {
	                				String emptySearchStringFormat = getString(R.string.search_no_result);
	                				String searchString = String.format(emptySearchStringFormat, mQueryString);
	                				mLibraryZeroDesc.setText(searchString);
	                				mLibraryZeroDesc.setVisibility(View.VISIBLE);
	                				mSuggestionsView.setVisibility(View.GONE);
	                			} else {
	                				int maxDesignatedResults = getResources().getInteger(R.integer.mixed_result_max_group_count);
	                				mSuggestionsView.setItemsPerPage(maxDesignatedResults);
	                				mLibraryMoreButton.setVisibility(suggestionCursor.getCount() > maxDesignatedResults ? View.VISIBLE : View.GONE);
	                				mLibraryZeroDesc.setVisibility(View.GONE);
	                				mSuggestionsView.setVisibility(View.VISIBLE);
	                				// Reattached so the view rebuilds its rows from the adapter's
	                				// new data.
	                				mSuggestionsView.setSuggestionsAdapter(mSuggestionsAdapter);
	                			}
	                		}
	                	}
	                	return;
	                }
            	}
            }
        };
        mSuggestionsAdapter = createSuggestionsAdapter();
		// The promoter only promotes the library corpus, and the maximum promoted matches the
		// group cap, so the adapter exposes no more rows than the view shows.
		mSuggestionsAdapter.setPromoter(getQsbApplication().createSingleCorpusPromoter(Source.NOOK_LIBRARY_ALL_CORPUS_NAME));
		mSuggestionsAdapter.setMaxPromoted(getResources().getInteger(R.integer.mixed_result_max_group_count));
		mSuggestionsAdapter.getListAdapter().registerDataSetObserver(mSuggestionObserver);

		// In appliance mode the shared product view height is changed only when it differs from
		// this screen's dimension.
		if(EpdUtils.isApplianceMode()){
			int oldHieght = getQsbApplication().getProductViewHeight();
			int productViewHeight = getResources().getDimensionPixelSize(R.dimen.mixed_results_product_view_height);

			Log.d(TAG, "setupSearch: old ProductView height = " + oldHieght + ", new ProductView height = " + productViewHeight);
			if(oldHieght != productViewHeight){
				getQsbApplication().setProductViewHeight(productViewHeight);
			}
		}
		// Set before any results arrive, so the first rows already respect the cap.
		int maxDesignatedResults = getResources().getInteger(R.integer.mixed_result_max_group_count);
		mSuggestionsView.setItemsPerPage(maxDesignatedResults);
		mSuggestionsView.setSuggestionsAdapter(mSuggestionsAdapter);
		mSuggestionsView.setOnItemClickListener(new LinearListView.OnItemClickListener() {

			@Override
			public void onItemClick(LinearListView parent, View view, int position, long id) {
				launchSuggestion(mSuggestionsAdapter, id);
			}
		});
	}

	/**
	 * Resolves the adapter id to a cursor and row, moves that cursor to the row, and starts the
	 * row's intent with the library flag added. Returns false for an unknown id.
	 */
	private boolean launchSuggestion(SuggestionsAdapter<?> adapter, long id) {
		final SuggestionPosition suggestion = adapter.getSuggestion(id);
		if (suggestion == null) {
			return false;
		}
		SuggestionCursor cusor = suggestion.getCursor();
		cusor.moveTo(suggestion.getPosition());
		Intent intent = cusor.getSuggestionIntent();
		intent.putExtra("launch_from_library", mFromLibrary);
		startActivity(intent);

		return true;
	}

    /**
     * Passes the enabled sources to the callback through Consumers.consumeAsync on mHandler.
     */
    private void getCorporaToQuery(Consumer<List<Source>> callback) {
        Consumers.consumeAsync(mHandler, callback, getQsbApplication().getSources().getEnabledSources());
    }

    /**
     * Cancels pending source tasks first, so work for an earlier query does not keep running
     * alongside the new one.
     */
    private void updateSuggestions() {
        getQsbApplication().getSourceTaskExecutor().cancelPendingTasks();
        getCorporaToQuery(new Consumer<List<Source>>() {
			@Override
			public boolean consume(List<Source> corporaToQuery) {
                updateSuggestions(mQueryString, corporaToQuery);
                return true;
			}
        });
    }

    /**
     * Asks the provider for suggestions over the given sources and calls acquire on them before
     * handing them to the adapter, if one exists.
     */
    protected void updateSuggestions(String query, List<Source> corporaToQuery) {
        Log.d(TAG, "updateSuggestions: query = " + query + ", corporaToQuery = " + corporaToQuery);
        Suggestions suggestions = getQsbApplication().getSuggestionsProvider().getSuggestions(query, corporaToQuery);
        Log.d(TAG, "updateSuggestions: Got suggestions = " + suggestions);
        suggestions.acquire();
        if (mSuggestionsAdapter != null) {
            mSuggestionsAdapter.setSuggestions(suggestions);
        }
	}

    private QsbApplication getQsbApplication() {
        return QsbApplication.get(this);
    }

	/**
	 * Wraps the list adapter in a DelayingSuggestionsAdapter built with the application's
	 * suggestion view factory.
	 */
	private SuggestionsAdapter<ListAdapter> createSuggestionsAdapter() {
		return new DelayingSuggestionsAdapter<ListAdapter>(
		        new SuggestionsListAdapter(this, getQsbApplication().getSuggestionViewFactory()));
	}

	/**
	 * Runs the shop query again from the extras returned by getIntent().
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		processResultsIntent();
	}

	/**
	 * mForeground is set before super.onResume, so callbacks triggered during it already see the
	 * screen as visible.
	 */
	@Override
	public void onResume() {
		mForeground = true;

		super.onResume();

		LocalyticsUtils.getInstance().tagScreen(LocalyticsUtils.ScreenType.SEARCH_RESULTS);
		LocalyticsUtils.getInstance().searchData.setStartTime();
		LocalyticsUtils.getInstance().signinData.mPreviousScreen = LocalyticsUtils.ScreenType.SEARCH_RESULTS;

        // Update the cloud data.
		if (!LocalyticsUtils.getInstance().cloudContextData.isEmpty()) {
			localyticsCloudData.putAll(LocalyticsUtils.getInstance().cloudContextData);
			LocalyticsUtils.getInstance().cloudContextData.clear();
		}
		String query = getIntent().getStringExtra(SearchManager.USER_QUERY);
		if(mSearchResult){
			getActionBar().setTitle(query);
		}

		// The old observer must be unregistered before setupSearch registers a new one on a new
		// adapter.
		cleanUpSuggestionsAdapter();
		setupSearch();
		if(mAdapter != null)
	        mAdapter.notifyDataSetChanged();


		// Source list is refreshed before updateSuggestions reads the enabled sources.
		getQsbApplication().getSources().update();
		updateSuggestions();
	}

	/**
	 * Stops asynchronous row binding and cancels the wishlist count task.
	 */
	@Override
	public void onPause() {
		mForeground = false;
		super.onPause();

		if (mAdapter != null) {
			mAdapter.setAsyncBinderEnable(false);
		}

		// If no product was opened, the search is reported with -1 position and type and "NA"
		// product fields.
		if (mQuery != null && !mProductReported) {
			LocalyticsUtils.reportSearchUsed(-1, -1, "NA", "NA", "NA", "NA",
				mQuery.getKeyword(), mQuery.getCloudListId(), mQuery.getSortType().toString(), mQuery.getProductType(), localyticsCloudData);
		}

		if (mWishlistNumberTask != null) {
			mWishlistNumberTask.cancel(true);
			mWishlistNumberTask = null;
		}
	}

	/**
	 * Detaches adapters from views before releasing them, closes the shop cursor and cancels the
	 * running fetch.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Products.releasePurchasableProductCache();

		if(mMediaView != null){
			mMediaView.setAdapter(null);
		}

		if (mCursor != null) {
		    mCursor.close();
		}

		if (mGetResultsTaskDelegator != null) {
			mGetResultsTaskDelegator.cancel();
		}

		if (mLastTouchedProductView != null) {
			mLastTouchedProductView = null;
		}

		if (mSuggestionsView != null) {
			mSuggestionsView.setAdapter(null);
			mSuggestionsView.setSuggestionsAdapter(null);
		}

		cleanUpSuggestionsAdapter();

		if (mAdapter != null) {
		    // Clears the cursor from the adapter before dropping it; mCursor was already closed
		    // above.
		    mAdapter.changeCursor(null);
		    mAdapter = null;
		}

	}

	/**
	 * Clears suggestions, unregisters the observer and drops the adapter; does nothing when the
	 * adapter is already null.
	 */
	private void cleanUpSuggestionsAdapter() {
		if (mSuggestionsAdapter != null){
			mSuggestionsAdapter.setSuggestions(null);
			mSuggestionsAdapter.getListAdapter().unregisterDataSetObserver(mSuggestionObserver);
			mSuggestionsAdapter = null;
		}
	}

	/**
	 * Trims the menu only after mQuery exists. For custom lists, the wishlist list loses its own
	 * wishlist entry and other lists lose history. Refresh is removed once the query is known.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mQuery == null) {
			return super.onPrepareOptionsMenu(menu);
		}

		// At this point we know the query, so can hide the items that don't
		// apply.
		mWishlistItem = menu.findItem(R.id.action_wishlists);

		if (mQuery.getQueryType() == ShopQuery.QueryType.CustomList) {
			if (mQuery.getId() == ShopConstants.CustomList.WishList.ordinal()) {
				// remove the wishlist item.
				menu.removeItem(R.id.action_wishlists);
				// Nulled so updateWishlistIcon skips the icon update for the removed item.
				mWishlistItem = null;
			} else {
				menu.removeItem(R.id.action_history);
			}
		}

		// Disable refresh in results.
		menu.removeItem(R.id.action_refresh);

		updateWishlistIcon();

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Home finishes with a CANCEL search action; the search item records NEW_SEARCH before falling
	 * through to the parent's handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == android.R.id.home) {
			finish();
			LocalyticsUtils.getInstance().searchData.mAction = LocalyticsUtils.SearchData.ActionSelected.CANCEL;
			CommonLaunchUtils.overrideFinishTransition(this);
		} else {
			// Track the action only if the search icon is being selected.
			if (item.getItemId() == R.id.action_search) {
				LocalyticsUtils.getInstance().searchData.mAction = LocalyticsUtils.SearchData.ActionSelected.NEW_SEARCH;
			}
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Counts wishlist entries for the current profile off the main thread, then shows the filled
	 * icon when the count is above 0 and the plain one when it is 0. It skips the icon change if
	 * the activity is finishing.
	 */
	private void updateWishlistIcon() {
		if (mWishlistItem == null) {
			return;
		}

		if (mWishlistNumberTask != null) {
			mWishlistNumberTask.cancel(true);
			mWishlistNumberTask = null;
		}

		mWishlistNumberTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				long pid = Profile.getCurrentProfileInfo(getContentResolver()).getId();
				int nWish = Profile.getWishListCount(getContentResolver(), pid);

				return (nWish > 0);
			}

			@Override
			protected void onPostExecute(Boolean hasWishes) {
				if (!isFinishing()) {
					mWishlistItem.setIcon(hasWishes ? R.drawable.bn_ic_shop_sys_wishlist_notempty
							: R.drawable.bn_ic_shop_sys_wishlist);
				}
			}
		};

		mWishlistNumberTask.execute();
	}

	/**
	 * Redraws rows so they reflect the new in-store session state.
	 */
	@Override
	protected void onInStoreSessionStateChange(boolean isInSession) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Redraws rows so ownership shown from the locker cache is current.
	 */
	@Override
	protected void onLockerCacheRefreshed() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.mixed_results;
	}

	@Override
	protected void onContentViewAdded(Bundle savedInstanceState) {}

	/**
	 * Search results do not need a connection at once; other launches of this screen do.
	 */
	@Override
	protected boolean requiresConnectionNow() {
		return !mSearchResult;
	}

	/**
	 * Builds the query and starts the fetch, then invalidates the menu so onPrepareOptionsMenu
	 * runs again with mQuery set.
	 */
	@Override
	protected void onCloudRequestHandlerReady() {
		processResultsIntent();
		invalidateOptionsMenu();
	}

	/**
	 * Handles gestures fed in by the shop list's touch listener; every callback returns false.
	 * onDown finds the row and, outside appliance mode, starts its press animation. onSingleTapUp
	 * either shows product metadata in debug mode or reports the tap and opens details.
	 */
	private void setupGestureListener(){
		GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				handleMediaContentGesture(e);

				if(mLastTouchedProductView != null){
					if(!EpdUtils.isApplianceMode()){
						if (mLastTouchedProductView instanceof ProductView2) {
							((ProductView2) mLastTouchedProductView).startPressAnimation();
						}
					}
					Object tag = mLastTouchedProductView.getTag();
					if(tag instanceof ResultsCursorAdapter.ViewContainer){
						Log.d(TAG, "onDown: title = " + ((ResultsCursorAdapter.ViewContainer)tag).title);
					}
				}
				return false;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Debug path: shows metadata for the product at the tapped row's position, only
				// while the cursor is open.
				if(isDebugTriggerOn()) {
					Object tag = mLastTouchedProductView != null ? mLastTouchedProductView.getTag() : null;
					if (tag != null && tag instanceof ResultsCursorAdapter.ViewContainer
							&& mCursor != null && !mCursor.isClosed()) {
						ResultsCursorAdapter.ViewContainer vc = (ResultsCursorAdapter.ViewContainer) tag;

						SmartProductCursor smartProductCursor = getSmartProductCursor();
						if(smartProductCursor != null){
							Product product = Products.newCachedPurchasableProductFromCursorAtPosition(smartProductCursor, vc.position);
							if (product != null) {
								Products.showProductMetadata(product, MixedResultsActivity.this);
							}
						}
					}

				} else {
					// The row is looked up again at tap-up, because the touch may have moved since
					// onDown.
					handleMediaContentGesture(e);

					if(mLastTouchedProductView != null){
						if(mLastTouchedProductView instanceof ProductView2) {
							((ProductView2) mLastTouchedProductView).startReleaseAnimation();
						}
						Object tag = mLastTouchedProductView.getTag();
						if(tag != null && tag instanceof ResultsCursorAdapter.ViewContainer){
							ResultsCursorAdapter.ViewContainer vc = (ResultsCursorAdapter.ViewContainer)tag;
							Log.d(TAG, "onSingleTapUp: title = " + vc.title);
							// Records an OPEN_PRODUCT action in the STORE section, with the row's
							// fields, before opening details.
							LocalyticsUtils.getInstance().searchData.mAction = LocalyticsUtils.SearchData.ActionSelected.OPEN_PRODUCT;
							LocalyticsUtils.getInstance().searchData.mResultSectionSelected = "STORE";
							LocalyticsUtils.reportSearchUsed(vc.position, vc.productType,
									         vc.ean, vc.author, vc.title, vc.publisher,
									         mQuery.getKeyword(), mQuery.getCloudListId(),
									         mQuery.getSortType().toString(), mQuery.getProductType(), localyticsCloudData);
							// Stops onPause from sending a second report with "NA" fields.
							mProductReported = true;
							onArticleSelected(vc.ean, vc.position);
						}
					}
				}
				return false;
			}

			};
		mGestureDetector = new NookGestureDetector(this, gestureListener);
	}

	/**
	 * Maps the touch point to an adapter position, then subtracts the first visible position to
	 * get the child index. For example, position 7 with first visible 5 gives child 2. A point on
	 * no row gives a negative position and leaves the view null.
	 */
	private void handleMediaContentGesture(MotionEvent e) {
		AdapterView view = mLastTouchedView;
		mLastTouchedProductView = null;
		if(view == null){
			Log.d(TAG, "Unexpected gesture, mLastTouchedView is null");
		} else {
			int x = (int)e.getX();
			int y = (int)e.getY();
			final int position = ((AbsListView)view).pointToPosition(x, y);

			Log.d(TAG, "handleMediaContentGesture at x = " + x + " y = " + y + " View = " + view.getClass().getSimpleName());
			if(position >= 0)
			{
				int childViewPos = position - view.getFirstVisiblePosition();
				Log.d(TAG, "handleMediaContentGesture: position = " + position + ", first visible position = " + view.getFirstVisiblePosition());
				mLastTouchedProductView = view.getChildAt(childViewPos);
			}
		}
	}

	/**
	 * Normalizes launch extras into a ShopQuery bundle written back into the intent. USER_QUERY
	 * becomes a Search with a trimmed keyword; otherwise user_product_type becomes a Browse, and
	 * otherwise curated_list_id becomes a CuratedList. The query is then rebuilt from the merged
	 * extras, and unsupported types close the screen.
	 */
	private void processResultsIntent() {
		if (getIntent() == null) {
			return;
		}
		mInitTitleId = R.string.app_label_shop;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			final String queryKeyword = bundle.getString(SearchManager.USER_QUERY);
			if (queryKeyword != null) {
				ShopQuery query = new ShopQuery();
				query.setQueryType(ShopQuery.QueryType.Search);
				query.setKeyword(queryKeyword.trim());
				intent.putExtras(query.getBundle());
			} else {
				// Types 1 to 4 get a category title; any other type besides -1 browses with no
				// category.
				final Integer productType = Integer.valueOf(bundle.getInt("user_product_type", -1));
				if (productType != -1) {
					ShopQuery query = new ShopQuery();
					query.setQueryType(ShopQuery.QueryType.Browse);
					query.setProductType(productType);
					switch (productType) {
					case 1:
				    	query.setCategory(getString(R.string.ebook_browse_pane_title));
				    	break;
				    case 2:
				    	query.setCategory(getString(R.string.emagazine_browse_pane_title));
				    	break;
				    case 3:
				    	query.setCategory(getString(R.string.enewspaper_browse_pane_title));
				    	break;
				    case 4:
				    	query.setCategory(getString(R.string.app_browse_pane_title));
				    	break;
					}
					intent.putExtras(query.getBundle());
				} else {
					final int curListId = bundle.getInt("curated_list_id", -1);
					if (curListId != -1) {
						ShopQuery query = new ShopQuery(ShopQuery.QueryType.CuratedList).setId(curListId);
						intent.putExtras(query.getBundle());
					}
				}

			}
		}
		// Parses all current extras, including the bundle merged in above.
		mQuery = new ShopQuery(getIntent().getExtras());
		boolean validQuery = true;
		switch (mQuery.getQueryType()) {
		case CuratedList:
		case CustomList:
		case ProductRecommendations:
		case InstantCollectionsProducts:
		case Browse:
			validQuery = true;
			break;
		case Search:
			validQuery = true;
			mInitTitleId = -1;
			break;
		default:
			validQuery = false;
			break;
		}
		// Closes the screen with no transition when the query type is not one of the handled
		// cases.
		if (!validQuery) {
			finish();
			overridePendingTransition(0, 0);
			return;
		}

    	// Only a positive id is applied, so the -1 set for searches leaves the title unchanged.
    	if (mInitTitleId > 0) {
    	    NookStyle.applyActionBarTitle(this, getResources().getString(mInitTitleId));
    	}
		getResults();
	}

	/**
	 * Resets the search timer, clears the breadcrumb and starts a new delegator for the current
	 * mQuery.
	 */
	private void getResults() {
		LocalyticsUtils.getInstance().searchData.setStartTime();
		if (mTitle != null) {
			mTitle.setText(null);
		}
		mGetResultsTaskDelegator = new GetResultsTaskDelegator(
		        getCloudRequestHandler(), mQuery, getContentResolver());
		mGetResultsTaskDelegator.getResults();
	}

	/**
	 * For searches, sizes the shop frame to fit the capped rows when not in appliance mode. It
	 * then picks zero, one or many wording, with or without the label, and hides the title and
	 * divider at zero. Other queries show the label with a smaller "(total)" unless counts are
	 * hidden or the type is 4.
	 */
	private void updateTitle() {
		if (mQuery != null) {
			int total = mQuery.getAbsoluteTotal();
			if (TextUtils.isEmpty(mQuery.getLabel())) {
				mQuery.updateLabel();
			}
			String label = mQuery.getLabel();
			if (TextUtils.isEmpty(label)) {
				label = "";
			}

            if (mQuery.getQueryType() == ShopQuery.QueryType.Search) {
            	if (!EpdUtils.isApplianceMode()){
	           		 if(total > 0){
					 	ViewGroup.LayoutParams param = mTopFrame.getLayoutParams();
						int height = 0;
						int maxDesignatedResults = getResources().getInteger(R.integer.mixed_result_max_group_count);
						// Rows are measured at the frame's width when it is known, otherwise
						// unconstrained.
						int widthSpec = mTopFrame.getWidth() > 0
								? View.MeasureSpec.makeMeasureSpec(mTopFrame.getWidth(), View.MeasureSpec.EXACTLY)
								: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
						// The 0 height spec means UNSPECIFIED, so each row takes its natural
						// height. With a cap of 3, five rows of 100 px and a 1 px divider give 300
						// + 2 = 302 px.
						for (int i = 0; i < maxDesignatedResults && i < mAdapter.getCount(); i++){
							View view = mAdapter.getView(i, null, mMediaView);
							view.measure(widthSpec, 0);
							int itemHeight = view.getMeasuredHeight();
							height += itemHeight;
						}
						// Divider height is multiplied by (rows - 1), the number of gaps between
						// the measured rows.
						height += ((ListView)mMediaView).getDividerHeight() * Math.max(0, Math.min(maxDesignatedResults, mAdapter.getCount()) - 1);
						param.height = height;
						mTopFrame.setLayoutParams(param);
	           		 }
            	}

            	// The total is formatted with the locale number format, and the label is bolded as
            	// HTML for the string templates.
            	final String totalStr = getNumberFormatInstance().format(total);
                final String labelStr = LocalizationUtils.htmlBoldify(label);
                String string;
                if (TextUtils.isEmpty(label)) {
                    if (total == 0) {
                    	string = getString(R.string.shop_search_results_desc_source_unknown_zero);
                    } else if (total == 1) {
                    	string = getString(R.string.shop_search_results_desc_source_unknown_one, totalStr);
                    } else {
                    	string = getString(R.string.shop_search_results_desc_source_unknown_many, totalStr);
                    }
                } else {
                    if (total == 0) {
                    	string = getString(R.string.shop_search_results_desc_zero, labelStr);
                    } else if (total == 1) {
                    	string = getString(R.string.shop_search_results_desc_one, totalStr, labelStr);
                    } else {
                    	string = getString(R.string.shop_search_results_desc_many, totalStr, labelStr);
                    }
                }

                if (total > 0) {
                	mTitle.setText(Html.fromHtml(string));
                } else {
                	View divider = findViewById(R.id.breadcrumb_divider);
                	if(divider != null){
                		divider.setVisibility(View.GONE);
                	}
                    mTitle.setVisibility(View.GONE);
                }

                ViewGroup.LayoutParams params = mTitle.getLayoutParams();
                if (params instanceof FrameLayout.LayoutParams) {
                	((FrameLayout.LayoutParams)params).gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
                	mTitle.setLayoutParams(params);
                	mTitle.setPadding(getResources().getDimensionPixelSize(R.dimen.shop_subheader_left_padding),
                	        mTitle.getPaddingTop(), mTitle.getPaddingRight(), mTitle.getPaddingBottom());
                }
                // Announces the title text after 400 ms so accessibility services read the count
                // once.
                if (AccessibilityUtils.isAccessibilityOn(this)) {
                    // Speak it one time.
                    Handler handler = new Handler(getMainLooper());
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mTitle.announceForAccessibility(mTitle.getText().toString());
                        }
                    }, 400);
                }

            } else {
                final SpannableStringBuilder str = new SpannableStringBuilder();
                str.append(mQuery.getLabel());
                // A negative total is shown as 0.
                if (total < 0) {
                	total = 0;
                }
                if (mQuery.getShowTotalCount() && mQuery.getProductType() != 4) {
                    final int startPos = str.length();
                    str.append(" (").append(getNumberFormatInstance().format(total)).append(')');
                    str.setSpan(new AbsoluteSizeSpan((int)getResources().getDimension(R.dimen.result_title_text_size)), startPos, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                mTitle.setText(str);
            }
			// Passes the absolute total to the adapter after the title is built.
			if (mAdapter != null) {
			    mAdapter.setTotal(mQuery.getAbsoluteTotal());
			}
		}
	}

	/**
	 * setSelection keeps the current first visible row; newView drops the old list from the frame.
	 * A non-empty cursor puts a list in the frame and hides the shop no-result text; a null or
	 * empty cursor hides the frame and shows that text instead.
	 */
	private void updateMediaView(boolean setSelection, boolean newView){
		int pos = 0;
		if(mMediaView != null && setSelection){
			pos = mMediaView.getFirstVisiblePosition();
		}

		if(newView){
			if(mMediaView != null){
				mTopFrame.removeView(mMediaView);
			}
			mMediaView = null;
		}

		if (mCursor != null && mCursor.getCount() != 0) {

			if (newView || mMediaView == null) {
				// Clears the frame's other children before adding the newly created list.
				createMediaView();
				for(int index = 0; index <mTopFrame.getChildCount(); index++){
					mTopFrame.removeView(mTopFrame.getChildAt(index));
				}
				 mTopFrame.addView(mMediaView);
				 mMediaView.setClipChildren(true);
			}
			mMediaView.setSelection(pos);

			showNoResultsView(false);

			mTopFrame.setVisibility(View.VISIBLE);
		} else {
			mTopFrame.setVisibility(View.GONE);
			showNoResultsView(true);
		}
	}

	/**
	 * Creates the shop list: an EpdListView without a scrollbar in appliance mode, otherwise a
	 * ListView with a divider. mAdapter must already exist, because it is configured and wrapped
	 * in LimitedItemsAdapter here.
	 */
	private void createMediaView(){
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if(EpdUtils.isApplianceMode()){
			mMediaView = new EpdListView(this);
			mMediaView.setVerticalScrollBarEnabled(false);
			((EpdListView)mMediaView).setNoScroll(NookApplication.hasFeature(29));
		} else {
			mMediaView = new ListView(this);
		}
		if(!(mMediaView instanceof EpdListView)){
			((ListView)mMediaView).setDividerHeight(1);
			((ListView)mMediaView).setDivider(getResources().getDrawable(R.drawable.bn_horizontal_divider));
		}

	    mAdapter.setLayout(1);
	    mAdapter.setAsyncBinderEnable(false);
		lp.gravity = Gravity.LEFT;
		lp.leftMargin = lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.search_suggestion_horizontal_margin);
		mMediaView.setLayoutParams(lp);
	    mMediaView.setAdapter(new LimitedItemsAdapter(mAdapter, getResources().getInteger(R.integer.mixed_result_max_group_count)));
	    mMediaView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
	    // Records the touched list, plays the release animation on up or cancel, and passes every
	    // event to the gesture detector.
	    mMediaView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				mLastTouchedView = (AdapterView)v;
				if(((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
				  || ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL)){

					if(mLastTouchedProductView != null){
						if(mLastTouchedProductView instanceof ProductView2) {
							((ProductView2) mLastTouchedProductView).startReleaseAnimation();
						}
					}
				}
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}

	/**
	 * Shows the shop no-result text with the query filled in; the shop "more" button is visible
	 * only when that text is hidden.
	 */
	private void showNoResultsView(boolean show){
		if(show){
			String emptySearchStringFormat = getString(R.string.search_no_result );
			String searchString = String.format(emptySearchStringFormat, mQueryString);
			mShopZeroDesc.setVisibility(View.VISIBLE);
			mShopZeroDesc.setText(searchString);
		} else {
			mShopZeroDesc.setVisibility(View.GONE);
		}
		mShopMoreButton.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * Opens shop product details for the given ean; the position is not used.
	 */
	public void onArticleSelected(String ean, int position) {
		LaunchUtils.launchShopProductDetailsActivity(this, ean);
	}

	private boolean isForegroundActivity() {
		return mForeground;
	}

	/**
	 * Wishlist queries use a JoinedCursor whose first joined cursor holds the products, and that
	 * cursor counts as null when its row is empty. Other queries cast mCursor directly, and the
	 * result is null when there is no cursor.
	 */
	private SmartProductCursor getSmartProductCursor(){
		SmartProductCursor smartProductCursor = null;
		if(mCursor != null) {
			if(mQuery.isWishList()){
				JoinedCursor joinedCursor = (JoinedCursor)mCursor;
				smartProductCursor = (SmartProductCursor)joinedCursor.getJoinedCursor(0);
				if(joinedCursor.isEmptyRow(smartProductCursor)){
					smartProductCursor = null;
				}
			} else {
				smartProductCursor = (SmartProductCursor)mCursor;
			}
		}
		return smartProductCursor;
	}

	/**
	 * Receives the fetch callbacks for one run of mQuery and applies them to this activity's
	 * cursor, adapter and views.
	 */
	private class GetResultsTaskDelegator extends AbstractGetResultsTaskDelegator {

		public GetResultsTaskDelegator(BnCloudRequestSvcManager bncrSvcManager, ShopQuery query, ContentResolver contentResolver) {
			super(bncrSvcManager, query, contentResolver);
		}

		/**
		 * Closes the previous cursor and stores the new one. The first cursor creates the adapter
		 * and a new list; later cursors are swapped in and keep the scroll position. The title and
		 * total are then refreshed. If the activity is finishing, the new cursor is closed and no
		 * views are touched.
		 */
		@Override
		protected void onCursorObtained(Cursor cursor) {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
			mCursor = cursor;

			if (!isFinishing()) {
				if (mAdapter == null) {
					mAdapter = new ResultsCursorAdapter(MixedResultsActivity.this, mCursor, 0, mQuery.getQueryType() == ShopQuery.QueryType.CustomList);
					updateMediaView(false, true);

				}
				else{
					mAdapter.changeCursor(mCursor);
					updateMediaView(true, false);
				}
				if(EpdUtils.isApplianceMode() && mMediaView != null) {
					mAdapter.setProductViewHeight(getResources().getDimensionPixelSize(R.dimen.mixed_results_product_view_height));
				}
				mAdapter.setQuery(mQuery);

				updateTitle();
				// The total is only set on the adapter for the first page.
				if (mQuery.getOffset() == 0) {
				    mAdapter.setTotal(mQuery.getAbsoluteTotal());
				}

				LocalyticsUtils.getInstance().searchData.stopSearchCompletedTimer();
			} else if (cursor != null) {
				cursor.close();
			}
		}

		/**
		 * Hides the shop no-result text and resets paging to the first 30 rows. It then detaches
		 * the old cursor from the adapter, or closes it directly when no adapter holds it yet.
		 */
		@Override
		protected void onPreExecute() {
			showNoResultsView(false);

			mQuery.setLimit(30);
			mQuery.setOffset(0);

			if (mAdapter != null) {
				mAdapter.changeCursor(null);
			} else {
				if (mCursor != null) {
					mCursor.close();
				}
			}
		}

		@Override
		protected void onPreCloudFetch() {
		}

		/**
		 * Shows the shop no-result text, then hands the error to processError along with whether
		 * the screen is visible.
		 */
		@Override
		protected void onError(CloudRequestError cre) {
			showNoResultsView(true);
			processError(cre, isForegroundActivity());
		}


	}

	/**
	 * Caps the wrapped adapter's row count without changing anything else it reports; with a cap
	 * of 3, ten rows report 3 and two rows report 2.
	 */
	private class LimitedItemsAdapter extends AdapterWrapper {

		private final int kMaxCount;

		public LimitedItemsAdapter(ListAdapter adapter, int maxCount) {
			super(adapter);
			kMaxCount = maxCount;
		}

		@Override
		public int getCount() {
			int count = super.getCount();
			if (count > kMaxCount) {
				count = kMaxCount;
			}

			return count;
		}

	}
}
