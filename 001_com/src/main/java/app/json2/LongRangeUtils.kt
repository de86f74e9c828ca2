/*
 * Long-range helpers that clamp the start at zero, intersect ranges and check the element count.
 */
package app.json2

fun LongRange.clampToNonNegative(): LongRange {
    return first.coerceAtLeast(0).rangeTo(last)
}

fun LongRange.intersect(other: LongRange): LongRange {
    // Disjoint ranges give an empty range, since first then exceeds last.
    return first.coerceAtLeast(other.first).rangeTo(last.coerceAtMost(other.last))
}

fun LongRange.requireIntCompatible(): LongRange {
    return also {
        // 0..Int.MAX_VALUE holds one element too many and fails.
        require(last.minus(first).plus(1) <= Int.MAX_VALUE)
    }
}
