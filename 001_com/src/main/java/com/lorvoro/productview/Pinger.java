/*
 * Runs one shared timer on a Handler that, every 30 seconds while any callback is registered,
 * calls ping on each of them. Registering the first callback starts the timer unless the
 * connectivity watcher reports the internet as unreachable, and connectivity changes from the
 * watcher either cancel the pending run or post it again.
 */
package com.lorvoro.productview;

import android.os.Handler;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ConnectivityWatcher;
import com.bn.nook.util.DeviceUtils;

import java.util.HashSet;
import java.util.Set;

public class Pinger implements ConnectivityWatcher.ChangeListener {
    private static final String TAG = Pinger.class.getSimpleName();

    public static interface Callback {
        void ping();
    }

    private ConnectivityWatcher mConnectivityWatcher;
    /**
     * A set, so registering the same callback twice still pings it once per tick.
     */
    private Set<Callback> callbacks = new HashSet<Callback>();
    /**
     * A single Runnable instance, so removeCallbacks can cancel any pending run before a new one
     * is posted.
     */
    private Runnable mRunnable = () -> doPing();
    private static Pinger singleton;
    private Handler mUiHandler;

    @Override
    public void onStateChanged(boolean bConnected) {
        Log.d(TAG, "onStateChanged: " + bConnected);
        if (bConnected) {
            mUiHandler.removeCallbacks(mRunnable);
        } else {
            // run it again after some time
            if (callbacks.size() == 0) {
                return;//not need run it
            }
            // Removing before posting keeps at most one pending run.
            mUiHandler.removeCallbacks(mRunnable);
            mUiHandler.postDelayed(mRunnable, 30 * 1000);
        }
    }

    /**
     * Only the first call is checked for the main thread, because the constructor's Handler binds
     * to the looper of the thread that creates it.
     */
    public static Pinger getPinger() {
        if (singleton == null) {
            if(!DeviceUtils.onMainThread()) {
                throw new IllegalArgumentException("Must create Pinger from main thread.");
            }
            singleton = new Pinger();
        }
        return singleton;
    }

    private Pinger() {
        mUiHandler = new Handler();
        mConnectivityWatcher = new ConnectivityWatcher(NookApplication.getContext(), this);
    }

    public void registerCallback(Callback callback) {
        // Only the first callback starts the timer; when the internet is unreachable nothing is
        // posted here.
        if (callbacks.size() == 0) {
            mUiHandler.removeCallbacks(mRunnable);
            if (!mConnectivityWatcher.isInternetUnreachable()) {
                mUiHandler.postDelayed(mRunnable, 30 * 1000);
            }
        }
        callbacks.add(callback);
        Log.x(TAG, "registerCallback, size=" + callbacks.size());
    }

    public void unregisterCallback(Callback callback) {
        // The pending run is not cancelled; after the last callback leaves, the next doPing finds
        // an empty set and does not post again, ending the loop.
        callbacks.remove(callback);
        Log.x(TAG, "unregisterCallback, size=" + callbacks.size());
    }

    private void doPing() {
        Log.d(TAG, "doPing, size=" + callbacks.size() + " time=" + System.currentTimeMillis());
        for (Callback callback: callbacks) {
            callback.ping();
        }
        // Reposting after each round keeps the 30 second cycle going for as long as callbacks
        // remain.
        if (callbacks.size() > 0) {
            mUiHandler.postDelayed(mRunnable, 30 * 1000);
        }
    }
}
