/*
 * Shows two horizontally paged grids of recent titles, recent reads and recent purchases, each
 * with its own progress bar, page-dot indicator, empty text and settings shortcut. A whole-screen
 * empty state or settings link replaces both grids when neither has items. Data arrives through
 * RecentTitlesViewModel as a list whose first entry is reads and second is purchases; each
 * emission goes through updateSections, which posts bindRecyclerView for every non-empty list. The
 * activity-scoped LibraryViewModel drives the pull-to-refresh indicator, and a debounce on its
 * refresh count triggers viewModel.refresh. Loading runs only while the fragment is resumed,
 * visible to the user and the library is enabled for the current profile, which onResume, onPause
 * and setUserVisibleHint keep in step.
 */
package app.library

import com.lorvoro.app.lib.R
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
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.bn.nook.util.ActivityHelper
import com.bn.nook.util.AppSettingsUtils
import com.bn.nook.util.CommonLaunchUtils
import com.bn.nook.views.EmptyStateView
import com.bn.nook.widget.CustomGridLayoutManager
import com.lorvoro.lib.library.alltitles.LibraryActivity
import com.lorvoro.lib.library.alltitles.LibraryViewModel
import com.lorvoro.lib.library.view.PagedGridLayoutManager
import com.lorvoro.library.common.dao.LibraryDao
import filter.ItemFilter
import app.model.KidsMode
import app.model.ProfileHelper
import app.ui.LibraryUtils

class RecentTitlesFragment : Fragment() {

    private var touchListener: View.OnTouchListener? = null
    private var viewModel: RecentTitlesViewModel? = null
    private var rootView: View? = null
    private var readRecyclerView: RecyclerView? = null
    private var purchaseRecyclerView: RecyclerView? = null
    private var emptyStateView: EmptyStateView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var goToSettingView: View? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A null emission means data is still loading, so the whole-screen progress is shown and
        // the content hidden. A list with fewer than two entries is ignored and leaves the current
        // views as they are. Index 0 is taken as reads and index 1 as purchases.
        viewModel = ViewModelProvider(this).get(RecentTitlesViewModel::class.java).also { vm ->
            vm.getRecentTitles()?.observe(viewLifecycleOwner) { result ->
                if (result == null) {
                    Log.d("LibraryRecentTitlesFrag", "result = null")
                    activity?.findViewById<View>(R.id.recent_progress)?.visibility = View.VISIBLE
                    rootView?.visibility = View.INVISIBLE
                    return@observe
                }

                (Log.d("LibraryRecentTitlesFrag", "result.size = " + result.size))
                if (result.size < 2) {
                    return@observe
                }

                updateSections(result[0], result[1])
            }
        }

