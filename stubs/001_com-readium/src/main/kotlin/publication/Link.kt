// Stand-in for the Readium toolkit's link: a resource of a book (a reading-order item or a table of
// contents entry), with its href inside the publication, type, title and children.
package publication

import android.os.Parcel
import android.os.Parcelable
import common.ResourceUrl
import mediatype.ContentType

class Link(
    /** The path of the resource in the publication, with a leading slash, and an optional #fragment. */
    val href: String,
    val mediaType: ContentType? = null,
    val title: String? = null,
    val children: List<Link> = emptyList(),
    val properties: Map<String, String> = emptyMap(),
) : Parcelable {

    /** The href without its #fragment. */
    val path: String get() = href.substringBefore('#')

    /** A locator at the start of this resource. */
    fun toLocator(position: Int? = null): Locator? = ResourceUrl.fromString(path)?.let {
        Locator(
            href = it,
            mediaType = mediaType ?: ContentType.parse("application/xhtml+xml")!!,
            title = title,
            locations = Locator.Locations(
                fragments = listOfNotNull(href.substringAfter('#', "").takeIf { f -> f.isNotEmpty() }),
                progression = 0.0,
                position = position,
            ),
        )
    }

    override fun equals(other: Any?): Boolean = other is Link && other.href == href && other.title == title

    override fun hashCode(): Int = href.hashCode()

    override fun toString(): String = "Link($href, $title)"

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(href)
        dest.writeString(mediaType?.toString())
        dest.writeString(title)
        dest.writeTypedList(children)
        dest.writeInt(properties.size)
        properties.forEach { (k, v) -> dest.writeString(k); dest.writeString(v) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Link> = object : Parcelable.Creator<Link> {
            override fun createFromParcel(source: Parcel): Link {
                val href = source.readString()!!
                val type = source.readString()?.let { ContentType.parse(it) }
                val title = source.readString()
                val children = source.createTypedArrayList(this)!!
                val properties = (0 until source.readInt()).associate { source.readString()!! to source.readString()!! }
                return Link(href, type, title, children, properties)
            }

            override fun newArray(size: Int): Array<Link?> = arrayOfNulls(size)
        }
    }
}
