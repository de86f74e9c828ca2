// Stand-in for the Readium navigator's web server: the WebViews ask for the book's resources at its
// base URL, and it answers them from the book's container (and the app's served assets from the
// app's assets folder), as a WebViewClient's shouldInterceptRequest.
package navigator

import android.app.Application
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import publication.Book
import publication.Link

class BaseUrlHolder(
    private val application: Application,
    private val publication: Book,
    /** Paths (patterns) of the app's assets that pages may load. */
    private val servedAssets: List<String>,
    /** True when the text of a protected book may not be selected. */
    val disableSelectionWhenProtected: Boolean,
    private val onResourceLoadFailed: (String, Exception) -> Unit,
) {
    /** The URL a page loads a resource of the book from. */
    fun urlOf(link: Link): String = PUBLICATION_URL + link.href.removePrefix("/")

    /** The answer to a WebView's request, or null for URLs that are not the book's or the app's. */
    fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? = answer(request.url.toString())

    fun answer(url: String): WebResourceResponse? {
        val path = url.substringBefore('#').substringBefore('?')
        return when {
            path.startsWith(PUBLICATION_URL) -> {
                val href = path.removePrefix(PUBLICATION_URL)
                val bytes = publication.read(href)
                if (bytes == null) {
                    onResourceLoadFailed(url, java.io.FileNotFoundException(href))
                    WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                } else {
                    WebResourceResponse(mimeTypeOf(href), "utf-8", ByteArrayInputStream(bytes))
                }
            }
            path.startsWith(ASSETS_URL) -> {
                val asset = path.removePrefix(ASSETS_URL)
                if (servedAssets.none { Regex(it).matches(asset) }) return null
                try {
                    WebResourceResponse(mimeTypeOf(asset), "utf-8", application.assets.open(asset))
                } catch (e: Exception) {
                    onResourceLoadFailed(url, e)
                    null
                }
            }
            else -> null
        }
    }

    private fun mimeTypeOf(path: String): String =
        publication.readingOrder.firstOrNull { Book.normalize(it.href) == Book.normalize(path) }?.mediaType?.toString()
            ?: when (path.substringAfterLast('.').lowercase()) {
                "xhtml" -> "application/xhtml+xml"
                "html", "htm" -> "text/html"
                "css" -> "text/css"
                "js" -> "application/javascript"
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "svg" -> "image/svg+xml"
                "ttf" -> "font/ttf"
                "otf" -> "font/otf"
                else -> "application/octet-stream"
            }

    companion object {
        const val PUBLICATION_URL = "https://readium/publication/"
        const val ASSETS_URL = "https://readium/assets/"
    }
}
