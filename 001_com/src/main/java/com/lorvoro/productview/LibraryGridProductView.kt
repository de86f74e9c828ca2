/*
 * A base grid cell for a library product keeps one ProductCoverBinder, mModel, that binds every
 * child view. The child views are looked up lazily and may be null when a layout omits them.
 * bindListener runs a fixed order: the product view first, then cover views, status label, type
 * icons, type text and download progress. After that it chooses the type text's visibility from
 * the progress views, then binds the description and finally the checkbox. Subclasses call
 * super.bindListener before binding their extra views, and can override sortByAuthor to change the
 * flag passed to the binder. The binder listens only while the view is attached.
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
import com.bn.nook.model.product.Product
import com.bn.nook.widget.TriBox
import com.bn.nook.widget.TriBox.CheckState
import com.lorvoro.app.lib.R

open class LibraryGridProductView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), SelectableProduct {


    /**
     * Protected so subclasses can bind their own extra views through the same binder.
     */
    protected val mModel = ProductCoverBinder()

    /**
     * Each lookup runs once on first access and caches its result, a null one included, so a child
     * added later is never found.
     */
    private val mCoverView: ImageView? by lazy { findViewById<ImageView>(R.id.cover) }
    private val mCoverBorderView: View? by lazy { findViewById<View>(R.id.cover_border) }
    private val mPlaceholderTextView: TextView? by lazy { findViewById<TextView>(R.id.placeholder_text) }
    private val mActionBadgeView: TextView? by lazy { findViewById<TextView>(R.id.action_badge) }
    private val mBadgeView: TextView? by lazy { findViewById<TextView>(R.id.badge) }
    private val mType1ImageView: ImageView? by lazy { findViewById<ImageView>(R.id.type1_image) }
    private val mType2ImageView: ImageView? by lazy { findViewById<ImageView>(R.id.type2_image) }
    private val mTypeTextView: TextView? by lazy { findViewById<TextView>(R.id.type_text) }
    private val mReadingProgressView: ProgressBar? by lazy { findViewById<ProgressBar>(R.id.reading_progress) }
    private val mCompletedDateView: TextView? by lazy { findViewById<TextView>(R.id.completed_date) }
    private val mStatusIconView: ImageView? by lazy { findViewById<ImageView>(R.id.status) }
    private val mIssueDateView: TextView? by lazy { findViewById<TextView>(R.id.date) }
    private val mDownloadProgressView: ImageView? by lazy { findViewById<ImageView>(R.id.download_progress) }
    private val mCheckBox: TriBox? by lazy { findViewById<TriBox>(R.id.checkbox) }

    override fun bindListener(badgeInfo: BadgeInfo?, checkState: CheckState?) {
        // Reading sortByAuthor here lets a subclass override change this call without overriding
        // bindListener.
        mModel.bindProductView(this, badgeInfo, checkState, sortByAuthor)
        mModel.bindViews(
            mCoverView,
            mCoverBorderView,
            mPlaceholderTextView,
            mActionBadgeView,
            mDownloadProgressView,
            mCheckBox)
        mModel.bindCover(mActionBadgeView, mStatusIconView)
        mModel.bindStatusLabel(mBadgeView)
        mModel.bindTypeIcons(mType1ImageView, mType2ImageView)
        mModel.bindTypeText(mTypeTextView)
        // The third argument is always false for grid cells.
        mModel.bindDownloadProgress(mReadingProgressView, mCompletedDateView, false)
        // The type text is hidden while a completed date or reading progress is shown
        mTypeTextView?.visibility = if (mCompletedDateView?.visibility != View.VISIBLE && mReadingProgressView?.visibility != View.VISIBLE)
            View.VISIBLE
        else
            View.GONE
        mModel.bindDescription(mIssueDateView)

        // The checkbox is bound last and is given the cover view along with it.
        mModel.bindCheckBox(mCheckBox, mCoverView)
    }

    /**
     * Reports false even though setSelectable still toggles the action badge.
     */
    override fun isSelectable(): Boolean = false

    override fun setSelectable(selectable: Boolean) {
        // INVISIBLE rather than GONE keeps the badge's space in the layout, so toggling it does
        // not shift the cover.
        mActionBadgeView?.visibility = if (selectable) View.VISIBLE else View.INVISIBLE
    }

    open val sortByAuthor: Boolean
        get() = false

    override fun getProduct(): Product? = mModel.getProduct()

    fun getStatusIconView(): View? {
        return mStatusIconView
    }

    override fun isChecked(): Boolean = mModel.isChecked

    override fun setChecked(checked: Boolean) {
        // The checkbox is rebound right after the state change so it updates without a full
        // bindListener pass.
        mModel.setChecked(checked)
        mModel.bindCheckBox(mCheckBox, mCoverView)
    }

    protected override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mModel.startListening()
    }

    protected override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mModel.stopListening()
    }

    class GridHolder(view: View, productView: SelectableProduct) :
        ProductCoverBinder.ProductViewHolder(view, productView) {
        companion object {
            fun create(
                inflater: LayoutInflater,
                parent: ViewGroup,
                params: GridHolder.GridParams
            ): GridHolder {
                // Inflating with attachToRoot false gives the item layout params from the parent
                // without adding it to the parent.
                val itemView = inflater.inflate(R.layout.library_product_grid, parent, false)

                itemView.isClickable = true
                itemView.setOnTouchListener(params.touchListener)
                itemView.setOnKeyListener(params.keyListener)

                val productView = itemView.findViewById<LibraryGridProductView>(R.id.product)
                return GridHolder(itemView, productView)
            }
        }

        /**
         * Holds the listeners that create attaches to the item view.
         */
        class GridParams internal constructor(
            private val editMode: Boolean,
            val touchListener: View.OnTouchListener?,
            val keyListener: View.OnKeyListener?)
    }
}
