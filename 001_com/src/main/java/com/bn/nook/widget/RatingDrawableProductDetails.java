/*
 * Draws a fixed five-star rating strip, each star 40 px square, from full, half and outline star
 * drawables. Rendered strips are cached in a static array by half-star step, so every instance
 * whose rating falls in the same step reuses one bitmap. Star drawables are likewise loaded once
 * per StarType and shared. On a cache miss, draw renders the strip and stores it, then copies the
 * bitmap to the canvas.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lorvoro.app.lib.R;

import java.util.EnumMap;

public class RatingDrawableProductDetails extends Drawable {
	private float mRating;
	private Context mContext;

	/**
	 * Shared across all instances and Contexts; each entry is loaded with whichever Context first
	 * asked for that star.
	 */
	private static final EnumMap<StarType, Drawable> mStarTypeDrawableEnumMap = new EnumMap<StarType, Drawable>(StarType.class);

	//sBitmaps should be 11 rather than 10 because you can get a 0.5 increment
	private static final Bitmap[] sBitmaps = new Bitmap[11];

	enum StarType {
		OFF(R.drawable.bn_ic_rate_star_outline),
		HALF(R.drawable.bn_ic_rate_star_half),
		ON(R.drawable.bn_ic_rate_star_full);

		private int resourceId;

		StarType(int id) {
			this.resourceId = id;
		}

		public int getResourceId() {
			return resourceId;
		}
	}

	static Drawable getStarDrawable(Context context, StarType star) {
		Drawable dr = mStarTypeDrawableEnumMap.get(star);

		if ((dr == null) && (!mStarTypeDrawableEnumMap.containsKey(star))) {
			dr = context.getResources().getDrawable(star.getResourceId());
			mStarTypeDrawableEnumMap.put(star, dr);
		}

		return dr;
	}

	/**
	 * Maps a rating to its half-step slot as floor(rating * 2) clamped to 0..10; for example, 3.7
	 * gives 7 and 6.0 gives 10.
	 */
	static Bitmap getBitmap(float rating) {
		int index = (int) Math.floor(rating * 2);

		if (index < 0) {
			index = 0;
		} else if (index > 10) {
			index = 10;
		}

		return sBitmaps[index];
	}

	static void setBitmap(float rating, Bitmap bm) {
		int index = (int) Math.floor(rating * 2);

		if (index < 0) {
			index = 0;
		} else if (index > 10) {
			index = 10;
		}

		sBitmaps[index] = bm;
	}

	public RatingDrawableProductDetails(Context context, float rating) {
		mContext = context;
		mRating = rating;
	}

	@Override
	public int getIntrinsicHeight() {
		return 40;
	}

	@Override
	public int getIntrinsicWidth() {
		// Five 40 px stars cover 200 px, so the remaining 9 px stay transparent.
		return 209;
	}

	@Override
	public int getMinimumHeight() {
		return getIntrinsicHeight();
	}

	@Override
	public int getMinimumWidth() {
		return getIntrinsicWidth();
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int i) {
	}

	@Override
	public void setColorFilter(ColorFilter colorfilter) {
	}

	@Override
	public void draw(Canvas canvas) {
		// Ratings 3.5 and 3.9 share slot 7 and draw the same stars, so a cached strip matches any
		// rating in its step.
		Bitmap noodle = getBitmap(mRating);
		Rect bounds = new Rect();

		if (noodle == null) {
			noodle = Bitmap.createBitmap(getIntrinsicWidth(), getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

			Canvas drawer = new Canvas(noodle);

			bounds.set(0, 0, 0, getIntrinsicHeight());

			// Star i is full below the integer part and half while i <= rating - 0.5. For example,
			// 3.7 draws three full stars, one half star and one off star.
			int fullStars = (int) mRating;

			for (int i = 0; i < 5; i++) {
          		Drawable dr;
				bounds.left = i * 40;
				bounds.right = bounds.left + 40;

				if (i < fullStars) {
					dr = getStarDrawable(mContext, StarType.ON);
				} else if (i <= (mRating - .5f)) {
					dr = getStarDrawable(mContext, StarType.HALF);
				} else {
					dr = getStarDrawable(mContext, StarType.OFF);
				}

				dr.setBounds(bounds);								
				dr.draw(drawer);
			}

			RatingDrawableProductDetails.setBitmap(mRating, noodle);
		}

		Paint p = new Paint();
		p.setAntiAlias(true);

		// The strip is drawn at the canvas origin at the bitmap's own size; the drawable's bounds
		// are not used.
		bounds.set(0, 0, noodle.getWidth(), noodle.getHeight());

		canvas.drawBitmap(noodle, null, bounds, p);
	}
}
