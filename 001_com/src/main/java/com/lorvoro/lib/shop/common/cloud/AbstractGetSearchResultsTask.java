/*
 * Runs a product search through a cache kept in the searches and search_products tables, keyed by
 * the query's hash id. The local read returns cached rows for that hash. When a cloud call is
 * made, a ProductSearch GPB request is built from the query, and its response is parsed and stored
 * under the same hash. Both the local read and the parse write the cloud list id and total back
 * into the ShopQuery, so later requests send the list id back. A clear-cache preference for
 * search, when set, wipes the searches table on the next local read and is reset after each parsed
 * response.
 */
package com.lorvoro.lib.shop.common.cloud;

import com.bn.nook.constants.ShopItems;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.search.v2.GpbSearch;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.QueryHelper;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.product.SearchResultCursor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.lib.shop.common.util.ShopPreferences;
import com.lorvoro.lib.shop.common.util.ShopQueryHelper;
import com.lorvoro.lib.shop.common.util.ShopUtil;

/**
 * The base class that encapsulates all procedures common to search. A cache is implemented in
 * the SQlite <tt>searches</tt> table and <tt>search_products</tt>. It does a mapping of the {@link ShopQuery} object telling its scope,
 * to the available results.
 */
public abstract class AbstractGetSearchResultsTask extends AbstractCursorQueryTask {
	private static final String TAG = AbstractGetSearchResultsTask.class.getSimpleName();
	/**
	 * Read once at construction, so every store and lookup by this task uses the same key.
	 */
	protected String mLocalHashId;
	
	protected AbstractGetSearchResultsTask(ContentResolver contentResolver, BnCloudRequestSvcManager bnCloudRequestSvcManager, ShopQuery query) {
		super(contentResolver, bnCloudRequestSvcManager,query);
		mLocalHashId = mQuery.getHashId();
	}

	/**
	 * Stamps the searches row for hashId with the current time; a hashId with no row updates
	 * nothing.
	 */
	public static void updateSearchAccessedTime( ContentResolver contentResolver, String hashId, String keyword) {
		ContentValues cv = new ContentValues();
		cv.put("timestamp", System.currentTimeMillis());
		contentResolver.update(ShopItems.Searches.CONTENT_URI, cv, "hash_id=?", new String[] { String.valueOf(hashId) });
		
		if (!TextUtils.isEmpty(keyword)) {
			ContentValues cv2 = new ContentValues();
			cv2.put("timestamp", System.currentTimeMillis());
			contentResolver.update(ShopItems.Searches.CONTENT_URI, cv2, "hash_id=?", new String[] { String.valueOf(hashId) });
		}
	}

	@Override
	protected void binder_parseResponseAndStore(byte[] bytes) throws InvalidProtocolBufferException {
	  Log.d(TAG, "++binder_parseResponse");
        // Malformed bytes throw InvalidProtocolBufferException here, before the query is changed,
        // so a bad response leaves it as it was.
        final GpbSearch.SearchResultV2 searchResult = GpbSearch.SearchResultV2.parseFrom(bytes);
      	Log.d(TAG, "AbstractGetSearchResultsTask.results items count = " + searchResult.getItemsCount() 
      		    + ", result total = " + searchResult.getTotal()+ 
      			", listIdHash = " + searchResult.getListIdHash());

		// Keeping the returned list id lets main_createRequest send it back through setListIdHash
		// on the next request.
		mQuery.setCloudListId(searchResult.getListIdHash());
		mQuery.setAbsoluteTotal(searchResult.getTotal());
		mQuery.updateLabel();
		
		// In cloud-filter-only mode main_createRequest sends no sort, so the server's sort is
		// adopted here.
		if(mQuery.getUseCloudFilterOnly()) {
			mQuery.setSortType(searchResult.getSort());
		}

		// Only non-empty results are cached; with 0 items or a total of 0 nothing is stored, and
		// the next local read finds no rows and returns null.
		if (searchResult.getItemsCount() > 0 && searchResult.getTotal() > 0) {
            ShopProviderHelper.storeProductsIntoSearch(mContentResolver, searchResult.getItemsList(),
            		mLocalHashId,
            		searchResult.getTotal(), ShopUtil.getValidExpiryTime(searchResult.getExpiryTime()),
            		mQuery.getKeyword(), mQuery.getSortType(), mQuery.getLanguage(),
										   mQuery.getProductType(),
										   mQuery.getQueryType().ordinal(),
										   mQuery.getCloudListId());
		}	
		// Clearing the flag after a response keeps the next local read from wiping the table that
		// was just filled.
		ShopPreferences.setClearCache(NookApplication.getMainContext(), ShopPreferences.CloudDataCacheFlag.Search, false);
		Log.d(TAG, "--binder_parseResponse");
	}

