/*
 * Key and drag callbacks default to unhandled; implementers must supply pointer handling.
 */
package app.keyevent

interface InputListener {
    fun onKeyEvent(event: KeyPress) = false

    fun onDragEvent(event: DragEvent) = false

    fun onPointerEvent(event: MediaType): Boolean
}
