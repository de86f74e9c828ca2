/*
 * Holds a mutable pair of long bounds, both zero until they are set.
 */
package app.model

class RangeState {
    var minValue: Long = 0L
    var maxValue: Long = 0L
}
