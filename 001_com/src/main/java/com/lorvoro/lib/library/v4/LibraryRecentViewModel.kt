/*
 * Holds the recent-products lists, a list of product lists, for the library screen. The query task
 * receives the recentProducts LiveData directly and delivers its result there. A query starts only
 * when the model is active and marked as needing an update. needUpdate starts true, so the first
 * activation loads, and a needUpdate() call while inactive waits for the next setActive(true).
 * Clearing the view model cancels any pending query.
 */
package com.lorvoro.lib.library.v4

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bn.nook.app.NookApplication
import com.bn.nook.model.product.Product
import com.lorvoro.app.lib.R
import com.lorvoro.home.widget.activeshelf.ActiveShelfItemManager

class LibraryRecentViewModel : ViewModel() {

    private var active = false
    private var mGetRecentProductsTask: QueryRecentProductAsyncTask? = null

    private val mActiveShelfItemManager = ActiveShelfItemManager.getInstance(NookApplication.getContext())
    private val recentProducts = MutableLiveData<ArrayList<ArrayList<Product>>>()

    fun setActive(active: Boolean) {
        this.active = active
        if (active) {
            loadProducts()
        }
    }

    override fun onCleared() {
        super.onCleared()

        mGetRecentProductsTask?.cancel(true)
    }

    val products: LiveData<ArrayList<ArrayList<Product>>> get() = recentProducts

    private var needUpdate = true

    fun needUpdate() {
        needUpdate = true
        loadProducts()
    }

    private fun loadProducts() {
        // needUpdate is reset right after starting a query, so repeated setActive(true) calls do
        // not query again until needUpdate() is called.
        if (needUpdate && active) {
            loadProductsImpl()
            needUpdate = false
        }
    }

    /**
     * The cancel-and-replace of the task reference runs under this object's lock.
     */
    @Synchronized
    private fun loadProductsImpl() {
        mGetRecentProductsTask?.cancel(true)

        mGetRecentProductsTask = QueryRecentProductAsyncTask(
            mActiveShelfItemManager,
            recentProducts,
            NookApplication.getContext().resources.getInteger(R.integer.library_recent_item_count)
        )
        mGetRecentProductsTask?.execute()
    }

}
