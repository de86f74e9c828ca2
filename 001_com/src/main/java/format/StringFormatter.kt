package format

class StringFormatter<T>(private val string: String) : Formatter2<T> {
    override fun format(value: T, builder: Appendable, minusNotRequired: Boolean) {
        // Writes the fixed text regardless of value or the sign flag.
        builder.append(string)
    }
}
