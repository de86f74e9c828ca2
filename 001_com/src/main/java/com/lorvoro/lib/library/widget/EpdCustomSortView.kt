/*
 * Wraps one product view with move controls for manual reordering. configure stores the item's
 * flat index, the item count, the column count and the layout mode, then enables each arrow only
 * where a move in that direction stays inside the collection. attachProduct adds the product view
 * and wires the mask and arrow clicks to a SortListener that receives source and target indices.
 * The handlers read the stored fields when clicked, so a later configure retargets them without
 * rewiring. configure sets viewType before calling setSelected, because setSelected uses it to
 * choose between the grid and list arrow rows.
 */
package com.lorvoro.lib.library.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.productview.SelectableProduct
import com.lorvoro.app.lib.R.drawable as DrawableRes2
import com.lorvoro.app.lib.R.id as IdRes2

class EpdCustomSortView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    private val productContainer: ViewGroup? by lazy { findViewById(IdRes2.product_container) }
    private val maskView: View? by lazy { findViewById(IdRes2.mask) }
    private val gridButtonsLayout: View? by lazy { findViewById(IdRes2.layout_grid_buttons) }
    private val gridMoveUpButton: View? by lazy { findViewById(IdRes2.button_grid_move_up) }
    private val gridMoveDownButton: View? by lazy { findViewById(IdRes2.button_grid_move_down) }
    private val gridMoveLeftButton: View? by lazy { findViewById(IdRes2.button_grid_move_left) }
    private val gridMoveRightButton: View? by lazy { findViewById(IdRes2.button_grid_move_right) }
    private val listButtonsLayout: View? by lazy { findViewById(IdRes2.layout_list_buttons) }
    private val listMoveUpButton: View? by lazy { findViewById(IdRes2.button_list_move_up) }
    private val listMoveDownButton: View? by lazy { findViewById(IdRes2.button_list_move_down) }
    private var viewType: LibraryViewType = LibraryViewType.GRID

    private var position = -1
    private var itemCount = 0
    private var columnCount = 0

    fun configure(position: Int, itemCount: Int, columnCount: Int, viewType: LibraryViewType, selected: Boolean) {
        this.position = position
        this.itemCount = itemCount
        this.columnCount = columnCount
        this.viewType = viewType

        setSelected(selected)

        // Up needs a row above: with columnCount 3, position 2 is in row 0 and is disabled, and
        // position 3 is enabled. For Down, with itemCount 7 there are (7+2)/3 = 3 rows; position 4
        // is in row 1 and keeps Down, and position 6 is in row 2 and loses it.
        gridMoveUpButton?.isEnabled = position >= columnCount
        // Disabled when the item sits in the last row of the grid
        gridMoveDownButton?.isEnabled = columnCount > 0 && position / columnCount < ((itemCount + columnCount - 1) / columnCount) - 1
        // Left and right step through the flat order, so they cross row ends; only the first and
        // last items disable them.
        gridMoveLeftButton?.isEnabled = position > 0
        gridMoveRightButton?.isEnabled = position < itemCount - 1
        // List mode uses the same one-step bounds as left and right in the grid.
        listMoveUpButton?.isEnabled = position > 0
        listMoveDownButton?.isEnabled = position < itemCount - 1
    }

    @SuppressLint("ClickableViewAccessibility")
    fun attachProduct(productView: SelectableProduct, visible: Boolean, listener: SortListener) {
        productContainer?.addView(productView as? View)

        // A tap on the mask reports dismiss with the position from the latest configure.
        maskView?.visibility = if (visible) View.VISIBLE else View.GONE
        maskView?.setOnClickListener { listener.dismiss(context, position) }

        // Both arrow rows start hidden, and only a selected setSelected call reveals one.
        gridButtonsLayout?.visibility = View.GONE
        listButtonsLayout?.visibility = View.GONE

        // The target is one row up: position 5 with columnCount 3 moves to 2.
        gridMoveUpButton?.setOnClickListener {
            listener.moveTo(context, position, position - columnCount)
        }

        // With itemCount 7, columnCount 3 and position 5, the target 8 is out of range, so it is
        // clamped to 6.
        gridMoveDownButton?.setOnClickListener {
            val newPosition = position + columnCount

            // The row below may be shorter, so clamp to the last item
            listener.moveTo(
                context, position,
                if (newPosition >= itemCount) itemCount - 1 else newPosition
            )
        }

        gridMoveLeftButton?.setOnClickListener {
            listener.moveTo(context, position, position - 1)
        }

        gridMoveRightButton?.setOnClickListener {
            listener.moveTo(context, position, position + 1)
        }

        listMoveUpButton?.setOnClickListener {
            listener.moveTo(context, position, position - 1)
        }

        listMoveDownButton?.setOnClickListener {
            listener.moveTo(context, position, position + 1)
        }
    }

    override fun setSelected(selected: Boolean) {
        // Repeating a deselected state is a no-op; a selected row re-picks its button layout so
        // a viewType change takes effect.
        if (selected == isSelected && !selected) return

        super.setSelected(selected)
        // Both rows are hidden first, so a mode switch never leaves the other row showing.
        gridButtonsLayout?.visibility = View.GONE
        listButtonsLayout?.visibility = View.GONE

        if (selected) {
            maskView?.setBackgroundResource(DrawableRes2.epd_custom_sort_layout_selected)

            // Any view type other than GRID, LIST or LIST_WITHOUT_COVER shows no arrows, but the
            // selected background still appears.
            if (viewType === LibraryViewType.GRID) {
                gridButtonsLayout?.visibility = View.VISIBLE
            } else if (viewType === LibraryViewType.LIST || viewType === LibraryViewType.LIST_WITHOUT_COVER) {
                listButtonsLayout?.visibility = View.VISIBLE
            }
        } else {
            // Clearing the background removes the selection highlight from the mask.
            maskView?.background = null
        }
    }

    /**
     * Indices are flat positions in the sorted collection; the view checks them only through which
     * buttons it enables.
     */
    interface SortListener {
        fun moveTo(context: Context, from: Int, to: Int)
        fun dismiss(context: Context, position: Int)
    }
}
