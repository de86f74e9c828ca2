/*
 * A three-dot busy indicator that steps its dots through a six-frame cycle once a second while
 * visible. The layout is inflated into this view at construction, and the dots are looked up
 * lazily on the first update. onVisibilityChanged starts and stops the cycle, and each update
 * posts the next one.
 */
package com.lorvoro.lib.epdcommon.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.lorvoro.app.lib.R

/**
 * <p>A spinner-like progress indicator for EPD.</p>
 */
class EpdProgressIndicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var mStep = 0
    private val mDot1 by lazy {
        return@lazy findViewById<View>(R.id.dot1)
    }
    private val mDot2 by lazy {
        return@lazy findViewById<View>(R.id.dot2)
    }
    private val mDot3 by lazy {
        return@lazy findViewById<View>(R.id.dot3)
    }

    private val mUpdateRunnable = Runnable { update() }

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.epd_progress_indicator, this)
    }

    /**
     * <p>Update view
     */
    private fun update() {
        // Frames 0 to 5 show: no dots, dot1, dots 1 and 2, all three, dots 2 and 3, then dot3. The
        // dots fill in from the left and empty out from the left.
        if (mDot1 != null) {
            mDot1!!.visibility = if (mStep in 1..3) VISIBLE else INVISIBLE
        }
        if (mDot2 != null) {
            mDot2!!.visibility = if (mStep in 2..4) VISIBLE else INVISIBLE
        }
        if (mDot3 != null) {
            mDot3!!.visibility = if (mStep in 3..5) VISIBLE else INVISIBLE
        }

        mStep = (mStep + 1) % STEP_COUNT

        postDelayed(mUpdateRunnable, UPDATE_DELAY_MILLIS.toLong())
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        // Removing any pending frame first keeps a single update chain running, so repeated
        // visible calls don't speed up the cycle.
        removeCallbacks(mUpdateRunnable)
        if (visibility == VISIBLE) {
            update()
        }
    }

    companion object {
        private const val STEP_COUNT = 6
        private const val UPDATE_DELAY_MILLIS: Long = 1000
    }
}
