/*
 * Keeps the shop screen's state and passes the screen's filter, language, sort, wishlist and
 * product choices to a ShopSearchManager, which is created in the constructor and given the
 * searchResult and inStoreState holders. Most choices change the manager's query and then call
 * triggerReload, which raises reloadRequested and shouldRefresh; refreshSearch and resetSearch
 * re-run the search directly. Construction also starts two background loads, and the product
 * load's result fills the wishlist names and current wishlist through handleWishlistResult.
 * Broadcasts and ProfileContract changes become LiveData values or a reload.
 */
package com.lorvoro.lib.shop.V2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModel;

import analytics.AnalyticsEvent;
import analytics.AnalyticsHelper;

import app.model.ProductLoadTask;
import app.model.ProfileContract;
import app.model.ProfileHelper;

import com.bn.cloud.CloudRequestService;
import com.bn.gpb.search.GpbSearch;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.product.SmartProductCursor;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.InStoreUtils;
import com.bn.nook.util.ConnectivityWatcher;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.lib.library.alltitles.LibraryItemCheckTask;

import java.util.ArrayList;
import java.util.List;

import com.lorvoro.cloudcall.CloudRequestError;

import gesture.GestureDetectorWrapper;

import com.lorvoro.app.lib.R;

import settings.Dates;
import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.library.LibraryPreferences;

import com.bn.nook.model.ShopQuery;
import com.lorvoro.usage.AnalyticsManager;

/**
 * Screen state for the shop: exposes LiveData to the UI and sends search work to ShopSearchManager,
 * which writes searchResult and inStoreState itself. The receivers and the content observer are
 * registered on ON_CREATE and removed on ON_DESTROY, so the owner must observe this object for
 * both events.
 */
public class ShopViewModel extends ViewModel implements LifecycleObserver {

    // Data holder for in store state transitions
    public static class InStoreState {
        public boolean connected;
        /** The same state as the end of a wishlist removal, as the result screens read it. */
        public boolean removed;

        /**
         * Both flags start from the same argument.
         */
        public InStoreState(boolean connected) {
            this.connected = connected;
            this.removed = connected;
        }
    }

    // Data holder for search results transitions
    public static class SearchResult {
        public final ShopQuery product;
        public final boolean hasResults;

        public final Cursor cursor;

        public final CloudRequestError extra;

        /** hasResults and extra under the names some result screens read. */
        public final boolean hasResult;
        public final CloudRequestError error;

        /**
         * Each alias takes the same argument as its pair, so hasResult always equals hasResults
         * and error always equals extra; cursor may be null, as refreshSearch passes it while a
         * query is re-run.
         */
        public SearchResult(ShopQuery product, boolean hasResults, Cursor cursor, CloudRequestError extra) {
            this.product = product;
            this.hasResults = hasResults;
            this.cursor = cursor;
            this.extra = extra;
            this.hasResult = hasResults;
            this.error = extra;
        }
    }

    // Data holder of a product opened from the results, for the search report
    public static class LocalyticsProduct {
        public final int position;
        public final int productType;
        public final String productEan;
        public final String productAuthor;
        public final String productTitle;
        public final String productPublisher;
        public final String subscriptionEan;

        public LocalyticsProduct(int position, int productType, String productEan, String productAuthor,
                                 String productTitle, String productPublisher, String subscriptionEan) {
            this.position = position;
            this.productType = productType;
            this.productEan = productEan;
            this.productAuthor = productAuthor;
            this.productTitle = productTitle;
            this.productPublisher = productPublisher;
            this.subscriptionEan = subscriptionEan;
        }
    }

    private final String TAG = "ShopViewModel";


    /**
     * Written by connectionReceiver on either in-store broadcast, with the state read from
     * InStoreUtils.
     */
    private final MutableLiveData<Boolean> inStoreConnected = new MutableLiveData<>();
    /**
     * Raised by notifyCacheRefreshed when the locker EAN cache broadcast arrives.
     */
    private final MutableLiveData<Boolean> cacheRefreshed = new MutableLiveData<>();
    private final MutableLiveData<Boolean> profileSwitched = new MutableLiveData<>();

    /**
     * Raised by triggerReload with setValue and by catalogObserver through postValue, which may be
     * called from any thread.
     */
    private final MutableLiveData<Boolean> reloadRequested = new MutableLiveData<>();
    private final MutableLiveData<Boolean> syncing = new MutableLiveData<>();
    private final MutableLiveData<Boolean> wishlistDefault = new MutableLiveData<>();

    /**
     * Shared with ShopSearchManager from initialize; refreshSearch also writes it directly, with
     * an empty result, before re-running a query.
     */
    private final MutableLiveData<SearchResult> searchResult = new MutableLiveData<>();

    /**
     * Handed to ShopSearchManager in initialize; no method in this class sets it.
     */
    private final MutableLiveData<InStoreState> inStoreState = new MutableLiveData<>();
    private final MutableLiveData<Boolean> refreshTrigger = new MutableLiveData<>();
    /**
     * The current query's page type; its string form is the key for the stored view type in
     * getCatalogEntry, hasViewTypeSetting and updateViewMode, and a null value gives the key
     * "null".
     */
    private final MutableLiveData<ShopQuery.QueryType> wishlistSelection = new MutableLiveData<>();
    /**
     * Starts empty so setDefaultViewType can fill it once; initFromIntent forces LIST for search
     * mode 3 and updateViewMode stores the user's choice.
     */
    private final MutableLiveData<LibraryViewType> viewMode = new MutableLiveData<>();
    private final MutableLiveData<KeyEvent> keyDown = new MutableLiveData<>();
    private final MutableLiveData<KeyEvent> keyUp = new MutableLiveData<>();
    private final MutableLiveData<MotionEvent> motionEvent = new MutableLiveData<>();

    // One-shot events
    private final MutableLiveData<Boolean> wishlistReady = new MutableLiveData<>();
    private final MutableLiveData<Boolean> resultsLoaded = new MutableLiveData<>();
    private final MutableLiveData<Boolean> pendingRefresh = new MutableLiveData<>();
    private final MutableLiveData<Boolean> dataSynced = new MutableLiveData<>();
    private final MutableLiveData<Boolean> searchInProgress = new MutableLiveData<>();

