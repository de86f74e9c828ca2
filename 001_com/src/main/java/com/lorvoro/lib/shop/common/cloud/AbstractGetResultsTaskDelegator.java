/*
 * Routes a ShopQuery to one background task chosen by its query type, and passes the tasks'
 * callbacks back into the four abstract hooks a subclass implements. Each task kind has its own
 * field. Restarting a type cancels only the previous task of that type, and fetchMoreResults pages
 * through the same task. Custom lists run in two stages. A stale-product refresh runs first. Then,
 * on completion or error, either a wish-list read or a history read runs, using the sort order and
 * wish-list flag this object keeps between the stages.
 */
package com.lorvoro.lib.shop.common.cloud;

import com.bn.nook.constants.ShopConstants;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.nook.model.ShopQuery;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.lib.shop.common.util.ShopQueryHelper;

/**
 * Delegates the GPB requests on the specified <tt>ShopQuery</tt> to the matching <tt>AsyncTask</tt>s.
 * After all processing has occurred, a {@link Cursor} with the result set is returned through
 * {@link #onCursorObtained(Cursor)}, or in case of error, a {@link CloudRequestError}
 * through {@link #onError(CloudRequestError)}.
 */
public abstract class AbstractGetResultsTaskDelegator {
	/**
	 * The inner task classes read these directly; GetHistoryResultsTask, for example, takes no
	 * constructor arguments and uses the outer resolver and query.
	 */
	private final ContentResolver mContentResolver;
	private final BnCloudRequestSvcManager mBnCloudRequestSvcManager;
	private final ShopQuery mQuery;

	/**
	 * One slot per task kind, holding the latest task of that kind so it can be cancelled when
	 * replaced or when cancel() runs.
	 */
	private GetInstantCollectionsDetailsTask mInstantCollectionsDetailsTask;
	private GetProductRecommendationsTask mProductRecommendationsTask;
	private GetCuratedListResultsTask mGetCuratedListResultsTask;
	private UpdateStaleProductsTask mUpdateStaleProductsTask;
	private GetHistoryResultsTask mGetHistoryResultsTask;
	private GetWishListProductsTask mGetWishListProductsTask;
	private AbstractGetSearchResultsTask mGetSearchResultsTask;

	/**
	 * Written by getResults for CustomList and read later by executeWishListResultsTask, which
	 * only runs after the stale-products task finishes.
	 */
	private String mSortCriteriaWishList;
	/**
	 * Set by doNext from the query bundle and cleared as soon as the wish-list task is built, so
	 * it affects a single run.
	 */
	private boolean mSearchFromWishlist;

	public AbstractGetResultsTaskDelegator(BnCloudRequestSvcManager bnCloudRequestSvcManager, ShopQuery query,
			ContentResolver contentResolver) {
		mSortCriteriaWishList = null;
		mSearchFromWishlist = false;

		mBnCloudRequestSvcManager = bnCloudRequestSvcManager;
		mQuery = query;
		mContentResolver = contentResolver;
	}

	/**
	 * A CustomList query started this way sorts by "timestamp DESC".
	 */
	public final void getResults() {
		getResults(null);
	}

	/**
	 * execute the task to get results from the Cloud.
	 */
	@SuppressWarnings("incomplete-switch")
	public final void getResults(String sortCriteria) // sortCriteria could be null - only valid for wishlist.
	{
		// Query types without a case start nothing and get no callback. Each case cancels the
		// previous task of its type with interruption before starting a fresh one, so an older
		// request of that type is stopped before its replacement runs.
		switch (mQuery.getQueryType()) {
		case CuratedList:
			if (mGetCuratedListResultsTask != null) {
				mGetCuratedListResultsTask.cancel(true);
			}
			mGetCuratedListResultsTask = new GetCuratedListResultsTask(mContentResolver, mBnCloudRequestSvcManager,
					mQuery);
			mGetCuratedListResultsTask.execute();
			break;
		case Browse:
		case Search:
			if (mGetSearchResultsTask != null) {
				mGetSearchResultsTask.cancel(true);
			}
			// A scanned barcode comes as the keyword "barcode_" and its EAN, which the barcode lookup answers.
			mGetSearchResultsTask = mQuery.getKeyword() != null && mQuery.getKeyword().startsWith("barcode_")
					? new GetBarcodeSearchTask(mContentResolver, mBnCloudRequestSvcManager, mQuery)
					: new GetSearchResultsTask(mContentResolver, mBnCloudRequestSvcManager, mQuery);
			mGetSearchResultsTask.execute();
			break;
		case ProductRecommendations:
			if (mProductRecommendationsTask != null) {
				mProductRecommendationsTask.cancel(true);
			}
			mProductRecommendationsTask = new GetProductRecommendationsTask(mContentResolver, mBnCloudRequestSvcManager,
					mQuery);
			mProductRecommendationsTask.execute();
			break;
		case CustomList:
			if (mUpdateStaleProductsTask != null) {
				mUpdateStaleProductsTask.cancel(true);
			}
			// Stored instead of passed on because the wish-list task that uses it is only created
			// after the refresh; getResults() stores "timestamp DESC", while a non-null argument
			// is kept unchanged.
			mSortCriteriaWishList = (sortCriteria == null) ? "timestamp DESC" : sortCriteria;
			// For custom lists the cursor comes from the follow-up task started in doNext, not
			// from this task.
			mUpdateStaleProductsTask = new UpdateStaleProductsTask(mContentResolver, mBnCloudRequestSvcManager, mQuery);
			mUpdateStaleProductsTask.execute();
			break;
		case InstantCollectionsProducts:
			if (mInstantCollectionsDetailsTask != null) {
				mInstantCollectionsDetailsTask.cancel(true);
			}
			mInstantCollectionsDetailsTask = new GetInstantCollectionsDetailsTask(mContentResolver,
					mBnCloudRequestSvcManager, mQuery);
			mInstantCollectionsDetailsTask.execute();
			break;
		}
	}

