/*
 * Image target that shows a drawable passed to a() in the cover view, then posts
 * HideLoadingRunnable to hide the placeholder.
 */
package com.lorvoro.productview

import android.graphics.drawable.Drawable

import r.Target

class CoverLoadCallback(
    private val views: ProductCoverBinder.ProductViews,
) : Target {

    override fun a(result: Drawable) {
        val coverView = views.coverView
        coverView.setImageDrawable(result)
        // Removes any tint left from the placeholder state so the cover shows in its own colours.
        views.coverView.setColorFilter(null)
        views.coverView.post(HideLoadingRunnable(views))
    }

    override fun b(drawable: Drawable?) {}
    override fun c(drawable: Drawable?) {}
}
