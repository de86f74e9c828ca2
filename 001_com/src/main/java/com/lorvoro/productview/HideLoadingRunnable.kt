/*
 * Runnable that hides the placeholder view, if present, and then calls
 * ProductCoverBinder.onCoverShown.
 */
package com.lorvoro.productview

import android.view.View

internal class HideLoadingRunnable(
    private val views: ProductCoverBinder.ProductViews,
) : Runnable {

    override fun run() {
        val placeholderView = views.placeholderView
        if (placeholderView != null) placeholderView.visibility = View.GONE
        ProductCoverBinder.onCoverShown(views)
    }
}
