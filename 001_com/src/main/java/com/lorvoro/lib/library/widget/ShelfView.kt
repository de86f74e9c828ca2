/*
 * Shows one shelf as a card with its name, item count, a horizontal preview of up to nine items
 * and a check mark. setUpListeners installs the ShelfItemsAdapter that bindProduct fills, so it
 * must run first or the preview stays empty. Taps on the card or on the preview row report
 * onSelect for the bound product, and the manage overlay forwards taps to a manage listener.
 * Touching the row turns off LibraryActivity's pager input; restoreRunnable turns it back on after
 * a delay, or lifting the finger does so at once. While touchLocked is true, the row leaves pager
 * input alone.
 */
package com.lorvoro.lib.library.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.library.ProductTouchListener
import com.bn.nook.model.product.Product
import com.bn.nook.widget.CustomLinearLayoutManager
import com.lorvoro.lib.library.v4.LibraryActivity
import com.lorvoro.lib.library.manage.OnManageItemClickListener
import com.lorvoro.lib.library.view.CircularTextView
import adapters.ShelfItemsAdapter
import kotlin.math.min
import com.lorvoro.app.lib.R.color as ColorRes2
import com.lorvoro.app.lib.R.id as IdRes2

@SuppressLint("ClickableViewAccessibility")
class ShelfView(context: Context, attrs: AttributeSet) : CardView(context, attrs) {
    private val shelfNameView: TextView? by lazy { findViewById(IdRes2.shelf_name_text_view) }
    private val itemCountView: CircularTextView? by lazy { findViewById(IdRes2.item_count_textview) }
    private val shelfItemsView: RecyclerView? by lazy { findViewById(IdRes2.shelf_items_recycler_view) }
    private val checkedView: View? by lazy { findViewById(IdRes2.shelf_checked_image_view) }
    private val manageOverlayView: View? by lazy { findViewById(IdRes2.shelf_manage_overlay_view) }
    /**
     * Click handlers read this when tapped, so they always report the most recently bound shelf.
     */
    var product: Product? = null
        private set
    private var itemListener: ProductTouchListener? = null
    private var manageListener: OnManageItemClickListener? = null
    private var touchLocked = false

    fun bindProduct(p: Product, isChecked: Boolean, touchLocked: Boolean) {
        product = p
        this.touchLocked = touchLocked

        shelfNameView?.text = p.shelfName
        // The badge shows the full stackCount even when the preview is capped.
        itemCountView?.text = p.stackCount.toString()

        val shelfItems = mutableListOf<Product?>()
        // The shelf preview shows at most 9 items
        val maxItems = min(p.stackCount, 9)
        // Null stack items are skipped, so the list can be shorter than maxItems. A stackCount of
        // zero or less gives an empty range.
        for (i in 0 until maxItems) {
            p.getStackItem(i)?.also { shelfItems.add(it) }
        }

        (shelfItemsView?.adapter as? ShelfItemsAdapter)?.setShelfItems(shelfItems, p.stackCount > 9)

        // Assigning through the property setter also updates the check mark.
        this.isChecked = isChecked
    }

    /**
     * The one listener object may implement either interface or both, and each safe cast gives
     * null for an interface it lacks.
     */
    fun setUpListeners(index: Int, itemListener: View.OnTouchListener?) {
        this.itemListener = itemListener as? ProductTouchListener
        manageListener = itemListener as? OnManageItemClickListener

        setOnClickListener {
            this@ShelfView.itemListener?.listener?.onSelect(product)
        }

        checkedView?.visibility = View.GONE
        // The overlay is shown only when a manage listener exists.
        manageOverlayView?.visibility = if (manageListener != null) View.VISIBLE else View.GONE
        manageOverlayView?.setOnClickListener {
            // The touch target is set before handleTap so the listener knows which shelf was
            // tapped.
            manageListener?.setTouchTarget(this@ShelfView)
            manageListener?.handleTap()
        }

        itemCountView?.setStrokeWidth(1)
        itemCountView?.setTextColor(ContextCompat.getColor(context, ColorRes2.shelves_grid_item_count_stroke))
        itemCountView?.setStrokeColor(ContextCompat.getColor(context, ColorRes2.shelves_grid_item_count_stroke))
        itemCountView?.solidColor = ContextCompat.getColor(context, ColorRes2.shelves_grid_item_count_solid)

        val layoutManager = CustomLinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        shelfItemsView?.layoutManager = layoutManager
        // A new adapter is created on each call, so bindProduct must run afterwards to refill it.
        shelfItemsView?.adapter = ShelfItemsAdapter(index, this.itemListener)
        // The gesture detector sees every event on the row to catch single taps. Returning false
        // lets the RecyclerView still scroll.
        shelfItemsView?.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)

            return@setOnTouchListener false
        }
        shelfItemsView?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

            }

            // This never intercepts and only watches the row. A down event holds pager input off
            // for 1500 ms, each move for 1000 ms from that move, and lifting the finger restores
            // it at once.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (touchLocked) {
                    return false
                }
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> {
                        postponeBarsHidden(1500)
                    }

                    MotionEvent.ACTION_MOVE -> {
                        postponeBarsHidden(1000)
                    }

                    MotionEvent.ACTION_UP -> {
                        showBars()
                    }
                }

                return false
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

            }
        })
    }

    fun setShelfBackground(background: Int) {
        setBackgroundColor(ContextCompat.getColor(context, background))
    }

    var isChecked: Boolean = false
        get() {
            return field
        }

        set(isChecked) {
            field = isChecked
            checkedView?.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

    /**
     * A single tap inside the preview row reports the shelf itself, not the tapped item.
     */
    private val gestureDetector = GestureDetector(context,
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                itemListener?.listener?.onSelect(product)

                return super.onSingleTapUp(e)
            }
        })

    /**
     * A single shared instance lets removeCallbacks cancel the restore that is still pending.
     */
    private val restoreRunnable = Runnable {
        showBars()
    }

    // Disables pager input while the shelf row is touched and re-enables it after the delay
    private fun postponeBarsHidden(duration: Long) {
        // Only the latest delay counts. After a down event and a move 400 ms later, input returns
        // 1000 ms after the move, or 1400 ms after the down event.
        removeCallbacks(restoreRunnable)

        (context as? LibraryActivity)?.setPagerInputEnabled(false)
        postDelayed(restoreRunnable, duration)
    }

    /**
     * When the context is not a LibraryActivity, this and the disabling call do nothing.
     */
    private fun showBars() {
        (context as? LibraryActivity)?.setPagerInputEnabled(true)
    }
}
