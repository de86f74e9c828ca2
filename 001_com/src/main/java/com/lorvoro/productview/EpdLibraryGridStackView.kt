/*
 * Shows one library product as a grid cell with cover, name, action badge and checkbox, and lets
 * the checked state be changed from outside. bindListener hands the cell, badge info and check
 * state to a private ProductCoverBinder, then binds the child views in order, ending with the
 * checkbox. setChecked updates the binder and rebinds only the checkbox and cover. The binder
 * starts listening when the cell attaches and stops when it detaches. LibraryGridHolder inflates
 * the cell and sets the caller's touch and key listeners on its root.
 */
package com.lorvoro.productview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bn.nook.model.product.Product
import com.bn.nook.widget.TriBox
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutRes2

class EpdLibraryGridStackView : FrameLayout, SelectableProduct {
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr)

    private val mCoverView by lazy { findViewById<ImageView>(IdRes2.cover) }
    private val mActionBadgeView by lazy { findViewById<TextView>(IdRes2.action_badge) }
    private val mNameView by lazy { findViewById<TextView>(IdRes2.name) }
    private val mCheckBox by lazy { findViewById<TriBox>(IdRes2.checkbox) }

    private val binder = ProductCoverBinder()

    override fun getProduct(): Product? = binder.getProduct()

    override fun isChecked(): Boolean = binder.isChecked

    override fun setChecked(checked: Boolean) {
        binder.setChecked(checked)
        // Setting the checked state also rebinds the checkbox and cover, so the change shows
        // at once without a full bindListener.
        binder.bindCheckBox(mCheckBox, mCoverView)
    }

    override fun bindListener(
        badgeInfo: BadgeInfo?,
        checkState: TriBox.CheckState?
    ) {
        binder.bindProductView(this, badgeInfo, checkState)
        // This cell has no cover line, placeholder text or progress view, so those slots receive
        // null.
        binder.bindViews(
            cover = mCoverView,
            coverLine = null,
            textView = null,
            actionBadgeView = mActionBadgeView,
            progressView = null,
            checkBox = mCheckBox
        )
        binder.bindCover(mActionBadgeView, null)
        binder.bindCaption(mNameView)
        // The checkbox and cover pair is bound last, and setChecked repeats just this step.
        binder.bindCheckBox(mCheckBox, mCoverView)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        binder.startListening()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        binder.stopListening()
    }

    override fun isSelectable(): Boolean {
        return false
    }

    override fun setSelectable(selectable: Boolean) {
        mActionBadgeView?.visibility = if (selectable) View.VISIBLE else View.INVISIBLE
    }


    class LibraryGridHolder(
        view: View,
        productView: SelectableProduct
    ) : ProductCoverBinder.ProductViewHolder(view, productView) {
        companion object {
            fun create(
                inflater: LayoutInflater,
                parent: ViewGroup,
                params: LibraryGridParams
            ): LibraryGridHolder {
                val view = inflater.inflate(LayoutRes2.epd_library_grid_stack, parent, false)
                // The root is marked clickable so it takes touch events. A null touch or key
                // listener passed here clears any listener of that kind on the root.
                view.isClickable = true
                view.setOnTouchListener(params.touchListener)
                view.setOnKeyListener(params.keyListener)
                // The product view is a child of the inflated root, so the holder is given both.
                val productView = view.findViewById<EpdLibraryGridStackView>(IdRes2.product)
                return LibraryGridHolder(view, productView)
            }
        }

        class LibraryGridParams(
            private val isEditMode: Boolean,
            val touchListener: View.OnTouchListener?,
            val keyListener: View.OnKeyListener?
        )
    }
}
