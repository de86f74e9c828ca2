/*
 * Shows shop products from a cloud query (search, browse, curated list, or a wishlist or history
 * custom list) in a list or grid, with spinners for filtering, sorting and language. Once the
 * cloud request handler is ready, processResultsIntent turns intent extras into mQuery and calls
 * getResults. getResults replaces the GetResultsTaskDelegator, whose callbacks reset paging, swap
 * the returned cursor into ResultsCursorAdapter, rebuild the media view and refresh the title. The
 * media view wraps that adapter in ResultsEndlessAdapter, which adds spacer and filler rows and
 * asks the activity for more pages through onFetchMoreData. In appliance mode the list is paged
 * four products at a time through a footer view and page keys. Touches go through a gesture
 * detector that finds the product under the finger and opens its details.
 */
package com.lorvoro.lib.shop;

import com.bn.nook.constants.ShopConstants;
import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.search.GpbSearch.SortOrder;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.JoinedCursor;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.ShopQuery.QueryType;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.product.SmartProductCursor;
import com.bn.nook.model.profile.AbstractGetProfilesDataTask;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profile.ProfileInfo;
import com.bn.nook.util.AccessibilityUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.CrittercismUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.views.NookGestureDetector;
import com.bn.nook.widget.EndlessAdapter;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;
import com.lorvoro.lib.epdcommon.EpdPageKeyEventInterface;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.epdcommon.view.EpdListView;
import com.lorvoro.lib.epdcommon.view.FixedItemsPageFlipper;
import com.lorvoro.lib.shop.adapter.ResultsCursorAdapter;
import com.lorvoro.lib.shop.adapter.ResultsCursorAdapter.CustomListListener;
import com.lorvoro.lib.shop.adapter.ResultsCursorAdapter.ViewContainer;
import com.lorvoro.lib.shop.common.cloud.AbstractGetResultsTaskDelegator;
import com.lorvoro.lib.shop.common.util.ShopUtil;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.AnalyticsUtils;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.usage.LocalyticsUtils.ScreenType;
import com.lorvoro.usage.LocalyticsUtils.SearchData.ActionSelected;
import com.lorvoro.usage.LocalyticsUtils.SearchData.FilterMethod;
import com.lorvoro.usage.LocalyticsUtils.SearchData.LanguageMethod;
import com.lorvoro.util.LocalizationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultsActivity extends ShopMainActivity implements EpdPageKeyEventInterface {

    /**
     * Indexed directly by the filter spinner position: position 0 gives -1 and positions 1 to 4
     * give 1, 2, 3 and 7, each passed to mQuery.setProductType. The listener's analytics switch
     * uses the same positions, so both must stay aligned.
     */
    protected static final int[] PRODUCT_FILTER_OPTIONS = { -1, 1, 2, 3, 7 };
    /**
     * Holds enum ordinals indexed by sort spinner position; the listener turns the chosen ordinal
     * back into a SortOrder with SortOrder.valueOf(int), so this order decides which sort each
     * spinner entry applies.
     */
    protected static final int[] SORT_OPTIONS = { SortOrder.RELEVANCE.ordinal(), SortOrder.SALESRANK_ASC.ordinal(),
            SortOrder.TITLE_ASC.ordinal(), SortOrder.TITLE_DESC.ordinal(), SortOrder.PRICE_ASC.ordinal(),
            SortOrder.PRICE_DESC.ordinal(), SortOrder.PUBLICATION_DATE_DESC.ordinal(),
            SortOrder.PUBLICATION_DATE_ASC.ordinal() };
    /**
     * Indexed by language spinner position and passed to mQuery.setLanguage. The listener maps the
     * same positions to analytics labels (position 3 gives "fr" and FRENCH), so both orders must
     * match the spinner entries.
     */
    protected static final String[] LANGUAGE_OPTIONS = { "", "nl", "en", "fr", "de", "it", "pt", "ru", "es" };

    private static final String TAG = ResultsActivity.class.getSimpleName();

    /**
     * Copied from the shared analytics cloud context in onResume and sent with every
     * reportSearchUsed call from this activity.
     */
    public final Map localyticsCloudData = new HashMap();
    /**
     * String resource for the action bar title, chosen in processResultsIntent; Search sets it to
     * -1, and only values above 0 are applied.
     */
    private int mInitTitleId;
    /**
     * Height of one product row in appliance mode, computed in onCursorObtained so four rows fill
     * the frame; it stays 0 until then, and updateTitle uses it to size the footer filler.
     */
    private int mProductViewHeight;
    private Spinner mFilterDropDown;
    private Spinner mWishListDropDown;
    /**
     * Stays null until processResultsIntent builds it, and onError sets it back to null after a
     * failed first load; the spinner listeners and onPrepareOptionsMenu check for null before
     * using it.
     */
    private ShopQuery mQuery;

    // Need to call close() methods of both Cursor and AbstractGetProfilesDataTask.Holder
    private Cursor mCursor;
    /**
     * Holds the profile list that the wishlist spinner's listener reads by position, so it must
     * stay open while that spinner shows it.
     */
    private AbstractGetProfilesDataTask.Holder mProfileData;

    private FrameLayout mTopFrame;
    private TextView mTitle;
    private TextView mNoResultsView1;
    /**
     * onCreate makes this view visible without a null check, so onContentViewAdded must have
     * assigned it by then.
     */
    private View mProgress;
    /**
     * Optional header above the results; when the layout has none, slide animations and the top
     * spacer padding are skipped.
     */
    private View mScrollHeader;
    /**
     * Rebuilt by updateTitle in appliance mode with the current page count; onResume resets its
     * refresh counter.
     */
    private FixedItemsPageFlipper mPageFlipper;
    private EpdListFooterView mFooterView;
    /**
     * Menu item whose icon shows whether the current profile's wishlist is empty; it is null when
     * the menu has none or when viewing the wishlist itself.
     */
    private MenuItem mWishlistItem;

    private ResultsCursorAdapter mAdapter;
    /**
     * At most one count task runs at a time: updateWishlistIcon cancels the previous task and
     * onPause cancels the current one.
     */
    private AsyncTask<Void, Void, Boolean> mWishlistNumberTask;
    private AbstractGetProfilesDataTask mProfileDataTask;

    private Animation mSlideUp;
    private Animation mSlideDown;
    /**
     * ListView, appliance list view or GridView built by createMediaView; it is replaced whenever
     * updateMediaView is asked to reset the view.
     */
    private AbsListView mMediaView;
    /**
     * Only one delegator is kept: getResults cancels the previous one before creating the next, so
     * results of an outdated query are not applied.
     */
    private GetResultsTaskDelegator mGetResultsTaskDelegator;

    /**
     * Reset to SUCCESS before each new query and set by onError; hasError compares against
     * SUCCESS, and that result decides whether the endless adapter shows its error row.
     */
    private CloudRequestExecutor.Resolution mCloudRequestResolution = CloudRequestExecutor.Resolution.SUCCESS;
    /**
     * True from onPreCloudFetch until a cursor arrives; onFetchMoreData refuses to start another
     * page request while it is set.
     */
    private boolean mFetching = false;
    private boolean mInitialFetch = true;
    /**
     * Profile whose wishlist is shown; -1 until the profile task copies the query's profile id.
     */
    private long mCurrentWishListProfile = -1L;
    private NookGestureDetector mGestureDetector;
    /**
     * Child view under the last gesture, found by handleMediaContentGesture; it is null when the
     * touch hit no row.
     */
    private View mLastTouchedProductView;
    /**
     * List or grid that received the last touch, recorded by the media view's touch listener so
     * gestures can be hit-tested against it.
     */
    private AdapterView mLastTouchedView;
    /**
     * Read from the "search_results" extra, true when absent; it decides whether the action bar
     * shows the query text and whether requiresConnectionNow asks for a connection at once.
     */
    private boolean mSearchResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "user_query" extra is absent for browse and list launches, so this may be null; it
        // is shown as the title only for search results.
        final String queryString = getIntent().getStringExtra("user_query");
        CrittercismUtils.leaveBreadcrumb("Search for: " + queryString);
        mSearchResult = getIntent().getBooleanExtra("search_results", true);
        final ActionBar ab = getActionBar();
        if (mSearchResult) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(queryString);
        }

        // Appliance mode hides the home icon and applies its own action bar padding.
        if (EpdUtils.isApplianceMode()) {
            ab.setDisplayShowHomeEnabled(false);
            NookStyle.applyActionBarPaddingForEpd(ResultsActivity.this, true);
        }

        setupGestureListener();
        mProductViewHeight = 0;

        // setup the drop down spinner for the filters
        mFilterDropDown = (Spinner) findViewById(R.id.filter_spinner);
        // Appliance mode loads a different entry array, but the listener still indexes
        // PRODUCT_FILTER_OPTIONS by position, so both arrays must list entries in that same order
        // up to their length.
        int arrayResId = R.array.filter_array;
        if (EpdUtils.isApplianceMode()) {
            arrayResId = R.array.filter_without_catalogs_array;
        }
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, arrayResId,
                R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mFilterDropDown.setAdapter(adapter);
        mFilterDropDown.setSelection(0);
        // Records the default filter for analytics before any selection, because the listener
        // below records nothing until mQuery exists.
        LocalyticsUtils.getInstance().searchData.mFilterMethod = FilterMethod.ALL_RESULTS.toString();
        mFilterDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Spinners report a selection when first laid out; the null check skips those
                // reports made before processResultsIntent has built mQuery.
                if (mQuery != null) {
                    int[] options = PRODUCT_FILTER_OPTIONS;
                    String filterString = FilterMethod.ALL_RESULTS.toString();
                    // Selecting position 2 sets product type 2 and logs MAGAZINES; position 0 sets
                    // -1 and logs ALL_RESULTS.
                    mQuery.setProductType(options[pos]);
                    switch (pos) {
                        case 1:
                            filterString = FilterMethod.BOOKS.toString();
                            break;
                        case 2:
                            filterString = FilterMethod.MAGAZINES.toString();
                            break;
                        case 3:
                            filterString = FilterMethod.NEWSPAPERS.toString();
                            break;
                        case 4:
                            filterString = FilterMethod.CATALOGS.toString();
                            break;
                        case 0:
                        default:
                            filterString = FilterMethod.ALL_RESULTS.toString();
                            break;
                    }

                    LocalyticsUtils.getInstance().searchData.mFilterMethod = filterString;
                    mQuery.setUseCloudFilterOnly(false);
                    // getResults starts a fresh request, and its onPreExecute resets offset and
                    // limit, so a filter change always reloads from the first page.
                    getResults();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // setup the drop down spinner for the sort types
        final Spinner sortSpinner = (Spinner) findViewById(R.id.sort_spinner);
        adapter = ArrayAdapter.createFromResource(this, R.array.sort_array, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (mQuery != null) {
                    // Choosing position 4 reads PRICE_ASC's ordinal from SORT_OPTIONS and converts
                    // it back to PRICE_ASC for the query.
                    SortOrder sort = SortOrder.valueOf(SORT_OPTIONS[pos]);

                    mQuery.setUseCloudFilterOnly(false);
                    mQuery.setSortType(sort);
                    getResults();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // language filter
        final Spinner languageSpinner = (Spinner) findViewById(R.id.language_spinner);
        adapter = ArrayAdapter.createFromResource(this, R.array.language_array, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(adapter);
        languageSpinner.setSelection(0);
        // Records the default language for analytics, matching the selection of position 0 made
        // just above.
        LocalyticsUtils.getInstance().searchData.mLanguageMethod = LanguageMethod.ALL_LANGUAGES.toString();

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (mQuery != null) {
                    mQuery.setUseCloudFilterOnly(false);
                    // The query language is set before the analytics label, but both come from the
                    // same position, so they always describe the same choice.
                    mQuery.setLanguage(LANGUAGE_OPTIONS[pos]);
                    String languageString = LanguageMethod.ALL_LANGUAGES.toString();
                    switch (pos) {
                        case 1:
                            languageString = LanguageMethod.DUTCH.toString();
                            break;
                        case 2:
                            languageString = LanguageMethod.ENGLISH.toString();
                            break;
                        case 3:
                            languageString = LanguageMethod.FRENCH.toString();
                            break;
                        case 4:
                            languageString = LanguageMethod.GERMAN.toString();
                            break;
                        case 5:
                            languageString = LanguageMethod.ITALIAN.toString();
                            break;
                        case 6:
                            languageString = LanguageMethod.PORTUGUESE.toString();
                            break;
                        case 7:
                            languageString = LanguageMethod.RUSSIAN.toString();
                            break;
                        case 8:
                            languageString = LanguageMethod.SPANISH.toString();
                            break;
                        case 0:
                        default:
                            languageString = LanguageMethod.ALL_LANGUAGES.toString();
                            break;
                    }
                    LocalyticsUtils.getInstance().searchData.mLanguageMethod = languageString;
                    getResults();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mScrollHeader = findViewById(R.id.scroll_header);

        if (mScrollHeader != null) {
            // setFillAfter(true) keeps the header where each animation ends, so it stays hidden or
            // shown after the slide finishes.
            mSlideUp = AnimationUtils.loadAnimation(this, R.anim.slide_down_exit);
            mSlideUp.setFillAfter(true);
            mSlideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down_enter);
            mSlideDown.setFillAfter(true);
        }

        mFooterView = (EpdListFooterView) findViewById(R.id.list_footer_view);
        // Footer buttons start disabled; outside appliance mode the footer is hidden, because only
        // appliance mode pages the list.
        mFooterView.setButtonMode(EpdListFooterView.ButtonMode.DISABLE);
        if (!EpdUtils.isApplianceMode()) {
            mFooterView.setVisibility(View.GONE);
        }

        // Starts with the no-results message hidden and the progress indicator showing until the
        // first fetch returns.
        showNoResultsView(false);
        mProgress.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onInStoreSessionStateChange(boolean started) {
        // Redraw the adapter
        if (mAdapter != null) {
            // Rebinding every row lets product views reflect the changed in-store session state.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilding the media view from scratch recomputes layout-dependent values such as grid
        // columns and spacer rows for the new configuration; with no cursor it shows the
        // no-results view instead.
        updateMediaView(false, true);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onLockerCacheRefreshed() {
        // Redraw the adapter
        if (mAdapter != null) {
            // Rebinding every row lets product views pick up the refreshed locker cache.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean rc;
        // Before a query exists the menu is left as the base class builds it;
        // onCloudRequestHandlerReady invalidates the menu once the query is set.
        if (mQuery == null) {
            rc = super.onPrepareOptionsMenu(menu);
        }
        else {
            mWishlistItem = menu.findItem(R.id.action_wishlists);
            if (mQuery.getQueryType() == QueryType.CustomList) {
                // For the wishlist custom list the wishlist action is removed, because it is
                // already shown; any other custom list removes the history action.
                if (mQuery.getId() == CustomList.WishList.ordinal()) {
                    menu.removeItem(R.id.action_wishlists);
                    mWishlistItem = null;
                }
                else {
                    menu.removeItem(R.id.action_history);
                }
            }
            // Refresh is removed whenever a query exists, and the wishlist icon is then updated
            // asynchronously.
            menu.removeItem(R.id.action_refresh);
            updateWishlistIcon();
            rc = super.onPrepareOptionsMenu(menu);
        }

        return rc;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean rc;
        // The up button finishes the activity, records a CANCEL action for the search analytics
        // and applies the finish transition.
        if (item.getItemId() == android.R.id.home) {
            finish();
            LocalyticsUtils.getInstance().searchData.mAction = ActionSelected.CANCEL;
            CommonLaunchUtils.overrideFinishTransition(this);
            rc = true;
        }
        else {
            rc = super.onOptionsItemSelected(item);
        }

        return rc;
    }

    private void updateWishlistIcon() {
        if (mWishlistItem != null) {
            // Cancelling the previous task keeps an older count from overwriting the icon after a
            // newer one.
            if (mWishlistNumberTask != null) {
                mWishlistNumberTask.cancel(true);
                mWishlistNumberTask = null;
            }

            mWishlistNumberTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(final Void... params) {
                    // Runs off the UI thread: reads the current profile, then its wishlist count
                    // through the ContentResolver, and reports only whether the count is above
                    // zero.
                    final long profileId = Profile.getCurrentProfileInfo(getContentResolver()).getId();
                    final int count = Profile.getWishListCount(getContentResolver(), profileId);
                    return count > 0;
                }

                @Override
                protected void onPostExecute(final Boolean hasWishlist) {
                    // The icon is not touched once the activity is finishing.
                    if (!isFinishing()) {
                        mWishlistItem.setIcon(hasWishlist ? R.drawable.bn_ic_shop_sys_wishlist_notempty
                                : R.drawable.bn_ic_shop_sys_wishlist);
                    }
                }
            };

            mWishlistNumberTask.execute();
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.results;
    }

    @Override
    protected void onContentViewAdded(final Bundle savedInstanceState) {
        // Other methods use these views without null checks (mTitle in updateTitle,
        // mNoResultsView1 in showMessageView), so they must be found here before any results
        // arrive.
        mTopFrame = (FrameLayout) findViewById(R.id.top_frame_content);
        mTitle = (TextView) findViewById(R.id.breadcrumb);
        mNoResultsView1 = (TextView) findViewById(R.id.no_results_found);
        mProgress = findViewById(R.id.large_progress);
    }

    @Override
    protected boolean requiresConnectionNow() {
        // Launches with "search_results" set to false ask for a connection at once; search
        // launches do not.
        return !mSearchResult;
    }

    /**
     * Spinner adapter over profiles for choosing whose wishlist to show; item ids are profile ids.
     */
    private class ProfileAdapter extends ArrayAdapter<ProfileInfo> {
        private final LayoutInflater kLayoutInflater;

        public ProfileAdapter(Context context, List<ProfileInfo> profileList) {
            super(context, R.layout.simple_dropdowntextview_list_item, profileList);
            kLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = kLayoutInflater.inflate(R.layout.simple_dropdowntextview_list_item, parent, false);
            }

            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            if (tv != null) {
                final ProfileInfo info = getItem(position);
                // Runs a wishlist count query through the ContentResolver on the UI thread for
                // each bind; a count of 3 makes the collapsed text the first name followed by "
                // (3) ".
                final int count = Profile.getWishListCount(getContentResolver(), info.getId());
                final StringBuilder sb = new StringBuilder(info.getFirstName());
                sb.append(" (" + count + ") ");
                tv.setText(sb);
            }

            return convertView;
        }

        @Override
        public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = kLayoutInflater.inflate(R.layout.simple_dropdowntextview_list_item, parent, false);
            }

            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            if (tv != null) {
                final ProfileInfo info = getItem(position);
                // Drop-down rows show only the first name, without the count.
                tv.setText(info.getFirstName());
            }
            return convertView;
        }

        @Override
        public long getItemId(final int position) {
            final ProfileInfo info = getItem(position);
            return info.getId();
        }
    }

    /**
     * Wraps ResultsCursorAdapter and shifts positions by mHeaderCount: leading spacer rows keep
     * the first products below the scroll header, and in appliance mode one trailing row fills out
     * the last page. Wrapped position = adapter position - mHeaderCount.
     */
    private class ResultsEndlessAdapter extends EndlessAdapter {

        private int mHeaderCount = 0;
        /**
         * Number of empty slots on the last appliance page; any value above 0 adds exactly one
         * footer row, sized by mFooterViewHeight.
         */
        private int mFooterCount = 0;
        private int mFooterViewHeight;
        private final int kTopPadding;

        public ResultsEndlessAdapter(final Context context, final AbsListView list, final ListAdapter wrapped,
                                     final int pendingResource, final int errorResource, final int topPadding) {
            super(context, wrapped, pendingResource, errorResource);
            kTopPadding = topPadding;
            // Spacers are added only when there is top padding and never in appliance mode; a grid
            // needs one spacer per column so the first product starts a new row, a list needs one.
            if (kTopPadding > 0) {
                if (EpdUtils.isApplianceMode()) {
                    mHeaderCount = 0;
                }
                else {
                    if (list instanceof GridView) {
                        mHeaderCount = getContext().getResources().getInteger(
                                R.integer.results_grid_view_num_columns);
                    }
                    else {
                        mHeaderCount = 1;
                    }
                }
            }
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            Log.d(TAG, "getView: position = " + position + ", super.getCount() = " + super.getCount() + ". getCount() = " + getCount());
            final View productView;
            if (!EpdUtils.isApplianceMode()) {
                if (mHeaderCount > 0) {
                    // Positions before mHeaderCount get a blank view as tall as the scroll header.
                    if (position < mHeaderCount) {
                        // create/use a new empty view to hide the top of
                        // the listview if necessary.
                        productView = new View(getContext(), null);
                        productView.setLayoutParams(new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT, kTopPadding));
                    }
                    else {
                        // only reuse the convertView if it is a product view
                        productView = super.getView(position - mHeaderCount,
                                convertView instanceof ProductView2 ? convertView : null, parent);
                    }
                }
                else {
                    // With no spacer rows, positions pass straight through to the wrapped adapter.
                    productView = super.getView(position, convertView, parent);
                }
            }
            else {
                // With mHeaderCount 0 and super.getCount() 10, position 10 is the footer row,
                // since only positions 0 to 9 belong to the wrapped adapter.
                if (mFooterCount > 0 && position > super.getCount() + mHeaderCount - 1) {
                    // footer
                    if (hasMoreData()) {
                        // While more pages exist, the footer row delegates to the wrapped
                        // adapter's last position instead of drawing filler.
                        productView = super.getView((super.getCount() - 1), convertView, parent);
                    }
                    else {
                        // With no more data, a blank view of mFooterViewHeight fills the empty
                        // slots so the last page keeps four rows' height.
                        productView = new View(getContext(), null);
                        productView.setLayoutParams(new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT, mFooterViewHeight));
                    }
                }
                else {
                    // only reuse the convertView if it is a product view
                    productView = super.getView(position - mHeaderCount,
                            convertView instanceof ProductView2 ? convertView : null, parent);
                }
            }

            return productView;

        }

        @Override
        public int getItemViewType(final int position) {
            final int rc;
            // the getItemViewType() method is interplay with getView()
            //  - when position < mHeaderCount, its an empty spacer view at the top
            //  - when position > super.getCount() + mHeaderCount - 1, its a filler view at the bottom
            if ((mHeaderCount > 0 && position < mHeaderCount) ||
                    (mFooterCount > 0 && position > super.getCount() + mHeaderCount - 1)) {
                // -2 is AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER; list views do not recycle
                // views of negative type, so spacer and filler views are not handed back as
                // convertView for product rows.
                rc = -2;
            }
            else {
                rc = super.getItemViewType(position);
            }
            return rc;
        }

        @Override
        public int getViewTypeCount() {
            // One extra type is declared for the spacer and filler rows.
            return super.getViewTypeCount() + 1;
        }

        @Override
        public boolean isEnabled(final int position) {
            final boolean rc;
            if ((mHeaderCount > 0 && position < mHeaderCount)) {
                rc = true;
            }
            else if ((mFooterCount > 0 && position > super.getCount() + mHeaderCount - 1)) {
                // The footer row is disabled so it cannot be clicked or selected.
                rc = false;
            }
            else {
                // Real rows defer to the wrapped adapter at the shifted position.
                rc = super.isEnabled(position - mHeaderCount);
            }
            return rc;
        }

        @Override
        public Object getItem(final int position) {
            final Object item;
            if (mHeaderCount > 0 && position < mHeaderCount) {
                // Spacer rows carry no item.
                item = null;
            }
            else if (mFooterCount > 0 && position > super.getCount() + mHeaderCount - 1) {
                // the footer.
                if (hasMoreData()) {
                    if (position > super.getCount() + mHeaderCount - 1) {
                        // While more data is pending, the footer row reports the last wrapped
                        // item.
                        item = super.getItem(super.getCount() - 1);
                    }
                    else {
                        item = null;
                    }
                }
                else {
                    item = null;
                }
            }
            else {
                item = super.getItem(position - mHeaderCount);
            }

            return item;
        }

        @Override
        public long getItemId(final int position) {
            final long rc;
            if (mHeaderCount > 0) {
                if (position < mHeaderCount) {
                    // Spacer rows report id 0, and any non-spacer position reports Long.MIN_VALUE
                    // while the wrapped adapter is empty.
                    rc = 0;
                }
                else {
                    if (super.getCount() == 0) {
                        rc = Long.MIN_VALUE;
                    }
                    else {
                        if (mFooterCount > 0
                                && position > super.getCount() + mHeaderCount - 1) {
                            // the footer.
                            rc = super.getItemId(super.getCount() - 1);
                        }
                        else {
                            rc = super.getItemId(position - mHeaderCount);
                        }
                    }
                }
            }
            else {
                if (mFooterCount > 0
                        && position > super.getCount() + mHeaderCount - 1) {
                    // the footer.
                    rc = super.getItemId(super.getCount() - 1);
                }
                else {
                    rc = super.getItemId(position);
                }
            }
            return rc;
        }

        @Override
        public int getCount() {
            // With 30 wrapped rows, one list spacer and no footer, this is 31; in appliance mode
            // with filler slots it is 30 + 0 + 1 = 31.
            return super.getCount() + mHeaderCount + (mFooterCount > 0 ? 1 : 0);
        }

        @Override
        protected void onFetchMoreData() {
            // Delegates to the activity, which starts a request only when no fetch is running.
            ResultsActivity.this.onFetchMoreData();
        }

        @Override
        protected boolean hasMoreData() {
            // More data exists while the cursor is open and has fewer rows than the query total,
            // or the total is negative: 30 rows of 95 gives true, 30 of 30 gives false; with no
            // query an open cursor counts as having more.
            return (mCursor != null && !mCursor.isClosed()
                    && (mQuery == null || mCursor.getCount() < mQuery.getAbsoluteTotal() || mQuery.getAbsoluteTotal() < 0));
        }

        @Override
        protected boolean hasError() {
            // The error row is shown whenever the last cloud request did not end in SUCCESS.
            return ResultsActivity.this.hasError();
        }

        @Override
        protected View getPendingView(final ViewGroup parent) {
            View pendingView = super.getPendingView(parent);
            if (mFooterCount > 0) {
                ViewGroup.LayoutParams params = pendingView.getLayoutParams();
                Log.d(TAG, "getPendingView: mFooterCount = " + mFooterCount + ", mFooterViewHeight = " + mFooterViewHeight);
                // In appliance mode the loading row is stretched to the footer height so the last
                // page keeps its size.
                params.height = mFooterViewHeight;
                pendingView.setLayoutParams(params);
                pendingView.requestLayout();
            }
            return pendingView;
        }

        @Override
        protected View getErrorView(final ViewGroup parent) {
            View errorView = super.getErrorView(parent);
            if (mFooterCount > 0) {
                ViewGroup.LayoutParams params = errorView.getLayoutParams();
                Log.d(TAG, "getErrorView: mFooterCount = " + mFooterCount + ", mFooterViewHeight = " + mFooterViewHeight);
                // The inflated error view may have no layout params, so new ones are created at
                // the footer height.
                if (params == null) {
                    params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mFooterViewHeight);
                }
                else {
                    params.height = mFooterViewHeight;
                }
                errorView.setLayoutParams(params);
                errorView.requestLayout();
            }
            return errorView;
        }

        /**
         * Takes effect on the next getCount and getView; the adapter is not notified here.
         */
        protected void setFooterParameters(final int footerCount, final int footerHeight) {
            mFooterCount = footerCount;
            mFooterViewHeight = footerHeight;
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Without the cloud request handler nothing is fetched; onCloudRequestHandlerReady also
        // calls processResultsIntent once the handler exists.
        if (getCloudRequestHandler() != null) {
            processResultsIntent();
        }
        else {
            Log.d(TAG, "onNewIntent: CloudRequestHandler is null, do nothing...");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the search timer and marks search results as the previous screen for sign-in
        // analytics.
        LocalyticsUtils.getInstance().searchData.setStartTime();
        LocalyticsUtils.getInstance().signinData.mPreviousScreen = ScreenType.SEARCH_RESULTS;

        // The browse-history extra decides which screen the analytics session resumes as.
        final boolean isBrowseHistory = getIntent().getBooleanExtra(ScreenType.BROWSE_HISTORY.toString(), false);
        if (isBrowseHistory) {
            LocalyticsUtils.getInstance().resume(ScreenType.BROWSE_HISTORY);
        } else {
            LocalyticsUtils.getInstance().resume(ScreenType.SEARCH_RESULTS);
        }

        if (!LocalyticsUtils.getInstance().cloudContextData.isEmpty()) {
            // Shared cloud context is moved into this activity's map and then cleared, so a later
            // screen does not pick up the same entries.
            localyticsCloudData.putAll(LocalyticsUtils.getInstance().cloudContextData);
            LocalyticsUtils.getInstance().cloudContextData.clear();
        }

        final String userQuery = getIntent().getStringExtra("user_query");
        if (mSearchResult) {
            getActionBar().setTitle(userQuery);
        }

        if (mAdapter != null) {
            // view specific optimization
            if (mMediaView != null && mMediaView instanceof GridView) {
                // allow async binding in case we were paused earlier
                mAdapter.setAsyncBinderEnable(true);
            }

            mAdapter.notifyDataSetChanged();
        }
        else {
            // With a query but no adapter, the first fetch never delivered results, so it is
            // started again.
            if (mQuery != null) {
                getResults();
            }
        }

        if (mPageFlipper != null) {
            // Counters are reset on resume so a screen refresh is not carried over from before the
            // pause.
            mPageFlipper.resetRefreshCounter();
        }

        if (mMediaView != null && mMediaView instanceof EpdListView) {
            ((EpdListView)mMediaView).resetRefreshCounter();
        }
    }

    @Override
    public void onPause() {
        // Async binding is switched off for every layout while paused; onResume turns it back on
        // only for grids.
        if (mAdapter != null) {
            // disable per-view optimization
            // regardless of view
            mAdapter.setAsyncBinderEnable(false);
        }

        // Both background tasks update views in their callbacks, so they are cancelled while the
        // activity is hidden.
        if (mProfileDataTask != null) {
            mProfileDataTask.cancel(true);
            mProfileDataTask = null;
        }

        if (mWishlistNumberTask != null) {
            mWishlistNumberTask.cancel(true);
            mWishlistNumberTask = null;
        }

        if (mQuery != null) {
            // Reports the current search with position and product type -1 and "NA" product
            // fields, since no product was opened.
            LocalyticsUtils.reportSearchUsed(-1, -1, "NA", "NA", "NA", "NA", mQuery.getKeyword(),
                    mQuery.getCloudListId(), mQuery.getSortType().toString(), mQuery.getProductType(),
                    localyticsCloudData);
        }
        LocalyticsUtils.getInstance().pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clear the purchasable products cache
        Products.releasePurchasableProductCache();
        if (mMediaView != null) {
            // Detaching the adapter first stops the view from binding rows after the cursor is
            // closed below.
            mMediaView.setAdapter(null);
        }

        if (mCursor != null) {
            mCursor.close();
        }

        if (mProfileData != null) {
            mProfileData.close();
        }

        if (mGetResultsTaskDelegator != null) {
            mGetResultsTaskDelegator.cancel();
        }

        if (NookApplication.getPicasso() != null) {
            // Cancels pending image loads tagged for shop product views.
            NookApplication.getPicasso().cancelTag(ProductView2.mShopObjectTag);
        }

        if (mLastTouchedProductView != null) {
            mLastTouchedProductView = null;
        }

        if (mAdapter != null) {
            // Clearing the adapter's cursor and reference keeps later callbacks from binding rows
            // into a destroyed activity.
            mAdapter.changeCursor(null);
            mAdapter = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onCloudRequestHandlerReady() {
        // The menu is rebuilt after mQuery exists so onPrepareOptionsMenu can adjust it for the
        // query type.
        processResultsIntent();
        invalidateOptionsMenu();
    }

    private void setupGestureListener() {
        final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {

                // Hit-tests the press to find the product row under it; non-appliance mode then
                // starts its press animation.
                handleMediaContentGesture(e);
                if (mLastTouchedProductView != null) {
                    if (!EpdUtils.isApplianceMode()) {
                        if (mLastTouchedProductView instanceof ProductView2) {
                            ((ProductView2) mLastTouchedProductView).startPressAnimation();
                        }
                    }
                    Object tag = mLastTouchedProductView.getTag();
                    if (tag instanceof ViewContainer) {
                        Log.d(TAG, "onDown: title = " + ((ViewContainer)tag).title);
                    }
                }

                // Returning false on every gesture leaves the touch for the list view's own
                // scrolling and selection.
                return false;
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent event) {

                // With the debug trigger on, a tap shows the tapped product's metadata instead of
                // opening it; each missing tag, a non-product tag or a closed cursor ends the tap
                // with no action.
                if (isDebugTriggerOn())
                {
                    Object tag = mLastTouchedProductView != null ? mLastTouchedProductView.getTag() : null;
                    if (tag == null)
                        return false;

                    if (!(tag instanceof ViewContainer))
                        return false;

                    if (mCursor == null || mCursor.isClosed())
                        return false;

                    final ViewContainer vc = (ViewContainer) tag;

                    SmartProductCursor smartProductCursor = getSmartProductCursor();
                    if(smartProductCursor != null) {
                        // vc.position indexes the product cursor; for a wishlist,
                        // getSmartProductCursor returns null on an empty joined row and nothing is
                        // shown.
                        Product product = Products.newCachedPurchasableProductFromCursorAtPosition(smartProductCursor, vc.position);
                        if (product != null) {
                            Products.showProductMetadata(product, ResultsActivity.this);
                        }
                    }
                } else {
                    // The hit test runs again at the lift point, because the finger may have moved
                    // since the press.
                    handleMediaContentGesture(event);

                    if (mLastTouchedProductView != null) {
                        if (mLastTouchedProductView instanceof ProductView2)
                        ((ProductView2) mLastTouchedProductView).startReleaseAnimation();

                        Object tag = mLastTouchedProductView.getTag();
                        if (tag != null) {
                            if (tag instanceof ViewContainer) {
                                final ViewContainer vc = (ViewContainer) tag;
                                Log.d(TAG, "onSingleTapUp: title = " + vc.title);

                                LocalyticsUtils.getInstance().searchData.mAction = ActionSelected.OPEN_PRODUCT;
                                LocalyticsUtils.getInstance().searchData.mResultSectionSelected = "STORE";

                                // Only product type 2 reports its subscription EAN; every other
                                // type reports "NA".
                                final String subscriptionEan = (vc.productType == 2)
                                        ?
                                        vc.subscriptionEan : "NA";
                                LocalyticsUtils.reportWishListEvent(LocalyticsUtils.WishListAction.VIEW_ITEM,
                                        vc.ean, vc.title, AnalyticsUtils.productTypeToString(vc.productType), subscriptionEan);

                                // Logs the chosen product with its row position together with the
                                // query's keyword, list, sort and product type before opening the
                                // details page.
                                LocalyticsUtils.reportSearchUsed(vc.position, vc.productType, vc.ean, vc.author, vc.title, vc.publisher,
                                        mQuery.getKeyword(), mQuery.getCloudListId(),
                                        mQuery.getSortType().toString(), mQuery.getProductType(), localyticsCloudData);

                                onArticleSelected(vc.ean, vc.position);
                            }
                        }
                    }
                }

                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                // The slide animations apply only outside appliance mode and only when a scroll
                // header exists.
                if ((!EpdUtils.isApplianceMode())) {
                    if (mScrollHeader != null) {
                        // check if the media view can scroll in the direction specified
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // canScrollList needs API 19; when the list can scroll neither way the
                            // header is left alone.
                            if (mMediaView != null && !mMediaView.canScrollList(1) && !mMediaView.canScrollList(-1)) {
                                // no scrolling available, do not do animation
                                return false;
                            }
                        }

                        // ensure there is some scrolling to do
                        if (Math.abs(distanceY) > 10.0f) {
                            // sliding under the action bar
                            if (distanceY < 0) {
                                // A negative distanceY means the finger moves down, so the header
                                // slides back in; the opposite animation is reset so hasStarted
                                // lets it run on the next direction change, and the guard stops
                                // the same slide restarting on every scroll event.
                                if (!mSlideDown.hasStarted()) {
                                    mSlideUp.reset();
                                    mSlideUp.setStartTime(0);
                                    mScrollHeader.startAnimation(mSlideDown);
                                }
                            } else {
                                if (!mSlideUp.hasStarted()) {
                                    mSlideDown.reset();
                                    mSlideDown.setStartTime(0);
                                    mScrollHeader.startAnimation(mSlideUp);
                                }
                            }

                        }
                    }
                }
                return false;
            }
        };

        mGestureDetector = new NookGestureDetector(this, gestureListener);
    }

    private void handleMediaContentGesture(final MotionEvent e) {
        final AdapterView view = mLastTouchedView;

        // Cleared first, so a touch that misses every row leaves no stale product view.
        mLastTouchedProductView = null;

        if (view == null) {
            // Unexpected
            Log.d(TAG, "Unexpected gesture, mLastTouchedView is null");
            return;
        }

        // touch can only be on a single view at any give time so we can get the
        // view based on location alone.
        final int x = (int) e.getX();
        final int y = (int) e.getY();
        // Coordinates come from the media view's own touch events, so pointToPosition gives an
        // adapter position, spacer rows included, or -1 for no row.
        final int pos = ((AbsListView) view).pointToPosition(x, y);

        Log.d(TAG, "handleMediaContentGesture at x = " + x + " y = " + y + " View = " + view.getClass().getSimpleName());
        if (pos >= 0) {
            // getChildAt takes an index among visible children: adapter position 12 with first
            // visible 10 gives child 2.
            int childViewPos = pos - view.getFirstVisiblePosition();
            Log.d(TAG, "handleMediaContentGesture: position = " + pos + ", first visible position = " + view.getFirstVisiblePosition());
            mLastTouchedProductView = view.getChildAt(childViewPos);
        }
    }

    private void processResultsIntent() {
        if (getIntent() != null) {

            // Default title, replaced for wishlists and suppressed for searches below.
            mInitTitleId = R.string.app_label_shop;
            // add user search parameters to intent
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Extras are checked in order: "user_query" builds a Search, else
                // "user_product_type" a Browse, else "curated_list_id" a curated list; the built
                // query's bundle is merged back into the intent extras.
                String sKeywords = extras.getString("user_query");
                if (sKeywords != null) {
                    ShopQuery query = new ShopQuery();
                    query.setQueryType(QueryType.Search);
                    query.setKeyword(sKeywords.trim());
                    getIntent().putExtras(query.getBundle());
                }
                else {
                    Integer productType = extras.getInt("user_product_type", -1);
                    if (productType != -1) {
                        ShopQuery query = new ShopQuery();
                        query.setQueryType(QueryType.Browse);
                        query.setProductType(productType);
                        // Types 1 to 4 get a category label from resources; any other type is
                        // browsed without one.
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
                        getIntent().putExtras(query.getBundle());
                    } else {
                        int listId = extras.getInt("curated_list_id", -1);
                        if (listId != -1) {
                            ShopQuery query = new ShopQuery(QueryType.CuratedList).setId(listId);
                            getIntent().putExtras(query.getBundle());
                        }
                    }
                }
            }

            // Clears the fetch flag, then builds mQuery from all intent extras, including those
            // merged in above.
            mFetching = false;
            mQuery = new ShopQuery(getIntent().getExtras());
            switch (mQuery.getQueryType()) {
                case Browse:
                    // Browse results hide the filter, sort and language spinners.
                    findViewById(R.id.spinners).setVisibility(View.GONE);
                    break;
                case CustomList:
                    // the user has gone to their wishlist or history
                    if (mQuery.getId() == CustomList.WishList.ordinal()) {
                        mQuery.setLabel(getString(R.string.my_wishlist));
                        mInitTitleId = R.string.shop_wishlists;
                        mTitle.setVisibility(View.GONE);
                    }
                    else {
                        mQuery.setLabel(getString(R.string.recently_viewed));
                    }

                    mQuery.setProductTypeFilterEnabled(false);
                    mQuery.setSortEnabled(false);

                    // can't filter by type or sort by field
                    findViewById(R.id.spinners).setVisibility(View.GONE);
                    break;
                case CuratedList:
                case ProductRecommendations:
                case InstantCollectionsProducts:
                    break;
                case Search:
                    // Searches set no title id, so the action bar keeps the query text set in
                    // onCreate.
                    mInitTitleId = -1;
                    break;

                default:
                    // Unknown query types close the screen without animation and return before any
                    // fetch.
                    finish();
                    overridePendingTransition(0, 0);
                    return;
            }

            // Appliance mode keeps the subheader only for custom lists.
            if (EpdUtils.isApplianceMode() && !mQuery.getQueryType().equals(QueryType.CustomList)) {
                View subHeader = findViewById(R.id.shop_subheader_bar);
                if (subHeader != null) {
                    // Hide the subheader for everything but custom lists
                    subHeader.setVisibility(View.GONE);
                }
            }

            if (mInitTitleId > 0) {
                NookStyle.applyActionBarTitle(this, getResources().getString(mInitTitleId));
            }

            getResults();
        }
    }

    private void getResults() {
        LocalyticsUtils.getInstance().searchData.setStartTime();
        if (mAdapter != null) {
            // We are going to ignore a queued rebinding job
            mAdapter.setOnContentChangedListener(null);
        }

        if (mTitle != null) {
            // The old title is cleared while the new results load.
            mTitle.setText(null);
        }

        if (mGetResultsTaskDelegator != null) {
            mGetResultsTaskDelegator.cancel();
        }
        // The delegator gets the same mQuery object, so spinner changes applied to mQuery before
        // this call are part of the request.
        mGetResultsTaskDelegator = new GetResultsTaskDelegator(getCloudRequestHandler(), mQuery, getContentResolver());
        mGetResultsTaskDelegator.getResults();
    }

    private void updateTitle() {
        if (mQuery != null) {
            // update the title and the description of that title
            final int total = mQuery.getAbsoluteTotal();
            if (TextUtils.isEmpty(mQuery.getLabel())) {
                mQuery.updateLabel();
            }
            String sourceName = mQuery.getLabel();
            if (TextUtils.isEmpty(sourceName)) {
                sourceName = "";
            }

            // Searches pick a zero, one or many message, with or without the bolded query text: a
            // total of 1 with a label uses the "one" message, filled with the formatted count and
            // the label.
            if (mQuery.getQueryType() == QueryType.Search) {
                // Search results header

                String resultNumber = getNumberFormatInstance().format(total);
                // The label is wrapped in HTML bold so Html.fromHtml renders it bold in the
                // subtitle.
                final String bolded_search_criteria = LocalizationUtils.htmlBoldify(sourceName);

                String subtitle;
                if (TextUtils.isEmpty(sourceName)) {
                    if (total == 0) {
                        subtitle = getString(R.string.shop_search_results_desc_source_unknown_zero);
                    }
                    else if (total == 1) {
                        subtitle = getString(R.string.shop_search_results_desc_source_unknown_one, resultNumber);
                    }
                    else {
                        subtitle = getString(R.string.shop_search_results_desc_source_unknown_many, resultNumber);
                    }
                }
                else {
                    if (total == 0) {
                        subtitle = getString(R.string.shop_search_results_desc_zero, bolded_search_criteria);
                    }
                    else if (total == 1) {
                        subtitle = getString(R.string.shop_search_results_desc_one, resultNumber, bolded_search_criteria);
                    }
                    else {
                        subtitle = getString(R.string.shop_search_results_desc_many, resultNumber, bolded_search_criteria);
                    }
                }

                mTitle.setText(Html.fromHtml(subtitle));

                FrameLayout.LayoutParams tlp = (FrameLayout.LayoutParams) mTitle.getLayoutParams();
                // The search subtitle is aligned left and vertically centred, with the subheader's
                // left padding.
                tlp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                mTitle.setLayoutParams(tlp);

                int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.shop_subheader_left_padding);
                mTitle.setPadding(horizontalPadding, mTitle.getPaddingTop(), mTitle.getPaddingRight(), mTitle.getPaddingBottom());

                // Announce the title if accessibility is on
                if (AccessibilityUtils.isAccessibilityOn(this)) {
                    (new Handler(getMainLooper())).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTitle.announceForAccessibility(mTitle.getText().toString());
                        }
                    }, 400);
                }


            }
            else {

                final SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(mQuery.getLabel());

                // With a label and a total of 12, the title becomes the label followed by " (12)",
                // and only the count part gets the result title text size.
                final int total2 = (total < 0) ? 0 : total;

                // The count is omitted when the query does not ask for it or its product type is
                // 4.
                if (mQuery.getShowTotalCount() && mQuery.getProductType() != 4 ) {
                    final int pos = sb.length();
                    sb.append(" (").append(getNumberFormatInstance().format(total2)).append(')');
                    sb.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(
                            R.dimen.result_title_text_size)), pos, sb.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                mTitle.setText(sb);
            }

            if (mAdapter != null) {
                mAdapter.setTotal(mQuery.getAbsoluteTotal());
            }

            if(EpdUtils.isApplianceMode()) {
                if (total > 0 && mCursor != null) {
                    TextView selectedItem = (TextView) mFilterDropDown.getSelectedView();
                    String selectedString = "";
                    if (selectedItem != null) {
                        selectedString = selectedItem.getText().toString();
                    }

                    // 4 products per page
                    int totalPages = (int) Math.ceil((double)total / 4);
                    int cursorCount = mCursor.getCount();
                    int numItemsInLastPage = 0;
                    // Despite its name, this holds the empty slots on the cursor's last page: 30
                    // rows leave 2 on the last page, so 4 - 2 = 2; a single page or a row count
                    // divisible by 4 gives 0.
                    if (totalPages > 1 && (cursorCount % 4 != 0)) {
                        numItemsInLastPage = 4 - (cursorCount % 4);
                    }
                    // The spinner's text up to its first "(" is kept and the new total is
                    // appended, so the count is replaced rather than stacked on each update.
                    int indexOfFirstParen = selectedString.indexOf("(");
                    showNoResultsView(false);
                    Log.d(TAG, "updateTitle: selectedString = " + selectedString + ", firstParenIndex = " + indexOfFirstParen);
                    Log.d(TAG, "updateTitle: total = " + total + ", totalPages = " + totalPages +
                            ", cursorCount = " + cursorCount + ", numItemsInLastPage = " + numItemsInLastPage);
                    mFooterView.setTotalPages(totalPages);
                    mFooterView.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(selectedString)) {
                        StringBuilder sb = new StringBuilder();
                        if (indexOfFirstParen >= 0) {
                            selectedString = selectedString.substring(0, indexOfFirstParen);
                        }
                        selectedItem.setText(sb.append(selectedString).append(" (").append(total).append(")").toString());
                    }

                    if (numItemsInLastPage < 4) {
                        int dividerHeight = ((ListView)mMediaView).getDividerHeight();
                        // With 2 empty slots, a 1 px divider and 200 px rows, the filler height is
                        // 1 * 1 + 200 * 2 = 401.
                        int footerViewHeight = (dividerHeight * (numItemsInLastPage - 1)) +
                                (mProductViewHeight * numItemsInLastPage);
                        Log.d(TAG, "updateTitle: footerViewHeight = " + footerViewHeight);
                        ((ResultsEndlessAdapter)mMediaView.getAdapter()).setFooterParameters(numItemsInLastPage, footerViewHeight);
                    }
                    // A new flipper is built on each update so its page count matches the new
                    // total, and the footer view pages through it.
                    mPageFlipper = new FixedItemsPageFlipper(mMediaView, totalPages, 4);
                    mFooterView.setPageInterface(mPageFlipper);
                } else {
                    // Appliance mode with no total or no cursor hides the footer and shows the
                    // no-results message.
                    mFooterView.setVisibility(View.GONE);
                    showNoResultsView(true);
                }
            }
        }
    }

    protected void updateMediaView(final boolean userScrolling, final boolean resetView) {
        // NOTE: resetView == true implies userScrolling == false
        int currentPosition = 0;

        // The first visible position is kept only when the caller asks to preserve scrolling, as
        // onCursorObtained does on later fetches; otherwise the view starts at the top.
        if (mMediaView != null && userScrolling) {
            currentPosition = mMediaView.getFirstVisiblePosition();
        }

        if (resetView) {
            if (mMediaView != null) {
                mTopFrame.removeView(mMediaView);
            }
            mMediaView = null;
        }

        // An empty or missing cursor hides the frame and shows the no-results message instead of a
        // list.
        if (mCursor == null || mCursor.getCount() == 0) {
            mTopFrame.setVisibility(View.GONE);
            showNoResultsView(true);
        }
        else {
            if (resetView || mMediaView == null) {
                createMediaView();

                for (int i = 0; i < mTopFrame.getChildCount(); i++) {
                    mTopFrame.removeView(mTopFrame.getChildAt(i));
                }
                mTopFrame.addView(mMediaView);

                mMediaView.setClipChildren(true);
            }

            // Restores the remembered position, or 0 when none was kept.
            mMediaView.setSelection(currentPosition);
            showNoResultsView(false);
            mTopFrame.setVisibility(View.VISIBLE);

            // Image loads are paused while flinging and resumed once scrolling is idle or
            // touch-driven; the listener is installed again on every call.
            mMediaView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (NookApplication.getPicasso() != null) {
                        switch (scrollState) {
                            case OnScrollListener.SCROLL_STATE_IDLE:
                            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                                NookApplication.getPicasso().resumeTag(ProductView2.mShopObjectTag);
                                break;
                            case OnScrollListener.SCROLL_STATE_FLING:
                                NookApplication.getPicasso().pauseTag(ProductView2.mShopObjectTag);
                                break;
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                }

            });
        }
    }

    private void createMediaView() {
        final FrameLayout.LayoutParams lp;
        int loadingView;
        int errorView;
        final int padding;

        // set up the margins for the new view
        padding = 0;
        errorView = R.layout.list_error_loading;
        loadingView = R.layout.list_loading;

        // View type 0 builds a grid; any other value builds a list.
        final int finalMode = ShopUtil.getViewType(this);
        switch (finalMode) {
            default: {
                if (EpdUtils.isApplianceMode()) {
                    mMediaView = new EpdListView(this);
                    mMediaView.setVerticalScrollBarEnabled(false);
                    // When this feature is present, the appliance list cannot scroll or be
                    // clicked, so moving between pages goes through the footer and page keys.
                    if (NookApplication.hasFeature(29)) {
                        ((EpdListView) mMediaView).setNoScroll(true);
                        ((EpdListView) mMediaView).disableEpdScroll();
                        mMediaView.setClickable(false);
                    }
                } else {
                    mMediaView = new ListView(this);
                }

                if (!(mMediaView instanceof EpdListView)) {
                    // manually take care of divider
                    ((ListView) mMediaView).setDividerHeight(1);
                    ((ListView) mMediaView).setDivider(getResources().getDrawable(R.drawable.bn_horizontal_divider));
                }

                mAdapter.setLayout(1);
                mAdapter.setAsyncBinderEnable(false);

                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.LEFT;
                // Lists span the frame with the suggestion margin on both sides.
                lp.leftMargin = lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.search_suggestion_horizontal_margin);

                if (EpdUtils.isApplianceMode()) {
                    ((EpdListView) mMediaView).setFooterView(mFooterView);

                    if (mScrollHeader != null) {
                        // In appliance mode the list starts below the measured scroll header and
                        // keeps a 3 px bottom margin.
                        lp.topMargin = mScrollHeader.getMeasuredHeight();
                        lp.bottomMargin = 3;
                    }
                }
            }
            break;
            case 0: {
                final GridView gv = new GridView(this);
                final Resources res = getResources();
                final int numColumns = res.getInteger(R.integer.results_grid_view_num_columns);

                gv.setHorizontalSpacing(0);
                gv.setVerticalSpacing(0);
                gv.setNumColumns(numColumns);
                gv.setScrollingCacheEnabled(false);
                gv.setGravity(Gravity.CENTER_HORIZONTAL);

                gv.setVerticalSpacing(res.getDimensionPixelSize(R.dimen.results_grid_view_vertical_spacing));
                gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                mAdapter.setLayout(0);
                mAdapter.setAsyncBinderEnable(false);
                // Grids use their own async binder delays; binding stays off until onResume
                // enables it.
                mAdapter.setAsyncBinderDelays(25, 16);

                // Grids use grid-shaped loading and error rows for the endless adapter.
                loadingView = R.layout.grid_loading;
                errorView = R.layout.grid_error_loading;
                mMediaView = gv;

                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;

            }
            break;

        }

        mMediaView.setScrollingCacheEnabled(false);
        mMediaView.setAnimationCacheEnabled(false);
        mMediaView.setLayoutParams(lp);

        // The top padding is the scroll header's measured height, which is 0 before the header has
        // been measured.
        mMediaView.setAdapter(new ResultsEndlessAdapter(
                this,
                mMediaView,
                mAdapter,
                loadingView,
                errorView,
                mScrollHeader != null ? mScrollHeader.getMeasuredHeight() : padding));
        mMediaView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mMediaView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int kAction = event.getAction();
                // Records which list got the touch so handleMediaContentGesture can hit-test
                // against it.
                mLastTouchedView = (AdapterView) v;
                // ACTION_MASK strips the pointer index bits, so up and cancel are recognised for
                // any pointer; both end the press animation.
                if ((kAction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP ||
                        (kAction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
                    if (mLastTouchedProductView != null && mLastTouchedProductView instanceof ProductView2) {
                        ((ProductView2) mLastTouchedProductView).startReleaseAnimation();
                    }
                }
                // The gesture detector's result decides whether the list still gets the event.
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }

    // 1 = search, 2 = wishlist, 3 = history
    private int getQueryType() {
         // mQuery must be non-null here; for example, a CustomList query with any id other than
         // the wishlist's gives 3.
         return mQuery.getQueryType() == QueryType.CustomList ?
                        mQuery.getId() == CustomList.WishList.ordinal() ?
                                2 : 3 : 1;
    }

    private void showNoResultsView(final boolean show) {
        showMessageView(show, true);
    }

    private void showMessageView(final boolean show, final boolean no_results) {
        final int desiredView;
        if(show) desiredView=View.VISIBLE;
        else desiredView=View.GONE;

        mNoResultsView1.setVisibility(desiredView);

        // no_results false shows the network error text; otherwise the text depends on the query
        // type.
        if(show) {
            if (!no_results)
                mNoResultsView1.setText(R.string.dialog_error_nook_cloud_network_msg);
            else {
                switch (getQueryType()) {
                    case 2:
                        mNoResultsView1.setText(R.string.results_not_found_wishlist);
                        break;
                    case 3:
                        mNoResultsView1.setText(R.string.results_not_found_history);
                        break;
                    case 1:
                        mNoResultsView1.setText(R.string.results_not_found);
                        // Search results outside appliance mode set the text but keep the view
                        // hidden.
                        if (!EpdUtils.isApplianceMode()) {
                            mNoResultsView1.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void refreshWishListDropDown() {
        mWishListDropDown = (Spinner) findViewById(R.id.wishlist_dropdown);

        // Only one profile load runs: the previous task is cancelled before a new one starts.
        if (mProfileDataTask != null) {
            mProfileDataTask.cancel(true);
            mProfileDataTask = null;
        }

        mProfileDataTask = new AbstractGetProfilesDataTask(this, null) {
            @Override
            protected void onPreExecute() {
                // The spinner is disabled while profiles load, if it is on screen.
                if (mWishListDropDown.isShown()) {
                    mWishListDropDown.setEnabled(false);
                }
            }

            @Override
            protected void onPostExecute(final AbstractGetProfilesDataTask.Holder holder) {
                boolean hide = true;
                if (!isFinishing()) {
                    mCurrentWishListProfile = mQuery.getProfileId();

                    // The profile chooser appears only for a non-zero, non-child current profile
                    // with more than one profile; otherwise the plain "my wishlist" title is used.
                    if (holder.currentProfile.getId() != 0L && !holder.currentProfile.isChild()
                            && holder.hasMultipleProfiles()) {
                        final ProfileAdapter adapter = new ProfileAdapter(ResultsActivity.this, holder.profileList);
                        findViewById(R.id.wishlist_container).setVisibility(View.VISIBLE);
                        hide = false;
                        mWishListDropDown.setEnabled(true);
                        mWishListDropDown.setAdapter(adapter);

                        // The previous holder is closed before the new one is kept, because the
                        // listener below reads its profileList.
                        if (mProfileData != null) {
                            mProfileData.close();
                        }
                        mProfileData = holder;

                        // Selects the row whose profile id matches the query's profile, before the
                        // listener is attached.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (mCurrentWishListProfile == adapter.getItemId(i)) {
                                mWishListDropDown.setSelection(i);
                                break;
                            }
                        }

                        mWishListDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
                                final ProfileInfo info = mProfileData.profileList.get(pos);
                                final long newId = info.getId();
                                // Only a different profile triggers a fetch; getResults leads back
                                // here through onCursorObtained, so reselecting the same profile
                                // must not refetch.
                                if (mCurrentWishListProfile != newId) {
                                    mCurrentWishListProfile = newId;
                                    mQuery.setProfileId(newId);
                                    mQuery.setLabel(getString(R.string.users_wishlist, info.getFirstName()));
                                    getResults();
                                }
                            }

                            @Override
                            public void onNothingSelected(final AdapterView<?> parent) {
                            }
                        });

                        // The label comes from the spinner's selected row, which is the matched
                        // profile, or the first row when none matched.
                        final ProfileInfo info = mProfileData.profileList.get(mWishListDropDown.getSelectedItemPosition());
                        mQuery.setLabel(getString(R.string.users_wishlist, info.getFirstName()));
                    }
                    else {
                        mTitle.setVisibility(View.VISIBLE);
                        mQuery.setLabel(getString(R.string.my_wishlist));
                        updateTitle();
                    }
                }

                // When the chooser is hidden the holder is not kept, so it is closed here.
                if (hide) {
                    mWishListDropDown.setAdapter(null);
                    findViewById(R.id.wishlist_container).setVisibility(View.GONE);

                    if (holder != null) {
                        holder.close();
                    }
                }
            }
        };
        mProfileDataTask.execute();
    }

    public void onArticleSelected(final String ean, int position) {
        // Opening a product from browse history tags the product page analytics section as "BH".
        if (LocalyticsUtils.sCurrentScreen.equals(ScreenType.BROWSE_HISTORY.getName())) {
            LocalyticsUtils.getInstance().pdpData.mShopSection = "BH";
        }
        LaunchUtils.launchShopProductDetailsActivity(ResultsActivity.this, ean);
    }

    /**
     * If the adapter is currently not fetching data, we kick off a new fetch request
     */
    private void onFetchMoreData() {
        // Needs a delegator, and mFetching stays true from onPreCloudFetch until a cursor arrives,
        // so repeated endless-adapter calls cannot start overlapping page requests.
        if (mFetching == false && mGetResultsTaskDelegator != null) {
            mInitialFetch = false;
            mGetResultsTaskDelegator.fetchMoreResults();
        }
    }

    private boolean hasError() {
        return mCloudRequestResolution != CloudRequestExecutor.Resolution.SUCCESS;
    }

    private SmartProductCursor getSmartProductCursor()
    {
        // should only be called while mCursor is still the Cursor we expect
        SmartProductCursor smartProductCursor = null;
        if(mCursor!=null) {
            // A wishlist cursor is a JoinedCursor whose first part holds product rows; when that
            // part's row is empty, null is returned so the caller does nothing.
            if (mQuery.isWishList()) {
                JoinedCursor joinedCursor = (JoinedCursor) mCursor;
                smartProductCursor = (SmartProductCursor)joinedCursor.getJoinedCursor(0);
                if (joinedCursor.isEmptyRow(smartProductCursor))
                    smartProductCursor = null;
            } else {
                smartProductCursor = (SmartProductCursor)mCursor;
            }
        }
        return smartProductCursor;
    }

    /**
     * Binds the shared base task to this activity: its hooks reset paging, track the fetch state,
     * swap cursors and views, and report errors.
     */
    private class GetResultsTaskDelegator extends AbstractGetResultsTaskDelegator {
        public GetResultsTaskDelegator(BnCloudRequestSvcManager bncrSvcManager, ShopQuery query,
                                       ContentResolver contentResolver) {
            super(bncrSvcManager, query, contentResolver);
        }

        @Override
        protected void onCursorObtained(final Cursor cursor) {
            // Clear the purchasable products cache
            Products.releasePurchasableProductCache();
            // The old cursor is closed before the field is replaced.
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }
            mCursor = cursor;

            // Stop here if the activity is finishing or the query was dropped
            if(isFinishing() || mQuery==null){
                if(cursor!=null) cursor.close();
                return;
            }

            mFetching = false;
            mProgress.setVisibility(View.GONE);

            // The first cursor creates the adapter and builds a fresh media view; later cursors
            // reuse the adapter and keep the scroll position.
            if (mAdapter == null) {
                mAdapter = new ResultsCursorAdapter(ResultsActivity.this, mCursor, 0,
                        mQuery.getQueryType() == QueryType.CustomList);
                updateMediaView(false, true);
            }
            else {
                mAdapter.changeCursor(mCursor);
                updateMediaView(true, false);
            }

            if (EpdUtils.isApplianceMode()) {
                if (mMediaView != null) {
                    int headerHeight = mScrollHeader != null ? mScrollHeader.getMeasuredHeight() : 0;
                    // Splits the frame into four rows between three dividers: a 1000 px frame, 100
                    // px header and 2 px dividers give (1000 - 100 - 6) / 4 = 223 px after integer
                    // division.
                    mProductViewHeight = (mTopFrame.getMeasuredHeight() - headerHeight -
                            (((ListView)mMediaView).getDividerHeight() * 3)) / 4; // 3 is the number of dividers for 4 products on screen
                    Log.d(TAG, "updateTitle: mProductViewHeight = " + mProductViewHeight);
                    mAdapter.setProductViewHeight(mProductViewHeight);
                    ((EpdListView)mMediaView).setPerPageCount(4);
                }
            }
            // refresh the query data held by the adapter
            mAdapter.setQuery(mQuery);
            updateTitle();

            // do the final setup required depending on the type of query
            if (mQuery.getQueryType() == QueryType.CustomList) {
                if (mQuery.isWishList()) {
                    refreshWishListDropDown();
                }

                final CustomListListener listener = new CustomListListener() {
                    @Override
                    public void onContentChanged(final int size) {
                        mQuery.setAbsoluteTotal(size);
                        getResults();
                    }
                };
                mAdapter.setOnContentChangedListener(listener);
            }
            else {
                mAdapter.setOnContentChangedListener(null);
            }

            // Only the first page resets the adapter's total.
            if (mQuery.getOffset() == 0) {
                // reset the total on the first page
                mAdapter.setTotal(mQuery.getAbsoluteTotal());
            }
            LocalyticsUtils.getInstance().searchData.stopSearchCompletedTimer();

        }

        @Override
        protected void onPreExecute() {
            // clear out view on the first request
            showNoResultsView(false);
            mProgress.setVisibility(View.VISIBLE);
            // always reset back to the first page
            mQuery.setLimit(30);
            mQuery.setOffset(0);
            // Clears any earlier error so the endless adapter does not show an error row for the
            // new request.
            mCloudRequestResolution = CloudRequestExecutor.Resolution.SUCCESS;

            if (mAdapter != null) {
                // The adapter releases its cursor; with no adapter yet, the old cursor is closed
                // directly.
                mAdapter.changeCursor(null);
            } else {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }

        @Override
        protected void onPreCloudFetch() {
            mFetching = true;
        }

        @Override
        protected void onError(final CloudRequestError cre) {
            // Stored so hasError reports the failure and the endless adapter shows its error row.
            mCloudRequestResolution = cre.getResolution();
            mProgress.setVisibility(View.GONE);

            // NULL check needed
            if (mAdapter == null) {
                Log.d(TAG, "onError with NULL adapter");
                // With the internet unreachable, the connect screen opens with a title for
                // wishlist, history or search, and the error is not processed further.
                if (mConnectivityWatcher != null && mConnectivityWatcher.isInternetUnreachable()) {
                    final int type = getQueryType();
                    String title = (type == 2)
                            ? getString(R.string.shop_wishlists)
                            : (type == 3)
                                ? getString(R.string.shop_history)
                                : getString(R.string.app_label_nook_search);

                    CommonLaunchUtils.launchGetConnectedActivity(ResultsActivity.this, title);
                    return;
                }
                else {
                    showMessageView(true, false);
                    // Otherwise the network message is shown and mQuery is cleared, so the
                    // spinners and menu stop acting on it.
                    mQuery = null;
                }
            }

            // Any error not handled by the connect screen goes to the base activity's
            // processError.
            processError(cre, true);
        }
    }

    @Override
    public void onNextPageKeyEvent(final KeyEvent event) {
        // Page keys are passed to the footer view, which moves the page flipper.
        if (mFooterView != null) mFooterView.onNextPageKeyEvent(event);
    }

    @Override
    public void onPreviousPageKeyEvent(final KeyEvent event) {
        if (mFooterView != null) mFooterView.onPreviousPageKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Pagination keys are handled here and the event still goes on to normal dispatch.
        EpdUtils.handlePaginationKeyEvent(event, this);
        return super.dispatchKeyEvent(event);
    }
}
