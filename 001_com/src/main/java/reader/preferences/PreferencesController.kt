/*
 * Connects a stored preferences flow to Readium. It derives an editor state from the stored
 * preferences and pushes each stored value to a navigator's Configurable while a lifecycle is
 * active. It also saves the editor's current preferences back through PreferencesUpdater.
 * Instances come from createEditor, which builds one only for EPUB book sessions.
 */
package reader.preferences

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import app.json2.PreferencesStateFactory
import app.reader.BookSession
import app.reader.ReaderInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesEditor

class PreferencesController<S : Configurable.Settings, P : Configurable.Preferences<P>>(
    private val bookId: String,
    private val viewModelScope: CoroutineScope,
    private val preferencesManager: PreferencesUpdater<P>,
    private val createPreferencesEditor: (P) -> PreferencesEditor<P>,
) {

    /**
     * Built by PreferencesStateFactory from the updater's preferences flow, with
     * createPreferencesEditor turning each preferences value into an editor.
     */
    val editorState: StateFlow<PreferencesEditor<P>> = PreferencesStateFactory.create(
        preferencesManager.preferences,
        viewModelScope,
        createPreferencesEditor
    )

    fun bindConfigurable(
        configurable: Configurable<S, P>,
        lifecycleOwner: LifecycleOwner
    ) {
        // flowWithLifecycle collects only while the lifecycle is at least STARTED and restarts
        // collection on return, so a resumed reader receives the latest value; the collection ends
        // with lifecycleScope.
        preferencesManager.preferences
            .flowWithLifecycle(lifecycleOwner.lifecycle)
            .onEach { preferences ->
                configurable.submitPreferences(preferences)
            }
            .launchIn(lifecycleOwner.lifecycleScope)
    }

    fun applyPreferencesEdit() {
        // editorState.value is read inside the coroutine, and the suspending save runs in
        // viewModelScope, so it is not cancelled with the caller's lifecycle.
        viewModelScope.launch {
            editorState.value.preferences
                .let { preferencesManager.updatePreferences(it) }
        }
    }

    companion object {
        /**
         * Any ReaderInput that is not a BookSession gets null, so callers must handle a missing
         * controller.
         */
        fun createEditor(
            viewModelScope: CoroutineScope,
            readerInitData: ReaderInput,
        ): PreferencesController<*, *>? = when (readerInitData) {
            is BookSession ->
                PreferencesController<org.readium.r2.navigator.epub.EpubSettings, epub.EpubPreferences>(
                    bookId = readerInitData.bookId,
                    viewModelScope = viewModelScope,
                    preferencesManager = readerInitData.preferencesManager,
                    createPreferencesEditor =
                    readerInitData.navigatorFactory::createPreferencesEditor,
                )
            else -> null
        }
    }
}
