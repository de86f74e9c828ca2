/*
 * Shows one customer review full screen, split into pages that the footer steps through. onCreate
 * reads the review and the caller's own review id from the intent extras, and wires the close
 * button and the footer to the pageable layout. When bindReview runs, ReviewBinder fills the
 * review views and shows them. It also subscribes the footer to page changes so its page display
 * follows the layout. Both lazily found views and the binder rely on setContentView having already
 * run.
 */
package com.lorvoro.lib.shop.productdetails

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.bn.cloud.CloudServiceManager
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.epdcommon.view.PageFooter
import com.lorvoro.lib.epdcommon.view.PageableFrameLayout
import com.lorvoro.lib.shop.ShopCloudRequestActivity
import com.lorvoro.lib.shop.widget.ReviewFeedback2
import com.lorvoro.app.lib.R.drawable as Drawables
import com.lorvoro.app.lib.R.layout as LayoutIds
import com.lorvoro.app.lib.R.id as ViewIds
import startup.ActivityInitializer

class EpdCustomerReviewActivity : ShopCloudRequestActivity() {

    /**
     * Review passed in through the intent; stays null if the extra is absent or is not a Review,
     * and the binder then keeps the review hidden.
     */
    private var review: Review? = null
    /**
     * Review id of the current user, compared with the shown review's id to hide feedback on one's
     * own review; stays -1 when the intent has no extras.
     */
    private var selfReviewId: Int = -1

    /**
     * Each lazy view lookup caches its first result, null included, so it must not be read before
     * setContentView.
     */
    private val closeButton: View? by lazy {
        findViewById<View>(ViewIds.button_close)
    }

    private val pageableLayout: PageableFrameLayout? by lazy {
        findViewById<PageableFrameLayout>(ViewIds.layout_pageable)
    }

    private val reviewLayout: ViewGroup? by lazy {
        findViewById<ViewGroup>(ViewIds.layout_review)
    }

    private val footer by lazy {
        findViewById(ViewIds.footer_main) as PageFooter?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window goes full screen before the base class and the content view are set up.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        ActivityInitializer.initialize(this)
        super.onCreate(savedInstanceState)
        EpdUtils.onActivityCreated()
        setContentView(LayoutIds.epd_customer_review_activity)

        val intent = intent
        review = intent?.extras?.get("extra_review") as? Review
        selfReviewId = intent?.extras?.getInt("extra_self_review_id") ?: -1

        closeButton?.setOnClickListener { view ->
            finish()
        }

        footer?.setContent(object : PageFooter.Content {
            override fun getCurrentPage(): Int {
                // The layout counts pages from zero and the footer from one, so page 0 shows as 1;
                // with no layout the footer shows page 1.
                return (pageableLayout?.currentPage ?: 0) + 1
            }

            override fun getTotalPage(): Int {
                // Without a layout, the footer reports a single page.
                return pageableLayout?.pageCount ?: 1
            }

            override fun onPrevPage() {
                pageableLayout?.run {
                    currentPage -= 1
                }
            }

            override fun onNextPage() {
                pageableLayout?.run {
                    currentPage += 1
                }
            }
        })
    }

    override fun onDestroy() {
        EpdUtils.onActivityDestroyed()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The footer gets first look at the key, but the event always continues through normal
        // dispatch as well.
        EpdUtils.handleKeyEvent(event, footer)
        return super.dispatchKeyEvent(event)
    }

    override fun bindReview() {
        ReviewBinder(reviewLayout, selfReviewId).bind(review, getCloudServiceManager())

        // Each page change refreshes the footer so its current and total page stay in step with
        // the layout.
        pageableLayout?.pageChanges()?.observe {
            footer?.refresh()
        }
    }

    /**
     * Fills one review's views inside containerView, hiding the container until bind has set every
     * field, so a partly filled review is never visible.
     */
    class ReviewBinder(private val containerView: View?, private val selfReviewId: Int) {

        private val posterView by lazy {
            containerView?.findViewById<TextView?>(ViewIds.poster)
        }
        private val dateView by lazy {
            containerView?.findViewById<TextView?>(ViewIds.date)
        }
        private val starsView by lazy {
            containerView?.findViewById<StarsView?>(ViewIds.stars)
        }
        private val headlineView by lazy {
            containerView?.findViewById<TextView?>(ViewIds.review_headline)
        }
        private val reviewView by lazy {
            containerView?.findViewById<TextView?>(ViewIds.review)
        }
        private val feedbackView by lazy {
            containerView?.findViewById<ReviewFeedback2?>(ViewIds.review_feedback)
        }

        init {
            containerView?.visibility = View.INVISIBLE
            // The star view is given its full, half and outline drawables before any rating is
            // set.
            starsView?.setStarResources(
                Drawables.bn_ic_rate_star_full,
                Drawables.bn_ic_rate_star_half,
                Drawables.bn_ic_rate_star_outline,
                0, 5)
        }

        fun bind(review: Review?, bncrSvcManager: CloudServiceManager) {
            // A missing review leaves the container hidden rather than showing empty fields.
            if (review == null) {
                containerView?.visibility = View.INVISIBLE
                return
            }

            posterView?.text = review.posterText(containerView?.context, selfReviewId)
            dateView?.text = review.dateText()
            starsView?.contentDescription = review.ratingDescription()
            starsView?.setRating(review.rating())
            headlineView?.text = review.headline()
            reviewView?.text = review.reviewText()
            feedbackView?.run {
                // Feedback controls are removed from the layout only when the review belongs to
                // the current user. They are still bound either way.
                visibility = if (selfReviewId != review.reviewId()) View.VISIBLE else View.GONE
                bind(review.reviewId(), bncrSvcManager)
            }
            containerView?.visibility = View.VISIBLE
        }
    }

    companion object
}
