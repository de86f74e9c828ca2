/*
 * Runs a two-stage search for one selected product: it first asks the activity-scoped
 * ShopViewModel for a CustomList (wishlist) query, then, once that result arrives, switches the
 * selected query to a store Search and refreshes again. Results arrive through the LiveData
 * observers registered in onActivityCreated and reach onSearchResult, which routes them to
 * showWishlistResults or showShopResults. Those methods create or rebind the two
 * ShopResultsCursorAdapter instances and call refreshResults, which builds the recyclers, toggles
 * the empty state and, on EPD devices, sizes the lists for the footer's page count. resultCount,
 * the shared layoutManager field and viewportHeight carry state between these steps, and views
 * must be bound in onCreateView before onActivityCreated registers any observer. EPD devices page
 * the outer scroll view one viewport at a time; other devices turn flings into footer page events.
 */
package com.lorvoro.lib.shop.V2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bn.cloud.CloudRequestService;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.views.EmptyStateView;
import com.bn.nook.widget.CustomGridLayoutManager;
import com.bn.nook.widget.CustomLinearLayoutManager;
import com.bn.nook.widget.CustomStaggeredGridLayoutManager;
import com.bumptech.glide.RequestManager;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.epdcommon.view.EpdPageInterface;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.lib.library.alltitles.LibraryProductHandler;
import com.lorvoro.lib.widget.EpdListProductItemDecoration;
import com.lorvoro.lib.widget.ListProductItemDecoration;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.usage.AnalyticsManager;

import com.lorvoro.app.BuildConstants;

import com.lorvoro.styleutils.NookStyle;

import gesture.GestureDetectorWrapper;

import library.grid.ResultsAdapter;
import library.grid.ShopResultsCursorAdapter;

import com.lorvoro.app.lib.R;

import com.lorvoro.cloudcall.CloudRequestExecutor;
import com.lorvoro.cloudcall.CloudRequestError;

import com.bn.nook.model.ShopQuery;

import store.ShopAvailability;

import app.ui.LibraryUtils;


import app.library.ProductActionListener;

public class WishlistSearchV2Fragment extends Fragment implements ShopResultsCursorAdapter.Listener, EpdPageInterface, EmptyStateView.OnEmptyStateClickListener {

    private final String logTag = "WishlistSearchV2Fragment";
    private RelativeLayout resultsContainer;
    private RecyclerView resultsRecycler;
    private RecyclerView shopResultsRecycler;
    private View focusedView;
    private View progressView;
    /**
     * Returned by getLayoutType and pushed to the view model once in onActivityCreated;
     * setLayoutType only overwrites this field.
     */
    private LibraryViewType defaultLayoutType = LibraryViewType.HORIZONTAL_LIST;
    /**
     * The wishlist recycler is always set up with LIST, which createLayoutManager maps to a grid
     * layout manager and updateItemDecoration gives a list decoration.
     */
    private static final LibraryViewType listLayoutType = LibraryViewType.LIST;

    private ShopResultsCursorAdapter wishlistAdapter;
    /**
     * Holds the cursor of the latest successful wishlist result so that onDestroy can close it.
     */
    private Cursor searchCursor = null;
    private ShopResultsCursorAdapter shopAdapter;
    /**
     * Shared by both recyclers: setupWishlistRecycler and setupShopRecycler each overwrite it, so
     * the scroll listeners and refreshResults read the manager of whichever recycler was set up
     * last.
     */
    protected RecyclerView.LayoutManager layoutManager;
    private TextView resultsTitle;
    private TextView shopTitle;
    private TextView noResultText;
    private Button gotoShopButton;
    protected EmptyStateView emptyStateView;
    /**
     * Stays at -1 until measureBestWidth runs in portrait; the setup methods read it right after
     * measuring, so the value matches the current orientation.
     */
    private int portraitWidth = -1;
    private int landscapeWidth = -1;
    /**
     * Number of wishlist hits from the last wishlist result. Zero sends refreshResults to the shop
     * branch and lets hideResultsIfEmpty hide the wishlist container.
     */
    private int resultCount = 0;
    /**
     * Height of the combined scroll view, taken once at its first non-zero layout. It is the step
     * for goNextPage and goPreviousPage and the basis of all EPD row and list heights.
     */
    private int viewportHeight;
    private int savedScrollY = 0;
    private View rootView;
    private View scrollView;
    private ShopViewModel viewModel;
    private EpdListFooterView footerView;
    /**
     * Set when a near-end scroll asks the view model to load more, and cleared by the next
     * wishlist result or error, so one scroll can't trigger a second request while the first is
     * pending.
     */
    private boolean loadingMore;
    /**
     * Written by onScrolled of either recycler and read by both load-more checks and by
     * onProductRemoved.
     */
    private int lastVisiblePosition;
    /**
     * Comes from the "keyword_query" argument and is passed on to the mixed-results screen when
     * the empty state is clicked.
     */
    private String queryText;

    private final EpdListFooterView.Listener footerListener = new EpdListFooterView.Listener() {
        @Override
        public void onPageNumberChanged(int currentPage) {
            // The results title shows only on page 1; INVISIBLE rather than GONE keeps its space,
            // so the list doesn't shift between pages.
            if (resultsTitle != null) {
                resultsTitle.setVisibility(currentPage == 1 ? View.VISIBLE : View.INVISIBLE);
            }
        }
    };

    public WishlistSearchV2Fragment() {
    }

