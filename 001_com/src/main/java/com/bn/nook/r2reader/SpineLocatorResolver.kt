/*
 * Reads an EPUB's OPF package to build an ordered list of spine items, then converts between those
 * items and reader locators or simple CFI strings. parse2 opens the zip and follows
 * META-INF/container.xml to the OPF. It finds the manifest and spine among the package element's
 * children, resolves spine itemrefs through manifest ids, and keeps the spine element's position
 * as the first CFI step. Once built, buildCfi maps an href to a two-step CFI, while
 * locatorFromBookmark turns a stored bookmark string into a point, CFI or page-number locator.
 */
package com.bn.nook.r2reader

import android.util.Log
import publication.Locator
import mediatype.ContentType
import common.ResourceUrl
import java.io.InputStream
import java.util.ArrayList
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * mSpineIndex is the spine element's zero-based position among the OPF root's element children;
 * mSpineItems holds one entry per spine child element in document order.
 */
class SpineLocatorResolver(
    private val mSpineIndex: Int,
    private val mSpineItems: List<SpineItem2>,
) {
    /**
     * Maps each non-null href to its spine position; when two items share an href the later index
     * wins, because put overwrites.
     */
    private val hrefIndexMap = buildMap {
        mSpineItems.forEachIndexed { index, item ->
            item.href?.let { put(it, index) }
        }
    }

    fun buildCfi(filePath: String, nodeXpath: String?): String? {
        // CFI even-step numbering turns zero-based position p into step (p + 1) * 2, so spine
        // element index 2 and item index 0 give epubcfi(/6/2).
        val spineIdx = (mSpineIndex + 1) * 2

        // Keys are built from the OPF directory plus the manifest href, so one leading slash is
        // removed to match, e.g. /OEBPS/ch1.xhtml becomes OEBPS/ch1.xhtml.
        val normalizedPath = if (filePath.startsWith("/")) filePath.substring(1) else filePath

        val itemIdx = hrefIndexMap[normalizedPath] ?: return null
        val epubItemIdx = (itemIdx + 1) * 2

        val cfi = "/$spineIdx/$epubItemIdx"
        // The node path, when present, is appended after '!' unchanged and without any checks.
        return if (nodeXpath.isNullOrEmpty()) "epubcfi($cfi)" else "epubcfi($cfi!$nodeXpath)"
    }

    fun locatorFromBookmark(bookmark: String?, pageNumber: Int?): Locator? {
        bookmark ?: return null

        // A point bookmark is tried before the CFI form, and the page number is used only when the
        // string matches neither form; a matched form that fails to resolve returns null without
        // falling back to the page number.
        if (bookmark.contains("#point(") && bookmark.endsWith(")")) {
            return locatorFromPoint(bookmark, pageNumber)
        }

        if (bookmark.startsWith("epubcfi(") && bookmark.endsWith(")")) {
            return locatorFromCfi(bookmark, pageNumber)
        }

        if (pageNumber != null) {
            return locatorFromPageNumber(pageNumber)
        }

        return null
    }

    private fun locatorFromCfi(cfi: String?, pageNumber: Int?): Locator? {
        cfi ?: return null

        if (!cfi.startsWith("epubcfi(") || !cfi.endsWith(")")) return null

        // 8 is the length of "epubcfi(", so this strips the wrapper; the split keeps everything
        // after the first '!', e.g. epubcfi(/6/4!/2/1:0) gives /6/4 and /2/1:0.
        val payload = cfi.substring(8, cfi.length - 1)
        val segments = payload.split('!', limit = 2)

        val spineStep = segments[0].split('/')
        // The leading slash makes the first piece empty, so /6/4 splits into three pieces; only
        // the third selects the item, and the package step is not compared with mSpineIndex.
        if (spineStep.size != 3) return null

        val spineEntry = spineStep[2].toIntOrNull() ?: return null
        // Reverses the even-step numbering with integer division: 4 gives index 1, 5 also gives 1,
        // and 0 or 1 give -1, which the range check below rejects.
        val itemIdx = (spineEntry / 2) - 1

        // The part after '!' is kept unparsed under the partialCfi key of otherLocations.
        val text: Map<String, String> = if (segments.size > 1) mapOf("partialCfi" to segments[1]) else emptyMap()

        if (itemIdx < 0 || itemIdx >= mSpineItems.size) return null

        val item = mSpineItems[itemIdx]
        // As in the other builders, the href gets a leading slash before it becomes a ResourceUrl.
        val href = item.href?.let { if (it.startsWith("/")) it else "/$it" } ?: ""
        val locatorUrl = ResourceUrl.fromString(href) ?: return null
        val locations = Locator.Locations(
            position = pageNumber,
            otherLocations = text
        )

        // text/html is used only when the stored media type is null; the !! below throws if
        // ContentType.parse returns null.
        val type = item.mediaType ?: "text/html"

        return Locator(
            href = locatorUrl,
            mediaType = ContentType.parse(type)!!,
            title = "",
            locations = locations
        )
    }

    private fun locatorFromPoint(point: String, pageNumber: Int?): Locator? {
        val pointIndex = point.indexOf("#point(")
        if (pointIndex < 0) return null

        // Everything before the marker is the resource, and everything from the marker on is kept:
        // ch1.xhtml#point(10,20) gives href /ch1.xhtml and partialCfi #point(10,20).
        var href = point.substring(0, pointIndex)
        if (!href.startsWith("/")) href = "/$href"

        val locatorUrl = ResourceUrl.fromString(href) ?: return null

        val text = point.substring(pointIndex)

        return Locator(
            href = locatorUrl,
            mediaType = ContentType.unknown(),
            locations = Locator.Locations(
                position = pageNumber,
                otherLocations = mapOf("partialCfi" to text)
            )
        )
    }

    fun locatorFromPageNumber(pageNumber: Int?): Locator? {
        Log.d("", "getLocatorFromPageNumber: $pageNumber")
        if (pageNumber == null) return null
        // The page number is treated as a zero-based spine index, valid from 0 to size - 1, and is
        // also stored as the locator position.
        if (pageNumber < 0 || pageNumber >= mSpineItems.size) {
            Log.w("", "getLocatorFromPageNumber: Invalid pageNumber $pageNumber. Total spine items: ${mSpineItems.size}")
            return null
        }

        val item = mSpineItems[pageNumber]
        val itemHrefStr = item.href
        // Placeholder entries from parseSpine, which come from unresolved idrefs or non-itemref
        // children, have null hrefs and stop here.
        if (itemHrefStr == null) {
            Log.w("", "getLocatorFromPageNumber: Spine item at index $pageNumber has no href.")
            return null
        }
        val hrefForUrl = if (itemHrefStr.startsWith("/")) itemHrefStr else "/$itemHrefStr"
        Log.d("", "getLocatorFromPageNumber: Creating locator for href $hrefForUrl")
        val locatorUrl = ResourceUrl.fromString(hrefForUrl)
        if (locatorUrl == null) {
            Log.w("", "getLocatorFromPageNumber: Could not create Url from href '$hrefForUrl'")
            return null
        }

        return Locator(
            href = locatorUrl,
            mediaType = ContentType.parse(item.mediaType ?: "text/html")!!,
            title = null,
            locations = Locator.Locations(
                position = pageNumber
            )
        )
    }

    companion object {
        fun parse2(path: String?): SpineLocatorResolver? {
            if (path == null) return null

            // An unreadable or non-zip path returns null instead of throwing.
            val file = try {
                ZipFile(path)
            } catch (e: Exception) {
                Log.d("", "parse: $e")
                return null
            }

            val opfPath = readOpfPath(file)
            val elements = readOpfChildren(file, opfPath)
            // The zip is closed after both reads finish and before their results are checked, so
            // every later step works only on parsed DOM elements.
            file.close()

            if (opfPath == null) {
                return null
            }
            if (elements == null) {
                return null
            }

            // The default DocumentBuilderFactory is not namespace-aware, so node names keep any
            // prefix such as opf:manifest; the suffix test accepts both forms.
            var manifestIdx = elements.indexOfFirst { it.nodeName == "manifest" || it.nodeName.endsWith(":manifest") }
            if (manifestIdx < 0) return null

            // The spine's index among element children becomes the CFI package step, e.g. children
            // metadata, manifest, spine give 2 and step /6.
            var spineIdx = elements.indexOfFirst { it.nodeName == "spine" || it.nodeName.endsWith(":spine") }
            if (spineIdx < 0) return null

            // Keeps the OPF's directory with its trailing slash, e.g. OEBPS/content.opf gives
            // OEBPS/; an OPF at the zip root gives no prefix.
            val opfDirPath = opfPath.substring(0, opfPath.lastIndexOf("/") + 1)
            val manifest = parseManifest(elements[manifestIdx], opfDirPath)
            val spine = parseSpine(elements[spineIdx], manifest)

            return SpineLocatorResolver(spineIdx, spine)
        }

        private fun readOpfPath(zipFile: ZipFile): String? {
            val containerStream = openZipEntry2(zipFile, "META-INF/container.xml") ?: return null
            return try {
                val document = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder()
                    .parse(containerStream)
                val rootFiles = document.documentElement.getElementsByTagName("rootfile")
                for (i in 0 until rootFiles.length) {
                    val node = rootFiles.item(i)
                    // Only the first rootfile that has the OPF package media type and a non-empty
                    // full-path is used; parse errors give null.
                    if (node is Element && node.getAttribute("media-type") == "application/oebps-package+xml") {
                        val fullPath = node.getAttribute("full-path")
                        if (fullPath.isNotEmpty()) return fullPath
                    }
                }
                null
            } catch (e: Exception) {
                Log.d("", "getOpfPath: $e")
                null
            } finally {
                closeQuietly(containerStream)
            }
        }

        private fun readOpfChildren(zipFile: ZipFile, opfPath: String?): List<Element>? {
            if (opfPath == null) return null

            val opfStream = openZipEntry2(zipFile, opfPath) ?: return null
            return try {
                val document = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder()
                    .parse(opfStream)
                val nodeList = document.documentElement.childNodes
                val elements = ArrayList<Element>()
                // Only element children are kept, so whitespace and comment nodes do not shift the
                // indexes used for the spine step.
                for (i in 0 until nodeList.length) {
                    val node = nodeList.item(i)
                    if (node is Element) elements.add(node)
                }
                elements
            } catch (e: Exception) {
                null
            } finally {
                closeQuietly(opfStream)
            }
        }

        private fun parseManifest(manifest: Element, dirPath: String): Map<String, SpineItem2> {
            val result: MutableMap<String, SpineItem2> = mutableMapOf()
            val nodes = manifest.childNodes
            for (j in 0 until nodes.length) {
                val node = nodes.item(j)
                if (node !is Element) continue
                if (node.nodeName == "item" || node.nodeName.endsWith(":item")) {
                    val href = node.getAttribute("href")
                    val id = node.getAttribute("id")
                    val mediaType = node.getAttribute("media-type")
                    // Items without a usable href or id are skipped, and a repeated id replaces
                    // the earlier entry.
                    if (href.isNotEmpty() && id.isNotEmpty()) {
                        result.put(id, SpineItem2(dirPath + href, id, mediaType))
                    }
                }
            }
            return result
        }

        private fun parseSpine(spine: Element, idItemMap: Map<String, SpineItem2>): List<SpineItem2> {
            val result: MutableList<SpineItem2> = mutableListOf()
            val nodes = spine.childNodes
            for (j in 0 until nodes.length) {
                val node = nodes.item(j)
                if (node !is Element) continue
                val item = if (node.nodeName == "itemref" || node.nodeName.endsWith(":itemref")) {
                    val idRef = node.getAttribute("idref")
                    idItemMap[idRef] ?: SpineItem2(null, idRef, null)
                } else {
                    null
                }
                // Every element child adds exactly one entry, so list positions stay aligned with
                // CFI steps: an unknown idref keeps its id with no href, and any other element
                // becomes an all-null entry.
                result.add(item ?: SpineItem2(null, null, null))
            }
            return result
        }

        private fun openZipEntry2(zipFile: ZipFile, path: String): InputStream? {
            // For a missing entry getEntry returns null, getInputStream then throws, and the catch
            // turns that into a null stream.
            val entry = zipFile.getEntry(path)
            return try {
                zipFile.getInputStream(entry)
            } catch (e: Exception) {
                Log.d("", "openZipEntry($path): $e")
                null
            }
        }

        private fun closeQuietly(stream: InputStream?) {
            if (stream == null) return
            try {
                stream.close()
            } catch (e: Exception) {
                // close failures are ignored
            }
        }
    }


    /**
     * When built from the manifest, href already includes the OPF directory prefix; it is null for
     * placeholder entries created by parseSpine.
     */
    class SpineItem2(val href: String?, val id: String?, val mediaType: String?)

}
