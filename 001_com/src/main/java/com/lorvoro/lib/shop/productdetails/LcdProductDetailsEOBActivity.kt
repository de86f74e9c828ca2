/*
 * Shows an end-of-book product details screen for the EAN passed in the launching intent.
 * handleIntent reads the EAN and starts a background HolderLoader, whose promise hands a
 * ProductLoadResult to onHolderLoaded. setupProductView then builds an EobPanel and loads it
 * through the cloud service, and it is called by whichever of onHolderLoaded and
 * onCloudServiceReady finds the other's input already present. The panel reports the loaded
 * product back through onProductLoaded, which stores it in productHolder for the overflow menu,
 * the panel's buttons and back navigation. A receiver registered between onResume and onPause asks
 * the panel to refresh, and the popup menu is dismissed on window mode, size, zone or
 * configuration changes.
 */
package com.lorvoro.lib.shop.productdetails

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.PopupMenu
import com.bn.cloud.CloudRequestService
import com.bn.nook.app.NookApplication
import com.bn.nook.model.product.Product
import com.bn.nook.model.product.ProductHelper
import com.bn.nook.util.ActivityHelper
import com.bn.nook.util.CommonLaunchUtils
import com.bn.nook.util.LaunchUtils
import com.bn.nook.util.ReaderUtils
import com.lorvoro.app.util.ProductNavigation
import com.lorvoro.bnaudiobooksdk.AudiobookManager
import com.lorvoro.lib.shop.ShopCloudRequestActivity
import com.lorvoro.lib.shop.widget.ProductGallery2
import com.lorvoro.usage.AnalyticsManager
import com.lorvoro.usage.AnalyticsTypes
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity
import async.Promise
import com.bn.nook.util.FileUtils
import com.bn.nook.util.SystemUtils
import app.model.ProductLoadTask
import app.model.ProductLoadTask.ProductLoadResult
import data.ProductDataLoader.ProductDataEntry
import app.library.ProductActionListener
import products.ProductUpdateTask
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutRes2
import fonts.FontLoader

class LcdProductDetailsEOBActivity : ShopCloudRequestActivity() {

    companion object {
        /**
         * Sends the FINISH_READER broadcast through ActivityHelper; onProductFetched sends it
         * after a successful update, just before opening the library.
         */
        private fun finishReader(context: Context) {
            val intent = Intent("com.bn.intent.action.FINISH_READER")
            ActivityHelper.sendBroadcast(context, intent)
        }
    }

    /**
     * Both views are looked up on first access, so they must not be read before setContentView in
     * onCreate; a missing id gives null and the callers skip the step.
     */
    private val layoutContainer: Lazy<FrameLayout?> = lazy { findViewById<FrameLayout>(IdRes2.layout_content) }
    private val progressBar: Lazy<ProgressBar?> = lazy { findViewById<ProgressBar>(IdRes2.progress_pd_eob) }

    /**
     * Taken from the "product_details_ean" extra; onProductLoaded compares against it to drop
     * results for an EAN that a later intent has replaced.
     */
    private var ean: String? = null

    private var productView: EobPanel? = null

    /**
     * The load result this activity owns; it is released when a different result replaces it and
     * again in onDestroy.
     */
    private var holder: ProductLoadResult? = null

    /**
     * Taken from the "component_name" extra; onBackPressed uses it to decide whether to relaunch
     * the reader.
     */
    private var componentName: String? = null

    private var popupMenu: PopupMenu? = null

    private val menuHandler = ProductDetailsMenuManager()

    private val menuOptions = ProductMenuState()

    /**
     * Set by the panel's load callback and null until the first product arrives; menu flags,
     * archive and back handling all read the product from here.
     */
    private var productHolder: ProductDataEntry? = null

