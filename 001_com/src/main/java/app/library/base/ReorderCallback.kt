package app.library.base

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag-and-drop reordering of the shelves and shelf item lists: a dragged row moves step by step
 * in the adapter over rows of its own kind (never over the header or footer), shows the drag
 * background while held, and reports the finished move when dropped. Rows are not swiped.
 */
class ReorderCallback : ItemTouchHelper.Callback() {
    interface Adapter {
        fun moveItem(fromPosition: Int, toPosition: Int)

        fun onDragFinished(holder: RecyclerView.ViewHolder?)

        fun applyIntroShelfBackground(holder: RecyclerView.ViewHolder?)
    }

    private var adapter: Adapter? = null

    fun setAdapter(adapter: Adapter?) {
        this.adapter = adapter
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        source: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val adapter = this.adapter ?: return false
        if (source.itemViewType != target.itemViewType) return false
        adapter.moveItem(source.bindingAdapterPosition, target.bindingAdapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            adapter?.applyIntroShelfBackground(viewHolder)
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        adapter?.onDragFinished(viewHolder)
    }
}
