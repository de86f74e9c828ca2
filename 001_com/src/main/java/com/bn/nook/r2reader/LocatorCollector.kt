/*
 * Turns each locator from an EPUB navigator fragment into page numbers for the footer, the shared
 * BookState and reading-speed tracking. Separately, collectLocators feeds pageNumber2 indexes to
 * LocatorEmitter for navigation. The fragment's pageCount field holds the last page seen, and it
 * is compared with the new page before it is overwritten.
 */
package com.bn.nook.r2reader

import androidx.fragment.app.activityViewModels
import com.bn.nook.cloud.iface.Log
import kotlinx.coroutines.flow.FlowCollector
import com.lorvoro.app.lib.R.string as ReaderStrings
import sk.i_2
import sk.o_2
import reader.state.BookState

internal suspend fun ReaderActivity.collectLocators() {
    viewModel.pageNumber2.collect(LocatorEmitter(this))
}

class LocatorCollector(
    private val fragment: EpubNavigatorFragment,
    private val publication: o_2,
) : FlowCollector<i_2> {

    override suspend fun emit(value: i_2) {
        onLocatorChanged(value)
    }

    private suspend fun onLocatorChanged(it: i_2) {
        val viewModel: ReaderViewModel by fragment.activityViewModels()

        fragment.bindTitleFor(viewModel, it)

        var pageNum: Int? = null
        val previousPageNum = fragment.pageCount
        // With fixed layout the page is found by searching the view model's locations; otherwise
        // it comes from the locator itself.
        if (viewModel.isFixedLayout) {
            pageNum = viewModel.findLocationIndex(it)
        } else {
            pageNum = it.g().g()
        }
        Log.d(
            "NookEpubNavigatorFragment",
            "currentLocator : pageNum = $pageNum previousPageNum $previousPageNum"
        )
        val context = fragment.requireContext()
        val pageStr = context.resources.getString(
            ReaderStrings.accessibility_nav_text_of_between_page_numbers
        )

        // The total is the size of the publication's r() list for fixed layout and the spine count
        // otherwise.
        val pageCount = if (viewModel.isFixedLayout) {
            publication.r().size
        } else {
            fragment.spines.size
        }
        val bookState = BookState.getInstance()
        bookState.setTotalPageCountValue(pageCount)

        // A null page is stored as 0.
        BookState.getInstance().setCurrentPageNumber(pageNum ?: 0)

        val pageInfoString = pageNum.toString() + " " + pageStr + " " + pageCount
        fragment.pageInfo?.setText(pageInfoString)
        // Integer division truncates the percentage, so page 7 of 30 shows 23%.
        fragment.progressInfo?.setText(((pageNum ?: 0) * 100 / pageCount).toString() + "%")

        // moved forward from the previous page: restart reading speed calculation
        if (pageNum != null && fragment.pageCount in 1 until pageNum) {
            fragment.onReadingSpeedChanged(true)
            viewModel.resetReadingSpeedStart()
            viewModel.startReadingSpeedCal()
        } else if (pageNum == fragment.pageCount) {
            fragment.onReadingSpeedChanged(false)
        }

        // This must come after the comparison above, which reads the previous value.
        fragment.pageCount = pageNum ?: 0
        if (viewModel.isReflowable) {
            val spineIndex = pageNum ?: 0
            viewModel.setSpineIndexState(spineIndex)
            // The tracker gets the spine index plus one, so index 0 becomes position 1.
            fragment.getPositionTracker().setPosition(spineIndex + 1)
        }


        fragment.updateFooterModeOf()
    }
}
