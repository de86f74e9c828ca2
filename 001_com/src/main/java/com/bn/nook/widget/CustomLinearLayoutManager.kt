/*
 * A LinearLayoutManager whose layout pass catches IndexOutOfBoundsException and only logs its
 * message instead of letting it propagate.
 */
package com.bn.nook.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bn.nook.cloud.iface.Log

open class CustomLinearLayoutManager : LinearLayoutManager {
    private val logTag: String = "CustomLinearLayoutManager"

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    constructor(context: Context?, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e(logTag, e.message)
        }
    }
}
