/*
 * Pages through a product's customer reviews, ten per request. The first local read returns
 * nothing, after sometimes clearing old rows for the EAN, so the base class fetches page zero from
 * the cloud. Each stored non-empty page advances a page counter, and later reads return every
 * stored review for the EAN by ascending _id. mUseGpbVersion1 picks both the request version
 * string and the protobuf format used to parse the reply. Version 2 rows carry review ids and
 * friend details, and the review whose id equals mSelfReviewId is left out.
 */
package com.lorvoro.lib.shop.common.cloud;

import com.bn.nook.constants.ShopItems;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.gpb.util.GPBAppConstants;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.ShopQuery;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractGetCustomReviewsTask extends AbstractCursorQueryTask
{
	private static final String TAG = AbstractGetCustomReviewsTask.class.getSimpleName();

	/**
	 * Columns read from the product reviews table
	 */
	public static final String[] CUSTOMER_REVIEW_PROJECTION = new String[] {
			"_id",
			"review_id",
			"header",
			"review",
			"rating",
			"author",
			"date",
			"is_nook_friend",
			"image_url",
			"account_id",
			"product_type"
	};

	// --------------------------------------------------------------------------------
	// Members
	// --------------------------------------------------------------------------------
	private int mTotalReviewCount = -1; // -1 until a response arrives, otherwise the total from the cloud
	private final String mEan;
	private final GPBAppConstants.ReviewSortOrder mReviewSortOrder;
	protected final String mCustomerId;
	/**
	 * Page number for the next request, starting at 0. It advances only when a response carried
	 * reviews, so an empty page leaves it unchanged for the next fetch.
	 */
	private int mOffset;
	private boolean mUseGpbVersion1 = false;
	/**
	 * Review id skipped when storing version 2 results; -1 from the shorter constructor, which
	 * also enables the first-read delete.
	 */
	protected final int mSelfReviewId;

	// --------------------------------------------------------------------------------
	// Public non-static methods
	// --------------------------------------------------------------------------------
	protected AbstractGetCustomReviewsTask(ContentResolver contentResolver, BnCloudRequestSvcManager svcManager, String ean,
	                                	   GPBAppConstants.ReviewSortOrder reviewSortOrder, String customerId, int selfReviewId)
	{
		// A fresh ShopQuery is used; each response sets its absolute total, which bounds paging in
		// fetchMoreResults.
		super(contentResolver, svcManager, new ShopQuery());
		mEan = ean;
		mReviewSortOrder = reviewSortOrder;
		mCustomerId = customerId;
		mSelfReviewId = selfReviewId;
	}

	/** All reviews of the product, with no own review to single out. */
	protected AbstractGetCustomReviewsTask(ContentResolver contentResolver, BnCloudRequestSvcManager svcManager, String ean,
	                                	   GPBAppConstants.ReviewSortOrder reviewSortOrder)
	{
		this(contentResolver, svcManager, ean, reviewSortOrder, null, -1);
	}

	@Override
	protected final void binder_parseResponseAndStore(byte[] responseData) throws InvalidProtocolBufferException
	{
		if (D.D) { Log.i(TAG, "+binder_parseResponseAndStore"); }
		// handle CustomerReviewResponse
		if (mUseGpbVersion1) {
			ProductInfo.CustomerReviewResponseV1 resp = ProductInfo.CustomerReviewResponseV1.parseFrom(responseData);

			List<ProductInfo.CustomerReviewV1> reviewsList = resp.getReviews().getReviewsList();
			// Paging stops once the delivered cursor holds this many rows.
			mTotalReviewCount = resp.getTotal();
			mQuery.setAbsoluteTotal(mTotalReviewCount);

			if (!reviewsList.isEmpty()) {
				List<ContentValues> values = new ArrayList<ContentValues>(reviewsList.size());
				ContentValues val;
				for (ProductInfo.CustomerReviewV1 review : reviewsList) {
					if (D.D) {
						Log.d(TAG, "inserting review: " + review.getPenName() + ", " + review.getReviewDate() + ", " + review.getRating());
					}
					val = new ContentValues();
					val.put("ean", mEan);
					val.put("header", review.getHeader());
					val.put("date", review.getReviewDate());
					val.put("rating", review.getRating());
					val.put("review", review.getText());
					val.put("author", review.getPenName());

					values.add(val);
				}
				ContentValues[] valuesArray = values.toArray(new ContentValues[values.size()]);
				this.mContentResolver.bulkInsert(ShopItems.ProductReviews.CONTENT_URI, valuesArray);
				// Counts pages, not rows; the next request asks for page mOffset.
				mOffset++;
			}
		} else { //mUseGpbVersion2
			ProductInfo.CustomerReviewResponseV2 resp = ProductInfo.CustomerReviewResponseV2.parseFrom(responseData);

			List<ProductInfo.CustomerReviewV2> reviewsList = resp.getReviews().getReviewsList();
			mTotalReviewCount = resp.getTotal();
			mQuery.setAbsoluteTotal(mTotalReviewCount);

			if (!reviewsList.isEmpty()) {
				List<ContentValues> values = new ArrayList<ContentValues>(reviewsList.size());
				ContentValues val;
				for (ProductInfo.CustomerReviewV2 review : reviewsList) {
					if (D.D) {
						Log.d(TAG, "inserting review: " + review.getReviewId() + ", " + review.getPenName() + ", " +
									review.getReviewDate() + ", " + review.getRating() + "," +
									review.getIsNookFriend() + "," + review.getFirstName() + " " + review.getLastName());
					}
					// Skipping the own review means a stored page can hold fewer than ten rows.
					if (review.getReviewId() == mSelfReviewId) {
						continue;
					}

					val = new ContentValues();
					val.put("ean", mEan);
					val.put("header", review.getHeader());
					val.put("date", review.getReviewDate());
					val.put("rating", review.getRating());
					val.put("review", review.getText());
					val.put("review_id", review.getReviewId());
					val.put("is_nook_friend", review.getIsNookFriend());

					// Friend reviews get account, image and a name joined from first and last
					// name; others show only the pen name.
					if (review.getIsNookFriend()) {
						val.put("account_id", review.getAccountId());
						val.put("image_url", review.getImageUrl());
						val.put("author", createDisplayName(review));
					} else {
						val.put("author", review.getPenName());
					}

					values.add(val);
				}
				ContentValues[] valuesArray = values.toArray(new ContentValues[values.size()]);
				this.mContentResolver.bulkInsert(ShopItems.ProductReviews.CONTENT_URI, valuesArray);
				mOffset++;
			}
		}
		if (D.D) { Log.i(TAG, "-binder_parseResponseAndStore"); }
	}

	@Override
	protected final BnCloudRequest main_createRequest()
	{
		if (D.D) { Log.i(TAG, "+main_createRequest query =" + mQuery); }

		final long gracefulWaitUntil = 20;
		int pageSize = 10;
		AbstractMessageLite abstractMessageLite;

		ProductInfo.CustomerReviewRequestV1.Builder customerReviewRequest = ProductInfo.CustomerReviewRequestV1.newBuilder();
		customerReviewRequest.setEan(this.mEan);
		// The page number comes from mOffset, not from the query offset set by fetchMoreResults.
		// Example: after two non-empty pages, the next request asks for page 2 with ten per page.
		customerReviewRequest.setPage(mOffset);
		customerReviewRequest.setPageSize(pageSize);
		customerReviewRequest.setSortOrder(mReviewSortOrder.getValue());
		// The request is limited to one customer only when an id was given.
		if (!TextUtils.isEmpty(this.mCustomerId)) {
			customerReviewRequest.addCustomerIds(this.mCustomerId);
		}
		abstractMessageLite = customerReviewRequest.build();
		// The version string must match the parse branch in binder_parseResponseAndStore, and both
		// read the same flag.
		String gpbVersion = mUseGpbVersion1 ? "1" : "2";

		BnCloudRequest request_impl = new BnCloudRequest(
				BnCloudRequest.Protocol.GPB,
				"CustomerReviews",
				gpbVersion,
				abstractMessageLite.toByteArray(),
				gracefulWaitUntil,
				BnCloudRequest.Priority.HIGH
		);

		return request_impl;
	}

	@Override
	protected final Cursor obtainCursorFromLocalOrNull(boolean afterCloudFetch)
	{
		return obtainCursorFromDB();
	}

	// --------------------------------------------------------------------------------
	// Private non-static methods
	// --------------------------------------------------------------------------------
	/**
	 * Should be called on a non-UI thread.
	 */
	private Cursor obtainCursorFromDB()
	{
		Cursor cursor = null;
		// With no page stored yet, null is returned so the base class goes to the cloud. This also
		// holds right after a fetch that stored nothing, which then delivers null.
		if (this.mOffset == 0) {
			// first time through, clear cached reviews for this ean when filtering by customer id,
			// or when no own review is singled out
			if ( !TextUtils.isEmpty(this.mCustomerId) || this.mSelfReviewId < 0) {
				// Earlier cached reviews for this ean are removed so they do not mix with the new
				// results. An own review stored by the customer's task just before stays.
				this.mContentResolver.delete(ShopItems.ProductReviews.CONTENT_URI, "ean=?", new String[]{this.mEan});
			}
		} else {
			// Returns all stored reviews for the EAN, not just the latest page, so each fetch
			// delivers the full list grown so far.
			cursor = this.mContentResolver.query(ShopItems.ProductReviews.CONTENT_URI, CUSTOMER_REVIEW_PROJECTION,
					"ean=?", new String[]{this.mEan}, "_id ASC");
		}
		return cursor;
	}

	/**
	 * A first name with an empty last name gives the first name without its trailing space after
	 * trim; both empty give an empty string.
	 */
	private String createDisplayName(ProductInfo.CustomerReviewV2 review) {
		// Joins first and last name, skipping empty parts
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(review.getFirstName())) {
			sb.append(review.getFirstName());
			sb.append(" ");
		}

		if (!TextUtils.isEmpty(review.getLastName())) {
			sb.append(review.getLastName());
		}

		return sb.toString().trim();
	}

	public int getTotalReviewCount()
	{
		// Reports 0 rather than -1 while no response has arrived.
		return Math.max(mTotalReviewCount, 0);
	}
}
