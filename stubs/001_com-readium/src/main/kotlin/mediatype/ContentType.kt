// Stand-in for the Readium toolkit's media type.
package mediatype

import java.util.Locale

class ContentType private constructor(val type: String, val subtype: String) {

    override fun equals(other: Any?): Boolean =
        other is ContentType && other.type == type && other.subtype == subtype

    override fun hashCode(): Int = toString().hashCode()

    override fun toString(): String = "$type/$subtype"

    companion object {
        /** Reads "type/subtype", parameters left out; null when the text is no media type. */
        fun parse(value: String): ContentType? {
            val parts = value.substringBefore(';').trim().lowercase(Locale.ROOT).split('/')
            if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) return null
            return ContentType(parts[0], parts[1])
        }

        /** The type of content whose type is not known. */
        fun unknown(): ContentType = ContentType("application", "octet-stream")
    }
}