    /**
     * Any of the actions registered in onResume triggers a panel refresh; the intent's contents
     * are not read, and nothing happens before the panel exists.
     */
    private val productChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            productView?.requestRefresh()
        }
    }

    /**
     * Both multi-window overloads close the popup menu instead of keeping it open across the mode
     * change.
     */
    override fun onMultiWindowModeChanged(iMultiWindowModeEnabled: Boolean) {
        super.onMultiWindowModeChanged(iMultiWindowModeEnabled)
        dismissPopupMenu()
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        dismissPopupMenu()
    }

    /**
     * If the load result has not arrived yet nothing is built here; onHolderLoaded builds the view
     * later once it sees the cloud handler.
     */
    override fun onCloudServiceReady() {
        when (holder) {
            null -> {}
            else -> setupProductView()
        }
    }


    /**
     * Replaces whatever the container holds with a new panel filled to MATCH_PARENT (-1) in both
     * directions. The listener marks the screen as end of book, and it sends a selected product to
     * the shop details page after setting the analytics shop section to "PD".
     */
    private fun setupProductView() {
        val EobPanel = EobPanel(this, ean, object : ProductDetailsView.ProductActionListener {
            override fun onProductSelected(purchaseParams: String?) {
                AnalyticsManager.getInstance().pdpData.mShopSection = "PD"
                LaunchUtils.showShopDetails(this@LcdProductDetailsEOBActivity, purchaseParams)
            }

            override fun productHandler(): ProductActionListener = this@LcdProductDetailsEOBActivity.actionHandler

            override fun isEndOfBook(): Boolean = true

            override fun cloudRequestHandler(): CloudRequestService =
                this@LcdProductDetailsEOBActivity.cloudService
        })
        productView = EobPanel
        layoutContainer.value?.removeAllViews()
        layoutContainer.value?.addView(EobPanel, -1, -1)
        // The success flag is ignored; onProductLoaded does its own EAN check.
        EobPanel.setOnProductLoadedListener { ean, product, success ->
            onProductLoaded(ean, product)
        }
        EobPanel.loadWithCloud(cloudService, holder, false, true)
    }

    /**
     * With no EAN in the extras the activity finishes and nothing is loaded. Otherwise the share
     * URL starts loading and a new HolderLoader runs, so a second intent replaces ean before its
     * own result arrives.
     */
    private fun handleIntent(intent: Intent?) {
        val extras = intent?.extras
        val productEan = extras?.getString("product_details_ean")
        ean = productEan
        if (productEan == null) {
            finish()
            return
        }
        menuHandler.loadShareUrl(this, productEan)
        val context = this
        // onHolderLoaded runs when the task's onPostExecute posts its result to the promise.
        HolderLoader.load(context, ean).thenApply { holder -> onHolderLoaded(holder) }
    }

    /**
     * A result that arrives after destruction is released at once, because onDestroy has already
     * run and will not see it.
     */
    private fun onHolderLoaded(holder: ProductLoadResult) {
        if (isDestroyed) {
            holder.release()
            return
        }
        val previous = this.holder
        this.holder = holder
        // The identity check keeps a repeated delivery of the same instance from releasing the
        // result that was just stored.
        if (previous != null && previous !== holder) {
            previous.release()
        }
        if (cloudRequestHandler != null) {
            setupProductView()
        }
    }

    /**
     * Does nothing until a product has been loaded; otherwise it shows the progress bar and runs
     * ProductUpdateTask with an empty argument array.
     */
    private fun loadProduct() {
        val product = productHolder?.product ?: return
        progressBar.value?.visibility = View.VISIBLE
        ProductUpdateTask(product) { success, _ ->
            onProductFetched(success)
        }.execute(*arrayOfNulls<Void>(0))
    }

    /**
     * On failure only the progress bar is hidden. On success the reader is closed and the default
     * library screen is opened.
     */
    private fun onProductFetched(success: Boolean) {
        progressBar.value?.visibility = View.GONE
        if (success) {
            finishReader(this)
            CommonLaunchUtils.openLibraryDefault(this)
        }
    }

    /**
     * Callbacks with a null, empty or different EAN are dropped without touching the progress bar.
     * For example, with ean "A" a late callback for "B" returns at once.
     */
    private fun onProductLoaded(ean_param: String?, data: ProductDataEntry?) {
        if (isDestroyed) return
        if (ean_param.isNullOrEmpty() || ean_param != ean) return
        progressBar.value?.visibility = View.GONE
        productHolder = data
        val openedFromCompleted = data?.product?.getProductType()
        // Product type 1 resumes analytics as COMPLETED_BOOK and type 8 as COMPLETED_AUDIOBOOK;
        // any other type records nothing.
        when (openedFromCompleted) {
            1 -> AnalyticsManager.getInstance().resume(this, AnalyticsTypes.ScreenType.COMPLETED_BOOK)
            8 -> AnalyticsManager.getInstance().resume(this, AnalyticsTypes.ScreenType.COMPLETED_AUDIOBOOK)
        }
    }

    private fun dismissPopupMenu() {
        popupMenu?.dismiss()
        popupMenu = null
    }

    /**
     * Needs a built panel with an overflow button. The menu is rebuilt on every call, and
     * updateMenuFlags runs first so updateMenu sees current lend, archive and delete flags.
     */
    private fun showOverflowMenu() {
        val button = productView?.overflowButton ?: return
        val context = this
        val menu = PopupMenu(context, button)
        popupMenu = menu
        menu.setOnMenuItemClickListener { menuItem -> onMenuItemSelected(button, menuItem) }
        menuHandler.setupMenu(context, menu.menu, menu.menuInflater)
        val isSubscriptionEnabled = holder?.isLoaded() == true
        updateMenuFlags()
        menuHandler.updateMenu(menu.menu, context, menuOptions, isSubscriptionEnabled, productHolder?.product, isWishlistEnabled)
        menu.show()
    }

    /**
     * Profile items open the panel's profile menu. Any other item needs the load result's item for
     * its local id and reports itself unhandled without it; a completed action reloads the
     * product.
     */
    private fun onMenuItemSelected(view: View, item: MenuItem): Boolean {
        if (item.itemId != IdRes2.submenu_action_profile && item.itemId != IdRes2.action_profile) {
            val account = holder?.item ?: return false
            val localId = account.getLocalId()
            menuHandler.onMenuItemClick(item, this, ean, productHolder?.product, localId) { _ -> loadProduct() }
            return true
        }
        productView?.showProfileMenu(view)
        return true
    }

    /**
     * With no product loaded, the flags keep their previous values because reset is not reached.
     */
    private fun updateMenuFlags() {
        val data = productHolder ?: return
        val product = data.product
        product ?: return
        menuOptions.reset()
        // Lending is offered only for a lendable product that is not already lent, is not blocked
        // for this account, and when feature 11 is present.
        if (product.isLendable()) {
            val account = holder?.item
            if (!product.isLent() && !CommonLaunchUtils.isLendingBlocked(this, account, product)) {
                if (NookApplication.hasFeature(11)) {
                    menuOptions.lendEnabled = true
                }
            }
        }
        val localId = holder?.item?.getLocalId()
        // A local id of 0 leaves archived and delete at their reset values; a null id does not
        // equal 0L and continues.
        if (localId == 0L) return
        menuOptions.archived = holder?.item?.isArchived() ?: false
        // Delete is enabled for sideloaded or sample products only.
        if (product.isSideloaded() || product.isSample()) {
            menuOptions.deleteEnabled = true
        }
    }

    /**
     * Does nothing before the panel exists. The runnable reads productView when it runs, 5000 ms
     * later on the main looper, so it refreshes whichever panel is current at that time.
     */
    fun scheduleProductRefresh() {
        productView ?: return
        val delay = 5000L
        val handler = Handler(Looper.getMainLooper())
        val cb = Runnable { productView?.requestRefresh() }
        handler.postDelayed(cb, delay)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // -1 is Activity.RESULT_OK; only that result for request 1351 resumes the panel.
        if (requestCode == 1351 && resultCode == -1) {
            productView?.resume()
        }
    }

    /**
     * super.onBackPressed runs first. An audiobook then resumes playback, and that check wins over
     * the reader branch. A product opened from the ReaderActivity component relaunches the reader
     * with launch_from_eob set, and anything else finishes.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val product = productHolder?.product

        when {
            product != null && product.isAudiobook() -> {
                ProductHelper.playAudiobook(this, ProductHelper.getParcelableProduct(this, ean))
            }
            product != null && componentName == "com.lorvoro.app/com.bn.nook.reader.activities.ReaderActivity" -> {
                val extras = Bundle().apply {
                    putBoolean("launch_from_eob", true)
                }
                ReaderUtils.launchReaderWithBundle(this, product, extras)
            }
            else -> {
                finish()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        dismissPopupMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fonts are loaded before super.onCreate and before the layout is inflated.
        FontLoader.load(this)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes2.product_details_eob_activity)
        // componentName is read before handleIntent, which may finish the activity when the EAN is
        // missing.
        componentName = intent.getStringExtra("component_name")
        handleIntent(intent)
        // Samsung multi-window mode, size and zone changes each close the popup menu.
        val listener = object : SMultiWindowActivity.StateChangeListener {
            override fun onModeChanged(isMultiWindow: Boolean) {
                dismissPopupMenu()
            }

            override fun onSizeChanged(mRect: Rect?) {
                dismissPopupMenu()
            }

            override fun onZoneChanged(mZone: Int) {
                dismissPopupMenu()
            }
        }
        addStateChangeListener(listener)
    }

    /**
     * The panel is paused and then destroyed, menu tasks are cancelled and the load result is
     * released. Results that finish later are released in onHolderLoaded through its isDestroyed
     * check.
     */
    override fun onDestroy() {
        productView?.pause()
        productView?.destroy()
        menuHandler.cancelTasks()
        holder?.release()
        dismissPopupMenu()
        super.onDestroy()
    }

    /**
     * A new intent rereads componentName and reruns handleIntent, which loads a new result and
     * rebuilds the panel for the new EAN.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        componentName = intent.getStringExtra("component_name")
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // activity is resumed.
        unregisterReceiver(productChangedReceiver)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction("com.lorvoro.lib.shop.action.instore.connected")
        filter.addAction("com.lorvoro.lib.shop.action.instore.disconnected")
        filter.addAction("com.bn.nook.locker.ean.cache.refreshed")
        ActivityHelper.registerReceiver(this, productChangedReceiver, filter)
    }

    /**
     * Product details view laid out for the end-of-book screen.
     */
    private inner class EobPanel(
        activity: Context,
        ean: String?,
        actionListener: ProductDetailsView.ProductActionListener?
    ) : ProductDetailsView(activity, ean, null, actionListener) {

        /**
         * Inflates the cover and button layouts into contentLayout.
         */
        private val inflater: LayoutInflater = LayoutInflater.from(activity)

        private var coverView: ViewGroup? = null
        private var buttonsView: ViewGroup? = null
        /**
         * These lookups run once on first access: a read before coverView or buttonsView is
         * inflated caches null for the life of the panel.
         */
        private val closeButtonLazy = lazy { coverView?.findViewById<View>(IdRes2.button_close) }
        private val overflowButtonLazy = lazy { coverView?.findViewById<View>(IdRes2.button_overflow) }
        private val coverImageLazy = lazy { coverView?.findViewById<ImageView>(IdRes2.image_cover) }
        private val backToLibraryLazy = lazy { buttonsView?.findViewById<View>(IdRes2.button_back_to_library) }
        private val moveToCloudLazy = lazy { buttonsView?.findViewById<View>(IdRes2.button_move_to_cloud) }

        private val closeButton: View? get() = closeButtonLazy.value
        val overflowButton: View? get() = overflowButtonLazy.value
        private val coverImage: ImageView? get() = coverImageLazy.value
        private val backToLibraryButton: View? get() = backToLibraryLazy.value
        private val moveToCloudButton: View? get() = moveToCloudLazy.value


        /**
         * The end-of-book layout keeps only description, related titles and series, and hides
         * header, action buttons, price, rating, reviews and share.
         */
        init {
            showHeader = false
            showActionButtons = false
            showPrice = false
            showRating = false
            showDescription = true
            showReviews = false
            showShareButton = false
            showRelatedTitles = true
            showSeries = true
        }

        /**
         * On later calls the cover and buttons already exist, so they are reattached and refreshed
         * without being inflated again, and updateButtonVisibility is skipped. The first call
         * inflates both, wires their clicks and loads the cover image.
         */
        override fun buildViews() {
            super.buildViews()
            if (coverView != null) {
                attachViews()
                refreshBadgeAndButtons()
                return
            }
            // cover
            val view = inflater.inflate(LayoutRes2.product_details_eob_cover, contentLayout, false)
            coverView = view as? ViewGroup
            closeButton?.setOnClickListener { _ -> this@LcdProductDetailsEOBActivity.onBackPressed() }
            overflowButton?.setOnClickListener { _ -> showOverflowMenu() }
            // The cover URL comes from the activity's productHolder at build time; with no product
            // or an empty URL, Glide is not called.
            coverImage?.let { coverImage ->
                val url = this@LcdProductDetailsEOBActivity.productHolder
                    ?.product?.getCoverImageUri()
                if (!url.isNullOrEmpty()) {
                    NookApplication.getGlideRequestManager().load(url).into(coverImage)
                }
            }

            // buttons
            buttonsView = inflater.inflate(LayoutRes2.product_details_eob_buttons, contentLayout, false) as? ViewGroup
            backToLibraryButton?.setOnClickListener { _ -> onBackToLibraryClicked() }
            moveToCloudButton?.setOnClickListener { _ -> onMoveToCloudClicked() }

            // galleries
            relatedTitlesView?.setOnItemUpdateListener { arrangeGalleries() }

            attachViews()
            refreshBadgeAndButtons()
            updateButtonVisibility()
        }

        /**
         * Returns the series number plus one, so series number 2 gives 3; a null product throws
         * inside the try and gives null.
         */
        fun getDisplayPosition(product: Product?): Int? {
            return try {
                product!!.getSeriesNumber() + 1
            } catch (ignored: Exception) {
                null
            }
        }

        /**
         * Stops audiobook playback, closes the reader, opens the library for this EAN and finishes
         * the activity.
         */
        private fun onBackToLibraryClicked() {
            val activity = this@LcdProductDetailsEOBActivity
            AudiobookManager.getInstance().stop()
            ActivityHelper.sendBroadcast(activity, Intent("com.bn.intent.action.FINISH_READER"))
            CommonLaunchUtils.openLibraryIntent(activity, null, false, activity.ean)
            activity.finish()
        }

        /**
         * After the archive dialog completes, the product is reloaded, and a successful reload
         * closes the reader and opens the library.
         */
        private fun onMoveToCloudClicked() {
            val activity = this@LcdProductDetailsEOBActivity
            activity.showArchiveDialog(activity.productHolder?.product) { _, _ -> activity.loadProduct() }
        }

        // Moves the series gallery to the top and the also-bought gallery to the bottom.
        private fun arrangeGalleries() {
            val titlesView = relatedTitlesView ?: return
            var seriesGallery: ProductGallery2? = null
            var alsoBoughtGallery: ProductGallery2? = null
            // Galleries are matched by exact title, and if two share a title the later one wins.
            // For example, [also-bought, other, series] becomes [series, other, also-bought].
            for (index in 0 until titlesView.childCount) {
                val gallery = relatedTitlesView?.getChildAt(index) as? ProductGallery2 ?: continue
                when (gallery.title) {
                    "More in Series" -> seriesGallery = gallery
                    "Customers who bought this also bought" -> alsoBoughtGallery = gallery
                }
            }
            if (seriesGallery != null) {
                relatedTitlesView?.removeView(seriesGallery)
                relatedTitlesView?.addView(seriesGallery, 0)
            }
            if (alsoBoughtGallery != null) {
                relatedTitlesView?.removeView(alsoBoughtGallery)
                relatedTitlesView?.addView(alsoBoughtGallery)
            }
        }

        /**
         * Each view is removed from any current parent before being inserted, because addView
         * rejects a view that already has a parent. This keeps cover, details and buttons at
         * positions 0, 1 and 2.
         */
        private fun attachViews() {
            val coverView = coverView
            if (coverView != null) {
                (coverView.parent as? ViewGroup)?.removeView(coverView)
                contentLayout?.addView(coverView, 0)
            }
            val detailsView = this.detailsView
            if (detailsView != null) {
                (detailsView.parent as? ViewGroup)?.removeView(detailsView)
                contentLayout.addView(detailsView, 1)
            }
            val buttonsView = buttonsView
            if (buttonsView != null) {
                (buttonsView.parent as? ViewGroup)?.removeView(buttonsView)
                contentLayout.addView(buttonsView, 2)
            }
        }

        /**
         * Move to cloud starts visible and is hidden for an in-library sample or an archived item.
         * It is also hidden for an in-library audiobook that is not usable offline while there is
         * no connection.
         */
        private fun updateButtonVisibility() {
            val holder = this@LcdProductDetailsEOBActivity.productHolder
            val product = holder?.product

            val isCloudOverwriteEnabled = product != null && product.isInLibrary() && product.isSample()
            moveToCloudButton?.visibility = if (isCloudOverwriteEnabled) View.GONE else View.VISIBLE
            val subscriptionAccount = this@LcdProductDetailsEOBActivity.holder
            if (subscriptionAccount != null) {
                val subscriptionAccount = subscriptionAccount.item
                if (subscriptionAccount != null && subscriptionAccount.isArchived()) {
                    moveToCloudButton?.visibility = View.GONE
                }
            }

            // Counts as downloaded only if the product is in the library, its local file exists
            // and it is not borrowed past expiration. For example, an in-library audiobook with no
            // local file, viewed offline, hides the button.
            val userOwnsDownloadedContent = product != null
                    && product.isInLibrary()
                    && FileUtils.doesFileExist(product.getLocalFilePath())
                    && !product.isBorrowedPastExpiration()
            if (product != null && product.isInLibrary() && product.isAudiobook() && !userOwnsDownloadedContent && !SystemUtils.isConnectedNoThrowable()) {
                moveToCloudButton?.visibility = View.GONE
            }
        }
    }

    /**
     * Adapts ProductLoadTask to a Promise: load starts the task and returns the promise at once,
     * and onPostExecute posts the result to it.
     */
    private class HolderLoader(
        context: Context?, ean: String?,
        private val promise: Promise<ProductLoadResult>
    ) : ProductLoadTask(context, ean) {

        companion object {
            fun load(context: Context?, ean: String?): Promise<ProductLoadResult> {
                val promise = Promise<ProductLoadResult>()
                HolderLoader(context, ean, promise).execute()
                return promise
            }
        }

        override fun onPostExecute(holder: ProductLoadResult) {
            promise.postResult(holder)
        }
    }
}
