package p3

import app.lrp.Annotation

/**
 * The actions of the highlight menu: on the selected text (highlight in a colour, note, copy,
 * share, look up, find) or on a highlight made before.
 */
interface HighlightCallback {
    /** The menu closes; [clearSelection] when its action is done with the selection. */
    fun dismissMenu(clearSelection: Boolean)

    fun removeAnnotation(annotation: Annotation?)

    fun highlightSelection(hexColor: String)

    fun changeHighlightColor(annotation: Annotation?, hexColor: String)

    fun lookupSelection()

    fun lookupAnnotation(text: String?, location: String?, details: String?, context: String?)

    fun addNoteToSelection()

    fun editNote(annotation: Annotation?)

    fun copySelection()

    fun copyText(text: String?)

    fun shareSelection()

    fun shareText(text: String?)

    fun findSelection()

    fun findText(text: String?)
}
