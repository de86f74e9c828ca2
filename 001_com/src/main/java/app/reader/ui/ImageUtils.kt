package app.reader.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Debug
import com.bn.nook.cloud.iface.Log
import com.bn.nook.drpcommon.DrpConfig
import com.bn.nook.util.ImageSizeUtils
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Image loading utilities.
 *
 * This class provides the following bitmap loading features:
 *
 * * Bitmap loading - [loadBitmap]. This is a straight load of the bitmap
 *   normally and then combining them into one if necessary (two page spread).
 * * Bitmap loading using a width/height hint, results will be smaller in size
 *   and load faster. *Note:* Using this method, the bitmap is scaled to fit the
 *   size hint and it may not actually be the exact size you gave it. -
 *   [loadScaledBitmaps]
 * * Inspection of a Bitmap without loading it into memory - [getBitmapOptions]
 */
@Suppress("TooManyFunctions")
object ImageUtils {
    /**
     * Compute the sample size of the bitmap based on the width and height.
     *
     * @param path1 The first file to combine.
     * @param path2 The second file to combine.
     * @param reqWidth The requested width.
     * @param reqHeight The requested height.
     * @return The sample size for the requested size, or 2 if it could not be computed.
     */
    private fun computeSampleSize(
        path1: String?,
        path2: String?,
        reqWidth: Int,
        reqHeight: Int,
    ): Int {
        // If we have no width/height constraints then fall back to a sample size of 2.
        if (reqWidth <= 0 && reqHeight <= 0) return 2

        // Stays 2 when neither path is given or an IOException is thrown before the computation,
        // so the caller still gets a reduced image.
        var sampleSize = 2
        var inputStream1: InputStream? = null
        var inputStream2: InputStream? = null

        try {
            if (path1 != null) {
                inputStream1 = FileInputStream(path1)
            }
            if (path2 != null) {
                inputStream2 = FileInputStream(path2)
            }

            val options: BitmapFactory.Options = BitmapFactory.Options()
            // Only the header is read: outWidth and outHeight are filled in and no pixel memory is
            // allocated.
            options.inJustDecodeBounds = true
            var outWidth = 0
            var outHeight = 0
            var fileCount = 0
            if (inputStream1 != null) {
                BitmapFactory.decodeStream(inputStream1, null, options)
                outWidth = options.outWidth
                outHeight = options.outHeight
                fileCount++
            }
            var outWidth2 = 0
            var outHeight2 = 0
            if (inputStream2 != null) {
                // The same options object is reused, so each page's bounds are copied out right
                // after its decode, before the next call overwrites them.
                BitmapFactory.decodeStream(inputStream2, null, options)
                outWidth2 = options.outWidth
                outHeight2 = options.outHeight
                fileCount++
            }
            if (fileCount > 0) {
                // Widths are summed as for one spread and the taller height is used, so two 600x800
                // pages are measured as 1200x800 against the requested size.
                sampleSize = ImageSizeUtils.computeSampleSize(
                    outWidth + outWidth2,
                    maxOf(outHeight, outHeight2),
                    reqWidth,
                    reqHeight,
                )
            }
        } catch (e: IOException) {
            Log.e("ImageUtils", " [DRP]       Bitmap sample size calculation error")
        } finally {
            try {
                inputStream1?.close()
                inputStream2?.close()
            } catch (e: IOException) {
                Log.d("ImageUtils", " [DRP]       Input stream close error")
            }
        }
        return sampleSize
    }

    /**
     * Load a bitmap from the file system. If only [path1] is specified, it
     * will load just that bitmap. If both [path1] and [path2] are specified,
     * they will be combined into one wide bitmap.
     *
     * @param path1 The first image to load.
     * @param path2 The second image to load.
     * @param first True to draw the first image in the right half.
     * @return The bitmap.
     */
    @JvmStatic
    fun loadBitmap(path1: String?, path2: String?, first: Boolean): Bitmap? {
        // Sample size 1 decodes at full scale.
        return combineBitmaps(path1, path2, first, 1)
    }

    /**
     * Internal method used to combine two bitmaps as needed. If you only
     * specify one file path, it will return that as the bitmap.
     *
     * @param path1 The first image to load.
     * @param path2 The second image to load.
     * @param first True to draw the first image in the right half.
     * @param sampleSize The image sample size. 1 is full scale.
     * @return The bitmap.
     */
    private fun combineBitmaps(path1: String?, path2: String?, first: Boolean, sampleSize: Int): Bitmap? {
        if (DrpConfig.isDebug) {
            Log.d(
                "ImageUtils",
                "[DRP]       Loading image $path1 / $path2 with sample size $sampleSize",
            )
        }

        val bitmap1: Bitmap? = decodeBitmap(path1, sampleSize)

        // An unreadable first page yields null even when a second path exists; with no second path
        // the first bitmap is returned unchanged.
        return if (path2 == null || bitmap1 == null) {

            // Single page image. Handle it just like it was just one image.
            bitmap1
        } else {

            // Two page bitmap. Merge them together.
            val bitmap2: Bitmap? = if (path2 != "") {
                decodeBitmap(path2, sampleSize)
            } else {
                null
            }

            // Width is the first page's width plus the second's, or twice the first when there is
            // no second bitmap; height follows the first page only.
            val combo: Bitmap =
                Bitmap.createBitmap(
                    bitmap1.getWidth() +
                        (bitmap2?.getWidth() ?: bitmap1.getWidth()),
                    bitmap1.getHeight(),
                    Bitmap.Config.RGB_565,
                )
            combo.setDensity(bitmap1.getDensity())
            val canvas = Canvas(combo)
            // RGB_565 has no alpha, so any area no page covers is filled black.
            canvas.drawColor(android.graphics.Color.BLACK)
            // With first set, the first page is drawn at x equal to its own width, in the right
            // half; otherwise at the left edge.
            canvas.drawBitmap(bitmap1, if (first) bitmap1.getWidth().toFloat() else 0f, 0f, null)
            if (bitmap2 != null) {
                canvas.drawBitmap(bitmap2, if (first) 0f else bitmap1.getWidth().toFloat(), 0f, null)
            }

            // Both sources are recycled once drawn; only combo is returned, and the caller owns
            // it.
            bitmap1.recycle()
            bitmap2?.recycle()

            combo
        }
    }

