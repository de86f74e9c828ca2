/*
 * Tracks the purchase, download, extraction and app-install status of each EAN by listening for
 * broadcasts, and passes the changes on to registered callbacks. A single lazily created instance
 * owns one BroadcastReceiver. The first registerCallback registers it on the application context.
 * After that, each matching intent is mapped to a PdiState, merged into that EAN's EanState in a
 * concurrent map, and handed to executeCallbacks. Callbacks are held through weak keys, so a
 * callback collected by the garbage collector drops out of the set without unregisterCallback. The
 * getters read the same map and fall back to STATE_UNKNOWN, 0, null or false for a null or unseen
 * EAN.
 */
package com.bn.nook.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.CollectionUtils;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LockerEanCache;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.lib.nookinterfaces.PurchaseDownloadInstallCallback;
import com.lorvoro.util.IOUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Final, with a private constructor, so getInstance is the only way to obtain the shared manager
 * and its single receiver.
 */
public final class PurchaseDownloadInstallManager {
    private static final String TAG = PurchaseDownloadInstallManager.class.getSimpleName();
    /**
     * Volatile so that the unlocked first read in getInstance sees either null or a fully
     * constructed instance, which the double-checked lock depends on.
     */
    private static volatile PurchaseDownloadInstallManager sInstance = null;
    /**
     * A set view over a synchronized WeakHashMap: a callback stays in it only while something else
     * references it. Every add, remove, contains and iteration below also holds mSetLock.
     */
    private final Set<PurchaseDownloadInstallCallback> mCallbackSet =
            CollectionUtils.newSetFromMap(Collections.synchronizedMap(
                    new WeakHashMap<PurchaseDownloadInstallCallback, Object>()));
    /**
     * Guards mCallbackSet, so executeCallbacks can iterate it while registerCallback and
     * unregisterCallback run on the main thread.
     */
    private final Object mSetLock = new Object();
    /**
     * Maps an EAN to its latest EanState. An entry is created by the first tracked broadcast for
     * that EAN and is removed only by the DELETE_PRODUCT action.
     */
    private final Map<String, EanState> mEanStateCache = new ConcurrentHashMap<String, EanState>();
    /**
     * Ensures the receiver is registered at most once; nothing here unregisters it.
     */
    private boolean mRegistered = false;
    private final IntentFilter mFilter;
    private final BroadcastReceiver mReceiver;

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check stops two racing threads from each building one.
     */
    public static PurchaseDownloadInstallManager getInstance() {
        if (sInstance == null) {
            synchronized (PurchaseDownloadInstallManager.class) {
                if (sInstance == null) {
                    sInstance = new PurchaseDownloadInstallManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Only builds the filter and the receiver; neither is active until registerCallback registers
     * them.
     */
    private PurchaseDownloadInstallManager() {
        mFilter = new IntentFilter();
        mFilter.addAction("com.bn.nook.intent.action.do.purchase");
        mFilter.addAction("com.bn.nook.intent.action.purchase.complete");
        mFilter.addAction("com.bn.nook.intent.action.do.download");
        mFilter.addAction("com.bn.nook.intent.action.do.sample.download");
        mFilter.addAction("com.bn.nook.intent.action.do.delete");

        mFilter.addAction("com.bn.nook.download.DOWNLOAD_REQUEST");
        mFilter.addAction("com.bn.nook.download.broadcast_progress");
        mFilter.addAction("com.bn.nook.download.EXTRACTING_BOOK");
        mFilter.addAction("com.bn.nook.download.DOWNLOAD_COMPLETED");
        mFilter.addAction("com.bn.nook.download.FAILED_DOWNLOAD");

        mFilter.addAction("com.bn.nook.app_install_COMPLETED");

        mFilter.addAction("com.lorvoro.lib.library.action.DELETE_PRODUCT");
        mFilter.addAction("com.lorvoro.lib.library.action.MOVE_PRODUCT");

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                Log.d(TAG, "onReceive: " + action);

                String ean = null;
                String filePath = null;
                String packageName = null;
                PdiState pdiState = null;
                // Set when a failure is reported as caused by insufficient storage.
                boolean isOutOfStorage = false;
                // Stays 0 for every action except a progress broadcast, so any other event resets
                // the stored progress to 0.
                int progress = 0;
                if ("com.bn.nook.app_install_COMPLETED".equals(action)) {
                    ean = intent.getStringExtra("com.bn.nook.download.downloaded_ean");
                    packageName = intent.getStringExtra("pkg.uninstallation.name");
                    // A missing result extra counts as 1, which is success as long as a package
                    // name came with it.
                    int result = intent.getIntExtra("com.bn.stallation_RESULT_CODE", 1);
                    // For example, a result of 1 with an empty package name gives
                    // APP_INSTALL_FAILED without the storage flag, and a result of -1 gives
                    // APP_INSTALL_FAILED with the flag set.
                    if (result == 1 && !TextUtils.isEmpty(packageName)) {
                        pdiState = PdiState.APP_INSTALL_SUCCEEDED;
                    } else {
                        isOutOfStorage = result == -1;
                        pdiState = PdiState.APP_INSTALL_FAILED;
                    }
                } else if ("com.bn.nook.intent.action.do.purchase".equals(action)) {
                    ean = intent.getStringExtra("com.bn.intent.extra.do.purchase.ean");
                    pdiState = PdiState.PURCHASE_REQUESTED;
                } else if ("com.bn.nook.intent.action.purchase.complete".equals(action)) {
                    ean = intent.getStringExtra("com.bn.intent.extra.purchase.ean");
                    if (intent.getBooleanExtra("com.bn.intent.extra.purchase.error", false)) {
                        pdiState = PdiState.PURCHASE_FAILED;
                    } else {
                        pdiState = PdiState.PURCHASE_SUCCEEDED;
                    }
                } else if ("com.bn.nook.intent.action.do.sample.download".equalsIgnoreCase(action)) {
                    ean = intent.getStringExtra("com.bn.intent.extra.do.sample.download.ean");
                    pdiState = PdiState.PURCHASE_REQUESTED;
                } else if ("com.bn.nook.download.DOWNLOAD_REQUEST".equals(action)) {
                    // Updates made while the screen is off are not shown.
                    if (intent.getBooleanExtra("com.bn.nook.download.UPDATE_ON_SCREEN_OFF", false)) {
                        return;
                    }
                    // Downloads in the "instore" category are not tracked in this cache at all.
                    if (isInStoreDownload(intent)) {
                        return;
                    }
                    ean = intent.getStringExtra("com.bn.nook.download.req_ean");
                    pdiState = PdiState.DOWNLOAD_REQUESTED;
                } else if ("com.bn.nook.intent.action.do.download".equals(action)) {
                    // Updates made while the screen is off are not shown.
                    if (intent.getBooleanExtra("com.bn.nook.download.UPDATE_ON_SCREEN_OFF", false)) {
                        return;
                    }
                    if (isInStoreDownload(intent)) {
                        return;
                    }
                    ean = intent.getStringExtra("com.bn.intent.extra.do.download.ean");
                    pdiState = PdiState.DOWNLOAD_REQUESTED;
                    // Leaves a breadcrumb recording the requested EAN with the crash tracker.
                    CrashTracker.leaveBreadcrumb("Download: " + ean);
                } else if ("com.bn.nook.download.broadcast_progress".equals(action)) {
                    // Updates made while the screen is off are not shown.
                    if (intent.getBooleanExtra("com.bn.nook.download.UPDATE_ON_SCREEN_OFF", false)) {
                        return;
                    }
                    if (isInStoreDownload(intent)) {
                        return;
                    }
                    ean = intent.getStringExtra("com.bn.nook.download.downloading_ean");
                    progress = intent.getIntExtra("com.bn.nook.download.downloading_percent", 0);
                    filePath = intent.getStringExtra("com.bn.nook.download.downloaded_file_path");
                    // When the status extra is missing it defaults to 192, which falls through to
                    // DOWNLOADING unless control is 1.
                    final int status = intent.getIntExtra(
                            "com.bn.nook.download.downloading_status", 192);
                    // A paused control or a paused status shows the pause ui.
                    final int control = intent.getIntExtra(
                            "com.bn.nook.download.downloading_control", 0);
                    // Control is checked first, so a control of 1 pauses the download whatever the
                    // status is.
                    if (control == 1) {
                        pdiState = PdiState.DOWNLOAD_PAUSE;
                    } else if (status == 193) {
                        pdiState = PdiState.DOWNLOAD_PAUSE;
                    } else {
                        // Note: when resume the paused downloading, this branch will also be run.
                        pdiState = PdiState.DOWNLOADING;
                    }

                    // Progress only applies while the ean is unknown or still downloading.
                    final PdiState oldPdiState = getState(ean);
                    // For example, a late progress broadcast that arrives after DOWNLOAD_SUCCEEDED
                    // is dropped here, so the EAN does not fall back to DOWNLOADING.
                    if (oldPdiState != PdiState.STATE_UNKNOWN && oldPdiState != PdiState.DOWNLOADING
                            && oldPdiState != PdiState.DOWNLOAD_REQUESTED && oldPdiState != PdiState.DOWNLOAD_PAUSE) {
                        Log.d(TAG, "Ignoring downloading progress because state is currently: " + oldPdiState);
                        return;
                    }
                } else if ("com.bn.nook.download.EXTRACTING_BOOK".equals(action)) {
                    // Updates made while the screen is off are not shown.
                    if (intent.getBooleanExtra("com.bn.nook.download.UPDATE_ON_SCREEN_OFF", false)) {
                        return;
                    }
                    if (isInStoreDownload(intent)) {
                        return;
                    }
                    ean = intent.getStringExtra("com.bn.nook.download.downloaded_ean");
                    filePath = intent.getStringExtra("com.bn.nook.download.downloaded_file_path");
                    pdiState = PdiState.EXTRACTING;

                    // Extracting only applies while the ean is unknown or still downloading.
                    final PdiState oldPdiState = getState(ean);
                    // The same guard as for progress keeps a late extracting event from
                    // overwriting a finished, failed or purchase state.
                    if (oldPdiState != PdiState.STATE_UNKNOWN && oldPdiState != PdiState.DOWNLOADING
                            && oldPdiState != PdiState.DOWNLOAD_REQUESTED && oldPdiState != PdiState.DOWNLOAD_PAUSE) {
                        Log.d(TAG, "Ignoring downloading progress because state is currently: " + oldPdiState);
                        return;
                    }
                } else if ("com.bn.nook.download.DOWNLOAD_COMPLETED".equals(action)) {
                    ean = intent.getStringExtra("com.bn.nook.download.downloaded_ean");
                    filePath = intent.getStringExtra("com.bn.nook.download.downloaded_file_path");
                    // A missing product type defaults to 1, which takes the file-existence check
                    // rather than the app-install path.
                    final int productType = intent.getIntExtra(
                            "com.bn.nook.download.req_product_type", 1);

                    // A finished in-store download changes no state; its file path is recorded in
                    // LockerEanCache only once that cache is initialized.
                    if (isInStoreDownload(intent)) {
                        if (LockerEanCache.getInstance().isInitialized()) {
                            LockerEanCache.putInStoreFilePath(ean, filePath);
                        }
                        return;
                    }

                    // A downloaded app goes on to installing.
                    if (productType == 4) {
                        pdiState = PdiState.APP_INSTALLING;
                    } else if (IOUtils.doesFileExist(filePath)) {
                        pdiState = PdiState.DOWNLOAD_SUCCEEDED;
                    } else {
                        pdiState = PdiState.DOWNLOAD_FAILED;
                    }
                } else if ("com.bn.nook.download.FAILED_DOWNLOAD".equals(action)) {
                    ean = intent.getStringExtra("com.bn.nook.download.FAILED_EAN");
                    filePath = intent.getStringExtra("com.bn.nook.download.downloaded_file_path");
                    // A missing status defaults to 200, which leaves the storage flag unset; only
                    // 499 sets it.
                    final int statusCode = intent.getIntExtra("com.bn.nook.download.FAILED_STATUS",
                            200);
                    if (isInStoreDownload(intent)) {
                        // A failed in-store download drops any file path recorded for it and
                        // changes no state.
                        LockerEanCache.removeInStoreFilePath(ean);
                        return;
                    }

                    if (statusCode == 499) {
                        isOutOfStorage = true;
                    }
                    pdiState = PdiState.DOWNLOAD_FAILED;
                } else if ("com.bn.nook.intent.action.do.delete".equals(action)) {
                    ean = intent.getStringExtra("com.bn.intent.extra.delete.ean");
                    // DELETED keeps the cache entry, so the file path and package name remain
                    // readable; only DELETE_PRODUCT removes the entry.
                    pdiState = PdiState.DELETED;
                } else if ("com.lorvoro.lib.library.action.DELETE_PRODUCT".equals(action)) {
                    String deleteEan = intent.getStringExtra("com.lorvoro.lib.library.action.delete.product.ean");
                    if (!TextUtils.isEmpty(deleteEan)) {
                        // The entry is removed without notifying any callback. Afterwards getState
                        // returns STATE_UNKNOWN, so a new progress broadcast for this EAN is
                        // accepted again.
                        mEanStateCache.remove(deleteEan);
                        Log.d(TAG, "onReceive: Delete ean: " + deleteEan + " from cache");
                    }

                    return;
                } else if ("com.lorvoro.lib.library.action.MOVE_PRODUCT".equals(action)) {
                    String ean1 = intent.getStringExtra("com.lorvoro.lib.library.action.move.product.ean");
                    String fp = intent.getStringExtra("com.lorvoro.lib.library.action.move.product.path");
                    if (!TextUtils.isEmpty(ean1)) {
                        EanState eanState = mEanStateCache.get(ean1);
                        if (eanState != null) {
                            // Only an existing entry is updated, and the path is stored exactly as
                            // received, even if empty. No callback runs because the state is
                            // unchanged.
                            eanState.filePath = fp;
                            Log.d(TAG, "onReceive: Move ean: " + ean1 + " from cache");
                        }
                    }

                    return;
                } else {
                    Log.d(TAG, "unknown action");
                    return;
                }

                // Reached when the branch's EAN extra is missing; no entry is created and no
                // callback runs.
                if (ean == null) {
                    Log.d(TAG, "ean is null");
                    return;
                }

                // The previous state is read before the entry is changed, so executeCallbacks can
                // tell a real transition from a repeated one.
                final PdiState oldPdiState = getState(ean);
                EanState eanState = mEanStateCache.get(ean);
                if (eanState == null) {
                    eanState = new EanState();
                    mEanStateCache.put(ean, eanState);
                }
                eanState.progress = progress;
                // Overwritten on every event, so a later successful download clears an earlier
                // out-of-storage failure.
                eanState.failedInsufficientStorage = isOutOfStorage;
                // An empty path keeps the earlier one. For example, a purchase event after a
                // completed download leaves the downloaded file path in place.
                if (!TextUtils.isEmpty(filePath)) {
                    eanState.filePath = filePath;
                }

                if (!TextUtils.isEmpty(packageName)) {
                    eanState.appPackageName = packageName;
                }

                // The state is stored after the other fields, so a reader that sees the new state
                // through getState also sees that event's progress and path.
                eanState.state = pdiState;

                executeCallbacks(ean, oldPdiState , pdiState, progress);
            }
        };
    }

    /**
     * Must run on the main thread. Registering on the application context keeps the receiver alive
     * independent of the caller's context. Adding a callback does not deliver current states;
     * executeCallbacksWhenAddOrInterestChange does that.
     */
    public void registerCallback(Context context, PurchaseDownloadInstallCallback callback) {
        DeviceUtils.throwIfNotMainThread();
        if (!mRegistered) {
            Context appContext = context.getApplicationContext();
            appContext.registerReceiver(mReceiver, mFilter);
            mRegistered = true;
        }

        synchronized (mSetLock) {
            mCallbackSet.add(callback);
        }
    }

    /**
     * Must run on the main thread. Removing the last callback leaves the receiver registered, so
     * the cache keeps updating.
     */
    public void unregisterCallback(PurchaseDownloadInstallCallback callback) {
        DeviceUtils.throwIfNotMainThread();
        synchronized (mSetLock) {
            mCallbackSet.remove(callback);
        }
    }

    /**
     * Runs on the thread that delivers the broadcast, with mSetLock held, and calls only callbacks
     * whose isInterested accepts the EAN. For example, DOWNLOADING to DOWNLOADING at 40 gives just
     * onDownloadProgress(ean, 40). DOWNLOADING to DOWNLOAD_PAUSE gives onDownloadProgress and then
     * onStateChanged.
     */
    private void executeCallbacks(String ean, PdiState oldPdiState, PdiState pdiState, int progress) {

        Log.d(TAG, "executeCallbacks: ean(" + ean + "): " + oldPdiState + "->" + pdiState + ", progress: " + progress);
        synchronized (mSetLock) {
            for (PurchaseDownloadInstallCallback callback : mCallbackSet) {
                if (callback.isInterested(ean)) {
                    // Progress is reported on every DOWNLOADING event, even when the state itself
                    // has not changed.
                    if (pdiState == PdiState.DOWNLOADING) {
                        callback.onDownloadProgress(ean, progress);
                    }

                    // State callbacks fire only on a transition, so repeated identical events
                    // produce no onStateChanged.
                    if (oldPdiState != pdiState) {
                        if (pdiState == PdiState.DOWNLOAD_PAUSE) {
                            callback.onDownloadProgress(ean, progress);
                        }

                        callback.onStateChanged(ean, pdiState);
                    }
                }
            }
        }
    }

    /**
     * Replays cached states through onInitState for each EAN the callback names, but only if the
     * callback is registered. EANs with no cache entry get no call. The loop runs outside mSetLock
     * and reads copies returned by getEanState.
     */
    public void executeCallbacksWhenAddOrInterestChange(PurchaseDownloadInstallCallback callback) {
        synchronized (mSetLock) {
            if (!mCallbackSet.contains(callback)) {
                return;
            }
        }
        for (String ean : callback.getInterested()) {
            EanState eanState = getEanState(ean);
            if (eanState != null) {
                callback.onInitState(ean, eanState.state);
            }
        }
    }

    /**
     * The STATE_UNKNOWN fallback for a null or unseen EAN is what lets the progress and extracting
     * guards in onReceive accept the first event for an EAN.
     */
    public PdiState getState(String ean) {
        if (ean != null) {
            EanState eanState = mEanStateCache.get(ean);
            if (eanState != null) {
                return eanState.state;
            }
        }

        return PdiState.STATE_UNKNOWN;
    }

    /**
     * Whether the ean's download was asked for and has not started yet.
     */
    public boolean isQueued(String ean) {
        return getState(ean) == PdiState.DOWNLOAD_REQUESTED;
    }

    /**
     * Holds the percentage from the last progress broadcast. Any other event for the EAN resets it
     * to 0.
     */
    public int getDownloadingProgress(String ean) {
        if (ean != null) {
            EanState eanState = mEanStateCache.get(ean);
            if (eanState != null) {
                return eanState.progress;
            }
        }

        return 0;
    }

    /**
     * Holds the last non-empty path from a download broadcast, or whatever path a move action set.
     */
    public String getLocalFilePath(String ean) {
        if (ean != null) {
            EanState eanState = mEanStateCache.get(ean);
            if (eanState != null) {
                return eanState.filePath;
            }
        }

        return null;
    }

    /**
     * Set only by an app-install broadcast that carried a non-empty package name.
     */
    public String getAppPackageName(String ean) {
        if (ean != null) {
            EanState eanState = mEanStateCache.get(ean);
            if (eanState != null) {
                return eanState.appPackageName;
            }
        }

        return null;
    }

    /**
     * Reflects only the most recent event for the EAN, not any earlier failure.
     */
    public boolean failedInsufficientStorage(String ean) {
        if (ean != null) {
            EanState eanState = mEanStateCache.get(ean);
            if (eanState != null) {
                return eanState.failedInsufficientStorage;
            }
        }

        return false;
    }

    /**
     * Returns a copy, so callers cannot change the cached entry. Returns null when there is no
     * entry or when clone throws.
     */
    public EanState getEanState(String ean) {
        if (ean != null) {
            EanState eanState = mEanStateCache.get(ean);
            if (eanState != null) {
                try {
                    return (EanState) eanState.clone();
                } catch (CloneNotSupportedException e) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Null-safe; only the exact category "instore" matches.
     */
    private boolean isInStoreDownload(Intent intent) {
        if (intent == null) {
            return false;
        }

        return "instore".equals(
                intent.getStringExtra("com.bn.nook.download.category"));
    }

    /**
     * The fields are package-private so the manager writes them directly. They are volatile
     * because the receiver writes them on one thread while the getters may read them from any
     * thread.
     */
    public static class EanState implements Cloneable {
        volatile PdiState state = PdiState.STATE_UNKNOWN;
        volatile int progress = 0;
        volatile String filePath = null;
        volatile String appPackageName = null;
        volatile boolean failedInsufficientStorage;
        /** A rented video's expiry and first play as this device knows them; 0 leaves the product's own. */
        volatile long videoCalculatedExpirationDate;
        volatile long videoFirstPlayTime;

        public long getVideoCalculatedExpirationDate() {
            return videoCalculatedExpirationDate;
        }

        public long getVideoFirstPlayTime() {
            return videoFirstPlayTime;
        }

        /**
         * Widens access for getEanState; Object.clone copies each field into a new EanState.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
