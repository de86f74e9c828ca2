/*
 * Writes an Int taken from the value, left-padded with zeros to at least zeroPadding characters;
 * the sign flag is ignored.
 */
package format

class ZeroPaddedNumberFormatter<T>(private val number: (T) -> Int, private val zeroPadding: Int) : Formatter2<T> {
    init {
        // The 0..9 bounds are checked at construction, so a bad width fails before any formatting.
        if (zeroPadding < 0)
            throw IllegalArgumentException("The minimum number of digits (${zeroPadding}) is negative")
        if (zeroPadding > 9)
            throw IllegalArgumentException("The minimum number of digits (${zeroPadding}) exceeds the length of an Int")
    }

    override fun format(value: T, builder: Appendable, minusNotRequired: Boolean) {
        val numberText = number(value).toString()
        // With zeroPadding 3 and number 7, leading is 2, giving "007"; 1234 is written in full.
        val leading = zeroPadding - numberText.length

        for (i in 0..leading - 1)
            builder.append('0')

        builder.append(numberText)
    }
}
