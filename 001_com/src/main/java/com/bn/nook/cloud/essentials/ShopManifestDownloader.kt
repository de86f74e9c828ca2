/*
 * Fetches the shop manifest JSON and copies its "current" entry into
 * RemoteConfigurationShopController. It then either starts a shop content download or goes
 * straight to the EPD login version check. The download starts only when the stored version is
 * newer than the installed .env version and the app version is within the manifest's range. A
 * failed fetch only logs, and neither step follows it.
 */
package com.bn.nook.cloud.essentials

import android.text.TextUtils
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.lorvoro.lib.epdcommon.EpdUtils
import app.remoteconfig.EpdLoginRemoteConfig
import java.net.URL
import download.RemoteDownloader
import org.json.JSONException
import org.json.JSONObject

class ShopManifestDownloader (url: URL) :
    RemoteDownloader.JsonDownloadTask(RemoteConfigurationShopController.TAG,  url) {

    override fun onFetchFailed(e: Exception) {
        Log.d(RemoteConfigurationShopController.TAG, "downloadShopManifestJsonFile.main_resolutionException", e)
    }

    /**
     * Keys are read in order and stored only once all of them have parsed. On a JSONException,
     * every field keeps its previous value, and processing continues below with those values.
     */
    override fun onJsonDownloaded(json: JSONObject) {
        try {
            val currentManifest = json.getJSONObject("current")
            // Inside with, version and the other bare names refer to the controller's properties,
            // so the assignments below change shared state.
            with(RemoteConfigurationShopController)
            {
                val newVersion = currentManifest.getString("version")

                val newFileName = currentManifest.getString("filename")

                val newCheckSum = currentManifest.getString("checksum")

                val newMaxVersion = currentManifest.getString("maxVersion")

                val newMinVersion = currentManifest.getString("minVersion")

                version = newVersion
                fileName = newFileName
                checkSum = newCheckSum
                maxVersion = newMaxVersion
                minVersion = newMinVersion

                Log.d(TAG,  version + " fileName: " + fileName + " checkSum:  " + checkSum + " minVersion: " + minVersion + " maxVersion: " + maxVersion)
            }
        } catch (e: JSONException) {
            Log.e(RemoteConfigurationShopController.TAG, "Exception while parsing shop manifest json file", e)
        }

        val controller = RemoteConfigurationShopController

        // An empty version, as when no manifest has parsed yet, skips the download and falls
        // through to the EPD check.
        if (!TextUtils.isEmpty(controller.version)) {
            // && short-circuits, so the app's supported range is read only when the manifest
            // version beats the .env version.
            if (controller.isNewerThanEnvVersion(controller, controller.version) && controller.isWithinSupportedRange(controller, controller.minVersion, controller.maxVersion)) {
                controller.startShopContentDownload(controller, controller.fileName, controller.checkSum)

                // Returning here leaves the EPD login check to ShopContentDownloader, which runs
                // it only after the archive passes its checksum.
                return
            }
        }

        Log.d(RemoteConfigurationShopController.TAG, "Old or Same version. Check for EPD Login")
        if(EpdUtils.isEpdDevice() && NookApplication.hasFeature(52)) {
            EpdLoginRemoteConfig.fetchLatestEpdLoginVersion(NookApplication.getContext())
        }

    }
}
