package com.bn.nook.r2reader

import android.os.Bundle
import android.view.ActionMode
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.appcompat.app.AlertDialog
import app.lrp.Annotation
import app.model2.HighlightEntity
import app.reader.BookSession
import com.bn.nook.r2reader.view.R2HighlightMenuView
import com.bn.nook.util.DeviceUtils
import org.readium.r2.navigator.Selection
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.lorvoro.app.lib.R
import kotlinx.coroutines.launch
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.Navigator
import org.readium.r2.navigator.epub.EpubNavigatorFragment

/**
 * The reading screen of the EPUB reader: the navigator of the book (in fragment_reader_container,
 * which subclasses fill) with the highlights and notes of the book drawn over its text.
 */
abstract class VisualReaderFragment : ReaderFragment() {

    abstract var navigator: EpubNavigatorFragment

    override fun getNavigator(): Navigator = navigator

    /** True when a protected book's text may not be selected. */
    var loadingFlag: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_reader, container, false)

    /** What a look-up does with the selected text. */
    interface SelectionCallbacks {
        fun onSelectionConsumed(text: String)

        fun onSelectedText(text: String?)
    }

    /** Looks up [word], seen on page [page]: the reader searches the book for it. */
    fun openLookup(word: String?, page: Int) {
        if (!word.isNullOrEmpty()) readerViewModel.events.send(ReaderViewModel.ReaderEffect.ShowText(word))
    }

    /** The selection that the menu acts on. */
    var pendingSelection: Selection? = null

    /** The colour the menu's highlight is made in, as "0x" hex. */
    private var pendingColor: String? = null

    private var actionMode: ActionMode? = null
    private var lookupPopup: PopupWindow? = null

    /** The menu of the selected text and of highlights. */
    var selectionMenu: R2HighlightMenuView? = null
        private set

    private val selectionCallbacks by lazy { SelectionCallbacks(this) }

    /** The reader's controls while text is selected. */
    inner class ReaderSessionControls {
        /** The device that annotations made here come from. */
        fun sourceDevice(): String = DeviceUtils.getModelName()

        /** The page's controls (footer, taps) are off while the selection menu shows. */
        fun setControlsEnabled(enabled: Boolean) {
            view?.findViewById<View>(R.id.r2_footer)?.isEnabled = enabled
        }
    }

    val readerSession = ReaderSessionControls()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        selectionMenu = R2HighlightMenuView(requireContext(), menuActions, readerViewModel.themeProfile.value).also { menu ->
            menu.visibility = View.GONE
            (view as ViewGroup).addView(menu, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        navigator.selectionListener = { selection -> onSelection(selection) }
        observeReaderState()
    }

    /** The page's selection changed: its menu shows for text, and hides without. */
    private fun onSelection(selection: Selection?) {
        pendingSelection = selection
        val text = selection?.locator?.text?.highlight
        if (text.isNullOrEmpty()) {
            hideSelectionMenu()
        } else {
            showSelectionMenu(text)
        }
    }

    /**
     * As the selection handler does, the page's controls are off and the tool bar hidden while the
     * menu shows; a new selection's menu opens on its main row.
     */
    fun showSelectionMenu(selectedText: String) {
        readerSession.setControlsEnabled(false)
        (activity as? ReaderActivity)?.supportActionBar?.hide()
        selectionMenu?.setAnnotation(null)
        selectionMenu?.showMainButtons()
        selectionMenu?.visibility = View.VISIBLE
    }

    /** The menu goes, and gives the page's controls and the tool bar back. */
    private fun hideSelectionMenu() {
        selectionMenu?.visibility = View.GONE
        readerSession.setControlsEnabled(true)
        (activity as? ReaderActivity)?.supportActionBar?.show()
    }

    /** Asks for the text of a note and hands it to [save]. */
    private fun askNote(initial: String?, save: (String) -> Unit) {
        val field = EditText(requireContext()).apply { setText(initial) }
        AlertDialog.Builder(requireContext())
            .setView(field)
            .setPositiveButton(R.string.ok) { _, _ -> save(field.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** The highlight menu's actions, done by the selection callbacks. */
    private val menuActions = object : p3.HighlightCallback {
        override fun dismissMenu(clearSelection: Boolean) {
            hideSelectionMenu()
        }

        override fun removeAnnotation(annotation: Annotation?) {
            readerViewModel.elapsedTimeState.value = annotation?.id
            selectionCallbacks.onDeleteHighlight(annotation)
        }

        override fun highlightSelection(hexColor: String) {
            pendingColor = hexColor
            selectionCallbacks.onSaveHighlight()
        }

        override fun changeHighlightColor(annotation: Annotation?, hexColor: String) {
            readerViewModel.elapsedTimeState.value = annotation?.id
            selectionCallbacks.onApplyTint(annotation, hexColor)
        }

        override fun lookupSelection() = selectionCallbacks.onLookup(pendingSelection?.locator?.text?.highlight)

        override fun lookupAnnotation(text: String?, location: String?, details: String?, context: String?) =
            selectionCallbacks.onLookupRequest(text, location, location, details)

        override fun addNoteToSelection() {
            val selection = pendingSelection ?: return
            askNote(null) { note ->
                val now = System.currentTimeMillis()
                pendingSelection = selection
                addNewNoteWithMandatoryAnnotation(
                    Annotation(
                        locator = selection.locator.toJSON().toString(),
                        description = note,
                        selectedText = selection.locator.text.highlight,
                        spineIndex = selection.locator.locations.position?.toString(),
                        creationDate = now,
                        lastUpdate = now,
                        colorRGB = pendingColor ?: "0xFFDD90",
                    )
                )
                navigator.clearSelection()
            }
        }

        override fun editNote(annotation: Annotation?) {
            annotation ?: return
            askNote(annotation.getNoteText()) { note ->
                viewLifecycleOwner.lifecycleScope.launch { HighlightAnnotationUpdater(readerViewModel, annotation.id, note)(this) }
            }
        }

        override fun copySelection() = selectionCallbacks.onCopyText(pendingSelection?.locator?.text?.highlight)

        override fun copyText(text: String?) = selectionCallbacks.onCopyText(text)

        override fun shareSelection() = selectionCallbacks.onShareText()

        override fun shareText(text: String?) = selectionCallbacks.onShareQuote(text)

        override fun findSelection() = selectionCallbacks.onLookup(pendingSelection?.locator?.text?.highlight)

        override fun findText(text: String?) = selectionCallbacks.onLookup(text)
    }

    /** Draws the book's highlights and notes as they change. */
    open fun observeReaderState() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                readerViewModel.annotationsFlow.collect { annotations ->
                    navigator.applyDecorations(
                        annotations.map { (annotation, highlight) ->
                            Decoration("${annotation.id}", highlight.toLocator(), Decoration.Highlight(highlight.tint))
                        },
                        "highlights",
                    )
                }
            }
        }
    }

    companion object {
        const val TAG = "VisualReaderFragment"

        fun tag(): String = TAG

        fun getTag(): String = TAG

        /** The selection is gone: the page's and the menu's. */
        fun clearSelectionState(fragment: VisualReaderFragment) {
            fragment.pendingSelection = null
            fragment.navigator.clearSelection()
            fragment.hideSelectionMenu()
        }

        fun getLookupPopup(fragment: VisualReaderFragment): PopupWindow? = fragment.lookupPopup

        fun getActionMode(fragment: VisualReaderFragment): ActionMode? = fragment.actionMode

        fun setCurrentLocation(fragment: VisualReaderFragment, selection: Selection) {
            fragment.pendingSelection = selection
        }

        fun getBookSession(fragment: VisualReaderFragment): BookSession = fragment.readerViewModel.initData as BookSession

        /** Stores [annotation] in the menu's colour and clears the selection. */
        fun addAnnotation(fragment: VisualReaderFragment, annotation: Annotation?) {
            annotation ?: return
            fragment.pendingColor?.let { annotation.setColor(it) }
            fragment.pendingColor = null
            fragment.viewLifecycleOwner.lifecycleScope.launch { fragment.readerViewModel.addAnnotation(annotation) }
            clearSelectionState(fragment)
        }

        fun applyHighlightStyle(fragment: VisualReaderFragment, id: Long?, style: HighlightEntity.Style, color: Int) {
            id ?: return
            fragment.readerViewModel.updateHighlightStyle(id, color, style)
        }
    }
}