    /**
     * Load a scaled bitmap. The sample size is computed from the `reqWidth`
     * and `reqHeight` values specified and the sizes of the images.
     *
     * @param fileName1 The first image to load.
     * @param fileName2 The second image to load.
     * @param first True to draw the first image in the right half.
     * @param reqWidth The required width.
     * @param reqHeight The required height.
     * @return The bitmap.
     */
    @JvmStatic
    fun loadScaledBitmaps(
        fileName1: String?,
        fileName2: String?,
        first: Boolean,
        reqWidth: Int,
        reqHeight: Int,
    ): Bitmap? {
        // One sample size covers both pages, so each page is reduced by the same factor as the
        // combined spread.
        val sampleSize = computeSampleSize(fileName1, fileName2, reqWidth, reqHeight)
        return combineBitmaps(fileName1, fileName2, first, sampleSize)
    }

    /**
     * Get the bitmap options for a file. This can be used to get the size of
     * the bitmap without having to load it.
     *
     * @param fileName The filename of the bitmap.
     * @return The [BitmapFactory.Options] object if work was successful, null otherwise.
     */
    fun getBitmapOptions(fileName: String?): BitmapFactory.Options? {
        if (fileName == null) return null

        var inputStream: InputStream? = null
        try {
            // A missing file throws FileNotFoundException, an IOException, so null is returned.
            inputStream = FileInputStream(fileName)
            val options: BitmapFactory.Options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // If the data cannot be decoded, outWidth and outHeight are left at -1 and the options
            // are still returned.
            BitmapFactory.decodeStream(inputStream, null, options)
            return options
        } catch (e: IOException) {
            Log.e("ImageUtils", " [DRP]       ImageUtils.getBitmapOptions IOException")
            return null
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                Log.d("ImageUtils", " [DRP]       Input stream close error")
            }
        }
    }

    /**
     * Decode, or load, a bitmap from the filesystem.
     *
     * If you call this directly, and receive a bitmap, you are responsible
     * for both maintaining that bitmap (if needed) and/or calling recycle on
     * it when you are done.
     *
     * This is called by [loadBitmap] and [loadScaledBitmaps], but may
     * be useful if you want to load a bitmap directly into memory.
     *
     * This method will try up to three times to load the bitmap, calling
     * [forceGc] each time it runs out of memory.
     *
     * @param path Filename to load.
     * @param sampleSize Size to scale image. 1 = full size.
     * @return The bitmap loaded, or null if unable to load.
     */
    fun decodeBitmap(path: String?, sampleSize: Int): Bitmap? {
        // Stays null when the file cannot be opened or every attempt runs out of memory.
        var output: Bitmap? = null
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.RGB_565
        options.inSampleSize = sampleSize

        var inputStream: InputStream? = null
        try {
            inputStream = FileInputStream(path)
        } catch (e: IOException) {
            // An open failure is only logged; the stream stays null, the loop decodes nothing and
            // null is returned.
            Log.e("ImageUtils", " [DRP]       ${e.message}")
        }

        try {
            // At most three attempts; any attempt that does not throw leaves at the break.
            for (x in 0..2) {
                try {
                    if (x > 0 && inputStream != null) {
                        // An earlier attempt has consumed part of the stream, so the file is reopened.
                        inputStream.close()
                        inputStream = FileInputStream(path)
                    }
                    if (inputStream != null) {
                        // decodeStream returns null without throwing for data it cannot decode,
                        // which also ends the loop.
                        output = BitmapFactory.decodeStream(inputStream, null, options)
                    }
                    break
                } catch (e: OutOfMemoryError) {
                    Log.v(
                        "ImageUtils",
                        " [DRP]       OutOfMemoryError() $path" +
                            "\nNative size: ${Debug.getNativeHeapAllocatedSize()}" +
                            "\nNative free: ${Debug.getNativeHeapFreeSize()}",
                    )
                } catch (e: IOException) {
                    Log.e("ImageUtils", " [DRP]       ${e.message}")
                    break
                }
                // Reached only after an OutOfMemoryError, asking for memory back before the next
                // attempt.
                forceGc()
            }
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
            }
        }
        return output
    }

    /**
     * Request a GC cycle. This will not happen immediately. The VM will
     * schedule the GC to happen in the future.
     */
    fun forceGc() {
        // System.gc() is only a hint; nothing here waits for a collection to finish.
        System.gc()
    }
}
