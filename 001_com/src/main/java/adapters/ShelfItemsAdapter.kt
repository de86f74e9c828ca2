package adapters

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.library.ProductTouchListener
import com.bn.nook.model.product.Product
import com.lorvoro.app.lib.R
import com.lorvoro.productview.BadgeInfo
import com.lorvoro.productview.ProductView2

/**
 * The row of covers on a shelf card: the shelf's first items, each a cover as tall as the card's
 * row (itemHeight), and a closing "More" cell when the shelf holds more than the row shows. A tap
 * in the row opens the shelf (the card handles it); a long press on a cover shows that item's menu
 * through the card's product touch listener.
 */
class ShelfItemsAdapter(
    private val itemHeight: Int,
    private val listener: ProductTouchListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<Product?> = emptyList()
    private var hasMore = false

    private class CoverHolder(val productView: ProductView2) : RecyclerView.ViewHolder(productView)

    private class MoreHolder(view: TextView) : RecyclerView.ViewHolder(view)

    fun setShelfItems(items: List<Product?>, hasMore: Boolean) {
        this.items = items
        this.hasMore = hasMore
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size + if (hasMore) 1 else 0

    override fun getItemViewType(position: Int): Int = if (position < items.size) VIEW_TYPE_COVER else VIEW_TYPE_MORE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_MORE) {
            val more = TextView(parent.context)
            more.setText(R.string.more)
            more.gravity = Gravity.CENTER
            more.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, itemHeight)
            return MoreHolder(more)
        }
        val productView = ProductView2(
            parent.context, parent, ProductView2.ProductMix.MIXED, LAYOUT_GRID,
            ProductView2.CoverSizeMode.FIX_HEIGHT_DYNAMIC_WIDTH, itemHeight
        )
        productView.setShowDetails(false)
        productView.setOnLongClickListener {
            listener?.setProductView(productView)
            listener?.showProductMenu()
            listener != null
        }
        return CoverHolder(productView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is CoverHolder) return
        val product = items[position] ?: return
        holder.productView.bind(BadgeInfo.Builder().showStackIfPresent().create(product))
    }

    companion object {
        private const val VIEW_TYPE_COVER = 0
        private const val VIEW_TYPE_MORE = 1
        private const val LAYOUT_GRID = 1
    }
}
