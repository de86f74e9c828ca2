package com.bn.nook.cloud.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bn.nook.cloud.iface.Log;

import java.util.concurrent.TimeUnit;

/**
 * Sends the read positions of sideloaded items again once a delay has passed, after the sync
 * manager's own retries of that request were used up.
 */
public class SideloadRpSyncWorker extends Worker {
    private static final String TAG = "SideloadRpSyncWorker";
    private static SyncManager sManager;

    public SideloadRpSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Schedules one send through the manager after the delay; a new call replaces a pending one. */
    public static void scheduleSideloadRpSync(SyncManager manager, long delayMillis) {
        sManager = manager;
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(SideloadRpSyncWorker.class)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .build();
        WorkManager.getInstance(manager.getContext().getApplicationContext())
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, work);
    }

    @NonNull
    @Override
    public Result doWork() {
        SyncManager manager = sManager;
        if (manager == null) {
            Log.d(TAG, "doWork: no sync manager in this process");
            return Result.success();
        }
        manager.makeSideloadReadPositionRequest();
        return Result.success();
    }
}
