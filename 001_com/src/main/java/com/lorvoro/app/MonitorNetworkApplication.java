package com.lorvoro.app;

import android.app.Application;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ConnectivityWatcher;
import com.bn.nook.util.CrashTracker;

/**
 * Watches the network for the application's lifetime: each change between reachable and
 * unreachable is logged and left as a crash-report breadcrumb.
 */
public class MonitorNetworkApplication implements NookApplication.SubApp {
    private static final String TAG = "MonitorNetworkApplication";

    private ConnectivityWatcher mWatcher;

    @Override
    public void onCreate(Application app) {
        mWatcher = new ConnectivityWatcher(app, internetUnreachable -> {
            String state = internetUnreachable ? "network unreachable" : "network reachable";
            Log.d(TAG, state);
            CrashTracker.leaveBreadcrumb(state);
        });
    }

    @Override
    public void onDestroy() {
        if (mWatcher != null) {
            mWatcher.unregister();
            mWatcher = null;
        }
    }
}
