/*
 * Hosts the EPUB reader page pager and adds a footer, a book title, a last-read prompt, an
 * end-of-book screen and, for fixed layouts, page thumbnails on top of the base navigator. Pager
 * page changes flow through pageChangeListener, which updates the page-info overlay, the shared
 * ReaderViewModel page index and the system UI, then schedules a settle callback and a
 * reading-time update. State is split between navigatorViewModel, scoped to this fragment, and
 * readerViewModel, shared with the hosting activity. Fixed layouts start a background
 * HandlerThread in onViewCreated; a hidden WebView then captures thumbnails one index at a time,
 * debounced by 500 ms after each page load. Reflowable books instead collect the current locator
 * to bind the book title, and cycle the footer through page, chapter-time, book-time and hidden
 * modes when it is tapped.
 */
package com.bn.nook.r2reader

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentFactory
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withStateAtLeast
import androidx.viewpager.widget.ViewPager
import publication.Link
import publication.Locator
import publication.Book as Publication
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.ParcelableProduct
import com.bn.nook.model.product.Products
import com.bn.nook.reader.commonui.ReaderCommonConfView
import com.bn.nook.reader.lib.util.ReaderApplication
import com.bn.nook.reader.util.FooterInfoStateUtil
import com.bn.nook.util.LaunchUtils
import com.lorvoro.app.CustomDialogFragment
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.usage.AnalyticsManager
import com.lorvoro.view.DialogBuilder
import app.layout.PageLayout
import org.readium.r2.navigator.epub.EpubNavigatorFragment as BaseEpubNavigatorFragment
import navigator.NavigatorSettings as EpubDefaults
import epub.EpubPreferences
import fragmentfactory.FragmentFactoryProxy
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.readium.r2.navigator.R2BasicWebView
import org.readium.r2.navigator.pager.R2PagerAdapter
import org.readium.r2.navigator.pager.R2ViewPager
import androidx.preference.PreferenceManager
import spread.LayoutProviderFactory
import readerconfig.ReaderSettings
import readerconfig.ReadingSpeedManager
import app.reader.BookSession
import app.reader.FxlPageFragment
import com.lorvoro.app.lib.R
import app.reader.ReaderPagerAdapter
import app.display.ReaderThemeUtils
import app.util.SystemBarUtils as StatusBarHelper
import app.reader.ui.hideSystemUiNew

/**
 * Builds the navigator from a publication and locators, and passes null instead of targetLocator
 * to the base. targetLocator stays a mutable public property that is read later by the last-read
 * prompt.
 */
