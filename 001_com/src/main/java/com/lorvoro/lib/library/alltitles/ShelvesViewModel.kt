/*
 * Supplies data for the shelves tab, with MY_SHELVES as its fixed section. Its media type, sort
 * type, view type and category are backed by its own fields. Sort and view type come from
 * preferences keyed by the category name, or default to most recent and grid. loadData queries
 * shelf products asynchronously; when they arrive, it publishes them as the selected item and
 * passes their keys to the stack listener. onViewTypeChanged replays the last result the same way,
 * and reorderShelves writes new shelf positions through the repository.
 */
package com.lorvoro.lib.library.alltitles

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lorvoro.lib.library.LibraryProductRepository
import com.lorvoro.lib.library.LibrarySection
import com.lorvoro.lib.library.LibrarySortType
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.lib.library.model.LibraryBaseViewModel
import app.library.base.TitlesResult
import app.ui.LibraryUtils

internal class ShelvesViewModel(
    showDownloadedItemsOnly: LiveData<Boolean?>,
    showAnnotatedItemsOnly: LiveData<Boolean?>,
    showUnreadItemsOnly: LiveData<Boolean?>,
    showSamples: LiveData<Boolean?>,
    showUnsupported: LiveData<Boolean?>,
    showItemsInShelves: LiveData<Boolean?>,
    showOnlySideloaded: LiveData<Boolean?>,
    stackProductListener: LibraryViewModel.ActionListener,
    showPreordered: LiveData<Boolean?>
) :
    LibraryListViewModel(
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

    /**
     * These fields and libraryTab must stay declared above the init block. The overridden getters
     * below return them, and init reads sortType, viewType and category, which would otherwise
     * still be uninitialised.
     */
    private val shelfMode = MutableLiveData<LibrarySection>()
    private val sortOrder = MutableLiveData<LibrarySortType>()
    private val displayMode = MutableLiveData<LibraryViewType>()
    private val stackItems = MutableLiveData<TitlesResult>()

    private val libraryTab = LibraryBaseViewModel.TitlesType.SHELVES

    init {
        shelfMode.value = LibrarySection.MY_SHELVES
        if (preferences != null) {
            sortType.value = preferences?.getSortType(category.name)
            // The view type is resolved from the stored view type together with the sort type just
            // read, so sortType must be set first.
            viewType.value =
                LibraryUtils.resolveLayout(preferences?.getViewType(category.name), sortType.value, category)
        } else {
            sortType.value = LibrarySortType.MOST_RECENT
            viewType.value = LibraryViewType.GRID
        }
    }

    private fun onShelfItemsLoaded(mediaType: LibrarySection,shelfItems: LibraryProductRepository.SortedCharIndexedProducts?) {
        // A null result clears the selected item, and the listener then receives null keys, a
        // query id of 0 and a null sort type.
        selectedItem.value =
            shelfItems?.let { TitlesResult(it, mediaType) }
        stackProductListener.openProducts(
            shelfItems?.getKeys(mediaType),
            shelfItems?.queryId ?: 0L, mediaType, shelfItems?.sortType
        )

    }

    override fun loadData(context: Context?)
    {
        // Any earlier query is cancelled first, even when there is no dao and no new query starts.
        cancelPending()
        val section = LibrarySection.MY_SHELVES
        val libraryDao = dao ?: return

        // Most filters are fixed here: samples and shelf items on; downloads, archived and
        // unsupported off. Only the annotated and sideloaded filters come from live data, with
        // null treated as false. The secondary sort comes from the SHELVES_STACK preference.
        val params = LibraryProductRepository.QueryProductsParams(
            libraryDao = libraryDao,
            mediaType = section,
            sortType = sortType.value,
            secondSortType = preferences?.getSortType("SHELVES_STACK"),
            showDownloadItemsOnly = false,
            showAnnotatedItemsOnly = showAnnotatedItemsOnly.value ?: false,
            archivedOnly = false,
            showSamples = true,
            showUnsupported = false,
            showShelvesItem = true,
            supportAlphabetScroll = isShowingEmptyView(),
            showOnlySideloaded = showOnlySideloaded.value ?: false
        )
        setSubscription(
            LibraryProductRepository.queryProductsAsync(context, params))
        // This runs when the async query completes, passing its result to onShelfItemsLoaded.
        getSubscription()?.thenApply {
            onShelfItemsLoaded(section, it)
        }
    }

    override fun onViewTypeChanged(context: Context?) {
        val result: TitlesResult? = selectedItem.value
        if (result != null) {
            // Assigning a new TitlesResult makes the selected item notify its observers again, and
            // the listener is given the stored keys and timestamp. Nothing happens before a result
            // has loaded.
            selectedItem.value = TitlesResult(result)
            stackProductListener.openProducts(
                result.getKeys(),
                result.timestamp, result.mediaType, result.sortType
            )
        }
    }

    override val mediaType: MutableLiveData<LibrarySection>
        get() = shelfMode

    override val sortType: MutableLiveData<LibrarySortType>
        get() = sortOrder

    override val viewType: MutableLiveData<LibraryViewType>
        get() = displayMode

    override val category: LibraryBaseViewModel.TitlesType
        get() = libraryTab

    fun reorderShelves(shelfPositionList: List<LibraryProductRepository.ShelfPosition>) {
        val dao = dao
        // With no dao, the reorder is dropped silently.
        if (dao != null) {
            val updateShelfPositionParams =
                LibraryProductRepository.UpdateShelfPositionParams(dao, shelfPositionList)
            // The update is started but not awaited, and its result is not observed here.
            LibraryProductRepository
                .updateShelfPositionsAsync(updateShelfPositionParams)
        }
    }

}
