/*
 * Loads a result cursor in two stages: a background read of the local database first, then, on the
 * first load, a cloud request only if that read yields no cursor and a service manager was given.
 * The cloud response is stored by the subclass inside a second background task, which reads the
 * database again and delivers the new cursor. Subclasses supply the local read, request building,
 * response storing and UI callbacks. The shared ShopQuery carries the offset, totals and cloud
 * list id between those steps. The last delivered cursor is kept in mCursor, and fetchMoreResults
 * uses its row count to request the next page.
 */
package com.lorvoro.lib.shop.common.cloud;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.ShopQuery;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;
import com.lorvoro.encore.D;

public abstract class AbstractCursorQueryTask extends AsyncTask<Void,Void,Cursor>
{
	private static final String TAG = AbstractCursorQueryTask.class.getSimpleName();

	// --------------------------------------------------------------------------------
	// Members
	// --------------------------------------------------------------------------------
	protected final ContentResolver mContentResolver;
	/**
	 * Null means local-only: no cloud request is started after a failed local read, and
	 * fetchMoreResults reports an error instead.
	 */
	private final BnCloudRequestSvcManager mBnCloudRequestSvcManager;
	protected final ShopQuery mQuery;
	/**
	 * Cursor last delivered to onCursorObtained and the row count source for paging; a newer
	 * non-null cursor replaces it and this one is closed.
	 */
	private Cursor mCursor;

	// --------------------------------------------------------------------------------
	// Public non-static methods
	// --------------------------------------------------------------------------------
	/**
	 * Constructor
	 *
	 * @param contentResolver locally used by the implementing class in accessing the DB
	 * @param svcManager used to send the CloudRequest to the cloud. Null indicates only locally fetch.
	 * @param query initial query parameters.
	 */
	public AbstractCursorQueryTask(ContentResolver contentResolver, BnCloudRequestSvcManager svcManager, ShopQuery query)
	{
		mContentResolver = contentResolver;
		mBnCloudRequestSvcManager = svcManager;
		mQuery = query;
	}

	// --------------------------------------------------------------------------------
	// AsyncTask overrides
	// --------------------------------------------------------------------------------
	@Override
	protected Cursor doInBackground(Void... voids)
	{
		// false marks the first, pre-cloud read, so the subclass may reject stale local data here.
		final boolean afterCloudFetch = false;
		return obtainCursorFromLocalOrNull(afterCloudFetch);
	}

	/**
	 * A non-null cursor is delivered at once. A null one starts a cloud fetch when a service
	 * manager exists; otherwise nothing further happens and onCursorObtained is not called.
	 */
	@Override
	protected final void onPostExecute(Cursor cursor)
	{
		if (cursor != null) {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
			mCursor = cursor;
			onCursorObtained(cursor);
		} else if (mBnCloudRequestSvcManager != null){
			// Clearing the list id makes the first request start a new list; request builders send
			// the id only when it is non-null.
			mQuery.setCloudListId(null);
			new ShopCloudRequestExecutor(mBnCloudRequestSvcManager).execute();
		}
	}

