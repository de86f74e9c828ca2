/*
 * Supplies the product list for the shelves view. The media type is fixed to MY_SHELVES instead of
 * being read from preferences, while sort and view types still come from preferences under
 * TitlesType.SHELVES. Loading uses the shorter QueryProductAsyncTask constructor, which takes no
 * downloaded, unread, sample or in-shelf filter values. The listener publishes a TitlesResult, or
 * null, to products and then resets the base stack product with the cursor.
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

class LibraryShelvesModule(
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

    override val keyType = TitlesType.SHELVES

    override val mediaType = MutableLiveData<MediaType>()
    override val sortType = MutableLiveData<SortType>()
    override val viewType = MutableLiveData<ViewType>()

    init {
        // The media type is fixed here and is not taken from preferences.
        mediaType.value = MediaType.MY_SHELVES
        sortType.value = preferences.getSortType(keyType)
        // mapViewType reads sortType.value, so the sort type must be assigned before this line.
        viewType.value = LibraryUtils.mapViewType(preferences.getViewType(keyType), sortType.value, keyType)
    }

    override fun loadProductsImpl() {
        // The earlier query is cancelled before the task reference is replaced.
        mGetProductsTask?.cancel(true)
        // The filter LiveData values held by the base class are not passed, so none of the
        // visibility filters affect this query.
        mGetProductsTask = QueryProductAsyncTask(
            libraryDao,
            MediaType.MY_SHELVES,
            sortType.value,
            supportAlphabetScroll,
            QueryProductAsyncTask.OnGetProductsListener { cursor, mediaType, sortType, productCharMap ->
                if (cursor != null) {
                    products.value = TitlesResult(cursor, mediaType, sortType, productCharMap)
                } else {
                    // A null cursor clears products so observers stop showing the previous
                    // shelves.
                    products.value = null
                }
                // Called in both branches with the media and sort types the task reports back.
                stackProductListener.resetBaseStackProduct(cursor, mediaType, sortType)
            }
        )
        mGetProductsTask?.execute()
    }
}
