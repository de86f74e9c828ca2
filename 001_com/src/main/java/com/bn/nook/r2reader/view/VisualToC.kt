/*
 * Shows page thumbnails in a grid of spreads that zooms to and from the reader page. show maps the
 * current page to a cell and polls until the cell's view exists. animateCollapse then shrinks the
 * grid from the page rectangle into that cell. Tapping a cell or calling closeSpreadView scrolls
 * the cell fully into view and posts a PageSelectRunnable, which calls animateExpand to grow the
 * cell back to the page rectangle and then hide the grid. scalePivot, scaleFactor and pageRect are
 * single objects reused by both directions. Every delayed step goes through the handler set by
 * setHandler or setupSpread.
 */
package com.bn.nook.r2reader.view

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.ScaleAnimation
import android.widget.AdapterView
import android.widget.ListAdapter

import com.bn.nook.cloud.iface.Log
import com.bn.nook.drpcommon.views.SpreadGridView
import com.bn.nook.r2reader.ReaderActivity
import com.lorvoro.usage.AnalyticsManager
import com.lorvoro.usage.AnalyticsTypes

import app.model2.PageItem

import app.layout.ReadingDirection

import app.reader.spread.SpreadAdapter

import toc.VisualTocInterface

import kotlin.math.floor

class VisualToC : SpreadGridView {
    /**
     * pageHeight and pageWidth come from visualTocInterface via updatePageSize. Both are 0 until
     * an interface with a size is present.
     */
    private var pageHeight = 0

    private var pageWidth = 0

    /**
     * Last touch x in this grid's coordinates. The touch listener records it before the item-click
     * listener reads it.
     */
    private var touchX = 0

    /**
     * Target for the delayed runnables and for messages 943, 944 and 950. While it is null, none
     * of these are posted.
     */
    private var handler: Handler? = null

    /**
     * Only show reads this list, to check whether the first page number is odd.
     */
    private var pages: ArrayList<PageItem>? = null

    var visualTocInterface: VisualTocInterface? = null

    /**
     * True from show until hide. getIsOpen also counts a running animation.
     */
    private var isOpen: Boolean = false

    /**
     * True while a scale animation runs. It blocks touch dispatch and stops a second expand or
     * collapse from starting.
     */
    var isAnimating: Boolean = false
        private set

    private val fadeIn = AlphaAnimation(0.0f, 1.0f)

    private val fadeOut = AlphaAnimation(1.0f, 0.0f)

    /**
     * scalePivot, scaleFactor and pageRect are written in place by computeScaleAndOffset and
     * getPageRect. Each value holds only until the next computation.
     */
    private val scalePivot = PointF()

    private val scaleFactor = PointF()

    private val pageRect = RectF()

    private val accelerateInterpolator: Interpolator = AccelerateInterpolator()

    private val decelerateInterpolator: Interpolator = DecelerateInterpolator()

