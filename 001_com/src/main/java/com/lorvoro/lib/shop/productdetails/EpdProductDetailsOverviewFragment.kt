/*
 * Shows the overview page for one product: cover, download progress, rating, synopsis and a block
 * of book details. onViewCreated builds the lazy view holder and resets the load state, then
 * onResume starts loadProduct and registers the broadcast, download and review listeners, which
 * onPause and onDetach remove. onProductLoaded binds the loaded product, starts the synopsis
 * fetch, and then runs a locker lookup that can switch on locker only mode and chooses which EANs
 * the download listener follows. The flags productLoaded, synopsisReady and detached are shared by
 * the lifecycle methods and the async callbacks, so a late result is dropped after detach and a
 * missing synopsis is retried on the next resume.
 */
package com.lorvoro.lib.shop.productdetails

import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.bn.cloud.ServiceManager
import com.bn.gpb.productinfo.ProductInfo
import com.bn.gpb.util.GPBAppConstants
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.ProductActions
import com.bn.nook.model.product.ProductDetailsModel
import com.bn.nook.util.ContextUtils
import com.bn.nook.util.CrashTracker
import com.bn.nook.util.NetworkUtils
import com.bn.nook.util.ProductUtils
import com.bn.nook.util.TextFormat
import com.bn.nook.util.WifiSettingsHelper
import com.bn.nook.widget.EllipsizeTextView
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.usage.AnalyticsManager
import download.DownloadListener
import download.DownloadState
import loader.DateFormatter
import loader.ProductLoadTask
import loader.ProductLoadTask.ProductLoadResult
import loader.SynopsisTask
import locker.LockerLookupTask
import locker.LockerLookupTask.LockerResult
import promise.Promise
import com.lorvoro.app.lib.R.dimen as DimenIds
import com.lorvoro.app.lib.R.drawable as DrawableIds
import com.lorvoro.app.lib.R.layout as LayoutIds
import com.lorvoro.app.lib.R.string as StringIds
import com.lorvoro.app.lib.R.id as ViewIds
import sync.DownloadTracker
import sync.ReadingHistory
import webapi.CloudRequestError
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

/**
 * Holds the loaded product, its issue, the locker result and the view holder for the lifetime of
 * the fragment; the base ProductFragment supplies loadProduct, productEan, serviceManager,
 * contentController and rootView.
 */
class EpdProductDetailsOverviewFragment : ProductFragment() {

    /**
     * Each view is looked up on first access and then cached; a null parent makes every property
     * null, and the download widgets are searched inside downloadAndProgress rather than the whole
     * root.
     */
    private class PdpViews(parent: View?) {
        val errorMsg: TextView? by lazy {
            parent?.findViewById<TextView>(ViewIds.error_msg)
        }

        val coverView: EpdProductDetailsOverviewCoverView? by lazy {
            parent?.findViewById<EpdProductDetailsOverviewCoverView>(ViewIds.product_overview_cover)
        }

        val publisherText: TextView? by lazy {
            parent?.findViewById<TextView>(ViewIds.text_publisher)
        }

        val extraText: TextView? by lazy {
            parent?.findViewById<TextView>(ViewIds.text_extra)
        }

        val rateAndReview: ViewGroup? by lazy {
            parent?.findViewById<ViewGroup>(ViewIds.rate_and_review)
        }

        val downloadAndProgress: ViewGroup? by lazy {
            parent?.findViewById<ViewGroup>(ViewIds.download_and_progress)
        }

        val downloadProgressText: TextView? by lazy {
            downloadAndProgress?.findViewById<TextView>(ViewIds.text_download_progress)
        }

        val progressBar: ProgressBar? by lazy {
            downloadAndProgress?.findViewById<ProgressBar>(ViewIds.progress_download)
        }

        val cancelButton: TextView? by lazy {
            downloadAndProgress?.findViewById<TextView>(ViewIds.button_cancel_download)
        }

        val audiobookSubscriptionView: EpdAudiobookSubscriptionView? by lazy {
            parent?.findViewById<EpdAudiobookSubscriptionView>(ViewIds.audiobook_subscription_view)
        }

        val newsstandSeparator: View? by lazy {
            parent?.findViewById<View>(ViewIds.newsstand_separator)
        }

        val stars: StarsView? by lazy {
            parent?.findViewById<StarsView>(ViewIds.stars)
        }

        val overviewInfo: EllipsizeTextView? by lazy {
            parent?.findViewById<EllipsizeTextView>(ViewIds.overview_info)
        }

        val readMoreBody: ViewGroup? by lazy {
            parent?.findViewById<ViewGroup>(ViewIds.read_more_body)
        }
    }

