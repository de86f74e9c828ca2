/*
 * Shows a library title list in a RecyclerView and rebuilds it whenever the view model publishes a
 * new result. Observers registered in onActivityCreated drive the screen: a live cursor goes to
 * updateCursorView, which derives rows and columns, padding, decorations, a layout manager and
 * product view sizing, then swaps in a new LibraryCursorAdapter and releases the old one, while a
 * null or closed cursor returns to the loading state. Subclasses supply the view model, titles
 * type, sort list, empty view and touch handling. mLastFirstVisibleItem, updated on each scroll,
 * slides the filter bar and restores the position after a rebuild.
 */
package com.lorvoro.lib.library.model;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.views.CharFastScrollBar;
import com.bn.nook.views.EmptyStateView;
import com.bn.nook.widget.EpdGridLayoutManager;
import com.bn.nook.widget.EpdRecyclerView;
import com.bn.nook.widget.PopOver;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdPageKeyEventInterface;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.epdcommon.view.EpdPageInterface;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.utils.LibraryUtils;
import com.lorvoro.lib.library.widget.LibraryCursorAdapter;
import com.lorvoro.lib.widget.FilterBarView;
import com.lorvoro.lib.widget.FilterItemAdapter;
import com.lorvoro.lib.widget.GridProductItemDecoration;
import com.lorvoro.lib.widget.ListProductItemDecoration;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.productview.ProductView2;

import java.util.List;

/**
 * Subclasses must supply the view model, titles type, sort list, touch listener, empty view setup
 * and the media and sort change callbacks; getViewModel must be ready by onActivityCreated, where
 * every observer is registered.
 */
public abstract class LibraryBaseFragment extends Fragment implements EpdPageKeyEventInterface {
    /**
     * Pull distance in pixels handed to SwipeRefreshLayout.setDistanceToTriggerSync.
     */
    private static final int SYNC_DISTANCE_TO_TRIGGER = 500;

    /**
     * Replaced by every updateCursorView and resetCursorView call; setScrollToPosition does
     * nothing and setScrollToProduct cannot find views while it is still null before the first
     * result.
     */
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * When true, grid items get label type 2 instead of 1, and in appliance mode
     * getCustomWidthForGridView narrows them.
     */
    protected boolean mAlwaysShowLabelInGrid = false;

    /**
     * Adapter position of the first visible item as of the last scroll callback. It is reset to 0
     * on a media type change so a new list starts at the top, and scrollToPositionIfNeeded scrolls
     * back to it after the adapter is rebuilt.
     */
    private int mLastFirstVisibleItem;

    /**
     * Pixel bounds for list row heights outside appliance mode, read once in onCreate;
     * calculateHeight clamps each row's share of the view height into the matching max and min
     * pair.
     */
    private int maxListCoverHeight;
    private int minListCoverHeight;
    private int maxListNoCoverHeight;
    private int minListNoCoverHeight;

    protected SwipeRefreshLayout mSwipeRefresh;
    protected RecyclerView mRecyclerView;
    protected FilterBarView mFilterHeader;
    protected View mProgressView;
    protected EmptyStateView mEmptyView;
    protected CharFastScrollBar mCharFastScrollBar;

    protected EpdListFooterView mFooter;
    protected TextView mHeaderView;

