/*
 * Looks up products by barcode: it builds a protobuf barcode request from the query keyword,
 * parses the cloud reply, and stores any matching items in the shop search provider. The request
 * and parse steps override hooks of the parent search-results task. The parse step updates the
 * shared query's total count, writes the results, and then resets the search cache-clear flag.
 */
package com.lorvoro.lib.shop.common.cloud

import android.content.ContentResolver
import android.text.format.DateUtils
import com.bn.cloud.BnCloudRequest
import com.bn.cloud.BnCloudRequestSvcManager
import com.bn.gpb.productinfo.v2.ProductInfo
import com.bn.gpb.search.GpbSearch
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.ShopProviderHelper
import com.bn.nook.model.ShopQuery
import com.google.protobuf.InvalidProtocolBufferException
import com.lorvoro.lib.shop.common.util.ShopPreferences
import com.lorvoro.lib.shop.common.util.ShopUtil

abstract class AbstractBarcodeSearchTask(
    contentResolver: ContentResolver,
    bncrSvcManager: BnCloudRequestSvcManager?,
    query: ShopQuery
) : AbstractGetSearchResultsTask(contentResolver, bncrSvcManager, query) {

    override fun main_createRequest(): BnCloudRequest {
        Log.d(TAG, "++main_createRequest query =$mQuery")
        val barcodeRequestBuilder = ProductInfo.BarcodeEanSearchRequestV1.newBuilder()
        // Every "barcode_" in the keyword is removed, not just a leading one; for example,
        // "barcode_9780" is sent as EAN "9780".
        barcodeRequestBuilder.setEan(mQuery.keyword.replace("barcode_", ""))
        val requestBytes = barcodeRequestBuilder.build().toByteArray()

        return BnCloudRequest(
            BnCloudRequest.Protocol.GPB,
            "BarcodeEanSearch",
            1,
            requestBytes,
            20,
            BnCloudRequest.Priority.DEFAULT
        )
    }

    /**
     * A malformed reply throws from parseFrom before the query, the provider or the preferences
     * change.
     */
    @Throws(InvalidProtocolBufferException::class)
    override fun binder_parseResponseAndStore(response: ByteArray) {
        Log.d(TAG, "++binder_parseResponse")
        val result = ProductInfo.BarcodeEanSearchResponseV1.parseFrom(response)
        Log.d(TAG, "AbstractBarcodeSearchTask.results items count = " + result.itemsCount)
        // The total is set even when it is zero, so an empty result still updates the query.
        mQuery.setAbsoluteTotal(result.itemsCount)

        // Nothing is stored for an empty result, so earlier rows are left in place.
        if (result.itemsCount > 0) {
            val hashCode = mLocalHashId
            // Results stay cached for one day
            val cachedUntil = DateUtils.DAY_IN_MILLIS + System.currentTimeMillis()
            ShopUtil.getValidExpiryTime(cachedUntil)
            // Rows are keyed by mLocalHashId and the keyword, with relevance order.
            ShopProviderHelper.storeProductsIntoSearch(
                mContentResolver,
                result.itemsList,
                hashCode,
                result.itemsCount,
                cachedUntil,
                mQuery.keyword,
                GpbSearch.SortOrder.RELEVANCE,
                null,
                -1,
                -1,
                null
            )
        }

        // This runs after every parse that succeeds, including empty ones.
        ShopPreferences.setClearCache(
            NookApplication.getMainContext(),
            ShopPreferences.CloudDataCacheFlag.Search,
            false
        )
        Log.d(TAG, "--binder_parseResponse")
    }

    companion object {
        private const val TAG = "AbstractBarcodeSearchTask"
    }
}
