/*
 * Reads one named entry from a zip file, opening the file anew on each call and closing it
 * afterwards.
 */
package drm

import java.io.IOException
import java.util.zip.ZipFile
import kotlin.io.readBytes

abstract class ZipEntryReader(
    private val filePath: String,
    private val licensePathInZip: String
) : ResourceContainer {

    @Throws(IOException::class)
    override fun read(): ByteArray = ZipFile(filePath).use { zip ->
        val entry = zip.getEntry(licensePathInZip)
        // A missing entry makes getEntry return null, so this call throws instead of returning
        // bytes.
        zip.getInputStream(entry).readBytes()
    }
}
