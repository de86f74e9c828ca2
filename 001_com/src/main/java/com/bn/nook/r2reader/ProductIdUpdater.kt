/*
 * Sets the view model's productId to the product's file path. A null product or a null path leaves
 * productId unchanged.
 */
package com.bn.nook.r2reader

import com.bn.nook.model.product.ParcelableProduct
import kotlinx.coroutines.CoroutineScope

internal class ProductIdUpdater(
    private val viewModel: ReaderViewModel,
    private val product: ParcelableProduct?,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val productFilePath = product?.getFilePath()
        if (productFilePath != null) {
            viewModel.productId = productFilePath
        }
    }
}
