package com.bn.nook.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.bn.gpb.search.GpbSearch;
import com.bn.nook.constants.ShopConstants;
import com.bn.nook.util.CrashTracker;
import com.lorvoro.cloudcall.CloudRequestError;

/** Struct-like class for holding everything we need to perform a store query. */
public class ShopQuery {

    /**
     * Each constant's name is used as its Bundle key, so renaming a constant changes the key and
     * bundles stored under the old name are no longer read back.
     */
    private static enum Index {
        Type,
        Error,
        Keyword,
        SortType,
        Id,
        ProductType,
        Offset,
        Limit,
        CategoryName,
        Label,
        AbsoluteTotal,
        InStore,
        CloudListId,
        CloudSearchFilter,
        CloudEndPoint,
        UseCloudSearchFilterOnly,
        ShowTotalCount,
        ProfileId,
        EnableProductTypeFilter,
        EnableSort,
        Context,
        Language,
        OwnedOnly
    }

    /**
     * Stored in the Bundle by ordinal (see setQueryType), so inserting or reordering constants
     * changes what an already-stored value means.
     */
    public static enum QueryType {
        CuratedList,
        Category,
        Browse,
        Search,
        ListOfLists,
        CustomList,
        InstantCollectionsProducts,
        ProductRecommendations,

        None
    }

    private volatile Bundle mBundle = new Bundle();

    public ShopQuery() {
        this(QueryType.None);
    }

    /**
     * Every constructor passes through here, so sort type, keyword, id, query type and product
     * type are always present in the Bundle.
     */
    public ShopQuery(QueryType type) {
        setSortType(GpbSearch.SortOrder.RELEVANCE);
        setKeyword(null);
        setId(0);
        setQueryType(type);
        setProductType(-1);
    }

    /** A query for the list with this id (a custom list's); a null id leaves the id 0. */
    public ShopQuery(Long id) {
        this(QueryType.CustomList);
        if (id != null) {
            setId(id);
        }
    }

    /** Creates a ShopQuery from a Bundle */
    public ShopQuery(Bundle shopQueryBundle) {
        // Defaults go in first and putAll then overwrites only the keys the source holds; a null
        // source leaves a query of type None.
        this(QueryType.None);
        if (shopQueryBundle == null) {
            return;
        }
        // Fill in from bundle
        mBundle.putAll(shopQueryBundle);
    }

    /** Copy constructor */
    public ShopQuery(ShopQuery shopQuery){
        // Entries go into this query's own Bundle, so later setters on either query do not affect
        // the other.
        this(shopQuery.getBundle());
    }

    /**
     * Returns the live Bundle, not a copy; writes through it change this query.
     */
    public Bundle getBundle() {
        return mBundle;
    }

    public String getKeyword(){
        return mBundle.getString(Index.Keyword.name());
    }

    public long getId(){
        return mBundle.getLong(Index.Id.name(), 0);
    }

    public int getProductType(){
        return mBundle.getInt(Index.ProductType.name(), -1);
    }

    public GpbSearch.SortOrder getSortType(){
        // The SALESRANK_ASC fallback applies only when the key is absent, and the constructors
        // always set it. valueOf on a protobuf enum returns null for an unknown number.
        return GpbSearch.SortOrder.valueOf(mBundle.getInt(Index.SortType.name(), GpbSearch.SortOrder.SALESRANK_ASC.getNumber()));
    }

    public String getLanguage(){
        return mBundle.getString(Index.Language.name(), "");
    }

    /**
     * An ordinal outside the enum's range yields None and leaves a breadcrumb instead of throwing.
     */
    public QueryType getQueryType(){
        QueryType type = QueryType.None;
        try
        {
            type = QueryType.values()[mBundle.getInt(Index.Type.name(), 0)];
        }catch (ArrayIndexOutOfBoundsException aiobe)
        {
            CrashTracker.leaveBreadcrumb("Array out of bound in getQueryType()");
        }
        return type;
    }

