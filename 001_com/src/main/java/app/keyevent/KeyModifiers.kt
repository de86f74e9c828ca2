/*
 * Reads the Alt, Control, Meta and Shift flags of a key event into a set of KeyModifier values.
 */
package app.keyevent

import android.view.KeyEvent

object KeyModifiers {

    fun modifiersOf(event: KeyEvent): Set<KeyModifier> =
        collectModifiers(event = event)

    /**
     * If no modifiers are held, the result is an empty set.
     */
    private fun collectModifiers(event: KeyEvent): Set<KeyModifier> =
        buildSet {
            if (event.isAltPressed) add(KeyModifier.Alt)
            if (event.isCtrlPressed) add(KeyModifier.Control)
            if (event.isMetaPressed) add(KeyModifier.Meta)
            if (event.isShiftPressed) add(KeyModifier.Shift)
        }
}
