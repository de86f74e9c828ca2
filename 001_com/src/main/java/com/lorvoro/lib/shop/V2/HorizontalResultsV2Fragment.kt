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
        fun buildArguments(hasMixResult: Boolean, hasLibrarySearchResult: Boolean): Bundle {
            val bundle = Bundle()
            bundle.putBoolean("hasMixResult", hasMixResult)
            bundle.putBoolean("hasLibrarySearchResult", hasLibrarySearchResult)
            return bundle
        }
    }

    init {
        // Set at construction so the default view type is in place before the base class uses it.
        mDefaultViewType = LibraryViewType.HORIZONTAL_LIST
    }

    override fun setupViews() {
        mFrameTopContent?.setPadding(0, 0, 0, 0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = getArguments()
        // Missing arguments count as false.
        mHasMixResult = arguments?.getBoolean("hasMixResult") ?: false
        mHasLibrarySearchResult = arguments?.getBoolean("hasLibrarySearchResult") ?: false
        // 0 is View.VISIBLE and 8 is View.GONE throughout this class.
        mSearchTitle?.setVisibility(0)
        mLargeProgress?.setVisibility(8)
        mSearchTitle?.setVisibility(0)
    }

    override fun setItemWidth(itemWidth: Int) {
        // The given itemWidth is ignored; layout comes from mItemsPerPage.
        mAdapter?.updateItemLayout(mItemsPerPage, 4, 0)
    }

    override fun onSearchDone() {
    }

    override fun supportsPaging(): Boolean {
        return false
    }

    override fun onEmptyHook() {
        mMoreButton?.setVisibility(0)
    }

    override fun retryFetch() {
        updateResultsLayout()
        mMoreButton?.setVisibility(0)
    }

    override fun setEmptyShown(shown: Boolean) {
        // Hiding the title goes together with marking the data synced, and showing it with
        // unmarking.
        if (shown) {
            mSearchTitle?.setVisibility(8)
            mViewModel?.markDataSynced(true)
        } else {
            mSearchTitle?.setVisibility(0)
            mViewModel?.markDataSynced(false)
        }
        super.setEmptyShown(shown)
    }

    override fun loadMore(isEnd: Boolean) {
        // With paging off, only the end request reaches the base class.
        if (isEnd) {
            super.loadMore(true)
        }
    }

    override fun updatePaginationFooter() {
    }

    override fun createLayoutManager(spanCount: Int): RecyclerView.LayoutManager {
        // EPD devices get a grid with spanCount columns. Other devices get a single horizontal row
        // (orientation 0).
        return if (EpdUtils.isEpdDevice()) {
            CustomGridLayoutManager(getContext(), spanCount)
        } else {
            CustomLinearLayoutManager(getContext(), 0, false)
        }
    }

    override fun getExtraSpacing(): Int {
        return if (EpdUtils.isEpdDevice()) {
            getResources().getDimensionPixelSize(DimenRes.suggestion_gutter_left)
        } else {
            // Fixed value, not read from a dimension resource.
            40
        }
    }

    override fun showEmptyState() {
        // When library results exist, the empty view is hidden instead of showing the empty
        // category.
        if (!mHasLibrarySearchResult) {
            mEmptyStateView?.setEmptyDescription(null)
            mEmptyStateView?.setCategory(getEmptyCategory())
            return
        }
        mEmptyStateView?.setVisibility(8)
    }

    override fun showGeneralError() {
        // With mixed results, the error goes into the title and the empty view is hidden.
        if (mHasMixResult) {
            mSearchTitle?.setText(StringRes2.bookstore_empty_state_general_error)
            mEmptyStateView?.setVisibility(8)
            return
        }
        mMoreButton?.setVisibility(8)
        mEmptyStateView?.setCategory(EmptyStateView.EmptyCategory.GENERAL_ERROR)
    }

    override fun showLoading() {
    }

    override fun onLoadComplete() {
        mViewModel?.resetSearch()
    }

    override fun handleCursorResult(cursor: Cursor?) {
        super.handleCursorResult(cursor)
        // A null or empty cursor keeps the title shown and hides the more button.
        if (cursor == null || cursor.getCount() == 0) {
            setEmptyShown(false)
            if (mMoreButton?.getVisibility() == 0) {
                mMoreButton?.setVisibility(8)
            }
        }
    }

    override fun initViews() {
        mSearchTitle = mRootView?.findViewById<TextView>(IdRes2.search_shop_title)
        mLargeProgress?.setVisibility(8)
        mSearchTitle?.setVisibility(0)
    }

    override fun updateResultsLayout() {
        var spannableStringBuilder: SpannableStringBuilder? = null
        // Without a context getString cannot resolve, so nothing is updated.
        if (context == null) {
            return
        }
        val matchLabel = this.getString(StringRes2.shop_search_results_match) + " "
        val activity = getActivity()
        // Match text is built only in ShopMainV2Activity; elsewhere the title is set to null text.
        if (activity is ShopMainV2Activity) {
            spannableStringBuilder =
                activity.getMatchCountText(
                    matchLabel,
                    mViewModel?.getResultCount() ?: 0
                )
        }
        Log.d(
            "HorizontalResultsV2Fragment",
            "shopSearchResultTitle: " + spannableStringBuilder + " mHasLibrarySearchResult: " + mHasLibrarySearchResult + " mHasMixResult: " + mHasMixResult
        )
        val wishlist = mViewModel?.getCurrentWishlist()
        // A restricted wishlist outside kids mode hides the list, title and button, and skips the
        // rest.
        if (wishlist != null && wishlist.isRestricted() && !KidsMode.isEnabled(getActivity())) {
            mRecyclerView?.setVisibility(8)
            mSearchTitle?.setVisibility(8)
            mMoreButton?.setVisibility(8)
            return
        }
        // The list shows only when there are no library results and annotation results are not
        // showing. Any other activity type counts as not showing.
        if (!mHasLibrarySearchResult &&
            (getActivity() as? MixedResultsV2Activity)?.annotationResultsShown != true
        ) {
            mRecyclerView?.setVisibility(0)
        } else {
            mRecyclerView?.setVisibility(8)
        }
        // With the list gone, the title's bottom padding is set to zero.
        if (mRecyclerView?.getVisibility() == 8) {
            mSearchTitle?.setPadding(
                mSearchTitle?.getPaddingLeft() ?: 0,
                mSearchTitle?.getPaddingTop() ?: 0,
                mSearchTitle?.getPaddingRight() ?: 0,
                0
            )
        }
        mSearchTitle?.setVisibility(0)
        mMoreButton?.setVisibility(0)
        mSearchTitle?.setText(spannableStringBuilder)
    }

    override fun finishIfDone() {
        if (getActivity() == null) {
            return
        }
        val listCargo = mViewModel?.getSearchResultLiveData()?.getValue()?.extra
        // The activity finishes only when the search result carries an extra.
        if (listCargo != null) {
            // Checked before runIntentQuery, while the current activity is still known.
            val fromGlobalResults = getActivity() is GlobalResultsActivity
            val activity = getActivity()
            if (activity is ShopMainV2Activity) {
                activity.runIntentQuery(fromGlobalResults)
            }
            getActivity()?.finish()
        }
    }
}
