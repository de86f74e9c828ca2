package com.bn.nook.widget

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bn.nook.cloud.iface.Log

/**
 * The grid of the library and shop lists. Like CustomLinearLayoutManager, a layout pass that
 * meets a list changed under it is logged and ends partly laid out.
 */
open class CustomGridLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount) {
    private val logTag: String = "CustomGridLayoutManager"

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e(logTag, e.message)
        }
    }
}
