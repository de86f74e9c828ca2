package com.lorvoro.lib.library.alltitles

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.library.base.TitlesResult
import app.ui.LibraryUtils
import com.bn.nook.model.product.Product
import com.lorvoro.lib.library.LibraryProductRepository
import com.lorvoro.lib.library.LibraryProductRepository.QueryProductsParams
import com.lorvoro.lib.library.LibraryProductRepository.ShelfItemPosition
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.lib.library.model.LibraryBaseViewModel.TitlesType
import com.peldavex.entity.ProductDTOKey
import com.lorvoro.lib.library.LibrarySection as MediaType
import com.lorvoro.lib.library.LibrarySortType as SortOrder

/**
 * The open stack of the tabbed library: the products picked one within the other (a shelf and a
 * stack on it, an author and a series of that author), the first one picked from a tab's list.
 * Its titles are the items of the first product, or of the last one within it, queried through
 * the repository with the tab's media type and sort and the library's filters.
 */
class StackLibraryViewModel(
    showDownloadedItemsOnly: LiveData<Boolean?>,
    showAnnotatedItemsOnly: LiveData<Boolean?>,
    showUnreadItemsOnly: LiveData<Boolean?>,
    showSamples: LiveData<Boolean?>,
    showUnsupported: LiveData<Boolean?>,
    showItemsInShelves: LiveData<Boolean?>,
    showOnlySideloaded: LiveData<Boolean?>,
    stackProductListener: LibraryViewModel.ActionListener,
    showPreordered: LiveData<Boolean?>
) : LibraryListViewModel(
    showDownloadedItemsOnly,
    showAnnotatedItemsOnly,
    showUnreadItemsOnly,
    showSamples,
    showUnsupported,
    showItemsInShelves,
    showOnlySideloaded,
    stackProductListener,
    showPreordered
) {
    private val stackMediaType = MutableLiveData<MediaType>()
    private val stackSortType = MutableLiveData<SortOrder>()
    private val stackViewType = MutableLiveData<LibraryViewType>()
    private var titlesType = TitlesType.STACK

    /** The tab's sort, by which its list gathered the first product's items. */
    private var listSortType: SortOrder? = null

    /** The picked products, the first one first; true beside those picked within the one before. */
    private val products = ArrayList<Pair<Product, Boolean>>()

    override val viewType: LiveData<LibraryViewType>
        get() = stackViewType

    override val sortType: LiveData<SortOrder>
        get() = stackSortType

    override val mediaType: LiveData<MediaType>
        get() = stackMediaType

    override val category: TitlesType
        get() = titlesType

    val rootProduct: Product?
        get() = products.firstOrNull()?.first

    val lastProduct: Product?
        get() = products.lastOrNull()?.first

    val isSeriesOrPeriodicalStack: Boolean
        get() = isSeriesOrPeriodical(lastProduct)

    val isSingleSeriesStack: Boolean
        get() = hasSingleSeries(lastProduct)

    /** An author's titles (the v4 library shows an author's stack as its author view too). */
    val isSingleProductStack: Boolean
        get() = lastProduct?.isAuthorStack() == true

    fun isMultipleAuthorStack(): Boolean = hasMultipleAuthors(lastProduct)

    fun isShelfStack(): Boolean = rootProduct?.isShelfStack() == true

    /** Whether the last product was picked within the one before it. */
    fun isLastFlagged(): Boolean = products.lastOrNull()?.second == true

    /** The media type and sort of the tab's list that the next product is picked from. */
    fun setMediaAndSort(type: MediaType, sort: SortOrder) {
        stackMediaType.value = type
        listSortType = sort
    }

    /**
     * A product among the titles shown opens within the last one; any other one (a shelf, or a
     * product of a tab's list) opens anew. The titles load on setTitlesType.
     */
    fun pushProduct(context: Context?, product: Product) {
        val within = lastProduct != null && !product.isShelfStack() && holds(selectedItem.value?.getKeys(), product)
        if (!within) {
            products.clear()
        }
        products.add(Pair(product, within))
    }

    fun removeLastProduct() {
        if (products.isNotEmpty()) {
            products.removeAt(products.size - 1)
        }
    }

    /** The stack shows as the given titles type, with that type's saved sort and layout. */
    fun setTitlesType(context: Context?, type: TitlesType) {
        titlesType = type
        stackSortType.value = preferences?.getSortType(type.name) ?: SortOrder.MOST_RECENT
        stackViewType.value = LibraryUtils.resolveLayout(preferences?.getViewType(type.name), stackSortType.value, type)
        requestUpdate(context)
    }

    /**
     * A tab's list was loaded: when it holds the first product, the stack follows its media type
     * and sort and loads again.
     */
    fun fillStack(context: Context?, keys: List<ProductDTOKey>?, id: Long, mediaType: MediaType, sort: SortOrder?) {
        val root = rootProduct ?: return
        if (!holds(keys, root)) {
            return
        }
        stackMediaType.value = mediaType
        listSortType = sort ?: listSortType
        requestUpdate(context)
    }

    /** Writes the order of the open shelf's items. */
    fun updateShelfPositions(shelfPositionList: List<ShelfItemPosition>) {
        val shelf = rootProduct ?: return
        if (shelf.isShelfStack()) {
            LibraryProductRepository.updateShelfItemPositionsAsync(
                LibraryProductRepository.UpdateShelfItemPositionParams(dao, shelf.getShelfId(), shelfPositionList)
            )
        }
    }

    /** The stack closes with its selection. */
    override fun clearSelection() {
        products.clear()
        super.clearSelection()
    }

    override fun loadData(appContext: Context?) {
        cancelPending()
        val root = rootProduct ?: return
        val mediaType = stackMediaType.value ?: return
        val sort = sortType.value ?: return
        val archived = mediaType == MediaType.ARCHIVED
        val params = QueryProductsParams(
            dao,
            mediaType,
            sort,
            listSortType ?: sort,
            showDownloadItemsOnly = !archived && showDownloadedItemsOnly.value == true,
            showAnnotatedItemsOnly = showAnnotatedItemsOnly.value == true,
            showUnreadItemsOnly = showUnreadItemsOnly.value == true,
            showPreordered = showPreordered.value ?: true,
            showSamples = showSamples.value ?: true,
            showUnsupported = showUnsupported.value ?: false,
            showShelvesItem = showItemsInShelves.value ?: true,
            supportAlphabetScroll = isShowingEmptyView(),
            archivedOnly = archived,
            showOnlySideloaded = showOnlySideloaded.value ?: false,
            stackProduct = root,
            secondStackProduct = if (products.size > 1) lastProduct else null
        )
        val promise = LibraryProductRepository.queryProductsAsync(appContext, params)
        setSubscription(promise)
        promise.thenApply { result ->
            selectedItem.value = result?.let { TitlesResult(it, mediaType) }
        }
    }

    override fun onViewTypeChanged(appContext: Context?) {
        // the same titles, bound again in the new layout
        selectedItem.value?.let { selectedItem.value = TitlesResult(it) }
    }

    /** Whether the keys hold the product: a shelf by its id, a stack by its selector, a title by its EAN. */
    private fun holds(keys: List<ProductDTOKey>?, product: Product): Boolean {
        val key = if (product.isShelfStack()) product.getShelfId() else if (product.isStack()) product.getStackSelector() else product.getEan()
        return key != null && keys?.any { it.manageKey == key } == true
    }

    companion object {
        /** A periodical, or a stack of one subscription's issues or one series' books. */
        fun isSeriesOrPeriodical(product: Product?): Boolean {
            return product != null && (product.getStackType() == 1 || product.isPeriodical())
        }

        /** A stack whose titles are by more than one author. */
        fun hasMultipleAuthors(product: Product?): Boolean {
            if (product == null || !product.isStack() || product.isShelfStack()) {
                return false
            }
            val authors = HashSet<String?>()
            for (i in 0 until product.getStackCount()) {
                authors.add(product.getStackItem(i)?.getAuthor())
            }
            return authors.size > 1
        }

        fun hasSingleSeries(product: Product?): Boolean {
            return product?.isSeries() == true
        }
    }
}
