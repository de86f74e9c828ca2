/*
 * Turns up to three image files into one composite bitmap of tilted cover thumbnails. Callers
 * chain the setters, then call build. build reads each file's bounds, picks a common item width,
 * then decodes with subsampling and scales every cover to that width, keeping slot order in
 * mBitmaps with null for empty slots. A subclass then supplies the output size when none was set,
 * places each cover by creating its painter, and chooses the drawing order.
 */
package com.lorvoro.home.widget.discovery.builder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;

import java.util.ArrayList;

public abstract class ImageBuilder {
    public static final String TAG = "ImageBuilder";
    
    protected Context mContext;
    protected boolean mHasApp = false;
    protected CoverImagePainter mFirstPainter;
    protected CoverImagePainter mSecondPainter;
    protected CoverImagePainter mThirdPainter;
    private String mFirstImagePath;
    private String mSecondImagePath;
    private String mThirdImagePath;
    protected int mOneItemCoverWidth;
    protected int mThreeItemCoverWidth;
    
    protected int mItemWidth;
    protected int mWidth;
    protected int mHeight;
    private Bitmap mResultBitmap;
    private ItemType mType;
    protected int mRotation;
    /**
     * After build this holds one entry per slot, index 0 to 2, with null where the slot had no
     * path; the subclasses' set painter methods index into it directly.
     */
    protected ArrayList<Bitmap> mBitmaps = new ArrayList<Bitmap>();

    public ImageBuilder(Context context) {
        mContext = context;
    }

    public ImageBuilder setFirstImagePath(String path) {
        mFirstImagePath = path;
        return this;
    }
    
    public ImageBuilder setSecondImagePath(String path) {
        mSecondImagePath = path;
        return this;
    }
    
    public ImageBuilder setThirdImagePath(String path) {
        mThirdImagePath = path;
        return this;
    }
    
