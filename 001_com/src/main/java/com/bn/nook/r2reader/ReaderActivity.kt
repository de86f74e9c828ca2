package com.bn.nook.r2reader

import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.ListView
import app.contents.BookmarksListAdapter
import app.model2.PageItem
import app.reader.spread.SpreadAdapter
import app.reader.ui.PageLoadTask
import com.bn.nook.r2reader.view.VisualToC
import app.layout.ReadingDirection
import toc.VisualTocInterface
import app.contents.ChapterListAdapter
import app.contents.NotesEpdRecyclerAdapter
import app.toc.TocEntry
import com.bn.nook.reader.lib.util.ReaderApplication
import items.BookmarkItem
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.AnnotationItem
import com.bn.nook.r2reader.search.AddOnSearchBar
import kotlinx.coroutines.launch
import listeners.SearchListener
import publication.Locator
import com.bn.nook.app.NookApplication
import com.lorvoro.app.lib.R

/**
 * The Readium EPUB reader: the book that ReaderLauncherActivity opened (named by the "bookId" extra),
 * shown by ReaderHostFragment under the reader's tool bar. The screens share the book's
 * ReaderViewModel; its events open the text settings, the search and the contents.
 */
class ReaderActivity : AppCompatActivity() {

    val viewModel: ReaderViewModel by viewModels {
        ReaderViewModelFactory(application as NookApplication, BookReaderContract.fromActivity(this))
    }

    /** The reader's menu panel, while it is open. */
    var readerMenu: android.widget.PopupWindow? = null

    /** The search bar, shown by the menu's search. */
    lateinit var searchView: AddOnSearchBar
        private set

    private val searchListener = object : SearchListener {
        override fun search(query: String) = viewModel.search(query)

        override fun goToLocator(locator: Locator) {
            viewModel.searchIndex = viewModel.bookmarks.value.indexOf(locator)
            readerFragment.openLocator(locator, false)
        }

        override fun next() {
            viewModel.bookmarks.value.getOrNull(viewModel.searchIndex + 1)?.let { goToLocator(it) }
        }

        override fun previous() {
            viewModel.bookmarks.value.getOrNull(viewModel.searchIndex - 1)?.let { goToLocator(it) }
        }

        override fun isFirst(): Boolean = viewModel.searchIndex <= 0

        override fun isLast(): Boolean = viewModel.searchIndex >= viewModel.bookmarks.value.size - 1

        /** The bar's close button closes it. */
        override fun onSearchToggled(visible: Boolean) {
            if (visible) searchView.visibility = View.GONE
        }
    }

