// Stand-in for the Readium toolkit's locator: a place in a book's resource (its href in the reading
// order, where in it, and the text around it), kept in bundles and stored as JSON.
package publication

import android.os.Parcel
import android.os.Parcelable
import common.ResourceUrl
import mediatype.ContentType
import org.json.JSONObject

class Locator(
    val href: ResourceUrl,
    val mediaType: ContentType,
    val title: String? = null,
    val locations: Locations = Locations(),
    val text: Text = Text(),
) : Parcelable {

    class Locations(
        val fragments: List<String> = emptyList(),
        /** Where in the resource, from 0 to 1. */
        val progression: Double? = null,
        /** The index of the resource in the reading order, from 0. */
        val position: Int? = null,
        /** Where in the book, from 0 to 1. */
        val totalProgression: Double? = null,
        val otherLocations: Map<String, Any> = emptyMap(),
    ) {
        fun toJSON(): JSONObject = JSONObject().apply {
            if (fragments.isNotEmpty()) put("fragments", org.json.JSONArray(fragments))
            progression?.let { put("progression", it) }
            position?.let { put("position", it) }
            totalProgression?.let { put("totalProgression", it) }
            otherLocations.forEach { (k, v) -> put(k, v) }
        }

        override fun equals(other: Any?): Boolean = other is Locations && other.toJSON().toString() == toJSON().toString()

        override fun hashCode(): Int = toJSON().toString().hashCode()

        companion object {
            private val KEYS = setOf("fragments", "progression", "position", "totalProgression")

            fun fromJSON(json: JSONObject?): Locations {
                if (json == null) return Locations()
                val fragments = json.optJSONArray("fragments")?.let { a -> List(a.length()) { a.getString(it) } }
                val others = json.keys().asSequence().filter { it !in KEYS }.associateWith { json.get(it) }
                return Locations(
                    fragments = fragments ?: emptyList(),
                    progression = if (json.has("progression")) json.getDouble("progression") else null,
                    position = if (json.has("position")) json.getInt("position") else null,
                    totalProgression = if (json.has("totalProgression")) json.getDouble("totalProgression") else null,
                    otherLocations = others,
                )
            }
        }
    }

    class Text(val before: String? = null, val highlight: String? = null, val after: String? = null) {
        fun toJSON(): JSONObject = JSONObject().apply {
            before?.let { put("before", it) }
            highlight?.let { put("highlight", it) }
            after?.let { put("after", it) }
        }

        override fun equals(other: Any?): Boolean = other is Text && other.toJSON().toString() == toJSON().toString()

        override fun hashCode(): Int = toJSON().toString().hashCode()
    }

    /**
     * The href and media type always carry over here, unlike Readium, where the Locator is a data
     * class whose copy can replace every property.
     */
    fun copy(
        title: String? = this.title,
        locations: Locations = this.locations,
        text: Text = this.text,
    ): Locator = Locator(href, mediaType, title, locations, text)

    /**
     * Fragments and other locations always carry over here, unlike Readium's copyWithLocations,
     * which also takes both as arguments.
     */
    fun copyWithLocations(
        progression: Double? = locations.progression,
        position: Int? = locations.position,
        totalProgression: Double? = locations.totalProgression,
    ): Locator = copy(locations = Locations(locations.fragments, progression, position, totalProgression, locations.otherLocations))

    fun toJSON(): JSONObject = JSONObject().apply {
        put("href", href.toString())
        put("type", mediaType.toString())
        title?.let { put("title", it) }
        put("locations", locations.toJSON())
        put("text", text.toJSON())
    }

    override fun equals(other: Any?): Boolean = other is Locator && other.toJSON().toString() == toJSON().toString()

    override fun hashCode(): Int = toJSON().toString().hashCode()

    override fun toString(): String = "Locator(${toJSON()})"

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(toJSON().toString())
    }

    companion object {
        /** Null when the JSON has no valid href. */
        fun fromJSON(json: JSONObject?): Locator? {
            val href = json?.optString("href")?.takeIf { it.isNotEmpty() }?.let { ResourceUrl.fromString(it) } ?: return null
            val text = json.optJSONObject("text")
            return Locator(
                href = href,
                mediaType = ContentType.parse(json.optString("type")) ?: ContentType.unknown(),
                title = if (json.has("title")) json.getString("title") else null,
                locations = Locations.fromJSON(json.optJSONObject("locations")),
                text = Text(
                    text?.takeIf { it.has("before") }?.getString("before"),
                    text?.takeIf { it.has("highlight") }?.getString("highlight"),
                    text?.takeIf { it.has("after") }?.getString("after"),
                ),
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Locator> = object : Parcelable.Creator<Locator> {
            override fun createFromParcel(source: Parcel): Locator = fromJSON(JSONObject(source.readString()!!))!!
            override fun newArray(size: Int): Array<Locator?> = arrayOfNulls(size)
        }
    }
}
