/*
 * Shows shop search results (general search, wishlist, recently viewed and curated lists) in a
 * RecyclerView, driven by a ShopViewModel scoped to the host activity. onCreateView inflates and
 * wires the views, and onActivityCreated then calls observeViewModel, whose LiveData observers
 * route results, view-mode changes, key events and touch events into this fragment. A successful
 * result reaches bindCursor, which creates the ShopResultsCursorAdapter on first use or swaps its
 * cursor later, and then refreshListState, which may rebuild the layout through
 * configureRecyclerView. Scrolling updates the visible positions, the EPD footer page number and
 * the near-end check that starts loadMore. Subclasses supply the layout manager, the loading UI
 * and hooks such as onSearchDone, onLoadComplete and retryFetch.
 */
package com.lorvoro.lib.shop.V2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bn.cloud.CloudRequestService;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.views.CharFastScrollBar;
import com.bn.nook.views.EmptyStateView;
import com.bn.nook.widget.CustomGridLayoutManager;
import com.bn.nook.widget.CustomLinearLayoutManager;
import com.bn.nook.widget.CustomStaggeredGridLayoutManager;
import com.bn.nook.widget.EpdRecyclerView;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.app.profiles.ProfileV5Activity;
import com.lorvoro.app.profiles.ProfileV5SinglePaneActivity;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.epdcommon.view.EpdPageInterface;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.lib.widget.EpdListProductItemDecoration;
import com.lorvoro.lib.widget.FilterBarView;
import com.lorvoro.lib.widget.ListProductItemDecoration;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.view.DialogBuilder;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import paging.PageKeyListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.ui.LibraryUtils;

import app.library.ProductActionListener;

import com.lorvoro.cloudcall.CloudRequestExecutor;
import com.lorvoro.cloudcall.CloudRequestError;

import library.grid.ResultsAdapter;
import library.grid.ShopResultsCursorAdapter;

import sideload.DownloadManager;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.model.ShopQuery;


import com.lorvoro.app.lib.R;

import zd.ProductClickData;

/**
 * The adapter calls back through ShopResultsCursorAdapter.Listener for selection, removal,
 * purchase and paging requests. PageKeyListener forwards page keys to the EPD footer, and
 * CharFastScrollBar.FastScrollListener maps fast-scroll letters to adapter positions through
 * charIndexMap.
 */