	@Override
	protected BnCloudRequest main_createRequest() {
		Log.d(TAG, "++main_createRequest query =" + mQuery);
		final GpbSearch.ProductSearchV2.Builder builder = GpbSearch.ProductSearchV2.newBuilder();
		builder.setOffset(mQuery.getOffset());
		builder.setLimit(mQuery.getLimit());
		// A cloud filter replaces keyword and category. Without one, id 0 sends no category, while
		// an id such as 1234 is sent as category 1234 after the cast to int.
		if (mQuery.getCloudFilter()!=null)
			builder.setFilter(mQuery.getCloudFilter());
		else {
			if (mQuery.getKeyword() != null) {
				builder.setSearchText(mQuery.getKeyword());
			}
			if (mQuery.getId() != 0) {
				builder.setCategoryId((int) mQuery.getId());
			}
		}
		
		// Sort and product type are sent only when the query, not the cloud filter, controls them.
		if (!mQuery.getUseCloudFilterOnly()) {
			builder.setOverrideFilterValues(true);
			if (mQuery.getSortType() != null) {
				builder.setSort(mQuery.getSortType());
			}
			builder.setProductTypeValue(mQuery.getProductType());
		}
		final String listIdHash = mQuery.getCloudListId();
		if (listIdHash != null) {
			builder.setListIdHash(listIdHash);
		}
		final String context = mQuery.getContext();
		if (context != null) {
			builder.setContext(context);
		}
		String language = mQuery.getLanguage();
		if(!TextUtils.isEmpty(language)){
			builder.setLanguage(language);
		}
		// Protocol GPB, command ProductSearch, version "4", the serialized builder as payload, and
		// 20 as the timeout argument.
		return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "ProductSearch", "4", builder.build().toByteArray(), 20L,
					BnCloudRequest.Priority.DEFAULT);
	}

	@Override
	protected final Cursor obtainCursorFromLocalOrNull(boolean fromCloudFilter) {
		return getSearchResults(mContentResolver, mQuery, fromCloudFilter);
	}
	
	private Cursor getSearchResults(ContentResolver contentResolver, ShopQuery query, boolean fromCloudFilter) {
		SearchResultCursor cursor;
		// When the preference is set, every search is deleted. Otherwise rows whose
		// expiration_date is before now are dropped, except on cloud-filter reads, which keep
		// them.
		boolean shouldClearOrResetTimestamp = ShopPreferences.clearCache(NookApplication.getMainContext(), ShopPreferences.CloudDataCacheFlag.Search);
		if(shouldClearOrResetTimestamp){
			contentResolver.delete(ShopItems.Searches.CONTENT_URI, null, null);
		}else if(!fromCloudFilter){
			//delete data from the search table for which data has expired
			contentResolver.delete(ShopItems.Searches.CONTENT_URI, "expiration_date<?", new String[]{String.valueOf(System.currentTimeMillis())});
		}
		
		// The lookup uses mLocalHashId rather than the hash of the query parameter.
		cursor = new SearchResultCursor(contentResolver.query(ShopItems.SearchProducts.CONTENT_URI, QueryHelper.SEARCH_RESULTS_PROJECTION,
				"hash_id=?", new String[] { mLocalHashId }, null), QueryHelper.SEARCH_RESULTS_PROJECTION);
		
		// The first row's cloud list id and result count are restored into the query, and the
		// search is marked as just accessed.
		if (cursor.moveToFirst()) {
			query.setCloudListId(cursor.getString(cursor.getColumnIndex("cloud_list_hash_id")));
			query.setAbsoluteTotal(cursor.getInt(cursor.getColumnIndex("result_count")));
			updateSearchAccessedTime(contentResolver, mLocalHashId, query.getKeyword());
			cursor.setLockerProductMap(ShopQueryHelper.getLockerMapFromCursor(cursor));
		} else {
			// With no rows the total is reset to 0 and the cursor is closed, so null is returned.
			query.setAbsoluteTotal(0);
			cursor.close();
			cursor = null;
		}

		return cursor;

	}
}
