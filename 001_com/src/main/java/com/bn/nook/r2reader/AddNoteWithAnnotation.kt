/*
 * Stamps an annotation with device details and, when a text selection is pending, saves it as a
 * highlight-style note at that selection's locator. The pending selection is cleared afterwards
 * either way.
 */
package com.bn.nook.r2reader

import app.lrp.Annotation
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.DeviceUtils
import app.display.ReaderThemeUtils
import app.model2.HighlightEntity

//Method addNewNoteWithMandatoryAnnotation
fun VisualReaderFragment.addNewNoteWithMandatoryAnnotation(annot: Annotation){
    Log.d(VisualReaderFragment.TAG, "addNewNoteWithMandatoryAnnotation")

    // The same session source device is recorded as both the source and the last source device.
    annot.setSourceDevice(readerSession.sourceDevice())
    val deviceName = DeviceUtils.getModelName()
    annot.setDeviceModel(deviceName)
    val sourceDevice = readerSession.sourceDevice()
    annot.setLastSourceDevice(sourceDevice)

    // A missing highlight color is passed on as an empty hex string.
    val colorInt = ReaderThemeUtils.helper.getColorForHex(annot.getHighlightColor() ?: "")

    val pathToSend = annot.getNoteText()

    // Save the note for the pending selection
    pendingSelection?.let { entity ->
        readerViewModel.createNote(
            entity.locator,
            HighlightEntity.Style.HIGHLIGHT,
            colorInt,
            pathToSend,
            annot.getAnnotationType()
        )
    }

    // Clear the pending selection
    pendingSelection = null
}