    // Display data
    private final MutableLiveData<List<String>> filterLabels = new MutableLiveData<>();
    private final MutableLiveData<String> searchQuery = new MutableLiveData<>();
    private final MutableLiveData<String> searchHint = new MutableLiveData<>();
    private final MutableLiveData<String> resultsTitle = new MutableLiveData<>();
    private final MutableLiveData<String> wishlistTitle = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loadingIndicator = new MutableLiveData<>();


    /**
     * Set by setRefreshing or by a price-change error broadcast in syncReceiver, cleared in
     * onDestroy, and only read through isRefreshing.
     */
    private boolean refreshing = false;
    /**
     * Raised by every triggerReload and cleared by onSyncComplete and by catalogObserver when it
     * posts its own reload.
     */
    private boolean shouldRefresh = false;
    /**
     * Starts true; resetSearch and refreshSearch set it back to true and resetSelection clears it.
     */
    private boolean newSearch = true;
    // Indexes of selection
    private int catalogFilterIndex = 0;
    /**
     * One index picks both the search language from Dates.LANGUAGES and the label from
     * language_array, so both must list languages in the same order; 0 counts as no language
     * filter.
     */
    private int languageIndex = 0;
    /**
     * Index into Dates.SORT_ORDER_NAMES and sort_array for non-wishlist searches; wishlists use
     * wishlistSortIndex, saved per wishlist id.
     */
    private int sortIndex = 0;
    private int wishlistSortIndex = 0;
    // helper to know what we are filtering
    private int lastFilterType = -1;


    /**
     * Created in initialize before any call that delegates to it, since getWishlistId and most
     * getters read through it.
     */
    private ShopSearchManager searchModel;
    private GestureDetectorWrapper session;
    /**
     * Replaced and cancelled by startWishlistLoad; its callback only drives loadingIndicator.
     */
    private LibraryItemCheckTask wishlistLoadTask;
    /**
     * The product load whose result handleWishlistResult reads; startCatalogLoad and
     * cancelPendingLoad cancel it.
     */
    private ProductLoadTask loadTask;

    private Point lastPoint = null;
    private ConnectivityWatcher connectivityChecker;
    private LibraryPreferences passcodePrefs;

    /**
     * Chosen in handleWishlistResult: the account matching the search model's wishlist id wins,
     * else the current profile's account; it keeps its earlier value when neither matches.
     */
    private ProfileHelper.AccountState currentWishlist;
    private String emptyStateMessage;
    /**
     * Null until the first product load with a non-zero account id finishes; it then holds
     * AccountState items in the order the load returned them.
     */
    private List wishlists;
    // Add the analytics helper
    private AnalyticsHelper analytics;


    /**
     * initialize runs after all field initializers, so the receivers, observer and LiveData fields
     * already exist when it starts the loads.
     */
    public ShopViewModel() {
        initialize();
    }


    /**
     * Picks the filter list by the same two feature checks as getFilterLabels and
     * selectCatalogFilter, so the index lines up with the shown labels. The loop does not stop at
     * a match, so the last matching index wins; when no entry equals type the index keeps its
     * earlier value, and entries of -1 are skipped, so a type of -1 never matches.
     */
    private void resolveFilterIndex(int type) {
        final int[] filterList = NookApplication.hasFeature(65) && NookApplication.hasFeature(77)
                ? Dates.FULL_FILTER_TYPES : Dates.BASIC_FILTER_TYPES;
        for (int i = 0; i < filterList.length; i++) {
            if (filterList[i] != -1 && filterList[i] == type) {
                catalogFilterIndex = i;
            }

        }
    }

    /**
     * searchModel must exist before wishlistSortIndex is read, because getWishlistId asks it for
     * the id; the sort index is then loaded for that id, the language index is read back through
     * Dates, and the cached filter type is cleared.
     */
    private void initialize() {

        connectivityChecker = new ConnectivityWatcher(NookApplication.getContext());
        searchModel = new ShopSearchManager(searchResult, inStoreState);
        wishlistSortIndex = Dates.getWishlistSortIndex(NookApplication.getContext(), getWishlistId());
        languageIndex = Dates.getLanguageIndex(NookApplication.getContext());
        lastFilterType = -1;

        // Load Catalog data first
        startCatalogLoad();
        // Load Wishlist data
        startWishlistLoad();
        // Initialize the analytics helper
        analytics = new AnalyticsHelper();

        // Read by getCatalogEntry, hasViewTypeSetting and updateViewMode.
        passcodePrefs = LibraryApplication.getPreferences();
    }


    /**
     * Turns a finished product load into wishlist state: a non-zero account id gives the list of
     * wishlists and their names, while id 0 falls back to the default title and raises
     * wishlistDefault. The result is closed and requestRefresh raised only for a non-null result;
     * onPreExecute passes null, which returns at once.
     */
    private void handleWishlistResult(ProductLoadTask.ProductLoadResult result) {
        if (result == null) return;

        Context context = NookApplication.getContext();
        if (result.account.getId() != 0) {

            // Show wishlist title
            wishlistTitle.setValue(result.getTitle());

            // A single-profile account replaces the list with itself, so one wishlist is offered
            // even if the load returned others.
            if (result.account.isSingleProfile()) {
                result.accounts.clear();
                result.accounts.add(result.account);
            }

            // Fetched once, before the loop, so every item is compared with the same id.
            long currentWishlistId = ProfileHelper.getCurrentProfile(context.getContentResolver()).getId();

            ProfileHelper.AccountState currentlySelected = null;
            List<String> choices = new ArrayList<>();

            wishlists = new ArrayList<>();
            for (ProfileHelper.AccountState item : result.accounts) {
                wishlists.add(item);
                choices.add(item.getName());

                // Both checks run for every item, so if several items match, the last one is kept.
                if (getWishlistId() == item.getId())
                    currentlySelected = item;

                if (currentWishlistId == item.getId())
                    currentWishlist = item;
            }

            // A match on the search model's wishlist id overrides the current-profile match from
            // the loop.
            if (null != currentlySelected)
                currentWishlist = currentlySelected;

            if (null != currentWishlist) {
                // The my_wishlist branch is reached only when currentWishlist kept a value from an
                // earlier load and this load returned no accounts, since a match in the loop means
                // the list is not empty.
                if (result.accounts.size() > 0) {
                    showWishlistTitle(context.getString(R.string.users_wishlist, currentWishlist.getName()));
                } else {
                    showWishlistTitle(context.getString(R.string.my_wishlist));
                }
            }
        } else {
            // showWishlistTitle passes the title on only during a wishlist search.
            showWishlistTitle(context.getString(R.string.my_wishlist));
            setWishlistDefault(true);
        }

        // Closed before requestRefresh, so observers of the refresh see the state above already
        // set.
        result.close();
        requestRefresh();
    }


