package format

class ConditionalFormatter<T>(private val formatters: List<Pair<(T) -> Boolean, Formatter2<in T>>>) : Formatter2<T> {
    override fun format(obj: T, builder: Appendable, minusNotRequired: Boolean) {
        formatters.forEach {
            // The first matching predicate wins, and later pairs are never tested. If none match,
            // nothing is written.
            if (it.first(obj)) {
                it.second.format(obj, builder, minusNotRequired)
                return
            }
        }
    }
}
