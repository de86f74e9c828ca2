package artifacts

import decoding.HexDecoder
import encoding.HexCodec

private fun String.isEvenLength(): Boolean = length % 2 == 0

private fun String.isHexString(): Boolean = all { c -> c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F' }

fun String.encodeString(): String = HexCodec.encode(this)

/**
 * Attempts to decode a string as a hexadecimal representation of bytes.
 *
 * @return A byte array of binary data
 * or null if the string is not a valid even-length hexadecimal string
 */
fun String.decodeHexOrNull(): ByteArray? {
    // An empty string gives null rather than an empty array.
    if (isEmpty()) return null
    // An odd length or any non-hex character gives null without decoding. Examples: "abc", "zz".
    return if (isEvenLength() && isHexString()) {
        try {
            HexDecoder.decode(this)
        } catch (_: Exception) {
            null
        }
    } else {
        null
    }
}
