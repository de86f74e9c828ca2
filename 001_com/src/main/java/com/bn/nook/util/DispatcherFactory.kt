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

    /**
     * The billing periods (months) of the product's two subscription terms, in the order of
     * Product.getTermSubscriptionOptions: index 0 the monthly term, index 1 the annual one.
     */
    @JvmStatic
    fun fillBillingPeriods(product: Product, periods: FloatArray) {
        for (option in product.purchaseOptionList ?: emptyList()) {
            when (option.availableDays) {
                30 -> periods[0] = 1f
                365 -> periods[1] = 12f
            }
        }
    }
}
