/*
 * A page-style grid layout manager that lays out a single screen starting at firstVisiblePosition
 * and keeps no scroll offset; scrollToPosition moves the start and requests a new layout. With a
 * positive rowCount and no fixed rowHeight, fillColumns splits the height into equal rows;
 * otherwise fillRows stacks rows using a fixed height, a per-position provider, or the child's
 * measured height. Span sizes come from an optional SpanSizeLookup, default to 1 and are capped at
 * columnCount.
 */
package com.bn.nook.widget

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * columnCount must be positive, since both fill methods divide by it.
 */
class EpdGridLayoutManager @JvmOverloads constructor(
    private val rowCount: Int,
    private val columnCount: Int,
    private val rowHeight: Int = 0,
    private val showFullItemOnly: Boolean = true
) : RecyclerView.LayoutManager() {
    private var firstVisiblePosition: Int = 0
    /**
     * Returns a row height for a position, or null to let the child measure itself.
     */
    private var rowHeightProvider: ((Int) -> Int?)? = null
    private var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null

    private fun fillColumns(recycler: RecyclerView.Recycler, itemCount: Int) {
        val availableHeight = height - paddingTop - paddingBottom
        // Integer division leaves the remainder unused: 1000 px over 3 rows gives 333 px cells and
        // 1 px spare.
        val cellHeight = availableHeight / rowCount
        val cellWidth = (width - paddingLeft - paddingRight) / columnCount

        var position = firstVisiblePosition
        var row = 0
        var column = 0
        while (row < rowCount && position < itemCount) {
            val spanSize = minOf(columnCount, spanSizeLookup?.getSpanSize(position) ?: 1)
            // When the span no longer fits in the row, wrap; once rows run out, the fill stops
            // before fetching the item.
            if (column + spanSize > columnCount) {
                row++
                if (row >= rowCount) break
                column = 0
            }

            val child = recycler.getViewForPosition(position)
            val spanWidth = spanSize * cellWidth
            child.measure(
                View.MeasureSpec.makeMeasureSpec(spanWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(cellHeight, View.MeasureSpec.EXACTLY)
            )

            addView(child)
            val top = paddingTop + row * cellHeight
            val left = paddingLeft + column * cellWidth
            layoutDecoratedWithMargins(child, left, top, left + spanWidth, top + cellHeight)
            column += spanSize
            position++
        }
    }

    private fun fillRows(recycler: RecyclerView.Recycler, itemCount: Int) {
        val cellWidth = (width - paddingLeft - paddingRight) / columnCount
        var y = paddingTop
        var rowStart = firstVisiblePosition
        var column = 0
        var maxRowHeight = 0

        while (rowStart < itemCount) {
            val spanSize = minOf(columnCount, spanSizeLookup?.getSpanSize(rowStart) ?: 1)
            // A wrapped row starts below the tallest child of the previous row.
            if (column + spanSize > columnCount) {
                y += maxRowHeight
                column = 0
                maxRowHeight = 0
            }

            val child = recycler.getViewForPosition(rowStart)
            // A fixed rowHeight wins, then the provider; a null from both measures the child with
            // an unspecified height.
            val preferredHeight = if (rowHeight > 0) rowHeight else rowHeightProvider?.invoke(rowStart)
            val childHeight = if (preferredHeight != null) {
                child.measure(
                    View.MeasureSpec.makeMeasureSpec(spanSize * cellWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(preferredHeight, View.MeasureSpec.EXACTLY)
                )
                preferredHeight
            } else {
                child.measure(
                    View.MeasureSpec.makeMeasureSpec(spanSize * cellWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                child.measuredHeight
            }

            if (childHeight > maxRowHeight) {
                maxRowHeight = childHeight
            }

            val top = y
            val maxBottom = height - paddingBottom
            val left = paddingLeft + column * cellWidth
            val right = left + spanSize * cellWidth
            val bottom = y + childHeight
            // The first item that fails the check ends the fill. With showFullItemOnly it must end
            // by the bottom padding; otherwise it only has to start there.
            if ((!showFullItemOnly || bottom <= maxBottom) && y <= maxBottom) {
                addView(child)
                layoutDecoratedWithMargins(child, left, top, right, bottom)
                column += spanSize
                rowStart++
            } else break
        }
    }

    fun setRowHeightProvider(provider: ((Int) -> Int?)?) {
        rowHeightProvider = provider
    }

    override fun canScrollVertically(): Boolean = true

    /**
     * Reports the layout's start position, not a value derived from attached children.
     */
    fun findFirstVisibleItemPosition(): Int = firstVisiblePosition

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    fun getSpanCount(): Int {
        return columnCount
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Every pass scraps all children and rebuilds the screen from scratch.
        detachAndScrapAttachedViews(recycler)
        if (state.itemCount <= 0) return
        // A start left out of range, for example after the data shrinks, falls back to 0.
        if (firstVisiblePosition < 0 || firstVisiblePosition >= state.itemCount) {
            firstVisiblePosition = 0
        }

        // The else branch runs only with rowCount > 0, which keeps fillColumns from dividing by
        // zero.
        if (rowCount <= 0 || rowHeight > 0) {
            fillRows(recycler, state.itemCount)
        } else {
            fillColumns(recycler, state.itemCount)
        }
    }

    override fun scrollToPosition(position: Int) {
        // Not range-checked here; onLayoutChildren resets an out-of-range value to 0.
        firstVisiblePosition = position
        requestLayout()
    }

    fun setSpanSizeLookup(lookup: GridLayoutManager.SpanSizeLookup?) {
        spanSizeLookup = lookup
    }
}