open class EpubNavigatorFragment(
    publication: Publication,
    bookId: String?,
    initialLocator: Locator?,
    var targetLocator: Locator?,
    initialPreferences: EpubPreferences,
    listener: BaseEpubNavigatorFragment.Listener?,
    options: BaseEpubNavigatorFragment.Options?,
    epubLayout: PageLayout,
    viewModelFlag: Boolean,
    defaults: EpubDefaults,
    configuration: BaseEpubNavigatorFragment.Configuration
) : BaseEpubNavigatorFragment(
    publication,
    initialLocator,
    null,
    initialPreferences,
    listener,
    options,
    epubLayout,
    defaults,
    configuration
) {
    /**
     * The constructor argument is kept here so restoreLocator and showLastReadDialog can compare
     * it with targetLocator after construction.
     */
    private val initialLocator: Locator? = initialLocator
    /**
     * Created with the fragment but started only in onViewCreated for fixed layouts;
     * scheduleThumbnailCapture builds its Handler on this thread's looper, so it depends on that
     * start.
     */
    private val thumbnailThread: HandlerThread = HandlerThread("NookEpubNavigatorFragment")

    /**
     * Scoped to this fragment, so it is rebuilt with the same publication, layout and preferences
     * whenever the fragment instance is recreated.
     */
    override val navigatorViewModel: R2ReaderViewModel by viewModels {
        R2ReaderViewModel.createFactory(
            requireActivity().application,
            publication,
            epubLayout,
            viewModelFlag,
            listener,
            defaults,
            config,
            initialPreferences
        )
    }

    /**
     * Activity-scoped, so page index, system-UI visibility, thumbnail index and reading session
     * are shared with the hosting activity and its other fragments.
     */
    private val readerViewModel: ReaderViewModel by activityViewModels()

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        // ViewPager scroll states are 0 (idle), 1 (dragging) and 2 (settling). Dragging hides the
        // page info and marks scrolling. Idle shows it again. Settling changes nothing, so the
        // overlay stays hidden until the pager comes to rest.
        override fun onPageScrollStateChanged(state: Int) {
            if (state != 0) {
                if (state == 1) {
                    navigatorViewModel.setPageScrolling(true)
                    navigatorViewModel.setPageInfoVisible(false, navigatorViewModel.pageInfoMode)
                }
            } else {
                navigatorViewModel.setPageScrolling(false)
                navigatorViewModel.setPageInfoVisible(true, navigatorViewModel.pageInfoMode)
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        // currentPagerPosition still holds the previous item here, so comparing it with position
        // tells whether the user moved forward or back. onPageChanged is called only after that
        // comparison.
        override fun onPageSelected(position: Int) {
            Log.d("NookEpubNavigatorFragment", "onPageSelected : $position")
            navigatorViewModel.setPageInfoVisible(false, navigatorViewModel.pageInfoMode)
            val webView = currentFragment?.webView()
            if (webView != null) {
                // In scroll mode the current WebView is scrolled one step in the paging direction.
                // In paginated mode moving forward jumps it to its first inner page and moving
                // back to its last, for example page 11 of a 12-page resource.
                if (navigatorViewModel.scrollMode.value) {
                    if (currentPagerPosition < position) {
                        webView.scrollRight()
                    } else if (currentPagerPosition > position) {
                        webView.scrollLeft()
                    }
                } else if (currentPagerPosition < position) {
                    webView.setCurrentItem(0, false)
                } else if (currentPagerPosition > position) {
                    webView.setCurrentItem(webView.numPages - 1, false)
                }
            }
            onPageChanged(position)
            // The system bars are hidden again unless the reader menu is showing, and the flag is
            // cleared even when the menu kept the bars visible.
            if (!readerViewModel.systemUiVisible.value) {
                val readerActivity = activity as? ReaderActivity
                val menuView = readerActivity?.readerMenu?.contentView
                if (menuView == null || !menuView.isShown) {
                    requireActivity().hideSystemUiNew()
                }
                readerViewModel.setSystemUiVisible(false)
            }
            readerViewModel.setPageTurnPending(false)
            // Worked example: pager position 3 gives index 5 and page number 6, while position 0
            // gives -1, which is clamped to index 0 and page 1. Single-page fixed layouts map
            // position p to index p and page p+1, and reflowable single pages leave both values
            // alone.
            if (navigatorViewModel.isDualPage(resources.configuration.orientation)) {
                // Two pages per screen: the left page of a spread has an odd number
                val pageIndex = position * 2 - 1
                readerViewModel.setCurrentPageIndex(Math.max(pageIndex, 0))
                navigatorViewModel.setCurrentPageNumber(Math.max(pageIndex, 0) + 1)
            } else if (readerViewModel.isFixedLayout) {
                readerViewModel.setCurrentPageIndex(position)
                navigatorViewModel.setCurrentPageNumber(position + 1)
            }
            notifyCurrentLocation()
            // The handler is created lazily on the main looper. Later page changes drop any
            // pending callback, so onPageSettled fires only once the pager has stayed on one page
            // for 1000 ms.
            if (uiHandler == null) {
                uiHandler = Handler(Looper.getMainLooper())
            } else {
                uiHandler?.removeCallbacksAndMessages(null)
            }
            uiHandler?.postDelayed({
                val fragment = (resourcePager.adapter as? ReaderPagerAdapter)?.currentFragment
                (fragment as? FxlPageFragment)?.onPageSettled()
            }, 1000L)
            // This runs last because the early return on a null context only skips the
            // reading-time update, after all other page-change work is done.
            val session = readerViewModel.readingSession
            if (session != null) {
                val startTime = session.startTime
                val context = getContext() ?: return
                readerViewModel.updateReadingTime(context, startTime)
            }
        }
    }

    private var bookTitleView: TextView? = null
    private var footerInfoLayout: RelativeLayout? = null
    private var pageInfoView: TextView? = null
    private var readingSpeedInBookView: TextView? = null
    private var readingSpeedInChapterView: TextView? = null
    private var progressInfoView: TextView? = null
    private var hideLayout: FrameLayout? = null
    private var thumbnailWebView: R2BasicWebView? = null
    private var thumbnailHandler: Handler? = null
    /**
     * The thumbnail WebView's resource; nothing shown assigns it, so the getter below returns
     * whatever was last stored.
     */
    private var locatorCallback: Link? = null
    private var currentIndex = 0
    private var pageCount = 0
    private var uiHandler: Handler? = null
    private var lastReadDialog: DialogBuilder? = null

    /** The resource whose page the thumbnail WebView shows. */
    fun getLocatorCallback(): Link? = locatorCallback

    /**
     * Launched from the constructor on the fragment lifecycle, not the view lifecycle. While the
     * fragment is at least STARTED it refreshes pageCount and reapplies the footer mode on every
     * currentLocator emission, and the collection is cancelled on stop and restarted on the next
     * start.
     */
    init {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                pageCount = publication.positions().size
                currentLocator.collect {
                    updateFooterMode()
                }
            }
        }
    }

    /**
     * The resource pager is rebuilt for the new configuration, so the page listener is attached
     * again and the page is restored from the locator. Dual-page mode reports currentItem*2, so
     * item 3 gives page 6. Single-page mode gives item+1, so item 3 gives page 4.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        navigatorViewModel.setPageInfoVisible(false, navigatorViewModel.pageInfoMode)
        refreshResourcePager()
        resourcePager.addOnPageChangeListener(pageChangeListener)
        restorePagePosition()
        if (navigatorViewModel.isDualPage(getResources().getConfiguration().orientation)) {
            navigatorViewModel.setCurrentPageNumber(resourcePager.getCurrentItem() * 2)
        } else {
            navigatorViewModel.setCurrentPageNumber(resourcePager.getCurrentItem() + 1)
        }
    }

    /**
     * The view model's page number is 1-based and setCurrentPage takes a 0-based page, hence the
     * -1. If the locator maps to no page, nothing changes.
     */
    private fun restorePagePosition() {
        val locator = currentLocator.value
        val pageNumber = readerViewModel.getPageNumber(locator)
        if (pageNumber != null) {
            readerViewModel.setCurrentPage(pageNumber.toInt() - 1)
        }
    }

    /**
     * Deferred until the view lifecycle is STARTED so go() runs on a laid-out pager. A locator
     * saved in the bundle takes priority. Otherwise the initial locator is opened, and the
     * last-read prompt is offered only when targetLocator exists and its position differs from the
     * initial one.
     */
    override fun restoreLocator(savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch {
            withStateAtLeast(Lifecycle.State.STARTED) {
                val bundle = savedInstanceState
                val locator = bundle?.getParcelable<Locator>("locator")
                if (locator != null) {
                    go(locator)
                } else if (initialLocator != null) {
                    go(initialLocator)
                    val targetLocator = targetLocator
                    if (targetLocator != null &&
                        targetLocator.locations.position != initialLocator.locations.position
                    ) {
                        showLastReadDialog()
                    }
                }
            }
        }
    }

    /**
     * The footer and title views exist only when the base view is a ConstraintLayout that the
     * extra layout is inflated into. Otherwise these fields stay null and every later footer
     * update does nothing because of the safe calls.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (view is ConstraintLayout) {
            inflater.inflate(R.layout.nook_epub_navigator, view)
            bookTitleView = view.findViewById(R.id.book_title)
            footerInfoLayout = view.findViewById(R.id.footer_info_layout)
            pageInfoView = view.findViewById(R.id.reader_page_info)
            readingSpeedInBookView = view.findViewById(R.id.reading_speed_in_book_info)
            readingSpeedInChapterView = view.findViewById(R.id.reading_speed_in_chapter_info)
            progressInfoView = view.findViewById(R.id.reader_page_progress_info)
        }
        hideLayout = view.findViewById(R.id.hide_layout)
        return view
    }

    /**
     * Only reflowable books load the saved footer state, apply it and make the footer tappable to
     * cycle modes.
     */
    override fun onStart() {
        super.onStart()
        if (readerViewModel.isReflowable) {
            FooterInfoStateUtil.loadFooterInfoState()
            updateFooterMode()
            footerInfoLayout?.setOnClickListener { view ->
                startNavigation(view)
            }
        }
    }

    /**
     * runBlocking holds the main thread until saveProgress finishes, so the reading point is
     * written before the base onPause runs.
     */
    override fun onPause() {
        runBlocking {
            saveProgress()
        }
        super.onPause()
    }

    /**
     * Saving stops silently when the session is not a BookSession or no CFI can be built for the
     * locator's href.
     */
    private suspend fun saveProgress() {
        val bookSession = readerViewModel.initData as? BookSession ?: return
        val locator = currentLocator.value
        // A locator without a position is saved as position 1. isLastPage is true only when the
        // position equals the total number of positions, for example 250 of 250.
        val position = locator.locations.position ?: 1
        val totalPages = publication.positions().size
        val isLastPage = totalPages == position
        val cfi = bookSession.opf.buildCfi(
            locator.href.toString(),
            null
        ) ?: return
        ReaderApplication.getCoreContext().getLastReadingPointStorage().save(
            bookSession.bookId,
            cfi,
            position,
            bookSession.bookDna,
            isLastPage
        )
    }

    /**
     * The pager's navigation mode is re-read from settings on every resume, so setting changes
     * made elsewhere apply when the reader returns. The end-of-book overlay and its flag are reset
     * as well.
     */
    override fun onResume() {
        super.onResume()
        val pager = resourcePager
        (pager as? NookR2ViewPager)?.let { nookPager ->
            val navigationMode = ReaderSettings.getEPUBNavigationMode(requireContext())
            nookPager.navigationMode = navigationMode
        }
        hideLayout?.visibility = View.GONE
        navigatorViewModel.setEndOfBookShown(false)
        navigatorViewModel.setPageInfoVisible(true, navigatorViewModel.pageInfoMode)
        if (readerViewModel.isFixedLayout) {
            loadThumbnails()
        }
    }

    /**
     * The page listener is attached here and again after each configuration change. Fixed layouts
     * start the thumbnail thread and hidden WebView before loading thumbnails; reflowable books
     * bind the title and theme accent instead.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navigatorViewModel.setPageInfoVisible(false, navigatorViewModel.pageInfoMode)
        resourcePager.addOnPageChangeListener(pageChangeListener)
        if (readerViewModel.isFixedLayout) {
            thumbnailThread.start()
            thumbnailWebView = view.findViewById(R.id.hidden_thumbnail_webview)
            configureWebView(thumbnailWebView)
            loadThumbnails()
            startThumbnailObserver()
        } else {
            startStateCollection()
            applyTitleAlpha()
        }
    }

    /**
     * The accent color comes from the theme profile's background, or the default background when
     * there is no profile. The title is dimmed to 63% opacity everywhere except e-paper devices.
     */
    private fun applyTitleAlpha() {
        val themeColorIndex = ReaderThemeUtils.getThemeAccentColor(
            readerViewModel.themeProfile.value?.backgroundColor ?: ReaderThemeUtils.defaultBackgroundColor
        )
        readerViewModel.setThemeAccentColor(themeColorIndex)
        if (!EpdUtils.isEpdDevice()) {
            bookTitleView?.alpha = 0.63f
        }
    }

    /**
     * The locator parameter is unused; the title comes from the session product, or from a
     * blocking product lookup by bookKey when the session has none.
     */
    private fun bindBookTitle(model: ReaderViewModel, locator: Locator) {
        if (model.isFixedLayout) {
            return
        }
        val bookSession = model.initData as? BookSession
        var product = bookSession?.product
        if (product == null) {
            product = Products.newLockerProductFromEanBlocking(requireContext(), model.bookKey)
        }
        bookTitleView?.text = product.title
        val layoutParams = bookTitleView?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // On e-paper devices the title is not placed below the status bar
        layoutParams.topMargin = if (EpdUtils.isEpdDevice()) {
            getResources().getDimension(R.dimen.readium_book_title_margin_top).toInt()
        } else {
            StatusBarHelper.getStatusBarHeight(getContext()) +
                getResources().getDimension(R.dimen.readium_book_title_margin_top).toInt()
        }
        bookTitleView?.layoutParams = layoutParams
    }

    /**
     * Re-binds the title on every locator change while the view exists; the collection is
     * cancelled when the view is destroyed.
     */
    private fun startStateCollection() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                currentLocator.collect { locator: Locator ->
                    bindBookTitle(readerViewModel, locator)
                }
            }
        }
    }

    /**
     * Returning true consumes the long press, so the thumbnail WebView starts no selection or
     * context menu.
     */
    private fun consumeLongClick(view: View): Boolean {
        return true
    }

    /**
     * These overrides plug the app's own adapter, pager subclass and layout into the base
     * navigator. The pager gets the navigator view model so it can read reader state.
     */
    override fun createPagerAdapter(fm: FragmentManager, resources: List<R2PagerAdapter.PageResource>): R2PagerAdapter {
        return ReaderPagerAdapter(fm, resources)
    }

    override fun createPager(): R2ViewPager {
        val context = requireContext()
        val viewModel = navigatorViewModel
        return NookR2ViewPager(context, viewModel)
    }

    override fun createNavigatorView(inflater: LayoutInflater, group: ViewGroup?): View {
        val layoutId = R.layout.nook_readium_navigator_viewpager
        val view = inflater.inflate(layoutId, group, false)
        return view
    }

    /**
     * Key navigation first checks for the end of the book. Only when that check does not apply
     * does the base key handling run.
     */
    override fun onKeyNavigation(animated: Boolean, userInitiated: Boolean): Boolean {
        if (handleBackPress()) {
            return true
        } else {
            return super.onKeyNavigation(animated, userInitiated)
        }
    }

    // Paging past the last page shows the end-of-book screen instead
    override fun handleBackPress(): Boolean {
        // The check asks the adapter about the item after the current one. When that item is past
        // the end, the page info is hidden, the overlay is shown, the location is reported without
        // animation and the book-info screen is opened.
        val pagerAdapter = resourcePager.getAdapter() as? ReaderPagerAdapter
        if (pagerAdapter?.isPastEnd(resourcePager.getCurrentItem() + 1) == true) {
            navigatorViewModel.setEndOfBookShown(true)
            navigatorViewModel.setPageInfoVisible(false, navigatorViewModel.pageInfoMode)
            hideLayout?.visibility = View.VISIBLE
            val currentLocator = currentLocator.value
            updateLocation(currentLocator, false)
            openBookInfo()
            return true
        }
        return false
    }

    /**
     * With infinite scroll enabled, the pager wraps to its first item and no book-info screen is
     * shown.
     */
    private fun openBookInfo() {
        val infiniteScroll = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("readerInfiniteScroll", false)
        if (infiniteScroll) {
            resourcePager.setCurrentItem(0, false)
            return
        }
        // ReaderViewModel is fetched through the context, so this needs the context to be a
        // ViewModelStoreOwner such as the activity. Otherwise it returns without showing anything.
        val storeOwnerContext = getContext() as? ViewModelStoreOwner ?: return
        val viewModel = ViewModelProvider(storeOwnerContext).get(ReaderViewModel::class.java)
        val bookSession = viewModel.initData as? BookSession ?: return
        val product = bookSession.product
            ?: Products.newLockerProductFromEanBlocking(requireContext(), bookSession.bookId)
        LaunchUtils.showEobDetails(getContext(), bookSession.bookId, product as? ParcelableProduct)
    }

    /**
     * States 0 to 3 select page, chapter-time, book-time and hidden footers, and the analytics
     * footer mode is recorded to match. Any other value is treated like state 3.
     */
    private fun updateFooterMode() {
        when (FooterInfoStateUtil.getFooterInfoState()) {
            0 -> {
                showPageFooter()
                AnalyticsManager.getInstance().contentConsumedData.mFooterMode = "PAGE"
            }
            1 -> {
                showReadingSpeedInChapter()
                AnalyticsManager.getInstance().contentConsumedData.mFooterMode = "CHAPTER"
            }
            2 -> {
                showReadingSpeedInBook()
                AnalyticsManager.getInstance().contentConsumedData.mFooterMode = "BOOK"
            }
            3 -> {
                showDefaultFooter()
                AnalyticsManager.getInstance().contentConsumedData.mFooterMode = "NONE"
            }
            else -> {
                showDefaultFooter()
                AnalyticsManager.getInstance().contentConsumedData.mFooterMode = "NONE"
            }
        }
    }

    companion object {
        /**
         * Returns a factory whose lambda builds the fragment with its constructor arguments. The
         * page layout comes from the publication metadata and falls back to REFLOWABLE when none
         * is given.
         */
        fun createFragmentFactory(
            publication: Publication,
            bookId: String? = null,
            initialLocator: Locator? = null,
            targetLocator: Locator? = null,
            viewModelFlag: Boolean = false,
            listener: BaseEpubNavigatorFragment.Listener? = null,
            options: BaseEpubNavigatorFragment.Options? = null,
            configuration: BaseEpubNavigatorFragment.Configuration = BaseEpubNavigatorFragment.Configuration(),
            initialPreferences: EpubPreferences = EpubPreferences()
        ): FragmentFactory {
            return FragmentFactoryProxy(EpubNavigatorFragment::class.java) {
                val defaultLayout = LayoutProviderFactory.create(publication.metadata).layout
                    ?: PageLayout.REFLOWABLE
                EpubNavigatorFragment(
                    publication,
                    bookId,
                    initialLocator,
                    targetLocator,
                    initialPreferences,
                    listener,
                    options,
                    defaultLayout,
                    viewModelFlag,
                    EpubDefaults(),
                    configuration
                )
            }
        }
    }

    /**
     * Shown only when the prompt is enabled, a context exists and both locators carry a position.
     * The dismiss listener clears the stored dialog reference.
     */
    private fun showLastReadDialog() {
        if (readerViewModel.lastReadPromptEnabled.value == true && getContext() != null) {
            val context = getContext() ?: return
            val targetLocation = targetLocator?.locations?.position?.let { it.toString() } ?: return
            val initialLocation = initialLocator?.locations?.position?.let { it.toString() } ?: return
            CustomDialogFragment.showFunctionDialog(getParentFragmentManager(), "NookEpubNavigatorFragment") { dialogFragment ->
                createLastReadDialog(context, targetLocation, initialLocation, this, dialogFragment)
            }.setOnDismissListener(DialogInterface.OnDismissListener { dialogInterface ->
                clearLastReadDialog(this, dialogInterface)
            })
        }
    }

    /**
     * Any earlier dialog is dismissed before the new one is stored, so the fragment references at
     * most one. The go button shows the target position, and the body text includes both
     * positions.
     */
    private fun createLastReadDialog(
        context: Context,
        targetPosition: String,
        initialPosition: String,
        fragment: EpubNavigatorFragment,
        dialogFragment: CustomDialogFragment
    ): Dialog {
        val dialog = DialogBuilder.Builder(context).create()
        val confView = ReaderCommonConfView(context, "", "")
        confView.getGoButton().setText(
            context.resources.getString(R.string.last_read_yes_button_label_str, targetPosition)
        )
        confView.getCancelButton().setText(context.resources.getString(R.string.last_read_no_button_label))
        confView.setButtonOnclickListener { v ->
            onLastReadButtonClick(fragment, dialog, v)
        }
        val bodyText = context.resources.getString(R.string.last_read_conf_text_str, initialPosition, targetPosition)
        confView.setBodyText(bodyText)
        dialog.setTitle(context.resources.getString(R.string.last_read_conf_title))
        dialog.setView(confView)
        fragment.lastReadDialog?.dismiss()
        fragment.lastReadDialog = dialog
        return dialog
    }

    /**
     * Only the go button jumps to targetLocator; every button dismisses the dialog.
     */
    private fun onLastReadButtonClick(fragment: EpubNavigatorFragment, dialog: DialogBuilder, v: View) {
        if (v.id == R.id.common_conf_button_go) {
            val locator = fragment.targetLocator
            if (locator != null) {
                fragment.go(locator)
            }
        }
        dialog.dismiss()
    }

    private fun clearLastReadDialog(fragment: EpubNavigatorFragment, dialogInterface: DialogInterface) {
        fragment.lastReadDialog = null
    }

    /**
     * Pending callbacks on both handlers are removed before the thread quits. quitSafely then lets
     * messages already due finish on the thumbnail thread and drops the delayed ones.
     */
    override fun onDestroy() {
        super.onDestroy()
        uiHandler?.removeCallbacksAndMessages(null)
        uiHandler = null
        thumbnailHandler?.removeCallbacksAndMessages(null)
        thumbnailHandler = null
        thumbnailThread.quitSafely()
    }

    private fun releaseWebView() {
        val webView = thumbnailWebView ?: return
        val parentView = webView.parent as? ViewGroup
        parentView?.removeView(webView)
        webView.loadUrl("about:blank")
        webView.clearCache(true)
        webView.clearHistory()
        webView.setListener(null)
        webView.removeAllViews()
        webView.destroy()
        thumbnailWebView = null
    }

    /**
     * Visibility sets for each footer mode. The hidden footer keeps the progress view INVISIBLE
     * rather than GONE, so it still takes up its layout space.
     */
    private fun showDefaultFooter() {
        readingSpeedInBookView?.visibility = View.GONE
        readingSpeedInChapterView?.visibility = View.GONE
        pageInfoView?.visibility = View.GONE
        progressInfoView?.visibility = View.INVISIBLE
    }

    private fun showPageFooter() {
        readingSpeedInBookView?.visibility = View.GONE
        readingSpeedInChapterView?.visibility = View.GONE
        pageInfoView?.visibility = View.VISIBLE
        progressInfoView?.visibility = View.VISIBLE
    }

    /**
     * Without feature 73, this returns before touching any view, so the previous footer visibility
     * stays. An empty or null time-left string shows the learning-speed message.
     */
    private fun showReadingSpeedInBook() {
        Log.d("NookEpubNavigatorFragment", "showReadingSpeedInBookInfo")
        if (!NookApplication.hasFeature(73)) {
            return
        }
        readingSpeedInChapterView?.visibility = View.GONE
        readingSpeedInBookView?.visibility = View.VISIBLE
        val speedString = ReadingSpeedManager.getInstance().getTimeLeftInBook()
        if (speedString == null || speedString.length == 0) {
            readingSpeedInBookView?.text = getString(R.string.learning_reading_speed)
        } else {
            val displayText = getString(R.string.reading_speed_left_in_book, speedString)
            readingSpeedInBookView?.text = displayText
        }
        pageInfoView?.visibility = View.GONE
        progressInfoView?.visibility = View.VISIBLE
    }

    /**
     * Mirrors the book variant but reads the time left in the chapter and shows the chapter view.
     */
    private fun showReadingSpeedInChapter() {
        Log.d("NookEpubNavigatorFragment", "showReadingSpeedInChapterInfo")
        if (!NookApplication.hasFeature(73)) {
            return
        }
        readingSpeedInChapterView?.visibility = View.VISIBLE
        val chapterSpeedString = ReadingSpeedManager.getInstance().getTimeLeftInChapter()
        if (chapterSpeedString == null || chapterSpeedString.length == 0) {
            readingSpeedInChapterView?.text = getString(R.string.learning_reading_speed)
        } else {
            val displayText = getString(R.string.reading_speed_left_in_chapter, chapterSpeedString)
            readingSpeedInChapterView?.text = displayText
        }
        readingSpeedInBookView?.visibility = View.GONE
        pageInfoView?.visibility = View.GONE
        progressInfoView?.visibility = View.VISIBLE
    }

    /**
     * Runs loadThumbnails whenever the view lifecycle is at least CREATED, inside a block that is
     * cancelled when the view is destroyed.
     */
    fun startThumbnailObserver() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                loadThumbnails()
            }
        }
    }

    /**
     * When thumbnails are disabled nothing changes. Otherwise currentIndex is set to the first
     * index still needing a thumbnail across the reading order, and that index is published to the
     * view model.
     */
    fun loadThumbnails() {
        if (!ReaderSettings.isThumbnailEnabled(getContext())) {
            return
        }
        val bookSession = readerViewModel.initData as? BookSession
        val thumbnailId = bookSession?.thumbnailId
        if (thumbnailId != null) {
            currentIndex = readerViewModel.getFirstThumbnailIndex(thumbnailId, publication.readingOrder.size)
            Log.d("NookEpubNavigatorFragment", "getFirstThumbnailIndex currentIndex = $currentIndex")
            readerViewModel.setThumbnailIndex(currentIndex)
        }
    }

    /**
     * This is a debounce: each call drops the pending capture and posts a new one 500 ms later on
     * the thumbnail thread, so rapid page loads trigger only one capture. Disabled thumbnails
     * publish index -1 instead.
     */
    fun scheduleThumbnailCapture(webView: R2BasicWebView?) {
        if (getContext() == null) {
            return
        }
        if (!ReaderSettings.isThumbnailEnabled(getContext())) {
            readerViewModel.setThumbnailIndex(-1)
            return
        }
        if (thumbnailHandler == null) {
            thumbnailHandler = Handler(thumbnailThread.looper)
        } else {
            thumbnailHandler?.removeCallbacksAndMessages(null)
        }
        thumbnailHandler?.postDelayed({
            captureThumbnail(this, webView)
        }, 500L)
    }

    /**
     * Runs on the thumbnail thread. File numbers are 1-based, so currentIndex 0 checks file 1. An
     * existing file marks index 0 created and moves the published index to 1; a missing file asks
     * the view model to render it from the WebView.
     */
    private fun captureThumbnail(fragment: EpubNavigatorFragment, webView: R2BasicWebView?) {
        if (fragment.getActivity() == null) {
            return
        }
        val bookSession = fragment.readerViewModel.initData as? BookSession ?: return
        val thumbnailId = bookSession.thumbnailId
        val thumbnailFile = fragment.readerViewModel.getThumbnailFile(thumbnailId, fragment.currentIndex + 1)
        Log.d("NookEpubNavigatorFragment", "thumbnailFile?.exists() = " + thumbnailFile?.exists())
        if (thumbnailFile?.exists() == true) {
            fragment.readerViewModel.markThumbnailCreated(fragment.currentIndex)
            fragment.readerViewModel.setThumbnailIndex(fragment.currentIndex + 1)
        } else {
            fragment.readerViewModel.createThumbnail(fragment.getActivity(), webView, fragment.currentIndex + 1)
        }
    }

    /**
     * The WebView starts at scale 1 with overview mode and a wide viewport, so the whole page fits
     * for capture. Text zoom is fixed at 100, and zoom controls stay hidden.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView(webView: R2BasicWebView?) {
        if (webView == null) {
            return
        }
        webView.setListener(webViewListener)
        webView.getSettings().setJavaScriptEnabled(true)
        webView.setVerticalScrollBarEnabled(false)
        webView.setHorizontalScrollBarEnabled(false)
        webView.getSettings().setUseWideViewPort(true)
        webView.getSettings().setLoadWithOverviewMode(true)
        webView.getSettings().setSupportZoom(true)
        webView.getSettings().setBuiltInZoomControls(true)
        webView.getSettings().setDisplayZoomControls(false)
        webView.getSettings().setTextZoom(100)
        webView.setInitialScale(1)
        webView.setPadding(0, 0, 0, 0)
        // Exposes the WebView object itself to page JavaScript under the name "Android".
        webView.addJavascriptInterface(webView, "Android")
        // Every finished page load schedules a capture, which links loading to the debounced
        // thumbnail pipeline.
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                scheduleThumbnailCapture(webView)
            }
        })
        webView.setWebChromeClient(object : WebChromeClient() {})
        webView.setHapticFeedbackEnabled(false)
        webView.setLongClickable(false)
        webView.setOnLongClickListener { view ->
            consumeLongClick(view)
        }
    }

    // Cycles the footer through page, chapter, book and hidden modes
    private fun startNavigation(view: View) {
        val totalPages = if (readerViewModel.isFixedLayout) {
            publication.readingOrder.size
        } else {
            pageResources.size
        }
        // With feature 73 and fewer than 1000 pages (reading-order items for fixed layout, page
        // resources otherwise), taps cycle 0→1→2→3→0. Otherwise taps only toggle between state 0
        // and state 3, so state 2 becomes 0.
        if (NookApplication.hasFeature(73) && totalPages < 1000) {
            val result = (FooterInfoStateUtil.getFooterInfoState() + 1) % 4
            FooterInfoStateUtil.updateFooterInfoState(result)
        } else {
            FooterInfoStateUtil.updateFooterInfoState(if (FooterInfoStateUtil.getFooterInfoState() == 0) 3 else 0)
        }
        updateFooterMode()
    }

    private fun recordReadingSpeed(fromUser: Boolean) {
        if (!readerViewModel.isReflowable) {
            Log.d("NookEpubNavigatorFragment", "Not reflowable don't record reading speed")
            return
        }
        val activity = getActivity() as ReaderActivity
        runBlocking {
            recordReadingSpeedInBackground(activity, fromUser)
        }
    }

    private suspend fun recordReadingSpeedInBackground(activity: ReaderActivity, fromUser: Boolean) {
    }
}
