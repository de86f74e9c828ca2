/*
 * Keeps the activity's share string in step with the open book. Message 2 asks
 * BnCloudRequestManager for a request handler and fetches the book's social product on the reader
 * executor. The sharing URL is then set on the UI thread, and the product is closed. Message 9
 * fetches again when there is no valid product whose EAN matches the book, message 24 releases the
 * handler and the product, and sideloaded or deferred books get an empty share string. A fetch can
 * start before the handler arrives; the ready callback starts another fetch.
 */
package com.bn.nook.reader.lib.addons.share;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import com.bn.cloud.BnCloudRequestManager;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.reader.lib.addons.AddOnInterface;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderApplication;

public class AddOnShare implements IBnCloudRequestHandler.IUser, AddOnInterface {
	
	/* ******************************************************************
	 * 
	 * Members
	 * 
	 * *****************************************************************/
	private IBnCloudRequestHandler mCloudRequestHandler;
	
	private Product mProduct;
	
	/**
	 * The latest fetch; starting a new one cancels this one first.
	 */
	private FetchProductTask mTask;


	/* ******************************************************************
	 * 
	 * Public API section
	 * 
	 * *****************************************************************/

	@Override
	public void bnCloudRequestHandlerFailure() {
		releaseCloudRequestHandler();
	}

	@Override
	public void bnCloudRequestHandlerReady(IBnCloudRequestHandler requestHandler) {
		mCloudRequestHandler = requestHandler;
		// Fetches again now that a handler exists, since the fetch started by create may have run
		// without one.
		requestCurrentProduct();
	}
	
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
			case 0 :
				doOnClose();
				break;
				
			case 2 :
				create();
				break;
			
			case 9 :
				// The null check comes first so isValid and getEan are called only on an existing
				// product.
				if ( mProduct == null || !mProduct.isValid() || !mProduct.getEan().equals(Book.getInstance().getProductID()) ){
					doOnClose();
					requestCurrentProduct();
				}
				break;
				
			case 7 :
				doOnClose();
				break;
			
			case 24 :
				destroy();
				break;
				
			case 25 :
				doOnConfigurationChanged();
				break;			
		}
		
	}

	@Override
	public boolean isShown() {
		// Nothing is drawn by this add-on.
		return false;
	}

	public void doOnClose() {
	}	
	
	
	/* ******************************************************************
	 * 
	 * Private Methods
	 * 
	 * *****************************************************************/

	private void create()
	{
		try {
			// Passes this object so the handler, or a failure, comes back through the two
			// callbacks above; a ServiceUnavailableException is only logged.
			BnCloudRequestManager.getRequestHandler(ReaderApplication.getActivity(), this);
		} catch (ServiceUnavailableException e) {
			Log.e("Nook", "create", e);
		}

		// Runs whether or not a handler has arrived yet, so the background fetch may get a null
		// handler.
		requestCurrentProduct();
	}
	
	private void releaseCloudRequestHandler() {
		if (mCloudRequestHandler != null) {
	    	try {
	    		mCloudRequestHandler.shutdown();
	    	} catch (Exception e) {
	    		// ignore
	    	} finally {
	    		// In finally, so the field is cleared even when shutdown throws.
	    		mCloudRequestHandler = null;
	    	}
		}
	}

	private void releaseProduct() {
		if (mProduct != null) {
			mProduct.close();
			mProduct = null;
		}
	}
	
	private void destroy() {
		releaseCloudRequestHandler();
		releaseProduct();
	}

	private void doOnConfigurationChanged()
	{
	}
	
	private void requestCurrentProduct() {
		// The product and share string are reset before the book type check, so the early return
		// leaves the share string empty.
		releaseProduct();
		
		ReaderApplication.getActivity().setShareString("");
		Constants.BookDNA info = Book.getInstance().getBookDNA();
		if (info == Constants.BookDNA.SIDELOADED_BOOK || info == Constants.BookDNA.DEFERRED_BOOK) {
			// sideloaded or deferred books don't have a product
			return;
		}
			
		String ean = Book.getInstance().getProductID();
		// cancel(true) may interrupt a running fetch; its onCancelled then closes anything it
		// fetched.
		if (mTask != null) {
			mTask.cancel(true);
		}
		mTask = new FetchProductTask();
		// Runs on the reader's executor rather than AsyncTask's default serial one.
		mTask.executeOnExecutor(ReaderApplication.getExecutor(), ean);   
	}
	
	
	private class FetchProductTask extends AsyncTask<String, Void, Void> {

		private long mRequestId = -1;

		private Product mResult;

		@Override
		protected Void doInBackground(String... params) {
			final String ean = params[0];

			Product product = Products.getSocialProduct(ReaderApplication.getActivity(), ean, mCloudRequestHandler);
			// Kept on the task; onPostExecute publishes it on the UI thread.
			mResult = product;
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			
			// onPostExecute runs on the UI thread and only for a task that was not cancelled, so a
			// cancelled fetch never replaces mProduct.
			mProduct = mResult;
			ReaderApplication.getActivity().setShareString(Products.getSharingUrl(ReaderApplication.getActivity(), mProduct));
			// releaseProduct clears mProduct, so the next message 9 always fetches again. The
			// handler is kept for later fetches and is released by destroy.
			releaseProduct();
		}

		@Override
		protected void onCancelled() {
			// The cloud request is cancelled only for an ID above 0; the field starts at -1.
			if (mRequestId > 0) {
				try {
					if (mCloudRequestHandler != null) {
						mCloudRequestHandler.cancel(mRequestId);
					}
				} catch (ServiceUnavailableException e) {
					// can ignore
				}
			}
			super.onCancelled();
			// Closes a product that a cancelled task had fetched, since onPostExecute will not run
			// to publish and close it.
			if (mResult != null) {
				mResult.close();
				mResult = null;
			}
		}
	}

}
