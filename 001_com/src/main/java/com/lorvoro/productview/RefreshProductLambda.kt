/*
 * Suspend function object that passes the stored view, text view and product to
 * ProductCoverBinder.refreshProduct when invoked.
 */
package com.lorvoro.productview

import android.view.View
import android.widget.TextView

import com.bn.nook.model.product.Product

import jf.CoroutineScope

internal class RefreshProductLambda(
    private val view: View,
    private val textView: TextView,
    private val product: Product,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        ProductCoverBinder.refreshProduct(view, textView, product)
    }
}
