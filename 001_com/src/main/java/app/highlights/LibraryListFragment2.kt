/*
 * Lists the library product keys grouped under the product held as pending in the shared
 * BrowseViewModel. onViewCreated reads that product and calls reloadItems, which queries
 * LibraryProductRepository with the model's sort types. It then prepares sortState with the
 * returned keys and query id, and only then passes the result to showLoadResult. The stored result
 * backs the adapter listener's count, keys and list id, while the filter bar, empty view, e-paper
 * pagination and spinner are refreshed from it.
 */
package app.highlights

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import com.bn.nook.model.product.Product
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.highlightsnotes.HighlightsAndNotesActivity
import com.lorvoro.lib.library.LibraryProductRepository
import com.lorvoro.lib.library.LibrarySortType
import com.peldavex.entity.ProductDTOKey
import com.lorvoro.app.lib.R.string as StringRes2

class LibraryListFragment2 : HighlightsSummaryFragment() {
    private val viewModel by activityViewModels<BrowseViewModel>()
    /**
     * The !! throws if the view model holds no sort type; both getters read the live value on each
     * access.
     */
    private val sortTypeFromModel: LibrarySortType get() = viewModel.sortType.value!!
    override val sortOption: LibrarySortType get() = viewModel.sortTypeFilter.value!!

    private var selectedProduct: Product? = null
    private var loadResult: LibraryProductRepository.ProductKeysResult? = null

    private val adapter: ProductListAdapter = ProductListAdapter(object: ProductListAdapter.ItemListener {
        override fun getHeaderTitle(): String? {
            return selectedProduct?.getDisplayTitle(context)
        }

        override fun getCount(): Int {
            return loadResult?.keys?.size ?: 0
        }

        override fun getKey(position: Int): ProductDTOKey? {
            val count = getCount()
            // Out-of-range positions return null without notifying sortState.
            if (position < 0 || position >= count) {
                return null
            }

            sortState.onPositionRequested(activity, position)
            return loadResult?.keys?.get(position)
        }

        override fun getListId(): Long {
            // Falls back to 0 before any result has loaded.
            return loadResult?.queryId ?: 0L
        }

        override fun onItemSelected(model: Product) {
            (activity as? HighlightsAndNotesActivity)?.showProduct(model)
        }
    })

    private fun showLoadResult(result: LibraryProductRepository.ProductKeysResult?) {
        loadResult = result
        onDataChanged()
        // Runs after loadResult is replaced, so the count reflects the new keys.
        views?.emptyView?.isVisible = adapter.count == 0
        if (EpdUtils.isEpd()) {
            updatePagination()
        }
        views?.loading?.isVisible = false
        adapter.notifyDataSetChanged()
    }

    override fun reloadItems(force: Boolean) {
        if (activity == null) {
            return
        }

        views?.loading?.isVisible = true
        reloadItems()
    }

    private fun reloadItems() {
        // With no pending product no query runs, so the spinner turned on earlier stays visible.
        val Product = selectedProduct ?: return
        LibraryProductRepository.instance
            .queryProductKeys(activity, sortTypeFromModel.daoSortType, Product.getGroupType(), Product.getGroupKey(), Product.isSeries() || Product.isBundle(),
                Product.getContentFilter(), Product.getShelfFilter(), sortOption.daoSortType)
            .then { result ->
                sortState.prepare(activity, result?.keys, result?.queryId ?: -1L).then {
                    showLoadResult(result)
                }
            }
    }

    private fun updatePagination() {
        val viewHeight = views?.list?.height ?: 0
        // For example, a 800px list with 8 rows per page gives 100, minus a 2px divider leaves 98.
        var rowHeight = viewHeight / rowsPerPage
        rowHeight -= views?.list?.dividerHeight ?: 0

        adapter.setRowHeight(rowHeight)
        // Pad the last page so it fills the same height as a full one
        val params = views?.footerSpacer?.layoutParams
        if(params != null) {
            // With 19 keys and 8 rows per page, 19 % 8 = 3 and (8 - 3) % 8 = 5, so 5 × 98 = 490px
            // of padding; the outer % makes a full last page get 0.
            params.height = (rowsPerPage - (adapter.count % rowsPerPage)) % rowsPerPage * rowHeight
            views?.footerSpacer?.layoutParams = params
        }

        // Ceiling division: 19 keys at 8 per page give 3 pages, and an empty list still reports 1.
        views?.footer?.setTotalPages(if (adapter.count == 0) 1 else (adapter.count + rowsPerPage - 1) / rowsPerPage)
    }

    override fun applySortOption(sortOption: LibrarySortType) {
        // Only stores the choice; the sortOption getter reads it back from the view model.
        viewModel.sortTypeFilter.value = sortOption
    }

    override fun onDataChanged() {
        views?.filterBar?.setLabels(null, getString(StringRes2.sort_header), sortOption.toString())
        views?.filterBar?.setCount(loadResult?.totalCount3 ?: 0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On e-paper the fragment's own header view is shown; otherwise the adapter draws a header
        // row from getHeaderTitle.
        if (EpdUtils.isEpd()) {
            views?.header?.isVisible = true
        } else {
            adapter.setHeaderVisible(true)
        }
        views?.list?.adapter = adapter
        views?.loading?.isVisible = true

        selectedProduct = viewModel.pendingProduct.value
        views?.title?.text = selectedProduct?.getDisplayTitle(context)

        reloadItems()
    }
}
