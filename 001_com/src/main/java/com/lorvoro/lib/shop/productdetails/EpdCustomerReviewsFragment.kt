/*
 * Shows a product's customer reviews as fixed-size pages of item slots, paged by vertical swipes
 * or footer buttons. The controller holds the reviews, their counts and the loading state. A
 * state-change listener turns each state into a progress, main, empty or error view. bindReviews
 * sets the current start position, fills every slot from the controller, and asks for more reviews
 * once the page reaches past what has been queried. A sort popover resets to the first position
 * and refetches in the chosen order.
 */
package com.lorvoro.lib.shop.productdetails

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.bn.cloud.BnCloudRequestSvcManager
import com.bn.gpb.util.GPBAppConstants
import com.bn.nook.util.CommonLaunchUtils
import com.bn.nook.views.OnSwipeListener
import com.bn.nook.widget.PopOver
import com.lorvoro.app.lib.R
import com.lorvoro.lib.epdcommon.view.EllipsizeTextView
import com.lorvoro.lib.epdcommon.view.PageFooter
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.epd_customer_reviews_fragment_layout.*
import kotlinx.android.synthetic.main.product_details__customer_review_item_2.*
import kotlinx.android.synthetic.main.product_details__customer_review_item_2.view.*

class EpdCustomerReviewsFragment : EpdProductDetailsBaseFragment() {

    // Its ordinal is matched against the second entry of each SORT_OPTIONS array, and a picked
    // ordinal indexes ReviewSortOrder.values().
    private var mSortType = GPBAppConstants.ReviewSortOrder.MOST_HELPFUL
    // Absolute index of the review in the first slot of the current page; the page number is this
    // divided by mItemPerPage, plus one.
    private var mCurrentReviewPosition = 0
    // Non-null only while the sort popover is open; it blocks a second popover and is cleared by
    // the dismiss listener.
    private var mPopupOverMenu: PopOver? = null

    // Defaults to 2 and is replaced from an integer resource in onViewCreated; it is both the slot
    // count and the paging step, and it is used as a divisor.
    private var mItemPerPage = 2
    // Slots in on-screen order: holder i shows review mCurrentReviewPosition + i.
    private val mItemHolders = mutableListOf<CustomerReviewViewHolder>()
    // Opens the full review for an absolute position, passing the review and the user's own review
    // id, or -1 when the controller has no self review.
    private val mCustomReviewViewHolderListener = object : CustomerReviewViewHolder.Listener {
        override fun onReadMoreClick(position: Int) {
            val review = mController.getCustomerReview(position)
            val intent = Intent(context, EpdCustomerReviewActivity::class.java)
            intent.putExtra("extra_review", review)
            intent.putExtra("extra_self_review_id",
                mController.selfReview?.reviewId ?: -1)
            startActivity(intent)
        }
    }

    // Swipe up and swipe down go through jumpToNextPage and jumpToPrevPage, so swipes are
    // bounds-checked.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.epd_customer_reviews_fragment_layout, container, false)

        mRootView.setOnTouchListener(object : OnSwipeListener(mRootView.context) {
            override fun onSwipeUp() {
                super.onSwipeUp()
                jumpToNextPage()
            }

            override fun onSwipeDown() {
                super.onSwipeDown()
                jumpToPrevPage()
            }
        })

