/*
 * Application sub-component that, on creation, starts a background thread which sends queued
 * position updates through each util's UpdateLockerStatus while the network is connected. Callers
 * add work with enqueueVideoUtils. Requests that fail are put back in the queue until their
 * attempt count runs out. On destruction it finishes the activities registered for shutdown and,
 * 300 ms later, posts COMMAND_KILL_PROCESS, which handleMessage answers by calling
 * SystemUtils.selbstmord. onCreate must run before enqueueVideoUtils or onDestroy, since both use
 * objects it creates.
 */
package com.lorvoro.vodplayer.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.encore.D;
import com.lorvoro.video.NookVideoStreamingUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VODPlayerApp implements Handler.Callback, NookApplication.SubApp {

    private static final String TAG = "VODPlayerApp";

    /**
     * One queued request; errorCount is raised after every call, successful or not, so it counts
     * attempts.
     */
    private static final class Param {
        final NookVideoStreamingUtil util;
        final int videoPosition;
        int errorCount = 0;

        public Param(NookVideoStreamingUtil util, int videoPosition) {
            this.util = util;
            this.videoPosition = videoPosition;
        }
    }

    /**
     * Both the worker loop and the connectivity receiver; lock guards the queue and is the monitor
     * the loop waits on and the receiver and enque notify.
     */
    private class NookVideoUtilsRunnable extends BroadcastReceiver implements Runnable {

        private final Object lock = new Object();
        private boolean isConnected = false;
        private final ArrayList<Param> mVideoStreamingUtilsQueue = new ArrayList<Param>();

        @Override
        public void run() {
            final Context context = mApp;

            // Registered on the worker thread before the first check, so a connectivity change
            // after this point wakes the loop.
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            isConnected = checkConnectivity();

            // The loop has no exit; the thread runs for the life of the process. Each pass takes
            // at most one request, then waits up to 10 seconds or until notified.
            while (true) {
                Param param = null;

                if (isConnected) {
                    synchronized (lock) {
                        if (mVideoStreamingUtilsQueue.size() > 0) {
                            param = mVideoStreamingUtilsQueue.remove(0);
                        }
                    }

                    if (param != null) {
                        try {
                            final boolean result = param.util.UpdateLockerStatus(param.videoPosition);

                            if (D.D) {
                                Log.d(TAG, "proccessing UpdateLockerStatus, result: " + result + " " + param.util);
                            }

                            param.errorCount++;

                            // A request re-queued here by this thread notifies before the wait
                            // begins, so its retry usually comes after the 10 s timeout or the
                            // next enqueue or broadcast.
                            if (!result) {
                                // reenqueue failed call
                                enque(param);
                            }
                        } catch (Throwable t) {
                            if (D.D) {
                                Log.d(TAG, "error calling UpdateLockerStatus", t);
                            }
                            param.errorCount++;
                            enque(param);
                        }
                    }
                }

                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (final InterruptedException e) {}
                }
            }
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            synchronized (lock) {
                // Updates the flag and wakes the loop, so queued work resumes soon after the
                // network comes back.
                isConnected = checkConnectivity();

                if (D.D)
                    Log.d(TAG, "Received connectivity intent " + isConnected);

                lock.notifyAll();
            }
        }

        private boolean checkConnectivity() {
            final ConnectivityManager connMgr = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);

            final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            return networkInfo != null && networkInfo.isConnected();
        }

        void enque(final Param param) {
            // A request is dropped once errorCount passes 50; attempt k sets the count to k, so a
            // request is tried at most 51 times.
            if (param.errorCount > 50) {

                if (D.D) {
                    Log.d(TAG, param + " error count reached " + 50);
                }

            } else {

                synchronized (lock) {
                    mVideoStreamingUtilsQueue.add(param);

                    lock.notifyAll();
                }
            }
        }
    }

    private static final int COMMAND_KILL_PROCESS = 1;
    /**
     * Weak references let registered activities be collected even if they never unregister.
     */
    private ArrayList<WeakReference<Activity>> activitiesRef = new ArrayList<WeakReference<Activity>>();
    private static VODPlayerApp sInstance;
    private Handler handler;
    private NookVideoUtilsRunnable mVideoPositionThread;
    private Application mApp;

    @Override
    public void onCreate(Application app) {
        mApp = app;
        mVideoPositionThread = new NookVideoUtilsRunnable();
        Thread t = new Thread(mVideoPositionThread, "NookVideoStreamingUtilsUpdateThread");
        t.start();

        // The Handler is bound to the looper of the thread calling onCreate, which receives the
        // delayed message.
        handler = new Handler(this);
        sInstance = this;
    }

    @Override
    public void onDestroy() {
        for (WeakReference<Activity> acticvityRef : activitiesRef) {
            Activity a = acticvityRef.get();
            if (a != null) {
                a.finish();
            }
        }
        // The delay gives the finish() calls above time to be handled before COMMAND_KILL_PROCESS
        // arrives.
        handler.sendEmptyMessageDelayed(COMMAND_KILL_PROCESS, 300l);
    }

    /**
     * Null until onCreate has run.
     */
    public static VODPlayerApp getInstance() {
        return sInstance;
    }

    /*
     * Activities registered here are finished when VODPlayerApp is destroyed.
     * The list is not synchronized, so these should be called from the UI thread.
     */
    public void registerShutdownActivity(Activity a) {
        activitiesRef.add(new WeakReference<Activity>(a));
    }

    public void unregisterShutdownActivity(Activity a) {
        // Matches by equals on the live referent; references whose activity was already collected
        // stay in the list.
        WeakReference<Activity> found = null;
        for (WeakReference<Activity> acticvityRef : activitiesRef) {
            Activity a2 = acticvityRef.get();
            if (a2 != null && a2.equals(a)) {
                found = acticvityRef;
                break;
            }
        }
        if (found != null) {
            activitiesRef.remove(found);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case COMMAND_KILL_PROCESS:
                SystemUtils.selbstmord(null);
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Queues a call to NookVideoStreamingUtil.UpdateLockerStatus(position),
     * which is made on the background thread while connected.
     * 
     * @param videoPosition
     */
    void enqueueVideoUtils(final NookVideoStreamingUtil util, final int videoPosition) {
        // mVideoPositionThread exists only after onCreate.
        mVideoPositionThread.enque(new Param(util, videoPosition));
    }

}
