/*
 * Glide bitmap transformation that crops covers taller than ProductView2.MAX_COVER_RATIO down to
 * that ratio, keeping the top. Covers at or below that ratio pass through unchanged.
 */
package com.lorvoro.productview

import android.graphics.Bitmap

import java.security.MessageDigest

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

object RatioCropTransformation : BitmapTransformation() {

    private fun isTall(bitmap: Bitmap): Boolean {
        // Height over width as a float, so a 400×800 bitmap gives 2.0.
        val ratio = bitmap.getHeight().toFloat() / bitmap.getWidth()
        return ratio > ProductView2.MAX_COVER_RATIO
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // A fixed key string, so every use of this transformation contributes the same bytes to
        // Glide's disk cache key.
        val bytes = "ratio_transformation".toByteArray(Charsets.UTF_8)
        messageDigest.update(bytes)
    }

    override fun transform(
        pool: BitmapPool,
        source: Bitmap,
        outW: Int,
        outH: Int
    ): Bitmap {
        return if (isTall(source)) {
            // Keep the top part so that height:width equals ProductView2.MAX_COVER_RATIO
            val newHeight = source.getWidth() * ProductView2.MAX_COVER_RATIO
            Bitmap.createBitmap(source, 0, 0, source.getWidth(), newHeight.toInt())
        } else {
            source
        }
    }
}
