/*
 * Holds the JPEG format used when writing bitmaps to the disk cache.
 */
package com.lorvoro.lib.newspaper;

import android.graphics.Bitmap;

public class NewspaperConstants {
    public static final Bitmap.CompressFormat COMPRESS_FORMAT =
            Bitmap.CompressFormat.JPEG;
}