    private void postLoading(boolean loading) {
        loadingIndicator.setValue(loading);
    }

    /**
     * An earlier task is cancelled first and the field then points only at the new one.
     */
    private void startWishlistLoad() {
        if (wishlistLoadTask != null) {
            wishlistLoadTask.cancel(true);
        }
        wishlistLoadTask = new LibraryItemCheckTask(loading -> postLoading(loading));
        wishlistLoadTask.execute();
    }

    /**
     * Re-runs the current query with the first entry of Dates.LANGUAGES whatever languageIndex
     * holds, and without posting an empty result first; does nothing until the search model is
     * ready. The sort index comes from the wishlist or catalog setting by search mode.
     */
    public synchronized void resetSearch() {
        if (isSearchReady()) {
            newSearch = true;
            searchModel.setLanguage(Dates.LANGUAGES[0]);
            if (isWishlistSearch()) {
                searchModel.runSearch(wishlistSortIndex);
            } else {
                searchModel.runSearch(sortIndex);
            }
        }

    }

    /**
     * Unlike resetSearch, first posts an empty SearchResult for the current product, with
     * hasResults false and no cursor, then re-runs with the selected language. Called by
     * onSyncComplete and setCloudService; ignored while the search model is not ready.
     */
    public synchronized void refreshSearch() {
        if (isSearchReady()) {
            newSearch = true;
            searchResult.setValue(new SearchResult(searchModel.getProduct(), false, null, null));
            searchModel.setLanguage(Dates.LANGUAGES[languageIndex]);
            if (isWishlistSearch()) {
                searchModel.runSearch(wishlistSortIndex);
            } else {
                searchModel.runSearch(sortIndex);
            }
        }

    }

    /**
     * Needs a selected product; the count comes from it, while the filter and language labels come
     * from the helpers below, which give the wishlist label and an empty language in wishlist
     * mode.
     */
    public String getResultsFooterText() {
        Context context = NookApplication.getContext();
        return context.getString(R.string.results_footer_text, getSelectedProduct().getCount(), getCurrentFilterLabel(), getCurrentLanguage());
    }

    public void setMotionEvent(MotionEvent ev) {
        motionEvent.setValue(ev);

    }

    public GestureDetectorWrapper getSession() {
        return session;
    }

    public void setRefreshing(boolean flag) {
        refreshing = flag;

    }

    public LiveData<Boolean> getSearchInProgress() {
        return searchInProgress;
    }

    public void setSession(GestureDetectorWrapper session) {
        this.session = session;

    }

    public LiveData<String> getSearchQueryLiveData() {
        return searchQuery;
    }

    /**
     * Triggers a reload only when the flag changes from true to false in search mode 3; a missing
     * value counts as false, so a first call with false triggers nothing. The new value is posted
     * in every case.
     */
    public void setSearchInProgress(boolean flag) {
        if (isSearchingNow() != flag) {
            if (searchModel.getSearchMode() == 3) {
                if (!flag) {
                    triggerReload();
                }
            }
        }

        searchInProgress.setValue(flag);

    }

    public LiveData<Boolean> getInStoreConnected() {
        return inStoreConnected;
    }

    public void setSearchQuery(String search) {
        searchQuery.setValue(search);
    }

    public int getLanguageIndex() {
        return languageIndex;
    }

    public void setInStoreConnected(boolean connected) {
        inStoreConnected.setValue(connected);
    }

    /**
     * Loads the array from resources on each call.
     */
    public String[] getLanguageArray() {
        int languageArrId = R.array.language_array;
        return NookApplication.getContext().getResources().getStringArray(languageArrId);
    }


    public void setSyncing(boolean b) {
        syncing.setValue(b);
    }

    /**
     * Returns the cached filter type once set. Otherwise it derives one: 0 when a catalog filter
     * is chosen, else 1 when a language is chosen, else 0; for example catalogFilterIndex 2 and
     * languageIndex 1 give 0. The value stays cached until selectLanguage or selectCatalogFilter
     * change it.
     */
    public int getSelectedFilterIndex() {
        if (lastFilterType != -1) {
            return lastFilterType;
        }
        if (catalogFilterIndex > 0) {
            lastFilterType = 0;
        } else if (languageIndex > 0) {
            lastFilterType = 1;
        }
        if (lastFilterType == -1) {
            lastFilterType = 0;
        }
        return lastFilterType;

    }

    /**
     * Returns false and changes nothing while the search model is not ready. A positive index
     * makes the language the remembered filter type (1); index 0 clears it so
     * getSelectedFilterIndex derives it again. i must be a valid index into Dates.LANGUAGES.
     */
    public boolean selectLanguage(int i) {
        if (!searchModel.isReady()) return false;
        if (i > 0) {
            lastFilterType = 1;
        } else {
            lastFilterType = -1;
        }
        languageIndex = i;
        // Stored through Dates with a context as well, which is what initialize reads back through
        // Dates.getLanguageIndex.
        Dates.setLanguageIndex(i);
        Dates.saveLanguageIndex(NookApplication.getContext(), languageIndex);

        searchModel.setLanguage(Dates.LANGUAGES[languageIndex]);
        triggerReload();
        return true;
    }

