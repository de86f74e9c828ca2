/*
 * Keeps one process-wide binding to a remote download service and forwards download and local-path
 * requests to it. getService creates the single instance lazily, and the constructor binds at once
 * using the application context. The inner connection fills the shared service field when the bind
 * completes and clears it on disconnect. Requests made while the field is null start a rebind
 * instead of being forwarded. On each successful connect a ready broadcast is sent.
 */
package com.bn.nook.filedownloadservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.bn.nook.core.Constants;
import com.lorvoro.util.AndroidUtils;

public class FileDownloadManager {
    private static final String TAG = FileDownloadManager.class.getSimpleName();
    /**
     * Volatile so the unlocked null check in getService sees a fully constructed instance.
     */
    private static volatile FileDownloadManager sInstance;
    /**
     * Written only by the connection callbacks; null means the bind has not completed yet or the
     * service disconnected.
     */
    private IInstantDownloadService service;
    private FileDownloadServiceConnection connection;
    private Context mContext;

    /**
     * The second null check inside the lock stops two threads that both saw null from building two
     * instances; once created, the context passed by later callers is ignored.
     */
    public static FileDownloadManager getService(Context context) {
        if (sInstance == null) {
            synchronized(FileDownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new FileDownloadManager(context);
                }
            }
        }

        return sInstance;
    }

    private FileDownloadManager(Context context) {
        // The application context lives as long as the process, matching the singleton that holds
        // the binding.
        mContext = context.getApplicationContext();
        initService();
    }

    /**
     * Synchronized because both request methods may call it to rebind; an existing connection
     * object is reused, so repeated binds share one ServiceConnection.
     */
    private synchronized void initService() {
        if (connection == null) {
            connection = new FileDownloadServiceConnection();
        }

        Intent intent = new Intent("com.bn.nook.affiledownloadservice");
        intent.setClassName(Constants.PACKAGE_MAIN, "com.bn.nook.downloads.instant.InstantDownloadService");

        // BIND_AUTO_CREATE starts the service if needed; the result is only logged, and the
        // service field is set later and asynchronously in onServiceConnected.
        boolean bound = mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        com.bn.nook.cloud.iface.Log.d(TAG, "initService() bound with " + bound);
    }

    private void releaseService() {
        mContext.unbindService(connection);
        connection = null;

        com.bn.nook.cloud.iface.Log.d(TAG,"releaseService() unbound.");
    }

    /**
     * A null or empty url is dropped without calling the callback; a RemoteException is only
     * logged, so the callback also hears nothing in that case.
     */
    public void downloadFile(String url, InstantDownloadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            com.bn.nook.cloud.iface.Log.d(TAG,"disregarding blank url download request");
            return;
        }

        try {
            if (service != null) {
                service.downloadFile(url, callback);
            } else {
                // Rebinding does not queue this request; it fails straight away through the
                // callback.
                initService();
                callback.fileDownloadFailed(url,"Service not running");
            }
        } catch (RemoteException e) {
            com.bn.nook.cloud.iface.Log.d(TAG, "error in downloadFile", e);
        }
    }

    @Override
    public void finalize() {
        try {
            releaseService();
        } finally {
            try {
                super.finalize();
            } catch (Throwable e) {
                com.bn.nook.cloud.iface.Log.d(TAG, "error in finalize", e);
            }
        }
    }

    /**
     * Returns null for a blank url, while unbound (after starting a rebind), or when the remote
     * call throws.
     */
    public String getLocalPath(String url) {
        if (TextUtils.isEmpty(url)) {
            com.bn.nook.cloud.iface.Log.d(TAG,"disregarding blank url download request");
            return null;
        }

        try {
            if (service != null) {
                return service.getLocalPath(url);
            } else {
                initService();
            }
        } catch (RemoteException e) {
            com.bn.nook.cloud.iface.Log.d(TAG, "error in isInCache", e);
        }

        return null;
    }

    private class FileDownloadServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IInstantDownloadService.Stub.asInterface(binder);
            com.bn.nook.cloud.iface.Log.d(TAG, "onServiceConnected() " + (service == null ? "service is null" : "service is ready"));

            AndroidUtils.sendBroadcastForO(
                    mContext,
                    new Intent("com.bn.nook.filedownloadservice.ACTION_FILE_DOWNLOAD_SERVICE_READY"));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field makes the next request rebind rather than call a dead binder.
            service = null;
            com.bn.nook.cloud.iface.Log.d(TAG,"onServiceDisconnected() disconnected");
        }
    }
}
