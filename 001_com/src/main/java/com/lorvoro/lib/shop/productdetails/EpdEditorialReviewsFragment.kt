/*
 * Loads a product's editorial reviews from the cloud and shows up to four of them in a paged
 * layout with a page footer. onViewCreated first connects the footer to the pageable layout. It
 * then chains two promises: one fetches the product holder, and the next requests reviews for the
 * holder's purchaseable EAN. The outcome either fills the review body through view holders and
 * repaginates, or shows an error message, and each callback first checks isReleased and
 * isDetached. The nested executor turns cloud callbacks into promise resolution or rejection.
 */
package com.lorvoro.lib.shop.productdetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.bn.cloud.BnCloudRequestSvcManager
import com.bn.gpb.productinfo.ProductInfo.EditorialReviewResponseV1
import com.bn.gpb.productinfo.ProductInfo.EditorialReviewV1
import com.bn.nook.util.FormatUtils
import com.lorvoro.app.lib.R
import com.lorvoro.cloudcall.CloudRequestError
import com.lorvoro.lib.epdcommon.Promise
import com.lorvoro.lib.epdcommon.view.EllipsizeTextView
import com.lorvoro.lib.epdcommon.view.PageFooter
import com.lorvoro.lib.epdcommon.view.PageableFrameLayout
import com.lorvoro.lib.shop.common.util.AbstractGetProductTask.ProductHolder
import com.lorvoro.lib.shop.common.util.ProductDetailsCloudExecutors

import kotlinx.android.extensions.LayoutContainer

class EpdEditorialReviewsFragment : EpdProductDetailsBaseFragment() {
    /**
     * Holds the list from the last successful response, or null when the response carried no
     * reviews object; only the first four entries are rendered.
     */
    var mEditorialReviews: List<EditorialReviewV1>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = layoutInflater?.inflate(R.layout.epd_editorial_reviews_fragment_layout,
                container, false)
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getView()!!.findViewById<PageFooter>(R.id.footer)?.setContent(object : PageFooter.IPageContent {
            override val currentPage: Int
                get() {
                    // The footer shows 1-based numbers, so zero-based page 0 displays as 1; if the
                    // layout is not found, it also displays 1.
                    var cp = getView()!!.findViewById<PageableFrameLayout>(R.id.layout_pageable)?.currentPage ?: 0
                    return cp + 1
                }

            // Reports 1 page when the pageable layout is not found.
            override val totalPage: Int
                get() = getView()!!.findViewById<PageableFrameLayout>(R.id.layout_pageable)?.pageCount ?: 1

            // Moves forward one page; when the pageable layout is absent, cp stays null and
            // nothing happens.
            override fun onNextPage() {
                var cp: Int? = getView()!!.findViewById<PageableFrameLayout>(R.id.layout_pageable)?.currentPage
                if (cp != null) {
                    cp++
                    getView()!!.findViewById<PageableFrameLayout>(R.id.layout_pageable)?.currentPage = cp
                }
            }

            // Moves back one page; as with onNextPage, nothing happens when the layout is absent.
            override fun onPrevPage() {
                var cp: Int? = getView()!!.findViewById<PageableFrameLayout>(R.id.layout_pageable)?.currentPage
                if (cp != null) {
                    cp--
                    getView()!!.findViewById<PageableFrameLayout>(R.id.layout_pageable)?.currentPage = cp
                }
            }

        })