	@Override
	protected void onCancelled(Cursor cursor)
	{
		super.onCancelled(cursor);
		// A cursor finished after cancellation is never delivered, so it is closed here.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	// --------------------------------------------------------------------------------
	// CloudRequest overrides
	// --------------------------------------------------------------------------------
	public class ShopCloudRequestExecutor extends CloudRequestExecutor
	{
		protected ShopCloudRequestExecutor(BnCloudRequestSvcManager svcManager)
		{
			super(svcManager);
		}

		@Override
		protected final void main_pre()
		{
			AbstractCursorQueryTask.this.onPreCloudFetch();
		}

		@Override
		protected BnCloudRequest main_createRequest()
		{
			return AbstractCursorQueryTask.this.main_createRequest();
		}

		/**
		 * Hands the raw bytes to a new background task that stores them and re-reads the database.
		 * Returning null leaves main_processResponse nothing to do.
		 */
		@Override
		protected Object binder_parseResponse(byte[] responseData) throws InvalidProtocolBufferException
		{
			// Parse response and store it in the DB.
			// Start up another AsyncTask for querying and processing locally from the DB.
			new AsyncTask<byte[], Void, Cursor>()
			{
				@Override
				protected Cursor doInBackground(byte[]... voids)
				{
					byte[] responseData = voids[0];
					// A parse failure is only printed; the local read still runs, so the UI gets
					// whatever the database holds, possibly null.
					try {
						AbstractCursorQueryTask.this.binder_parseResponseAndStore(responseData);
					} catch (InvalidProtocolBufferException e) {
						e.printStackTrace();
					}
					// true lets the subclass accept rows just stored even when its expiry check
					// would reject them.
					final boolean afterCloudFetch = true;
					return AbstractCursorQueryTask.this.obtainCursorFromLocalOrNull(afterCloudFetch);
				}

				@Override
				protected final void onPostExecute(Cursor cursor)
				{
					if (cursor != null) {
						// The identity check keeps a cursor from being closed when it is the same
						// object being delivered again.
						if (mCursor != null && mCursor != cursor && !mCursor.isClosed()) {
							mCursor.close();
						}
						mCursor = cursor;
					}
					// Unlike the outer task, this delivers null too, so subclasses must handle a
					// null cursor after a cloud fetch.
					AbstractCursorQueryTask.this.onCursorObtained(cursor);
				}

				@Override
				protected void onCancelled(Cursor cursor)
				{
					super.onCancelled(cursor);
					if (cursor != null) {
						cursor.close();
					}
				}
			}.execute(responseData);
			return null;
		}

		@Override
		protected final void main_processResponse(Object response)
		{
			// Nothing to do - work is being done in the async task
		}

		@Override
		protected final void main_processError(CloudRequestError error)
		{
			// The error is recorded on the shared query before the subclass is told, so code
			// reading the query sees it.
			AbstractCursorQueryTask.this.mQuery.setError(error);
			AbstractCursorQueryTask.this.onError(error);
		}
	}

	// --------------------------------------------------------------------------------
	// Protected non-static/abstract methods
	// --------------------------------------------------------------------------------
	protected abstract Cursor obtainCursorFromLocalOrNull(boolean afterCloudFetch);

	// Children can now refresh their dialogs/UIs
	protected abstract void onCursorObtained(Cursor cursor);

	/**
	 * Called for every cloud fetch, including paging, so it must build from the query state at
	 * that moment.
	 */
	protected abstract BnCloudRequest main_createRequest();

	// Children can pop dialogs/UIs (e.g. spinner) for indicating something is still happening
	protected abstract void onPreCloudFetch();

	/**
	 * Called from the follow-up task's background thread; it must write what
	 * obtainCursorFromLocalOrNull reads next.
	 */
	protected abstract void binder_parseResponseAndStore(byte[] responseData) throws InvalidProtocolBufferException;

	/**
	 * Called both for cloud failures and when fetchMoreResults declines to fetch.
	 */
	protected abstract void onError(CloudRequestError error);


	// --------------------------------------------------------------------------------
	// Public methods
	// --------------------------------------------------------------------------------
	/**
	 * Fetch the next set of results.
	 */
	public final void fetchMoreResults()
	{
		if (mCursor != null) {
			int cursorCount = mCursor.getCount();
			// Example: 25 rows with an absolute total of 60 fetches more at offset 25. A total of
			// 25, 0 or -1 goes to the else branch.
			boolean notAllRequestedResultsFetched = cursorCount < mQuery.getAbsoluteTotal();
			if (mQuery.getAbsoluteTotal() > 0 && notAllRequestedResultsFetched && mBnCloudRequestSvcManager != null) {
				if (D.D) {
					Log.i(TAG, "+fetchMoreResults mQuery=" + mQuery.toString());
				}
				// The offset is the number of rows already held, not a page index.
				mQuery.setOffset(cursorCount);
				new ShopCloudRequestExecutor(mBnCloudRequestSvcManager).execute();
			} else {
				if (D.D) {
					Log.i(TAG, "+fetchMoreResults not fetching more results cursor count = " + cursorCount +
								", mQuery=" + mQuery.toString());
				}
				// Also reached when every result is already loaded, so this error does not always
				// mean a service failure.
				onError(new CloudRequestError.OtherError(CloudRequestExecutor.Resolution.FAIL_EXECUTE_SERVICE_UNAVAILABLE));
			}
		} else {
			if (D.D) {
				Log.i(TAG, "+fetchMoreResults not fetching more results null cursor");
			}
			onError(new CloudRequestError.OtherError(CloudRequestExecutor.Resolution.FAIL_EXECUTE_SERVICE_UNAVAILABLE));
		}
	}
}
