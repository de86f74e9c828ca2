/*
 * Works out size budgets and defaults for an image cache. The memory budget is a fraction of the
 * app's heap class, and the disk budget is a share of the volume clamped to fixed bounds. It also
 * gives bitmap byte sizes, the cache directory and a default bitmap config. Each lookup of a
 * system value falls back to a fixed figure if it fails.
 */
package app.imagecache

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.StatFs
import androidx.annotation.Px
import androidx.core.content.ContextCompat
import java.io.File

object CacheSizes {
    /**
     * percentage is a fraction, not a whole number. With 0.20 and the fallback 256 MB class, the
     * result is 0.20 × 256 × 1048576, about 53687091 bytes.
     */
    fun memoryCacheSize(context: Context, percentage: Double): Long {
        // Memory class in MB, used when the real one cannot be read
        var memoryClass = 256
        try {
            val am = ContextCompat.getSystemService(context, ActivityManager::class.java)
                ?: throw IllegalStateException(
                    "System service of type ${ActivityManager::class.java} was not found."
                )
            
            // Apps declaring a large heap are budgeted against largeMemoryClass instead of
            // memoryClass.
            val isLargeHeap = (context.applicationInfo.flags and ApplicationInfo.FLAG_LARGE_HEAP) != 0
            memoryClass = if (isLargeHeap) {
                am.largeMemoryClass
            } else {
                am.memoryClass
            }
        } catch (ex: Exception) {
            // keep the default memory class
        }

        return (percentage * memoryClass * 1024 * 1024).toLong()
    }

    fun diskCacheSize(cacheDirectory: File): Long {
        return try {
            val stat = StatFs(cacheDirectory.absolutePath)
            // The budget is 2% of the volume's total bytes, clamped to 10–250 MB. A 64 GB volume
            // gives about 1.28 GB, which is capped to 250 MB, and a 256 MB volume gives about 5
            // MB, which is raised to 10 MB.
            val size = (0.02 * stat.blockCountLong * stat.blockSizeLong).toLong()
            val minSize = 10L * 1024 * 1024        // 10 MB
            val maxSizeCap = 250L * 1024 * 1024    // 250 MB
            size.coerceIn(minSize, maxSizeCap)
        } catch (e: Exception) {
            // Any failure, for example when the path cannot be read by StatFs, gives the 10 MB
            // minimum.
            10L * 1024 * 1024  // 10 MB fallback
        }
    }

    fun getBitmapSize(@Px width: Int, @Px height: Int, config: Bitmap.Config?): Int {
        val bytesPerPixel = Bitmaps.bytesPerPixel(config)
        // For example, 1080 × 1920 at 4 bytes per pixel gives 8294400 bytes. The result is an Int
        // product.
        return width * height * bytesPerPixel
    }

    fun getCacheDirectory(context: Context): File {
        val directory = File(context.cacheDir, "image_cache")
        // mkdirs has no effect when the directory already exists. The File is returned either way.
        directory.mkdirs()
        return directory
    }

    fun lowRamPercentage(context: Context): Double {
        return try {
            val am = ContextCompat.getSystemService(context, ActivityManager::class.java)
                ?: throw IllegalStateException(
                    "System service of type ${ActivityManager::class.java} was not found."
                )
            
            // Low-RAM devices get 15% of the memory class. Other devices, and the failure path,
            // get 20%.
            if (am.isLowRamDevice) 0.15 else 0.20
        } catch (ex: Exception) {
            0.20
        }
    }

    fun zeroPercentage(): Double = 0.0

    fun defaultConfig(): Bitmap.Config {
        // HARDWARE bitmaps are stored in graphics memory and cannot be modified in place.
        return Bitmap.Config.HARDWARE
    }
}
