/*
 * Fetches one page of product recommendations from the cloud and caches it as search rows keyed by
 * the query's hash id, or serves that page from the local cache. The request carries only the
 * offset, the limit and, when known, the cloud list hash held in the shared mQuery. Parsing writes
 * the returned list hash into mQuery, calls its updateLabel, and stores products with no expiry.
 * The total stored with them is the one mQuery already holds. The local read deletes no rows; it
 * copies the list hash and total from the first cached row back into mQuery, which the next
 * request then sends.
 */
package com.lorvoro.lib.shop.common.cloud;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.p13n.PnR;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.model.QueryHelper;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.product.SmartProductCursor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;

public abstract class AbstractGetProductRecommendationResultsTask  extends AbstractCursorQueryTask {

	/**
	 * Log tag, which is the simple class name.
	 */
	private static final String TAG = AbstractGetProductRecommendationResultsTask.class.getSimpleName();  

	/**
     * Updates the accessed time of the cached search results with the given hash id.
     *
     * @param contentResolver
     */
    public static void updateSearchAccessedTime(ContentResolver contentResolver, String hashId) {
        // Every Searches row with this hash id gets the current time in milliseconds as its
        // timestamp.
        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        contentResolver.update(ShopItems.Searches.CONTENT_URI, values,
                "hash_id=?", new String[]{String.valueOf(hashId)});

    }

    protected AbstractGetProductRecommendationResultsTask(ContentResolver contentResolver, BnCloudRequestSvcManager cloudSvcMgr,
    		ShopQuery query) {
    	super(contentResolver, cloudSvcMgr, query);
    }

    @Override
    protected final void binder_parseResponseAndStore(byte[] responseBytes) throws InvalidProtocolBufferException {
        if(D.D)
            Log.i(TAG, "+AbstractGetProductRecommendationResultsTask binder_parseResponse");

        // For a null response, mQuery and the cache stay unchanged.
        if(responseBytes != null) {
	        PnR.MultiEanCustomerProductRecommendationsResponseV1 responsePrime = PnR.MultiEanCustomerProductRecommendationsResponseV1.parseFrom(responseBytes);
	        if(D.D)
	            Log.i(TAG, "AbstractGetProductRecommendationResultsTask.results items count = " + responsePrime.getProductsCount() + ", listIdHash = " + responsePrime.getListIdHash());
	
	        //Save cloud_list_hash_id
	        mQuery.setCloudListId(responsePrime.getListIdHash());
	        // updateLabel runs only after the new list hash has been stored in the query.
	        mQuery.updateLabel();
	        
	        // Only non-empty pages are cached, so an empty page leaves a later local read
	        // returning null.
	        if (responsePrime.getProductsCount() > 0) {
	            // Unlike the cloud list hash, the total stored here comes from mQuery rather than
	            // from the response.
	            ShopProviderHelper.storeProductsIntoSearch(mContentResolver, responsePrime.getProductsList(), mQuery.getHashId(),
	                    mQuery.getAbsoluteTotal(), -1L/*no expiry*/, mQuery.getKeyword(),
	                    mQuery.getSortType(), mQuery.getProductType(), mQuery.getQueryType().ordinal(), mQuery.getCloudListId());
	        }
        }
        
        if(D.D)
            Log.i(TAG, "-AbstractGetProductRecommendationResultsTask binder_parseResponse");
    }

    @Override
    protected final BnCloudRequest main_createRequest() {
    	PnR.MultiEanCustomerProductRecommendationsRequestV1.Builder builder = PnR.MultiEanCustomerProductRecommendationsRequestV1.newBuilder();
        // Paging comes straight from the query; for example, offset 20 with limit 20 asks for the
        // third page of 20.
        builder.setOffset(mQuery.getOffset());
        builder.setLimit(mQuery.getLimit());

        // The list hash is sent only when an earlier response or cached read has supplied one.
        String cloudListId = mQuery.getCloudListId();
        if (cloudListId != null) {
            builder.setListIdHash(cloudListId);
        }

        // The body is the serialized builder; the service name and version "1" select the cloud
        // call.
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB,
                "GetCustomerProductRecommendationsForMultipleEans", "1",
                builder.build().toByteArray(), 20L,
                BnCloudRequest.Priority.DEFAULT);
    }

    @Override
    protected final Cursor obtainCursorFromLocalOrNull(boolean includeExpired) {
        // The static helper works only on what it is given, so it can act on this task's resolver
        // and query.
        return getResults(mContentResolver, mQuery, includeExpired);
    }

    /**
     * No rows are deleted before the read, so cached recommendations stay until something else
     * removes them.
     */
    private static Cursor getResults(ContentResolver contentResolver, ShopQuery query, boolean includeExpired) {
        Cursor cursor = new SmartProductCursor(contentResolver.query(ShopItems.SearchProducts.CONTENT_URI,
        		QueryHelper.SEARCH_RESULTS_PROJECTION, "hash_id=?", new String[] { query.getHashId() }, null), QueryHelper.SEARCH_RESULTS_PROJECTION);
        // An empty result is closed and returned as null, meaning no cached page exists.
        if (!cursor.moveToFirst())
        {
            cursor.close(); // done with it. release its resources
            cursor = null;
        } else {
            //find the cloud_list_hash_id and store it in ShopQuery
            query.setCloudListId(cursor.getString(cursor.getColumnIndex("cloud_list_hash_id")));
            // The total for the whole list is read from the first row's result_count.
            query.setAbsoluteTotal(cursor.getInt(cursor.getColumnIndex("result_count")));
            // Reading the cache refreshes the entry's timestamp.
            updateSearchAccessedTime(contentResolver, query.getHashId());
        }
        return cursor;
    }
}
