/*
 * A library list row that has the cover binder sort by author, plus a holder factory that inflates
 * the author row layout and attaches the caller's listeners to it. The factory also routes clicks
 * on the row's more button to the product menu through the caller's touch listener.
 */
package com.lorvoro.productview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.library.ProductTouchListener
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutRes2

class LibraryListAuthorProductView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
) : LibraryListProductView(context, attrs, defStyleAttr), SelectableProduct {
  /**
   * Resolved by id on first access and cached; null when the layout has no more button, in which
   * case no click handler is set.
   */
  private val mMoreButton: View? by lazy { findMoreButton(this) }

  /**
   * Passed to the presenter's bindProductView on every bindListener call made by the parent class.
   */
  override fun getSortByAuthor(): Boolean {
    return true
  }

  class AuthorHolder(
    view: View,
    productView: SelectableProduct,
  ) : ProductCoverBinder.ProductViewHolder(view, productView) {
    class Params(isEditMode: Boolean, touchListener: View.OnTouchListener?, keyListener: View.OnKeyListener?) {
      private val isEditMode: Boolean
      val touchListener: View.OnTouchListener?
      val keyListener: View.OnKeyListener?

      init {
        this.isEditMode = isEditMode
        this.touchListener = touchListener
        this.keyListener = keyListener
      }
    }

    companion object Factory {
      fun create(inflater: LayoutInflater, parent: ViewGroup, params: Params): AuthorHolder {
        val layout: View =
          inflater.inflate(LayoutRes2.library_product_list_author, parent, false)
        layout.setClickable(true)
        layout.setOnTouchListener(params.touchListener)
        layout.setOnKeyListener(params.keyListener)
        // The inflated layout must hold a LibraryListAuthorProductView with id product; otherwise
        // this cast throws.
        val productView: LibraryListAuthorProductView =
          layout.findViewById<View?>(IdRes2.product) as LibraryListAuthorProductView
        val moreButton: View? = productView.mMoreButton
        if (moreButton != null) {
          moreButton.setOnClickListener { v -> onMoreClicked(params, productView, v) }
        }
        return AuthorHolder(layout, productView)
      }

      private fun onMoreClicked(
        params: Params,
        productView: LibraryListAuthorProductView,
        view: View
      ) {
        // Nothing happens unless the touch listener from Params is also a ProductTouchListener;
        // the product view is set before the menu is shown so the menu acts on this row.
        val productTouchListener: ProductTouchListener? =
          params.touchListener as? ProductTouchListener
        if (productTouchListener != null) {
          productTouchListener.setProductView(productView)
          productTouchListener.showProductMenu()
        }
      }
    }
  }

  companion object {
    private fun findMoreButton(view: LibraryListAuthorProductView): View? {
      return view.findViewById<View?>(IdRes2.more)
    }
  }
}
