// Stand-in for the Readium toolkit's publication parser. It reads an EPUB: the package document
// that META-INF/container.xml names (title, identifier, layout, reading order) and the table of
// contents of its navigation document, or of its NCX when it has none.
package parser

import android.content.Context
import app.reader.source.ContentResourceSource
import http.HttpConfig
import java.io.File
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import mediatype.ContentType
import org.w3c.dom.Document
import org.w3c.dom.Element
import publication.Book
import publication.Link
import publication.LocalizedString
import publication.Manifest
import publication.Metadata
import publication.ZipContainer

/**
 * [factory] is the PDF engine's document factory; none is given.
 */
class ReaderSourceProvider(
    private val context: Context,
    private val config: HttpConfig,
    private val proxy: ContentResourceSource,
    private val factory: Any?,
) {
    /** Parses the EPUB [file]; [restricted] books keep their resources closed. */
    @Throws(IOException::class)
    fun parse(file: File, restricted: Boolean): Book {
        // This stub opens EPUB files only and never uses its context, config, proxy or factory,
        // while Readium's parser also opens other formats, such as PDF through its PDF document
        // factory.
        val zip = ZipContainer(file)
        try {
            val container = xml(zip, "META-INF/container.xml")
            val opfPath = elements(container.documentElement, "rootfile").firstOrNull()
                ?.getAttribute("full-path")?.takeIf { it.isNotEmpty() }
                ?: throw IOException("No package document in ${file.name}")
            val opf = xml(zip, opfPath).documentElement
            val base = opfPath.substringBeforeLast('/', "")

            val items = elements(opf, "item").associateBy { it.getAttribute("id") }
            fun linkOf(item: Element, title: String? = null) = Link(
                href = "/" + resolve(base, item.getAttribute("href")),
                mediaType = ContentType.parse(item.getAttribute("media-type")),
                title = title,
                properties = mapOf("properties" to item.getAttribute("properties")),
            )
            val spine = elements(opf, "spine").firstOrNull()
            val readingOrder = elements(opf, "itemref").mapNotNull { items[it.getAttribute("idref")]?.let(::linkOf) }
            if (readingOrder.isEmpty()) throw IOException("No reading order in ${file.name}")

            val nav = items.values.firstOrNull { it.getAttribute("properties").split(' ').contains("nav") }
            val ncx = spine?.getAttribute("toc")?.let { items[it] }
            val toc = when {
                nav != null -> navToc(zip, resolve(base, nav.getAttribute("href")), "toc")
                ncx != null -> ncxToc(zip, resolve(base, ncx.getAttribute("href")))
                else -> emptyList()
            }
            // The page list is read only from the navigation document here, while Readium's NCX
            // parser also reads an NCX pageList.
            val pageList = nav?.let { navToc(zip, resolve(base, it.getAttribute("href")), "page-list") } ?: emptyList()

            val uniqueId = opf.getAttribute("unique-identifier")
            val identifier = elements(opf, "identifier").firstOrNull { it.getAttribute("id") == uniqueId }
                ?: elements(opf, "identifier").firstOrNull()
            val layout = elements(opf, "meta").firstOrNull { it.getAttribute("property") == "rendition:layout" }
                ?.textContent?.trim()
            // Any spine direction other than rtl becomes ltr here, while Readium leaves the
            // progression as auto when the spine sets none.
            val metadata = Metadata(
                identifier = identifier?.textContent?.trim(),
                localizedTitle = LocalizedString(elements(opf, "title").firstOrNull()?.textContent?.trim() ?: file.nameWithoutExtension),
                layout = if (layout == "pre-paginated") "fixed" else "reflowable",
                readingProgression = spine?.getAttribute("page-progression-direction")?.takeIf { it == "rtl" } ?: "ltr",
                languages = elements(opf, "language").map { it.textContent.trim() },
            )
            return Book(Manifest(metadata, readingOrder, toc, pageList), container = zip, isRestricted = restricted)
        } catch (e: Exception) {
            zip.close()
            throw e as? IOException ?: IOException("Invalid EPUB ${file.name}: ${e.message}", e)
        }
    }

    private fun navToc(zip: ZipContainer, path: String, type: String): List<Link> {
        val doc = xml(zip, path)
        val base = path.substringBeforeLast('/', "")
        val toc = elements(doc.documentElement, "nav").firstOrNull { it.getAttribute("epub:type") == type || it.getAttributeNS(EPUB_NS, "type") == type }
            ?: return emptyList()
        fun entries(list: Element?): List<Link> = children(list, "li").mapNotNull { li ->
            val a = children(li, "a").firstOrNull() ?: children(li, "span").firstOrNull() ?: return@mapNotNull null
            Link(
                href = a.getAttribute("href").takeIf { it.isNotEmpty() }?.let { "/" + resolve(base, it) } ?: "",
                title = a.textContent.trim(),
                children = entries(children(li, "ol").firstOrNull()),
            )
        }
        return entries(children(toc, "ol").firstOrNull())
    }

    private fun ncxToc(zip: ZipContainer, path: String): List<Link> {
        val doc = xml(zip, path)
        val base = path.substringBeforeLast('/', "")
        fun points(parent: Element?): List<Link> = children(parent, "navPoint").map { point ->
            Link(
                href = "/" + resolve(base, children(point, "content").firstOrNull()?.getAttribute("src") ?: ""),
                title = children(point, "navLabel").firstOrNull()?.textContent?.trim(),
                children = points(point),
            )
        }
        return points(elements(doc.documentElement, "navMap").firstOrNull())
    }

    private fun xml(zip: ZipContainer, path: String): Document {
        val bytes = zip.read(path) ?: throw IOException("Missing $path")
        return DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(bytes.inputStream())
    }

    private fun elements(root: Element, localName: String): List<Element> {
        val nodes = root.getElementsByTagNameNS("*", localName)
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    private fun children(parent: Element?, localName: String): List<Element> {
        parent ?: return emptyList()
        val nodes = parent.childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }.filter { (it.localName ?: it.nodeName) == localName }
    }

    /** The path of [href] relative to the folder [base] inside the zip. */
    private fun resolve(base: String, href: String): String {
        val parts = (if (base.isEmpty()) emptyList() else base.split('/')).toMutableList()
        for (segment in href.split('/')) {
            when (segment) {
                ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
                ".", "" -> Unit
                else -> parts += segment
            }
        }
        return parts.joinToString("/")
    }

    companion object {
        private const val EPUB_NS = "http://www.idpf.org/2007/ops"
    }
}
