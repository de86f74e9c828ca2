/*
 * Shows lists of products related to the current product, fetched from the cloud after the product
 * itself is loaded. The fragment stacks two row holders; each row shows one product list as four
 * covers and has its own previous and next buttons. The page footer, jumpToNextPage and
 * jumpToPrevPage move both rows two lists at a time. onViewCreated builds the holders and footer,
 * then fetchRelatedProducts loads the product, stores it in the controller, requests its related
 * lists and hands them to bindItems. The footer's page math and bindItems share mFirstItemPosition
 * and mListOfProductLists, and a cover click passes its EAN up through both holder listeners to
 * the fragment.
 */
package com.lorvoro.lib.shop.productdetails

import android.app.Activity
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bn.cloud.BnCloudRequestSvcManager
import com.bn.gpb.p13n.PnR.GetRelatedProductsResponseV1
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2
import com.bn.gpb.search.v2.GpbSearch.ListDetailsProducts
import com.bn.nook.model.product.Product
import com.bn.nook.util.LaunchUtils
import com.lorvoro.app.lib.R
import com.lorvoro.cloudcall.CloudRequestError
import com.lorvoro.lib.epdcommon.Promise
import com.lorvoro.lib.epdcommon.view.PageFooter
import com.lorvoro.lib.shop.common.util.ProductDetailsCloudExecutors
import com.lorvoro.lib.shop.common.util.ShopUtil
import com.lorvoro.productview.ProductView2
import kotlinx.android.extensions.LayoutContainer

class EpdProductDetailsRelatedFragment : EpdProductDetailsBaseFragment() {

