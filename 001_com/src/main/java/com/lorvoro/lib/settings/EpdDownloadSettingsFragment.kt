/*
 * Hosts the download settings inside the EPD paged settings screen, whose footer moves through the
 * list a page at a time. The outer fragment creates one content fragment lazily and updates the
 * footer once its view has been laid out. The content fragment installs an EpdListLayoutManager
 * and turns the footer's next and previous requests into whole-page scrolls, each followed by a
 * full screen refresh.
 */
package com.lorvoro.lib.settings

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bn.nook.widget.EpdListLayoutManager
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.epdcommon.view.PageFooter
import com.lorvoro.app.lib.R.string as StringRes2

class EpdDownloadSettingsFragment : SettingsEpdFragment() {
    override fun getContentFragment(): Fragment {
        // Created once and kept in mFragment, so repeated calls return the same instance.
        if (mFragment == null) {
            mFragment = DownloadSettingsFooterContentFragment()
        }
        return mFragment
    }

    override fun getTitleResourceId(): Int {
        return StringRes2.download_settings_header
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The footer's page count depends on laid-out content, so it is updated now only if layout
        // is already done; otherwise a one-shot listener removes itself and updates after the
        // first layout pass.
        if (view.isLaidOut && !view.isLayoutRequested) {
            updateFooter()
        } else {
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    updateFooter()
                }
            })
        }
    }

    class DownloadSettingsFooterContentFragment : DownloadSettingsFragment(), PageFooter.IPageContent {
        /**
         * Zero-based here; getCurrentPage reports it one-based, so page index 2 shows as page 3.
         */
        private var mCurrentPage = 0
        private var mLayoutManager: EpdListLayoutManager? = null

        override fun getFragmentTitle(): String {
            return getString(StringRes2.download_settings_header)
        }

        override fun onNextPage() {
            // With 4 pages the index stops at 3; with no layout manager the total is 0, the test
            // fails and nothing moves.
            if (mCurrentPage < getTotalPage() - 1) {
                val page = ++mCurrentPage
                if (mLayoutManager != null) {
                    mLayoutManager!!.scrollToPage(page)
                }
                refreshIfNecessary()
            }
        }

        override fun onPrevPage() {

            if (mCurrentPage > 0) {
                val page = --mCurrentPage
                if (mLayoutManager != null) {
                    mLayoutManager!!.scrollToPage(page)
                }
                refreshIfNecessary()
            }
        }

        override fun getCurrentPage(): Int {
            return mCurrentPage + 1
        }

        override fun getTotalPage(): Int {
            return if (mLayoutManager != null) mLayoutManager!!.getPageCount() else 0
        }

        override fun onCreateLayoutManager(): RecyclerView.LayoutManager? {
            mLayoutManager = EpdListLayoutManager()
            return mLayoutManager
        }

        private fun refreshIfNecessary() {
            EpdUtils.fullRefresh(requireActivity().window.decorView)
        }
    }
}
