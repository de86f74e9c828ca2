package format

class StringFunctionFormatter<T>(private val string: (T) -> String) : Formatter2<T> {
    override fun format(obj: T, builder: Appendable, minusNotRequired: Boolean) {
        // The text is recomputed from obj on every call.
        builder.append(string(obj))
    }
}
