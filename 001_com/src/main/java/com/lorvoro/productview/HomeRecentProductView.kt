/*
 * Shows one recently used product as a card with cover, badges, a type icon and text, reading
 * progress, a completion date and a status icon. bindChecked hands the card, badge info and check
 * state to a private ProductCoverBinder and lets the binder fill each child view. It then decides
 * from the resulting visibilities whether the type text stays visible. The binder's check listener
 * is added on attach and removed on detach. HomeRecentHolder inflates the card at a caller-given
 * size and background and finds this view inside it; the class is open for subclassing.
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
import androidx.annotation.DrawableRes
import com.bn.nook.model.product.Product
import com.bn.nook.widget.TriBox
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutRes2

open class HomeRecentProductView : FrameLayout, ProductView {
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr)

    /**
     * Each child is resolved by id on first use and kept afterwards. The visibility reads and
     * writes below use ?., so a child absent from the layout is skipped.
     */
    private val mCoverView by lazy { findViewById<ImageView>(IdRes2.cover) }
    private val mCoverBorderView by lazy { findViewById<View>(IdRes2.cover_border) }
    private val mPlaceholderTextView by lazy { findViewById<TextView>(IdRes2.placeholder_text) }
    private val mActionBadgeView by lazy { findViewById<TextView>(IdRes2.action_badge) }
    private val mBadgeView by lazy { findViewById<TextView>(IdRes2.badge) }

    private val mTypeImageView by lazy { findViewById<ImageView>(IdRes2.type_image) }
    private val mTypeTextView by lazy { findViewById<TextView>(IdRes2.type_text) }
    private val mReadingProgressView by lazy { findViewById<ProgressBar>(IdRes2.reading_progress) }
    private val mCompletedDateView by lazy { findViewById<TextView>(IdRes2.completed_date) }
    private val mStatusIconView by lazy { findViewById<ImageView>(IdRes2.status) }
    private val mDownloadProgressView by lazy { findViewById<ImageView>(IdRes2.download_progress) }

    private val binder = ProductCoverBinder()

    override val product: Product
        get() = binder.product

    override var isChecked: Boolean
        get() = binder.isChecked
        set(checked) {
            binder.isChecked = checked
        }

    override fun bindChecked(
        badgeInfo: BadgeInfo,
        checkState: TriBox.CheckState
    ) {
        binder.bindChecked(this, badgeInfo, checkState)
        // No checkbox is passed, so this card has none to bind.
        binder.bindCoverAndAction(
            coverView = mCoverView,
            coverBorderView = mCoverBorderView,
            placeholderTextView = mPlaceholderTextView,
            actionBadgeView = mActionBadgeView,
            downloadProgressView = mDownloadProgressView,
            checkBox = null
        )
        binder.bindCoverStatusAction(mActionBadgeView, mStatusIconView)
        binder.bindBadge(mBadgeView)
        binder.bindTypeIcons(mTypeImageView, null)
        binder.bindTypeText(mTypeTextView)
        // The reading progress bar and the completion-date text go into the download-progress and
        // status-text slots. Their visibility after this call decides the type text below.
        binder.bindDownloadProgressAndHideStatusText(
            downloadProgressView = mReadingProgressView,
            statusTextView = mCompletedDateView,
            hideOriginalStatus = false
        )
        // The type text is hidden while a completion date or reading progress is shown.
        val shouldHideTypeIcons =
            mCompletedDateView?.visibility == View.VISIBLE ||
                mReadingProgressView?.visibility == View.VISIBLE
        mTypeTextView?.visibility = if (shouldHideTypeIcons) View.GONE else View.VISIBLE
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
        mActionBadgeView?.visibility = if (selectable) View.VISIBLE else View.INVISIBLE
    }

    class HomeRecentHolder(
        view: View,
        productView: ProductView
    ) : ProductCoverBinder.ProductViewHolder(view, productView) {
        companion object {
            fun create(
                inflater: LayoutInflater,
                parent: ViewGroup,
                params: HomeRecentParams
            ): HomeRecentHolder {
                // The view is not attached to parent, so layoutParams is generated from parent and
                // can be resized in place below.
                val view = inflater.inflate(LayoutRes2.home_recent_product, parent, false)
                view.isClickable = true
                // A null touch listener clears any touch listener on the root.
                view.setOnTouchListener(params.touchListener)
                view.layoutParams.apply {
                    width = params.width
                    height = params.height
                }
                view.setBackgroundResource(params.backgroundResId)
                val productView = view.findViewById<HomeRecentProductView>(IdRes2.product)
                return HomeRecentHolder(view, productView)
            }
        }

        class HomeRecentParams(
            val width: Int,
            val height: Int,
            @param:DrawableRes @field:DrawableRes val backgroundResId: Int,
            val touchListener: View.OnTouchListener?
        )
    }
}
