/*
 * Paints one cover onto a shared canvas at a position and tilt given by a Matrix. A glow drawable,
 * rasterized slightly larger than the cover, goes underneath, then the cover itself, then, for
 * non-app items, a spine drawable stretched to the cover's height. draw recycles the cover, so
 * each painter can draw only once.
 */
package com.lorvoro.home.widget.discovery.builder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.lorvoro.app.lib.R;

public class CoverImagePainter {
    
    private Context mContext;
    private Matrix mMatrix;
    private Bitmap mCover;
    private boolean mIsApp;

    public CoverImagePainter(Context context, Matrix matrix, Bitmap cover, boolean isApp) {
        mContext = context;
        mMatrix = matrix;
        mCover = cover;
        mIsApp = isApp;
    }

    /**
     * Glow, cover and spine all use mMatrix and share one origin, so the glow's extra padding
     * extends only to the right of and below the cover.
     */
    public void draw(Canvas canvas, Drawable glow, Drawable bookSpine, Paint paint) {
        canvas.save();
        
        float glowPaddingLeft = mContext.getResources().getDimension(R.dimen.books_cover_glow_padding_left);
        float glowPaddingTop = mContext.getResources().getDimension(R.dimen.books_cover_glow_padding_top);
        int glowWidth = (int) (mCover.getWidth() + glowPaddingLeft);
        int glowHeight = (int) (mCover.getHeight() + glowPaddingTop);
        Bitmap glowBitmap  = generateDrawableBitmap(glow, glowWidth, glowHeight);
        canvas.drawBitmap(glowBitmap, mMatrix, paint);
        
        canvas.drawBitmap(mCover, mMatrix, paint);
        if (!mIsApp) {
            int bookSpineWidth = bookSpine.getIntrinsicWidth();
            int bookSpineHeight = mCover.getHeight();
            Bitmap bookSpineBitmap = generateDrawableBitmap(bookSpine, bookSpineWidth, bookSpineHeight);
            canvas.drawBitmap(bookSpineBitmap, mMatrix, paint);
        }
        mCover.recycle();
        glowBitmap.recycle();
        canvas.restore();
    }
    
    /**
     * Rasterizes the drawable stretched over a new ARGB_8888 bitmap of exactly the given size,
     * which must be positive; the caller owns the result.
     */
    public static Bitmap generateDrawableBitmap(Drawable source, int widthHint, int heightHint) {
        Bitmap target = Bitmap.createBitmap(widthHint, heightHint, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        source.setBounds(0, 0, target.getWidth(), target.getHeight());
        source.draw(canvas);
        return target;
    }
}
