/*
 * Connects a FilterBarView to a ShopViewModel. Taps on the bar's three filter controls open a
 * dropdown for media type (or a wishlist picker during a wishlist search), language or sort order.
 * A pick in the dropdown updates the model and records the choice for feedback analytics. The
 * popup field lets only one dropdown be open at a time and is cleared when that dropdown is
 * dismissed. The public setters push titles, counts, visibility and view mode back onto the bar.
 */
package com.lorvoro.lib.shop.V2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import app.ui.LibraryUtils
import com.bn.nook.widget.MenuPopupWindow
import com.lorvoro.lib.library.LibraryConstants
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.lib.widget.FilterBarView
import com.lorvoro.lib.widget.FilterItemAdapter
import com.lorvoro.usage.AnalyticsManager
import com.lorvoro.view.ActionPopup
import grid.WishlistAdapter
import com.lorvoro.app.lib.R.dimen as DimenRes
import com.lorvoro.app.lib.R.layout as LayoutRes2
import com.lorvoro.app.lib.R.string as StringRes2

/**
 * FilterBarPresenter -> owns popup creation, dispatching, and UI state via ShopViewModel.
 */
class FilterBarPresenter(
    private val context: Context?,
    private var model: ShopViewModel?,
    private val filterBar: FilterBarView?
) {
    /**
     * Holds the open dropdown. While it is non-null, every show*Popup method returns at once. The
     * dismiss listener set in createFilterPopup sets it back to null.
     */
    private var popup: MenuPopupWindow? = null
    /**
     * Holds the wishlist ActionPopup while it is shown. Its dismiss listener clears it.
     */
    private var mediaTypePopup: ActionPopup? = null

    /**
     * Toggle changes are matched to LibraryViewType by enum constant name, so valueOf throws if
     * the bar reports a name LibraryViewType lacks. The three click listeners pass 1, 2 and 3 to
     * the dispatcher.
     */
    init {
        filterBar?.showTypeToggle(true)
        filterBar?.setOnViewTypeChangeListener {
            mode -> model?.updateViewMode(LibraryViewType.valueOf(mode.name))
        }
        filterBar?.setOnFilterClickListener(
            { dispatchFilterAction(1) },
            { dispatchFilterAction(2) },
            { dispatchFilterAction(3) }
        )
    }

    private fun dispatchFilterClick(which: Int) {
        when (which) {
                // Value 0 opens no popup; it only sets the model's syncing flag.
                0 -> model?.setSyncing(true)
                // 1: media type (or wishlist), 2: language, otherwise sort.
                1 -> if (model?.isWishlistSearch() == true) showWishlistPopup() else showMediaTypePopup()
                2 -> showLanguagePopup()
                else -> showSortPopup()
            }
    }

    fun setModel(model: ShopViewModel?) {
        this.model = model
    }

    /**
     * A null view type is ignored. The conversion matches enum constant names, so
     * LibraryConstants.ViewType must declare a constant with the same name.
     */
    fun setViewMode(viewType: LibraryViewType?) {
        if (viewType == null) return
        filterBar?.setViewType(LibraryConstants.ViewType.valueOf(viewType.name))
    }

    fun showFilterBar() { filterBar?.setVisibility(View.VISIBLE) }

    private fun dispatchFilterAction(which: Int) { dispatchFilterClick(which) }

    fun showFilterSelection() { filterBar?.showSelection() }

    fun resetFilterBar() { filterBar?.slideDown() }

    fun restoreFilterBar() { filterBar?.slideUp() }

    fun resetFilterState() { filterBar?.clear() }

    fun hideFilterBarView() { filterBar?.setVisibility(View.GONE) }

    fun setResultCount(count: Int) { filterBar?.setCount(count) }

    fun setMediaAndSort(mediaType: String, sortBy: String) {
        filterBar?.setTitleText(mediaType, "by", sortBy)
    }

    /**
     * For example, ("eBooks", "English", "Price") gives the title parts "eBooks in English", "by",
     * "Price".
     */
    fun setFilterState(mediaType: String, inLanguage: String, sortBy: String) {
        filterBar?.setTitleText("$mediaType in $inLanguage", "by", sortBy)
    }

    /**
     * Preselects the wishlist whose id equals model.wishlistId, or else the model's
     * currentWishlist. indexOfFirst passes -1 when neither is found in the list. It returns
     * without showing anything if context, anchor or the wishlist list is missing.
     */
    private fun showWishlistPopup() {
        if (context == null) return
        val anchor = filterBar?.mediaTypeAnchor ?: return
        val wishlists = model?.getWishlists() ?: return
        val current = wishlists.firstOrNull { it.id == model?.wishlistId } ?: model?.currentWishlist
        val adapter = WishlistAdapter(context, wishlists)
        val ap = ActionPopup(context, anchor)
        mediaTypePopup = ap
        ap.setAdapter(adapter, wishlists.indexOfFirst { it == current })
        ap.setOnItemClickListener { _, _, position, _ -> applyWishlist(position) }
        ap.setOnDismissListener { mediaTypePopup = null }
        ap.show()
    }

    fun showMediaTypePopup() {
        if (popup != null || context == null) return
        val anchor = filterBar?.mediaTypeAnchor ?: return
        // With no model, the dropdown shows an empty list and preselects index 0.
        val labels = model?.filterLabels?.toList() ?: emptyList()
        val selected = model?.catalogFilterIndex ?: 0
        val li = LayoutRes2.item_type_filter_layout
        popup = createFilterPopup(1, FilterItemAdapter(context, li, li, labels, 1, selected))
        // Shown under the anchor, 10 pixels lower.
        popup?.showAt(anchor, 0, 10)
    }

    fun showLanguagePopup() {
        if (popup != null || context == null) return
        val anchor = filterBar?.filterAnchor ?: return
        val labels = model?.languageArray?.toList() ?: emptyList()
        val selected = model?.languageIndex ?: 0
        val li = LayoutRes2.item_type_filter_layout
        popup = createFilterPopup(2, FilterItemAdapter(context, li,li, labels, 3, selected))
        popup?.showAt(anchor, 0, 10)
    }

    fun showSortPopup() {
        if (popup != null || context == null) return
        val anchor = filterBar?.sortTypeAnchor ?: return
        val labels = model?.getSortLabels()?.toList() ?: emptyList()
        val selected = model?.getSortIndex() ?: 0
        val li = LayoutRes2.item_type_filter_layout
        popup = createFilterPopup(3, FilterItemAdapter(context, li, li, labels, 2, selected))
        popup?.showAt(anchor, 0, 10)
    }

    /**
     * The model changes only when the picked index differs from the current one. The analytics
     * label is written even when nothing changed and is read at the model's index after the
     * update.
     */
    private fun applyMediaType(which: Int) {
        if (model?.catalogFilterIndex != which) {
            model?.selectCatalogFilter(which)
            model?.setSyncing(false)
        }
        model?.let { AnalyticsManager.getSendFeedbackData().mShopFilterSelection = it.filterLabels.get(it.catalogFilterIndex) }
    }

    /**
     * The position indexes model.wishlists. A switch happens only for a non-null id that differs
     * from the current one: it sets the id, shows a title built from the display name, reloads and
     * clears syncing. The analytics name is written every time, even when it is null.
     */
    private fun applyWishlist(which: Int) {
        if (context == null) return
        val wishlist = model?.wishlists?.get(which)
        val profileId = wishlist?.id
        val wName = wishlist?.displayName
        if (profileId != null && model?.wishlistId != profileId)
        {
            model?.wishlistId = profileId
            model?.showWishlistTitle(context.getString(StringRes2.users_wishlist, wName))
            model?.triggerReload()
            model?.setSyncing(false)
        }

        AnalyticsManager.getSendFeedbackData().mWishlistProfileSelection = wName
    }

    private fun applyLanguage(which: Int) {
        if (model?.languageIndex != which) {
            model?.selectLanguage(which)
            model?.setSyncing(false)
        }
        model?.let { AnalyticsManager.getSendFeedbackData().mShopLanguageSelection = it.languageArray.get(it.languageIndex) }
    }

    /**
     * Sort changes follow the same only-if-different rule. The label is recorded under the
     * wishlist field during a wishlist search and under the shop field otherwise.
     */
    private fun applySort(which: Int) {
        if (model?.sortIndex != which) {
            model?.applySortOrder(which)
            model?.setSyncing(false)
        }

        model?.let {
            val sortLabel = it.sortLabels.get(it.sortIndex)
            if (it.isWishlistSearch())
                AnalyticsManager.getSendFeedbackData().mWishlistSortSelection = sortLabel
            else
                AnalyticsManager.getSendFeedbackData().mShopSortSelection = sortLabel
        }
    }

    /**
     * The type 1, 2 or 3 picks the apply method for a clicked row. After applying, the click
     * dismisses this.popup, the field the caller assigns to the returned window. The dismiss
     * listener clears that field so the next dropdown can open.
     */
    private fun createFilterPopup(type: Int, adapter: FilterItemAdapter): MenuPopupWindow {
        val popup = MenuPopupWindow.create(context, MenuPopupWindow.Style.MAIN_V5).apply {
            setListMode(true)
        }
        val list = popup.createListView { _, _, position, _ ->
            when (type) {
                1 -> applyMediaType(position)
                2 -> applyLanguage(position)
                3 -> applySort(position)
            }
            this.popup?.dismiss()
        }
        list?.adapter = adapter
        popup.setOnDismissListener { this.popup = null }
        popup.isFocusable = true
        popup.isOutsideTouchable = true
        sizePopupList(list, type)
        return popup
    }

    /**
     * The width comes from filter_dropdown_width, and the sort list (type 3) uses its own width.
     * The height stays WRAP_CONTENT unless the screen is shorter than the max-height dimension.
     * For example, with a max of 800 and a screen of 600, the height is 600; with a screen of
     * 1000, it stays WRAP_CONTENT.
     */
    private fun sizePopupList(list: ListView?, type: Int) {
        if (context == null) return
        val p = list?.layoutParams
        val w = context.resources.getDimension(DimenRes.filter_dropdown_width).toInt()
        p?.width = w
        if (type == 3) p?.width = context.resources.getDimension(DimenRes.filter_dropdown_width_sort_shop).toInt()
        p?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        val maxH = context.resources.getDimension(DimenRes.filter_dropdown_max_height).toInt()
        val screenH = LibraryUtils.getScreenHeight(context, true)
        if (screenH != null && screenH < maxH) p?.height = screenH else p?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        list?.layoutParams = p
        list?.setFocusableInTouchMode(true)
        list?.divider = null
        list?.dividerHeight = 0
    }

    companion object
}
