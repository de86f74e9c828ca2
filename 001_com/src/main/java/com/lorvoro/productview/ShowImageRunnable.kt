/*
 * Runnable that makes the border view visible, hides the placeholder view, skipping whichever is
 * null, then calls ProductCoverBinder.onCoverShown.
 */
package com.lorvoro.productview

import android.view.View

internal class ShowImageRunnable(
    private val views: ProductCoverBinder.ProductViews,
) : Runnable {

    override fun run() {
        val borderView = views.borderView
        if (borderView != null) borderView.visibility = View.VISIBLE
        val placeholderView = views.placeholderView
        if (placeholderView != null) placeholderView.visibility = View.GONE
        ProductCoverBinder.onCoverShown(views)
    }
}
