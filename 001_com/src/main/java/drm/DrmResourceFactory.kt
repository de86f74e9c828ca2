/*
 * Wraps resources so that any resource with an entry in the encryption map is decrypted with a DRM
 * license when it is read. decryptResource defers the choice into a SuspendResource, which looks
 * up the entry for the URL and then yields the original resource, a failure, or one of two
 * decrypting wrappers. DecryptingResource decrypts the whole payload at once and serves ranges
 * from memory. CbcDecryptingResource builds on ProxyResource and decrypts the data handed to
 * decryptChunk.
 */
package drm

import com.bn.nook.cloud.iface.Log
import common.CacheResult
import common.EncryptionLookup
import common.ResourceInfo
import common.ResourceUrl
import crypto.EncryptionData
import errors.ThrowableCause
import reading.ResourceError
import resources.ProxyResource
import resources.Resource
import resources.ResourceFailure
import resources.SuspendResource

class DrmResourceFactory(
    val license: DrmLicense?,
    val encryptionData: Map<ResourceUrl, EncryptionData>
) {
    fun decryptResource(
        url: ResourceUrl,
        resource: Resource
    ): Resource {
        return SuspendResource {
            val encryption = EncryptionLookup.find(encryptionData, url)
            // With no encryption entry, the resource is served as is, without decryption.
            if (encryption == null) {
                resource
            } else if (license == null) {
                ResourceFailure(ResourceError.Caught(ThrowableCause.Thrown(NullPointerException())))
            } else if (!isDeflated(
                    encryption
                ) && isCbcEncrypted(encryption)
            ) {
                DecryptingResource(resource, license)
            } else {
                CbcDecryptingResource(resource, encryption, license)
            }
        }
    }

    private class DecryptingResource(
        private val resource: Resource,
        private val license: DrmLicense
    ) : Resource {
        /**
         * Holds the decrypted result, success or failure, after the first read; a failure is
         * cached too, so later reads return it without retrying.
         */
        private lateinit var mCachedBytes: CacheResult<ByteArray, ResourceError>
        lateinit var _length: CacheResult<Long, ResourceError>
        override val contentInfo: ResourceInfo = resource.contentInfo

        override fun close() {
            resource.close()
        }

        override suspend fun readBytes(range: LongRange?): CacheResult<ByteArray, ResourceError> {
            Log.e(TAG, "read - resource $contentInfo")
            // The whole resource is read and decrypted once, then served from the cache
            if (!::mCachedBytes.isInitialized) {
                val bytes = resource.readBytes()
                mCachedBytes = decrypt(license, bytes, false)
            }
            if (range == null) {
                return mCachedBytes
            }
            // On a cached failure, the failure itself is returned whatever the range.
            val bytes = mCachedBytes.getOrNull()
            if (bytes == null) {
                return mCachedBytes
            }
            // The end is clamped to the last index: for 10 decrypted bytes, range 5..20 returns
            // bytes 5..9, and 12..20 becomes 12..9, which gives an empty slice.
            val from = range.first.toInt()
            val to = range.last.coerceAtMost((bytes.size - 1).toLong()).toInt()
            return CacheResult.success(bytes.sliceArray(from..to))
        }

        /**
         * Reports the decrypted size, not the encrypted one, by reading the full encrypted payload
         * and decrypting it again; the cache used by readBytes is neither read nor filled. The
         * length from the wrapped resource is only checked for success, and its value is not used.
         */
        override suspend fun fetchLength(): CacheResult<Long, ResourceError> {
            return try {
                when (val length = resource.fetchLength()) {
                    is CacheResult.Success -> {
                        when (val bytes = resource.readBytes(null)) {
                            is CacheResult.Success -> {
                                val encryptedBytes = bytes.value
                                Log.e(TAG, "length - resource  $contentInfo bytes ${encryptedBytes.size}")
                                when (val decryptedBytes =
                                    license.decryptAsync(encryptedBytes)) {
                                    is CacheResult.Success -> {
                                        val decrypted = decryptedBytes.value
                                        check(decrypted.isNotEmpty()) {
                                            "BN DRM Decrypt returned an empty ByteArray"
                                        }
                                        Log.e(TAG, "length - resource  $contentInfo After decryption bytes ${decrypted.size}")
                                        _length = CacheResult.success(decrypted.size.toLong())
                                        _length
                                    }

                                    is CacheResult.Failure -> throw Exception("Can't decrypt trailing size of CBC-encrypted stream")
                                }
                            }

                            is CacheResult.Failure -> {
                                // A read failure is returned unchanged; failures from decryption
                                // or from the empty check end in the Caught catch below.
                                _length = CacheResult.failure(bytes.error)
                                _length
                            }
                        }
                    }

                    is CacheResult.Failure -> {
                        _length = CacheResult.failure(length.error)
                        _length
                    }
                }
            } catch (e: Exception) {
                CacheResult.failure(ResourceError.Caught(ThrowableCause.Caught(e)))
            } catch (e: OutOfMemoryError) {
                CacheResult.failure(ResourceError.OutOfMemory(e))
            }
        }

        override suspend fun getState(): CacheResult<Resource.State, ResourceError> {
            return resource.getState()
        }

        companion object {
            private const val TAG = "BNDrmDecryptor"
        }
    }

    private class CbcDecryptingResource(
        resource: Resource,
        private val encryption: EncryptionData,
        private val license: DrmLicense
    ) : ProxyResource(resource) {
        /**
         * Each chunk passed in goes through decrypt, with the deflate flag taken from the
         * encryption entry.
         */
        override suspend fun decryptChunk(data: CacheResult<ByteArray, ResourceError>): CacheResult<ByteArray, ResourceError> {
            return decrypt(license, data, isDeflated(encryption))
        }

        override suspend fun fetchLength(): CacheResult<Long, ResourceError> {
            // When the encryption data has an originalLength, it is reported directly, so 4096
            // gives 4096L; otherwise the length comes from ProxyResource.
            val length = encryption.originalLength
            return if (length != null) {
                CacheResult.success(length.toLong())
            } else {
                super.fetchLength()
            }
        }
    }
}