    public int getCatalogFilterIndex() {
        return catalogFilterIndex;
    }

    /**
     * Raised by handleWishlistResult after a load has been applied.
     */
    public void requestRefresh() {
        refreshTrigger.setValue(true);
    }

    /**
     * Both feature checks must pass for the first array; the same test picks FULL_FILTER_TYPES
     * elsewhere, so label i describes filter type i.
     */
    public String[] getFilterLabels() {
        int filterArrId = R.array.filter_without_catalogs_with_free_array;
        if (!NookApplication.hasFeature(65) ||
                !NookApplication.hasFeature(77))
            filterArrId = R.array.filter_without_catalogs_audiobook_with_free_array;

        return NookApplication.getContext().getResources().getStringArray(filterArrId);
    }

    public LiveData<Boolean> getProfileSwitchedLiveData() {
        return profileSwitched;
    }

    public void setProfileSwitched(boolean connected) {
        profileSwitched.setValue(connected);
    }

    public LiveData<Boolean> getReloadLiveData() {
        return reloadRequested;
    }

    /**
     * Only raises flags; no search runs here, so the reload rests on observers of reloadRequested
     * or callers of isShouldRefresh.
     */
    public void triggerReload() {
        reloadRequested.setValue(true);
        shouldRefresh = true;
    }

    public LiveData<KeyEvent> getKeyDownLiveData() {
        return keyDown;
    }

    public void setKeyDown(KeyEvent evt) {
        keyDown.setValue(evt);
    }

    public LiveData<KeyEvent> getKeyUpLiveData() {
        return keyUp;
    }

    public void setKeyUp(KeyEvent evt) {
        keyUp.setValue(evt);
    }

    public List<ProfileHelper.AccountState> getWishlists() {
        return wishlists;
    }

    /**
     * Returns false and changes nothing while the search model is not ready; otherwise a positive
     * index makes catalog the remembered filter type (0) and index 0 clears it.
     */
    public boolean selectCatalogFilter(int i) {
        if (!searchModel.isReady()) return false;

        if (i > 0) {
            lastFilterType = 0;
        } else {
            lastFilterType = -1;
        }

        catalogFilterIndex = i;

        final int[] filterList;
        boolean hasEpubFeature = NookApplication.hasFeature(65) && NookApplication.hasFeature(77);
        if (hasEpubFeature) {
            filterList = Dates.FULL_FILTER_TYPES;
        } else {
            filterList = Dates.BASIC_FILTER_TYPES;
        }

        Dates.setFilterIndex(catalogFilterIndex);
        // i must be a valid index into the chosen list, or this lookup throws.
        searchModel.setFilterType(filterList[catalogFilterIndex]);
        searchModel.setFreeOnly(false);

        // Index 4 with both features, or 3 without, is a free-only choice: the filter type at
        // index 0 is used with free-only on. For example i = 4 with both features sets
        // FULL_FILTER_TYPES[0] and free-only true; any other i leaves free-only off.
        if (hasEpubFeature) {
            if (i == 4) {
                searchModel.setFilterType(filterList[0]);
                searchModel.setFreeOnly(true);
            }
        } else {
            if (i == 3) {
                searchModel.setFilterType(filterList[0]);
                searchModel.setFreeOnly(true);
            }
        }
        triggerReload();
        return true;
    }

    /**
     * Delegates, so it works only after initialize has created the search model.
     */
    public long getWishlistId() {
        return searchModel.getWishlistId();
    }

    public void setWishlistEnabled(boolean flag) {
        searchModel.setWishlistEnabled(flag);
    }

    public LiveData<SearchResult> getSearchResultLiveData() {
        return searchResult;
    }

    public void setStartIndex(int index) {
        searchModel.setStartIndex(index);
    }

    public LiveData<ShopQuery.QueryType> getPageTypeLiveData() {
        return wishlistSelection;
    }

    public void setOwnedOnly(boolean ownedOnly) {
        searchModel.setOwnedOnly(ownedOnly);
    }

    public LiveData<Boolean> getWishlistDefaultLiveData() {
        return wishlistDefault;
    }

    /**
     * Ignored unless the search is a wishlist search, so handleWishlistResult's titles reach the
     * model only in that mode.
     */
    public void showWishlistTitle(String title) {
        if (isWishlistSearch()) {
            searchModel.setWishlistTitle(title);
        }
    }

    public ShopQuery getSelectedProduct() {
        return searchModel.getProduct();
    }

    public void setSearchMode(int searchMode) {
        searchModel.setSearchMode(searchMode);
    }

    public LiveData<List<String>> getFilterLabelsLiveData() {
        return filterLabels;
    }

    /**
     * The stored sort index is reloaded for the new id, so each wishlist keeps its own sort.
     */
    public void setWishlistId(long id) {
        searchModel.setWishlistId(id);
        wishlistSortIndex = Dates.getWishlistSortIndex(NookApplication.getContext(), id);
    }

    public LiveData<Boolean> getResultsLoadedLiveData() {
        return resultsLoaded;
    }

    public void setSelectedWishlist(ShopQuery.QueryType catalogEntry) {
        wishlistSelection.setValue(catalogEntry);
    }

    public LiveData<Boolean> getDataSyncedLiveData() {
        return dataSynced;
    }

    public void setAutoSync(boolean sync) {
        searchModel.setAutoSync(sync);
    }

    public LiveData<Boolean> getWishlistReadyLiveData() {
        return wishlistReady;
    }

    public void setWishlistDefault(boolean isDefault) {
        wishlistDefault.setValue(isDefault);
    }



    /**
     * Wishlist searches read the per-wishlist index, others the catalog index.
     */
    public int getSortIndex() {
        if (isWishlistSearch()) {
            return (wishlistSortIndex);
        } else {
            return sortIndex;
        }
    }