    public ImageBuilder setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        return this;
    }
    
    public ImageBuilder setRotation(int rotation) {
        mRotation = rotation;
        return this;
    }
    
    public ImageBuilder setItemType(ItemType type) {
        mType = type;
        return this;
    }
    
    public ImageBuilder setHasApp(boolean hasApp) {
        mHasApp = hasApp;
        return this;
    }
    
    protected ItemType getType() {
        return mType;
    }
    
    public Bitmap getResultBitmap() {
        return mResultBitmap;
    }
    
    public Bitmap build() {
        ArrayList<String> drawableSources = new ArrayList<String>();
        drawableSources.add(mFirstImagePath);
        drawableSources.add(mSecondImagePath);
        drawableSources.add(mThirdImagePath);
        
        ArrayList<Rect> bitmapInfo = new ArrayList<Rect>();
        // An explicit width gives half of it to each item, e.g. 500 gives 250. With no width the
        // per-type cover width is used, and if that is also zero the narrowest source is taken
        // below.
        mItemWidth = mWidth == 0 ? mOneItemCoverWidth : mWidth / 2;
        if (mType == ItemType.CONTENT_3_ITEMS) {
            mItemWidth = mWidth == 0 ? mThreeItemCoverWidth : mWidth / 2;
        }
        // Multi-item layouts lose 30 pixels of the requested width after the item width was
        // derived, so 500 becomes 470 while each item stays 250.
        if (mType != ItemType.CONTENT_1_ITEM && mWidth != 0) {
            mWidth = mWidth-30;
        }
        
        Drawable glow;
        if (mHasApp) {
            glow = mContext.getResources().getDrawable(R.drawable.bn_content_glow_apps);
        } else {
            glow = mContext.getResources().getDrawable(R.drawable.bn_content_glow_general);
        }
        Log.d(TAG, "glowDrawable = " + glow);
        Drawable bookSpine = mContext.getResources().getDrawable(R.drawable.bn_content_spine_books);
        BitmapFactory.Options options = new BitmapFactory.Options();
        
        for (int i=0; i<3; i++) {
            if (drawableSources.get(i) == null) {
                bitmapInfo.add(null);
                Log.d(TAG, "drawableSource "+ i +" is null");
            } else {
                // This first pass decodes bounds only, so no pixels are allocated; an unreadable
                // or empty file records the bounds of the default image instead.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(drawableSources.get(i), options);
                if (options.outWidth <= 0 || options.outHeight <= 0) {
                    BitmapFactory.decodeResource(mContext.getResources(),
                            R.drawable.bn_content_default, options);
                }
                Rect rect = new Rect();
                rect.right = options.outWidth;
                rect.bottom = options.outHeight;
                bitmapInfo.add(rect);
            }
        }
        
        if (mItemWidth == 0) {
            // All recorded widths compete, e.g. 400 and 320 give 320. If every slot is empty the
            // value stays Integer.MAX_VALUE and the 300 cap below applies.
            mItemWidth = Integer.MAX_VALUE;
            for (Rect rect : bitmapInfo) {
                if (rect != null) {
                    mItemWidth = Math.min(mItemWidth, rect.width());
                }
            }
        }
        int maxItemWidth = 300;
        if (mItemWidth > maxItemWidth) {
            mItemWidth = maxItemWidth;
        }
        Log.d(TAG, "mItemWidth=" + mItemWidth+", mBitmapInfo size:"+bitmapInfo.size());
        for (int i=0; i<bitmapInfo.size(); i++) {
            Rect bitmap = bitmapInfo.get(i);
            if (bitmap == null) {
                mBitmaps.add(null);
                continue;
            }
            options.inJustDecodeBounds = false;
            options.inScaled = false;
            // A ratio of at least 2, e.g. 900/300 = 3, decodes with inSampleSize 3 to save memory.
            // A smaller ratio decodes at full size and relies on the exact scale below.
            float scaleRatio = (float) bitmap.width() / (float) mItemWidth;
            Log.d(TAG, "Scale bitmap, scaleRatio:" + scaleRatio);
            Bitmap srcBitmap = null;
            if (Math.floor(scaleRatio) > 1) {
                options.inScaled = true;
                options.inSampleSize = (int) scaleRatio;
                srcBitmap = BitmapFactory.decodeFile(drawableSources.get(i), options);
            } else {
                srcBitmap = BitmapFactory.decodeFile(drawableSources.get(i));
            }
            // An unreadable file gets the default image, still scaled to the proportions recorded
            // for that slot.
            if (srcBitmap == null) {
                srcBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.bn_content_default);
            }
            // Width is forced to mItemWidth and height follows the recorded bounds, e.g. 900x1200
            // at item width 300 becomes 300x400.
            float scale = (float) mItemWidth / (float) bitmap.width();
            Log.d(TAG, "srcBitmap=" + srcBitmap + ",bitmapInfo=" + bitmap);
            Bitmap tmp = Bitmap.createScaledBitmap(srcBitmap, mItemWidth, (int) (bitmap.height() * scale), true);
            // createScaledBitmap may return its input when no resize is needed, so the source is
            // recycled only when a new bitmap was made.
            if (srcBitmap != tmp) {
                Log.d(TAG, "Recycle bitmap, index:" + i);
                srcBitmap.recycle();
            }
            mBitmaps.add(tmp);
        }
        // When either size is unset, the subclass measures the laid-out covers; a null measure
        // ends the build with no result bitmap.
        if (mWidth == 0 || mHeight == 0) {
            RectF rect = calculateOutputBitmapSize(mBitmaps);
            if (rect == null) {
                return null;
            }
            mWidth = (int) rect.width();
            mHeight = (int) rect.height();
        }
        
        mResultBitmap = Bitmap.createBitmap(mWidth, 
        mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mResultBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        
        // Painters must be created after mResultBitmap exists, because subclasses use its width to
        // place covers; the painters recycle their covers while drawing.
        setFirstPainter();
        setSecondPainter();
        setThirdPainter();

        drawImages(canvas, glow, bookSpine, paint);
        return mResultBitmap;
    }

    /**
     * Returns the bounds needed to hold all covers as the subclass lays them out, or null when it
     * cannot measure them.
     */
    protected abstract RectF calculateOutputBitmapSize(ArrayList<Bitmap> bitmaps);

    protected abstract void drawImages(Canvas canvas, Drawable glowDrawable, 
            Drawable bookSpineDrawable, Paint paint);

    protected abstract void setThirdPainter();

    protected abstract void setSecondPainter();

    protected abstract void setFirstPainter();
}