    public int getOffset() {
        return mBundle.getInt(Index.Offset.name(), 0);
    }

    public int getLimit() {
        return mBundle.getInt(Index.Limit.name(), 0);
    }

    public String getLabel() {
        return mBundle.getString(Index.Label.name(), "");
    }

    public int getAbsoluteTotal(){
        return mBundle.getInt(Index.AbsoluteTotal.name(), -1);
    }

    /**
     * Get a string built from the parameters that affect this query, hashed so that it can be
     * used as a key identifying the query.
     *
     * Build it up in a way that maintains consistency between launches.
     * @return String that identifies this ShopQuery
     */
    public String getHashId(){
        // String.hashCode is fixed by the Java language spec, so the id stays the same across
        // launches. For example, keyword "cats", no filter, id 0, type Search, product type -1,
        // RELEVANCE and language "" hash the string "cats0Search-1RELEVANCE". Offset, limit and
        // label are left out, so every page of a query shares one id.
        StringBuilder      builder = new StringBuilder();

        if (!TextUtils.isEmpty(getKeyword())){
            builder.append(getKeyword());
        }
        if (!TextUtils.isEmpty(getCloudFilter())) {
            builder.append(getCloudFilter());
        }
        builder.append(getId());
        builder.append(getQueryType());
        // With filter-only queries, product type, sort and language do not affect the id.
        if (!getUseCloudFilterOnly()) {
            builder.append(getProductType());
            builder.append(getSortType());
            builder.append(getLanguage());
        }
        return Integer.toString(builder.toString().hashCode());
    }

    public ShopQuery setLabel(String myLabel){
        mBundle.putString(Index.Label.name(), myLabel);
        return this;
    }

    public ShopQuery setAbsoluteTotal(int absoluteTotal){
        mBundle.putInt(Index.AbsoluteTotal.name(), absoluteTotal);
        return this;
    }

    public ShopQuery setQueryType(QueryType type){
        mBundle.putInt(Index.Type.name(), type.ordinal());
        return this;
    }

    /**
     * A null sort falls back to RELEVANCE, the same as the constructor default.
     */
    public ShopQuery setSortType(GpbSearch.SortOrder sortType){
        if(sortType != null){
            mBundle.putInt(Index.SortType.name(), sortType.getNumber());
        }else{
            mBundle.putInt(Index.SortType.name(), GpbSearch.SortOrder.RELEVANCE.getNumber());
        }
        return this;
    }

    public ShopQuery setLanguage(String language){
        mBundle.putString(Index.Language.name(), language);
        return this;
    }

    public ShopQuery setKeyword(String keyword){
        // Trimming turns a whitespace-only keyword into "", which TextUtils.isEmpty treats as
        // absent in the hash and in updateLabel.
        mBundle.putString(Index.Keyword.name(), (keyword == null) ? null : keyword.trim());
        return this;
    }

    public ShopQuery setId(long id){
        mBundle.putLong(Index.Id.name(), id);
        return this;
    }

    public ShopQuery setError(CloudRequestError error){
        // Stores the resolution's ordinal; a null error throws NullPointerException.
        mBundle.putInt(Index.Error.name(), error.getResolution().ordinal());
        return this;
    }

    public ShopQuery setProductType(int productType){
        mBundle.putInt(Index.ProductType.name(), productType);
        return this;
    }

    public ShopQuery setOffset(int offset){
        mBundle.putInt(Index.Offset.name(), offset);
        return this;
    }

    public ShopQuery setLimit(int limit){
        mBundle.putInt(Index.Limit.name(), limit);
        return this;
    }

    @Override
    public String toString(){
        return mBundle.toString();
    }

    public ShopQuery setCategory(String categoryName) {
        mBundle.putString(Index.CategoryName.name(), categoryName);
        return this;
    }

    public String getCategory() {
        return mBundle.getString(Index.CategoryName.name());
    }

