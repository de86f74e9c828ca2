/*
 * Shows a product's customer reviews as a vertical list under a title, star rating and sort bar,
 * and loads them in two steps for the chosen sort order. First a fetch gets the signed-in
 * customer's own review, then a second fetch gets the other reviews, and the result cursor is
 * wrapped in a fresh CustomerReviewsAdapter. Each fetch task reports itself through OnFetchTask so
 * the view can cancel it or ask it for more results. The list has no adapter until addReviews is
 * called; after that every new adapter replaces the attached one. release must be called when the
 * view is done, because pending promise callbacks check mReleased before touching the cursor or
 * the list.
 */
package com.lorvoro.lib.shop.productdetails

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bn.authentication.AuthenticationManager
import com.bn.cloud.BnCloudRequestSvcManager
import com.bn.gpb.util.GPBAppConstants.ReviewSortOrder
import com.bn.nook.app.NookApplication
import com.bn.nook.model.product.Product
import com.bn.nook.widget.StringResourceArrayAdapter
import com.lorvoro.app.lib.R
import com.lorvoro.cloudcall.CloudRequestError
import com.lorvoro.lib.epdcommon.Promise
import com.lorvoro.lib.shop.common.cloud.AbstractGetCustomReviewsTask
import com.lorvoro.lib.shop.productdetails.ProductDetailsUtil.ReviewsLoadingState
import com.lorvoro.lib.shop.productdetails.ProductDetailsUtil.SORT_OPTIONS
import com.lorvoro.lib.widget.FilterBarView
import com.lorvoro.usage.LocalyticsUtils
import com.lorvoro.view.HighlightPopupMenu

