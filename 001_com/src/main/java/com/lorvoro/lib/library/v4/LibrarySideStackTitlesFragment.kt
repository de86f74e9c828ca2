/*
 * Adapts the stack titles list for use as a side panel. It hides the options menu and the filter
 * type toggle, forces a list view with no header item, and picks one or two columns from the list
 * width. When the side panel is enabled but has no side product, emptySideProduct makes
 * clearCursorView, setupEmptyView and showEmptyView show an author empty state and hide the filter
 * header instead of using the parent behaviour.
 */
package com.lorvoro.lib.library.v4

import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bn.nook.views.EmptyStateView
import com.lorvoro.app.lib.R
import com.lorvoro.lib.library.LibraryConstants

/**
 * Fragment for rendering authors side panel.
 */
class LibrarySideStackTitlesFragment : LibraryStackTitlesFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val root = super.onCreateView(inflater, container, savedInstanceState)
        mFilterHeader.showTypeToggle(false)
        mFilterHeader.setBackgroundResource(R.drawable.filter_bar_secondary_background)
        mFilterHeader.setHighlightTextColor(R.color.nook_v5_copy_color, 0, 0)
        return root
    }

    override fun getItemCountPerPage(viewType: LibraryConstants.ViewType,
                                     mediaType: LibraryConstants.MediaType): Point {
        // With a minimum item width of 320 px, a 600 px list gives 300 <= 320 and so one column,
        // while an 800 px list gives 400 and so two.
        val primaryAuthors = mRecyclerView.width / 2 <=
                resources.getDimensionPixelSize(R.dimen.library_side_item_min_width)

        // One column when half the list width is at most the minimum item width, otherwise two
        return Point(1, if (primaryAuthors) 1 else 2)
    }

    override fun clearCursorView() {
        super.clearCursorView()
        // The isAdded check keeps the view setup from running on a detached fragment, and the
        // progress spinner is hidden so it does not stay over the empty state.
        if (isAdded && emptySideProduct()) {
            setupEmptyView()
            mProgressView.visibility = View.GONE
        }
    }

    override fun setupEmptyView() {
        if (emptySideProduct()) {
            mEmptyView.setCategory(EmptyStateView.EmptyStateCategory.AUTHOR)
            mEmptyView.visibility = View.VISIBLE
            mFilterHeader.visibility = View.GONE
        } else {
            super.setupEmptyView()
        }
    }

    override fun showEmptyView(): Boolean {
        if (emptySideProduct()) {
            return true
        }
        return super.showEmptyView()

    }

    override fun getViewTypeValue(): LibraryConstants.ViewType {
        return LibraryConstants.ViewType.LIST
    }

    override fun isHeaderItemNeeded(): Boolean {
        return false
    }

    override fun updateFilterHeader(sortType: LibraryConstants.SortType?) {
        // A null sort type leaves the current header text unchanged.
        if (sortType == null) {
            return
        }
        mFilterHeader.setTitleText(mViewModel.headerTitle, " by ", sortType.toString())
    }

    fun emptySideProduct(): Boolean {
        val viewModel: LibraryViewModel = mViewModel as LibraryViewModel
        // A null LiveData value counts as disabled, and the cast fails if the view model is not a
        // LibraryViewModel.
        return (viewModel.getSidePanelEnable().value == true
                && viewModel.sideProduct == null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
