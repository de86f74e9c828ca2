// Stand-in for the Readium navigator's EPUB fragment: a pager with one WebView page per resource of
// the reading order, served from the book by the navigator's server. It keeps the current locator
// (the resource in the reading order, and how far into it), moves to locators and page by page,
// holds the decorations drawn over the text and the reader's selection, and applies the reader's
// preferences to its pages.
package org.readium.r2.navigator.epub

import android.graphics.Color
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStateAtLeast
import app.layout.PageLayout
import common.ResourceUrl
import decoration.AnnotationMarkStyle
import epub.EpubPreferences
import fragmentfactory.FragmentFactoryProxy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import navigator.BaseUrlHolder
import navigator.NavigatorSettings
import navigator.Presentation
import navigator.ReadingProgression
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.R2BasicWebView
import org.readium.r2.navigator.SelectableNavigator
import org.readium.r2.navigator.Selection
import org.readium.r2.navigator.pager.R2EpubPageFragment
import org.readium.r2.navigator.pager.R2PagerAdapter
import org.readium.r2.navigator.pager.R2ViewPager
import org.readium.r2.navigator.preferences.Configurable
import publication.Book
import publication.Link
import publication.Locator
import kotlin.reflect.KClass

open class EpubNavigatorFragment(
    val publication: Book,
    initialLocator: Locator?,
    readingOrder: List<Link>?,
    private val initialPreferences: EpubPreferences,
    val listener: Listener?,
    val options: Options?,
    val layout: PageLayout,
    val defaults: NavigatorSettings,
    val config: Configuration,
) : Fragment(), DecorableNavigator, SelectableNavigator, Configurable<EpubSettings, EpubPreferences> {

    /** What the host hears from the navigator. */
    interface Listener : ErrorListener {
        fun onExternalLinkActivated(url: String) {}

        override fun onLoadError(url: String, error: Exception) {}
    }

    /** A resource of the book that failed to load. */
    interface ErrorListener {
        fun onLoadError(url: String, error: Exception)
    }

    /** Options of how the navigator starts. */
    class Options(val readingOrder: List<Link>? = null)

    class Configuration(configure: (Configuration) -> Unit = {}) {
        /** The pages keep clear of the display cutout. */
        var shouldApplyInsetsPadding: Boolean = true

        /** The app's assets (patterns of paths) that pages may load. */
        val servedAssets = mutableListOf<String>()

        /** How each decoration style is drawn. */
        val decorationTemplates = DecorationTemplates()

        var selectionActionModeCallback: ActionMode.Callback? = null

        var disableSelectionWhenProtected: Boolean = true

        val fontFamilyDeclarations = mutableListOf<FontFamilyDeclaration>()

        fun addFontFamilyDeclaration(family: String, build: FontFamilyDeclarationBuilder.() -> Unit) {
            fontFamilyDeclarations += FontFamilyDeclarationBuilder(family).apply(build).build()
        }

        fun serverAssets(): List<String> = servedAssets

        fun serverOption(): Boolean = disableSelectionWhenProtected

        init {
            configure(this)
        }
    }

    /**
     * DecorationTemplates starts empty in this stub, so a decoration whose style class has no
     * template set goes to the page without an "element" (see drawDecorations). Readium's
     * configuration instead starts with templates for its own highlight and underline styles.
     */
    class DecorationTemplates {
        private val templates = mutableMapOf<KClass<*>, AnnotationMarkStyle>()

        operator fun set(style: KClass<*>, template: AnnotationMarkStyle) {
            templates[style] = template
        }

        operator fun get(style: KClass<*>): AnnotationMarkStyle? = templates[style]
    }

    open val navigatorViewModel: Presentation by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val application = requireActivity().application
                return Presentation(
                    application, publication, config, initialPreferences, layout, null, defaults,
                    BaseUrlHolder(application, publication, config.servedAssets, config.disableSelectionWhenProtected) { _, _ -> },
                    false,
                ) as T
            }
        }
    }

    val readingOrder: List<Link> = readingOrder ?: publication.readingOrder

    /** The pages of the pager: one per resource. */
    val pageResources: List<R2PagerAdapter.PageResource> by lazy {
        // Every resource gets a reflowable page in this stub, whatever the layout parameter says,
        // and createFragmentFactory always passes PageLayout.REFLOWABLE. Readium's navigator shows
        // a fixed-layout publication on fixed-layout pages.
        this.readingOrder.map { link ->
            R2PagerAdapter.PageResource.EpubReflowable(
                link, ResourceUrl.fromString(navigatorViewModel.server.urlOf(link))!!, this.readingOrder.size,
            )
        }
    }

    lateinit var resourcePager: R2ViewPager
        private set

    /** The pager position the navigator last showed. */
    var currentPagerPosition: Int = 0
        private set

    /** The page fragment shown. */
    val currentFragment: R2EpubPageFragment?
        get() = (resourcePager.adapter as? R2PagerAdapter)?.currentFragment as? R2EpubPageFragment

    private val initialLocator: Locator? = initialLocator

    private val locatorState = MutableStateFlow(
        initialLocator ?: this.readingOrder.firstOrNull()?.toLocator(0)
            ?: throw IllegalArgumentException("The book has no reading order")
    )
    override val currentLocator: StateFlow<Locator> = locatorState.asStateFlow()

    private val pageTurns = MutableSharedFlow<Locator>(extraBufferCapacity = 16)

    /** The locators the reader turned to, one per turn. */
    val events: Flow<Locator> = pageTurns

    private val decorations = mutableMapOf<String, List<Decoration>>()

    /** Told of the reader's selection in the pages as it changes (null when there is none). */
    var selectionListener: ((Selection?) -> Unit)? = null

    val settings: StateFlow<EpubSettings> get() = navigatorViewModel.settings

    /** The preferences last submitted. */
    var preferences: EpubPreferences = initialPreferences
        private set

    val webViewListener: R2BasicWebView.Listener = object : R2BasicWebView.Listener {
        override fun onResourceLoaded(webView: R2BasicWebView, link: Link) {
            applyPreferences(webView)
            decorations.forEach { (group, list) -> drawDecorations(webView, group, list) }
        }

        override fun onPageChanged(webView: R2BasicWebView, page: Int, totalPages: Int) {
            notifyCurrentLocation()
        }

        override fun onSelectionChanged(webView: R2BasicWebView) {
            selectionListener?.invoke(webView.selection)
        }

        override fun onPageEnded(end: Boolean) {
            if (end) goToResource(resourcePager.currentItem + 1, false, 0.0) else goToResource(resourcePager.currentItem - 1, false, 1.0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = createNavigatorView(inflater, container)
        resourcePager = createPager()
        resourcePager.id = View.generateViewId()
        resourcePager.readingProgressionRtl = navigatorViewModel.readingProgression == ReadingProgression.RTL
        (view as ViewGroup).addView(resourcePager, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        resourcePager.adapter = createPagerAdapter(childFragmentManager, pageResources)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        restoreLocator(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("locator", currentLocator.value)
    }

    /** Goes to the saved locator, else the initial one, once the view is started. */
    open fun restoreLocator(savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.withStateAtLeast(Lifecycle.State.STARTED) {
                val saved = savedInstanceState?.getParcelable<Locator>("locator")
                go(saved ?: initialLocator ?: currentLocator.value)
            }
        }
    }

    open fun createNavigatorView(inflater: LayoutInflater, group: ViewGroup?): View = FrameLayout(inflater.context)

    open fun createPager(): R2ViewPager = R2ViewPager(requireContext())

    open fun createPagerAdapter(fm: FragmentManager, resources: List<R2PagerAdapter.PageResource>): R2PagerAdapter =
        R2PagerAdapter(fm, resources)

    /** A page key or volume key turns the page. */
    open fun onKeyNavigation(animated: Boolean, userInitiated: Boolean): Boolean = goForward(animated)

    /** True when the navigator took the back press. */
    open fun handleBackPress(): Boolean = false

    override fun go(locator: Locator, animated: Boolean): Boolean {
        val index = publication.indexOfHref(locator.href.toString())
        if (index < 0 || !::resourcePager.isInitialized) return false
        val located = locator.copyWithLocations(
            position = index,
            totalProgression = (index + (locator.locations.progression ?: 0.0)) / readingOrder.size,
        )
        (resourcePager.adapter as? R2PagerAdapter)?.setPendingLocator(index, located)
        if (resourcePager.currentItem == index) {
            currentFragment?.webView()?.goToProgression(locator.locations.progression ?: 0.0)
        }
        resourcePager.setCurrentItem(index, animated)
        currentPagerPosition = index
        updateLocation(located, true)
        return true
    }

    /** Goes to a resource of the book by its href. */
    fun go(href: String): Boolean = publication.linkWithHref(href)?.toLocator()?.let { go(it) } ?: false

    override fun goForward(animated: Boolean): Boolean {
        val webView = currentFragment?.webView()
        if (webView != null && webView.currentItem + 1 < webView.numPages) {
            webView.scrollRight(animated)
            return true
        }
        return goToResource(resourcePager.currentItem + 1, animated, 0.0)
    }

    override fun goBackward(animated: Boolean): Boolean {
        val webView = currentFragment?.webView()
        if (webView != null && webView.currentItem > 0) {
            webView.scrollLeft(animated)
            return true
        }
        return goToResource(resourcePager.currentItem - 1, animated, 1.0)
    }

    private fun goToResource(index: Int, animated: Boolean, progression: Double): Boolean {
        if (index !in readingOrder.indices) return false
        val locator = readingOrder[index].toLocator(index)!!.copyWithLocations(progression = progression)
        return go(locator, animated)
    }

    /** The pager shows the page at [position]. */
    fun onPageChanged(position: Int) {
        currentPagerPosition = position
    }

    /** Reads where the pages are and updates the current locator. */
    fun notifyCurrentLocation() {
        if (!::resourcePager.isInitialized) return
        val index = resourcePager.currentItem
        val link = readingOrder.getOrNull(index) ?: return
        val progression = currentFragment?.webView()?.progression ?: currentLocator.value.locations.progression ?: 0.0
        val locator = link.toLocator(index)!!.copyWithLocations(
            progression = progression,
            totalProgression = (index + progression) / readingOrder.size,
        )
        val current = currentLocator.value
        if (publication.indexOfHref(current.href.toString()) != index || current.locations.progression != progression) {
            updateLocation(locator, true)
        }
    }

    /** Sets the current locator; a turn of the page is announced on [events]. */
    fun updateLocation(locator: Locator, pageTurn: Boolean) {
        locatorState.value = locator
        if (pageTurn) pageTurns.tryEmit(locator)
    }

    /** Rebuilds the pages, at the same position. */
    fun refreshResourcePager() {
        val item = resourcePager.currentItem
        resourcePager.adapter = createPagerAdapter(childFragmentManager, pageResources)
        resourcePager.setCurrentItem(item, false)
    }

    override suspend fun applyDecorations(decorations: List<Decoration>, group: String) {
        this.decorations[group] = decorations
        currentFragment?.webView()?.let { drawDecorations(it, group, decorations) }
    }

    /** The decorations of [group]. */
    fun decorations(group: String): List<Decoration> = decorations[group] ?: emptyList()

    private fun drawDecorations(webView: R2BasicWebView, group: String, list: List<Decoration>) {
        val link = webView.link ?: return
        val json = JSONArray()
        list.filter { Book.normalize(it.locator.href.toString()) == Book.normalize(link.href) }.forEach { decoration ->
            val template = config.decorationTemplates[decoration.style::class]
            json.put(JSONObject().apply {
                put("id", decoration.id)
                put("locator", decoration.locator.toJSON())
                template?.let { put("element", it.toMarkHtml(decoration)) }
            })
        }
        webView.evaluateJavascript("readium.applyDecorations(${JSONObject.quote(group)}, $json);", null)
    }

    override suspend fun currentSelection(): Selection? {
        val selection = currentFragment?.webView()?.selection ?: return null
        val index = publication.indexOfHref(selection.locator.href.toString())
        return Selection(selection.locator.copyWithLocations(position = index), selection.rect)
    }

    override fun clearSelection() {
        currentFragment?.webView()?.clearSelection()
    }

    override fun submitPreferences(preferences: EpubPreferences) {
        this.preferences = preferences
        navigatorViewModel.submitPreferences(preferences)
        val adapter = if (::resourcePager.isInitialized) resourcePager.adapter as? R2PagerAdapter else null
        (adapter?.currentFragment as? R2EpubPageFragment)?.webView()?.let { applyPreferences(it) }
    }

    /** Shows the page with the settings: the text size, colours, font and theme. */
    fun applyPreferences(webView: R2BasicWebView) {
        val settings = navigatorViewModel.settings.value
        webView.settings.textZoom = (settings.fontSize * 100).toInt()
        val background = settings.backgroundColor ?: when (settings.theme) {
            epub.Theme.LIGHT -> Color.WHITE
            epub.Theme.DARK -> Color.BLACK
            epub.Theme.SEPIA -> Color.rgb(0xFA, 0xF4, 0xE8)
        }
        webView.setBackgroundColor(background)
        val style = JSONObject().apply {
            put("--USER__fontSize", "${(settings.fontSize * 100).toInt()}%")
            put("--USER__backgroundColor", String.format("#%06X", background and 0xFFFFFF))
            settings.textColor?.let { put("--USER__textColor", String.format("#%06X", it and 0xFFFFFF)) }
            settings.fontFamily?.let { put("--USER__fontFamily", it) }
        }
        webView.evaluateJavascript("readium.setProperties($style);", null)
    }

    companion object {
        /** The URL pages load a served asset of the app from. */
        fun fromAssetPath(path: String): String? = BaseUrlHolder.ASSETS_URL + path

        fun createFragmentFactory(
            publication: Book,
            initialLocator: Locator? = null,
            listener: Listener? = null,
            configuration: Configuration = Configuration(),
            initialPreferences: EpubPreferences = EpubPreferences(),
        ): FragmentFactory = FragmentFactoryProxy(EpubNavigatorFragment::class.java) {
            EpubNavigatorFragment(
                publication, initialLocator, null, initialPreferences, listener, null,
                PageLayout.REFLOWABLE, NavigatorSettings(), configuration,
            )
        }

        /** A factory for a navigator restored without a book: it is not built. */
        fun createDummyFactory(): FragmentFactory = object : FragmentFactory() {
            // Here a navigator that Android restores comes back as a plain, empty Fragment.
            // Readium's dummy factory instead builds an EpubNavigatorFragment over a placeholder
            // publication.
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (Class.forName(className, false, classLoader).let { EpubNavigatorFragment::class.java.isAssignableFrom(it) }) Fragment()
                else super.instantiate(classLoader, className)
        }
    }
}
