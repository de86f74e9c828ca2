/*
 * Turns a cursor of shop or locker results into an in-memory product list for a RecyclerView, and
 * maps item positions to pages through the page-position interface. The constructor and
 * changeCursor rebuild the list from the cursor. They pick purchasable products when a shop query
 * exists and locker products otherwise, then notify the view and the content listener.
 * BadgeBinderTask binds badge info to product views and spaces binds out while the list scrolls,
 * using the shared scroll state and last bind time. Subclasses supply the count of empty rows and
 * the fetch of more data when paging reaches the end.
 */
package com.lorvoro.lib.shop.adapter;

import com.lorvoro.lib.library.LibraryConstants;
import com.bn.nook.constants.ShopConstants;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.JoinedCursor;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.product.SmartProductCursor;
import com.bn.nook.widget.purchase.PurchaseFlowButton;
import com.lorvoro.lib.epdcommon.view.EpdPagePositionInterface;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * CursorAdapter for Results
 *
 */
public abstract class ResultsCursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements EpdPagePositionInterface {
	private final String TAG = ResultsCursorAdapter.class.getSimpleName();

	protected final Context mContext;
	protected ShopQuery mShopQuery;
	protected ArrayList<Product> mProducts;
	private final boolean mIsCustomList;
	protected LibraryConstants.ViewType mViewType;

	/**
	 * Per-view state kept as the ProductView2 tag; getBadgeBinderTask casts the tag to this type,
	 * so any view passed there must carry one.
	 */
	public static class ViewContainer {
		public int position;
		public String title, author, publisher, ean;
		public String subscriptionEan;
		public int productType;
		/**
		 * Weak link to the view's latest badge task; a delayed bind only runs if its task is still
		 * the one referenced here.
		 */
		public WeakReference<BadgeBinderTask> badgeBinderTaskReference;
		public TextView buyTextView;
		public PurchaseFlowButton buyButton;
	}

	public static class ProductViewHolder extends RecyclerView.ViewHolder {
		public ProductView2 mProductView;
		public ProductViewHolder(View view, ProductView2 productView) {
			super(view);
			mProductView = productView;
		}
	}

	/**
	 * Carries one BadgeInfo from execute to the UI thread, optionally sleeping in the background
	 * while the list settles, then posts the bind with a foreground delay.
	 */
	class BadgeBinderTask extends AsyncTask<BadgeInfo, Void, Boolean> {
		public BadgeInfo bindBadgeInfo = null;
		private final WeakReference<ProductView2> productViewReference;

		public BadgeBinderTask(ProductView2 view) {
			productViewReference = new WeakReference<ProductView2>(view);
		}

		@Override
		protected Boolean doInBackground(BadgeInfo... params) {
			if (isCancelled()) {
				return true;
			}
			bindBadgeInfo = params[0];
			// While the list is settling after a fling, the background step waits
			// mAsyncBinderBackgroundDelay ms (25 by default) to slow the rate of binds.
			if (mScrollState == RecyclerView.SCROLL_STATE_SETTLING
					&& mAsyncBinderBackgroundDelay > 0) {
				try {
					Thread.sleep(mAsyncBinderBackgroundDelay);
				}
				catch (Exception e) {
					e.getLocalizedMessage();
				}
			}
			return true;
		}


		@Override
		protected void onCancelled() {
			bindBadgeInfo = null;
		}

