/*
 * Turns an image URI into a square bitmap with the picture masked to a circle and an optional ring
 * around it, sized by a CircleImageDrawInfo. The source is decoded, scaled to fit, shrunk by the
 * outline, drawn through a circular mask and then outlined. Any failure yields null.
 */
package com.lorvoro.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;

import java.io.IOException;

public class CircleImageUtil {
    private static final String TAG = CircleImageUtil.class.getSimpleName();

    public static Bitmap getCircleBitmap(Uri uri, CircleImageDrawInfo info) {
        Bitmap inBitmap;

        try {
            inBitmap = MediaStore.Images.Media.getBitmap(NookApplication.getContext().getContentResolver(), uri);

            int origW = inBitmap.getWidth();
            int origH = inBitmap.getHeight();
            // The square side is the smaller requested size, and scaledTo is the factor that fits
            // the source inside the request: 400x300 into 200x200 gives 0.5.
            int longSide = Math.min(info.outputWidth, info.outputHeight);
            float scaledTo = Math.min((float)info.outputWidth / origW, (float)info.outputHeight / origH);

            // A zero width or height means no target size, so the source's shorter side is used
            // and the image is not scaled.
            if(longSide == 0) {
                longSide = Math.min(origW, origH);
                scaledTo = 1.0f;
            }

            // outline width scaled by screen density
            int doubledOutlineWidth = 0;
            if (info.outlineWidth > 0) {
                // The density factor uses integer division by 160, so at 480 dpi an outline of 2
                // becomes 6, which is doubled to 12 below, one width per side.
                doubledOutlineWidth = info.outlineWidth *
                        (NookApplication.getContext().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
            }

            doubledOutlineWidth *= 2;

            // In the example above the image becomes 188x138, leaving room for the ring inside the
            // 200 square.
            int imageW = (int) (Math.ceil(origW * scaledTo) - doubledOutlineWidth);
            int imageH = (int) (Math.ceil(origH * scaledTo) - doubledOutlineWidth);

            // The bitmap is resized only when scaling is needed; at 1.0 the source keeps its size
            // and only the radius shrinks by the outline.
            if (scaledTo != 1.0f) {
                Bitmap scaled = Bitmap.createScaledBitmap(inBitmap, imageW, imageH, true);
                inBitmap.recycle();
                inBitmap = scaled;
            }
            // The smaller half sets the radius, 69 in the example, so the circle fits the short
            // side.
            int radius = Math.min(imageW / 2, imageH / 2);
            Bitmap targetBitmap = Bitmap.createBitmap(longSide, longSide, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            Canvas canvas = new Canvas(targetBitmap);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(longSide/((1)*2), longSide/((1)*2),
                    radius, paint);
            // SRC_IN keeps only the image pixels that fall on the circle just drawn and clips the
            // rest.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            // Centred in the square so the image sits under the circle, inside the ring.
            canvas.drawBitmap(inBitmap, (longSide - inBitmap.getWidth()) / 2f,
                    (longSide - inBitmap.getHeight()) / 2f, paint);

            if (info.outlineWidth > 0) {
                paint.setXfermode(null);
                paint.setStyle(Paint.Style.STROKE);
                // An empty or missing colour falls back to a fixed default; an unparseable string
                // throws, is caught below, and the method returns null.
                paint.setColor(Color.parseColor(TextUtils.isEmpty(info.outlineColor) ?
                        "#BFC0C6" : info.outlineColor));
                // Half the doubled width, so the stroke equals the density-scaled outline and is
                // centred on the circle's edge.
                paint.setStrokeWidth(doubledOutlineWidth / 2);
                canvas.drawCircle(longSide / (1 * 2), longSide / (1 * 2),
                        radius, paint);
            }

            inBitmap.recycle();
            return targetBitmap;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.d(TAG, "Failed to create a circular bitmap for URI " + uri + ": Exception:   " + e);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return null;
    }
}
