/*
 * Shows a product's customer reviews as a vertical layout: a star rating, a title with the review
 * count, a filter bar and a RecyclerView list. Each full load is a promise chain. It first fetches
 * the signed-in account's own review, then passes that review's id to the main review query, and
 * the resulting cursor is wrapped in a fresh ReviewsAdapter. The filter popups change productType
 * or sortOrder through applyFilters, which swaps in an empty loading adapter before reloading. The
 * host must call initialize() to wire the filter bar and start the first load. release() cancels
 * both tasks, closes the adapter's cursor and sets destroyed, so results that arrive later are
 * dropped.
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
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import async.Promise
import app.auth.AuthenticationManager
import com.lorvoro.cloudcall.CloudRequestError
import com.bn.cloud.CloudRequestService
import com.bn.gpb.productinfo.ProductInfo.ProductTypeV1
import com.bn.gpb.util.GPBAppConstants.ReviewSortOrder
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.bn.nook.widget.CustomLinearLayoutManager
import com.bn.nook.widget.SortOrder
import com.lorvoro.lib.widget.FilterBarView
import com.lorvoro.lib.widget.MediaType
import com.lorvoro.usage.AnalyticsManager
import com.lorvoro.view.ActionPopup
import java.text.NumberFormat
import java.util.Locale
import com.lorvoro.app.lib.R.color as ColorRes
import com.lorvoro.app.lib.R.dimen as DimenRes
import com.lorvoro.app.lib.R.drawable as DrawableRes2
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutRes2
import com.lorvoro.app.lib.R.string as StringRes2
import reviews.CustomerReviewsTask
import settings.NavigatorSettings

/**
 * The lint suppression covers the lack of the standard (Context, AttributeSet) constructor, so
 * this view can only be built in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
class CustomerReviewsView(
    context: Context,
    private val product: Product,
    private val cloudRequestSvcManager: CloudRequestService,
    private val actionListener: ReviewActionListener,
) : LinearLayout(context) {

    /**
     * Host callbacks; this class calls onSelfReviewLoaded and onTotalChanged itself and also hands
     * the listener to every ReviewsAdapter it creates.
     */
    interface ReviewActionListener {
        fun onReviewsUpdated()
        fun onSelfReviewLoaded(review: CustomReview?)
        fun onCountChanged(count: Int)
        fun onTypeChanged(type: Int)
        fun onRefreshRequested()
        fun onTotalChanged(total: Int)
    }

    companion object {
        /**
         * Rows are IntArrays: column 1 is matched against the type number and column 0 is read as
         * a string resource in updateSortHeader; returns null when no row matches.
         */
        private fun findTypeOptionRow(productType: ProductTypeV1): IntArray? =
            ReviewViewUtils.PRODUCT_TYPE_OPTIONS.find { it[1] == productType.number }

        /**
         * Column 1 of the sort table is compared with the enum ordinal, so the table depends on
         * the declaration order of ReviewSortOrder.
         */
        private fun findSortOptionRow(sortOrder: ReviewSortOrder): IntArray? =
            ReviewViewUtils.SORT_OPTIONS.find { it[1] == sortOrder.ordinal }
    }

    /**
     * Fetches the current account's own review for the product and turns the task's callbacks into
     * a Promise; the final -1 is passed through to the base task as given.
     */
    private class SelfReviewLoadTask(
        contentResolver: ContentResolver,
        bncrSvcManager: CloudRequestService,
        pId: String?,
        sortOrder: ReviewSortOrder,
        accountId: String?,
    ) : CustomerReviewsTask(contentResolver, bncrSvcManager, pId, sortOrder, accountId, -1) {

        private val results = Promise<CustomReview?>()

        override fun onError(cre: CloudRequestError) {
            // A cancelled task's error is dropped, so a superseded load cannot fail the promise
            // chain of a newer one.
            if (isCancelled) return
            results.deliver(cre)
            Log.debugFile(NookApplication.getContext(), "PDP", "Get SelfReview from Cloud End")
        }

        override fun onStart() {
            Log.debugFile(NookApplication.getContext(), "PDP", "Get SelfReview from Cloud Begin")
        }

        override fun onResult(cursor: Cursor?) {
            // On cancellation nobody will receive this cursor, so it is closed here.
            if (isCancelled) {
                cursor?.close()
                return
            }
            // Only row 0 is read; the cursor is closed once the CustomReview has been built from
            // it.
            val customReview = CustomReview.fromCursor(cursor, 0)
            cursor?.close()
            results.postResult(customReview)
            Log.debugFile(NookApplication.getContext(), "PDP", "Get SelfReview from Cloud End")
        }

        /**
         * The task is started before the promise is returned; the promise is settled later from
         * onResult or onError.
         */
        fun executeAndGetResult(): Promise<CustomReview?> {
            this.execute()
            return results
        }
    }

    /**
     * Loads the review list for the product, filtered by type and sort order; the self review's id
     * (or -1) is passed so the task can take it into account.
     */
    private class CustomerReviewsLoadTask(
        contentResolver: ContentResolver,
        bncrSvcManager: CloudRequestService,
        product: Product,
        productType: ProductTypeV1,
        sortOrder: ReviewSortOrder,
        selfReviewId: Int,
    ) : CustomerReviewsTask(contentResolver, bncrSvcManager, product, productType, sortOrder, null, selfReviewId) {

        private val results = Promise<Cursor?>()

        override fun onError(cre: CloudRequestError) {
            if (isCancelled) return
            results.deliver(cre)
            Log.debugFile(NookApplication.getContext(), "PDP", "Get CustomerReviews from Cloud End")
        }

        override fun onStart() {
            Log.debugFile(NookApplication.getContext(), "PDP", "Get CustomerReviews from Cloud Begin")
        }

        /**
         * The cursor is posted open; onReviewsLoaded then either gives it to a ReviewsAdapter,
         * which closes it through closeCursor, or closes it itself.
         */
        override fun onResult(cursor: Cursor?) {
            if (isCancelled) {
                cursor?.close()
                return
            }
            results.postResult(cursor)
            Log.debugFile(NookApplication.getContext(), "PDP", "Get CustomerReviews from Cloud End")
        }

        fun executeAndGetResult(): Promise<Cursor?> {
            this.execute()
            return results
        }
    }

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val productId: String = product.getProductId()
    private val filterBar: FilterBarView
    private val recyclerView: RecyclerView
    private val titleLayout: View
    private val titleView: TextView

    private var mediaTypePopup: ActionPopup? = null
    private var sortPopup: ActionPopup? = null

    private var reviewsAdapter: ReviewsAdapter? = null
    private var selfReviewTask: SelfReviewLoadTask? = null
    private var selfReview: CustomReview? = null

    private var reviewsTask: CustomerReviewsLoadTask? = null
    /**
     * -1 means no load has finished yet; updateCountHeader treats any value of 0 or less as having
     * no count to show.
     */
    private var reviewCount = -1
    private var totalReviewCount = 0
    /**
     * Holds the count from the load before the latest one; updateCountHeader reads it to decide
     * filter bar visibility.
     */
    private var previousReviewCount = -1

    private val accountId: String?
    private var useSortByHeader: Boolean = product.getAlternateFormat() != null && !NavigatorSettings.isEnabled()
    /**
     * NULLPTYPE applies no format filter; initialize() may switch it to AUDIO or EBOOK.
     */
    private var productType: ProductTypeV1 = ProductTypeV1.NULLPTYPE
    private var sortOrder: ReviewSortOrder = ReviewSortOrder.MOST_HELPFUL
    /**
     * Set only by release(); startReviewsLoad and onReviewsLoaded check it so late results are
     * discarded.
     */
    private var destroyed = false

    init {
        orientation = VERTICAL
        layoutInflater.inflate(LayoutRes2.product_details__customer_reviews_2, this, true)

        filterBar = findViewById<FilterBarView>(IdRes2.filter_view)

        recyclerView = findViewById<RecyclerView>(IdRes2.recycler_view)
        recyclerView.isNestedScrollingEnabled = false
        val layoutManager = CustomLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(ReviewDividerDecoration(context, DrawableRes2.customer_review_divider))

        titleView = findViewById<TextView>(IdRes2.customer_review_title)
        titleView.visibility = VISIBLE

        titleLayout = findViewById<View>(IdRes2.title_layout)
        titleLayout.setBackgroundResource(ColorRes.pdp_customer_reviews_title_background)
        setRatingStarts(product.getAverageRating())

        // The account id is null when there is no registration status; it is stored for the
        // self-review query.
        val registrationStatus = AuthenticationManager.getInstance(NookApplication.getContext()).getRegistrationStatus()
        accountId = registrationStatus?.getAccountId()
    }

    private fun showMediaTypeFilter() {
        // A second tap while the popup is open does nothing; the dismiss handler clears the field
        // so the popup can be opened again.
        if (this.mediaTypePopup != null) return
        this.mediaTypePopup = ActionPopup(context, filterBar.getMediaTypeAnchor())
        val labels = listOf(
            NookApplication.getContext().getString(StringRes2.all_title),
            NookApplication.getContext().getString(StringRes2.books_title),
            NookApplication.getContext().getString(StringRes2.audiobooks_title),
        )
        // The current type is found by matching column 1 against the type number, giving -1 when
        // none matches. The chosen position is later used as a row index into
        // PRODUCT_TYPE_OPTIONS, so label n stands for row n.
        val currentType = ReviewViewUtils.PRODUCT_TYPE_OPTIONS.indexOfFirst { it[1] == this.productType.number }
        val adapter = MediaType(context, LayoutRes2.item_type_filter_layout, LayoutRes2.item_type_filter_layout, labels.toList(), 1, currentType)
        this.mediaTypePopup?.setAdapter(adapter, currentType)
        this.mediaTypePopup?.setOnItemSelected { _: AdapterView<*>?, _: View?, position: Int, _: Long -> onProductTypeSelected(position) }
        this.mediaTypePopup?.setOnDismiss { this.mediaTypePopup = null }
        this.mediaTypePopup?.show()
    }

    private fun showSortFilter() {
        if (this.sortPopup != null) return
        this.sortPopup = ActionPopup(context, filterBar.getSortTypeAnchor())
        val adapter = SortOrder(context, LayoutRes2.library_spinner_dropdown_layout, ReviewViewUtils.SORT_OPTIONS)
        // The current sort is found by comparing column 1 with the ordinal, the same rule that
        // findSortOptionRow uses.
        val currentOrder = ReviewViewUtils.SORT_OPTIONS.indexOfFirst { it[1] == this.sortOrder.ordinal }
        this.sortPopup?.setAdapter(adapter, currentOrder)
        this.sortPopup?.setOnItemSelected { _: AdapterView<*>?, _: View?, position: Int, _: Long -> onSortOptionChanged(position) }
        this.sortPopup?.setOnDismiss { this.sortPopup = null }
        this.sortPopup?.show()
    }

    private fun onSortOptionChanged(index: Int): Boolean {
        // Position picks a table row, and its column 1 is used as an ordinal into values(); for
        // example, a row holding 2 maps to the third ReviewSortOrder constant. Nothing reloads
        // when the order is unchanged.
        val newSortOrder = ReviewSortOrder.values()[ReviewViewUtils.SORT_OPTIONS[index][1]]
        if (newSortOrder != sortOrder) {
            applyFilters(productType, newSortOrder)
            // This must run after applyFilters, because the header reads this.sortOrder, which
            // applyFilters has just set.
            updateSortHeader()
        }
        return true
    }

    private fun updateSortHeader() {
        val typeRow = findTypeOptionRow(productType)
        // A missing table row gives an empty string, so the header still renders with the other
        // part.
        val typeText = if (typeRow != null) {
            resources.getString(typeRow[0]) ?: ""
        } else {
            ""
        }

        val sortRow = findSortOptionRow(sortOrder)
        val sortText = if (sortRow != null) {
            resources.getString(sortRow[0]) ?: ""
        } else {
            ""
        }
        // The sort-by style joins typeText, " by " and sortText; the other style shows the
        // sort_header label followed by the sort name.
        if (useSortByHeader) {
            filterBar.setHeaderText(typeText, " by ", sortText)
        } else {
            filterBar.setHeaderText("", resources.getString(StringRes2.sort_header), sortText)
        }
    }

    private fun updateCountHeader() {
        // With reviews, the bar shows "(1234)" unformatted while the title uses US grouping, e.g.
        // "(1,234)", and the host is sent the count.
        if (reviewCount > 0) {
            filterBar.showCount()
            val countStr = "($reviewCount)"
            filterBar.setCountText(countStr)
            val formatted = NumberFormat.getNumberInstance(Locale.US).format(reviewCount.toLong())
            val labelText = context.getString(StringRes2.pd_customer_reviews_title) + " ($formatted)"
            titleView.text = labelText
            actionListener.onTotalChanged(reviewCount)
            filterBar.setVisibility(VISIBLE)
        } else {
            filterBar.hideCount()
            titleView.setText(StringRes2.pd_customer_reviews_title)
            // With no count, the bar is hidden unless the sort-by header is in use. In that case
            // it is made visible when the previous load had reviews, and otherwise its visibility
            // is left unchanged.
            if (!useSortByHeader) {
                filterBar.setVisibility(GONE)
            } else if (previousReviewCount > 0 || reviewCount > 0) {
                filterBar.setVisibility(VISIBLE)
            }
        }
        // The accessibility description joins the current title, count included, with the
        // section-heading label.
        val title = titleView.text
        val section = context.getString(StringRes2.pd_talkback_section_heading)
        titleLayout.contentDescription = "$title $section"
    }

    private fun getMaxMarginByScreen(): Int {
        val baseMargin = context.resources.getDimensionPixelSize(DimenRes.pd_side_margin)
        return ReviewViewUtils.computeMaxMargin(context, baseMargin)
    }

    private fun loadReviews(refresh: Boolean, reviewType: ProductTypeV1, sortOrder: ReviewSortOrder) {
        // Reviews already shown: continue with the next page instead of reloading
        if (!refresh && reviewsTask != null && reviewsAdapter != null) {
            val task = reviewsTask
            task!!.loadNextPage()
            return
        }

        // The self review must finish first because its id feeds the review query; the cursor then
        // goes to onReviewsLoaded, and setConsumer hands its value to onReviewsError.
        Promise.create { startSelfReviewLoad(sortOrder) }
            .flatMap { startReviewsLoad(reviewType, sortOrder, it) }
            .thenApply { onReviewsLoaded(it) }
            .setConsumer { onReviewsError(it) }
    }

    private fun startSelfReviewLoad(sortOrder: ReviewSortOrder): Promise<CustomReview?> {
        // The requested order is stored, and any earlier self-review task is cancelled so only the
        // newest one settles.
        this.sortOrder = sortOrder
        this.selfReviewTask?.cancel(true)
        val contentResolver = context.contentResolver
        // The self review is always requested with MOST_HELPFUL, whatever order the list uses.
        val sortByOrder = ReviewSortOrder.MOST_HELPFUL
        val selfTask = SelfReviewLoadTask(contentResolver, this.cloudRequestSvcManager, this.productId, sortByOrder, this.accountId)
        this.selfReviewTask = selfTask
        return this.selfReviewTask!!.executeAndGetResult()
    }

    private fun startReviewsLoad(filterType: ProductTypeV1, order: ReviewSortOrder, w: CustomReview?): Promise<Cursor?> {
        this.selfReview = w
        // After release() no new network load is started; a promise delivered with null is
        // returned instead.
        if (this.destroyed) {
            return Promise<Cursor?>().deliver<Cursor>(null)
        }
        if (this.selfReview != null) {
            actionListener.onSelfReviewLoaded(this.selfReview)
        }
        // Cancelling the previous list task makes its onResult close its own cursor and post
        // nothing.
        this.reviewsTask?.cancel(true)
        val contentResolver = context.contentResolver
        val productType = product
        val selfReviewId = if (this.selfReview != null) this.selfReview!!.reviewId else -1
        val reviewsTask = CustomerReviewsLoadTask(contentResolver, this.cloudRequestSvcManager, productType, filterType, order, selfReviewId)
        this.reviewsTask = reviewsTask
        return this.reviewsTask!!.executeAndGetResult()
    }

    private fun onReviewsLoaded(cursor: Cursor?) {
        // The old count moves to previousReviewCount before being overwritten; with no task the
        // total becomes 0 and the count -1.
        with(this.reviewsTask) {
            totalReviewCount = this?.getTotalCount() ?: 0
            previousReviewCount = reviewCount
            reviewCount = this?.getReviewCount() ?: -1
        }
        // A view that has been released has no adapter to own the cursor, so the cursor is closed
        // here.
        if (this.destroyed) {
            cursor?.close()
            return
        }
        val selfReviewId = if (this.selfReview != null) this.selfReview!!.reviewId else -1
        val newAdapter = ReviewsAdapter(context, selfReviewId, cursor, this.reviewCount, this.cloudRequestSvcManager, this.actionListener)
        applyAdapterMargin(newAdapter)
        updateCountHeader()
        // The new adapter is attached before the old adapter's cursor is closed, so the list never
        // binds from a closed cursor.
        this.recyclerView.setAdapter(newAdapter)
        reviewsAdapter?.closeCursor()
        reviewsAdapter = newAdapter
    }

    private fun onReviewsError(result: Any?) {
        reviewsAdapter?.setLoadState(ReviewViewUtils.LoadState.Error)
    }

    private fun applyFilters(type: ProductTypeV1, order: ReviewSortOrder) {
        this.productType = type
        this.sortOrder = order
        // The placeholder has no cursor and a count of -1, and it is sized to the list's current
        // height while the new load runs.
        val newAdapter = ReviewsAdapter(context, -1, null as Cursor?, -1, this.cloudRequestSvcManager, this.actionListener)
        applyAdapterMargin(newAdapter)
        updateCountHeader()
        newAdapter.setLoadingHeight(recyclerView.getHeight())
        // The placeholder replaces the list only when an adapter is already attached; a detached
        // list can get it later through reattachAdapter.
        if (recyclerView.adapter != null) {
            recyclerView.setAdapter(newAdapter)
        }
        reviewsAdapter?.closeCursor()
        reviewsAdapter = newAdapter
        // refresh=true forces a full load, bypassing the next-page branch in loadReviews.
        loadReviews(true, productType, sortOrder)
    }

    private fun setRatingStarts(rating: Float) {
        val starsView = findViewById<StarsView>(IdRes2.stars)
        starsView.visibility = VISIBLE
        // Five stars are drawn, using full, half and outline drawables, with a dimension-based
        // margin between them.
        starsView.setupStars(
            DrawableRes2.bn_ic_rate_star_full,
            DrawableRes2.bn_ic_rate_star_half,
            DrawableRes2.bn_ic_rate_star_outline,
            resources.getDimensionPixelSize(DimenRes.rating_star_margin),
            5
        )
        starsView.setSize(resources.getDimensionPixelSize(DimenRes.rating_star_size))
        starsView.setRating(rating)
        starsView.contentDescription = resources.getString(
            StringRes2.pd_talkback_stars_content_description,
            starsView.formatRating(rating)
        )
    }

    private fun onProductTypeSelected(position: Int): Boolean {
        // Column 1 of the chosen row is the type number, which is converted back to a
        // ProductTypeV1.
        val newType = ProductTypeV1.valueOf(ReviewViewUtils.PRODUCT_TYPE_OPTIONS[position][1])
        if (newType != productType) {
            applyFilters(newType, sortOrder)
            updateSortHeader()
        }
        return true
    }

    private fun applyAdapterMargin(adapter: ReviewsAdapter) {
        // The screen-based margin is applied to both the filter bar and the list items;
        // notifyDataSetChanged makes already bound rows use the new spacing.
        val margin = getMaxMarginByScreen()
        ReviewViewUtils.applyMargin(filterBar, margin)
        adapter.setItemSpacing(margin)
        adapter.notifyDataSetChanged()
    }

    private fun setupFilterBar() {
        // The middle click listener is left null; applyFilters then starts the first load using
        // the current type and order.
        filterBar.setBarEnabled(false)
        filterBar.setClickListeners(
            { showMediaTypeFilter() },
            null,
            { showSortFilter() }
        )
        applyFilters(this.productType, this.sortOrder)
        updateSortHeader()
    }

    /**
     * A healthy adapter is kept and only gets its margins reapplied and its count reported again;
     * a missing adapter or one in the Error state triggers a full reload.
     */
    fun refresh() {
        val adapter = reviewsAdapter
        if (adapter != null && adapter.getLoadState() != ReviewViewUtils.LoadState.Error) {
            applyAdapterMargin(adapter)
            actionListener.onTotalChanged(reviewCount)
        } else {
            loadReviews(true, productType, sortOrder)
        }
    }

    /**
     * The count is shown as given, without the grouping used in the title.
     */
    fun setReviewCountText(count: Int) {
        filterBar.setCountText("($count)")
    }

    /**
     * Restores the current adapter after the RecyclerView has lost it, while leaving any attached
     * adapter alone.
     */
    fun reattachAdapter() {
        if (reviewsAdapter != null && recyclerView.adapter == null) {
            recyclerView.setAdapter(reviewsAdapter)
        }
    }

    /**
     * Skipped while a load is in progress. Once a task and an adapter exist, this fetches the next
     * page; otherwise it starts a full load. Either way it sets the analytics expanded flag.
     */
    fun expandReviews() {
        if (reviewsAdapter?.getLoadState() != ReviewViewUtils.LoadState.InProgress) {
            loadReviews(false, productType, sortOrder)
            AnalyticsManager.getInstance().pdpData.mCustomerReviewsExpanded = true
        }
    }

    fun reload() {
        loadReviews(true, productType, sortOrder)
    }

    fun initialize() {
        try {
            // When the product has an alternate format and NavigatorSettings is on, the filter
            // starts at the product's own format; any exception is printed and NULLPTYPE is kept.
            if (product.getAlternateFormat() != null && NavigatorSettings.isEnabled()) {
                if (product.isAudiobook()) {
                    this.productType = ProductTypeV1.AUDIO
                } else {
                    this.productType = ProductTypeV1.EBOOK
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This runs after the type is chosen, so the first load already uses it.
        setupFilterBar()
    }

    /**
     * Cancelled tasks return early from their callbacks, and destroyed makes any result already on
     * its way close its cursor instead of building an adapter.
     */
    fun release() {
        reviewsAdapter?.closeCursor()
        selfReviewTask?.cancel(true)
        selfReviewTask = null
        reviewsTask?.cancel(true)
        reviewsTask = null
        destroyed = true
    }
}