    /**
     * Picks the wishlist sort labels in wishlist mode, matching the index getSortIndex returns.
     */
    public String[] getSortLabels() {
        int sortArrId = R.array.sort_array;

        if (isWishlistSearch()) {
            sortArrId = R.array.wishlist_sort_array;
        }

        return NookApplication.getContext().getResources().getStringArray(sortArrId);
    }

    public void setFilterLabels(List<String> filterLabels) {
        this.filterLabels.setValue(filterLabels);
    }

    public void markResultsLoaded() {
        resultsLoaded.setValue(true);
    }

    public LiveData<String> getResultsTitleLiveData() {
        return resultsTitle;
    }

    public void markDataSynced(boolean importAction) {
        dataSynced.setValue(true);
    }

    public LiveData<LibraryViewType> getViewModeLiveData() {
        return viewMode;
    }

    public void markWishlistReady() {
        wishlistReady.setValue(true);
    }


    /**
     * Reads the stored view type under the current page type's string form.
     */
    public LibraryViewType getCatalogEntry() {
        return passcodePrefs.getViewType(String.valueOf(getPageTypeLiveData().getValue()));
    }

    /** Whether the user chose a view type for this page type, which getCatalogEntry then gives. */
    public boolean hasViewTypeSetting() {
        return passcodePrefs.hasViewType(String.valueOf(getPageTypeLiveData().getValue()));
    }

    public void setPendingRefresh(boolean flag) {
        pendingRefresh.setValue(flag);
    }

    public LiveData<InStoreState> getInStoreStateLiveData() {
        return inStoreState;
    }

    public void setSearchHint(String hint) {
        searchHint.setValue(hint);
    }


    public List<String> getCurrentWishlistItems() {
        return searchModel.getWishlistItems();
    }

    public void setSyncEnabled(boolean flag) {
        searchModel.setSyncEnabled(flag);
    }

    /**
     * A null holder value counts as false.
     */
    public boolean isSearchingNow() {
        return searchInProgress != null ? searchInProgress.getValue() != null ? searchInProgress.getValue() : false : false;
    }

    /**
     * Returns false and changes nothing while the search model is not ready. Non-wishlist searches
     * map sort to a GpbSearch.SortOrder by name and keep the index in memory only; wishlist
     * searches save it for the current wishlist id and leave the model's sort order untouched.
     * Either way a reload is triggered.
     */
    public boolean applySortOrder(int sort) {
        if (!searchModel.isReady()) return false;
        if (!isWishlistSearch()) {
            // valueOf throws if the name at sort is not a SortOrder constant, and the array lookup
            // throws for an index out of range.
            GpbSearch.SortOrder orderBy = GpbSearch.SortOrder.valueOf(Dates.SORT_ORDER_NAMES[sort]);
            searchModel.setSortOrder(orderBy);
            sortIndex = sort;
        } else {
            Dates.saveWishlistSortIndex(NookApplication.getContext(),
                    sort, getWishlistId());
            wishlistSortIndex = sort;
        }
        triggerReload();
        return true;
    }

    public boolean isWishlistLoaded() {
        return searchModel.isWishlistLoaded();
    }

    /** Whether a page of results is being fetched. */
    public boolean isLoadingMore() {
        return searchModel.isUpdating();
    }

    /** Whether the results are a query's first page, not a page added to the shown ones. */
    public boolean isNewSearch() {
        return newSearch;
    }

    /** The number of results a page fetches. */
    public void setPageSize(int size) {
        searchModel.setLimit(size);
    }

    /** Whether the list is the browse history: the titles recently viewed (search mode 3). */
    public boolean isRecentlyViewed() {
        return searchModel.getSearchMode() == 3;
    }

    public void removeFromWishlist(String ean) {
        searchModel.deleteWishlist(ean);
    }

    public void setResultsTitle(String s) {
        resultsTitle.setValue(s);
    }

    public LiveData<Boolean> getLoadingIndicatorLiveData() {
        return loadingIndicator;
    }

    /** The view type that the list takes while none is chosen for it. */
    public void setDefaultViewType(LibraryViewType viewType) {
        // Fills the value only while unset, so a mode set by initFromIntent or updateViewMode is
        // kept.
        if (viewMode.getValue() == null) {
            viewMode.setValue(viewType);
        }
    }

    /**
     * Saved under the current page type, so getCatalogEntry returns it next time for that page
     * type.
     */
    public void updateViewMode(LibraryViewType newViewMode) {
        passcodePrefs.setViewType(String.valueOf(getPageTypeLiveData().getValue()), newViewMode);
        viewMode.setValue(newViewMode);
    }

    public boolean isRefreshing() {
        return refreshing;
    }


    // Analytics methods
    public void logEvent(String page, AnalyticsEvent event) {
        // Every event is logged; for the page named Magazines a page event is also sent, with page
        // fields from a newly created ShopQuery rather than the selected product.
        analytics.logEvent(page, event);


        // Magazines have special handling
        if ("Magazines".equals(page)) {
            ShopQuery product = new ShopQuery();

            analytics.trackPageEvent(event,
                    product.getPageName(), product.getPageCategory(),
                    product.getPageData().toString(),
                    product.getProductType());
        }
    }

    /**
     * Returns false when there is no watcher; otherwise the inverse of its unreachable check.
     */
    public boolean isInternetReachable() {

        Log.d(TAG, "isInternetReachable");

        if (connectivityChecker != null) {
            boolean connected = !connectivityChecker.isInternetUnreachable();

            Log.d(TAG, "isInternetReachable: connected = " + connected);

            return connected;
        }

        return false;
    }

    /**
     * The field is cleared so a later startCatalogLoad does not cancel it again.
     */
    public void cancelPendingLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Does nothing when the search model has no cursor or no product can be built at position.
     */
    public void showProductAction(Context context, int position) {
        SmartProductCursor cursor = searchModel.getCursor();
        if (cursor != null) {
            Product product = Products.newCachedPurchasableProductFromCursorAtPosition(cursor, position);
            if (product != null) {
                Products.showProductMetadata(product, context);
            }
        }


    }


