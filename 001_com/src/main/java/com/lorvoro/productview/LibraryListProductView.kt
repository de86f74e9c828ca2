/*
 * A library list row that shows a product's cover, badges, text, type, progress and checkbox,
 * handing the binding of each child view to a ProductCoverBinder it owns. Child views are found by
 * id lazily and any of them may be absent, so the binder receives nullable views. bindListener
 * binds everything in a fixed order, then sets the narrator and type label visibility from what
 * the binder left visible. The presenter listens only while the view is attached to a window.
 * ProductHolder.create inflates a row, attaches the caller's listeners, and sends more button and
 * status icon clicks to the caller's ProductTouchListener.
 */
package com.lorvoro.productview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.library.ProductTouchListener
import com.bn.nook.model.product.Product
import com.bn.nook.widget.TriBox
import media.MediaType
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutRes2

open class LibraryListProductView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), SelectableProduct {
  /**
   * Each child view is looked up by id on first access and cached; a lookup that finds nothing
   * stays null, so every use is null-checked.
   */
  private val mCoverView: ImageView? by lazy { findCoverView(this) }
  private val mCoverBorderView: View? by lazy { findCoverBorderView(this) }
  private val mPlaceholderTextView: TextView? by lazy { findPlaceholderTextView(this) }
  private val mActionBadgeView: TextView? by lazy { findActionBadgeView(this) }
  private val mBadgeView: TextView? by lazy { findBadgeView(this) }
  private val mTitleView: TextView? by lazy { findTitleView(this) }
  private val mAuthorView: TextView? by lazy { findAuthorView(this) }
  private val mNarratorLayout: View? by lazy { findNarratorLayout(this) }
  private val mNarratorView: TextView? by lazy { findNarratorView(this) }
  private val mAnnotationLayout: View? by lazy { findAnnotationLayout(this) }
  private val mAnnotationCountView: TextView? by lazy { findAnnotationCountView(this) }
  private val mType1ImageView: ImageView? by lazy { findType1ImageView(this) }
  private val mType2ImageView: ImageView? by lazy { findType2ImageView(this) }
  private val mTypeTextView: TextView? by lazy { findTypeTextView(this) }
  private val mReadingProgressView: ProgressBar? by lazy { findReadingProgressView(this) }
  private val mCompletedDateView: TextView? by lazy { findCompletedDateView(this) }
  private val mStatusIconView: ImageView? by lazy { findStatusIconView(this) }
  private val mMoreButton: View? by lazy { findMoreButton(this) }
  private val mDownloadProgressView: ImageView? by lazy { findDownloadProgressView(this) }
  private val mCheckBox: TriBox? by lazy { findCheckBox(this) }
  /**
   * Holds the bound product and checked state behind getProduct and isChecked; created once per
   * view and reused on every rebind.
   */
  private val presenter = ProductCoverBinder()

  /**
   * Passed to bindProductView; the author subclass returns true.
   */
  open fun getSortByAuthor(): Boolean {
    return false
  }

