package bytes

/**
 * Removes the PKCS#7 padding at the end of decrypted data: the last byte gives how many bytes
 * (1 to 16) were added. With [strict], the padding is removed only when all those bytes hold that
 * count; otherwise the data is returned as it is.
 */
fun ByteArray.unpad(strict: Boolean): ByteArray {
    if (isEmpty()) return this
    val count = last().toInt() and 0xff
    if (count < 1 || count > 16 || count > size) return this
    if (strict && (size - count until size).any { (this[it].toInt() and 0xff) != count }) return this
    return copyOf(size - count)
}
