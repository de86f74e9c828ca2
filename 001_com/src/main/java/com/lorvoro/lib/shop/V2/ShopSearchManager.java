/*
 * Builds the shop query behind a store search, wishlist, curated list or browse list, runs it
 * through a results task delegator, and publishes each stage to a search-result LiveData. A query
 * comes either from an intent through processQueryRequest or is set directly. startQuery then
 * picks a sort order and starts a new delegator. The delegator's callbacks swap in the new cursor,
 * keep the fetching flag and report errors, while fetchMoreResults asks for further pages when no
 * fetch is running. A second, optional LiveData is signalled when a background wishlist removal
 * ends. release cancels the delegator and closes both cursors.
 */
package com.lorvoro.lib.shop.V2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.search.GpbSearch;
import com.bn.nook.app.NookApplication;
import com.bn.nook.constants.ShopConstants;
import com.bn.nook.model.JoinedCursor;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.product.SmartProductCursor;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;
import com.lorvoro.lib.shop.common.cloud.AbstractGetResultsTaskDelegator;
import com.lorvoro.usage.AnalyticsUtils;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ShopSearchManager {
    /**
     * Cursor of the latest results; onCursorObtained replaces it and release closes it.
     */
    private Cursor queryCursor;
    private ShopQuery mShopQuery;
    /**
     * Earlier results cursor that onCursorObtained keeps open when a query's bundle has
     * fromWishlist set to false, or when there was no open cursor before.
     */
    private Cursor wishlistQueryCursor;
    private GetResultsTaskDelegator mGetResultsTaskDelegator;
    /**
     * Set by onPreCloudFetch and cleared by onCursorObtained, onError, setShopQuery and release;
     * fetchMoreResults does nothing while it is true.
     */
    private boolean fetching;
    private ToggleWishlistTask mRemoveWishlistTask;
    private BnCloudRequestSvcManager mBnCloudRequestSvcManager;
    private MutableLiveData<ShopViewModel.SearchResult> mQueryResult;
    /**
     * Resolution of the last cloud error; onPreExecute sets it back to SUCCESS for each new query.
     */
    private CloudRequestExecutor.Resolution mCloudRequestResolution;
    /**
     * Read by getCurrentQueryType only when no query is set; processQueryRequest always clears it.
     */
    private boolean mIsFromWishList;
    private MutableLiveData<ShopViewModel.InStoreState> mWishlistState;
    /**
     * Owned-only choice that setProduct copies into each query it is given.
     */
    private boolean mOwnedOnly;
    private boolean mFreeOnly;
    /**
     * To store cloud contextual data
     */
    public volatile ConcurrentHashMap localyticsCloudData =
            new ConcurrentHashMap();

    /**
     * The manager starts with no query, so startQuery, the update methods, setLimit and the other
     * direct query setters throw NullPointerException until setShopQuery, setProduct,
     * setSearchMode or processQueryRequest has run; canQuery reports whether a query is set.
     */
    public ShopSearchManager(MutableLiveData<ShopViewModel.SearchResult> mQueryResult) {
        mCloudRequestResolution = CloudRequestExecutor.Resolution.SUCCESS;
        fetching = false;
        mIsFromWishList = false;
        this.mQueryResult = mQueryResult;
    }

    /**
     * Results go to searchResult; the end of each wishlist removal goes to wishlistState.
     */
    public ShopSearchManager(MutableLiveData<ShopViewModel.SearchResult> searchResult,
                             MutableLiveData<ShopViewModel.InStoreState> wishlistState) {
        this(searchResult);
        // With the one-argument constructor this stays null, and a finished wishlist removal then
        // signals nothing.
        mWishlistState = wishlistState;
    }

    public void setShopQuery(ShopQuery shopQuery) {
        this.mShopQuery = shopQuery;
        // Clearing the flag lets fetchMoreResults page the new query even if a fetch of the old
        // one was still marked as running.
        fetching = false;
    }

    public void setBnCloudRequestSvcManager(BnCloudRequestSvcManager bnCloudRequestSvcManager) {
        this.mBnCloudRequestSvcManager = bnCloudRequestSvcManager;
    }

    /**
     * Precedence is a "user_query" string, then "user_product_type", then "curated_list_id". The
     * chosen query's bundle is merged into the intent's extras, and the final query is rebuilt
     * from those extras, so other extras already in the intent carry over. For example, user_query
     * " dune " becomes the keyword "dune".
     */
    public void processQueryRequest(Context context, Intent queryIntent) {
        final Bundle extras = queryIntent.getExtras();

        if (extras != null) {
            String queryString;
            Integer productType;

            queryString = extras.getString("user_query");

            if (queryString != null) {
                ShopQuery shopQuery = new ShopQuery();
                // fromWishlist is read from the intent itself; when true, the keyword runs as a
                // custom-list query instead of a store search.
                boolean fromWishlist = queryIntent.getBooleanExtra("fromWishlist", false);
                if (fromWishlist) {
                    shopQuery.setQueryType(ShopQuery.QueryType.CustomList);
                } else {
                    shopQuery.setQueryType(ShopQuery.QueryType.Search);
                }
                shopQuery.setKeyword(queryString.trim());
                queryIntent.putExtras(shopQuery.getBundle());
            } else if ((productType = extras.getInt("user_product_type", -1)) != -1) {
                ShopQuery shopQuery = new ShopQuery();
                shopQuery.setQueryType(ShopQuery.QueryType.Browse);
                shopQuery.setProductType(productType);
                // Types 1 to 4 get a localized browse pane title as their category; any other type
                // leaves the category unset.
                switch (productType.intValue()) {
                    case 1:
                        shopQuery.setCategory(context.getString(R.string.ebook_browse_pane_title));
                        break;
                    case 2:
                        shopQuery.setCategory(context.getString(R.string.emagazine_browse_pane_title));
                        break;
                    case 3:
                        shopQuery.setCategory(context.getString(R.string.enewspaper_browse_pane_title));
                        break;
                    case 4:
                        shopQuery.setCategory(context.getString(R.string.app_browse_pane_title));
                        break;
                    default:
                        break;
                }
                queryIntent.putExtras(shopQuery.getBundle());
            } else {

                // When no list id is present either, the intent is left as it was, and the query
                // is built from its existing extras alone.
                int listId = extras.getInt("curated_list_id", -1);
                if (listId != -1) {
                    ShopQuery shopQuery = new ShopQuery(ShopQuery.QueryType.CuratedList);
                    shopQuery.setId(listId);
                    queryIntent.putExtras(shopQuery.getBundle());
                }
            }
        }
        // A query built from an intent never counts as coming from the wishlist until
        // setQueryFromWishList or setAutoSync sets the flag again.
        setQueryFromWishList(false);
        mShopQuery = new ShopQuery(queryIntent.getExtras());
    }

    public void startQuery(int sort) {

        // The key only has to be present: both true and false make the sort index count.
        boolean shouldSort = mShopQuery.getBundle().containsKey("fromWishlist");

        String selectedSort;
        /*
        By default we mark sort as timestamp desc
         */

        String sortOrder = "timestamp DESC";

        // Keyword searches and browse lists whose bundle has no fromWishlist key always sort
        // newest first. For example, sort 1 on a wishlist gives "title ASC", while on a keyword
        // search it still gives "timestamp DESC". A sort index out of range gives null.
        if (!mShopQuery.isWishList() && !shouldSort) {
            selectedSort = sortOrder;
        } else {
            selectedSort = getSortCriteria(sort);
        }

        // Restarts the search analytics timer for each query.
        LocalyticsUtils.getInstance().searchData.setStartTime();

        // The old delegator is cancelled before it is replaced, so fetchMoreResults always pages
        // the newest query.
        if (mGetResultsTaskDelegator != null) {
            mGetResultsTaskDelegator.cancel();
        }
        mGetResultsTaskDelegator = new GetResultsTaskDelegator(mBnCloudRequestSvcManager, mShopQuery, NookApplication.getContext().getContentResolver());
        mGetResultsTaskDelegator.getResults(selectedSort);
    }

    public boolean canQuery() {
        return mShopQuery != null;
    }

    public void updateQueryProduct(int productType) {
        // Each filter change also turns off cloud-filter-only mode for the next startQuery.
        mShopQuery.setProductType(productType);
        mShopQuery.setUseCloudFilterOnly(false);
    }

    public void updateQuerySortBy(GpbSearch.SortOrder sortOrder) {
        mShopQuery.setUseCloudFilterOnly(false);
        mShopQuery.setSortType(sortOrder);
    }

    public void updateQueryLanguageIn(String language) {
        mShopQuery.setUseCloudFilterOnly(false);
        mShopQuery.setLanguage(language);
    }

    public boolean isQueryCursorAvailable() {
        return queryCursor != null && !queryCursor.isClosed();
    }

    public boolean hasMoreData() {
        // True while the cursor is open and there is no query, fewer rows than the absolute total,
        // or a negative total. For example, 20 rows of 57 gives true, 57 of 57 gives false, and a
        // total of -1 gives true.
        return isQueryCursorAvailable() && (mShopQuery == null || queryCursor.getCount() < mShopQuery.getAbsoluteTotal() || mShopQuery.getAbsoluteTotal() < 0);
    }

    public void fetchMoreResults() {
        // Ignored while a page is loading and before startQuery has made a delegator.
        if (!fetching && mGetResultsTaskDelegator != null) {
            mGetResultsTaskDelegator.fetchMoreResults();
        }
    }

    public int getAbsoluteTotal() {
        return mShopQuery.getAbsoluteTotal();
    }

    public void setAbsoluteTotal(int absoluteTotalCount) {
        mShopQuery.setAbsoluteTotal(absoluteTotalCount);
    }

    public String getQueryLabel() {
        return mShopQuery.getLabel();
    }

    public void setQueryLabel(String label) {
        // A null label lets the query compute its own label instead of keeping a given one.
        if (label == null) {
            mShopQuery.updateLabel();
        } else {
            mShopQuery.setLabel(label);
        }
    }

    public long getProfileId() {
        // -1 without a query; deleteWishlist passes this value, and the removal then takes the
        // path without a profile id.
        return (mShopQuery != null) ? mShopQuery.getProfileId() : -1;
    }

    public void setProfileId(long profileId) {
        mShopQuery.setProfileId(profileId);
    }

    public void setProductTypeFilterEnabled(boolean enabled) {
        mShopQuery.setProductTypeFilterEnabled(enabled);
    }

    public void setSortEnabled(boolean enabled) {
        mShopQuery.setSortEnabled(enabled);
    }

    public void setLimit(int limit) {
        mShopQuery.setLimit(limit);
    }

    public boolean isQueryCostomList() {
        return mShopQuery.getQueryType() == ShopQuery.QueryType.CustomList;
    }

    public ShopQuery getShopQuery() {
        return mShopQuery;
    }

    public SmartProductCursor getSmartProductCursor() {
        SmartProductCursor smartProductCursor = null;

        if (queryCursor != null) {
            // For wishlist queries the cursor is a JoinedCursor whose first part holds the
            // products. An empty row there gives null, as does having no cursor at all. The casts
            // assume the delegator delivered cursors of these types and throw ClassCastException
            // otherwise.
            if (mShopQuery.isWishList()) {
                JoinedCursor joinedCursor = (JoinedCursor) queryCursor;
                smartProductCursor =
                        (SmartProductCursor) joinedCursor.getJoinedCursor(0);
                if (joinedCursor.isEmptyRow(smartProductCursor)) {
                    smartProductCursor = null;
                }
            } else {
                smartProductCursor = (SmartProductCursor) queryCursor;
            }
        }
        return smartProductCursor;
    }

    public void openProduct(ShopViewModel.LocalyticsProduct localyticsProduct) {
        // Records on the shared search analytics object that a store result was opened, then
        // reports a wishlist view event and the search use.
        LocalyticsUtils.getInstance().searchData.mAction = LocalyticsUtils.SearchData.ActionSelected.OPEN_PRODUCT;
        LocalyticsUtils.getInstance().searchData.mResultSectionSelected = "STORE";
        LocalyticsUtils.reportWishListEvent(LocalyticsUtils.WishListAction.VIEW_ITEM, localyticsProduct.productEan, localyticsProduct.productTitle,
                AnalyticsUtils.productTypeToString(localyticsProduct.productType), localyticsProduct.subscriptionEan);
        reportSearchUsed(localyticsProduct);
        String currentScreen = LocalyticsUtils.sCurrentScreen;

        // Mark the PDP section when the product is opened from browse history
        if (currentScreen != null && (currentScreen.equals(LocalyticsUtils.ScreenType.BROWSE_HISTORY.getName()))) {
            LocalyticsUtils.getInstance().pdpData.mShopSection = "BH";
        }
    }

    public void reportSearchUsed(ShopViewModel.LocalyticsProduct localyticsProduct) {
        // Only the local copy is null-checked, but the arguments after the keyword read the field
        // again.
        ShopQuery shopQuery = mShopQuery;
        if (shopQuery != null) {
            LocalyticsUtils.reportSearchUsed(localyticsProduct.position, localyticsProduct.productType, localyticsProduct.productEan, localyticsProduct.productAuthor,
                    localyticsProduct.productTitle, localyticsProduct.productPublisher, shopQuery.getKeyword(),
                    mShopQuery.getCloudListId(), mShopQuery.getSortType().toString(),
                    mShopQuery.getProductType(), localyticsCloudData);
        }
    }

    /**
     * The fields keep their closed cursors, so isQueryCursorAvailable and hasMoreData return false
     * afterwards. A later startQuery builds a new delegator and works again.
     */
    public void release() {
        if (mGetResultsTaskDelegator != null) {
            mGetResultsTaskDelegator.cancel();
        }

        if (queryCursor != null) {
            queryCursor.close();
        }

        if (wishlistQueryCursor != null) {
            wishlistQueryCursor.close();
        }

        fetching = false;
    }

    public void resumeLocalyticsUtils(Intent intent) {
        // The browse-history extra tags that screen, so openProduct then marks the product page's
        // section as "BH".
        LocalyticsUtils.getInstance().searchData.setStartTime();
        if (intent.getBooleanExtra(LocalyticsUtils.ScreenType.BROWSE_HISTORY.toString(), false))
            LocalyticsUtils.getInstance().tagScreen(LocalyticsUtils.ScreenType.BROWSE_HISTORY);

        //put cloud contextual data into the search object
        if (!LocalyticsUtils.getInstance().cloudContextData.isEmpty()) {
            localyticsCloudData.putAll(LocalyticsUtils.getInstance().cloudContextData);
            LocalyticsUtils.getInstance().cloudContextData.clear();
        }
    }

    public void setQueryFromWishList(boolean fromWishList) {
        mIsFromWishList = fromWishList;
    }

    public boolean getQueryFromWishList() {
        return mIsFromWishList;
    }

    // 1 search, 2 wishlist, 3 other custom list, 4 browse, -1 unknown
    public int getCurrentQueryType() {
        // With no query, the result is 2 when the wishlist flag is set and -1 otherwise. A
        // CustomList query with the wishlist's ordinal as id gives 2, any other id gives 3, and
        // CuratedList queries and any other type give -1.
        int queryType = -1;
        if (mShopQuery == null) {
            if (getQueryFromWishList()) {
                queryType = 2;
            }
        } else {
            if (mShopQuery.getQueryType() == ShopQuery.QueryType.CustomList) {
                if (mShopQuery.getId() != ShopConstants.CustomList.WishList.ordinal())
                    queryType = 3;
                else
                    queryType = 2;

            } else if (mShopQuery.getQueryType() == ShopQuery.QueryType.Search) {
                queryType = 1;
            } else if (mShopQuery.getQueryType() == ShopQuery.QueryType.Browse) {
                queryType = 4;
            }
        }

        return queryType;
    }

    public void deleteWishlist(String wishlistEan) {
        // Cancelling an earlier removal keeps only one removal task held. A task that is already
        // running still finishes its background work, but AsyncTask then skips its onPostExecute.
        if (mRemoveWishlistTask != null) {
            mRemoveWishlistTask.cancel(true);
        }
        // The profile id is read now, so the removal targets the profile of the query held at this
        // moment.
        mRemoveWishlistTask = new ToggleWishlistTask(NookApplication.getContext(), mBnCloudRequestSvcManager, wishlistEan, getProfileId());
        mRemoveWishlistTask.execute();
    }

    /**
     * Deletes one EAN from the local wishlist table and from the profile's wishlist on a
     * background thread, reports the removal, and then signals the wishlist LiveData on the main
     * thread.
     */
    class ToggleWishlistTask extends AsyncTask<Void, Void, Void> {
        private String mWishlistEan;
        private Context mContext;
        private long mProfileId;

        public ToggleWishlistTask(Context context, BnCloudRequestSvcManager bnCloudRequestSvcManager, String wishlistEan, long profileId) {
            mWishlistEan = wishlistEan;
            mContext = context;
            mProfileId = profileId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {

            // An empty or null EAN skips only the local delete; the profile removal and the report
            // still run with it.
            if (!TextUtils.isEmpty(mWishlistEan)) {
                ShopProviderHelper.deleteWishListItems(mContext.getContentResolver(), Collections.singleton(mWishlistEan));
            }
            // -1 is the value getProfileId gives with no query.
            if (mProfileId == -1) {
                Profile.removeFromWishList(mContext, mWishlistEan);
            } else {
                Profile.removeFromWishListByProfileId(mContext, mWishlistEan, mProfileId);
            }

            LocalyticsUtils.reportWishListEvent(LocalyticsUtils.WishListAction.REMOVE, null, mWishlistEan);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mWishlistState != null) {
                // onPostExecute runs on the main thread, where LiveData.setValue may be called.
                mWishlistState.setValue(new ShopViewModel.InStoreState(true));
            }
        }
    }

    /**
     * Its callbacks read and write the manager's fields, so they act on the query and cursors the
     * manager holds when they fire, not the ones it held at construction.
     */
    private class GetResultsTaskDelegator extends AbstractGetResultsTaskDelegator {
        public GetResultsTaskDelegator(BnCloudRequestSvcManager bm, ShopQuery shopQuery, ContentResolver cr) {
            super(bm, shopQuery, cr);
        }

        @Override
        protected void onCursorObtained(Cursor cursor) {
            // The old open cursor is closed unless the bundle has fromWishlist set to false. In
            // that case, or when there was no open cursor, the old cursor is kept as the wishlist
            // cursor instead. The one it replaces is closed only if it is neither the current
            // cursor nor the new one.
            if (queryCursor != null && !queryCursor.isClosed() && (!mShopQuery.getBundle().containsKey("fromWishlist") || mShopQuery.getBundle().getBoolean("fromWishlist"))) {
                queryCursor.close();
            } else {
                if (wishlistQueryCursor != null && wishlistQueryCursor != queryCursor && wishlistQueryCursor != cursor) {
                    wishlistQueryCursor.close();
                }
                wishlistQueryCursor = queryCursor;
            }

            queryCursor = cursor;
            fetching = false;
            // After result retrieved, notify Products for clear cache
            Products.releasePurchasableProductCache();
            // When the query has been cleared meanwhile, no one receives the new cursor, so it is
            // closed here.
            if (mShopQuery != null) {
                // setValue must run on the main thread, so this callback is expected to arrive
                // there.
                mQueryResult.setValue(new ShopViewModel.SearchResult(mShopQuery, true, cursor, null));
            } else {
                if (queryCursor != null) {
                    queryCursor.close();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // A query with a fromWishlist key keeps its old cursor open here, leaving it for
            // onCursorObtained to close or keep.
            if (queryCursor != null && !mShopQuery.getBundle().containsKey("fromWishlist")) {
                queryCursor.close();
            }
            if (mShopQuery != null) {
                // The offset goes back to 0 so a new query starts at the first page. The result
                // published here has no cursor and is not yet finished, which marks the loading
                // state.
                mShopQuery.setOffset(0);
                mShopQuery.updateLabel();
                mQueryResult.setValue(new ShopViewModel.SearchResult(mShopQuery, false, null, null));
                mCloudRequestResolution = CloudRequestExecutor.Resolution.SUCCESS;
            }
        }

        @Override
        protected void onPreCloudFetch() {
            fetching = true;
        }

        @Override
        protected void onError(CloudRequestError cloudRequestError) {
            fetching = false;
            mCloudRequestResolution = cloudRequestError.getResolution();
            // Publishes a finished result carrying the error and no cursor; queryCursor still
            // holds the earlier results.
            mQueryResult.setValue(new ShopViewModel.SearchResult(mShopQuery, true, null, cloudRequestError));
        }
    }

    /**
     * Maps a sort index to an SQL ORDER BY clause: 0 newest timestamp first, 1 and 2 title, 3 and
     * 4 author last and first name with localized collation, 5 and 6 online price, 7 newest and 8
     * oldest publish date. Any other index gives null.
     */
    public String getSortCriteria(int sort) {
        String selectedSort = null;
        switch (sort) {
            case 0:
                selectedSort = "timestamp DESC";
                break;
            case 1:
                selectedSort = "title ASC";
                break;
            case 2:
                selectedSort = "title DESC";
                break;
            case 3:
                selectedSort = "mainAuthorLastName COLLATE LOCALIZED ASC,mainAuthorFirstName COLLATE LOCALIZED ASC,mainAuthorFirstName COLLATE LOCALIZED ASC";
                break;
            case 4:
                selectedSort = "mainAuthorLastName COLLATE LOCALIZED DESC,mainAuthorFirstName COLLATE LOCALIZED DESC,mainAuthorFirstName COLLATE LOCALIZED DESC";
                break;
            case 5:
                selectedSort = "onlineprice ASC";
                break;
            case 6:
                selectedSort = "onlineprice DESC";
                break;
            case 7:
                selectedSort = "publishdate DESC";
                break;
            case 8:
                selectedSort = "publishdate ASC";
                break;
            default:
                break;
        }

        return selectedSort;
    }

    // This manager under the names that the shop's view model uses.

    public ShopQuery getProduct() {
        return mShopQuery;
    }

    /**
     * The query to search next; it takes the owned-only choice of the query before it.
     */
    public void setProduct(ShopQuery shopQuery) {
        // setShopQuery also clears the fetching flag, and the stored owned-only choice is then
        // applied to the new query.
        setShopQuery(shopQuery);
        if (shopQuery != null) {
            shopQuery.setOwnedOnly(mOwnedOnly);
        }
    }

    public void setOwnedOnly(boolean ownedOnly) {
        // Stored as well as applied, so queries later passed to setProduct get the same choice.
        mOwnedOnly = ownedOnly;
        if (mShopQuery != null) {
            mShopQuery.setOwnedOnly(ownedOnly);
        }
    }

    public void initFromIntent(Context context, Intent intent) {
        processQueryRequest(context, intent);
    }

    public boolean isReady() {
        return canQuery();
    }

    public void runSearch(int sort) {
        startQuery(sort);
    }

    /** 1 search, 2 wishlist, 3 other custom list, 4 browse, -1 unknown. */
    public int getSearchMode() {
        return getCurrentQueryType();
    }

    /**
     * Makes the query one of the given mode (see getSearchMode), keeping its keyword and other
     * values.
     */
    public void setSearchMode(int searchMode) {
        // An empty query is created when none exists. Mode 2 also sets the wishlist's ordinal as
        // id, so getSearchMode reports 2 again. Mode 3 keeps the current id, so an id equal to the
        // wishlist's still reads back as 2. Any other value leaves the type as it was.
        if (mShopQuery == null) {
            mShopQuery = new ShopQuery();
        }
        switch (searchMode) {
            case 1:
                mShopQuery.setQueryType(ShopQuery.QueryType.Search);
                break;
            case 2:
                mShopQuery.setQueryType(ShopQuery.QueryType.CustomList);
                mShopQuery.setId(ShopConstants.CustomList.WishList.ordinal());
                break;
            case 3:
                mShopQuery.setQueryType(ShopQuery.QueryType.CustomList);
                break;
            case 4:
                mShopQuery.setQueryType(ShopQuery.QueryType.Browse);
                break;
            default:
                break;
        }
    }

    public void setLanguage(String language) {
        updateQueryLanguageIn(language);
    }

    public void setSortOrder(GpbSearch.SortOrder sortOrder) {
        updateQuerySortBy(sortOrder);
    }

    public void setFilterType(int productType) {
        updateQueryProduct(productType);
    }

    /**
     * The cloud's search has no price filter, so a free-only search lists the products of every
     * type.
     */
    public void setFreeOnly(boolean freeOnly) {
        mFreeOnly = freeOnly;
    }

    public void setStartIndex(int index) {
        // Sets where the next page fetch starts; onPreExecute of a new query resets it to 0.
        mShopQuery.setOffset(index);
    }

    public void setWishlistTitle(String title) {
        setQueryLabel(title);
    }

    public String getWishlistFilterLabel() {
        return getQueryLabel();
    }

    /** The wishlist shown is the one of this profile. */
    public long getWishlistId() {
        return getProfileId();
    }

    public void setWishlistId(long profileId) {
        setProfileId(profileId);
    }

    public void setWishlistEnabled(boolean enabled) {
        setProductTypeFilterEnabled(enabled);
    }

    public void setSyncEnabled(boolean enabled) {
        setSortEnabled(enabled);
    }

    public void setAutoSync(boolean fromWishList) {
        setQueryFromWishList(fromWishList);
    }

    public void setCloudService(BnCloudRequestSvcManager cloudService) {
        setBnCloudRequestSvcManager(cloudService);
    }

    public void applyQuery(String query) {
        // Needs a query to be set, and refreshes the label after the keyword changes.
        mShopQuery.setKeyword(query);
        mShopQuery.updateLabel();
    }

    /** The number of results that the cloud reported, -1 before it answered. */
    public int getResultCount() {
        // -1 without a query; otherwise the query's absolute total, which may itself be negative.
        return (mShopQuery != null) ? getAbsoluteTotal() : -1;
    }

    /** Whether a page of results is being fetched. */
    public boolean isUpdating() {
        return fetching;
    }

    /** Whether the shown list has pages that are not fetched yet. */
    public boolean isWishlistLoaded() {
        return hasMoreData();
    }

    /** Fetches the next page of results. */
    public void resetSelection() {
        fetchMoreResults();
    }

    public SmartProductCursor getCursor() {
        return getSmartProductCursor();
    }

    public boolean hasWishlistItems() {
        // True only for a wishlist query with an open, non-empty cursor.
        return isQueryCursorAvailable() && mShopQuery != null && mShopQuery.isWishList()
                && queryCursor.getCount() > 0;
    }

    /** The EANs of the wishlist's products fetched so far. */
    public List<String> getWishlistItems() {
        List<String> eans = new ArrayList<>();
        // The walk moves the product cursor's position to its end, so callers reading that cursor
        // afterwards must move it back. An empty row in the product part, or no items, gives an
        // empty list.
        Cursor cursor = hasWishlistItems() ? getSmartProductCursor() : null;
        if (cursor != null && cursor.moveToFirst()) {
            // getColumnIndex returns -1 when the cursor has no "ean" column.
            int column = cursor.getColumnIndex("ean");
            do {
                eans.add(cursor.getString(column));
            } while (cursor.moveToNext());
        }
        return eans;
    }

    public void destroy() {
        release();
    }
}