	@SuppressWarnings("incomplete-switch")
	public final void fetchMoreResults() {
		// Pages the task created by the last getResults call for the same type, which must have
		// run first because the field is used without a null check. CustomList has no case here,
		// so it does not page.
		switch (mQuery.getQueryType()) {
		case CuratedList:
			mGetCuratedListResultsTask.fetchMoreResults();
			break;
		case Browse:
		case Search:
			mGetSearchResultsTask.fetchMoreResults();
			break;
		case ProductRecommendations:
			mProductRecommendationsTask.fetchMoreResults();
			break;
		case InstantCollectionsProducts:
			mInstantCollectionsDetailsTask.fetchMoreResults();
			break;
		}
	}

	/**
	 * cancel the task
	 */
	public final void cancel() {
		// Uses cancel(false), so work already running is not interrupted, unlike the restarts in
		// getResults. All seven task fields are covered, including the history and wish-list tasks
		// started by the custom-list chain.
		if (mGetCuratedListResultsTask != null) {
			mGetCuratedListResultsTask.cancel(false);
		}
		if (mUpdateStaleProductsTask != null) {
			mUpdateStaleProductsTask.cancel(false);
		}
		if (mGetHistoryResultsTask != null) {
			mGetHistoryResultsTask.cancel(false);
		}
		if (mGetWishListProductsTask != null) {
			mGetWishListProductsTask.cancel(false);
		}
		if (mGetSearchResultsTask != null) {
			mGetSearchResultsTask.cancel(false);
		}
		if (mInstantCollectionsDetailsTask != null) {
			mInstantCollectionsDetailsTask.cancel(false);
		}
		if (mProductRecommendationsTask != null) {
			mProductRecommendationsTask.cancel(false);
		}
	}

	/**
	 * Handle the UI-related pre execute work of the task.
	 */
	protected abstract void onPreExecute();

	/**
	 * Handle the case where the GPB information has changed and needs to be refreshed from the cloud.
	 */
	protected abstract void onPreCloudFetch();

	/**
	 * Handle the UI-related work after successfully getting the result.
	 * 
	 * @param cursor
	 *            the {@link Cursor} that contains the product result set.
	 */
	protected abstract void onCursorObtained(Cursor cursor);

	/**
	 * Handle the UI-related work if an error occurs while performing the request.
	 * 
	 * @param cloudRequestError
	 *            the {@link CloudRequestError} with information describing the error
	 */
	protected abstract void onError(CloudRequestError cloudRequestError);

	/**
	 * Forwards the search task's hooks to the outer abstract callbacks; the curated-list,
	 * wish-list, instant-collection and recommendation wrappers below do the same for their base
	 * tasks.
	 */
	private class GetSearchResultsTask extends AbstractGetSearchResultsTask {
		protected GetSearchResultsTask(ContentResolver contentResolver, BnCloudRequestSvcManager bnCloudRequestManager,
				ShopQuery query) {
			super(contentResolver, bnCloudRequestManager, query);
		}

		@Override
		protected void onPreExecute() {
			AbstractGetResultsTaskDelegator.this.onPreExecute();
		}

		@Override
		protected void onPreCloudFetch() {
			AbstractGetResultsTaskDelegator.this.onPreCloudFetch();
		}

		@Override
		protected void onCursorObtained(Cursor cursor) {
			AbstractGetResultsTaskDelegator.this.onCursorObtained(cursor);
		}

