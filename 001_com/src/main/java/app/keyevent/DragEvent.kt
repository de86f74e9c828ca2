/*
 * Describes one drag step: its phase, start point and offset.
 */
package app.keyevent

import android.graphics.PointF

data class DragEvent(val type: DragPhase, val start: PointF, val offset: PointF) {
    enum class DragPhase {
        Start,
        Move,
        End,
    }
}