        return mRootView
    }


    // The review state listener is registered and the first fetch started only after the slots and
    // footer exist, so state callbacks have views to fill.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Prepare item views.
        try {
            // If the lookup throws, the default of 2 slots stays.
            mItemPerPage = resources.getInteger(R.integer.epd_pdp_customer_review_item_per_page)
        } catch (ex: Exception) {
            Log.d(TAG, "onViewCreated(): getInteger() error: e")
        }

        // Without this, holders from an earlier view would stay in the list and be bound along
        // with the new ones.
        mItemHolders.clear()
        for(i in 0 until mItemPerPage) {
            val itemHolder = CustomerReviewViewHolder.create(layoutInflater, review_body, mCustomReviewViewHolderListener)
            mItemHolders.add(itemHolder)
            // A height of 0 with weight 1 splits review_body evenly, so each of two slots takes
            // half.
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0)
            params.weight = 1f
            review_body?.addView(itemHolder.containerView, params)
        }

        // A newly created view always starts on the first page.
        mCurrentReviewPosition = 0

        // Prepare Filter bar.
        filter_bar?.showTypeToggle(false)
        // Only the third listener, the sort click, is set; the first two are null.
        filter_bar?.setOnFilterClickListener(null, null, View.OnClickListener {
            showSortPopupMenu()
        })
        updateFilterBarText()

        // Prepare empty layout.
        review_empty?.setOnClickListener {
            // Tapping the empty prompt opens rate-and-review for this product.
            CommonLaunchUtils.launchRateAndReviewActivity(activity, getEan(), title, 0,
                null, null, 80)
        }
        // Prepare empty stars.
        stars_reviews_empty?.setStyle(R.drawable.bn_ic_review_star_full, R.drawable.bn_ic_review_star_half,
            R.drawable.bn_ic_review_star_outline,
            resources.getDimensionPixelSize(R.dimen.epd_pdp_customer_review_empty_rating_star_margin), 5)


        // Prepare footer.
        footer?.setContent(object : PageFooter.IPageContent {
            override fun onNextPage() {
                // Footer paging calls bindReviews directly, without the isPageInList check used by
                // swipes.
                bindReviews(mCurrentReviewPosition + mItemPerPage)
            }

            override fun onPrevPage() {
                bindReviews(mCurrentReviewPosition - mItemPerPage)
            }

            // Zero reviews count as one, so the footer shows one page; with 5 reviews and 2 per
            // page, (5 + 1) / 2 gives 3 pages.
            override fun getTotalPage(): Int {
                // Total number of reviews.
                val totalReviewsCount = if (mController.totalReviewCount == 0) 1 else mController.totalReviewCount
                // Round up of totalReviewsCount / mItemPerPage
                return (totalReviewsCount + mItemPerPage - 1) / mItemPerPage
            }

            override fun getCurrentPage(): Int {
                // Position 4 with 2 per page gives page 3.
                return (mCurrentReviewPosition / mItemPerPage) + 1
            }
        })

        // Register on review state change listener.
        mController.addReviewStateChangeListener(mReviewStateChangeListener)

        // Initially kick off loading of the reviews data.
        if (mController.reviewLoadingState ==  ProductDetailsUtil.ReviewsLoadingState.Initial) {
            // The fetch runs only from the Initial state, so a recreated view does not request
            // reviews the controller has already loaded or is loading.
            mController.fetchCustomerReviews(mSortType, cloudRequestHandler)
        }
    }

    // The message is set and shown after prepareShowErrorView has run.
    private fun showError(
        @StringRes msgId: Int) {
        prepareShowErrorView()
        error_msg?.setText(msgId)
        error_msg?.visibility = View.VISIBLE
    }

    private fun updateFilterBarText() {
        // Each SORT_OPTIONS entry holds a label string id at [0] and a sort-order ordinal at [1];
        // if no entry matches, the title is left as it was.
        val sortOption = ProductDetailsUtil.SORT_OPTIONS.find {
            it[1] == mSortType.ordinal
        }
        if (sortOption != null) {
            filter_bar?.setTitleText("", getString(R.string.sort_header),
                getString(sortOption[0]))
        }
    }

    private fun showSortPopupMenu() {
        // A tap while the popover is open does nothing.
        if (mPopupOverMenu != null) {
            return
        }

        mPopupOverMenu = PopOver.createVerticalPopOver(activity, PopOver.Type.MAIN_V5)
        mPopupOverMenu?.setPopupWindowTouchModal(true)
        // Clearing the reference lets the next tap open a new popover.
        mPopupOverMenu?.setOnDismissListener {
            mPopupOverMenu = null
        }
        mPopupOverMenu?.isFocusable = true
        mPopupOverMenu?.isOutsideTouchable = true
        // Add PopOver contents.
        val listview = mPopupOverMenu?.setContentList(
            AdapterView.OnItemClickListener { _, _, _, itemId ->
                val position = itemId.toInt()
                // itemId comes from SortTypeAdapter.getItemId, so it is the option's ordinal, not
                // the row index. Picking the current order leaves the popover open and changes
                // nothing.
                if (mSortType.ordinal != position) {
                    val sortType = GPBAppConstants.ReviewSortOrder.values()[position]
                    mSortType = sortType
                    // The position is reset before the fetch, so the Success callback binds from
                    // the first review.
                    mCurrentReviewPosition = 0
                    // Start fetching data with different sort order.
                    mController.fetchCustomerReviews(mSortType, cloudRequestHandler)
                    updateFilterBarText()
                    footer?.updatePageNum()
                    mPopupOverMenu?.dismiss()
                }
            })
        // The checked row is found by matching the ordinal; if none matches the index is -1 and no
        // row is checked.
        listview?.adapter = SortTypeAdapter(context, ProductDetailsUtil.SORT_OPTIONS.indexOfFirst {
            it[1] == mSortType.ordinal
        })

        val params = listview?.layoutParams
        // The width comes from a dimension and the height wraps the rows.
        params?.width = resources.getDimension(R.dimen.filter_dropdown_width).toInt()
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        listview?.layoutParams = params
        listview?.isFocusableInTouchMode = true
        listview?.divider = null
        listview?.dividerHeight = 0

        // Show PopOver menu using the anchor as an reference.
        mPopupOverMenu?.show(
            filter_bar?.sortTypeAnchor ?: null, false)
        // The background is dimmed after show.
        mPopupOverMenu?.setDimBackground()
    }

    // Maps each controller loading state to what the fragment shows; Initial and InProgress both
    // show progress.
    private val mReviewStateChangeListener = object : EpdProductDetailsController.OnReviewStateChangeListener {
        override fun onStateChange(state: ProductDetailsUtil.ReviewsLoadingState, reviewsCount: Int) {
            when (state) {
                ProductDetailsUtil.ReviewsLoadingState.Initial -> {
                    showProgressView()
                }
                ProductDetailsUtil.ReviewsLoadingState.InProgress -> {
                    showProgressView()
                }
                ProductDetailsUtil.ReviewsLoadingState.Success -> {
                    // Rebinds from the current position, which is 0 after a sort change.
                    bindReviews(mCurrentReviewPosition)
                    footer?.updatePageNum()
                    showMainView()

                    // The branch uses the controller's queried count, while the callback's
                    // reviewsCount only sets the filter bar count.
                    if (mController.queriedReviewCount > 0) {
                        filter_bar?.setCount(reviewsCount)
                        filter_bar?.visibility = View.VISIBLE
                        review_empty?.visibility = View.GONE
                        review_body?.visibility = View.VISIBLE
                    } else {
                        // Set review empty text fields.
                        val product = mController?.productHolder?.product
                        // The empty layout shows the product title with zero stars and hides the
                        // filter bar and review slots.
                        text_title_reviews_empty?.text = product?.title
                        stars_reviews_empty?.setRating(0f)

                        // Visible review region.
                        filter_bar?.visibility = View.GONE
                        review_empty?.visibility = View.VISIBLE
                        review_body?.visibility = View.GONE
                    }
                }
                ProductDetailsUtil.ReviewsLoadingState.Error -> {
                    showError(R.string.loading_error)
                }
                else -> { /* ignore */
                }
            }
        }
    }

    // Every paging path and every successful load goes through here, and it overwrites
    // mCurrentReviewPosition first.
    private fun bindReviews(position: Int) {
        mCurrentReviewPosition = position

        // Bind data.
        mItemHolders.forEachIndexed { index, holder ->
            val showSeperator = index < mItemHolders.size - 1 &&
                mCurrentReviewPosition + index < mController.totalReviewCount - 1
            // The separator shows only below a slot that is neither the last slot nor the last
            // review. With 3 reviews at position 2, slot 0 holds the last review, so no separator
            // shows. A null review hides its slot, as bind shows, and no slot is bound while the
            // fragment has no activity.
            activity?.let {
                holder.bind(mController.getCustomerReview(mCurrentReviewPosition + index),
                    mCurrentReviewPosition + index, showSeperator, cloudRequestHandler, it,
                    mController.selfReview?.reviewId ?: -1)
            }
        }

        /* If there are more reviews, fetch more but only if
         * we are not loading the initial data or a chunk of reviews. */
        val queriedReviewCount = mController.queriedReviewCount
        val totalReviewCount = mController.totalReviewCount
        // More reviews are needed when the page end reaches the queried count and the total is
        // larger. With 10 queried, 25 in total, position 8 and 2 per page, 10 <= 10 and 25 > 10,
        // so a request is made.
        if (queriedReviewCount <= mCurrentReviewPosition + mItemPerPage && totalReviewCount > mCurrentReviewPosition + mItemPerPage) {
            // From Initial a full fetch runs, while InProgress is skipped so requests are not
            // duplicated; any other state loads the next chunk.
            if (mController.reviewLoadingState == ProductDetailsUtil.ReviewsLoadingState.Initial) {
                mController.fetchCustomerReviews(mSortType, cloudRequestHandler)
            } else if (mController.reviewLoadingState != ProductDetailsUtil.ReviewsLoadingState.InProgress) {
                mController.fetchMoreReviews()
            }
        }
    }

    // Moves only when the next start index is an existing review, then refreshes the footer's page
    // number.
    override fun jumpToNextPage() {
        val nextPosition = mCurrentReviewPosition + mItemPerPage
        if (!isPageInList(nextPosition)) {
            return
        }

        bindReviews(nextPosition)
        footer?.updatePageNum()
    }

    // Moves back only when the earlier start index is not negative.
    override fun jumpToPrevPage() {
        val prePosition = mCurrentReviewPosition - mItemPerPage
        if (!isPageInList(prePosition)) {
            return
        }

        bindReviews(prePosition)
        footer?.updatePageNum()
    }

    // Valid when 0 <= index < totalReviewCount; with 5 reviews, 4 is valid and 6 is not, and with
    // 0 reviews nothing is.
    private fun isPageInList(reviewItemNumber: Int) :Boolean {
        val size = mController.totalReviewCount
        System.out.println("reviewItemNumber = " + reviewItemNumber + ", size = " + size)
        return reviewItemNumber >= 0 && size > reviewItemNumber
    }

    public override fun onDestroyView() {
        super.onDestroyView()
    }

    // Lists every SORT_OPTIONS entry and marks the row at mSelectedPosition with a checkmark and
    // bold text.
    class SortTypeAdapter(context: Context?, private val mSelectedPosition: Int) :
            ArrayAdapter<IntArray>(context, R.layout.item_type_filter_layout, ProductDetailsUtil.SORT_OPTIONS) {

        init {
            setDropDownViewResource(R.layout.item_type_filter_layout)
        }

        override fun getView(position: Int, _view: View?, parent: ViewGroup): View? {
            // A recycled view is reused; otherwise one is inflated through the Activity's layout
            // inflater.
            val view = _view ?: (context as? Activity)?.let {
                it.layoutInflater?.inflate(R.layout.item_type_filter_layout, parent, false)
            }
            val itemHolder = ItemViewHolder(view)

            // The divider is hidden on every row.
            itemHolder.divider?.visibility = View.GONE

            // Need to use this to apply the checkmark to the selected ereview filter.
            if (position == mSelectedPosition) {
                itemHolder.iconView?.visibility = View.VISIBLE
                itemHolder.iconView?.setImageResource(R.drawable.dark_checkactive)
                itemHolder.textView?.setTypeface(null, Typeface.BOLD)
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so unchecked labels line up
                // with the checked one.
                itemHolder.iconView?.visibility = View.INVISIBLE
                itemHolder.textView?.setTypeface(null, Typeface.NORMAL)
            }

            itemHolder.textView?.text =
                getItem(position)?.let { context.getString(it[0]) } ?: ""

            return view
        }

        override fun getItemId(position: Int): Long {
            // The item id is the option's ordinal, which the popover click handler turns back into
            // a sort order; a missing item gives 0.
            return (getItem(position)?.get(1) ?: 0).toLong()
        }

        /**
         * Looks up the row's icon, text and divider each time a row is built.
         */
        class ItemViewHolder(override val containerView: View?) : LayoutContainer {
            val iconView = containerView?.findViewById<ImageView>(R.id.itemtype_iconview)
            val textView = containerView?.findViewById<TextView>(R.id.itemtype_textview)
            val divider = containerView?.findViewById<View>(R.id.action_divider)
        }
    }

    // One review slot; it starts invisible and becomes visible only when bind receives a non-null
    // review.
    private class CustomerReviewViewHolder(override val containerView: View?, private val mListener: Listener?) : LayoutContainer {
        interface Listener {
            fun onReadMoreClick(position: Int)
        }

        companion object {
            /**
             * Inflates the slot without attaching it; onViewCreated adds it to the parent with
             * weighted params.
             */
            fun create(inflator: LayoutInflater?, parent :ViewGroup?, listener: Listener?) : CustomerReviewViewHolder {
                return CustomerReviewViewHolder(
                        inflator?.inflate(R.layout.product_details__customer_review_item_2, parent, false),
                        listener
                )
            }
        }

        init {
            containerView?.visibility = View.INVISIBLE
            containerView?.stars?.setStyle(R.drawable.bn_ic_rate_star_full, R.drawable.bn_ic_rate_star_half,
                    R.drawable.bn_ic_rate_star_outline, 0, 5)
            // Read more is shown only while the review text is ellipsized.
            containerView?.text_review?.setEllipsizeChangeListener(object : EllipsizeTextView.EllipsizeChangeListener {
                override fun onEllipsizeChange(isEllipsized: Boolean) {
                    read_more?.visibility = if (isEllipsized) View.VISIBLE else View.INVISIBLE
                }
            })
            // The review text and read more both report the absolute position that bind stored in
            // the tag; with no tag set, a tap does nothing.
            containerView?.text_review?.setOnClickListener {
                val position = it.tag as? Int
                if (position != null) {
                    mListener?.onReadMoreClick(position)
                }
            }
            read_more?.setOnClickListener {
                val position = it.tag as? Int
                if (position != null) {
                    mListener?.onReadMoreClick(position)
                }
            }
        }

        fun bind(review: CustomReview?, position: Int, showSeparator: Boolean,
                 cloudRequestHelper: BnCloudRequestSvcManager?, context: Context, selfReviewId: Int) {
            // A null review hides the slot and leaves its old contents in place.
            if (review == null) {
                containerView?.visibility = View.INVISIBLE
                return
            }
            poster?.text = review.getPosterWithIdentity(context, selfReviewId)
            date?.text = review.postDate
            stars?.contentDescription = review.ratingDescription
            containerView?.stars?.setRating(review.ratingScore)
            containerView?.review_headline?.text = review.reviewHeadline
            containerView?.text_review?.text = review.reviewContent

            // Tags are rewritten on every bind, so clicks report the review's absolute position,
            // not the slot index.
            containerView?.text_review?.tag = position
            containerView?.read_more?.tag = position
            // Reset for the new text; the ellipsize listener set in init is what shows read more
            // again.
            containerView?.read_more?.visibility = View.INVISIBLE

            // Need feedback for reviews that are not written by the user only.
            containerView?.review_feedback?.visibility = if (review.reviewId != selfReviewId) View.VISIBLE else View.INVISIBLE
            // Feedback controls are hidden for the user's own review, yet they are initialized
            // with every review's id.
            containerView?.review_feedback?.initialize(review.reviewId, cloudRequestHelper)
            // GONE removes the separator's space when it is not wanted.
            containerView?.separator?.visibility = if (showSeparator) View.VISIBLE else View.GONE

            // The slot is shown only after all fields are filled.
            containerView?.visibility = View.VISIBLE
        }
    }
}
