// Stand-in for the Readium navigator's EPUB preferences (what the reader asked for: text size, theme,
// colours, font, spread, columns, scrolling), their stored JSON form and the factory of their editor.
// The navigator turns them into its settings.
package epub

import org.json.JSONObject
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesEditor
import publication.Book

enum class Theme { LIGHT, DARK, SEPIA }

/** Whether two pages show side by side. */
enum class Spread { AUTO, NEVER, ALWAYS }

/** How many columns of text a page holds. */
enum class ColumnCount { AUTO, ONE, TWO }

class EpubPreferences(
    /** The text size, 1.0 being the publisher's. */
    var fontSize: Double? = null,
    var fontFamily: String? = null,
    var theme: Theme? = null,
    var textColor: Int? = null,
    var backgroundColor: Int? = null,
    var spread: Spread? = null,
    var columnCount: ColumnCount? = null,
    var scroll: Boolean? = null,
    var lineHeight: Double? = null,
    var pageMargins: Double? = null,
    var publisherStyles: Boolean? = null,
) : Configurable.Preferences<EpubPreferences> {

    /** These preferences, with those that are set in [other] replacing them. */
    fun plus(other: EpubPreferences): EpubPreferences = EpubPreferences(
        other.fontSize ?: fontSize, other.fontFamily ?: fontFamily, other.theme ?: theme,
        other.textColor ?: textColor, other.backgroundColor ?: backgroundColor, other.spread ?: spread,
        other.columnCount ?: columnCount, other.scroll ?: scroll, other.lineHeight ?: lineHeight,
        other.pageMargins ?: pageMargins, other.publisherStyles ?: publisherStyles,
    )

    /** The stored form of the preferences. */
    fun toJson(): String = JSONObject().apply {
        fontSize?.let { put("fontSize", it) }
        fontFamily?.let { put("fontFamily", it) }
        theme?.let { put("theme", it.name) }
        textColor?.let { put("textColor", it) }
        backgroundColor?.let { put("backgroundColor", it) }
        spread?.let { put("spread", it.name) }
        columnCount?.let { put("columnCount", it.name) }
        scroll?.let { put("scroll", it) }
        lineHeight?.let { put("lineHeight", it) }
        pageMargins?.let { put("pageMargins", it) }
        publisherStyles?.let { put("publisherStyles", it) }
    }.toString()

    override fun equals(other: Any?): Boolean = other is EpubPreferences && other.toJson() == toJson()

    override fun hashCode(): Int = toJson().hashCode()

    override fun toString(): String = "EpubPreferences(${toJson()})"

    companion object {
        fun fromJson(json: String): EpubPreferences {
            val o = try { JSONObject(json) } catch (e: Exception) { JSONObject() }
            fun double(key: String) = if (o.has(key)) o.getDouble(key) else null
            fun int(key: String) = if (o.has(key)) o.getInt(key) else null
            fun bool(key: String) = if (o.has(key)) o.getBoolean(key) else null
            fun string(key: String) = if (o.has(key)) o.getString(key) else null
            return EpubPreferences(
                fontSize = double("fontSize"),
                fontFamily = string("fontFamily"),
                theme = string("theme")?.let { Theme.valueOf(it) },
                textColor = int("textColor"),
                backgroundColor = int("backgroundColor"),
                spread = string("spread")?.let { Spread.valueOf(it) },
                columnCount = string("columnCount")?.let { ColumnCount.valueOf(it) },
                scroll = bool("scroll"),
                lineHeight = double("lineHeight"),
                pageMargins = double("pageMargins"),
                publisherStyles = bool("publisherStyles"),
            )
        }
    }
}

class EpubPreferencesEditorFactory(private val publication: Book) {

    /** An editor whose preferences start as a copy of [initialPreferences]. */
    fun createPreferencesEditor(initialPreferences: EpubPreferences): PreferencesEditor<EpubPreferences> =
        object : PreferencesEditor<EpubPreferences> {
            override val preferences: EpubPreferences = EpubPreferences().plus(initialPreferences)
        }
}
