/*
 * Suspend function object that reads the product's EAN and passes it, with the stored view, text
 * view and size, to ProductCoverBinder.bindText.
 */
package com.lorvoro.productview

import android.view.View
import android.widget.TextView

import com.bn.nook.model.product.Product

import jf.CoroutineScope

internal class BindTextLambda(
    private val view: View,
    private val textView: TextView,
    private val product: Product,
    private val size: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val ean = product.ean
        ProductCoverBinder.bindText(view, textView, ean, size)
    }
}
