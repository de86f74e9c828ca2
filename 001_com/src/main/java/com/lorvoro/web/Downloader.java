/*
 * Tracks purchase, download and install progress for store items and forwards it to a
 * ProgressListener. A PurchaseDownloadInstallCallback registered for all item ids relays state
 * changes and progress, and a broadcast receiver turns sync broadcasts into a library-change
 * notice. The constructor registers both through resume, so the object listens from the moment it
 * is built; pause or destroy removes them, and resume adds them again. The query methods read the
 * shared PurchaseDownloadInstallManager instance directly.
 */
package com.lorvoro.web;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.lib.nookinterfaces.PurchaseDownloadInstallCallback;

public class Downloader {
    private Context context;
    private ProgressListener progressListener;
    private PurchaseDownloadInstallManager pdiManager;
    private PurchaseDownloadInstallCallback pdiCallback;
    private BroadcastReceiver syncListener;

    /**
     * Destroy does no more than pause; nothing else is released.
     */
    public void destroy() {
        pause();
    }

    public interface ProgressListener {
        public void onDownloadProgress(String bnid, int percentage);
        public void onLibraryStateChange();
        public void onItemStateChange(String bnid, String state);
    }

    public Downloader(Context context, ProgressListener progressListener) {
        this.context = context;
        this.progressListener = progressListener;
        pdiManager = PurchaseDownloadInstallManager.getInstance();
        
        pdiCallback = new PurchaseDownloadInstallCallback() {
            @Override
            public void onStateChanged(String bnid, PdiState state) {
                // The manager's progress is looked up here only for the log line; the listener
                // receives the state as its enum name.
                int progress = pdiManager.getDownloadingProgress(bnid);
                Log.d("Web_Downloader", "ean=" + bnid + " state=" + state + " prog=" + progress);
                Downloader.this.progressListener.onItemStateChange(bnid, state.name());
            }
            @Override
            public void onDownloadProgress(String bnid, int progress) {
                Log.d("Web_Downloader", "ean=" + bnid + " prog=" + progress);
                Downloader.this.progressListener.onDownloadProgress(bnid, progress);
            }
        };
        // Without this the callback would only hear about the ids it was set up for, not every
        // item on the device.
        pdiCallback.setInterestedInAllEans();
        
        syncListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean productsSynced = intent.getBooleanExtra("com.bn.nook.intent.extra.synced.products", false);
                boolean entitlementsSynced = intent.getBooleanExtra("com.bn.nook.intent.extra.synced.entitlements", false);
                Log.d("Web_Downloader", "Synced products=" + productsSynced + " ent=" + entitlementsSynced);

                // Extras missing from the intent default to false, so a sync broadcast with
                // neither flag set is ignored.
                if (productsSynced || entitlementsSynced) {
                    Downloader.this.progressListener.onLibraryStateChange();
                }
            }
        };
        
        // Registering in the constructor means a caller that never calls pause or destroy leaves
        // the callback and receiver registered.
        resume();
    }

    /**
     * Requests for items already requested, downloading, paused or installing are dropped, so
     * repeated taps do not send duplicate download intents.
     */
    public void downloadItem(String bnid, int type) {
        if (isDownloading(bnid))
            return;
        CloudUtils.sendDownloadIntent(context, bnid, type);
    }
    
    public int getDownloadProgress(String bnid) {
        PdiState state = pdiManager.getState(bnid);
        // Finished downloads and installs report 100 from their state alone rather than from the
        // manager's progress value.
        if (state == PdiState.DOWNLOAD_SUCCEEDED || state == PdiState.APP_INSTALL_SUCCEEDED) {
            return 100;
        }
        return pdiManager.getDownloadingProgress(bnid);
    }
    
    public String getFilePath(String bnid) {
        return pdiManager.getLocalFilePath(bnid);
    }
    
    public String getAppPackage(String bnid) {
        return pdiManager.getAppPackageName(bnid);
    }

    public boolean isDownloading(String bnid) {
        PdiState state = pdiManager.getState(bnid);
        // Paused and installing items count as in progress along with requested and active
        // downloads.
        return state == PdiState.DOWNLOADING || state == PdiState.DOWNLOAD_PAUSE || state == PdiState.DOWNLOAD_REQUESTED || state == PdiState.APP_INSTALLING;
    }
    
    public boolean isDownloaded(String bnid) {
        int progress = getDownloadProgress(bnid);
        // Downloaded is derived from getDownloadProgress, so a finished state or a manager
        // progress of 100 both count.
        return progress == 100;
    }

    public boolean isPurchased(String bnid) {
        return pdiManager.getState(bnid).isPurchased();
    }

    /**
     * Registers the PDI callback and the receiver for the synced-data broadcast.
     */
    public void resume() {
        pdiManager.registerCallback(context, pdiCallback);
        context.registerReceiver(syncListener, new IntentFilter("com.bn.nook.intent.action.synced.data"));

    }
    /**
     * When context is an Activity, the callback is removed on its UI thread.
     * The IllegalArgumentException from unregistering a receiver that is not registered, for
     * example on a second pause, is swallowed.
     */
    public void pause() {
        try {
            if (context instanceof Activity) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pdiManager.unregisterCallback(pdiCallback);
                    }
                });
            } else {
                pdiManager.unregisterCallback(pdiCallback);
            }
            context.unregisterReceiver(syncListener);
        } catch (IllegalArgumentException e) {}
    }
}
