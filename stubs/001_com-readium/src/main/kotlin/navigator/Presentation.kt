// Stand-in for the Readium navigator's view model: the book, its layout, the settings that the
// reader's preferences give with the navigator's defaults, and the state of the pages shown.
package navigator

import android.app.Application
import android.content.res.Configuration
import androidx.lifecycle.AndroidViewModel
import app.layout.PageLayout
import epub.ColumnCount
import epub.EpubPreferences
import epub.Spread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.epub.EpubSettings
import publication.Book

/** Whether the navigator shows two pages side by side. */
enum class SpreadMode { AUTO, OFF, ON }

/** The direction pages turn in. */
enum class ReadingProgression { LTR, RTL }

/** The settings the navigator uses where neither the reader nor the book sets one. */
class NavigatorSettings(
    val fontSize: Double = 1.0,
    val scroll: Boolean = false,
    val spread: Spread = Spread.AUTO,
)

open class Presentation(
    application: Application,
    val publication: Book,
    val config: EpubNavigatorFragment.Configuration,
    initialPreferences: EpubPreferences,
    val layout: PageLayout,
    val errorListener: EpubNavigatorFragment.ErrorListener?,
    val defaults: NavigatorSettings,
    val server: BaseUrlHolder,
    val isEpd: Boolean,
) : AndroidViewModel(application) {

    private val settingsState = MutableStateFlow(settingsOf(initialPreferences))
    val settings: StateFlow<EpubSettings> = settingsState.asStateFlow()

    private val scrollState = MutableStateFlow(settingsState.value.scroll)
    val scrollMode: StateFlow<Boolean> = scrollState.asStateFlow()

    val readingProgression: ReadingProgression
        get() = if (publication.metadata.readingProgression == "rtl") ReadingProgression.RTL else ReadingProgression.LTR

    val spreadMode: SpreadMode
        get() = when (settingsState.value.spread) {
            Spread.NEVER -> SpreadMode.OFF
            Spread.ALWAYS -> SpreadMode.ON
            Spread.AUTO -> SpreadMode.AUTO
        }

    /** What the page information shows (0 the page number). */
    var pageInfoMode: Int = 0

    private val pageInfoState = MutableStateFlow(false)
    val pageInfoVisible: StateFlow<Boolean> = pageInfoState.asStateFlow()

    private val pageScrollingState = MutableStateFlow(false)
    val pageScrolling: StateFlow<Boolean> = pageScrollingState.asStateFlow()

    private val endOfBookState = MutableStateFlow(false)
    val endOfBookShown: StateFlow<Boolean> = endOfBookState.asStateFlow()

    private val pageNumberState = MutableStateFlow(1)
    val currentPageNumber: StateFlow<Int> = pageNumberState.asStateFlow()

    fun submitPreferences(preferences: EpubPreferences) {
        settingsState.value = settingsOf(preferences)
        scrollState.value = settingsState.value.scroll
    }

    private fun settingsOf(preferences: EpubPreferences) = EpubSettings(
        fontSize = preferences.fontSize ?: defaults.fontSize,
        fontFamily = preferences.fontFamily,
        theme = preferences.theme ?: epub.Theme.LIGHT,
        textColor = preferences.textColor,
        backgroundColor = preferences.backgroundColor,
        spread = preferences.spread ?: defaults.spread,
        columnCount = preferences.columnCount ?: ColumnCount.AUTO,
        scroll = preferences.scroll ?: defaults.scroll,
    )

    /** Two pages show side by side in landscape when spreads are on, or by default on wide screens. */
    open fun shouldShowTwoPages(orientation: Int): Boolean = when (spreadMode) {
        SpreadMode.OFF -> false
        SpreadMode.ON -> true
        SpreadMode.AUTO -> orientation == Configuration.ORIENTATION_LANDSCAPE && layout == PageLayout.FIXED
    }

    fun isDualPage(orientation: Int): Boolean = shouldShowTwoPages(orientation)

    fun setPageInfoVisible(visible: Boolean, mode: Int) {
        pageInfoMode = mode
        pageInfoState.value = visible
    }

    fun setPageScrolling(scrolling: Boolean) {
        pageScrollingState.value = scrolling
    }

    fun setEndOfBookShown(shown: Boolean) {
        endOfBookState.value = shown
    }

    fun setCurrentPageNumber(number: Int) {
        pageNumberState.value = number
    }
}
