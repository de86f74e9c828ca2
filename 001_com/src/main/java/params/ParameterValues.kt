/*
 * Holds any number of nullable values, passed as varargs, in one object.
 */
package params

class ParameterValues(vararg val values: Any?) {
    companion object {}
}