public abstract class BaseResultV2Fragment
        extends Fragment
        implements ShopResultsCursorAdapter.Listener,
        PageKeyListener,
        EmptyStateView.OnEmptyStateClickListener,
        CharFastScrollBar.FastScrollListener {

    private static final String TAG = "ResultV2Fragment";

    /**
     * Returned by getDefaultViewType and handed to the view model only for recently-viewed and
     * wishlist lists.
     */
    protected LibraryViewType defaultViewType;
    /**
     * Created lazily by the first bindCursor call, then released and set to null in onDestroyView
     * and onDestroy, so most methods check it for null first.
     */
    protected ShopResultsCursorAdapter adapter;
    /**
     * Replaced on every configureRecyclerView; its concrete class decides how
     * updateVisiblePosition reads the first and last visible positions.
     */
    protected RecyclerView.LayoutManager layoutManager;
    protected boolean personalMode;
    protected FilterBarPresenter filterBarController;
    /**
     * Set from the search mode only when the host is ResultsV2Activity; a value of 4 makes
     * onProductSelected use the product's own EAN for type-8 products.
     */
    protected int sourceType;
    /**
     * Set only by setItemWidth on EPD screens; while it is 0, the page-number math in
     * updatePageNumber and updatePaginationFooter is skipped.
     */
    protected int itemsPerPage;
    protected EmptyStateView emptyStateView;
    protected ShopViewModel viewModel;
    protected View rootView;
    protected boolean wishlistMode;
    protected RecyclerView recyclerView;
    protected FrameLayout topFrameContent;
    protected FilterBarView filterBarView;
    protected View largeProgress;
    protected TextView countLabel;
    /**
     * Height of topFrameContent, read after layout; on EPD, rebuildLayout waits until it is
     * positive because setItemWidth derives item sizes from it.
     */
    protected int headerHeight;
    protected TextView resultCountView;
    protected Button moreButton;
    protected RelativeLayout resultsView;
    /**
     * When true, showEmptyState hides the empty view instead of filling it.
     */
    protected boolean emptyHidden;
    protected boolean resultsFlag;
    protected boolean pendingViewTypeUpdate;
    private final String logTag = "ResultV2Fragment";
    private final int pageSize = 10;
    /**
     * Delay between a header layout change and the height read in updateHeaderHeight.
     */
    private final int defaultDelayMs = 1000;
    /**
     * Stops loadMore from starting a second load; it is cleared when a result or an error is
     * handled.
     */
    private boolean loadingMore;
    /**
     * Holds the no-audio-output dialog from onProductSelected; it is created once, reused, and
     * dismissed and dropped in onPause.
     */
    private DialogBuilder progressDialog;
    /**
     * Highest adapter position on screen, refreshed on each scroll; it feeds the EPD page number
     * and the near-end test.
     */
    private int lastVisiblePosition;
    private View lastTouchedView;
    /**
     * Item widths cached per orientation by computeBestWidth; -1 until that orientation has been
     * measured.
     */
    private int portraitItemWidth = -1;
    private int landscapeItemWidth = -1;
    private EpdListFooterView footerView;
    /**
     * Set when a near-end load starts; the next bindCursor then refreshes without restoring scroll
     * or rebuilding, and clears it.
     */
    private boolean deferredLoad;
    private Handler handler;
    /**
     * First visible position from the previous scroll, compared with the new one to find the
     * scroll direction.
     */
    private int lastPosition;
    /**
     * Read from a boolean resource; when true, scrolling never hides or restores the filter bar.
     */
    private boolean staticFilterBar;
    private int titleResId;
    /**
     * Maps a leading letter to the adapter position where that letter starts; built only for
     * wishlist searches sorted with index 5 to 8.
     */
    private Map<String, Integer> charIndexMap;
    private CharFastScrollBar fastScrollBar;
    /**
     * Lets handleError retry a failed first load exactly once while no adapter exists.
     */
    private boolean retryAttempted;
    /**
     * Makes sure the in-store-state observer is added only once per view; reset in onDestroyView
     * because the observer is tied to the view lifecycle.
     */
    private boolean inStoreStateObserved;


    /**
     * Chooses the column count, item width, decorations and layout manager, then reattaches the
     * adapter; called through rebuildLayout each time the list needs a full relayout.
     */
    private void configureRecyclerView() {
        LibraryViewType currentViewType = viewModel.getViewModeLiveData().getValue();
        // Default of 2 is what remains for a personal wishlist in LIST mode in landscape, since
        // only portrait lowers it to 1.
        int colCount = 2;
        // Personal wishlist in GRID, HORIZONTAL_LIST or MOSAIC uses a fixed 2 columns in portrait
        // and 4 in landscape; any other case goes through the shared grid-column helper.
        if (!(wishlistMode && personalMode
                && (currentViewType == LibraryViewType.GRID ||
                currentViewType == LibraryViewType.HORIZONTAL_LIST ||
                currentViewType == LibraryViewType.MOSAIC))) {
            if (!wishlistMode || !personalMode
                    || currentViewType != LibraryViewType.LIST) {
                colCount = LibraryUtils.getGridColumns(getActivity(), currentViewType, null, false);
            } else if (getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                colCount = 1;
            }
        } else if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            colCount = 4;
        }
        computeBestWidth(getActivity(), recyclerView, colCount);
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT; every other orientation uses the
        // landscape width.
        int fixedCoverWidth = getActivity().getResources().getConfiguration().orientation == 1 ? portraitItemWidth : landscapeItemWidth;
        adapter.setCoverSize(ProductView2.CoverSizeMode.FIX_WIDTH_FIT_COVER, fixedCoverWidth);
        // EPD screens use fixed, paged item sizes, so the page counter returns to 1 after each
        // relayout.
        if (EpdUtils.isEpd()) {
            setItemWidth(colCount);
            footerView.setPageNumber(1);
        }
        // The letter index is rebuilt from the adapter for the current sort, and the fast-scroll
        // bar is configured for grid or non-grid mode; all other cases hide the bar.
        if (viewModel.isWishlistSearch() && viewModel.getSortIndex() >= 5 && viewModel.getSortIndex() <= 8) {
            charIndexMap = adapter.getSectionIndexMap(viewModel.getSortIndex());
            if (fastScrollBar != null) {
                fastScrollBar.setListener(this, viewModel.getViewModeLiveData().getValue() == LibraryViewType.GRID);
                fastScrollBar.updateVisibility(viewModel.getViewModeLiveData().getValue() == LibraryViewType.GRID);
            }
        } else if (fastScrollBar != null) {
            fastScrollBar.setVisibility(View.GONE);
        }

        recyclerView.setAnimationCacheEnabled(false);
        // A new layout manager is made for the new column count, and decorations are matched to it
        // before both are attached.
        layoutManager = createLayoutManager(colCount);
        updateItemDecorations(currentViewType, colCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Subclass hook, run after the adapter is attached so that it can rely on it.
        setupViews();
        recyclerView.setClipChildren(true);
    }

    /**
     * Without an adapter, the first failure on an initial load only retries through retryFetch and
     * shows no dialog. A later failure shows the offline empty state and stays silent unless a
     * load-more was running, in which case the wishlist selection is reset and the dialog appears.
     * With an adapter, the loading row is hidden, the empty state is shown if there are no items,
     * and the dialog always appears.
     */
    private void handleError(CloudRequestError error) {
        if (adapter == null) {
            Log.d(TAG, "onError with NULL adapter");
            if (viewModel.isLoadingMore() || retryAttempted) {
                setEmptyVisibility(true, false, true);
                if (!viewModel.isLoadingMore() && retryAttempted)
                    return;
                viewModel.resetWishlistSelection();
            } else {
                retryAttempted = true;
                retryFetch();
                return;
            }
        } else {
            adapter.setLoadingVisible(false);
            if (!viewModel.isLoadingMore()
                    && adapter.getItemCount() == 0) {
                showLoading();
                setEmptyVisibility(true, false, true);
            }
        }
        showErrorDialog(error, true);
    }

    /**
     * Does nothing once rootView is gone after onDestroyView.
     */
    private void setEmptyVisibility(boolean isVisible, boolean isRecentlySearch, boolean isOffline) {
        if (rootView == null) {
            return;
        }
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        // The recently-viewed no-result view is used only in search mode 3 with the recent flag
        // set; in every other case it is hidden and the shared empty-state view is toggled
        // instead.
        if (isRecentlySearch && viewModel != null && viewModel.getSearchMode() == 3) {
            rootView.findViewById(R.id.recently_no_result).setVisibility(visibility);
        } else {
            rootView.findViewById(R.id.recently_no_result).setVisibility(View.GONE);
            emptyStateView.setVisibility(visibility);
        }
        // Picks the empty-state category: the recent flag, which setEmptyShown always passes,
        // gives the empty category, and handleError's offline flag gives no-internet.
        if (isVisible) {
            if (isRecentlySearch) {
                showEmptyState();
            } else if (isOffline) {
                showNoInternet();
            } else {
                showGeneralError();
            }
        }
    }

    private void showNoInternet() {
        emptyStateView.setCategory(EmptyStateView.EmptyStateCategory.NO_INTERNET);
    }

    /**
     * Stores a width only for the current orientation, so the other orientation keeps its earlier
     * value or -1 until it is measured.
     */
    private void computeBestWidth(Context context, RecyclerView recyclerView,
                                  int columnCount) {
        int extraMargin = getExtraSpacing();
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitItemWidth = LibraryUtils.calculateItemWidth(context, recyclerView, columnCount, 1, extraMargin);
            Log.d(TAG, "Portrait mode best pv2 width:" + portraitItemWidth);
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeItemWidth = LibraryUtils.calculateItemWidth(context, recyclerView, columnCount, 2, extraMargin);
            Log.d(TAG, "Landscape mode best pv2 width:" + landscapeItemWidth);
        }
    }

    private void setupRecyclerView() {
        resultCountView = rootView.findViewById(R.id.result_count_view);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        // Image loading through the Glide request manager is paused while the list settles after a
        // fling and resumed when the list is idle or being dragged.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int state) {
                if (state == RecyclerView.SCROLL_STATE_IDLE || state == RecyclerView.SCROLL_STATE_DRAGGING)
                    NookApplication.getGlideRequestManager().resumeRequests();
                else
                    NookApplication.getGlideRequestManager().pauseRequests();

                // Only an idle list updates the page number and checks whether the next page is
                // needed, so no load is started in the middle of a fling.
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    updatePageNumber();
                    loadMore(false);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Each scroll step refreshes the visible positions before the page number is
                // derived from them.
                updateVisiblePosition();
                updatePageNumber();
            }

            private void updatePageNumber() {
                if (EpdUtils.isEpd()) {
                    if (itemsPerPage > 0) {
                        // Pages are 1-based; for example, 8 items per page with position 17
                        // visible gives 17 / 8 + 1 = 3.
                        int page_num = lastVisiblePosition / itemsPerPage + 1;
                        footerView.setPageNumber(page_num);
                    }
                }
            }
        });
        // Every touch goes through onRecyclerTouch, whose return value decides whether the
        // RecyclerView still handles the touch itself.
        recyclerView.setOnTouchListener((v, event) -> onRecyclerTouch(v, event));
    }

    /**
     * Queries browse history off the main thread and, on the main thread, stores the result as the
     * search-in-progress flag and refreshes the options menu; onWishlistChanged observes that
     * flag, so a false result in mode 3 clears the cursor.
     */
    private void updatePurchaseState(final Activity activity) {
        new AsyncTask<Void, Boolean, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return ShopProviderHelper.hasBrowseHistory(activity);
            }

            @Override
            protected void onPostExecute(Boolean hasItemsOnWish) {
                viewModel.setSearchInProgress(hasItemsOnWish.booleanValue());
                activity.invalidateOptionsMenu();
            }
        }.execute();
    }

    /**
     * A smaller first position than before means the list moved toward the start, which resets the
     * filter bar; a larger one restores it. Equal or negative positions change nothing, but
     * lastPosition is always updated.
     */
    private void notifyScrollDirection(int firstPosition) {
        if (!this.staticFilterBar) {
            if (firstPosition >= 0 && lastPosition >= 0) {
                if (firstPosition < lastPosition) {
                    filterBarController.resetFilterBar();
                } else if (firstPosition > lastPosition) {
                    filterBarController.restoreFilterBar();
                }
            }
        }
        lastPosition = firstPosition;
    }

    private void refreshListState(boolean saveScrollPosition, boolean resetAdapter) {
        if (recyclerView == null) {
            return;
        }
        // Undoes the freeze that bindCursor sets before swapping the cursor.
        recyclerView.setLayoutFrozen(false);
        if (resetAdapter) {
            rebuildLayout();
        }
        // An empty adapter shows the empty state only when no rebuild was asked for; a missing
        // adapter goes to the non-empty branch.
        if (adapter != null && adapter.getItemCount() == 0) {
            if (!resetAdapter) {
                setEmptyShown(true);
            }
        } else {
            topFrameContent.setVisibility(View.VISIBLE);
            // The rebuild runs again here, after the header frame is visible.
            if (resetAdapter) {
                rebuildLayout();
            }
            setEmptyShown(false);
            if (viewModel.getSearchMode() == 2) {
                viewModel.onWishlistShown();
            }
        }
        // Keeps the first visible item at the same pixel offset; for example, item 12 with its top
        // at -40 px is scrolled back to 12 at -40. A layout manager that is not linear falls back
        // to the position of the first child.
        if (saveScrollPosition) {
            RecyclerView.LayoutManager oldLayoutManager = recyclerView.getLayoutManager();
            if (oldLayoutManager instanceof LinearLayoutManager && layoutManager instanceof LinearLayoutManager) {
                int pos = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                View child = ((LinearLayoutManager) layoutManager).findViewByPosition(pos);
                int yOffset = 0;
                if (child != null) {
                    yOffset = child.getTop();
                }
                ((LinearLayoutManager) oldLayoutManager).scrollToPositionWithOffset(pos, yOffset);
            } else {
                int pos = getFirstVisiblePosition();
                recyclerView.scrollToPosition(pos);
            }
        }
        if (getActivity() != null && viewModel.getSearchMode() == 3) {
            updatePurchaseState(getActivity());
        }
    }

    /**
     * Sets the screen title and the filter and sort visibility for each query type; titleResId
     * stays -1, meaning no title, except for custom lists.
     */
    private void applyListType(ShopQuery.QueryType type) {
        titleResId = -1;
        switch (type) {
            case Browse:
            case InstantCollectionsProducts:
            case ProductRecommendations:
            case CuratedList: {
            }
            break;

            case CustomList:
                if (viewModel.getSearchMode() == 2) {
                    viewModel.setResultsTitle(getString(R.string.my_wishlist));
                    titleResId = R.string.wishlist;
                } else {
                    viewModel.setResultsTitle(getString(R.string.recently_viewed));
                    titleResId = R.string.recently_viewed;
                }
                viewModel.setFilterVisible(false);
                viewModel.setSortVisible(false);
                break;

            case Search:
                titleResId = -1;
                break;

            // An unknown query type closes the host activity without a transition and returns
            // before any title is set.
            default:
                if (getActivity() != null) {
                    getActivity().finish();
                    getActivity().overridePendingTransition(0, 0);
                }
                return;
        }
        if (titleResId > 0 && getActivity() != null) {
            getActivity().setTitle(getString(titleResId));
        }
    }

    /**
     * Any exception, such as a missing layout manager or no child views, gives position 0.
     */
    private int getFirstVisiblePosition() {
        try {
            return layoutManager.getPosition(layoutManager.getChildAt(0));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Handles the three kinds of result in turn: no result, an error, or a cursor to show.
     */
    private void handleSearchResult(ShopViewModel.SearchResult result) {
        if (!result.hasResult) {
            // A missing result matters only for a new search; it then clears the list and restores
            // the page size of 30.
            if (!viewModel.isNewSearch())
                return;
            setEmptyShown(false);
            resetPaging();
            if (adapter != null)
                adapter.changeCursor(null);
        } else if (result.error != null) {
            // The error's string form must parse as a number to be retried; a non-numeric error
            // makes parseInt throw and is handled like any other error in the catch block.
            try {
                // errors -203 and -204 are retried after a delay
                if (Integer.parseInt(String.valueOf(result.error)) == -203
                        || Integer.parseInt(String.valueOf(result.error)) == -204)
                    new Handler(Looper.getMainLooper()).postDelayed(() -> retryLoad(result), 5000L);
                else {
                    largeProgress.setVisibility(View.GONE);
                    loadingMore = false;
                    handleError(result.error);
                }
            } catch (Exception e) {
                largeProgress.setVisibility(View.GONE);
                loadingMore = false;
                handleError(result.error);
            }
        } else {
            // Subclass hooks run before the cursor is bound; the binding is skipped once the
            // activity is finishing.
            onSearchDone();
            onEmptyHook();
            if (getActivity() != null && !getActivity().isFinishing()) {
                Cursor cursor = result.cursor;
                largeProgress.setVisibility(View.GONE);
                bindCursor(cursor);
                updateResultCounts();
                handleCursorResult(cursor);
                loadingMore = false;
                deferredLoad = false;
            }
        }
    }

    /**
     * First use builds the adapter with the application context and a full relayout; later calls
     * update the adapter's display settings and swap its cursor.
     */
    private void bindCursor(Cursor cursor) {
        if (adapter == null) {
            adapter = new ShopResultsCursorAdapter(NookApplication.getContext(), cursor,
                    viewModel.getViewModeLiveData().getValue(), viewModel.hasWishlistItems(),
                    viewModel.getSelectedProduct(), this);
            adapter.setDisplayType(viewModel.getCurrentFilterLabel(), viewModel.isWishlistSearch());
            adapter.setResultClickListener(new ResultsAdapter.ResultClickListener() {
                @Override
                public void onItemSelected(int i) {
                    // Result counts under 30 are replaced with the value reported by the adapter.
                    if (viewModel.getResultCount() < 30)
                        viewModel.setResultCount(i);
                    if (recyclerView == null)
                        return;
                    if (viewModel.isNewSearch()) {
                        recyclerView.scrollToPosition(0);
                        if (EpdUtils.isEpd()) footerView.setPageNumber(1);
                    } else if (EpdUtils.isEpd()) {
                        if (layoutManager == null)
                            return;
                        int count = adapter.getItemCount();
                        if (count == 0)
                            return;
                        int pageNum = footerView.getPageNumber();
                        int lastPageNum = pageNum - 1;
                        if (itemsPerPage * lastPageNum >= count) {
                            pageNum--;
                            footerView.setPageNumber(lastPageNum);
                        }
                        recyclerView.scrollToPosition(Math.max(pageNum * itemsPerPage - 1, 0));
                    }
                }

                @Override
                public void onCleared() {
                }
            });
            refreshListState(false, true);
        } else {
            adapter.setDisplayType(viewModel.getCurrentFilterLabel(), viewModel.isWishlistSearch());
            adapter.setResultSet(viewModel.getSelectedProduct());
            adapter.setViewType(viewModel.getViewModeLiveData().getValue());
            // The layout stays frozen while the cursor is swapped; refreshListState unfreezes it.
            recyclerView.setLayoutFrozen(true);
            adapter.changeCursor(cursor);
            // A near-end load refreshes without scroll restore or rebuild. Other searches that are
            // not new keep their scroll. A new search on EPD keeps its scroll and rebuilds only
            // for wishlists, and elsewhere a new search rebuilds from the top.
            if (deferredLoad) {
                refreshListState(false, false);
            } else {
                if (!viewModel.isNewSearch()) {
                    refreshListState(true, false);
                } else if (EpdUtils.isEpd()) {
                    refreshListState(true, viewModel.isWishlistSearch());
                } else {
                    refreshListState(false, true);
                }
            }
        }
        // Wishlist ids are given to the adapter only when the list is not the wishlist itself.
        if (!viewModel.isWishlistSearch()) {
            adapter.setWishListIds(viewModel.getCurrentWishlistItems());
        }
        // The footer is shown only when there are results, no wishlist items and the subclass
        // supports paging.
        adapter.setFooter(viewModel.getResultCount() > 0
                        && !viewModel.hasWishlistItems()
                        && supportsPaging(),
                viewModel.getResultsFooterText(),
                viewModel.hasActiveFilter());
    }

    /**
     * Only runs once the search is ready; the EPD pagination footer follows the subclass layout
     * update.
     */
    private void updateResultCounts() {
        if (viewModel.isSearchReady()) {
            updateResultsLayout();
            if (EpdUtils.isEpd()) {
                updatePaginationFooter();
            }
        }
    }

    /**
     * The first element seeds the result, so all-negative arrays keep their value; for example,
     * {4, 9, 7} gives 9 and {-1, -1} gives -1. An empty array gives 0.
     */
    private int maxValue(int[] array) {
        int largest = 0;
        for (int i = 0; i < array.length; i++) {
            if (i == 0) {
                largest = array[i];
            } else if (array[i] > largest) {
                largest = array[i];
            }
        }
        return largest;
    }

    private void updateVisiblePosition() {
        int firstVisibleChild = -1;
        // A staggered grid reports one position per span, so the smallest first and the largest
        // last are taken; for example, firsts of {3, 1} give 1.
        if (layoutManager instanceof CustomStaggeredGridLayoutManager) {
            int[] itemPositions = ((CustomStaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
            for (int firstVisibleStag : itemPositions) {
                if (firstVisibleChild == -1 || firstVisibleChild > firstVisibleStag)
                    firstVisibleChild = firstVisibleStag;
            }
            lastVisiblePosition = maxValue(((CustomStaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null));
        } else if (layoutManager instanceof CustomGridLayoutManager) {
            firstVisibleChild = ((CustomGridLayoutManager) layoutManager).findFirstVisibleItemPosition();
            lastVisiblePosition = ((CustomGridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof CustomLinearLayoutManager) {
            lastVisiblePosition = ((CustomLinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        // Keeps a high-water mark of how far into the results the user has scrolled, for the
        // search analytics.
        if (lastVisiblePosition >= AnalyticsManager.getSearchData().mResultDisplayedCount)
            AnalyticsManager.getSearchData().mResultDisplayedCount = lastVisiblePosition;
        // Scroll direction only drives the filter bar for recently-viewed and wishlist lists.
        if (viewModel.isRecentlyViewed() || viewModel.isWishlistSearch()) {
            notifyScrollDirection(firstVisibleChild);
        }
    }

    /**
     * The adapter and child views are detached, and the reload is posted. The rebuild then runs
     * after the pending layout, with the new dimensions. Without a view, as when a window change
     * reaches the listener after onDestroyView(), nothing is done.
     */
    private void resetRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        if (layoutManager != null) {
            layoutManager.removeAllViews();
        }
        recyclerView.setAdapter(null);
        recyclerView.removeAllViewsInLayout();
        recyclerView.post(this::reloadCurrentPage);
        if (filterBarView != null) {
            filterBarView.refresh();
            filterBarView.setFilterEnabled(true);
        }
    }

    /**
     * True within the last 10 items; for example, with 30 items, position 21 gives 21 > 20.
     */
    private boolean isNearEnd() {
        return (lastVisiblePosition > adapter.getItemCount() - 10);
    }

    private boolean onRecyclerTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Masking with 255 (MotionEvent.ACTION_MASK) leaves the action code; 1 is ACTION_UP and 3
        // is ACTION_CANCEL, the points at which a pressed item should look released.
        if ((action & 255) == 1 || (action & 255) == 3) {
            if (lastTouchedView != null && lastTouchedView instanceof ProductView2) {
                ((ProductView2) lastTouchedView).clearPressedState();
            }
        }
        // When a view-model session exists it gets the event, and its result decides whether the
        // RecyclerView's own touch handling is skipped.
        if (viewModel.getSession() != null) {
            return viewModel.getSession().onTouchEvent(event);
        }
        return false;
    }

    /**
     * Posted by resetRecyclerView so the rebuild runs after the pending layout pass.
     */
    private void reloadCurrentPage() {
        refreshListState(false, true);
    }

    /**
     * Results that arrive before the search is ready are dropped.
     */
    private void handleResult(ShopViewModel.SearchResult result) {
        if (viewModel.isSearchReady())
            handleSearchResult(result);
    }

    /**
     * Shows the loading UI while no adapter exists; otherwise it removes the adapter footer. The
     * subclass completion hook then runs if the search is ready.
     */
    private void onLoadedChanged(Boolean value) {
        if (adapter == null) {
            showLoading();
        } else {
            adapter.setFooter(false, null, false);
        }
        if (viewModel.isSearchReady()) {
            onLoadComplete();
        }
    }

    private void onAdapterRefresh(Boolean value) {
        refreshAdapter();
    }

    private void onAdapterUpdate(Boolean value) {
        refreshAdapterUpdated();
    }

    /**
     * After onDestroyView the footer is null, so page keys are dropped.
     */
    private void dispatchNextPageKey(KeyEvent event) {
        if (footerView != null) {
            footerView.onNextPageKeyEvent(event);
        }
    }

    private void dispatchPreviousPageKey(KeyEvent event) {
        if (footerView != null) {
            footerView.onPreviousPageKeyEvent(event);
        }
    }

    /**
     * Only a true value recounts; null and false are ignored.
     */
    private void onDataRefreshed(Boolean value) {
        if (value != null && value) {
            updateResultCounts();
        }
    }

    /**
     * Hit-tests the event's coordinates in the RecyclerView's own space; only children tagged with
     * a ResultItem open the product action for that item's position.
     */
    private void onItemTapped(MotionEvent event) {
        if (event == null) {
            return;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        View child = recyclerView.findChildViewUnder(x, y);
        if (child == null) {
            return;
        }
        Object tag = child.getTag();
        if (tag instanceof ResultsAdapter.ResultItem) {
            if (adapter.getItemCount() > 0) {
                ResultsAdapter.ResultItem item = (ResultsAdapter.ResultItem) tag;
                viewModel.showProductAction(NookApplication.getContext(), item.position);
            }
        }
    }

    /**
     * The filter bar learns the new mode even with no results; the list is rebuilt only when it
     * has items, by rebinding the current cursor and then doing a full relayout that keeps the
     * scroll position.
     */
    private void onViewModeChanged(LibraryViewType viewType) {
        if (filterBarController != null) {
            filterBarController.setViewMode(viewType);
        }
        if (adapter != null && adapter.getItemCount() > 0) {
            updateViewModeLayout();
            refreshListState(true, true);
        }
    }

    /**
     * In search mode 3, a false value clears the adapter's cursor once the adapter exists.
     */
    private void onWishlistChanged(Boolean value) {
        if (viewModel.getSearchMode() == 3 && adapter != null
                && value != null && !value.booleanValue()) {
            adapter.changeCursor(null);
        }
    }

    /**
     * Same effect as onMoreRequested from the adapter.
     */
    private void onMoreClicked(View v) {
        viewModel.markWishlistReady();
    }

    /**
     * A toast is shown only when the state reports a removal.
     */
    private void onWishlistRemoved(ShopViewModel.InStoreState value) {
        if (value.removed) {
            Toast.makeText(getActivity(), R.string.wishlist_removed_toast,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs 5 seconds after a retryable error. When online, it refreshes the search, whose result
     * returns through the search LiveData; offline, it hides the count and the progress view and
     * treats the error as final.
     */
    private void retryLoad(ShopViewModel.SearchResult result) {
        if (AppSettingsUtils.isNetworkConnected()) {
            viewModel.refreshSearch();
        } else {
            if (resultCountView != null) {
                resultCountView.setVisibility(View.GONE);
            }
            if (largeProgress != null) {
                largeProgress.setVisibility(View.GONE);
            }
            loadingMore = false;
            handleError(result.error);
        }
    }

    /**
     * A SUCCESS resolution returns early; with feedback false the error is only logged.
     */
    private void showErrorDialog(CloudRequestError error, boolean feedback) {
        if (adapter != null) {
            adapter.setLoadingVisible(false);
        }
        if (error.getResolution() == CloudRequestExecutor.Resolution.SUCCESS)
            return;
        Log.i(TAG, "SMA processError = " + error + " showDialog=" + feedback);
        if (feedback)
            LaunchUtils.showErrorDialog(getContext(),
                    getString(R.string.title_e_generic),
                    error.getCustomerMessage(), 0, error.getCloudErrorCodeOrNull(), error.toString());
    }

    /**
     * Rebinding the last result's cursor lets bindCursor push the new view type into the adapter.
     */
    private void updateViewModeLayout() {
        ShopViewModel.SearchResult oldResult = viewModel.getSearchResultLiveData().getValue();
        if (oldResult != null) {
            bindCursor(oldResult.cursor);
        }
    }

    /**
     * On EPD the rebuild waits for a measured header, because setItemWidth sizes items from
     * headerHeight; the header listener in onCreateView triggers the refresh once the height is
     * known.
     */
    private void rebuildLayout() {
        if (adapter != null) {
            if (!EpdUtils.isEpd() || headerHeight > 0) {
                configureRecyclerView();
            }
        }
    }

    private void updateItemDecorations(LibraryViewType viewType, int spanCount) {
        // LIST adds its decoration only once, so repeated rebuilds don't stack spacing; every
        // other view type removes all decorations.
        if (viewType == LibraryViewType.LIST) {
            if (recyclerView.getItemDecorationCount() > 0) {
                return;
            }
            if (EpdUtils.isEpd()) {
                recyclerView.addItemDecoration(new EpdListProductItemDecoration(spanCount, 0, 0));
            } else {
                recyclerView.addItemDecoration(new ListProductItemDecoration(spanCount, 0, 0));
            }
        } else {
            while (recyclerView.getItemDecorationCount() > 0) {
                recyclerView.removeItemDecorationAt(0);
            }
        }
    }

    /**
     * Applies a fixed 50-pixel top margin to the results container, when its layout params support
     * margins.
     */
    protected void setTopMargin() {
        if (resultsView != null && resultsView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) resultsView.getLayoutParams()).setMargins(0, 50, 0, 0);
            resultsView.requestLayout();
        }
    }

    abstract void setupViews();

    /**
     * Grid mode fits 2 rows per page: a header height of 1201 gives (1201 + 1) / 2 = 601 per item,
     * and 3 columns give 6 items per page. Other modes fit 4 rows: a height of 1000 with a 20 px
     * margin gives 250 - 20 = 230, and 1 column gives 4 per page.
     */
    protected void setItemWidth(int columns) {
        int itemWidth;
        if (viewModel.getViewModeLiveData().getValue() == LibraryViewType.GRID) {
            itemWidth = (headerHeight + 1) / 2;
            itemsPerPage = columns * 2;
        } else {
            int margin = getResources().getDimensionPixelSize(R.dimen.library_list_item_margin);
            itemWidth = (headerHeight + 3) / 4 - margin;
            itemsPerPage = columns * 4;
        }
        adapter.setItemSize(itemsPerPage, 0, itemWidth);
    }

    @Override
    public void onProductSelected(ResultsAdapter.ResultItem item) {
        AnalyticsManager.getInstance().pdpData.mShopSection = "SS";
        String uri = item.ean;
        // Source type 4 with a product whose type number is 8 uses the product's own EAN instead
        // of the item's.
        if (sourceType == 4
                && item.product != null
                && item.product.getProductType().getNumber() == 8)
            uri = item.product.getEan();
        // Product types 2 and 3 report their parent EAN as the series; all others report "NA".
        String seriesName = (item.productType == 2 || item.productType == 3) ? item.parentEan : "NA";
        viewModel.logEvent("Magazines", new ProductClickData(item.position, item.productType,
                uri, item.title, item.author, item.price, item.format, seriesName));
        // Audio products open only when a listening device is available; otherwise the reused
        // dialog is shown, and any exception from showing it is ignored. Non-audio products open
        // the product details on EPD and the shop details elsewhere.
        if (DownloadManager.getInstance().isAudioProduct(uri)) {
            if (AppSettingsUtils.isListeningDeviceAvailable(getActivity())) {
                LaunchUtils.launchProduct2(getActivity(), ProductHelper.getProduct(getActivity(), uri));
            } else {
                try {
                    if (progressDialog == null) {
                        progressDialog = AppSettingsUtils.createNoAudioOutputDialog(getActivity());
                    }
                    progressDialog.show();
                } catch (Exception e) {
                }
            }
        } else if (EpdUtils.isEpd()) {
            LaunchUtils.showProductDetailsFromUri(getActivity(), uri, null);
        } else {
            LaunchUtils.showShopDetailsWithSearchType(getActivity(), uri, sourceType);
        }
    }

    /**
     * Restores the page size of 30 used for a fresh search.
     */
    protected void resetPaging() {
        viewModel.setPageSize(30);
    }

    @Override
    public void onProductRemoved(ResultsAdapter.ResultItem item) {
        // Moves the stored scroll position back one item so that the shift caused by the removal
        // isn't read as a scroll toward the start.
        if (lastPosition > 0) {
            lastPosition--;
        }
        // Types 2 and 3 with a parent EAN are removed from the wishlist through the parent.
        if (!TextUtils.isEmpty(item.parentEan)
                && (item.productType == 2 || item.productType == 3)) {
            viewModel.removeFromWishlist(item.parentEan);
        } else {
            viewModel.removeFromWishlist(item.ean);
        }
        // The observer is added on the first removal after each view creation, so the toast can
        // follow the removal result.
        if (!inStoreStateObserved) {
            inStoreStateObserved = true;
            viewModel.getInStoreStateLiveData().observe(getViewLifecycleOwner(), value -> onWishlistRemoved(value));
        }
    }

    protected void showGeneralError() {
        emptyStateView.setCategory(EmptyStateView.EmptyStateCategory.GENERAL_ERROR);
    }

    /**
     * Turns the fast-scroll index into a letter and then into a start position; letters missing
     * from the map don't scroll.
     */
    @Override
    public void onPositionSelected(int position) {
        Integer newPosition = charIndexMap.get(String.valueOf(getCharAt(position)));
        Log.d(TAG, "onCharSelected: " + getCharAt(position) + " position: " + " " + position + " value: " + newPosition + " mMapIndex : " + charIndexMap);
        if (newPosition != null) {
            recyclerView.scrollToPosition(newPosition);
        }
    }

    @Override
    public void onMoreRequested() {
        viewModel.markWishlistReady();
    }

    abstract void onSearchDone();

    public abstract boolean supportsPaging();

    protected void onEmptyHook() {
    }

    protected void showEmptyState() {
        if (!emptyHidden) {
            emptyStateView.setEmptyDescription(viewModel.getEmptyStateMessage());
            emptyStateView.setCategory(getEmptyCategory());
        } else {
            emptyStateView.setVisibility(View.GONE);
        }
    }

    protected void handleCursorResult(Cursor cursor) {
        // A null or empty cursor shows the empty state; otherwise the search timer is stopped and,
        // on EPD, fewer than 8 rows ask for more at once to fill the page.
        if (cursor == null || cursor.getCount() == 0) {
            setEmptyShown(true);
        } else {
            AnalyticsManager.getSearchData().stopSearchCompletedTimer();
            AnalyticsManager.getSearchData().mTotalResultCount = viewModel.getResultCount();
            if (EpdUtils.isEpd() && cursor.getCount() < 8) {
                loadMore(false);
            }
        }
    }

    /**
     * Hiding the header when empty keeps its space in the layout, since the view is made invisible
     * rather than gone.
     */
    protected void setEmptyShown(boolean show) {
        if (show) {
            topFrameContent.setVisibility(View.INVISIBLE);
        }
        setEmptyVisibility(show, true, false);
    }

    /**
     * Starts only when forced or near the end, when no load is running and the view model reports
     * the wishlist as loaded; it shows the adapter's loading row and calls the view model.
     */
    protected void loadMore(boolean force) {
        if (force || isNearEnd()) {
            if (!loadingMore) {
                if (viewModel.isWishlistLoaded()) {
                    // The near-end test runs again here so that a forced load that is not near the
                    // end doesn't set deferredLoad.
                    if (isNearEnd()) {
                        deferredLoad = true;
                    }
                    loadingMore = true;
                    adapter.setLoadingVisible(true);
                    viewModel.resetSelection();
                }
            }
        }
    }

    protected LibraryViewType getDefaultViewType() {
        return defaultViewType;
    }

    /**
     * Shows the footer with the adapter's total page count when there are results, and otherwise
     * the empty state; any exception leaves the footer as it was. The locally computed page count
     * only reaches the log, as ceil(result count / items per page), so 17 results at 8 per page
     * give 3.
     */
    protected void updatePaginationFooter() {
        try {
            int resultCount = viewModel.getResultCount();
            if (resultCount > 0) {
                int pageNum = 1;
                int cursorCount = adapter.getItemCount();
                setEmptyShown(false);
                if (itemsPerPage > 0) {
                    if (resultCount % itemsPerPage == 0) {
                        pageNum = resultCount / itemsPerPage;
                    } else {
                        pageNum = 1 + resultCount / itemsPerPage;
                    }
                    footerView.setTotalPages(adapter.getPaginationTotalPage());
                    Log.d(TAG, "updateTitle: total = "
                            + resultCount + ", totalPages = "
                            + pageNum + ", cursorCount = " + cursorCount);
                }
                footerView.setVisibility(View.VISIBLE);
            } else {
                footerView.setVisibility(View.GONE);
                setEmptyShown(true);
            }
        } catch (Exception e) {
        }
    }

    protected EmptyStateView.EmptyStateCategory getEmptyCategory() {
        if (viewModel.isWishlistSearch()) {
            return EmptyStateView.EmptyStateCategory.EMPTY_WISHLIST;
        }
        return EmptyStateView.EmptyStateCategory.EMPTY_SEARCH;
    }

    abstract RecyclerView.LayoutManager createLayoutManager(int colCount);

    protected int getExtraSpacing() {
        return 0;
    }

    abstract void onLoadComplete();

    abstract void updateResultsLayout();

    /**
     * Number of letters on the fast-scroll bar; 0 until the index has been built.
     */
    @Override
    public int getItemCount2() {
        return (charIndexMap != null)
                ? charIndexMap.size()
                : 0;
    }

    abstract void showLoading();

    /**
     * The source of the listener depends on the host: the two profile activities provide one, and
     * any other host must be a ShopMainV2Activity, or the cast throws.
     */
    @Override
    public ProductActionListener getWishListManager() {
        if (this.requireActivity() instanceof ProfileV5Activity) {
            return ((ProfileV5Activity) this.getActivity()).getProductActionListener();
        } else if (this.requireActivity() instanceof ProfileV5SinglePaneActivity) {
            return ((ProfileV5SinglePaneActivity) this.getActivity()).getProductActionListener();
        } else {
            return ((ShopMainV2Activity) this.getActivity()).getActionHandler();
        }
    }

    /**
     * The presenter is created even when the layout has no filter view.
     */
    public void setupFilterBar(View view) {
        filterBarView = view.findViewById(R.id.filter_view);
        filterBarController = new FilterBarPresenter(getActivity(), viewModel, filterBarView);
        if (filterBarView != null) {
            filterBarView.setFilterEnabled(true);
        }
        staticFilterBar = getResources().getBoolean(R.bool.library_static_filter_bar);
    }

    abstract void initViews();

    /**
     * For a Z-A sort the letters are sorted in reverse, case-insensitively, and an out-of-range
     * index gives a space; for example, keys A, B and C give C at index 0. Other sorts use the
     * map's own key order.
     */
    @Override
    public char getCharAt(int position) {
        if (viewModel.getCurrentSortLabel().contains("Z-A")) {
            List<String> keys = new ArrayList<>(charIndexMap.keySet());
            Collections.sort(keys, Collections.reverseOrder(String.CASE_INSENSITIVE_ORDER));
            if (position >= 0 && keys.size() > position)
                return keys.get(position).charAt(0);
            return ' ';
        }
        return (charIndexMap != null)
                ? (charIndexMap.keySet().toArray(new String[0])[position]).charAt(0)
                : ' ';
    }

    /**
     * The view model is scoped to the activity, so it is shared with the host and outlives this
     * view. Every observer is bound to the view lifecycle, so this must run after onCreateView and
     * the observers stop at onDestroyView.
     */
    protected void observeViewModel() {
        viewModel = new ViewModelProvider(requireActivity()).get(ShopViewModel.class);
        viewModel.getSearchResultLiveData().observe(
                getViewLifecycleOwner(), value -> handleResult(value));
        viewModel.getPageTypeLiveData().observe(
                getViewLifecycleOwner(), value -> applyListType(value));
        viewModel.getReloadLiveData().observe(
                getViewLifecycleOwner(), value -> onLoadedChanged(value));
        viewModel.getRefresh().observe(
                getViewLifecycleOwner(), value -> onAdapterRefresh(value));
        viewModel.getCacheRefreshedLiveData().observe(
                getViewLifecycleOwner(), value -> onAdapterUpdate(value));
        viewModel.getKeyDownLiveData().observe(
                getViewLifecycleOwner(), value -> dispatchNextPageKey(value));
        viewModel.getKeyUpLiveData().observe(
                getViewLifecycleOwner(), value -> dispatchPreviousPageKey(value));
        viewModel.getDataSyncedLiveData().observe(
                getViewLifecycleOwner(), value -> onDataRefreshed(value));
        viewModel.getMotionEventLiveData().observe(
                getViewLifecycleOwner(), value -> onItemTapped(value));
        viewModel.getViewModeLiveData().observe(
                getViewLifecycleOwner(), value -> onViewModeChanged(value));
        // The default view type reaches the view model before the search-in-progress observer is
        // added.
        if (viewModel.isRecentlyViewed() || viewModel.isWishlistSearch()) {
            viewModel.setDefaultViewType(getDefaultViewType());
        }
        viewModel.getSearchInProgress().observe(
                getViewLifecycleOwner(), value -> onWishlistChanged(value));
    }

    /**
     * Picks the cloud service the same way getWishListManager picks its listener, with the same
     * cast rule for other hosts.
     */
    @Override
    public CloudRequestService getUserAccount() {
        if (this.requireActivity() instanceof ProfileV5Activity) {
            return ((ProfileV5Activity) this.getActivity()).getCloudRequestService();
        } else if (this.requireActivity() instanceof ProfileV5SinglePaneActivity) {
            return ((ProfileV5SinglePaneActivity) this.getActivity()).getCloudRequestService();
        } else {
            return ((ShopMainV2Activity) this.getActivity()).getCloudService();
        }
    }

    @Override
    public void onPurchaseRequested(String ean, int mediaType, String title,
                                    int format, String author, String resultsUrl, String categories) {
        viewModel.startPurchase(ean, mediaType, title, format, author, resultsUrl, categories);
    }

    /**
     * Filter mode 1 opens the media-type popup, and every other mode opens the sort popup.
     */
    @Override
    public void onSettingsRequested() {
        if (filterBarController != null) {
            if (viewModel.getFilterMode() == 1) {
                filterBarController.showMediaTypePopup();
            } else {
                filterBarController.showSortPopup();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observers are registered here, after onCreateView, because they need the view lifecycle
        // owner.
        observeViewModel();
        if (filterBarController != null) {
            filterBarController.setModel(viewModel);
        }
        // Leaving multi-window, resizing or changing zone all rebuild the list for the new
        // dimensions; entering multi-window alone does not.
        if (getActivity() instanceof BaseAppCompatActivity) {
            ((BaseAppCompatActivity) getActivity()).addStateChangeListener(new SMultiWindowActivity.StateChangeListener() {
                @Override
                public void onModeChanged(boolean inMode) {
                    Log.d(TAG, "StateChangeListener: onModeChanged: " + inMode);
                    if (!inMode)
                        resetRecyclerView();
                }

                @Override
                public void onSizeChanged(Rect rect) {
                    Log.d(TAG, "StateChangeListener: onSizeChanged: " + rect);
                    resetRecyclerView();
                }

                @Override
                public void onZoneChanged(int newZone) {
                    Log.d(TAG, "StateChangeListener: onZoneChanged: " + newZone);
                    resetRecyclerView();
                }
            });
        }
        if (getActivity() instanceof ResultsV2Activity) {
            sourceType = viewModel.getSearchMode();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The rebuild is posted before the base handling, so it runs after the new configuration
        // has been laid out.
        resetRecyclerView();
        super.onConfigurationChanged(newConfig);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.results_v2, container, false);
        footerView = rootView.findViewById(R.id.shop_list_footer_view);
        topFrameContent = rootView.findViewById(R.id.top_frame_content);
        // Each layout change posts a delayed height read; the listener removes itself once the
        // height is nonzero, and on EPD it then starts the full refresh that rebuildLayout was
        // waiting for.
        topFrameContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Reads the header height once it is laid out, then stops listening
            private void updateHeaderHeight() {
                if (topFrameContent != null) {
                    headerHeight = topFrameContent.getHeight();
                }
                if (headerHeight != 0
                        && topFrameContent != null) {
                    topFrameContent.removeOnLayoutChangeListener(this);
                    if (EpdUtils.isEpd()) {
                        refreshListState(false, true);
                    }
                }
            }

            @Override
            public void onLayoutChange(final View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (handler == null) {
                    // Created lazily on the thread that delivers layout callbacks, the main
                    // thread, and cleared in onDestroy.
                    handler = new Handler();
                }
                handler.postDelayed(() -> updateHeaderHeight(), defaultDelayMs);
            }
        });
        setupRecyclerView();
        // The page footer is only used on EPD screens, where it is linked to the RecyclerView for
        // paging; elsewhere it is disabled and hidden.
        if (!EpdUtils.isEpd()) {
            footerView.setButtonMode(EpdListFooterView.ButtonMode.DISABLE);
            footerView.setVisibility(View.GONE);
        } else {
            if (recyclerView instanceof EpdRecyclerView) {
                ((EpdRecyclerView) recyclerView).setFooterView(footerView);
            }
            if (recyclerView instanceof EpdPageInterface) {
                footerView.setPageInterface((EpdPageInterface) recyclerView);
            }
        }
        largeProgress = rootView.findViewById(R.id.large_progress);
        moreButton = rootView.findViewById(R.id.shop_more_button);
        moreButton.setOnClickListener(v -> onMoreClicked(v));
        initViews();
        // The empty-state view must be found before setEmptyShown, which uses it through
        // setEmptyVisibility.
        emptyStateView = rootView.findViewById(R.id.empty_state_view);
        emptyStateView.setOnEmptyStateClickListener(this);
        setEmptyShown(false);
        fastScrollBar = rootView.findViewById(R.id.char_fast_scroll_bar);
        resultsView = rootView.findViewById(R.id.results_view);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases the adapter and the cached products, and drops pending delayed header reads so
        // that none run after destruction.
        ProductHelper.clearProductCache();

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        if (lastTouchedView != null) {
            lastTouchedView = null;
        }
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        super.onDestroy();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (fastScrollBar != null) {
            fastScrollBar.setListener(null, false);
            fastScrollBar = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        resultsView = null;
        rootView = null;
        emptyStateView = null;
        footerView = null;
        lastTouchedView = null;
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        topFrameContent = null;
        largeProgress = null;
        filterBarView = null;
        countLabel = null;
        resultCountView = null;
        moreButton = null;
        filterBarController = null;
        layoutManager = null;
        // A new view needs its own in-store observer, since the previous one ended with the old
        // view lifecycle.
        inStoreStateObserved = false;
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    @Override
    public void onNextPageKeyEvent(KeyEvent event) {
        footerView.onNextPageKeyEvent(event);
    }

    /**
     * Items stop being selectable while paused, pending loads are cancelled and the dialog is
     * dropped so that it isn't leaked.
     */
    @Override
    public void onPause() {
        if (adapter != null) {
            adapter.setSelectable(false);
        }
        viewModel.cancelPendingLoad();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onPause();
    }

    @Override
    public void onPreviousPageKeyEvent(KeyEvent event) {
        footerView.onPreviousPageKeyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no adapter or a pending refresh, it reruns the completion hook and clears the flag.
        // Otherwise it redraws the existing items, and only a staggered grid becomes selectable
        // again.
        if (adapter == null || viewModel.isShouldRefresh()) {
            if (viewModel.isSearchReady()) {
                onLoadComplete();
            }
            viewModel.setPendingRefresh(false);
        } else {
            if (recyclerView != null
                    && layoutManager instanceof CustomStaggeredGridLayoutManager) {
                adapter.setSelectable(true);
            }
            adapter.notifyDataSetChanged();
        }
        if (filterBarView != null) {
            filterBarView.refresh();
            filterBarView.setFilterEnabled(true);
        }
    }

    protected void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void refreshAdapterUpdated() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    abstract void retryFetch();

    @Override
    public void onRefreshRequested() {
        loadMore(true);
    }

    @Override
    public void onBuyRequested(ResultsAdapter.ResultItem item) {
        Product product = ProductHelper.getProduct(getActivity(), item.ean);
        CommonLaunchUtils.launchPurchaseWithBundle(getActivity(), item.ean, product, null);
    }
}
