/*
 * Supplies the product list for the archived library view, reading its initial media, sort and
 * view types from preferences under TitlesType.ARCHIVED. Loading goes through
 * QueryProductAsyncTask.createArchivedOnly. Some filter LiveData values are replaced by fixed
 * values or defaults, so a missing value never reaches the query as null. The result handling
 * matches the other title modules, except that the stack listener is always told
 * MediaType.ARCHIVED.
 */
package com.lorvoro.lib.library.v4

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lorvoro.lib.library.LibraryConstants.MediaType
import com.lorvoro.lib.library.LibraryConstants.SortType
import com.lorvoro.lib.library.LibraryConstants.ViewType
import com.lorvoro.lib.library.model.LibraryBaseViewModel.TitlesType
import com.lorvoro.lib.library.model.TitlesResult
import com.lorvoro.lib.library.utils.LibraryUtils
import com.lorvoro.lib.library.v4.LibraryViewModel.StackProductListener

class LibraryArchivedModule(
    showDownloadedItemsOnly: LiveData<Boolean>,
    showUnreadItemsOnly: LiveData<Boolean>,
    showSamples: LiveData<Boolean>,
    showItemsInShelves: LiveData<Boolean>,
    stackProductListener: StackProductListener
) : ViewModelSubModule(
    showDownloadedItemsOnly,
    showUnreadItemsOnly,
    showSamples,
    showItemsInShelves,
    stackProductListener
) {

    override val keyType = TitlesType.ARCHIVED

    override val mediaType = MutableLiveData<MediaType>()
    override val sortType = MutableLiveData<SortType>()
    override val viewType = MutableLiveData<ViewType>()

    init {
        mediaType.value = preferences.getMediaType(keyType)
        sortType.value = preferences.getSortType(keyType)
        // mapViewType reads sortType.value, so the sort type has to be assigned on the line above
        // first.
        viewType.value = LibraryUtils.mapViewType(preferences.getViewType(keyType), sortType.value, keyType)
    }

    override fun isAlphabetSupportedModule() = true

    override fun loadProductsImpl() {
        // The pending query is cancelled before a new one replaces the reference.
        mGetProductsTask?.cancel(true)
        mGetProductsTask = QueryProductAsyncTask.createArchivedOnly(
            libraryDao,
            mediaType.value,
            sortType.value,
            false,
            showUnreadItemsOnly.value ?: true,
            showSamples.value ?: false,
            showItemsInShelves.value ?: false,
            supportAlphabetScroll,
            QueryProductAsyncTask.OnGetProductsListener { cursor, mediaType, sortType, productCharMap ->
                if (cursor != null) {
                    products.value = TitlesResult(cursor, mediaType, sortType, productCharMap)
                } else {
                    // A null cursor publishes null so observers drop the previous list.
                    products.value = null
                }
                // MediaType.ARCHIVED is passed explicitly instead of the mediaType the task
                // reports, so stack handling always treats this list as archived.
                stackProductListener.resetBaseStackProduct(cursor, MediaType.ARCHIVED, sortType)
            }
        )
        mGetProductsTask?.execute()
    }
}
