/*
 * Shows the archived part of the library inside LibraryActivity, using the activity-wide
 * LibraryViewModel with the ARCHIVED titles type. Media and sort selections are forwarded to that
 * view model, and its values are mirrored into the filter bar text, with only three sort orders
 * offered. An empty list first widens the media filter to ALL, and only then is the archive empty
 * state shown. A profile-switch broadcast, registered in onCreate and unregistered in onDestroy,
 * also resets the media filter to ALL.
 */
package com.lorvoro.lib.library.alltitles

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.lifecycle.ViewModelProvider
import app.library.base.LibraryBaseFragment
import app.library.base.LibraryDataSource
import com.lorvoro.lib.library.model.LibraryBaseViewModel
import com.bn.nook.util.ActivityHelper
import com.bn.nook.views.EmptyStateView
import com.lorvoro.lib.library.LibrarySection as MediaType
import com.lorvoro.lib.library.LibrarySortType as SortOrder
import com.lorvoro.app.lib.R.id as ViewIds

class LibraryArchiveFragment : LibraryBaseFragment() {

    /**
     * Clicking the header schedules the "more" popup on the activity's library fragment; nothing
     * happens if the host is not a LibraryActivity.
     */
    override fun getHeaderClickListener(): View.OnClickListener {
        return View.OnClickListener {
            (activity as? LibraryActivity)?.libraryFragment?.scheduleMorePopup()
        }
    }

    override fun getTouchListener(): View.OnTouchListener? {
        return (activity as? LibraryActivity)?.touchListener
    }

    /**
     * Returns whatever media types the view model currently holds, which can be null before any
     * result is loaded.
     */
    override fun getMediaTypeOptions(): List<MediaType>? {
        return viewModel.getMediaTypes().value
    }

    override fun getSortTypeOptions(): List<SortOrder> {
        return sortTypes
    }

    private var profileSwitchReceiver: BroadcastReceiver? = null

    /**
     * Builds the text from media type, "by" and sort type, using an empty string for a null value.
     */
    private fun updateFilterBar(mediaType: MediaType?, sortType: SortOrder?) {
        filterBar.setFilterText(mediaType?.toString() ?: "", "by", sortType?.toString() ?: "")
    }

    /**
     * Pairs the new media type with the sort type the view model already holds for the archive.
     */
    override fun setMediaType(mediaType: MediaType) {
        updateFilterBar(mediaType, viewModel?.getSortTypeLive(titlesType)?.value)
    }

    override fun setSortType(sortType: SortOrder) {
        // Only the sort orders offered in the archive are accepted; anything else falls back to most recent
        if (sortTypes.contains(sortType)) {
            updateFilterBar(viewModel?.getMediaTypeLive(titlesType)?.value, sortType)
        } else {
            viewModel?.setSortType(SortOrder.MOST_RECENT, titlesType)
        }
    }

    /**
     * Answers by asking the view model to select the media type and returning its Boolean result,
     * or false without a view model.
     */
    override fun isMediaTypeVisible(item: MediaType): Boolean {
        return viewModel?.setMediaType(item, titlesType) ?: false
    }

    override fun trySetSortType(sortType: SortOrder?): Boolean {
        return viewModel?.setSortType(sortType, titlesType) ?: false
    }

    @IdRes
    override fun getBaseLayoutId(): Int {
        return ViewIds.library_archive_base_layout
    }

    /**
     * With ALL already selected, the archive empty state is shown, and clicking it leaves archive
     * mode; otherwise the filter is first widened to ALL.
     */
    override fun showEmptyState() {
        if (MediaType.ALL == viewModel?.getMediaTypeLive(titlesType)?.value) {
            emptyView?.setOnEmptyStateClickListener {
                (activity as? LibraryActivity)?.setArchiveMode(false)
            }
            emptyView.setCategory(EmptyStateView.EmptyCategory.ARCHIVE)
            emptyView?.visibility = View.VISIBLE
        } else {
            viewModel.setMediaType(MediaType.ALL, titlesType)
        }
    }

    override fun getTitlesType(): LibraryBaseViewModel.TitlesType {
        return LibraryBaseViewModel.TitlesType.ARCHIVED
    }

    override fun hasBottomDivider(): Boolean {
        return (activity as? LibraryActivity)?.hasActiveFilters() ?: false
    }

    /**
     * Scoped to the activity, so the view model is shared with other fragments of the same
     * activity; null when not attached.
     */
    override fun createViewModel(): LibraryDataSource? {
        return activity?.let {
            ViewModelProvider(it)[LibraryViewModel::class.java]
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enables the controller from the base fragment.
        controller.isEnabled = true

        val filter = IntentFilter("com.bn.nook.intent.ACTION_PROFILE_SWITCHED")
        profileSwitchReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // After a profile switch the archive goes back to showing all media types.
                viewModel?.setMediaType(MediaType.ALL, titlesType)
            }
        }
        ActivityHelper.registerReceiver(activity, profileSwitchReceiver, filter)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; resetting the field to null keeps a second call
        // from unregistering again.
        if (null != profileSwitchReceiver) {
            activity?.unregisterReceiver(profileSwitchReceiver)
            profileSwitchReceiver = null
        }
    }

    override fun hasSubHeader(): Boolean {
        return false
    }

    companion object {
        /**
         * The only sort orders the archive accepts; setSortType replaces any other with
         * MOST_RECENT.
         */
        private val sortTypes = listOf(SortOrder.MOST_RECENT, SortOrder.TITLE, SortOrder.AUTHOR)
    }
}
