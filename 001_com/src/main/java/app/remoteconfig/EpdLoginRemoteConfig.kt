/*
 * Checks a remote manifest for a newer EpdLogin bundle and installs it. fetchLatestEpdLoginVersion
 * starts a manifest fetch when the feature is enabled. ManifestDownloadTask parses the "current"
 * entry into the shared fields. If that version is newer than the installed .env version and the
 * device software version lies within the manifest's range, downloadEpdLoginFile fetches the zip
 * into a temp cache file. ContentDownloadTask then verifies the checksum before replacing the
 * EpdLogin directory under the main file path.
 */
package app.remoteconfig

import android.content.Context
import android.text.TextUtils
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.DeviceUtils
import com.bn.nook.util.VersionComparer
import download.RemoteDownloader
import com.lorvoro.util.IOUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.URL

object EpdLoginRemoteConfig {

    /**
     * Values from the last parsed manifest, shared by the download callbacks; they persist across
     * fetches.
     */
    private var version: String? = null
    private var fileName: String? = null
    private var checkSum: String? = null
    private var maxVersion: String? = null
    private var minVersion: String? = null

    private const val TAG = "RemoteConfigurationEpdLoginController"

    class ManifestDownloadTask(url: URL) : RemoteDownloader.JsonDownloadTask(TAG, url) {

        override fun onFetchFailed(e: Exception) {
            Log.d(TAG, "downloadEpdLoginManifestJsonFile.main_resolutionException", e)
        }

        override fun onJsonDownloaded(json: JSONObject) {
            // A parse error stops midway, so the fields set before it are new while the rest keep
            // values from an earlier manifest, so the check below is skipped.
            try {
                val jsonObject = json.getJSONObject("current")
                version = jsonObject.getString("version")
                fileName = jsonObject.getString("filename")
                checkSum = jsonObject.getString("checksum")
                maxVersion = jsonObject.getString("maxVersion")
                minVersion = jsonObject.getString("minVersion")
                Log.d(TAG, "$version fileName: $fileName checkSum:  $checkSum maxVersion: $maxVersion minVersion: $minVersion")
            } catch (e: JSONException) {
                Log.e(TAG, "Exception while parsing epd-login manifest json file", e)
                return
            }
            // Three checks must all pass: the version is non-empty, it is strictly newer than the
            // installed one, and the device version lies within the min to max range.
            if (!TextUtils.isEmpty(version) && (isNewerThanEnvVersion(version) && isSupportedByManifest(minVersion, maxVersion))) {
                downloadEpdLoginFile(fileName, checkSum)
            } else {
                Log.d(TAG, "Old or Same version.")
            }
        }

    }

    /**
     * Carries the manifest checksum so the downloaded zip is verified before it touches the
     * installed bundle.
     */
    class ContentDownloadTask(private val checkSum: String?, url: URL, file: File) : RemoteDownloader.FileDownloadTask(TAG, url, file) {

        override fun onDownloadFailed(e: Exception) {
            Log.e(TAG, "Error Downloading epd-login Content : ", e)
        }

        override fun onFileDownloaded(file: File) {
            Log.d(TAG, "Download epd-login Content Success")
            // The installed EpdLogin directory is deleted only after the checksum matches, then
            // replaced by the unzip.
            if (IOUtils.verifyChecksum(file, checkSum)) {
                IOUtils.deleteFile(File(NookApplication.getMainFilePath() + "/EpdLogin"))
                IOUtils.extractZip(file.absolutePath, null, NookApplication.getMainFilePath())
            } else {
                Log.d(TAG, " Checksum failure")
            }
        }
    }

    private fun downloadManifest(context: Context) {
        Log.d(TAG, "downloadEpdLoginManifestJsonFile")
        val url = DeviceUtils.buildRemoteEpdLoginManifestUrl(context)
        ManifestDownloadTask(url).startFetch()
    }

    @JvmStatic
    fun fetchLatestEpdLoginVersion(context: Context) {
        // Without this feature flag nothing is fetched and the installed bundle stays as it is.
        if (!NookApplication.hasFeature(52)) {
            Log.d(TAG, "SOCIAL LOGIN IS NOT SUPPORTED")
            return
        }
        Log.d(TAG, "fetchLatestEpdLoginVersion")
        downloadManifest(context)
    }

    private fun downloadEpdLoginFile(fileName: String?, checkSum: String?) {
        // If either value is missing, the download stops before any file is touched, because the
        // checksum is needed for verification.
        if (TextUtils.isEmpty(fileName)|| TextUtils.isEmpty(checkSum)) {
            Log.e(TAG, "FileName or CheckSum should not be empty")
            return
        }
        val downloadPath = "${NookApplication.getCacheDirPath()}/temp"
        // The temp path is cleared first so each download writes to a fresh file.
        IOUtils.deleteFile(File(downloadPath))
        val url = DeviceUtils.buildRemoteEpdLoginContentUrl(fileName)
        val file = File(downloadPath)
        ContentDownloadTask(checkSum, url, file).startDownload()
    }

    private fun isNewerThanEnvVersion(version: String?): Boolean {
        return try {
            var versionResult = false
            val filePath = NookApplication.getMainFilePath() + "/EpdLogin" + "/.env"
            // A null result throws here, and content without '=' throws at the index below; the
            // catch turns both into false, so no download happens.
            val localVersionString = IOUtils.readFile(filePath)!!
            // The .env file holds the installed version as key=value
            val localVersion = localVersionString.split("=".toRegex()).toTypedArray()[1]
            if (VersionComparer.compare(version, localVersion) > 0) {
                versionResult = true
            }
            versionResult
        } catch (e: Exception) {
            Log.d(TAG, "Exception while reading .env file", e)
            false
        }
    }

    private fun isSupportedByManifest(minVersion: String?, maxVersion: String?): Boolean {
        val cs = DeviceUtils.getThreeDigitSoftwareVersionFromManifest(NookApplication.getMainContext())
        // Both bounds are inclusive, so a device version equal to minVersion or maxVersion is
        // accepted.
        return VersionComparer.compare(cs, minVersion) >= 0 && VersionComparer.compare(cs, maxVersion) <= 0
    }
}
