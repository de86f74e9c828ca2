/*
 * Supplies the archived-titles library list, with its own media type, sort type and view layout
 * LiveData restored from preferences at construction. It queries LibraryProductRepository with
 * archivedOnly set. As in the all-titles list, the query spans every media type, so when only the
 * media type changes, the last result is reused instead of querying again. Results go to
 * selectedItem and mediaTypeList, and products are opened on the stack listener under the ARCHIVED
 * section. No item count is stored for this list.
 */
package com.lorvoro.lib.library.alltitles

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lorvoro.lib.library.model.LibraryBaseViewModel.TitlesType
import app.library.base.TitlesResult
import app.ui.LibraryUtils
import async.Promise
import com.lorvoro.lib.library.LibraryProductRepository
import com.lorvoro.lib.library.LibraryProductRepository.QueryProductsParams
import com.lorvoro.lib.library.LibraryProductRepository.SortedCharIndexedProducts
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.lib.library.LibrarySection as MediaType
import com.lorvoro.lib.library.LibrarySortType as SortOrder

class ArchivedItemsViewModel(
    showDownloadedItemsOnly: LiveData<Boolean?>,
    showAnnotatedItemOnly: LiveData<Boolean?>,
    showUnreadItemsOnly: LiveData<Boolean?>,
    showSamples: LiveData<Boolean?>,
    showUnsupported: LiveData<Boolean?>,
    showItemsInShelves: LiveData<Boolean?>,
    showOnlySideloaded: LiveData<Boolean?>,
    stackProductListener: LibraryViewModel.ActionListener,
    showPreordered: LiveData<Boolean?>
) : LibraryListViewModel(
    showDownloadedItemsOnly,
    showAnnotatedItemOnly,
    showUnreadItemsOnly,
    showSamples,
    showUnsupported,
    showItemsInShelves,
    showOnlySideloaded,
    stackProductListener,
    showPreordered
) {
    private val mediaTypeLive = MutableLiveData<MediaType>()
    private val sortTypeLive = MutableLiveData<SortOrder>()
    private val viewModeLive = MutableLiveData<LibraryViewType>()
    private val itemCountLive = MutableLiveData<Int>()
    private val libraryType = TitlesType.ARCHIVED
    /**
     * lastMediaType, lastResult and lastQuery act as a one-entry cache of the previous query;
     * lastQuery is filled only when a result arrives.
     */
    private var lastMediaType: MediaType? = null
    private var lastResult: SortedCharIndexedProducts? = null
    private var lastQuery: QueryProductsParams? = null

    /**
     * Depends on libraryType and the LiveData fields above already being initialised, since
     * category and the overridden getters read them here; moving those fields below this block
     * would break it.
     */
    init {
        if (null != preferences) {
            mediaType.setValue(preferences?.getMediaType(category.name))
            sortType.setValue(preferences?.getSortType(category.name))
            viewType.setValue(LibraryUtils.resolveLayout(preferences?.getViewType(category.name), sortType.value, category))
        } else {
            // Without preferences the list starts at ALL, MOST_RECENT and GRID.
            mediaType.setValue(MediaType.ALL)
            sortType.setValue(SortOrder.MOST_RECENT)
            viewType.setValue(LibraryViewType.GRID)
        }
    }

    override val mediaType: MutableLiveData<MediaType>
        get() = mediaTypeLive

    override val sortType: MutableLiveData<SortOrder>
        get() = sortTypeLive

    override val viewType: MutableLiveData<LibraryViewType>
        get() = viewModeLive

    override val category: TitlesType
        get() = libraryType

    override fun loadData(context: Context?) {
        cancelPending()

        // Returns without loading while no media type is set or no dao is available.
        val mediaType = mediaType.value ?: return
        val dao = dao ?: return
        // The downloaded-only filter never applies in the archive. When the other filters are
        // unset, unread defaults to true and samples and shelved items to false.
        val showDownloaded = false
        val showAnnotated = showAnnotatedItemsOnly.value ?: false
        val showUnread = showUnreadItemsOnly.value ?: true
        val showSamples = showSamples.value ?: false
        val showUnsupported = showUnsupported.value ?: false
        val showItemsInShelves = showItemsInShelves.value ?: false
        val showOnlySideloaded = showOnlySideloaded.value ?: false
        // Preorders are not passed, so QueryProductsParams takes its own default for them; the
        // query stays on MediaType.ALL so that the cache below works.
        val params = QueryProductsParams(
            dao,
            MediaType.ALL,
            sortType.value, sortType.value,
            showDownloaded,
            showAnnotated,
            showUnread,
            showSamples = showSamples,
            showUnsupported = showUnsupported,
            showShelvesItem = showItemsInShelves,
            supportAlphabetScroll = isShowingEmptyView(),
            archivedOnly = true,
            showOnlySideloaded = showOnlySideloaded
        )

        // Same query with only the media type changed: reuse the last result instead of querying again
        if (params == lastQuery && mediaType != lastMediaType) {
            // Reuses the cached result through a new Promise, so the shared handling below still
            // runs.
            setSubscription(Promise())
            (getSubscription() as Promise<SortedCharIndexedProducts?>?)?.postResult(lastResult)
        } else {
            // Cleared while the new query runs so that a call arriving meanwhile does not reuse
            // the older result.
            lastQuery = null
            setSubscription(LibraryProductRepository.queryProductsAsync(context, params))
        }
        lastMediaType = mediaType

        getSubscription()?.thenApply { result ->
            lastResult = result
            lastQuery = params
            selectedItem.value = if (result != null) TitlesResult(result, mediaType) else null
            mediaTypeList.value = result?.getMediaTypes()
            // Keys are filtered by the selected media type, but the section passed on is always
            // ARCHIVED.
            stackProductListener?.openProducts(result?.getKeys(mediaType), result?.queryId ?: 0, MediaType.ARCHIVED, result?.sortType)
        }
    }

    /**
     * Rewraps the current result for the new layout and reopens it under ARCHIVED without
     * querying.
     */
    override fun onViewTypeChanged(context: Context?) {
        selectedItem.value?.let {
            selectedItem.setValue(TitlesResult(it))
            stackProductListener?.openProducts(it.getKeys(), it.timestamp, MediaType.ARCHIVED, it.sortType)
        }
    }

    override val isSectionHeaderEnabled: Boolean
        get() = true
}
