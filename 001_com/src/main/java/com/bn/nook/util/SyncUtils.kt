/*
 * Starts a cloud sync on a background thread and, by broadcast, asks for sideloaded content to be
 * rescanned. triggerSync is synchronized and checks a volatile flag, so at most one sync worker
 * runs at a time. The worker clears the flag when it ends, whether the sync was launched, no
 * network appeared, or an exception was thrown. syncAll calls both in turn and does not wait for
 * the cloud sync to finish.
 */
package com.bn.nook.util

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.internal.StabilityInferred
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.CloudHandler
import com.bn.nook.cloud.iface.Log

@StabilityInferred(parameters = 0)
object SyncUtils {
    private const val TAG = "SyncUtils"
    private const val MAX_RETRIES = 4
    /**
     * Set by triggerSync under its lock and cleared by the worker thread; volatile so later
     * callers see the cleared value.
     */
    @Volatile
    private var syncing = false
    /** True until the account's first sync has completed. */
    @JvmStatic
    fun isInitialSyncPending(context: Context): Boolean = !AppSettingsUtils.isInitialSyncCompleted(context)

    @JvmStatic
    fun syncAll() {
        triggerSync()
        sideloadSync()
    }

    @JvmStatic
    @Synchronized
    fun triggerSync() {
        if(syncing) {
            Log.d(TAG, "cloud is syncing, so skip")
            return
        }
        syncing = true
        val syncThread = Thread {
            runSyncWithRetry()
        }
        syncThread.start()
    }

    // Waits up to MAX_RETRIES times 5 seconds for a network before starting the cloud sync
    private fun runSyncWithRetry() {
        syncing = true
        try {
            var completed = false
            var retryTimes = 0
            // With MAX_RETRIES 4 and no network, the loop sleeps four times, about 20 seconds, and
            // then gives up without syncing. A network that appears only after the last sleep is
            // never checked.
            while(retryTimes < MAX_RETRIES && !completed) {
                Log.d(TAG, "retryTimes = $retryTimes, !isNetworkConnectionAvailable() = ${!isNetworkAvailable()}")
                if (!isNetworkAvailable()) {
                    Thread.sleep(5000)
                    retryTimes++
                    continue
                }
                Log.d(TAG, "cloudSync -> CloudHandler.triggerUserInitiatedSync")
                // The sync is launched once, and completed ends the loop; this method does not
                // check whether the sync itself succeeds.
                CloudHandler.triggerUserInitiatedSync(NookApplication.getContext())
                completed = true
            }
        } catch(e: Exception) {
            Log.d(TAG, "Failed to launch cloudSync : $e")
        }
        syncing = false
    }

    /**
     * A network counts only if the active one reports Wi-Fi, cellular or Ethernet transport; with
     * no active network the capabilities are null, which gives false.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = NookApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        return networkCapabilities != null && (
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    }

    /**
     * Fire-and-forget: whatever receives this broadcast does the scan.
     */
    @JvmStatic
    fun sideloadSync() {
        Log.d(TAG, "sideloadSync -> INTENT_FORCE_SCAN_SIDELOAD_CONTENT")
        val forceScanSideloadContentIntent = Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT")
        ActivityHelper.sendBroadcast(NookApplication.getContext(), forceScanSideloadContentIntent)
    }
}
