/*
 * Shows the account's audiobook credits in a list that can be filtered by status and is read page
 * by page. onAttach reads the dual-panel flag, onViewCreated builds the filter bar and list, and
 * onActivityCreated binds CloudRequestService. Once the service connects, a network check gates a
 * CreditSubscriptionDetailsRequest whose callbacks are this fragment. A response builds or updates
 * creditData, installs a fresh adapter and rebuilds the page footer, whose AudiobookPager computes
 * page breaks from measured item heights. Picking a filter from the dropdown updates selectedIndex
 * and the adapter status, then rebuilds the footer so pages match the new list.
 */
package com.lorvoro.lib.settings

import com.lorvoro.app.lib.R
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.bn.cloud.CloudRequestService
import com.bn.gpb.account.GpbAccount
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.ActivityHelper
import com.bn.nook.widget.CustomLinearLayoutManager
import com.bn.nook.widget.MenuPopupWindow
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.epdcommon.view.EpdRecyclerViewGestureDetector
import com.lorvoro.lib.epdcommon.view.PageFooter
import com.lorvoro.lib.widget.FilterItemAdapter as FilterAdapter
import com.lorvoro.lib.widget.SingleFilterBarView
import data.CreditSummary as CreditData
import data.CreditModel as Product
import requests.CreditSubscriptionDetailsRequest
import com.bn.cloud.ServiceUnavailableException as ServiceException
import com.lorvoro.lib.settings.CreditSummaryAdapter as AudiobookCreditSummaryAdapter
import com.lorvoro.cloudcall.CloudRequestError