		@Override
		protected void onError(CloudRequestError cloudRequestError) {
			AbstractGetResultsTaskDelegator.this.onError(cloudRequestError);
		}
	}

	/**
	 * Built instead of GetSearchResultsTask for barcode keywords, with the same forwarding, so the
	 * subclass sees one set of callbacks for either path.
	 */
	private class GetBarcodeSearchTask extends AbstractBarcodeSearchTask {
		GetBarcodeSearchTask(ContentResolver contentResolver, BnCloudRequestSvcManager bnCloudRequestManager,
				ShopQuery query) {
			super(contentResolver, bnCloudRequestManager, query);
		}

		@Override
		protected void onPreExecute() {
			AbstractGetResultsTaskDelegator.this.onPreExecute();
		}

		@Override
		protected void onPreCloudFetch() {
			AbstractGetResultsTaskDelegator.this.onPreCloudFetch();
		}

		@Override
		protected void onCursorObtained(Cursor cursor) {
			AbstractGetResultsTaskDelegator.this.onCursorObtained(cursor);
		}

		@Override
		protected void onError(CloudRequestError cloudRequestError) {
			AbstractGetResultsTaskDelegator.this.onError(cloudRequestError);
		}
	}

	/**
	 * Reads a custom list's items from the local store only, with no cloud request, and hands the
	 * cursor straight to onCursorObtained.
	 */
	private class GetHistoryResultsTask extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected void onPreExecute() {
			AbstractGetResultsTaskDelegator.this.onPreExecute();
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return ShopQueryHelper.getHistoryItems(mContentResolver, mQuery);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			AbstractGetResultsTaskDelegator.this.onCursorObtained(result);
		}

