/*
 * Runs each formatter in order on the same value, builder and sign flag, concatenating their
 * outputs.
 */
package format

class ListFormatter<T>(private val formatters: List<Formatter2<in T>>) : Formatter2<T> {
    override fun format(value: T, builder: Appendable, minusNotRequired: Boolean){
        formatters.map { it.format(value, builder, minusNotRequired) }
    }
}
