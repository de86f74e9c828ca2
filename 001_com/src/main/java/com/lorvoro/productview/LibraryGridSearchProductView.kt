/*
 * A grid cell for search results extends the base grid cell with title and author text. After the
 * base binding, it shows the type layout only when the first type icon is not gone. It then binds
 * the title view with bindCaption and the author view with bindTitle. GridSearchHolder.create
 * inflates the search grid layout, wires the touch and key listeners and wraps the inner product
 * view. Unlike the other grid cells, its params carry no edit-mode flag.
 */
package com.lorvoro.productview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bn.nook.widget.TriBox.CheckState
import kotlin.jvm.JvmStatic
import com.lorvoro.app.lib.R

class LibraryGridSearchProductView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LibraryGridProductView(context, attrs, defStyleAttr), SelectableProduct {

    private val mAuthorView: TextView? by lazy { findViewById<TextView>(R.id.author) }
    private val mTitleView: TextView? by lazy { findViewById<TextView>(R.id.title) }
    private val mType1ImageView: View? by lazy { findViewById<View>(R.id.type1_image) }
    private val mTypeLayout: View? by lazy { findViewById<View>(R.id.type_layout) }

    override fun bindListener(badgeInfo: BadgeInfo?, checkState: CheckState?) {
        super.bindListener(badgeInfo, checkState)
        // This runs after super so the type icon's visibility is already set; a missing icon
        // (null) counts as not GONE, which keeps the layout visible.
        mTypeLayout?.let { typeLayoutView ->
            typeLayoutView.visibility = if (mType1ImageView?.visibility != View.GONE) View.VISIBLE else View.GONE
        }
        // also only passes the view through, so the binder receives null when the layout has no
        // title view.
        mTitleView.also {  mModel.bindCaption(it) }
        mAuthorView.also { mModel.bindTitle(it) }
    }

    class GridSearchHolder(view: View, productView: SelectableProduct) :
        ProductCoverBinder.ProductViewHolder(view, productView) {
        companion object {
            /**
             * Exposes create as a static method on GridSearchHolder for Java callers.
             */
            @JvmStatic
            fun create(
                inflater: LayoutInflater,
                parent: ViewGroup,
                params: GridSearchParams
            ): GridSearchHolder {
                val itemView = inflater.inflate(R.layout.library_product_grid_search, parent, false)

                itemView.isClickable = true
                itemView.setOnTouchListener(params.touchListener)
                itemView.setOnKeyListener(params.keyListener)

                val productView = itemView.findViewById<LibraryGridSearchProductView>(R.id.product)
                return GridSearchHolder(itemView, productView)
            }
        }

        class GridSearchParams internal constructor(
            val touchListener: View.OnTouchListener?,
            val keyListener: View.OnKeyListener?) {

        }
    }

}
