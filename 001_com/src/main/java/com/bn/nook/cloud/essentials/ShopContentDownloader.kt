/*
 * Downloads the shop archive and installs it only if its checksum matches. On a match, the Shop
 * folder under the main file path is deleted, the zip is extracted into that path, and EPD devices
 * with feature 52 then run the EPD login version check. Download failures only log.
 */
package com.bn.nook.cloud.essentials

import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.util.IOUtils
import java.io.File
import java.net.URL
import app.remoteconfig.EpdLoginRemoteConfig
import download.RemoteDownloader

class ShopContentDownloader (private val checkSum:String?, url: URL, file: File) : RemoteDownloader.FileDownloadTask(
    RemoteConfigurationShopController.TAG,  url, file) {

    override fun onDownloadFailed(e: Exception) {
        Log.e(RemoteConfigurationShopController.TAG, "Error Downloading Readouts Content : ", e)
    }

    override fun onFileDownloaded(file: File) {
        Log.d(RemoteConfigurationShopController.TAG, "Download Shop Content Success")
        // On a mismatch nothing is deleted or extracted, and the installed Shop content stays in
        // place. The EPD login check is also skipped, and so is it after a failed download.
        if (IOUtils.verifyChecksum(file, checkSum)) {
            val mainFilePath: String? = NookApplication.getMainFilePath()
            //Remove existing old files
            IOUtils.deleteDirectory(File(mainFilePath + File.separator + "Shop"))
            IOUtils.extractZip(file.absolutePath, null, mainFilePath)

            // The manifest downloader leaves this check to this class whenever it starts a
            // download, so here it follows only a verified install.
            if(EpdUtils.isEpdDevice() && NookApplication.hasFeature(52)) {
                EpdLoginRemoteConfig.fetchLatestEpdLoginVersion(NookApplication.getContext())
            }

        } else {
            Log.d(RemoteConfigurationShopController.TAG, " Checksum failure")
        }
    }
}
