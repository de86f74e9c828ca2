/*
 * Shows a title stack in a side panel as a list, with a compact filter bar and no options menu.
 * When the author filter is active (see isAuthorFilterActive), clearing the adapter, the
 * empty-state check and the empty-state display all switch to an author-specific empty view and
 * hide the filter bar and progress indicator. Otherwise they defer to the base stack fragment.
 */
package com.lorvoro.lib.library.alltitles

import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import com.bn.nook.views.EmptyStateView
import com.lorvoro.lib.library.LibrarySection
import com.lorvoro.lib.library.LibrarySortType
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.app.lib.R.dimen as DimenRes
import com.lorvoro.app.lib.R.color as ColorRes
import com.lorvoro.app.lib.R.drawable as DrawableRes2
import com.lorvoro.app.lib.R.id as IdRes2

class ShelfSideStackFragment : LibraryStackTitlesFragment()
{

    companion object

    override fun clearAdapter()
    {
        super.clearAdapter()
        // This only acts while the fragment is attached. In author mode the empty view replaces
        // the list as soon as the list is cleared.
        if (isAdded && isAuthorFilterActive()) {
            showEmptyState()
            progressView.visibility = View.GONE
        }
    }

    @IdRes
    override fun getBaseLayoutId(): Int {
        return IdRes2.library_side_stack_base_layout
    }

    override fun computeItemCounts(
        viewType: LibraryViewType?,
        mediaType: LibrarySection?
    ): Point {
        var rows = 1
        // Half the list width is compared with the minimum side item width. For example, a 600 px
        // list with a 320 px minimum gives 300, so one row; a 700 px list gives 350, so two rows.
        // The result is returned as Point(1, rows).
        val cols: Int = (recyclerView.getWidth() / 2)
       if ((cols <= resources.getDimensionPixelSize(DimenRes.library_side_item_min_width))) {
           rows = 1
        } else {
            rows = 2
        }
        return Point(1, rows)
    }

    override fun showEmptyState() {
        if (isAuthorFilterActive()) {
            emptyView.setCategory(EmptyStateView.EmptyCategory.AUTHOR)
            emptyView.setVisibility(View.VISIBLE)
            filterBar.visibility = View.GONE
        } else {
            super.showEmptyState()
        }
    }

    override fun shouldShowEmptyState(): Boolean {
        // In author mode the empty state is always shown, whatever the base class would decide.
        if (isAuthorFilterActive()) {
            return true
        }
        return super.shouldShowEmptyState()
    }

    override fun getViewType(): LibraryViewType {
        return LibraryViewType.LIST
    }

    override fun applySortSelection(sortType: LibrarySortType?) {
        // A null sort leaves the bar unchanged. Otherwise the title reads as the view model's
        // title, then " by ", then the sort type's string form.
        if (sortType == null) {
            return
        }
        filterBar.setSortTitle(viewModel.getTitle(), " by ", sortType.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val viewRoot: View? = super.onCreateView(inflater, container, savedInstanceState)
        // The filter bar is styled only after super.onCreateView returns: options hidden,
        // side-panel mode, secondary background and copy colour.
        filterBar.setOptionsVisible(false)
        filterBar.setIsSideFragmentFilterBar(true)
        filterBar.setBackgroundResource(DrawableRes2.filter_bar_secondary_background)
        filterBar.setColors(ColorRes.nook_v5_copy_color, 0, 0)
        return viewRoot
    }

    fun isAuthorFilterActive(): Boolean {
        val vm: LibraryViewModel? = viewModel as? LibraryViewModel
        // This is true only when the view model is a LibraryViewModel, its side panel value is
        // exactly true (null counts as false), and no product is selected.
        return (vm != null && true == vm.sidePanel().getValue() && vm.selectedProduct == null)
    }

    protected override fun hasTopDivider():Boolean {
        return true
    }

    protected override fun hasSubHeader():Boolean {
        return false
    }
}
