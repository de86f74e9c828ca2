/*
 * Adds start and end coordinates as doubles, all zero by default, to the base state.
 */
package app.model

class ScrollState : BaseState() {
    var startX: Double = 0.0
    var startY: Double = 0.0
    var endX: Double = 0.0
    var endY: Double = 0.0
}
