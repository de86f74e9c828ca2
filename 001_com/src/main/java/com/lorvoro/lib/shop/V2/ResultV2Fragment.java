/*
 * Shows the results of a shop query in a RecyclerView, driven by LiveData from a ShopViewModel
 * shared with the host activity. onActivityCreated subscribes to that model. A request for results
 * calls getResults, and each arriving QueryResult goes through updateQueryResult, which builds the
 * ShopResultsCursorAdapter or swaps its cursor. updateMediaView then picks the layout manager,
 * item width, decoration and, in appliance mode, the page size. Scrolling records the visible
 * positions, which slide the filter bar and fetch more rows near the end, with the loading flag
 * preventing overlapping fetches. Filter bar taps open popups whose choices are written back to
 * the view model; init must set mix mode before onCreateView reads it.
 */
package com.lorvoro.lib.shop.V2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.views.EmptyStateView;
import com.bn.nook.widget.EpdRecyclerView;
import com.bn.nook.widget.PopOver;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;
import com.lorvoro.lib.epdcommon.EpdPageKeyEventInterface;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.epdcommon.view.EpdPageInterface;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.utils.LibraryUtils;
import com.lorvoro.lib.library.v4.ProductItemInterface;
import com.lorvoro.lib.shop.adapter.ResultsCursorAdapter;
import com.lorvoro.lib.shop.adapter.ShopResultsCursorAdapter;
import com.lorvoro.lib.shop.common.util.ShopUtil;
import com.lorvoro.lib.widget.EpdListProductItemDecoration;
import com.lorvoro.lib.widget.FilterBarView;
import com.lorvoro.lib.widget.FilterItemAdapter;
import com.lorvoro.lib.widget.ListProductItemDecoration;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.view.HighlightPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as the adapter's callback target (open, delete, buy, fetch more), forwards page key
 * events to the footer, and handles taps on the empty state view.
 */
public class ResultV2Fragment extends Fragment implements ShopResultsCursorAdapter.OnItemSelectListener, EpdPageKeyEventInterface, EmptyStateView.OnEmptyStateClickListener {

    private final String TAG = ResultV2Fragment.class.getSimpleName();
    private View mRootView;
    /**
     * GRID unless init replaces it; getDefaultViewType hands it to the view model at the end of
     * onActivityCreated.
     */
    private LibraryConstants.ViewType mDefaultViewType = LibraryConstants.ViewType.GRID;
    protected EmptyStateView mEmptyView;
    protected FilterBarView mFilterHeader;
    private TextView mSimpleTitle;
    private Button mShopMoreButton;
    /**
     * In mix mode the filter bar stays hidden, a plain title and a shop-more button are shown, and
     * scrolling never fetches more rows unless forced.
     */
    private boolean mIsMixMode = false;
    /**
     * Only read when an error is shown in mix mode: if true, the error text replaces the title and
     * the empty view is hidden.
     */
    private boolean mHasMixResult = false;
    private View mLastTouchedProductView;
    /**
     * Read from a resource in initFilterHeader; when true, scrolling never slides the filter bar.
     */
    private boolean mStaticFilterHeader;
    /**
     * Non-null while a media type, language or sort popup is open. Each show method returns early
     * while it is set, and the dismiss listener clears it, so at most one such popup is open at a
     * time.
     */
    private PopOver mPopupOverMenu;
    /**
     * Same one-at-a-time guard as mPopupOverMenu, but for the profile popup.
     */
    private HighlightPopupMenu mFilterPopupMenu;
    private FrameLayout mTopFrame;
    protected RecyclerView.LayoutManager mLayoutManager;
    private EpdListFooterView mFooterView;
    private RecyclerView mMediaView;
    private ShopResultsCursorAdapter mAdapter;
    /**
     * Items per page in appliance mode, set by setPaginationInfo. It stays 0 until then, and
     * updateFooterNumber skips the page count while it is 0.
     */
    private int mPageItemCount;
    private int mInitTitleId;
    /**
     * Set when a fetch of more rows starts and cleared when a result or error arrives, so repeated
     * scroll events don't queue duplicate fetches.
     */
    private boolean loading;
    private View mProgress;
    private ShopViewModel mViewModel;
    /**
     * Previous first visible position, compared with the new one to choose the filter bar slide
     * direction; -1 means unknown.
     */
    private int mLastFirstVisibleItem;
    private int mLastVisibleItemPosition;
    /**
     * Best product view width per orientation, -1 until computed. Each is computed at most once,
     * the first time setupMediaView runs in that orientation.
     */
    private int mPv2WidthInPortrait = -1;
    private int mPv2WidthInLandscape = -1;
    /**
     * Height of the top frame once it has been laid out. 0 means not measured yet; in appliance
     * mode updateMediaView holds off setupMediaView until it is positive, because the page height
     * is derived from it.
     */
    private int mCurrentMediaViewHeight = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so query state, filters and view type are shared with the
        // activity and survive this fragment's view being rebuilt.
        mViewModel = ViewModelProviders.of(getActivity()).get(ShopViewModel.class);

        // Results are ignored while the view model reports that no query may run.
        mViewModel.getQueryResult().observe(this, queryResult -> {
            if(mViewModel.canQuery()) {
                updateQueryResult(queryResult);
            }
        });

        mViewModel.getQueryType().observe(this, queryType -> updateQueryInfo(queryType));

        // On a first load outside mix mode the filter bar is hidden until results arrive; the
        // spinner is shown and the query starts only if querying is allowed.
        mViewModel.getNeedGetResult().observe(this, needGetResult -> {
            if (!mIsMixMode && (mAdapter == null)) {
                mFilterHeader.setVisibility(View.GONE);
            }
            if(mViewModel.canQuery()) {
                mProgress.setVisibility(View.VISIBLE);
                getResults();
            }
        });

        // A null event is treated as disconnected; either way the visible rows are rebound.
        mViewModel.getInStoreWifiConnected().observe(this, event -> onInStoreSessionStateChange(event != null && event));
        mViewModel.getCacheRefreshed().observe(this, event -> onLockerCacheRefreshed());

        // The footer is assigned in onCreateView; the null check keeps an early key event from
        // failing.
        mViewModel.getNextPage().observe(this, keyEvent -> {
            if (mFooterView != null) {
                mFooterView.onNextPageKeyEvent(keyEvent);
            }
        });

        mViewModel.getPrePage().observe(this, keyEvent -> {
            if (mFooterView != null) {
                mFooterView.onPreviousPageKeyEvent(keyEvent);
            }
        });

        mViewModel.getRefreshTitleAndFooter().observe(this, refresh -> {
            if (refresh != null) {
                if(refresh) {
                    showFilterIfNecessary();
                    updateTitleAndFooter();
                }
            }
        });

