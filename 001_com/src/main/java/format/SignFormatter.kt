/*
 * Writes '-' when the predicate reports negative and no minus is already handled, otherwise '+' if
 * alwaysOutputSign, then the inner formatter's output.
 */
package format

class SignFormatter<T>(private val formatter: Formatter2<in T>, private val allSubFormatsNegative: (T) -> Boolean, private val alwaysOutputSign: Boolean) : Formatter2<T> {
    override fun format(value: T, builder: Appendable, minusNotRequired: Boolean) {
        val sign : Char? = if (!minusNotRequired && allSubFormatsNegative(value)) '-' else {
            if (alwaysOutputSign) '+' else null
        }

        if (sign != null) {
            builder.append(sign)
        }

        // Passes true after writing '-', so nested SignFormatters do not write it again.
        formatter.format(value, builder, minusNotRequired || sign != null && sign == '-')
    }
}
