/*
 * Holds a mode code and timestamp for state subclasses, both zero by default.
 */
package app.model

abstract class BaseState {
    var mode: Int = 0
    var timestamp: Long = 0L
}