    /**
     * The keyword takes precedence over the category; when both are empty the existing label is
     * kept.
     */
    public void updateLabel() {

        if (!TextUtils.isEmpty(getKeyword())) {
            setLabel(getKeyword());
        }else if (!TextUtils.isEmpty(getCategory())) {
            setLabel(getCategory());
        }
    }

    public String getCloudListId() {
        return mBundle.getString(Index.CloudListId.name());
    }

    public void setCloudListId(String cloudListId) {
        mBundle.putString(Index.CloudListId.name(), cloudListId);
    }

    public String getCloudFilter() {
        return mBundle.getString(Index.CloudSearchFilter.name());
    }

    public void setCloudFilter(String filter) {
        mBundle.putString(Index.CloudSearchFilter.name(), filter);
    }

    public boolean getUseCloudFilterOnly() {
        return mBundle.getBoolean(Index.UseCloudSearchFilterOnly.name(), false);
    }

    public void setUseCloudFilterOnly(boolean useFilterOnly) {
        mBundle.putBoolean(Index.UseCloudSearchFilterOnly.name(), useFilterOnly);
    }

    public void setShowTotalCount(boolean showTotal) {
        mBundle.putBoolean(Index.ShowTotalCount.name(),showTotal);
    }

    /**
     * Returns a profile ID to be used when generating cards
     * @return the stored profile ID, or -1 if not set
     */
    public long getProfileId() {
        return mBundle.getLong(Index.ProfileId.name(), -1);
    }

    public void setProfileId(long profileId) {
        mBundle.putLong(Index.ProfileId.name(), profileId);
    }

    public boolean isWishList(){
        // Custom-list ids are compared against ShopConstants.CustomList ordinals.
        return (getQueryType() == QueryType.CustomList)
                && (getId() == ShopConstants.CustomList.WishList.ordinal());
    }

    public void setProductTypeFilterEnabled(boolean enabled){
        mBundle.putBoolean(Index.EnableProductTypeFilter.name(), enabled);
    }

    /** Whether the list of this query offers its product type selector; it does unless turned off. */
    public boolean isProductTypeFilterEnabled(){
        return mBundle.getBoolean(Index.EnableProductTypeFilter.name(), true);
    }

    public void setSortEnabled(boolean enabled){
        mBundle.putBoolean(Index.EnableSort.name(), enabled);
    }

    public String getContext() {
        return mBundle.getString(Index.Context.name());
    }

    public boolean isRecentlyViewed() {
        return (getQueryType() == QueryType.CustomList) && (getId() == ShopConstants.CustomList.RecentlyViewed.ordinal());
    }

    public boolean isOwnedOnly() {
        return mBundle.getBoolean(Index.OwnedOnly.name(), false);
    }

    public void setOwnedOnly(boolean ownedOnly) {
        mBundle.putBoolean(Index.OwnedOnly.name(), ownedOnly);
    }

    // The query under the names that the shop's result screens and their view model use.

    /** The number of results that the cloud reported, -1 until it answers. */
    public int getCount() {
        return getAbsoluteTotal();
    }

    public int getResultCount() {
        return getAbsoluteTotal();
    }

    public String getTitle() {
        return getLabel();
    }

    public int getTotalCount() {
        return getAbsoluteTotal();
    }

    /** The key of the wishlist's next page; the profile sync hands the whole list at once. */
    public String getNextPageKey() {
        return null;
    }

    /** Lists whose items the user takes off in one go rather than one by one (recently viewed). */
    public boolean isRemovable() {
        return isRecentlyViewed();
    }

    public String getPageName() {
        return getLabel();
    }

    public String getPageCategory() {
        return getCategory();
    }

    public Bundle getPageData() {
        return mBundle;
    }

    public Bundle getExtras() {
        return mBundle;
    }

    /** The page that the query was opened from. */
    public String getSource() {
        return getContext();
    }

    public QueryType getListType() {
        return getQueryType();
    }

    public QueryType getMode() {
        return getQueryType();
    }

    public ShopQuery setListType(QueryType type) {
        return setQueryType(type);
    }
}
