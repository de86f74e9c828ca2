// Stand-in for the Readium toolkit's error type: a message and the error that caused it.
package common

interface Cause {
    val message: String
    val cause: Cause?
}
