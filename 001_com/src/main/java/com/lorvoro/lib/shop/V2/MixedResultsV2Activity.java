/*
 * Shows combined search results for one user query: library matches in a primary adapter and, on
 * non-EPD devices, annotation matches in a secondary list adapter, with a results fragment placed
 * below them. onCreate reads the query and mode flags from the intent, wires the views and
 * live-data observers, then calls setupSearch, which builds both adapters and the two
 * AdapterDataObservers that show or hide sections once results arrive. On EPD devices setupSearch
 * waits until the suggestions view has a measured height. Loading runs loadCorpusSuggestions, then
 * runWithCorpora, then updateSuggestions, which opens fresh SearchResults, swaps them into the
 * adapters and closes the replaced ones after a delay. On EPD devices paging goes through the list
 * footer view and the EpdPageInterface callbacks, which scroll the primary adapter one page at a
 * time.
 */
package com.lorvoro.lib.shop.V2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.widget.CustomGridLayoutManager;
import com.bn.nook.widget.CustomStaggeredGridLayoutManager;
import com.bn.nook.widget.EpdGridLayoutManager;
import com.bn.nook.widget.EpdRecyclerView;
import com.lorvoro.app.CustomDialogFragment;
import com.lorvoro.app.ua.MessageLifecycleBroadcastReceiver;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.epdcommon.view.EpdPageInterface;
import com.lorvoro.lib.library.LibrarySection;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.lib.search.SearchCursor;
import com.lorvoro.lib.search.SearchManager;
import com.lorvoro.lib.search.SearchResults;
import com.lorvoro.lib.search.SearchSource;
import com.lorvoro.lib.search.ui.ProductSuggestionsAdapter;
import com.lorvoro.lib.search.ui.SearchResultsSource;
import com.lorvoro.lib.search.ui.SearchResultsView;
import com.lorvoro.lib.widget.ViewTypeToggle;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.view.BottomBarLayout;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import java.util.ArrayList;
import java.util.List;

import ud.CorporaLoader;
import com.lorvoro.lib.search.util.Consumer;
import com.lorvoro.app.LoadingDialog;
import fonts.FontLoader;
import com.lorvoro.styleutils.NookStyle;
import gesture.GestureDetectorWrapper;
import library.grid.LibrarySearchAdapter;
import library.grid.ProductGridAdapter;
import app.ui.LibraryUtils;
import com.lorvoro.lib.globalnav.TargetConfiguration;
import dorvalia.DorvaLia;
import app.model.ProfileHelper;
import com.lorvoro.app.lib.R;
import app.library.ProductActionListener;

/**
 * Serves as the action listener for its own product grids and as the page interface of the EPD
 * list footer. Most UI state lives in fields filled by onCreate and setupSearch, so those two must
 * run before the observers and paging callbacks can do anything.
 */
public class MixedResultsV2Activity extends ShopMainV2Activity implements ProductGridAdapter.ProductActionListener, EpdPageInterface {
    private static final String TAG = "MixedResultsV2Activity";
    private String query;
    /**
     * Cached corpus list, already passed through filterCorpora. It stays null until the first
     * runWithCorpora call and is reused after that.
     */
    private List corpora;
    /**
     * Taken from the "search_results" extra, which defaults to true. When true, the toolbar and
     * title are shown and shouldShowBottomBar returns false.
     */
    private boolean isNavigating;
    /**
     * Holds the annotation results and exists only on non-EPD devices, because only the non-EPD
     * branch of setupSearch calls setupLegacyListSearch. Every use checks it for null.
     */
    private SearchResultsSource listSearchAdapter;
    /**
     * Shared by the delayed status refresh, the delayed closing of replaced SearchResults,
     * progress-dialog dismissal and CorporaLoader.
     */
    private final Handler handler3 = new Handler();
    private TextView libraryNoResultView;
    /**
     * A SearchResultsView on EPD devices and a ProductSuggestionsAdapter wrapping a
     * LibrarySearchAdapter otherwise. The EPD-only code casts it to SearchResultsView, and
     * refreshProductView casts its inner adapter to ProductGridAdapter, so the device type decides
     * which casts are valid.
     */
    private SearchResultsSource primarySearchAdapter;
    private SuggestionsViewWrapper suggestionsRecycler;
    /**
     * Created only on non-EPD devices in onCreate, so it is null on EPD devices.
     */
    private SuggestionsViewWrapper annotationRecycler;
    /**
     * Non-null while a progress dialog is up. showProgressDialog uses it to refuse a second
     * dialog, and dismissProgressDialog clears it.
     */
    private CustomDialogFragment dialogFragment;
    private TextView toolbarTitle;
    private DataChangedReceiver dataChangedReceiver = new DataChangedReceiver();
    private boolean fromGlobalSearch;
    private boolean fromWishlist;
    /**
     * Read from "result_type_from_global_search", which defaults to 0. filterCorpora keeps the
     * library corpus for 0 and the annotations corpus for 2. The value 2, together with
     * fromGlobalSearch, is also passed as a flag to SearchResultsView.
     */
    private int resultTypeFromGlobalSearch;
    private View fragmentContainer;
    private EpdSuggestionsRecyclerView suggestionsView;
    /**
     * Stays 0 until the layout listener in setupSuggestionsView records the measured height of the
     * suggestions view. On EPD devices setupSearch is not run until it is non-zero, because
     * SearchResultsView is sized from it.
     */
    private int suggestionsHeight;
    private View suggestionProgress;
    private EpdListFooterView listFooterView;
    private BottomBarLayout bottomBar;
    private View searchActivityView;
    /**
     * Written by secondaryObserver: true once an annotations cursor with hits is shown to an
     * unrestricted account.
     */
    public boolean annotationResultsShown = false;
    private ViewGroup searchLibraryTitle;
    private TextView libraryTitleView;
    private ViewTypeToggle viewTypeToggle;


    /**
     * A value of -1 means not computed yet. computeProductWidth fills each orientation once, and
     * callers pick the one for the current orientation.
     */
    private int portraitProductWidth = -1;
    private int landscapeProductWidth = -1;


    /**
     * Computes an item width only for the current orientation, and only while that orientation's
     * cached value is still negative. The first width computed per orientation is therefore kept
     * for the whole activity, whatever column count later callers pass. EPD devices subtract the
     * suggestion_gutter_left dimension as padding, and other devices use 0.
     */
    private void computeProductWidth(Context context, RecyclerView recyclerView, int columns) {
        int padding = 0;
        if (EpdUtils.isEpdDevice()) {
            padding = getResources().getDimensionPixelSize(R.dimen.suggestion_gutter_left);
        }
        if (portraitProductWidth < 0 && context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            portraitProductWidth =
                    LibraryUtils.calculateItemWidth(context, recyclerView,
                            columns, Configuration.ORIENTATION_PORTRAIT, padding);
            Log.d(MixedResultsV2Activity.TAG, "Portrait mode best pv2 width:" + portraitProductWidth);
        } else if (landscapeProductWidth < 0 && context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            landscapeProductWidth =
                    LibraryUtils.calculateItemWidth(context, recyclerView,
                            columns, Configuration.ORIENTATION_LANDSCAPE, padding);
            Log.d(MixedResultsV2Activity.TAG, "Landscape mode best pv2 width:" + landscapeProductWidth);
        }
    }