    /**
     * Set in onActivityCreated and cleared in onDestroy; the runnable posted by
     * onConfigurationChanged checks it for null before use.
     */
    protected LibraryBaseViewModel mViewModel;
    /**
     * The open media or sort popover. While it is non-null no second popover opens; the dismiss
     * listener installed in setFilterPopupProperties sets it back to null.
     */
    private PopOver mPopupOverMenu;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Resources res = getResources();
        maxListCoverHeight = res.getDimensionPixelSize(R.dimen.library_list_cover_height_max);
        minListCoverHeight = res.getDimensionPixelSize(R.dimen.library_list_cover_height_min);
        maxListNoCoverHeight = res.getDimensionPixelSize(R.dimen.library_list_no_cover_height_max);
        minListNoCoverHeight = res.getDimensionPixelSize(R.dimen.library_list_no_cover_height_min);
    }

    @Override
    public void onDestroyView() {
        // Runs while mRecyclerView is still set, because clearCursorView reaches the adapter
        // through it; after the next line the adapter could no longer be released.
        clearCursorView();
        mRecyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the view model lets runnables posted earlier detect that the fragment is gone.
        mViewModel = null;
        NookApplication.watchMemoryLeaks(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetched once here; every observer below and every later call in this class use this same
        // instance.
        mViewModel = getViewModel();
        // Observers follow the view's lifecycle, not the fragment's. A null result, or a missing
        // or closed cursor, puts the screen back into the loading state. A value that is not a
        // TitlesResult is ignored.
        mViewModel.getProducts(getTitlesType()).observe(getViewLifecycleOwner(), info -> {
            if (info == null) {
                clearCursorView();
            } else if (info instanceof TitlesResult) {
                TitlesResult res = (TitlesResult) info;
                if (res.cursor == null || res.cursor.isClosed()) {
                    clearCursorView();
                } else {
                    // we have an already sorted map of characters
                    // tell the fastscroller about the lookup result
                    if (res.sortedCharMap != null) {
                        // The listener is only stored here; in this class only the plain grid
                        // layout manager's onLayoutCompleted hands it to the bar, after a layout
                        // pass.
                        mScrollCharListener = new LibraryBaseFragment$1(this, res);
                    } else {
                        mScrollCharListener = null;
                    }
                    // Uses the media and sort types carried inside the result, not the separately
                    // observed values, so the adapter matches the query that produced this cursor.
                    updateCursorView(res.cursor, res.mediaType, res.sortType);
                }
            }
        });
        // Checked once per activity creation; entering edit mode later is not handled by this
        // line.
        if (mViewModel.isEditMode() && mSwipeRefresh != null) {
            mSwipeRefresh.setEnabled(false);
        }
        // A view model may return no media type LiveData; then no media type changes are observed
        // and onMediaTypeChanged is never called from here.
        if (mViewModel.getMediaType(getTitlesType()) != null) {
            mViewModel.getMediaType(getTitlesType()).observe(getViewLifecycleOwner(), mediaType -> {
                // Reset before the callback so the list rebuilt for the new media type does not
                // scroll to the old list's position.
                mLastFirstVisibleItem = 0;
                onMediaTypeChanged(mediaType);
            });
        }
        mViewModel.getSortType(getTitlesType()).observe(getViewLifecycleOwner(), this::onSortTypeChanged);
        mViewModel.getViewType(getTitlesType()).observe(getViewLifecycleOwner(), viewType -> mFilterHeader.setViewType(viewType));
        if (mSwipeRefresh != null) {
            // A null sync status counts as not syncing.
            mViewModel.getIsSyncingStatus().observe(getViewLifecycleOwner(), isSyncing -> mSwipeRefresh.setRefreshing(isSyncing != null && isSyncing));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.library_titles_layout, container, false);
        mRecyclerView = v.findViewById(R.id.recycler_view);
        mSwipeRefresh = v.findViewById(R.id.swipe_refresh);
        if (mSwipeRefresh != null) {
            // The pull spinner is hidden at once; any refreshing indicator shown afterwards comes
            // from the sync status observer in onActivityCreated.
            mSwipeRefresh.setOnRefreshListener(() -> {
                mSwipeRefresh.setRefreshing(false);
                LibraryUtils.onUserInitiatedSync();
            });
            mSwipeRefresh.setDistanceToTriggerSync(SYNC_DISTANCE_TO_TRIGGER);
            // Shifts the spinner's start and end offsets down by the filter bar height while
            // keeping its travel distance, so it appears below the bar. Example: offsets 0 and 64
            // with a 48-pixel bar become 48 and 112.
            int progressViewHeight = mSwipeRefresh.getProgressViewEndOffset() - mSwipeRefresh.getProgressViewStartOffset();
            int barHeight = getResources().getDimensionPixelSize(R.dimen.filter_header_height);
            mSwipeRefresh.setProgressViewOffset(false, barHeight, barHeight + progressViewHeight);
        }
        mCharFastScrollBar = v.findViewById(R.id.char_fast_scroll_bar);
        if (mCharFastScrollBar != null) {
            // The bar starts with no listener, so touching it does nothing until a result with a
            // character map has been laid out.
            mCharFastScrollBar.setListener(null);
        }
        mFilterHeader = v.findViewById(R.id.filter_view);
        // Must come after the RecyclerView lookup, since initFilterHeader adds a scroll listener
        // to mRecyclerView.
        initFilterHeader();
        mProgressView = v.findViewById(R.id.progress_view);
        mEmptyView = v.findViewById(R.id.empty_state_view);
        // In appliance mode the footer and sub-header views must exist in the layout, as both are
        // used without null checks; the header title later goes to the sub-header instead of an
        // adapter row.
        if (EpdUtils.isApplianceMode()) {
            mFooter = v.findViewById(R.id.footer);
            mFooter.setVisibility(View.VISIBLE);
            if (mRecyclerView instanceof EpdRecyclerView) {
                ((EpdRecyclerView) mRecyclerView).setFooterView(mFooter);
            }
            if (mRecyclerView instanceof EpdPageInterface) {
                mFooter.setPageInterface((EpdPageInterface) mRecyclerView);
            }
            mHeaderView = v.findViewById(R.id.sub_header_title);
            mHeaderView.setVisibility(!isHeaderItemNeeded() ? View.GONE : View.VISIBLE);
        }
        return v;
    }

    /**
     * Stores the chosen sort in the view model for this titles type and reports the click as
     * handled.
     */
    protected boolean clickOnSortList(LibraryConstants.SortType sortType) {
        mViewModel.setSortType(sortType, getTitlesType());
        return true;
    }

    /**
     * The base version ignores the choice and returns false, so a subclass must override it for
     * the media type popover to have any effect.
     */
    protected boolean clickOnMediaTypeList(LibraryConstants.MediaType mediaType) {
        return false;
    }

    protected void clickOnFilterMediaType() {
        showMediaTypePopupMenu();
    }

    protected void clickOnFilterSortType() {
        showSortPopupMenu();
    }

    protected void setShowGridViewLabel(boolean showLabel) {
        mAlwaysShowLabelInGrid = showLabel;
    }

    /**
     * Needs mRecyclerView and mFilterHeader already looked up; it wires the bar's view type and
     * filter clicks and the list's scroll tracking.
     */
    private void initFilterHeader() {
        mFilterHeader.setOnViewTypeChangeListener(viewType -> mViewModel.setViewType(viewType, getTitlesType()));
        mFilterHeader.setOnFilterClickListener(v -> clickOnFilterMediaType(), null, v -> clickOnFilterSortType());
        // When this resource marks the filter bar as static, scrolling never slides it.
        final boolean isStaticFilter = getResources().getBoolean(R.bool.library_static_filter_bar);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The new scroll state is passed on only when the adapter is a
                // LibraryCursorAdapter; with no adapter, as after clearCursorView, it is dropped.
                if (recyclerView.getAdapter() instanceof LibraryCursorAdapter) {
                    ((LibraryCursorAdapter) recyclerView.getAdapter()).onScrollStateChanged(newState);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Compares the new first visible position with the previous one: moving toward the
                // top slides the bar down, moving away slides it up, no change leaves it. Example:
                // previous 10, now 8 slides down; now 12 slides up.
                int firstVisibleItem = EpdRecyclerView.findFirstVisiblePosition(mRecyclerView.getLayoutManager());
                if (!isStaticFilter && mFilterHeader != null) {
                    if (firstVisibleItem < mLastFirstVisibleItem) {
                        mFilterHeader.slideDown();
                    } else if (firstVisibleItem > mLastFirstVisibleItem) {
                        mFilterHeader.slideUp();
                    }
                }
                // Updated even when the bar is static, because scrollToPositionIfNeeded restores
                // the scroll position from this value.
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });
    }

    /**
     * Puts the screen in its loading state: the adapter is detached and released, the fast scroll
     * bar is disconnected and the progress view shown. mProgressView is not null-checked, so the
     * view must have been created.
     */
    protected void clearCursorView() {
        if (mRecyclerView != null) {
            LibraryCursorAdapter adapter = (LibraryCursorAdapter) mRecyclerView.getAdapter();
            // The adapter is detached first and released last, so the RecyclerView no longer holds
            // it when release runs.
            mRecyclerView.setAdapter(null);
            mScrollCharListener = null;
            // make sure the fastscroll bar can not do anything
            if (mCharFastScrollBar != null) {
                mCharFastScrollBar.setListener(null);
            }
            if (adapter != null) {
                adapter.release();
            }
        }
        mProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * Re-lays out the current adapter for new dimensions without a new cursor: rows and columns,
     * padding, decorations, sizing hints and a fresh layout manager are recomputed and the same
     * adapter is reattached. Returns early with no activity or no adapter.
     */
    protected void resetCursorView(LibraryConstants.MediaType mediaType) {
        FragmentActivity context = getActivity();
        LibraryCursorAdapter adapter = (LibraryCursorAdapter) mRecyclerView.getAdapter();
        if (context == null || adapter == null) {
            return;
        }

        final LibraryConstants.ViewType viewType = getViewTypeValue();

        // Update row/column values.
        final Point rowColumnCount = getItemCountPerPage(viewType, mediaType);

        // Update padding.
        final Rect padding = getPaddingSize(context, viewType, rowColumnCount.x);
        mRecyclerView.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        // Update item decorations.
        setItemDecoration(viewType, isHeaderItemNeeded(), isFooterItemNeeded() && isSideFilterEmptyFooterNeeded(adapter.getCursor()), rowColumnCount.y);

        // A new layout manager is built each time because the row and column counts may have
        // changed.
        mLayoutManager = getLayoutManager(context, viewType, rowColumnCount);

        // Detached before setProductViewHint changes its sizing and reattached only after the new
        // layout manager is set, so existing item views are recreated with the new hints rather
        // than reused.
        mRecyclerView.setAdapter(null);
        // Set configuration for PV2 view.
        setProductViewHint(context, adapter, viewType, mediaType, rowColumnCount.x, rowColumnCount.y);

        // Reset the layout manager to regenerate the child views.
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // mLastFirstVisibleItem still holds the position from before the reset, so the list
        // returns there.
        scrollToPositionIfNeeded(rowColumnCount);
    }

    protected abstract void setupEmptyView();

    /**
     * Scrolls to the row holding the product with this EAN, also inside a stack. In active mode,
     * 500 ms later the row's view is clicked through the adapter; getCursor needs an attached
     * LibraryCursorAdapter.
     */
    public void setScrollToProduct(Product product) {
        // findProductPosition walks the adapter's own cursor, so the cursor's position is left
        // changed afterwards.
        final int scrollIndex = findProductPosition(getCursor(), product.getEan());
        setScrollToPosition(scrollIndex);
        if (scrollIndex >= 0 && mViewModel.isActiveMode(getTitlesType())) {
            // If the row is still not laid out after 500 ms, findViewByPosition returns null and
            // nothing is clicked.
            mRecyclerView.postDelayed(() -> {
                View clickView = mLayoutManager.findViewByPosition(scrollIndex);
                if (clickView != null && mRecyclerView.getAdapter() instanceof LibraryCursorAdapter) {
                    ((LibraryCursorAdapter) mRecyclerView.getAdapter()).performClickOnView(clickView);
                }
            }, 500);
        }
    }

    /**
     * A GridLayoutManager, or any subclass of it, scrolls with offset 0 so the target row lines up
     * with the top edge; other managers only bring it into view. Does nothing before the first
     * layout manager exists.
     */
    final void setScrollToPosition(final int position) {
        if (mLayoutManager instanceof GridLayoutManager) {
            final GridLayoutManager manager = (GridLayoutManager) mLayoutManager;
            manager.scrollToPositionWithOffset(position, 0);
        } else if (mLayoutManager != null) {
            mLayoutManager.scrollToPosition(position);
        }
    }

    /**
     * Casts the attached adapter without checks, so it throws while no adapter is set, as after
     * clearCursorView.
     */
    public Cursor getCursor() {
        return ((LibraryCursorAdapter) mRecyclerView.getAdapter()).getCursor();
    }

    /**
     * Built from the latest TitlesResult in onActivityCreated and cleared by clearCursorView;
     * onLayoutCompleted reads it, so a null value disconnects the bar on the next layout.
     */
    private CharFastScrollBar.Listener mScrollCharListener;

    /**
     * Builds a new adapter for a fresh cursor and installs it with a matching layout manager. Rows
     * and columns come first because padding, decorations, sizing hints and the layout manager all
     * derive from them; empty state, count and progress visibility are updated after the swap.
     */
    protected void updateCursorView(LibraryItemCursor cursor, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {
        FragmentActivity context = getActivity();
        // With no activity the cursor is not shown and the views keep their current state.
        if (context == null) {
            return;
        }

        LibraryCursorAdapter adapter;

        final LibraryConstants.ViewType viewType = getViewTypeValue();

        final Point rowColumnCount = getItemCountPerPage(viewType, mediaType);

        final Rect padding = getPaddingSize(context, viewType, rowColumnCount.x);
        mRecyclerView.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        final boolean isHeaderItemNeeded = isHeaderItemNeeded();
        // The footer needs both the subclass flag and the cursor check; this same value feeds the
        // decoration and the adapter so their header and footer counts agree.
        final boolean isFooterItemNeeded = isFooterItemNeeded() && isSideFilterEmptyFooterNeeded(cursor);
        setItemDecoration(viewType, isHeaderItemNeeded, isFooterItemNeeded, rowColumnCount.y);

        adapter = new LibraryCursorAdapter(context, cursor, mediaType, sortType, viewType, true, mViewModel.isEditMode(), getProductTouchListener());
        // In edit and active modes the adapter receives the view model's selected set, so a
        // rebuilt adapter shows the same selection.
        if (mViewModel.isEditMode() || mViewModel.isActiveMode(getTitlesType())) {
            adapter.setSelectedSet(mViewModel.getSelectedSet());
        }

        // In appliance mode the header title goes to the separate sub-header view instead of an
        // adapter header row.
        if (EpdUtils.isApplianceMode()) {
            mHeaderView.setText(mViewModel.getHeaderTitle());
        } else {
            adapter.enableHeader(isHeaderItemNeeded, mViewModel.getHeaderTitle());
        }
        adapter.enableFooter(isFooterItemNeeded, mViewModel.getFooterTitle(), getFooterClickListener());
        // Called after header, footer and selection are configured and before sizing hints; the
        // returned adapter is the one installed.
        adapter = customizeAdapter(adapter);

        mLayoutManager = getLayoutManager(context, viewType, rowColumnCount);
        // Set configuration for PV2 view.
        setProductViewHint(context, adapter, viewType, mediaType, rowColumnCount.x, rowColumnCount.y);

        final LibraryCursorAdapter oldAdapter = (LibraryCursorAdapter) mRecyclerView.getAdapter();
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Release the old adapter only after the new one has been set.
        if (oldAdapter != null) {
            oldAdapter.release();
        }

        // showEmptyView inspects the adapter just set, so the empty state reflects the new cursor;
        // the list becomes invisible rather than gone.
        if (showEmptyView()) {
            mRecyclerView.setVisibility(View.INVISIBLE);
            setupEmptyView();
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }

        // The bar shows the adapter's getRealItemCount, not getItemCount.
        mFilterHeader.setCount(adapter.getRealItemCount());
        mFilterHeader.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);

        // Scrolls the new layout back to the last first visible position.
        scrollToPositionIfNeeded(rowColumnCount);
    }

    /**
     * Empty when no adapter is attached or the attached one reports zero items.
     */
    protected boolean showEmptyView() {
        return mRecyclerView.getAdapter() == null || mRecyclerView.getAdapter().getItemCount() == 0;
    }

    /**
     * rowColumnCount.x is rows and .y is columns. Appliance mode gets a paged manager using both;
     * otherwise mosaic gets a vertical staggered grid and every other view type a plain grid with
     * one span per column. Only the plain grid re-checks the fast scroll bar after each layout.
     */
    private RecyclerView.LayoutManager getLayoutManager(Context context, LibraryConstants.ViewType viewType, Point rowColumnCount) {
        final int columnCount = rowColumnCount.y;
        RecyclerView.LayoutManager layoutManager;
        if (EpdUtils.isApplianceMode()) {
            layoutManager = new EpdGridLayoutManager(rowColumnCount.x, columnCount);
        } else if (viewType == LibraryConstants.ViewType.MOSAIC) {
            /* Fixed item width to the column count
             Let vertical view grows with the content */
            StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
            layoutManager = manager;
        } else {
            layoutManager = new GridLayoutManager(context, columnCount) {
                public void onLayoutCompleted(RecyclerView.State state) {
                    super.onLayoutCompleted(state);
                    if (mCharFastScrollBar != null) {
                        // Enable the fast scroll bar only when the content is taller than the visible area
                        if (mRecyclerView.getBottom() > mRecyclerView.computeVerticalScrollRange()) {
                            mCharFastScrollBar.setListener(null);
                        } else {
                            mCharFastScrollBar.setListener(mScrollCharListener);
                        }
                    }
                }
            };
        }
        return layoutManager;
    }

    /**
     * Null by default, which keeps the media type popover from opening.
     */
    protected List<LibraryConstants.MediaType> getMediaTypeList() {
        return null;
    }

    protected abstract List<LibraryConstants.SortType> getSortTypeList();

    protected abstract void onMediaTypeChanged(LibraryConstants.MediaType mediaType);

    protected abstract void onSortTypeChanged(LibraryConstants.SortType sortType);

    /**
     * Opens at most one popover at a time and does nothing with an empty list or no activity. The
     * highlighted row is the current media type's index in the list, -1 when it is absent.
     */
    private void showMediaTypePopupMenu() {
        if (mPopupOverMenu != null) {
            return;
        }

        final List<LibraryConstants.MediaType> typeList = getMediaTypeList();
        if (typeList == null || typeList.size() == 0 || getActivity() == null) {
            return;
        }

        mPopupOverMenu = PopOver.createVerticalPopOver(getActivity(), PopOver.Type.MAIN_V5);
        mPopupOverMenu.setPopupWindowTouchModal(true);
        ListView listView = mPopupOverMenu.setContentList((parent, view, position, id) -> {
            // The clicked row's id indexes MediaType.values(), so this picks the right type only
            // when FilterItemAdapter's item ids are enum ordinals.
            clickOnMediaTypeList(LibraryConstants.MediaType.values()[(int) id]);
            // Dismissing triggers the listener that clears mPopupOverMenu, which lets the next
            // popover open.
            mPopupOverMenu.dismiss();
        });

        FilterItemAdapter adapter = new FilterItemAdapter(getContext(), R.layout.item_type_filter_layout, R.layout.item_type_filter_layout,
                typeList, 1, typeList.indexOf(mViewModel.getMediaType(getTitlesType()).getValue()));
        listView.setAdapter(adapter);
        setFilterPopupProperties(listView);
        mPopupOverMenu.show(mFilterHeader.getMediaTypeAnchor(), false);
        mPopupOverMenu.setDimBackground();
    }

    /**
     * Same flow as the media type menu, using the sort list, the sort anchor and SortType ordinals
     * taken from the row id.
     */
    private void showSortPopupMenu() {
        if (mPopupOverMenu != null) {
            return;
        }

        final List<LibraryConstants.SortType> sortTypeList = getSortTypeList();
        if (sortTypeList == null || sortTypeList.size() == 0 || getActivity() == null) {
            return;
        }

        mPopupOverMenu = PopOver.createVerticalPopOver(getActivity(), PopOver.Type.MAIN_V5);
        mPopupOverMenu.setPopupWindowTouchModal(true);
        ListView listView = mPopupOverMenu.setContentList((parent, view, position, id) -> {
            clickOnSortList(LibraryConstants.SortType.values()[(int) id]);
            mPopupOverMenu.dismiss();
        });

        FilterItemAdapter adapter = new FilterItemAdapter(getContext(), R.layout.item_type_filter_layout, R.layout.item_type_filter_layout,
                sortTypeList, 2, sortTypeList.indexOf(mViewModel.getSortType(getTitlesType()).getValue()));
        listView.setAdapter(adapter);
        setFilterPopupProperties(listView);
        mPopupOverMenu.show(mFilterHeader.getSortTypeAnchor(), false);
        mPopupOverMenu.setDimBackground();
    }

    /**
     * Fixes the list width from resources, lets its height wrap the items and removes dividers. It
     * also installs the dismiss listener that clears mPopupOverMenu, without which no further
     * popover could open.
     */
    private void setFilterPopupProperties(ListView l) {
        ViewGroup.LayoutParams params = l.getLayoutParams();
        params.width = (int) getResources().getDimension(R.dimen.filter_dropdown_width);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        l.setLayoutParams(params);
        l.setFocusableInTouchMode(true);
        l.setDivider(null);
        l.setDividerHeight(0);
        mPopupOverMenu.setOnDismissListener(() -> mPopupOverMenu = null);
    }

    /**
     * Chooses how each product view is sized: grid and mosaic fix the width from the column count,
     * lists fix the height from the row count. In appliance mode, grid and list adapters also get
     * a page size of rows times columns; 3 rows and 4 columns give pages of 12.
     */
    private void setProductViewHint(Context context, LibraryCursorAdapter adapter, LibraryConstants.ViewType viewType, LibraryConstants.MediaType mediaType, int rowCount, int columnCount) {
        if (viewType == LibraryConstants.ViewType.GRID) {
            ProductView2.ProductMix productMix = LibraryUtils.getProductTypeFromMediaType(mediaType);
            int labelType = mAlwaysShowLabelInGrid ? 2 : 1;
            ProductView2.CoverSizeMode sizeCode = ProductView2.CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT;

            // The unadjusted width goes to the pagination info, while the possibly narrowed size
            // goes to the view hint.
            final int width = calculateBestPv2Width(context, mRecyclerView, columnCount);
            int size = getCustomWidthForGridView(width, mAlwaysShowLabelInGrid);
            adapter.setProductViewHint(productMix, labelType, sizeCode, size, getResources().getDimensionPixelSize(R.dimen.library_grid_cover_margin));

            if (EpdUtils.isApplianceMode()) {
                adapter.setPaginationInfo(true, rowCount * columnCount, columnCount, calculateBestPv2Height(mRecyclerView, rowCount), width);
            }
        } else if (viewType == LibraryConstants.ViewType.MOSAIC) {
            ProductView2.ProductMix productMix = LibraryUtils.getProductTypeFromMediaType(mediaType);
            int labelType = 13;
            ProductView2.CoverSizeMode sizeCode = ProductView2.CoverSizeMode.FIX_WIDTH_FIT_COVER;

            final int size = calculateBestPv2Width(context, mRecyclerView, columnCount);
            adapter.setProductViewHint(productMix, labelType, sizeCode, size, getResources().getDimensionPixelSize(R.dimen.library_mosaic_cover_margin));
        } else if (viewType == LibraryConstants.ViewType.LIST_WITHOUT_COVER) {
            // List without covers uses the no-cover height bounds rather than the cover bounds.
            final int size = calculateBestNoCoverPv2Height(mRecyclerView, rowCount);
            adapter.setProductViewHint(ProductView2.ProductMix.MIXED, 18, ProductView2.CoverSizeMode.FIX_HEIGHT_DYNAMIC_WIDTH, size, getResources().getDimensionPixelSize(R.dimen.library_list_cover_margin));
            if (EpdUtils.isApplianceMode()) {
                // In appliance mode list items report wrap-content width for pagination.
                final int width = ViewGroup.LayoutParams.WRAP_CONTENT;
                adapter.setPaginationInfo(true, rowCount * columnCount, columnCount, size, width);
            }
        } else {
            // Any other view type, including a null one, is sized as a list with covers.
            final int size = calculateBestPv2Height(mRecyclerView, rowCount);
            final int labelType = EpdUtils.isApplianceMode() && mediaType == LibraryConstants.MediaType.MY_SHELVES
                    ? 18
                    : 16;
            adapter.setProductViewHint(ProductView2.ProductMix.MIXED, labelType, ProductView2.CoverSizeMode.FIX_HEIGHT_DYNAMIC_WIDTH, size, getResources().getDimensionPixelSize(R.dimen.library_list_cover_margin));
            if (EpdUtils.isApplianceMode()) {
                final int width = ViewGroup.LayoutParams.WRAP_CONTENT;
                adapter.setPaginationInfo(true, rowCount * columnCount, columnCount, size, width);
            }
        }
    }

    /**
     * Reads the LiveData value directly, so it is null until a view type has been set.
     */
    protected LibraryConstants.ViewType getViewTypeValue() {
        return mViewModel.getViewType(getTitlesType()).getValue();
    }

    protected int getCustomWidthForGridView(int width, boolean alwaysShowLabelInGrid) {
        // Narrow the item width in appliance mode when labels are always shown.
        if (EpdUtils.isApplianceMode() && mAlwaysShowLabelInGrid) {
            return width - getResources().getDimensionPixelSize(R.dimen.library_grid_item_adjust_width);
        }
        return width;
    }

    private int calculateBestPv2Width(final Context context, RecyclerView recyclerView, int columnCount) {
        Resources res = context.getResources();
        int orientation = res.getConfiguration().orientation;
        return LibraryUtils.calculateBestPv2Width(context, recyclerView, columnCount, orientation, 0);
    }

    /**
     * Outside appliance mode the row height is clamped into the no-cover bounds; in appliance mode
     * the rows divide the height exactly.
     */
    private int calculateBestNoCoverPv2Height(ViewGroup parentView, int rowCount) {
        return calculateHeight(parentView.getHeight(), rowCount, EpdUtils.isApplianceMode() ? null : new Point(maxListNoCoverHeight, minListNoCoverHeight));
    }

    private int calculateBestPv2Height(ViewGroup parentView, int rowCount) {
        return calculateHeight(parentView.getHeight(), rowCount, EpdUtils.isApplianceMode() ? null : new Point(maxListCoverHeight, minListCoverHeight));
    }

    /**
     * Splits the parent height evenly among rows, then clamps it with x as maximum and y as
     * minimum. Example: 1000 pixels over 7 rows gives 142, which bounds 160 and 120 leave alone; 4
     * rows give 250, cut to 160. A parent not yet laid out has height 0, giving the minimum or 0.
     * rowCount must not be 0.
     */
    private int calculateHeight(int parentViewHeight, int rowCount, Point heightRange) {
        int height = parentViewHeight / rowCount;
        if (heightRange != null) {
            return Math.max(Math.min(height, heightRange.x), heightRange.y);
        }
        return height;
    }

    /**
     * rowCount is the row count. Outside appliance mode the top padding clears the filter bar, and
     * non-list views add extra top space and side gutters. In appliance mode the remainder of the
     * height after equal rows becomes bottom padding: 1000 pixels over 7 rows leaves 6.
     */
    private Rect getPaddingSize(Context context, LibraryConstants.ViewType viewType, int rowCount) {
        Rect padding = new Rect();
        padding.bottom = 0;
        padding.right = 0;
        padding.left = 0;
        try {
            if (EpdUtils.isApplianceMode()) {
                padding.top = 0;
                padding.left = context.getResources().getDimensionPixelSize(R.dimen.gutter_left);
                padding.right = context.getResources().getDimensionPixelSize(R.dimen.gutter_right);
                // pixels left over after dividing the height into rows go to the bottom
                padding.bottom = mRecyclerView.getHeight() % rowCount;
            } else {
                padding.top = context.getResources().getDimensionPixelSize(R.dimen.filter_header_height);
                boolean isListType = LibraryUtils.isListViewType(viewType);
                if (!isListType) {
                    padding.top += context.getResources().getDimensionPixelSize(R.dimen.library_non_list_extra_padding_top);
                    padding.left = context.getResources().getDimensionPixelSize(R.dimen.gutter_left);
                    padding.right = context.getResources().getDimensionPixelSize(R.dimen.gutter_right);
                }
            }
        } catch (final IllegalStateException e) {
            /* Fall back to the padding set so far. */
        }
        return padding;
    }

    /**
     * Hook for subclasses; the base returns the adapter unchanged.
     */
    protected LibraryCursorAdapter customizeAdapter(LibraryCursorAdapter adapter) {
        return adapter;
    }

    /**
     * Appliance mode adds no decorations and keeps the current background. Otherwise every
     * existing decoration is removed first so repeated rebuilds do not stack them, then one list
     * or grid decoration is added with header and footer counts of 0 or 1.
     */
    private void setItemDecoration(LibraryConstants.ViewType viewType, boolean headerNeeded, boolean footerNeeded, int columnCount) {
        if (EpdUtils.isApplianceMode()) {
            return;
        }
        while (mRecyclerView.getItemDecorationCount() > 0) {
            mRecyclerView.removeItemDecorationAt(0);
        }
        if (LibraryUtils.isListViewType(viewType)) {
            mRecyclerView.setBackgroundResource(R.color.solid_white);
            mRecyclerView.addItemDecoration(new ListProductItemDecoration(columnCount, headerNeeded ? 1 : 0, footerNeeded ? 1 : 0));
        } else {
            mRecyclerView.setBackgroundResource(R.color.nook_v5_primary_color_2);
            mRecyclerView.addItemDecoration(new GridProductItemDecoration(columnCount, headerNeeded ? 1 : 0, footerNeeded ? 1 : 0));
        }
    }

    /**
     * Null by default; passed to enableFooter as the footer's click listener.
     */
    protected View.OnClickListener getFooterClickListener() {
        return null;
    }

    protected abstract LibraryBaseViewModel getViewModel();

    protected abstract LibraryBaseViewModel.TitlesType getTitlesType();

    protected abstract View.OnTouchListener getProductTouchListener();

    /**
     * Returns rows in x and columns in y; each caller in this class relies on that order.
     */
    protected Point getItemCountPerPage(LibraryConstants.ViewType viewType, LibraryConstants.MediaType mediaType) {
        final int row = LibraryUtils.getGridViewRowV4(getContext(), viewType, mediaType);
        final int col = LibraryUtils.getGridViewColumnV4(getContext(), viewType, mediaType);
        return new Point(row, col);
    }

    /**
     * Walks the cursor from its first row, counting from 0. A stack holding more than one item
     * matches when any member's EAN matches, and the stack's row is returned. Example: a match on
     * the third row returns 2. Returns -1 for an empty cursor or no match.
     */
    private int findProductPosition(Cursor cursor, String ean) {
        if (cursor.moveToFirst()) {
            int position = -1;
            do {
                final Product product = Products.newLockerProductFromCursor(cursor);
                position++;
                if (product.isStack() && product.getStackCount() > 1) {
                    for (int i = 0; i < product.getStackCount(); i++) {
                        if (ean.equals(product.getStackItem(i).getEan())) {
                            return position;
                        }
                    }
                } else if (product.getEan().equals(ean)) {
                    return position;
                }
            } while (cursor.moveToNext());
        }
        return -1;
    }

    /**
     * True by default, so isFooterItemNeeded alone decides; subclasses can refuse the footer based
     * on the cursor.
     */
    protected boolean isSideFilterEmptyFooterNeeded(Cursor cursor) {
        return true;
    }

    /**
     * Off by default; when true the footer is both added to the adapter and counted by the item
     * decoration.
     */
    protected boolean isFooterItemNeeded() {
        return false;
    }


    /**
     * Off by default; in appliance mode it decides whether the sub-header view is shown, otherwise
     * whether the adapter gets a header row.
     */
    protected boolean isHeaderItemNeeded() {
        return false;
    }

    /**
     * Waits for the next global layout so the RecyclerView has its new size, removes the one-shot
     * listener, and posts the rebuild so it runs after that pass; resetCursorView then uses the
     * media type of the last result.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mRecyclerView.post(() ->
                {
                    // The fragment may already be destroyed, leaving mViewModel null.
                    if (mViewModel == null) {
                        return;
                    }
                    Object item = mViewModel.getProducts(getTitlesType()).getValue();
                    if (item instanceof TitlesResult) {
                        TitlesResult val = (TitlesResult) item;
                        try {
                            resetCursorView(val.mediaType);
                        } catch (final Exception e) {
                            /* Ignore failures while the view is being torn down. */
                        }
                    }
                });
            }
        });
    }

    /**
     * In appliance mode the saved position is rounded down to the start of its page. Example: 3
     * rows by 4 columns make 12 per page, so position 29 becomes 24. Position 0 needs no scroll,
     * since a new layout starts there.
     */
    private void scrollToPositionIfNeeded(Point rowColumnCount) {
        int lastVisibleItem;
        if (EpdUtils.isApplianceMode()) {
            int pageItemCount = rowColumnCount.x * rowColumnCount.y;
            lastVisibleItem = mLastFirstVisibleItem - mLastFirstVisibleItem % pageItemCount;
        } else {
            lastVisibleItem = mLastFirstVisibleItem;
        }
        if (lastVisibleItem != 0) {
            setScrollToPosition(lastVisibleItem);
        }
        if (mRecyclerView instanceof EpdRecyclerView) {
            ((EpdRecyclerView) mRecyclerView).updateCurrentPage();
        }
    }

    /**
     * Page keys go through the footer, which is only created in appliance mode; elsewhere they are
     * ignored.
     */
    @Override
    public void onNextPageKeyEvent(KeyEvent event) {
        if (mFooter != null) {
            mFooter.onNextPageKeyEvent(event);
        }
    }

    @Override
    public void onPreviousPageKeyEvent(KeyEvent event) {
        if (mFooter != null) {
            mFooter.onPreviousPageKeyEvent(event);
        }
    }

    /**
     * Scrolls by one full view height up or down; other key codes are ignored, as is any call
     * after the view is destroyed.
     */
    public void onPageKeyDown(int keyCode) {
        if (mRecyclerView == null) {
            return;
        }

        if (KeyEvent.KEYCODE_PAGE_UP == keyCode) {
            mRecyclerView.smoothScrollBy(0, -mRecyclerView.getHeight());
        } else if (KeyEvent.KEYCODE_PAGE_DOWN == keyCode) {
            mRecyclerView.smoothScrollBy(0, mRecyclerView.getHeight());
        }
    }
}
