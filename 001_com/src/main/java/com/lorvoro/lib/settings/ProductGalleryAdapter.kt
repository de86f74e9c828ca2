/*
 * Shows up to 16 cells for a product list: product tiles drawn by ProductView2 at a fixed width,
 * with position 15 given over to a tile that opens the wishlist. setItems swaps the list and
 * redraws every cell, and binding reads each product straight from the list by its position.
 */
package com.lorvoro.lib.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bn.nook.model.product.Product
import com.bn.nook.util.CommonLaunchUtils
import com.lorvoro.productview.BadgeInfo
import com.lorvoro.productview.ProductView2
import com.lorvoro.app.lib.R.layout as LayoutRes2

class ProductGalleryAdapter(private val mItemWidth: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<Product>? = null

    fun setItems(items: List<Product>?) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // A null list counts as empty. With 20 products the count is 16 and products at index 15
        // and above are not shown; with 10 products all 10 are tiles and there is no more tile.
        val count = items?.size ?: 0
        return minOf(count, 16)
    }

    override fun getItemViewType(position: Int): Int {
        // Position 15 exists only when the list has 16 or more items, so shorter lists never get
        // the more tile.
        return if (position == 15) TYPE_MORE else TYPE_PRODUCT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than TYPE_PRODUCT inflates the more layout.
        if (viewType == TYPE_PRODUCT) {
            val pv = ProductView2(
                parent.context,
                parent,
                ProductView2.ProductMix.AUDIOBOOKS_ONLY,
                13,
                ProductView2.CoverSizeMode.FIX_WIDTH_FIT_COVER,
                mItemWidth
            )
            return ProductViewHolder(pv)
        } else {
            val view =
                LayoutInflater.from(parent.context).inflate(LayoutRes2.product_details_gallery_more_item, parent, false)
            return MoreViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_MORE) {
            // The listener is set on each bind, and the more cell binds no product.
            holder.itemView.setOnClickListener { v -> onMoreClick(v) }
        } else {
            (holder as? ProductViewHolder)?.bind(items?.get(position))
        }
    }

    class ProductViewHolder(private val mProductView: ProductView2) : RecyclerView.ViewHolder(mProductView) {

        fun bind(product: Product?) {
            // A null entry returns before any binding, so the view keeps its earlier content.
            product ?: return
            val builder = BadgeInfo.Builder()

            // Default badges apply to everything except audiobooks not downloaded. Those get only
            // the enabled flag (a new builder starts clear, with its badge enabled).
            if (!product.isAudiobook || product.isDownloaded) {
                builder.showStandardBadgeInfo()
            }

            val badge: BadgeInfo = builder.create(product)
            // Enabled is set again after create, whichever badge path was taken.
            badge.setEnabled(true)

            mProductView.bind(false, badge)
            mProductView.setShowDetails(false)
            mProductView.setEnablePressAnimation(false)
        }
    }

    private class MoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        private const val TYPE_PRODUCT = 1
        private const val TYPE_MORE = 2

        private fun onMoreClick(v: View) {
            CommonLaunchUtils.openWishlist(v.context)
        }
    }
}