    /**
     * The same test getEmptyStateMessage uses to decide whether a filter message is needed.
     */
    public boolean hasActiveFilter() {
        return catalogFilterIndex > 0 || languageIndex > 0;
    }


    /**
     * Needs a selected product: its owned-only flag is copied to the model before the product is
     * cleared, and clearing it lets initFromIntent run again.
     */
    public void resetWishlistSelection() {
        setOwnedOnly(searchModel.getProduct().isOwnedOnly());
        searchModel.setProduct(null);
    }

    public boolean isSearchReady() {
        return searchModel.isReady();
    }

    /**
     * The catalog must be ready and the search mode must not be 4.
     */
    public boolean canAddToWishlist() {
        return isCatalogReady() && searchModel.getSearchMode() != 4;
    }

    /**
     * Sent only while a product is selected; the event carries the shelf data with a fixed NA
     * value as its last field, plus the selected product's page fields.
     */
    public void trackProductClick(String shelf,
                                  int shelfPosition,
                                  String sku,
                                  int shelfSize,
                                  String productName,
                                  String nookHandle,
                                  String eanIsbn) {
        ShopQuery product = getSelectedProduct();
        if (product != null) {
            analytics.trackPageEvent(new AnalyticsEvent(shelfPosition, shelfSize,
                            shelf, productName, nookHandle, sku, eanIsbn, "NA"),
                    product.getPageName(), product.getPageCategory(),
                    product.getPageData().toString(),
                    product.getProductType());
        }
    }

    public void applyQuery(String query) {
        searchModel.applyQuery(query);
    }


    public boolean isWishlistMode() {
        return isWishlistSearch();
    }




    /**
     * Owned-only is turned off before the product is set, so a new product starts with it off.
     */
    public void selectProduct(ShopQuery product) {
        setOwnedOnly(false);
        searchModel.setProduct(product);
    }

    public boolean hasWishlistItems() {
        return searchModel.hasWishlistItems();
    }

    /**
     * Both receivers go through ActivityHelper; the observer also watches descendants of
     * ProfileContract.CONTENT_URI, as the true argument asks.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void onCreate() {
        IntentFilter in = new IntentFilter();
        in.addAction("com.lorvoro.lib.shop.action.instore.connected");
        in.addAction("com.lorvoro.lib.shop.action.instore.disconnected");
        in.addAction("com.bn.nook.locker.ean.cache.refreshed");
        in.addAction("com.bn.nook.intent.ACTION_PROFILE_SWITCHED");
        ActivityHelper.registerReceiver(NookApplication.getContext(), connectionReceiver, in);

        IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction("com.bn.nook.intent.action.refresh.on.price.change.error");
        syncFilter.addAction("com.bn.nook.intent.action.synced.data");
        ActivityHelper.registerReceiver(NookApplication.getContext(), syncReceiver, syncFilter);

        // Register the observe to the content provider
        NookApplication.getContext().getContentResolver().registerContentObserver(
                ProfileContract.CONTENT_URI, true, catalogObserver);


    }


    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroy() {
        // All three calls share one try block: an exception from one, such as unregisterReceiver's
        // IllegalArgumentException for a receiver that is not registered, skips the steps after it
        // and is dropped.
        try {
            if (connectionReceiver != null) {
                NookApplication.getContext().unregisterReceiver(connectionReceiver);
            }
            if (syncReceiver != null) {
                NookApplication.getContext().unregisterReceiver(syncReceiver);
            }

            if (catalogObserver != null) {
                NookApplication.getContext().getContentResolver().unregisterContentObserver(catalogObserver);
            }
            refreshing = false;

        } catch (Exception ex) {
        }
    }

    /**
     * Shuts down the search model and analytics when the ViewModel is discarded, dropping any
     * exception.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        try {
            searchModel.destroy();
            analytics.release();
        } catch (Exception ex) {
        }
    }


    /**
     * On each pause a page event with a default AnalyticsEvent is sent for the selected product,
     * but only when it has a page name.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onPause() {
        ShopQuery currentProduct = getSelectedProduct();
        if (currentProduct != null
                && !TextUtils.isEmpty(currentProduct.getPageName())) {
            AnalyticsEvent detailOpenEvent = new AnalyticsEvent();
            analytics.trackPageEvent(
                    detailOpenEvent,
                    currentProduct.getPageName(), currentProduct.getPageCategory(),
                    currentProduct.getPageData().toString(),
                    currentProduct.getProductType());
        }
    }

    /**
     * Makes isNewSearch false until resetSearch or refreshSearch set it again.
     */
    public void resetSelection() {
        // Resets the selection
        newSearch = false;
        searchModel.resetSelection();
    }

    /**
     * Maps each registered action to one LiveData value; actions are compared with equals, so a
     * null action matches none.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "ShopViewModel onReceive.action=" + action);

            if ("com.lorvoro.lib.shop.action.instore.connected".equals(action)
                    || "com.lorvoro.lib.shop.action.instore.disconnected".equals(action)) {
                // Both in-store actions are handled the same way: the state is read from
                // InStoreUtils, not from the intent.
                boolean connect = InStoreUtils.inStoreWifiConnected();
                setInStoreConnected(connect);
            } else if ("com.bn.nook.locker.ean.cache.refreshed".equals(action)) {
                notifyCacheRefreshed();
            } else if ("com.bn.nook.intent.ACTION_PROFILE_SWITCHED".equals(action)) {
                // Skip the initial sticky profile-switched broadcast
                if (isInitialStickyBroadcast()) {
                    return;
                }
                setProfileSwitched(true);
            }
        }
    };


    /**
     * A price-change error only sets refreshing; a data-sync broadcast re-runs the search through
     * onSyncComplete when its products or entitlements extra is true, and is ignored when both are
     * false or absent.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bn.nook.intent.action.refresh.on.price.change.error".equals(action)) {
                refreshing = true;
            } else if ("com.bn.nook.intent.action.synced.data".equals(action)) {
                boolean updateProducts
                        = intent.getBooleanExtra("com.bn.nook.intent.extra.synced.products", false);
                boolean updateEntitlements
                        = intent.getBooleanExtra("com.bn.nook.intent.extra.synced.entitlements", false);

                if (updateProducts || updateEntitlements) {
                    onSyncComplete();
                }
            }
        }

    };

    /**
     * shouldRefresh is cleared because this path re-runs the search itself through refreshSearch,
     * which does nothing if the model is not ready.
     */
    public void onSyncComplete() {
        shouldRefresh = false;
        refreshSearch();
    }