class AudiobookCreditSummaryFragment : Fragment(),
    CloudRequestService.ServiceListener, CreditSubscriptionDetailsRequest.CreditDetailsCallback {
    /**
     * Order matters: dropdown positions and selectedIndex index into this array, and index 0 (all
     * credits) is the starting filter.
     */
    private val filters = arrayOf(
        CreditFilter.ALL_CREDITS,
        CreditFilter.AVAILABLE,
        CreditFilter.USED,
        CreditFilter.EXPIRED
    )
    /**
     * Set only by selectFilter; read for the bar title, the dropdown's checked row and the pager's
     * filtered list.
     */
    private var selectedIndex = 0
    /**
     * Null until the first successful response; later responses update this same instance instead
     * of replacing it.
     */
    private var creditData: CreditData? = null
    private val logTag = "AudiobookCreditSummaryFragment"
    /**
     * When true the activity title is left untouched in onActivityCreated.
     */
    private var dualPanel = false
    /**
     * Stored on connect and handed to every adapter built in updateAdapter.
     */
    private var cloudService: CloudRequestService? = null
    private var filterBar: SingleFilterBarView? = null
    /**
     * Non-null only while a dropdown is open, which lets showFilterDropdown refuse to open a
     * second one.
     */
    private var filterPopup: MenuPopupWindow? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: AudiobookCreditSummaryAdapter? = null
    private var pageFooter: PageFooter? = null

    /**
     * Each filter pairs the Product.Status used to select credits with the string resource for its
     * label; ALL_CREDITS maps to Status.NONE.
     */
    enum class CreditFilter(val mStatus: Product.Status, private val mStringId: Int) {
        ALL_CREDITS(Product.Status.NONE, R.string.audiobook_credit_summary_all_credit),
        AVAILABLE(Product.Status.AVAILABLE, R.string.audiobook_credit_summary_available),
        USED(Product.Status.USED, R.string.audiobook_credit_summary_used),
        EXPIRED(Product.Status.EXPIRED, R.string.audiobook_credit_summary_expired);
        fun getTitle(): String {
            return NookApplication.getContext().getString(mStringId)
        }
        /**
         * Returns the same localized label as getTitle, so printing a filter shows its title, not
         * the constant name.
         */
        override fun toString(): String {
            return NookApplication.getContext().getString(mStringId)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupFilterBar()
        setupRecyclerView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The request starts later in onServiceConnectedBnCloudRequestSvc; if binding throws
        // ServiceUnavailableException an error is shown and no request is made.
        try {
            CloudRequestService.bind(
                activity, this
            )
        } catch (e: ServiceException) {
            AudiobookErrorLauncher.showError(activity, 1)
        }
        if (!this.dualPanel) {
            activity?.title = getFragmentTitle()
        }
    }

    fun getFragmentTitle(): String {
        return getString(R.string.audiobook_settings_credit_summary_header)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.audiobook_credit_summary_fragment, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Read here so the flag is known before onActivityCreated decides whether to set the
        // title.
        this.dualPanel = resources.getBoolean(R.bool.settings_dual_panel)
    }

    /**
     * Guarded by filterPopup so repeated taps on the bar cannot stack popups; the guard clears in
     * onFilterDismissed.
     */
    private fun showFilterDropdown() {
        if (filterPopup != null) {
            return
        }
        filterPopup = MenuPopupWindow.create(activity, MenuPopupWindow.Style.MAIN_V5)
        filterPopup?.let { filterPopup ->
            filterPopup.setListMode(true)
            val listView = filterPopup.createListView { _, _, position, _ ->
                onFilterItemSelected(position)
            }

            val resource = R.layout.item_type_filter_layout

            // The current selectedIndex is passed so the adapter can mark the active filter.
            listView.adapter = FilterAdapter(
                context, resource, resource, filters.toList(), 2, selectedIndex
            )
            configureDropdown(listView)
            // Clearing filterPopup on dismiss is what allows the next tap to open a new dropdown.
            filterPopup.setOnDismissListener { onFilterDismissed() }
            filterPopup.setAnchor(filterBar?.filterAnchor, false)
            filterPopup.show()
        }
    }

    private fun onFilterItemSelected(position: Int) {
        selectFilter(position)
        filterPopup?.dismiss()
    }

    private fun onFilterDismissed() {
        filterPopup = null
    }

    /**
     * Hides the loading spinner and reveals the main layout; called on success, on error and when
     * there is no network.
     */
    private fun showContent() {
        view?.findViewById<ProgressBar>(R.id.loading)?.visibility = View.GONE
        view?.findViewById<ViewGroup>(R.id.main)?.visibility = View.VISIBLE
    }

    /**
     * Does nothing while creditData is null; otherwise replaces any previous adapter with a new
     * one over the current data.
     */
    private fun updateAdapter() {
        creditData?.let {
            adapter = AudiobookCreditSummaryAdapter(it, cloudService)
            recyclerView?.adapter = adapter
        }
    }

    @SuppressLint("MissingPermission")
    private fun checkNetworkConnection(): Boolean {
        activity?.let {
            val manager = it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = manager.activeNetwork
            val capabilities = manager.getNetworkCapabilities(network)
            return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                    capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ||
                    capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        }
        return false
    }

    /**
     * Without a connection the spinner is removed and an error is shown instead of sending the
     * request.
     */
    private fun requestSubscriptionDetails(handler: CloudRequestService) {
        val hasConnection = checkNetworkConnection()
        if (hasConnection) {
            CreditSubscriptionDetailsRequest(handler, this).execute()
            return
        }
        showContent()
        AudiobookErrorLauncher.showError(activity, 2)
    }

    /**
     * Each connection stores the handler, gives it to any existing adapter, and issues a new
     * details request.
     */
    override fun onServiceConnectedBnCloudRequestSvc(handler: CloudRequestService) {
        cloudService = handler

        adapter?.setProducts(handler)
        requestSubscriptionDetails(handler)
    }

    override fun onServiceDisconnectedBnCloudRequestSvc() {}


    /**
     * Takes the bar from the inflated view, so it must run from onViewCreated or later; its title
     * starts at the current filter.
     */
    private fun setupFilterBar() {
        filterBar = view?.findViewById<SingleFilterBarView>(R.id.filter_view)
        filterBar?.disableAllCaps()
        filterBar?.hideSortViews()
        filterBar?.let {
            it.setTextTitle(filters[selectedIndex].getTitle())
            it.setOnClickListener { onFilterBarClick() }
        }
    }

    private fun onFilterBarClick() {
        showFilterDropdown()
    }

    /**
     * The body runs only if the filter bar exists. It updates the title, pushes the new status
     * into the adapter, redraws, and rebuilds the footer so page breaks are recomputed for the
     * filtered list.
     */
    private fun selectFilter(index: Int) {
        selectedIndex = index
        filterBar?.let {
            filterBar?.setTextTitle(filters[index].getTitle())
            (recyclerView?.adapter as? AudiobookCreditSummaryAdapter)?.status = filters[selectedIndex].mStatus
            recyclerView?.adapter?.notifyDataSetChanged()
            setupPageFooter()
        }
    }

    /**
     * Gives the dropdown a fixed width from resources, a wrap-content height and no dividers
     * between rows.
     */
    private fun configureDropdown(view: ListView?) {
        view?.let {
            val layoutParams = view.layoutParams
            layoutParams.width =
                resources.getDimension(R.dimen.filter_dropdown_width).toInt()
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            view.layoutParams = layoutParams
            view.setFocusableInTouchMode(true)
            view.setDivider(null)
            view.dividerHeight = 0
        }
    }

     /**
      * Splits the filtered credits into pages by adding item heights; pageStarts holds the adapter
      * position of each page's first item, and pageIndex is zero-based.
      */
     inner class AudiobookPager : PageFooter.IPageContent {
        private var pageIndex: Int = 0
        private val pageStarts = ArrayList<Int>()
        /**
         * Each height is measured at most once per pager by inflating that item layout off-screen.
         */
        private val availableHeightLazy = lazy { measureAvailableItem() }
        private val usedHeightLazy = lazy { measureUsedItem() }
        private val expiredHeightLazy = lazy { measureExpiredItem() }

        init {
            // With no creditData no listener is added, pageStarts stays empty and the footer
            // reports zero pages.
            creditData?.let { creditData ->
                recyclerView?.viewTreeObserver?.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Record the index of the first item on each page that fits the list height
                        val pageHeight = recyclerView?.measuredHeight ?: 0
                        // Example: list height 500 and items of 200 each give running totals 200,
                        // 400, then 600, which overflows, so index 2 starts a page and the total
                        // resets to 200; later overflow at index 4 gives pageStarts [0, 2, 4].
                        pageStarts.add(0)
                        var currentPageHeight = 0
                        var index = 0
                        creditData.creditsFor(filters[selectedIndex].mStatus).forEach {
                            val size = when (it.status) {
                                Product.Status.AVAILABLE -> availableItemHeight()
                                Product.Status.USED -> usedItemHeight()
                                Product.Status.EXPIRED -> expiredItemHeight()
                                else -> availableItemHeight()
                            }
                            currentPageHeight += size
                            // The item that overflows opens the next page, so its own height
                            // becomes the new running total.
                            if (currentPageHeight > pageHeight) {
                                pageStarts.add(index)
                                currentPageHeight = size
                            }
                            index++
                        }
                        // The footer is refreshed once the page count is known, and the listener
                        // removes itself so the computation runs once per pager.
                        pageFooter?.updatePageNum()
                        recyclerView?.let {
                            it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    }
                })
            }
        }

        private fun availableItemHeight(): Int {
            return availableHeightLazy.value
        }

        private fun usedItemHeight(): Int {
            return usedHeightLazy.value
        }

        private fun expiredItemHeight(): Int {
            return expiredHeightLazy.value
        }

        private fun measureAvailableItem(): Int {
            // Inflated with no parent and measured with UNSPECIFIED specs, so the result is the
            // layout's natural height, not its height inside the list.
            val view = LayoutInflater.from(context).inflate(
                R.layout.audiobook_credit_summary_item_available,
                null
            )
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            return view.measuredHeight
        }

        private fun measureExpiredItem(): Int {
            val view = LayoutInflater.from(context).inflate(
                R.layout.audiobook_credit_summary_item_expired,
                null
            )
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            return view.measuredHeight
        }

        private fun measureUsedItem(): Int {
            val view = LayoutInflater.from(context).inflate(
                R.layout.audiobook_credit_summary_item_used,
                null
            )
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            return view.measuredHeight
        }

        override fun getCurrentPage(): Int {
            // Converts the zero-based index to the one-based number the footer displays.
            return pageIndex + 1
        }

        override fun getTotalPage(): Int {
            // One page per recorded start, so an empty filtered list still counts one page once
            // layout has run.
            return pageStarts.size
        }

        override fun onNextPage() {
            // Moves only if a later page exists, advancing pageIndex before scrolling that page's
            // first item to the top with zero offset.
            if (pageIndex < pageStarts.size - 1) {
                val layoutManager = recyclerView?.layoutManager as CustomLinearLayoutManager
                layoutManager.scrollToPositionWithOffset(
                    pageStarts[++pageIndex],
                    0
                )
            }
        }

        override fun onPrevPage() {
            // Mirror of onNextPage: stays put on the first page, otherwise steps back and scrolls
            // that page's first item to the top.
            if (pageIndex > 0) {
                val layoutManager = recyclerView?.layoutManager as CustomLinearLayoutManager
                layoutManager.scrollToPositionWithOffset(
                    pageStarts[--pageIndex],
                    0
                )
            }
        }
    }

    /**
     * Every call creates a new AudiobookPager, restarting at page one with fresh page breaks; the
     * gesture detector turns off the list's own scrolling so it moves by page.
     */
    private fun setupPageFooter() {
        pageFooter = view?.findViewById(R.id.footer)
        pageFooter?.setContent(AudiobookPager())
        pageFooter?.let {
            EpdRecyclerViewGestureDetector(
                it.context,
                it
            ).disableScroll(recyclerView)
        }
    }

    /**
     * Must run after the view exists; the divider uses the custom drawable when available and is
     * not added when ActivityHelper says dividers should be hidden.
     */
    private fun setupRecyclerView() {
        recyclerView = view?.findViewById(R.id.recycler_view)
        recyclerView?.setHasFixedSize(true)
        val layoutManager = CustomLinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(context, layoutManager.orientation)
        context?.let {
            ContextCompat.getDrawable(
                it,
                R.drawable.audiobook_credit_summary_divider
            )?.let { divicerDrawable ->
                dividerItemDecoration.setDrawable(divicerDrawable)
            }
        }
        if (!ActivityHelper.shouldHideDividers(context)) {
            recyclerView?.addItemDecoration(dividerItemDecoration)
        }
    }

    override fun handleCreditSubscriptionDetailsError(cloudRequestError: CloudRequestError) {
        // Callbacks arriving after the fragment is detached are dropped, since showContent and the
        // error launcher need the view and activity.
        if (!isAdded) {
            return
        }
        Log.e(logTag, "handleCreditSubscriptionDetailsError: $cloudRequestError")
        showContent()
        // Two specific cloud error codes choose a different error display from every other
        // failure.
        if (cloudRequestError.cloudErrorCodeOrNull != null
            && (cloudRequestError.cloudErrorCodeOrNull == "BS0003"
                    || cloudRequestError.cloudErrorCodeOrNull == "AD1007")
        ) {
            AudiobookErrorLauncher.showError(activity, 5)
        } else {
            AudiobookErrorLauncher.showError(activity, 3)
        }
    }

    override fun handleCreditSubscriptionDetailsResponse(subscriptionResponse: GpbAccount.CreditSubscriptionResponseV1) {
        // Ignored after detach, for the same reason as the error callback.
        if (!isAdded) {
            return
        }
        showContent()
        // Zero or more days shows the expiring message with that count; below zero hides it. On
        // EPD devices the enclosing layout is toggled as well.
        if (subscriptionResponse.expiryDays > -1) {
            if (EpdUtils.isEpd()) {
                view?.findViewById<ViewGroup>(R.id.current_credits_expiring_layout)?.visibility =
                    View.VISIBLE
            }
            view?.findViewById<TextView>(R.id.current_credits_expiring)?.let {
                it.text = getString(
                    R.string.audiobook_credits_expiring_soon,
                    subscriptionResponse.expiryDays
                )
                it.visibility = View.VISIBLE
            }
        } else {
            if (EpdUtils.isEpd()) {
                view?.findViewById<ViewGroup>(R.id.current_credits_expiring_layout)?.visibility =
                    View.GONE
            }
            view?.findViewById<TextView>(R.id.current_credits_expiring)?.let {
                it.visibility = View.GONE
            }
        }
        val subscriptionList = subscriptionResponse.subscriptionDetailsList
        // A local copy allows the null check; the first response creates the data and later ones
        // update it in place.
        val currentData = creditData
        if (currentData == null) {
            creditData = CreditData(subscriptionList)
        } else {
            currentData.setSubscriptionDetails(subscriptionList)
        }
        // prepareItems runs before the adapter and pager are built from creditData, and the footer
        // is rebuilt last so its page breaks use the new adapter's data.
        creditData?.prepareItems()
        updateAdapter()
        setupPageFooter()
    }
}
