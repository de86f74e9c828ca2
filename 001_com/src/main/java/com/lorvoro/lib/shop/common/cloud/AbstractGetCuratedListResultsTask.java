/*
 * Loads a curated product list by id. The local read returns cached rows only when they are
 * unexpired, or were just fetched, and have a positive stored result count. Otherwise it deletes
 * them and returns null, so the base class asks the cloud. The cloud response is parsed from a
 * protobuf and copied into the shared ShopQuery: total, list hash id, category and label. It is
 * then stored as rows tagged with the query id, expiry and list hash. Each local read also checks
 * a cache-clear flag and, when it is set, wipes all curated lists before reading.
 */
package com.lorvoro.lib.shop.common.cloud;

import com.bn.nook.constants.ShopItems;
import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.product.SmartProductCursor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;
import com.lorvoro.lib.shop.common.util.ShopPreferences;
import com.lorvoro.lib.shop.common.util.ShopUtil;

import java.util.Date;

public abstract class AbstractGetCuratedListResultsTask extends AbstractCursorQueryTask
{
	private static final String TAG = AbstractGetCuratedListResultsTask.class.getSimpleName();

	/**
	 * getCuratedListResults reads expiration_date, result_count, cloud_list_hash_id and name by
	 * column name, and SmartProductCursor is given this same array.
	 */
	private static final String[] CURATED_LIST_RESULTS_PROJECTION = new String[] {
			"mappings._id", // = 0;
			"child_id", // = 1;
			"time_updated", // = 2;
			"producttype", // = 3;
			"title", // = 4;
			"author", // = 5;
			"avgrating", // = 6;
			"ratings", // = 7;
			"shortsynopsis", // = 8;
			"onlineprice", // = 9;
			"formatcode", // = 10;
			"browseable_minutes", // = 11;
			"iscoming", // = 12;
			"imgthumburl", // = 13;
			"imgcoverurl", // = 14;
			"issueean", // = 15;
			"issueprice", // = 16;
			"subscription_ean", // = 17;
			"subscription_price", // = 18;
			"deliveryfrequency", // = 19;
			"deliveryfrequencystring", // = 20;
			"publisher", // = 21;
			"available", // = 22;
			"islendable", // = 23;
			"publishdate", // = 24;
			"pottermore_url", // = 25;
			"currency_code", // = 26;
			"name", // = 27;
			"result_count", // = 28;
			"expiration_date", // = 29;
			"cloud_list_hash_id", // = 30;
			"isSubscription", // = 31;
			"contributors", // = 32;
			"series_id", // = 33;
			"isMature", // = 34
			"purchase_option", // = 35;
			"ageRangeMin", // = 36;
			"ageRangeMax", // = 37;
			"language", // = 38;
			"video_info" // = 39;
	};

	// --------------------------------------------------------------------------------
	// Public non-static methods
	// --------------------------------------------------------------------------------
	/**
	 * Constructor
	 *
	 * @see com.lorvoro.lib.shop.common.cloud.AbstractCursorQueryTask
	 */
	protected AbstractGetCuratedListResultsTask(ContentResolver contentResolver, BnCloudRequestSvcManager svcManager, ShopQuery query)
	{
		super(contentResolver, svcManager, query);
	}

	@Override
	protected final void binder_parseResponseAndStore(byte[] responseData) throws InvalidProtocolBufferException
	{
		if (D.D) { Log.i(TAG, "+binder_parseResponse"); }

		// Parse response
		ProductInfo.CuratedDataListDetailsResponseV2 resp = ProductInfo.CuratedDataListDetailsResponseV2.parseFrom(responseData);
		if (D.D) {
			Log.i(TAG, "name = " + resp.getName() + ", count = " + resp.getItemsCount() + ", " +
						"result total = " + resp.getTotal());
		}

		// Update query
		if (mQuery.getLabel() == null || TextUtils.isEmpty(mQuery.getLabel().trim())) {
			mQuery.setLabel(resp.getName());
		}
		// The total is what fetchMoreResults compares the row count against, and the hash is sent
		// back on the next request for this list.
		mQuery.setAbsoluteTotal(resp.getTotal());
		mQuery.setCloudListId(resp.getListIdHash());
		mQuery.setCategory(resp.getName());
		mQuery.updateLabel();

		// Store results in the DB
		if (resp.getTotal() > 0) {
			long expiryTime = resp.getExpiryTime();
			ShopUtil.getValidExpiryTime(expiryTime);
			// The query id is narrowed to int, the same value the local read uses as parent_id.
			ShopProviderHelper.storeCuratedListProducts(mContentResolver, resp.getItemsList(),
					(int)mQuery.getId(), resp.getName(), resp.getTotal(), expiryTime, mQuery.getCloudListId());
		}

		if (D.D) { Log.i(TAG, "-binder_parseResponse"); }
	}

