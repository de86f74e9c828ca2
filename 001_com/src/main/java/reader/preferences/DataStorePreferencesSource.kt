package reader.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import epub.EpubPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Keeps the EPUB preferences of each book in one DataStore, under the book's EAN.
 */
class DataStorePreferencesSource(
    private val dataStore: DataStore<Preferences>,
    private val coroutineScope: CoroutineScope = MainScope(),
) {

    /**
     * Starts with the stored preferences of the book (defaults when none are stored) and follows
     * the store; updates are written back under the same key.
     */
    suspend fun createPreferencesManager(ean: String): PreferencesUpdater<EpubPreferences> {
        val key = stringPreferencesKey(ean)
        val preferences = dataStore.data
            .map { data -> data[key]?.let { EpubPreferences.fromJson(it) } ?: EpubPreferences() }
            .stateIn(coroutineScope)
        return PreferencesUpdater(preferences, coroutineScope) { edited ->
            dataStore.edit { data -> data[key] = edited.toJson() }
        }
    }
}
