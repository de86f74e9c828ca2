/*
 * Shows a global search results screen with three sections (library, annotation and shop), each
 * with a title, a no-result text and a more button that opens a fuller results activity. The two
 * suggestion sections are driven by SearchResultsSource adapters built in setupShopSearch and
 * setupLibrarySearch. Their data observers read one corpus cursor's count and call
 * updateLibraryResults or updateAnnotationResults to switch section visibility. Shop results
 * arrive from shopViewModel live data in handleShopResult, which creates or refreshes shopAdapter
 * on a grid that does not scroll on its own. onResume resets the search manager, refreshes corpora
 * and applies suggestions for the query. When both suggestion counts are zero, checkPendingSearch
 * shows the combined fragment, or defers it to processIntent, which runs when the cloud service is
 * ready or a new intent arrives.
 */
package com.lorvoro.lib.shop.V2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bn.cloud.CloudRequestService;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.widget.CustomGridLayoutManager;
import com.bn.nook.widget.CustomStaggeredGridLayoutManager;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.lib.search.SearchActivity;
import com.lorvoro.lib.search.SearchResults;
import com.lorvoro.lib.search.SearchManager;
import com.lorvoro.lib.search.SearchSource;
import com.lorvoro.lib.search.ui.ProductSuggestionsAdapter;
import com.lorvoro.lib.search.ui.SearchResultsSource;
import com.lorvoro.lib.search.SearchCursor;
import com.lorvoro.lib.widget.EpdGridProductItemDecoration;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.usage.AnalyticsManager;

import app.ui.LibraryUtils;

import library.grid.ResultsAdapter;
import library.grid.ProductGridAdapter;
import library.grid.LibrarySearchAdapter;
import library.grid.ShopResultsCursorAdapter;

import com.lorvoro.lib.search.util.Consumer;
import ud.CorporaLoader;
import fonts.FontLoader;
import com.lorvoro.styleutils.NookStyle;
import gesture.GestureDetectorWrapper;

import java.util.List;

import com.lorvoro.app.lib.R;

/**
 * Acts as the listener for the shop cursor adapter and for both LibrarySearchAdapter grids, so
 * product clicks and actions from every section arrive in this activity.
 */
