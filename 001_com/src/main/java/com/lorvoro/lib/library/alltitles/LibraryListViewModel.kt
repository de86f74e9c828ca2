package com.lorvoro.lib.library.alltitles

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import async.Promise
import com.bn.nook.cloud.iface.Log
import com.lorvoro.lib.library.LibraryApplication
import com.lorvoro.lib.library.LibraryPreferences
import com.lorvoro.lib.library.LibraryProductRepository
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.lib.library.LibrarySection as MediaType
import com.lorvoro.lib.library.LibrarySortType as SortOrder
import com.lorvoro.library.common.dao.LibraryDao
import com.lorvoro.lib.library.model.LibraryBaseViewModel
import app.library.base.TitlesResult
import app.ui.LibraryUtils

/**
 * This class encapsulates the data and logic for the titles view in the library.
 */
abstract class LibraryListViewModel(
    val showDownloadedItemsOnly: LiveData<Boolean?>,
    val showAnnotatedItemsOnly: LiveData<Boolean?>,
    val showUnreadItemsOnly: LiveData<Boolean?>,
    val showSamples: LiveData<Boolean?>,
    val showUnsupported: LiveData<Boolean?>,
    val showItemsInShelves: LiveData<Boolean?>,
    val showOnlySideloaded: LiveData<Boolean?>,
    val stackProductListener: LibraryViewModel.ActionListener,
    val showPreordered: LiveData<Boolean?>
) {
    companion object

    // data fields

    // holds at most one pending subscription at a time
    private var subscription: Promise<LibraryProductRepository.SortedCharIndexedProducts>? = null

    /**
     * The category display method. i.e. grid, list, etc
     */
    abstract val viewType: LiveData<LibraryViewType>

    /**
     * The sort type of this product group. i.e. title, author, etc
     */
    abstract val sortType: LiveData<SortOrder>

    /**
     * Which media type to filter on.i.e. magazines, newspaper, etc.
     */
    abstract val mediaType: LiveData<MediaType>

    /**
     * Which title type to show the products on.
     */
    abstract val category: LibraryBaseViewModel.TitlesType

    /**
     * The single viewed product details
     */
    val selectedItem = MutableLiveData<TitlesResult>()

    /**
     * The list of available media types
     */
    val mediaTypeList = MutableLiveData<List<MediaType>>()

    // responsiveness fields
    private var needsUpdate = true
    private var active = false

    /**
     * un-sub for pending subscriptions
     */
    open fun cancelPending() {
        // Does nothing when no subscription is stored. The reference is kept after cancelling.
        subscription?.cancel()
    }

    /**
     * Called to force a title type to update.
     * Will be loaded on [setActive] if not immediately.
     *
     * @param context The android context
     */
    fun requestUpdate(context: Context?) {
        // Set before the check so that an inactive view defers the load instead of dropping it.
        needsUpdate = true
        updateIfNeeded(context)
    }

    /**
     * Loads the data into the view from the repository for the group.
     * This will be defined by the subclass,
     * i.e. all the titles, sideloaded titles, magazines, etc...
     *
     * @param appContext The android context
     */
    abstract fun loadData(appContext: Context?)

    /**
     * Called when the view should be shown, and will load if needed
     * @param appContext The android context
     * @param active If this view should be active
     */
    fun setActive(appContext: Context?, active: Boolean) {
        // Deactivating only records the flag. A load already started is not cancelled here.
        this.active = active
        if (active) {
            updateIfNeeded(appContext)
        }
    }

    /**
     * Checks if an update should be dispatch from the view model.
     *
     * @param appContext The android context
     */
    @Synchronized
    private fun updateIfNeeded(appContext: Context?) {
        Log.d("ViewModelSubModule", "needUpdate = $needsUpdate")
        Log.d("ViewModelSubModule", "active = $active")
        // A load runs only when an update is pending and the view is active. A request made while
        // inactive stays pending until setActive(true). If loadData throws, needsUpdate stays true
        // and the next call retries.
        if (needsUpdate && active) {
            loadData(appContext)
            needsUpdate = false
        }
    }

    /**
     * Sets the subscription promise
     */
    @JvmName("setPendingSubscription")
    fun setSubscription(sub: Promise<LibraryProductRepository.SortedCharIndexedProducts>?) {
        // The earlier promise is replaced, not cancelled, so cancelPending reaches only the one
        // stored last.
        subscription = sub
    }

    /**
     * Update the media type shown
     *
     * @return true if the view data should change, false otherwise
     */
    fun setMediaType(appContext: Context?, newMediaType: MediaType): Boolean {
        // An unchanged value skips the save and the reload. A null current value counts as a
        // change.
        if (mediaType.value == newMediaType) {
            return false
        }
        (mediaType as? MutableLiveData)?.value = newMediaType
        // Preferences may be null. In that case the choice lives only in this instance's LiveData.
        // It is saved under category.name.
        preferences?.setMediaType(category.name, newMediaType)

        requestUpdate(appContext)

        return true
    }

    /**
     * @param newSortType
     * @return true if the view data should change, false otherwise
     */
    open fun setSortType(appContext: Context?, newSortType: SortOrder): Boolean {
        if (this.sortType.value == newSortType) {
            return false
        }

        // update the live data, and persist
        getMutableSortType()?.value = newSortType
        preferences?.setSortType(category.name, newSortType)

        // trigger an update of this view model
        requestUpdate(appContext)

        return true
    }

    /**
     * @param newViewType
     * @return true if the view data should change, false otherwise
     */
    fun setViewType(appContext: Context?, newViewType: LibraryViewType): Boolean {
        if (viewType.value == newViewType) {
            return false
        }

        // update the live data, and persist
        getMutableViewType()?.value = newViewType
        // Saved under categoryName, which subclasses may override. Media type and sort type are
        // saved under category.name.
        preferences?.setViewType(categoryName, newViewType)

        // A layout change does not request a reload. The subclass decides what to refresh.
        onViewTypeChanged(appContext)

        return true
    }

    /**
     * Refresh the view type so bindings are updated
     */
    fun refreshViewType() {
        // Setting the value notifies observers even when the resolved layout equals the current
        // one. Like the other LiveData setters, this must run on the main thread.
        getMutableViewType()?.value = LibraryUtils.resolveLayout(
            viewType.value,
            sortType.value,
            category
        )
    }

    /**
     * Let subclasses know when the layout changes type, i.e. grid -> list
     *
     * @param appContext The android context
     */
    abstract fun onViewTypeChanged(appContext: Context?)

    /**
     * Clears the selected item
     */
    open fun clearSelection() {
        selectedItem.value = null
    }

    open val categoryName: String
        get() = category.name

    /**
     * Override if the view should keep track of the mutable live data, for backing
     */
    open fun getMutableViewType(): MutableLiveData<LibraryViewType>? {
        return viewType as? MutableLiveData
    }

    /**
     * Override if the view should keep track of the mutable live data, for backing
     */
    open fun getMutableSortType(): MutableLiveData<SortOrder>? {
        return sortType as? MutableLiveData
    }

    /**
     * Checks if this view model shows the empty chart view letter headers
     */
    fun isShowingEmptyView(): Boolean {
        // Headers appear only when the subclass enables them and the current layout and sort are
        // alphabetic.
        return isSectionHeaderEnabled && LibraryUtils.isAlphaSortedList(viewType.value, sortType.value)
    }

    /**
     * Shows section headers, override if needed
     */
    open val isSectionHeaderEnabled: Boolean
        get() = false

    val isActive: Boolean
        get() = active

    /**
     * The library's prefs accessor
     */
    val preferences: LibraryPreferences?
        get() = LibraryApplication.getPreferences()

    val dao: LibraryDao
        get() = LibraryApplication.getDao()

    @JvmName("getPendingSubscription")
    fun getSubscription(): Promise<LibraryProductRepository.SortedCharIndexedProducts>? {
        return subscription
    }
}
