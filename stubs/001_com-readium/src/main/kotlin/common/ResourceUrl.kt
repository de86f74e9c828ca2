// Stand-in for the Readium toolkit's URL of a resource inside a publication.
package common

import android.os.Parcel
import android.os.Parcelable
import java.net.URI
import java.net.URISyntaxException

class ResourceUrl private constructor(private val uri: URI) : Parcelable {

    val path: String? get() = uri.path

    override fun equals(other: Any?): Boolean = other is ResourceUrl && other.uri == uri

    override fun hashCode(): Int = uri.hashCode()

    override fun toString(): String = uri.toString()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uri.toString())
    }

    companion object {
        /** Null when the text is not a valid URL. */
        fun fromString(value: String): ResourceUrl? =
            try {
                ResourceUrl(URI(value))
            } catch (e: URISyntaxException) {
                null
            }

        @JvmField
        val CREATOR: Parcelable.Creator<ResourceUrl> = object : Parcelable.Creator<ResourceUrl> {
            override fun createFromParcel(source: Parcel): ResourceUrl = ResourceUrl(URI(source.readString()!!))
            override fun newArray(size: Int): Array<ResourceUrl?> = arrayOfNulls(size)
        }
    }
}
