/*
 * Loads a product's cover bitmap through the bitmap cache and, once it arrives, fills the cover
 * background with a color taken from the bitmap's palette. With no image URL, or when the cache
 * returns null, it hides the image and may show the product title as a text cover instead.
 * getCoverImage drops any earlier request, then leads either to setDefaultCoverImage or, through
 * the cache callback, to setCoverImage. Palette colors are stored per EAN in a static LRU cache
 * shared by every instance, so a product seen before is colored without generating a new palette.
 * It also picks the action badge icon from the badge info's status tag.
 */
package com.lorvoro.productview;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.bn.nook.model.product.Product;
import com.bn.nook.util.LruCache;
import com.lorvoro.app.lib.R;
import com.lorvoro.support.Palette;

/**
 * BoundingBoxView that colors the cover background from the palette of the
 * cover image and shows the title text when no cover is available.
 */
public class BoundingBoxView2 extends BoundingBoxView {
	/**
	 * Cached cover color map for showing custom default cover
	 */
	private static LruCache<String, Integer> sCachedCoverColor = new LruCache<String, Integer>(200);
	private String TAG;
	/**
	 * Fixed size bounding box layout.
	 */
	private final static int mBoundingBoxLayoutId = R.layout.boundingbox_fixedsize;

	@Override
	protected void getCoverImage(boolean updateCoverImageInMain) {

		// A view may be rebound before its previous request finishes, so the earlier callback is
		// cancelled and cleared before a new one is made.
		if (mBitmapRequestCallback != null) {
			mBitmapRequestCallback.cancel();
			mBitmapRequestCallback = null;
		}

		String url = mBoundingBoxDimensions.getImageUrl(mBadgeInfo);
		if (TextUtils.isEmpty(url)) {
			setDefaultCoverImage();
			return;
		} else {
			final String imageUrl = url;
			mBitmapRequestCallback = new BitmapCache.BitmapRequestCallback() {
				@Override
				public void onBitmapReady(Bitmap bitmap, String url) {
					BoundingBoxView2.this.setCoverImage(bitmap, url);
				}
			};
			Bitmap bitmap = null;
			if (updateCoverImageInMain) {
				bitmap = mBitmapCache.requestBitmap(imageUrl, mBoundingBoxDimensions,
						mBitmapRequestCallback, mBoundingBoxDimensions.getProcessBitmapCallback());
			} else {
				bitmap = mBitmapCache.requestBitmapInBg(imageUrl, mBoundingBoxDimensions,
						mBitmapRequestCallback, mBoundingBoxDimensions.getProcessBitmapCallback());
			}

			// A null bitmap from either request method puts the text cover in place for now; a
			// later callback can still replace it through setCoverImage.
			if (bitmap == null) {
				setDefaultCoverImage();
			}
		}
	}

	@Override
	protected void setDefaultCoverImage() {
		// setCoverImage sets this back to false only once a background color is applied for a
		// non-default image.
		mIsDefaultCover = true;
		mCoverImage.setVisibility(View.GONE);

		if (mBadgeInfo.showTitleAuthorIfImageIsUnavailable()) {
			// hide the bitmap area and show default books cover title
			int visibility = setDefaultCoverTitle(mBadgeInfo.getProduct());
			mDefaultCoverTitle.setVisibility(visibility);
		}
	}

