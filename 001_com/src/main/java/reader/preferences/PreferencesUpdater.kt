package reader.preferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.preferences.Configurable

/**
 * Holds the current preferences and saves the edited ones.
 */
class PreferencesUpdater<P : Configurable.Preferences<P>>(
    val preferences: StateFlow<P>,
    private val coroutineScope: CoroutineScope,
    private val editPreferences: suspend (P) -> Unit
) {

    /** Saves the given [preferences]. */
    suspend fun updatePreferences(preferences: P) {
        // Suspends for as long as editPreferences does and hands nothing back to the caller.
        return editPreferences(preferences)
    }
}
