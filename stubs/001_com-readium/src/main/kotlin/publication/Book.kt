// Stand-in for the Readium toolkit's publication model: a book's manifest (metadata, reading order,
// table of contents), the resources of its container, its services, and the search in its text.
package publication

import java.io.File
import java.util.zip.ZipFile
import kotlin.reflect.KClass

class Book(
    val manifest: Manifest,
    private val services: List<Service> = emptyList(),
    private val container: Container? = null,
    /** True when a content protection holds the book's resources and could not unlock them. */
    val isRestricted: Boolean = false,
) {
    val metadata: Metadata get() = manifest.metadata

    val readingOrder: List<Link> get() = manifest.readingOrder

    val tableOfContents: List<Link> get() = manifest.tableOfContents

    /** The printed book's pages, titled with their labels. */
    val pageList: List<Link> get() = manifest.pageList

    /** A component that a parser attaches to a book (cover, positions, search, ...). */
    interface Service

    fun <T : Service> findServices(serviceType: KClass<T>): List<T> =
        services.filterIsInstance(serviceType.java)

    /** The reading-order item of an href (leading slash and #fragment optional), or null. */
    fun linkWithHref(href: String): Link? {
        val path = normalize(href)
        return readingOrder.firstOrNull { normalize(it.href) == path }
    }

    /** The index in the reading order of an href, or -1. */
    fun indexOfHref(href: String): Int = linkWithHref(href)?.let { readingOrder.indexOf(it) } ?: -1

    /** A locator at the place [link] points to, or null when it is not in the reading order. */
    fun locatorFromLink(link: Link): Locator? {
        val index = indexOfHref(link.href)
        if (index < 0) return null
        return Link(link.href, readingOrder[index].mediaType, link.title).toLocator(index)
    }

    /** The bytes of a resource of the book, null when it has none at that href or is restricted. */
    fun read(href: String): ByteArray? = if (isRestricted) null else container?.read(normalize(href))

    /** A locator at the start of each reading-order item, positions counted from 0. */
    fun positions(): List<Locator> = readingOrder.mapIndexedNotNull { index, link ->
        link.toLocator(index)?.copyWithLocations(totalProgression = index.toDouble() / readingOrder.size)
    }

    /** Finds [query] in the text of the reading order's documents, without regard to case. */
    fun search(query: String): List<Locator> {
        if (query.isBlank()) return emptyList()
        return readingOrder.flatMapIndexed { index, link ->
            val bytes = read(link.href) ?: return@flatMapIndexed emptyList()
            val text = DocumentText.of(String(bytes, Charsets.UTF_8))
            val matches = mutableListOf<Locator>()
            var at = text.indexOf(query, ignoreCase = true)
            while (at >= 0) {
                val locator = link.toLocator(index) ?: break
                matches += locator.copy(
                    title = titleOf(link),
                    locations = Locator.Locations(
                        progression = at.toDouble() / text.length,
                        position = index,
                        totalProgression = (index + at.toDouble() / text.length) / readingOrder.size,
                    ),
                    text = Locator.Text(
                        before = text.substring(maxOf(0, at - 30), at),
                        highlight = text.substring(at, at + query.length),
                        after = text.substring(at + query.length, minOf(text.length, at + query.length + 30)),
                    ),
                )
                at = text.indexOf(query, at + query.length, ignoreCase = true)
            }
            matches
        }
    }

    /** The title of the table of contents entry that points into a resource, or null. */
    fun titleOf(link: Link): String? {
        fun find(links: List<Link>): String? = links.firstNotNullOfOrNull {
            if (normalize(it.href) == normalize(link.href)) it.title else find(it.children)
        }
        return find(tableOfContents)
    }

    fun close() {
        container?.close()
    }

    companion object {
        fun normalize(href: String): String = href.substringBefore('#').removePrefix("/")
    }
}

class Manifest(
    val metadata: Metadata,
    val readingOrder: List<Link> = emptyList(),
    val tableOfContents: List<Link> = emptyList(),
    val pageList: List<Link> = emptyList(),
)

class Metadata(
    val identifier: String?,
    val localizedTitle: LocalizedString,
    /** "reflowable" or "fixed" (pre-paginated). */
    val layout: String = "reflowable",
    /** "ltr" or "rtl". */
    val readingProgression: String = "ltr",
    val languages: List<String> = emptyList(),
) {
    val title: String get() = localizedTitle.string
}

class LocalizedString(val string: String) {
    override fun toString(): String = string
}

/** Where a book's resources are read from. */
interface Container {
    /** The bytes at a path of the container, or null. */
    fun read(path: String): ByteArray?

    fun close()
}

/** The entries of a zip file (an EPUB). */
class ZipContainer(file: File) : Container {
    private val zip = ZipFile(file)

    override fun read(path: String): ByteArray? =
        zip.getEntry(path)?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } }

    fun has(path: String): Boolean = zip.getEntry(path) != null

    override fun close() = zip.close()
}

/** The text of an (X)HTML document: its body without tags, entities decoded, spaces joined. */
object DocumentText {
    fun of(html: String): String {
        val body = html.substringAfter("<body", html).substringAfter('>')
        return body
            .replace(Regex("(?s)<(script|style)[^>]*>.*?</\\1>"), " ")
            .replace(Regex("<[^>]*>"), " ")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
            .replace(Regex("\\s+"), " ")
            .trim()
    }
}
