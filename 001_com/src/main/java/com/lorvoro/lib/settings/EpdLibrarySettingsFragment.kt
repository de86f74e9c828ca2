/*
 * Shows the library settings in the EPD paged settings screen as exactly two pages. The first page
 * starts at adapter position 0 and the second right after the placeholder preference, which is
 * looked up again on every resume. The footer's next and previous requests move between these two
 * start positions and then fully refresh the screen.
 */
package com.lorvoro.lib.settings

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceGroup
import com.bn.nook.widget.CustomLinearLayoutManager
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.epdcommon.view.PageFooter
import com.lorvoro.app.lib.R.string as StringRes2

class EpdLibrarySettingsFragment : SettingsEpdFragment() {
    override fun getContentFragment(): Fragment {
        if (mFragment == null) {
            mFragment = LibrarySettingsFooterContentFragment()
        }
        return mFragment
    }

    override fun getTitleResourceId(): Int {
        return StringRes2.library_setting_title
    }

    class LibrarySettingsFooterContentFragment : LibrarySettingsFragment(), PageFooter.IPageContent {
        private var mCurrentPage = 0
        /**
         * Adapter position where each page begins; index 1 stays 0 until onResume finds the
         * placeholder.
         */
        private val mPageStart = arrayOf(0, 0)

        override fun getFragmentTitle(): String {
            return getString(StringRes2.library_setting_title)
        }

        override fun onNextPage() {
            if (mCurrentPage < mPageStart.size - 1) {
                val layoutManager = listView.layoutManager
                // Scrolling happens only with a CustomLinearLayoutManager; with any other manager
                // the page index still changes and the refresh still runs.
                val cdLayoutManager = if (layoutManager is CustomLinearLayoutManager) layoutManager else null
                cdLayoutManager?.scrollToPositionWithOffset(mPageStart[++mCurrentPage], 0)
                refreshIfNecessary()
            }
        }

        override fun onPrevPage() {
            if (mCurrentPage > 0) {
                val layoutManager = listView.layoutManager
                val cdLayoutManager = if (layoutManager is CustomLinearLayoutManager) layoutManager else null
                cdLayoutManager?.scrollToPositionWithOffset(mPageStart[--mCurrentPage], 0)
                refreshIfNecessary()
            }
        }

        override fun getCurrentPage(): Int {
            return mCurrentPage + 1
        }

        override fun getTotalPage(): Int {
            return mPageStart.size
        }

        private fun refreshIfNecessary() {
            EpdUtils.fullRefresh(activity!!.window.decorView)
        }

        override fun onResume() {
            super.onResume()

            val listAdapter = listView.adapter
            val adapter =  if (listAdapter is PreferenceGroup.PreferencePositionCallback) listAdapter else null
            // Without an adapter that reports positions, the second start keeps its last value;
            // otherwise a placeholder at position 6 puts page two's first row at 7, which
            // onNextPage scrolls to the top with offset 0.
            if (adapter != null) {
                // The second page begins right after the placeholder preference
                mPageStart[1] = adapter.getPreferenceAdapterPosition("epd_dummy_preference") + 1
            }
        }
    }
}
