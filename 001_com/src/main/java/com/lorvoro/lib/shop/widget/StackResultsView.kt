/*
 * Shows the items of a stack product in a recycler view, under a filter bar that offers a sort
 * popup and a grid/list toggle. setStackProduct stores the product and calls updateResults.
 * updateResults collects the stack items and sorts them with the comparator chosen by sortType. It
 * then maps them to ProductDTOKey values, wraps them in a TitlesResult and a
 * LibraryProductAdapter, and installs that adapter with a fresh layout manager. A sort choice or a
 * view toggle reruns the same rebuild. On EPD devices, page keys go through EpdUtils to the footer
 * view, which init links to the EpdRecyclerView.
 */
package com.lorvoro.lib.shop.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewTreeViewModelStoreOwner
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import libraryui.LibraryViewModelFactory
import app.library.ProductTouchListener
import app.library.adapter.LibraryProductAdapter
import com.lorvoro.lib.library.model.LibraryBaseViewModel
import app.library.base.TitlesResult
import app.model.ProfileHelper
import app.ui.LibraryUtils
import com.bn.cloud.CloudRequestService
import com.bn.nook.model.product.Product
import com.bn.nook.widget.CustomGridLayoutManager
import com.bn.nook.widget.EpdGridLayoutManager
import com.bn.nook.widget.EpdRecyclerView
import com.bn.nook.widget.MenuPopupWindow
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.epdcommon.view.EpdListFooterView
import com.lorvoro.lib.epdcommon.view.EpdListView
import com.lorvoro.lib.library.LibraryApplication
import com.lorvoro.lib.library.LibraryConstants
import com.lorvoro.lib.library.LibrarySection
import com.lorvoro.lib.library.LibrarySortType
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.lib.library.alltitles.LibraryProductHandler
import com.lorvoro.lib.library.alltitles.LibraryViewModel
import com.lorvoro.lib.widget.FilterBarView
import com.lorvoro.lib.widget.FilterItemAdapter as ItemTypeAdapter
import com.peldavex.entity.ProductDTOKey
import paging.PageKeyListener
import dropdown.DropDownUtils
import sideload.DownloadManager
import com.lorvoro.app.lib.R

/*
 * Custom view used to display results when viewing a stack (series).  This
 * displays a custom set of sort options and view types.
 */
class StackResultsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Child views are found lazily, so the first access must come after init has inflated
     * results_stack_view; each stays null if the layout lacks the id.
     */
    private val filterBar: FilterBarView? by lazy {
        findViewById(R.id.filter_view)
    }

    private val epdTitleView: TextView? by lazy {
        findViewById(R.id.epd_title)
    }

    private val recyclerView: RecyclerView? by lazy {
        findViewById(R.id.recycler_view)
    }

    private val epdFooterView: EpdListFooterView? by lazy {
        findViewById(R.id.epd_footer)
    }

    /**
     * Page key events reach the footer, which init registers with the EpdRecyclerView as its page
     * interface; with no footer the events are dropped.
     */
    private val pageKeyListener: PageKeyListener = object : PageKeyListener {
        override fun onPreviousPageKeyEvent(event: KeyEvent) {
            epdFooterView?.onPreviousPageKeyEvent(event)
        }

        override fun onNextPageKeyEvent(event: KeyEvent) {
            epdFooterView?.onNextPageKeyEvent(event)
        }
    }

    /**
     * If the view has no ViewTreeViewModelStoreOwner at first access, this yields null, and lazy
     * caches that null for the life of the view.
     */
    private val libraryViewModel: LibraryViewModel? by lazy {
        val viewModelStoreOwner = ViewTreeViewModelStoreOwner.get(this) ?: return@lazy null
        val factory = LibraryViewModelFactory(LibraryApplication.getPreferences(), LibraryApplication.getDao())

        ViewModelProvider(viewModelStoreOwner, factory)[LibraryViewModel::class.java]
    }

    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Built only when the context is an Activity; otherwise it is null and the adapter is created
     * without a click listener.
     */
    private val productItemClickListener: ProductTouchListener? by lazy {
        val activity = context as? Activity ?: return@lazy null
        val productHandler = LibraryProductHandler(activity, LibraryApplication.getDao(), DownloadManager.getInstance(), libraryCallbacks)

        ProductTouchListener(context, productHandler)
    }

    /**
     * The product handler reads this through libraryCallbacks.getCloudSession on each call, so it
     * can be set after construction.
     */
    var bnCloudRequestSvcManager: CloudRequestService? = null

    /**
     * Host the LibraryProductHandler calls back into. It reports shelves, child profile, debug and
     * wishlist as off, and it returns a null profile when the view model could not be resolved.
     */
    private val libraryCallbacks: LibraryProductHandler.LibraryHost = object : LibraryProductHandler.LibraryHost {
        override fun getContentView(): View {
            return this@StackResultsView
        }

        override fun getCloudSession(): CloudRequestService? {
            return bnCloudRequestSvcManager
        }

        override fun getActivity(): FragmentActivity? {
            return context as? FragmentActivity
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun reloadLibrary() {
            // Refreshes the current adapter in place; it does not rebuild the key list as
            // updateResults does.
            val adapter = recyclerView?.adapter
            adapter?.notifyDataSetChanged()
        }

        override fun openItemPage(product: Product) {
        }

        override fun showItemError(errorId: Int, product: Product) {
        }

        override fun onLibraryChanged() {
        }

        override fun getPreferences(): SharedPreferences {
            return preferences
        }

        override fun isShelvesEnabled(): Boolean {
            return false
        }

        override fun isChildProfile(): Boolean {
            return false
        }

        override fun isDebugMode(): Boolean {
            return false
        }

        override fun isWishlistView(): Boolean {
            return false
        }

        override fun getUserProfile(): ProfileHelper.AccountState? {
            return libraryViewModel?.getAccountState()?.value
        }
    }

    /**
     * The setter reruns updateResults, so a popup selection rebuilds the results at once; the
     * initial value does not go through the setter.
     */
    private var sortType = LibrarySortType.MOST_RECENT
        set(value) {
            field = value
            updateResults()
        }
    /**
     * Has no setter hook, so onViewTypeToggle calls updateResults itself after flipping it.
     */
    private var viewType = LibraryViewType.GRID
    private var stackProduct: Product? = null
    /**
     * Non-null while a popup is showing, which keeps showSortPopup from opening a second one.
     */
    private var sortPopup: MenuPopupWindow? = null

    init {
        val inflater = LayoutInflater.from(context)

        inflater.inflate(R.layout.results_stack_view, this)
        filterBar?.setOnFilterClickListener(null, null, this::onSortClick)
        // Converts between LibraryViewType and LibraryConstants.ViewType by enum name, so both
        // enums need matching constant names or valueOf throws IllegalArgumentException.
        filterBar?.setViewType(LibraryConstants.ViewType.valueOf(viewType.name))
        filterBar?.setOnViewTypeChangeListener { this.onViewTypeToggle(LibraryViewType.valueOf(it.name)) }

        (recyclerView as? EpdRecyclerView)?.apply {
            setFooterView(epdFooterView)
            epdFooterView?.setPageInterface(this)
        }
    }

    private fun showSortPopup() {
        if (sortPopup != null) return

        sortPopup = MenuPopupWindow.create(context, MenuPopupWindow.Style.MAIN_V5).also { menu ->
            menu.setListMode(true)

            // The selected index is sortTypes.indexOf(sortType), which is 0 for the initial
            // MOST_RECENT and -1 for a sort type outside the list.
            menu.createListView(this::onSortItemClick).also { listView ->
                listView.adapter = ItemTypeAdapter(context, R.layout.item_type_filter_layout, R.layout.item_type_filter_layout,
                    sortTypes, 2, sortTypes.indexOf(sortType))

                applyPopupStyle(listView)
            }
            // Clearing the reference on dismiss lets the next sort click open a new popup.
            menu.setOnDismissListener { clearSortPopup() }
            menu.showAt(filterBar?.sortTypeAnchor, 0, 2 * 5)
            menu.show()
        }
    }

    /**
     * position indexes sortTypes, in the same order the popup adapter lists them. The assignment
     * rebuilds the results through the setter before the popup is dismissed.
     */
    private fun onSortItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        sortType = sortTypes[position]

        sortPopup?.dismiss()
    }

    private fun clearSortPopup() {
        sortPopup = null
    }

    private fun onSortClick(view: View) {
        showSortPopup()
    }

    private fun onViewTypeToggle(selectedType: LibraryViewType) {
        viewType = if (viewType == LibraryViewType.GRID) {
            LibraryViewType.LIST
        } else {
            LibraryViewType.GRID
        }

        updateResults()
    }

    /**
     * Entry point for the host to route key events; EpdUtils decides which of them page the list.
     */
    fun onPageKeyEvent(event: KeyEvent) {
        EpdUtils.handlePaginationKeyEvent(event, pageKeyListener)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun notifyDataChanged() {
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    /**
     * A null or non-stack product leaves the previous adapter on screen, because updateResults
     * returns early for it.
     */
    fun setStackProduct(product: Product?) {
        stackProduct = product

        updateResults()
    }

    private fun updateResults() {
        val product = stackProduct

        if (product == null || !product.isStack) return

        val accountState = ProfileHelper.getAccountState(context.contentResolver)
        val librarySection = LibrarySection.ALL
        val productKeys = sortedProductKeys(product, sortType)
        // The total count passed is the key list size, so it counts only stack items that were
        // actually found.
        val titles = TitlesResult(productKeys, accountState.dsnId, librarySection, sortType, null, productKeys.size)
        val adapter = LibraryProductAdapter(context, titles, LibraryBaseViewModel.TitlesType.STACK, viewType, sortType,
            false, false, false, productItemClickListener, null, null)
        val stackName = product.getStackName(context)

        // On EPD devices the adapter is padded using rows × columns, so 3 rows and 4 columns pass
        // 12, plus the column count. Elsewhere the stack name becomes the empty message.
        if (EpdUtils.isEpdDevice()) {
            epdTitleView?.text = stackName
            val rows = LibraryUtils.getGridRows(context, viewType, librarySection, true)
            val columns = LibraryUtils.getGridColumns(context, viewType, librarySection, true)
            adapter.setPadding(true, rows * columns, columns, 0, 0)
        } else {
            adapter.setEmptyMessage(true, stackName)
        }

        // A new layout manager is built on every rebuild and given to both the adapter and the
        // recycler view.
        val layoutManager = buildLayoutManager(context, librarySection, viewType, sortType)

        adapter.setLayoutManager(layoutManager)
        adapter.setSelectable(true)
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = layoutManager

        filterBar?.setTitleText("", context.getString(R.string.sort_header), sortType.toString())
        // Shows the number of keys, which can be below stackCount when some stack items were
        // missing.
        filterBar?.setCount(titles.getKeys().size)
    }

    companion object {
        /**
         * This order is both the popup's display order and the index mapping used by
         * onSortItemClick.
         */
        private val sortTypes = listOf(
            LibrarySortType.MOST_RECENT,
            LibrarySortType.TITLE_A_Z,
            LibrarySortType.TITLE_Z_A,
            LibrarySortType.SERIES_FIRST_LAST,
            LibrarySortType.SERIES_LAST_FIRST
        )

        /**
         * EPD devices get a fixed rows × columns grid with an explicit row height; other devices
         * get a CustomGridLayoutManager that takes only the column count.
         */
        private fun buildLayoutManager(context: Context, librarySection: LibrarySection, viewType: LibraryViewType, sortType: LibrarySortType): RecyclerView.LayoutManager {
            val rows = LibraryUtils.getGridRows(context, viewType, librarySection, true)
            val columns = LibraryUtils.getGridColumns(context, viewType, librarySection, true)

            return if (EpdUtils.isEpdDevice()) {
                val rowHeight = getRowHeight(context, librarySection, viewType, sortType)

                EpdGridLayoutManager(rows, columns, rowHeight, false)
            } else {
                CustomGridLayoutManager(context, columns)
            }
        }

        /**
         * Null stack items are skipped, so a stackCount of 5 with one missing item yields 4 keys.
         * A sort type without a comparator keeps the getStackItem order. sortWith is stable, so
         * equal elements keep that order too.
         */
        private fun sortedProductKeys(product: Product?, sortType: LibrarySortType): List<ProductDTOKey> {
            if (product == null || !product.isStack) {
                return emptyList()
            }
            val productList = ArrayList<Product>()
            val count = product.stackCount

            for (index in 0 until count) {
                product.getStackItem(index)?.let { productList.add(it) }
            }
            val comparator = when (sortType) {
                LibrarySortType.MOST_RECENT -> comparatorByDate
                LibrarySortType.TITLE_A_Z -> comparatorTitle
                LibrarySortType.TITLE_Z_A -> comparatorTitleDescending
                LibrarySortType.SERIES_FIRST_LAST -> comparatorSeries
                LibrarySortType.SERIES_LAST_FIRST -> comparatorSeriesDescending
                else -> null
            }

            if (comparator != null) {
                productList.sortWith(comparator)
            }
            // Each key carries the manage key, format code, a space character, EAN, product type
            // and sideloaded flag; its other fields are null or 0.
            return productList.map { product ->
                val productKey = product.manageKey
                val productFormat = product.formatCode
                val spaceChar = ' '
                val ean = product.ean

                ProductDTOKey(productKey, productFormat, spaceChar, ean, null, product.productType, 0, null, null, null, null, product.isSideloaded, null)
            }
        }

        /**
         * Returns 0 when resources are null or the view type is neither GRID nor LIST. Here the
         * section is always ALL, so GRID uses the author height only for AUTHOR sorting, which is
         * not one of sortTypes.
         */
        private fun getRowHeight(context: Context, librarySection: LibrarySection, viewType: LibraryViewType, sortType: LibrarySortType): Int {
            val resources = context.resources ?: return 0

            return when (viewType) {
                LibraryViewType.GRID -> if (librarySection == LibrarySection.MY_SHELVES) {
                    resources.getDimensionPixelSize(R.dimen.library_grid_shelf_row_height)
                } else if (sortType == LibrarySortType.AUTHOR) {
                    resources.getDimensionPixelSize(R.dimen.library_grid_author_row_height)
                } else {
                    resources.getDimensionPixelSize(R.dimen.library_grid_row_height)
                }

                LibraryViewType.LIST -> resources.getDimensionPixelSize(R.dimen.library_list_row_height)
                else -> 0
            }
        }

        /**
         * Puts the most recently accessed first by comparing o2 against o1.
         */
        private val comparatorByDate: Comparator<Product> = Comparator { o1, o2: Product ->
            o2.lastAccessedDate.compareTo(o1.lastAccessedDate)
        }

        /**
         * Plain String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
         */
        private val comparatorTitle: Comparator<Product> = Comparator { o1: Product, o2: Product ->
            o1.title.compareTo(o2.title)
        }

        private val comparatorTitleDescending: Comparator<Product> = comparatorTitle.reversed()

        /**
         * Orders by ascending seriesNumber; the reversed copy below serves SERIES_LAST_FIRST.
         */
        private val comparatorSeries: Comparator<Product> = Comparator { o1: Product, o2: Product ->
            o1.seriesNumber.compareTo(o2.seriesNumber)
        }

        private val comparatorSeriesDescending = comparatorSeries.reversed()

        /**
         * Sizes and styles the sort popup list. On EPD devices it also turns off EpdListView's own
         * scrolling.
         */
        private fun applyPopupStyle(listView: ListView) {
            if (EpdUtils.isEpdDevice() && listView is EpdListView) {
                listView.disableEpdScroll()
            }

            val context = listView.context
            // On EPD devices the width is computed from the adapter's items; elsewhere it is a
            // fixed dimension.
            val dropdownWidth = if (EpdUtils.isEpdDevice()) DropDownUtils.computeWidth(context, listView.adapter) else context.resources.getDimensionPixelSize(R.dimen.filter_dropdown_width)
            val maxHeight = context.resources.getDimensionPixelSize(R.dimen.filter_dropdown_max_height)
            val height = LibraryUtils.getScreenHeight(context, true)
            // With a max height of 800, a screen height of 600 gives 600, while 1000 or an unknown
            // height gives WRAP_CONTENT.
            val dropdownHeight = if (height != null && height < maxHeight) {
                height
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }

            // Assigning the params back through setLayoutParams makes the list request a new
            // layout with the new size.
            listView.layoutParams.also { params ->
                params.width = dropdownWidth
                params.height = dropdownHeight

                listView.layoutParams = params
            }

            val listPaddingTop = context.resources.getDimensionPixelSize(R.dimen.filter_dropdown_padding_top)
            val listPaddingBottom = context.resources.getDimensionPixelSize(R.dimen.filter_dropdown_padding_top)

            listView.setPadding(0, listPaddingTop, 0, listPaddingBottom)
            listView.isFocusableInTouchMode = true
            listView.setDivider(null)
            listView.dividerHeight = 0
        }

        private val comparatorTitleOther: Comparator<Product> = Comparator { o1: Product, o2: Product ->
            o1.title.compareTo(o2.title)
        }

        private val comparatorAuthor: Comparator<Product> = Comparator { o1: Product, o2: Product ->
            o1.mainAuthorLastName.compareTo(o2.mainAuthorLastName)
        }
    }
}