        val fragmentActivity = requireActivity()
        val libraryViewModel = ViewModelProvider(fragmentActivity).get(LibraryViewModel::class.java)
        // The refreshing flag is stored in the companion field so the pull-to-refresh listener can
        // tell the sync utility whether a refresh is already running; null counts as not
        // refreshing.
        libraryViewModel.getRefreshing().observe(viewLifecycleOwner, Observer { refreshing ->
            isLibraryRefreshing = refreshing ?: false
            swipeRefreshLayout?.isRefreshing = refreshing ?: false
        })
        libraryViewModel.getRefreshCount().observe(viewLifecycleOwner, refreshCountObserver)
        // The host must be a LibraryActivity for this cast to succeed; its touch listener is
        // handed to every adapter created in bindRecyclerView.
        touchListener = (activity as LibraryActivity).touchListener
    }

    private val refreshRunnable = Runnable {
        viewModel?.refresh()
    }

    /**
     * Debounces refresh-count changes: each change cancels the pending refresh and reschedules it
     * 200 ms later, so several changes inside that window cause a single refresh. Nothing is
     * posted while the fragment has no view.
     */
    private val refreshCountObserver = Observer<Int> {
        view?.removeCallbacks(refreshRunnable)
        view?.postDelayed(refreshRunnable, 200)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebinding waits for the next layout pass so the recycler parents already have their new
        // widths, which bindRecyclerView uses to size items. The listener removes itself first so
        // it runs only once per configuration change.
        rootView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                rootView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                // Returns when there is no recent-titles LiveData; rebinding then happens only if
                // both lists have already been delivered.
                viewModel?.getRecentTitles() ?: return
                val allRecentTitles = viewModel?.getRecentTitles()!!.value
                if (allRecentTitles != null && allRecentTitles.size >= 2) {
                    val recentReads = allRecentTitles[0]
                    val recentPurchases = allRecentTitles[1]
                    updateSections(recentReads, recentPurchases)
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Need call this method onCreateOptionsMenu will be called
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps items added by the activity or other fragments out of this
        // fragment's menu.
        menu.clear()
        inflater.inflate(R.menu.library_recent_titles, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflation uses the activity's inflater rather than the parameter, so a fragment without
        // an activity returns a null view.
        val inflater = activity?.layoutInflater
        val view = inflater?.inflate(R.layout.library_recent_fragment, container, false)

        // Both headers contain a view with the same header_text id, so each lookup is scoped to
        // its own header layout.
        view?.findViewById<LinearLayout>(R.id.recent_reads_header)?.run {
            findViewById<TextView>(R.id.header_text)?.run {
                setText(R.string.recent_reads)
                contentDescription = getString(R.string.recent_reads_content_description)
            }
        }
        view?.findViewById<LinearLayout>(R.id.recent_purchase_header)?.run {
            findViewById<TextView>(R.id.header_text)?.run {
                setText(R.string.recent_purchases)
                contentDescription = getString(R.string.recent_reads_purchases_description)
            }
        }

        rootView = view?.findViewById(R.id.root_layout)
        readRecyclerView = view?.findViewById(R.id.recent_read_recycler_view)
        purchaseRecyclerView = view?.findViewById(R.id.recent_purchase_recycler_view)
        emptyStateView = view?.findViewById(R.id.empty_state_view)
        swipeRefreshLayout = view?.findViewById(R.id.swiperefresh)

        // Set up pull to refresh
        swipeRefreshLayout?.run {
            // The spinner is turned off at once; its real state comes back through the
            // LibraryViewModel refreshing observer once a sync is running.
            setOnRefreshListener {
                isRefreshing = false
                LibraryUtils.onUserInitiatedSync(activity, isLibraryRefreshing)
            }
            //Set pull distance to trigger sync
            setDistanceToTriggerSync(500)

            // Offset the refresh indicator below the filter header
            val endHeight = progressViewEndOffset - progressViewStartOffset
            val topHeight = this@RecentTitlesFragment.resources.getDimensionPixelSize(R.dimen.filter_header_height)
            setProgressViewOffset(false, topHeight, topHeight + endHeight)
        }

        // Settings buttons
        goToSettingView = view?.findViewById(R.id.go_to_setting)
        // Every settings button, whether the whole-screen one or the per-section ones, opens the
        // same library content-type settings.
        goToSettingView?.findViewById<View>(R.id.settings_button)?.run {
            setOnClickListener { view ->
                CommonLaunchUtils.openLibraryContentTypeSettings(activity)
            }
        }
        view?.findViewById<View>(R.id.recent_read_settings_button)?.run {
            setOnClickListener { view ->
                CommonLaunchUtils.openLibraryContentTypeSettings(activity)
            }
        }
        view?.findViewById<View>(R.id.recent_purchase_settings_button)?.run {
            setOnClickListener { view ->
                CommonLaunchUtils.openLibraryContentTypeSettings(activity)
            }
        }

        return view
    }

    override fun onDestroy() {
        // Detaching adapters and scroll listeners drops their references to the activity's touch
        // listener and to this fragment. Clearing viewModel makes any refresh still pending a
        // no-op.
        readRecyclerView?.clearOnScrollListeners()
        readRecyclerView?.adapter = null
        purchaseRecyclerView?.clearOnScrollListeners()
        purchaseRecyclerView?.adapter = null
        touchListener = null
        viewModel = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Pausing always deactivates loading; onResume turns it back on only when the user can see
        // the fragment.
        viewModel?.setActive(false)
    }

    override fun onResume() {
        super.onResume()
        emptyStateView?.setCategory(EmptyStateView.EmptyCategory.RECENT)
        // With the library disabled, the empty state is forced and every progress bar is hidden,
        // so nothing keeps spinning while loading stays inactive.
        if (KidsMode.isLibraryEnabled(context)) {
            if (userVisibleHint) viewModel?.setActive(true)
        } else {
            rootView?.visibility = View.INVISIBLE
            emptyStateView?.visibility = View.VISIBLE
            activity?.findViewById<View>(R.id.recent_purchase_progress)?.visibility = View.GONE
            activity?.findViewById<View>(R.id.recent_read_progress)?.visibility = View.GONE
            activity?.findViewById<View>(R.id.recent_progress)?.visibility = View.GONE
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Active requires all three: visible to the user, resumed and library enabled. This keeps
        // an offscreen pager page from loading.
        viewModel?.setActive(isVisibleToUser && isResumed && KidsMode.isLibraryEnabled(context))
    }

    /**
     * Bind a recent titles list
     *
     * @param recyclerView RecyclerView
     * @param productList ArrayList
     * @param sectionProgressBarId Progress bar id
     * @param pageIndicatorId Indicator id
     * @param backgroundResId Background resource id
     * @param listType List type passed to the adapter
     */
    private fun bindRecyclerView(recyclerView: RecyclerView,
                                  productList: ArrayList<Product>,
                                  sectionProgressBarId: Int,
                                  pageIndicatorId: Int,
                                  backgroundResId: Int,
                                  listType: Int) {
        // Binding is posted from updateSections and can run after the fragment has detached, in
        // which case nothing is bound.
        if (context == null) {
            return
        }
        var rowCount = 1
        val size = LibraryUtils.getScreenWidth(activity, true)
        // Columns follow the measured width: below 600 gives 2, below 800 gives 3, otherwise 4.
        // The resource value is used only when no width is available.
        val spanCount =
            if (size != null) {
                if (size < 600) {
                    2
                } else if (size < 800) {
                    3
                } else {
                    4
                }
            } else {
                resources.getInteger(R.integer.library_recent_span_count)
            }

        // Two rows are used only when the items overflow one row. With 3 columns, 5 items give 2
        // rows and 3 items give 1.
        if (productList.size > spanCount) {
            rowCount = 2
        } else {
            rowCount = 1
        }
        val margin = resources.getDimensionPixelSize(R.dimen.library_recent_item_margin)
        ensureGridLayout(recyclerView, rowCount)
        ensureMarginDecoration(recyclerView, margin)
        var adapter = recyclerView.adapter as? ManageViewModel
        val columns = spanCount
        // Item space is the parent width minus a margin on both sides of every column, matching
        // MarginItemDecoration. For example, 1000 px with an 8 px margin and 4 columns gives 1000
        // - 64 = 936.
        val parentWidth = (recyclerView.parent as View).width - margin * 2 * columns
        // An existing adapter is reused only while the width is unchanged; a new width, such as
        // after rotation, builds a fresh adapter.
        if (adapter != null && adapter.getContainerWidth() == parentWidth) {
            adapter.updateData(productList, parentWidth, spanCount, rowCount)
        } else {
            adapter = ManageViewModel(requireActivity(), productList, parentWidth, spanCount, rowCount, backgroundResId, touchListener, listType)
            recyclerView.adapter = adapter
        }

        activity?.findViewById<View>(sectionProgressBarId)?.run {
            visibility = View.GONE
        }
        // The indicator appears only when items exceed one page of columns times rows; with 3
        // columns and 2 rows, 7 items show it and 6 hide it. A rebind always resets it to page 0.
        val indicator = activity?.findViewById<ImageView>(pageIndicatorId)
        if (indicator != null) {
            indicator.visibility =
                if (adapter.itemCount > columns * rowCount)
                    View.VISIBLE else View.GONE
            setPageDot(indicator, 0)
        }
        // Clearing first stops repeated binds from stacking listeners; paging snaps only apply
        // when there is more than one page.
        recyclerView.clearOnScrollListeners()
        if (indicator?.visibility == View.VISIBLE) {
            recyclerView.addOnScrollListener(ScrollPageListener(columns, rowCount, this, indicator))
        }
    }

    /**
     * Applies the same margin to every side, so adjacent items sit two margins apart.
     */
    private class MarginItemDecoration(val margin: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
                                    state: RecyclerView.State) {
            outRect.top = margin
            outRect.bottom = margin
            outRect.left = margin
            outRect.right = margin
        }
    }

    /**
     * Snaps the horizontal grid to whole pages of columns times rows items when a horizontal
     * scroll comes to rest, and updates the page dot.
     */
    private class ScrollPageListener(private val columns: Int,
                                     private val rows: Int,
                                     private val fragment: RecentTitlesFragment,
                                     private val pageDot: ImageView) : RecyclerView.OnScrollListener() {
        /**
         * Sum of horizontal movement since the last snap, in pixels; positive means forward.
         */
        private var scrollDelta = 0
        private var horizontallyScrolled = false

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE && horizontallyScrolled) {
                val pageSize = columns * rows
                val firstVisibleOffset =
                    (recyclerView.layoutManager as CustomGridLayoutManager).findFirstVisibleItemPosition()
                val lastVisibleOffset =
                    (recyclerView.layoutManager as CustomGridLayoutManager).findLastVisibleItemPosition()
                val itemsCount = lastVisibleOffset- firstVisibleOffset + 1
                // If the scroll already ended exactly on a page boundary with a full page visible,
                // only the dot is updated and no further scroll is started.
                if (firstVisibleOffset % pageSize == 0 && itemsCount == pageSize) {
                    val page = firstVisibleOffset / pageSize
                    fragment.setPageDot(pageDot, page)
                    scrollDelta = 0
                    horizontallyScrolled = false
                    return
                }

                // A forward scroll over 30 px, or a backward one under 30 px, snaps to the page
                // holding the last visible item; otherwise it snaps to the page holding the first.
                // With 6 per page and items 4 to 9 visible, a delta of 100 or -10 goes to page 1
                // (position 6), while a delta of 10 or -100 goes to page 0.
                val scrollLarge = scrollDelta > SCROLL_ACT_THRESHOLD || (scrollDelta < 0 && scrollDelta > -SCROLL_ACT_THRESHOLD)
                val pagePosition = (if (scrollLarge)
                    lastVisibleOffset
                else firstVisibleOffset)
                val nPage = pagePosition / pageSize
                recyclerView.smoothScrollToPosition(nPage * pageSize)
                fragment.setPageDot(pageDot, nPage)
                scrollDelta = 0
                horizontallyScrolled = false
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // A callback with no horizontal movement resets the sum, so only the latest continuous
            // horizontal motion counts.
            horizontallyScrolled = dx != 0
            scrollDelta += dx
            if (!horizontallyScrolled) {
                scrollDelta = 0
            }
        }

        companion object {

            /**
             * Pixel distance deciding whether a scroll advances to the next page or falls back to
             * the current one.
             */
            private val SCROLL_ACT_THRESHOLD = 30
        }
    }

    /**
     * Only two images exist per theme: page 0 gets one and any later page gets the other; dark
     * theme selects the dark variants.
     */
    private fun setPageDot(imageView: ImageView?, pageIndex: Int) {
        if (ActivityHelper.isDarkTheme(context)) {
            imageView?.setImageResource(if (pageIndex == 0) R.drawable.dots_2_1_dark else R.drawable.dots_2_2_dark)
        } else {
            imageView?.setImageResource(if (pageIndex == 0) R.drawable.dots_2_1 else R.drawable.dots_2_2)
        }
    }

    private fun ensureGridLayout(recyclerView: RecyclerView, rows: Int) {
        val current = recyclerView.layoutManager as? PagedGridLayoutManager
        // In a horizontal grid the span count is the number of rows, so the layout manager is
        // replaced only when the row count changes.
        if (current == null || current.spanCount != rows) {
            recyclerView.layoutManager = PagedGridLayoutManager(activity, rows, RecyclerView.HORIZONTAL, false)
        }
    }

    private fun ensureMarginDecoration(recyclerView: RecyclerView, margin: Int) {
        var decoration: MarginItemDecoration? = null
        // Only the first decoration is inspected, since this is the only place that adds one.
        if (recyclerView.itemDecorationCount > 0) {
            recyclerView.getItemDecorationAt(0)?.let {
                if (it is MarginItemDecoration) {
                    decoration = it
                }
            }
        }

        // A decoration with a stale margin is removed before the new one is added, so offsets
        // never double up.
        if (decoration == null || decoration!!.margin != margin) {
            decoration?.let {
                recyclerView.removeItemDecoration(it)
            }
            recyclerView.addItemDecoration(MarginItemDecoration(margin))
        }
    }

    private fun updateSections(recentReads: ArrayList<Product>?, recentPurchases: ArrayList<Product>?) {
        // Views may be gone when a LiveData emission arrives after detachment, so an update
        // without an activity or while not added is dropped.
        val activity = activity ?: return
        if (!isAdded) {
            return
        }
        val isNoRead =
            if (recentReads != null && recentReads.size > 0) {
                readRecyclerView?.run {
                    visibility = View.VISIBLE
                    // Binding is posted so it runs after layout, once the parent width used for
                    // item sizing is known.
                    post {
                        bindRecyclerView(this, recentReads, R.id.recent_read_progress,
                            R.id.recent_read_indicator, R.color.library_recent_read_background_color, 1)
                    }
                }
                false
            } else true
        val isNoPurchase =
            if (recentPurchases != null && recentPurchases.size > 0) {
                purchaseRecyclerView?.run {
                    visibility = View.VISIBLE
                    post {
                        bindRecyclerView(this, recentPurchases, R.id.recent_purchase_progress,
                            R.id.recent_purchase_indicator, R.color.library_recent_purchased_background_color, 2)
                    }
                }
                false
            } else true
        // Remove loading progress
        activity.findViewById<View>(R.id.recent_progress)?.run {
            visibility = View.GONE
        }

        // Get the visibility of the settings views
        val contentTypeSize = ProfileHelper.getCurrentProfile(activity.contentResolver)
        // These flags are evaluated only when at least one list is empty; short-circuiting skips
        // the filter check and both database counts otherwise. This one is true when the current
        // profile's item filter is in its default state.
        val hasRecentPurchase =
            (isNoRead || isNoPurchase) &&
                    ItemFilter(
                        context,
                        contentTypeSize.id,
                    ).isDefault()
        val hasLoadBooks =
            (isNoRead || isNoPurchase) &&
                    LibraryDao.countLoadedProducts(
                        activity.contentResolver,
                        contentTypeSize.id,
                    ) > 0
        val hasReadProducts =
            (isNoRead || isNoPurchase) &&
                    LibraryDao.countReadProducts(
                        activity.contentResolver,
                        contentTypeSize.id,
                    ) > 0
        var haveBooks = false
        // Books exist, loaded or read, while a non-default filter is applied, so the empty lists
        // are taken to come from filtering and settings are offered.
        if ((hasLoadBooks || hasReadProducts) && !hasRecentPurchase) {
            haveBooks = true
        }
        // Show the empty state if both lists are empty
        if (isNoRead && isNoPurchase) {
            rootView?.visibility = View.INVISIBLE
            goToSettingView?.visibility = if (haveBooks) View.VISIBLE else View.GONE
            emptyStateView?.visibility = if (haveBooks) View.INVISIBLE else View.VISIBLE
            return
        }

        rootView?.visibility = View.VISIBLE
        goToSettingView?.visibility = View.GONE
        emptyStateView?.visibility = View.INVISIBLE
        // Until the first sync has completed, an empty section keeps its progress bar instead of
        // showing empty text.
        val isSynced = AppSettingsUtils.isSyncCompleted(NookApplication.getContext())
        //Update read lists
        if (!isNoRead) {
            activity.findViewById<View>(R.id.recent_read_empty)?.run {
                visibility = View.GONE
            }
            activity.findViewById<View>(R.id.recent_read_settings_button)?.run {
                visibility = View.GONE
            }
        } else {
            readRecyclerView?.run {
                visibility = View.GONE
            }
            activity.findViewById<View>(R.id.recent_read_indicator)?.run {
                visibility = View.GONE
            }

            activity.findViewById<View>(R.id.recent_read_progress)?.run {
                visibility =
                    if (isSynced)
                        View.GONE else View.VISIBLE
            }
            activity.findViewById<View>(R.id.recent_read_empty)?.run {
                visibility =
                    if (isSynced)
                        View.VISIBLE else View.GONE
            }
            if (isSynced) {
                activity.findViewById<View>(R.id.recent_read_settings_button)?.run {
                    // Reads use haveBooks, which also needs a non-default filter, to choose the
                    // settings button and the filter-specific wording.
                    visibility = if (haveBooks) View.VISIBLE else View.GONE
                }
                activity.findViewById<TextView>(R.id.recent_read_empty)
                    ?.setText(
                        getString(
                            if (haveBooks)
                                R.string.recent_reads_empty_or_filter else R.string.recent_reads_empty,
                        ),
                    )
            }
        }
        // update purchases lists
        if (!isNoPurchase) {
            activity.findViewById<View>(R.id.recent_purchase_empty)?.run {
                visibility = View.GONE
            }
            activity.findViewById<View>(R.id.recent_purchase_settings_button)?.run {
                visibility = View.GONE
            }
        } else {
            purchaseRecyclerView?.run {
                visibility = View.GONE
            }
            activity.findViewById<View>(R.id.recent_purchase_indicator)?.run {
                visibility = View.GONE
            }

            activity.findViewById<View>(R.id.recent_purchase_progress)?.run {
                visibility =
                    if (isSynced)
                        View.GONE else View.VISIBLE
            }
            activity.findViewById<View>(R.id.recent_purchase_empty)?.run {
                visibility =
                    if (isSynced)
                        View.VISIBLE else View.GONE
            }
            if (isSynced) {
                activity.findViewById<View>(R.id.recent_purchase_settings_button)?.run {
                    // Purchases decide on loaded books alone, whether or not the filter is
                    // default, unlike the reads section.
                    visibility = if (hasLoadBooks) View.VISIBLE else View.GONE
                }
                activity.findViewById<TextView>(R.id.recent_purchase_empty)
                    ?.setText(
                        getString(
                            if (hasLoadBooks)
                                R.string.recent_purchases_empty_by_filter else R.string.recent_purchases_empty,
                        ),
                    )
            }
        }
    }

    companion object {

        /**
         * Shared by every instance of this fragment. It holds the last refreshing state reported
         * by LibraryViewModel and is read by the pull-to-refresh listener.
         */
        private var isLibraryRefreshing = false
    }
}
