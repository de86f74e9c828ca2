// Stand-in for the Readium toolkit's asset: a publication file opened for reading.
package assets

import java.io.File
import java.net.URI

class Asset(private val file: File) {
    fun resource(): AssetResource = AssetResource(file)

    /** Releases the asset. This one holds no open handle: the file is opened where it is read. */
    fun close() {}
}

class AssetResource(private val file: File) {
    /** Where the resource was read from. */
    fun sourceUrl(): SourceUrl? = SourceUrl(file.absoluteFile.toURI())
}

class SourceUrl(val uri: URI) {
    /** The local path of a file URL, null for any other. */
    fun filePath(): String? = if (uri.scheme == "file") File(uri).path else null
}
