// Stand-in for the Readium toolkit's publication opener, which parses an asset into a book through
// its parser and content protections. The EPUB engine is not rebuilt here: opening answers a failure.
package streamer

import assets.Asset
import org.readium.r2.shared.publication.protection.ContentProtection
import parser.ReaderSourceProvider
import publication.Book
import util.CacheResult

class Product(
    private val parser: ReaderSourceProvider,
    private val protections: List<ContentProtection> = emptyList(),
) {
    fun open(source: Asset, allowUserInteraction: Boolean): CacheResult<Book, Exception> =
        CacheResult.failure(
            UnsupportedOperationException(
                "No EPUB engine to open ${source.resource().sourceUrl()?.filePath()}"
            )
        )
}
