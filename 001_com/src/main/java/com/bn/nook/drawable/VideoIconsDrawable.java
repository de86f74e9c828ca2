/*
 * Builds one Drawable that shows up to four video badges side by side, in the fixed order rating,
 * HD, CC, UV. The Builder stores one drawable resource id per slot, or NOT_SET for an empty slot.
 * The constructor loads each id through a static drawable cache, adds up their widths with a gap
 * between neighbours, and paints them once into an ARGB bitmap. That bitmap is kept in a static
 * cache keyed by the whole id array, so later instances with the same slots reuse it and only read
 * its size.
 */
package com.bn.nook.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bn.nook.constants.VideoConstants;
import com.lorvoro.app.lib.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/***
 * Render horizontal stack of Video icons (e.g. rating, HD, UV, CC).
 */
public class VideoIconsDrawable extends Drawable {
	
	// A map from rating to its drawable resource id in R.
	private static Map<VideoConstants.Rating, Integer> sVideoRatingDrawableIds = new EnumMap<VideoConstants.Rating, Integer>(VideoConstants.Rating.class);
	static {
		sVideoRatingDrawableIds.put(VideoConstants.Rating.MPAA_G, R.drawable.bn_ic_mpaa_g);
		sVideoRatingDrawableIds.put(VideoConstants.Rating.MPAA_PG, R.drawable.bn_ic_mpaa_pg);
		sVideoRatingDrawableIds.put(VideoConstants.Rating.MPAA_PG13, R.drawable.bn_ic_mpaa_pg13);
		sVideoRatingDrawableIds.put(VideoConstants.Rating.MPAA_R, R.drawable.bn_ic_mpaa_r);
		sVideoRatingDrawableIds.put(VideoConstants.Rating.MPAA_NC17, R.drawable.bn_ic_mpaa_nc17);
		sVideoRatingDrawableIds.put(VideoConstants.Rating.MPAA_NR, R.drawable.bn_ic_mpaa_nr);
		sVideoRatingDrawableIds.put(VideoConstants.Rating.MPAA_X, R.drawable.bn_ic_mpaa_x);

		sVideoRatingDrawableIds.put(VideoConstants.Rating.USTV_TVY, R.drawable.bn_ic_tv_y);
		sVideoRatingDrawableIds.put(VideoConstants.Rating.USTV_TVY7, R.drawable.bn_ic_tv_y7);
		sVideoRatingDrawableIds.put(VideoConstants.Rating.USTV_TVY7FV, R.drawable.bn_ic_tv_y7fv);
		sVideoRatingDrawableIds.put(VideoConstants.Rating.USTV_TVG, R.drawable.bn_ic_tv_g);
		sVideoRatingDrawableIds.put(VideoConstants.Rating.USTV_TVPG, R.drawable.bn_ic_tv_pg);
		sVideoRatingDrawableIds.put(VideoConstants.Rating.USTV_TV14, R.drawable.bn_ic_tv_14);
		sVideoRatingDrawableIds.put(VideoConstants.Rating.USTV_TVMA, R.drawable.bn_ic_tv_ma);
	}
	
	public static Integer getVideoRatingDrawableId(String ratingType, String rating){
		return getVideoRatingDrawableId(VideoConstants.getRating(ratingType,rating));
	}
	
	public static Integer getVideoRatingDrawableId(VideoConstants.Rating rating){
		// EnumMap.get returns null both for a rating that was never put and for a null rating, so
		// callers must handle null.
		return sVideoRatingDrawableIds.get(rating);
	}

	/**
	 * Marks an empty slot; the constructor skips any slot holding this value.
	 */
	private static final Integer NOT_SET = -1;
	
	// distance between icons
	private static final int PADDING = 12;
	
	// Cache for Integer and Bitmap
	private static final Map<Integer[], Bitmap> mBitmapCache = new TreeMap<Integer[], Bitmap>(new Comparator<Integer[]>() {
		@Override
		public int compare(Integer[] a, Integer[] b) {
			// The first differing element decides the order. For example, {5, -1, ...} sorts
			// before {5, 3, ...} because -1 < 3, and arrays that match up to the shorter length
			// are ordered by length.
			for (int i = 0; i < Math.min(a.length, b.length); i++) {
				int c = a[i].compareTo(b[i]);
				if (c != 0) {
					return c;
				}
			}
			return a.length - b.length;
		}
	});

