/*
 * Runs after VisualToC has scrolled a chosen cell into view, and decides which page of the cell to
 * zoom into. It fills VisualToC's shared scale pivot and factor through the companion accessors,
 * then reads the page label. If the label is non-empty, it sends message 950 with the page index
 * and starts the expand animation. The compute step must come before animateExpand, because both
 * use the same PointF objects.
 */
package com.bn.nook.r2reader.view

import android.view.View

import com.bn.nook.cloud.iface.Log

import app.layout.ReadingDirection

import app.reader.spread.SpreadAdapter

class PageSelectRunnable internal constructor(
    private val view: View,
    private val visualToC: VisualToC,
    private val touchX: Int,
    private val position: Int
) : Runnable {
    override fun run() {
        val viewHolder = view.tag as SpreadAdapter.ViewHolder
        val pageIndex: Int = VisualToC.pageIndexOf(visualToC)
        var reversed = false
        if (VisualToC.isDoublePageOf(visualToC)) {
            // A tap gives touchX ≥ 0, and a tap right of the cell midpoint picks the right page
            // (left 100, width 200, touchX 250 → right). Closing passes -1, so the page is
            // compared with the cell's page number instead.
            if (touchX >= 0) {
                if (touchX > view.left + view.width / 2) {
                    reversed = true
                } 
            } else {
                val viewPageNumber = viewHolder.pageNumber
                val minPage = pageIndex
                // Example: left-to-right, pageIndex 5 and cell page 4 gives the right page.
                reversed =if (visualToC.visualTocInterface?.getReadingDirection() === ReadingDirection.rightToLeft) {
                    minPage <= viewPageNumber
                } else {
                    minPage > viewPageNumber
                }
            }
        }
        VisualToC.invokeComputeScaleAndOffset(visualToC,
            view, position,
            VisualToC.pageRectOf(visualToC),
            VisualToC.scalePivotOf(visualToC),
            VisualToC.scaleFactorOf(visualToC),
            reversed
        )

        // Cell 3 gives 6 for the right page and 5 for the left page.
        var pageIdx = viewHolder.position * 2
        if (!reversed) {
            pageIdx--
        }
        val pageLabel = if (reversed) viewHolder.rightText?.getText() else viewHolder.leftText
            ?.getText()

        val pageString = pageLabel.toString()
        // In right-to-left mode the label text sets the index: label 12 gives 11, and text that
        // fails to parse gives 0.
        if (visualToC.visualTocInterface?.getReadingDirection() === ReadingDirection.rightToLeft) {
            var pageMat: Int
            try {
                pageMat = pageString.toInt()
            } catch (e: Exception) {
                Log.e("VisualToC", "Exception parseInt e: " + e.message)
                pageMat = 1
            }
            pageIdx = pageMat - 1
            Log.d("VisualToC", "RTL DRP pageIdx = $pageIdx")
        }
        // An empty label leaves nothing to open, so nothing is sent or animated.
        if (pageString.equals(""))
            pageIdx = -1
        if (pageIdx > -1) {
            VisualToC.handlerOf(visualToC)?.obtainMessage(950, pageIdx)?.sendToTarget()
            VisualToC.invokeAnimateExpand(visualToC, view, VisualToC.scalePivotOf(visualToC),
                VisualToC.scaleFactorOf(visualToC),
                reversed
            )
        }
    }

}
