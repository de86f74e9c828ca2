/*
 * Drives the "all titles" library list by keeping the selected media type, sort order and view
 * layout in LiveData. It turns the filter LiveData inherited from LibraryListViewModel into a
 * QueryProductsParams and runs the product query through LibraryProductRepository. The query
 * always covers every media type, so when only the media type changes, the last result is reused
 * and only the keys taken from it change. Each result is published to selectedItem and
 * mediaTypeList and handed to the stack product listener. A per-key item count is stored in
 * preferences and reloaded whenever the media type or sort type changes.
 */
package com.lorvoro.lib.library.alltitles

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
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

class AllItemsViewModel(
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
    showSamples, showUnsupported,
    showItemsInShelves,
    showOnlySideloaded,
    stackProductListener,
    showPreordered
) {
    private val mediaTypeLive = MutableLiveData<MediaType>()
    private val sortTypeLive = MutableLiveData<SortOrder>()
    private val viewModeLive = MutableLiveData<LibraryViewType>()
    private val libraryType = TitlesType.ALL
    private val itemCountLive = MutableLiveData<Int>()
    /**
     * lastMediaType, lastResult and lastQuery form a one-entry cache of the previous query, and
     * lastQuery is set only once a result has arrived.
     */
    private var lastMediaType: MediaType? = null
    private var lastResult: SortedCharIndexedProducts? = null
    private var lastQuery: QueryProductsParams? = null

    /**
     * These observers must be declared above the init block, because restoreState registers them
     * and property initialisers and init run in source order.
     */
    private val mediaTypeObserver = Observer<MediaType> { updateItemCount() }
    private val sortTypeObserver = Observer<SortOrder> { updateItemCount() }

    init {
        restoreState()
    }

    override val mediaType: MutableLiveData<MediaType>
        get() = mediaTypeLive

    override val sortType: MutableLiveData<SortOrder>
        get() = sortTypeLive

    override val viewType: MutableLiveData<LibraryViewType>
        get() = viewModeLive

    override val category: TitlesType
        get() = libraryType

    /**
     * Joins the category name with the toString of the media type and sort type, using
     * underscores; a null media or sort type appears as the text "null".
     */
    private fun buildCacheKey(): String {
        return category.name + "_" + mediaType.value + "_" + sortType.value
    }

    override fun loadData(context: Context?) {
        cancelPending()

        // Nothing is loaded while no media type has been chosen or no dao is available.
        val mediaType = mediaType.value ?: return
        val dao = dao ?: return
        // Unset filters fall back to defaults: preorders, samples and shelved items are shown, and
        // the other filters are off.
        val showDownloaded = showDownloadedItemsOnly.value ?: false
        val showAnnoated = showAnnotatedItemsOnly.value ?: false
        val showUnread = showUnreadItemsOnly.value ?: false
        val showPreordered = showPreordered.value ?: true
        val showSamples = showSamples.value ?: true
        val showUnsupported = showUnsupported.value ?: false
        val showItemsInShelves = showItemsInShelves.value ?: true
        val showOnlySideloaded = showOnlySideloaded.value ?: false
        // The query always asks for MediaType.ALL; the selected type is applied only when keys are
        // taken from the result, which is what makes the reuse below possible.
        val params = QueryProductsParams(
            dao,
            MediaType.ALL,
            sortType.value, sortType.value,
            showDownloaded,
            showAnnoated,
            showUnread,
            showPreordered,
            showSamples,
            showUnsupported,
            showItemsInShelves,
            isShowingEmptyView(),
            showOnlySideloaded = showOnlySideloaded
        )

        // Same query with only the media type changed: reuse the last result instead of querying again
        if (params == lastQuery && mediaType != lastMediaType) {
            // The cached result is posted to a new Promise that becomes the subscription, so the
            // handling below runs through the same path as after a real query.
            setSubscription(Promise())
            (getSubscription() as Promise<SortedCharIndexedProducts?>?)?.postResult(lastResult)
        } else {
            // Clearing lastQuery while a new query runs keeps a call that arrives before it
            // finishes from reusing the older result.
            lastQuery = null
            setSubscription(LibraryProductRepository.queryProductsAsync(context, params))
        }
        // Example: a first load of type A queries; switching to type B with the same filters
        // reuses that result; loading B again with the same filters queries afresh, because the
        // media type did not change.
        lastMediaType = mediaType

        getSubscription()?.thenApply { result ->
            lastResult = result
            lastQuery = params
            // The media type captured at the start of loadData is used here, not whatever the
            // LiveData holds when the result arrives.
            selectedItem.value = if (result != null) TitlesResult(result, mediaType) else null
            mediaTypeList.value = result?.getMediaTypes()
            // A missing queryId is passed as 0.
            stackProductListener?.openProducts(result?.getKeys(mediaType), result?.queryId ?: 0, mediaType, result?.sortType)
        }
    }

    /**
     * A layout change does not query again: the current result is rewrapped and reopened with its
     * own keys, timestamp, media type and sort type.
     */
    override fun onViewTypeChanged(context: Context?) {
        selectedItem.value?.let {
            selectedItem.setValue(TitlesResult(it))
            stackProductListener?.openProducts(it.getKeys(), it.timestamp, it.mediaType, it.sortType)
        }
    }

    override val isSectionHeaderEnabled: Boolean
        get() = true

    fun getItemCountLive(): MutableLiveData<Int> {
        return itemCountLive
    }

    /**
     * A null count is ignored and reported as false; otherwise the count is published and stored
     * under the key for the current media type and sort type.
     */
    fun saveItemCount(itemCount: Int?): Boolean {
        if (itemCount == null) {
            return false
        }
        itemCountLive.setValue(itemCount)
        preferences?.setLastPosition(buildCacheKey(), itemCount)
        return true
    }

    private fun updateItemCount() {
        // Falls back to 0 when there are no preferences or nothing is stored for the key.
        itemCountLive.setValue(preferences?.getLastPosition(buildCacheKey()) ?: 0)
    }

    /**
     * Observers are attached before the values are set, so restoring the media type and sort type
     * also loads the matching item count; without preferences the defaults are ALL, MOST_RECENT
     * and GRID.
     */
    fun restoreState() {
        mediaType.observeForever(mediaTypeObserver)
        sortType.observeForever(sortTypeObserver)
        if (null != preferences) {
            mediaType.setValue(preferences?.getMediaType(category.name))
            sortType.setValue(preferences?.getSortType(category.name))
            // The stored view type is resolved against the sort type just restored and the
            // category.
            viewType.setValue(LibraryUtils.resolveLayout(preferences?.getViewType(category.name), sortType.value, category))
        } else {
            mediaType.setValue(MediaType.ALL)
            sortType.setValue(SortOrder.MOST_RECENT)
            viewType.setValue(LibraryViewType.GRID)
        }
    }
}
