/*
 * Holds the latest shop manifest values and decides whether to download new shop content. A
 * RemoteConfigurationWorker, rescheduled daily, calls fetchLatestShopVersion, which starts a
 * ShopManifestDownloader. That downloader writes the manifest into the public fields here, then
 * calls the wrapper methods to check the version against the installed .env file and the app's
 * supported range. If both checks pass, ShopContentDownloader fetches the archive into a temp
 * cache folder. The fields keep the values from the last full manifest parse until the next one
 * replaces them.
 */
package com.bn.nook.cloud.essentials

import android.content.Context
import android.text.TextUtils
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.settings.SettingsHelper
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.ActivityHelper
import com.bn.nook.util.DeviceUtils
import com.bn.nook.util.VersionComparer
import com.lorvoro.util.IOUtils
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit

object RemoteConfigurationShopController {
    const val TAG = "RemoteConfigurationShopController"
    var version: String? = null
    var fileName: String? = null
    var checkSum: String? = null
    var maxVersion: String? = null
    var minVersion : String? = null
    /**
     * The wrappers make the private checks available and take the controller explicitly. A null
     * argument throws NullPointerException at !! before any work is done.
     */
    fun startShopContentDownload(controller: RemoteConfigurationShopController?, fileName: String?, bundlefilecheckSum: String?) {
        controller!!.downloadShopContent(fileName, bundlefilecheckSum)
    }

    fun isNewerThanEnvVersion(controller: RemoteConfigurationShopController?, version: String?): Boolean {
        return controller!!.isNewerThanEnvFileVersion(version)
    }

    fun isWithinSupportedRange(controller: RemoteConfigurationShopController?, minVersion: String?, maxVersion: String?): Boolean {
        return controller!!.isInSupportedRange(minVersion, maxVersion)
    }

    private fun downloadShopContent(fileName: String?, checkSum: String?) {
        // TextUtils.isEmpty is true for null or "", so both values must be present. Otherwise only
        // the error is logged, and nothing is deleted or downloaded.
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(checkSum)) {
            val tempDirPath = NookApplication.getCacheDirPath() + "/temp"
            // Clears leftovers from any earlier download in cache/temp before the new download
            // targets that folder.
            IOUtils.deleteDirectory(File(tempDirPath))
            val buildRemoteShopContentUrl: URL = DeviceUtils.buildRemoteShopContentUrl(fileName)

            ShopContentDownloader(checkSum, buildRemoteShopContentUrl, File(tempDirPath)).startDownload()

            return
        }
        Log.e(TAG, "FileName or CheckSum should not be empty")
    }

    private fun downloadShopManifest(context:Context) {
        Log.d(TAG, "downloadShopManifestJsonFile")
        val buildRemoteShopManifestUrl: URL = DeviceUtils.buildRemoteShopManifestUrl(context)
        ShopManifestDownloader(buildRemoteShopManifestUrl).startFetch()

    }

    @JvmStatic
    fun fetchLatestShopVersion(context: Context){
        Log.d(TAG, "fetchLatestShopVersion")
        downloadShopManifest(context)
    }

    private fun isNewerThanEnvFileVersion(version: String?): Boolean {
        try {
            // Takes the text after the first "=" in Shop/.env; for "name=2.1.0", parts[1] is
            // "2.1.0". Any text after a second "=" is ignored. Only a compare result above 0
            // returns true, so an equal version gives false. A missing file, a null read, or text
            // with no "=" (parts has one element) throws, is caught, and returns false.
            val parts = Regex("=").split(IOUtils.readFile(NookApplication.getMainFilePath() + "/Shop/.env")!!, 0).toTypedArray()
            return if (VersionComparer.compare(version, parts[1]) > 0) true else false
        } catch (e: Exception) {
            Log.d(TAG, "Exception while reading .env file", e)
        }
        return false
    }

    private fun isInSupportedRange(minVersion: String?, maxVersion: String?): Boolean {
        val softwareVersion: String? = DeviceUtils.getThreeDigitSoftwareVersionFromManifest(NookApplication.getMainContext())
        // Both bounds are inclusive, so compare results of 0 against minVersion or maxVersion
        // still pass.
        return if (VersionComparer.compare(softwareVersion, minVersion) >= 0 && VersionComparer.compare(softwareVersion, maxVersion) <= 0) true else false
    }

    class RemoteConfigurationWorker(context: Context, workerParams: WorkerParameters) :
        Worker(context, workerParams) {

        /**
         * Starts the manifest fetch, then schedules itself again one day later. It returns success
         * whatever the manifest callbacks later report, which keeps the daily cycle going.
         */
        override fun doWork(): Result {
            Log.d(TAG, "RemoteConfigurationWorker : doWork")
            fetchLatestShopVersion(NookApplication.getContext())

            enqueueDelayedWork(  applicationContext, TimeUnit.DAYS.toMillis(1))

            return Result.success()
        }

        companion object {

            /**
             * Used to schedule downloading HTML content based on the delta time
             */
            @JvmStatic
            fun scheduleDelayed(context: Context?, deltaTimeStampInMilliSecs: Long) {
                // Schedule delayed work
                enqueueDelayedWork(
                    context,
                    deltaTimeStampInMilliSecs)
            }

            /**
             * Stores the request time and the planned next run in settings; with a delay of
             * 86400000 the next time is now + 86400000. It then enqueues one-off work that waits
             * for the delay and a connected network. Because the unique name uses REPLACE, this
             * replaces any pending or running work under that name, for both scheduleDelayed and
             * the worker's own rescheduling.
             */
            private fun enqueueDelayedWork(context: Context?, timeInMilliSecs: Long) {

                Log.d(TAG, "Schedule for  24 hrs : ${ActivityHelper.formatTime(timeInMilliSecs)}")
                SettingsHelper.putLong(context, "htmlFetchLastRequestedTime", System.currentTimeMillis())
                SettingsHelper.putLong(context, "htmlFetchNextRequestedTime", System.currentTimeMillis() + timeInMilliSecs)

                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                val delayedWorkRequest = OneTimeWorkRequestBuilder<RemoteConfigurationWorker>()
                    .setInitialDelay(timeInMilliSecs, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build()

                // A null context throws NullPointerException here, after both settings writes have
                // already been attempted.
                WorkManager.getInstance(context!!).enqueueUniqueWork("RemoteConfigurationWorker", ExistingWorkPolicy.REPLACE, delayedWorkRequest)
            }

        }

    }
}
