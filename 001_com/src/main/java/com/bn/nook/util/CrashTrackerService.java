package com.bn.nook.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;

/**
 * Runs in the main process and takes the breadcrumbs, wtf records and feature-flag questions that
 * CrashTrackerManager sends from the app's other processes.
 */
public class CrashTrackerService extends Service {
    private final ICrashTrackerService.Stub mBinder = new ICrashTrackerService.Stub() {
        @Override
        public boolean isFlagEnabled(int flag) {
            return NookApplication.hasFeature(flag);
        }

        @Override
        public void leaveBreadcrumb(String event) {
            CrashTracker.leaveBreadcrumb(event);
        }

        @Override
        public void recordWtf(String tag, String errorMsg) {
            Log.e(tag, errorMsg);
            CrashTracker.leaveBreadcrumb(tag + ": " + errorMsg);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
