package format

class StringFunctionFormatter<T>(private val string: (T) -> String) : Formatter2<T> {
    override fun format(value: T, builder: Appendable, minusNotRequired: Boolean) {
        // The text is recomputed from value on every call.
        builder.append(string(value))
    }
}
