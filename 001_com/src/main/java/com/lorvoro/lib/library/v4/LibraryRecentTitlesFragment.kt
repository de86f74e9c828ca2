/*
 * Shows two horizontally paged grids of products: a recently read row and a recently purchased
 * row. They are fed by the products LiveData of LibraryRecentViewModel, whose first list is the
 * reading row and whose second list fills the purchase row. onActivityCreated subscribes to that
 * data and to the activity-scoped LibraryViewModel. Each non-null emission with at least two lists
 * goes to setResultAdapter, which binds each non-empty list through setAdapter and then decides
 * which spinners, empty texts and settings buttons to show. setAdapter builds a paged layout
 * manager, a margin decoration, the adapter and a scroll listener that snaps to whole pages and
 * updates a dot indicator. The view model is active only while the fragment is resumed and
 * visible, and onDestroy drops adapters, listeners and the view model.
 */
package com.lorvoro.lib.library.v4

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bn.nook.app.NookApplication
import com.bn.nook.model.product.Product
import com.bn.nook.model.profile.Profile
import com.bn.nook.util.CommonLaunchUtils
import com.bn.nook.util.SystemUtils
import com.bn.nook.views.EmptyStateView
import com.lorvoro.app.lib.R
import com.lorvoro.home.widget.settings.HomeSettings
import com.lorvoro.lib.library.utils.LibraryUtils
import com.lorvoro.lib.library.view.PagedGridLayoutManager
import com.lorvoro.library.common.dao.LibraryDao

/**
 * View fields are filled in onCreateView and stay null before that, so every use goes through a
 * safe call.
 */
class LibraryRecentTitlesFragment : Fragment() {

    // region View references
    private var readRecyclerView: RecyclerView? = null
    private var purchaseRecyclerView: RecyclerView? = null
    private var emptyStateView: EmptyStateView? = null
    private var rootLayout: View? = null
    private var gotoSettingLayout: View? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    // endregion

    private var productItemClickListener: View.OnTouchListener? = null

    /**
     * Assigned in onActivityCreated and cleared in onDestroy; calls made outside that window, such
     * as an early setUserVisibleHint, do nothing through the safe call.
     */
    private var viewModel: LibraryRecentViewModel? = null