    /**
     * Turns the callback based SynopsisTask into a Promise: onError rejects it with the cloud
     * error and onSynopsisLoaded resolves it, while onStarted does nothing.
     */
    private class SynopsisLoadTask(
        contentResolver: ContentResolver?,
        bncrSvcManager: ServiceManager?,
        ean: String?,
        eanToQuery: String?,
        private val mPromise: Promise<String>
    ) : SynopsisTask(contentResolver, bncrSvcManager, ean, eanToQuery) {

        override fun onStarted() {}

        override fun onError(cre: CloudRequestError?) {
            mPromise.reject(cre)
        }

        override fun onSynopsisLoaded(synopsis: String?) {
            mPromise.resolve(synopsis)
        }

        companion object {
            /**
             * Attempts to fetch a synopsis for this product.
             *
             * @param ean the product to fetch the synopsis for
             * @return a promise
             */
            fun fetchSynopsis(
                contentResolver: ContentResolver?,
                bncrSvcManager: ServiceManager?,
                ean: String?,
                eanToQuery: String?
            ): Promise<String> {
                // The promise is created before the task starts, so the task's callbacks always
                // have a promise to settle.
                val promise = Promise<String>()
                SynopsisLoadTask(contentResolver, bncrSvcManager, ean, eanToQuery, promise).start()
                return promise
            }
        }
    }

    /**
     * Runs a locker lookup for one EAN and resolves the promise with the result in onPostExecute;
     * only resolve is called here, so a null result arrives as a resolved null.
     */
    private class SynopsisHolderLoader(
        context: Context?,
        ean: String?,
        private val mPromise: Promise<LockerResult>
    ) : LockerLookupTask(context, ean) {

        override fun onPostExecute(holder: LockerResult?) {
            mPromise.resolve(holder)
        }

        companion object {
            fun load(context: Context?, ean: String?): Promise<LockerResult> {
                val promise = Promise<LockerResult>()
                SynopsisHolderLoader(context, ean, promise).execute()
                return promise
            }
        }
    }

    /**
     * Passed to the cover view in onResume; it keeps the buttons and the loaded product in step
     * with purchases.
     */
    private val purchaseListener = object : PurchaseListener {
        override fun onPurchaseStarted(ean: String?) {
            val pdpData = AnalyticsManager.getInstance().pdpData
            pdpData.mBuySelected = true
        }

        override fun onPurchased(ean: String?) {
            val currentProduct: ProductDetailsModel? = product
            // Buttons are refreshed only when the purchased EAN matches the purchase EAN of the
            // shown product; with no product loaded the comparison is against null.
            if (ean == currentProduct?.getPurchaseEan()) {
                val controller = contentController
                controller?.refreshButtons(activity)
            }
        }

        override fun onShopPermissionRequested() {}

        override fun onRequestCompleted() {}

        override fun onReceiptSaved(ean: String?, purchaseCompleted: Boolean) {
            if (purchaseCompleted) {
                // Only a completed purchase reloads, and it loads the EAN carried by the receipt.
                loadProduct(context, serviceManager(), ean)
            }
        }

        override fun onProductChanged() {
            // Clears detached before reloading so the synopsis and locker callbacks of the new
            // load are not dropped.
            detached = false
            loadProduct(context, serviceManager(), productEan())
        }
    }
    /**
     * Registered in onResume and removed in onPause; on a successful load it updates the cover's
     * review count and the stars, using 0 when the controller has no review summary.
     */
    private val reviewCountListener = object : ProductContentController.ReviewsListener {
        override fun onReviewsLoaded(state: PdpUtils.LoadState, totalCount: Int) {
            if (state == PdpUtils.LoadState.Success) {
                views?.coverView?.setReviewCount(totalCount)

                views?.stars?.setRating(contentController.getReviewSummary()?.getAverageRating() ?: 0f)
            }
        }
    }
    /**
     * The last product load result; the broadcast receiver and the locker callback pass it to the
     * cover view's updateButtons.
     */
    private var productHolder: ProductLoadResult? = null
    /**
     * Locker result owned by this fragment; it is closed before a new lookup replaces it and again
     * in onDetach.
     */
    private var pendingHolder: LockerResult? = null
    /**
     * Set to true by the load task or by the locker lookup; no code in this class sets it back to
     * false.
     */
    private var lockerOnlyMode = false
    private var product: ProductDetailsModel? = null
    /**
     * The issue product that comes with a periodical load; buildBookInfo falls back to product
     * when it is null.
     */
    private var issueProduct: ProductDetailsModel? = null
    private var pendingKey: String? = null
    /**
     * Set once a synopsis has been shown; while false after a successful load, onResume calls
     * loadSynopsisFor again.
     */
    private var synopsisReady = false
    /**
     * Set only after onProductLoaded has passed its null and validity checks and cleared by
     * reloadProductDetails; onResume uses it to choose between a full load and a synopsis retry.
     */
    private var productLoaded = false
    /**
     * Set in onDetach and checked by every async callback so a result arriving after detach does
     * nothing.
     */
    private var detached = false


    //
    // View collection
    //
    private var views: PdpViews? = null
    /**
     * Makes reportProductViewed fill the analytics fields once per fragment instance;
     * reloadProductDetails does not clear it.
     */
    private var reportProductViewed = false
    /**
     * Full text (synopsis plus book details) that openSynopsisActivity passes on; null until
     * setSynopsisText first runs.
     */
    private var synopsisText: String? = null


