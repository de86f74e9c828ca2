/*
 * Shows a paged list of customer reviews for the product whose EAN arrives in the launching
 * intent. onCreate builds one reusable review item view per page slot and wires up the filter bar,
 * footer and empty view. Once the cloud service connects, loadReviews chains the product load, the
 * user's own review and the review list, and reports each load state through setState, which
 * redraws the screen in updateViews. Paging moves currentPosition in steps of itemsPerPage, and
 * showPage rebinds the slots, asking for more reviews when the loaded list does not cover the next
 * page. The dropdowns change product type or sort order and reload from the first page.
 */
package com.lorvoro.lib.shop.productdetails

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.TextView

import account.UserRepository
import com.bn.gpb.productinfo.ProductInfo.ProductTypeV1
import com.bn.gpb.util.GPBAppConstants
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.WifiSettingsHelper
import com.bn.nook.widget.DropdownPopupWindow
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.epdcommon.view.PageFooter
import com.lorvoro.lib.shop.ShopCloudRequestActivity
import com.lorvoro.lib.widget.FilterBarView

import loader.ProductLoader
import loader.ProductLoading

import com.lorvoro.app.lib.R.dimen as DimenIds
import com.lorvoro.app.lib.R.drawable as DrawableIds
import com.lorvoro.app.lib.R.integer as IntegerIds
import com.lorvoro.app.lib.R.layout as LayoutIds
import com.lorvoro.app.lib.R.string as StringIds
import com.lorvoro.app.lib.R.id as ViewIds

import startup.ActivityInitializer

// This is an End Of Book version of Customer Reviews
class EpdCustomerReviewsEOBActivity : ShopCloudRequestActivity() {
    /**
     * Read once, when the activity object is built, and passed to the self-review task to find the
     * current user's own review.
     */
    private val userId: String? = UserRepository.get(this).currentUser().id()

    /**
     * totalCount comes from the server and can be larger than reviews.size; showPage uses that gap
     * to decide when to fetch more.
     */
    private var reviews: List<Review> = emptyList()
    private var totalCount: Int = 0
    private var selfReview: Review? = null

    private var productDetailsEan: String? = null
    /**
     * Passed back into ProductLoader.load on every reload, and onResume skips loading while it is
     * non-null.
     */
    private var productDetails: ProductLoading.ProductLoadResult? = null

    private var productType = ProductTypeV1.NULLPTYPE
    private var sortOrder = GPBAppConstants.ReviewSortOrder.MOST_HELPFUL
    /**
     * Drives updateViews, and lets showPage choose between starting a fresh load and asking the
     * running task for more.
     */
    private var loadState = ReviewOptions.LoadState.Initial

    /**
     * Non-null while a dropdown is showing; showDropdown will not open a second one, and the
     * dismiss listener clears it.
     */
    private var filterPopup: DropdownPopupWindow? = null
    /**
     * Kept so that each new load cancels the previous task of the same kind before starting
     * another.
     */
    private var reviewsTask: ReviewTasks.SelfReviewTask? = null
    private var reviewsLoadTask: ReviewTasks.ReviewsTask? = null

    /**
     * A fixed set of slots, one per review on a page, rebound to different review indices as pages
     * change.
     */
    private val reviewItems: MutableList<ReviewViews.ReviewItem> = mutableListOf()
    private var currentPosition: Int = 0
    private val itemsPerPage: Int by lazy { resources.getInteger(IntegerIds.epd_pdp_customer_review_item_per_page) }

    private val closeButton: View? by lazy { findViewById(ViewIds.button_close) }
    private val filterLayout: ViewGroup? by lazy { findViewById(ViewIds.layout_filter) }
    private val filterBar: FilterBarView? by lazy { findViewById(ViewIds.filter_bar) }
    private val reviewsContainer: ViewGroup? by lazy { findViewById(ViewIds.container_reviews) }

    private val emptyView: ViewGroup? by lazy { findViewById(ViewIds.review_empty)}
    private val emptyTitleView: TextView? by lazy { findViewById(ViewIds.text_title_reviews_empty)}
    private val emptyStarsView: StarsView? by lazy { findViewById(ViewIds.stars_reviews_empty) }
    private val errorTextView: TextView? by lazy { findViewById(ViewIds.text_error) }
    private val loadingView: View? by lazy { findViewById(ViewIds.layout_loading) }
    private val footer: PageFooter? by lazy { findViewById(ViewIds.footer) }

