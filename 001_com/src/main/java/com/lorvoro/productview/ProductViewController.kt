package com.lorvoro.productview

import androidx.annotation.DrawableRes

import com.lorvoro.lib.epdcommon.EpdUtils

import java.lang.ref.WeakReference

/**
 * Binds and releases cover images for a BoundingBoxView.
 * On EPD devices CoverLoader is used; otherwise ProductCoverGlideTarget is used.
 */
class ProductViewController(view: BoundingBoxView) {

    /**
     * Held weakly; after the view is collected, bind creates no CoverLoader.
     */
    private val viewRef = WeakReference(view)
    private var coverLoader: CoverLoader? = null
    private var loaderHolder: ProductCoverGlideTarget? = null

    /**
     * Cancel any in-flight load and release image resources.
     */
    fun release() {
        // The device check picks which field to clear, so it must give the same answer in bind and
        // release.
        if (EpdUtils.isEpdDevice()) {
            CoverLoader.cancel(coverLoader)
            coverLoader = null
        } else {
            ProductCoverGlideTarget.cancelTarget(loaderHolder)
            loaderHolder = null
        }
    }

    /**
     * Bind a cover image to the attached view.
     *
     * @param path cover image path or URL (may be null for placeholder)
     * @param placeholderRes drawable resource used as placeholder
     * @param productType product layout type
     */
    fun bind(path: String?, @DrawableRes placeholderRes: Int, productType: ProductView2.ProductLayoutType) {
        // Cancelling first keeps an older request from overwriting the new cover.
        if (EpdUtils.isEpdDevice()) {
            // Cancel any existing load before starting new one
            CoverLoader.cancel(coverLoader)
            coverLoader = CoverLoader.create(viewRef.get(), path, placeholderRes)
        } else {
            val companion = ProductCoverGlideTarget.Loader
            companion.cancelTarget(loaderHolder)
            loaderHolder = companion.load(viewRef.get(), productType, path, placeholderRes)
        }
    }
}