		/**
		 * Android calls this instead of onPostExecute for a cancelled task, so the cursor is never
		 * handed on; closing it here keeps it from staying open.
		 */
		@Override
		protected void onCancelled(Cursor result) {
			super.onCancelled(result);
			if (result != null) {
				result.close();
			}
		}
	}

	/**
	 * The five-argument constructor passes timestampUpdated and is used only when doNext saw the
	 * fromWishlist flag; the four-argument one is used otherwise.
	 */
	private class GetWishListProductsTask extends AbstractGetWishListProductsTask {
		protected GetWishListProductsTask(ContentResolver contentResolver, BnCloudRequestSvcManager bnCloudRequestSvcManager,
				ShopQuery query, String sortCriteria, boolean timestampUpdated) {
			super(contentResolver, bnCloudRequestSvcManager, query, sortCriteria, timestampUpdated);
		}

		protected GetWishListProductsTask(ContentResolver contentResolver, BnCloudRequestSvcManager bnCloudRequestSvcManager,
				ShopQuery query, String sortCriteria) {
			super(contentResolver, bnCloudRequestSvcManager, query, sortCriteria);
		}

		@Override
		protected void onPreExecute() {
			AbstractGetResultsTaskDelegator.this.onPreExecute();
		}

		@Override
		protected void onPreCloudFetch() {
			AbstractGetResultsTaskDelegator.this.onPreCloudFetch();
		}

		@Override
		protected void onCursorObtained(Cursor cursor) {
			AbstractGetResultsTaskDelegator.this.onCursorObtained(cursor);
		}

		@Override
		protected void onError(CloudRequestError cloudRequestError) {
			AbstractGetResultsTaskDelegator.this.onError(cloudRequestError);
		}
	}

	/**
	 * First stage of a CustomList query. It forwards only onPreCloudFetch and overrides no cursor
	 * hook. Both completion and error lead to doNext, so a failed refresh still goes on to show
	 * what the local store holds.
	 */
	private class UpdateStaleProductsTask extends AbstractUpdateStaleProductsTask {
		protected UpdateStaleProductsTask(ContentResolver contentResolver, BnCloudRequestSvcManager bnCloudRequestSvcManager,
				ShopQuery query) {
			super(contentResolver, bnCloudRequestSvcManager, query);

		}

		@Override
		protected void onError(CloudRequestError cloudRequestError) {
			doNext();
		}

		@Override
		protected void onPreCloudFetch() {
			AbstractGetResultsTaskDelegator.this.onPreCloudFetch();
		}

		@Override
		protected void onComplete() {
			doNext();
		}

		/**
		 * Cancelling the refresh also interrupts any follow-up task and clears its field, so a
		 * history or wish-list read started by doNext does not deliver for a cancelled request.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mGetHistoryResultsTask != null) {
				mGetHistoryResultsTask.cancel(true);
				mGetHistoryResultsTask = null;
			}
			if (mGetWishListProductsTask != null) {
				mGetWishListProductsTask.cancel(true);
				mGetWishListProductsTask = null;
			}
		}

		private void doNext() {
			// The query id is compared with the ordinal of the WishList constant; any other
			// custom-list id reads history instead.
			if (ShopConstants.CustomList.WishList.ordinal() == mQuery.getId()) {
				// The key is checked first, and the flag only counts when it is present and true.
				if (mQuery.getBundle().containsKey("fromWishlist")
						&& mQuery.getBundle().getBoolean("fromWishlist")) {
					mSearchFromWishlist = true;
				}
				executeWishListResultsTask();
			} else {
				executeHistoryResultsTask();
			}
		}

		private void executeHistoryResultsTask() {
			// Replaces an earlier history read with interruption, as getResults does for its own
			// tasks.
			if (mGetHistoryResultsTask != null) {
				mGetHistoryResultsTask.cancel(true);
			}
			mGetHistoryResultsTask = new GetHistoryResultsTask();
			mGetHistoryResultsTask.execute();
		}

		private void executeWishListResultsTask() {
			if (mGetWishListProductsTask != null) {
				mGetWishListProductsTask.cancel(true);
			}
			// The flag is reset right after use, so a later refresh without the bundle flag builds
			// the four-argument form.
			if (mSearchFromWishlist) {
				mGetWishListProductsTask = new GetWishListProductsTask(mContentResolver, mBnCloudRequestSvcManager, mQuery,
						mSortCriteriaWishList, true);
				// reset the flag
				mSearchFromWishlist = false;
			} else {
				mGetWishListProductsTask = new GetWishListProductsTask(mContentResolver, mBnCloudRequestSvcManager, mQuery,
						mSortCriteriaWishList);
			}
			mGetWishListProductsTask.execute();
		}
	}

	/**
	 * Forwards curated-list callbacks unchanged, so paging and restarts use the same outer hooks.
	 */
	private class GetCuratedListResultsTask extends AbstractGetCuratedListResultsTask {
		protected GetCuratedListResultsTask(ContentResolver contentResolver, BnCloudRequestSvcManager bnCloudRequestSvcManager,
				ShopQuery query) {
			super(contentResolver, bnCloudRequestSvcManager, query);
		}

		@Override
		protected void onPreExecute() {
			AbstractGetResultsTaskDelegator.this.onPreExecute();
		}

		@Override
		protected void onPreCloudFetch() {
			AbstractGetResultsTaskDelegator.this.onPreCloudFetch();
		}

		@Override
		protected void onCursorObtained(Cursor cursor) {
			AbstractGetResultsTaskDelegator.this.onCursorObtained(cursor);
		}

		@Override
		protected void onError(CloudRequestError cloudRequestError) {
			AbstractGetResultsTaskDelegator.this.onError(cloudRequestError);
		}
	}

	/**
	 * Instant-collection details are delivered through the same four outer hooks.
	 */
	private class GetInstantCollectionsDetailsTask extends AbstractGetInstantCollectionResultsTask {
		protected GetInstantCollectionsDetailsTask(ContentResolver contentResolver,
				BnCloudRequestSvcManager bnCloudRequestSvcManager, ShopQuery query) {
			super(contentResolver, bnCloudRequestSvcManager, query);
		}

		@Override
		protected void onPreExecute() {
			AbstractGetResultsTaskDelegator.this.onPreExecute();
		}

		@Override
		protected void onPreCloudFetch() {
			AbstractGetResultsTaskDelegator.this.onPreCloudFetch();
		}

		@Override
		protected void onCursorObtained(Cursor cursor) {
			AbstractGetResultsTaskDelegator.this.onCursorObtained(cursor);
		}

		@Override
		protected void onError(CloudRequestError cloudRequestError) {
			AbstractGetResultsTaskDelegator.this.onError(cloudRequestError);
		}
	}

	/**
	 * Recommendation results and errors reach the subclass exactly as search results do.
	 */
	private class GetProductRecommendationsTask extends AbstractGetProductRecommendationResultsTask {
		protected GetProductRecommendationsTask(ContentResolver contentResolver,
				BnCloudRequestSvcManager bnCloudRequestSvcManager, ShopQuery query) {
			super(contentResolver, bnCloudRequestSvcManager, query);
		}

		@Override
		protected void onPreExecute() {
			AbstractGetResultsTaskDelegator.this.onPreExecute();
		}

		@Override
		protected void onPreCloudFetch() {
			AbstractGetResultsTaskDelegator.this.onPreCloudFetch();
		}

		@Override
		protected void onCursorObtained(Cursor cursor) {
			AbstractGetResultsTaskDelegator.this.onCursorObtained(cursor);
		}

		@Override
		protected void onError(CloudRequestError cloudRequestError) {
			AbstractGetResultsTaskDelegator.this.onError(cloudRequestError);
		}
	}
}
