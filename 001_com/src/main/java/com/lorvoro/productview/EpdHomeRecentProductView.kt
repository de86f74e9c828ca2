/*
 * Shows one product as a cover tile whose width is derived from its height. Each child view is
 * looked up lazily by id and handed, with the tile itself, to a private ProductCoverBinder.
 * bindChecked runs the binder calls in a fixed order, starting with the one that gives the binder
 * this view, its badge info and its check state. The binder's check listener is added on attach
 * and removed on detach. The nested ViewHolder inflates the layout and finds this view inside it.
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

class EpdHomeRecentProductView : FrameLayout, ProductView {
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : super(context, attrs, defStyleAttr)

    /**
     * Each lookup runs on first access, after the layout has added the children, and the result is
     * then kept for the life of the view.
     */
    private val mCoverView by lazy { findViewById<ImageView>(IdRes2.cover) }
    private val mCoverBorderView by lazy { findViewById<View>(IdRes2.cover_border) }
    private val mPlaceholderTextView by lazy { findViewById<TextView>(IdRes2.placeholder_text) }
    private val mActionBadgeView by lazy { findViewById<TextView>(IdRes2.action_badge) }
    private val mBadgeView by lazy { findViewById<TextView>(IdRes2.badge) }
    private val mDownloadProgressView by lazy { findViewById<ImageView>(IdRes2.download_progress) }

    private val binder = ProductCoverBinder()

    override val product: Product
        get() = binder.product

    override var isChecked: Boolean
        get() = binder.isChecked
        set(checked) {
            binder.isChecked = checked
        }

    fun bindUnchecked(badgeInfo: BadgeInfo) = bindChecked(badgeInfo, TriBox.CheckState.UNCHECKED)

    override fun bindChecked(
        badgeInfo: BadgeInfo,
        checkState: TriBox.CheckState
    ) {
        // This runs first and hands the binder this view, the badge info and the check state; the
        // calls that follow fill the child views.
        binder.bindChecked(this, badgeInfo, checkState)
        binder.bindCoverAndAction(
            coverView = mCoverView,
            coverBorderView = mCoverBorderView,
            placeholderTextView = mPlaceholderTextView,
            actionBadgeView = mActionBadgeView,
            downloadProgressView = mDownloadProgressView
        )
        binder.bindCoverAction(mActionBadgeView)
        binder.bindBadge(mBadgeView)
        binder.setCoverClickListener(mCoverView)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        binder.addCheckListener()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        binder.removeCheckListener()
    }

    override fun isSelectable(): Boolean {
        return false
    }

    override fun setSelectable(selectable: Boolean) {
        // INVISIBLE rather than GONE keeps the badge's space in the layout, so showing or hiding
        // it does not move the other children.
        mActionBadgeView?.visibility = if (selectable) View.VISIBLE else View.INVISIBLE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width follows the height at a fixed cover aspect ratio.
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The int height divided by the float ratio is truncated. For example, a height of 301 px
        // gives 200.67, so the width is 200; both sizes are then forced with EXACTLY.
        val width = (height / HEIGHT_TO_WIDTH_RATIO).toInt()
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }

    class ViewHolder(
        view: View,
        productView: ProductView
    ) : ProductCoverBinder.ProductViewHolder(view, productView) {
        companion object {
            @JvmStatic
            fun create(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
                // The parent is not attached to here; it only supplies the generated layout
                // parameters.
                val view = inflater.inflate(LayoutRes2.epd_home_recent_product, parent, false)
                val productView = view.findViewById<EpdHomeRecentProductView>(IdRes2.product)
                return ViewHolder(view, productView)
            }
        }
    }

    companion object {
        private const val HEIGHT_TO_WIDTH_RATIO = 1.5f
    }
}
