/*
 * Turns DRM decryption into CacheResult values, so callers get either the decrypted bytes or a
 * ResourceError instead of a thrown Exception or OutOfMemoryError. decrypt forwards to
 * decryptFully, which passes successful input to the license and turns each failure path into a
 * ResourceError. The two public predicates classify an EncryptionData entry by its algorithm URI
 * and its compression name.
 */
package drm

import common.CacheResult
import crypto.EncryptionData
import errors.ThrowableCause
import reading.ResourceError
import java.util.Locale

suspend fun decrypt(
    license: DrmLicense,
    data: CacheResult<ByteArray, ResourceError>,
    isDeflated: Boolean
): CacheResult<ByteArray, ResourceError> {
    return decryptFully(license, data, isDeflated)
}

fun isCbcEncrypted(encryption: EncryptionData): Boolean {
    return isCbcEncryptedUri(encryption)
}

fun isDeflated(encryption: EncryptionData): Boolean {
    return isDeflateCodec(encryption)
}

private fun isCbcEncryptedUri(encryption: EncryptionData): Boolean {
    return encryption.algorithm == "http://www.w3.org/2001/04/xmlenc#aes256-cbc"
}

private fun isDeflateCodec(encryption: EncryptionData): Boolean {
    // A null compression yields false, and the comparison ignores case, so "DEFLATE" also matches.
    return (encryption.compression?.lowercase(Locale.ROOT)) == "deflate"
}

private suspend fun decryptFully(
    license: DrmLicense,
    data: CacheResult<ByteArray, ResourceError>,
    isDeflated: Boolean
): CacheResult<ByteArray, ResourceError> {
    return try {
        // A failed input is passed through with its original error; only the success case reaches
        // the license.
        if (data is CacheResult.Success) {
            when (val decryptAsync = license.decryptAsync(data.value)) {
                is CacheResult.Success -> {
                    // An empty result throws IllegalStateException, and the catch below turns it
                    // into a Caught failure, as it does the Exception thrown for a license
                    // failure.
                    check(decryptAsync.value.isNotEmpty()) {
                        "BN drm decrypt returned an empty ByteArray"
                    }
                    CacheResult.success(decryptAsync.value)
                }

                is CacheResult.Failure -> throw Exception("Failed to decrypt the resource")
            }
        } else {
            CacheResult.failure((data as CacheResult.Failure).error)
        }
    } catch (e: Exception) {
        CacheResult.failure(ResourceError.Caught(ThrowableCause.Caught(e)))
    } catch (e: OutOfMemoryError) {
        CacheResult.failure(ResourceError.OutOfMemory(e))
    }
}
