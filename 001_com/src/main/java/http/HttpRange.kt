/*
 * Turns a byte range into an inclusive LongRange; a missing end means contentLength - 1.
 */
package http

data class HttpRange(private val start: Long, private val end: Long?) {
    fun toLongRange(contentLength: Long): LongRange = start..(end ?: (contentLength - 1))
}
