/*
 * Shows customer reviews read from a Cursor, followed by one trailing status row. Rows below
 * cursor.count are reviews; the row at index cursor.count, or the only row when the cursor is
 * null, becomes a load-more button, spinner or message depending on loadState. Assigning loadState
 * rebinds that status row. Tapping load more asks the listener to refresh and sets loadState to
 * InProgress, so the row turns into a spinner until the owner assigns a new state. All view
 * holders read the adapter's shared cursor, which stays open until closeCursor is called.
 */
package com.lorvoro.lib.shop.productdetails

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.bn.cloud.CloudRequestService
import com.bn.gpb.productinfo.ProductInfo
import com.lorvoro.lib.shop.widget.EllipsizedTextView
import com.lorvoro.lib.shop.widget.ReviewFeedback2

import com.lorvoro.app.lib.R.drawable as DrawableRes2
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutRes2
import com.lorvoro.app.lib.R.string as StringRes2

class ReviewsAdapter(
    val context: Context,
    val productId: Int,
    val cursor: Cursor?,
    val totalCount: Int,
    val serviceManager: CloudRequestService,
    val listener: CustomerReviews.ReviewActionListener
) : RecyclerView.Adapter<ViewHolder>() {

    // Layout height for the loading view item, 0 indicates that no fixed height should be applied.
    public var loadingHeight = 0

    // The spacing between the views
    public var itemSpacing = 0

    // The current state of the recently loaded reviews.
    public var loadState: ProductDetailsUtil.ReviewsLoadingState = if (totalCount < 0) {
        // A negative totalCount starts in Initial; any count of zero or more starts in Success.
        ProductDetailsUtil.ReviewsLoadingState.Initial
    } else {
        ProductDetailsUtil.ReviewsLoadingState.Success
    }
    set(newLoadState) {
        field = newLoadState
        if (cursor == null) {
            notifyItemChanged(0)
        } else {
            // The status row always sits right after the reviews, e.g. 10 cursor rows put it at
            // index 10.
            notifyItemChanged(cursor!!.count)
        }
    }

    /**
     * Nothing in this adapter calls this, so the owner must call it once the list no longer binds
     * rows.
     */
    public fun closeCursor() {
        if (cursor != null) {
            cursor!!.close()
        }
    }

    /**
     * Example: 10 cursor rows with totalCount 25 give 11 items (one load-more row); with
     * totalCount 10 they give exactly 10 and no status row.
     */
    override fun getItemCount(): Int = if (cursor == null) {
        // There is always one view type and that will either be a loading indicator,
        // error indicator, or say "be the first to review this product"
        1
    } else if (totalCount > cursor!!.count) {
        // Extra item for loading more reviews if not all reviews have been loaded yet.
        cursor!!.count + 1
    } else {
        cursor!!.count
    }

    override fun getItemViewType(position: Int): Int {
        if (cursor == null) {
            // Without a cursor, Initial shows the spinner and every other state shows the message
            // row.
            if (loadState != ProductDetailsUtil.ReviewsLoadingState.Initial) {
                return VIEW_TYPE_ERROR
            }
        } else {
            if (position < cursor!!.count) {
                return VIEW_TYPE_REVIEW
            } else if (loadState == ProductDetailsUtil.ReviewsLoadingState.Success) {
                return VIEW_TYPE_LOAD_MORE
            } else if (loadState != ProductDetailsUtil.ReviewsLoadingState.InProgress) {
                return VIEW_TYPE_ERROR
            }
        }
        return VIEW_TYPE_LOADING
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is ReviewsAdapter.ReviewViewHolder) {
            if (cursor != null) {
                // Review holders are only created while a cursor exists, but the check keeps
                // binding from dereferencing a null cursor.
                holder.bind(cursor!!, position)
            }
        } else if (holder is LoadMoreViewHolder) {
            holder.bind()
        } else if (holder is ErrorViewHolder) {
            holder.bind()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        when (viewType) {
            VIEW_TYPE_REVIEW -> return ReviewViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                            LayoutRes2.product_details__customer_review_item_2, parent, false))
            VIEW_TYPE_LOAD_MORE -> return LoadMoreViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                            LayoutRes2.list_load_more, parent, false))
            VIEW_TYPE_ERROR -> return ErrorViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                            LayoutRes2.list_error_loading, parent, false))
            else -> {
                // Any type not matched above, which in practice is VIEW_TYPE_LOADING, gets the
                // spinner layout.
                val itemView = LayoutInflater.from(parent.context).inflate(
                        LayoutRes2.list_loading, parent, false)
                // The inflate call was given the parent, so the view already has layout params to
                // adjust.
                if (loadingHeight > 0) {
                    val lp = itemView.layoutParams
                    lp.height = loadingHeight
                    itemView.layoutParams = lp
                }
                return LoadingViewHolder(itemView)
            }
        }
    }

    inner class ReviewViewHolder(itemView: View) : ViewHolder(itemView) {
        private val posterView = itemView.findViewById<TextView>(IdRes2.poster)
        private val dateView = itemView.findViewById<TextView>(IdRes2.date)
        private val starsView = itemView.findViewById<StarsView>(IdRes2.stars)
        private val typeIcon = itemView.findViewById<ImageView>(IdRes2.image_type)
        private val reviewText = itemView.findViewById<EllipsizedTextView>(IdRes2.review)
        private val headlineView = itemView.findViewById<TextView>(IdRes2.review_headline)
        private val expandButton = itemView.findViewById<TextView>(IdRes2.expand_button)
        private val feedbackView = itemView.findViewById<ReviewFeedback2>(IdRes2.review_feedback)

        private val selfReviewSpace = itemView.findViewById<View>(IdRes2.self_review_space)

        public fun bind(cursor: Cursor, position: Int) {
            val review = CustomReview.fromCursor(cursor, position)

            if (review == null) {
                itemView.visibility = View.INVISIBLE
                return
            }

            posterView.text = review.getDisplayReview(context, productId)
            dateView.text = review.formattedDate
            headlineView.text = review.decodedHeadline
            starsView.setStarDrawables(
                DrawableRes2.bn_ic_rate_star_full,
                DrawableRes2.bn_ic_rate_star_half,
                DrawableRes2.bn_ic_rate_star_outline,
                0, 5)
            starsView.contentDescription = review.ratingText
            starsView.setRating(review.rating)

            // Only ebook and audio reviews get an icon; every other type hides it so a reused row
            // doesn't keep a stale icon.
            val productType = ProductInfo.ProductTypeV1.valueOf(review.productType)
            when (productType) {
                ProductInfo.ProductTypeV1.EBOOK -> {
                    typeIcon?.setImageResource(DrawableRes2.bn_ic_ebook)
                    typeIcon?.visibility = View.VISIBLE
                }
                ProductInfo.ProductTypeV1.AUDIO -> {
                    typeIcon?.setImageResource(DrawableRes2.ic_product_audiobook_new)
                    typeIcon?.visibility = View.VISIBLE
                }
                else -> {
                    typeIcon?.visibility = View.GONE
                }
            }

            // The ellipsize listener shows the expand button only while the text is actually cut
            // off at six lines.
            reviewText.ellipsizedLineCount = 6
            reviewText.setEllipsizeChangedListener { benSelected -> updateExpandVisibility(expandButton, benSelected) }
            reviewText.text = review.decodedReview

            // A row counts as the user's own when the review id equals productId.
            val isMyReview = productId == review.reviewId

            // Tapping the text of one's own review goes to the listener, while other reviews
            // expand in place; the expand button toggles in both cases.
            if (isMyReview) {
                reviewText.setOnClickListener { listener.onReviewsUpdated() }
            } else {
                reviewText.setOnClickListener { toggleExpanded() }
            }
            expandButton.setOnClickListener { toggleExpanded() }

            selfReviewSpace.visibility = if (isMyReview) View.VISIBLE else View.GONE
            feedbackView.visibility = if (isMyReview) View.GONE else View.VISIBLE
            // The feedback view gets the review even when it is hidden for one's own review.
            feedbackView.setReview(review.reviewId, serviceManager)

            // Reapplied on every bind because holders are recycled between positions.
            PdpViewUtils.applyItemSpacing(itemView, itemSpacing)
            itemView.visibility = View.VISIBLE
        }

        private fun toggleExpanded() {
            if (reviewText.isExpanded()) {
                expandButton.text = context.getString(StringRes2.pd_overview_expand)
                expandButton.contentDescription = context.getString(StringRes2.pd_expand_icon)

                val parent: ViewParent = itemView.parent
                if (parent is View) {
                    // The row's top within the RecyclerView plus the RecyclerView's top within its
                    // own parent gives the row's position in that outer parent.
                    val top = parent.top + itemView.top
                    listener.onCountChanged(top)
                }
            } else {
                expandButton.text = context.getString(StringRes2.pd_overview_collapse)
                expandButton.contentDescription = context.getString(StringRes2.pd_collapse_icon)
            }
            val isExpanded = !reviewText.isExpanded()
            reviewText.setExpanded(isExpanded)
        }

        private fun updateExpandVisibility(expandButton: View, shouldShow: Boolean) {
            // INVISIBLE rather than GONE keeps the button's space, so the row's height does not
            // change when ellipsizing changes.
            expandButton.visibility = if (shouldShow) View.VISIBLE else View.INVISIBLE
        }
    }

    inner class LoadingViewHolder(itemView: View) : ViewHolder(itemView)

    inner class LoadMoreViewHolder(itemView: View) : ViewHolder(itemView) {
        private val loadMoreButton = itemView.findViewById<View>(IdRes2.load_more)

        fun bind() {
            // This row only exists when a cursor is present, so there is nothing to bind
            // otherwise.
            if (cursor == null) {
                return
            }
            // A non-empty cursor reports totalCount to the listener; an empty one hides the button
            // and reports 0.
            if (cursor!!.count > 0) {
                loadMoreButton.isEnabled = true
                loadMoreButton.visibility = View.VISIBLE
                listener.onTypeChanged(totalCount)
            } else {
                loadMoreButton.isEnabled = false
                loadMoreButton.visibility = View.GONE
                listener.onTypeChanged(cursor!!.count)
            }

            loadMoreButton.setOnClickListener{ view -> onLoadMoreClick(view) }
        }

        private fun onLoadMoreClick(view: View) {
            listener.onRefreshRequested()
            // Disabling the button stops repeat taps while the request is pending.
            loadMoreButton.isEnabled = false
            // With InProgress, getItemViewType turns this row into a spinner when it is rebound.
            loadState = ProductDetailsUtil.ReviewsLoadingState.InProgress
            notifyItemChanged(cursor!!.count)
        }
    }

    inner class ErrorViewHolder(itemView: View) : ViewHolder(itemView) {
        private val messageView = itemView.findViewById<TextView>(IdRes2.textView)

        fun bind() {
            // A total of zero means there are no reviews, so the message invites a first review
            // instead of reporting a failure.
            if (totalCount == 0) {
                messageView.text = context.getString(StringRes2.pd_be_the_first_to_review)
            } else {
                messageView.text = context.getString(StringRes2.loading_error)
            }
        }
    }

    /**
     * View type ids returned by getItemViewType; onCreateViewHolder builds the spinner for any id
     * it does not match.
     */
    companion object {
        private const val VIEW_TYPE_REVIEW = 0
        private const val VIEW_TYPE_LOADING = 1
        private const val VIEW_TYPE_LOAD_MORE = 2
        private const val VIEW_TYPE_ERROR = 3
    }
}
