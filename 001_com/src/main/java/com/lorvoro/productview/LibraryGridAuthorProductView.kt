/*
 * A grid item for author-sorted lists extends the base grid cell. Its sortByAuthor is true, so the
 * base bindProductView call receives true. After the base binding it shows the type layout only
 * when the first type icon is not gone, then binds the author view with bindTitle.
 * GridAuthorHolder.create inflates the author grid layout, wires the touch and key listeners and
 * wraps the inner product view, setting no custom height.
 */
package com.lorvoro.productview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bn.nook.widget.TriBox.CheckState
import com.lorvoro.app.lib.R

class LibraryGridAuthorProductView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LibraryGridProductView(context, attrs, defStyleAttr), SelectableProduct {

    private val mAuthorView: TextView? by lazy { findViewById<TextView>(R.id.author) }

    /**
     * This resolves the same type1_image child that the base class binds, because both look it up
     * on this view.
     */
    private val mType1ImageView: View? by lazy { findViewById<View>(R.id.type1_image) }

    private val mTypeLayout: View? by lazy { findViewById<View>(R.id.type_layout) }

    override val sortByAuthor: Boolean
        get() = true

    override fun bindListener(badgeInfo: BadgeInfo?, checkState: CheckState?) {
        super.bindListener(badgeInfo, checkState)
        // This runs after super, so the icon's visibility has already been set by the base
        // binding. For example, an icon left GONE hides the whole layout. A missing icon (null) is
        // not GONE, so the layout stays visible.
        mTypeLayout?.let { typeLayoutView ->
            typeLayoutView.visibility = if (mType1ImageView?.visibility != View.GONE) View.VISIBLE else View.GONE
        }
        // The author text view is bound with bindTitle, as in the other author-oriented views.
        mModel.bindTitle(mAuthorView)
    }

    class GridAuthorHolder(view: View, productView: SelectableProduct) : ProductCoverBinder.ProductViewHolder(view, productView) {
        companion object {
            fun create(
                inflater: LayoutInflater,
                parent: ViewGroup,
                params: GridAuthorHolder.GridAuthorParams): GridAuthorHolder {
                val itemView = inflater.inflate(R.layout.library_product_grid_author, parent, false)

                itemView.isClickable = true
                itemView.setOnTouchListener(params.touchListener)
                itemView.setOnKeyListener(params.keyListener)

                val productView =
                    itemView.findViewById<LibraryGridAuthorProductView>(R.id.product)
                // No height override is applied here, unlike the author stack holder.
                return GridAuthorHolder(itemView, productView)
            }
        }

        class GridAuthorParams internal constructor(
            private val editMode: Boolean,
            val touchListener: View.OnTouchListener?,
            val keyListener: View.OnKeyListener?) {

        }
    }
}
