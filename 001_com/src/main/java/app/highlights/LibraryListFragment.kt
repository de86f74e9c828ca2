/*
 * Shows library products in a list with a character fast-scroll bar, filtered by the shared
 * model's media type and ordered by its sort type. reloadItems shows the loading view and queries
 * LibraryProductRepository asynchronously. loadItems then hands the keys to sortState.load, and
 * only after that result does bindLibraryState store the query result and refresh labels, empty
 * view, paging and adapter. The adapter and scroll listener read libraryState and sectionIndex
 * lazily, so they follow whatever was bound last. Tapping the filter bar opens a popup of media
 * types that have products, and picking one stores it and reloads from the top.
 */
package app.highlights

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.PopupWindow
import androidx.fragment.app.activityViewModels
import com.bn.nook.model.product.Product
import com.bn.nook.views.CharFastScrollBar
import com.bn.nook.widget.MenuPopupWindow
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.highlightsnotes.HighlightsAndNotesActivity
import com.lorvoro.lib.library.LibraryProductRepository
import com.lorvoro.lib.library.LibrarySection
import com.lorvoro.lib.library.LibrarySortType
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.lib.widget.ItemTypeFilterAdapter
import com.lorvoro.library.common.dao.LibraryDao
import com.peldavex.entity.ProductDTOKey
import app.ui.LibraryUtils
import md.FastScrollSections
import com.lorvoro.app.lib.R.dimen as DimenRes
import com.lorvoro.app.lib.R.layout as LayoutRes2
import com.lorvoro.app.lib.R.string as StringRes2

class LibraryListFragment : HighlightsSummaryFragment() {
    private val browseModel: BrowseViewModel by activityViewModels()

    /**
     * The !! relies on the shared value staying non-null; it starts at ALL and setMediaType only
     * stores non-null sections.
     */
    val currentMediaType: LibrarySection
        get() = browseModel.mediaType.value!!

    /**
     * Last bound query result; null until the first load finishes, so every reader falls back to 0
     * or null.
     */
    private var libraryState: LibraryProductRepository.CharIndexedProducts? = null
    /**
     * Built only in bindLibraryState, so it matches the media type that was current at the last
     * bind.
     */
    private var sectionIndex: FastScrollSections? = null

    fun setMediaType(section: LibrarySection) {
        browseModel.mediaType.value = section
    }

    override val sortOption: LibrarySortType
        get() = browseModel.sortType.value!!

    override fun applySortOption(sortType: LibrarySortType) {
        browseModel.sortType.value = sortType
    }

    private val productAdapter =
        ProductListAdapter(
            object : ProductListAdapter.ItemListener {
                override val count: Int
                    get() =
                        libraryState?.getKeys(currentMediaType)?.size ?: 0

                // Out-of-range positions return null without notifying sortState; with count 5, i
                // = 5 yields null, while i = 4 first reports the position and then returns the
                // key.
                override fun getKey(i: Int): ProductDTOKey? =
                    if (i in 0..<count) {
                        sortState.onPositionRequested(context, i)
                        libraryState?.getKeys(currentMediaType)?.get(i)
                    } else {
                        null
                    }

                override fun getListId(): Long = libraryState?.queryId ?: 0

                override val headerTitle: String? = null

                override fun onItemSelected(product: Product) {
                    (activity as? HighlightsAndNotesActivity)?.showProduct(product)
                }
            },
        )

    /**
     * Produces labels such as "<media type> by <sort>" and shows the total for the current media
     * type, 0 when no result is bound.
     */
    override fun onDataChanged() {
        views?.filterBar?.setLabels(
            currentMediaType.toString(),
            " by ",
            sortOption.toString(),
        )
        views?.filterBar?.setCount(libraryState?.getTotalCount2(currentMediaType) ?: 0)
    }

    private val scrollListener =
        object : CharFastScrollBar.FastScrollListener {
            override val itemCount2: Int
                get() = sectionIndex?.sectionCount ?: 0

            // A space is returned when no index is bound.
            override fun getCharAt(position: Int): Char = sectionIndex?.getLabel(position) ?: ' '

            // Maps a section index to a list position through sectionIndex; taps are ignored while
            // no index exists.
            override fun onPositionSelected(i: Int) {
                val pos = sectionIndex?.getPosition(i)?.toInt()
                if (pos != null) {
                    views?.list?.setSelection(pos)
                }
            }
        }

    /**
     * Order matters: libraryState must be assigned before the empty-view check and
     * updateGridLayout, because productAdapter.count reads it through the listener.
     */
    private fun bindLibraryState(qr: LibraryProductRepository.CharIndexedProducts?) {
        libraryState = qr
        sectionIndex = qr?.getCharIndex(currentMediaType)

        // Falls back to MOST_RECENT when there is no result or it carries no sort type.
        productAdapter.setSortType(
            libraryState?.sortType?.daoSortType
                ?: LibraryDao.DaoSortType.MOST_RECENT,
        )
        onDataChanged()

        views?.emptyView?.visibility =
            if (productAdapter.count == 0) View.VISIBLE else View.GONE

        if (EpdUtils.isEpd()) updateGridLayout()
        views?.scrollBar?.updateVisibility(EpdUtils.isEpd())
        views?.loading?.visibility = View.GONE
        productAdapter.notifyDataSetChanged()
    }

