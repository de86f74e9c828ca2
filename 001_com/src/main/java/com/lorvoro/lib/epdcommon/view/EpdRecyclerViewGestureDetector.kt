/*
 * Turns vertical flings on a list into page-swipe calls on a PageFooter instead of letting the
 * list scroll. disableScroll hands the list's touch events to this detector. Its listener claims
 * down and scroll gestures and maps each fling to onSwipeDown or onSwipeUp, followed by
 * onSwipeEnd.
 */
package com.lorvoro.lib.epdcommon.view

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class EpdRecyclerViewGestureDetector(context: Context?, pageFooter: PageFooter?) :
    GestureDetector(context, EpdListGestureListener(pageFooter)) {
    fun disableScroll(list: RecyclerView?) {
        if (list != null) {
            // The detector's result is returned as the touch listener's result, so gestures it
            // claims never reach the list's own scrolling.
            list.setOnTouchListener { v, event -> this.onTouchEvent(event) }
        }
    }

    class EpdListGestureListener(private val pageFooter: PageFooter?) :
        SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // With no start event the start is taken as 0, so a fling ending at y 300 counts as a
            // swipe down. An end level with the start counts as up.
            val startYPos = if (e1 != null) e1.y else 0f
            if (startYPos >= 0) {
                // Swipe Down
                if (e2.y > startYPos) {
                    pageFooter?.onSwipeDown()
                } else {
                    // Swipe Up
                    pageFooter?.onSwipeUp()
                }
                pageFooter?.onSwipeEnd()
            }
            return true
        }

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            return true
        }
    }
}
