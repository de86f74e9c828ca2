package com.bn.nook.util

import android.content.Context
import com.bn.nook.model.product.Product

/**
 * What the app knows of a product, for its error and diagnostic reports.
 */
object DispatcherFactory {

    /** The product's EAN, title, format, file and download state, one per line. */
    @JvmStatic
    fun describeProduct(context: Context, product: Product, extra: String?): String = buildString {
        append("EAN: ").append(product.ean).append('\n')
        append("Title: ").append(product.title).append('\n')
        append("Format: ").append(product.launcherType).append('\n')
        append("File: ").append(product.filePath).append('\n')
        append("Sideloaded: ").append(product.isSideloaded).append('\n')
        append("Sample: ").append(product.isSample)
        extra?.let { append('\n').append(it) }
    }
}
