// Stand-in for the Readium toolkit's publication opener, which parses an asset into a book through
// its parser and content protections. A book whose zip carries DRM rights or encrypted resources is
// opened restricted when a content protection is given: none can unlock it here.
package streamer

import assets.Asset
import java.io.File
import java.util.zip.ZipFile
import org.readium.r2.shared.publication.protection.ContentProtection
import parser.ReaderSourceProvider
import publication.Book
import util.CacheResult

class Product(
    private val parser: ReaderSourceProvider,
    private val protections: List<ContentProtection> = emptyList(),
) {
    fun open(source: Asset, allowUserInteraction: Boolean): CacheResult<Book, Exception> {
        val path = source.resource().sourceUrl()?.filePath()
            ?: return CacheResult.failure(UnsupportedOperationException("Not a local file"))
        return try {
            val file = File(path)
            val protected = ZipFile(file).use { zip ->
                zip.getEntry("META-INF/rights.xml") != null || zip.getEntry("META-INF/encryption.xml") != null
            }
            if (protected && protections.isEmpty()) {
                CacheResult.failure(SecurityException("No content protection for the protected $path"))
            } else {
                CacheResult.success(parser.parse(file, restricted = protected))
            }
        } catch (e: Exception) {
            CacheResult.failure(e)
        }
    }
}