	// cache for integer and drawable
	private static final Map<Integer, Drawable> mIconDrawableCache = new HashMap<Integer, Drawable>();
	/**
	 * Loads from resources only on the first request for an id; the containsKey test also lets a
	 * stored null count as cached.
	 */
	static Drawable getIconDrawable(final Context context, final Integer drawableId) {
		Drawable drawable = mIconDrawableCache.get(drawableId);
		if (drawable == null && mIconDrawableCache.containsKey(drawableId) == false) {
			drawable = context.getResources().getDrawable(drawableId);
			mIconDrawableCache.put(drawableId, drawable);
		}
		return drawable;
	}

	// This initial value will be used if no icons are set
	private int myIntrinsicHeight = 25;
	
	// This initial value will be used if no icons are set
	private int myIntrinsicWidth;

	// This contains the bitmap
	private Bitmap mBitmap;

	public static class Builder {
	
		/**
		 * Each index is a fixed slot that also sets the left-to-right drawing order, and a setter
		 * called twice keeps only its last value.
		 */
		Integer[] drawableIds = new Integer[] {
			NOT_SET, // position 0, rating
			NOT_SET, // position 1, HD icon
			NOT_SET, // position 2, CC icon
			NOT_SET, // position 3, UV icon
		};
	
		public Builder setRating(String ratingType, String rating) {
            VideoConstants.Rating ratingRef = VideoConstants.getRating(ratingType, rating);
            Integer drawableId = getVideoRatingDrawableId(ratingRef);
            // A rating with no drawable in the map clears the slot instead of keeping an older
            // value.
            if (drawableId != null) {
				drawableIds[0] = drawableId;
			} else {
			    drawableIds[0] = NOT_SET;
			}
	
			return this;
		}
		
		public Builder setHD(final boolean isHD) {
			drawableIds[1] = (isHD ? R.drawable.bn_ic_mpaa_hd : NOT_SET);
			return this;
		}
		
		public Builder setCC(final boolean isCC) {
			drawableIds[2] = (isCC ? R.drawable.bn_ic_mpaa_cc : NOT_SET);
			return this;
		}

		public Builder setUV(final boolean isUV) {
			drawableIds[3] = (isUV ? R.drawable.bn_ic_mpaa_uv : NOT_SET);
			return this;
		}

		/**
		 * Passes the live array; the constructor clones it before caching, so reusing this Builder
		 * after get leaves cached keys unchanged.
		 */
		public VideoIconsDrawable get(final Context context) {
			return new VideoIconsDrawable(context, drawableIds);
		}
	}

	/**
	 * On a cache miss the width grows by each icon's width, plus PADDING before every icon after
	 * the first, so icons 40 and 30 wide give 40 + 30 + 12 = 82. The height is the larger of 25
	 * and the tallest icon. If no slot yields a drawable, the width stays 0, no bitmap is made,
	 * and draw paints nothing.
	 */
	VideoIconsDrawable(final Context context, final Integer[] drawableIds) {
		final Bitmap bitmap = mBitmapCache.get(drawableIds);
		if (bitmap == null) {
			final List<Drawable> drawables = new ArrayList<Drawable>();
			int position = 0;
			for (int drawableId : drawableIds) {
				if (drawableId != NOT_SET) {
					Drawable drawable = getIconDrawable(context, drawableId);
					if (null != drawable) {
						drawables.add(drawable);
						myIntrinsicWidth += drawable.getIntrinsicWidth();
						// position counts only icons actually loaded, so a skipped slot adds no
						// gap.
						position++;
						myIntrinsicWidth += (position > 1) ? PADDING : 0;
						myIntrinsicHeight = Math.max(drawable.getIntrinsicHeight(), myIntrinsicHeight);
					}
				}
			}

			if (myIntrinsicWidth > 0) {
				final Bitmap bm = Bitmap.createBitmap(myIntrinsicWidth, myIntrinsicHeight, Bitmap.Config.ARGB_8888);
				final Canvas bitmapCanvas = new Canvas(bm);
				int left = 0;
				for (final Drawable drawable : drawables) {
					drawable.setBounds(left, 0, left + drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					drawable.draw(bitmapCanvas);
					left += drawable.getIntrinsicWidth() + PADDING;
				}
				// The clone keeps the key safe from later writes to the Builder's array, which
				// would otherwise corrupt the TreeMap ordering.
				mBitmapCache.put(drawableIds.clone(), bm);
				mBitmap = bm;
			}
		} else {
			// The bitmap's size already includes padding and the minimum height.
			mBitmap = bitmap;
			myIntrinsicWidth = bitmap.getWidth();
			myIntrinsicHeight = bitmap.getHeight();
		}
	}							

	@Override
	public int getIntrinsicHeight() {
		return myIntrinsicHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return myIntrinsicWidth;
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
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public void draw(Canvas canvas) {
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, null, new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), new Paint());
		}
	}
}
