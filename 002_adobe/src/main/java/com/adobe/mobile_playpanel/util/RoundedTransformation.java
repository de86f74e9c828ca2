/*
 * Draws the source bitmap through a clamped BitmapShader as one rounded rectangle onto an
 * ARGB_8888 bitmap of the same size, so the corners outside the curve stay transparent. The output
 * keeps the source's size.
 */
package com.adobe.mobile_playpanel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide transformation that rounds an image's corners by the given radius in dp.
 */
public class RoundedTransformation extends BitmapTransformation {
    private final float mRadius;

    public RoundedTransformation(Context context, int radiusDp) {
        super(context);
        // The radius is converted to pixels once: 8 dp at density 2.0 gives 16 px.
        mRadius = radiusDp * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // Reuses a pooled bitmap of the same size and config when one is free, else allocates a
        // new one.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, width, height), mRadius, mRadius, paint);
        return result;
    }

    @Override
    public String getId() {
        // Glide keys its cache on this id. Since it holds the pixel radius, for example
        // "RoundedTransformation(16.0)", different radii or densities are cached apart.
        return "RoundedTransformation(" + mRadius + ")";
    }
}