    /**
     * Holds the subscription product when the loaded holder has one, otherwise the plain product;
     * its purchaseable EAN is what the related lists are requested for.
     */
    private var mProduct: Product? = null
    /**
     * Index into mListOfProductLists of the list shown in the top row; it only changes through
     * bindItems, which keeps it inside the list range.
     */
    private var mFirstItemPosition: Int = 0
    /**
     * Stays null until a fetch succeeds with at least one list; while null, bindItems does nothing
     * and the footer reports a single page.
     */
    private var mListOfProductLists: List<ListDetailsProducts>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = layoutInflater?.inflate(R.layout.epd_related_fragment_layout, container, false)
        return mRootView
    }

    /**
     * Binds one product list into a row of RelatedListPageSize covers and pages through it locally
     * with the row's own arrow buttons.
     */
    private class RelatedItemViewHolder(override val containerView: View?, inflater: LayoutInflater?, private val mListener: Listener?) : LayoutContainer {
        /**
         * Index within the bound list of the product in the first cover, kept separately from the
         * fragment's field of the same name.
         */
        private var mFirstItemPosition: Int = 0
        private var mProducts: ListDetailsProducts? = null
        private val mCoverHolders: MutableList<RelatedProductCoverViewHolder> = mutableListOf()

        init {
            this.containerView?.visibility = View.INVISIBLE

            // Builds all cover holders up front so that bind only reuses them; covers past the end
            // of a list are hidden rather than removed.
            for (i in 0 until EpdProductDetailsRelatedFragment.RelatedListPageSize) {
                val holder = RelatedProductCoverViewHolder.create(inflater,
                        this.containerView?.findViewById<LinearLayout>(R.id.content),
                        object : RelatedProductCoverViewHolder.Listener {
                    override fun onClick(ean: String?) {
                        this@RelatedItemViewHolder.mListener?.onClick(ean)
                    }

                    override fun onLongClick(ean: String?) {
                        this@RelatedItemViewHolder.mListener?.onLongClick(ean)
                    }
                })

                this.containerView?.findViewById<LinearLayout>(R.id.content)?.addView(holder.containerView)

                this.mCoverHolders.add(holder)
            }

            // Both arrows rebind the same list shifted by one page of covers and rely on bind to
            // clamp the new start index.
            this.containerView?.findViewById<ImageView>(R.id.button_prev)?.setOnClickListener(View.OnClickListener { bind(this.mProducts, this.mFirstItemPosition - EpdProductDetailsRelatedFragment.RelatedListPageSize) })
            this.containerView?.findViewById<ImageView>(R.id.button_next)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    bind(mProducts, mFirstItemPosition + EpdProductDetailsRelatedFragment.RelatedListPageSize)
                }
            })
        }

        /**
         * A null list hides the whole row, which is how the lower row disappears when the last
         * footer page has only one list.
         */
        fun bind(products: ListDetailsProducts?, firstItemPosition: Int = 0) {
            if (products == null) {
                this.containerView?.visibility = View.INVISIBLE
                return
            }

            val size: Int = products.productList?.size ?: 0
            var newFirstItemPosition = firstItemPosition
            // Clamps the start into the list; for example, with 10 products a start of 12 becomes
            // 9, and an empty list keeps 0.
            if (newFirstItemPosition < 0) {
                newFirstItemPosition = 0
            } else if (newFirstItemPosition >= size) {
                newFirstItemPosition = if (size > 0) size - 1 else 0
            }

            this.mFirstItemPosition = newFirstItemPosition
            this.mProducts = products

            this.containerView?.findViewById<TextView>(R.id.title)?.text = products.description
            this.containerView?.findViewById<ImageView>(R.id.button_prev)?.visibility = if (this.mFirstItemPosition > 0) View.VISIBLE else View.GONE
            // With 6 products, a start of 4 gives 4 + 4 >= 6, so next is hidden while covers 4 and
            // 5 show and the other two are hidden.
            this.containerView?.findViewById<ImageView>(R.id.button_next)?.visibility = if (this.mFirstItemPosition + EpdProductDetailsRelatedFragment.RelatedListPageSize >= size) View.GONE else View.VISIBLE

            for ((index, holder) in this.mCoverHolders.withIndex()) {
                val position = this.mFirstItemPosition + index
                // Positions at or past the list size bind null, which hides that cover.
                val productV2 = if (position < 0 || size <= position) null else products.productList?.get(this.mFirstItemPosition + index)
                holder.bind(productV2)
            }

            this.containerView?.visibility = View.VISIBLE
        }

        interface Listener {
            fun onClick(id: String?)
            fun onLongClick(ean: String?)
        }

        companion object {
            fun create(inflater: LayoutInflater?, parent: ViewGroup?, listener: Listener?) = RelatedItemViewHolder(inflater?.inflate(R.layout.epd_related_item, parent, false), inflater, listener)
        }
    }

    /**
     * Shows one product's cover, badges, star rating and price, and stores the product's EAN in
     * the view tag so clicks can report it.
     */
    private class RelatedProductCoverViewHolder(override val containerView: View?, private val mListener: Listener?) : LayoutContainer {

        init {
            this.containerView?.visibility = View.INVISIBLE

            this.containerView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The EAN comes back from the tag set in bind; a view that was never bound
                    // reports null.
                    this@RelatedProductCoverViewHolder.mListener?.onClick(v?.tag as? String)
                }
            })
            this.containerView?.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    this@RelatedProductCoverViewHolder.mListener?.onLongClick(v?.tag as? String)
                    // Returning true consumes the long press, so no plain click follows it.
                    return true
                }
            })

            val resources: Resources? = this.containerView?.context?.resources
            this.containerView?.findViewById<StarsView>(R.id.stars_rating)?.setStyle(
                    R.drawable.bn_ic_rate_star_full,
                    R.drawable.bn_ic_rate_star_half,
                    R.drawable.bn_ic_rate_star_outline,
                    resources?.getDimensionPixelSize(R.dimen.epd_pdp_related_cover_rating_star_margin) ?: 0,
                    5)

            this.containerView?.findViewById<StarsView>(R.id.stars_rating)?.setSize(
                    resources?.getDimension(R.dimen.epd_pdp_related_cover_rating_star_width)?.toInt() ?: 0)
        }

        fun bind(productV2: ProductV2?) {
            if (productV2 == null) {
                this.containerView?.visibility = View.INVISIBLE
                return
            }

            // Written before the view becomes visible, so a click on a shown cover always reads
            // the current product's EAN.
            this.containerView?.setTag(productV2.ean)

            val coverView: ProductView2? = this.containerView?.findViewById(R.id.product_cover)
            ShopUtil.applyEpdBadgeInfoFromProductV2(coverView, productV2)

            this.containerView?.findViewById<StarsView>(R.id.stars_rating)?.setRating(productV2.avgRating)

            // Picks the first price the product carries, in the order issue, list, online,
            // subscription; with none of them the price text is left empty.
            val price: Float? = when {
                productV2.hasIssuePrice() -> productV2.issuePrice
                productV2.hasListPrice() -> productV2.listPrice
                productV2.hasOnlinePrice() -> productV2.onlinePrice
                productV2.hasSubscriptionPrice() -> productV2.subscriptionPrice
                else -> null
            }

            // A zero price shows the localized free text; any other price is shown as a dollar
            // sign followed by the float's default string form.
            this.containerView?.findViewById<TextView>(R.id.text_price)?.text = if (price == null) "" else
                if (price == 0.0f) this.containerView?.context?.getString(R.string.free) else "$" + price

            this.containerView?.visibility = View.VISIBLE
        }

        interface Listener {
            fun onClick(id: String?)
            fun onLongClick(ean: String?)
        }

        companion object {
            fun create(inflater: LayoutInflater?, parent: ViewGroup?, listener: Listener?) = RelatedProductCoverViewHolder(inflater?.inflate(R.layout.epd_related_cover, parent, false), listener)
        }
    }

    /**
     * One holder per visible row, rebuilt on every onViewCreated.
     */
    private val mItemHolders = mutableListOf<RelatedItemViewHolder>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Drops holders from an earlier view so that bindItems only binds rows attached to the
        // current view.
        this.mItemHolders.clear()
        val main_view: LinearLayout? = view.findViewById<LinearLayout>(R.id.main_view)
        for (i in 0 until EpdProductDetailsRelatedFragment.RelatedItemCount) {
            val holder = RelatedItemViewHolder.create(layoutInflater, view.findViewById<LinearLayout>(R.id.main_view), object : RelatedItemViewHolder.Listener {
                override fun onClick(ean: String?) {
                    // Marks the current activity's intent with a flag before the product details
                    // screen for the clicked EAN is launched.
                    val activity: Activity? = this@EpdProductDetailsRelatedFragment.activity
                    activity?.let {
                        it.intent?.putExtra("from_related_fragment", true)
                    }
                    LaunchUtils.launchShopProductDetailsActivity(context, ean)
                }

                override fun onLongClick(ean: String?) {
                    showContextualMenu(ean)
                }
            })
            this.mItemHolders.add(holder)
            // A height of 0 with weight 1 makes the rows share the main view's height equally.
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
            layoutParams.weight = 1f
            main_view?.addView(holder.containerView, layoutParams)
        }

        // Resets paging state so that the footer and bindItems start from the first page for this
        // view.
        this.mProduct = null
        this.mFirstItemPosition = 0
        this.mListOfProductLists = null
        (view.findViewById<PageFooter>(R.id.footer))?.let {
            it.content = object: PageFooter.IPageContent {
                override val totalPage: Int
                    get() {
                        // An empty list still counts as one page
                        val size: Int = (mListOfProductLists?.size ?: 0).let { count -> if (count == 0) 1 else count }
                        // Rounds up to whole pages of two lists; for example, 5 lists give (5 + 1)
                        // / 2 = 3 pages, and none gives 1.
                        return (size + (RelatedItemCount - 1)) / RelatedItemCount
                    }

                override val currentPage: Int
                    get() = (mFirstItemPosition / RelatedItemCount) + 1

                override fun onNextPage() {
                    this@EpdProductDetailsRelatedFragment.bindItems(this@EpdProductDetailsRelatedFragment.mFirstItemPosition + EpdProductDetailsRelatedFragment.RelatedItemCount)
                }

                override fun onPrevPage() {
                    this@EpdProductDetailsRelatedFragment.bindItems(this@EpdProductDetailsRelatedFragment.mFirstItemPosition - EpdProductDetailsRelatedFragment.RelatedItemCount)
                }
            }
        }

        // The progress view stays up until the fetch chain shows the main view or the error view.
        showProgressView()
        fetchRelatedProducts()
    }

    private fun fetchRelatedProducts() {
        // The product must be loaded first, because its purchaseable EAN is what the
        // related-products request needs.
        val promise = Promise.firstly { StaticGetProductTask.execute(this.context, this.cloudRequestHandler, this.ean, this.mController?.getProductHolder()) }
                .then {
                    when (isReleased) {
                        // Once the fragment is released, a rejected promise stops the chain before
                        // the controller and mProduct are touched, and control goes to the catch
                        // handler.
                        true -> Promise<List<ListDetailsProducts>?>().apply { reject(null) }
                        else -> {
                            this.mController?.setProductHolder(it)
                            this.mProduct = if (it.subscriptionProduct == null) it.product else it.subscriptionProduct
                            GetRelatedProductsExecutorV2.execute(this.cloudRequestHandler, mProduct?.purchaseableEan)
                        }
                    }
                }
        promise.done {
            if (!isReleased) {
                val product: Product? = mProduct
                // A product that is missing or invalid, or an empty related result, ends in the
                // error view instead of an empty list.
                if (product != null && product.isValid && it != null && it.isNotEmpty()) {
                    mListOfProductLists = it
                    showMainView()
                    // Binding from 0 also refreshes the footer's page number.
                    bindItems(0)
                } else showErrorView()
            }
        }
        promise.catch { showErrorView() }
    }

    private fun showErrorView() {
        prepareShowErrorView()
        view?.findViewById<TextView>(R.id.error_msg)?.visibility = View.VISIBLE
    }

    /**
     * Starts that fall outside the list are ignored, so going back from 0 or forward past the last
     * list leaves the rows and footer unchanged.
     */
    private fun bindItems(firstItemPosition: Int) {
        val size = mListOfProductLists?.size ?: 0
        if (firstItemPosition >= 0 && size > firstItemPosition) {
            mFirstItemPosition = firstItemPosition
            (this.view?.findViewById<PageFooter>(R.id.footer))?.updatePageNum()
            for ((index, holder) in mItemHolders.withIndex()) {
                val position = mFirstItemPosition + index
                // With 3 lists and a start of 2, the top row binds list 2 and the lower row binds
                // null and hides.
                val products: ListDetailsProducts? = if (position < 0 || size <= position) null else mListOfProductLists?.get(position)
                holder.bind(products)
            }
        }
    }

    /**
     * Uses the same two-list step as the footer's next action.
     */
    override fun jumpToNextPage() {
        bindItems(mFirstItemPosition + EpdProductDetailsRelatedFragment.RelatedItemCount)
    }

    override fun jumpToPrevPage() {
        bindItems(mFirstItemPosition - EpdProductDetailsRelatedFragment.RelatedItemCount)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Number of covers in one row, which is also the step of each row's arrow buttons.
         */
        private const val RelatedListPageSize: Int = 4
        /**
         * Number of rows shown at once, which is also the footer's step between pages.
         */
        private const val RelatedItemCount: Int = 2
    }

    /**
     * Turns the callback-based related-products request into a Promise that is resolved with the
     * response's product lists or rejected with the request error.
     */
    private class GetRelatedProductsExecutorV2(GPB_CLOUD_REQUEST_SVC_MANAGER: BnCloudRequestSvcManager?, mEan: String?,
                                               private val mPromise: Promise<List<ListDetailsProducts>?>) : ProductDetailsCloudExecutors.GetRelatedProductsExecutorV2(GPB_CLOUD_REQUEST_SVC_MANAGER, mEan, -1) {

        override fun main_processResponse(response: GetRelatedProductsResponseV1?) {
            // A null response resolves with null, which the done handler treats as an error
            // because the list is missing.
            this.mPromise.resolve(response?.productListList)
        }

        override fun main_processError(error: CloudRequestError?) {
            this.mPromise.reject(error)
        }

        override fun main_post() {
        }

        companion object {
            /**
             * Creates the promise, starts the request tied to it and returns the promise, so
             * callers can attach handlers at once.
             */
            fun execute(GPB_CLOUD_REQUEST_SVC_MANAGER: BnCloudRequestSvcManager?, mEan: String?): Promise<List<ListDetailsProducts>?> {
                return Promise<List<ListDetailsProducts>?>().also {
                    GetRelatedProductsExecutorV2(GPB_CLOUD_REQUEST_SVC_MANAGER, mEan, it).execute()
                }
            }
        }
    }
}
