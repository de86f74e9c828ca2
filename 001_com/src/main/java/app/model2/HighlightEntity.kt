/*
 * Stores a highlight for a book as a Room row in the highlights table, linked to a books row, and
 * deleting that book deletes its highlights. The secondary constructor splits a Locator into href,
 * media type, title, progression, locations and text columns, and toLocator builds a Locator back
 * from them. equals and hashCode use every stored field.
 */
package app.model2

import androidx.annotation.ColorInt
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import mediatype.ContentType as Language
import publication.Locator
import common.ResourceUrl

/**
 * Indexing BOOK_ID supports the foreign key, so a cascading delete from books need not scan every
 * highlight.
 */
@Entity(
	tableName = "highlights",
	indices = [Index(value = ["BOOK_ID"])],
	foreignKeys = [ForeignKey(
		entity = BookEntity::class,
		parentColumns = ["id"],
		childColumns = ["BOOK_ID"],
		onDelete = ForeignKey.CASCADE
	)]
)
class HighlightEntity(
	@PrimaryKey var id: Long,
	var creation: Long?,
	@ColumnInfo(name = "BOOK_ID") val bookId: String,
	var style: Style,
	@ColorInt var tint: Int,
	@ColumnInfo(name = "RESOURCE_HREF") private var href: String,
	@ColumnInfo(name = "RESOURCE_TYPE") private var type: String,
	var title: String?,
	var totalProgression: Double,
	var locations: Locator.Locations,
	var text: Locator.Text,
	var annotation: String = ""
) {

	/**
	 * When the locator has no totalProgression, the column gets 0.0, while locations still keeps
	 * the null value.
	 */
	constructor(
		id: Long,
		creation: Long,
		bookId: String,
		style: Style,
		@ColorInt tint: Int,
		locator: Locator,
		annotation: String = "",
	):
		this(
			id,
			creation,
			bookId,
			style,
			tint,
			href = locator.href.toString(),
			type = locator.mediaType.toString(),
			locator.title,
			locator.locations.totalProgression ?: 0.0,
			locator.locations,
			locator.text,
			annotation
	)

	companion object {
		const val SCHEMA_VERSION = 8
	}

	/**
	 * Each style has a lowercase string value next to its enum name.
	 */
	enum class Style(val value: String) {
		HIGHLIGHT("highlight"), UNDERLINE("underline");

		companion object {
			private val DEFAULT = HIGHLIGHT
		}
	}

	/**
	 * href must parse back into a ResourceUrl, or the !! throws; an unparseable media type falls
	 * back to Language.unknown().
	 */
	fun toLocator(): Locator {
		return Locator(
			href = ResourceUrl.fromString(href)!!,
			mediaType = Language.parse(type) ?: Language.unknown(),
			title = title,
			locations = locations,
			text = text
		)
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is HighlightEntity) return false

		if (id != other.id) return false
		if (creation != other.creation) return false
		if (bookId != other.bookId) return false
		if (style != other.style) return false
		if (tint != other.tint) return false
		if (href != other.href) return false
		if (type != other.type) return false
		if (title != other.title) return false
		if (totalProgression.compareTo(other.totalProgression) != 0) return false
		if (locations != other.locations) return false
		if (text != other.text) return false
		if (annotation != other.annotation) return false

		return true
	}

	/**
	 * Combines every field that equals compares, using 31 as the multiplier and 0 for a null
	 * creation or title, so equal highlights get the same hash.
	 */
	override fun hashCode(): Int {
		var result = id.hashCode()
		result = 31 * result + (creation?.hashCode() ?: 0)
		result = 31 * result + bookId.hashCode()
		result = 31 * result + style.hashCode()
		result = 31 * result + tint.hashCode()
		result = 31 * result + href.hashCode()
		result = 31 * result + type.hashCode()
		result = 31 * result + (title?.hashCode() ?: 0)
		result = 31 * result + totalProgression.hashCode()
		result = 31 * result + locations.hashCode()
		result = 31 * result + text.hashCode()
		result = 31 * result + annotation.hashCode()
		return result
	}


	override fun toString(): String { return "Highlight(id=$id, creation=$creation, bookId=$bookId, style=$style, tint=$tint, href=$href, type=$type, title=$title, totalProgression=$totalProgression, locations=$locations, text=$text, annotation=$annotation)"
	}
}