	@Override
	public void setCoverImage(Bitmap bitmap, String url) {
		mCoverImageUrl = url;
		// Read later by the palette listener and by updateDefaultCoverTitleText.
		mDefaultCoverInUse = ("DEFAULT" == url);
		Log.d(TAG, "setCoverImage is called for product:" + mBadgeInfo.getProduct().getEan()
				+ ", defaultCover:" + mDefaultCoverInUse);

		// A positive rotation pivots around the bottom-right corner and a negative one around the
		// bottom-left; for a 100x150 view rotated 5 degrees the pivot is (100, 150).
		if (getRotation() != 0) {
			// If it is a rotated view, need to set the pivots.
			if (getRotation() > 0) {
				setPivotX(getWidth());
				setPivotY(getHeight());
			} else {
				setPivotX(0);
				setPivotY(getHeight());
			}
		}
		mCoverImage.setImageBitmap(bitmap);

		final Product product = mBadgeInfo.getProduct();
		final Integer color = sCachedCoverColor.get(product.getEan());
		// On a cache hit the color is applied at once, and mNotifyBitmapCallback is not called on
		// this path.
		if (color != null) {
			mIsDefaultCover = false;
			mCoverImage.setBackgroundColor(color);
			mCoverImage.setVisibility(View.VISIBLE);
			mDefaultCoverTitle.setVisibility(View.GONE);
		} else {
			// generate one on the fly if can't find
			Palette.generateAsync(bitmap,

			new Palette.PaletteAsyncListener() {

				@Override
				public void onGenerated(Palette palette) {
					try {
						mBadgeInfo.getProduct().getEan();
					} catch (Exception e) {
					}
					Palette.Swatch darkVibrant = palette.getDarkVibrantSwatch();
					if (darkVibrant != null) {
						// The swatch is stored under the product captured when generation started,
						// even if the view has since been rebound.
						sCachedCoverColor.put(product.getEan(), darkVibrant.getRgb());
					}
					// Example: generation for product A finishes after the view was rebound to
					// product B; A's color is cached, then the method returns without touching B's
					// views.
					if (!TextUtils.equals(product.getEan(), mBadgeInfo.getProduct().getEan())) {
						return;
					}
					if (darkVibrant != null) {
						mCoverImage.setBackgroundColor(darkVibrant.getRgb());
					} else
						Log.d(TAG, " can't get dar vibrant color!!");

					// NOTE: We can only reset to false when getting cover successfully. Otherwise we may disable
					// the mIsDefaultCover flag on non-dafault image onPaletteGenerated.
					if (!mDefaultCoverInUse) {
						mIsDefaultCover = false;
					}

					mCoverImage.setVisibility(View.VISIBLE);
					mDefaultCoverTitle.setVisibility(View.GONE);
					// The parent is notified only from this palette path, after the image is
					// visible.
					if (mNotifyBitmapCallback != null && mParentProductView != null) {
						mNotifyBitmapCallback.onBitmapReady(mParentProductView);
					}
				}
			});
		}
	}

	private int setDefaultCoverTitle(Product product) {
		return setDefaultCoverTitle(product, null);
	}

	@Override
	protected int setDefaultCoverTitle(Product product, Rect rect) {
		int visibility = View.VISIBLE;
		// Only the listed product types get a text cover; any other type returns GONE without
		// changing the title text.
		switch (mProductType) {
			case NEWSPAPER:
			case MAGAZINE:
			case BOOK:
			case APP:
			case CATALOG:
			case MOVIE:
			case TV:
				break;
			default:
				visibility = View.GONE;
				return visibility;
		}
		CharSequence name = null;
		// A null product falls back to the non-product title; an empty title returns GONE and
		// leaves the old text in place.
		if (product != null) {
			name = product.getTitle();
		} else {
			name = mBadgeInfo.getNonProductTitle();
		}

		if (!TextUtils.isEmpty(name)) {
			mDefaultCoverTitle.setText(name);
		} else {
			visibility = View.GONE;
		}

		return visibility;
	}

	/**
	 * If currently showing the default cover update the default cover title
	 * text with the latest data.
	 */
	@Override
	public void updateDefaultCoverTitleText() {
		if (mDefaultCoverInUse && mBadgeInfo.showTitleAuthorIfImageIsUnavailable()) {
			Product product = mBadgeInfo.getProduct();
			int visibility = setDefaultCoverTitle(product);
			mDefaultCoverTitle.setVisibility(visibility);
		}
	}

	protected BoundingBoxView2() {
		super(null, null);
	}

	@Override
	protected void updateActionBadge() {
		if (mActionBadgeView == null) {
			Log.w(TAG, "Action badge view is null");
			return;
		}

		// A null badge type hides the badge with INVISIBLE, which keeps its layout space, unlike
		// GONE.
		BadgeInfo.Tag bitmapActionTag = mBadgeInfo.getStatusButtonTagToShow(mContext);
		mActionBadgeType = ActionBadge.Type.from(bitmapActionTag);
		if (mActionBadgeType != null) {
			mActionBadgeView.setImageDrawable(getBoundingBoxDimensions().getActionBadgeDimensions()
					.getIconDrawable(mActionBadgeType));
			mActionBadgeView.setVisibility(View.VISIBLE);
		} else {
			mActionBadgeView.setVisibility(View.INVISIBLE);
		}
		// No app action badge for the NOOK app.
		Product product = mBadgeInfo.getProduct();
		// This only ever hides mActionBadgeAppView; nothing here makes it visible again.
		if (product != null && product.isNookApp()) {
			mActionBadgeAppView.setVisibility(GONE);
		}
	}
}
