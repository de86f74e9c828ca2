/*
 * Image target that shows a drawable passed to a() in the cover view, then posts ShowImageRunnable
 * to reveal the border and hide the placeholder.
 */
package com.lorvoro.productview

import android.graphics.drawable.Drawable

import r.Target

class DrawableLoadCallback(
    private val views: ProductCoverBinder.ProductViews,
) : Target {

    override fun a(result: Drawable) {
        val coverView = views.coverView
        coverView.setImageDrawable(result)
        views.coverView.setColorFilter(null)
        // Posting defers the visibility changes until the view's message queue runs them, after
        // the drawable has been set.
        views.coverView.post(ShowImageRunnable(views))
    }

    override fun b(drawable: Drawable?) {}
    override fun c(drawable: Drawable?) {}
}
