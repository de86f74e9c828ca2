/*
 * Opens an EPUB zip as a container: the package that META-INF/container.xml names is parsed when
 * the container is built, and if there is none the zip is closed and IllegalArgumentException is
 * thrown. Package keeps the OPF's rendition: meta values and its manifest by id. It takes its
 * table of contents from the manifest's nav document when that has a toc-typed nav, else from the
 * NCX that the spine names or the first item of NCX type. Its spine is the itemrefs whose idref
 * the manifest holds, each titled by the first contents entry that points at its document. Those
 * entries are resolved against the table's source href, so tableOfContents must be assigned before
 * collectTitles runs. Resources are read from the zip under a lock on it, by their path relative
 * to the package folder, and toJSON leaves out the root URLs until setRootUrls gives them.
 */
package org.readium.nook.sdk.android

import org.readium.nook.sdk.android.components.navigation.NavigationElement
import org.readium.nook.sdk.android.components.navigation.NavigationPoint
import org.readium.nook.sdk.android.components.navigation.NavigationTable
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.net.URI
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Stand-in for the SDK's open EPUB file: the package that META-INF/container.xml names is read at
 * once; resources are read from the zip on demand until the container is closed.
 */
class Container internal constructor(val path: String, private val zip: ZipFile) {
    private val nativePtr = nextPtr.incrementAndGet()
    private val defaultPackage: Package?

    init {
        val rootFile = parse("META-INF/container.xml")?.let { firstByName(it, "rootfile")?.getAttribute("full-path") }
        defaultPackage = rootFile?.let { opf -> parse(opf)?.let { Package(this, opf, it) } }
        if (defaultPackage == null) {
            zip.close()
            throw IllegalArgumentException("No package document in $path")
        }
    }

    fun getDefaultPackage(): Package? = defaultPackage

    fun getNativePtr(): Long = nativePtr

    /** The bytes of a zip entry, or null when the entry doesn't exist. */
    fun readEntry(name: String): ByteArray? = synchronized(zip) {
        zip.getEntry(name)?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } }
    }

    internal fun parse(name: String): Element? = readEntry(name)?.let {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        factory.newDocumentBuilder().parse(it.inputStream()).documentElement
    }

    internal fun close() = synchronized(zip) { zip.close() }

    internal companion object {
        private val nextPtr = AtomicLong()

        fun firstByName(root: Element, localName: String): Element? =
            root.getElementsByTagNameNS("*", localName).let { if (it.length > 0) it.item(0) as Element else null }

        fun allByName(root: Element, localName: String): List<Element> =
            root.getElementsByTagNameNS("*", localName).let { list -> (0 until list.length).map { list.item(it) as Element } }

        fun children(node: Node, localName: String): List<Element> =
            (0 until node.childNodes.length).map { node.childNodes.item(it) }
                .filterIsInstance<Element>().filter { it.localName == localName }
    }
}

/** An entry of the package's manifest; its href is relative to the package document's folder. */
class ManifestItem(val id: String, private val href: String, private val mediaType: String, val properties: String) {
    fun getHref(): String = href
    fun getMediaType(): String = mediaType
}

/** An entry of the package's spine (reading order). */
class SpineItem(private val idRef: String, private val href: String, private val properties: String,
                private val title: String?) {
    fun getIdRef(): String = idRef
    fun getHref(): String = href
    fun getTitle(): String? = title

    /** A spine item is fixed layout when its own property or else the package says so. */
    fun isFixedLayout(pkg: Package): Boolean = when {
        properties.contains("rendition:layout-pre-paginated") -> true
        properties.contains("rendition:layout-reflowable") -> false
        else -> pkg.getRenditionLayout() == "pre-paginated"
    }
}

/** Stand-in for the SDK's package: the OPF document of a container. */
class Package internal constructor(private val container: Container, opfPath: String, opf: Element) {
    private val basePath: String = opfPath.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" }
    private val title: String
    private val manifest = LinkedHashMap<String, ManifestItem>()
    private val spine = ArrayList<SpineItem>()
    private val properties = HashMap<String, String>()
    private val pageProgressionDirection: String
    private val tableOfContents: NavigationTable
    private var rootUrl: String? = null
    private var rootUrlMO: String? = null

    init {
        val metadata = Container.firstByName(opf, "metadata")
        title = metadata?.let { Container.firstByName(it, "title")?.textContent?.trim() } ?: ""
        metadata?.let { m ->
            for (meta in Container.allByName(m, "meta")) {
                val property = meta.getAttribute("property")
                if (property.startsWith("rendition:")) properties[property] = meta.textContent.trim()
            }
        }
        for (item in Container.allByName(opf, "item")) {
            manifest[item.getAttribute("id")] = ManifestItem(item.getAttribute("id"), item.getAttribute("href"),
                item.getAttribute("media-type"), item.getAttribute("properties"))
        }
        val spineElement = Container.firstByName(opf, "spine")
        pageProgressionDirection = spineElement?.getAttribute("page-progression-direction") ?: ""
        val toc = readNavigation(spineElement?.getAttribute("toc"))
        tableOfContents = toc
        val titles = HashMap<String, String>()
        collectTitles(toc, titles)
        for (ref in spineElement?.let { Container.children(it, "itemref") } ?: emptyList()) {
            val item = manifest[ref.getAttribute("idref")] ?: continue
            spine.add(SpineItem(item.id, item.getHref(), ref.getAttribute("properties"), titles[item.getHref()]))
        }
    }