public class GlobalResultsActivity extends ShopMainV2Activity
        implements ShopResultsCursorAdapter.Listener, ProductGridAdapter.ProductActionListener {

    private static final String TAG = "GlobalResultsActivity";

    /**
     * Section ids shared by openResults, updateSectionState and buildMatchTitle; in the latter two
     * any id other than libraryTab or shopTab is handled as the annotation section.
     */
    private final int libraryTab = 0;
    private final int shopTab = 1;
    private final int annotationTab = 2;

    /**
     * Last suggestion count reported for each section. applySuggestions resets both to -1, so
     * checkPendingSearch acts only once both sections have reported zero for the current load.
     */
    private int libraryResultType = -1;
    private int annotationResultType = -1;
    private String query;
    private boolean launchFromLibrary2;
    private boolean searchResults;
    /**
     * Set by checkPendingSearch when both sections are empty but the shop search is not ready yet;
     * processIntent then shows the combined fragment.
     */
    private boolean pendingSearch;
    private TextView libraryNoResult;
    private SuggestionsRecyclerView suggestionsView;
    private RecyclerView.AdapterDataObserver libraryDataObserver;
    private RecyclerView.AdapterDataObserver shopDataObserver;
    private SearchResultsSource librarySuggestions;
    private SuggestionsRecyclerView annotationSuggestionsView;

    private SearchResultsSource shopSuggestions;
    private View searchActivityView;
    private View librarySearchResult;
    private View annotationSearchResult;
    private View libraryMoreButton;
    private View annotationMoreButton;
    private View shopMoreButton;

    private View annotationSearchTitle;

    private View annotationSearchShopTitle;

    private View librarySearchTitle;
    private TextView shopNoResult;
    private RecyclerView shopResultsRecycler;
    private TextView annotationNoResult;

    /**
     * Grid column count and cover widths. A width stays -1 until computeBestWidth fills it for its
     * orientation, and itemWidth takes the one for the orientation at onCreate.
     */
    private int columnCount;
    private int portraitWidth = -1;
    private int landscapeWidth = -1;
    private int itemWidth;

    private View progressWrapper;
    private ShopResultsCursorAdapter shopAdapter;
    /**
     * Created with the no-argument constructor, so it is bound to the thread that builds the
     * activity; it is passed to CorporaLoader.load by observeCorpora.
     */
    private final Handler handler = new Handler();

    /**
     * For each suggestion source it clears the results, unregisters its data observer and drops
     * the reference, so the observers' null checks ignore any later change. Only the library side
     * catches IllegalStateException, which RecyclerView throws when asked to unregister an
     * observer that is not registered.
     */
    private void releaseSuggestions() {

        if (shopSuggestions != null) {
            shopSuggestions.setResults(null);
            ((RecyclerView.Adapter) shopSuggestions.getAdapter()).unregisterAdapterDataObserver(shopDataObserver);
            shopSuggestions = null;
        }

        if (librarySuggestions != null) {
            try {
                librarySuggestions.setResults(null);
                ((RecyclerView.Adapter) librarySuggestions.getAdapter()).unregisterAdapterDataObserver(libraryDataObserver);
            } catch (IllegalStateException e) {
                Log.d(TAG, "ignore ", e);
            }
            librarySuggestions = null;
        }
    }

    /**
     * Copies the current intent so the query and other extras carry over, then retargets it.
     * Library and annotation sections open MixedResultsV2Activity, the shop section opens
     * ResultsV2Activity, and the section id travels as result_type_from_global_search.
     */
    private void openResults(int param) {

        Intent intent = new Intent(getIntent());
        if (param == libraryTab || param == annotationTab) {
            intent.setClass(this, MixedResultsV2Activity.class);
        } else {
            intent.setClass(this, ResultsV2Activity.class);
        }
        intent.putExtra("fromGlobalSearch", true);
        intent.putExtra("result_type_from_global_search", param);
        startActivity(intent);
    }

    /**
     * Builds the annotation-corpus suggestion source shown in annotationSuggestionsView. It reads
     * columnCount and itemWidth, so onCreate computes them before calling it; refreshSuggestions
     * calls it again and creates a new source and observer.
     */
    private void setupLibrarySearch() {

        // onChanged fires on a full data change, such as the notifyDataSetChanged in
        // applySuggestions. It hides the progress overlay that showProgress raised and forwards
        // the annotation cursor's count.
        libraryDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (librarySuggestions == null) return;
                SearchResults results = librarySuggestions.getResults();
                if (results == null) {
                    Log.w(TAG, "onChanged: null suggestions, do nothing...");
                    return;
                }
                progressWrapper.setVisibility(View.GONE);
                // The bundle holds one cursor per queried source. Only the cursor named
                // SearchSource.ANNOTATIONS updates the section, so a bundle without it leaves the
                // section unchanged.
                for (SearchCursor searchCursor : results.getCursors()) {
                    String corporaId = null;
                    // Get corpora ID from search source; errors are ignored.
                    try {
                        corporaId = searchCursor.getSource().getName();
                    } catch (Exception e) {
                        // ignore error here
                    }
                    if (SearchSource.ANNOTATIONS.equals(corporaId)) {
                        updateAnnotationResults(searchCursor.getCount());
                    }
                }
            }
        };

        LibraryViewType displayStyle = LibraryViewType.GRID;
        LibrarySearchAdapter libraryUi =
                new LibrarySearchAdapter(this, getSearchManager().getSearchUi(), true, displayStyle, columnCount, this);
        libraryUi.setCoverWidth(ProductView2.CoverSizeMode.FIX_WIDTH_FIT_COVER, itemWidth);
        librarySuggestions = new ProductSuggestionsAdapter<>(libraryUi);
        // Restricts this source to the annotation corpus, because applySuggestions gives both
        // sources the same bundle with cursors for every queried corpus.
        librarySuggestions.setCorpus(getSearchManager().findCorpus(SearchSource.ANNOTATIONS));
        // limit the count of group
        int maxGroupCount = getResources().getInteger(R.integer.mixed_result_max_group_count);
        librarySuggestions.setMaxGroupCount(maxGroupCount);
        ((RecyclerView.Adapter) librarySuggestions.getAdapter()).registerAdapterDataObserver(libraryDataObserver);

        // On EPD devices the shared product view height is set to the mixed-results dimension
        // before items bind, and it is written only when it differs.
        if (EpdUtils.isEpdDevice()) {
            int oldProductViewHeight = getSearchManager().getProductViewHeight();
            int newProductViewHeight = getResources().getDimensionPixelSize(R.dimen.mixed_results_product_view_height);
            Log.d(TAG, "setupSearch: old ProductView height = "  + oldProductViewHeight +
                    ", new ProductView height = "  + newProductViewHeight);
            if (oldProductViewHeight != newProductViewHeight) {
                getSearchManager().setProductViewHeight(newProductViewHeight);
            }

            EpdGridProductItemDecoration spacingDecoration = new EpdGridProductItemDecoration(columnCount, 0, 0);
            // Every existing decoration is removed first, so exactly one spacing decoration
            // remains even when refreshSuggestions runs this setup again.
            while (annotationSuggestionsView.getItemDecorationCount() > 0) {
                annotationSuggestionsView.removeItemDecorationAt(0);
            }
            annotationSuggestionsView.addItemDecoration(spacingDecoration);
        }

        // GRID gives a grid manager with vertical scrolling disabled, matching the nested
        // scrolling turned off in onCreate, so the list does not scroll by itself.
        annotationSuggestionsView.setLayoutManager(createLayoutManager(this, displayStyle, columnCount));
        annotationSuggestionsView.setSuggestionsAdapter(librarySuggestions);
    }

    /**
     * Builds the library-corpus suggestion source shown in suggestionsView, in the same steps as
     * setupLibrarySearch. It also hides the annotation section until that section's observer
     * reports a positive count.
     */
    private void setupShopSearch() {

        annotationSearchResult.setVisibility(View.GONE);

        shopDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (shopSuggestions == null) return;
                SearchResults results = shopSuggestions.getResults();
                if (results == null) {
                    Log.w(TAG, "onChanged: null suggestions, do nothing...");
                    return;
                }
                progressWrapper.setVisibility(View.GONE);

                for (SearchCursor searchCursor : results.getCursors()) {
                    String corporaId = null;
                    // Get corpora ID from search source; errors are ignored.
                    try {
                        corporaId = searchCursor.getSource().getName();
                    } catch (Exception e) {
                        // ignore error here
                    }
                    // Only the LIBRARY cursor's count drives the library section through
                    // updateLibraryResults.
                    if (SearchSource.LIBRARY.equals(corporaId)) {
                        updateLibraryResults(searchCursor.getCount());
                    }
                }
            }
        };

        LibraryViewType displayStyle = LibraryViewType.GRID;
        // The third argument is false here and true in setupLibrarySearch; it is the only argument
        // that differs between the two adapters.
        LibrarySearchAdapter storeUi =
                new LibrarySearchAdapter(this, getSearchManager().getSearchUi(), false, displayStyle, columnCount,
                        this);
        storeUi.setCoverWidth(ProductView2.CoverSizeMode.FIX_WIDTH_FIT_COVER, itemWidth);
        shopSuggestions = new ProductSuggestionsAdapter<>(storeUi);
        shopSuggestions.setCorpus(getSearchManager().findCorpus(SearchSource.LIBRARY));
        // The same integer resource caps the group count of both suggestion sources.
        int maxGroupCount = getResources().getInteger(R.integer.mixed_result_max_group_count);
        shopSuggestions.setMaxGroupCount(maxGroupCount);
        ((RecyclerView.Adapter) shopSuggestions.getAdapter()).registerAdapterDataObserver(shopDataObserver);

        if (EpdUtils.isEpdDevice()) {
            int oldProductViewHeight = getSearchManager().getProductViewHeight();
            int newProductViewHeight = getResources().getDimensionPixelSize(R.dimen.mixed_results_product_view_height);
            Log.d(TAG, "setupSearch: old ProductView height = "  + oldProductViewHeight +
                    ", new ProductView height = "  + newProductViewHeight);
            if (oldProductViewHeight != newProductViewHeight) {
                getSearchManager().setProductViewHeight(newProductViewHeight);
            }

            EpdGridProductItemDecoration spacingDecoration = new EpdGridProductItemDecoration(columnCount, 0, 0);
            while (suggestionsView.getItemDecorationCount() > 0) {
                suggestionsView.removeItemDecorationAt(0);
            }
            suggestionsView.addItemDecoration(spacingDecoration);
        }

        suggestionsView.setLayoutManager(createLayoutManager(this, displayStyle, columnCount));
        suggestionsView.setSuggestionsAdapter(shopSuggestions);
    }

    @Override
    protected void onProductOpened(Product product) {
        // The product is handed over in a static field rather than the intent, so it has to be set
        // before startActivity runs.
        StackResultsActivity.pendingProduct = product;
        startActivity(new Intent(this, StackResultsActivity.class));
    }

    public CloudRequestService provideShopSession() {
        return getCloudService();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.global_search_results;
    }

    @Override
    protected boolean shouldShowBottomBar() {
        // The bottom bar shows only when the intent's search_results extra is false; onCreate
        // reads that extra with a default of true.
        return !searchResults;
    }

    /**
     * An empty adapter shows the no-result state. Otherwise the recycler is wired to the adapter
     * on the first cursor (isNetworkState true), when no recycler exists, or when the recycler is
     * not yet attached to the adapter.
     */
    protected void updateShopView(boolean isNetworkState) {
        if (shopAdapter != null && shopAdapter.getItemCount() == 0) {
            shopResultsRecycler.setVisibility(View.GONE);
            updateSectionState(true, shopTab);
        } else {
            // Since && binds tighter than ||, this reads (isNetworkState && shopAdapter != null)
            // || no recycler || recycler holding another adapter. Example: the first cursor passes
            // true and wires the recycler; a later cursor passes false and skips rewiring while
            // the same adapter is attached.
            if (isNetworkState && shopAdapter != null || shopResultsRecycler == null
                    || shopResultsRecycler.getAdapter() != shopAdapter) {
                setupShopRecycler();
                shopResultsRecycler.setClipChildren(true);
            }
            updateSectionState(false, shopTab);
            // Search mode 2 is the only mode in which a non-empty shop section marks the view
            // model's results as loaded.
            if (shopViewModel.getSearchMode() == 2) {
                shopViewModel.markResultsLoaded();
            }
        }
    }

    @Override
    public CloudRequestService getUserAccount() {
        return getCloudService();
    }

    @Override
    public app.library.ProductActionListener getWishListManager() {
        return getActionHandler();
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        FontLoader.load(this);
        FontLoader.setFontScaling(this, false);
    }

    /**
     * Updates suggestions for the given query and corpus options.
     */
    protected void applySuggestions(String q, List<SearchSource> corporaToQuery) {

        Log.d(TAG, "updateSuggestions: query = " + q + ", corporaToQuery = " + corporaToQuery);
        // Both counts return to -1, so a zero left over from the previous query cannot satisfy
        // checkPendingSearch.
        libraryResultType = -1;
        annotationResultType = -1;
        // One bundle is loaded for all requested corpora and is shared by both suggestion sources.
        SearchResults bundle = getSearchManager().getSuggestionLoader().load(q, corporaToQuery);
        Log.d(TAG, "updateSuggestions: Got suggestions = " + bundle);

        if (shopSuggestions != null) {
            // acquire is called once for each source that stores the bundle, so with both sources
            // present it runs twice; a null source skips both acquire and setResults.
            bundle.acquire();
            shopSuggestions.setResults(bundle);
            // notifyDataSetChanged makes the registered observer's onChanged run, which updates
            // the section from the new cursors.
            if (shopSuggestions.getAdapter() != null) {
                ((RecyclerView.Adapter) shopSuggestions.getAdapter()).notifyDataSetChanged();
            }
        }

        if (librarySuggestions != null) {
            bundle.acquire();
            librarySuggestions.setResults(bundle);
            if (librarySuggestions.getAdapter() != null) {
                ((RecyclerView.Adapter) librarySuggestions.getAdapter()).notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onProductAction(boolean wishlist, boolean purchase, int id, Product item) {
        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            // Only handle clicks while resumed
            return;
        }

        // Wishlist actions are dropped here; every other action goes to handleSuggestionClick
        // along with its purchase flag.
        if (!wishlist) {
            handleSuggestionClick(id, item, purchase);
        }
    }

    /**
     * Required by the listener interfaces; purchase, refresh, more and settings requests do
     * nothing on this screen.
     */
    @Override
    public void onPurchaseRequested(String isbn, int id, String ca, int version, String eid, String cid, String pn) {

    }

    @Override
    public void onRefreshRequested() {

    }

    @Override
    public void onMoreRequested() {

    }

    @Override
    public void onSettingsRequested() {

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) { refreshSuggestions(); super.onConfigurationChanged(newConfig);

    }

    /**
     * Each source that still exists is cleared, rebuilt and reloaded; with both present
     * reloadSuggestions runs twice, once after each rebuild. After onDestroy both references are
     * null, so nothing is rebuilt.
     */
    private void refreshSuggestions() {

        if (shopSuggestions != null) {
            shopSuggestions.setResults(null);
            setupShopSearch();
            reloadSuggestions();
        }

        if (librarySuggestions != null) {
            librarySuggestions.setResults(null);
            setupLibrarySearch();
            reloadSuggestions();
        }
    }

    @Override
    protected void onCloudServiceReady() {
        // Credentials go to the view model before processIntent hands it the intent.
        shopViewModel.setCredentials(getCloudService());
        processIntent();
        // Rebuilding the menu lets onPrepareOptionsMenu check isSearchReady again now that the
        // service is available.
        invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchActivityView = findViewById(R.id.search_activity_view);

        query = getIntent().getStringExtra("user_query");
        CrashTracker.leaveBreadcrumb("Search for: " + query);
        launchFromLibrary2 = getIntent().getBooleanExtra("launch_from_library", false);
        // With the default true, the toolbar shows the query as its title and shouldShowBottomBar
        // hides the bottom bar.
        searchResults = getIntent().getBooleanExtra("search_results", true);
        librarySearchResult = findViewById(R.id.library_search_result);
        annotationSearchResult = findViewById(R.id.annotation_search_result);

        if (searchResults) {
            findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(query)) {
                setTitle(query);

                // The toolbar is clickable only with a non-empty query; a tap resets the shared
                // search state and reruns the intent's query.
                findViewById(R.id.toolbar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "ActionBar's title text clicked.");
                        SearchActivity.resetSearch();
                        runIntentQuery(true);
                    }
                });
            }
        }
        // EPD devices start with the shop and library sections and the footer hidden, and the
        // footer is fixed at page 1 of 1.
        if (EpdUtils.isEpdDevice()) {
            findViewById(R.id.shop_search_results).setVisibility(View.GONE);
            findViewById(R.id.library_search_result).setVisibility(View.GONE);
            EpdListFooterView epdFooterView = (EpdListFooterView) findViewById(R.id.list_footer_view);
            epdFooterView.setVisibility(View.GONE);
            epdFooterView.setTotalPages(1);
            epdFooterView.setPageNumber(1);
        }
        libraryMoreButton = findViewById(R.id.library_more_button);
        shopMoreButton = findViewById(R.id.shop_more_button);
        annotationMoreButton = findViewById(R.id.annotation_more_button);
        setupGestureDetector();
        // Four view-model streams drive the screen: data sync toggles the search view, reload
        // refreshes the shop search, search results feed handleShopResult, and wishlist readiness
        // opens the shop results screen.
        shopViewModel.getDataSyncedLiveData().observe(this, this::updateTitleVisibility);
        shopViewModel.getReloadLiveData().observe(this, this::refreshOnLogin);
        shopViewModel.getSearchResultLiveData().observe(this, this::onShopLoadResult);
        shopViewModel.getWishlistReadyLiveData().observe(this, this::openShopResults);
        suggestionsView = findViewById(R.id.suggestions);
        // Nested scrolling is off on both suggestion lists, consistent with the layout managers
        // from createLayoutManager, which do not scroll vertically.
        suggestionsView.setNestedScrollingEnabled(false);
        annotationSuggestionsView = findViewById(R.id.annotation_suggestions);
        annotationSuggestionsView.setNestedScrollingEnabled(false);
        shopResultsRecycler = findViewById(R.id.shop_results_recycler_view);
        // Column count and item width must be known before setupShopSearch and setupLibrarySearch
        // run below, since both pass them to their adapters, decorations and layout managers.
        columnCount = LibraryUtils.getGridColumns(this, LibraryViewType.GRID, null, false);
        computeBestWidth(this, suggestionsView, columnCount);
        // Example: in portrait only portraitWidth is computed, so itemWidth takes it while
        // landscapeWidth stays -1.
        itemWidth = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? portraitWidth : landscapeWidth;
        libraryNoResult = findViewById(R.id.library_no_result);
        shopNoResult = findViewById(R.id.shop_no_result);
        annotationNoResult = findViewById(R.id.annotation_no_result);

        librarySearchTitle = findViewById(R.id.search_library_title);
        annotationSearchShopTitle = findViewById(R.id.search_shop_title);

        annotationSearchTitle = findViewById(R.id.search_annotation_title);

        // Each more button opens the fuller results screen for its own section through
        // openResults.
        libraryMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openResults(libraryTab);
            }
        });
        annotationMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openResults(annotationTab);
            }
        });
        shopMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openResults(shopTab);
            }
        });
        // Shop setup runs first and hides the annotation section; setupLibrarySearch then wires
        // the annotation list that its observer will show.
        setupShopSearch();
        setupLibrarySearch();
    }

    /**
     * onDown returns false, so the detector does not claim the gesture, and a single tap reaches
     * the view model only while isVolumeKeyDown is true. The wrapper is built on the application
     * context and stored in the view model.
     */
    private void setupGestureDetector() {
        GestureDetector.SimpleOnGestureListener detector = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (isVolumeKeyDown()) {
                    shopViewModel.setMotionEvent(e);
                }
                return false;
            }
        };
        shopViewModel.setSession(new GestureDetectorWrapper(NookApplication.getContext(), detector));
    }


    /**
     * Shows the combined results fragment when shop search is enabled.
     */
    private void showCombinedFragment(boolean refresh, boolean preferWishlist) {
        // Without the shop corpus in the provider's list, the container is hidden and no fragment
        // is added.
        if (!isShopSearchEnabled()) {
            hideFragmentContainer();
            return;
        }

        int containerId = R.id.fragment_container;
        findViewById(containerId).setVisibility(View.VISIBLE);

        String tag = "combinded_fragment";
        // A fragment already present under this tag is kept, so a repeated call only makes the
        // container visible again, and its refresh and preferWishlist values are not used.
        if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
            return;
        }

        Fragment combined = new HorizontalResultsV2Fragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Bundle args = HorizontalResultsV2Fragment.newInstance(refresh, preferWishlist);
        combined.setArguments(args);
        transaction.replace(containerId, combined, tag);
        // commitAllowingStateLoss lets the transaction commit even after the activity state has
        // been saved, for example when a live-data callback arrives late; such a commit may be
        // lost if the state is restored.
        transaction.commitAllowingStateLoss();
    }

    private void onShopLoadResult(ShopViewModel.SearchResult searchResult) {
        handleShopResult(searchResult);
    }

    /**
     * Handles three cases. No results sets search mode 4 and clears the adapter's cursor. A result
     * with extra only adjusts section visibility. Otherwise the cursor is bound and the shop title
     * shows the view model's result count.
     */
    private void handleShopResult(ShopViewModel.SearchResult searchResults) {
        if (!searchResults.hasResults) {
            shopViewModel.setSearchMode(4);
            if (shopAdapter != null) {
                shopAdapter.changeCursor(null);
            }
        } else if (searchResults.extra != null) {
            progressWrapper.setVisibility(View.GONE);
            // When reachable, the library and annotation sections hide if their suggestion
            // adapters are empty. Offline on EPD with shop search enabled, the shop section shows
            // with a zero-count title and checkPendingSearch runs.
            if (shopViewModel.isInternetReachable()) {
                hideLibrarySectionIfEmpty();
                hideAnnotationSectionIfEmpty();
            } else {
                if (EpdUtils.isEpdDevice()) {
                    boolean shopEnabled = isShopSearchEnabled();
                    if (shopEnabled) {
                        findViewById(R.id.shop_search_results).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.search_shop_title_text)).setText(buildMatchTitle(shopTab, 0));
                        annotationSearchShopTitle.setVisibility(View.VISIBLE);
                        shopMoreButton.setVisibility(View.VISIBLE);
                        checkPendingSearch();
                    }
                }
            }
        } else {
            // A finishing activity returns before binding, so no adapter is created or changed for
            // a closing screen.
            if (isFinishing()) {
                return;
            }

            Cursor cursor = searchResults.cursor;
            progressWrapper.setVisibility(View.GONE);
            setShopCursor(cursor);
            ((TextView)findViewById(R.id.search_shop_title_text)).setText(buildMatchTitle(shopTab, shopViewModel.getResultCount()));

            // A null or empty cursor gives the shop no-result state and hides the other sections
            // if they are empty; setShopCursor has already handed the cursor to the adapter above.
            if (cursor == null || cursor.getCount() == 0) {
                hideLibrarySectionIfEmpty();
                hideAnnotationSectionIfEmpty();
                updateSectionState(true, shopTab);
            } else {
                shopMoreButton.setVisibility(View.VISIBLE);

                shopAdapter.setResultClickListener(new ResultsAdapter.ResultClickListener() {
                    @Override
                    public void onLoadingVisibilityChanged() {
                        // Keeps the last row, which holds the loading indicator, in view whenever
                        // that indicator's visibility changes.
                        shopResultsRecycler.scrollToPosition(shopAdapter.getItemCount() - 1);
                    }

                    @Override
                    public void onCleared() {
                    }


                    @Override
                    public void onItemSelected(int sortOption) {
                        // Example: with a result count of 20 and a reported 35, the count becomes
                        // 35 and the shop search is refreshed; with a count of 35 and a reported
                        // 20, nothing happens.
                        if (shopAdapter != null && shopViewModel.hasWishlistItems()
                                && shopViewModel.getResultCount() < sortOption) {
                            // Reload when more results are reported than shown
                            shopViewModel.setResultCount(sortOption);
                            refreshOnLogin(true);
                        }
                    }
                });

                // Analytics timing stops only for a non-empty cursor, and the recorded total is
                // the view model's count rather than the cursor's row count.
                AnalyticsManager.getSearchData().stopSearchCompletedTimer();
                AnalyticsManager.getSearchData().mTotalResultCount = shopViewModel.getResultCount();
            }
        }
    }

    /**
     * The first cursor creates the adapter and wires the recycler through updateShopView(true).
     * Later cursors pass the current selected product to the same adapter, swap in the new cursor
     * and call updateShopView(false).
     */
    private void setShopCursor(Cursor cursor) {
        if (shopAdapter == null) {
            shopAdapter = new ShopResultsCursorAdapter(NookApplication.getContext(), cursor, LibraryViewType.GRID,
                    shopViewModel.hasWishlistItems(), shopViewModel.getSelectedProduct(), this);
            shopAdapter.setDisplayType(shopViewModel.getCurrentFilterLabel(), false);
            shopAdapter.setSpacing(4, 4, 0);
            updateShopView(true);
        } else {
            shopAdapter.setResultSet(shopViewModel.getSelectedProduct());
            shopAdapter.changeCursor(cursor);
            updateShopView(false);
        }
    }

    /**
     * Resets the shared SearchManager, marks a search as active, and raises the progress overlay
     * above its siblings. The data observers and handleShopResult hide it later; progressWrapper
     * is first assigned here, so those hide calls depend on onResume having run.
     */
    private void showProgress() {
        getSearchManager().reset();
        getSearchManager().setSearchActive(true);
        progressWrapper = findViewById(R.id.progress_wrapper);
        progressWrapper.bringToFront();
        progressWrapper.requestLayout();
        progressWrapper.invalidate();
    }

    /**
     * Runs from onCloudServiceReady and onNewIntent. It passes the intent to the view model and
     * completes a combined-fragment display that checkPendingSearch deferred.
     */
    private void processIntent() {
        if (getIntent() == null) {
            return;
        }
        shopViewModel.initFromIntent(this, getIntent());

        if (pendingSearch) {
            showCombinedFragment(false, false);
        }
    }

    /**
     * The Boolean argument is not read; every emission refreshes the shop search.
     */
    private void refreshOnLogin(Boolean refresh) {
        shopViewModel.refreshSearch();
    }


    /**
     * Passes a consumer to CorporaLoader. When it receives the corpus list, it applies suggestions
     * for the query field read in onCreate.
     */
    private void reloadSuggestions() {
        observeCorpora(new Consumer<List<SearchSource>>() {
            @Override
            public boolean consume(List<SearchSource> item) {
                applySuggestions(query, item);
                return true;
            }
        });
    }

    /**
     * The corpora come from the suggestion provider's current list, which onResume refreshes with
     * updateCorpora before calling reloadSuggestions.
     */
    private void observeCorpora(Consumer<List<SearchSource>> consumer) {
        CorporaLoader.load(handler, consumer, getSearchManager().getSuggestionProvider().getCorpora());
    }

    /**
     * Zero collapses the section to wrapped height with weight 0, shows the no-result state and
     * checks whether the combined fragment is due. A positive count hides the fragment container
     * and shows the list. The more button is visible only for a full row: 3 results with 4 columns
     * leave it INVISIBLE, still taking space.
     */
    private void updateLibraryResults(int count) {
        libraryResultType = count;
        if (count == 0) {
            updateSectionState(true, libraryTab);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) librarySearchResult.getLayoutParams();
            params.weight = 0;
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            librarySearchResult.setLayoutParams(params);
            checkPendingSearch();
        } else {
            updateSectionState(false, libraryTab);
            hideFragmentContainer();
            libraryMoreButton.setVisibility(count >= columnCount ? View.VISIBLE : View.INVISIBLE);
            boolean shopEnabled = isShopSearchEnabled();
            if (shopEnabled) {
                findViewById(R.id.shop_search_results).setVisibility(View.VISIBLE);
            }

            ((TextView)findViewById(R.id.search_library_title_text)).setText(buildMatchTitle(libraryTab, count));
            libraryNoResult.setVisibility(View.GONE);
            suggestionsView.setVisibility(View.VISIBLE);
        }
        librarySearchResult.setVisibility(View.VISIBLE);
    }

    /**
     * Follows updateLibraryResults for the annotation section, except that zero hides the section
     * and its more button outright instead of collapsing them. Both branches end by making
     * librarySearchResult visible.
     */
    private void updateAnnotationResults(int count) {
        annotationResultType = count;
        if (count == 0) {
            updateSectionState(true, annotationTab);
            findViewById(R.id.annotation_search_result).setVisibility(View.GONE);
            annotationMoreButton.setVisibility(View.GONE);
            checkPendingSearch();
        } else {
            updateSectionState(false, annotationTab);
            hideFragmentContainer();
            annotationMoreButton.setVisibility(count >= columnCount ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.annotation_search_result).setVisibility(View.VISIBLE);

            boolean shopEnabled = isShopSearchEnabled();
            if (shopEnabled) {
                findViewById(R.id.shop_search_results).setVisibility(View.VISIBLE);
            }

            ((TextView)findViewById(R.id.search_annotation_title_text)).setText(buildMatchTitle(annotationTab, count));
            annotationNoResult.setVisibility(View.GONE);
            annotationSuggestionsView.setVisibility(View.VISIBLE);
        }
        librarySearchResult.setVisibility(View.VISIBLE);
    }

    /**
     * The search view is hidden only when the flag is true and the library no-result text is
     * showing; null, false or a hidden no-result text keep it visible.
     */
    private void updateTitleVisibility(Boolean isNetworkState) {
        if (searchActivityView != null) {
            if (isNetworkState != null && isNetworkState) {
                if (libraryNoResult.getVisibility() == View.VISIBLE) {
                    searchActivityView.setVisibility(View.GONE);
                    return;
                }
            }
            searchActivityView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The Boolean argument is not read; every emission opens the shop results screen.
     */
    private void openShopResults(Boolean requested) {
        openResults(shopTab);
    }

    /**
     * Shows the combined fragment once both the library and the annotation searches have no results.
     */
    private void checkPendingSearch() {
        // A section still at -1 has not reported, so one empty section alone falls to the else
        // branch and hides the container.
        if (libraryResultType == 0 && annotationResultType == 0) {
            if (shopViewModel.isSearchReady()) {
                showCombinedFragment(false, false);
            } else {
                pendingSearch = true;
            }
        } else {
            hideFragmentContainer();
        }
    }
    /**
     * Hides the fragment container.
     */
    private void hideFragmentContainer() {
        findViewById(R.id.fragment_container).setVisibility(View.GONE);
    }

    /**
     * Shop search counts as enabled when the provider's corpus list contains the SHOP corpus that
     * the manager finds.
     */
    private boolean isShopSearchEnabled() {
        return getSearchManager().getSuggestionProvider().getCorpora().contains(getSearchManager().findCorpus(SearchSource.SHOP));
    }

    /**
     * isError true shows the empty state of the section given by tabId, and false shows its
     * results, list and title.
     */
    private void updateSectionState(boolean isError, int tabId) {
        if (isError) {
            if (tabId == libraryTab) {
                // The query fills the format string, and the text gets three typeface spans:
                // normal up to the first newline, bold from the newline over query length plus 4
                // characters, then normal to the end. Example: a newline at 12 and the query "cat"
                // give a bold span from 12 to 19.
                String noResult = String.format(getString(R.string.suggestion_no_result), query);
                SpannableStringBuilder sb = new SpannableStringBuilder(noResult);
                sb.setSpan(NookStyle.createTypefaceSpan("lato", Typeface.NORMAL), 0,
                        noResult.indexOf("\n"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(NookStyle.createTypefaceSpan("lato", Typeface.BOLD), noResult.indexOf("\n"),
                        noResult.indexOf("\n") + query.length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(NookStyle.createTypefaceSpan("lato", Typeface.NORMAL),
                        noResult.indexOf("\n") + query.length() + 4, noResult.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                libraryNoResult.setText(sb);
                // The library no-result text stays hidden while the annotation list is visible and
                // shows otherwise; the library list and title are hidden either way.
                if (annotationSuggestionsView.getVisibility() == View.VISIBLE) {
                    libraryNoResult.setVisibility(View.GONE);
                } else {
                    libraryNoResult.setVisibility(View.VISIBLE);
                }
                suggestionsView.setVisibility(View.GONE);
                librarySearchTitle.setVisibility(View.GONE);
            } else if (tabId == shopTab) {
                shopNoResult.setText(R.string.empty_state_search);
                shopNoResult.setVisibility(View.VISIBLE);
                shopResultsRecycler.setVisibility(View.GONE);
                annotationSearchShopTitle.setVisibility(View.GONE);
            } else {
                // The annotation empty state hides the list and its title only; annotationNoResult
                // is not made visible here.
                annotationSuggestionsView.setVisibility(View.GONE);
                annotationSearchTitle.setVisibility(View.GONE);
            }
        } else {
            if (tabId == libraryTab) {
                libraryNoResult.setVisibility(View.GONE);
                suggestionsView.setVisibility(View.VISIBLE);

                librarySearchTitle.setVisibility(View.VISIBLE);
            } else if (tabId == shopTab) {
                shopNoResult.setVisibility(View.GONE);
                shopResultsRecycler.setVisibility(View.VISIBLE);
                annotationSearchShopTitle.setVisibility(View.VISIBLE);
            } else {
                annotationNoResult.setVisibility(View.GONE);
                annotationSuggestionsView.setVisibility(View.VISIBLE);

                annotationSearchTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks the section's label resource and passes it with the count to getMatchCountText; any
     * tab other than library or shop gets the annotation label.
     */
    @SuppressLint("StringFormatInvalid")
    private SpannableStringBuilder buildMatchTitle(int tab, int count) {
        String label;
        if (tab == libraryTab) {
            // A trailing space separates the label from the count added by getMatchCountText.
            label = getString(R.string.library_search_results_match) + " ";
        } else if (tab == shopTab) {
            label = getString(R.string.shop_search_results_match) + " ";
        } else {
            label = getString(R.string.annotation_search_results_match) + " ";
        }
        return getMatchCountText(label, count);
    }

    /**
     * Skipped on EPD devices. Elsewhere the library section hides when the shopSuggestions
     * adapter, which backs the library list, has no items.
     */
    private void hideLibrarySectionIfEmpty() {
        if (EpdUtils.isEpdDevice()) {
            return;
        }
        if (shopSuggestions != null && ((RecyclerView.Adapter) shopSuggestions.getAdapter()).getItemCount() == 0) {
            librarySearchResult.setVisibility(View.GONE);
        }
    }

    /**
     * Has no EPD check: the annotation section hides whenever the librarySuggestions adapter,
     * which backs the annotation list, is empty.
     */
    private void hideAnnotationSectionIfEmpty() {
        if (librarySuggestions != null && ((RecyclerView.Adapter) librarySuggestions.getAdapter()).getItemCount() == 0) {
            annotationSearchResult.setVisibility(View.GONE);
        }
    }

    /**
     * Requires shopSuggestions to be set, which holds from onCreate until releaseSuggestions runs
     * in onDestroy.
     */
    public void refreshResults() {
        reloadSuggestions();
        ((RecyclerView.Adapter) shopSuggestions.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Removes four menu items on every prepare and styles the toolbar only once the shop search
     * reports ready.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.removeItem(R.id.clear_browse_history);
        menu.removeItem(R.id.action_wishlists);
        menu.removeItem(R.id.action_refresh);
        menu.removeItem(R.id.action_search);

        if (shopViewModel.isSearchReady()) {
            styleToolbar();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Detaches both lists from their adapters, then releases the shop adapter and the
        // suggestion sources and resets the shared search state.
        super.onDestroy();

        ProductHelper.clearProductCursorCache();

        if (suggestionsView != null) {
            suggestionsView.setAdapter(null);
            suggestionsView.setSuggestionsAdapter(null);
        }
        if (annotationSuggestionsView != null) {
            annotationSuggestionsView.setAdapter(null);
            annotationSuggestionsView.setSuggestionsAdapter(null);
        }
        releaseShopAdapter();
        releaseSuggestions();
        SearchActivity.resetSearch();
    }

    @Override
    protected void updateLoginState(boolean isNetworkState) {
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent();
    }

    /**
     * Up finishes with RESULT_OK, records the analytics action and runs the finish transition.
     * Clear runs an empty shop search, finishes, and still falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
            AnalyticsManager.getSearchData().mAction = "All Types";
            CommonLaunchUtils.finishTransition(this);
            return true;
        }
        if (itemId == R.id.action_clear) {
            searchShop("", 0);
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each resume hands the intent to the view model and resets the search manager through
     * showProgress. It clears the allowed source name, refreshes corpora and reloads suggestions,
     * so returning to this screen reruns the whole suggestion search.
     */
    @Override
    public void onResume() {
        super.onResume();

        shopViewModel.handleActivityResult(this, getIntent());
        // The title uses the intent's user_query as read now, while reloadSuggestions still uses
        // the query field read in onCreate.
        String userQuery = getIntent().getStringExtra("user_query");

        if (searchResults) {
            setTitle(userQuery);
        }

        showProgress();
        getSearchManager().getSearchSettings().setAllowedSourceName(null);
        getSearchManager().updateCorpora();
        reloadSuggestions();
    }

    @Override
    public void onProductSelected(ResultsAdapter.ResultItem item) {
        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            // Only handle clicks while resumed
            return;
        }

        int productType = item.productType;
        String searchIn = "NA";
        // Only product type 2 reports its parent EAN as searchIn; other types report "NA".
        if (productType == 2) {
            searchIn = item.parentEan;
        }
        // Logs the click with its position and product fields before opening shop details for the
        // item's EAN.
        shopViewModel.logEvent("Magazines", new zd.ProductClickData(item.position,
                productType, item.ean, item.title,
                item.author, item.price, item.format, searchIn));
        LaunchUtils.showShopDetails(this, item.ean);
    }

    @Override
    public void onBuyRequested(ResultsAdapter.ResultItem item) {
    }

    @Override
    public void onProductRemoved(ResultsAdapter.ResultItem item) {
    }

    /**
     * Returns the bundle held by shopSuggestions, which is the same shared bundle applySuggestions
     * gives both sources.
     */
    @Override
    protected SearchResults getSuggestions() {
        return shopSuggestions.getResults();
    }

    /**
     * Applies itemWidth to the covers, installs a new grid layout manager that does not scroll
     * vertically, and attaches shopAdapter, which must already exist.
     */
    private void setupShopRecycler() {
        shopAdapter.setCoverSize(ProductView2.CoverSizeMode.FIX_WIDTH_FIT_COVER, itemWidth);
        shopResultsRecycler.setAnimationCacheEnabled(false);
        shopResultsRecycler.setLayoutManager(createLayoutManager(this, LibraryViewType.GRID, columnCount));
        shopResultsRecycler.setAdapter(shopAdapter);
    }

    /**
     * Only MOSAIC gives a staggered grid; every other style, including the GRID used throughout
     * this screen, gives a grid with vertical scrolling disabled.
     */
    private RecyclerView.LayoutManager createLayoutManager(Context context,
                                                           LibraryViewType displayStyle,
                                                           int columns) {
        RecyclerView.LayoutManager layoutManager;
        if (displayStyle == LibraryViewType.MOSAIC) {
            layoutManager = new CustomStaggeredGridLayoutManager(columns,
                    StaggeredGridLayoutManager.VERTICAL);
        } else {
            layoutManager = new CustomGridLayoutManager(context, columns) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
        }
        return layoutManager;
    }

    /**
     * Each call fetches the shared instance for this context instead of keeping it in a field.
     */
    private SearchManager getSearchManager() {
        return SearchManager.getInstance(this);
    }

    /**
     * Computes the width only for the current orientation and only while it is still -1, so a
     * later call in the same orientation keeps the first value. On EPD devices the left gutter
     * dimension is passed as padding; elsewhere the padding is 0.
     */
    private void computeBestWidth(Context context, RecyclerView parent, int columnCount) {
        int padding = 0;
        if (EpdUtils.isEpdDevice()) {
            padding = getResources().getDimensionPixelSize(R.dimen.suggestion_gutter_left);
        }

        if (portraitWidth < 0 && context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            portraitWidth = LibraryUtils.calculateItemWidth(context, parent, columnCount,
                    Configuration.ORIENTATION_PORTRAIT, padding);
            Log.d(TAG, "Portrait mode best pv2 width:" + portraitWidth);
        } else if (landscapeWidth < 0 && context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeWidth = LibraryUtils.calculateItemWidth(context, parent, columnCount,
                    Configuration.ORIENTATION_LANDSCAPE, padding);
            Log.d(TAG, "Landscape mode best pv2 width:" + landscapeWidth);
        }
    }

    /**
     * Releases the shop results adapter.
     */
    private void releaseShopAdapter() {
        if (shopAdapter != null) {
            shopAdapter.release();
            // With the field null, setShopCursor would treat a later cursor as the first and build
            // a new adapter.
            shopAdapter = null;
        }
    }

}