    private val animationDuration: Long = 1000
    private var orientation = 0
    /**
     * Grid cell chosen by the last show. closeSpreadView zooms back into it.
     */
    private var selectedIndex = -1
    private var isDoublePage = true
    /**
     * The first show waits 900 ms for layout. Later shows wait 100 ms.
     */
    private var isFirstOpen = true

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.initialize()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        this.initialize()
    }

    /**
     * Runs from each constructor and again from setupSpread, replacing both listeners each time.
     * Fade-out keeps its end frame, so labels stay hidden until clearAnimation. Fade-in applies
     * its start frame from the first frame.
     */
    private fun initialize() {
        fadeOut.duration = this.animationDuration
        this.fadeOut.interpolator = this.accelerateInterpolator
        this.fadeOut.fillBefore = false
        this.fadeOut.fillAfter = true
        this.fadeIn.duration = this.animationDuration
        this.fadeIn.interpolator = this.decelerateInterpolator
        this.fadeIn.fillBefore = true
        this.fadeIn.fillAfter = false
        this.updatePageSize()
        this.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
            ) {
                scrollToItemThenAnimate(view, position, touchX)
            }
        })
        // Returns false so the grid still gets the event. The listener only records x for the
        // item-click handler.
        this.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, motionEvent: MotionEvent): Boolean {
                touchX = motionEvent.x.toInt()
                return false
            }
        })
    }

    /**
     * Double-page mode follows the adapter's spread mode. Any other adapter type sets it to false,
     * and null leaves it unchanged.
     */
    override fun setAdapter(adapter: ListAdapter?) {
        super.setAdapter(adapter)
        if (adapter != null) {
            this.isDoublePage = (adapter as? SpreadAdapter)?.isSpreadMode == true
        }
    }

    fun setHandler(handler: Handler?) {
        this.handler = handler
    }

    fun setPages(pages: ArrayList<PageItem>?) {
        this.pages = pages
    }

    /**
     * Computes where the current page sits on screen, as the target of the zoom. The aspect ratio
     * comes from the current page, or from the adapter when the page reports 0. With no ratio, the
     * previous rectangle is returned. Each branch either fills the width or fills the height, then
     * centres the other axis.
     */
    private val getPageRect: RectF
        get() {
            val pageIndex: Int = pageIndex
            val pages: List<PageItem>? = visualTocInterface?.getPages()
            var aspectRatio: Float? = pages?.get(pageIndex)?.aspectRatio
            if (aspectRatio == 0.0f) {
                aspectRatio = (adapter as? SpreadAdapter)?.aspectRatio
            }
            val orientation: Int = orientation
            val pageParentHeight = this.pageHeight
            val pageParentAspectRatio: Float = pageWidth.toFloat() / pageParentHeight
            var numColumns = 1
            if (this.isDoublePage) {
                numColumns = 2
            }
            if (aspectRatio != null) {
                // Example: width 800, parent 800×1200 (ratio 0.667) and page ratio 0.75 give
                // height 1066 and top 67.
                if (orientation == 1 && aspectRatio >= pageParentAspectRatio) {
                    // lock w
                    val height = (this.width / aspectRatio).toInt()
                    // Uses the full view width, with height this.width / aspectRatio centred
                    // vertically in pageParentHeight.
                    val top = ((pageParentHeight - height) / 2)
                    this.pageRect.set(
                        this.left.toFloat(),
                        top.toFloat(),
                        this.right.toFloat(),
                        (top + height).toFloat()
                    )
                } else if (orientation == 1 && aspectRatio < pageParentAspectRatio) {
                    // lock h
                    val left = ((this.right + this.left) / 2)
                    // Example: parent height 1200 and ratio 0.5 give width 600, centred on the
                    // view's horizontal middle.
                    val width = (pageParentHeight * aspectRatio).toInt()
                    val halfWidth = width / 2
                    this.pageRect.set(
                        (left - halfWidth).toFloat(),
                        this.top.toFloat(),
                        (left + halfWidth).toFloat(),
                        pageParentHeight.toFloat()
                    )
                } else if (orientation == 2 && (numColumns * aspectRatio >= 1 / pageParentAspectRatio)) {
                    // lock w
                    var height = (this.width / aspectRatio / numColumns.toFloat()).toInt()
                    // The height is capped at pageHeight, and the width is then recomputed from
                    // the capped height so the spread keeps its ratio.
                    if (height > this.pageHeight) {
                        height = this.pageHeight
                    }
                    val width = (height.toFloat() * numColumns.toFloat() * aspectRatio).toInt()
                    val left = (this.right + this.left) / 2
                    val top = (pageParentHeight - height) / 2
                    val halfWidth = width / 2
                    this.pageRect.set(
                        (left - halfWidth).toFloat(),
                        top.toFloat(),
                        (left + halfWidth).toFloat(),
                        (top + height).toFloat()
                    )
                } else {
                    // lock h
                    val width = (pageParentHeight.toFloat() * numColumns.toFloat() * aspectRatio).toInt()
                    val left = ((this.right + this.left) / 2)
                    val halfWidth = width / 2
                    this.pageRect.set(
                        (left - halfWidth).toFloat(),
                        this.top.toFloat(),
                        (left + halfWidth).toFloat(),
                        pageParentHeight.toFloat()
                    )
                }
            }
            return this.pageRect
        }


    /**
     * Both values fall back to 0 when there is no interface or no size.
     */
    private fun updatePageSize() {
        this.pageWidth = visualTocInterface?.getPageSize()?.x ?: 0
        this.pageHeight = visualTocInterface?.getPageSize()?.y ?: 0
    }

    /**
     * Keeps the interface's index inside the page list. A negative or missing index becomes 0, and
     * one past the end becomes the last index. For example, 12 with 10 pages gives 9.
     */
    private val pageIndex: Int
        get() {
            val pageIndex = visualTocInterface?.getPageIndex() ?: -1
            return if (pageIndex < 0) {
                0
            } else {
                val pages = visualTocInterface?.getPages()
                val pageCount = if (pages == null) 0 else pages.size
                if (pageIndex >= pageCount) {
                    pageCount - 1
                } else {
                    pageIndex
                }
            }
        }

    /**
     * Makes the whole row of the cell visible before the zoom. The 230 ms delay outlasts the 200
     * ms scroll, so the runnable measures the cell after it settles. The delay is 0 when no scroll
     * is needed.
     */
    private fun scrollToItemThenAnimate(view: View, position: Int, touchX: Int) {
        var duration: Long = 0
        val firstVisible: Int = firstVisiblePosition
        val lastVisible: Int = lastVisiblePosition
        val numColumns: Int = numColumns
        val firstView = getChildAt(0)
        val lastView = getChildAt(childCount - 1)
        // Offset from the start of the first visible row. For example, with 3 columns and first
        // visible 4, the row starts at 3, so position 5 gives 2 and lies in that row.
        val offsetFromFirstRow = position - (firstVisible - (firstVisible % numColumns))
        if (offsetFromFirstRow < numColumns) {
            val top = firstView.top
            val paddingTop = this.paddingTop
            // A negative difference means the row sits partly above the padding, so the grid
            // scrolls up by that amount.
            if (top - paddingTop != 0) {
                duration = 230
                this.smoothScrollBy(top - paddingTop, 200)
            }
        } else if ((lastVisible - (lastVisible % numColumns) + (numColumns - 1)) - position
            < numColumns
        ) {
            // Reached when the cell is in the last visible row. For example, with last visible 10
            // and 3 columns, the row end is 11, and position 9 gives 2, which is less than 3. The
            // cell's bottom is then aligned with the visible bottom.
            val bottom = lastView.bottom
            val visibleBottom = (this.height - this.paddingBottom)
            if (bottom - visibleBottom != 0) {
                duration = 230
                this.smoothScrollBy(bottom - visibleBottom, 200)
            }
        }
        this.handler?.postDelayed(PageSelectRunnable(view, this, touchX, position), duration)
    }

    /**
     * Finds the scale and pivot that carry the cell's page rectangle onto pageRect. Layout rects
     * inside the cell are offset by the cell's position to give grid coordinates. When orientation
     * is 2, both halves are joined into one source; otherwise the right half is used when
     * reversed.
     */
    private fun computeScaleAndOffset(
        view: View,
        selection: Int,
        pageRect: RectF,
        scalePivot: PointF,
        scaleFactor: PointF,
        reversed: Boolean
    ) {
        val viewHolder = view.tag as SpreadAdapter.ViewHolder
        val leftRect = viewHolder.leftLayout
        val rightRect = viewHolder.rightLayout
        var leftInGrid: RectF = RectF(
            (view.left + (leftRect?.left
                ?: 0)).toFloat(),
            (view.top + (leftRect?.top
                ?: 0)).toFloat(),
            (view.left + (leftRect?.right ?: 0)).toFloat(),
            (view.top + (leftRect?.bottom
                ?: 0)).toFloat()
        )
        val rightInGrid: RectF = RectF(
            (view.left + (rightRect?.left ?: 0)).toFloat(),
            (view.top + (rightRect?.top
                ?: 0)).toFloat(),
            (view.left + (rightRect?.right ?: 0)).toFloat(),
            (view.top + (rightRect?.bottom ?: 0)).toFloat()
        )
        val orientation: Int = orientation
        if (orientation == 2) {
            leftInGrid.union(rightInGrid)
        } else if (reversed) {
            leftInGrid = rightInGrid
        }
        val pageWidth = pageRect.width()
        val pageHeight = pageRect.height()
        val leftWidth = leftInGrid.width()
        val leftHeight = leftInGrid.height()
        // A source 200 wide scaled to a page 800 wide gives a factor of 4.
        scaleFactor.x = pageWidth / leftWidth
        scaleFactor.y = pageHeight / leftHeight
        val viewLeft: Float = leftInGrid.left
        val pageLeft = pageRect.left
        // The pivot p solves p + (viewLeft − p)·s = pageLeft. For example, page 0–800 and source
        // 300–500 give 300/600·800 = 400. Scaling ×4 about 400 sends 300 to 0 and 500 to 800.
        scalePivot.x = ((viewLeft - pageLeft) / (pageWidth - leftWidth)) * pageWidth + pageLeft
        val viewTop = leftInGrid.top
        val pageTop = pageRect.top
        scalePivot.y =
            ((viewTop - pageTop) / (pageHeight - leftHeight)) * pageHeight + pageTop
    }

    /**
     * Scales the whole grid from 1 up to scale about pivot, so the chosen cell fills the page,
     * while its labels fade out. When it ends, the grid is hidden and the held fades are cleared.
     * Message 943 is sent after 300 ms and 944 at once.
     */
    private fun animateExpand(view: View, pivot: PointF, scale: PointF, reversed: Boolean) {
        if (!this.isAnimating) {
            this.isAnimating = true
            val anim = ScaleAnimation(1.0f, scale.x, 1.0f, scale.y, pivot.x, pivot.y)
            anim.duration = this.animationDuration
            anim.fillAfter = false
            anim.interpolator = this.accelerateInterpolator
            val viewHolder = view.tag as? SpreadAdapter.ViewHolder
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    isAnimating = false
                    hide()
                    viewHolder?.leftText?.clearAnimation()
                    viewHolder?.rightText?.clearAnimation()
                    handler?.sendEmptyMessageDelayed(943, 300)
                    handler?.obtainMessage(944)?.sendToTarget()
                }

                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationStart(animation: Animation?) {
                    // Clears the adapter selection with -1 and no view as the zoom begins.
                    setVisibility(View.VISIBLE)
                    (adapter as? SpreadAdapter)?.selectView(-1, null as View?)
                }
            })
            this.startAnimation(anim)
            viewHolder?.leftText?.startAnimation(this.fadeOut)
            viewHolder?.rightText?.startAnimation(this.fadeOut)
        }
    }

    /**
     * Does the opposite of expand: it computes scale and pivot for the current page's half of the
     * cell. It then shrinks the grid from that scale down to 1 and fades the labels in. When it
     * ends, the adapter selects the cell.
     */
    private fun animateCollapse(view: View, selection: Int) {
        if (!this.isAnimating) {
            this.isAnimating = true
            val tag = view.tag as? SpreadAdapter.ViewHolder
            val viewPageNumber = tag?.pageNumber ?: 0
            val minPage: Int = pageIndex
            val reversed: Boolean
            // Uses the same side rule as the closing path of PageSelectRunnable, so collapse and
            // the later expand pick the same half.
            reversed = if (visualTocInterface?.getReadingDirection() === ReadingDirection.rightToLeft) {
                minPage <= viewPageNumber
            } else {
                minPage > viewPageNumber
            }
            computeScaleAndOffset(
                view,
                selection,
                getPageRect,
                this.scalePivot,
                this.scaleFactor,
                reversed
            )
            val anim =
                ScaleAnimation(
                    this.scaleFactor.x, 1.0f,
                    this.scaleFactor.y, 1.0f,
                    this.scalePivot.x, scalePivot.y
                )
            anim.duration = this.animationDuration
            anim.fillAfter = false
            anim.interpolator = this.decelerateInterpolator
            this.visibility = View.VISIBLE
            this.startAnimation(anim)
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    isAnimating = false
                    (adapter as? SpreadAdapter)?.selectView(selection, view)
                }

                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationStart(animation: Animation?) {
                }
            })
            tag?.leftText?.startAnimation(this.fadeIn)
            tag?.rightText?.startAnimation(this.fadeIn)
        }
    }

    /**
     * Consumes every touch during a zoom, so the grid cannot scroll or take a click mid-animation.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (this.isAnimating) {
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Stays true through the expand that ends in hide.
     */
    val getIsOpen: Boolean
        get() = isOpen || isAnimating

    /**
     * Zooms back into the remembered cell. touchX -1 makes PageSelectRunnable choose the half from
     * the current page. If there is no valid index, or findChildView returns null, the grid is
     * hidden without animation.
     */
    fun closeSpreadView() {
        if (this.isOpen && !this.isAnimating) {
            var success = false
            var view: View? = null
            if (selectedIndex >= 0) {
                val pageIndex: Int = pageIndex
                view =
                    SpreadAdapter.findChildView(
                        this,
                        selectedIndex,
                        pageIndex,
                        visualTocInterface?.getReadingDirection()
                    )
                if (view != null) {
                    this.scrollToItemThenAnimate(view, selectedIndex, -1)
                    success = true
                }
            }
            if (!success) {
                Log.i(
                    "VisualToC",
                    "closeSpreadView: invalid view/position: $view: $selectedIndex"
                )
                this.hide()
            }
        }
    }

    fun hide() {
        this.visibility = View.INVISIBLE
        this.isOpen = false
    }

    /**
     * Orientation 1 gives 2 columns, and any other value gives 3.
     */
    fun setOrientation(orientation: Int) {
        this.orientation = orientation
        this.updatePageSize()
        this.setNumColumns(if (orientation == 1) 2 else 3)
    }

    /**
     * Re-runs initialize, which re-reads the page size and reinstalls both listeners.
     */
    fun setupSpread(pages: ArrayList<PageItem>?, handler: Handler?, orientation: Int) {
        this.handler = handler
        this.pages = pages
        this.orientation = orientation
        this.initialize()
    }

    /**
     * Opens the grid at the current page: it sets columns, maps the page index to a cell and
     * stores it in selectedIndex. It then posts a task that collapses into the cell once its view
     * exists.
     */
    fun show(orientation: Int) {
        AnalyticsManager.getInstance().tagScreen(
            this.context as? ReaderActivity,
            AnalyticsTypes.ScreenType.MAG_VISUAL_TOC
        )

        this.isOpen = true
        this.orientation = orientation
        this.updatePageSize()
        val columnCount = if (orientation == 1) 2 else 3
        // The view width minus 20 px is split evenly. For example, width 1000 with 2 columns gives
        // 490.
        this.setColumnWidth((this.width - 20) / columnCount)
        this.setNumColumns(columnCount)
        val pageIndex: Int = pageIndex
        val selected: Int
        if (visualTocInterface?.getReadingDirection() === ReadingDirection.rightToLeft) {
            // RTL: mirror the column within its row
            val pagesPerRow = columnCount * 2
            // Example with 2 columns: pageIndex 0 gives cell 1, pageIndex 2 gives cell 0 and
            // pageIndex 5 gives cell 2, so earlier pages sit in the right column.
            val pageNumber = (pageIndex + 1).toFloat()
            selected = ((pageNumber / pagesPerRow.toFloat()).toInt() *
                    columnCount) + (pagesPerRow - 1 - ((pageIndex + 1) % pagesPerRow)) / 2
        } else {
            // offset is 0 when the first page number is odd. It is 1 otherwise, including when
            // there are no pages.
            var offset = 1
            val spacing = if (this.isDoublePage) 2 else 1
            if (this.pages != null && pages!!.size > 0) {
                offset = if ((pages!![0]?.page ?: -1) % 2 == 1) 0 else 1
            }
            // Double-page example: pageIndex 5 gives cell 2 when the first page is odd, and cell 3
            // (6/2) when it is even.
            selected = floor(((if (offset != 0) pageIndex + 1 else pageIndex) / spacing).toDouble()).toInt()
        }
        val scrollToSelectedTask: Runnable = object : Runnable {
            // Each miss reselects the cell and retries after 100 ms. The 50th miss hides the grid
            // instead.
            private var pollCount = 50

            override fun run() {
                val selectedView: View? = SpreadAdapter.findChildView(
                    this@VisualToC,
                    selected,
                    pageIndex,
                    visualTocInterface?.getReadingDirection()
                )

                if (selectedView != null) {
                    animateCollapse(selectedView, selected)
                } else {
                    pollCount--
                    if (pollCount > 0) {
                        setSelection(selected)
                        handler?.postDelayed(this, 100)
                    } else {
                        this@VisualToC.hide()
                    }
                }
            }
        }
        this.selectedIndex = selected
        // The first open sets the selection and forces a layout before the longer wait.
        if (this.isFirstOpen) {
            this.isFirstOpen = false
            this.setSelection(selected)
            this.forceLayout()
            this.handler?.postDelayed(scrollToSelectedTask, 900)
        } else {
            this.handler?.postDelayed(scrollToSelectedTask, 100)
        }
    }


    /**
     * Selects the current page's cell without animation. In right-to-left mode it recomputes the
     * position from the page index; otherwise it reuses selectedIndex. The adapter selection is
     * applied 100 ms later through the handler.
     */
    fun scrollToCurrentPage() {
        var finalPosition = selectedIndex
        if (visualTocInterface?.getReadingDirection() === ReadingDirection.rightToLeft) {
            if (visualTocInterface?.getOrientation() == 1) {
                // Orientation 1 swaps cells within a 2-column row: spread 0 becomes 1, 1 becomes 0
                // and 2 becomes 3. For example, pageIndex 3 gives spread 2, which becomes 3.
                var spreadIndex: Int = (pageIndex + 1) / 2
                if ((spreadIndex % 2) == 1) {
                    spreadIndex--
                } else {
                    spreadIndex++
                }
                finalPosition = spreadIndex
            } else {
                val spreadIndex: Int = (pageIndex + 1) / 2
                // Mirrors within a 3-column row around its middle cell: spreadIndex of 3, 4, 5
                // becomes 5, 4, 3.
                finalPosition = spreadIndex - (spreadIndex - ((spreadIndex / 3 * 3) + 1)) * 2
            }
        }
        this.setSelection(finalPosition)

        val selectedView: Runnable = object : Runnable {
            override fun run() {
                // The view is looked up at selectedIndex, while the adapter is given
                // finalPosition.
                val selView: View? = SpreadAdapter.findChildView(
                    this@VisualToC,
                    selectedIndex,
                    pageIndex,
                    visualTocInterface?.getReadingDirection()
                )
                (this@VisualToC.adapter as? SpreadAdapter)?.selectView(
                    finalPosition,
                    selView
                )
            }
        }
        handler?.postDelayed(selectedView, 100)
    }

    /**
     * pageRectOf recomputes getPageRect. scalePivotOf and scaleFactorOf return the shared objects
     * that invokeComputeScaleAndOffset overwrites in place.
     */
    companion object {
        // Accessors used by PageSelectRunnable
        internal fun pageIndexOf(visualToC: VisualToC): Int = visualToC.pageIndex

        internal fun isDoublePageOf(visualToC: VisualToC): Boolean = visualToC.isDoublePage

        internal fun pageRectOf(visualToC: VisualToC): RectF = visualToC.getPageRect

        internal fun scalePivotOf(visualToC: VisualToC): PointF = visualToC.scalePivot

        internal fun scaleFactorOf(visualToC: VisualToC): PointF = visualToC.scaleFactor

        internal fun handlerOf(visualToC: VisualToC): Handler? = visualToC.handler

        internal fun invokeComputeScaleAndOffset(
            visualToC: VisualToC,
            view: View,
            selection: Int,
            pageRect: RectF,
            scalePivot: PointF,
            scaleFactor: PointF,
            reversed: Boolean
        ) {
            visualToC.computeScaleAndOffset(view, selection, pageRect, scalePivot, scaleFactor, reversed)
        }

        internal fun invokeAnimateExpand(
            visualToC: VisualToC,
            view: View,
            pivot: PointF,
            scale: PointF,
            reversed: Boolean
        ) {
            visualToC.animateExpand(view, pivot, scale, reversed)
        }
    }
}
