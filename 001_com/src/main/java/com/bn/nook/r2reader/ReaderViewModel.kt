package com.bn.nook.r2reader

import com.bn.nook.cloud.iface.Log
import app.model2.HighlightEntity
import app.reader.BookSession
import app.reader.ui.ActionMenuUtils
import app.display.ReaderCommonUIUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.lrp.Annotation
import app.reader.ReaderInput
import com.bn.nook.app.NookApplication
import com.bn.nook.reader.lib.util.ReaderApplication
import epub.ColumnCount
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.readium.r2.navigator.Navigator
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import publication.Book
import publication.Locator
import reader.preferences.PreferencesController

/**
 * The state of the EPUB reader for one book, shared by the reader's activity and fragments: the book
 * and how it opened, the events between the screens, the page, bookmark and annotation state, and the
 * preferences of its navigator. Bookmarks, highlights and notes go to the app's stores.
 */
class ReaderViewModel(
    application: NookApplication,
    val initData: ReaderInput,
) : AndroidViewModel(application), EpubNavigatorFragment.Listener {

    /** Sends events to the screens; they receive them while started. */
    class EventChannel<T>(private val channel: Channel<T>, private val scope: CoroutineScope) {
        fun send(event: T) {
            scope.launch { channel.send(event) }
        }

        fun receive(lifecycleOwner: LifecycleOwner, callback: (T) -> Unit) {
            lifecycleOwner.lifecycleScope.launch {
                lifecycleOwner.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED) {
                    for (event in channel) callback(event)
                }
            }
        }
    }

    sealed class ReaderEffect {
        object ShowToc : ReaderEffect()
        object ShowMenu : ReaderEffect()
        object ShowSettings : ReaderEffect()
        object ClosePanel : ReaderEffect()
        data class ShowText(val text: String) : ReaderEffect()
    }

    sealed class ReaderState {
        object Empty : ReaderState()
    }

    /** What the reader tells about positions, bookmarks and annotations synced from other devices. */
    sealed class AnnotationNotice {
        data class UnsupportedDeviceNotice(val deviceModel: String) : AnnotationNotice()
        data class UnsupportedModelNotice(val deviceModel: String) : AnnotationNotice()
        object ShowBookmarkFromHigherVersion : AnnotationNotice()
        object ShowBookmarkFromLowerVersionFailed : AnnotationNotice()
        object ShowAnnotationFromHigherVersion : AnnotationNotice()
        object ShowAnnotationFromLowerVersionFailed : AnnotationNotice()
    }

    /** The time the reader opened the book. */
    class ReadingSession(val startTime: Long)

    /**
     * The text settings' choices: the page spread, and what the text settings panel sets, kept in the
     * profile's reader settings ([themeProfile]); a new text size goes to the pages ([fontSizeState]).
     */
    inner class Callbacks : com.bn.nook.reader.lib.interfaces.TextSettingsActionInterface {
        var pageSpread: ColumnCount = ColumnCount.AUTO
            private set

        fun setPageSpread(spread: ColumnCount) {
            pageSpread = spread
        }

        fun isFixedLayout(): Boolean = this@ReaderViewModel.isFixedLayout

        private val settings: reader.preferences.UserPreferences? get() = themeProfile.value

        override fun setFontSize(size: Int) {
            val points = ReaderCommonUIUtils.getFontSize(size)
            settings?.applyTextSettings(fontSize = points)
            fontSizeState.value = points
        }

        override fun setFontFamily(fontId: Int) {
            settings?.applyTextSettings(fontStyle = ReaderCommonUIUtils.getFontDisplayName(fontId))
        }

        override fun setJustification(justification: Int) {
            settings?.applyTextSettings(justification = ReaderCommonUIUtils.textAlignments[justification] as String? ?: "")
        }

        override fun setLineSpacing(lineSpacing: Int) {
            (ReaderCommonUIUtils.textWidths[lineSpacing] as Int?)?.let { settings?.applyTextSettings(lineSpacing = it) }
        }

        override fun setMargin(margin: Int) {
            (ReaderCommonUIUtils.indexMap[margin] as Int?)?.let { settings?.applyTextSettings(marginSize = it) }
        }

        override fun restoreBookSettings(fontSize: Int, justification: Int, fontWeight: String?, fontId: Int, lineSpacing: Int, margin: Int) {
            setFontSize(fontSize)
            setFontFamily(fontId)
            setFontWeight(fontWeight)
            setJustification(justification)
            setLineSpacing(lineSpacing)
            setMargin(margin)
        }

        override fun setBookDefaults() {
            settings?.applyTextSettings(publisherDefaults = !getPublisherDefaultSetting())
        }

        override fun setFontWeight(onOffString: String?) {
            settings?.applyTextSettings(fontWeight = onOffString)
        }

        override fun getDefaultLineSpacing(): Int = settings?.lineSpacing ?: 0

        override fun getDefaultMargin(): Int = settings?.marginSize ?: 0

        override fun getDefaultFontSize(): Double = settings?.fontSize ?: 0.0

        override fun getDefaultFontFamily(): String? = settings?.fontStyle

        override fun getDefaultJustification(): String = settings?.justification ?: ""

        override fun getDefaultFontWeight(): String? = settings?.fontWeight

        override fun getPublisherDefaultSetting(): Boolean = settings?.isPublisherDefaults ?: false

        override fun hasCustomFont(): Boolean = false
    }

    val tag = "ReaderViewModel"
    val logTag: String get() = tag
    val readerInput: ReaderInput get() = initData
    val publication: Book = initData.publication ?: throw IllegalStateException("No book for ${initData.bookId}")
    val bookKey: String get() = initData.bookId
    val isFixedLayout: Boolean get() = publication.metadata.layout == "fixed"
    val isReflowable: Boolean get() = !isFixedLayout
    /** A book of one page only. */
    val isSingleSpread: Boolean get() = publication.readingOrder.size <= 1

    val events = EventChannel(Channel<ReaderEffect>(Channel.BUFFERED), viewModelScope)
    val navigationChannel = EventChannel(Channel<ReaderState>(Channel.BUFFERED), viewModelScope)
    private val notices = MutableLiveData<AnnotationNotice>()
    val tocEvents: LiveData<AnnotationNotice> = notices
    private val cloudLocator = MutableLiveData<Locator>()
    /** The position synced from the cloud, when it differs from the one the book opened at. */
    val locatorLiveData: LiveData<Locator> = cloudLocator

    val callbacks = Callbacks()
    val openables: EpubNavigatorFragment.Options? = null
    /** The editor of the book's navigator preferences. */
    val adapter: PreferencesController<*, *>? = PreferencesController.createEditor(viewModelScope, initData)
    val readingSession: ReadingSession? = ReadingSession(System.currentTimeMillis())
    /** How long the reader has read in this session, in milliseconds. */
    var readingTime: Long = 0
        private set

    private val uiVisibleState = MutableStateFlow(false)
    private val pageTurnState = MutableStateFlow(false)
    private val systemUiState = MutableStateFlow(false)
    val systemUiVisible: StateFlow<Boolean> = systemUiState
    private var pageTurnPending = false
    private val currentPageIndexState = MutableStateFlow(0)
    val selectedPage = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    private val leftFlag = MutableStateFlow(false)
    private val rightFlag = MutableStateFlow(false)
    val textColor = MutableStateFlow<Int?>(null)
    /** The reader theme the pages show: its index in `ReaderThemeUtils.themes`, null before the settings are read. */
    val themeId = MutableStateFlow<Int?>(null)
    /** The reader's text settings of the current profile (theme, text size, margins). */
    val themeProfile = MutableStateFlow<reader.preferences.UserPreferences?>(null)
    /** The text size (in points) that the pages show, null before the reader's settings are read. */
    val fontSizeState = MutableStateFlow<Double?>(null)
    private val accentColor = MutableStateFlow(0)
    val lastReadPromptEnabled = MutableStateFlow<Boolean?>(true)
    private val thumbnailIndexState = MutableStateFlow(-1)
    private val createdThumbnails = mutableSetOf<Int>()
    private var annotationsMigrationAccepted: Boolean? = null
    private var bookmarksMigrationAccepted: Boolean? = null

    /** The book's highlights and notes, each with its place in the book. */
    val annotationsFlow = MutableStateFlow<List<Pair<Annotation, HighlightEntity>>>(emptyList())

    /** The id of the highlight that the reader selected, null when none is. */
    val elapsedTimeState = MutableStateFlow<Long?>(null)

    init {
        // The highlights and notes stored for the book.
        viewModelScope.launch(Dispatchers.IO) {
            val stored = ActionMenuUtils.load(bookKey).mapNotNull { annotation -> entityOf(annotation)?.let { annotation to it } }
            annotationsFlow.update { current ->
                stored.filter { s -> current.none { it.first.id == s.first.id } } + current
            }
        }
    }

    /** The highlight of [annotation] at its locator, or null when it has none. */
    private fun entityOf(annotation: Annotation): HighlightEntity? {
        val locator = annotation.getLocator()?.takeIf { ActionMenuUtils.hasLocator(it) }
            ?.let { Locator.fromJSON(org.json.JSONObject(it)) } ?: return null
        val tint = annotation.getHighlightColor()?.let {
            try { app.display.ReaderThemeUtils.parseColorString(it.removePrefix("#")) } catch (e: IllegalArgumentException) { null }
        } ?: android.graphics.Color.YELLOW
        return HighlightEntity(annotation.id, annotation.creationDate, bookKey, HighlightEntity.Style.HIGHLIGHT, tint,
            locator, annotation.getNoteText() ?: "")
    }

    /** Stores [annotation] (a highlight, or a note on one) and shows it in the book. */
    suspend fun addAnnotation(annotation: Annotation) = withContext(Dispatchers.IO) {
        ActionMenuUtils.store(bookKey, annotation, (initData as? BookSession)?.bookDna)
        val entity = entityOf(annotation) ?: return@withContext
        annotationsFlow.update { current -> current.filter { it.first.id != annotation.id } + (annotation to entity) }
    }

    /** Adds a note with [text] on the text at [locator]. */
    fun createNote(locator: Locator, style: HighlightEntity.Style, color: Int, text: String?, type: Int) = viewModelScope.launch {
        val now = System.currentTimeMillis()
        addAnnotation(
            Annotation(
                locator = locator.toJSON().toString(),
                description = text,
                selectedText = locator.text.highlight,
                spineIndex = locator.locations.position?.toString(),
                creationDate = now,
                lastUpdate = now,
                colorRGB = String.format("#%06X", color and 0xFFFFFF),
            )
        )
    }

    /** The page (from 0) of the navigator's locator. */
    fun indexOf(navigator: Navigator): Int = publication.indexOfHref(navigator.currentLocator.value.href.toString())

    /** The highlight with [id], or null. */
    fun findHighlight(id: Long?): Annotation? = annotationsFlow.value.firstOrNull { it.first.id == id }?.first

    /** Removes the highlight with [id] from the book and the store. */
    fun deleteHighlight(id: Long) {
        val annotation = findHighlight(id) ?: return
        annotationsFlow.update { current -> current.filter { it.first.id != id } }
        viewModelScope.launch(Dispatchers.IO) { ActionMenuUtils.remove(bookKey, annotation) }
    }

    /** Gives the highlight with [id] a new colour and style. */
    fun updateHighlightStyle(id: Long, color: Int, style: HighlightEntity.Style) {
        viewModelScope.launch(Dispatchers.IO) { UpdateHighlightStyleCoroutine(this@ReaderViewModel, id, color, style).invoke() }
    }

    suspend fun setUiVisible(visible: Boolean) = uiVisibleState.emit(visible)

    fun barsVisibleFlow(): Flow<Boolean> = uiVisibleState

    suspend fun emitPageTurnFlag(turning: Boolean) = pageTurnState.emit(turning)

    fun setSystemUiVisible(visible: Boolean) {
        systemUiState.value = visible
    }

    fun setPageTurnPending(pending: Boolean) {
        pageTurnPending = pending
    }

    fun setCurrentPageIndex(index: Int) {
        currentPageIndexState.value = index
    }

    /** Asks the reader to show the page at [index]. */
    fun setCurrentPage(index: Int) {
        selectedPage.tryEmit(index)
    }

    /** The page (from 1) of the reading-order item that [locator] is in, or null. */
    fun getPageNumber(locator: Locator): Int? =
        publication.indexOfHref(locator.href.toString()).takeIf { it >= 0 }?.plus(1)

    fun updateReadingTime(context: Context, startTime: Long) {
        readingTime = System.currentTimeMillis() - startTime
    }

    fun setThemeAccentColor(color: Int) {
        accentColor.value = color
    }

    fun leftFlagFlow(): Flow<Boolean> = leftFlag

    fun rightFlagFlow(): Flow<Boolean> = rightFlag

    /** The left page (or the page) has a bookmark. */
    fun setHighlightAdded(added: Boolean) {
        leftFlag.value = added
    }

    /** The right page has a bookmark. */
    fun setFlag(added: Boolean) {
        rightFlag.value = added
    }

    fun reportAnnotationsMigration(accepted: Boolean) {
        annotationsMigrationAccepted = accepted
    }

    fun markBookmarksMigrated(accepted: Boolean) {
        bookmarksMigrationAccepted = accepted
    }

    // Bookmarks: one per reading-order item, in the app's bookmarks store under the book's EAN.

    private fun positionOf(locator: Locator): String? =
        (initData as? BookSession)?.opf?.buildCfi(locator.href.toString(), null)

    private fun bookmarkAt(locator: Locator): com.lorvoro.lib.nookinterfaces.BookmarksStorage.Bookmark? {
        val position = positionOf(locator) ?: return null
        return ReaderApplication.getCoreContext().bookmarksStorage.load(bookKey).firstOrNull { it.position == position }
    }

    /** True when the page of [locator] has a bookmark. */
    suspend fun containsAnnotation(locator: Locator?, left: Boolean): Boolean = withContext(Dispatchers.IO) {
        locator != null && bookmarkAt(locator) != null
    }

    /** Bookmarks the page of [locator], titled with [text] or its chapter's title. */
    suspend fun saveHighlight(locator: Locator?, left: Boolean, text: String?, locatorJson: String?) = withContext(Dispatchers.IO) {
        locator ?: return@withContext
        val position = positionOf(locator) ?: return@withContext
        val link = publication.linkWithHref(locator.href.toString())
        val title = text?.take(80) ?: link?.let { publication.titleOf(it) } ?: publication.metadata.title
        // The store takes the position before the title (BookmarksStorageImpl.add).
        ReaderApplication.getCoreContext().bookmarksStorage.add(
            bookKey, position, title, getPageNumber(locator)?.toString() ?: "", (initData as? BookSession)?.bookDna ?: 0,
        )
        if (left) setHighlightAdded(true) else setFlag(true)
    }

    /** Removes the bookmark of the page of [locator]. */
    suspend fun saveAnnotation(locator: Locator?, left: Boolean) = withContext(Dispatchers.IO) {
        locator ?: return@withContext
        val position = positionOf(locator) ?: return@withContext
        ReaderApplication.getCoreContext().bookmarksStorage.remove(bookKey, position)
        if (left) setHighlightAdded(false) else setFlag(false)
    }

    // Two pages side by side (fixed layout): the page at the navigator and the one after it.

    /** The locator of the left page the navigator shows. */
    fun findSpineItemAt(navigator: Navigator): Locator? = navigator.currentLocator.value

    /** The locator of the page after the one the navigator shows, or null at the end. */
    fun resolveNextPage(navigator: Navigator): Locator? {
        val index = publication.indexOfHref(navigator.currentLocator.value.href.toString())
        return publication.readingOrder.getOrNull(index + 1)?.toLocator(index + 1)
    }

    private val pageCount = MutableStateFlow(publication.positions().size)
    val pageCountState: StateFlow<Int> = pageCount

    /** Counts the book's pages again. */
    fun refreshProductPages() {
        pageCount.value = publication.positions().size
    }

    /**
     * Reads the position synced from the cloud; when it is in another place than the book opened at,
     * the reader offers to go there ([locatorLiveData]).
     */
    fun kickoffCloudLrpFetch(activity: Activity, pageCount: Int) {
        val session = initData as? BookSession ?: return
        viewModelScope.launch(Dispatchers.IO) {
            val point = ReaderApplication.getCoreContext().lastReadingPointStorage.load(bookKey, session.filePath)
            val synced = session.opf.locatorFromBookmark(point.syncedReadingPoint, null) ?: return@launch
            val opened = session.initialLocation
            if (opened == null || publication.indexOfHref(opened.href.toString()) != publication.indexOfHref(synced.href.toString())) {
                cloudLocator.postValue(synced)
            }
        }
    }

    // Page thumbnails of fixed-layout books, kept in the cache folder.

    private fun thumbnailFolder(thumbnailId: String): File = File(getApplication<NookApplication>().cacheDir, "thumbnails/$thumbnailId")

    /** The index of the first page without a thumbnail. */
    fun getFirstThumbnailIndex(thumbnailId: String, count: Int): Int =
        (0 until count).firstOrNull { !getThumbnailFile(thumbnailId, it + 1).exists() } ?: count

    fun setThumbnailIndex(index: Int) {
        thumbnailIndexState.value = index
    }

    fun thumbnailIndexFlow(): Flow<Int> = thumbnailIndexState

    fun getThumbnailFile(thumbnailId: String, index: Int): File = File(thumbnailFolder(thumbnailId), "$index.png")

    fun markThumbnailCreated(index: Int) {
        createdThumbnails += index
    }

    /** Draws [webView] into the thumbnail of page [index] and goes on to the next page. */
    fun createThumbnail(activity: Activity?, webView: android.view.View?, index: Int) {
        val session = initData as? BookSession ?: return
        if (activity == null || webView == null || webView.width <= 0 || webView.height <= 0) return
        val bitmap = Bitmap.createBitmap(webView.width / 4, webView.height / 4, Bitmap.Config.RGB_565)
        Canvas(bitmap).apply { scale(0.25f, 0.25f); webView.draw(this) }
        val file = getThumbnailFile(session.thumbnailId, index)
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 90, it) }
        markThumbnailCreated(index - 1)
        setThumbnailIndex(index)
    }

    /** A reading-order item of the book, with its link when there is one at that index. */
    class ReadingOrderItem(val index: Int, val link: publication.Link?)

    /** Where pages load the book's resources from. */
    object BaseUrl {
        fun resolve(href: String): String = navigator.BaseUrlHolder.PUBLICATION_URL + href.removePrefix("/")
    }

    val baseUrl = BaseUrl

    /** The reading-order item of page [page] (pages of fixed-layout books are reading-order items). */
    fun findReadingOrderItem(page: Int): ReadingOrderItem = ReadingOrderItem(page, publication.readingOrder.getOrNull(page))

    /** The index of page [page] in the reading order. */
    fun findPageIndex(page: Int): Int = page

    // Search in the book's text: the matches found (the search bar's results), and whether the
    // search is still running.

    private val searchResults = MutableStateFlow<List<Locator>>(emptyList())
    val bookmarks: StateFlow<List<Locator>> = searchResults
    private val searching = MutableStateFlow(false)
    val pdpPrompt: StateFlow<Boolean> = searching

    /** The match of the search that the reader is at, -1 before one is shown. */
    var searchIndex: Int = -1

    private var searchJob: Job? = null

    /** Finds [query] in the book; the matches come in [bookmarks]. */
    fun search(query: String) {
        searchIndex = -1
        searching.value = true
        searchJob?.cancel()
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            val found = publication.search(query)
            ensureActive()
            searchResults.value = found
            searching.value = false
        }
    }

    /** The annotation of [highlight] with its place in the reading order. */
    fun resolveAnnotation(input: Annotation, highlight: HighlightEntity): HighlightEntity {
        val locator = input.getLocator()?.let { Locator.fromJSON(org.json.JSONObject(it)) } ?: return highlight
        val index = publication.indexOfHref(locator.href.toString())
        return HighlightEntity(highlight.id, highlight.creation ?: 0, highlight.bookId, highlight.style, highlight.tint,
            locator.copyWithLocations(position = index), highlight.annotation)
    }

    private class UpdateHighlightStyleCoroutine(
        private val viewModel: ReaderViewModel,
        private val id: Long,
        private val color: Int,
        private val style: HighlightEntity.Style,
    ) {
        suspend fun invoke() {
            try {
                // The loop does not stop at the first match, so every entry carrying this id is
                // updated.
                for ((highlight, annotation) in viewModel.annotationsFlow.value) {
                    if (highlight.id != id) {
                        continue
                    }
                    // Highlights without a locator get their href and position resolved first
                    if (!ActionMenuUtils.hasLocator(
                            highlight.getLocator()
                        )
                    ) {
                        viewModel.resolveAnnotation(highlight, annotation)
                            .toLocator().let { locator ->
                                highlight.setHref(locator.href.toString())
                                locator.locations.position?.let {
                                    highlight.setPosition(
                                        it.toString()
                                    )
                                }
                            }
                    }
                    // Masking with 0xFFFFFF drops the alpha byte so the string is always six hex
                    // digits, e.g. 0xFF336699 becomes "#336699".
                    val format = String.format("#%06X", 0xFFFFFF and color)
                    highlight.setColor(ReaderCommonUIUtils.toHexColor(format))
                    annotation.style = style
                    annotation.tint = color
                }
                // Runs on the main dispatcher, after all entries have been updated.
                withContext(Dispatchers.Main) {
                    com.bn.nook.r2reader.AnnotationListResetLambda(viewModel)(this)
                }
                // first() throws if no entry has this id; the catch below only logs it.
                val highlight =
                    viewModel.annotationsFlow.value.first { it.first.id == id }
                val annotationUIHelper = viewModel.initData
                // bookDna stays null unless initData is a BookSession.
                val bookDna =
                    if (annotationUIHelper is BookSession) {
                        annotationUIHelper.bookDna
                    } else {
                        null
                    }
                ActionMenuUtils.applyStyle(
                    viewModel.bookKey,
                    highlight.first,
                    bookDna
                )
            } catch (e: Exception) {
                // Any failure is only logged; entries already changed in the loop keep their new
                // color and style.
                Log.d(
                    viewModel.tag,
                    "updateHighlightStyle error: ${e.message}"
                )
            }
        }
    }
}