    /**
     * A profile switch finishes the activity; a locker cache refresh or an in-store connect or
     * disconnect recomputes the cover buttons from the current holders, and any other action is
     * ignored.
     */
    private val productStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let { action ->
                when(action) {
                    "com.bn.nook.intent.ACTION_PROFILE_SWITCHED" -> { activity?.finish(); return }
                    "com.bn.nook.locker.ean.cache.refreshed",
                    "com.lorvoro.lib.shop.action.instore.connected",
                    "com.lorvoro.lib.shop.action.instore.disconnected" -> try {
                        // Exceptions from the button update are swallowed so that a broadcast
                        // arriving in an awkward state cannot crash the fragment.
                        views?.coverView?.updateButtons(productHolder, pendingHolder, serviceManager())
                    } catch (ignored: Exception)
                    {}
                    else -> return
                }
            }
        }
    }

    /**
     * Download callbacks are moved onto the UI thread before touching views; setEans in
     * onProductLoaded picks which products this listener follows.
     */
    private val downloadListener = object : DownloadListener {
        override fun onProgress(ean: String?, progress: Int) {
            activity?.runOnUiThread { showDownloadProgress(progress) }
        }

        override fun onStateChanged(ean: String?, state: DownloadState?) {
            when (state) {
                // Cancelled, partly completed, succeeded and failed states all pass -1, which
                // hides the progress row; other states leave it as it is.
                DownloadState.DOWNLOAD_CANCELLED,
                DownloadState.DOWNLOAD_PART_COMPLETED,
                DownloadState.DOWNLOAD_SUCCEEDED,
                DownloadState.DOWNLOAD_FAILED -> activity?.runOnUiThread { showDownloadProgress(-1) }
                else -> {}
            }
        }
    }

    /**
     * Adds the underline bit to the existing paint flags and keeps the others.
     */
    fun TextView.underline() {
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    /**
     * Only values from 1 to 99 show the progress row: 42 shows the label with 42, sets the bar to
     * 42, hides rate and review and shows the underlined cancel button. Values of 0, 100 or -1
     * hide the row and show rate and review again.
     */
    fun showDownloadProgress(percent: Int) {
        if(1<=percent && percent<100) {
            views?.downloadAndProgress?.visibility = View.VISIBLE
            views?.downloadProgressText?.text = resources.getString(StringIds.downloading_percent_label, percent)
            views?.progressBar?.progress = (percent)
            views?.rateAndReview?.visibility = View.GONE
            views?.cancelButton?.let{ it.underline() }
            views?.cancelButton?.visibility = View.VISIBLE
        } else {
            views?.downloadAndProgress?.visibility = View.GONE
            views?.rateAndReview?.visibility = View.VISIBLE
            views?.cancelButton?.visibility = View.GONE
        }
    }

    /**
     * Adds the product's lookup EAN to reading history as a one item list; sideloaded products, a
     * missing or empty lookup EAN and a missing content resolver all leave history unchanged.
     */
    private fun addToHistory() {
        val currentProduct: ProductDetailsModel? = product
        if (currentProduct != null && currentProduct.isSideloaded()) {
            return
        }
        val ean: CharSequence? = product?.getLookupEan()
        if (ean == null || ean.isEmpty()) {
            // nothing to do
            return
        }

        val resolver: ContentResolver? = context?.contentResolver
        if (resolver != null) {
            ReadingHistory.add(resolver, listOf(ean))
        }
    }

    /**
     * Shows the synopsis of the given product, loading it when needed.
     * @param candidate the product whose synopsis is shown
     */
    private fun loadSynopsisFor(candidate: ProductDetailsModel?) {
        // Nothing is loaded after detach; a null or invalid candidate also does nothing and leaves
        // synopsisReady false, so a later resume tries again.
        if (detached) {
            return
        }
        if (candidate?.isValid() == true) {
            // Sideloaded products use the synopsis they carry, cleaned and formatted, or a
            // placeholder string when it is empty; there is no network fetch for them.
            if (candidate.isSideloaded()) {
                synopsisReady = true
                val description = candidate.getSynopsis()
                setSynopsisText(PdpUtils.formatSynopsis((if (description.isNullOrEmpty()) getString(StringIds.pd_sideload_empty_synopsis) else TextFormat.clean(candidate.getSynopsis()))))
                return
            }
            // Other products fetch the synopsis by their own EAN together with their lookup EAN,
            // and the callbacks below run once the task settles.
            SynopsisLoadTask.fetchSynopsis(
                context?.contentResolver, serviceManager(),
                candidate.getEan(),
                candidate.getLookupEan()
            ).done
                { synopsis: String? ->
                    if (detached) {
                        // The fragment may have detached while the fetch ran.
                        return@done
                    }
                    synopsisReady = true
                    // The callback checks the current product field rather than the candidate, so
                    // it bails if no valid product is held by the time the result comes back.
                    val currentProduct: ProductDetailsModel? = product
                    if (currentProduct == null || !currentProduct.isValid()) {
                        // We should just bail if we don't have product details
                        return@done
                    }

                    // An empty fetched synopsis falls back to the product's own synopsis,
                    // formatted; a non-empty fetched synopsis is used as returned.
                    val description = if (synopsis.isNullOrEmpty()) PdpUtils.formatSynopsis(
                        product?.getSynopsis()
                    ) else synopsis
                    setSynopsisText(description)
                }.fail {
                    // On failure synopsisReady stays false, so the next onResume retries the
                    // fetch.
                    if (detached)
                        return@fail

                    val currentProduct: ProductDetailsModel? = product
                    if (currentProduct == null || !currentProduct.isValid()) {
                        // We should just bail if we don't have product details
                        return@fail
                    }
                    val currentSynopsis = currentProduct.getSynopsis()
                    // With no local synopsis either, the displayed text is left as it was.
                    if (currentSynopsis.isNullOrEmpty()) {
                        return@fail
                    }
                    // Fall back to the synopsis the product already carries
                    setSynopsisText(
                        PdpUtils.formatSynopsis(
                            product?.getSynopsis()
                        )
                    )
                }
        }
    }

    /**
     * Builds the details block as lines ending in newlines and then trims it. Apps get developer
     * and version; other products get, where present, edition and runtime for audiobooks, ISBN,
     * publisher, issue date, publication date, page count, length, an external download notice and
     * current issue data for periodical parents. Every call in this class passes false.
     */
    private fun buildBookInfo(isEob: Boolean): String {
        if (isEob) {
            Log.e("EpdPdpOverview", "Disable book info when it is EOB")
            return " "
        }
        val res = resources
        val extraInfo = StringBuilder()
        // Requires a loaded product; the non-null assertion throws NullPointerException otherwise.
        val productInfo = product!!
        if (productInfo.isApp()) {
            // Show android application information if available
            extraInfo.append(formatLabel(
                    res.getString(StringIds.app_developer_field),
                    productInfo.getAuthor()))
                    .append('\n')
            extraInfo.append(formatLabel(
                    res.getString(StringIds.app_version_field),
                    productInfo.getAppVersionString()))
                    .append('\n')
        } else {
            if (productInfo.isAudiobook()) {
                run {
                    // The literal string "null" counts as a missing edition type and is replaced
                    // by the abridged label.
                    val editionType =
                        if (productInfo.getEditionType() != "null") productInfo.getEditionType() else res.getString(StringIds.edition_type_abridged)
                    if (!TextUtils.isEmpty(editionType)) {
                        extraInfo.append(res.getString(StringIds.pd_edition_type, editionType))
                        extraInfo.append("\n")
                    }
                }

                run {
                    val runtime: String? = productInfo.getRuntime()
                    if (!TextUtils.isEmpty(runtime)) {
                        extraInfo.append(res.getString(StringIds.pd_runtime, runtime))
                        extraInfo.append("\n")
                    }
                }
            }

            // Do not show ISBN for sideloaded products
            if(!productInfo.isSideloaded()) {
                run {
                    val isbn: String? = productInfo.getEan()
                    if (!TextUtils.isEmpty(isbn)) {
                        extraInfo.append(res.getString(StringIds.pd_isbn, isbn))
                        extraInfo.append("\n")
                    }
                }
            }

            if (!productInfo.isPublisherHidden()) {
                run {
                    val publisher: String? = productInfo.getPublisher()
                    if (!TextUtils.isEmpty(publisher)) {
                        extraInfo.append(res.getString(StringIds.pd_publisher_text, publisher))
                        extraInfo.append('\n')
                    }
                }
            }

            if(productInfo.isPeriodical()) {
                run {
                    // Only an issue shows its cover date here; a magazine parent shows its current
                    // issue further down instead.
                    if (productInfo.isIssue()) { // Hide date on magazine parent
                        val issueDatestring: String? = productInfo.getIssueDate()
                        if (!TextUtils.isEmpty(issueDatestring)) {
                            extraInfo.append(res.getString(
                                    StringIds.pd_periodical_cover_date, issueDatestring))
                            extraInfo.append('\n')
                        }
                    }
                }
            }

            // publication date
            val pubTime: Long = productInfo.getPublicationDate()
            // A publication date of zero or below counts as unknown and adds no line.
            if (pubTime > 0L) {
                val date = DateFormatter.format(context, pubTime, false, true)
                extraInfo.append(res.getString(StringIds.pd_pubdate_text, date)).append('\n')
            }

            run {
                // page count (only if non-zero)
                val pageCount: Int = productInfo.getPageCount()
                if (pageCount > 0) {
                    extraInfo.append(res.getString(StringIds.pd_page_count, Integer.toString(pageCount)))
                        .append("\n")
                }
            }

            run {
                val length: String? =
                    PdpUtils.buildLengthInfo(context, productInfo, productInfo.getPrice(context))
                if (!TextUtils.isEmpty(length)) {
                    extraInfo.append(length).append("\n")
                }
            }


            // For products that are not sideloaded exactly one of three notices is added: no
            // external download allowed, already downloaded externally, or available for external
            // download.
            if (!productInfo.isSideloaded()) {
                if (!ProductUtils.canDownloadExternally(context, product))
                    extraInfo.append(res.getString(StringIds.pd_no_external_download)).append('\n')
                else if (product?.isExternallyDownloaded() == true)
                    extraInfo.append(res.getString(StringIds.pd_external_downloaded)).append('\n')
                else
                    extraInfo.append(res.getString(StringIds.pd_external_download)).append('\n')
            }

            if(productInfo.isPeriodical()) {
                run {
                    if (!productInfo.isIssue()) { // Show current issue date and price on magazine parent
                        // A parent uses the loaded issue product when there is one, otherwise
                        // itself, for both the date and the price line.
                        val currentIssueProduct = issueProduct ?: product
                        val issueDatestring: String? = currentIssueProduct!!.getIssueDate()
                        if (!TextUtils.isEmpty(issueDatestring)) {
                            extraInfo.append(res.getString( StringIds.pd_periodical_current_issue, issueDatestring)).append('\n')
                        }
                        extraInfo.append(res.getString(StringIds.pd_periodical_current_issue_price, currentIssueProduct.getFormattedPrice(context))).append('\n')
                    }
                }
            }
        }

        // Hand-written trim: st moves forward over characters with a code at or below space until
        // it meets a visible one, then et moves back from the end the same way. For "\nISBN: 1\n",
        // st becomes 1 and et stops on the final '1', giving "ISBN: 1". An empty or all-whitespace
        // builder ends with st one past et and yields an empty string.
        var info: CharSequence? = extraInfo.toString()

        // Trim leading and trailing whitespace
        var st = 0
        var et = info!!.length - 1
        var foundLetter = false
        while (st <= et) {
            val index = if (!foundLetter) st else et
            val letter = info[index]
            val isWhiteSpace = letter.code <= ' '.code
            if (!foundLetter) {
                if (!isWhiteSpace) {
                    // starting now
                    foundLetter = true
                } else {
                    // get ready for another
                    ++st
                }
            } else {
                if (!isWhiteSpace) {
                    // now ending
                    break
                }
                --et
            }
        }

        return info.subSequence(st, et + 1).toString()
    }

    /**
     * Returns "" for an invalid product. fillDateWindow fills the two-slot window, and the day
     * appears in the date only when the second slot is above 12, so 30 selects "MMM d, yyyy" and
     * 12 selects "MMM yyyy".
     */
    private fun buildPublisherLine(product: ProductDetailsModel): String {
        if (!product.isValid()) {
            return ""
        }

        val win = FloatArray(2)

        ProductUtils.fillDateWindow(product, win)
        val printDays = win[1] > 12
        val fmt = if (printDays) "MMM d, yyyy" else "MMM yyyy"
        val sdf = SimpleDateFormat(fmt, Locale.US)
        // Formatting in GMT with the US locale keeps the printed date from shifting with the
        // device's time zone or language; the publication date is read as epoch milliseconds.
        sdf.timeZone = TimeZone.getTimeZone("GMT")

        return "Publisher: " + product.getPublisher() + " - " +
                sdf.format(Date(product.getPublicationDate()))
    }

    /**
     * Joins the current issue date and the delivered count: issue "X" with count "3" gives
     * "Current: X - 3 delivered", only the count gives "3 delivered", and neither gives "". An
     * invalid product also gives "".
     */
    private fun buildPeriodicalLine(product: ProductDetailsModel): String {
        if (!product.isValid()) {
            return ""
        }

        var currentIssueString: String? = product.getIssueDate()
        var deliveredString: String? = product.getDeliveredCount()

        if (currentIssueString.isNullOrEmpty()) {
            currentIssueString = ""
        } else {
            currentIssueString = "Current: $currentIssueString"
        }

        if (deliveredString.isNullOrEmpty()) {
            deliveredString = ""
        } else if (currentIssueString.isNotEmpty()) {
            // both the current issue and the delivered count
            deliveredString = " - $deliveredString delivered"
        } else {
            // just the delivered count
            deliveredString = "$deliveredString delivered"
        }

        return currentIssueString + deliveredString
    }

    /**
     * Passes the combined synopsis and details text as an extra.
     */
    private fun openSynopsisActivity() {
        val context = context
        val showSynopsisIntent = Intent(context, EpdProductDetailsSynopsisActivity::class.java)
        showSynopsisIntent.putExtra("extra_synopsis", synopsisText)
        startActivity(showSynopsisIntent)
    }

    /**
     * An empty synopsis becomes an empty string for a product in the library with local content,
     * and the not available string otherwise. The same text plus the details block goes both to
     * synopsisText and to the overview view. Read more is hidden first, and the ellipsize
     * listeners set in onViewCreated show it again if the new text is cut off.
     */
    private fun setSynopsisText(value: String?) {
        var synopsis = value
        val builder = StringBuilder()
        val currentProduct: ProductDetailsModel? = product
        if (synopsis.isNullOrEmpty() && currentProduct != null && currentProduct.isInLibrary() && currentProduct.hasLocalContent()) {
            synopsis = ""
        } else if (synopsis.isNullOrEmpty()) {
            synopsis = getString(StringIds.pd_not_available)
        }
        synopsisText = (builder.append(synopsis).append("\n\n").append(buildBookInfo(false)).toString())
        views?.readMoreBody?.visibility = View.GONE
        views?.overviewInfo?.text = synopsis + "\n\n" + buildBookInfo(false)
        val window = activity?.window
        val decorView = window?.decorView
        EpdUtils.refresh(decorView)
    }

    /**
     * Resets the load state so the next onResume performs a full load, points the content
     * controller back at the current EAN and clears the cover. Reviews are loaded only while their
     * state is still Initial, so an earlier load is not repeated.
     */
    private fun reloadProductDetails() {
        productLoaded = false
        productHolder = null
        pendingKey = null
        contentController?.reset()
        contentController?.setEan(productEan())
        views?.coverView?.bind(null, null, lockerOnlyMode)

        if (contentController.getReviewsState() == PdpUtils.LoadState.Initial) {
            contentController.loadReviews(
                context, ProductInfo.ProductTypeV1.NULLPTYPE, GPBAppConstants.ReviewSortOrder.MOST_HELPFUL, serviceManager()
            )
        }

        // Analytics - begin
        val cloudContextData = AnalyticsManager.getCloudContextData()
        // Cloud context data is merged into the shared productExtras map and then cleared at its
        // source, so each batch is added only once.
        if (cloudContextData != null && !cloudContextData.isEmpty()) {
            productExtras.putAll(cloudContextData)
            AnalyticsManager.getCloudContextData().clear()
        }

        AnalyticsManager.reportProductDetailViewed(productExtras)
        val analyticsManager = AnalyticsManager.getInstance()
        if (null != analyticsManager) {
            val pdpData = analyticsManager.pdpData
            pdpData?.setStartTime()
        }
        // Analytics - end

    }

    /**
     * Copies title, author, publisher, type and EANs into the PDP analytics data once per
     * fragment; the strike-through field is set to "Yes" only when that price is above zero and is
     * never set to anything else here.
     */
    private fun reportProductViewed(product: ProductDetailsModel) {
        if (reportProductViewed) {
            return
        }
        val pdpData = AnalyticsManager.getInstance()?.pdpData
        pdpData?.productType = product.getProductType()
        pdpData?.mEan = productEan()
        pdpData?.mSampleEan = product.getSampleEan()
        pdpData?.mProductTitle = product.getTitle()
        pdpData?.mProductAuthor = product.getAuthor()
        pdpData?.mProductPublisher = product.getPublisher()
        if (product.getStrikeThroughPrice() > 0f) {
            pdpData?.mStrikeThroughPrice = "Yes"
        }
        CrashTracker.leaveBreadcrumb("Product Detail Viewed: " + productEan())
        reportProductViewed = true
    }

    /**
     * Inflates into the inherited rootView without attaching it to the container, since the
     * fragment's view is attached by the fragment system.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = layoutInflater.inflate(LayoutIds.epd_pdp_layout, container, false)

        return rootView
    }

    override fun onDetach() {
        super.onDetach()
        // Setting detached first makes any callback still in flight drop its result; the locker
        // holder is closed because nothing else will close it.
        detached = true
        pendingHolder?.close()
        pendingHolder = null
        // Unregistering a receiver that is not registered throws, and that error is ignored here.
        try {
            activity?.unregisterReceiver(productStatusReceiver)
        } catch (ignored: Throwable) {}
    }


    /**
     * Undoes the download and review listener registrations made in onResume.
     */
    override fun onPause() {
        DownloadTracker.getInstance().removeListener(downloadListener)
        contentController.removeReviewsListener(reviewCountListener)
        super.onPause()
    }
    /**
     * Either starts a full load when none has finished or retries only the synopsis; it then
     * registers the receiver for the four actions handled in productStatusReceiver and attaches
     * the download listener.
     */
    override fun onResume() {
        super.onResume()

        views?.errorMsg?.visibility = View.GONE
        views?.coverView?.setPurchaseListener(productEan(), purchaseListener, lockerOnlyMode)

        if (!productLoaded) {
            views?.coverView?.bind(null, null, lockerOnlyMode)
            loadProduct(context, serviceManager(), productEan())
        } else if (!synopsisReady) {
            loadSynopsisFor(product)
        }
        contentController.addReviewsListener(reviewCountListener)

        val ifilter = IntentFilter()
        ifilter.addAction("com.lorvoro.lib.shop.action.instore.connected")
        ifilter.addAction("com.lorvoro.lib.shop.action.instore.disconnected")
        ifilter.addAction("com.bn.nook.locker.ean.cache.refreshed")
        ifilter.addAction("com.bn.nook.intent.ACTION_PROFILE_SWITCHED")
        ContextUtils.registerReceiver(
            context,
            productStatusReceiver,
            ifilter
        )
        DownloadTracker.getInstance().addListener(context, downloadListener)
    }
    /**
     * Sends the deferred product detail report only when the analytics flag asks for it, clearing
     * the flag first so the report goes out once.
     */
    override fun onStop() {
        val analyticsManager = AnalyticsManager.getInstance()
        if ((analyticsManager != null) && (analyticsManager.pdpData != null)
            && (analyticsManager.pdpData.mNeedToSendDataFromPause)
        ) {
            val analyticsMgr = AnalyticsManager.getInstance()
            if (analyticsMgr != null) {
                analyticsMgr.pdpData?.mNeedToSendDataFromPause = false
            }
            AnalyticsManager.reportProductDetailViewed(productExtras)
        }
        super.onStop()
    }

    /**
     * Resets the state and then runs the resume path, which sees productLoaded false and starts
     * loadProduct again.
     */
    override fun refresh() {
        reloadProductDetails()
        onResume()
    }

    override fun onReloadRequested() {
        super.onReloadRequested()
        refresh()
    }

    /**
     * Receives the finished product load: it stores the holders, hands them to the content
     * controller, finishes the activity for a null product and shows the unavailable state for an
     * invalid one. For a valid product it binds the views, reports analytics, starts the synopsis
     * and locker lookups and adds the product to history.
     */
    override fun onProductLoaded(task: ProductLoadTask, holder: ProductLoadResult) {
        super.onProductLoaded(task, holder)

        // A load that finishes after the fragment lost its context is ignored.
        if (context == null) {
            // The fragment is no longer attached
            return
        }
        contentController?.setProductHolder(holder)
        // Check if we are in locker only mode
        if (task.isLockerOnly()) {
            lockerOnlyMode = true
            contentController?.setLockerOnlyMode(true)
        }

        productHolder = holder
        product = holder.product
        issueProduct = holder.issueProduct

        contentController?.setProduct(product)
        contentController?.attach(context, serviceManager())

        val localProduct = product
        val localIssueProduct = issueProduct

        if (localProduct == null) {
            activity?.finish()
            return
        }

        if (!localProduct.isValid()) {
            showProductUnavailable()
            return
        }

        // Active download states show the tracked progress and all other states hide the row; this
        // runs before the rate and review visibility below, which therefore has the last word.
        when(DownloadTracker.getInstance().getState(product?.getEan())) {
            DownloadState.DOWNLOADING, DownloadState.DOWNLOAD_PAUSE, DownloadState.DOWNLOAD_REQUESTED -> showDownloadProgress(DownloadTracker.getInstance().getProgress(product?.getEan()))
            else -> showDownloadProgress(-1)
        }

        productLoaded = true
        views?.coverView?.bind(localProduct, localIssueProduct, lockerOnlyMode)
        views?.publisherText?.text = if (localProduct.isNewsstand()) {
            buildPeriodicalLine(localProduct)
        } else {
            buildPublisherLine(localProduct)
        }
        // The publisher line is computed and set but the view is kept hidden; the extra text is
        // shown only when the product reports extra info.
        views?.publisherText?.visibility = View.GONE
        views?.extraText?.let { textView ->
            PdpUtils.bindExtraText(
                context, textView, localProduct
            )
            textView.visibility = if (localProduct.hasExtraInfo()) View.VISIBLE else View.GONE
        }

        views?.newsstandSeparator?.visibility = if (localProduct.isNewsstand()) View.VISIBLE else View.GONE

        views?.audiobookSubscriptionView?.bind(product)

        // Rate and review is hidden for these products and while the subscription view shows
        views?.rateAndReview?.visibility = if (
            localProduct.isFtec() || localProduct.isSideloaded() ||
                    localProduct.isNewsstand() || views?.audiobookSubscriptionView?.visibility == View.VISIBLE
        ) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // Analytics - begin
        reportProductViewed(localProduct)
        // Analytics - end


        loadSynopsisFor(localProduct)
        onProductShown()

        // Closing the old holder before starting a new lookup keeps at most one locker result open
        // at a time.
        pendingHolder?.close()
        pendingHolder = null
        // The lookup uses the application's main context, not the fragment's, so the task does not
        // depend on the fragment staying attached.
        SynopsisHolderLoader.load(NookApplication.getMainContext(), productEan()).done { lockerHolder: LockerResult? ->
            if (detached) {
                // The result is closed here because a detached fragment will never take ownership
                // of it.
                lockerHolder?.close()
                return@done
            }
            pendingHolder = lockerHolder

            // A local locker entry that is not available from the shop switches to locker only mode
            if ((!lockerOnlyMode) && (pendingHolder?.entry?.isLocal() == true) && pendingHolder?.getSources()?.contains("shop") != true) {
                lockerOnlyMode = true
                contentController?.setLockerOnlyMode(lockerOnlyMode)
            }

            views?.coverView?.setProductButtonLockerOnlyMode(lockerOnlyMode)
            contentController?.setLockerHolder(pendingHolder)
            // Button updates and refreshes may throw in a partly initialised state; those
            // exceptions are ignored.
            try {
                views?.coverView?.updateButtons(productHolder, pendingHolder, serviceManager())
                contentController?.refreshButtons(activity)
            } catch (ignored: Exception) {}

            // Outside locker only mode the listener follows the product's download EANs plus the
            // issue's EAN, so [A, B] with issue C becomes setEans(A, B, C); in locker only mode it
            // follows just the product's EAN.
            if (!lockerOnlyMode) {
                val local: ProductDetailsModel? = holder.issueProduct

                val downloads = if (localProduct.isValid()) localProduct.getDownloadEans()?.toMutableList() else null
                if (local != null && downloads != null) {
                    downloads.add(local.getEan())
                }

                if (downloads != null) {
                    downloadListener.setEans(*downloads.toTypedArray())
                }
            } else {
                if (localProduct.isValid()) {
                    downloadListener.setEans(localProduct.getEan())
                }
            }

        }
        // A history failure is only logged with a description of the network and does not stop the
        // page.
        try {
            addToHistory()
        } catch (networkError: Exception) {
            Log.d("EpdPdpOverview", "Add History failed network = " + NetworkUtils.describeNetwork())
        }
    }

    /**
     * Builds the view holder, sets up the stars at rating 0 and wires the clicks, then connects
     * the cover's product buttons to the controller and resets the load state so that onResume
     * performs the load.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        views = PdpViews(view)

        views?.stars?.setStarDrawables(
            DrawableIds.bn_ic_rate_star_full,
            DrawableIds.bn_ic_rate_star_half,
            DrawableIds.bn_ic_rate_star_outline,
            resources.getDimensionPixelSize(DimenIds.epd_pdp_overview_rate_and_review_star_margin),
            5
        )
        views?.stars?.setSize(resources.getDimensionPixelSize(DimenIds.epd_pdp_overview_rate_and_review_star_width))
        views?.stars?.setRating(0f)
        // The review screen opens only for a reviewable product; the average rating is truncated
        // to an Int, and 0 is used when there is no review summary.
        views?.rateAndReview?.setOnClickListener {
            if (product?.isReviewable() == true) {
                WifiSettingsHelper.launchRateAndReview(
                    activity,
                    productEan(),
                    productUrl(),
                    contentController.getReviewSummary()?.getAverageRating()?.toInt() ?: 0,
                    contentController.getReviewSummary()?.getHeadline(),
                    contentController.getReviewSummary()?.getBody(),
                    80
                )
            }
        }

        // Both the ellipsize listener and the layout listener show read more when the overview
        // text is cut off and read more is hidden; posting defers the visibility change until
        // after the current layout pass.
        views?.overviewInfo?.setEllipsizeChangeListener(object : EllipsizeTextView.EllipsizeChangeListener {
            override fun onEllipsizeChanged(isEllipsized: Boolean) {
                if (isEllipsized && views?.readMoreBody?.visibility == View.GONE) {
                    views?.readMoreBody?.post { views?.readMoreBody?.visibility = View.VISIBLE }
                }
            }
        })
        views?.overviewInfo?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (views?.overviewInfo?.isEllipsized() == true && views?.readMoreBody?.visibility == View.GONE) {
                views?.readMoreBody?.post { views?.readMoreBody?.visibility = View.VISIBLE }
            }
        }
        views?.overviewInfo?.setOnClickListener { openSynopsisActivity() }
        views?.readMoreBody?.setOnClickListener { openSynopsisActivity() }
        // Audiobooks and other products use different cancel calls; refresh then reloads the page
        // so the progress row and buttons match the new state.
        views?.cancelButton?.setOnClickListener {
            val currentProduct = product ?: return@setOnClickListener
            if (currentProduct.isAudiobook()) {
                ProductActions.cancelAudiobookDownload(context, currentProduct)
            } else {
                ProductActions.cancelDownload(context, currentProduct.getEan())
            }
            refresh()
        }

        val window = activity?.window
        val decorView = window?.decorView
        EpdUtils.refresh(decorView)
        contentController?.setProductButtonsView(
            views?.coverView?.productButtonsView
        )
        reloadProductDetails()
    }

    /**
     * productExtras lives in the companion object, so every instance shares one insertion-ordered
     * map and keys accumulate across product pages.
     */
    companion object {
        private val productExtras: MutableMap<String, String> =
            LinkedHashMap<String, String>()

        /**
         * Joins a label and its value as "key: value".
         */
        fun formatLabel(key: String, value: String): String {
            return "$key: $value"
        }
    }
}
