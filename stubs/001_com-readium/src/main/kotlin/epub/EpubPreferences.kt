// Stand-in for the Readium navigator's EPUB preferences and the factory of their editor. The EPUB
// renderer is not rebuilt, so the preferences hold no settings of their own.
package epub

import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesEditor
import publication.Book

class EpubPreferences : Configurable.Preferences<EpubPreferences> {

    /** The stored form of the preferences. */
    fun toJson(): String = "{}"

    companion object {
        fun fromJson(json: String): EpubPreferences = EpubPreferences()
    }
}

class EpubPreferencesEditorFactory(private val publication: Book) {

    fun createPreferencesEditor(initialPreferences: EpubPreferences): PreferencesEditor<EpubPreferences> =
        object : PreferencesEditor<EpubPreferences> {
            override val preferences: EpubPreferences = initialPreferences
        }
}