    /**
     * With zero hits, shows a formatted not-found message built from the selected product's title
     * and hides the list. Otherwise, it creates the wishlist adapter once in list layout or
     * rebinds the existing one to the new cursor, then writes a title of the form match text,
     * wishlist text and "(count)". Both paths end in refreshResults, which attaches and sizes the
     * recycler.
     */
    private void showWishlistResults(final ShopViewModel.SearchResult loadResult) {
        resultCount = loadResult.product.getResultCount();
        if (resultCount == 0) {
            String noResultString = String.format(getActivity().getString(R.string.wishlist_no_results_found), viewModel.getSelectedProduct().getTitle());
            SpannableStringBuilder noResultSpannable = new SpannableStringBuilder(noResultString);
            // The three spans cover the message end to end, split around the first newline; only
            // the middle range, which holds the title, uses typeface variant 1.
            noResultSpannable.setSpan(NookStyle.createTypefaceSpan("lato", 0), 0, noResultString.indexOf("\n"), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            noResultSpannable.setSpan(NookStyle.createTypefaceSpan("lato", 1), noResultString.indexOf("\n"), noResultString.indexOf("\n") + viewModel.getSelectedProduct().getTitle().length() + 4, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            noResultSpannable.setSpan(NookStyle.createTypefaceSpan("lato", 0), noResultString.indexOf("\n") + viewModel.getSelectedProduct().getTitle().length() + 4, noResultString.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

            noResultText.setText(noResultSpannable);
            noResultText.setVisibility(View.VISIBLE);
            resultsRecycler.setVisibility(View.GONE);
            resultsTitle.setVisibility(View.GONE);
            // Re-evaluates whichever branch hasWishlistItems selects without rebuilding any
            // recycler, so an empty state or the shop list can replace the hidden wishlist.
            refreshResults(false, false);
        } else {
            noResultText.setVisibility(View.GONE);
            resultsRecycler.setVisibility(View.VISIBLE);
            resultsTitle.setVisibility(View.VISIBLE);
            if (wishlistAdapter == null) {
                // On first creation the adapter is not attached yet; the refreshResults(false,
                // true) call at the end of this method runs setupWishlistRecycler, which sets it
                // on the recycler.
                wishlistAdapter = new ShopResultsCursorAdapter(NookApplication.getContext(), loadResult.cursor, listLayoutType, viewModel.hasWishlistItems(), viewModel.getSelectedProduct(), this);
                wishlistAdapter.setDisplayType(viewModel.getCurrentFilterLabel(), true);
            } else {
                wishlistAdapter.setResultSet(viewModel.getSelectedProduct());
                wishlistAdapter.changeCursor(loadResult.cursor);
                refreshResults(false, false);
            }

            String resultMatch = getString(R.string.search_result_match) + " ";
            String matchWishlist = getString(R.string.wishlist_search_results_match) + " ";
            String sizeStr = "(" + resultCount + ")";

            // Records the hit count for search analytics before the title is built.
            AnalyticsManager.getSearchData().mTotalResultCount = resultCount;

            SpannableStringBuilder titleSpanStr = new SpannableStringBuilder(resultMatch + matchWishlist + sizeStr);
            // The title is styled in three ranges: the match text in variant 0, the wishlist label
            // in variant 1, and the "(count)" suffix back in variant 0.
            titleSpanStr.setSpan(NookStyle.createTypefaceSpan("lato", 0), 0, resultMatch.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleSpanStr.setSpan(NookStyle.createTypefaceSpan("lato", 1), resultMatch.length(), (resultMatch + matchWishlist).length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleSpanStr.setSpan(NookStyle.createTypefaceSpan("lato", 0), (resultMatch + matchWishlist).length(), titleSpanStr.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

            resultsTitle.setText(titleSpanStr);
            // Passing true for recreateAdapter forces setupWishlistRecycler to run, so a new
            // cursor always gets a freshly measured layout and cover width.
            refreshResults(false, true);
        }
    }

    /**
     * Computes the item width for the current orientation only and stores it in portraitWidth or
     * landscapeWidth; the other orientation's field keeps its earlier value. Padding is the gutter
     * dimension on EPD devices, 40 px when the view model's mode is HORIZONTAL_LIST, and 0
     * otherwise.
     */
    private void measureBestWidth(final Context context, RecyclerView recyclerView, int totalSpanCount) {
        int padding = 0;

        if (EpdUtils.isEpdDevice()) {
            padding = getResources().getDimensionPixelSize(R.dimen.suggestion_gutter_left);
        } else if (viewModel.getViewModeLiveData().getValue() == LibraryViewType.HORIZONTAL_LIST) {
            padding = 40;
        }

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitWidth = LibraryUtils.calculateItemWidth(context, recyclerView, totalSpanCount, Configuration.ORIENTATION_PORTRAIT, padding);
            Log.d(logTag, "Portrait mode best pv2 width:" + portraitWidth);
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeWidth = LibraryUtils.calculateItemWidth(context, recyclerView, totalSpanCount, Configuration.ORIENTATION_LANDSCAPE, padding);
            Log.d(logTag, "Landscape mode best pv2 width:" + landscapeWidth);
        }
    }

    /**
     * Builds the wishlist recycler in LIST mode: it gets the column count, measures the cover
     * width for that count, and on EPD devices splits the viewport into rows through
     * applyAdapterLayout. It then adds the list decoration, creates a grid layout manager and
     * attaches the adapter. Touch goes to onWishlistTouch, and the scroll listener drives image
     * loading, load-more and analytics.
     */
    private void setupWishlistRecycler() {
        LibraryViewType modeType = listLayoutType;
        int totalSpanCount = LibraryUtils.getGridColumns(getActivity(), modeType, null, false);

        measureBestWidth(getActivity(), resultsRecycler, totalSpanCount);

        int bestFitWidth = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? portraitWidth : landscapeWidth;
        // Covers are scaled to a fixed width chosen for the current orientation, so this must come
        // after measureBestWidth.
        wishlistAdapter.setCoverSize(ProductView2.CoverSizeMode.FIX_WIDTH_FIT_COVER, bestFitWidth);

        if (EpdUtils.isEpdDevice()) {
            applyAdapterLayout(wishlistAdapter, listLayoutType, totalSpanCount);
        }

        updateItemDecoration(resultsRecycler, modeType, totalSpanCount);
        resultsRecycler.setAnimationCacheEnabled(false);

        layoutManager = createLayoutManager(getActivity(), modeType, totalSpanCount);

        resultsRecycler.setLayoutManager(layoutManager);
        resultsRecycler.setAdapter(wishlistAdapter);

        resultsRecycler.setOnTouchListener((v, event) -> onWishlistTouch(v, event));
        resultsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final @NonNull RecyclerView recyclerView, final int newState) {
                // If there is no image request manager, the listener returns early, which also
                // skips the load-more check below.
                RequestManager manager = NookApplication.getGlideRequestManager();
                if (manager == null) {
                    return;
                }
                // Image requests pause only while the list settles after a fling and resume once
                // it is idle or under the finger, which keeps fast flings from starting loads for
                // rows that scroll past.
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    manager.resumeRequests();
                } else {
                    manager.pauseRequests();
                }

                // Load-more fires once the list is idle and the last visible position is inside
                // the final ten items. For example, with 50 items the threshold is 40: position 41
                // triggers it and 40 does not. It also needs no load pending and the wishlist to
                // be loaded.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisiblePosition > wishlistAdapter.getItemCount() - 10
                        && !loadingMore) {
                    if (viewModel.isWishlistLoaded()) {
                        loadingMore = true;
                        viewModel.resetSelection();
                    }
                }
            }

            @Override
            public void onScrolled(final @NonNull RecyclerView recyclerView, final int dx, final int dy) {
                // Staggered grids report one last position per span, so the largest is taken; grid
                // and linear managers give a single position.
                if (layoutManager instanceof CustomStaggeredGridLayoutManager) {
                    int[] itemPositions = ((CustomStaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
                    lastVisiblePosition = maxOf(itemPositions);
                } else if (layoutManager instanceof CustomGridLayoutManager) {
                    lastVisiblePosition = ((CustomGridLayoutManager) layoutManager).findLastVisibleItemPosition();
                } else if (layoutManager instanceof CustomLinearLayoutManager) {
                    lastVisiblePosition = ((CustomLinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                }

                // Keeps the furthest position ever shown for analytics; the value only grows, and
                // onCreateView resets it to 0.
                if (lastVisiblePosition >= AnalyticsManager.getSearchData().mResultDisplayedCount) {
                    AnalyticsManager.getSearchData().mResultDisplayedCount = lastVisiblePosition;
                }
            }
        });
    }

    /**
     * Same flow as setupWishlistRecycler but in HORIZONTAL_LIST mode, which gives a horizontal
     * linear layout manager. It has no item decoration, no EPD row layout and no analytics update
     * on scroll.
     */
    private void setupShopRecycler() {
        LibraryViewType modeType = LibraryViewType.HORIZONTAL_LIST;
        int totalSpanCount = LibraryUtils.getGridColumns(getActivity(), modeType, null, false);

        measureBestWidth(getActivity(), shopResultsRecycler, totalSpanCount);

        int bestFitWidth = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? portraitWidth : landscapeWidth;
        shopAdapter.setCoverSize(ProductView2.CoverSizeMode.FIX_WIDTH_FIT_COVER, bestFitWidth);

        shopResultsRecycler.setAnimationCacheEnabled(false);
        layoutManager = createLayoutManager(getActivity(), modeType, totalSpanCount);

        shopResultsRecycler.setLayoutManager(layoutManager);
        shopResultsRecycler.setAdapter(shopAdapter);

        shopResultsRecycler.setOnTouchListener((v, event) -> onShopTouch(v, event));

        shopResultsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final @NonNull RecyclerView recyclerView, final int newState) {
                RequestManager manager = NookApplication.getGlideRequestManager();
                if (manager == null) {
                    return;
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    manager.resumeRequests();
                } else {
                    manager.pauseRequests();
                }

                // Uses the same ten-item near-end rule against the shop adapter's count, and it
                // also checks isWishlistLoaded before asking the view model to reset the
                // selection.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisiblePosition > shopAdapter.getItemCount() - 10
                        && !loadingMore) {
                    if (viewModel.isWishlistLoaded()) {
                        loadingMore = true;
                        viewModel.resetSelection();
                    }
                }
            }

            @Override
            public void onScrolled(final @NonNull RecyclerView recyclerView, final int dx, final int dy) {
                if (layoutManager instanceof CustomStaggeredGridLayoutManager) {
                    int[] itemPositions = ((CustomStaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
                    lastVisiblePosition = maxOf(itemPositions);
                } else if (layoutManager instanceof CustomGridLayoutManager) {
                    lastVisiblePosition = ((CustomGridLayoutManager) layoutManager).findLastVisibleItemPosition();
                } else if (layoutManager instanceof CustomLinearLayoutManager) {
                    lastVisiblePosition = ((CustomLinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                }
            }
        });
    }

    /**
     * Returns the largest entry, starting from the first element so that negative positions are
     * compared correctly; for example, [3, 7, 5] gives 7 and [-1, -1] gives -1. An empty array
     * returns 0.
     */
    private int maxOf(int[] itemPositions) {
        int maxSize = 0;
        for (int i = 0; i < itemPositions.length; i++) {
            if (i == 0) {
                maxSize = itemPositions[i];
            } else if (itemPositions[i] > maxSize) {
                maxSize = itemPositions[i];
            }
        }
        return maxSize;
    }

    /**
     * Maps MOSAIC to a vertical staggered grid and HORIZONTAL_LIST to a horizontal, non-reversed
     * linear list. Every other mode, including LIST and GRID, becomes a grid with totalSpanCount
     * columns.
     */
    private RecyclerView.LayoutManager createLayoutManager(Context context, LibraryViewType modeType, int totalSpanCount) {
        RecyclerView.LayoutManager layoutManager;
        if (modeType == LibraryViewType.MOSAIC) {
            layoutManager = new CustomStaggeredGridLayoutManager(totalSpanCount, StaggeredGridLayoutManager.VERTICAL);
        } else if (modeType == LibraryViewType.HORIZONTAL_LIST) {
            layoutManager = new CustomLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        } else {
            layoutManager = new CustomGridLayoutManager(context, totalSpanCount);
        }
        return layoutManager;
    }

    /**
     * In LIST mode it adds at most one decoration, using the EPD variant on EPD devices; the early
     * return keeps repeated setups from stacking spacing. In every other mode it removes
     * decorations from index 0 until none remain.
     */
    private void updateItemDecoration(RecyclerView recyclerView, LibraryViewType modeType, int totalSpanCount) {
        if (modeType == LibraryViewType.LIST) {
            if (recyclerView.getItemDecorationCount() > 0) {
                return;
            }
            if (EpdUtils.isEpdDevice()) {
                recyclerView.addItemDecoration(new EpdListProductItemDecoration(totalSpanCount, 0, 0));
            } else {
                recyclerView.addItemDecoration(new ListProductItemDecoration(totalSpanCount, 0, 0));
            }
        } else {
            while (recyclerView.getItemDecorationCount() > 0) {
                recyclerView.removeItemDecorationAt(0);
            }
        }
    }

    // Splits the visible height into rows for the current layout so a page holds whole rows.
    private void applyAdapterLayout(ShopResultsCursorAdapter adapter, LibraryViewType modeType, int totalSpanCount) {
        // Worked examples. GRID with a viewport of 801 px gives rows of (801 + 1) / 2 = 401 px,
        // rounded up, and two rows of totalSpanCount items per page. The last branch, used by
        // setupWishlistRecycler's LIST mode, with a 1000 px viewport and a 10 px margin gives
        // (1000 + 3) / 4 − 10 = 240 px and four rows per page. HORIZONTAL_LIST passes height 0,
        // four items and spacing 4.
        int spacing = 0;
        int itemHeight;
        int itemsPerPage;
        if (modeType == LibraryViewType.GRID) {
            itemHeight = (viewportHeight + 1) / 2;
            itemsPerPage = totalSpanCount * 2;
        } else if (modeType == LibraryViewType.HORIZONTAL_LIST) {
            itemHeight = 0;
            itemsPerPage = 4;
            spacing = 4;
        } else {
            int itemMargin = getResources().getDimensionPixelSize(R.dimen.library_list_item_margin);
            itemHeight = (viewportHeight + 3) / 4 - itemMargin;
            itemsPerPage = totalSpanCount * 4;
        }
        adapter.setItemSize(itemsPerPage, spacing, itemHeight);
    }

    /**
     * Rebinds every visible row; the force flag does not change what happens.
     */
    protected void refreshWishlistAdapter(boolean force) {
        if (wishlistAdapter != null) {
            wishlistAdapter.notifyDataSetChanged();
        }
    }

    protected void refreshShopAdapter() {
        if (shopAdapter != null) {
            shopAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Responses that resolved to SUCCESS are ignored. Otherwise the error is logged, and when
     * asked, an error dialog shows the generic title, the customer message and the cloud error
     * code, which may be null.
     */
    public final void processError(CloudRequestError serviceError, boolean showDialog) {
        if (serviceError.getResolution() == CloudRequestExecutor.Resolution.SUCCESS) {
            return;
        }
        Log.i(logTag, "SMA processError = " + serviceError + " showDialog=" + showDialog);
        if (showDialog) {
            LaunchUtils.showErrorDialog(NookApplication.getContext(), getString(R.string.title_e_generic), serviceError.getCustomerMessage(), 0, serviceError.getCloudErrorCodeOrNull(), null);
        }
    }

    /**
     * Restarts the wishlist stage. It first clears the cursor of whichever adapter is on screen,
     * shows the progress view, then copies the selected query with fromWishlist set and the
     * CustomList type. After selecting that copy it turns on auto sync and refreshes, and the
     * result comes back through onSearchResult.
     */
    private void openCustomListSearch() {
        if (viewModel.hasWishlistItems()) {
            if (wishlistAdapter != null) {
                wishlistAdapter.changeCursor(null);
            }
        } else {
            if (shopAdapter != null) {
                shopAdapter.changeCursor(null);
            }
        }

        progressView.setVisibility(View.VISIBLE);
        ShopQuery product = new ShopQuery(viewModel.getSelectedProduct());
        product.getExtras().putBoolean("fromWishlist", true);
        product.setListType(ShopQuery.QueryType.CustomList);
        viewModel.selectProduct(product);
        viewModel.setAutoSync(true);
        viewModel.refreshSearch();
    }

    /**
     * Only hides the container; refreshResults is what makes it visible again when wishlist rows
     * exist.
     */
    private void hideResultsIfEmpty() {
        if (resultCount == 0) {
            resultsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * On finger up or cancel it clears the pressed look of focusedView. Every event then goes to
     * the view model's gesture session, whose return value decides whether the recycler consumes
     * the touch.
     */
    private boolean onWishlistTouch(View v, MotionEvent event) {
        int event_action = event.getAction() & MotionEvent.ACTION_MASK;
        if (event_action == MotionEvent.ACTION_UP || event_action == MotionEvent.ACTION_CANCEL) {
            if (focusedView != null && focusedView instanceof ProductView2) {
                ((ProductView2) focusedView).clearPressedState();
            }
        }
        return viewModel.getSession().onTouchEvent(event);
    }

    private boolean onShopTouch(View v, MotionEvent event) {
        int event_action = event.getAction() & MotionEvent.ACTION_MASK;
        if (event_action == MotionEvent.ACTION_UP || event_action == MotionEvent.ACTION_CANCEL) {
            if (focusedView != null && focusedView instanceof ProductView2) {
                ((ProductView2) focusedView).clearPressedState();
            }
        }
        return viewModel.getSession().onTouchEvent(event);
    }

    /**
     * The reload flag is ignored; any reload signal restarts the wishlist search.
     */
    private void onRefreshRequested(Boolean shouldReload) {
        openCustomListSearch();
    }

    private void onLoadingChanged(Boolean isLoading) {
        // A null loading value counts as false before the adapter is refreshed.
        refreshWishlistAdapter(isLoading != null && isLoading);
    }

    private void onShopRefresh(Boolean dummy) {
        refreshShopAdapter();
    }

    private void onNextPageKey(KeyEvent event) {
        // Page key events are forwarded to the footer, which handles EPD paging; nothing happens
        // without a footer.
        if (footerView != null) {
            footerView.onNextPageKeyEvent(event);
        }
    }

    private void onPreviousPageKey(KeyEvent event) {
        if (footerView != null) {
            footerView.onPreviousPageKeyEvent(event);
        }
    }

    /**
     * Hit-tests the event position against the wishlist recycler's children and acts only on a
     * view tagged with a ResultItem, passing that item's adapter position to the view model. A
     * null event, a gap between rows or an empty adapter are ignored.
     */
    private void onWishlistItemClick(MotionEvent event) {
        if (event != null) {
            View view = resultsRecycler.findChildViewUnder((int) event.getX(), (int) event.getY());
            Object object = view == null ? null : view.getTag();
            if (object instanceof ResultsAdapter.ResultItem) {
                if (wishlistAdapter.getItemCount() > 0) {
                    ResultsAdapter.ResultItem resultItem = (ResultsAdapter.ResultItem) object;
                    viewModel.showProductAction(NookApplication.getContext(), resultItem.position);
                }
            }
        }
    }

    /**
     * The new mode argument is not read. A non-empty wishlist adapter is rebuilt from the view
     * model's current mode and the recycler is set up again, keeping the first visible row.
     */
    private void onLayoutModeChanged(LibraryViewType libraryViewType) {
        if (wishlistAdapter != null) {
            if (wishlistAdapter.getItemCount() > 0) {
                recreateWishlistAdapter();
                refreshResults(true, true);
            }
        }
    }

    private void onGotoShopClick(View v) {
        // Both this button and onMoreRequested only mark the wishlist as ready in the view model.
        viewModel.markWishlistReady();
    }

    @Override
    public void onProductSelected(ResultsAdapter.ResultItem product) {
        int productType = product.productType;
        // Product type 2 reports its title as the sub-item type for analytics; every other type
        // reports "NA".
        String subItemType = productType == 2 ? product.title : "NA";

        viewModel.logEvent("Magazines", new events.ProductEventData(product.position, productType,
                product.ean, product.author, product.coverUrl,
                product.format,
                product.series,
                subItemType
        ));
        LaunchUtils.showShopDetails(getActivity(), product.ean);
        // The host activity finishes after opening the details screen.
        getActivity().finish();
    }

    @Override
    public void onProductRemoved(ResultsAdapter.ResultItem item) {
        // Scroll state is saved first, and lastVisiblePosition steps back by one, never below 0,
        // so the near-end checks account for the removed row.
        saveScrollPosition();
        int listPosition = lastVisiblePosition;
        if (listPosition > 0) {
            lastVisiblePosition = listPosition - 1;
        }

        String ean = item.ean;
        // For product types 2 and 3 with a non-empty title, the title is used in place of the EAN
        // as the item identifier for the toast task.
        if (!TextUtils.isEmpty(item.title) && (item.productType == 2 || item.productType == 3)) {
            ean = item.title;
        }

        // The custom-list query is rebuilt from the selected product's id, or from null when
        // nothing is selected, and reselected before onSyncComplete, so the list reloads without
        // the removed item.
        ShopQuery product = new ShopQuery(viewModel.getSelectedProduct() == null ? null : viewModel.getSelectedProduct().getId());
        product.getExtras().putBoolean("fromWishlist", true);
        product.setListType(ShopQuery.QueryType.CustomList);
        viewModel.selectProduct(product);

        viewModel.onSyncComplete();

        LibraryProductHandler.WishlistToastTask task = new LibraryProductHandler.WishlistToastTask(getContext(), getUserAccount(), ean, false);
        task.execute();
    }

    @Override
    public void onBuyRequested(ResultsAdapter.ResultItem product) {
        // Looks up the product by EAN whatever its stored state and starts purchase with that
        // record and no extra bundle.
        Product prod = ProductHelper.getProductAnyState(getActivity(), product.ean);
        CommonLaunchUtils.launchPurchaseWithBundle(getActivity(), product.ean, prod, null);
    }

    @Override
    public void onMoreRequested() {
        viewModel.markWishlistReady();
    }

    protected LibraryViewType getLayoutType() {
        return defaultLayoutType;
    }

    public void setLayoutType(LibraryViewType layoutType, boolean reload) {
        this.defaultLayoutType = layoutType;
    }

    @Override
    public ProductActionListener getWishListManager() {
        // This cast and the one in getUserAccount require the host activity to be a
        // ShopMainV2Activity; any other host throws ClassCastException.
        return ((ShopMainV2Activity) getActivity()).getActionHandler();
    }

    @Override
    public CloudRequestService getUserAccount() {
        return ((ShopMainV2Activity) getActivity()).getCloudService();
    }

    /**
     * The fast-flip, settings, refresh and purchase callbacks below are deliberately empty in this
     * screen.
     */
    @Override
    public void enterFastFlipMode() {
    }

    @Override
    public void leaveFastFlipMode() {
    }

    @Override
    public void onSettingsRequested() {
    }

    @Override
    public void onRefreshRequested() {
    }

    @Override
    public void onPurchaseRequested(String ean, int priceInPenny, String currencyCode, int feature, String buyType, String cfi, String subscriptionId) {
    }

    /**
     * Does nothing only when both shop and search are unavailable. Otherwise it opens
     * MixedResultsV2Activity by explicit component with the query text, the wishlist-results
     * action, the fromWishlist flag and search_from_type 5, clearing any activities above it.
     */
    @Override
    public void onEmptyStateClick() {
        if (!ShopAvailability.isShopAvailable(requireContext()) && !ShopAvailability.isSearchAvailable(requireContext())) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("user_query", queryText);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("com.lorvoro.lib.shop.action.show.wishlist.results");
        intent.putExtra("fromWishlist", true);
        intent.putExtra("search_from_type", 5);
        intent.setComponent(new ComponentName(BuildConstants.PACKAGE_NAME, "com.lorvoro.lib.shop.V2.MixedResultsV2Activity"));
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model is scoped to the activity, so it is shared with any other fragment of the
        // same activity that requests ShopViewModel.
        viewModel = ViewModelProviders.of(getActivity()).get(ShopViewModel.class);

        // Observers are bound to the fragment's own lifecycle and route every view model signal to
        // the handlers above.
        viewModel.getSearchResultLiveData().observe(this, result -> onSearchResult(result));
        viewModel.getPageTypeLiveData().observe(this, type -> onTabSelected(type));
        viewModel.getReloadLiveData().observe(this, reload -> onRefreshRequested(reload));
        viewModel.getInStoreConnected().observe(this, connected -> onLoadingChanged(connected));
        viewModel.getCacheRefreshedLiveData().observe(this, refresh -> onShopRefresh(refresh));
        viewModel.getKeyDownLiveData().observe(this, event -> onNextPageKey(event));
        viewModel.getKeyUpLiveData().observe(this, event -> onPreviousPageKey(event));
        viewModel.getMotionEventLiveData().observe(this, event -> onWishlistItemClick(event));

        viewModel.getViewModeLiveData().observe(this, viewMode -> onLayoutModeChanged(viewMode));
        // Called after the view-mode observer is registered, so onLayoutModeChanged also sees this
        // first value.
        viewModel.updateViewMode(getLayoutType());

        // On EPD devices nested scrolling is turned off so the outer scroll view pages as one
        // unit; elsewhere, flings are turned into page events.
        if (EpdUtils.isEpdDevice()) {
            resultsRecycler.setNestedScrollingEnabled(false);
        } else {
            setupFlingGesture();
        }
    }

    @Override
    public void goNextPage() {
        // Moves the outer scroll view by exactly one viewport height, the same unit refreshResults
        // uses to size the lists.
        scrollView.scrollTo(0, scrollView.getScrollY() + viewportHeight);
        saveScrollPosition();
    }

    @Override
    public void goPreviousPage() {
        scrollView.scrollTo(0, scrollView.getScrollY() - viewportHeight);
        saveScrollPosition();
    }

    /**
     * Page numbers are pushed to the footer by refreshResults, so these interface calls are
     * ignored.
     */
    @Override
    public void setCurrentPage(int pageNumber) {
    }

    @Override
    public void setTotalPages(int totalPages) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the recyclers so measureBestWidth runs for the new orientation; nothing happens
        // before a product is selected.
        if (viewModel.getSelectedProduct() != null) {
            refreshResults(false, true);
        }
        super.onConfigurationChanged(newConfig);
    }

    private void saveScrollPosition() {
        // Only EPD devices page the scroll view, so only they record the scroll offset.
        if (!EpdUtils.isEpdDevice()) {
            return;
        }
        savedScrollY = scrollView.getScrollY();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setupCombinedResult runs before anything else so its layout listener is in place before
        // the first layout pass.
        rootView = inflater.inflate(R.layout.wishlist_results_v2, container, false);

        setupCombinedResult();

        resultsRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        shopResultsRecycler = (RecyclerView) rootView.findViewById(R.id.shop_results_recycler_view);
        footerView = (EpdListFooterView) rootView.findViewById(R.id.list_footer_view);

        if (getArguments() != null && getArguments().containsKey("keyword_query")) {
            queryText = getArguments().getString("keyword_query");
        }

        // The footer is shown only on EPD devices and starts at page 1 of 1 until refreshResults
        // sets the real total.
        if (EpdUtils.isEpdDevice() && footerView != null) {
            footerView.setVisibility(View.VISIBLE);
            footerView.setPageInterface(this);
            footerView.setListener(footerListener);
            footerView.setPageNumber(1);
            footerView.setTotalPages(1);
        }

        resultsContainer = (RelativeLayout) rootView.findViewById(R.id.wishlist_search_results);
        // The progress view is looked up in the activity's layout, not in this fragment's, so the
        // host layout must contain suggestion_progress.
        progressView = getActivity().findViewById(R.id.suggestion_progress);
        resultsTitle = (TextView) rootView.findViewById(R.id.wishlist_search_results_title);
        shopTitle = (TextView) rootView.findViewById(R.id.search_shop_title);
        noResultText = (TextView) rootView.findViewById(R.id.wishlist_no_result);
        gotoShopButton = (Button) rootView.findViewById(R.id.goto_shop_results);
        gotoShopButton.setOnClickListener(this::onGotoShopClick);
        // The go-to-shop button stays hidden until showShopResults decides there is something to
        // show.
        gotoShopButton.setVisibility(View.GONE);

        emptyStateView = (EmptyStateView) rootView.findViewById(R.id.empty_state_view);
        emptyStateView.setOnEmptyStateClickListener(this);
        setEmptyStateVisible(false);

        progressView.setVisibility(View.VISIBLE);

        AnalyticsManager.getSearchData().mResultDisplayedCount = 0;

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clears the shared product cursor cache, detaches the wishlist adapter, releases both
        // adapters and closes the last wishlist cursor.
        ProductHelper.clearProductCursorCache();
        if (resultsRecycler != null) {
            resultsRecycler.setAdapter(null);
        }
        if (focusedView != null) {
            focusedView = null;
        }
        if (wishlistAdapter != null) {
            wishlistAdapter.release();
            wishlistAdapter = null;
        }
        if (shopAdapter != null) {
            shopAdapter.release();
            shopAdapter = null;
        }
        if (searchCursor != null) {
            searchCursor.close();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (wishlistAdapter != null) {
            // Rows stop being selectable and any pending load is cancelled while the fragment is
            // paused.
            wishlistAdapter.setSelectable(false);
        }
        viewModel.cancelPendingLoad();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsManager.getSearchData().mSearchType = "Wishlist";

        // With no adapter yet, or when the view model has flagged a refresh, the wishlist search
        // starts (once the search is ready) and the flag is cleared. Otherwise selection is turned
        // back on only for a staggered layout manager, and the rows are rebound.
        if (wishlistAdapter == null || viewModel.isRefreshing()) {
            if (viewModel.isSearchReady()) {
                openCustomListSearch();
            }
            viewModel.setRefreshing(false);
        } else {
            if (resultsRecycler != null && layoutManager instanceof CustomStaggeredGridLayoutManager) {
                wishlistAdapter.setSelectable(true);
            }
            wishlistAdapter.notifyDataSetChanged();
        }
    }

    private void setupCombinedResult() {
        scrollView = rootView.findViewById(R.id.combine_result);
        // Captures the viewport height at the first layout that gives a non-zero height and then
        // removes itself, so later size changes don't update viewportHeight. On EPD devices it
        // then reruns refreshResults, so list heights computed before the height was known are
        // corrected.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                viewportHeight = scrollView.getHeight();
                if (viewportHeight != 0) {
                    scrollView.removeOnLayoutChangeListener(this);

                    if (EpdUtils.isEpdDevice()) {
                        if (viewModel.isSearchReady()) {
                            refreshResults(false, true);
                        }
                    }
                }
            }
        });
        if (EpdUtils.isEpdDevice()) {
            // Touches on the scroll view go only to the gesture session; returning true consumes
            // them, so the view does not scroll by touch itself and moves only by paging.
            scrollView.setOnTouchListener((v, event) -> onScrollerTouch(v, event));
        }
    }

    private boolean onScrollerTouch(View v, MotionEvent event) {
        viewModel.getSession().onTouchEvent(event);
        return true;
    }

    private void setupFlingGesture() {
        // An upward fling (negative vertical velocity) goes to the next page and any other fling
        // to the previous one. Returning false leaves the fling unconsumed.
        GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (footerView != null) {
                    if (velocityY < 0f) {
                        footerView.onNextPageKeyEvent(null);
                    } else {
                        footerView.onPreviousPageKeyEvent(null);
                    }
                }
                return false;
            }
        };
        viewModel.setSession(new GestureDetectorWrapper(NookApplication.getContext(), simpleOnGestureListener));
    }

    /**
     * Used only when the wishlist has items. It builds a new adapter on the cursor of the latest
     * search result, which must exist, and uses the view model's current view mode.
     */
    private void recreateWishlistAdapter() {
        if (viewModel.hasWishlistItems()) {
            if (wishlistAdapter != null) {
                wishlistAdapter = null;
            }
            Cursor cursor = viewModel.getSearchResultLiveData().getValue().cursor;
            wishlistAdapter =
                    new ShopResultsCursorAdapter(NookApplication.getContext(), cursor,
                            viewModel.getViewModeLiveData().getValue(), viewModel.hasWishlistItems(),
                            viewModel.getSelectedProduct(), this);
            wishlistAdapter.setDisplayType(viewModel.getCurrentFilterLabel(), true);
        }
    }

    /**
     * Has two branches. With wishlist items, it needs an adapter; it shows the empty state for
     * zero rows, or else (re)builds the recycler and on EPD devices sizes both lists. With no
     * wishlist items and zero hits, it does the same for the shop adapter. With no wishlist items
     * but a non-zero resultCount, it does nothing.
     */
    protected void refreshResults(boolean maintainPosition, boolean recreateAdapter) {
        int firstVisiblePosition = 0;
        if (viewModel.hasWishlistItems()) {
            if (wishlistAdapter == null) {
                return;
            }
            if (resultsRecycler != null && maintainPosition) {
                // The first visible position is read before any rebuild so that it can be restored
                // by the scrollToPosition at the end.
                firstVisiblePosition = layoutManager.getPosition(layoutManager.getChildAt(0));
            }

            if (wishlistAdapter.getItemCount() == 0) {
                setEmptyStateVisible(true);
            } else {
                if (recreateAdapter || (resultsRecycler == null)) {
                    setupWishlistRecycler();
                    resultsRecycler.setClipChildren(true);
                }

                if (EpdUtils.isEpdDevice()) {
                    ViewGroup.LayoutParams layoutParams = resultsRecycler.getLayoutParams();
                    int rowSize = resultCount;
                    // Each result counts as one row. For example, a 60 px title, 3 results and 200
                    // px rows give 660 px, used as is in a 1000 px viewport; 10 results give 2060
                    // px, which is taller than the viewport, so the list falls back to
                    // WRAP_CONTENT.
                    int height = resultsTitle.getHeight() + rowSize * wishlistAdapter.getRowHeight();
                    layoutParams.height = height > viewportHeight ? ViewGroup.LayoutParams.WRAP_CONTENT : height;

                    resultsRecycler.setLayoutParams(layoutParams);
                    layoutParams = shopResultsRecycler.getLayoutParams();
                    // When the wishlist has hits, the shop list gets half the viewport, rounded
                    // up; otherwise it wraps its content.
                    if (rowSize == 0) {
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        layoutParams.height = (viewportHeight + 1) / 2;
                    }
                    shopResultsRecycler.setLayoutParams(layoutParams);

                    // Four result rows per page plus one: 0 results give 1 page, 4 give 2 and 7
                    // give 2.
                    footerView.setTotalPages(rowSize / 4 + 1);
                }
                setEmptyStateVisible(false);
                resultsContainer.setVisibility(View.VISIBLE);
            }
            if (maintainPosition) {
                resultsRecycler.scrollToPosition(firstVisiblePosition);
            }
        } else if (resultCount == 0) {
            if (shopAdapter == null) {
                return;
            }
            if (shopResultsRecycler != null && maintainPosition) {
                firstVisiblePosition = layoutManager.getPosition(layoutManager.getChildAt(0));
            }
            // Shows the empty state for an empty shop adapter. Otherwise it builds the horizontal
            // shop recycler when asked and shows it; this branch never changes the list heights.
            if (shopAdapter != null && shopAdapter.getItemCount() == 0) {
                setEmptyStateVisible(true);
            } else {
                if (recreateAdapter || (shopResultsRecycler == null)) {
                    setupShopRecycler();
                    shopResultsRecycler.setClipChildren(true);
                }
                setEmptyStateVisible(false);
                shopResultsRecycler.setVisibility(View.VISIBLE);
            }
            if (maintainPosition) {
                shopResultsRecycler.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    private void setEmptyStateVisible(boolean isVisible) {
        setEmptyState(isVisible, true);
    }

    /**
     * Hiding only changes visibility. When shown offline, it uses the NO_INTERNET category; when
     * shown online, it formats the not-found text with the selected product's title, so a product
     * must be selected.
     */
    private void setEmptyState(boolean isVisible, boolean isOnline) {
        emptyStateView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (isVisible) {
            if (!isOnline) {
                emptyStateView.setCategory(EmptyStateView.EmptyStateCategory.NO_INTERNET);
            } else {
                String noResultString = String.format(getActivity().getString(R.string.wishlist_no_results_found), viewModel.getSelectedProduct().getTitle());
                emptyStateView.setEmptyDescription(noResultString);

                emptyStateView.setCategory(EmptyStateView.EmptyStateCategory.EMPTY_SEARCH_WISHLIST_NOT_FOUND);
            }
        }
    }

    /**
     * Hides progress and clears loadingMore so that paging can retry. Without a wishlist adapter,
     * an unreachable network opens the get-connected screen and returns without a dialog;
     * otherwise it shows the empty state in its NO_INTERNET category and resets the wishlist
     * selection before the error dialog.
     */
    private void onSearchError(CloudRequestError serviceError) {

        progressView.setVisibility(View.GONE);
        loadingMore = false;
        if (wishlistAdapter == null) {
            Log.d(logTag, "onError with NULL adapter");
            if (!viewModel.isInternetReachable()) {
                String title;
                int searchMode = viewModel.getSearchMode();
                // Search mode 3 titles the screen with history; mode 2 and any other mode use
                // wishlists.
                if (searchMode == 2) {
                    title = getString(R.string.shop_wishlists);
                } else {
                    title = getString((searchMode == 3) ? R.string.shop_history : R.string.shop_wishlists);
                }
                CommonLaunchUtils.launchGetConnected(getActivity(), title);
                return;
            } else {
                setEmptyState(true, false);
                viewModel.resetWishlistSelection();
            }
        }

        processError(serviceError, true);
    }

    private void onTabSelected(ShopQuery.QueryType listType) {
        // Search needs no action. CustomList in search mode 2 sets the wishlist title. Any other
        // list type closes the activity with no transition animation.
        switch (listType) {
            case Search:
                break;
            case CustomList:
                if (viewModel.getSearchMode() == 2) {
                    viewModel.showWishlistTitle(getString(R.string.my_wishlist));
                }
                break;
            default:
                if (getActivity() != null) {
                    getActivity().finish();
                    getActivity().overridePendingTransition(0, 0);
                }
        }
    }

    /**
     * Handles three cases. With no results, it sets search mode 30 and clears the matching
     * adapter's cursor; for the custom list it also shows progress. A result carrying an error
     * goes to onSearchError. A success while the activity is alive is routed by list type.
     */
    private void onSearchResult(final ShopViewModel.SearchResult loadResult) {
        if (!loadResult.hasResults) {
            viewModel.setSearchMode(30);
            if (loadResult.product.getListType() == ShopQuery.QueryType.CustomList) {
                setEmptyStateVisible(false);
                progressView.setVisibility(View.VISIBLE);
                if (wishlistAdapter != null) {
                    wishlistAdapter.changeCursor(null);
                }
            } else {
                if (shopAdapter != null) {
                    shopAdapter.changeCursor(null);
                }
            }
        } else if (loadResult.extra != null) {
            progressView.setVisibility(View.GONE);
            // With no wishlist items, the container is hidden only when the network is reachable
            // and the wishlist count is zero.
            if (!viewModel.hasWishlistItems() && viewModel.isInternetReachable()) {
                hideResultsIfEmpty();
            }
            onSearchError(loadResult.extra);
        } else if (getActivity() != null && !getActivity().isFinishing()) {
            progressView.setVisibility(View.GONE);
            if (loadResult.product.getListType() == ShopQuery.QueryType.CustomList) {
                loadingMore = false;
                searchCursor = loadResult.cursor;
                showWishlistResults(loadResult);

                // Each wishlist success chains exactly one store search on a copy of the selected
                // query with fromWishlist off. A store result does not chain further, so the two
                // stages can't loop.
                ShopQuery product = new ShopQuery(viewModel.getSelectedProduct());
                product.getExtras().putBoolean("fromWishlist", false);
                product.setListType(ShopQuery.QueryType.Search);
                viewModel.selectProduct(product);
                viewModel.refreshSearch();
            } else {
                showShopResults(loadResult.cursor);
                AnalyticsManager.getSearchData().stopSearchCompletedTimer();
            }
        }
    }

    /**
     * Always sets the shop title from the view model's result count. When the wishlist had hits,
     * only the title and the go-to-shop button change. When it had none, the shop adapter is
     * created in horizontal list layout, or rebound to the new cursor, and refreshResults lays it
     * out.
     */
    private void showShopResults(Cursor cursor) {
        shopTitle.setVisibility(View.VISIBLE);
        int size = viewModel.getResultCount();
        String resultMatch = getString(R.string.search_result_match) + " ";
        String matchShop = getString(R.string.shop_search_results_match) + " ";
        String sizeStr = "(" + viewModel.getResultCount() + ")";

        SpannableStringBuilder titleSpanStr = new SpannableStringBuilder(resultMatch + matchShop + sizeStr);
        titleSpanStr.setSpan(NookStyle.createTypefaceSpan("lato", 0), 0, resultMatch.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleSpanStr.setSpan(NookStyle.createTypefaceSpan("lato", 1), resultMatch.length(), (resultMatch + matchShop).length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleSpanStr.setSpan(NookStyle.createTypefaceSpan("lato", 0), (resultMatch + matchShop).length(), titleSpanStr.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        shopTitle.setText(titleSpanStr);

        // The button shows when either search found something; with both counts at zero, the shop
        // title and the wishlist container are hidden.
        if (resultCount != 0) {
            gotoShopButton.setVisibility(View.VISIBLE);
        } else {
            if (size != 0) {
                gotoShopButton.setVisibility(View.VISIBLE);
            } else {
                shopTitle.setVisibility(View.GONE);
                hideResultsIfEmpty();
            }

            if (shopAdapter == null) {
                shopAdapter = new ShopResultsCursorAdapter(NookApplication.getContext(), cursor, LibraryViewType.HORIZONTAL_LIST, viewModel.hasWishlistItems(), viewModel.getSelectedProduct(), this);
                shopAdapter.setDisplayType(viewModel.getCurrentFilterLabel(), true);
                // A new adapter needs refreshResults to set up the recycler; a rebound one keeps
                // its recycler.
                refreshResults(false, true);
            } else {
                shopAdapter.setResultSet(viewModel.getSelectedProduct());
                shopAdapter.changeCursor(cursor);
                refreshResults(false, false);
            }
        }
    }
}
