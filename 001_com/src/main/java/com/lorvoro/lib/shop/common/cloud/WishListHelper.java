package com.lorvoro.lib.shop.common.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.usage.AnalyticsUtils;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.Collections;

/**
 * Background tasks that read or change the current profile's wish list.
 */
public class WishListHelper {

	/**
	 * An {@link AsyncTask} that retrieves whether an item is in the current
	 * profile's wish list.
	 */
	public static class AbstractFetchWishlistStatusTask extends AsyncTask<Void, Void, Boolean> {
		private final Context mContext;
		protected final String mEan;

		public AbstractFetchWishlistStatusTask(final Context context, final String ean) {
			mContext = context;
			mEan = ean;
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			final ContentResolver cr = mContext.getContentResolver();
			// Runs off the main thread. The current profile is looked up when the task executes,
			// not when it is created.
			return Profile.isInWishList(cr, mEan, Profile.getCurrentProfileInfo(cr).getId());
		}
	}

	/**
	 * A convenience {@link AsyncTask} that encapsulates all of the logic for
	 * adding or removing an item from the user's wish list. This task will
	 * handle the profile wishlist list and database updates.
	 * Subclasses will be notified when the task is complete by a call
	 * to {@link AbstractToggleWishListTask#onPostCloudRequest()}.
	 */
	public static abstract class AbstractToggleWishListTask extends AsyncTask<Void, Void, Void> {
		private final Context mContext;
		private final BnCloudRequestSvcManager mBnCloudRequestSvcManager;
		private final String mWishlistEan;
		private final boolean mAdded;

		public AbstractToggleWishListTask(final Context context, final BnCloudRequestSvcManager bncrSvcManager,
				final String ean, final boolean added) {
			super();
			mContext = context;
			mBnCloudRequestSvcManager = bncrSvcManager;
			mWishlistEan = ean;
			mAdded = added;
		}

		/**
		 * Called when the task is complete.
		 */
		protected abstract void onPostCloudRequest();

		@Override
		protected final Void doInBackground(Void... params) {
			if (mAdded) {
                // First we persist the item to our database, then we add the ean to our profile wishlist list.
                if(!TextUtils.isEmpty(mWishlistEan)) {
                    ShopProviderHelper.addWishListItems(mContext.getContentResolver(), Collections.singleton(mWishlistEan));
                }
                
                Profile.addToWishList(mContext, mWishlistEan);
                // Blocking fetch, allowed because this runs on the worker thread. The product
                // supplies title and type for analytics and is closed afterwards.
                Product product = Products.newPurchasableProductFromEanBlocking(mContext, mWishlistEan, mBnCloudRequestSvcManager, null);
                LocalyticsUtils.reportWishListEvent(LocalyticsUtils.WishListAction.ADD, null, mWishlistEan);
                if (product != null) {
                    AnalyticsUtils.reportAddToWishlist(mContext, mWishlistEan, product.getTitle(), product.getProductType());
                    product.close();
                }
			} else {
				if(!TextUtils.isEmpty(mWishlistEan)) {
                    ShopProviderHelper.deleteWishListItems(mContext.getContentResolver(), Collections.singleton(mWishlistEan));
                }
                
                Profile.removeFromWishList(mContext, mWishlistEan);
                LocalyticsUtils.reportWishListEvent(LocalyticsUtils.WishListAction.REMOVE, null, mWishlistEan);
			}
			return null;
		}

		/**
		 * Runs on the main thread only after doInBackground returns normally. A cancelled or
		 * failed task never reaches onPostCloudRequest.
		 */
		@Override
		protected final void onPostExecute(Void aVoid) {
			onPostCloudRequest();
		}

		/**
		 * Direction of the toggle, fixed at construction.
		 */
		public boolean isAdded() {
			return mAdded;
		}
	}
}