    fun getTitle(): String = title
    fun getBasePath(): String = basePath
    fun getSpineItems(): List<SpineItem> = spine
    fun getTableOfContents(): NavigationTable = tableOfContents
    fun getPageProgressionDirection(): String = pageProgressionDirection
    fun getRenditionLayout(): String = properties["rendition:layout"] ?: "reflowable"
    fun getRenditionOrientation(): String = properties["rendition:orientation"] ?: ""
    fun getRenditionSpread(): String = properties["rendition:spread"] ?: "auto"

    fun setRootUrls(rootUrl: String?, rootUrlMO: String?) {
        this.rootUrl = rootUrl
        this.rootUrlMO = rootUrlMO
    }

    fun getSpineItem(idRef: String?): SpineItem? = spine.firstOrNull { it.getIdRef() == idRef }

    /** The manifest item of a path relative to the package folder. */
    fun getManifestItem(relativePath: String?): ManifestItem? = manifest.values.firstOrNull { it.getHref() == relativePath }

    /** The bytes of a resource, by its path relative to the package folder. */
    fun readResource(relativePath: String): ByteArray? = container.readEntry(basePath + relativePath)

    /** The package as the reading system's JavaScript takes it. */
    fun toJSON(): JSONObject {
        val spineItems = JSONArray()
        for (item in spine) {
            spineItems.put(JSONObject().put("href", item.getHref()).put("idref", item.getIdRef())
                .put("rendition_layout", if (item.isFixedLayout(this)) "pre-paginated" else ""))
        }
        return JSONObject()
            .put("rootUrl", rootUrl).put("rootUrlMO", rootUrlMO)
            .put("rendition_layout", getRenditionLayout()).put("rendition_orientation", getRenditionOrientation())
            .put("rendition_spread", getRenditionSpread())
            .put("spine", JSONObject().put("items", spineItems).put("direction", pageProgressionDirection))
            .put("media_overlay", JSONObject().put("smil_models", JSONArray()))
    }

    /** The EPUB 3 navigation document's toc, else the NCX that the spine names. */
    private fun readNavigation(ncxId: String?): NavigationTable {
        manifest.values.firstOrNull { it.properties.split(' ').contains("nav") }?.let { nav ->
            val doc = container.parse(basePath + nav.getHref())
            val tocNav = doc?.let { d -> Container.allByName(d, "nav").firstOrNull { isTocNav(it) } }
            if (tocNav != null) {
                val table = NavigationTable("toc", nav.getHref())
                Container.children(tocNav, "ol").firstOrNull()?.let { addListItems(table, it, nav.getHref()) }
                return table
            }
        }
        val ncx = manifest[ncxId] ?: manifest.values.firstOrNull { it.getMediaType() == "application/x-dtbncx+xml" }
        val table = NavigationTable("toc", ncx?.getHref())
        val doc = ncx?.let { container.parse(basePath + it.getHref()) } ?: return table
        Container.firstByName(doc, "navMap")?.let { addNavPoints(table, it) }
        return table
    }

    private fun isTocNav(nav: Element): Boolean =
        (0 until nav.attributes.length).map { nav.attributes.item(it) }.any { it.localName == "type" && it.nodeValue == "toc" }

    private fun addListItems(parent: NavigationElement, ol: Element, navHref: String) {
        for (li in Container.children(ol, "li")) {
            val link = Container.children(li, "a").firstOrNull() ?: Container.children(li, "span").firstOrNull()
            val point = NavigationPoint(link?.textContent?.trim() ?: "", link?.getAttribute("href") ?: "")
            parent.appendChild(point)
            Container.children(li, "ol").firstOrNull()?.let { addListItems(point, it, navHref) }
        }
    }

    private fun addNavPoints(parent: NavigationElement, node: Element) {
        for (navPoint in Container.children(node, "navPoint")) {
            val label = Container.firstByName(navPoint, "text")?.textContent?.trim() ?: ""
            val src = Container.children(navPoint, "content").firstOrNull()?.getAttribute("src") ?: ""
            val point = NavigationPoint(label, src)
            parent.appendChild(point)
            addNavPoints(point, navPoint)
        }
    }

    /** Titles of the content documents, from the first table of contents entry that points at each. */
    private fun collectTitles(element: NavigationElement, titles: MutableMap<String, String>) {
        for (child in element.getChildren()) {
            if (child is NavigationPoint) {
                val path = resolve(tableOfContents.getSourceHref(), child.getContent().substringBefore('#'))
                titles.putIfAbsent(path, child.getTitle())
            }
            collectTitles(child, titles)
        }
    }

    private fun resolve(base: String?, href: String): String =
        if (base.isNullOrEmpty()) href else URI(base).resolve(href).toString()
}
