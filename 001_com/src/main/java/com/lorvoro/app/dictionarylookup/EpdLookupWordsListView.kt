/*
 * Pages a list a fixed number of rows at a time on e-paper devices instead of scrolling it.
 * pageStart and pageEnd hold the current window of positions, sized by
 * SystemPropertyReader.pageSize, and the overridden first and last visible positions report that
 * window to the base list. goNextPage and goPreviousPage move the window, select its first row and
 * read the footer's page number. On e-paper devices, init installs a gesture detector whose
 * vertical flings press the footer's previous or next action.
 */
package com.lorvoro.app.dictionarylookup

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.epdcommon.view.EpdListView
import kotlin.math.abs
import kotlin.math.max
import com.lorvoro.app.lib.R

class EpdLookupWordsListView : EpdListView {

    /**
     * Inclusive index of the last row in the current page; it starts at pageSize - 1, so a page
     * size of 5 gives rows 0 to 4.
     */
    private var pageEnd: Int
    private var pageStart = 0

    constructor(context: Context?, attributeSet: AttributeSet?) : super(context, attributeSet) {
        pageEnd = SystemPropertyReader.pageSize - 1
    }

    constructor(context: Context?, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        pageEnd = SystemPropertyReader.pageSize - 1
    }

    /**
     * Puts the window back on the first page, rows 0 to pageSize - 1.
     */
    fun resetPages() {
        this.pageStart = 0
        this.pageEnd = SystemPropertyReader.pageSize - 1
    }

    /**
     * Reports the page window, not the rows the ListView has actually laid out.
     */
    override fun getFirstVisiblePosition(): Int {
        return this.pageStart
    }

    override fun getLastVisiblePosition(): Int {
        return this.pageEnd
    }

    /**
     * Advances only when the next page's first row exists. With pageSize 5, pageStart 0 and
     * mRealLastIndex 12, the check 5 <= 12 gives rows 5 to 9. At pageStart 10, the check 15 <= 12
     * fails and the window stays.
     */
    override fun goNextPage() {
        if (this.pageStart + SystemPropertyReader.pageSize <= this.mRealLastIndex) {
            this.pageStart += SystemPropertyReader.pageSize
            this.pageEnd = (this.pageStart + SystemPropertyReader.pageSize) - 1
        }
        val firstVisiblePosition = getFirstVisiblePosition()
        val lastVisiblePosition = getLastVisiblePosition()
        val dividerHeight = this.dividerHeight
        val measuredHeight = this.measuredHeight
        // The rest runs only while the footer's page count has not been passed and the window's
        // last row lies within the data.
        if ((this.mFooterView == null || this.mCurrentPage <= this.mFooterView.getTotalPages()) && lastVisiblePosition <= this.mRealLastIndex) {
            val width = (parent as View).width
            var totalHeight = 0
            // Measures each row of the window at the parent's exact width with an unspecified
            // height, adding row and divider heights. It stops early once the sum passes the
            // list's own height by more than 5 pixels.
            if (firstVisiblePosition <= lastVisiblePosition) {
                var position = firstVisiblePosition
                while (true) {
                    val view = adapter.getView(position, null, this)
                    if (view != null) {
                        view.measure(
                            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                            0
                        )
                        totalHeight += view.measuredHeight
                        if (totalHeight > measuredHeight + 5) {
                            break
                        }
                        totalHeight += dividerHeight
                    }
                    if (position == lastVisiblePosition) {
                        break
                    }
                    position++
                }
            }
            // Selecting the window's first row brings it to the top; the footer is then read for
            // its page number before the numbers and display are refreshed.
            setSelection(firstVisiblePosition)
            if (this.mFooterView != null) {
                this.mCurrentPage = this.mFooterView.getPageNumber()
            }
            updatePageNumbers()
            refreshIfNecessary()
        }
    }

    override fun goPreviousPage() {
        // Steps back one page only if that stays at or above row 0. From pageStart 5 with pageSize
        // 5 it goes to 0, giving rows 0 to 4. At pageStart 0 the result -5 is rejected and the
        // same page is selected again.
        val i: Int = this.pageStart - SystemPropertyReader.pageSize
        if (i >= 0) {
            this.pageStart = i
            this.pageEnd = (i + SystemPropertyReader.pageSize) - 1
        }
        setSelection(max(getFirstVisiblePosition(), 0))
        if (this.mFooterView != null) {
            this.mCurrentPage = this.mFooterView.getPageNumber()
        }
        updatePageNumbers()
        refreshIfNecessary()
    }

    /**
     * Only e-paper devices get the one-page settings, the divider and fling paging, while every
     * device gets the default waveform.
     */
    override fun init(context: Context) {
        if (EpdUtils.isEpdDevice()) {
            this.mCurrentPage = 1
            this.mPerPageCount = 1
            setOverScrollMode(OVER_SCROLL_NEVER)
            setDivider(ResourcesCompat.getDrawable(resources, R.drawable.epd_divider, null))
            // A transparent overscroll footer together with OVER_SCROLL_NEVER keeps anything from
            // being drawn past the list's end.
            setOverscrollFooter(ColorDrawable(0))
            this.mGestureDetector = GestureDetector(
                context,
                object : GestureDetector.SimpleOnGestureListener() {
                    override fun onDown(e: MotionEvent): Boolean {
                        Log.d("EpdLookupWordsListView", "onDown: $e")
                        return true
                    }

                    override fun onFling(
                        e1: MotionEvent?,
                        e2: MotionEvent,
                        velocityX: Float,
                        velocityY: Float
                    ): Boolean {
                        Log.d("EpdLookupWordsListView", "onFling: e1=$e1")
                        Log.d("EpdLookupWordsListView", "onFling: e2=$e2")
                        Log.d(
                            "EpdLookupWordsListView",
                            "onFling: mLastDownY = ${mLastDownY}"
                        )
                        // Uses the last recorded down position when the detector supplies no first
                        // event; a negative y means no usable down position exists.
                        var downY = mLastDownY
                        var downX = mLastDownX
                        if (e1 != null) {
                            downY = e1.y
                            downX = e1.x
                        }
                        if (downY >= 0.0f) {
                            // Ratio of horizontal to vertical travel; above 1 the fling is mostly
                            // sideways and is consumed without paging. For example, 30 px across
                            // and 100 px down gives 0.3, and because e2 ends below the start, the
                            // footer's previous action runs.
                            val switchConstraintCoefficient =
                                try {
                                    abs(e2.x - downX) / abs(e2.y - downY)
                                } catch (unused: Exception) {
                                    Float.MAX_VALUE
                                }
                            if (switchConstraintCoefficient > 1.0f) {
                                return true
                            }
                            if (e2.y > downY) {
                                mFooterView?.onClickPreviousAction()
                            } else {
                                mFooterView?.onClickNextAction()
                            }
                        } else {
                            Log.w(
                                "EpdLookupWordsListView",
                                "onFling: invalid y coordinate for first MotionEvent: e1=$e1"
                            )
                        }
                        return true
                    }

                    // Scrolls are only logged and reported to the detector as handled.
                    override fun onScroll(
                        e1: MotionEvent?,
                        e2: MotionEvent,
                        distanceX: Float,
                        distanceY: Float
                    ): Boolean {
                        Log.d("EpdLookupWordsListView", "onScroll: e1=$e1")
                        Log.d("EpdLookupWordsListView", "onScroll: e2=$e2")
                        return true
                    }
                })
        }
        setDefaultWaveform()
    }
}
