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

/**
 * The rules the EPUB reader rests on: where a saved position points in the reading order, and the
 * book's navigator preferences kept by EAN.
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
}
