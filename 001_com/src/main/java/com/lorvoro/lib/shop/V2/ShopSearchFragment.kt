/*
 * Shows shop search results in a paged list built on BaseResultV2Fragment. The layout manager and
 * item spacing depend on the view model's view mode. The FilterBarPresenter-style controller is
 * shown, hidden and titled from the view model's search state. Empty-state taps either refresh,
 * hand off to the shop activity, or open a filter dropdown, and retries launch the connection
 * screen with a label picked by search mode.
 */
package com.lorvoro.lib.shop.V2

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bn.nook.util.CommonLaunchUtils
import com.bn.nook.widget.CustomGridLayoutManager
import com.bn.nook.widget.CustomStaggeredGridLayoutManager
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.cloudcall.CloudRequestError
import com.bn.nook.model.ShopQuery
import com.lorvoro.app.lib.R.dimen as DimenRes
import com.lorvoro.app.lib.R.string as StringRes2

class ShopSearchFragment : BaseResultV2Fragment() {

    /**
     * Stores the view type and pending flag only; setViewTypeAndMode also sets wishlistMode, which
     * retryFetch reads to pick its label.
     */
    fun setViewType(viewType: LibraryViewType, pendingUpdate: Boolean) {
        defaultViewType = viewType
        pendingViewTypeUpdate = pendingUpdate
    }

    fun setViewTypeAndMode(viewType: LibraryViewType, pendingUpdate: Boolean, wishlist: Boolean, personal: Boolean) {
        defaultViewType = viewType
        pendingViewTypeUpdate = pendingUpdate
        wishlistMode = wishlist
        personalMode = personal
    }

    /**
     * Only off EPD devices: both sides get the horizontal padding, and the top gets the same value
     * only for Search or Browse queries, otherwise 0.
     */
    override fun setupViews() {
        if (!EpdUtils.isEpd()) {
            val horizontalPadding = requireContext().resources.getDimensionPixelSize(DimenRes.search_list_padding_horizontal)
            val topPad = if (viewModel.selectedProduct.queryType == ShopQuery.QueryType.Search ||
                             viewModel.selectedProduct.queryType == ShopQuery.QueryType.Browse) horizontalPadding else 0
            topFrameContent.setPadding(horizontalPadding, topPad, horizontalPadding, 0)
        }
    }

    /**
     * Integer division rounds the spacing: in grid mode, a headerHeight of 21 gives colSpace
     * (21+1)/2 = 11 and itemsPerPage = itemWidth*2. In list mode with a margin of 2, it gives
     * (21+3)/4 - 2 = 4 and itemsPerPage = itemWidth*4.
     */
    override fun setItemWidth(itemWidth: Int) {
        val colSpace: Int
        if (viewModel.viewModeLiveData.value == LibraryViewType.GRID) {
            colSpace = (headerHeight + 1) / 2
            itemsPerPage = itemWidth * 2
        } else {
            val itemMargin = resources.getDimensionPixelSize(DimenRes.library_list_item_margin)
            colSpace = (headerHeight + 3) / 4 - itemMargin
            itemsPerPage = itemWidth * 4
        }
        adapter.setItemSize(itemsPerPage, 0, colSpace)
    }

    /**
     * The bar shows only for a ready catalog or a wishlist search, and never inside
     * BarcodeResultActivity.
     */
    override fun onSearchDone() {
        val isSearch = viewModel.isCatalogReady() || viewModel.isWishlistSearch()
        if (!isSearch || activity is BarcodeResultActivity) {
            filterBarController.hideFilterBarView()
        } else {
            filterBarController.showFilterBar()
        }
    }

    override fun supportsPaging(): Boolean = true

