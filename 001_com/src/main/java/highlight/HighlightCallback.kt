package highlight

import app.lrp.Annotation

/**
 * What the EPUB reader does with the reader's selection and highlights: save, colour, delete,
 * copy, share and look up their text, and annotate them.
 */
interface HighlightCallback {
    fun onLookup(text: String?)

    fun onSelectionDismissed(fromTextSelection: Boolean)

    fun onLookupButton()

    fun onLookupResult()

    fun onLookupRequest(txt: String?, startLoc: String?, endLoc: String?, contextStr: String?)

    fun onDeleteHighlight(annotation: Annotation?)

    fun onCopyText(text: String?)

    fun onShareQuote(text: String?)

    fun onSaveHighlight()

    fun onSuspend()

    fun onApplyTint(annotation: Annotation?, hexColor: String?)

    fun onShareText()

    fun onApplyColor(hexColor: String?)

    fun onAddAnnotation(annotation: Annotation?)
}
