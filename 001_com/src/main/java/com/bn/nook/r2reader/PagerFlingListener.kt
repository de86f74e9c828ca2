/*
 * Turns horizontal fling gestures into single-page jumps on a NookR2ViewPager, without animation,
 * reversing direction for right-to-left content.
 */
package com.bn.nook.r2reader

import android.view.GestureDetector
import android.view.MotionEvent
import com.lorvoro.lib.epdcommon.EpdUtils
import kotlin.math.abs
import app.layout.PageLayout

class PagerFlingListener(private val pager: NookR2ViewPager): GestureDetector.SimpleOnGestureListener() {

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        try {
            // A missing start event counts as starting at coordinate 0.
            val diffY = e2.y - (e1?.y?:0f)
            val diffX = e2.x - (e1?.x?:0f)
            if (abs(diffX) > abs(diffY)) {
                // Both limits must be passed: for example, a 150-pixel swipe at velocity 80 is not
                // consumed and returns false.
                if (abs(diffX) > 100 && abs(velocityX) > 100) {
                    // On e-paper devices, reflowable pages consume the fling without turning.
                    if (EpdUtils.isEpdDevice() && pager.model?.layout == PageLayout.REFLOWABLE) {
                        return true
                    }
                    // A positive diffX is a rightward swipe, so it goes back one page for
                    // left-to-right content and forward one page for right-to-left content.
                    if (diffX > 0) {
                        if (pager.isRightToLeft()) {
                            pager.setCurrentItem(pager.currentItem + 1, false)
                        } else {
                            pager.setCurrentItem(pager.currentItem - 1, false)
                        }
                    } else {
                        if (pager.isRightToLeft()) {
                            pager.setCurrentItem(pager.currentItem - 1, false)
                        } else {
                            pager.setCurrentItem(pager.currentItem + 1, false)
                        }
                    }

                    return true
                }
            }
        } catch (e: Exception) {
        }

        return false
    }
}
