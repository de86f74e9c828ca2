/*
 * Base class for one library screen section that keeps its media, view and sort choices in
 * LiveData, saves each change to preferences and reloads its products only when needed. Each
 * setter ignores a value equal to the current one; otherwise it updates the LiveData, writes the
 * preference and calls needUpdate(). Loading is gated by two flags: needUpdate records that
 * something changed, and active says whether the section is shown. A change made while inactive is
 * held until active is set to true, and then loadProductsImpl() runs once.
 */
package com.lorvoro.lib.library.v4

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lorvoro.lib.library.LibraryApplication
import com.lorvoro.lib.library.LibraryConstants
import com.lorvoro.lib.library.LibraryPreferences
import com.lorvoro.lib.library.model.LibraryBaseViewModel
import com.lorvoro.lib.library.model.TitlesResult
import com.lorvoro.lib.library.utils.LibraryUtils
import com.lorvoro.library.common.dao.LibraryDao

abstract class ViewModelSubModule(
    val showDownloadedItemsOnly: LiveData<Boolean>,
    val showUnreadItemsOnly: LiveData<Boolean>,
    val showSamples: LiveData<Boolean>,
    val showItemsInShelves: LiveData<Boolean>,
    val stackProductListener: LibraryViewModel.StackProductListener
) {
    /**
     * Both are taken from the application once, when the module is constructed.
     */
    val libraryDao: LibraryDao = LibraryApplication.getDao()
    val preferences: LibraryPreferences = LibraryApplication.getPreferences()
    val products: MutableLiveData<TitlesResult> = MutableLiveData()
    val mediaTypeListLiveData: MutableLiveData<ArrayList<LibraryConstants.MediaType>> = MutableLiveData()
    /**
     * onCleared() cancels whatever task is held here.
     */
    var mGetProductsTask: QueryProductAsyncTask? = null
    /**
     * Starts true so the first activation always loads.
     */
    private var needUpdate = true
    /**
     * Turning the module on runs any pending load; turning it off stops nothing, it only blocks
     * later loads.
     */
    var active: Boolean = false
        set(value) {
            field = value
            if (value) {
                loadProducts()
            }
        }

    abstract val mediaType: LiveData<LibraryConstants.MediaType>
    abstract val viewType: LiveData<LibraryConstants.ViewType>
    abstract val sortType: LiveData<LibraryConstants.SortType>
    abstract val keyType: LibraryBaseViewModel.TitlesType
    open fun isAlphabetSupportedModule(): Boolean  {return false}

    /**
     * Subclasses may override this so the view type is stored under its own key. Media and sort
     * type always use keyType.name.
     */
    open fun getKeyForViewType(): String {
        return keyType.name
    }

    /**
     * Clears the shown result without touching the pending-load flag.
     */
    open fun clearScreenState() {
        products.value = null
    }

    open fun onCleared() {
        mGetProductsTask?.cancel(true)
    }

    fun setMediaType(newMediaType: LibraryConstants.MediaType) {
        // Identity comparison is enough for the enum values these LiveData hold.
        if (newMediaType === mediaType.value) {
            return
        }
        (mediaType as? MutableLiveData)?.value = newMediaType
        preferences.setMediaType(keyType.name, newMediaType)
        needUpdate()
    }

    fun setViewType(newViewType: LibraryConstants.ViewType) {
        if (newViewType === viewType.value) {
            return
        }
        getMutableViewType()?.value = newViewType
        preferences.setViewType(
            getKeyForViewType(),
            newViewType
        )
        needUpdate()
    }

    open fun getMutableViewType(): MutableLiveData<LibraryConstants.ViewType?>? {
        return viewType as? MutableLiveData<LibraryConstants.ViewType?>
    }

    val supportAlphabetScroll: Boolean
        get() {
            // True only when the subclass opts in and the current view and sort types also allow
            // it.
            return isAlphabetSupportedModule() &&
                    LibraryUtils.supportAlphabetScroll(
                        viewType.value,
                        sortType.value
                    )
        }

    open fun getMutableSortType(): MutableLiveData<LibraryConstants.SortType?>? {
        return sortType as? MutableLiveData<LibraryConstants.SortType?>
    }

    fun setSortType(newSortType: LibraryConstants.SortType) {
        if (newSortType === sortType.value) {
            return
        }
        getMutableSortType()?.value = newSortType
        preferences.setSortType(keyType.name, newSortType)
        needUpdate()
    }

    /**
     * Remaps the view type for the current sort; unlike setViewType it saves nothing and asks for
     * no reload.
     */
    fun updateViewType() {
        getMutableViewType()?.value = LibraryUtils.mapViewType(
            viewType.value,
            sortType.value,
            keyType
        )
    }

    fun needUpdate() {
        needUpdate = true
        loadProducts()
    }

    @Synchronized
    private fun loadProducts() {
        // The flag is cleared only after loadProductsImpl returns, so if it throws, the next call
        // tries again.
        if (needUpdate && active) {
            loadProductsImpl()
            needUpdate = false
        }
    }

    abstract fun loadProductsImpl()
}
