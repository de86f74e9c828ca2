/*
 * Turns off the pager's own drag paging on EPD devices, where touches only feed a fling detector,
 * and picks the page-change animation from the navigation mode rather than the caller.
 */
package com.bn.nook.r2reader

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent

import app.display.DebugFlags
import com.lorvoro.lib.epdcommon.EpdUtils
import org.readium.r2.navigator.pager.R2ViewPager

class NookR2ViewPager : R2ViewPager {

    companion object

    /**
     * Fed only from onInterceptTouchEvent, and only on EPD devices.
     */
    private val gestureDetector: GestureDetector = GestureDetector(context, PagerFlingListener(this))

    var model: R2ReaderViewModel? = null

    var navigationMode = DebugFlags.HighlightState.NAVIGATION_SLIDE_MODE

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, model: R2ReaderViewModel?) : super(context) {
        this.model = model
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Consuming here without calling super keeps the pager from dragging pages itself.
        if (EpdUtils.isEpdDevice()) return true
        return super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (EpdUtils.isEpdDevice()) {
            gestureDetector.onTouchEvent(ev)
            // Returning false leaves child views receiving the events while the detector still
            // sees each one.
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        // The caller's smoothScroll is ignored, so tap mode always jumps and any other mode
        // animates.
        super.setCurrentItem(
            item,
            navigationMode != DebugFlags.HighlightState.NAVIGATION_TAP_MODE,
        )
    }
}