	@Override
	protected final BnCloudRequest main_createRequest()
	{
		// Build request
		ProductInfo.CuratedDataListDetailsV2.Builder curatedDataListDetailsV2 = ProductInfo.CuratedDataListDetailsV2
				.newBuilder();
		curatedDataListDetailsV2.setId((int) mQuery.getId());
		curatedDataListDetailsV2.setOffset(mQuery.getOffset());
		curatedDataListDetailsV2.setLimit(mQuery.getLimit());
		String cloudListId = mQuery.getCloudListId();
		// Sending the hash only when known lets a first request start fresh (the base class
		// cleared it) while paging continues the same list.
		if (cloudListId != null) {
			curatedDataListDetailsV2.setListIdHash(cloudListId);
		}
		BnCloudRequest request = new BnCloudRequest(BnCloudRequest.Protocol.GPB,
				"CuratedListDetails", "2", curatedDataListDetailsV2.build().toByteArray(),
				20L, BnCloudRequest.Priority.DEFAULT);
		return request;
	}

	@Override
	protected final Cursor obtainCursorFromLocalOrNull(boolean afterCloudFetch)
	{
		return obtainCursorFromDB(afterCloudFetch);
	}

	// --------------------------------------------------------------------------------
	// Private non-static methods
	// --------------------------------------------------------------------------------
	/**
	 * Should be called on a non-UI thread.
	 */
	private Cursor obtainCursorFromDB(boolean afterCloudFetch)
	{
		return getCuratedListResults(this.mContentResolver, mQuery, afterCloudFetch);
	}

	// --------------------------------------------------------------------------------
	// Private static methods
	// --------------------------------------------------------------------------------
	private static Cursor getCuratedListResults(
			ContentResolver contentResolver,
			ShopQuery query,
			boolean forceQuery)
	{
		// When the flag is set, every curated list row is deleted and the flag reset, so the wipe
		// happens once per setting of the flag.
		boolean dbInvalidated = ShopPreferences.clearCache(NookApplication.getMainContext(),
				ShopPreferences.CloudDataCacheFlag.CuratedLists);
		if (dbInvalidated) {
			int deletedCount = contentResolver.delete(ShopItems.CuratedLists.CONTENT_URI, null, null);
			if (D.D) { Log.d(TAG, "getCuratedListResults clearCache set, deleted = " + deletedCount); }
			ShopPreferences.setClearCache(NookApplication.getMainContext(),
					ShopPreferences.CloudDataCacheFlag.CuratedLists, false);
		}
		int curatedListId = (int) query.getId();
		
		Cursor c; 
		// Rows with extra equal to 1 are left out. All other rows for the list id are returned,
		// with no ordering and no offset or limit.
		c = contentResolver.query(ShopItems.CuratedListProducts.CONTENT_URI,
				CURATED_LIST_RESULTS_PROJECTION, "parent_id=? AND extra<>1",
				new String[]
						{
								String.valueOf(curatedListId)
						}, null /*order*/);
		c = new SmartProductCursor(c, CURATED_LIST_RESULTS_PROJECTION);

		// Stays true both when the list has no rows and when the cached rows are rejected below.
		boolean queryFailed = true;
		// Expiry and total are read from the first row only.
		if (c.moveToFirst()) {
			long now = System.currentTimeMillis();
			long expiry = c.getLong(c.getColumnIndex("expiration_date"));
			 if (D.D) { Log.d(TAG, "Current time: " + new Date(now) + ", expiry: " + new Date(expiry)); }
			final int ALL_CURATED_LIST_RESULTS_COUNT = c.getInt(c.getColumnIndex("result_count"));

			// TODO: we ignore the offset/limit values
			boolean validData = false;
			// Example: an expiration_date in the past is still accepted when forceQuery is true,
			// right after a cloud fetch. A result_count of 0 is never accepted.
			if (now < expiry || forceQuery) {
				if (ALL_CURATED_LIST_RESULTS_COUNT > 0) {
					validData = true;
				}
			}
			if (validData) {
				query.setAbsoluteTotal(ALL_CURATED_LIST_RESULTS_COUNT);
				query.setCloudListId(c.getString(c.getColumnIndex("cloud_list_hash_id")));
				if (query.getLabel() == null || TextUtils.isEmpty(query.getLabel().trim())) {
					query.setLabel(c.getString(c.getColumnIndex("name")));
				}
				if (D.D) { Log.d(TAG, "query = " + query); }
				queryFailed = false;
			} else {
				// expired or empty list: delete the records, the query then needs a cloud request
				ShopProviderHelper.deleteProductsFromCuratedList(contentResolver, curatedListId);
			}
		}
		
		// A total of -1 marks the list as unknown, which stops fetchMoreResults from paging. The
		// rejected or empty cursor is closed, so only an accepted cursor is returned.
		if (queryFailed) {
			query.setAbsoluteTotal(-1);
			c.close();
			c = null;
		}

		return c;
	}

}
