/*
 * Runs a scheduled sync as a one-time WorkManager job and then schedules itself again one day
 * later. doWork first sends a sync intent to the cloud service as a foreground service. If
 * starting that service throws, it falls back to an in-process sync: it binds the cloud-request
 * service, builds a SyncManager and blocks until a sync-event broadcast reports status 0. The
 * companion records the next sync time in settings and keeps the Operation from the latest
 * enqueue. Enqueuing under one fixed unique name replaces any pending run.
 */
package com.bn.nook.cloud.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.settings.SettingsHelper
import config.SyncAction
import com.bn.cloud.CloudRequestService
import com.bn.gpb.sync.SyncGPB
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.ActivityHelper
import com.lorvoro.usage.AnalyticsManager
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import java.util.concurrent.TimeUnit

class AutoSyncWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {
    /**
     * Resumes the suspended awaitSyncComplete call only when the status is 0. Any other status, a
     * missing extra (-1) or a null intent is just logged and waiting continues. It unregisters
     * itself before resuming, so no later broadcast reaches the same continuation.
     */
    class SyncEventBroadcastReceiver(private val continuation: Continuation<Unit>) :
        BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val status = intent?.getIntExtra(
                "com.bn.intent.extra.sync.event.status",
                -1
            )
            Log.d(TAG, "Background sync status: $status")
            if (status == 0) {
                context?.unregisterReceiver(this)
                continuation.resume(Unit)
            }
        }
    }

    companion object WorkScheduler {
        private const val TAG = "AutoSyncWorker"
        /**
         * Holds the Operation from the most recent enqueueNextSync in this process; it is null
         * before the first call and is read through scheduledOperation.
         */
        private var enqueuedOperation: Operation? = null
        @JvmStatic val scheduledOperation: Operation? get() = enqueuedOperation
        @JvmStatic
        fun enqueueNextSync(context: Context, durationMillis: Long) {
            // Absolute wall-clock time in milliseconds. For example, now = 1,000 plus a delay of
            // 86,400,000 stores 86,401,000 under NextSyncDate.
            val nextSyncDate = System.currentTimeMillis() + durationMillis
            SettingsHelper.putLong(context, "NextSyncDate", nextSyncDate)

            val work = OneTimeWorkRequest.Builder(AutoSyncWorker::class.java)
                .setInitialDelay(durationMillis, TimeUnit.MILLISECONDS)
                .build()
            val workManager = WorkManager.getInstance(context.applicationContext)
            // With REPLACE and the fixed TAG name, a new request cancels any earlier pending
            // auto-sync, so at most one delayed run is queued.
            val operation =
                workManager.enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, work)
            enqueuedOperation = operation
        }
    }


    /**
     * Always returns success and always schedules the next run, whichever sync path was taken.
     */
    override fun doWork(): Result {
        Log.d(TAG, "doWork@$TAG")
        try {
            startCloudService2()
        } catch (t: Exception) {
            Log.d(TAG, "startCloudService(): $t")
            // fail => fallback
            Log.d(TAG, "Could not start foreground service. Fallback to backgroundSync()")
            // Used only when startCloudService2 throws; the sync then runs inside this worker.
            runBackgroundSync()
        }

        // schedule next sync.
        val dayDict = TimeUnit.DAYS.toMillis(1);
        // One day is 86,400,000 ms.
        WorkScheduler.enqueueNextSync(applicationContext, dayDict)

        Log.d(TAG, "doWork: return success. (${this.id})")
        return Result.success()
    }

    private fun startCloudService2() {
        val intent = Intent("com.bn.nook.intent.action.do_sync").apply {
            setClassName(
                SyncAction.PACKAGE_NAME_BUILTIN,
                "com.bn.nook.cloud.service.CloudService"
            )
            // Category -1 and type SCHEDULED match the arguments that the fallback path passes to
            // doSync.
            putExtra("com.bn.nook.intent.extra.do_sync_category", -1)
            putExtra("com.bn.nook.intent.extra.do_sync_type", SyncGPB.SyncType.SCHEDULED.number)
            putExtra(
                "com.bn.nook.app.extra.read.position.resync.required",
                false
            )
        }
        ActivityHelper.startForegroundService(applicationContext, intent)
    }


    // Blocks the worker thread until the fallback sync has finished.
    private fun runBackgroundSync() {
        runBlocking {
            Log.d(TAG, "Background sync start.")
            val service = bindCloudService()
            if(service == null) {
                Log.d(TAG, "Could not bind cloud-request service. Stop background sync.")
                // This exits only the runBlocking block; doWork still schedules the next sync.
                return@runBlocking
            }

            val manager = SyncManager.createSyncManager(NookApplication.getContext(), service)
            if (manager.isInitialSync) {
                Log.d(TAG, "Initial sync NOT complete yet. Stop background sync.")
                return@runBlocking
            }

            AnalyticsManager.uploadErrorOccurredEvents()
            awaitSyncComplete(manager)
            Log.d(TAG, "Background sync complete.")
        }
    }


    /**
     * Suspends until ServiceConnectionCallback receives the connected service. If bindService
     * throws, it resumes with null, which the caller treats as a failure to bind.
     */
    private suspend fun bindCloudService(): CloudRequestService? {
        return suspendCoroutine { continuation ->
            try {
                CloudRequestService.bindService(
                    applicationContext,
                    ServiceConnectionCallback(continuation)
                )
            } catch (e: Exception) {
                continuation.resume(null)
            }
        }
    }

    private suspend fun awaitSyncComplete(manager: SyncManager) {
        return suspendCoroutine { continuation ->
            val intentFilter = IntentFilter("com.bn.nook.intent.action.sync.event")
            val receiver = SyncEventBroadcastReceiver(continuation)
            val context = NookApplication.getContext()
            // The receiver is registered before doSync starts, so a completion broadcast sent
            // during the sync is not missed.
            ActivityHelper.registerReceiver(context, receiver, intentFilter)
            manager.doSync(
                -1,
                SyncGPB.SyncType.SCHEDULED.number
            )
        }
    }
}