        // The product is fetched first because the review request needs its purchaseable EAN; the
        // fetched holder is stored back on the controller for later use.
        val promise = Promise.firstly({
            StaticGetProductTask.execute(context, cloudRequestHandler, ean,
                    mController?.productHolder)
        }).then({ productHolder: ProductHolder? ->
            mController?.productHolder = productHolder
            // If the fragment was released or detached in the meantime, an already-rejected
            // promise is returned, so the chain ends in catch_, where the same check skips all UI
            // work.
            return@then if (isReleased || isDetached) {
                val rejected = Promise<EditorialReviewResponseV1>()
                rejected.reject(null)
                rejected
            } else EditorialReviewExecutor.execute(cloudRequestHandler,
                    productHolder?.product?.purchaseableEan)
        })
        promise.done({ editorialReviewResponseV1: EditorialReviewResponseV1 ->
            if (!isReleased && !isDetached) {
                showMainView()
                val reviews = editorialReviewResponseV1.reviews
                mEditorialReviews = if(reviews == null) null else reviews?.getReviewsList()
                // Clears previously added review views so that a repeated load does not append a
                // second set.
                getView()!!.findViewById<LinearLayout>(R.id.review_body)?.removeAllViews()

                if (mEditorialReviews == null || mEditorialReviews!!.isEmpty()) {
                    showError(R.string.pd_no_editorial_reviews)
                } else {
                    // Show maximum of 4 reviews
                    val size = mEditorialReviews!!.size.coerceAtMost(4)
                    // For example, 6 reviews give a size of 4, so indices 0 to 3 are inflated; 2
                    // reviews give a size of 2, so both are shown.
                    for (i in 0 until size) {
                        val editorialReview = mEditorialReviews!![i]
                        // Each item is inflated against review_body for its layout params but not
                        // attached, so it must be added explicitly below.
                        val holder = EditorialReviewViewHolder.create(layoutInflater,
                                getView()!!.findViewById<LinearLayout>(R.id.review_body))
                        holder.bind(editorialReview)
                        getView()!!.findViewById<LinearLayout>(R.id.review_body)?.addView(holder.containerView)
                    }

                    // Pagination runs only after every review view is added, so the page count
                    // reflects the full content; the footer number is refreshed once pagination
                    // completes.
                    getView()!!.findViewById<PageableFrameLayout>(R.id.layout_pageable)?.paginate()?.done({
                        getView()!!.findViewById<PageFooter>(R.id.footer)?.updatePageNum()
                    })
                }
            }

        })
        // Reached both on a cloud error and on the rejected promise from the detached case; the
        // loading error is shown only while the fragment is still active.
        promise.catch_({
            if (!isReleased && !isDetached) {
                showMainView()
                getView()!!.findViewById<LinearLayout>(R.id.review_body)?.removeAllViews()
                showError(R.string.loading_error)
            }
        })
    }

    /**
     * Lets the base class prepare the error view, then sets the message text and makes it visible.
     */
    fun showError(msgId: Int) {
        prepareShowErrorView()
        getView()!!.findViewById<TextView>(R.id.error_msg)?.setText(msgId)
        getView()!!.findViewById<TextView>(R.id.error_msg)?.visibility = View.VISIBLE
    }

    override fun jumpToNextPage() {
        // For example, on zero-based page 2 of 3 pages, pageNumber 3 fails isPageInList because 3
        // is not less than 3, so the page and footer stay unchanged.
        val pageNumber = getView()!!.findViewById<PageableFrameLayout>(R.id.layout_pageable).currentPage + 1
        if (!isPageInList(pageNumber)) {
            return
        }
        getView()!!.findViewById<PageableFrameLayout>(R.id.layout_pageable).currentPage = pageNumber
        getView()!!.findViewById<PageFooter>(R.id.footer)?.updatePageNum()
    }

    override fun jumpToPrevPage() {
        // On page 0, pageNumber -1 is rejected, so moving back stops at the first page.
        val pageNumber = getView()!!.findViewById<PageableFrameLayout>(R.id.layout_pageable).currentPage - 1
        if (!isPageInList(pageNumber)) {
            return
        }
        getView()!!.findViewById<PageableFrameLayout>(R.id.layout_pageable).currentPage = pageNumber
        getView()!!.findViewById<PageFooter>(R.id.footer)?.updatePageNum()
    }

    private fun isPageInList(pageNumber: Int): Boolean {
        val size = getView()!!.findViewById<PageableFrameLayout>(R.id.layout_pageable).pageCount
        println("pageNumber = $pageNumber, size = $size")
        // A valid page lies in the zero-based range 0 until pageCount.
        return pageNumber >= 0 && size > pageNumber
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Bridges the callback-style cloud executor to a promise: a response resolves it, and an error
     * rejects it with the CloudRequestError.
     */
    private class EditorialReviewExecutor(manager: BnCloudRequestSvcManager?,
                                          name: String?,
                                          private val mPromise: Promise<EditorialReviewResponseV1>) : ProductDetailsCloudExecutors.EditorialReviewExecutor(manager, name) {

        override fun main_processResponse(rsp: EditorialReviewResponseV1) {
            mPromise.resolve(rsp)
        }

        override fun main_processError(cre: CloudRequestError) {
            mPromise.reject(cre)
        }

        companion object {
            /**
             * Creates the promise, starts the request and returns the promise at once; the promise
             * settles later through main_processResponse or main_processError.
             */
            fun execute(manager: BnCloudRequestSvcManager?,
                        name: String?): Promise<EditorialReviewResponseV1> {
                val promise = Promise<EditorialReviewResponseV1>()
                EditorialReviewExecutor(manager, name, promise).execute()
                return promise
            }
        }

    }

    /**
     * Wraps one inflated review item; bind puts the review's source and content, prepared as HTML
     * text, into the item's two text views.
     */
    class EditorialReviewViewHolder

        constructor(override val containerView: View?) : LayoutContainer {

        fun bind(editorialReview: EditorialReviewV1?) {
            containerView!!.findViewById<TextView>(R.id.publisher)?.text = FormatUtils.prepareHtmlText(editorialReview?.source)

            containerView!!.findViewById<EllipsizeTextView>(R.id.content)?.text = FormatUtils.prepareHtmlText(editorialReview?.content);
        }

        companion object {

            /**
             * Inflates the item without attaching it to the parent; the caller adds containerView
             * itself.
             */
            fun create(layoutInflater: LayoutInflater?, parent: ViewGroup?): EditorialReviewViewHolder {
                return EditorialReviewViewHolder(layoutInflater?.inflate(
                        R.layout.epd_editorial_review_item, parent, false))
            }
        }
    }

    companion object

}
