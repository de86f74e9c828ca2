package com.bn.nook.r2reader

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.ScaleGestureDetector

import org.readium.r2.navigator.epub.fxl.R2FXLLayout

class NookR2FXLLayout : R2FXLLayout {

    inner class ZoomGestureListener : d() {

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // For example, scale 2.0 with factor 0.6 gives 1.2, which is applied; scale 1.0 with
            // factor 0.8 gives 0.8, which is only dispatched.
            val newScale = scale * detector.scaleFactor
            val factor = detector.scaleFactor
            // A NaN or infinite factor is dropped before anything is applied; returning false lets
            // the detector keep accumulating movement.
            if (factor.isNaN() || factor.isInfinite()) return false

            // Scales below 1x are not applied, but the zoom dispatcher is still notified.
            if (newScale >= 1.0f) {
                this@NookR2FXLLayout.G(newScale, focusX, focusY)
            }

            zoomDispatcher.a(newScale)
            return true
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        D(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        D(context)
    }

    /**
     * Replaces the default gesture listener with [ZoomGestureListener] and disables quick scale.
     */
    override fun D(context: Context) {
        super.D(context)
        // The listener is assigned first because both detectors below are built from it.
        gestureListener = ZoomGestureListener()
        scaleDetector = ScaleGestureDetector(context, gestureListener!!)
        scaleDetector!!.isQuickScaleEnabled = false
        gestureDetector = GestureDetector(context, gestureListener!!)
    }

    /**
     * Adds a pan listener, creating the listener list if needed.
     */
    fun addOnPanListener(listener: R2FXLLayout.f_2) {
        if (onPanListeners == null) onPanListeners = ArrayList()
        // Duplicates are not checked, so adding the same listener twice stores it twice.
        onPanListeners!!.add(listener)
    }

    /**
     * Adds a zoom listener, creating the listener list if needed.
     */
    fun addOnZoomListener(listener: R2FXLLayout.h_2) {
        if (onZoomListeners == null) onZoomListeners = ArrayList()
        onZoomListeners!!.add(listener)
    }

}
