/*
 * Abstract fragment base for library title screens. It builds a RecyclerView with a filter bar,
 * pull-to-refresh and a fast scroll bar, and on EPD devices a paging footer, while subclasses
 * supply the data source, sort and media types and the empty state. Data flows from the
 * LibraryDataSource created in onActivityCreated through LibraryBaseAdapterManager, whose
 * callbacks hand each new adapter to onAdapterCreated. That method sizes the grid, sets padding,
 * decorations, headers and the layout manager, and swaps the adapter in. LiveData observers for
 * media type, sort type, view type and loading state then drive re-layout, scrolling and progress
 * display. The view must exist before onActivityCreated runs. Scroll position, the open drop-down
 * and the custom-sort helpers are shared state across these paths.
 */
package app.library.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model.KidsMode;
import app.model.ProfileHelper;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.BackgroundChecker;
import com.bn.nook.util.UiPreferences;
import com.bn.nook.views.CharFastScrollBar;
import com.bn.nook.views.EmptyStateView;
import com.bn.nook.widget.CustomGridLayoutManager;
import com.bn.nook.widget.CustomStaggeredGridLayoutManager;
import com.bn.nook.widget.EpdGridLayoutManager;
import com.bn.nook.widget.EpdRecyclerView;
import com.bn.nook.widget.MenuPopupWindow;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.epdcommon.view.EpdListView;
import com.lorvoro.lib.epdcommon.view.EpdPageInterface;
import com.lorvoro.lib.library.LibraryProductRepository;
import com.lorvoro.lib.library.LibrarySection;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.lib.library.manage.ManageContentViewModel;
import com.lorvoro.lib.library.manage.ManageIntentHelper;
import com.lorvoro.lib.library.manage.OnManageItemClickListener;
import com.lorvoro.lib.library.alltitles.LibraryActivity;
import com.lorvoro.lib.library.alltitles.LibraryStackTitlesFragment;
import com.lorvoro.lib.library.alltitles.LibraryViewModel;
import com.lorvoro.lib.widget.FilterItemAdapter;
import com.lorvoro.lib.widget.FilterBarView;
import com.lorvoro.lib.widget.GridItemDecoration;
import com.lorvoro.lib.widget.ListItemDecoration;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.view.BottomBarLayout;

import app.library.ProductTouchListener;
import app.library.adapter.LibraryProductAdapter;
import app.ui.LibraryUtils;

import dorvalia.DorvaLia;

import paging.PageKeyListener;

import interceptor.CountInterceptor;

import java.util.List;

import dropdown.DropDownUtils;

import banner.Banners;

import config.AppConfig;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;

public abstract class LibraryBaseFragment extends Fragment implements PageKeyListener {
    /**
     * Tutorial-flag key read by showCustomSortBannerIfNeeded; the banner is shown while the stored
     * flag is true, and the flag is then stored as false.
     */
    private static final String PREF_LIB_CUSTOM_SORT_SHELF_BANNER_SHOWED =
        "pref_lib_custom_sort_shelf_banner_showed";
    private static final String TAG = "LibraryBaseFragment";


    /**
     * Its listener is installed by footerListener and by the grid layout manager's
     * onLayoutCompleted. It is reset to null when the list is cleared or fits on one page.
     */
    protected CharFastScrollBar fastScrollBar;

    /**
     * Builds adapters from the data source. It is wired to selectionListener and filterListener in
     * onCreate and bound to the data source in onActivityCreated.
     */
    protected final LibraryBaseAdapterManager controller = new LibraryBaseAdapterManager();
    protected FilterBarView filterBar;
    protected CompoundButton downloadSwitch;
    private View filterBarDivider;
    /**
     * First visible adapter position from the last tracked scroll. onScrolled compares against it
     * to expand or collapse the filter bar, and restoreScrollPosition and onResume scroll back to
     * it. A media type change resets it to 0.
     */
    private int scrollPosition;
    protected View progressView;
    protected EmptyStateView emptyView;
    /**
     * Holds the open popup, or null. While it is non-null, a second drop-down cannot open; both
     * dismissDropDown and the dismiss listener set it back to null.
     */
    private MenuPopupWindow dropDown;
    /**
     * Pixel bounds read from dimens in onCreate. On non-EPD devices they clamp list row heights in
     * computeCoverListHeight and computeListItemHeight.
     */
    private int listCoverHeightMax;
    private int listCoverHeightMin;
    private int noCoverHeightMax;
    private int noCoverHeightMin;
    /**
     * Created in onActivityCreated only for the SHELVES and SHELVES_STACK titles types. It holds
     * the product adapter while custom sort is on and is cleared by releaseSortHelpers.
     */
    private ReorderCallback reorderCallback;
    private ItemTouchHelper itemTouchHelper;

    /**
     * When true on EPD devices, grid items are narrowed by a dimen. In that case
     * configureAdapterLayout passes 2 instead of 1 as the grid's numColumns value.
     */
    protected boolean adjustGridWidth = false;

    /**
     * Created by the subclass in onActivityCreated and set to null in onDestroy. Many methods read
     * it without a null check, so they may only run between those two points.
     */
    protected LibraryDataSource viewModel;  //The data source;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Set in onAttach when the context is a BaseAppCompatActivity, and reassigned with a cast in
     * onCreateView. When it is null, onAdapterCreated returns early.
     */
    public BaseAppCompatActivity activity;
    /**
     * Mirrors the last loading LiveData value, with null counted as false. It is passed to
     * LibraryUtils.onUserInitiatedSync on pull-to-refresh.
     */
    protected boolean isLoading = false;
    protected SwipeRefreshLayout swipeRefresh;
    protected EpdListFooterView footerView;
    protected TextView subHeaderTitle;

    /**
     * Product id waiting to be scrolled to. onAdapterCreated consumes it after the new adapter is
     * installed and then clears it.
     */
    protected String pendingItemId;

