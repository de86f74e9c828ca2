/*
 * Abstracts a source that returns one resource's whole contents as bytes.
 */
package drm

import java.io.IOException

interface ResourceContainer {
    @Throws(IOException::class)
    fun read(): ByteArray
}
