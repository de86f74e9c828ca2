/*
 * Empties the note text of the annotation, found by its id.
 */
package com.bn.nook.r2reader

import app.lrp.Annotation

fun VisualReaderFragment.saveHighlight(annotation: Annotation) {
    readerViewModel.updateNoteText(annotation.getId(), "")
}