    /**
     * Registered in onResume for "action_refresh_status" and unregistered in onPause. Each
     * broadcast posts its own refreshAdapters call 4000 ms later on handler3, so three quick
     * broadcasts give three refreshes.
     */
    final BroadcastReceiver statusRefreshReceiver = new BroadcastReceiver() {
        private final void refresh() {
            MixedResultsV2Activity.this.refreshAdapters();
        }

        @Override    // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            MixedResultsV2Activity.this.getHandler().postDelayed(() -> refresh(), 4000L);
        }
    };

    private RecyclerView.AdapterDataObserver secondaryObserver;
    private RecyclerView.AdapterDataObserver primaryObserver;

    /**
     * Clears the results of each adapter, detaches its observer and drops the reference. Errors
     * from unregistering, such as an observer that was never registered with that adapter, are
     * swallowed so cleanup in onDestroy always reaches the receiver step.
     */
    private void unregisterSearchObservers() {
        if (primarySearchAdapter != null) {
            primarySearchAdapter.setResults(null);
            try {
                ((RecyclerView.Adapter) primarySearchAdapter.getAdapter()).unregisterAdapterDataObserver(primaryObserver);
            } catch (Exception e) {
            }
            primarySearchAdapter = null;
        }
        if (listSearchAdapter != null) {
            listSearchAdapter.setResults(null);
            try {
                ((RecyclerView.Adapter) listSearchAdapter.getAdapter()).unregisterAdapterDataObserver(secondaryObserver);
            } catch (Exception e) {
            }
            listSearchAdapter = null;
        }
    }

    /**
     * Observer of the wishlist-ready live data; the Boolean value is not read. It copies the
     * current intent with its query and extras, retargets it to ResultsV2Activity and removes
     * "fromWishlist", so the next screen opens in normal mode, fading this one out.
     */
    private void startResultsActivity(Boolean result) {
        Intent i = new Intent(getIntent());
        i.setClass(this, ResultsV2Activity.class);
        i.removeExtra("fromWishlist");
        startActivity(i);
        this.overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Builds the annotation list for non-EPD devices. It is only called from the non-EPD branch of
     * setupSearch, so the column count is always forced to 1. The width is measured against the
     * annotation recycler before the adapter gets it. secondaryObserver must already exist, which
     * setupSearch ensures by creating it first.
     */
    private void setupLegacyListSearch() {
        int cols = LibraryUtils.getGridColumns(this, LibraryViewType.LIST, null, false);
        if (!EpdUtils.isEpdDevice()) {
            cols = 1;
        }
        computeProductWidth(this, annotationRecycler.getRecyclerView(), cols);
        int productWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? portraitProductWidth : landscapeProductWidth;
        LibrarySearchAdapter adapter = new LibrarySearchAdapter(this,
                getSearchManager().getSearchUi(), LibraryViewType.LIST, this);
        adapter.setCoverWidth(ProductView2.CoverSizeMode.FIX_WIDTH_FIT_COVER, productWidth);
        // Wraps the LibrarySearchAdapter. The observer is registered on the inner RecyclerView
        // adapter returned by getAdapter, which is the one whose notifications carry new results.
        listSearchAdapter = new ProductSuggestionsAdapter<>(adapter);
        listSearchAdapter.setCorpus(getSearchManager().findCorpus(SearchSource.ANNOTATIONS));
        listSearchAdapter.setMaxGroupCount(getResources().getInteger(R.integer.mixed_result_max_group_count));
        ((RecyclerView.Adapter) listSearchAdapter.getAdapter()).registerAdapterDataObserver(secondaryObserver);
        // Passing GRID on a non-EPD device yields a CustomGridLayoutManager with the single column
        // chosen above.
        annotationRecycler.setLayoutManager(createLayoutManager(this, LibraryViewType.GRID, cols));
        annotationRecycler.setSuggestionsAdapter2(listSearchAdapter);
    }

    /**
     * Builds both observers and then the primary adapter, plus the annotation adapter on non-EPD
     * devices. It runs from onCreate on non-EPD devices, from the first non-zero layout on EPD
     * devices, and from refreshOnConfigChange. Every call creates new observers and adapters.
     */
    private void setupSearch() {


        // The annotation section starts hidden on non-EPD devices. secondaryObserver makes it
        // visible only when it finds annotation hits.
        if (!EpdUtils.isEpdDevice()) {
            findViewById(R.id.search_annotation_result).setVisibility(View.GONE);
        }

        // Account state and feature flags are read once per setupSearch call and captured by both
        // observers. A restricted profile without "entitleBooks" never sees annotation results.
        ProfileHelper.AccountState accountState = ProfileHelper.getAccountState(getContentResolver());
        ProfileHelper.FeatureFlags featureFlags = ProfileHelper.getFeatureFlags(this, accountState.profileId);

        // Shows or hides the annotation results section
        secondaryObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (MixedResultsV2Activity.this.getListSearchAdapter() == null) {
                    return;
                }
                SearchResults suggestions = MixedResultsV2Activity.this.getListSearchAdapter().getResults();
                if (suggestions == null) {
                    Log.w(MixedResultsV2Activity.TAG, "onChanged: null suggestions, do nothing...");
                    return;
                }

                SearchCursor re = null;
                // Looks only at cursors whose source is ANNOTATIONS. A cursor whose source name
                // cannot be read is skipped, and a result set with no annotations cursor changes
                // nothing.
                for (SearchCursor sc : suggestions.getCursors()) {
                    String corpusKey = null;
                    try {
                        corpusKey = sc.getSource().getName();

                    } catch (Exception e) {
                        continue;
                    }

                    if (SearchSource.ANNOTATIONS.equals(corpusKey)) {
                        re = sc;
                    } else {
                        continue;
                    }

                    // Hides the section when there are no hits or when the account is restricted
                    // without "entitleBooks". The count is still logged in either case.
                    if (re.getCount() == 0 || (accountState.isRestricted() && !featureFlags.isEnabled("entitleBooks"))) {
                        annotationResultsShown = false;
                        Log.d(MixedResultsV2Activity.TAG, re.getCount() + " Counting Annotation");
                        if (!EpdUtils.isEpdDevice()) {
                            findViewById(R.id.search_annotation_result).setVisibility(View.GONE);
                        }
                    } else {
                        // Shows the annotation list and a title built from the hit count, and
                        // hides the no-result view inside annotation_activity_view.
                        annotationResultsShown = true;
                        MixedResultsV2Activity.this.findViewById(R.id.annotation_activity_view).findViewById(R.id.annotation_suggestions_no_result).setVisibility(View.GONE);
                        RecyclerView recyclerView = (RecyclerView) MixedResultsV2Activity.this.findViewById(R.id.annotation_activity_view).findViewById(R.id.annotation_suggestions);
                        ViewGroup annotationTitle = (ViewGroup) MixedResultsV2Activity.this.findViewById(R.id.search_annotation_title);
                        ((TextView) annotationTitle.findViewById(R.id.title)).setText(getAnnotationMatchText(re.getCount()));
                        recyclerView.setVisibility(View.VISIBLE);
                        annotationTitle.setVisibility(View.VISIBLE);
                        if (EpdUtils.isEpdDevice()) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getFragmentContainer().getLayoutParams();
                            params.height = getSuggestionsHeight() / 2;
                            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                            getFragmentContainer().setLayoutParams(params);
                            int totalPages = (re.getCount() + 11) / 8;
                            getListFooterView().setTotalPages(totalPages);
                        }
                        // Showing annotation hits clears the view model's pending-refresh flag.
                        shopViewModel.setPendingRefresh(false);
                        if (!EpdUtils.isEpdDevice()) {
                            findViewById(R.id.search_annotation_result).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };

        // Fires whenever the primary adapter reports a data change. It first hides the progress
        // view shown by beginSuggestionLoad, then either updates EPD paging or sets up the library
        // section.
        primaryObserver = new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {

                if (MixedResultsV2Activity.this.getPrimarySearchAdapter() == null) {
                    return;
                }
                SearchResults suggestions = MixedResultsV2Activity.this.getPrimarySearchAdapter().getResults();
                if (suggestions == null) {
                    Log.w(MixedResultsV2Activity.TAG, "onChanged: null suggestions, do nothing...");
                    return;
                }

                getSuggestionProgress().setVisibility(View.GONE);

                // EPD path for accounts allowed to see books. countCorpusResults gives the library
                // hit count or -1 when there is no library cursor. A count of 0 or more commits
                // the fragment with both flags set to whether there were hits, but
                // commitCombinedFragment ignores calls once the fragment exists, so only the first
                // commit takes effect.
                if (EpdUtils.isEpdDevice() && (!accountState.isRestricted() || featureFlags.isEnabled("entitleBooks"))) {
                    int annotationHits = countCorpusResults(suggestions.getCursors());
                    if (annotationHits >= 0) {
                        commitCombinedFragment(annotationHits > 0, annotationHits > 0);
                    }
                    // The cast holds because the EPD branch of setupSearch always builds a
                    // SearchResultsView. Its span count is used as the total number of pages.
                    SearchResultsView emailAdapter = (SearchResultsView) getPrimarySearchAdapter();
                    int currentPageNumber = getListFooterView().getPageNumber();
                    int totalPages = emailAdapter.getSpanCount();
                    // Clamps the footer when results shrank. For example, if the footer shows page
                    // 5 and only 3 pages remain, the footer moves to 3 and the list scrolls to
                    // page 3. When totalPages is 0 there is no clamping.
                    if (totalPages > 0 && currentPageNumber > totalPages) {
                        getListFooterView().setPageNumber(totalPages);
                        currentPageNumber = totalPages;
                    }

                    emailAdapter.scrollToPosition(getSuggestionsView(), currentPageNumber);
                    // A total of 0 is shown as 1, so the footer never shows zero pages.
                    getListFooterView().setTotalPages(totalPages == 0 ? 1 : totalPages);
                    // The fragment container below the grid is shown only while the adapter is
                    // still loading more and the footer is on the last page.
                    getFragmentContainer().setVisibility((emailAdapter.isLoadingMore()
                            && getListFooterView().getPageNumber() == totalPages) ? View.VISIBLE : View.INVISIBLE);
                    // EPD devices stop here. Restricted EPD accounts without "entitleBooks" skip
                    // this block and fall through to the library loop below.
                    return;
                }

                // Handles the LIBRARY cursor for non-EPD devices and for restricted EPD accounts.
                // didSearch records whether library hits were shown and is passed on to
                // commitCombinedFragment.
                SearchCursor re = null;
                boolean didSearch = false;
                for (SearchCursor sc : suggestions.getCursors()) {
                    String corpusKey = null;
                    try {
                        corpusKey = sc.getSource().getName();

                    } catch (Exception e) {
                        continue;
                    }

                    if (SearchSource.LIBRARY.equals(corpusKey)) {
                        re = sc;
                    } else {
                        continue;
                    }


                    getFragmentContainer().setVisibility(View.VISIBLE);
                    // Restricted accounts with neither "entitleBooks" nor "viewSideloaded" get no
                    // library section at all. The fragment container is still made visible above.
                    if (accountState.isRestricted() && !featureFlags.isEnabled("entitleBooks") &&
                            !featureFlags.isEnabled("viewSideloaded")) {
                        getLibraryNoResultView().setVisibility(View.GONE);
                        getSuggestionsRecycler().setVisibility(View.GONE);
                        if (getSearchLibraryTitle() != null) {
                            getSearchLibraryTitle().setVisibility(View.GONE);
                        }
                    } else if (re.getCount() == 0) {
                        // The no-result string is formatted with the query and split at its first
                        // newline into three spans: style 0 before the newline, style 1 from the
                        // newline for the query length plus 4 characters, and style 0 after that.
                        // For example, with the newline at index 12 and the query "cat", the
                        // middle span covers 12 to 19. The offsets depend on the resource
                        // containing a newline.
                        String libraryNoResult = String.format(MixedResultsV2Activity.this.getString(R.string.suggestion_no_result), MixedResultsV2Activity.this.query);
                        SpannableStringBuilder sb = new SpannableStringBuilder(libraryNoResult);
                        sb.setSpan(NookStyle.createTypefaceSpan("lato", 0), 0, libraryNoResult.indexOf("\n"), 33);
                        sb.setSpan(NookStyle.createTypefaceSpan("lato", 1), libraryNoResult.indexOf("\n"), libraryNoResult.indexOf("\n") + MixedResultsV2Activity.this.query.length() + 4, 33);
                        sb.setSpan(NookStyle.createTypefaceSpan("lato", 0), libraryNoResult.indexOf("\n") + MixedResultsV2Activity.this.query.length() + 4, libraryNoResult.length(), 33);
                        getLibraryNoResultView().setText(sb);
                        getLibraryNoResultView().setVisibility(View.VISIBLE);
                        getSuggestionsRecycler().setVisibility(View.GONE);
                        if (getSearchLibraryTitle() != null) {
                            getSearchLibraryTitle().setVisibility(View.GONE);
                        }
                        // An empty library result clears the pending-refresh flag, while hits set
                        // it at the line further down.
                        shopViewModel.setPendingRefresh(false);
                        didSearch = false;
                    } else {
                        // limit is read but not passed on; the group cap was already set on the
                        // adapter in setupSearch.
                        int limit = getResources().getInteger(R.integer.mixed_result_max_group_count);
                        getLibraryNoResultView().setVisibility(View.GONE);
                        getSuggestionsRecycler().setVisibility(View.VISIBLE);
                        if (getSearchLibraryTitle() != null) {
                            getSearchLibraryTitle().setVisibility(View.VISIBLE);
                        }
                        if (getLibraryTitleView() != null) {
                            getLibraryTitleView().setText(getLibraryMatchText(re.getCount()));
                        }
                        shopViewModel.setPendingRefresh(true);
                        didSearch = true;
                    }

                    // Hits from this cursor decide the first flag and didSearch the second. The
                    // restricted branch leaves didSearch false.
                    commitCombinedFragment(sc.getCount() > 0, didSearch);
                }

            }
        };

        // The EPD grid uses GRID columns but LIST rows for the ALL section. SearchResultsView is
        // sized from suggestionsHeight, which is why the EPD setup waits for a measured height.
        if (EpdUtils.isEpdDevice()) {
            LibraryViewType viewType = LibraryViewType.GRID;
            LibrarySection section = LibrarySection.ALL;
            int cols = LibraryUtils.getGridColumns(this, viewType, section, false);
            int rows = LibraryUtils.getGridRows(this, LibraryViewType.LIST, section, false);
            computeProductWidth(this, suggestionsRecycler.getRecyclerView(), cols);
            int productWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                    ? portraitProductWidth : landscapeProductWidth;
            primarySearchAdapter = new SearchResultsView(this, suggestionsHeight, getResources().getDimensionPixelSize(R.dimen.filter_header_height),
                    cols, rows, productWidth, fromGlobalSearch && (resultTypeFromGlobalSearch == 2));
            primarySearchAdapter.setCorpus(getSearchManager().findCorpus(SearchSource.LIBRARY));
            primarySearchAdapter.setMaxGroupCount(getResources().getInteger(R.integer.mixed_result_max_group_count));
            ((RecyclerView.Adapter) primarySearchAdapter.getAdapter()).registerAdapterDataObserver(primaryObserver);
            // Compares the search manager's stored result count with the
            // mixed_results_product_view_height dimension and writes the dimension back only when
            // they differ. Both values are logged.
            int oldPVHeight = getSearchManager().getResultCount();

            int pvHeight = getResources().getDimensionPixelSize(R.dimen.mixed_results_product_view_height);
            Log.d(TAG, "setupSearch: old ProductView height = " + oldPVHeight + ", new ProductView height = " +
                    pvHeight);
            if (oldPVHeight != pvHeight) {
                getSearchManager().setResultCount(pvHeight);
            }

            // The layout manager must be created after primarySearchAdapter is assigned, because
            // on EPD devices createLayoutManager takes its span lookup and row height provider
            // from that SearchResultsView.
            suggestionsRecycler.setLayoutManager(createLayoutManager(this, viewType, cols));
            suggestionsRecycler.setSuggestionsAdapter2(primarySearchAdapter);
        } else {
            // Non-EPD path: refreshProductView needs primarySearchAdapter already set, since it
            // casts its inner adapter to ProductGridAdapter to set the grid layout and cover
            // width.
            LibrarySearchAdapter adapter = new LibrarySearchAdapter(this,
                    getSearchManager().getSearchUi(), this);
            primarySearchAdapter = new ProductSuggestionsAdapter<>(adapter);
            primarySearchAdapter.setCorpus(getSearchManager().findCorpus(SearchSource.LIBRARY));
            primarySearchAdapter.setMaxGroupCount(getResources().getInteger(R.integer.mixed_result_max_group_count));
            ((RecyclerView.Adapter) primarySearchAdapter.getAdapter()).registerAdapterDataObserver(primaryObserver);
            suggestionsRecycler.setSuggestionsAdapter2(primarySearchAdapter);
            refreshProductView(LibraryViewType.GRID);

            setupLegacyListSearch();
        }

    }

    /**
     * A data refresh from the base class reloads the suggestions and rebinds the primary adapter.
     */
    @Override
    protected void onDataRefreshed() {
        refreshAdapters();
    }

    /**
     * A null list stays null, and a search not started from global search gets the list unchanged.
     * Otherwise only the corpus whose name ends with the library search activity name is kept,
     * when the result type is 0, or the annotations corpus, when the type is 2. For example, a
     * type of 1 yields an empty list.
     */
    private List<SearchSource> filterCorpora(List<SearchSource> corpora) {
        if (corpora == null) {
            return null;
        }
        if (!fromGlobalSearch) {
            return corpora;
        }
        List<SearchSource> newCorpora = new ArrayList<>();
        for (SearchSource corpus : corpora) {
            if (corpus.getName().endsWith("com.lorvoro.lib.library.search.SearchLibraryActivity") && (resultTypeFromGlobalSearch == 0)) {
                newCorpora.add(corpus);
            } else if (corpus.getName().endsWith(SearchSource.ANNOTATIONS) && resultTypeFromGlobalSearch == 2) {
                newCorpora.add(corpus);
            }
        }
        return newCorpora;
    }

    @SuppressLint("StringFormatInvalid")
    private SpannableStringBuilder getAnnotationMatchText(int resultCount) {
        String titlePrefix = getString(R.string.annotation_search_results_match) + " ";
        return getMatchCountText(titlePrefix, resultCount);
    }

    @SuppressLint("StringFormatInvalid")
    private SpannableStringBuilder getLibraryMatchText(int resultCount) {
        String titlePrefix = getString(R.string.library_search_results_match) + " ";
        return getMatchCountText(titlePrefix, resultCount);
    }


    /**
     * Looked up through getInstance on every call instead of being cached in a field.
     */
    private SearchManager getSearchManager() {
        return SearchManager.getInstance(this);
    }

    /**
     * Passes the (filtered and cached) list of corpora to the given consumer.
     *
     * @param runnable receives the corpora
     */
    private void runWithCorpora(Consumer<List<SearchSource>> runnable) {
        // Filtering happens only on the first call, so fromGlobalSearch and
        // resultTypeFromGlobalSearch are read once. They are set in onCreate before any load
        // starts.
        if (corpora == null) {
            corpora = filterCorpora(getSearchManager().getSuggestionProvider().getCorpora());
        }
        CorporaLoader.load(this.handler3, runnable, this.corpora);
    }

    /**
     * MOSAIC always gets a staggered grid, even on EPD devices. Every other type gets an
     * EpdGridLayoutManager on EPD devices and a CustomGridLayoutManager otherwise. The EPD branch
     * requires primarySearchAdapter to be a SearchResultsView already.
     */
    private RecyclerView.LayoutManager createLayoutManager(Context context, LibraryViewType viewType, int columns) {
        if (viewType == LibraryViewType.MOSAIC) {
            return new CustomStaggeredGridLayoutManager(columns, 1);
        } else if (EpdUtils.isEpdDevice()) {
            EpdGridLayoutManager layoutManager = new EpdGridLayoutManager(0, columns);
            layoutManager.setSpanSizeLookup(((SearchResultsView) primarySearchAdapter).getSpanSizeLookup());
            layoutManager.setRowHeightProvider(((SearchResultsView) primarySearchAdapter).getRowHeightProvider());
            return layoutManager;
        } else {
            // default
            return new CustomGridLayoutManager(context, columns);
        }
    }

    /**
     * Returns the count of the first LIBRARY cursor and skips cursors whose source name cannot be
     * read. It returns -1 when no library cursor exists, which primaryObserver uses to skip the
     * fragment commit. For example, an annotations cursor followed by a library cursor holding 7
     * rows returns 7.
     */
    private static int countCorpusResults(Iterable<SearchCursor> results) {
        for (SearchCursor sc : results) {
            String corporaKey = null;
            try {
                corporaKey = sc.getSource().getName();

            } catch (Exception e) {
                continue;
            }

            int resultsCount;
            if (SearchSource.LIBRARY.equals(corporaKey)) {
                resultsCount = sc.getCount();
                return resultsCount;
            }
        }

        return -1;
    }

    /**
     * Acts only when the primary adapter has no items although the search event reports results.
     * In that case, if the event carries extra data and the internet is reachable, the search
     * activity layout is hidden.
     */
    private void updateEmptyState(ShopViewModel.SearchResult result) {
        if (primarySearchAdapter != null && (((RecyclerView.Adapter) primarySearchAdapter.getAdapter()).getItemCount() == 0) && result.hasResults) {
            if (result.extra != null) {
                boolean isNetworkAvailable = shopViewModel.isInternetReachable();
                if (isNetworkAvailable) {
                    View v = findViewById(R.id.search_activity_view_layout);
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
            } else {
                Cursor cursor = result.cursor;
                if (cursor != null) {
                    cursor.getCount();
                }
            }
        }

    }

    /**
     * The footer exists only on EPD devices, so these key handlers do nothing elsewhere. They are
     * fed by the view model's key-down and key-up live data.
     */
    private void nextPageKey(KeyEvent event) {
        if (listFooterView != null) {
            listFooterView.onNextPageKeyEvent(event);
        }
    }

    private void previousPageKey(KeyEvent event) {
        if (listFooterView != null) {
            listFooterView.onPreviousPageKeyEvent(event);
        }
    }

    private void onViewTypeChanged(LibraryViewType viewType) {
        refreshProductView(viewType);
    }

    /**
     * Observer of the view model's search-result live data, registered only outside wishlist mode.
     */
    private void onSearchEvent(ShopViewModel.SearchResult searchEvent) {
        updateEmptyState(searchEvent);
    }

    /**
     * Builds the dialog shown by showProgressDialog through CustomDialogFragment.
     */
    private Dialog createProgressDialog(CustomDialogFragment fragment) {
        return new LoadingDialog(this);
    }

    /**
     * Clearing the field lets a later showProgressDialog open a new dialog. It runs either from
     * the 5000 ms timer or directly.
     */
    private void dismissProgressDialog() {
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            dialogFragment = null;
        }
    }

    /**
     * Passes every touch on the EPD suggestions view to the gesture session that setupGestures
     * stores in the view model.
     */
    private boolean onSuggestionTouch(View v, MotionEvent event) {
        return (shopViewModel.getSession().onTouchEvent(event));
    }

    /**
     * Adapts runWithCorpora's consumer to updateSuggestions using the current query. The raw list
     * is cast unchecked and the method always returns true.
     */
    private boolean updateSuggestionsFromCorpora(List corpora) {
        updateSuggestions(query, (List<SearchSource>) corpora);
        return true;
    }

    /**
     * Does nothing without an intent. Otherwise the view model reads its own state from it. It is
     * called from onNewIntent and from onCloudServiceReady.
     */
    private void handleIntent() {
        if (getIntent() == null) {
            return;
        }

        shopViewModel.initFromIntent(this, getIntent());
    }

    /**
     * Listens for the EAN cache refresh and download broadcasts so both adapters rebind. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    private void registerEanReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bn.nook.locker.ean.cache.refreshed");
        filter.addAction("com.bn.nook.download.downloaded_ean");
        ActivityHelper.registerReceiverCompat(this, dataChangedReceiver, filter);
    }

    /**
     * Does nothing on EPD devices. Otherwise it applies a layout manager for the chosen view type,
     * computes the cover width if the current orientation has none yet, updates the inner
     * adapter's view type and cover size, and rebinds everything.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void refreshProductView(LibraryViewType viewType) {
        if (!EpdUtils.isEpdDevice()) {

            int cols = LibraryUtils.getGridColumns(this, viewType, LibrarySection.ALL, false);
            suggestionsRecycler.setLayoutManager(createLayoutManager(this, viewType, cols));
            computeProductWidth(this, suggestionsRecycler.getRecyclerView(), cols);
            int productWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                    ? portraitProductWidth : landscapeProductWidth;
            ProductGridAdapter adapter = (ProductGridAdapter) primarySearchAdapter.getAdapter();
            adapter.setViewType(viewType);
            adapter.setCoverSize(ProductView2.CoverSizeMode.FIX_WIDTH_FIT_COVER, productWidth);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows at most one non-cancelable loading dialog and removes it automatically 5000 ms later.
     * A call while a dialog is up is ignored.
     */
    public void showProgressDialog(Product product) {
        if (dialogFragment != null) {
            return;
        }

        dialogFragment = CustomDialogFragment.showFunctionDialog(getSupportFragmentManager(), "MixedResultsV2Activity", (fragment -> createProgressDialog(fragment)));
        dialogFragment.setCancelable(false);
        getHandler().postDelayed(() -> MixedResultsV2Activity.this.dismissProgressDialog(),
                5000L);
    }


    @Override
    protected int getContentLayoutId() {
        return R.layout.mixed_results_v2;
    }

    /**
     * Exposes the primary adapter's current results to the base class.
     */
    @Override
    protected SearchResults getSuggestions() {
        return primarySearchAdapter.getResults();
    }

    /**
     * Loads fonts and turns font scaling off before the content is used.
     */
    @Override
    protected void initContent(Bundle bundle) {
        FontLoader.load(this);
        FontLoader.setFontScaling(this, false);

    }

    @Override
    protected void updateLoginState(boolean pendingRefresh) {

    }

    /**
     * The product is handed over through the static StackResultsActivity.pendingProduct field
     * instead of intent extras, so it must be set before startActivity.
     */
    @Override
    protected void onProductOpened(Product product) {
        StackResultsActivity.pendingProduct = product;
        startActivity(new Intent(this, StackResultsActivity.class));
    }

    @Override
    public ProductActionListener getWishListManager() {
        return getActionHandler();
    }

    /**
     * The bottom bar is hidden whenever the activity opened in navigating mode.
     */
    @Override
    protected boolean shouldShowBottomBar() {
        return !isNavigating;
    }

    @Override    // com.lorvoro.lib.epdcommon.view.EpdPageInterface
    public void enterFastFlipMode() {
    }

    /**
     * Scrolls to the page after the footer's current one. For example, from page 2 of 3 it scrolls
     * to page 3, and the fragment container appears only if the adapter is still loading more and
     * page 3 equals its span count.
     */
    @Override    // com.lorvoro.lib.epdcommon.view.EpdPageInterface
    public void goNextPage() {
        int currentPage = listFooterView.getPageNumber();
        int pageNumber = currentPage + 1;
        SearchResultsView adapter = (SearchResultsView) primarySearchAdapter;
        adapter.scrollToPosition(suggestionsView, pageNumber);
        fragmentContainer.setVisibility((adapter.isLoadingMore()
                && pageNumber == adapter.getSpanCount()) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Scrolls to the page before the footer's current one and always hides the fragment container.
     */
    @Override    // com.lorvoro.lib.epdcommon.view.EpdPageInterface
    public void goPreviousPage() {
        int currentPage = listFooterView.getPageNumber();
        int pageNumber = currentPage - 1;
        SearchResultsView adapter = (SearchResultsView) primarySearchAdapter;
        adapter.scrollToPosition(suggestionsView, pageNumber);
        fragmentContainer.setVisibility(View.INVISIBLE);
    }


    @Override    // com.lorvoro.lib.epdcommon.view.EpdPageInterface
    public void leaveFastFlipMode() {
    }

    /**
     * Reloads the corpus suggestions and rebinds the primary adapter. It does nothing until
     * setupSearch has created the adapter.
     */
    public void refreshAdapters() {
        if (primarySearchAdapter != null) {
            loadCorpusSuggestions();
            ((RecyclerView.Adapter) primarySearchAdapter.getAdapter()).notifyDataSetChanged();
        }
    }


    /**
     * Rebuilds the search for the new configuration and re-lays the bottom bar for multi-window
     * before calling the base class.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        refreshOnConfigChange();
        addBottomBarInMultiWindow(bottomBar);
        DorvaLia.Companion.scheduleReposition(this);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The order matters here. On EPD devices listFooterView is found before the suggestions
     * wrapper uses it, and setupSuggestionsView runs after setupSearch has been skipped, so the
     * EPD search starts from the layout listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchActivityView = findViewById(R.id.search_activity_view);
        Intent intent = getIntent();
        query = intent.getStringExtra("user_query");
        CrashTracker.leaveBreadcrumb("Search for: " + query);
        registerEanReceiver();
        fromWishlist = getIntent().getBooleanExtra("fromWishlist", false);
        fromGlobalSearch = getIntent().getBooleanExtra("fromGlobalSearch", false);
        resultTypeFromGlobalSearch = getIntent().getIntExtra("result_type_from_global_search", 0);
        // Defaults to true, so the toolbar is shown unless the caller passes false.
        isNavigating = getIntent().getBooleanExtra("search_results", true);
        if (isNavigating) {
            View toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
                toolbar.setVisibility(View.VISIBLE);
                toolbar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(MixedResultsV2Activity.TAG, "ActionBar's title text clicked.");
                        // Clicking the toolbar reruns the intent query through
                        // runIntentQuery(false).
                        runIntentQuery(false);
                    }
                });
            }
            if (!TextUtils.isEmpty(query)) {
                setToolbarQuery(query);
            }
        }


        // The footer, its page callbacks and the key-to-page mapping exist only on EPD devices.
        if (EpdUtils.isEpdDevice()) {
            listFooterView = findViewById(R.id.list_footer_view);
            listFooterView.setPageInterface(this);
            shopViewModel.getKeyDownLiveData().observe(this, this::nextPageKey);
            shopViewModel.getKeyUpLiveData().observe(this, this::previousPageKey);
        }
        shopViewModel.getWishlistReadyLiveData().observe(this, this::startResultsActivity);
        shopViewModel.getDataSyncedLiveData().observe(this, this::showSearchPlaceholder);

        // The library title bar may be absent from the layout. Every later use checks it for null.
        searchLibraryTitle = findViewById(R.id.search_library_title);
        if (searchLibraryTitle != null) {
            libraryTitleView = searchLibraryTitle.findViewById(R.id.title);
            viewTypeToggle = searchLibraryTitle.findViewById(R.id.view_type_toggle);
            viewTypeToggle.setVisibility(View.VISIBLE);
        }

        // Outside wishlist mode the search UI is built. Wishlist mode shows only the wishlist
        // fragment, which is committed below.
        if (!fromWishlist) {
            if (viewTypeToggle != null) {
                viewTypeToggle.setType(LibraryViewType.GRID);
                viewTypeToggle.setOnViewTypeChangeListener(this::onViewTypeChanged);
            }

            // On EPD devices the footer starts at page 1 of 1 and is attached as the recycler's
            // footer view when the recycler is an EpdRecyclerView.
            if (EpdUtils.isEpdDevice()) {
                suggestionsRecycler = new SuggestionsViewWrapper((EpdSuggestionsRecyclerView) findViewById(R.id.suggestions));
                listFooterView.setPageNumber(1);
                listFooterView.setTotalPages(1);

                if (suggestionsRecycler.getRecyclerView() instanceof EpdRecyclerView) {
                    EpdRecyclerView enRecyclerView = (EpdRecyclerView) suggestionsRecycler.getRecyclerView();
                    enRecyclerView.setFooterView(listFooterView);
                }

            } else {
                suggestionsRecycler = new SuggestionsViewWrapper((SuggestionsRecyclerView) findViewById(R.id.suggestions));
                annotationRecycler = new SuggestionsViewWrapper((SuggestionsRecyclerView) findViewById(R.id.annotation_suggestions));
            }

            // Both recyclers are disabled here. Nothing in this class enables them again.
            suggestionsRecycler.setEnabled(false);
            if (annotationRecycler != null) {
                annotationRecycler.setEnabled(false);
            }

            libraryNoResultView = findViewById(R.id.library_no_result);
            fragmentContainer = findViewById(R.id.fragment_container);
            fragmentContainer.setVisibility(View.INVISIBLE);

            // suggestionsHeight is still 0 at this point, because its listener is only added later
            // by setupSuggestionsView. On EPD devices setupSearch is therefore left to the first
            // non-zero layout.
            if (!EpdUtils.isEpdDevice() || (suggestionsHeight > 0)) {
                setupSearch();
            }
            shopViewModel.getSearchResultLiveData().observe(this, this::onSearchEvent);

        } else {
            if (searchLibraryTitle != null) {
                searchLibraryTitle.setVisibility(View.GONE);
            }
            // Wishlist mode commits the wishlist fragment at once. Each results-loaded event then
            // runs setupBottomBar again.
            commitCombinedFragment(false, false);
            shopViewModel.getResultsLoadedLiveData().observe(this, this::setupBottomBar);
        }

        // Runs in wishlist mode as well. Its layout listener only calls setupSearch when
        // suggestionsRecycler exists, which is never the case in wishlist mode.
        if (EpdUtils.isEpdDevice()) {
            setupSuggestionsView();
        }

        setupBottomBar(true);

        // On multi-window mode, size or zone changes, the bottom bar is re-laid. Mode and size
        // changes also report the orientation and window size.
        addStateChangeListener(new SMultiWindowActivity.StateChangeListener() {
            @Override
            public void onModeChanged(boolean isMultiWindow) {
                MixedResultsV2Activity.this.addBottomBarInMultiWindow(MixedResultsV2Activity.this.getBottomBar());
                CommonLaunchUtils.reportOrientation(MixedResultsV2Activity.this, MixedResultsV2Activity.this.getResources().getConfiguration().orientation, getRectInfo().width(),
                        MixedResultsV2Activity.this.getRectInfo().height());
            }

            @Override
            public void onSizeChanged(Rect rect) {
                MixedResultsV2Activity.this.addBottomBarInMultiWindow(MixedResultsV2Activity.this.getBottomBar());
                CommonLaunchUtils.reportOrientation(MixedResultsV2Activity.this, MixedResultsV2Activity.this.getResources().getConfiguration().orientation, getRectInfo().width(),
                        MixedResultsV2Activity.this.getRectInfo().height());
            }

            @Override
            public void onZoneChanged(int newZone) {
                MixedResultsV2Activity.this.addBottomBarInMultiWindow(MixedResultsV2Activity.this.getBottomBar());
            }
        });
    }

    /**
     * Runs the base class first, then clears the product cursor cache, detaches both wrappers from
     * their adapters and unregisters the search observers. Failure to unregister
     * dataChangedReceiver is swallowed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ProductHelper.clearProductCursorCache();
        if (suggestionsRecycler != null) {
            suggestionsRecycler.setAdapter(null);
            suggestionsRecycler.setSuggestionsAdapter2(null);
        }

        if (annotationRecycler != null) {
            annotationRecycler.setAdapter(null);
            annotationRecycler.setSuggestionsAdapter2(null);
        }

        unregisterSearchObservers();

        try {
            unregisterReceiver(dataChangedReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent();
    }

    /**
     * Home finishes with RESULT_OK and records "All Types" before the finish transition. Clear
     * runs searchShop with an empty query, mode 2 in wishlist mode and 3 otherwise, and then
     * finishes. Every item except home also reaches the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
            AnalyticsManager.getSearchData().mAction = "All Types";
            CommonLaunchUtils.finishTransition(this);
            return true;
        } else if (itemId == R.id.action_search) {
            if (fromWishlist) {
                item.setTitle("SearchWishlist");
            }
            AnalyticsManager.getSearchData().mAction = "Newspapers";
        } else if (itemId == R.id.action_clear) {
            if (fromWishlist) {
                searchShop("", 2);
            } else {
                searchShop("", 3);
            }
            finish();
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Pairs with the registration in onResume. Skipping either call would leave the receiver
     * registered, or unregister one that was never registered, which Android rejects.
     */
    @Override
    public void onPause() {
        unregisterReceiver(statusRefreshReceiver);
        super.onPause();
    }

    /**
     * These three items are always removed. The toolbar is only styled once the view model reports
     * search as ready.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.removeItem(R.id.clear_browse_history);
        menu.removeItem(R.id.action_wishlists);
        menu.removeItem(R.id.action_refresh);
        if (!shopViewModel.isSearchReady()) {
            return super.onPrepareOptionsMenu(menu);
        }
        styleToolbar();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Lets the view model handle the intent as an activity result, titles the screen with the
     * query in navigating mode, refreshes the adapters and registers the status receiver. Outside
     * wishlist mode it also starts a full suggestion reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        shopViewModel.handleActivityResult(this, getIntent());
        String query = getIntent().getStringExtra("user_query");
        if (isNavigating) {
            setTitle(query);
        }

        refreshAdapters();
        IntentFilter filter = new IntentFilter("action_refresh_status");
        ActivityHelper.registerReceiverCompat(this, statusRefreshReceiver, filter);

        if (!fromWishlist) {
            reloadSuggestions();
        }
    }

    @Override    // com.lorvoro.lib.epdcommon.view.EpdPageInterface
    public void setCurrentPage(int pageNumber) {
    }

    @Override    // com.lorvoro.lib.epdcommon.view.EpdPageInterface
    public void setTotalPages(int totalPages) {
    }

    // ProductActionListener callback
    @Override
    public void onProductAction(boolean isEmptyCell, boolean longPress, int position, Product product) {
        if (!isEmptyCell) {
            AnalyticsManager.getInstance().pdpData.mShopSection = "LS";
            handleSuggestionClick(position, product, longPress);
        }
    }

    /**
     * Once the cloud service is ready, its credentials go to the view model, the intent is handled
     * again and the options menu is rebuilt.
     */
    @Override
    protected void onCloudServiceReady() {
        shopViewModel.setCredentials(getCloudService());
        handleIntent();
        this.invalidateOptionsMenu();
    }

    private SuggestionsViewWrapper getSuggestionsRecycler() {
        return suggestionsRecycler;
    }

    private EpdListFooterView getListFooterView() {
        return listFooterView;
    }

    /**
     * Sets the query as the toolbar title text at the search_text_size dimension in pixels. It
     * does nothing when the toolbar has no title view.
     */
    private void setToolbarQuery(String query) {
        if (toolbarTitle != null) {
            toolbarTitle.setText(query);
            toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.search_text_size));
        }
    }

    private View getFragmentContainer() {
        return fragmentContainer;
    }

    /**
     * The layout listener records the suggestions view height on every layout until it is
     * non-zero, then removes itself. So setupSearch and the first load run once on EPD devices.
     * Touches go to the gesture session, which setupGestures creates.
     */
    private void setupSuggestionsView() {
        suggestionsView = findViewById(R.id.suggestions);
        suggestionsView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                suggestionsHeight = v.getHeight();
                if (getSuggestionsHeight() != 0) {
                    v.removeOnLayoutChangeListener(this);
                    if (EpdUtils.isEpdDevice() && (suggestionsRecycler != null)) {
                        setupSearch();
                        loadCorpusSuggestions();
                    }
                }
            }
        });
        suggestionsView.setOnTouchListener((v, event) -> onSuggestionTouch(v, event));
        setupGestures();
    }

    /**
     * Builds the gesture listener held by the view model. Single taps are passed to the view model
     * only while a volume key is held. A fling with negative vertical velocity, meaning upward,
     * turns to the next page, and any other fling turns back. A synthetic tap at the fling's end
     * point follows. Flings are always consumed.
     */
    private void setupGestures() {
        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (MixedResultsV2Activity.this.isVolumeKeyDown()) {
                    MixedResultsV2Activity.this.shopViewModel.setMotionEvent(event);
                    return false;
                }
                return false;
            }

            // Sends a synthetic tap to the suggestions list at the event position
            private void simulateTap(MotionEvent event) {
                // downEvent and upEvent are dispatched 100 ms apart at the same point and recycled
                // afterwards, since obtained events come from a shared pool.
                long sdown = SystemClock.uptimeMillis();
                long sup = sdown + 100;
                MotionEvent downEvent = MotionEvent.obtain(sdown, sdown, 0, event.getX(), event.getY(), 0);
                MixedResultsV2Activity.this.getSuggestionsView().dispatchTouchEvent(downEvent);
                MotionEvent upEvent = MotionEvent.obtain(sup, sup, 1, event.getX(), event.getY(), 0);
                MixedResultsV2Activity.this.getSuggestionsView().dispatchTouchEvent(upEvent);
                downEvent.recycle();
                upEvent.recycle();
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                if (MixedResultsV2Activity.this.getListFooterView() != null) {
                    if (velocityY < 0.0f) {
                        MixedResultsV2Activity.this.getListFooterView().onNextPageKeyEvent(null);
                    } else {
                        MixedResultsV2Activity.this.getListFooterView().onPreviousPageKeyEvent(null);
                    }
                    simulateTap(event2);
                    return true;
                }
                return true;
            }
        };

        shopViewModel.setSession(new GestureDetectorWrapper(NookApplication.getContext(), listener));
    }

    private EpdSuggestionsRecyclerView getSuggestionsView() {
        return suggestionsView;
    }

    private int getSuggestionsHeight() {
        return suggestionsHeight;
    }

    /**
     * Loads the query twice, once for each adapter, and opens each result. An adapter takes the
     * new set when its current results are null or not equal to it, and the replaced set is closed
     * 10000 ms later on handler3 instead of at once. A set no adapter takes is closed immediately.
     * On EPD devices listSearchAdapter is null, so the second set is always closed right away.
     */
    protected void updateSuggestions(String filter, List<SearchSource> corporaToQuery) {
        Log.d(TAG, "updateSuggestions: query = " + filter
                + ", corporaToQuery = " + corporaToQuery);

        SearchResults suggestions = getSearchManager().getSuggestionLoader()
                .load(filter, corporaToQuery);
        Log.d(TAG, "updateSuggestions: Got suggestions = " + suggestions);

        suggestions.open();
        if ((primarySearchAdapter != null)
                && ((primarySearchAdapter.getResults() != null && !(primarySearchAdapter.getResults()).equals(suggestions))
                || (primarySearchAdapter.getResults() == null))) {
            // suggestions really changed, update the adapter
            SearchResults oldSuggestions = primarySearchAdapter.getResults();
            if (oldSuggestions != null) {
                handler3.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        oldSuggestions.close();
                    }
                }, 10000);
            }
            primarySearchAdapter.setResults(suggestions);
        } else {
            // not refreshing, close the suggestions
            suggestions.close();
        }

        SearchResults suggestions2 = getSearchManager().getSuggestionLoader()
                .load(filter, corporaToQuery);
        suggestions2.open();
        if ((listSearchAdapter != null)
                && ((listSearchAdapter.getResults() != null && !(listSearchAdapter.getResults()).equals(suggestions2))
                || (listSearchAdapter.getResults() == null))) {
            // suggestions really changed, update the adapter
            SearchResults oldSuggestions = listSearchAdapter.getResults();
            if (oldSuggestions != null) {
                handler3.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        oldSuggestions.close();
                    }
                }, 10000);
            }
            listSearchAdapter.setResults(suggestions2);
        } else {
            suggestions2.close();
        }
    }

    /**
     * Does nothing once a fragment tagged "combinded_fragment" exists, so only the first call's
     * flags reach the fragment. Wishlist mode adds the wishlist fragment with the query and hides
     * the results container and footer. Otherwise the results container gets a
     * HorizontalResultsV2Fragment built from the two flags. commitAllowingStateLoss lets observers
     * commit even after state has been saved.
     */
    private void commitCombinedFragment(boolean libraryHasResults, boolean annotationHasResults) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("combinded_fragment");
        if (fragment == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (fromWishlist) {
                WishlistSearchV2Fragment wishlistSearchFragment = new WishlistSearchV2Fragment();
                Bundle wishlistArguments = new Bundle();
                wishlistArguments.putString("keyword_query", query);
                wishlistSearchFragment.setArguments(wishlistArguments);
                wishlistSearchFragment.setLayoutType(LibraryViewType.GRID, true);
                transaction.add(R.id.wishlist_fragment_container, wishlistSearchFragment, "combinded_fragment");
                findViewById(R.id.fragment_container).setVisibility(View.GONE);
                if (listFooterView != null) {
                    listFooterView.setVisibility(View.GONE);
                }
            } else {
                Fragment resultsFragment = new HorizontalResultsV2Fragment();
                Bundle arguments = HorizontalResultsV2Fragment.newInstance(libraryHasResults, annotationHasResults);

                resultsFragment.setArguments(arguments);
                transaction.replace(R.id.fragment_container, resultsFragment, "combinded_fragment");
            }

            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Resets the search manager, marks search as active and shows the progress view, which
     * primaryObserver hides when results arrive.
     */
    private void beginSuggestionLoad() {
        SearchManager searchManager = getSearchManager();
        searchManager.reset();
        searchManager.setSearchActive(true);
        suggestionProgress = findViewById(R.id.suggestion_progress);
        suggestionProgress.setVisibility(View.VISIBLE);
    }

    private View getSuggestionProgress() {
        return suggestionProgress;
    }

    /**
     * The Boolean argument is not read. The bar is marked with the shop target in wishlist mode
     * and the library target otherwise, then handed to the message lifecycle receiver.
     */
    private void setupBottomBar(Boolean resultsLoaded) {
        bottomBar = findViewById(R.id.bottom_bar);
        bottomBar.setVisibility(View.VISIBLE);
        if (fromWishlist) {
            bottomBar.setSelected(TargetConfiguration.Target.HOMEHUB_SHOP);
        } else {
            bottomBar.setSelected(TargetConfiguration.Target.LIBRARY);
        }
        MessageLifecycleBroadcastReceiver.build(this, NookApplication.getContext(), bottomBar);
    }

    private BottomBarLayout getBottomBar() {
        return bottomBar;
    }

    private Handler getHandler() {
        return handler3;
    }

    private TextView getLibraryNoResultView() {
        return libraryNoResultView;
    }

    private TextView getLibraryTitleView() {
        return libraryTitleView;
    }

    private ViewGroup getSearchLibraryTitle() {
        return searchLibraryTitle;
    }

    /**
     * When data is synced and the library no-result view is showing, it only hides the suggestions
     * list and returns. In every other case, including a null or false value, it makes the search
     * activity view visible.
     */
    private void showSearchPlaceholder(Boolean dataIsSynced) {
        if ((searchActivityView != null)
                && ((dataIsSynced != null) && dataIsSynced)) {
            if (libraryNoResultView != null && libraryNoResultView.getVisibility() == View.VISIBLE) {
                suggestionsRecycler.setVisibility(View.GONE);
                return;
            }
        }
        searchActivityView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the progress state, clears any allowed source restriction, reloads the suggestion
     * provider and then loads the query against the corpora.
     */
    private void reloadSuggestions() {
        beginSuggestionLoad();
        getSearchManager().getSearchSettings().setAllowedSourceName(null);
        getSearchManager().getSuggestionProvider().reload();
        loadCorpusSuggestions();
    }

    /**
     * Clears the primary results in the way its type requires and rebuilds the search. On non-EPD
     * devices listSearchAdapter is also set, so setupSearch and loadCorpusSuggestions run a second
     * time.
     */
    private void refreshOnConfigChange() {
        if (primarySearchAdapter != null) {
            if (primarySearchAdapter instanceof ProductSuggestionsAdapter) {
                primarySearchAdapter.setResults(null);
            } else if (primarySearchAdapter instanceof SearchResultsView) {
                ((SearchResultsView) primarySearchAdapter).reset();
            }
            setupSearch();
            loadCorpusSuggestions();
        }

        if (listSearchAdapter != null) {
            listSearchAdapter.setResults(null);
            setupSearch();
            loadCorpusSuggestions();
        }
    }

    private SearchResultsSource getPrimarySearchAdapter() {
        return primarySearchAdapter;
    }

    private SearchResultsSource getListSearchAdapter() {
        return listSearchAdapter;
    }


    /**
     * Cancels whatever the search task runner still has pending, then runs
     * updateSuggestionsFromCorpora with the cached corpus list.
     */
    private void loadCorpusSuggestions() {
        SearchManager sm = getSearchManager();
        sm.getTaskRunner().cancelPendingTasks();
        this.runWithCorpora((corpora) -> MixedResultsV2Activity.this.updateSuggestionsFromCorpora(corpora));
    }

    /**
     * Rebinds whichever adapters exist when an EAN broadcast arrives, without loading new results.
     */
    private class DataChangedReceiver extends BroadcastReceiver {
        private DataChangedReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getPrimarySearchAdapter() != null) {
                ((RecyclerView.Adapter) getPrimarySearchAdapter().getAdapter()).notifyDataSetChanged();
            }
            if (getListSearchAdapter() != null) {
                ((RecyclerView.Adapter) getListSearchAdapter().getAdapter()).notifyDataSetChanged();
            }
        }
    }
}