		/**
		 * Found bitmap task, apply Badge Info
		 */
		@Override
		protected void onPostExecute(Boolean found) {
			// A cancelled task, or async binding being turned off, drops the result without
			// touching the view.
			if (isCancelled() || !mAsyncBinderEnable) {
				bindBadgeInfo = null;
				return;
			}
			if (found && productViewReference != null && bindBadgeInfo != null) {
				final ProductView2 productView = productViewReference.get();
				final BadgeBinderTask delayedBinderTask = this;
				long timestamp = SystemClock.uptimeMillis();
				long delayMillis = 0;
				if (mScrollState != RecyclerView.SCROLL_STATE_IDLE) {
					// Spaces binds by the foreground delay while scrolling: with 16 ms and the
					// last bind 10 ms ago the delay is 6 ms; 20 ms ago gives -4, clamped to 0.
					delayMillis = mAsyncBinderForegroundDelay
							- (timestamp - mLastBindTime);
					if (delayMillis < 0) {
						delayMillis = 0;
					}
				}
				// Stores the scheduled bind time, not the current time, so the next task waits at
				// least the foreground delay after this bind.
				mLastBindTime = timestamp + delayMillis;
				// The Handler takes the looper of the current thread, which is the UI thread in
				// onPostExecute, so the bind runs there.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// A recycled view may have a newer task by now; binding only when this
						// task is still current keeps stale badges off the view.
						BadgeBinderTask currentTask = getBadgeBinderTask(productView);
						if (delayedBinderTask == currentTask && productView != null) {
							bindBadgeInfo.setShowTitleAuthorIfImageIsUnavailable(true);
							productView.bind(false, bindBadgeInfo);
						}
					}
				}, delayMillis);
			}
		}
	}

	protected int mPageItemCount;
	protected int mPageItemLimit;
	protected int mPageItemHeight;
	protected BadgeInfo.Builder mBadgeBuilder;
	protected OnContentChangedListener mOnContentChangedListener = null;
	private OnPageChangedListener mPageChangedListener = null;
	protected boolean mIsFetchingData = false;
	protected int mScrollState = RecyclerView.SCROLL_STATE_IDLE;
	protected int mAsyncBinderBackgroundDelay = 25;
	protected int mAsyncBinderForegroundDelay = 16;
	/**
	 * Uptime in ms of the most recently scheduled bind, shared by all tasks of this adapter.
	 */
	private long mLastBindTime = 0;
	protected boolean mAsyncBinderEnable = false;
	protected int mPv2HintCustomSize = -1;

	public interface OnContentChangedListener {
		public void onContentChanged(int count);
		public void onContentLoading();
	}

	public interface OnPageChangedListener {
		public void onPrevPage(int page);
		public void onNextPage(int page);
	}

	/**
	 * Constructor
	 */
	public ResultsCursorAdapter(Context context, LibraryConstants.ViewType viewType, Cursor c,
                                ShopQuery shopQuery, boolean isCustomList) {
		mContext = context;
		mViewType = viewType;
		mIsCustomList = isCustomList;
		mShopQuery = shopQuery;
		initResultProduct(c, mShopQuery != null);
	}

	public void setProductViewHint(ProductView2.CoverSizeMode size, int maxSize){
		mPv2HintCustomSize = maxSize;
	}

	public void setOnContentChangedListener(OnContentChangedListener onChangeListener) {
		mOnContentChangedListener = onChangeListener;
	}

	/**
	 * New Cursor is set
	 */
	private void initResultProduct(Cursor c, boolean purchasable) {
		// The list is replaced on each call; a null cursor leaves it empty.
		mProducts = new ArrayList<Product>();
		if (c == null) {
			return;
		}
		if (purchasable) {
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				// Shop results go through getSmartProductCursor, so wish-list joined cursors are
				// unwrapped to their primary cursor first.
				SmartProductCursor spc = getSmartProductCursor(c);
				Product product = Products.newCachedPurchasableProductFromCursorAtPosition(spc,
						spc.getPosition());
				mProducts.add(product);
			}

		} else {
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				ParcelableProduct product = Products.newCachedLockerProductFromCursorAtPosition(c, i);
				mProducts.add(product);
			}
		}
	}

	/**
	 * Content change
	 *
	 * @return the product count before the update
	 */
	protected int updateResultProduct(Cursor c) {
		// The old size is returned so changeCursor can notify a range starting after the items
		// already shown.
		final int prevCount = mProducts.size();
		mProducts.clear();
		// A closed or null cursor yields an empty list.
		if (null != c && !c.isClosed()) {
			initResultProduct(c, mShopQuery != null);
		}
		return prevCount;
	}

	protected SmartProductCursor getSmartProductCursor(Cursor cursor) {
		// Only a wish-list custom list with a joined cursor is unwrapped, giving null if that
		// fails; any other cursor is cast directly and must already be a SmartProductCursor.
		if (mIsCustomList && null != mShopQuery
				&& mShopQuery.getId() == ShopConstants.CustomList.WishList.ordinal()
				&& !(cursor instanceof SmartProductCursor)) {
			JoinedCursor joinedCursor = (JoinedCursor)cursor;
			try {
				return (SmartProductCursor)joinedCursor.getPrimaryCursor();
			} catch (Exception e) {
				return null;
			}
		}
		return (SmartProductCursor)cursor;
	}

	protected static BadgeBinderTask getBadgeBinderTask(ProductView2 productView) {
		if (null != productView) {
			final ViewContainer viewContainer = (ViewContainer) productView.getTag();
			final WeakReference<BadgeBinderTask> reference = viewContainer.badgeBinderTaskReference;
			if (null != reference) {
				return reference.get();
			}
		}
		return null;
	}

	/**
	 * changeCursor
	 */
	public void changeCursor(Cursor cursor) {
		int prevCount = updateResultProduct(cursor);
		// While more data is being fetched and the list is not empty, only a range starting at the
		// old count is notified and the content listener is skipped.
		if (mIsFetchingData && mProducts != null && mProducts.size() > 0) {
			notifyItemRangeChanged(prevCount, mProducts.size());
		} else {
			notifyDataSetChanged();
			if (mOnContentChangedListener != null) {
				int count = mProducts.size();
				mOnContentChangedListener.onContentChanged(count);
			}
		}
		// Cleared after every change, so the next change does a full refresh unless a subclass
		// sets it again.
		mIsFetchingData = false;
	}

	public void release() {
		// Passing null empties the list and tells the listener the count is 0 before the listener
		// is detached.
		changeCursor(null);
		setOnContentChangedListener(null);
	}

	public void setPaginationInfo(int pageItemCount, int pageItemLimit, int pageItemHeight) {
		mPageItemCount = pageItemCount;
		mPageItemLimit = pageItemLimit;
		mPageItemHeight = pageItemHeight;
	}

	@Override
	public int getPaginationPosition(int position) {
		if (mPageItemCount == 0) {
			return 0;
		}
		// Pages are 1-based: with 10 items per page, position 25 is on page 3.
		return 1 + (position / mPageItemCount);
	}

	/**
	 * Calculate total page of list
	 */
	@Override
	public int getPaginationTotalPage() {
		int totalPages = 0;
		if (mShopQuery == null || mPageItemCount <= 0) {
			return totalPages;
		}
		int total = mShopQuery.getAbsoluteTotal();
		// Ceiling division: 45 items at 10 per page gives 4 full pages plus a remainder of 5, so 5
		// pages.
		int remainder = total % mPageItemCount;
		totalPages = total / mPageItemCount;
		if (remainder != 0) {
			totalPages++;
		}
		Log.d(TAG, "updateTitle: total = " + total + ", totalPages = " + totalPages + ", currentCount = " + (mProducts != null ? mProducts.size() : 0));
		return totalPages;
	}

	/**
	 * NextPage
	 */
	@Override
	public int getNextPositionByPage(int page) {
		int position = 0;
		if (mProducts != null) {
			// Last position of the page after the given page. With page = 2 and 10 per page, that is position
			// 29.
			position = (page + 1) * mPageItemCount - 1;
			// Past the end of loaded items the target clamps to the last row, empty rows included,
			// and more data is requested: with 25 products, 2 empty rows and page 2, position 29
			// becomes 26.
			if (position >= mProducts.size() - 1) {
				position = (-1 + (mProducts.size() + getEmptyCount()));
				fetchMoreData();
			}
			if (null != mPageChangedListener) {
				// The listener gets the page after the one holding the target position.
				mPageChangedListener.onNextPage(1 + getPaginationPosition(position));
			}
		}
		return position;
	}

	/**
	 * PrevPage
	 */
	@Override
	public int getPrevPositionByPage(int page) {
		// Start of the page before the given 1-based page. With page = 3 and 10 per page, that is position
		// 10; it is clamped at 0.
		int position = (page - 2) * mPageItemCount;
		if (position < 0) {
			position = 0;
		}
		// The listener is told only when a previous page exists.
		if (null != mPageChangedListener && page > 1) {
			mPageChangedListener.onPrevPage(page - 1);
		}
		return position;
	}

	/**
	 * Number of extra rows after the products, counted when clamping the next-page position.
	 */
	protected abstract int getEmptyCount();
	protected abstract void fetchMoreData();

}