    /**
     * Routes the adapter manager's requests into this fragment: new adapters, view and sort type
     * queries, scroll requests, errors and the item touch listener.
     */
    private final LibraryBaseAdapterManager.ManagerCallbacks selectionListener =
        new LibraryBaseAdapterManager.ManagerCallbacks() {
            @Override
            public void showTitles(@NonNull final LibraryListView adapter,
                                   @Nullable final LibrarySection mediaType,
                                   @Nullable final LibrarySortType sortType) {
                // The post defers onAdapterCreated to a later turn of the view's message queue. A
                // destroyed view, where recyclerView is null, drops the request; onAdapterCreated
                // checks again in case the view goes away before the post runs.
                if (recyclerView != null) {
                    recyclerView.post(() -> dispatchShowTitles(adapter, mediaType, sortType));
                }
            }

            @Nullable
            @Override
            public LibraryViewType getLibraryType() {
                return getViewType();
            }

            @Override
            public ListChangeListener getLibraryListener() {
                return paginationListener;
            }

            @Override
            public void scrollToPosition(final int position) {
                scrollToItemPosition(position);
            }

            @Override
            public void showError() {
                // On an error, clearAdapter removes the adapter and shows the progress view, so
                // the list stays empty.
                clearAdapter();
            }

            @Override
            public boolean isStackMode() {
                return viewModel.isStackMode();
            }

            @Nullable
            @Override
            public LibrarySortType getSortType() {
                return getCurrentSortType();
            }

            @Nullable
            @Override
            public View.OnTouchListener getTouchListener() {
                return getItemTouchListener();
            }

            private void dispatchShowTitles(@NonNull final LibraryListView adapter,
                                            @Nullable final LibrarySection mediaType,
                                            @Nullable final LibrarySortType sortType) {
                LibraryBaseFragment.this.onAdapterCreated(adapter, mediaType, sortType);
            }
        };
    /**
     * Receives pagination and reorder changes from adapters. Reorder results go straight to the
     * data source as shelf or item positions.
     */
    private final LibraryBaseAdapterManager.ListChangeListener paginationListener =
        new LibraryBaseAdapterManager.ListChangeListener() {
            @Override
            public void onRangeChanged(final int start, final int complete) {
                // Only EPD devices page the list; on other devices range changes are ignored here.
                if (EpdUtils.isEpdDevice()) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter instanceof LibraryProductAdapter) {
                        //Update the footer and scroll the list so that we have that position available.
                        LibraryProductAdapter m = (LibraryProductAdapter) adapter;
                        // Keeps the footer's page number and the visible page in step. The
                        // completed index becomes a page number, and the list scrolls to the
                        // position getNextPositionByPage gives for the page before it.
                        int page = m.getPaginationPosition(complete);
                        footerView.setPageNumber(page);
                        int position = m.getNextPositionByPage(page - 1);
                        // On EPD devices createLayoutManager always installs an
                        // EpdGridLayoutManager, which this cast depends on.
                        EpdGridLayoutManager layoutManager =
                            (EpdGridLayoutManager) recyclerView.getLayoutManager();
                        if (layoutManager != null) {
                            layoutManager.scrollToPosition(position);
                        }
                    }
                }
            }

            @Override
            public void onStacksUpdated(final List<LibraryProductRepository.ShelfPosition> stacks) {
                viewModel.updateShelfPositions(stacks);
            }

            @Override
            public void onItemsUpdated(final List<LibraryProductRepository.ShelfItemPosition> items) {
                viewModel.updateItemPositions(items);
            }
        };
    /**
     * Exposes the downloaded-only state to the adapter manager. Reads return false for data
     * sources other than LibraryViewModel.
     */
    private final LibraryBaseAdapterManager.FastScrollState filterListener =
        new LibraryBaseAdapterManager.FastScrollState() {
            @Override
            public void setEnabled(final boolean enabled) {
                ((LibraryViewModel) viewModel).setDownloadedOnly(enabled);
            }

            @Override
            public boolean isEnabled() {
                if (viewModel instanceof LibraryViewModel) {
                    // The LiveData value is unboxed here, so it must already hold a value or a
                    // NullPointerException is thrown.
                    return ((LibraryViewModel) viewModel).getDownloadedOnly().getValue();
                }

                return false;
            }
        };
    /**
     * Reacts to footer page-count changes. With a single page the fast scroll bar gets no
     * listener; otherwise it gets the manager's fast scroll listener, with grid mode passed as the
     * flag.
     */
    private final EpdListFooterView.Listener footerListener = new EpdListFooterView.Listener() {
        @Override
        public void onPageCountChanged(final int count) {
            if (fastScrollBar != null) {
                if (count == 1) {
                    fastScrollBar.setListener(null, false);
                } else {
                    fastScrollBar.setListener(controller.getFastScrollListener(),
                        LibraryBaseFragment.this.getViewType() == LibraryViewType.GRID);
                }
            }
        }
    };

    /**
     * Id given to the shared base layout in onCreateView, so each subclass's layout can be found
     * by its own id.
     */
    @IdRes
    protected abstract int getBaseLayoutId();

    protected abstract LibraryBaseViewModel.TitlesType getTitlesType();

    protected abstract List<LibrarySortType> getSortTypes();

    protected abstract void applyMediaType(final LibrarySection mediaType);

    protected abstract void applySortType(final LibrarySortType sortType);

    /**
     * Returns whether the data source accepted the new sort type. A NullPointerException, such as
     * one from a null viewModel, yields false, and onSortTypeItemSelected then keeps the progress
     * view hidden.
     */
    protected boolean trySetSortType(final LibrarySortType sortType) {
        try {
            return viewModel.setSortType(sortType, getTitlesType());
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * The default of null gives adapters no selection click listener; subclasses override it.
     */
    protected View.OnClickListener getSelectionClickListener() {
        return null;
    }

    protected abstract LibraryDataSource createViewModel();

    protected abstract View.OnTouchListener getItemTouchListener();

    @Override
    public void onAttach(@NonNull Context context) {
        // onCreateView may replace the activity set here.
        super.onAttach(context);
        if (context instanceof BaseAppCompatActivity) {
            activity = (BaseAppCompatActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Read once before any view exists, because list item heights are clamped to these values
        // on every layout.
        listCoverHeightMax = getResources()
            .getDimensionPixelSize(R.dimen.library_list_cover_height_max);
        listCoverHeightMin = getResources()
            .getDimensionPixelSize(R.dimen.library_list_cover_height_min);
        noCoverHeightMax = getResources()
            .getDimensionPixelSize(R.dimen.library_list_no_cover_height_max);
        noCoverHeightMin = getResources()
            .getDimensionPixelSize(R.dimen.library_list_no_cover_height_min);
        // Registered before bind is called in onActivityCreated, so the manager can report
        // adapters from the first load onward.
        controller.setCallbacks(selectionListener);
        controller.setListener(filterListener);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Every subclass inflates this same layout. Differences between screens come from
        // getBaseLayoutId and the overridable shows* flags.
        View view = inflater.inflate(R.layout.library_titles_layout, container, false);
        activity = (BaseAppCompatActivity) getActivity();
        // recyclerView must be found before setupFilterBar runs, because setupFilterBar adds a
        // scroll listener to it.
        recyclerView = view.findViewById(R.id.recycler_view);
        View baseLayout = view.findViewById(R.id.library_base_layout);
        // The shared layout gets the subclass id, so after this it cannot be found by
        // R.id.library_base_layout.
        baseLayout.setId(getBaseLayoutId());

        swipeRefresh = view.findViewById(R.id.swipe_refresh);

        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(this::onRefresh);
            // A pull of 500 px is needed before a sync triggers.
            swipeRefresh.setDistanceToTriggerSync(500);

            // Moves the spinner's start down by the filter header height and keeps its travel
            // range. For example, offsets 0 and 100 with a 56 px header become 56 and 156.
            final int spinnerRange =
                swipeRefresh.getProgressViewEndOffset() - swipeRefresh.getProgressViewStartOffset();
            final int extraSpace =
                getResources().getDimensionPixelSize(R.dimen.filter_header_height);
            swipeRefresh.setProgressViewOffset(false, extraSpace, extraSpace + spinnerRange);
        }
        fastScrollBar = view.findViewById(R.id.char_fast_scroll_bar);
        if (fastScrollBar != null) {
            // The bar starts without a listener. footerListener and the grid layout manager
            // install one once the content spans more than one page or screen.
            fastScrollBar.setListener(null, false);
        }

        filterBarDivider = view.findViewById(R.id.filter_bar_area_divider);
        // Runs before the EPD branch below looks up downloadSwitch. onAdapterCreated calls
        // updateDownloadSwitch again once an adapter is installed.
        updateDownloadSwitch();

        filterBar = view.findViewById(R.id.filter_view);
        setupFilterBar();
        progressView = view.findViewById(R.id.progress_view);
        emptyView = view.findViewById(R.id.empty_state_view);
        // On EPD devices the footer is shown and linked to the recycler for paging, and the sub
        // header and download switch follow the subclass flags. Off EPD, footerView stays null,
        // which is why later code checks it.
        if (EpdUtils.isEpdDevice()) {
            footerView = view.findViewById(R.id.footer);
            footerView.setVisibility(View.VISIBLE);
            footerView.setListener(footerListener);
            if (recyclerView instanceof EpdRecyclerView) {
                ((EpdRecyclerView) recyclerView).setFooterView(footerView);
            }
            if (recyclerView instanceof EpdPageInterface) {
                footerView.setPageInterface((EpdPageInterface) recyclerView);
            }

            subHeaderTitle = view.findViewById(R.id.sub_header_title);
            subHeaderTitle.setVisibility(showsSubHeaderTitle() ? View.VISIBLE : View.GONE);

            downloadSwitch = view.findViewById(R.id.filter_switch_download);
            downloadSwitch.setVisibility(showsDownloadSwitch() ? View.VISIBLE : View.GONE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, this + " onActivityCreated");

        // The data source exists only from here on. Before this, getViewType, getCurrentSortType
        // and the other LiveData getters return null.
        viewModel = createViewModel();

        // The lambda passed to subscribe refreshes the fast scroll bar's visibility for grid mode
        // each time it runs.
        controller.bind(activity, viewModel, getTitlesType(), getViewLifecycleOwner())
            .subscribe((ignored) -> {
                if (fastScrollBar != null) {
                    fastScrollBar.updateVisibility(getViewType() == LibraryViewType.GRID);
                }
            });

        // Stack mode turns pull-to-refresh off. onAdapterCreated repeats this because its
        // setRefreshEnabled(true) would switch it back on.
        if (viewModel.isStackMode() && swipeRefresh != null) {
            swipeRefresh.setEnabled(false);
        }
        // A null media type LiveData is skipped, and then no media-type reset happens for this
        // data source.
        if (viewModel.getMediaTypeLive(getTitlesType()) != null) {
            viewModel
                .getMediaTypeLive(getTitlesType())
                .observe(getViewLifecycleOwner(), this::resetForMediaType);
        }
        // Sort and view type LiveData are observed without a null check, so every data source must
        // supply them.
        viewModel
            .getSortTypeLive(getTitlesType())
            .observe(getViewLifecycleOwner(), this::onSortTypeChanged);
        viewModel
            .getViewTypeLive(getTitlesType())
            .observe(getViewLifecycleOwner(), this::updateViewType);

        // Loading state is observed only when a swipe layout exists, because onLoadingStateChanged
        // uses swipeRefresh without a check.
        if (swipeRefresh != null) {
            viewModel.getLoadingLive().observe(getViewLifecycleOwner(), this::onLoadingStateChanged);
        }

        // Drag-and-drop reordering helper for shelves.
        LibraryBaseViewModel.TitlesType titlesType = getTitlesType();
        // The reorder callback and touch helper exist only for shelf titles types;
        // onAdapterCreated uses them when custom sort is enabled.
        if (titlesType == LibraryBaseViewModel.TitlesType.SHELVES ||
            titlesType == LibraryBaseViewModel.TitlesType.SHELVES_STACK) {
            reorderCallback = new ReorderCallback();
            itemTouchHelper = new ItemTouchHelper(reorderCallback);
        }
    }


    /**
     * Clears the stored position before the subclass applies the new section, so
     * restoreScrollPosition carries no old offset into the new list. The list then jumps to the
     * top.
     */
    private void resetForMediaType(final LibrarySection section) {
        scrollPosition = 0;
        applyMediaType(section);
        scrollToItemPosition(0);
    }

    /**
     * A new sort order returns the list to the top, but scrollPosition itself is not reset here.
     */
    private void onSortTypeChanged(final LibrarySortType sortType) {
        applySortType(sortType);
        scrollToItemPosition(0);
    }

    private void onLoadingStateChanged(final Boolean isLoading) {
        // A null value from the LiveData is treated as not loading.
        this.isLoading = isLoading != null && isLoading;
        // While pull-to-refresh is enabled, its spinner shows loading. When it is disabled, as in
        // stack mode or custom sort, the progress view shows loading instead.
        if (swipeRefresh.isEnabled()) {
            swipeRefresh.setRefreshing(isLoading != null && isLoading);
        } else {
            progressView.setVisibility((isLoading != null && isLoading) ? View.VISIBLE : View.GONE);
        }

        // Applies only inside LibraryActivity: the bottom bar mirrors loading, and when loading
        // ends DorvaLia.Companion.hideOverlays is called.
        if (getActivity() instanceof LibraryActivity) {
            BottomBarLayout bottomBarLayout = (BottomBarLayout) getActivity().findViewById(
                R.id.bottom_bar);
            bottomBarLayout.setLoading(this.isLoading);
            if (!this.isLoading) {
                //Hide the audiobook overlays.
                DorvaLia.Companion.hideOverlays(getActivity());
            }
        }
    }

    private void onRefresh() {
        // The swipe spinner is stopped at once. Any later progress comes from the loading
        // LiveData, and the sync call receives the current loading flag.
        swipeRefresh.setRefreshing(false);
        LibraryUtils.onUserInitiatedSync(getActivity(), isLoading);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, this + " onDestroyView ");
        // clearAdapter needs recyclerView, so it runs before the field is nulled. Once nulled, the
        // posted showTitles work and scroll helpers do nothing.
        clearAdapter();
        recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, methods that read viewModel without a check must not run; onAdapterCreated
        // returns early on null.
        viewModel = null;
    }

    /**
     * Installs a freshly built adapter. It sizes grid and padding, resets decorations, applies
     * headers, selection and the layout manager, handles custom sort, and swaps the adapter. It
     * then toggles the empty state and filter bar, restores scroll, adjusts accessibility row
     * counts and scrolls to any pending item. It is called through the manager callbacks and from
     * onCustomSortEditMode on EPD devices.
     */
    protected void onAdapterCreated(@NonNull LibraryListView adapter,
                        @Nullable final LibrarySection mediaType,
                        @Nullable final LibrarySortType sortType) {
        // Hidden first, so progress is hidden even when the method returns early below.
        progressView.setVisibility(View.GONE);

        if (activity == null || recyclerView == null || viewModel == null) {
            Log.d(TAG, "onAdapterCreate(): context is null or mRecyclerView is null");
            return;
        }

        LibraryViewType viewType = getViewType();

        Log.d(TAG, getClass().getSimpleName() + " updateCursorView: mediaType=" + mediaType +
            ", sortType=" + sortType + ", count=" + adapter.getContentCount());

        Point itemCount = getGridSize(viewType, mediaType);
        Rect padding = getRecyclerPadding(activity, viewType, itemCount.x);
        recyclerView.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        boolean showSubHeader = showsSubHeaderTitle();
        // A divider row is requested whenever any header is shown: the sub header, the download
        // switch or the visibility hint. The selection decor needs both selection mode and the
        // subclass opting in.
        boolean withDivider = showSubHeader || showsDownloadSwitch() || showsVisibilityHint();
        boolean withDecor = isSelectionMode() && showsSelectionDecor();

        updateItemDecorations(viewType, withDivider, withDecor, itemCount.y);

        // The data source's adapter state is reused in stack mode, or when the data source asks
        // for it for this titles type.
        if (this.viewModel.isStackMode() || this.viewModel.needsAdapterState(getTitlesType())) {
            adapter.setAdapterState(viewModel.getAdapterState());
        }
        // The item count reaches the data source before the adapter is installed.
        this.viewModel.setItemCount(adapter.getContentCount());
        // On EPD devices the header text goes into the separate sub header view, unless the
        // download switch is shown. Otherwise the adapter shows a header row: the download switch
        // header first, then the visibility hint, then the data source's header title. A null
        // title becomes an empty string.
        if (EpdUtils.isEpdDevice()) {
            updateDownloadSwitch();
            if (!showsDownloadSwitch()) {
                String headerTitle = this.viewModel.getHeaderTitle();
                if (AppConfig.isDebug) {
                    Log.d(TAG, getClass() + ".onAdapterCreate: headerTitle=" + headerTitle);
                    if (viewModel instanceof LibraryViewModel) {
                        Log.d(TAG, getClass() + ".onAdapterCreate: stackProduct=" +
                            ((LibraryViewModel) viewModel).getCurrentProduct());
                    }
                }
                subHeaderTitle.setText(headerTitle == null ? "" : headerTitle);

                // Manage-content screens get a taller sub header, sized from a dimen.
                if (viewModel instanceof ManageContentViewModel) {
                    ViewGroup.LayoutParams lp = subHeaderTitle.getLayoutParams();
                    lp.height = activity.getResources()
                        .getDimensionPixelSize(R.dimen.manage_content_sub_header_title_height);
                    subHeaderTitle.setLayoutParams(lp);
                }
            }
            recyclerView.setBackgroundResource(R.color.solid_white);
        } else if (showsDownloadSwitch()) {
            adapter.setHeaderLayout(R.layout.library_titles_switch_header_item);
            adapter.setSwitchHeaderEnabled(true);
            adapter.setHeader(withDivider, getString(R.string.library_title_downloaded_items_only_switch));
        } else if (showsVisibilityHint()) {
            // The hint is formatted with the current profile name, read through the content
            // resolver.
            adapter.setHeader(withDivider, String.format(activity.getResources().
                    getString(R.string.mark_items_to_be_visible),
                ProfileHelper.getAccountState(activity.getContentResolver()).profileName));
        } else {
            adapter.setSwitchHeaderEnabled(false);
            String headerTitle = this.viewModel.getHeaderTitle();
            adapter.setHeader(withDivider,headerTitle == null ? "" : headerTitle);
        }

        adapter.setSelectionState(this.viewModel.getSelectionState());

        adapter
            .setSelection(withDecor, this.viewModel.getSelection(), getSelectionClickListener());

        // In case the caller wants to replace the adapter or make other manipulations, let them.
        adapter = wrapAdapter(adapter);
        // Created after wrapAdapter, so the adapter actually installed is the one that receives
        // this layout manager.
        layoutManager = createLayoutManager(activity, mediaType, viewType, sortType, itemCount.x,
            itemCount.y);
        adapter.setViewType(viewType);
        configureAdapterLayout(activity, adapter, viewType, mediaType, itemCount.x, itemCount.y);
        // Captured before setAdapter replaces it, so the old adapter can be told afterwards what
        // replaced it.
        LibraryListView oldAdapter = (LibraryListView) recyclerView.getAdapter();
        recyclerView.setLayoutManager(layoutManager);
        adapter.setLayoutManager(layoutManager);

        // Custom sort puts the product adapter into sort mode and hands it to the reorder
        // callback. Drag-and-drop through the ItemTouchHelper is attached only off EPD, and
        // pull-to-refresh and product taps are suppressed. reorderCallback exists only for shelf
        // titles types, so only those subclasses may enable custom sort.
        if (isCustomSortEnabled() &&
            adapter instanceof LibraryProductAdapter) {
            LibraryProductAdapter productAdapter = (LibraryProductAdapter) adapter;
            productAdapter.setCustomSortMode(true);
            reorderCallback.setAdapter(productAdapter);
            if (!EpdUtils.isEpdDevice()) {
                itemTouchHelper.attachToRecyclerView(recyclerView);
            }
            setRefreshEnabled(false);
        } else {
            // Outside custom sort, the sort helpers are detached and refresh is re-enabled, then
            // turned off again for stack mode.
            releaseSortHelpers();
            setRefreshEnabled(true);
            if (viewModel.isStackMode() && swipeRefresh != null) {
                swipeRefresh.setEnabled(false);
            }
        }
        recyclerView.setAdapter((RecyclerView.Adapter) adapter);
        // onReplaced is skipped when the same adapter instance is installed again.
        if (oldAdapter != null && oldAdapter != adapter) {
            oldAdapter.onReplaced(adapter);
        }
        // Archived titles with no content show the empty state even when shouldShowEmptyState is
        // false.
        if (shouldShowEmptyState() ||
            (LibraryBaseViewModel.TitlesType.ARCHIVED == getTitlesType() && adapter.getContentCount() == 0)) {
            recyclerView.setVisibility(View.INVISIBLE);
            showEmptyState();
            if (null != footerView)
                footerView.setVisibility(View.INVISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            if (null != footerView)
                footerView.setVisibility(View.VISIBLE);
        }

        final int currentItemCount = adapter.getContentCount();
        boolean mediaTypeAll = mediaType == LibrarySection.ALL;
        boolean isProfileReadAccess = KidsMode.isProfileReadAccess(activity);
        // Shows 0 whenever the empty state applies, even if the adapter holds items.
        filterBar.setCount(shouldShowEmptyState() ?
            0 :
            adapter.getContentCount());
        Log.d(TAG, "onAdapterChanged: " + adapter.getContentCount() +
            " CurrentItemCount: " + currentItemCount +
            " isMediaTypeAll: " + mediaTypeAll +
            " isProfileReadAccess: " + isProfileReadAccess);
        boolean isAudiobookDownloadedOnly = false;
        if (viewModel instanceof LibraryViewModel) {
            // Unboxed without a check, so the downloaded-only LiveData must hold a value.
            isAudiobookDownloadedOnly = ((LibraryViewModel) viewModel).getDownloadedOnly().getValue();
        }
        // Visible only with read access and something to filter: items present, a specific non-ALL
        // section selected while empty, or the downloaded-only filter on. For example, read access
        // with ALL, zero items and downloaded-only off hides the bar.
        if (isProfileReadAccess &&
            (currentItemCount > 0 ||
                (currentItemCount == 0 && !mediaTypeAll) ||
                isAudiobookDownloadedOnly)) {
            filterBar.setVisibility(View.VISIBLE);
        } else {
            filterBar.setVisibility(View.GONE);
        }

        updateDownloadSwitch();
        if (EpdUtils.isEpdDevice()) {
            progressView.findViewById(R.id.library_progress).setVisibility(View.GONE);
        }
        progressView.setVisibility(View.GONE);

        // Runs after the adapter and layout manager are set, so the stored position is checked
        // against the new item count.
        restoreScrollPosition(itemCount);

        // Captured for the accessibility delegate below.
        final int headerRows = adapter.getHeaderRowCount();
        final int footerRows = adapter.getFooterRowCount();
        recyclerView.setAccessibilityDelegateCompat(
                new RecyclerViewAccessibilityDelegate(recyclerView) {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, @NonNull AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        AccessibilityNodeInfoCompat.CollectionInfoCompat ci = info.getCollectionInfo();
                        if (ci != null) {
                            // The reported row count leaves out header and footer rows: 10 rows
                            // with one header and one footer become 8.
                            info.setCollectionInfo(AccessibilityNodeInfoCompat.CollectionInfoCompat.obtain(
                                    ci.getRowCount() - headerRows - footerRows, ci.getColumnCount(),
                                    ci.isHierarchical(), ci.getSelectionMode()));
                        }
                    }

                    @Override
                    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                        // With TalkBack on, accessibility click and long-click events from a child
                        // trigger the same tap or menu actions as the touch listener. The event is
                        // then passed to the default handling in every case.
                        if (!BackgroundChecker.isTalkbackEnabled(activity)) {
                            Log.d(TAG, "onRequestSendAccessibilityEvent : Talkback is off. Return from here");
                        } else {
                        Log.d(TAG, "onRequestSendAccessibilityEvent : " + event);
                        Log.bugReport(activity,TAG, "onRequestSendAccessibilityEvent : " + event);
                            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                if(getItemTouchListener() instanceof ProductTouchListener) {
                                    ((ProductTouchListener) getItemTouchListener()).setProductView(child);
                                    ((ProductTouchListener) getItemTouchListener()).openProductOnTap();
                                } else if(getItemTouchListener() instanceof OnManageItemClickListener) {
                                    ((OnManageItemClickListener) getItemTouchListener()).setTouchTarget(child);
                                    ((OnManageItemClickListener) getItemTouchListener()).handleTap();
                                }
                            } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED) {
                                if(getItemTouchListener() instanceof ProductTouchListener)  {
                                    ((ProductTouchListener) getItemTouchListener()).setProductView(child);
                                    ((ProductTouchListener) getItemTouchListener()).showProductMenu();
                                }
                            }
                        }
                        return super.onRequestSendAccessibilityEvent(host, child, event);
                    }
                });

        // Consumed only after the adapter is installed, so controller.findItem can find the item
        // in it.
        if (pendingItemId != null) {
            scrollToItem(pendingItemId);
            pendingItemId = null;
        }
    }

    /**
     * Detaches the adapter, drops the fast scroll listener and tells the old adapter it was
     * replaced by nothing. It then shows the progress view as a loading placeholder. With no
     * recycler, only the progress step runs.
     */
    protected void clearAdapter() {
        if (recyclerView != null) {
            LibraryListView adapter = (LibraryListView) recyclerView.getAdapter();
            recyclerView.setAdapter(null);
            if (fastScrollBar != null) {
                fastScrollBar.setListener(null, false);
            }
            if (adapter != null) {
                adapter.onReplaced(null);
            }
        }
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scrolls the list by one screen height for the page up (92) and page down (93) key codes.
     */
    public void scrollPage(final int keyCode) {
        // Does nothing before the view exists or after onDestroyView.
        if (recyclerView == null) {
            return;
        }
        if (92 == keyCode) {
            recyclerView.smoothScrollBy(0, -recyclerView.getHeight());
        } else if (93 == keyCode) {
            recyclerView.smoothScrollBy(0, recyclerView.getHeight());
        }
    }

    /**
     * Only the filter bar shows the new view type here; the list itself changes through relayout
     * or a new adapter.
     */
    protected void updateViewType(final LibraryViewType viewType) {
        if (filterBar != null) {
            filterBar.setViewType(viewType);
        }
    }

    public void relayout() {
        // Re-applies the layout for the manager's current media type without building a new
        // adapter.
        relayoutForMediaType(controller.getMediaType());
    }

    protected boolean trySetMediaType(final LibrarySection mediaType) {
        // By default every media type change is refused, so the media drop-down shows no progress.
        // Subclasses that support sections override this.
        return false;
    }

    /**
     * Rebuilds padding, decorations, layout manager and item layout around the existing adapter,
     * for example after a configuration change. Headers, selection and the empty state are left as
     * they are.
     */
    protected void relayoutForMediaType(final LibrarySection mediaType) {
        if (recyclerView != null) {
            // Get the existing adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Cast before the null check; a null adapter casts to null and the method returns
            // below.
            LibraryListView listAdapter = (LibraryListView) adapter;
            if (activity == null || adapter == null) {
                return;
            }

            LibraryViewType viewType = getViewType();
            LibrarySortType sortType = getCurrentSortType();

            Point itemCount = getGridSize(viewType, mediaType);
            Rect padding = getRecyclerPadding(activity, viewType, itemCount.x);
            recyclerView.setPadding(padding.left, padding.top, padding.right, padding.bottom);

            updateItemDecorations(viewType, showsSubHeaderTitle() || showsDownloadSwitch() || showsVisibilityHint(), isSelectionMode() && showsSelectionDecor(), itemCount.y);
            layoutManager = createLayoutManager(activity, mediaType, viewType, sortType, itemCount.x,
                itemCount.y);

            // Detach the adapter while the layout is reconfigured.
            recyclerView.setAdapter(null);

            listAdapter.setViewType(viewType);
            configureAdapterLayout(activity, listAdapter, viewType, mediaType, itemCount.x, itemCount.y);

            recyclerView.setLayoutManager(layoutManager);
            listAdapter.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            restoreScrollPosition(itemCount);
        }
    }

    /**
     * Hook for subclasses to wrap or replace the adapter. The returned adapter gets the layout
     * manager and is installed.
     */
    protected LibraryListView wrapAdapter(final LibraryListView adapter) {
        return adapter;
    }

    public void deactivateFilterBar() {
        if (filterBar != null && filterBar.isActive()) {
            filterBar.deactivate();
        }
    }

    /**
     * Closes the drop down menu if it is showing.
     */
    public void dismissDropDown() {
        // Nulled here as well, in case the dismiss listener has not run yet.
        if (dropDown != null && dropDown.isShowing()) {
            dropDown.dismiss();
            dropDown = null;
        }
    }

    public void saveScrollPosition() {
        // Needs both recyclerView and viewModel. It is called by scroll tracking and before filter
        // changes, so the data source keeps the first visible position for each titles type.
        int position = EpdRecyclerView.getFirstVisiblePosition(recyclerView.getLayoutManager());

        viewModel.savePosition(position, getTitlesType());
    }

    /**
     * Rebuilds decorations from scratch so repeated layouts do not stack them. The two flags
     * become 1 or 0 for the decoration classes. On EPD devices the method returns early and
     * existing decorations stay.
     */
    protected void updateItemDecorations(final LibraryViewType viewType,
                      final boolean isMarkAsCompleted,
                      final boolean withDecor,
                      final int span) {
        if (EpdUtils.isEpdDevice()) {
            return;
        }
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }

        if (LibraryUtils.isListLayout(viewType)) {
            recyclerView.setBackgroundResource(R.color.solid_white);
            recyclerView.addItemDecoration(new ListItemDecoration(span,
                isMarkAsCompleted ? 1 : 0,
                withDecor ? 1 : 0));
        } else {
            recyclerView.setBackgroundResource(R.color.nook_v5_primary_color_5);
            recyclerView.addItemDecoration(new GridItemDecoration(span,
                isMarkAsCompleted ? 1 : 0,
                withDecor ? 1 : 0, true));
        }
    }

    /**
     * Depends on EPD and the adjustGridWidth field. For example, a width of 300 with a 20 px
     * adjust dimen gives 280.
     */
    protected int adjustGridItemWidth(final int width, final boolean adjust) {
        if (EpdUtils.isEpdDevice() && adjustGridWidth) {
            return width - getResources().getDimensionPixelSize(R.dimen.library_grid_item_adjust_width);
        } else {
            return width;
        }
    }

    /**
     * Picks a product view type, a numColumns constant, cover sizing, item size and margin for
     * each layout type. On EPD devices it also sets paging with rows * cols items per page, so
     * cols 3 and rows 4 give 12.
     */
    private void configureAdapterLayout(@NonNull final Context context,
                    @NonNull final LibraryListView adapter,
                    final LibraryViewType layoutType,
                    final LibrarySection mediaType,
                    final int cols,
                    final int rows) {
        if (layoutType == LibraryViewType.GRID) {
            final ProductView2.ProductViewType productViewType =
                LibraryUtils.toProductViewType(mediaType);
            final int numColumns = adjustGridWidth ? 2 : 1;
            final ProductView2.CoverSizing coverSizing = ProductView2.CoverSizing.FIX_WIDTH_DYNAMIC_HEIGHT;
            final int gridViewItemWidth = computeGridItemWidth(context, recyclerView, rows);

            final int adjustedGridViewItemWidth = adjustGridItemWidth(gridViewItemWidth, adjustGridWidth);
            final int marginWidth = getResources().getDimensionPixelSize(R.dimen.library_grid_cover_margin);

            adapter.setItemLayout(productViewType, numColumns, coverSizing, adjustedGridViewItemWidth, marginWidth);
            // EPD grid paging gets a cover height equal to the recycler height divided by cols,
            // unclamped on EPD devices.
            if (EpdUtils.isEpdDevice()) {
                final boolean enableInverse = true;
                final int heightOfCover = computeCoverListHeight(recyclerView, cols);
                adapter.setEpdPaging(enableInverse,
                    rows * cols,
                    rows,
                    heightOfCover,
                    gridViewItemWidth);
            }
        } else if (layoutType == LibraryViewType.MOSAIC) {
            final ProductView2.ProductViewType productViewType =
                LibraryUtils.toProductViewType(mediaType);
            // No EPD paging is configured for MOSAIC, and createLayoutManager gives it a staggered
            // manager off EPD.
            final int numColumns = 13;
            final ProductView2.CoverSizing coverSizing = ProductView2.CoverSizing.FIX_WIDTH_FIT_COVER;
            final int mosaicViewItemWidth = computeGridItemWidth(context, recyclerView, rows);
            final int marginWidth =
                getResources().getDimensionPixelSize(R.dimen.library_mosaic_cover_margin);

            adapter.setItemLayout(productViewType, numColumns, coverSizing, mosaicViewItemWidth, marginWidth);
        } else if (layoutType == LibraryViewType.LIST_WITHOUT_COVER) {
            final ProductView2.ProductViewType productViewType = ProductView2.ProductViewType.MIXED;
            final int numColumns = 18;
            final ProductView2.CoverSizing coverSizing =
                ProductView2.CoverSizing.FIX_HEIGHT_DYNAMIC_WIDTH;
            // Item height is the recycler height divided by cols, clamped to the no-cover bounds
            // off EPD.
            final int listViewNoCoverItemWidth = computeListItemHeight(recyclerView, cols);
            final int marginHeight =
                getResources().getDimensionPixelSize(R.dimen.library_list_cover_margin);

            adapter
                .setItemLayout(productViewType, numColumns, coverSizing, listViewNoCoverItemWidth, marginHeight);
            if (EpdUtils.isEpdDevice()) {
                boolean enableInverse = true;
                //EPD needs to pass measured cell height, because it tries to load bitmap to
                // compute the cell size
                adapter.setEpdPaging(enableInverse, rows * cols, rows,
                        listViewNoCoverItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } else {
            final ProductView2.ProductViewType productViewType = ProductView2.ProductViewType.MIXED;
            int numColumns = 16;
            // On EPD devices the shelves section outside the stack fragment uses 18 instead of 16.
            if (EpdUtils.isEpdDevice() &&
                mediaType == LibrarySection.MY_SHELVES &&
                !(this instanceof LibraryStackTitlesFragment)) {
                numColumns = 18;
            }
            final ProductView2.CoverSizing coverSizing =
                ProductView2.CoverSizing.FIX_HEIGHT_DYNAMIC_WIDTH;
            final int listViewItemWidth = computeCoverListHeight(recyclerView, cols);
            final int marginHeight =
                getResources().getDimensionPixelSize(R.dimen.library_list_cover_margin);

            adapter.setItemLayout(productViewType, numColumns, coverSizing, listViewItemWidth, marginHeight);
            if (EpdUtils.isEpdDevice()) {
                final boolean enableInverse = true;
                adapter
                    .setEpdPaging(enableInverse, rows * cols, rows,
                            listViewItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Returns 0 when the fragment has no context, or for view types other than GRID and LIST. For
     * GRID, the shelves section wins over author sort, which wins over the default row height.
     */
    private int getRowHeight(final LibrarySection mediaType,
                               final LibraryViewType viewType,
                               final LibrarySortType sortType) {
        int rowHeight = 0;
        var context = getContext();
        var resources = (context == null ? null : context.getResources());

        if (resources == null) {
            return rowHeight;
        }

        if (viewType == LibraryViewType.GRID) {
            if (mediaType == LibrarySection.MY_SHELVES) {
                rowHeight = resources.getDimensionPixelSize(R.dimen.library_grid_shelf_row_height);
            } else if (sortType == LibrarySortType.AUTHOR) {
                rowHeight = resources.getDimensionPixelSize(R.dimen.library_grid_author_row_height);
            } else {
                rowHeight = resources.getDimensionPixelSize(R.dimen.library_grid_row_height);
            }
        } else if (viewType == LibraryViewType.LIST) {
            rowHeight = resources.getDimensionPixelSize(R.dimen.library_list_row_height);
        }

        return rowHeight;
    }

    /**
     * EPD devices always get an EpdGridLayoutManager with a fixed row height from getRowHeight.
     * Off EPD, MOSAIC gets a staggered manager and every other type a custom grid manager with
     * rows spans.
     */
    @NonNull
    private RecyclerView.LayoutManager createLayoutManager(final Context context,
                                                             final LibrarySection mediaType,
                                                             final LibraryViewType viewType,
                                                             final LibrarySortType sortType,
                                                             final int cols,
                                                             final int rows) {
        RecyclerView.LayoutManager layoutManager;
        if (EpdUtils.isEpdDevice()) {
            EpdGridLayoutManager gridLayoutManager =
                new EpdGridLayoutManager(cols, rows, getRowHeight(mediaType, viewType, sortType), false);
            layoutManager = gridLayoutManager;
        } else if (viewType == LibraryViewType.MOSAIC) {
            layoutManager = new CustomStaggeredGridLayoutManager(rows, 1);
        } else {
            // After each layout, fast scroll is enabled only while the list is visible and its
            // scroll range is at least the recycler's bottom. A bottom of 800 with a range of 2400
            // enables it; a range of 600 disables it.
            layoutManager = new CustomGridLayoutManager(context, rows) {
                @Override
                public void onLayoutCompleted(final RecyclerView.State state) {
                    super.onLayoutCompleted(state);
                    if (fastScrollBar != null) {
                        if (recyclerView.getVisibility() == View.VISIBLE &&
                            recyclerView.getBottom() <= recyclerView.computeVerticalScrollRange()) {
                            fastScrollBar.setListener(controller.getFastScrollListener(),
                                LibraryBaseFragment.this.getViewType() ==
                                    LibraryViewType.GRID);
                        } else {
                            fastScrollBar.setListener(null, false);
                        }
                    }
                }
            };
        }
        return layoutManager;
    }

    /**
     * Row height for lists without covers: the recycler height divided by rows, clamped to the
     * no-cover bounds off EPD.
     */
    private int computeListItemHeight(ViewGroup recyclerView, int rows) {
        int availableHeight = recyclerView.getHeight();
        int height = computeItemsPerSpan(availableHeight, rows,
            EpdUtils.isEpdDevice() ?
                null :
                new Point(noCoverHeightMax, noCoverHeightMin));
        return height;
    }

    /**
     * Same computation as computeListItemHeight, but clamped to the cover list bounds.
     */
    private int computeCoverListHeight(ViewGroup recyclerView, int rows) {
        int availableHeight = recyclerView.getHeight();
        int height = computeItemsPerSpan(availableHeight, rows,
            EpdUtils.isEpdDevice() ?
                null :
                new Point(listCoverHeightMax, listCoverHeightMin));
        return height;
    }

    /**
     * Passes the current screen orientation and 0 on to LibraryUtils.calculateItemWidth.
     */
    private int computeGridItemWidth(Context context, RecyclerView recyclerView, int columns) {
        int screenOrientation = context.getResources().getConfiguration().orientation;
        return LibraryUtils.calculateItemWidth(context, recyclerView, columns, screenOrientation, 0);
    }

    /**
     * Integer division, then a clamp with limits.x as the upper bound and limits.y as the lower
     * one. With limits (200, 120), a total of 1200 over 5 gives 240, capped to 200; a total of 400
     * gives 80, raised to 120. Null limits skip the clamp.
     */
    private int computeItemsPerSpan(int total, int span, Point limits) {
        int size = total / span;
        if (limits != null) {
            size = Math.min(size, limits.x);
            size = Math.max(size, limits.y);
        }
        return size;
    }

    /**
     * Clamps the stored position to the last item, or to 0 for an empty list: a stored 25 with 20
     * items becomes 19.
     */
    private void restoreScrollPosition(final Point itemCount) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (scrollPosition >= count) {
            scrollPosition = count != 0 ? count - 1 : 0;
        }
        int position;
        // With a 3 x 4 grid, 19 becomes 19 - 19 % 12 = 12.
        if (EpdUtils.isEpdDevice()) {
            // Align to the first item of the page.
            position = scrollPosition - scrollPosition % (itemCount.x * itemCount.y);
        } else {
            position = scrollPosition;
        }
        // Position 0 is never scrolled to, so the list stays where the layout put it.
        if (position != 0) {
            scrollToItemPosition(position);
        }
        // The EPD recycler refreshes its page even when no scroll happened.
        if (recyclerView instanceof EpdRecyclerView) {
            ((EpdRecyclerView) recyclerView).refreshPage();
        }
    }

    /**
     * Stack mode here means the fragment is a LibraryStackTitlesFragment, whatever the data
     * source's isStackMode says. The Point holds getGridRows in x and getGridColumns in y.
     */
    protected Point getGridSize(LibraryViewType viewType, LibrarySection mediaType) {
        boolean isStackMode = (this instanceof LibraryStackTitlesFragment);
        int numRows = LibraryUtils.getGridRows(activity, viewType, mediaType, isStackMode);
        int numCols = LibraryUtils.getGridColumns(activity, viewType, mediaType, isStackMode);
        return new Point(numRows, numCols);
    }

    /**
     * Off EPD, the only padding is the filter header height on top. On EPD, left and right come
     * from dimens, and the bottom takes the remainder of the recycler height over rows: 1000 px
     * over 3 gives 1. An IllegalStateException keeps the fields set so far.
     */
    protected Rect getRecyclerPadding(@NonNull final Context context,
                      final LibraryViewType viewType,
                      final int rows) {
        final Rect padding = new Rect();
        padding.bottom = 0;
        padding.right = 0;
        padding.left = 0;
        try {
            if (EpdUtils.isEpdDevice()) {
                padding.top = 0;
                padding.left = context.getResources().getDimensionPixelSize(R.dimen.library_recycler_padding_left);
                padding.right = context.getResources().getDimensionPixelSize(R.dimen.library_recycler_padding_right);
                padding.bottom = recyclerView.getHeight() % rows;
            } else {
                padding.top = context.getResources()
                    .getDimensionPixelSize(R.dimen.filter_header_height);
            }
        } catch (IllegalStateException e) {
        }
        return padding;
    }

    /**
     * Should return <code>true</code> in order to display the download switch
     *
     * @return Whether or not the download switch should be displayed
     */
    protected boolean showsDownloadSwitch() {
        return false;
    }

    /**
     * Should return <code>true</code> in order to display the sub header title.
     *
     * @return Whether or not the sub header title is shown
     */
    protected boolean showsSubHeaderTitle() {
        return false;
    }

    /**
     * Should return <code>true</code> in order to show the "mark items to be visible" header.
     */
    protected boolean showsVisibilityHint() {
        return false;
    }

    /**
     * Should return <code>true</code> when items are being selected.
     *
     * @return Whether or not there is selection mode
     */
    protected boolean isSelectionMode() {
        return false;
    }

    /**
     * Should return <code>true</code> in order to display the "highlighted" decorator
     * when {@link LibraryBaseFragment#isSelectionMode} is active
     *
     * @return Whether to show the highlighted decorator
     */
    protected boolean showsSelectionDecor() {
        return true;
    }


    /**
     * Null or empty makes showMediaTypeDropDown return without opening a popup.
     */
    protected List<LibrarySection> getMediaTypes() {
        return null;
    }

    protected LibrarySortType getCurrentSortType() {
        // Returns null when the data source, its LiveData or the LiveData's value is missing.
        LiveData<LibrarySortType> value = viewModel == null
            ? null
            : viewModel.getSortTypeLive(getTitlesType());
        return value != null ?
            value.getValue() :
            null;
    }

    protected LibraryViewType getViewType() {
        // Null-safe in the same way as getCurrentSortType.
        LiveData<LibraryViewType> value = viewModel == null ?  null : viewModel.getViewTypeLive(getTitlesType());
        return value != null ?
            value.getValue() :
            null;
    }

    protected int getSavedPosition() {
        // Returns 0 when no position has been saved.
        LiveData<Integer> value = viewModel == null ? null : viewModel.getSavedPositionLive(getTitlesType());

        if (value != null && value.getValue() != null) {
            return value.getValue();
        }

        return 0;
    }

    /**
     * The list item id is used as an index into LibrarySection.values(), so the adapter's ids must
     * follow enum order. Scroll position is saved before the change, and progress shows only when
     * the subclass accepts the section.
     */
    private void onMediaTypeItemSelected(AdapterView<?> adapterView,
                                         View view,
                                         int position,
                                         long id) {
        saveScrollPosition();
        LibrarySection section = LibrarySection.values()[(int) id];
        if (trySetMediaType(section)) {
            progressView.setVisibility(View.VISIBLE);
        }
        dropDown.dismiss();
    }

    /**
     * Same flow as the media handler, with ids used as indexes into LibrarySortType.values().
     */
    private void onSortTypeItemSelected(AdapterView<?> adapterView,
                                        View view,
                                        int position,
                                        long id) {
        saveScrollPosition();
        if (trySetSortType(LibrarySortType.values()[(int) id])) {
            progressView.setVisibility(View.VISIBLE);
        }
        dropDown.dismiss();
    }

    /**
     * Dismiss listener target; clearing the field lets a new drop-down open.
     */
    private void clearDropDown() {
        dropDown = null;
    }

    /**
     * Hides the soft keyboard first, swallowing any failure such as no focused view. Width comes
     * from the adapter contents on EPD devices and from a dimen elsewhere. Height is the window
     * height when that is below the maximum (500 against 600 gives 500); otherwise, or when the
     * window height is null, it wraps content. dropDown must already be set, because its dismiss
     * listener is attached here.
     */
    private void configureDropDown(final ListView listView) {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            // pass
        }

        final ViewGroup.LayoutParams lp = listView.getLayoutParams();
        if (EpdUtils.isEpdDevice()) {
            lp.width = DropDownUtils.computeWidth(getContext(), listView.getAdapter());
        } else {
            lp.width = (int) getResources().getDimension(R.dimen.filter_dropdown_width);
        }

        int maxDropDownHeightDp =
            activity.getResources().getDimensionPixelSize(R.dimen.filter_dropdown_max_height);
        Integer currentWindowScreenHeight = LibraryUtils.getScreenHeight(activity, true);
        Log.d(TAG, "maxDropDownHeight = " + maxDropDownHeightDp);
        Log.d(TAG, "multiWindowHeightDp = " + currentWindowScreenHeight);
        if (currentWindowScreenHeight != null && currentWindowScreenHeight < maxDropDownHeightDp) {
            lp.height = currentWindowScreenHeight;
        } else {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        listView.setLayoutParams(lp);
        listView.setPadding(0,
            getResources()
                .getDimensionPixelSize(R.dimen.filter_dropdown_padding_top),
            0,
            getResources()
                .getDimensionPixelSize(R.dimen.filter_dropdown_padding_top));
        listView.setFocusableInTouchMode(true);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        dropDown.setOnDismissListener(this::clearDropDown);
    }

    /**
     * Returns early if a popup is open or there are no sections. The adapter receives the current
     * section's index, which is -1 when the list does not contain it.
     */
    private void showMediaTypeDropDown() {
        if (dropDown != null) {
            return;
        }
        List<LibrarySection> sections = getMediaTypes();
        if (sections == null || sections.size() == 0) {
            return;
        }
        if (activity != null) {
            dropDown =
                MenuPopupWindow.create(activity, MenuPopupWindow.Style.MAIN_V5);
            dropDown.setModal(true);
            ListView listView = dropDown.attachListView(this::onMediaTypeItemSelected);

            listView.setAdapter(new FilterItemAdapter(activity,
                R.layout.item_type_filter_layout,
                R.layout.item_type_filter_layout,
                sections,
                1,
                sections
                    .indexOf(viewModel.getMediaTypeLive(getTitlesType()).getValue())));

            configureDropDown(listView);

            dropDown.showAt(filterBar.getMediaTypeAnchor(), 0.0F, 10);
            dropDown.show();
        }
    }

    /**
     * Same flow as the media drop-down, anchored on the sort control. On EPD devices the list's
     * own EPD scrolling is turned off.
     */
    private void showSortTypeDropDown() {
        if (dropDown != null) {
            return;
        }
        List<LibrarySortType> sortTypes = getSortTypes();
        if (sortTypes == null || sortTypes.size() == 0) {
            return;
        }
        if (activity != null) {
            dropDown =
                MenuPopupWindow
                    .create(activity, MenuPopupWindow.Style.MAIN_V5);
            dropDown.setModal(true);
            ListView listView = dropDown.attachListView(this::onSortTypeItemSelected);

            if (EpdUtils.isEpdDevice() && listView instanceof EpdListView) {
                ((EpdListView) listView).disableEpdScroll();
            }

            listView.setAdapter(new FilterItemAdapter(activity,
                R.layout.item_type_filter_layout,
                R.layout.item_type_filter_layout,
                sortTypes,
                2,
                sortTypes
                    .indexOf(viewModel.getSortTypeLive(getTitlesType()).getValue())));

            configureDropDown(listView);

            dropDown.showAt(filterBar.getSortTypeAnchor(), 0.0F, 10);
            dropDown.show();
        }
    }

    /**
     * Overridable entry points reached from the filter bar's click listeners.
     */
    protected void showMediaTypeFilter() {
        showMediaTypeDropDown();
    }

    protected void showSortTypeFilter() {
        showSortTypeDropDown();
    }

    private void onViewTypeChanged(LibraryViewType viewType) {
        // The choice goes only to the data source; the view type observer from onActivityCreated
        // then updates the filter bar.
        viewModel.setViewType(viewType, getTitlesType());
    }

    /**
     * Each call re-registers the change listener and refreshes visibility. The divider appears
     * only on EPD devices while the switch is shown.
     */
    private void updateDownloadSwitch() {
        if (downloadSwitch != null) {
            downloadSwitch.setText(R.string.library_title_downloaded_items_only_switch);
            downloadSwitch.setOnCheckedChangeListener(this::onDownloadSwitchChanged);
            downloadSwitch.setVisibility(showsDownloadSwitch() ? View.VISIBLE : View.GONE);
        }

        if (filterBarDivider != null) {
            filterBarDivider.setVisibility(showsDownloadSwitch() && EpdUtils.isEpdDevice() ?
                View.VISIBLE :
                View.GONE);
        }
    }

    private void onDownloadSwitchChanged(CompoundButton compoundButton, boolean isChecked) {
        // Reads viewModel without a check, so the switch must not fire before onActivityCreated.
        viewModel.setDownloadedOnly(isChecked);
    }

    private boolean isScrollTrackingAllowed() {
        // Always allowed off EPD; on EPD devices only while the activity's window has focus.
        return !EpdUtils.isEpdDevice() || isWindowFocused();
    }

    /**
     * Disabling first stops a running spinner. While refresh is off, a ProductTouchListener is
     * suppressed too, so tap handling follows the same flag.
     */
    private void setRefreshEnabled(boolean enabled) {
        if (swipeRefresh != null) {
            if (!enabled) {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
            swipeRefresh.setEnabled(enabled);
        }
        if (getItemTouchListener() instanceof ProductTouchListener) {
            ((ProductTouchListener) getItemTouchListener()).setSuppressed(!enabled);
        }
    }

    /**
     * Expects filterBar and recyclerView to be set. On EPD with the download switch shown, the bar
     * grows to the taller dimen.
     */
    private void setupFilterBar() {
        if (showsDownloadSwitch() && EpdUtils.isEpdDevice()) {
            ViewGroup.LayoutParams lp = filterBar.getLayoutParams();
            lp.height = getResources()
                .getDimensionPixelSize(R.dimen.filter_header_height_with_download_switch_view);
            filterBar.setLayoutParams(lp);
        }

        filterBar.setOnViewTypeChangeListener(this::onViewTypeChanged);
        filterBar.setFilterClickListeners(this::onMediaTypeFilterClick, null, this::onSortTypeFilterClick);
        final boolean staticFilterBar =
            getResources().getBoolean(R.bool.library_static_filter_bar);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int position =
                    EpdRecyclerView.getFirstVisiblePosition(LibraryBaseFragment.this.recyclerView.getLayoutManager());
                // With a non-static bar, moving back to earlier positions expands it and moving
                // forward collapses it, while an equal position leaves it. A last position of 10
                // and a new one of 8 expands.
                if (!staticFilterBar && filterBar != null) {
                    if (position < scrollPosition) {
                        filterBar.expand();
                    } else if (position > scrollPosition) {
                        filterBar.collapse();
                    }
                }
                // When tracking is not allowed, scrollPosition keeps its older value for the next
                // comparison and nothing is saved.
                if (isScrollTrackingAllowed()) {
                    scrollPosition = position;
                    saveScrollPosition();
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView listView, int newState) {
                // Forwards scroll state changes to adapters that are LibraryListView instances.
                if (listView != null && listView.getAdapter() instanceof LibraryListView)
                    ((LibraryListView) listView.getAdapter()).onScrollStateChanged(newState);
            }
        });

        filterBar.setCustomSortEditModeListener(this::onCustomSortEditMode);
    }

    private void onMediaTypeFilterClick(View view) {
        showMediaTypeFilter();
    }

    private void onSortTypeFilterClick(View view) {
        showSortTypeFilter();
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        recyclerView.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private void restoreAfterLayout() {
                    if (viewModel == null) {
                        return;
                    }

                    LiveData<CountState> state = viewModel.getCountStateLive(getTitlesType());

                    if (state != null) {
                        CountInterceptor.apply(state.getValue());
                    }

                    LiveData<TitlesResult> resultLiveData =
                        viewModel.getTitlesResultLive(getTitlesType());
                    TitlesResult result = resultLiveData == null ? null : resultLiveData.getValue();
                    LibrarySection mediaType = result == null ? null : result.getMediaType();
                    if (mediaType != null) {
                        try {
                            relayoutForMediaType(mediaType);
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onGlobalLayout() {
                    if (recyclerView == null) {
                        return;
                    }
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    recyclerView.post(this::restoreAfterLayout);
                }
            });
        dismissDropDown();
        if (filterBar != null) {
            filterBar.resetLayout();
        }
    }

    protected boolean isCustomSortEnabled() {
        // Off by default. When true, onAdapterCreated puts a LibraryProductAdapter into custom
        // sort mode.
        return false;
    }

    /**
     * True only for a kids profile with neither the "entitleBooks" nor the "viewSideloaded"
     * entitlement. Such a profile also needs the ALL, SHELVES or ARCHIVED titles type, or a manage
     * screen picking items to mark completed or not started. Every other case returns false.
     */
    private boolean isKidsProfileWithoutAccess() {
        Log.d(TAG, "checkKidsProfileAndAccessReadPerm");
        ProfileHelper.AccountState accountState =
            ProfileHelper.getAccountState(getContext().getContentResolver());
        ProfileHelper.FeatureFlags featureFlags =
            ProfileHelper.getFeatureFlags(getContext(), accountState.profileId);

        boolean isKidsProfileWithoutEntitlements =
            accountState.isKidsProfile() &&
                !featureFlags.hasEntitlement("entitleBooks") &&
                !featureFlags.hasEntitlement("viewSideloaded");
        boolean needAccessPerm = false;
        if (isKidsProfileWithoutEntitlements) {
            LiveData<LibrarySection> mediaTypeLive = viewModel.getMediaTypeLive(getTitlesType());
            Log.d(TAG, "checkKidsProfileAndAccessReadPerm : " +
                (mediaTypeLive == null ?
                    null :
                    mediaTypeLive.getValue()) + " getTitlesType : " +
                getTitlesType());
            if (getTitlesType() != null &&
                (LibraryBaseViewModel.TitlesType.ALL == getTitlesType() ||
                    LibraryBaseViewModel.TitlesType.SHELVES == getTitlesType() ||
                    LibraryBaseViewModel.TitlesType.ARCHIVED == getTitlesType())) {
                return true;
            }

            LibraryDataSource dataSource = this.viewModel;
            if (dataSource instanceof ManageContentViewModel) {
                if (((ManageContentViewModel) dataSource ).getPickMode()
                    == ManageIntentHelper.ActionType.SelectMarkAsCompleted
                    || ((ManageContentViewModel) dataSource).getPickMode()
                    == ManageIntentHelper.ActionType.SelectMarkAsNotStarted) {
                    needAccessPerm = true;
                }
            }
        }

        return needAccessPerm;
    }

    private boolean isDocsMediaWithoutAccess() {
        // True only for the DOCS section when app settings hold no folder URI.
        LiveData<LibrarySection> mediaType = this.viewModel.getMediaTypeLive(getTitlesType());
        return mediaType != null &&
            LibrarySection.DOCS == mediaType.getValue() &&
            !AppSettingsUtils.hasNookFolderUri(getContext());
    }

    /**
     * Cleans up the adapter and tears down the touch helper for the recycler view.
     */
    private void releaseSortHelpers() {
        //Remove the adapter from the reorder callback, then remove the callback from the itemTouchHelper
        if (reorderCallback != null) {
            // Both helpers stay null for non-shelf titles types and are skipped then.
            reorderCallback.setAdapter(null);
        }
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView (null);
        }
    }

    /**
     * Runs when the filter bar toggles custom sort edit mode, and the adapter's sort mode follows
     * isCustomSortEnabled. EPD devices rebuild the adapter setup through onAdapterCreated;
     * otherwise a LibraryViewModel refreshes its titles. Then come the banner and the navigation
     * update, and on leaving the mode the helpers are released and refresh re-enabled.
     */
    private void onCustomSortEditMode() {
        LibraryListView adapter = (LibraryListView) recyclerView.getAdapter();
        if (adapter != null) {
            //Enable or disable the edit mode for the custom sort drag and drop.
            if ( adapter instanceof  LibraryProductAdapter) {
                ((LibraryProductAdapter) adapter).setCustomSortMode(isCustomSortEnabled());
            }
            LiveData<LibrarySection> mediaType = viewModel.getMediaTypeLive(getTitlesType());
            LiveData<LibrarySortType> sortType = viewModel.getSortTypeLive(getTitlesType());
            if (EpdUtils.isEpdDevice() &&
                mediaType != null &&
                sortType != null) {
                onAdapterCreated(adapter,
                    mediaType.getValue(),
                    sortType.getValue());
            } else if (viewModel instanceof LibraryViewModel) {
                ((LibraryViewModel) viewModel).refreshTitles();
            }
        }

        showCustomSortBannerIfNeeded();
        updateActivityMode();
        if (!isCustomSortEnabled()) {
            releaseSortHelpers();
            setRefreshEnabled(true);
        }
    }

    private void updateActivityMode() {
        // Off EPD, LibraryActivity navigation is disabled while custom sort is on.
        if (activity != null && activity instanceof LibraryActivity) {
            if (!EpdUtils.isEpdDevice()) {
                ((LibraryActivity) activity).setNavigationEnabled(!isCustomSortEnabled());
            }
        }
    }

    private void showCustomSortBannerIfNeeded() {
        // Defaults to true when the flag was never stored.
        boolean showed = UiPreferences.getTutorialFlag(
            PREF_LIB_CUSTOM_SORT_SHELF_BANNER_SHOWED, true);

        if ( activity != null && activity instanceof LibraryActivity &&
            showed
        ) {
            ((LibraryActivity) activity).showBanner(Banners.BannerKind.SHELF_CUSTOM_SORT_BANNER);
            showed = false;
            UiPreferences.setTutorialFlag(
                PREF_LIB_CUSTOM_SORT_SHELF_BANNER_SHOWED, showed);
        }
    }

    /**
     * This is used to restore the view for an item that it looking to be scrolled to by id.
     */
    private void restoreItemView(final int scrollToPos) {
        if (recyclerView != null) {
            // Uses the layoutManager field and does nothing when the view at that position is not
            // laid out.
            View view = layoutManager.findViewByPosition(scrollToPos);
            if ( view != null &&
                recyclerView.getAdapter() instanceof LibraryListView) {
                ((LibraryListView) recyclerView.getAdapter()).restoreItemView(view);
            }
        }
    }

    protected void setAdjustGridWidth(boolean adjustGridWidth) {
        this.adjustGridWidth = adjustGridWidth;
    }

    /**
     * With an EpdRecyclerView on an EPD device, the position is rounded down to its page start and
     * the footer shows that page. A position of 25 at 12 per page gives page 25 / 12 + 1 = 3 and
     * scrolls to 24. Without a media type nothing scrolls.
     */
    protected void scrollToItemPosition(final int itemCount) {
        if (recyclerView instanceof EpdRecyclerView) {
            if (EpdUtils.isEpdDevice()) {
                LiveData<LibrarySection> mediaTypeLive = viewModel.getMediaTypeLive(getTitlesType());

                LibrarySection mediaType = mediaTypeLive == null ? null : mediaTypeLive.getValue();

                if (mediaType == null) {
                    return;
                }
                final LibraryViewType viewType = getViewType();
                final Point itemSize = getGridSize(viewType, mediaType);
                Log.d(TAG, "itemCount.x = " + itemSize.x + ", itemCount.y = " + itemSize.y);
                int itemsPerPage = itemSize.x * itemSize.y;
                int epdPageNumber = itemCount / itemsPerPage + 1;
                int position = (epdPageNumber - 1) * itemsPerPage;
                Log.d(TAG, "itemsPerPage = " + itemsPerPage + ", epdPageNumber = " + epdPageNumber + ", epdPagePosition = " + position);
                recyclerView.scrollToPosition(position);
                footerView.setPageNumber(epdPageNumber);
            } else {
                recyclerView.scrollToPosition(itemCount);
            }
        } else {
            // Grid managers scroll with a zero offset; other managers use a plain
            // scrollToPosition.
            if (layoutManager instanceof CustomGridLayoutManager) {
                // This scrolls the item to the top.
                ((CustomGridLayoutManager) layoutManager).scrollToPositionWithOffset(itemCount, 0);
            } else if (layoutManager != null) {
                layoutManager.scrollToPosition(itemCount);
            }
        }
    }

    /**
     * Scrolls to the given product.
     */
    public void scrollToProduct(final Product product) {
        scrollToItem(product.getProductId());
    }

    /**
     * Scrolls to the item with the given product id.
     */
    public void scrollToItem(final String itemId) {
        // A null result means the current adapter lacks the item and nothing happens. A caller
        // that has to wait for the next adapter can set pendingItemId instead.
        LibraryBaseAdapterManager.LookupResult result = controller.findItem(itemId);
        if (result != null) {
            final int pos = result.getPosition();
            scrollToItemPosition(pos);
            // Restore the view after the scroll.
            if (result.needsViewRestore()) {
                // Runs 500 ms later, so the view of the scrolled-to item has been laid out.
                recyclerView.postDelayed(() -> restoreItemView(pos), 500);
            }
        }
    }

    @Override
    public void onNextPageKeyEvent(KeyEvent event) {
        // Page key events go to the footer, which exists only on EPD devices.
        if (AppConfig.isDebug) {
            Log.d(TAG, getClass() + ".onNextPageKeyEvent, mFooter=" + footerView);
        }
        if (footerView != null) {
            footerView.onNextPageKeyEvent(event);
        }
    }

    @Override
    public void onPreviousPageKeyEvent(KeyEvent event) {
        if (AppConfig.isDebug) {
            Log.d(TAG, getClass() + ".onPreviousPageKeyEvent, mFooter=" + footerView);
        }
        if (footerView != null) {
            footerView.onPreviousPageKeyEvent(event);
        }
    }

    protected boolean shouldShowEmptyState() {
        // Checks in order, stopping at the first true. The profile check, which queries the
        // content resolver and feature flags, is reached only when every earlier check is false.
        return (recyclerView == null) ||
            (recyclerView.getAdapter() == null) ||
            (recyclerView.getAdapter().getItemCount() == 0) ||
            isDocsMediaWithoutAccess() ||
            isKidsProfileWithoutAccess();
    }

    /**
     * Subclasses show their own empty view. onAdapterCreated calls this after making the recycler
     * invisible.
     */
    protected abstract void showEmptyState();

    private boolean isWindowFocused() {
        Activity activity = this.activity;
        return activity != null && activity.hasWindowFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On EPD devices the stored position is re-applied on resume, landing on the start of its
        // page.
        if (EpdUtils.isEpdDevice()) {
            scrollToItemPosition(scrollPosition);
        }
    }

}
