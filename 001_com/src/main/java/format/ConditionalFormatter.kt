/*
 * Writes the value with the first formatter whose predicate accepts it; later matches are skipped,
 * and nothing is written if none match.
 */
package format

class ConditionalFormatter<T>(private val formatters: List<Pair<(T) -> Boolean, Formatter2<in T>>>) : Formatter2<T> {
    override fun format(value: T, builder: Appendable, minusNotRequired: Boolean) {
        formatters.forEach {
            if (it.first(value)) {
                it.second.format(value, builder, minusNotRequired)
                return
            }
        }
    }
}
