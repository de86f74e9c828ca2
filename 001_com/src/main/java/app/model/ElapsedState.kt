/*
 * Adds an elapsed duration, zero by default, to the base mode and timestamp.
 */
package app.model

class ElapsedState : BaseState() {
    var elapsed: Long = 0L
}