    private fun updateGridLayout() {
        val listHeight = if (views != null && views?.list != null) views?.list?.height else 0
        val dividerHeight =
            if (views != null && views?.list != null) views?.list?.dividerHeight else 0
        // Row height splits the list height across rowsPerPage rows after removing the dividers;
        // with height 1000, divider 2 and 5 rows: (1000 - 8 + 4) / 5 = 199.
        val itemHeight = (listHeight!! - dividerHeight!! * (rowsPerPage - 1) + (rowsPerPage - 1)) / rowsPerPage

        productAdapter.setRowHeight(itemHeight)
        // the spacer takes the height of the rows missing from the last page
        views?.footerSpacer?.let { footerSpacer ->
            val gone = rowsPerPage - (productAdapter.count % rowsPerPage)
            footerSpacer.layoutParams?.let { lp ->
                lp.height = (gone % rowsPerPage) * itemHeight
                footerSpacer.layoutParams = lp
            }
        }
        // Rounds the page count up, so 12 items over 5 rows gives 3 pages; an empty list still
        // reports 1 page.
        views?.footer?.setTotalPages(
            if (productAdapter.count != 0) {
                (productAdapter.count + (rowsPerPage - 1)) / rowsPerPage
            } else {
                1
            },
        )
    }

    private fun loadItems(
        reset: Boolean,
        qr: LibraryProductRepository.CharIndexedProducts?,
    ) {
        browseModelSortStateLoad(qr, reset)
    }

    private fun browseModelSortStateLoad(
        qr: LibraryProductRepository.CharIndexedProducts?,
        reset: Boolean,
    ) {
        // Passes -1 as the query id when there is no result; the list is bound, and optionally
        // scrolled to the top, only once sortState reports back.
        sortState
            .load(
                context,
                qr?.getKeys(currentMediaType),
                qr?.queryId ?: -1,
            ).onResult { r: Unit ->
                bindLibraryState(qr)
                if (reset) views?.list?.setSelection(0)
            }
    }

    override fun reloadItems(reset: Boolean) {
        // Skips the reload while the fragment is detached from an activity.
        if (activity == null) return

        // reset/reload book list
        views?.loading?.visibility = View.VISIBLE

        // Alphabetical indexing is forced only off EPD devices and only for sorts LibraryUtils
        // treats as alphabetical in list view.
        val forceAlpha = !EpdUtils.isEpd() && LibraryUtils.isAlphaSortedList(LibraryViewType.LIST, sortOption)
        LibraryProductRepository
            .instance
            .queryAllProductsAsync(
                context,
                sortOption,
                forceAlpha,
            ).onResult { r: LibraryProductRepository.CharIndexedProducts? ->
                loadItems(reset, r)
            }
    }

    override fun onResume() {
        super.onResume()
        // Keeps the current scroll position when returning to the screen.
        reloadItems(false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        views
            ?.emptyView
            ?.setText(StringRes2.hl_no_data_msg)
        views?.list?.adapter = productAdapter
        views?.scrollBar?.setListener(scrollListener, EpdUtils.isEpd())
    }

    /**
     * Does nothing until a result is bound, while a popup is already open, or when the fragment
     * tagged "summary_stack" is a LibraryListFragment2.
     */
    override fun onFilterBarTapped() {
        libraryState?.let { qr ->
            if (this.sortPopup == null) {
                val smallTablet = getActivity()?.supportFragmentManager?.findFragmentByTag(
                    "summary_stack",
                ) is LibraryListFragment2
                if (!smallTablet) {
                    this.sortPopup = MenuPopupWindow.create(activity, MenuPopupWindow.Style.MAIN_V5)
                    val listView =
                        this.sortPopup?.initListView { parent, view, position, id ->
                            onMediaTypeSelected(qr, parent, view, position, id)
                        }
                    listView?.layoutParams = listView?.layoutParams?.apply {
                        width =
                            resources
                                .getDimension(DimenRes.filter_dropdown_width)
                                .toInt()
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    listView?.isFocusableInTouchMode = true
                    listView?.setDivider(null)
                    listView?.dividerHeight = 0

                    // Only media types with a positive total are offered; onMediaTypeSelected
                    // rebuilds the same list from the same result, so popup positions index it
                    // directly.
                    val mediaTypes =
                        qr.mediaTypes
                            .filter { (qr.getTotalCount2(it) ?: 0) > 0 }
                            .toList()

                    listView?.adapter =
                        ItemTypeFilterAdapter(
                            context,
                            LayoutRes2.item_type_filter_layout,
                            LayoutRes2.item_type_filter_layout,
                            mediaTypes,
                            1,
                            mediaTypes.indexOfFirst { it == currentMediaType },
                        )

                    this.sortPopup?.setModal(true)
                    // Clearing sortPopup on dismiss lets the next tap build a new popup.
                    this.sortPopup?.setOnDismissListener(
                        PopupWindow.OnDismissListener {
                            onFilterDismissed()
                        },
                    )
                    this.sortPopup?.showAt(views?.filterBar?.mediaTypeAnchor, false)
                    this.sortPopup?.show()
                }
            }
        }
    }

    private fun onFilterDismissed() {
        this.sortPopup = null
    }

    private fun onMediaTypeSelected(
        qr: LibraryProductRepository.CharIndexedProducts,
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        this.sortPopup?.dismiss()
        val mediaTypes =
            qr.mediaTypes
                .filter { (qr.getTotalCount2(it) ?: 0) > 0 }
                .toList()

        // Labels are refreshed immediately, then the reload with reset rebinds the index for the
        // new type and returns the list to its first row.
        this.setMediaType(mediaTypes[position])
        onDataChanged()
        this.reloadItems(true)
    }
}
