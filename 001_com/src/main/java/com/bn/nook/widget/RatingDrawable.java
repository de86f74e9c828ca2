/*
 * Draws five stars side by side, each full, half or outline according to the rating, into a bitmap
 * that later draws reuse. Star drawables are fetched once per type and shared by all instances
 * through a static map. Bitmaps are cached statically under a key built from the rating rounded to
 * the nearest half and the star size. As a result, ratings that round the same and share a star
 * size also share one bitmap.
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
import java.util.HashMap;

/**
 * Draws a row of five rating stars. Rendered rows are cached as bitmaps
 * keyed by the rounded rating and the star size.
 */
public class RatingDrawable extends Drawable {

    /**
     * Filled lazily by getStarDrawable and shared by every instance.
     */
    private static final EnumMap<StarType, Drawable> mStarTypeDrawableEnumMap = new EnumMap<StarType, Drawable>(StarType.class);
   
    private static final HashMap<String, Bitmap> sBitmaps = new HashMap<String, Bitmap>();

    private final int mBitmapWidth;
    private final int mSizeOfStar;
    private final float mRating;
    private final Context mContext;

    enum StarType {
        OFF(R.drawable.bn_ic_rate_star_outline),
        HALF(R.drawable.bn_ic_rate_star_half),
        ON(R.drawable.bn_ic_rate_star_full);

        private int resourceId;

        private StarType(int resourceId) {
            this.resourceId = resourceId;
        }

        public int getResourceId() {
            return resourceId;
        }
    }
    
    static Drawable getStarDrawable(Context context, StarType starType) {
        Drawable tempDrawable = mStarTypeDrawableEnumMap.get(starType);

        // The containsKey check means a type already mapped, even to null, is not fetched again.
        if (tempDrawable == null && !mStarTypeDrawableEnumMap.containsKey(starType)) {
            // if not available go fetch it
            tempDrawable = context.getResources().getDrawable(starType.getResourceId());
            mStarTypeDrawableEnumMap.put(starType, tempDrawable);
        }

        return tempDrawable;
    }
    
    static Bitmap getBitmap(float rating, int sizeOfStars) {
        return sBitmaps.get(key(rating, sizeOfStars));
    }
    
    static void setBitmap(float rating, int sizeOfStars, Bitmap b) {
        sBitmaps.put(key(rating, sizeOfStars), b);
    }
    
    /**
     * Example: rating 3.8 gives 3 plus a remainder of 0.8, which is at least 0.75, so the key is
     * "4.0_20" for size 20. Rating 3.3 gives "3.5_20" and rating 3.1 gives "3.0_20".
     */
    static String key(float rating, int sizeOfStars) {
        float ratingf = (int) rating;
        float remainderRating = (rating - ratingf);

        // round the remainder to a half or a full star
        if (remainderRating >= 0.75) {
            ratingf += (float) 1.0;
        } else if (remainderRating >= 0.25) {
            ratingf += .5;
        }

        return ratingf + "_" + sizeOfStars;
    }
    
    public RatingDrawable(Context context, float rating, int sizeOfStar) {
        mContext = context;
        mRating = rating;
        mSizeOfStar = sizeOfStar;
        // Five stars plus 5 pixels, e.g. size 20 gives 105; the stars sit at multiples of the
        // size, leaving the last 5 pixels blank.
        mBitmapWidth = (5 * mSizeOfStar) + 5;
    }
    
    @Override
    public int getIntrinsicHeight() {
        return mSizeOfStar;
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmapWidth;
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
    public void draw(Canvas canvas) {
        // need to draw a bitmap of the view if it doesn't already exist
        
        Bitmap btm = getBitmap(mRating, mSizeOfStar);
        Rect bounds = new Rect();
        if (btm == null) {
            btm = Bitmap.createBitmap(mBitmapWidth, mSizeOfStar, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(btm);
            // Top and bottom stay fixed at the star height; only left and right move for each
            // star.
            bounds.set(0, 0, 0, mSizeOfStar);         
            for (int i = 0; i < 5; i++) {
                bounds.left = mSizeOfStar * i;
                bounds.right = bounds.left + mSizeOfStar;                
                // set the level for the star
                Drawable starLayer;
                // The thresholds match key's rounding: star i is full from i+0.75 and half from
                // i+0.25. Rating 2.3 draws two full stars, a half star (2.3 ≥ 2.25) and two
                // outlines, the same picture cached under "2.5_size".
                if (mRating >= (i + 1) || mRating >= (i + .75f)) {
                    starLayer = getStarDrawable(mContext, StarType.ON);
                } else if (mRating >= (i + .25)) {
                    starLayer = getStarDrawable(mContext, StarType.HALF);
                } else {
                    starLayer = getStarDrawable(mContext, StarType.OFF);
                }
                starLayer.setBounds(bounds);
                starLayer.draw(c);
            }
            // Stored after the first draw, so later instances with the same rounded rating and
            // size skip the rendering.
            setBitmap(mRating, mSizeOfStar, btm);
        }        
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The bitmap is drawn at the canvas origin at its own pixel size.
        bounds.set(0, 0, btm.getWidth(), btm.getHeight());
        
        canvas.drawBitmap(btm, null, bounds, paint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
