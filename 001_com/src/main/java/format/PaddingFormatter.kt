/*
 * Right-aligns the inner formatter's output by buffering it and then prefixing spaces up to
 * padding characters.
 */
package format

class PaddingFormatter<T>(private val formatter: Formatter2<in T>, private val padding: Int) : Formatter2<T> {
    override fun format(value: T, builder: Appendable, minusNotRequired: Boolean) {
        val formatted = with(StringBuilder()) {
            formatter.format(value, this, minusNotRequired)
            toString()
        }

        // With padding 5 and "42", leading is 3, giving "   42"; longer output gets no spaces.
        val leading = padding - formatted.length
        for (i in 0..leading - 1) {
            builder.append(' ')
        }
        builder.append(formatted)
    }
}