    // region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu is never called and the library_recent_titles menu is
        // not inflated.
        setHasOptionsMenu(true)
    }

    override fun onDestroy() {

        // Detaching adapters and scroll listeners drops the views' references to the adapters, to
        // the activity's touch listener and to the listener objects that capture this fragment.
        readRecyclerView?.clearOnScrollListeners()
        readRecyclerView?.adapter = null
        purchaseRecyclerView?.clearOnScrollListeners()
        purchaseRecyclerView?.adapter = null

        productItemClickListener = null

        viewModel = null

        super.onDestroy()
        NookApplication.watchMemoryLeaks(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.library_recent_titles, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to this fragment, so the same instance and its loaded products survive
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(LibraryRecentViewModel::class.java)

        // Passing in the view lifecycle owner, so the subscriber can be lifecycle aware.
        viewModel?.products?.observe(viewLifecycleOwner, object : Observer<ArrayList<ArrayList<Product>>> {
            override fun onChanged(products: ArrayList<ArrayList<Product>>?) {
                // Null means the lists are not loaded yet. rootLayout is made INVISIBLE rather
                // than GONE, so it is still laid out and keeps a width, which setResultAdapter
                // later checks.
                if (products == null) {

                    // Input data not available, show spinner
                    activity?.findViewById<View>(R.id.recent_progress)?.visibility = View.VISIBLE
                    rootLayout?.visibility = View.INVISIBLE

                } else if (products.size >= 2) {

                    val readingProducts = products[0]
                    val downloadedProducts = products[1]
                    setResultAdapter(readingProducts, downloadedProducts)
                }
            }
        })

        // Scoped to the hosting activity, so the sync status and update trigger are shared with it
        // rather than owned by this fragment.
        val libraryViewModel = ViewModelProviders.of(activity!!).get(LibraryViewModel::class.java)
        libraryViewModel.isSyncingStatus.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(isSyncing: Boolean?) {

                // A null value counts as not syncing.
                swipeRefresh?.isRefreshing = isSyncing == true
            }
        })
        libraryViewModel.updateTriggerFlag.observe(viewLifecycleOwner, object : Observer<Int> {
            override fun onChanged(updateStatus: Int?) {
                // Any change, including null, asks for a reload; the Int value itself is not read.
                viewModel?.needUpdate()
            }
        })

        // The host must be a LibraryActivity. The observers above only deliver once the view
        // lifecycle is started, which is after this assignment, so the first setAdapter already
        // has the listener to pass on.
        productItemClickListener = (activity as LibraryActivity).productTouchListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        super.onCreateView(inflater, container, savedInstanceState)

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container itself.
        val recentView = activity?.layoutInflater?.inflate(R.layout.library_recent_fragment, container,
                false)

        // Setup header name
        val headerLayout = recentView?.findViewById<LinearLayout>(R.id.recent_purchase_header)
        val headerText = headerLayout?.findViewById<TextView>(R.id.header_text)
        headerText?.setText(R.string.recent_purchases)

        rootLayout = recentView?.findViewById(R.id.root_layout)
        readRecyclerView = recentView?.findViewById(R.id.recent_read_recycler_view)
        purchaseRecyclerView = recentView?.findViewById(R.id.recent_purchase_recycler_view)
        emptyStateView = recentView?.findViewById(R.id.empty_state_view)
        // This view is only shown when both rows are empty; setResultAdapter toggles it.
        emptyStateView?.setCategory(EmptyStateView.EmptyStateCategory.RECENT)

        //Pull down to refresh
        swipeRefresh = recentView?.findViewById(R.id.swiperefresh)
        swipeRefresh?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The spinner is cleared at once. It reappears only through the isSyncingStatus
                // observer if the triggered sync reports that it is running.
                swipeRefresh?.isRefreshing = false
                LibraryUtils.onUserInitiatedSync()
            }
        })
        // The pull distance, in pixels, needed before onRefresh fires.
        swipeRefresh?.setDistanceToTriggerSync(500)

        // Settings entry shown with the (All Content) empty view
        gotoSettingLayout = recentView?.findViewById(R.id.go_to_setting)
        val settingsButton = gotoSettingLayout?.findViewById<View>(R.id.settings_button)
        // All three settings buttons in this view open the same library content-type settings
        // screen.
        settingsButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                CommonLaunchUtils.openLibraryContentTypeSettings(activity)
            }
        })

        // For (Recently read) empty view <settings> button
        val recentReadSettingsBtn =
                recentView?.findViewById<View>(R.id.recent_read_settings_button)
        recentReadSettingsBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                CommonLaunchUtils.openLibraryContentTypeSettings(activity)
            }
        })

        // For (Recently purchased) empty view <settings> button
        val recentPurchaseSettingsBtn =
                recentView?.findViewById<View>(R.id.recent_purchase_settings_button)
        recentPurchaseSettingsBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                CommonLaunchUtils.openLibraryContentTypeSettings(activity)
            }
        })
        return recentView
    }

    // Rebind the adapters once the new layout has been measured
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val viewTreeObserver = rootLayout?.viewTreeObserver
        viewTreeObserver?.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes it run for a single layout pass per
                // configuration change, not for every later pass.
                rootLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                val products = viewModel?.products!!

                val value = products.value
                // Item widths are computed from the new parent width in setAdapter, so both rows
                // are rebuilt from the last delivered lists; nothing happens if no lists have been
                // delivered yet.
                if (value != null && value.size >= 2) {
                    val reading = value[0]
                    val downloaded = value[1]
                    setResultAdapter(reading, downloaded)

                }
            }
        })
    }

    // endregion

    override fun onResume() {
        super.onResume()

        // setUserVisibleHint may have run before viewModel existed, so the stored hint is applied
        // again here.
        if (userVisibleHint) {
            viewModel?.setActive(true)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // This applies regardless of resume state; onPause then forces the view model inactive
        // again.
        viewModel?.setActive(isVisibleToUser)
    }

    override fun onPause() {
        super.onPause()

        viewModel?.setActive(false)
    }

    // This loads data to read recycler view and purchase recycler view
    private fun setResultAdapter(readCursor: ArrayList<Product>?, purchaseCursor: ArrayList<Product>?) {

        // Return early when detached, since the code below looks views up through the activity and
        // reads resources.
        val activity = activity ?: return

        if (!isAdded) {
            return
        }

        // A row counts as empty for a null list as well as for a list of size 0.
        val readingIsEmpty: Boolean
        if (readCursor != null && readCursor.size > 0) {
            readingIsEmpty = false

            // Create recycler view for reading
            val nonnullReadingRecyclerView = readRecyclerView
            if (nonnullReadingRecyclerView != null) {

                nonnullReadingRecyclerView.visibility = View.VISIBLE

                val rootLayoutWidth = rootLayout?.width ?: 0
                // A zero width means layout has not happened yet. setAdapter would then compute a
                // negative item width, for example 0 - 8 * 2 * 4 = -64 with margin 8 and pageSize
                // 4.
                if (rootLayoutWidth > 0) {
                    setAdapter(nonnullReadingRecyclerView, readCursor,
                            R.id.recent_read_progress, R.id.recent_read_indicator,
                            R.color.library_recent_read_background_color)
                } else {

                    // Post this recycler view prepping so that we wait until intermediate layout
                    // process is complete, to test the view again.
                    // If it's good, do it, if it isn't, post it again. This prevents a crash.
                    nonnullReadingRecyclerView.post {
                        if ((rootLayout?.width ?: 0) > 0) {
                            setAdapter(nonnullReadingRecyclerView, readCursor,
                                    R.id.recent_read_progress, R.id.recent_read_indicator,
                                    R.color.library_recent_read_background_color)
                        } else {
                            // The retry reruns the whole method with the same lists, so both rows
                            // and all visibility state are recomputed. Posting repeats until
                            // rootLayout has a width.
                            setResultAdapter(readCursor, purchaseCursor)
                        }
                    }
                }
            }
        } else {
            readingIsEmpty = true
        }

        val purchaseIsEmpty: Boolean
        if (purchaseCursor != null && purchaseCursor.size > 0) {
            purchaseIsEmpty = false

            // Create recycler view for purchase
            val nonnullPurchaseRecyclerView = purchaseRecyclerView
            if (nonnullPurchaseRecyclerView != null) {

                nonnullPurchaseRecyclerView.visibility = View.VISIBLE

                val rootLayoutWidth = rootLayout?.width ?: 0
                if (rootLayoutWidth > 0) {
                    setAdapter(nonnullPurchaseRecyclerView, purchaseCursor,
                            R.id.recent_purchase_progress,
                            R.id.recent_purchase_indicator,
                            R.color.library_recent_purchased_background_color)
                } else {
                    // Post this recycler view prepping so that we wait until intermediate layout
                    // process is complete, to test the view again.
                    // If it's good, do it, if it isn't, post it again. This prevents a crash.
                    nonnullPurchaseRecyclerView.post {
                        if ((rootLayout?.width ?: 0) > 0) {
                            setAdapter(nonnullPurchaseRecyclerView, purchaseCursor,
                                    R.id.recent_purchase_progress,
                                    R.id.recent_purchase_indicator,
                                    R.color.library_recent_purchased_background_color)
                        } else {
                            // Same retry as for the reading row: the whole method reruns on a
                            // later post until rootLayout has a width.
                            setResultAdapter(readCursor, purchaseCursor)
                        }
                    }
                }
            }
        } else {
            purchaseIsEmpty = true
        }

        // At least one row's state is known now, so the activity-level spinner is hidden in every
        // case.
        activity.findViewById<View>(R.id.recent_progress)?.visibility = View.GONE
        val profile = Profile.getCurrentProfileInfo(activity.contentResolver)
        // show the settings entry when a tab is empty but books exist that the content filter hides.
        val isAllContentFilterOn = (readingIsEmpty || purchaseIsEmpty) && HomeSettings(context,
                profile.id).isAllTypeEnabled
        // Because of short-circuiting, the two database counts are only queried when at least one
        // row is empty.
        val hasUnarchivedPurchases = (readingIsEmpty || purchaseIsEmpty) && LibraryDao.getNumberOfUnarchivedPurchased(activity.contentResolver, profile.id) > 0
        val hasSideloadBooks = (readingIsEmpty || purchaseIsEmpty) && LibraryDao.getNumberOfSideloadsInAll(activity.contentResolver) > 0
        // When true, the settings entry is shown rather than hidden. For example, with the reading
        // row empty, 3 unarchived purchases and all-type disabled, this is true, so the user is
        // sent to the filter settings.
        val shouldHideSettingsBtn = (hasUnarchivedPurchases || hasSideloadBooks) && !isAllContentFilterOn

        // With both rows empty, the content is hidden and exactly one of two things shows: the
        // settings prompt when filtering may explain the emptiness, otherwise the generic
        // empty-state view.
        if (readingIsEmpty && purchaseIsEmpty) {

            rootLayout?.visibility = View.INVISIBLE
            gotoSettingLayout?.visibility = (if (shouldHideSettingsBtn) View.VISIBLE else View.GONE)
            emptyStateView?.visibility = (if (shouldHideSettingsBtn) View.INVISIBLE else View.VISIBLE)

        } else {

            rootLayout?.visibility = View.VISIBLE
            gotoSettingLayout?.visibility = View.GONE
            emptyStateView?.visibility = View.INVISIBLE

            // Before the first sync completes, an empty row shows its progress spinner instead of
            // an empty message, because data may still arrive.
            val isInitialSyncCompleted = SystemUtils.isInitialSyncCompleted(NookApplication.getContext())

            if (readingIsEmpty) {
                readRecyclerView?.visibility = View.GONE

                activity.findViewById<View>(R.id.recent_read_indicator)?.visibility = View.GONE
                activity.findViewById<View>(R.id.recent_read_progress)?.visibility = (if (isInitialSyncCompleted) View.GONE else View.VISIBLE)
                activity.findViewById<View>(R.id.recent_read_empty)?.visibility = (if (isInitialSyncCompleted) View.VISIBLE else View.GONE)

                if (isInitialSyncCompleted) {
                    // The reading row's button and text follow shouldHideSettingsBtn, which also
                    // counts sideloaded books and the all-type setting.
                    activity.findViewById<View>(R.id.recent_read_settings_button)?.visibility = (if (shouldHideSettingsBtn) View.VISIBLE else View.GONE)
                    val recentReadEmpty = activity.findViewById<TextView>(R.id.recent_read_empty)
                    recentReadEmpty?.text = getString(
                            if (shouldHideSettingsBtn)
                                R.string.recent_reads_empty_or_filter
                            else
                                R.string.recent_reads_empty)
                }
            } else {
                activity.findViewById<View>(R.id.recent_read_empty)?.visibility = View.GONE
                activity.findViewById<View>(R.id.recent_read_settings_button)?.visibility = View.GONE
            }

            if (purchaseIsEmpty) {
                purchaseRecyclerView?.visibility = View.GONE

                activity.findViewById<View>(R.id.recent_purchase_indicator)?.visibility = View.GONE
                activity.findViewById<View>(R.id.recent_purchase_progress)?.visibility = (if (isInitialSyncCompleted) View.GONE else View.VISIBLE)
                activity.findViewById<View>(R.id.recent_purchase_empty)?.visibility = (if (isInitialSyncCompleted) View.VISIBLE else View.GONE)

                if (isInitialSyncCompleted) {
                    // The purchase row's button and text depend only on unarchived purchases, not
                    // on sideloads or the all-type setting.
                    activity.findViewById<View>(R.id.recent_purchase_settings_button)?.visibility = (if (hasUnarchivedPurchases) View.VISIBLE else View.GONE)
                    val recentPurchaseEmpty = activity.findViewById<TextView>(R.id.recent_purchase_empty)
                    recentPurchaseEmpty?.text = getString(
                            if (hasUnarchivedPurchases)
                                R.string.recent_purchases_empty_by_filter
                            else
                                R.string.recent_purchases_empty)
                }
            } else {
                activity.findViewById<View>(R.id.recent_purchase_empty)?.visibility = View.GONE
                activity.findViewById<View>(R.id.recent_purchase_settings_button)?.visibility = View.GONE
            }
        }
    }

    /**
     * Expects the recycler view's parent to be laid out already, because its width sets the item
     * width passed to the adapter.
     */
    internal fun setAdapter(
            recyclerView: RecyclerView,
            data: ArrayList<Product>,
            progress: Int,
            indicator: Int,
            mIconBackground: Int) {

        // Returns early without a context, because resources below would throw.
        if (context == null) {
            // No context, so this fragment is already done for
            return
        }

        // Size of a page of items
        val pageSize = resources.getInteger(R.integer.library_recent_span_count)
        // Number of lines of items
        val lines = if (data.size <= pageSize) 1 else 2
        // Example for the line count above: with pageSize 4, 3 items give 1 line and 9 items give
        // 2 lines.
        val margin: Int = resources.getDimensionPixelSize(R.dimen.library_recent_item_margin)

        // A new layout manager is set on every bind, so a rebind after a configuration change
        // picks up the new line count.
        recyclerView.layoutManager =
                PagedGridLayoutManager(activity, lines, GridLayoutManager.HORIZONTAL, false)

        var itemDecoration: RecyclerView.ItemDecoration? = null
        // Only the decoration at index 0 is removed before a fresh one is added. Repeated binds
        // therefore keep a single margin decoration instead of stacking margins.
        if (recyclerView.itemDecorationCount > 0) {
            itemDecoration = recyclerView.getItemDecorationAt(0)
        }
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration)
        }
        // The margin is added on all four sides, so neighbouring items end up 2 * margin apart.
        itemDecoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
                                        state: RecyclerView.State) {
                outRect.left = margin
                outRect.top = margin
                outRect.right = margin
                outRect.bottom = margin
            }
        }
        recyclerView.addItemDecoration(itemDecoration!!)

        // Item width passed to the adapter is parent width minus the margins of one page row. For
        // example, 1000 - 10 * 2 * 4 = 920 for a 1000-pixel parent, a 10-pixel margin and pageSize
        // 4.
        val adapter = LibraryRecentRecyclerAdapter(
                activity!!, data,
                ((recyclerView.parent as View).width - margin * 2 * pageSize),
                lines,
                mIconBackground,
                productItemClickListener)

        recyclerView.adapter = adapter

        // The row's own spinner is hidden once it has an adapter.
        activity?.findViewById<View>(progress)?.visibility = View.GONE
        val indicator = activity?.findViewById<ImageView>(indicator)
        if (indicator != null) {
            // The dots appear only when the items exceed one page of pageSize * lines, for example
            // more than 8 with 4 columns and 2 lines. They always restart at page 0.
            indicator.visibility = if (adapter.itemCount > pageSize * lines) View.VISIBLE else View.GONE
            setIndicator(indicator, 0)
        }

        // Old listeners are dropped so each bind has exactly one snapping listener, starting from
        // mTotalDx of 0.
        recyclerView.clearOnScrollListeners()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            /** The total X push down over the page boundary line.  */
            private var mTotalDx: Int = 0

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Current page
                    val pageCur: Int

                    // Number of items on a page
                    val size = pageSize * lines
                    val layoutManager = recyclerView.layoutManager as GridLayoutManager
                    val first = layoutManager.findFirstVisibleItemPosition()
                    val last = layoutManager.findLastVisibleItemPosition()
                    // If the first visible item is a multiple of a single page worth of items, OK
                    // and it's the number of items that are exactly a single page
                    if (first % size == 0 && last - first + 1 == size) {
                        pageCur = first / size
                        setIndicator(indicator, pageCur)
                        mTotalDx = 0
                        return
                    }

                    // Otherwise the view straddles two pages. For example, with size 8, first 5
                    // and last 12 give pageFirst 0 and pageLast 1.
                    val pageFirst = first / size
                    val pageLast = last / size

                    // A forward drag over 30 pixels moves to the later page. A small backward drag
                    // between -30 and 0 also settles on the later page. Anything else, including 0
                    // to 30 and -30 or less, settles on the earlier page.
                    pageCur = when {
                        // Page turn fast
                        mTotalDx > 30 -> pageLast

                        // Page turn back fast, or last page is not completely presented
                        mTotalDx < 0 && mTotalDx > -30 -> pageLast

                        // Show first as default
                        else -> pageFirst
                    }

                    // Scrolls to the first item of the chosen page, which is page number times
                    // items per page.
                    recyclerView.smoothScrollToPosition(size * pageCur)
                    setIndicator(indicator, pageCur)
                    mTotalDx = 0
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // dx is positive when scrolling forward, so the sum's sign tells the net drag
                // direction since the last idle state.
                mTotalDx += dx
            }
        }
        )
    }

    private fun setIndicator(view: ImageView?, indicator: Int) {
        // Only two images exist: page 0 shows one, and every other page shows the other.
        view?.setImageResource(if (indicator == 0) R.drawable.dots_2_1 else R.drawable.dots_2_2)
    }

    /**
     * Only defers to super; the view fields keep their references until onDestroy.
     */
    override fun onDestroyView() {

        super.onDestroyView()
    }
}
