/*
 * Connects publication assets to DRM licenses for the reader. createContentProtection hands this
 * loader to ReaderCallbacks. canOpenAsset checks that the asset's local file has a readable rights
 * entry. retrieveLicense reads and parses that entry on the IO dispatcher, using a callback-based
 * readLicense that a suspending wrapper adapts. Each failure is returned as a CacheResult failure
 * with a distinct ErrorKinds value: Unspecified for an asset that has no file path, Empty for an
 * unreadable or unparsable license, and Thrown for an exception.
 */
package drm

import assets.Asset
import com.bn.nook.epub.License
import com.bn.nook.r2reader.drm.ReaderCallbacks
import errors.ErrorKinds
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.protection.ContentProtection
import resource.ResourceError
import util.CacheResult

/**
 * Delegating to MainScope makes this loader itself a coroutine scope running on the main
 * dispatcher.
 */
class LicenseLoader : CoroutineScope by MainScope() {

    fun createContentProtection(): ContentProtection {
        return ReaderCallbacks(this)
    }

    fun canOpenAsset(asset: Asset): Boolean {
        // Assets with no source URL or no local file path cannot be opened.
        val url = asset.resource().sourceUrl() ?: return false
        val path = url.filePath() ?: return false
        return try {
            // Any exception during the read, such as a missing entry, means the asset cannot be
            // opened.
            ContainerFactory.create(path).read()
            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun retrieveLicense(
        asset: Asset, credentials: String?, allowUserInteraction: Boolean
    ): CacheResult<DrmLicense, LicenseException> {
        var path = asset.resource().sourceUrl()?.filePath()
        if (path == null) return CacheResult.failure(
            LicenseException.LicenseCauseException(
                ResourceError.Wrapped(
                    ErrorKinds.Unspecified()
                )
            )
        )
        return try {
            val container = ContainerFactory.create(path)
            // The blocking zip read and parse run on the IO dispatcher, away from the main scope.
            var license = withContext(Dispatchers.IO) {
                readLicense(container)
            }
            if (license != null) {
                CacheResult.success(license)
            } else {
                CacheResult.failure(
                    LicenseException.LicenseCauseException(
                        ResourceError.Wrapped(
                            ErrorKinds.Empty()
                        )
                    )
                )
            }
        } catch (e: Exception) {
            CacheResult.failure(
                LicenseException.LicenseCauseException(
                    ResourceError.Wrapped(
                        ErrorKinds.Thrown(e)
                    )
                )
            )
        }
    }

    /**
     * Adapts the callback version into a suspend call. The callback runs synchronously inside this
     * block.
     */
    private suspend fun readLicense(container: ResourceContainer): DrmLicense? =
        suspendCancellableCoroutine { cont ->
            readLicense(container) {
                // Once the coroutine has been cancelled, it is not resumed.
                if (cont.isActive) {
                    cont.resume(it)
                }
            }
        }

    private fun readLicense(container: ResourceContainer, completion: (DrmLicense?) -> Unit) {
        try {
            val rawData = container.read()
            val xml = String(rawData, Charsets.UTF_8)
            // A null parse result throws here and ends up as completion(null), which
            // retrieveLicense reports as Empty.
            val drm = License.createLicenseFromString(xml)!!
            completion(DrmLicense(drm))
        } catch (e: Exception) {
            completion(null)
        }
    }

    companion object
}
