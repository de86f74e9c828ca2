/*
 * Supplies the product list for the all-titles library view. At construction it reads media type,
 * sort type and view type from preferences under TitlesType.ALL. The stored view type is passed
 * through LibraryUtils.mapViewType together with the sort type. loadProductsImpl replaces the
 * pending query task with a new one built from the current filter values. Its listener publishes a
 * TitlesResult, or null, to products, then hands the same cursor to the stack listener.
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

class LibraryAllTitlesModule(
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

    override val keyType = TitlesType.ALL

    override val mediaType = MutableLiveData<MediaType>()
    override val sortType = MutableLiveData<SortType>()
    override val viewType = MutableLiveData<ViewType>()

    init {
        // sortType must be set before viewType, because the mapping on the third line reads
        // sortType.value.
        mediaType.value = preferences.getMediaType(keyType)
        sortType.value = preferences.getSortType(keyType)
        viewType.value = LibraryUtils.mapViewType(preferences.getViewType(keyType), sortType.value, keyType)
    }

    /**
     * Marks the module as alphabet-capable; the inherited supportAlphabetScroll flag is passed
     * into the query below.
     */
    override fun isAlphabetSupportedModule() = true

    override fun loadProductsImpl() {
        // The previous task is cancelled with interruption before its reference is overwritten, so
        // only one query task is held at a time.
        mGetProductsTask?.cancel(true)
        // Filter LiveData values are read once here; a later change to any filter takes effect
        // only on the next load call.
        mGetProductsTask = QueryProductAsyncTask(
            libraryDao,
            mediaType.value,
            sortType.value,
            showDownloadedItemsOnly.value,
            showUnreadItemsOnly.value,
            showSamples.value,
            showItemsInShelves.value,
            supportAlphabetScroll,
            QueryProductAsyncTask.OnGetProductsListener { cursor, mediaType, sortType, productCharMap ->
                if (cursor != null) {
                    products.value = TitlesResult(cursor, mediaType, sortType, productCharMap)
                } else {
                    // A missing cursor clears products, so observers see an empty state instead of
                    // the previous result.
                    products.value = null
                }
                // Runs in both branches, even with a null cursor, and uses the media and sort
                // types reported back by the task rather than the current LiveData values.
                stackProductListener.resetBaseStackProduct(cursor, mediaType, sortType)
            }
        )
        mGetProductsTask?.execute()
    }
}