    /**
     * MOSAIC uses a vertical staggered grid; every other mode uses a CustomGridLayoutManager with
     * the same span count.
     */
    override fun createLayoutManager(spanCount: Int): RecyclerView.LayoutManager {
        return if (viewModel.viewModeLiveData.value == LibraryViewType.MOSAIC) {
            CustomStaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL)
        } else {
            CustomGridLayoutManager(context, spanCount)
        }
    }

    override fun initViews() {
        setupFilterBar(rootView)
        largeProgress.visibility = View.VISIBLE
    }

    override fun onEmptyStateClick() {
        val extra = viewModel.searchResultLiveData.value?.extra
        if (extra != null) {
            // Errors -203/-204 refresh in place; any other error hands off to ShopMainV2Activity and finishes.
            val activity = activity ?: return
            try {
                // A refresh reloads through onLoadComplete only when the search is ready, but the
                // refreshing flag is cleared either way.
                if (isErrorResult(viewModel.searchResultLiveData.value?.extra)) {
                    if (viewModel.isSearchReady()) {
                        onLoadComplete()
                    }
                    viewModel.setRefreshing(false)
                } else {
                    // isUrgent is true when the host is GlobalResultsActivity. runIntentQuery runs
                    // only if the host is a ShopMainV2Activity, yet the host finishes in every
                    // case.
                    val isUrgent = activity is GlobalResultsActivity
                    (activity as? ShopMainV2Activity)?.runIntentQuery(isUrgent)
                    activity.finish()
                }
            } catch (e: Exception) {
            }
        } else if (viewModel.selectedFilterIndex == 1) {
            filterBarController?.showLanguagePopup()
        } else {
            filterBarController?.showMediaTypePopup()
        }
    }

    override fun retryFetch() {
        val activity = activity ?: return
        // Search mode 2 gives the wishlist label when wishlistMode is set and the wishlists label
        // otherwise. Mode 3 gives the history label, and any other mode gives the search label.
        val label = when (viewModel.searchMode) {
            2 -> if (wishlistMode)
                getString(StringRes2.wishlist)
            else
                getString(StringRes2.shop_wishlists)

            3 -> getString(StringRes2.shop_history)
            else -> getString(StringRes2.app_label_nook_search)
        }
        CommonLaunchUtils.launchGetConnected(activity, label)
    }

    /**
     * Compares the error's toString text as an integer, so "-204" matches while "-500" or any
     * non-numeric text returns false.
     */
    private fun isErrorResult(error: CloudRequestError?): Boolean {
        if (error == null) return false
        val errorText = error.toString()
        val err1 = -203
        val err2 = -204
        val code = errorText.toIntOrNull() ?: return false
        return code == err1 || code == err2
    }

    override fun updateResultsLayout() {
        val lang = viewModel.currentLanguage
        // Only an empty language selects the two-part title. A null language is not equal to ""
        // and reaches the !!, so the view model must supply a non-null value.
        if (lang == "") {
            filterBarController.setMediaAndSort(viewModel.currentFilterLabel, viewModel.currentSortLabel)
        } else {
            filterBarController.setFilterState(viewModel.currentFilterLabel, lang!!, viewModel.currentSortLabel)
        }
        if (viewModel.isCatalogReady() || viewModel.isWishlistSearch()) {
            resultCountView.visibility = View.VISIBLE
        } else {
            resultCountView.visibility = View.GONE
        }
        // On EPD, the count is shown in the filter bar instead of the count view, and -1 (loading)
        // clears the bar selection. Off EPD, the count view shows loading text or the formatted
        // count, and the filter state is always cleared.
        if (EpdUtils.isEpd()) {
            resultCountView.visibility = View.GONE
            filterBarController.setResultCount(viewModel.resultCount)
            if (viewModel.resultCount == -1) {
                filterBarController.resetFilterState()
            } else {
                filterBarController.showFilterSelection()
            }
        } else {
            if (viewModel.resultCount == -1) {
                resultCountView.text = getString(StringRes2.results_loading)
            } else {
                resultCountView.text = getString(StringRes2.results_count, viewModel.resultCount)
            }
            filterBarController.resetFilterState()
        }
    }

    /**
     * Hides the count and shows the large progress view until the view model's refreshed search
     * arrives.
     */
    override fun onLoadComplete() {
        resultCountView.visibility = View.GONE
        largeProgress.visibility = View.VISIBLE
        viewModel.refreshSearch()
    }

    /**
     * The filter bar stays hidden while loading; onSearchDone decides whether it comes back.
     */
    override fun showLoading() {
        filterBarController?.hideFilterBarView()
    }
}
