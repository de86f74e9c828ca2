/*
 * A paginated list layout manager: computePages measures every item and splits the list into pages
 * that fit the content height, recording each page's first position. scrollToPage picks one of
 * those starts and requests a layout, and fillFromPosition places items from it downward until one
 * would overflow. Pages are recomputed only when the number of recorded heights differs from the
 * item count.
 */
package com.bn.nook.widget

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class EpdListLayoutManager : RecyclerView.LayoutManager() {
    /**
     * Only its size is read: onLayoutChildren compares it with the item count.
     */
    private val itemHeights = ArrayList<Int>()
    private val pageStarts = ArrayList<Int>()
    private var pageStartPosition: Int = 0

    private fun fillFromPosition(recycler: RecyclerView.Recycler, itemCount: Int) {
        var offsetY: Int = paddingTop
        // With clipToPadding off, items may extend into the bottom padding.
        val maxY = if (clipToPadding) (height - paddingBottom) else height

        for (position in pageStartPosition until itemCount) {
            val childY = offsetY
            val child = recycler.getViewForPosition(position)
            measureChildWithMargins(child, 0, 0)
            offsetY = childY + child.measuredHeight
            // The overflowing item is not added, so the page ends with the last item that fits
            // whole.
            if (offsetY > maxY) break

            addView(child)
            layoutDecoratedWithMargins(child, paddingLeft, childY, width - paddingRight, offsetY)
        }
    }

    fun getPageCount(): Int = pageStarts.size

    fun computePages(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        itemHeights.clear()
        var currentPageHeight = 0
        val pageHeight = height - paddingTop - paddingBottom
        pageStarts.clear()
        pageStarts.add(0)

        for (position in 0 until state.itemCount) {
            val child = recycler.getViewForPosition(position)
            itemHeights.add(child.measuredHeight)
            measureChildWithMargins(child, 0, 0)
            currentPageHeight += child.measuredHeight
            // With an 800 px page and 300 px items, totals go 300, 600, 900; position 2 then
            // starts page 1, and its 300 px opens the new total.
            if (currentPageHeight > pageHeight) {
                pageStarts.add(position)
                currentPageHeight = child.measuredHeight
            }
        }
    }

    fun scrollToPage(page: Int) {
        // Page numbers outside the computed range are ignored.
        if (page >= 0 && page < pageStarts.size) {
            pageStartPosition = pageStarts[page]
            requestLayout()
        }
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        if (state.itemCount <= 0) return

        // Changes that keep the item count the same reuse the existing page starts.
        if (itemHeights.size != state.itemCount) {
            computePages(recycler, state)
        }

        fillFromPosition(recycler, state.itemCount)
    }
}
