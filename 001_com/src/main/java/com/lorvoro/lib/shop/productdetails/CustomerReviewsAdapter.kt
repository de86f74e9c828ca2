/*
 * Shows a list of customer reviews read from a cursor, plus one footer row whenever the cursor is
 * missing or the known total exceeds the rows it holds. What the footer row shows depends on
 * retrieveState: a load-more button after success, a loading row while in progress, and an error
 * or empty message otherwise. Tapping load more asks the listener for more reviews and switches
 * the state to InProgress, which rebinds the footer as a loading row. Review rows start collapsed
 * to six lines, with an expand button shown only while the text is ellipsized. The owner calls
 * release to close the cursor.
 */
package com.lorvoro.lib.shop.productdetails

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bn.cloud.BnCloudRequestSvcManager
import com.lorvoro.app.lib.R
import com.lorvoro.lib.shop.widget.EllipsizedTextView
import com.lorvoro.lib.shop.widget.ReviewFeedback2

class CustomerReviewsAdapter(
    val context: Context,
    val selfReviewId: Int,
    val cursor: Cursor?,
    val totalCount: Int,
    val bncrSvcManager: BnCloudRequestSvcManager,
    val listener: ExpandedCustomerReviewsView2.OnActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val TYPE_ITEM = 0
        private const val TYPE_LOADING = 1
        private const val TYPE_MORE = 2
        private const val TYPE_ERROR = 3
    }

    var reviewMargin: Int = 0
    /**
     * A negative totalCount means the count is not known yet, so the state starts at Initial; zero
     * or more starts at Success.
     */
    var retrieveState: ProductDetailsUtil.ReviewsLoadingState = if (totalCount < 0) {
        ProductDetailsUtil.ReviewsLoadingState.Initial
    } else {
        ProductDetailsUtil.ReviewsLoadingState.Success
    }
        set(value) {
            // Position cursor.count is the footer row; with no cursor the only row is position 0,
            // so each state change redraws exactly the row that reflects it.
            field = value
            cursor?.let { cursor ->
                notifyItemChanged(cursor.count)
            } ?: notifyItemChanged(0)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ITEM -> {
                ReviewViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.product_details__customer_review_item_2,
                            parent,
                            false
                        )
                )
            }
            TYPE_MORE -> {
                MoreViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_load_more, parent, false)
                )
            }
            TYPE_ERROR -> {
                ErrorViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_error_loading, parent, false)
                )
            }
            else -> {
                LoadingViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_loading, parent, false)
                )
            }
        }
    }

    /**
     * With 10 cursor rows and totalCount 25 this gives 11 (10 reviews plus a footer); with
     * totalCount 10, or a negative totalCount, it gives 10. With no cursor it gives 1, a single
     * status row.
     */
    override fun getItemCount(): Int = cursor?.let {
        if (totalCount > it.count) {
            it.count + 1
        } else {
            it.count
        }
    } ?: 1

    /**
     * Positions below the cursor count are reviews; the single row after them takes its type from
     * retrieveState.
     */
    override fun getItemViewType(position: Int): Int {
        cursor?.let {
            return if (position < it.count) {
                TYPE_ITEM
            } else if (retrieveState == ProductDetailsUtil.ReviewsLoadingState.Success) {
                TYPE_MORE
            } else if (retrieveState == ProductDetailsUtil.ReviewsLoadingState.InProgress) {
                TYPE_LOADING
            } else {
                TYPE_ERROR
            }
        } ?: return if (retrieveState == ProductDetailsUtil.ReviewsLoadingState.Initial) {
            TYPE_LOADING
        } else {
            TYPE_ERROR
        }
    }

    /**
     * LoadingViewHolder has nothing to fill in, so it has no branch here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ReviewViewHolder -> cursor?.let { holder.bind(it, position) }
            is MoreViewHolder -> holder.bind()
            is ErrorViewHolder -> holder.bind()
        }
    }

    /**
     * The adapter reads from this cursor while binding, so nothing should be bound after release.
     */
    fun release() {
        cursor?.let { it.close() }
    }

    /**
     * Holders are recycled, so bind sets every view it uses rather than relying on what a previous
     * review left behind.
     */
    inner class ReviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val poster: TextView = itemView.findViewById(R.id.poster)
        private val date: TextView = itemView.findViewById(R.id.date)
        private val rating: StarsView = itemView.findViewById(R.id.stars)
        private val review: EllipsizedTextView = itemView.findViewById(R.id.review)
        private val headline: TextView = itemView.findViewById(R.id.review_headline)
        internal val expand: TextView = itemView.findViewById(R.id.expand_button)
        private val reviewFeedback: ReviewFeedback2 = itemView.findViewById(R.id.review_feedback)
        private val selfReviewSpace: View = itemView.findViewById(R.id.self_review_space)

        init {
            // Attached once when the holder is created, before any text is set, so the ellipsis
            // check for each bound text updates the expand button.
            this.review.addOnEllipsizedChangeListener(object :
                EllipsizedTextView.OnEllipsizedChangeListener {
                override fun onEllipsizedChange(ellipsized: Boolean) {
                    expand.visibility = if (ellipsized) View.VISIBLE else View.INVISIBLE
                }
            })
        }

        /**
         * If no review can be built for this position, the row is hidden but keeps its space, so
         * the following rows stay at their positions.
         */
        fun bind(cursor: Cursor, position: Int) {
            val review = CustomReview.fromCursor(cursor, position)
            if (review == null) {
                itemView.visibility = View.INVISIBLE
                return
            }

            poster.text = review.getPosterWithIdentity(context, selfReviewId)
            date.text = review.postDate
            headline.text = review.reviewHeadline
            rating.setStyle(
                R.drawable.bn_ic_rate_star_full,
                R.drawable.bn_ic_rate_star_half,
                R.drawable.bn_ic_rate_star_outline,
                0,
                5
            )
            rating.contentDescription = review.ratingDescription
            rating.setRating(review.ratingScore.toFloat())
            // A recycled holder may still be expanded from an earlier review, so the collapsed
            // six-line state and the expand label are restored before the new text is set.
            this.review.setEllipsizedLineCount(6)
            this.review.setExpanded(false)
            expand.text = context.getString(R.string.pd_overview_expand)
            expand.contentDescription = context.getString(R.string.pd_expand_icon)
            this.review.text = review.reviewContent
            // On the user's own review, a tap on the text opens editing instead of expanding, the
            // feedback controls are hidden, and the spacer is shown instead.
            val isSelfReview = selfReviewId == review.reviewId
            if (isSelfReview) {
                this.review.setOnClickListener { listener.editSelfReview() }
            } else {
                this.review.setOnClickListener { clickOnExpandableReview() }
            }
            expand.setOnClickListener { clickOnExpandableReview() }
            selfReviewSpace.visibility = if (isSelfReview) View.VISIBLE else View.GONE
            reviewFeedback.visibility = if (isSelfReview) View.GONE else View.VISIBLE
            reviewFeedback.initialize(review.reviewId, bncrSvcManager)
            // The margin is applied only while binding, so a new reviewMargin reaches rows only
            // when they are bound again.
            ProductDetailsUtil.setViewMargin(itemView, reviewMargin)
            itemView.visibility = View.VISIBLE
        }

        /**
         * The state is read before it is toggled at the end, so each label names the action the
         * next tap will perform.
         */
        internal fun clickOnExpandableReview() {
            if (review.isExpanded()) {
                expand.text = context.getString(R.string.pd_overview_expand)
                expand.contentDescription = context.getString(R.string.pd_expand_icon)
                // scroll to the item
                val parent: ViewParent = itemView.parent
                if (parent is View) {
                    // When collapsing, the item's offset within the list's parent is handed to the
                    // listener, so the owner can scroll back to the shortened review.
                    val offset = parent.top + itemView.top
                    listener.goToBottom(offset)
                }
            } else {
                expand.text = context.getString(R.string.pd_overview_collapse)
                expand.contentDescription = context.getString(R.string.pd_collapse_icon)
            }
            review.setExpanded(!review.isExpanded())
        }
    }

    inner class MoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val loadMore: View = itemView.findViewById(R.id.load_more)

        /**
         * The click below disables the button, so every bind enables it again for a recycled
         * holder.
         */
        fun bind() {
            loadMore.isEnabled = true
            loadMore.visibility = View.VISIBLE
            loadMore.setOnClickListener {
                listener.fetchMoreReviews()
                loadMore.isEnabled = false
                // Assigning through the setter rebinds the footer row, which getItemViewType now
                // reports as a loading row.
                retrieveState = ProductDetailsUtil.ReviewsLoadingState.InProgress
                cursor?.let { cursor ->
                    notifyItemChanged(cursor.count)
                }
            }
        }
    }

    inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ErrorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.textView)

        fun bind() {
            // A total of zero means there are no reviews, so the row invites the first review
            // instead of reporting a loading error.
            textView.text = context.getString(if (totalCount == 0) {
                R.string.pd_be_the_first_to_review
            } else {
                R.string.loading_error
            })
        }
    }
}