    /**
     * The clicked row's id is used as the new value: a product type number here, a sort ordinal
     * below.
     */
    private val mediaTypeListener = AdapterView.OnItemClickListener { parent, view, position, id -> onProductTypeSelected(id) }
    private val sortListener = AdapterView.OnItemClickListener { parent, view, position, id -> onSortOrderSelected(id) }
    private val reviewClickListener = ReviewViews.ReviewItem.OnReviewClickListener { position -> showReview(position) }

    companion object {
        private const val TAG: String = "EpdCustomerReviewsEOBActivity"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInitializer.setUp(this)

        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activity_epd_customer_reviews_eob)
        productDetailsEan = intent?.extras?.getString("product_details_ean")

        // Button Listeners
        closeButton?.setOnClickListener { onCloseClicked() }

        reviewItems.clear()
        // Each slot has height 0 and weight 1, so the slots share the container height equally;
        // with 4 items per page each gets a quarter.
        for (i in 0 until itemsPerPage) {
            val item = ReviewViews.ReviewItem.create(layoutInflater, reviewsContainer, reviewClickListener)
            reviewItems.add(item)
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
            )
            layoutParams.weight = 1f
            reviewsContainer?.addView(item.rootView(), layoutParams)
        }

        filterBar?.setExpandable(false)
        // The middle listener is null, so that filter has no click action.
        filterBar?.setFilterClickListeners(
            { onMediaTypeClicked() },
            null,
            {onSortClicked()},
        )
        updateSortHeader()

        emptyView?.setOnClickListener { onEmptyViewClicked() }

        emptyStarsView?.let {
            // Five stars at rating 0, so the empty-state prompt shows all stars as outlines.
            it.setStarStyle(
                DrawableIds.bn_ic_review_star_full,
                DrawableIds.bn_ic_review_star_half,
                DrawableIds.bn_ic_review_star_outline,
                resources.getDimensionPixelSize(DimenIds.epd_pdp_customer_review_empty_rating_star_margin),
                5)
            it.setRating(0f)
        }
        footer?.setContent(object : PageFooter.ContentCallback{
            override fun onPrevPage() {
                showPreviousPage()
            }

            override fun onNextPage() {
                showNextPage()
            }

            override fun getCurrentPage(): Int {
                // currentPosition is the 0-based index of the page's first review; with 5 per
                // page, position 10 gives page 3.
                return currentPosition / itemsPerPage + 1
            }

            override fun getTotalPage(): Int {
                // Ceiling division, with a count of 0 treated as 1 so there is always at least one
                // page; 12 reviews at 5 per page gives (12 + 4) / 5 = 3.
                return ((if (totalCount == 0) 1 else totalCount) + itemsPerPage - 1) / itemsPerPage
            }
        })

        loadingView?.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // Loads only when a cloud handler exists and no product details are cached yet, so coming
        // back to this screen does not fetch again.
        cloudRequestHandler()?.let {
            if (productDetails == null) {
                onCloudServiceConnected()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when {
            // The footer is refreshed by hand after key paging; the key event is still passed on
            // to super.
            EpdUtils.isNextPageKey(keyCode) -> {
                showNextPage()
                footer?.refresh()
            }

            EpdUtils.isPrevPageKey(keyCode) -> {
                showPreviousPage()
                footer?.refresh()
            }
        }

        return super.onKeyDown(keyCode, event)
    }


    fun showNextPage() {
        val position = currentPosition + itemsPerPage
        // Moves only when the new start index lies inside the total; at position 10 of 12 with 5
        // per page, 15 is rejected. Going back from 0 gives -5, which is rejected the same way.
        if (position in 0 until totalCount) {
            showPage(position)
        }
    }
    fun showPreviousPage() {
        val position = currentPosition - itemsPerPage
        if (position in 0 until totalCount) {
            showPage(position)
        }
    }
    override fun onCloudServiceConnected() {
        // Back to the first page, with the loading view shown, before the list is fetched again.
        currentPosition = 0
        footer?.refresh()
        setState(ReviewOptions.LoadState.Initial)
        loadReviews(productType, sortOrder)
    }

    private fun loadReviews(mediaType: ProductTypeV1, sort: GPBAppConstants.ReviewSortOrder) {
        // Stored so that later reloads from showPage and the dropdowns reuse the same type and
        // sort.
        sortOrder = sort
        productType = mediaType
        selfReview = null
        // Steps run in order: product details, then the user's own review, then the review list,
        // which needs the product and the own review's id (-1 if none). State callbacks from both
        // tasks go to setState, so InProgress keeps the loading view up.
        ProductLoader.load(this, cloudRequestHandler(), productDetailsEan, productDetails)
            .then { productResult ->
                productDetails = productResult.productResult()
                reviewsTask?.cancel(true)
                ReviewTasks.SelfReviewTask(contentResolver, cloudRequestHandler(), productDetailsEan, sort, userId, -1)
                { state -> setState(state) }
                    .also { reviewsTask = it }
                    .start()
            }
            .then { selfReview ->
                this.selfReview = selfReview
                reviewsLoadTask?.cancel(true)
                ReviewTasks.ReviewsTask(contentResolver, cloudRequestHandler(), productDetails?.product, mediaType, sort, null, this.selfReview?.reviewId() ?: -1)
                { state -> setState(state) }
                    .also { reviewsLoadTask = it }
                    .start()
            }
            .onSuccess { result ->
                totalCount = result.totalCount()
                reviews = result.reviews()
                setState(ReviewOptions.LoadState.Success)
            }
            .onFailure { error -> Log.d(TAG, "fetchCustomerReviews() error: $error")
                setState(ReviewOptions.LoadState.Error)
            }
    }

    private fun setState(state: ReviewOptions.LoadState) {
        loadState = state
        updateViews()
    }

    private fun updateViews() {
        when (loadState) {
            // Both early states show only the loading view, hiding filter and footer.
            ReviewOptions.LoadState.Initial, ReviewOptions.LoadState.InProgress -> {
                loadingView?.visibility = View.VISIBLE
                filterLayout?.visibility = View.GONE
                footer?.visibility = View.GONE
            }

            ReviewOptions.LoadState.Error -> {
                loadingView?.visibility = View.GONE
                filterLayout?.visibility = View.GONE
                footer?.visibility = View.GONE
                errorTextView?.setText(StringIds.loading_error)
                errorTextView?.visibility = View.VISIBLE
            }

            ReviewOptions.LoadState.Success -> {
                loadingView?.visibility = View.GONE
                errorTextView?.visibility = View.GONE
                footer?.visibility = View.VISIBLE
                // The current page is rebound before the footer refresh, so the page numbers use
                // the new totalCount.
                showPage(currentPosition)
                footer?.refresh()

                // Emptiness is judged by the loaded list, not totalCount; an empty list shows the
                // product title with the zero-star prompt.
                val empty = reviews.isEmpty()
                if (empty) {
                    emptyTitleView?.text = productDetails?.product?.title
                } else {
                    filterBar?.setCount(totalCount)
                }
                filterLayout?.visibility = if (empty) View.GONE else View.VISIBLE
                emptyView?.visibility = if (empty) View.VISIBLE else View.GONE
                reviewsContainer?.visibility = if (empty) View.GONE else View.VISIBLE
            }
        }
    }

    private fun showPage(startIndex: Int) {
        currentPosition = startIndex
        reviewItems.forEachIndexed { index, item ->
            val itemIndex = startIndex + index
            // A divider is drawn under a slot unless it is the last slot or the last review; with
            // 7 reviews and the page starting at 5, slot 0 (index 5) gets one and slot 1 (index 6)
            // does not.
            val showDivider = index < reviewItems.size - 1 && itemIndex < totalCount - 1
            // Slots past the loaded list are bound with a null review.
            item.bind(
                getReviewAt(itemIndex),
                itemIndex,
                showDivider,
                cloudRequestHandler(),
                this,
                selfReview?.reviewId() ?: -1)
        }
        // More is needed when the loaded list does not reach beyond this page but the server has
        // more; with 5 per page, 10 loaded, start 5 and 30 total, 10 <= 10 and 10 < 30. Initial
        // starts a whole load, InProgress waits for the running one, and other states ask the
        // existing task to load more.
        if (reviews.size <= startIndex + itemsPerPage && startIndex + itemsPerPage < totalCount) {
            // Load more content
            if (loadState == ReviewOptions.LoadState.Initial) {
                // No load has reported progress yet, start one
                loadReviews(productType, sortOrder)
            } else if (loadState != ReviewOptions.LoadState.InProgress) {
                reviewsLoadTask?.loadMore()
            }
        }
    }
    /**
     * Returns null for any index outside the loaded list, negatives included.
     */
    private fun getReviewAt(index: Int) = if (index !in 0 until reviews.size) null else reviews[index]






    // Button fun
    private fun onCloseClicked() {finish()}
    private fun onMediaTypeClicked() {showProductTypeDropdown()}
    private fun onSortClicked() {showSortDropdown()}
    private fun onEmptyViewClicked() {
        // Writing a review is offered only when the product has loaded and is reviewable.
        productDetails?.product?.let { product ->
            if (product.isReviewable()) {
                WifiSettingsHelper.launchWriteReview(this, productDetailsEan, product.title, 0, null, null, 80)
            }
        }
    }
    private fun onProductTypeSelected(mediaTypeValue: Long) {
        val value = mediaTypeValue.toInt()
        // Picking the current type returns early, so there is no reload.
        if (productType.number == value) return

        productType = ProductTypeV1.valueOf(value)!!
        loadReviews(productType, sortOrder)
        updateSortHeader()
        currentPosition = 0
        footer?.refresh()
        filterPopup?.dismiss()
    }

    private fun onSortOrderSelected(sortOrderVale: Long) {
        val value = sortOrderVale.toInt()
        if (sortOrder.ordinal == value) return

        // The option id is used as an index into values(), so sort option values must be ordinals.
        sortOrder = GPBAppConstants.ReviewSortOrder.values()[value]
        loadReviews(productType, sortOrder)
        updateSortHeader()
        currentPosition = 0
        footer?.refresh()
        filterPopup?.dismiss()
    }
    private fun showDropdown(
        adapter: ListAdapter,
        listener: AdapterView.OnItemClickListener,
        anchor: View?) {
        // Only one dropdown can be open at a time.
        if (filterPopup != null) return

        filterPopup = DropdownPopupWindow.create(this, DropdownPopupWindow.Style.MAIN_V5)
            ?.apply {
                setDropdownMode(true)
                // Clearing the field on dismiss allows the next tap to open a new popup.
                setOnDismissListener {
                    filterPopup = null
                 }
                setFocusable(true)
                setOutsideTouchable(true)
            }

        filterPopup?.createListView(listener)?.apply {
            setAdapter(adapter)
            // The list width is fixed by a dimension and its height wraps its rows.
            layoutParams = layoutParams?.apply {
                width = this@EpdCustomerReviewsEOBActivity.resources.getDimensionPixelSize(DimenIds.filter_dropdown_width)
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            isFocusableInTouchMode = true
            divider = null
            dividerHeight = 0
        }
        filterPopup?.showBelow(anchor, false)
        filterPopup?.applyLayout()
    }

    private fun showProductTypeDropdown() {
        val pageDataList = ReviewOptions.PRODUCT_TYPE_OPTIONS
        // Each option row holds a label string id at [0] and its value at [1]; selected is -1 when
        // no row matches.
        val selected = pageDataList.indexOfFirst { it[1] == productType.getNumber() }
        val adapter = ReviewViews.OptionsAdapter(this, selected, pageDataList)
        filterBar
            ?.let { showDropdown(adapter, mediaTypeListener, it.mediaTypeAnchor) }
            ?: showDropdown(adapter, mediaTypeListener, null)
    }

    private fun showSortDropdown() {
        val pageDataList = ReviewOptions.SORT_OPTIONS
        val selected = pageDataList.indexOfFirst { it[1] == sortOrder.ordinal }
        val adapter = ReviewViews.OptionsAdapter(this, selected, pageDataList)
        filterBar?.let{showDropdown(adapter,sortListener,it.sortTypeAnchor)}
            ?: showDropdown(adapter,sortListener,null)
    }

    private fun updateSortHeader() {
        val pageDataList = ReviewOptions.SORT_OPTIONS
        // The header shows the label of the option whose value matches the current ordinal, and is
        // left unchanged when none matches.
        pageDataList.firstOrNull { it[1] == sortOrder.ordinal}
            ?.let {
                filterBar?.setFilterText("", getString(StringIds.sort_header),
                    getString(it[0]))
            }
    }

    private fun showReview(position: Int) {
        val review = getReviewAt(position)
        // Opens the review at the absolute list position, along with the user's own review id, or
        // -1 if there is none.
        val intent = Intent(this, EpdCustomerReviewActivity::class.java).apply {
            putExtra("extra_review", review)
            putExtra("extra_self_review_id", selfReview?.reviewId() ?: -1)
        }
        startActivity(intent)
    }
}
