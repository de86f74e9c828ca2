package app.media

import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory

/**
 * What the reader reads from a media file itself.
 */
object MediaContract {
    /** The EPUB version that the package document of the EPUB at [path] gives, or null. */
    @JvmStatic
    fun getEpubVersion(path: String?): String? = try {
        ZipFile(path).use { zip ->
            val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            val container = zip.getInputStream(zip.getEntry("META-INF/container.xml")).use { factory.newDocumentBuilder().parse(it) }
            val opf = (container.getElementsByTagNameNS("*", "rootfile").item(0) as org.w3c.dom.Element).getAttribute("full-path")
            zip.getInputStream(zip.getEntry(opf)).use { factory.newDocumentBuilder().parse(it) }.documentElement.getAttribute("version")
        }
    } catch (e: Exception) {
        null
    }
}
