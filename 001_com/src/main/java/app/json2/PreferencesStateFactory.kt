package app.json2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The state of an editor that follows a flow of preferences: a new editor of each preferences value.
 */
object PreferencesStateFactory {
    fun <P, E> create(preferences: StateFlow<P>, scope: CoroutineScope, createEditor: (P) -> E): StateFlow<E> =
        preferences.map(createEditor).stateIn(scope, SharingStarted.Eagerly, createEditor(preferences.value))
}
