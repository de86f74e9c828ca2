/*
 * Keeps the popup's tabs in step with reader state by starting one coroutine per stream in the
 * caller's scope. Each looks up the reader controller, takes one stream from it and passes every
 * emitted value to a handler; a null controller or stream quietly ends just that coroutine.
 */
package app.reader.sidepanel

import androidx.core.app.safeLaunch
import kotlinx.coroutines.CoroutineScope

class ReaderNavigationPopup {

    private inner class LaunchCollectors {

        suspend fun launch(scope: CoroutineScope) {
            // Each stream gets its own launch because collect suspends while the stream stays
            // active, so one shared coroutine would never reach the later collectors.
            scope.safeLaunch {
                val readerViewModel = getReaderController() ?: return@safeLaunch
                val pageList = readerViewModel.getPageList() ?: return@safeLaunch
                pageList.collect { list -> loadBookmarks(list) }
            }

            scope.safeLaunch {
                val readerViewModel = getReaderController() ?: return@safeLaunch
                val readerSettings = readerViewModel.getReaderSettings() ?: return@safeLaunch
                readerSettings.collect { entry -> refreshContents(entry) }
            }

            scope.safeLaunch {
                val readerViewModel = getReaderController() ?: return@safeLaunch
                val highlightsState = readerViewModel.getHighlightsState() ?: return@safeLaunch
                highlightsState.collect { list -> loadNotes(list) }
            }

            scope.safeLaunch {
                val readerViewModel = getReaderController() ?: return@safeLaunch
                val notesFlow = readerViewModel.getNotesFlow() ?: return@safeLaunch
                notesFlow.collect { list -> updateLookupWords(list) }
            }

            scope.safeLaunch {
                val readerViewModel = getReaderController() ?: return@safeLaunch
                val currentPageState = readerViewModel.getCurrentPageState() ?: return@safeLaunch
                currentPageState.collect { pageIndex -> refreshTabs(pageIndex) }
            }
        }

        private suspend fun refreshTabs(pageIndex: Int) {
            // A page index of -1 is skipped, leaving both adapters as they were.
            if (pageIndex == -1) return

            // notifyDataSetChanged rebinds all rows, not just those of the new page; a missing tab
            // or adapter is skipped by the safe calls.
            bookmarksTab?.bookmarksListAdapter?.notifyDataSetChanged()
            contentsTab?.contentListLcdAdapter?.notifyDataSetChanged()
        }
    }
}
