/*
 * Wraps thumbnail bitmaps as BitmapDrawables that record whether they show a generic placeholder.
 * The public factories differ in whether the bitmap is resized and whether the caller passes a
 * bitmap. A null bitmap is replaced by the image type's generic bitmap. Resizing fits the bitmap,
 * aspect ratio kept, inside the requested box minus the BadgeResources thumb padding on every
 * side. Newspapers are then cropped from the top to a height of at most 1.3 times their width.
 */
package com.lorvoro.productview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class ThumbDrawable extends BitmapDrawable {
    @SuppressWarnings("unused")
    private final static String TAG = ThumbDrawable.class.getSimpleName();

    /**
     * True when the bitmap is a placeholder rather than a product image.
     */
    private boolean mIsGeneric;

    private ThumbDrawable(Context context, Bitmap bitmap, boolean isGeneric) {
        super( context.getResources(), bitmap );
        mIsGeneric = isGeneric;
    }

    private static ThumbDrawable create(Context context, Bitmap bitmap, int newWidth, int newHeight, final ThumbCache.ImageType productType, boolean resize) {
        // Decided before resizeBitmap replaces a null bitmap with the type's placeholder.
        final boolean isGeneric = bitmap == null;
        bitmap = resizeBitmap(context, bitmap,  newWidth, newHeight, productType, resize);
        return new ThumbDrawable(context, bitmap, isGeneric);
    }

    public static ThumbDrawable createResized(Context context, Bitmap bitmap, int newWidth, int newHeight, final ThumbCache.ImageType imgType) {
        return create(context, bitmap, newWidth, newHeight, imgType, true);
    }

    public static ThumbDrawable createUnaltered(Context context, Bitmap bitmap, int newWidth, int newHeight, final ThumbCache.ImageType imgType) {
        return create(context, bitmap, newWidth, newHeight, imgType, false);
    }

    public static ThumbDrawable createResizedGeneric(Context context, int newWidth, int newHeight, final ThumbCache.ImageType imgType) {
        return create(context, null, newWidth, newHeight, imgType, true);
    }

    public static ThumbDrawable createUnalteredGeneric(Context context, Bitmap bitmap, int newWidth, int newHeight, final ThumbCache.ImageType imgType) {
        final ThumbDrawable thumbDrawable = createUnaltered(context, bitmap, newWidth, newHeight, imgType);
        // create marks any non-null bitmap as non-generic, so for placeholders handed in from a
        // cache the flag is set here afterwards.
        thumbDrawable.mIsGeneric = true;
        return thumbDrawable;
    }

    private static Bitmap resizeBitmap(final Context context, Bitmap bitmap, final int newWidth, final int newHeight, final ThumbCache.ImageType productType, final boolean resize) {
        if (bitmap == null) {
            // must be a generic one
            bitmap = productType.getGenericBitmap();
        }

        if (resize) {
            bitmap = scaleBitmap(context, bitmap, newWidth, newHeight);

            if (productType == ThumbCache.ImageType.ENEWSPAPER) {
                // crop newspapers that are taller than the maximum aspect ratio
                final float ratio = (float)bitmap.getHeight() / bitmap.getWidth();
                if (ratio > 1.3f) {
                    // Keeps the top part. Example: a scaled newspaper of 100x200 has ratio 2.0 >
                    // 1.3 and is cut to 100x130.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int)Math.floor(bitmap.getWidth() * 1.3f));
                }
            }
        }

        return bitmap;
    }

    private static Bitmap scaleBitmap(final Context context, final Bitmap bitmap, final int width, final int height) {
        if (bitmap == null) {
            return null;
        }

        final BadgeResources badgeRes = BadgeResources.getInstance(context);
        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();
        // Taking the smaller ratio makes the bitmap fit both dimensions, and a ratio above 1
        // enlarges small images. Example: padding 4, box 100x150, bitmap 200x400 gives min(92/200,
        // 142/400) = 0.355, so the result is 71x142.
        final float scale = Math.min(((float) (width - badgeRes.mThumbPadding * 2)) / bitmapWidth, ((float) (height - badgeRes.mThumbPadding * 2)) / bitmapHeight);

        // Clamped to at least 1 because createScaledBitmap rejects zero sizes.
        final int scaledWidth = Math.max(1, (int) (bitmapWidth * scale));
        final int scaledHeight = Math.max(1, (int) (bitmapHeight * scale));

        // When the size already matches, the original bitmap is returned rather than a copy.
        if (scaledWidth != bitmapWidth || scaledHeight != bitmapHeight) {
            return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        }

        return bitmap;
    }

    public boolean isGeneric() {
        return mIsGeneric;
    }
}
