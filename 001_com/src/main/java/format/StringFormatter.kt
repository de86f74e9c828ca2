package format

class StringFormatter<T>(private val string: String) : Formatter2<T> {
    override fun format(obj: T, builder: Appendable, minusNotRequired: Boolean) {
        // Writes the fixed text regardless of obj or the sign flag.
        builder.append(string)
    }
}
