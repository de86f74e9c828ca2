/*
 * Shows search results as a single strip rather than a paged list. Paging and the pagination
 * footer are off, only the final loadMore reaches the base, and item size comes from itemsPerPage.
 * Two booleans from the arguments bundle steer what is shown: emptyHidden hides the empty view and
 * the list, and resultsFlag turns a general error into count-label text. updateResultsLayout fills
 * the count label with the host's match-count text and toggles the list, label and more button.
 * setEmptyShown mirrors its flag into the view model's synced mark.
 */
package com.lorvoro.lib.shop.V2

import android.database.Cursor
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.KidsMode
import com.bn.nook.cloud.iface.Log
import com.bn.nook.views.EmptyStateView
import com.bn.nook.widget.CustomGridLayoutManager
import com.bn.nook.widget.CustomLinearLayoutManager
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.app.lib.R.dimen as DimenRes
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.string as StringRes2

class HorizontalResultsV2Fragment : BaseResultV2Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(hasMixResult: Boolean, hasLibrarySearchResult: Boolean): Bundle {
            val bundle = Bundle()
            bundle.putBoolean("hasMixResult", hasMixResult)
            bundle.putBoolean("hasLibrarySearchResult", hasLibrarySearchResult)
            return bundle
        }
    }

    init {
        // Set at construction, so it is already in place when any lifecycle callback reads it.
        defaultViewType = LibraryViewType.HORIZONTAL_LIST
    }

    override fun setupViews() {
        topFrameContent?.setPadding(0, 0, 0, 0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = getArguments()
        // Missing arguments or missing keys make both flags false.
        resultsFlag = arguments?.getBoolean("hasMixResult") ?: false
        emptyHidden = arguments?.getBoolean("hasLibrarySearchResult") ?: false
        // Here and below, visibility 0 is View.VISIBLE and 8 is View.GONE.
        countLabel?.setVisibility(0)
        largeProgress?.setVisibility(8)
        countLabel?.setVisibility(0)
    }

    override fun setItemWidth(itemWidth: Int) {
        // The given itemWidth is ignored; layout comes from itemsPerPage.
        adapter?.setItemSize(itemsPerPage, 4, 0)
    }

    override fun onSearchDone() {
    }

    override fun supportsPaging(): Boolean {
        return false
    }

    override fun onEmptyHook() {
        moreButton?.setVisibility(0)
    }

    override fun retryFetch() {
        updateResultsLayout()
        moreButton?.setVisibility(0)
    }

    override fun setEmptyShown(shown: Boolean) {
        if (shown) {
            countLabel?.setVisibility(8)
            viewModel?.markDataSynced(true)
        } else {
            countLabel?.setVisibility(0)
            viewModel?.markDataSynced(false)
        }
        super.setEmptyShown(shown)
    }

    override fun loadMore(isEnd: Boolean) {
        // Only the final load, with isEnd true, is passed to the base class; any other load
        // request is dropped.
        if (isEnd) {
            super.loadMore(true)
        }
    }

    override fun updatePaginationFooter() {
    }

    override fun createLayoutManager(spanCount: Int): RecyclerView.LayoutManager {
        // EPD devices get a grid with spanCount columns. Other devices get a horizontal
        // (orientation 0), non-reversed linear layout.
        return if (EpdUtils.isEpdDevice()) {
            CustomGridLayoutManager(getContext(), spanCount)
        } else {
            CustomLinearLayoutManager(getContext(), 0, false)
        }
    }

    override fun getExtraSpacing(): Int {
        // EPD devices take the spacing from a dimension resource; other devices use a fixed 40.
        return if (EpdUtils.isEpdDevice()) {
            getResources().getDimensionPixelSize(DimenRes.suggestion_gutter_left)
        } else {
            40
        }
    }

    override fun showEmptyState() {
        // When emptyHidden is false, the empty view keeps its visibility, loses its description
        // and takes the current category. When it is true, the view is hidden.
        if (!emptyHidden) {
            emptyStateView?.setEmptyDescription(null)
            emptyStateView?.setCategory(getEmptyCategory())
            return
        }
        emptyStateView?.setVisibility(8)
    }

    override fun showGeneralError() {
        // With mixed results present, the error goes into the count label as text and the empty
        // view is hidden. Otherwise the more button is hidden and the empty view switches to
        // GENERAL_ERROR.
        if (resultsFlag) {
            countLabel?.setText(StringRes2.bookstore_empty_state_general_error)
            emptyStateView?.setVisibility(8)
            return
        }
        moreButton?.setVisibility(8)
        emptyStateView?.setCategory(EmptyStateView.EmptyStateCategory.GENERAL_ERROR)
    }

    override fun showLoading() {
    }

    override fun onLoadComplete() {
        viewModel?.resetSearch()
    }

    override fun handleCursorResult(cursor: Cursor?) {
        super.handleCursorResult(cursor)
        // A null or zero-row cursor calls setEmptyShown(false), which shows the count label and
        // marks the data as not synced. It then hides the more button if it is visible.
        if (cursor == null || cursor.getCount() == 0) {
            setEmptyShown(false)
            if (moreButton?.getVisibility() == 0) {
                moreButton?.setVisibility(8)
            }
        }
    }

    override fun initViews() {
        countLabel = rootView?.findViewById<TextView>(IdRes2.search_shop_title)
        largeProgress?.setVisibility(8)
        countLabel?.setVisibility(0)
    }

    override fun updateResultsLayout() {
        var spannableStringBuilder: SpannableStringBuilder? = null
        // Returns early when there is no context, because getString below needs one.
        if (context == null) {
            return
        }
        val matchLabel = this.getString(StringRes2.shop_search_results_match) + " "
        val activity = getActivity()
        // Under any other host the builder stays null, so the final setText clears the label.
        if (activity is ShopMainV2Activity) {
            spannableStringBuilder =
                activity.getMatchCountText(
                    matchLabel,
                    viewModel?.getResultCount() ?: 0
                )
        }
        Log.d(
            "HorizontalResultsV2Fragment",
            "shopSearchResultTitle: " + spannableStringBuilder + " emptyHidden: " + emptyHidden + " resultsFlag: " + resultsFlag
        )
        val wishlist = viewModel?.getCurrentWishlist()
        // A restricted wishlist in kids mode hides the list, title and button, and skips the
        // rest.
        if (wishlist != null && wishlist.isRestricted() && !KidsMode.canOpenContent(getActivity())) {
            recyclerView?.setVisibility(8)
            countLabel?.setVisibility(8)
            moreButton?.setVisibility(8)
            return
        }
        // The list is visible only when emptyHidden is false and the host is not a
        // MixedResultsV2Activity showing annotation results. The safe cast yields null for any
        // other host, which counts as not showing them.
        if (!emptyHidden &&
            (getActivity() as? MixedResultsV2Activity)?.annotationResultsShown != true
        ) {
            recyclerView?.setVisibility(0)
        } else {
            recyclerView?.setVisibility(8)
        }
        // With the list gone, the label's bottom padding is set to zero and the other three sides
        // are kept.
        if (recyclerView?.getVisibility() == 8) {
            countLabel?.setPadding(
                countLabel?.getPaddingLeft() ?: 0,
                countLabel?.getPaddingTop() ?: 0,
                countLabel?.getPaddingRight() ?: 0,
                0
            )
        }
        countLabel?.setVisibility(0)
        moreButton?.setVisibility(0)
        countLabel?.setText(spannableStringBuilder)
    }

    override fun onEmptyStateClick() {
        if (getActivity() == null) {
            return
        }
        // Nothing happens unless the current search result carries an extra. A ShopMainV2Activity
        // host then reruns its intent query, passing whether it is a GlobalResultsActivity. The
        // host activity finishes whatever its type.
        val listCargo = viewModel?.getSearchResultLiveData()?.getValue()?.extra
        if (listCargo != null) {
            val fromGlobalResults = getActivity() is GlobalResultsActivity
            val activity = getActivity()
            if (activity is ShopMainV2Activity) {
                activity.runIntentQuery(fromGlobalResults)
            }
            getActivity()?.finish()
        }
    }
}
