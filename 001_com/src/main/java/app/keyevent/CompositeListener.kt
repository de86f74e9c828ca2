/*
 * Passes each input event to the registered listeners in the order they were added. It stops at
 * the first listener that reports the event handled and returns whether any did.
 */
package app.keyevent

class CompositeListener : InputListener {
    private val listeners: MutableList<InputListener> = mutableListOf()

    fun addListener(listener: InputListener) {
        listeners.add(listener)
    }

    override fun onKeyEvent(event: KeyPress): Boolean {
        var handled = false
        // With no listeners registered, every event reports unhandled (false).
        if (listeners.isEmpty()) return handled
        for (l in listeners) {
            if (l.onKeyEvent(event)) {
                handled = true
                // Later listeners never see an event once it is consumed: if the second of three
                // returns true, the third is skipped.
                break
            }
        }
        return handled
    }

    override fun onDragEvent(event: DragEvent): Boolean {
        var handled = false
        if (listeners.isEmpty()) return handled
        for (l in listeners) {
            if (l.onDragEvent(event)) {
                handled = true
                break
            }
        }
        return handled
    }

    override fun onPointerEvent(event: MediaType): Boolean {
        var handled = false
        if (listeners.isEmpty()) return handled
        for (l in listeners) {
            if (l.onPointerEvent(event)) {
                handled = true
                break
            }
        }
        return handled
    }
}