  /**
   * startListening and stopListening are paired with attach and detach, so listening lasts only
   * while the row is in a window.
   */
  protected override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    presenter.startListening()
  }

  protected override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    presenter.stopListening()
  }

  /**
   * Called for each rebind; later steps read the visibility that earlier bind calls set, so the
   * order of calls matters.
   */
  override fun bindListener(badgeInfo: BadgeInfo?, mode: TriBox.CheckState?) {
    presenter.bindProductView(this, badgeInfo, mode, getSortByAuthor())
    presenter.bindViews(
      mCoverView,
      mCoverBorderView,
      mPlaceholderTextView,
      mActionBadgeView,
      mDownloadProgressView,
      mCheckBox,
      mBadgeView
    )
    presenter.bindCover(mActionBadgeView, mStatusIconView)
    presenter.bindStatusLabel(mBadgeView)
    presenter.bindCaption(mTitleView)
    presenter.bindTitle(mAuthorView)
    presenter.bindAudiobookLabel(mNarratorView)
    // Runs after bindAudiobookLabel so it sees the narrator view's new state: the layout is
    // VISIBLE (0) only when the narrator view exists and is VISIBLE, otherwise GONE (8), including
    // when the narrator view is missing.
    if (mNarratorLayout != null) {
      val narratorViewVisible: Boolean =
        if (this.mNarratorView == null || this.mNarratorView!!.visibility != 0) {
          false
        } else {
          true
        }
      mNarratorLayout!!.visibility = if (narratorViewVisible) 0 else 8
    }
    presenter.bindDownloadBadge(mAnnotationLayout, mAnnotationCountView)
    presenter.bindTypeIcons(mType1ImageView, mType2ImageView)
    presenter.bindTypeText(mTypeTextView)
    // The trailing true goes to the binder; the progress bar and completed date visibility it sets
    // feeds the type label check below.
    presenter.bindDownloadProgress(mReadingProgressView, mCompletedDateView, true)
    // The type label is hidden when the type icon is gone or when progress or a completion date is shown.
    val showType: Boolean =
      if (this.mType1ImageView != null && this.mType1ImageView!!.visibility == 8) {
        false
      } else if (this.mCompletedDateView != null && this.mCompletedDateView!!.visibility == 0) {
        false
      } else {
        (this.mReadingProgressView == null || this.mReadingProgressView!!.visibility != 0)
      }
    // This overrides whatever visibility bindTypeText gave the label. Example: icon visible,
    // completed date not VISIBLE and progress bar VISIBLE gives showType false, so the label goes
    // GONE; with no progress bar it stays VISIBLE.
    if (mTypeTextView != null) {
      mTypeTextView!!.visibility = if (showType) 0 else 8
    }
    presenter.bindAudioVisibility(mMoreButton)
    presenter.bindCheckBox(mCheckBox, mCoverView)
  }

  /**
   * Always false, whatever setSelectable was given; setSelectable only changes the action badge.
   */
  override fun isSelectable(): Boolean {
    return false
  }

  override fun setSelectable(selectable: Boolean) {
    if (mActionBadgeView != null) {
      // Deselecting uses INVISIBLE (4) rather than GONE, so the action badge keeps its space in
      // the layout.
      mActionBadgeView!!.visibility = if (selectable) 0 else 4
    }
  }

  fun getMoreButton(): View? {
    return mMoreButton
  }

  override fun getProduct(): Product? {
    return presenter.getProduct()
  }

  fun getStatusIconView(): ImageView? {
    return mStatusIconView
  }

  override fun isChecked(): Boolean {
    return presenter.isChecked
  }

  /**
   * Stores the state in the presenter, then rebinds the checkbox and cover at once so the row
   * shows it without a full bindListener.
   */
  override fun setChecked(checked: Boolean) {
    presenter.setChecked(checked)
    presenter.bindCheckBox(mCheckBox, mCoverView)
  }

  /**
   * Holder for a plain list row; its factory matches the author row's but also wires the status
   * icon.
   */
  class ProductHolder(
    view: View,
    productView: SelectableProduct,
  ) : ProductCoverBinder.ProductViewHolder(view, productView) {
    /**
     * Carries the listeners that create attaches to each inflated row; the touch listener also
     * handles more and status icon clicks when it is a ProductTouchListener.
     */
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
      @JvmStatic
      fun create(inflater: LayoutInflater, parent: ViewGroup, params: Params): ProductHolder {
        val layout: View =
          inflater.inflate(LayoutRes2.library_product_list, parent, false)
        layout.setClickable(true)
        layout.setOnTouchListener(params.touchListener)
        layout.setOnKeyListener(params.keyListener)
        // The layout must contain a LibraryListProductView with id product; the cast throws
        // otherwise.
        val productView: LibraryListProductView =
          layout.findViewById<View?>(IdRes2.product) as LibraryListProductView
        val moreButton: View? = productView.mMoreButton
        if (moreButton != null) {
          moreButton.setOnClickListener { v -> onMoreClicked(params, productView, v) }
        }
        // Status icon clicks are handled only when the layout has a status icon.
        val statusIconView: ImageView? = productView.mStatusIconView
        if (statusIconView != null) {
          statusIconView.setOnClickListener { v -> onStatusIconClicked(params, productView, v) }
        }
        return ProductHolder(layout, productView)
      }

      private fun onMoreClicked(
        params: Params,
        productView: LibraryListProductView,
        view: View
      ) {
        val productTouchListener: ProductTouchListener? =
          params.touchListener as? ProductTouchListener
        if (productTouchListener != null) {
          productTouchListener.setProductView(productView)
          productTouchListener.showProductMenu()
        }
      }

      /**
       * Picks one listener action: onDownload while the product is downloading, onInstall when the
       * status icon's content description equals archived, and onOpen in every other case,
       * including a missing icon or description. Nothing happens unless the touch listener is a
       * ProductTouchListener.
       */
      private fun onStatusIconClicked(
        params: Params,
        productView: LibraryListProductView,
        view: View
      ) {
        val productTouchListener: ProductTouchListener? =
          params.touchListener as? ProductTouchListener
        if (productTouchListener != null) {
          val product: Product? = productView.getProduct()
          if (product != null && product.isDownloading()) {
            productTouchListener.listener.onDownload(productView.getProduct())
          } else {
            val statusIconView: ImageView? =
              productView.mStatusIconView
            if (statusIconView == null || statusIconView.getContentDescription() == null || !statusIconView.getContentDescription()
                .equals("archived")
            ) {
              productTouchListener.listener.onOpen(productView.getProduct(), null, true)
            } else {
              val product2: Product? = productView.getProduct()
              // The third argument is true only when the product is non-null, not borrowed past
              // expiration, openable by the user, not a sample, and either not restricted or
              // streaming is allowed; for example, a restricted product with streaming disallowed
              // gets false.
              productTouchListener.listener.onInstall(
                productView.getProduct(),
                null,
                if ((product2 == null || !product2.isRestrictedProduct() || MediaType.isStreamingAllowed(productView.getContext())) && product2 != null && !product2.isBorrowedPastExpiration() && product2.isUserOpenable(productView.getContext()) && !product2.isSample()
                ) true else false,
                true
              )
            }
          }
        }
      }
    }
  }

  /**
   * Each finder searches this view's subtree by id and returns null when no child has that id.
   */
  companion object {
    private fun findCoverView(view: LibraryListProductView): ImageView? {
      return view.findViewById<ImageView?>(IdRes2.cover)
    }

    private fun findCoverBorderView(view: LibraryListProductView): View? {
      return view.findViewById<View?>(IdRes2.cover_border)
    }

    private fun findPlaceholderTextView(view: LibraryListProductView): TextView? {
      return view.findViewById<TextView?>(IdRes2.placeholder_text)
    }

    private fun findActionBadgeView(view: LibraryListProductView): TextView? {
      return view.findViewById<TextView?>(IdRes2.action_badge)
    }

    private fun findBadgeView(view: LibraryListProductView): TextView? {
      return view.findViewById<TextView?>(IdRes2.badge)
    }

    private fun findStatusIconView(view: LibraryListProductView): ImageView? {
      return view.findViewById<ImageView?>(IdRes2.status)
    }

    private fun findTitleView(view: LibraryListProductView): TextView? {
      return view.findViewById<TextView?>(IdRes2.title)
    }

    private fun findAuthorView(view: LibraryListProductView): TextView? {
      return view.findViewById<TextView?>(IdRes2.author)
    }

    private fun findNarratorLayout(view: LibraryListProductView): View? {
      return view.findViewById<View?>(IdRes2.narrator_layout)
    }

    private fun findNarratorView(view: LibraryListProductView): TextView? {
      return view.findViewById<TextView?>(IdRes2.narrator)
    }

    private fun findAnnotationLayout(view: LibraryListProductView): View? {
      return view.findViewById<View?>(IdRes2.annotation_layout)
    }

    private fun findAnnotationCountView(view: LibraryListProductView): TextView? {
      return view.findViewById<TextView?>(IdRes2.annotation_count)
    }

    private fun findType1ImageView(view: LibraryListProductView): ImageView? {
      return view.findViewById<ImageView?>(IdRes2.type1_image)
    }

    private fun findType2ImageView(view: LibraryListProductView): ImageView? {
      return view.findViewById<ImageView?>(IdRes2.type2_image)
    }

    private fun findTypeTextView(view: LibraryListProductView): TextView? {
      return view.findViewById<TextView?>(IdRes2.type_text)
    }

    private fun findReadingProgressView(view: LibraryListProductView): ProgressBar? {
      return view.findViewById<ProgressBar?>(IdRes2.reading_progress)
    }

    private fun findCompletedDateView(view: LibraryListProductView): TextView? {
      return view.findViewById<TextView?>(IdRes2.completed_date)
    }

    private fun findMoreButton(view: LibraryListProductView): View? {
      return view.findViewById<View?>(IdRes2.more)
    }

    private fun findDownloadProgressView(view: LibraryListProductView): ImageView? {
      return view.findViewById<ImageView?>(IdRes2.download_progress)
    }

    private fun findCheckBox(view: LibraryListProductView): TriBox? {
      return view.findViewById<TriBox?>(IdRes2.checkbox)
    }
  }
}
