package com.bn.nook.r2reader

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import epub.EpubPreferences
import epub.Theme
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reader.preferences.DataStorePreferencesSource
import app.contents.BookmarksListAdapter
import app.contents.ChapterListAdapter
import app.toc.TocEntry
import items.BookmarkItem
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The rules the EPUB reader rests on: where a saved position points in the reading order, the
 * book's navigator preferences kept by EAN, and the rows of the contents panel that a page marks.
 */
@RunWith(RobolectricTestRunner::class)
class ReadiumRulesTest {

    @Test
    fun positionsMapToTheReadingOrderAndBack() {
        val resolver = SpineLocatorResolver.parse2(ReadiumReaderTest.makeEpub("rules.epub").path)!!
        val cfi = resolver.buildCfi("/OEBPS/ch2.xhtml", null)
        assertEquals("epubcfi(/6/4)", cfi)
        assertEquals("/OEBPS/ch2.xhtml", resolver.locatorFromBookmark(cfi, null)!!.href.toString())
        assertEquals("/OEBPS/ch1.xhtml", resolver.locatorFromPageNumber(0)!!.href.toString())
        // A position past the reading order, a page past it, an unknown document: nothing.
        assertNull(resolver.locatorFromBookmark("epubcfi(/6/40)", null))
        assertNull(resolver.locatorFromPageNumber(2))
        assertNull(resolver.buildCfi("/OEBPS/missing.xhtml", null))
        // A file that is no EPUB has no reading order.
        val notEpub = File(RuntimeEnvironment.getApplication().filesDir, "plain.epub").apply { writeText("plain text") }
        assertNull(SpineLocatorResolver.parse2(notEpub.path))
    }

    @Test
    fun navigatorPreferencesAreKeptPerBook() = runBlocking {
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val store = PreferenceDataStoreFactory.create(scope = scope) {
            File(RuntimeEnvironment.getApplication().filesDir, "navigator-test.preferences_pb")
        }
        val source = DataStorePreferencesSource(store, scope)
        source.createPreferencesManager("9781").updatePreferences(EpubPreferences(fontSize = 1.5, theme = Theme.DARK))

        val again = source.createPreferencesManager("9781").preferences.value
        assertEquals(1.5, again.fontSize!!, 0.0)
        assertEquals(Theme.DARK, again.theme)
        assertNull(source.createPreferencesManager("9782").preferences.value.fontSize)
    }

    @Test
    fun aPageMarksItsChapterAndItsBookmark() {
        val context = RuntimeEnvironment.getApplication()
        val chapters = CopyOnWriteArrayList(listOf(TocEntry("One", 1, null), TocEntry("Two", 3, null), TocEntry("Three", 5, null)))
        val contents = ChapterListAdapter(context, chapters, 2)
        assertEquals(1, contents.selectPosition(4))
        assertEquals(listOf(false, true, false), chapters.map { it.isCurrent })
        assertEquals(2, contents.selectPosition(5))
        assertEquals(listOf(false, false, true), chapters.map { it.isCurrent })
        assertEquals(2, contents.paginationTotalPage)

        fun at(page: Int) = BookmarkItem(page, "$page", null, "p$page", null, null, 0, 0, null)
        val bookmarks = BookmarksListAdapter(context, arrayListOf(at(2), at(5), at(5), at(9)), 0, 0)
        // The first bookmark of the page itself, else the last one before it; none before the first.
        assertEquals(1, bookmarks.findPositionOfPage(5))
        assertEquals(2, bookmarks.findPositionOfPage(7))
        assertEquals(-1, bookmarks.findPositionOfPage(1))
    }
}