    /** The reading screen. */
    val readerFragment: ReaderFragment
        get() = supportFragmentManager.findFragmentByTag(READER_TAG) as ReaderFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader)
        val profileId = app.model.ProfileHelper.getCurrentProfile(contentResolver)?.id ?: 0L
        viewModel.themeProfile.value = reader.preferences.UserPreferences(k2.ReaderSession(this, profileId)).apply { loadSettings() }
        viewModel.fontSizeState.value = viewModel.themeProfile.value?.fontSize
        viewModel.themeId.value = viewModel.themeProfile.value?.backgroundColor
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = viewModel.publication.metadata.title
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.activity_container, ReaderHostFragment(), READER_TAG)
                .commitNow()
        }
        searchView = AddOnSearchBar(this).also { bar ->
            bar.visibility = View.GONE
            bar.listener = searchListener
            (findViewById<View>(R.id.activity_container).parent as ViewGroup).addView(bar)
        }
        viewModel.events.receive(this) { effect -> onEffect(effect) }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { collectSearchResults() }
                launch { collectHasMore() }
            }
        }
    }

    private fun onEffect(effect: ReaderViewModel.ReaderEffect) {
        when (effect) {
            is ReaderViewModel.ReaderEffect.ShowText -> {
                // The search bar opens; a text (a word looked up) is searched at once.
                searchView.visibility = View.VISIBLE
                if (effect.text.isNotEmpty()) searchView.searchBox.setText(effect.text)
            }
            ReaderViewModel.ReaderEffect.ClosePanel -> searchView.visibility = View.GONE
            ReaderViewModel.ReaderEffect.ShowSettings -> TextSettingsDialogFragment().show(supportFragmentManager, SETTINGS_TAG)
            ReaderViewModel.ReaderEffect.ShowMenu -> showContents()
            ReaderViewModel.ReaderEffect.ShowToc -> showVisualToc()
            else -> Unit
        }
    }

    /**
     * Opens the contents panel over the page: the book's chapters (its table of contents), its
     * bookmarks and its highlights and notes, one tab each. A tap on a row goes there.
     */
    private fun showContents() {
        val panel = layoutInflater.inflate(R.layout.readium_contents_panel, null)
        val popup = android.widget.PopupWindow(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        popup.setOnDismissListener { readerMenu = null }
        readerMenu = popup
        val book = viewModel.publication
        fun go(locator: Locator?) {
            locator ?: return
            popup.dismiss()
            readerFragment.openLocator(locator, false)
        }

        val links = mutableListOf<publication.Link>()
        fun addAll(entries: List<publication.Link>): Unit = entries.forEach { links += it; addAll(it.children) }
        addAll(book.tableOfContents)
        val chapters = CopyOnWriteArrayList(links.map { TocEntry(it.title ?: "", book.indexOfHref(it.path) + 1, null) })
        panel.findViewById<RecyclerView>(R.id.table_of_contents_recycler).apply {
            layoutManager = LinearLayoutManager(this@ReaderActivity)
            adapter = ChapterListAdapter(this@ReaderActivity, chapters, ROWS_PER_PAGE).apply {
                setOnItemClickListener { _, _, position, _ -> go(book.locatorFromLink(links[position])) }
                selectPosition(viewModel.indexOf(readerFragment.getNavigator()) + 1)
            }
        }

        val annotations = viewModel.annotationsFlow.value
        val notes = CopyOnWriteArrayList(annotations.map { (annotation, highlight) ->
            val page = book.indexOfHref(highlight.toLocator().href.toString()) + 1
            AnnotationItem(page.toString(), page, highlight.title, annotation.selectedText ?: "", annotation.getNoteText() ?: "",
                annotation.getHighlightColor() ?: "", annotation.lastUpdate, annotation.creationDate, annotation.id.toString())
        })
        panel.findViewById<RecyclerView>(R.id.table_of_notes_recycler).apply {
            layoutManager = LinearLayoutManager(this@ReaderActivity)
            adapter = NotesEpdRecyclerAdapter(this@ReaderActivity, notes, 0, ROWS_PER_PAGE).apply {
                setItemClickListener { _, _, position, _ -> go(annotations[position].second.toLocator()) }
            }
        }

        val bookmarksList = panel.findViewById<ListView>(R.id.bookmarks_list)
        lifecycleScope.launch {
            val stored = withContext(Dispatchers.IO) { ReaderApplication.getCoreContext().bookmarksStorage.load(viewModel.bookKey) }
            val bookmarks = ArrayList(stored.map {
                BookmarkItem(it.pageNumber.toIntOrNull() ?: -1, it.pageNumber, it.title, it.position, it.title, null, it.time, 0, it.title)
            })
            bookmarksList.adapter = BookmarksListAdapter(this@ReaderActivity, bookmarks, 0, 0)
            bookmarksList.setOnItemClickListener { _, _, position, _ ->
                val bookmark = bookmarks[position]
                go((viewModel.initData as? app.reader.BookSession)?.opf?.locatorFromBookmark(bookmark.position, bookmark.pageIndex))
            }
        }

        val lists = listOf(R.id.table_of_contents_recycler, R.id.bookmarks_list, R.id.table_of_notes_recycler).map { panel.findViewById<View>(it) }
        listOf(R.id.cnp_contents_tab, R.id.cnp_bookmarks_tab, R.id.cnp_notes_tab).forEachIndexed { tab, id ->
            panel.findViewById<View>(id).setOnClickListener {
                lists.forEachIndexed { i, list -> list.visibility = if (i == tab) View.VISIBLE else View.GONE }
            }
        }
        popup.showAtLocation(findViewById<View>(R.id.activity_container), android.view.Gravity.NO_GRAVITY, 0, 0)
    }

    /** The visual table of contents, once the tool bar's button has shown it. */
    var visualToc: VisualToC? = null
        private set

    /** A page picked in the visual table of contents (message 950) is the index of a reading order item: the reader goes there. */
    private val visualTocHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what != 950) return
            val book = viewModel.publication
            book.readingOrder.getOrNull(msg.obj as Int)?.let { book.locatorFromLink(it) }?.let { readerFragment.openLocator(it, false) }
        }
    }

    /**
     * Shows the visual table of contents over the page: a tile for each item of the book's reading order,
     * two to a spread, with its thumbnail when one was drawn (a blank tile otherwise), the current one
     * chosen. A blank page before the first puts it on the right of the first spread, as a cover.
     */
    private fun showVisualToc() {
        val book = viewModel.publication
        // The navigator draws the thumbnails of the pages it shows under the book's id (BookSession.thumbnailId).
        val thumbnailId = viewModel.bookKey
        val pages = ArrayList<PageItem>()
        pages += PageItem()
        book.readingOrder.indices.forEach { index ->
            pages += PageItem().apply {
                page = index
                thumb = viewModel.getThumbnailFile(thumbnailId, index + 1).path
            }
        }
        if (pages.size % 2 != 0) pages += PageItem()
        val container = findViewById<View>(R.id.activity_container)
        val layout = object : VisualTocInterface {
            override fun getPages(): List<PageItem> = pages

            override fun getPageItems(): List<PageItem> = pages

            override fun getPageIndex(): Int = viewModel.indexOf(readerFragment.getNavigator())

            override fun getPageSize(): Point = Point(container.width, container.height)

            override fun getScreenSize(): Point = Point(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)

            override fun getOrientation(): Int = resources.configuration.orientation

            override fun getReadingDirection(): ReadingDirection =
                if (book.metadata.readingProgression == "rtl") ReadingDirection.rightToLeft else ReadingDirection.leftToRight

            override fun enqueue(task: PageLoadTask) {
                lifecycleScope.launch(Dispatchers.IO) {
                    task.run()
                    task.createMessage(0)?.sendToTarget()
                }
            }
        }
        val grid = visualToc ?: VisualToC(this, null).also {
            it.setBackgroundColor(android.graphics.Color.WHITE)
            findViewById<ViewGroup>(R.id.visual_toc).addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            visualToc = it
        }
        grid.visualTocInterface = layout
        grid.setupSpread(pages, visualTocHandler, layout.getOrientation())
        grid.adapter = SpreadAdapter(this, pages, true, layout)
        grid.show(layout.getOrientation())
    }

    /** The reader agreed to go to the position synced from a newer app: it opens there. */
    fun onHigherVersionConfirmed() {
        viewModel.locatorLiveData.value?.let { readerFragment.openLocator(it, false) }
    }

    /** Hides the tool bar, which the reader shows again with a tap. */
    fun hideChrome() {
        supportActionBar?.hide()
    }

    companion object {
        const val READER_TAG = "reader"
        const val SETTINGS_TAG = "text_settings"

        /** The rows of a page of the contents panel's lists on e-paper screens. */
        private const val ROWS_PER_PAGE = 6
    }
}
