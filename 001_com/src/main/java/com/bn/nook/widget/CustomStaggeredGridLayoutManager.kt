package com.bn.nook.widget

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bn.nook.cloud.iface.Log

/**
 * The staggered grid of the shop's result lists, whose covers differ in height. A layout pass
 * that meets a list changed under it is logged and ends partly laid out.
 */
open class CustomStaggeredGridLayoutManager(spanCount: Int, orientation: Int) :
    StaggeredGridLayoutManager(spanCount, orientation) {
    private val logTag: String = "CustomStaggeredGridLayoutManager"

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e(logTag, e.message)
        }
    }
}
