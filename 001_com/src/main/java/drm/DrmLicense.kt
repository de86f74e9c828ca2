/*
 * Decrypts publication data with a license key. decryptAsync is the entry point: on the IO
 * dispatcher it passes non-empty data to decryptWithCachedKey. That method first recovers the key
 * through findDecryptionKey, which tries the device's cc-hashes against the license, then runs
 * decryptAes. Any null along the way, or any thrown exception, reaches the caller as a CacheResult
 * failure instead of an exception. The key is looked up again on every call, because nothing is
 * stored between calls.
 */
package drm

import android.util.Log
import bytes.unpad
import com.bn.nook.app.NookApplication
import com.bn.nook.epub.License
import com.bn.nook.util.ReaderUtils
import errors.ErrorKinds
import encoding.CcHashEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import resource.ResourceError
import util.CacheResult
import java.util.Vector
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class DrmLicense(
    private val license: License
) {

    /**
     * Returns null when no hash unlocks the key, so decryptAsync reports a failure without
     * attempting AES.
     */
    private fun decryptWithCachedKey(data: ByteArray): ByteArray? {
        val key = findDecryptionKey()
        if (key != null) {
            return decryptAes(data, key)
        } else {
            Log.e(TAG, " Error in fetching decryption key")
            return null
        }
    }

    // Tries each cc-hash of the device until one unlocks the license key.
    private fun findDecryptionKey(): ByteArray? {
        // An empty hash list skips the loop, leaves decrypted false and yields a null key.
        val hashes: Vector<String> =
            ReaderUtils.getBookHashes(NookApplication.getApplication())
        var key: ByteArray? = null
        var decrypted = false
        Log.d(TAG, "Try to decrypt the key by cc-hashes")
        for (hash in hashes) {
            decrypted = license.decryptKeyBytesWithPasshash(CcHashEncoder.encode(hash))
            if (decrypted) {
                Log.d(TAG, "Key decrypted")
                break
            } else {
                Log.d(TAG, "Failed to decrypt the key")
            }
        }
        // The loop breaks on the first success, so true here means some hash unlocked the key and
        // the license now holds its decrypted bytes.
        if (decrypted) {
            key = license.decryptedKeyBytes
        } else {
            Log.d(TAG, "Could not decrypt the key by cc-hashes")
        }
        return key
    }

    companion object {
        private const val TAG = "BNDrmLicense"
    }

    suspend fun decryptAsync(data: ByteArray): CacheResult<ByteArray, LicenseException> =
        withContext(Dispatchers.IO) {
            try {
                // Empty input succeeds with an empty array before any key lookup, so no hashes are
                // tried for it.
                if (data.isEmpty()) {
                    return@withContext CacheResult.success(ByteArray(0))
                }
                // A null result, from a missing key or a cipher error that decryptAes logged,
                // becomes a failure wrapping a message error.
                val decryptedData = decryptWithCachedKey(data)
                    ?: return@withContext CacheResult.failure(
                        LicenseException.LicenseCauseException(
                            ResourceError.Message("")
                        )
                    )
                CacheResult.success(decryptedData)
            } catch (e: Exception) {
                CacheResult.failure(
                    LicenseException.LicenseCauseException(
                        ResourceError.Wrapped(ErrorKinds.Thrown(e))
                    )
                )
            }
        }

    // The first 16 bytes of the data are the IV, the rest is the AES-CBC payload.
    private fun decryptAes(data: ByteArray, decryptionKey: ByteArray): ByteArray? {
        val secret = SecretKeySpec(decryptionKey, "AES")
        val ivBytes = ByteArray(16)
        for (i in 0..15) {
            ivBytes[i] = data[i]
        }
        val iv = IvParameterSpec(ivBytes)
        val packetStart = 16
        // For 48 bytes of input, the IV takes bytes 0 to 15 and the payload is bytes 16 to 47, so
        // offsetCbc is 32.
        val offsetCbc = data.size - packetStart
        val ansiosCbc = ByteArray(offsetCbc)
        for (i in 0..offsetCbc - 1) {
            ansiosCbc[i] = data[i + packetStart]
        }
        var cipher: Cipher? = null
        var decBytes: ByteArray? = null
        try {
            // Cipher exceptions are logged and swallowed here, leaving decBytes null, which the
            // caller treats as failure.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher?.init(Cipher.DECRYPT_MODE, secret, iv)
            decBytes = cipher?.doFinal(ansiosCbc)
        } catch (e: Exception) {
            Log.e("BNDrmLicense", "Exception in decryptContent: " + e)
        }
        if (decBytes != null) {
            // The unpad step runs only on bytes that decrypted successfully.
            decBytes = decBytes.unpad(true)
        }
        Log.e("BNDrmLicense", "Decrypt finished ")
        return decBytes
    }

}
