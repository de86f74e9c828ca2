/*
 * Shows recent products as a grid of ProductView2 cells padded out to whole pages. The page size
 * is kSpanCount * kRowCount, with blank placeholder cells of the same size filling the last page.
 * Each view position is mapped to an item index by transposing it within its page, so neighbouring
 * cells do not show neighbouring list items. getItemViewType and onBindViewHolder both rely on
 * that mapping to decide whether a cell gets a product or stays blank.
 */
package com.lorvoro.lib.library.v4

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.lorvoro.app.lib.R
import com.lorvoro.productview.BadgeInfo
import com.lorvoro.productview.ProductView2

class LibraryRecentRecyclerAdapter(
    context: Context,
    items: ArrayList<Product>,
    private val kWidth: Int,
    private val kRowCount: Int,
    private val kBackgroundRes: Int,
    private val kTouchListener: View.OnTouchListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val kProductView = 1
        private const val kNullView    = 2
    }
    /**
     * Log tag used when binding a product view fails.
     */
    private val kTag        = LibraryRecentRecyclerAdapter::class.java.simpleName
    private val kContext    = context
    private val kItems      = items

    /**
     * Upper bound on cells shown; once the list is longer than this, no padding is added.
     */
    private val kMaxCount   = kContext.resources.getInteger(R.integer.library_recent_item_count)
    private val kSpanCount  = kContext.resources.getInteger(R.integer.library_recent_span_count)
    /**
     * The integer resource is a percentage; for example, 150 gives a height-to-width ratio of 1.5.
     */
    private val kRatio      = kContext.resources.getInteger(R.integer.library_recent_item_ratio).toFloat() / 100

    override fun getItemCount(): Int {
        if (kItems.size == 0) {
            return 0 // If the adapter is empty, don't show empty views.
        }
        // Lists longer than the maximum show exactly kMaxCount cells.
        if (kMaxCount < kItems.size) {
            return kMaxCount // Display maximized items.
        }
        // Pad up to whole pages of kSpanCount * kRowCount cells.
        val divisor = kSpanCount * kRowCount
        // Rounds up to whole pages. With span 3 and 2 rows, 7 items give (6 / 6) + 1 = 2 pages,
        // which is 12 cells, while 6 items give exactly 6.
        val numberOfRows = (kItems.size - 1) / divisor + 1
        return numberOfRows * divisor
    }

    override fun getItemViewType(position: Int): Int {
        val itemPosition = viewPositionToItemPosition(position)
        return when {
            // Padded positions whose transposed index lies past the end of the list become blank
            // cells. With 4 items, span 3 and 2 rows, view position 1 maps to item 3 (product),
            // and view position 3 maps to item 4 (blank).
            kItems.size > itemPosition -> kProductView
            else                       -> kNullView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Cell width is an equal share of kWidth per span, and height follows from kRatio. For
        // example, width 600 with span 3 gives 200 by 300 at ratio 1.5.
        val w   = kWidth / kSpanCount
        val h   = (w * kRatio).toInt()

        return when (viewType) {
            kProductView -> {
                val view: ProductView2 = ProductView2(
                    kContext, parent, ProductView2.ProductMix.MIXED, w, h, kBackgroundRes)

                view.isClickable = true
                view.setOnTouchListener(kTouchListener)

                ProductViewHolder(view)
            }
            else -> {
                // Blank cells get the same size as product cells so the padded grid stays aligned.
                val lp: ViewGroup.LayoutParams = ViewGroup.LayoutParams(w, h)
                val view: View = View(kContext)
                view.layoutParams = lp

                EmptyViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)

        when (viewType) {
            kProductView -> {
                val itemPosition = viewPositionToItemPosition(position)

                val view = holder.itemView as ProductView2

                val product: Product = kItems[itemPosition]
                val isSmallCell = false
                val isStack = product.isStack
                val stackCount = if (isStack) product.stackCount else 0
                // A stack with a count of zero counts as empty; only the stack badge is requested
                // for it, and every other badge is skipped.
                val isEmptyStack = isStack && (stackCount == 0)
                val builder = BadgeInfo.Builder().apply {
                    showStackIfPresent()
                    if (!isEmptyStack) {
                        showLendingInfo()
                        showDownloadProgress()
                        showStandardBadgeInfo()
                        showPurchaseDownloadInstallButton(true)
                        showTitleAuthorIfImageIsUnavailable()
                    }
                }
                val badgeInfo = builder.create(product)

                // Binding errors are logged and swallowed, so one faulty product does not stop the
                // rest of the grid from binding.
                try {
                    view.bind(isSmallCell, badgeInfo)
                } catch (e: Exception) {
                    Log.e(kTag, "onBindViewHolder: " + e.toString())
                }

                return
            }
            else -> {}
        }
    }

    class ProductViewHolder(view: ProductView2): RecyclerView.ViewHolder(view)
    class EmptyViewHolder(view:View): RecyclerView.ViewHolder(view)

    // Maps a view position to an item position by transposing it within each page.
    private fun viewPositionToItemPosition(position: Int): Int {
        val divisor = kSpanCount * kRowCount
        /**
         * Keeps the page offset and transposes only the position within the page. With span 3 and
         * 2 rows, view positions 0 to 5 map to items 0, 3, 1, 4, 2, 5.
         */
        val itemPosition = (position / divisor) * divisor + transposePosition(position % divisor, kRowCount, kSpanCount)
        return itemPosition
    }

    /**
     * Treats pos as walking down columns of height spanLarge and returns the index in rows of
     * width spanSmall.
     */
    private fun transposePosition(pos: Int, spanLarge: Int, spanSmall: Int): Int {
        val col = pos / spanLarge       // determine the col position
        val row = (pos % spanLarge)     // determine the row position
        return col + row * spanSmall
    }
}