    /**
     * The no-argument Handler takes the constructing thread's looper, and onChange is delivered on
     * it.
     */
    private ContentObserver catalogObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Reloads only while a product is selected and no page fetch is running, and clears
            // shouldRefresh as it raises the reload.
            if (searchModel.getProduct() != null) {
                if (!searchModel.isUpdating()) {
                    reloadRequested.postValue(true);
                    shouldRefresh = false;

                }
            }
        }
    };


    /**
     * Empty in wishlist mode; otherwise the label at languageIndex, which must be within
     * language_array.
     */
    public String getCurrentLanguage() {
        if (isWishlistSearch()) {
            return "";
        } else {
            int languageArrId = R.array.language_array;
            return NookApplication.getContext().getResources().getStringArray(languageArrId)[languageIndex];
        }
    }

    public void handleActivityResult(Activity activity, Intent data) {
        analytics.handleActivityResult(activity, data);
    }

    /**
     * Wishlist searches take their label from the model; others index the filter labels with
     * catalogFilterIndex.
     */
    public String getCurrentFilterLabel() {
        if (isWishlistSearch()) {
            return searchModel.getWishlistFilterLabel();
        } else {
            return getFilterLabels()[getCatalogFilterIndex()];
        }
    }

    public void setCredentials(CloudRequestService service) {
        searchModel.setCloudService(service);
    }

    /** The search model takes the connected service, and a query that waited for it runs. */
    public void setCloudService(CloudRequestService service) {
        setCredentials(service);
        refreshSearch();
    }

    /**
     * In wishlist mode the wishlist sort array is indexed with wishlistSortIndex, the same value
     * getSortIndex returns there.
     */
    public String getCurrentSortLabel() {
        int sortType = getSortIndex();
        int sortArrId = R.array.sort_array;
        if (isWishlistSearch()) {
            sortArrId = R.array.wishlist_sort_array;
            sortType = wishlistSortIndex;
        }

        return NookApplication.getContext().getResources().getStringArray(sortArrId)[sortType];
    }

    public void notifyCacheRefreshed() {
        cacheRefreshed.setValue(true);


    }

    public boolean isShouldRefresh() {
        return shouldRefresh;
    }

    /**
     * Search mode 2 is what every wishlist check in this class rests on: labels, sort, titles and
     * isSecondaryStyle.
     */
    public boolean isWishlistSearch() {
        return searchModel.getSearchMode() == 2;
    }

    public int getResultCount() {
        return searchModel.getResultCount();
    }

    /** Takes a larger count of results than the cloud reported, once more of them are shown. */
    public void setResultCount(int count) {
        // The count is dropped while the model has no shop query.
        if (searchModel.getShopQuery() != null) {
            searchModel.setAbsoluteTotal(count);
        }
    }

    public LiveData<Boolean> getCacheRefreshedLiveData() {
        return cacheRefreshed;
    }


    /**
     * Modes 1 and 4 are always ready; a wishlist search (mode 2) also needs the selected product's
     * source and page name, so it then requires a selected product.
     */
    public boolean isCatalogReady() {
        return searchModel.getSearchMode() == 1 || searchModel.getSearchMode() == 4
                || (searchModel.getSearchMode() == 2 && getSelectedProduct().getSource() != null
                && getSelectedProduct().getPageName() != null);
    }

    public ProfileHelper.AccountState getCurrentWishlist() {
        return currentWishlist;
    }

    public int getSearchMode() {
        return searchModel.getSearchMode();
    }


    public LiveData<String> getSearchTextLiveData() {
        return searchHint;
    }


    /**
     * Cancels and replaces the previous load. The anonymous task hands its result to
     * handleWishlistResult on completion; its pre-execute call passes null, which
     * handleWishlistResult ignores. Called from initialize and open to the screen for a reload.
     */
    public void startCatalogLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new ProductLoadTask(NookApplication.getContext(), null) {
            @Override
            protected void onPreExecute() {
                handleWishlistResult(null);
            }

            @Override
            protected void onPostExecute(ProductLoadResult result) {
                handleWishlistResult(result);
            }

        };
        loadTask.execute();
    }

    public LiveData<MotionEvent> getMotionEventLiveData() {
        return motionEvent;
    }

    /**
     * Runs only while no product is selected, so a repeat call is ignored until
     * resetWishlistSelection clears it. The model builds the product from the intent, and the
     * calls below then need it to be non-null.
     */
    public void initFromIntent(Context context, Intent intent) {
        if (searchModel.getProduct() != null) {
            return;
        }
        searchModel.initFromIntent(context, intent);
        // Filters and sort restart at 0; resolveFilterIndex below then moves the catalog filter to
        // the product's type, so a type found at index 2 of the list leaves catalogFilterIndex 2,
        // which hasActiveFilter then reports as a filter.
        catalogFilterIndex = 0;
        languageIndex = 0;
        sortIndex = 0;
        setSelectedWishlist(searchModel.getProduct().getQueryType());
        resolveFilterIndex(searchModel.getProduct().getProductType());
        if (searchModel.getSearchMode() == 3) { // make default view as list view
            viewMode.setValue(LibraryViewType.LIST);
        }
        // languageIndex was just reset to 0, so this is the first language, without changing what
        // Dates stored.
        searchModel.setLanguage(Dates.LANGUAGES[languageIndex]);
        triggerReload();
    }

    /**
     * Returns null with no filter. Otherwise it builds the filtered message, adding " for " and
     * the filter label, then " in " and the language label; for catalogFilterIndex 2 and
     * languageIndex 1 the message ends with " for ", label 2, " in ", language 1. The result is
     * also kept in emptyStateMessage.
     */
    public String getEmptyStateMessage() {
        Context context = NookApplication.getContext();
        if (languageIndex != 0 || catalogFilterIndex != 0) {
            emptyStateMessage = context.getString(R.string.empty_state_search_with_filter);

            if (catalogFilterIndex > 0) {
                final String[] filterLabels = getFilterLabels();
                emptyStateMessage += " for " + filterLabels[catalogFilterIndex];
            }

            if (languageIndex > 0) {
                int languageArrId = R.array.language_array;
                final String[] languages = context.getResources().getStringArray(languageArrId);
                emptyStateMessage += " in " + languages[languageIndex];
            }
            return emptyStateMessage;
        }
        return null;
    }





    // The members below are the screens' view of this state under the names they call.

    private final MutableLiveData<Boolean> themeChanged = new MutableLiveData<>();
    private MutableLiveData<Boolean> loggedIn;
    private boolean searchStyle;

    /** Whether an account is signed in, as the screen found it when it opened. */
    public LiveData<Boolean> getLoggedIn() {
        // Created once from the sign-in state at the first call; nothing here updates it
        // afterward.
        if (loggedIn == null) {
            loggedIn = new MutableLiveData<>(ProfileHelper.isSignedIn(NookApplication.getContext()));
        }
        return loggedIn;
    }

    /** Set by requestRefresh once the wishlists are loaded. */
    public LiveData<Boolean> getRefresh() {
        return refreshTrigger;
    }

    public LiveData<Boolean> getThemeChanged() {
        return themeChanged;
    }

    public void setThemeChanged(boolean changed) {
        themeChanged.setValue(changed);
    }

    /** A page-down key: the list shows its next page. */
    public void onNextPageKey(KeyEvent event) {
        setKeyDown(event);
    }

    /** A page-up key: the list shows its previous page. */
    public void onPreviousPageKey(KeyEvent event) {
        setKeyUp(event);
    }

    public boolean isConnected() {
        return isInternetReachable();
    }

    /** Whether the toolbar takes the search results' style. */
    public boolean isSearchStyle() {
        return searchStyle;
    }

    public void setSearchStyle(boolean searchStyle) {
        this.searchStyle = searchStyle;
    }

    /** Whether the toolbar takes the secondary screens' style: the wishlists'. */
    public boolean isSecondaryStyle() {
        return isWishlistSearch();
    }

    /** The current profile. */
    public ProfileHelper.AccountState getProfile() {
        return ProfileHelper.getCurrentProfile(NookApplication.getContext().getContentResolver());
    }

    // The storefront page's sort and filter menu: its title, entries, choice and the page's
    // function that takes the choice.
    private final MutableLiveData<String> headerTitle = new MutableLiveData<>();
    private final MutableLiveData<String> successCallback = new MutableLiveData<>();
    private final MutableLiveData<String> currentSortValue = new MutableLiveData<>();
    private final MutableLiveData<List<String>> shopSortList = new MutableLiveData<>();
    private final MutableLiveData<Boolean> filterShown = new MutableLiveData<>();

    public LiveData<String> getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String title) {
        headerTitle.setValue(title);
    }

    public LiveData<String> getSuccessCallback() {
        return successCallback;
    }

    public void setSuccessCallback(String callback) {
        successCallback.setValue(callback);
    }

    public LiveData<String> getCurrentSortValue() {
        return currentSortValue;
    }

    public void setSortCurrentValue(String value) {
        currentSortValue.setValue(value);
    }

    public LiveData<List<String>> getShopsortList() {
        return shopSortList;
    }

    public void setShopSortList(List<String> sortList) {
        shopSortList.setValue(sortList);
    }

    public LiveData<Boolean> getIsFilterShow() {
        return filterShown;
    }

    public void setIsFilterShow(boolean shown) {
        filterShown.setValue(shown);
    }

    /** Whether the result list offers its product type selector (the query's product type filter). */
    public void setFilterVisible(boolean visible) {
        searchModel.setProductTypeFilterEnabled(visible);
    }

    /** Whether the result list offers its sort selector (the query's sort). */
    public void setSortVisible(boolean visible) {
        searchModel.setSortEnabled(visible);
    }

    /** 1 while the list offers its product type filter, so that its settings open the filter; else 0, the sort. */
    public int getFilterMode() {
        // Needs a shop query; a null one throws.
        return searchModel.getShopQuery().isProductTypeFilterEnabled() ? 1 : 0;
    }

    // The result screens' bottom bar, toolbar and purchase staging.
    private final MutableLiveData<Boolean> bottomBarVisibility = new MutableLiveData<>();

    /** Set once the wishlist's results are shown, when the results screen shows its bottom bar. */
    public LiveData<Boolean> getBottomBarVisibility() {
        return bottomBarVisibility;
    }

    /** The wishlist's results are on screen: the screen shows its bottom bar. */
    public void onWishlistShown() {
        bottomBarVisibility.setValue(true);
    }

    /** Whether the toolbar stays as it is: a query with no title of its own (a browse category's) to show. */
    public boolean hasDefaultToolbar() {
        ShopQuery query = getSelectedProduct();
        // True when nothing is selected as well as when the title is empty.
        return query == null || TextUtils.isEmpty(query.getTitle());
    }

    /**
     * A row's buy button changed the cart: the purchase about to start is staged for its report,
     * as a purchase from the search results.
     */
    public void startPurchase(String ean, int productType, String sampleEan, int price, String title,
                              String imageUrl, String author) {
        // Writes into the shared AnalyticsManager purchase data, keeping its existing currency
        // code; the price goes in both as text and as a number.
        AnalyticsManager.PurchaseData purchaseData = AnalyticsManager.getInstance().purchaseData;
        purchaseData.isSearchPurchase = true;
        purchaseData.setData(ean, author, null, title, String.valueOf(price), price, 0, productType,
                purchaseData.currencyCode, null);
    }
}
