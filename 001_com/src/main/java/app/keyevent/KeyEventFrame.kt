/*
 * Wraps a view in a focusable frame that reports each key down and up as a KeyPress to an optional
 * listener, then lets FrameLayout handle the event as usual.
 */
package app.keyevent

import android.annotation.SuppressLint
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

@SuppressLint("ViewConstructor")
class KeyEventFrame(view: View, private val listener: InputListener?) : FrameLayout(view.context) {

    init {
        addView(view)
        isFocusable = true
        isDefaultFocusHighlightEnabled = false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Events that KeyPress cannot map yield null and reach no listener.
        event?.let { KeyPress.fromEvent(KeyPress.KeyAction.Down, it)?.let { listener?.onKeyEvent(it) } }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        event?.let { KeyPress.fromEvent(KeyPress.KeyAction.Up, it)?.let { listener?.onKeyEvent(it) } }
        return super.onKeyUp(keyCode, event)
    }
}