        // The event's point is hit-tested against the list. Only when a child is there, its tag is
        // a ViewContainer and the adapter has rows does the view model get the container's
        // position to cache that product.
        mViewModel.getDebugMode().observe(this,
                event -> {
                    if (event != null) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        View viewUnder = mMediaView.findChildViewUnder(x, y);
                        Object tag = viewUnder != null ? viewUnder.getTag() : null;
                        if (tag != null && tag instanceof ResultsCursorAdapter.ViewContainer) {
                            if (mAdapter.getItemCount() > 0) {
                                ResultsCursorAdapter.ViewContainer viewContainer = (ResultsCursorAdapter.ViewContainer) tag;
                                mViewModel.cacheProductAtPostion(NookApplication.getContext(), viewContainer.position);
                            }
                        }
                    }
                });

        // The suggestion view and the result list are shown alternately; a null value counts as
        // "show the list".
        mViewModel.getShowSuggestionView().observe(this, show -> {
            if (show != null && show) {
                mMediaView.setVisibility(View.GONE);
            } else {
                mMediaView.setVisibility(View.VISIBLE);
            }
        });

        mViewModel.getLoadingProfileData().observe(this, event -> {
            if (event != null) {
                showFilterIfNecessary();
            }
        });

        // A new view type needs a new adapter, because the type is passed to the adapter's
        // constructor. updateMediaView then builds a matching layout manager and decoration. The
        // scroll target is read from the new layout manager, and getNeedToScrollPosition falls
        // back to 0 when it has no child yet.
        mViewModel.getViewType().observe(this, viewType -> {
            mFilterHeader.setViewType(viewType);
            if (mAdapter != null && mAdapter.getItemCount() > 0) {
                resetMediaAdapter();
                updateMediaView(true, true);
            }
        });

        // Fires the view type observer above. Normally no adapter exists yet, so only the filter
        // bar's toggle is updated.
        mViewModel.setViewType(getDefaultViewType());

        // For query type 3 (the history page, per updateQueryError), a false "has history" event
        // clears the listed rows.
        mViewModel.getHasBrowserHistory().observe(this, event -> {
            if (mViewModel.getCurrentQueryType() == 3 && mAdapter != null &&
                    event != null && !event) {
                mAdapter.changeCursor(null);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.results_v2, container, false);

        // setup footer
        mFooterView = (EpdListFooterView) mRootView.findViewById(R.id.shop_list_footer_view);

        mTopFrame = mRootView.findViewById(R.id.top_frame_content);
        // Records the top frame height the first time it is non-zero, then removes itself so later
        // layouts don't rerun this. In appliance mode it reruns updateMediaView, so
        // setupMediaView, skipped while the height was unknown, can now compute pagination if an
        // adapter already exists.
        mTopFrame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mCurrentMediaViewHeight = mTopFrame.getHeight();
                if (mCurrentMediaViewHeight != 0) {
                    mTopFrame.removeOnLayoutChangeListener(this);
                    if (EpdUtils.isApplianceMode()) {
                        updateMediaView(false, true);
                    }
                }
            }
        });
        // Must run before the footer wiring below, which checks the type of mMediaView.
        createMediaView();

        // Outside appliance mode there is no paging footer, so it is disabled and hidden. In
        // appliance mode the list and footer are linked both ways so page buttons and scrolling
        // stay in step.
        if (!EpdUtils.isApplianceMode()) {
            mFooterView.setButtonMode(EpdListFooterView.ButtonMode.DISABLE);
            mFooterView.setVisibility(View.GONE);
        } else {
            if (mMediaView instanceof EpdRecyclerView) {
                ((EpdRecyclerView) mMediaView).setFooterView(mFooterView);
            }

            if(mMediaView instanceof EpdPageInterface) {
                mFooterView.setPageInterface((EpdPageInterface) mMediaView);
            }
        }

        mFilterHeader = (FilterBarView) mRootView.findViewById(R.id.filter_view);

        initFilterHeader();

        mProgress = mRootView.findViewById(R.id.large_progress);

        mSimpleTitle = mRootView.findViewById(R.id.search_shop_title);
        mShopMoreButton = mRootView.findViewById(R.id.shop_more_button);
        mShopMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewModel.setShowShopMore();
            }
        });

        // mIsMixMode is read here, so init must already have been called.
        if (mIsMixMode) {
            mSimpleTitle.setVisibility(View.VISIBLE);
            mShopMoreButton.setVisibility(View.VISIBLE);
        } else {
            mSimpleTitle.setVisibility(View.GONE);
            mShopMoreButton.setVisibility(View.GONE);
            mFilterHeader.setOnViewTypeChangeListener(viewType -> {
                mViewModel.setViewType(viewType);
            });
            // The three filter buttons map to indices 1, 2 and 3, which showFilter turns into the
            // media type (or profile), language and sort popups.
            mFilterHeader.setOnFilterClickListener(l -> clickOnFilterTitle(1),
                    l -> clickOnFilterTitle(2),
                    l -> clickOnFilterTitle(3));
        }

        mEmptyView = (EmptyStateView) mRootView.findViewById(R.id.empty_state_view);
        mEmptyView.setOnEmptyStateClickListener(this);
        // mViewModel is still null at this point; showNoResultsView and showMessageView check for
        // that on this path.
        showNoResultsView(false);

        // The spinner stays visible until updateQueryResult or updateQueryError hides it.
        mProgress.setVisibility(View.VISIBLE);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With an existing adapter and no forced refresh, the rows are only rebound, and the async
        // binder that onPause turned off comes back only for the staggered (mosaic) layout.
        // Otherwise a fresh query runs and the force flag is cleared.
        if (mAdapter != null && !mViewModel.isForceRefresh()) {
            if (mMediaView != null && (mLayoutManager instanceof StaggeredGridLayoutManager)) {
                mAdapter.setAsyncBinderEnable(true);
            }
            mAdapter.notifyDataSetChanged();
        } else  {
            if(mViewModel.canQuery()) {
                getResults();
            }
            mViewModel.setForceRefresh(false);
        }
    }

    @Override
    public void onPause() {
        if (mAdapter != null) {
            mAdapter.setAsyncBinderEnable(false);
        }
        mViewModel.stopLoadingProfileData();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The adapter is detached from the RecyclerView before it is released, so the list no
        // longer binds rows from a released adapter.
        Products.releasePurchasableProductCache();
        if (mMediaView != null) {
            mMediaView.setAdapter(null);
        }
        if (mLastTouchedProductView != null) {
            mLastTouchedProductView = null;
        }
        if (mAdapter != null) {
            mAdapter.release();
            mAdapter = null;
        }
        super.onDestroy();
        NookApplication.watchMemoryLeaks(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Drops every child view and the adapter so updateMediaView can rebuild them with the new
        // orientation's column count and cached item width; setupMediaView reattaches the adapter.
        if (mLayoutManager != null) {
            mLayoutManager.removeAllViews();
        }
        mMediaView.setAdapter(null);
        mMediaView.removeAllViewsInLayout();
        updateMediaView(false, true);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The wishlist query gets its own empty state; every other query uses the search one.
     */
    protected EmptyStateView.EmptyStateCategory getEmptyStackCategory () {
        if (mViewModel.isQueryWishList()) {
            return EmptyStateView.EmptyStateCategory.EMPTY_WISHLIST;
        } else {
            return EmptyStateView.EmptyStateCategory.EMPTY_SEARCH;
        }
    }

    /**
     * Hides the view-type toggle; mStaticFilterHeader then decides whether the bar slides while
     * scrolling.
     */
    private void initFilterHeader() {
        mFilterHeader.showTypeToggle(false);

        mStaticFilterHeader = getResources().getBoolean(R.bool.library_static_filter_bar);
    }

    protected void onInStoreSessionStateChange(boolean connected) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    protected void onLockerCacheRefreshed() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    protected void clickOnFilterTitle(int index) {
        showFilter(index);
    }

    /**
     * Index 0 only flags the filter as shown in the view model. Index 1 opens profiles for the
     * wishlist and media types otherwise, 2 opens languages, and any other value opens sort.
     */
    protected void showFilter(int index) {
        if (index == 0) {
            mViewModel.setIsFilterShow(true);
        } else if (index == 1) {
            if (mViewModel.isQueryWishList()) {
                showProfilePopupMenu();
            } else {
                showMediaTypePopupMenu();
            }
        } else if (index == 2) {
            showSelectLanguagePopupMenu();
        } else {
            showSortPopupMenu();
        }
    }

    /**
     * Opens a profile chooser anchored where the media type button sits. It does nothing if a
     * profile popup is already open, there are no profiles, or the fragment is detached.
     */
    private void showProfilePopupMenu() {
        if (mFilterPopupMenu != null) {
            return;
        }

        List<Profile.ProfileInfo> profiles = mViewModel.getProfileInfoList();
        if (profiles == null || (profiles.size() == 0)) {
            return;
        }

        Context context = getActivity();
        if (context == null) {
            return;
        }

        // Preselects the profile whose id matches the queried one, falling back to the current
        // profile.
        Profile.ProfileInfo initialProfile = mViewModel.getCurrentProfile();
        for (Profile.ProfileInfo profile : profiles) {
            if (profile.getId() == mViewModel.getQueryProfileId()) {
                initialProfile = profile;
                break;
            }
        }

        mFilterPopupMenu = new HighlightPopupMenu(context, mFilterHeader.getMediaTypeAnchor());
        ProfileAdapter adapter = new ProfileAdapter(context, mViewModel.getProfileInfoList());
        mFilterPopupMenu.setAdapter(adapter, profiles.indexOf(initialProfile));
        mFilterPopupMenu.setOnItemClickListener((parent, view, position, id) -> {
            clickOnProfileList(position);
        });
        // Clearing the field on dismiss lets the next tap open the popup again.
        mFilterPopupMenu.setOnDismissListener(() -> mFilterPopupMenu = null);
        mFilterPopupMenu.show();
    }

    private void showMediaTypePopupMenu() {
        if (mPopupOverMenu != null) {
            return;
        }

        // The array is copied into a list that the FilterItemAdapter receives; an empty array
        // opens no popup.
        List<String> filterTypes = new ArrayList<>();
        filterTypes.addAll(Arrays.asList(mViewModel.getMediaTypeArray()));

        if (filterTypes.size() == 0) {
            return;
        }

        Context context = getActivity();
        if (context == null) {
            return;
        }

        mPopupOverMenu = PopOver.createVerticalPopOver(getActivity(), PopOver.Type.MAIN_V5);
        // A tap records the choice and then dismisses; the dismiss listener set in
        // setFilterPopupProperties clears mPopupOverMenu.
        ListView listView = mPopupOverMenu.setContentList((parent, view, position, id) -> {
            clickOnMediaTypeList(position);
            mPopupOverMenu.dismiss();
        });

        listView.setAdapter(new FilterItemAdapter(getContext(), R.layout.item_type_filter_layout,
                R.layout.item_type_filter_layout, filterTypes, 1, mViewModel.getMediaSelectedPosition()));
        setFilterPopupProperties(listView);
        mPopupOverMenu.show(mFilterHeader.getMediaTypeAnchor());
    }

    private void showSelectLanguagePopupMenu() {
        if (mPopupOverMenu != null) {
            return;
        }

        List<String> filterLanguages = new ArrayList<>();
        filterLanguages.addAll(Arrays.asList(mViewModel.getLanguageArray()));

        if (filterLanguages.size() == 0) {
            return;
        }

        Context context = getActivity();
        if (context == null) {
            return;
        }

        mPopupOverMenu = PopOver.createVerticalPopOver(getActivity(), PopOver.Type.MAIN_V5);

        ListView listView = mPopupOverMenu.setContentList((parent, view, position, id) -> {
            clickOnSelectLanguageList(position);
            mPopupOverMenu.dismiss();
        });

        listView.setAdapter(new FilterItemAdapter(getContext(), R.layout.item_type_filter_layout,
                R.layout.item_type_filter_layout, filterLanguages, 3, mViewModel.getLangSelectedPosition()));
        setFilterPopupProperties(listView);
        mPopupOverMenu.show(mFilterHeader.getSelectLanguageAnchor());
    }

    private void showSortPopupMenu() {
        if (mPopupOverMenu != null) {
            return;
        }

        List<String> filterSorts = new ArrayList<>();
        filterSorts.addAll(Arrays.asList(mViewModel.getSortTypeArray()));

        if (filterSorts.size() == 0) {
            return;
        }

        Context context = getActivity();
        if (context == null) {
            return;
        }

        mPopupOverMenu = PopOver.createVerticalPopOver(getActivity(), PopOver.Type.MAIN_V5);

        ListView listView = mPopupOverMenu.setContentList((parent, view, position, id) -> {
            clickOnSortTypeList(position);
            mPopupOverMenu.dismiss();
        });

        listView.setAdapter(new FilterItemAdapter(getContext(), R.layout.item_type_filter_layout,
                R.layout.item_type_filter_layout, filterSorts, 2, mViewModel.getSortSelectedPosition()));
        setFilterPopupProperties(listView);
        mPopupOverMenu.show(mFilterHeader.getSortTypeAnchor());
    }

    /**
     * Must run after mPopupOverMenu is assigned. Besides the width and divider settings, it
     * installs the dismiss listener that clears mPopupOverMenu, without which every later popup
     * request would return early.
     */
    private void setFilterPopupProperties(ListView listView) {
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.width = (int) getResources().getDimension(R.dimen.filter_dropdown_width);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        listView .setLayoutParams(params);
        listView.setFocusableInTouchMode(true);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        mPopupOverMenu.setOnDismissListener(() -> mPopupOverMenu = null);
        mPopupOverMenu.setFocusable(true);
        mPopupOverMenu.setOutsideTouchable(true);
    }

    /**
     * Only a different profile changes the query: it sets the id and a label built from the first
     * name, requests new results and hides the filter. The analytics field is written on every
     * tap.
     */
    private void clickOnProfileList(int position) {
        Profile.ProfileInfo info = mViewModel.getProfileInfoList().get(position);
        long profileId = info.getId();
        String profileName = info.getFirstName();
        if (mViewModel.getQueryProfileId() != profileId) {
            mViewModel.setQueryProfileId(profileId);
            mViewModel.setQueryLabel(getString(R.string.users_wishlist, profileName));
            mViewModel.setNeedGetResult();
            mViewModel.setIsFilterShow(false);
        }

        LocalyticsUtils.getInstance().sendFeedBackData.mWishlistProfileSelection = profileName;
    }

    /**
     * The view model is updated only when the position differs. Analytics then reads the label at
     * the view model's selected position, so a repeat tap still records the current choice.
     */
    private void clickOnMediaTypeList(int position) {
        if (position != mViewModel.getMediaSelectedPosition()) {
            mViewModel.setProductQueryForShop(position);
            mViewModel.setIsFilterShow(false);
        }

        LocalyticsUtils.getInstance().sendFeedBackData.mShopFilterSelection = mViewModel.getMediaTypeArray()[mViewModel.getMediaSelectedPosition()];
    }

    /**
     * Same pattern as the media type list, for the language filter.
     */
    private void clickOnSelectLanguageList(int position) {
        if (position != mViewModel.getLangSelectedPosition()) {
            mViewModel.setLanguageQueryForShop(position);
            mViewModel.setIsFilterShow(false);
        }


        LocalyticsUtils.getInstance().sendFeedBackData.mShopLanguageSelection = mViewModel.getLanguageArray()[mViewModel.getLangSelectedPosition()];
    }

    /**
     * Same pattern again for sort; the analytics field depends on whether the wishlist is being
     * queried.
     */
    private void clickOnSortTypeList(int position) {
        if (position != mViewModel.getSortSelectedPosition()) {
            mViewModel.setSortTypeQueryShop(position);
            mViewModel.setIsFilterShow(false);
        }

        String sortedSelected = mViewModel.getSortTypeArray()[mViewModel.getSortSelectedPosition()];
        if (mViewModel.isQueryWishList()) {
            LocalyticsUtils.getInstance().sendFeedBackData.mWishlistSortSelection = sortedSelected;
        } else {
            LocalyticsUtils.getInstance().sendFeedBackData.mShopSortSelection = sortedSelected;
        }
    }

    protected LibraryConstants.ViewType getDefaultViewType() {
        return mDefaultViewType;
    }

    /**
     * The filter bar is visible only outside mix mode, and only while showing search results or
     * the wishlist.
     */
    private void showFilterIfNecessary() {
        if (mIsMixMode || (!mViewModel.isShowSearchResult() && !mViewModel.isQueryWishList())) {
            mFilterHeader.setVisibility(View.GONE);
        } else {
            mFilterHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * MOSAIC gets a vertical staggered grid. HORIZONTAL_LIST scrolls sideways except in appliance
     * mix mode, where it becomes a grid. GRID, LIST and any other type use a grid of numCol
     * columns.
     */
    private RecyclerView.LayoutManager getLayoutManager(Context activty, LibraryConstants.ViewType viewType, int numCol) {
        if (viewType == LibraryConstants.ViewType.MOSAIC) {
            return new StaggeredGridLayoutManager(numCol, StaggeredGridLayoutManager.VERTICAL);
        } else if (viewType == LibraryConstants.ViewType.HORIZONTAL_LIST) {
            if (EpdUtils.isApplianceMode() && mIsMixMode) {
                return new GridLayoutManager(activty, numCol);
            } else {
                return new LinearLayoutManager(activty, LinearLayoutManager.HORIZONTAL, false);
            }
        } else {
            return new GridLayoutManager(activty, numCol);
        }
    }

    /**
     * Returns the adapter position of the first attached child. Any exception, such as a null
     * layout manager or no child (getChildAt returns null), yields 0.
     */
    private int getNeedToScrollPosition() {
        int visibleItemPosition = 0;
        try {
            visibleItemPosition = mLayoutManager.getPosition(mLayoutManager.getChildAt(0));
        } catch (Exception e) { }

        return visibleItemPosition;
    }

    /**
     * With an adapter that has no rows, the frame is hidden but the view is still set up. The
     * no-results view is shown here only on the cursor-swap path (updateLayout false); on the
     * fresh-adapter path updateQueryResult shows it after checking the cursor. A null adapter
     * takes the second branch but skips the layout.
     */
    protected void updateMediaView(boolean needScrollTop, boolean updateLayout) {
        showFilterIfNecessary();
        if (mAdapter != null && mAdapter.getItemCount() == 0) {
            mTopFrame.setVisibility(View.GONE);
            setupMediaView();
            if (!updateLayout) {
                showNoResultsView(true);
            }
        } else {
            showFilterIfNecessary();
            mTopFrame.setVisibility(View.VISIBLE);
            if (updateLayout && mAdapter != null) {
                // In appliance mode, only setup media view once its height is known
                if (!EpdUtils.isApplianceMode() || (mCurrentMediaViewHeight > 0)) {
                    setupMediaView();
                }
                mMediaView.setClipChildren(true);
            }
            showNoResultsView(false);
            // Query type 2 is the wishlist type in updateQueryInfo; only then is the bottom bar
            // requested.
            if (mViewModel.getCurrentQueryType() == 2) {
                mViewModel.setShowBottomBar();
            }
        }

        if (needScrollTop) {
            int needScrollPosition = getNeedToScrollPosition();
            mMediaView.scrollToPosition(needScrollPosition);
        }
        // Refreshes the history flag and options menu after every view update.
        if (getActivity() != null) {
            updateBrowseHistoryOptionMenu(getActivity());
        }
    }

    /**
     * Returns the largest last-visible position across the staggered spans, e.g. {7, 9, 8} gives
     * 9; an empty array gives 0.
     */
    private int getStaggeredLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxLastVisibleItem = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxLastVisibleItem = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxLastVisibleItem){
                maxLastVisibleItem = lastVisibleItemPositions[i];
            }
        }

        return maxLastVisibleItem;
    }

    /**
     * A smaller first position means the user scrolled back, so the bar slides down into view; a
     * larger one slides it up. E.g. last 4, now 6 gives slideUp. If either value is -1, nothing
     * slides, but the new value is still stored.
     */
    private void updateFirstVisibleItemIfNecessary(int firstVisibleItem) {
        if (!mStaticFilterHeader && mFilterHeader != null && firstVisibleItem >= 0 && mLastFirstVisibleItem >= 0) {
            if (firstVisibleItem < mLastFirstVisibleItem) {
                mFilterHeader.slideDown();
            } else if (firstVisibleItem > mLastFirstVisibleItem) {
                mFilterHeader.slideUp();
            }
        }
        mLastFirstVisibleItem = firstVisibleItem;
    }

    /**
     * For a staggered grid the first visible item is the smallest span start, e.g. {5, 3} gives 3.
     * GridLayoutManager is tested before LinearLayoutManager because it is a subclass. A plain
     * linear (horizontal) manager records only the last position, leaving the first at -1, so the
     * bar never slides there.
     */
    private void updateVisibleItemPosition() {
        int firstVisibleItem = -1;
        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] firstArray = ((StaggeredGridLayoutManager) mLayoutManager).findFirstVisibleItemPositions(null);
            for (int item : firstArray) {
                if (firstVisibleItem == -1 || firstVisibleItem > item) {
                    firstVisibleItem = item;
                }
            }

            mLastVisibleItemPosition = getStaggeredLastVisibleItem(((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null));
        } else if (mLayoutManager instanceof GridLayoutManager) {
            firstVisibleItem = ((GridLayoutManager) mLayoutManager).findFirstVisibleItemPosition();
            mLastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            mLastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }

        updateFirstVisibleItemIfNecessary(firstVisibleItem);
    }

    /**
     * Requires mAdapter. Grid with 4 columns: a page is 8 items and half the frame height.
     * Horizontal list: 4 items, column interval 4, height 0. List with 1 column: 4 items and a
     * quarter of the frame minus the item margin.
     */
    private void setPaginationInfo(int numCol ) {
        int pageHeight = 0;
        int columnInterval = 0;
        if (mViewModel.getViewType().getValue() == LibraryConstants.ViewType.GRID) {
            pageHeight = mCurrentMediaViewHeight / 2;
            // 2 lines of grid is 1 page.
            mPageItemCount = 2 * numCol;
            columnInterval = 0;
        } else if (mViewModel.getViewType().getValue() == LibraryConstants.ViewType.HORIZONTAL_LIST) {
            pageHeight = 0;
            // 4 items of horizontal list is 1 page.
            mPageItemCount = 4;
            columnInterval = mPageItemCount;
        } else {
            int marginInterval = getResources().getDimensionPixelSize(R.dimen.library_list_item_margin);
            pageHeight = (mCurrentMediaViewHeight / 4) - marginInterval;
            // 4 rows of list is 1 page.
            mPageItemCount = 4 * numCol;
            columnInterval = 0;
        }

        mAdapter.setPaginationInfo(mPageItemCount, columnInterval, pageHeight);
    }

    /**
     * Rebuilds the adapter from the current result's cursor and the current view type. The query
     * result value must already be set; the view type observer only calls this when an adapter
     * with rows exists.
     */
    private void resetMediaAdapter() {
        if (mAdapter != null) {
            mAdapter = null;
        }
        ShopViewModel.QueryResult result = mViewModel.getQueryResult().getValue();
        Cursor cursorData = result.queryCursor;
        mAdapter = new ShopResultsCursorAdapter(NookApplication.getContext(), cursorData,
                mViewModel.getViewType().getValue(), mViewModel.isQueryCostomList(),
                mViewModel.getShopQuery(), this);
    }

    /**
     * Without force, this triggers once the last visible row is within ten of the end. E.g. with
     * 30 rows, position 21 triggers (21 > 20) but 20 doesn't. Mix mode only fetches when forced.
     * Nothing is fetched while loading is set or when the view model reports no more data.
     */
    private void fetchMoreDataIfNecessary(boolean force) {
        if (force || (!mIsMixMode && (mLastVisibleItemPosition > mAdapter.getItemCount() - 10))) {
            if (!loading && mViewModel.hasMoreData()) {
                loading = true;
                mAdapter.setFetchingData(true);
                mViewModel.fetchMoreResults();
            }
        }
    }

    private void createMediaView() {
        mMediaView = mRootView.findViewById(R.id.recycler_view);
        // Recomputes visible positions on every scroll step. Image loading through the Glide
        // request manager is paused while flinging or settling and resumed when idle or dragging.
        mMediaView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateVisibleItemPosition();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    NookApplication.getGlideRequestManager().resumeRequests();
                } else {
                    NookApplication.getGlideRequestManager().pauseRequests();
                }

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (EpdUtils.isApplianceMode()) {
                        // Page number assumes 8 items per page: last visible 15 (items 0 to 15)
                        // gives page 2, and 16 gives page 3.
                        mFooterView.setPageNumber(mLastVisibleItemPosition / 8 + 1);
                    }

                    fetchMoreDataIfNecessary(false);
                }
            }
        });
        mMediaView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Masking the action drops the pointer index bits so the comparisons below work
                // for multi-touch events too.
                final int action = (motionEvent.getAction() & MotionEvent.ACTION_MASK);
                if (((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) && (mLastTouchedProductView != null) && (mLastTouchedProductView instanceof ProductView2)) {
                    // When the touch ends, release the last touched pv2 back to normal
                    ((ProductView2)mLastTouchedProductView).startReleaseAnimation();
                }
                // When the view model supplies a gesture detector, it decides whether the touch is
                // consumed; otherwise the list handles the touch normally.
                if (mViewModel.getGestureDetector() != null) {
                    return mViewModel.getGestureDetector().onTouchEvent(motionEvent);
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Requires mAdapter and an attached activity. The item width and, in appliance mode, the page
     * size are set on the adapter before the new layout manager, decoration and adapter are
     * attached.
     */
    private void setupMediaView() {
        LibraryConstants.ViewType viewType = mViewModel.getViewType().getValue();

        final int numCol = ShopUtil.getGridViewColumnV2(getActivity(), viewType);
        calculateBestPv2Width(getActivity(), mMediaView, numCol);

        int bestPv2Width;
        // Picks the cached width for the current orientation; calculateBestPv2Width has just
        // filled it if it was still -1.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            bestPv2Width = mPv2WidthInPortrait;
        } else {
            bestPv2Width = mPv2WidthInLandscape;
        }
        mAdapter.setProductViewHint(ProductView2.CoverSizeMode.FIX_WIDTH_FIT_COVER, bestPv2Width);

        if (EpdUtils.isApplianceMode()) {
            setPaginationInfo(numCol);
        }

        mMediaView.setAnimationCacheEnabled(false);
        mLayoutManager = getLayoutManager(getActivity(), viewType, numCol);
        setItemDecoration(viewType, numCol);
        mMediaView.setLayoutManager(mLayoutManager);
        mMediaView.setAdapter(mAdapter);

        // Padding is set only outside appliance mode: zero in mix mode, and horizontal padding on
        // left, top and right for search and browse. Other query types keep the layout's padding.
        if (!EpdUtils.isApplianceMode()) {
            if (mIsMixMode) {
                mMediaView.setPadding(0, 0, 0, 0);
            } else if (mViewModel.getShopQuery().getQueryType() == ShopQuery.QueryType.Search ||
                        mViewModel.getShopQuery().getQueryType() == ShopQuery.QueryType.Browse) {
                int padding = getContext().getResources().getDimensionPixelSize(R.dimen.search_list_padding_horizontal);
                mMediaView.setPadding(padding, padding, padding, 0);
            }
        }
    }

    /**
     * The left margin is the gutter dimension in appliance mode, 40 px for a horizontal list, and
     * 0 otherwise. Each orientation's width is computed only once, so a later column count change
     * does not recompute it.
     */
    private void calculateBestPv2Width(Context context, RecyclerView recyclerView, int numCol) {
        int mediaViewLeftMargin = 0;
        if (EpdUtils.isApplianceMode()) {
            mediaViewLeftMargin = getResources().getDimensionPixelSize(R.dimen.suggestion_gutter_left);
        } else if (mViewModel.getViewType().getValue() == LibraryConstants.ViewType.HORIZONTAL_LIST) {
            mediaViewLeftMargin = 40;
        }

        if (mPv2WidthInPortrait < 0 && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mPv2WidthInPortrait = LibraryUtils.calculateBestPv2Width(context, recyclerView, numCol, Configuration.ORIENTATION_PORTRAIT, mediaViewLeftMargin);
            Log.d(TAG, "Portrait mode best pv2 width:" + mPv2WidthInPortrait);
        } else if (mPv2WidthInLandscape < 0 && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPv2WidthInLandscape = LibraryUtils.calculateBestPv2Width(context, recyclerView, numCol, Configuration.ORIENTATION_LANDSCAPE, mediaViewLeftMargin);
            Log.d(TAG, "Landscape mode best pv2 width:" + mPv2WidthInLandscape);
        }
    }

    /**
     * In mix mode the plain title is hidden along with the list and the view model is told the
     * empty view is up. The hide path checks mViewModel because onCreateView calls this before
     * onActivityCreated assigns it.
     */
    private void showNoResultsView(boolean show) {
        if (show) {
            mTopFrame.setVisibility(View.GONE);
            if (mIsMixMode) {
                mSimpleTitle.setVisibility(View.GONE);
                mViewModel.setShowEmptyView(true);
            }
        } else {
            if (mIsMixMode) {
                mSimpleTitle.setVisibility(View.VISIBLE);
                if (mViewModel != null) {
                    mViewModel.setShowEmptyView(false);
                }
            }
        }

        showMessageView(show, true);
    }

    /**
     * isEmptyState false means an error. For query type 3 an empty result uses the
     * recently_no_result view and leaves the empty view's visibility as it was. Errors outside mix
     * mode, or in mix mode without a result, show the general error category.
     */
    private void showMessageView(boolean show, boolean isEmptyState) {
        int visibility = show ? View.VISIBLE : View.GONE;

        if(isEmptyState && mViewModel != null && mViewModel.getCurrentQueryType() == 3) {
            mRootView.findViewById(R.id.recently_no_result).setVisibility(visibility);
        } else {
            mRootView.findViewById(R.id.recently_no_result).setVisibility(View.GONE);
            // show the empty view if no data
            mEmptyView.setVisibility(visibility);
        }
        if (show) {
            if (isEmptyState) {
                if (mIsMixMode) {
                    mEmptyView.setEmptyDescription(null);
                } else {
                    mEmptyView.setEmptyDescription(mViewModel.getEmptyDescriptionWithFilter());
                }
                mEmptyView.setCategory(getEmptyStackCategory());
            } else {
                if (!mIsMixMode) {
                    mEmptyView.setCategory(EmptyStateView.EmptyStateCategory.GENERAL_ERROR);
                } else {
                    if (mHasMixResult) {
                        mSimpleTitle.setText(R.string.bookstore_empty_state_general_error);
                        mEmptyView.setVisibility(View.GONE);
                    } else {
                        mShopMoreButton.setVisibility(View.GONE);
                        mEmptyView.setCategory(EmptyStateView.EmptyStateCategory.GENERAL_ERROR);
                    }
                }
            }
        }
    }

    /**
     * The first result creates the adapter and does a full layout. Later results only swap the
     * query and cursor and keep the current layout (updateLayout false).
     */
    private void updateResultAdapter(final Cursor cursorData) {
        if (mAdapter == null) {
            mAdapter = new ShopResultsCursorAdapter(NookApplication.getContext(), cursorData,
                    mViewModel.getViewType().getValue(), mViewModel.isQueryCostomList(),
                    mViewModel.getShopQuery(), this);
            mAdapter.setOnContentChangedListener(new ResultsCursorAdapter.OnContentChangedListener() {
                @Override
                public void onContentChanged(int newCount) {
                    // New criteria jump to the top and page 1. Otherwise appliance mode keeps the
                    // current page, stepping back one page if it now starts past the end. E.g.
                    // with 8 per page, page 3 and 16 rows: 8 * 2 = 16 >= 16, so page 2, and the
                    // list scrolls to 2 * 8 - 1 = 15.
                    if (mViewModel.isQueryCriteriaChanged()) {
                        mMediaView.scrollToPosition(0);
                        if (EpdUtils.isApplianceMode()) {
                            mFooterView.setPageNumber(1);
                        }
                    } else if (EpdUtils.isApplianceMode()) {
                        if (mLayoutManager != null) {
                            final int totalCount = mAdapter.getItemCount();
                            if (totalCount == 0) {
                              return;
                            }

                            int currentPage = mFooterView.getPageNumber();
                            // Step back a page when the current page no longer has items
                            if ((mPageItemCount * (currentPage - 1)) >= totalCount) {
                                currentPage = currentPage - 1;
                                mFooterView.setPageNumber(currentPage);
                            }
                            mMediaView.scrollToPosition(Math.max(currentPage * mPageItemCount - 1, 0));
                        }
                    }
                }

                @Override
                public void onContentLoading() {
                }
            });
            updateMediaView(false, true);
        } else {
            mAdapter.setQuery(mViewModel.getShopQuery());
            mAdapter.changeCursor(cursorData);

            updateMediaView(false, false);
        }
    }

    /**
     * Mix mode asks the host, which must be a ShopMainV2Activity, for a styled title. Otherwise
     * the bar reads "type by sort", or "type in language by sort" when a language filter is set;
     * getFilterLanguage must not return null.
     */
    private void updateTitleInfo () {
        if (mIsMixMode) {
            String itemStr = getString(R.string.shop_search_results_match) + " ";
            SpannableStringBuilder ssb = ((ShopMainV2Activity)getActivity()).getSearchResultTitle(itemStr, mViewModel.getAbsoluteTotal());
            if (mMediaView.getVisibility() == View.GONE) {
                mSimpleTitle.setPadding(mSimpleTitle.getPaddingLeft(), mSimpleTitle.getPaddingTop(), mSimpleTitle.getPaddingRight(), 0);
            }
            mSimpleTitle.setText(ssb);
        } else {
            String filterLang = mViewModel.getFilterLanguage();
            if (filterLang.equals("")) {
                mFilterHeader.setTitleText(mViewModel.getFilterMediaType(),
                        "by", mViewModel.getFilterSortType());
            } else {
                mFilterHeader.setTitleText(mViewModel.getFilterMediaType(),
                        "in", filterLang, "by", mViewModel.getFilterSortType());
            }
            mFilterHeader.setCount(mViewModel.getAbsoluteTotal());
        }
    }

    /**
     * Pages use ceiling division: 30 rows at 8 per page gives 3 full pages plus 6, so 4 pages,
     * while 16 gives 2. Any exception, such as a null adapter, is swallowed and leaves the footer
     * as it was.
     */
    private void updateFooterNumber () {
        try {
            int total = mViewModel.getAbsoluteTotal();
            if(total > 0) {
                int cursorCount = mAdapter.getItemCount();
                showNoResultsView(false);

                if (mPageItemCount > 0) {
                    int totalPages = total % mPageItemCount == 0 ? (total / mPageItemCount) : (1 + total / mPageItemCount);
                    mFooterView.setTotalPages(totalPages);
                    Log.d(TAG, "updateTitle: total = " + total + ", totalPages = " + totalPages + ", cursorCount = " + cursorCount);
                }
                mFooterView.setVisibility(View.VISIBLE);
            } else {
                mFooterView.setVisibility(View.GONE);
                showNoResultsView(true);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The footer page count applies only in appliance mode outside mix mode.
     */
    private void updateTitleAndFooter() {
        if (mViewModel.canQuery()) {
            updateTitleInfo();
            if (EpdUtils.isApplianceMode() && !mIsMixMode) {
                updateFooterNumber();
            }
        }
    }

    /**
     * Sets the label and title for the query type. The custom list turns off the type filter and
     * sorting. Any type not listed closes the activity with no transition and returns before the
     * title is set.
     */
    private void updateQueryInfo(ShopQuery.QueryType queryType) {
        mInitTitleId = -1;
        switch (queryType) {
            case CuratedList:
            case ProductRecommendations:
            case InstantCollectionsProducts:
            case Browse:
                break;
            case CustomList:
                // A custom list is either the wishlist or the recently viewed list
                if (mViewModel.getCurrentQueryType() == 2) {
                    mViewModel.setQueryLabel(getString(R.string.my_wishlist));
                    mInitTitleId = R.string.wishlist;
                } else {
                    mViewModel.setQueryLabel(getString(R.string.recently_viewed));
                    mInitTitleId = R.string.recently_viewed;
                }
                mViewModel.setProductTypeFilterEnabled(false);
                mViewModel.setSortEnabled(false);
                break;
            case Search:
                mInitTitleId = -1;
                break;
            default:
                if (getActivity() != null) {
                    getActivity().finish();
                    getActivity().overridePendingTransition(0, 0);
                }
                return;
        }

        // Only the custom list sets a positive title resource, so only it changes the activity
        // title.
        if (mInitTitleId > 0 && getActivity() != null) {
            getActivity().setTitle(getString(mInitTitleId));
        }
    }

    /**
     * An unprepared result marks a pending query: it matters only when criteria changed, and then
     * resets the page size (4 rows in appliance mix mode, 30 otherwise) and clears the old rows. A
     * prepared result carries either an error or a cursor; cursors arriving while the activity is
     * finishing are ignored.
     */
    private void updateQueryResult(ShopViewModel.QueryResult result) {
        if(!result.queryPrepared) {
            if(!mViewModel.isQueryCriteriaChanged()) {
                return;
            }

            showNoResultsView(false);
            if (EpdUtils.isApplianceMode() && mIsMixMode) {
                mViewModel.setQueryLimit(4);
            } else {
                mViewModel.setQueryLimit(30);
            }
            if (mAdapter != null) {
                mAdapter.changeCursor(null);
            }
        } else {
            if (result.queryError != null) {
                updateQueryError(result.queryError);
            } else if (!(getActivity() == null || getActivity().isFinishing())) {
                loading = false;

                Cursor cursorData = result.queryCursor;
                mProgress.setVisibility(View.GONE);

                updateResultAdapter(cursorData);
                updateTitleAndFooter();

                if (cursorData == null || cursorData.getCount() == 0) {
                    showNoResultsView(true);
                } else {
                    LocalyticsUtils.getInstance().searchData.stopSearchCompletedTimer();
                    // In appliance mode a short result can't be scrolled to the bottom, so fetch more right away
                    if (EpdUtils.isApplianceMode() && (cursorData.getCount() < (8))) {
                        fetchMoreDataIfNecessary(false);
                    }
                }
            }
        }
    }

    /**
     * With no adapter and no internet, mix mode just refreshes the title and other modes open the
     * connect screen with a label for query type 2, 3 or other, returning before any dialog. With
     * no adapter but a connection, the error view is shown and the query stopped. With an adapter,
     * the existing rows stay.
     */
    private void updateQueryError(CloudRequestError error) {
        mProgress.setVisibility(View.GONE);
        loading = false;
        if (mAdapter == null) {
            Log.d(TAG, "onError with NULL adapter");

            if (!mViewModel.isInternetReachable()) {
                if (mIsMixMode) {
                    updateTitleInfo();
                } else {
                    int serviceId = mViewModel.getCurrentQueryType();
                    String page;
                    if (serviceId == 2) {
                        page = getString(R.string.shop_wishlists);
                    } else if (serviceId == 3) {
                        page = getString(R.string.shop_history);
                    } else {
                        page = getString(R.string.app_label_nook_search);
                    }
                    CommonLaunchUtils.launchGetConnectedActivity(getActivity(), page);
                }
                return;
            }

            showMessageView(true, false);
            mViewModel.stopQuery();
        } else {
            mAdapter.setFetchingData(false);
        }

        processError(error, true);
    }

    /**
     * Mix mode runs the combined query; every other mode runs the single query.
     */
    private void getResults () {
        if (mIsMixMode) {
            mViewModel.startQueryForAll();
        } else {
            mViewModel.startQuery();
        }
    }

    /**
     * The fetching flag is cleared even when the resolution is SUCCESS, which returns without
     * logging or a dialog.
     */
    public final void processError(CloudRequestError error, boolean showDialog) {
        if(mAdapter!= null) {
            mAdapter.setFetchingData(false);
        }
        if(error.getResolution() == CloudRequestExecutor.Resolution.SUCCESS) {
            return;
        }
        Log.i(TAG, "SMA processError = " + error + " showDialog=" + showDialog);
        // dispatch the error message
        if(showDialog) {
            LaunchUtils.launchErrorDialog(getContext(), getString(R.string.title_e_generic), error.getCustomerMessage(), 0, error.getCloudErrorCodeOrNull(), error.toString());
        }
    }

    /**
     * Runs the provider lookup off the main thread. It stores the result in the view model and
     * rebuilds the options menu on the main thread; the activity captured here is used even if the
     * fragment has detached since.
     */
    private void updateBrowseHistoryOptionMenu(final Activity activity) {
        new AsyncTask<Void, Boolean, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return ShopProviderHelper.hasBrowseHistory(activity);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                mViewModel.setHasBrowseHistory(result);
                activity.invalidateOptionsMenu();
            }
        }.execute();
    }

    /**
     * The subscription EAN is sent only for product type 2, otherwise "NA". The analytics action
     * is recorded before the details screen opens.
     */
    @Override
    public void onArticleSelected(ResultsCursorAdapter.ViewContainer viewContainer) {
        String ean = "NA";
        if(viewContainer.productType == 2) {
            ean = viewContainer.subscriptionEan;
        }

        mViewModel.action(LocalyticsUtils.SearchData.ActionSelected.OPEN_PRODUCT,
                new ShopViewModel.LocalyticsProduct(viewContainer.position, viewContainer.productType,
                        viewContainer.ean, viewContainer.author, viewContainer.title, viewContainer.publisher,
                        ean));
        LaunchUtils.launchShopProductDetailsActivity(getActivity(), viewContainer.ean);
    }

    @Override
    public void onMoreSelected() {
        mViewModel.setShowShopMore();
    }

    /**
     * The list shrinks by one, so lowering the stored first position keeps the next scroll
     * comparison from reading the shift as a scroll.
     */
    @Override
    public void onDeleteItem(ResultsCursorAdapter.ViewContainer viewContainer) {
        if (mLastFirstVisibleItem > 0) {
            --mLastFirstVisibleItem;
        }
        mViewModel.deleteWishlist(viewContainer.ean);
    }

    /**
     * Must be called before the view is created, since onCreateView and the layout code read these
     * values.
     */
    public void init(LibraryConstants.ViewType viewType, boolean isMixMode, boolean hasMixResult) {
        mDefaultViewType = viewType;
        mIsMixMode = isMixMode;
        mHasMixResult = hasMixResult;
    }

    /**
     * LIST gets a single decoration, added only when none exists, so rebuilds don't stack them.
     * Every other type removes all decorations.
     */
    private void setItemDecoration(LibraryConstants.ViewType viewType, int numColumn) {
        if (viewType == LibraryConstants.ViewType.LIST) {
            if (mMediaView.getItemDecorationCount() > 0) {
                return;
            }

            if (EpdUtils.isApplianceMode()) {
                mMediaView.addItemDecoration(new EpdListProductItemDecoration(numColumn, 0, 0));
            } else {
                mMediaView.addItemDecoration(new ListProductItemDecoration(numColumn, 0, 0));
            }
        } else {
            while (mMediaView.getItemDecorationCount() > 0) {
                mMediaView.removeItemDecorationAt(0);
            }
        }
    }

    /**
     * Loads the purchasable product on the calling thread before opening the confirmation screen.
     */
    @Override
    public void onBuyItem(ResultsCursorAdapter.ViewContainer viewContainer) {
        Product product = Products.newPurchasableProductFromEanBlocking(getActivity(), viewContainer.ean);
        CommonLaunchUtils.launchConfirmActivity(getActivity(), viewContainer.ean, product, null);
    }

    @Override
    public void onBuyButtonClicked(String ean, int displayPosition, String displayList, int type, String subsEan, String bsEan) {
        mViewModel.updateBuyItemData(ean, displayPosition, displayList, type, subsEan, bsEan);
    }

    @Override
    public void onFetchMoreData() {
        fetchMoreDataIfNecessary(true);
    }

    /**
     * Requires the host to be a ShopMainV2Activity; the cast fails otherwise.
     */
    @Override
    public ProductItemInterface getProductItemInterface () {
        return ((ShopMainV2Activity)getActivity()).getProductHandler();
    }

    @Override
    public BnCloudRequestSvcManager getBnRequestHandler () {
        return ((ShopMainV2Activity)getActivity()).getCloudRequestHandler();
    }
    
    @Override
    public void onNextPageKeyEvent(KeyEvent event) {
        mFooterView.onNextPageKeyEvent(event);
    }

    @Override
    public void onPreviousPageKeyEvent(KeyEvent event) {
        mFooterView.onPreviousPageKeyEvent(event);
    }

    /**
     * After an error, returns to search and finishes this screen; the query result value must be
     * set. Otherwise it reopens a filter: the language popup when the last filter type is 1, the
     * media type popup otherwise.
     */
    @Override
    public void onEmptyStateClick() {
        if (mViewModel.getQueryResult().getValue().queryError != null && getActivity() != null) {
            boolean isGlobalResults = getActivity() instanceof GlobalResultsActivity;
            ((ShopMainV2Activity)getActivity()).gotoSearch(isGlobalResults);
            getActivity().finish();
        } else {
            if(mViewModel.getLastFilterType() == 1) {
                showSelectLanguagePopupMenu();
            } else {
                showMediaTypePopupMenu();
            }
        }
    }

    /**
     * Binds each profile row with its first name and a circular avatar looked up by id, reusing
     * convertView when given; getView and getDropDownView bind the same way.
     */
    private class ProfileAdapter extends ArrayAdapter<Profile.ProfileInfo> {
        private Context mContext;
        private final LayoutInflater mLayoutInflater;

        public ProfileAdapter(Context context, List<Profile.ProfileInfo> profileInfos) {
            super(context, R.layout.library_spinner_dropdown_with_icon_layout, profileInfos);
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = mLayoutInflater.inflate(R.layout.library_spinner_dropdown_with_icon_layout, parent, false);
            }
            Profile.ProfileInfo profileInfo = getItem(position);
            TextView textView = (TextView) itemView.findViewById(android.R.id.text1);
            if (textView != null) {
                textView.setText(profileInfo.getFirstName());
            }
            ImageView profileImage = (ImageView) itemView.findViewById(R.id.profile_avatar);
            ProfileUtils.setCircleProfileImage(mContext, profileImage, Profile.getProfileFromProfileId(mContext, profileInfo.getId()), 1, null);

            return itemView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = mLayoutInflater.inflate(R.layout.library_spinner_dropdown_with_icon_layout, parent, false);
            }

            Profile.ProfileInfo profileInfo = getItem(position);
            TextView textView = (TextView) itemView.findViewById(android.R.id.text1);
            if (textView != null) {
                textView.setText(profileInfo.getFirstName());
            }

            ImageView profileImage = (ImageView) itemView.findViewById(R.id.profile_avatar);
            ProfileUtils.setCircleProfileImage(mContext, profileImage, Profile.getProfileFromProfileId(mContext, profileInfo.getId()), 1, null);

            return itemView;
        }
    }
}
