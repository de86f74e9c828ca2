/*
 * A library list item shows a product through a ProductCoverBinder and has that binder listen only
 * while the view is attached to a window. bindListener hands the binder this view, the badge info
 * and the check state, then binds the title text view with bindCaption and the author text view
 * with bindTitle. Check state is read from and written to the binder. The view always reports
 * itself selectable. AuthorStackHolder.create inflates the item layout, wires the input listeners,
 * applies the caller's height and wraps the inner product view.
 */
package com.lorvoro.productview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.bn.nook.model.product.Product
import com.bn.nook.widget.TriBox.CheckState
import com.lorvoro.app.lib.R

class LibraryAuthorStackProductView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), SelectableProduct {

    private val model: ProductCoverBinder

    /**
     * Looked up on first use and cached, including a null result when the layout has no such
     * child.
     */
    private val mTitleView: TextView? by lazy { findViewById<TextView>(R.id.title) }

    private val mAuthorView: TextView? by lazy { findViewById<TextView>(R.id.author) }

    override fun bindListener(badgeInfo: BadgeInfo?, checkState: CheckState?) {
        // The fourth argument is fixed at true; the grid view passes its sortByAuthor value in
        // this position.
        model.bindProductView(this, badgeInfo, checkState, true)
        // The view with id title is bound with bindCaption, and the author view below with
        // bindTitle.
        model.bindCaption(mTitleView)
        model.bindTitle(mAuthorView)
    }

    override fun isSelectable(): Boolean = true

    /**
     * Selectability is fixed at true, so the argument is discarded.
     */
    override fun setSelectable(selectable: Boolean) = Unit

    override fun getProduct(): Product? = model.getProduct()

    override fun isChecked(): Boolean = model.isChecked

    override fun setChecked(checked: Boolean) {
        model.setChecked(checked)
    }

    protected override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The binder listens only between attach and detach, so a view that has left the window
        // stops receiving updates.
        model.startListening()
    }

    protected override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        model.stopListening()
    }

    init {
        model = ProductCoverBinder()
    }

    class AuthorStackHolder(view: View, productView: SelectableProduct) : ProductCoverBinder.ProductViewHolder(view, productView) {
        companion object {
            fun create(
                inflater: LayoutInflater,
                parent: ViewGroup,
                params: AuthorStackHolder.AuthorStackParams): AuthorStackHolder {
                val itemView = inflater.inflate(R.layout.library_product_author_stack, parent, false)

                itemView.isClickable = true
                itemView.setOnTouchListener(params.touchListener)
                itemView.setOnKeyListener(params.keyListener)

                val productView =
                    itemView.findViewById<LibraryAuthorStackProductView>(R.id.product)
                // The height is written to the inner product view's existing layout params; if it
                // has none, the height is not applied.
                productView.layoutParams?.height = params.customHeight
                return AuthorStackHolder(itemView, productView)
            }
        }

        /**
         * Carries the listeners and height that create applies; the internal constructor limits
         * who can build it to this module.
         */
        class AuthorStackParams internal constructor(
            private val editMode: Boolean,
            val touchListener: View.OnTouchListener?,
            val keyListener: View.OnKeyListener?,
            val customHeight: Int
        ) {

        }
    }
}
