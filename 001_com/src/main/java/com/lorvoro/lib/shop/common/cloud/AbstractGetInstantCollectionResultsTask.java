/*
 * Fetches one page of an instant collection from the cloud and caches it as search rows keyed by
 * the query's hash id, or serves that page from the local cache. main_createRequest sends the
 * query's offset, limit, optional filter id and optional cloud list hash.
 * binder_parseResponseAndStore copies the list hash and total back into the shared mQuery and
 * stores the products. obtainCursorFromLocalOrNull first purges stale search rows, then reads the
 * cached page and again fills the list hash and total into mQuery. Because both paths write the
 * list hash into mQuery, a later request for the next page sends it.
 */
package com.lorvoro.lib.shop.common.cloud;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.search.v2.GpbSearch;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.model.QueryHelper;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.product.SmartProductCursor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;
import com.lorvoro.lib.shop.common.util.ShopPreferences;
import com.lorvoro.lib.shop.common.util.ShopUtil;

public abstract class AbstractGetInstantCollectionResultsTask extends AbstractCursorQueryTask {

    /**
     * Updates the accessed time of the cached search results with the given hash id.
     *
     * @param contentResolver
     */
    public static void updateSearchAccessedTime(ContentResolver contentResolver, String hashId) {
        // Every Searches row with this hash id gets the current time in milliseconds as its
        // timestamp; a hash id with no rows updates nothing.
        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        contentResolver.update(ShopItems.Searches.CONTENT_URI, values,
                "hash_id=?", new String[]{String.valueOf(hashId)});

    }

    protected AbstractGetInstantCollectionResultsTask(ContentResolver contentResolver, BnCloudRequestSvcManager cloudSvcMgr, ShopQuery query) {
        super(contentResolver, cloudSvcMgr, query);
    }

    @Override
    protected final void binder_parseResponseAndStore(byte[] responseBytes) throws InvalidProtocolBufferException {
        if(D.D)
            Log.i("Nook", "+AbstractGetInstantCollectionResultsTask binder_parseResponse");

        GpbSearch.InstantCollectionDetailsResponseV1 responsePrime = GpbSearch.InstantCollectionDetailsResponseV1.parseFrom(responseBytes);
        if(D.D)
            Log.i("Nook", "AbstractGetInstantCollectionResultsTask.results items count = " + responsePrime.getProductsCount() + ", result total = " + responsePrime.getTotal());

        //Save cloud_list_hash_id and absolute_total
        mQuery.setCloudListId(responsePrime.getListIdHash());
        // The list hash and total are saved even when the page is empty, so the next request still
        // carries the list hash.
        mQuery.setAbsoluteTotal(responsePrime.getTotal());

        // Products are stored only when both the page count and the total are above zero; an empty
        // page leaves the cache as it was, so a later local read returns null.
        if (responsePrime.getProductsCount() > 0 && responsePrime.getTotal() > 0) {
            long expiryTime = responsePrime.getExpiryTime();
            // The raw expiry from the response goes through ShopUtil.getValidExpiryTime before it
            // is stored with the rows.
            expiryTime = ShopUtil.getValidExpiryTime(expiryTime);
            ShopProviderHelper.storeProductsIntoSearch(mContentResolver, responsePrime.getProductsList(), mQuery.getHashId(),
                    responsePrime.getTotal(), expiryTime, mQuery.getKeyword(),
                    mQuery.getSortType(), mQuery.getProductType(), mQuery.getQueryType().ordinal(), mQuery.getCloudListId());
        }


        //Upon a successful search results retrieval from cloud, we reset the flag
        //for clearing cached search items.
        ShopPreferences.setClearCache(NookApplication.getMainContext(), ShopPreferences.CloudDataCacheFlag.Search, false);

        if(D.D)
            Log.i("Nook", "-AbstractGetInstantCollectionResultsTask binder_parseResponse");
    }

    @Override
    protected final BnCloudRequest main_createRequest() {
        GpbSearch.InstantCollectionDetailsRequestV1.Builder builder = GpbSearch.InstantCollectionDetailsRequestV1.newBuilder();
        builder.setOffset(mQuery.getOffset());
        builder.setLimit(mQuery.getLimit());

        // The filter id and the list hash are each sent only when the query has one; the list hash
        // comes from an earlier response or an earlier cached read.
        if (mQuery.getCloudFilter() != null) {
            builder.setId(mQuery.getCloudFilter());
        }
        String cloudListId = mQuery.getCloudListId();
        if (cloudListId != null) {
            builder.setListIdHash(cloudListId);
        }

        // The body is the serialized builder; the service name and version "1" select the cloud
        // call.
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB,
                "InstantCollectionDetails", "1",
                builder.build().toByteArray(), 20L,
                BnCloudRequest.Priority.DEFAULT);
    }

    @Override
    protected final Cursor obtainCursorFromLocalOrNull(boolean includeExpired) {
        // The static helper works only on what it is given, so it can act on this task's resolver
        // and query.
        return getResults(mContentResolver, mQuery, includeExpired);
    }

    private static Cursor getResults(ContentResolver contentResolver, ShopQuery query, boolean includeExpired) {
        /**
         * clear cache based on cache type dirty flag
         */
        if (ShopPreferences.clearCache(NookApplication.getMainContext(), ShopPreferences.CloudDataCacheFlag.Search)) {
            // While the search dirty flag is set, every cached search is deleted whatever
            // includeExpired says; a successful parse turns the flag off again.
            contentResolver.delete(ShopItems.Searches.CONTENT_URI, null, null);
        } else if (!includeExpired) {
            // Expired rows are those whose expiration_date is below now; for example, a row
            // expiring at 1000 is deleted when the clock reads 2000 ms.
            contentResolver.delete(ShopItems.Searches.CONTENT_URI,
                    "expiration_date<?",
                    new String[]{String.valueOf(System.currentTimeMillis())});
        }

        // The provider cursor is wrapped in a SmartProductCursor over the same projection,
        // filtered to this query's hash id.
        Cursor cursor = new SmartProductCursor(contentResolver.query(ShopItems.SearchProducts.CONTENT_URI,
        		QueryHelper.SEARCH_RESULTS_PROJECTION, "hash_id=?", new String[] { query.getHashId() }, null), QueryHelper.SEARCH_RESULTS_PROJECTION);
        // An empty result is closed and returned as null, which callers take to mean there is no
        // cached page.
        if (!cursor.moveToFirst())
        {
            cursor.close(); // done with it. release its resources
            cursor = null;
        } else {
            //find the cloud_list_hash_id and store it in ShopQuery
            query.setCloudListId(cursor.getString(cursor.getColumnIndex("cloud_list_hash_id")));
            // The total for the whole search is read from the first row's result_count.
            query.setAbsoluteTotal(cursor.getInt(cursor.getColumnIndex("result_count")));
            // Reading the cache refreshes the search's timestamp.
            updateSearchAccessedTime(contentResolver, query.getHashId());
        }

        return cursor;
    }
}