@SuppressLint("ViewConstructor")
class ExpandedCustomerReviewsView2(
    mContext: Context,
    mProduct: Product,
    private val mBnCloudRequestSvcManager: BnCloudRequestSvcManager,
    private val mActionListener: OnActionListener
) : LinearLayout(mContext) {

    /**
     * Fetches the current customer's own review for the given sort order, asking the base task
     * with the customer id and a review id of -1.
     */
    private class SelfReviewExecutor(
        contentResolver: ContentResolver,
        bncrSvcManager: BnCloudRequestSvcManager,
        ean: String,
        sortType: ReviewSortOrder,
        customerId: String,
        private val mPromise: Promise<CustomReview>
    ) : AbstractGetCustomReviewsTask(contentResolver, bncrSvcManager, ean, sortType, customerId, -1) {

        override fun onPreCloudFetch() {}
        override fun onCursorObtained(cursor: Cursor?) {
            // Only row 0 is read, so the cursor is closed right away and the caller gets a plain
            // CustomReview rather than an open cursor.
            val customReview = CustomReview.fromCursor(cursor, 0)
            cursor?.close()
            if (!super.isCancelled()) {
                mPromise.resolve(customReview)
            }
        }

        /**
         * Rejects even after cancellation, unlike CustomerReviewExecutor, so a cancelled
         * self-review fetch can still reach the chain's catch_ handler.
         */
        override fun onError(cre: CloudRequestError) {
            mPromise.reject(cre)
        }

        companion object {
            /**
             * Registers the task through the callback before starting it, so the view can cancel
             * it or call fetchMoreResults while it is still running.
             */
            fun execute(
                contentResolver: ContentResolver, bncrSvcManager: BnCloudRequestSvcManager,
                ean: String, sortType: ReviewSortOrder,
                customerId: String, task: OnFetchTask
            ): Promise<CustomReview> {
                val promise = Promise<CustomReview>()
                val executor = SelfReviewExecutor(contentResolver,bncrSvcManager, ean, sortType, customerId, promise)
                task.setCurrentFetchTask(executor)
                executor.execute()
                return promise
            }
        }
    }

    /**
     * Fetches the other customers' reviews, passing no customer id and the id of the self review,
     * or -1 when there is none.
     */
    private class CustomerReviewExecutor(
        contentResolver: ContentResolver,
        bncrSvcManager: BnCloudRequestSvcManager,
        ean: String,
        sortType: ReviewSortOrder,
        reviewId: Int,
        private val mPromise: Promise<Cursor>
    ) : AbstractGetCustomReviewsTask(contentResolver, bncrSvcManager, ean, sortType, null, reviewId) {

        override fun onPreCloudFetch() {}
        /**
         * On success the open cursor is handed to the promise, and whoever handles it must close
         * it. If the task was cancelled, nobody will receive the cursor, so it is closed here
         * instead.
         */
        override fun onCursorObtained(cursor: Cursor?) {
            if (!super.isCancelled()) {
                mPromise.resolve(cursor)
            } else {
                cursor?.close()
            }
        }

        override fun onError(cre: CloudRequestError) {
            if (!super.isCancelled()) {
                mPromise.reject(cre)
            }
        }

        companion object {
            fun execute(
                contentResolver: ContentResolver, bncrSvcManager: BnCloudRequestSvcManager,
                ean: String, sortType: ReviewSortOrder,
                reviewId: Int, task: OnFetchTask
            ): Promise<Cursor> {
                val promise = Promise<Cursor>()
                val executor = CustomerReviewExecutor(contentResolver, bncrSvcManager, ean, sortType, reviewId, promise)
                task.setCurrentFetchTask(executor)
                executor.execute()
                return promise
            }
        }
    }

    private val mInflater: LayoutInflater
    private val mCustomerId: String
    private val mEan: String
    private var mSelfReview: CustomReview? = null

    private val mFilterBarView: FilterBarView
    private val mRecyclerView: RecyclerView
    private val mTitle: TextView

    /**
     * -1 means the count is not known yet; hasReviews treats any value of 0 or more as known.
     */
    private var totalReviewCount = -1
    /**
     * Holds whichever fetch started most recently, the self-review fetch first and then the
     * others' fetch. Cancelling and paging both act on this task.
     */
    private var mGetCustomerReviewTask: AbstractGetCustomReviewsTask? = null
    private var mReleased = false
    private var mSortPopupMenu: HighlightPopupMenu? = null
    private var mAdapter: CustomerReviewsAdapter? = null
    private var mSortType = ReviewSortOrder.MOST_HELPFUL

    val callback = object : OnFetchTask {
        override fun setCurrentFetchTask(task: AbstractGetCustomReviewsTask) {
            mGetCustomerReviewTask = task
        }
    }

    init {
        orientation = VERTICAL
        mInflater = LayoutInflater.from(getContext())
        mEan = mProduct.getPurchaseableEan()
        mInflater.inflate(R.layout.product_details__customer_reviews_2, this, true)
        mFilterBarView = findViewById(R.id.filter_view)
        mRecyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(
                CustomerReviewsDividerItemDecoration(context,
                    R.drawable.customer_review_divider)
            )
        }

        mTitle = findViewById<TextView>(R.id.customer_review_title).apply {
            visibility = View.VISIBLE
        }
        findViewById<View>(R.id.title_layout).setBackgroundResource(R.color.nook_v5_primary_color_2)
        setRatingStarts(mProduct.getRating())


        // The customer id comes from the application-wide AuthenticationManager. If userData is
        // null, the !! throws while the view is being built, so a signed-in user is required.
        val global = NookApplication.getContext()
        val authMgr = AuthenticationManager(global)
        mCustomerId = authMgr.userData!!.custID
    }

    private fun getMaxMarginByScreen(): Int {
        val margin = resources.getDimensionPixelSize(R.dimen.pd_side_margin)
        return ProductDetailsUtil.getMaxParagraphHorizontalMargin(context, margin)
    }

    fun init() {
        setupFilterBar()
    }

    /**
     * When an adapter exists and its last load did not fail, this only reapplies the margins and
     * reports the known count again. With no adapter, or after an error, it reloads from the first
     * page.
     */
    fun update() {
        mAdapter?.let {
            if (it.retrieveState != ReviewsLoadingState.Error) {
                resetPaddings(it)
                mActionListener.reportCustomerReviewsCount(totalReviewCount)
                return
            }
        }

        // Reload。
        fetchCustomerReviews(true, mSortType)
    }

    fun forceUpdate() {
        fetchCustomerReviews(true, mSortType)
    }

    /**
     * sortTypeChanged starts the first fetch. The header text is hard-coded to the most-helpful
     * label, which matches the initial value of mSortType.
     */
    private fun setupFilterBar() {
        mFilterBarView.apply {
            showTypeToggle(false)
            setOnFilterClickListener(null, null,
                View.OnClickListener {
                    this@ExpandedCustomerReviewsView2.showFilterOptions()
                })
        }

        sortTypeChanged(mSortType)
        val title = resources.getString(R.string.sort_most_helpful)
        setupSortTypeText(title)
    }

    private fun showFilterOptions() {
        // While a popup is showing, further taps are ignored. The dismiss listener clears the
        // field, so a later tap can open a new popup.
        if (mSortPopupMenu != null) return

        mSortPopupMenu = HighlightPopupMenu(
            context,
            mFilterBarView.getSortTypeAnchor()
        ).apply {
            val adapter = StringResourceArrayAdapter(
                context, R.layout.library_spinner_dropdown_layout,
                SORT_OPTIONS
            )
            setAdapter(adapter,
                getCurrentPosition(SORT_OPTIONS, mSortType.ordinal)
            )
            setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
                this@ExpandedCustomerReviewsView2.sortTypeItemClicked(position)
            })
            setOnDismissListener(PopupWindow.OnDismissListener {
                mSortPopupMenu = null
            })
            show()
        }
    }

    /**
     * Each SORT_OPTIONS row holds a string resource id at index 0 and a ReviewSortOrder ordinal at
     * index 1. The search compares index 1. For example, if the current ordinal sits in row 2, the
     * popup opens with position 2 highlighted.
     */
    private fun getCurrentPosition(list: Array<IntArray>, type: Int): Int {
        val length = list.size
        for (i in 0 until length) {
            val array = list[i]
            if (array[1] == type) {
                return i
            }
        }

        // No option matches the given sort type.
        return -1
    }

    private fun sortTypeItemClicked(index: Int): Boolean {
        // The row's second entry is used as an ordinal into ReviewSortOrder.values(). Picking the
        // sort that is already active does nothing, so no refetch happens.
        val newType = ReviewSortOrder.values()[SORT_OPTIONS[index][1]]
        if (newType != mSortType) {
            sortTypeChanged(newType)
            val title = resources.getString(SORT_OPTIONS[index][0])
            setupSortTypeText(title)
        }

        return true
    }

    private fun sortTypeChanged(newType: ReviewSortOrder) {
        mSortType = newType
        // Shows an empty placeholder adapter right away: self review id -1, null cursor and count
        // -1. This keeps reviews from the old sort order off screen while the new fetch runs.
        val adapter = CustomerReviewsAdapter(
            context, -1, null, -1,
            mBnCloudRequestSvcManager,
            mActionListener
        )

        resetPaddings(adapter)
        setCurrentSortHeader()
        // An adapter is only swapped in once addReviews has attached one. Until then the new
        // adapter is just kept in mAdapter.
        if (mRecyclerView.getAdapter() != null) {
            mRecyclerView.setAdapter(adapter)
        }
        mAdapter?.release()
        mAdapter = adapter
        fetchCustomerReviews(true, mSortType)
    }

    private fun setupSortTypeText(title: String) {
        mFilterBarView.setTitleText(
            "",
            resources.getString(R.string.sort_header),
            title
        )
    }

    /**
     * A paging request with a task and an adapter present asks the current task for more rows and
     * returns. Any other call cancels the current task and restarts both fetches for newSortType.
     */
    private fun fetchCustomerReviews(startFromBegin: Boolean, newSortType: ReviewSortOrder) {
        if (!startFromBegin) {
            mGetCustomerReviewTask?.let {
                if (mAdapter != null) {
                    it.fetchMoreResults()
                    return
                }
            }
        }

        // Cancel current task。
        mGetCustomerReviewTask?.cancel(true)
        mSortType = newSortType

        val callback = object : OnFetchTask {
            override fun setCurrentFetchTask(task: AbstractGetCustomReviewsTask) {
                this@ExpandedCustomerReviewsView2.mGetCustomerReviewTask = task
            }
        }

        // 自分のレビューを取得します。
        val promise = Promise.firstly {
            SelfReviewExecutor.execute(context.contentResolver, mBnCloudRequestSvcManager,
                mEan, newSortType, mCustomerId, callback)
        }.then { selfReview: CustomReview? ->
            mSelfReview = selfReview
            // After release, the chain is stopped with a null rejection. Because catch_ skips null
            // errors, a released view does not mark its adapter as failed.
            if (mReleased) {
                val promise = Promise<Cursor>()
                promise.reject(null)
                return@then promise
            }

            selfReview?.apply {
                mActionListener.reportSelfReview(this)
            }

            // 他ユーザのレビューを取得します。
            CustomerReviewExecutor.execute(context.contentResolver, mBnCloudRequestSvcManager,
                mEan, newSortType, selfReview?.reviewId ?: -1, callback)
        }

        promise.apply {

            done { cursor: Cursor? ->
                totalReviewCount = mGetCustomerReviewTask?.totalReviewCount ?: -1
                // Once released, the cursor received here has no adapter to own it, so it is
                // closed instead.
                if (mReleased) {
                    cursor?.close()
                    return@done
                }
                val selfReviewId = mSelfReview?.reviewId ?: -1
                // The new adapter takes ownership of the cursor. The previous adapter is released
                // only after the list has been switched to the new one.
                val adapter = CustomerReviewsAdapter(context, selfReviewId, cursor, totalReviewCount,
                    mBnCloudRequestSvcManager,
                    mActionListener
                )

                resetPaddings(adapter)
                setCurrentSortHeader()
                if (mRecyclerView.getAdapter() != null) {
                    mRecyclerView.setAdapter(adapter)
                }
                mAdapter?.release()
                mAdapter = adapter
            }

            // A real error marks the adapter as failed. A later update() sees this state and
            // reloads instead of just reporting the count.
            catch_ { error ->
                if (error != null) {
                    mAdapter?.apply {
                        retrieveState = ReviewsLoadingState.Error
                    }
                }
            }
        }
    }

    /**
     * Setting mReleased makes any pending done or then callback close its cursor or stop the chain
     * instead of building a new adapter.
     */
    fun release() {
        mAdapter?.release()
        mGetCustomerReviewTask?.cancel(true)
        mReleased = true
    }

    private fun setCurrentSortHeader() {
        // With a known count the title shows it in brackets, for example a count of 12 reads
        // "<title> (12)". The same number is pushed to the filter bar and the listener. With the
        // -1 sentinel only the plain title is shown.
        if (hasReviews()) {
            val allReviewsStr = context.getString(R.string.pd_customer_reviews_title)
            val msg = "$allReviewsStr ($totalReviewCount)"
            mTitle.text = msg

            // Filter。
            mFilterBarView.setCount(totalReviewCount)

            mActionListener.reportCustomerReviewsCount(totalReviewCount)
        } else {
            mTitle.setText(R.string.pd_customer_reviews_title)
        }
    }

    private fun hasReviews(): Boolean {
        return totalReviewCount >= 0
    }

    /**
     * The list is filled only when the host calls this method. Until then, finished fetches just
     * replace mAdapter without showing anything.
     */
    fun addReviews() {
        // Attaches the current adapter if the list has none yet.
        if (mAdapter != null && mRecyclerView.adapter == null) {
            mRecyclerView.adapter = mAdapter
        }
    }

    /**
     * The same screen-dependent margin is applied to the filter bar and to the adapter's rows,
     * then the rows are redrawn so the new margin takes effect.
     */
    private fun resetPaddings(adapter: CustomerReviewsAdapter) {
        val margin = getMaxMarginByScreen()
        ProductDetailsUtil.setViewPadding(mFilterBarView, margin)
        adapter.reviewMargin = margin
        adapter.notifyDataSetChanged()
    }

    fun fetchMoreReviews() {
        // A load that is still in progress is not doubled up. Otherwise the request goes through
        // the paging branch of fetchCustomerReviews.
        if (mAdapter?.retrieveState == ReviewsLoadingState.InProgress) {
            // Nothing to do。
            return
        }

        fetchCustomerReviews(false, mSortType)

        // Localytics
        LocalyticsUtils.getInstance().pdpData.mCustomerReviewsExpanded = true
    }

    /**
     * Five stars are drawn with full, half and outline icons. The product's float rating decides
     * how many of each are shown.
     */
    private fun setRatingStarts(rating: Float) {
        val stars = findViewById<View>(R.id.stars) as StarsView
        stars.also {
            it.visibility = View.VISIBLE
            it.setStyle(
                R.drawable.bn_ic_rate_star_full,
                R.drawable.bn_ic_rate_star_half,
                R.drawable.bn_ic_rate_star_outline,
                resources.getDimensionPixelSize(R.dimen.rating_star_margin),
                5
            )
            it.setSize(resources.getDimensionPixelSize(R.dimen.rating_star_size))
            it.rating = rating
        }
    }

    interface OnActionListener {
        fun editSelfReview()
        fun fetchMoreReviews()
        fun reportSelfReview(review: CustomReview)
        fun reportCustomerReviewsCount(count: Int)
        fun goToBottom(height: Int)
    }

    /**
     * Lets each executor's execute method hand its running task back to the view before starting
     * it.
     */
    interface OnFetchTask {
        fun setCurrentFetchTask(task: AbstractGetCustomReviewsTask)
    }
}
