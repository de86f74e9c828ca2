/*
 * Writes a value to an Appendable; passing minusNotRequired as true suppresses the minus in
 * SignFormatter.
 */
package format

interface Formatter2<T> {
    fun format(value: T, builder: Appendable, minusNotRequired: Boolean = false)
}
