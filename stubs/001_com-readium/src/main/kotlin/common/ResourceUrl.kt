// Stand-in for the Readium toolkit's URL of a resource inside a publication.
package common

import java.net.URI
import java.net.URISyntaxException

class ResourceUrl private constructor(private val uri: URI) {

    val path: String? get() = uri.path

    override fun equals(other: Any?): Boolean = other is ResourceUrl && other.uri == uri

    override fun hashCode(): Int = uri.hashCode()

    override fun toString(): String = uri.toString()

    companion object {
        /** Null when the text is not a valid URL. */
        fun fromString(value: String): ResourceUrl? =
            try {
                ResourceUrl(URI(value))
            } catch (e: URISyntaxException) {
                null
            }
    }
}
