/*
 * Three abstract cloud executors for product details, each built around an EAN. Each builds a GPB
 * BnCloudRequest with a timeout value of 60 and high priority in main_createRequest, then turns
 * the reply bytes into a protobuf message in binder_parseResponse. The synopsis executor also
 * formats the synopsis, writes it into the products table during parsing, and hands the same text
 * to subclasses through main_processSynopsis. Subclasses supply the rest of the response handling.
 */
package com.lorvoro.lib.shop.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.p13n.PnR.GetRelatedProductsResponseV1;
import com.bn.gpb.p13n.PnR.GetRelatedProductsV1;
import com.bn.gpb.productinfo.ProductInfo.EditorialReviewRequestV1;
import com.bn.gpb.productinfo.ProductInfo.EditorialReviewResponseV1;
import com.bn.gpb.productinfo.ProductInfo.ProductSynopsisRequestV1;
import com.bn.gpb.productinfo.ProductInfo.ProductSynopsisResponseV1;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.util.FormatUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public final class ProductDetailsCloudExecutors {
	/**
	 * Fetches the editorial review from the server.
	 */
	public abstract static class EditorialReviewExecutor extends CloudRequestExecutor<EditorialReviewResponseV1> {
		/**
		 * The only field set in the request.
		 */
		private final String mEan;

		public EditorialReviewExecutor(BnCloudRequestSvcManager bncrSvcManager, String ean) {
			super(bncrSvcManager);
			mEan = ean;
		}

		/*
		 * CloudRequestExecutor abstract methods.
		 */
		@Override
		protected final BnCloudRequest main_createRequest() {
			EditorialReviewRequestV1 editorialReviews = EditorialReviewRequestV1.newBuilder().setEan(mEan).build();
			// The version is passed as the string "1", unlike the integer used for related
			// products.
			return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "EditorialReviews", "1",
					editorialReviews.toByteArray(), 60, BnCloudRequest.Priority.HIGH);
		}

		@Override
		protected final EditorialReviewResponseV1 binder_parseResponse(byte[] data)
				throws InvalidProtocolBufferException {
			return EditorialReviewResponseV1.parseFrom(data);
		}
	}

	/**
	 * Fetches the product synopsis from the server, parses and processes it.
	 */
	public static abstract class ProductSynopsisExecutor extends
			CloudRequestExecutor<ProductSynopsisResponseV1> {
		/**
		 * The key of the local products row that is updated.
		 */
		private final String mEan;
		/**
		 * The EAN sent to the server, which can differ from mEan, so a synopsis fetched for one
		 * EAN is stored under another's row.
		 */
		private final String mEanToQuery;
		private final ContentResolver mContentResolver;
		/**
		 * Written in binder_parseResponse and read in main_processResponse, so it is valid only
		 * after parsing of the same response.
		 */
		private String mSynopsis;

		public ProductSynopsisExecutor(ContentResolver contentResolver, BnCloudRequestSvcManager bncrSvcManager, String ean, String eanToQuery) {
			super(bncrSvcManager);
			mEan = ean;
			mEanToQuery = eanToQuery;
			mContentResolver = contentResolver;
		}

		/*
		 * CloudRequestExecutor abstract methods.
		 */
		@Override
		protected final BnCloudRequest main_createRequest() {
			ProductSynopsisRequestV1 synopsisRequest = ProductSynopsisRequestV1
					.newBuilder().setEan(mEanToQuery).build();
			return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "ProductSynopsis", "1",
					synopsisRequest.toByteArray(), 60, BnCloudRequest.Priority.HIGH);
		}

		@Override
		protected final ProductSynopsisResponseV1 binder_parseResponse(byte[] data)
				throws InvalidProtocolBufferException {
			ProductSynopsisResponseV1 productSynopsisResponseV1 = ProductSynopsisResponseV1
					.parseFrom(data);
			// Formatted once, so the database and the callback receive identical text.
			mSynopsis = FormatUtils.prepareHtmlText(productSynopsisResponseV1.getSynopsis());

			ContentValues cv = new ContentValues();
			cv.put("long_synopsis", mSynopsis);
			// This updates the row whose _id equals mEan; if no row matches, nothing changes, and
			// a null mEan becomes the string "null".
			mContentResolver.update(ShopItems.Products.CONTENT_URI, cv, "_id=?", new String[] { String.valueOf(mEan) });

			return productSynopsisResponseV1;
		}

		@Override
		protected final void main_processResponse(ProductSynopsisResponseV1 data) {
			// The parsed message is ignored here; subclasses get only the stored, formatted
			// synopsis.
			main_processSynopsis(mSynopsis);
		}

		protected abstract void main_processSynopsis(String synopsis);
	}

	public static abstract class GetRelatedProductsExecutorV2 extends CloudRequestExecutor<GetRelatedProductsResponseV1> {
		private String mEan;
		/**
		 * A value of -1 means no limit; any other value, including 0, is sent as the limit.
		 */
		private int mLimitOrMinus1;
		public GetRelatedProductsExecutorV2(BnCloudRequestSvcManager bncrSvcManager, String ean, int limitOrMinus1) {
			super(bncrSvcManager);
			mEan = ean;
			mLimitOrMinus1 = limitOrMinus1;
		}
		@Override
		protected final BnCloudRequest main_createRequest() {
			GetRelatedProductsV1.Builder getRelatedProductsBuilder =
				GetRelatedProductsV1.newBuilder()
					.setEan(mEan);
			// -1 means no limit
			if (mLimitOrMinus1 != -1) {
				// For example, 10 produces setLimit(10), while -1 leaves the limit field unset.
				getRelatedProductsBuilder.setLimit(mLimitOrMinus1);
			}

			// The version is passed as the integer 2, while both request and response use the V1
			// message types.
			return new BnCloudRequest(
	                BnCloudRequest.Protocol.GPB,
	                "GetRelatedProducts",
	                2,		/* Force V2! */
	                getRelatedProductsBuilder.build().toByteArray(),
	                60,
	                BnCloudRequest.Priority.HIGH);
		}
		@Override
		protected final GetRelatedProductsResponseV1 binder_parseResponse(byte[] data)
				throws InvalidProtocolBufferException {
			// Only parses the reply; no local storage happens for related products.
			return GetRelatedProductsResponseV1.parseFrom(data);
		}
	}

}
