package com.bn.nook.cloud.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.bn.cloud.CloudRequestService;
import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.sync.SyncManager;
import com.bn.nook.util.ActivityHelper;
import com.lorvoro.app.lib.R;

import java.util.ArrayList;
import java.util.List;

import app.sync2.SyncDataStore;

/**
 * The service that CloudServiceReceiver and AutoSyncWorker start with their actions. It connects to
 * the cloud request service, builds the sync manager on it and runs the syncs that
 * "com.bn.nook.intent.action.init_sync" and "com.bn.nook.intent.action.do_sync" ask for; a sync
 * asked for before the connection is up runs once it is. It stops when no sync is left running.
 */
public class CloudService extends Service {
    private static final String TAG = "CloudService";

    private static final String ACTION_INIT_SYNC = "com.bn.nook.intent.action.init_sync";
    private static final String ACTION_DO_SYNC = "com.bn.nook.intent.action.do_sync";
    private static final String EXTRA_SYNC_CATEGORY = "com.bn.nook.intent.extra.do_sync_category";
    private static final String EXTRA_SYNC_TYPE = "com.bn.nook.intent.extra.do_sync_type";
    private static final String EXTRA_READ_POSITION_RESYNC = "com.bn.nook.app.extra.read.position.resync.required";
    private static final String SYNC_EVENT_ACTION = "com.bn.nook.intent.action.sync.event";
    private static final String EXTRA_SYNC_EVENT_STATUS = "com.bn.intent.extra.sync.event.status";
    private static final String CHANNEL_ID = "cloud_sync";
    private static final int NOTIFICATION_ID = 3101;

    /** Set when sending a read position failed: the next sync sends the read positions again. */
    private static volatile boolean sReadPositionResyncRequired;

    private SyncManager mSyncManager;
    private boolean mConnecting;
    private final List<int[]> mPendingSyncs = new ArrayList<int[]>();
    private int mLastStartId;

    /**
     * A sync ended (status 0 done, 1 failed): the next waiting sync starts, and the service stops
     * when nothing else is to run.
     */
    private final BroadcastReceiver mSyncEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(EXTRA_SYNC_EVENT_STATUS, -1);
            if ((status == 0 || status == 1) && mSyncManager != null) {
                runPendingSyncs();
                stopIfIdle();
            }
        }
    };

    /**
     * Whether a sync after closing a book is worth making. Read positions reach the account's
     * other clients only through the cloud, and the device does not know how many there are, so
     * it is always made.
     */
    public static boolean syncWithOtherClientsNeeded() {
        return true;
    }

    /** Called when the cloud refused a read position: it goes out again with the next sync. */
    public static void handleSetReadPositionError() {
        Log.d(TAG, "handleSetReadPositionError: read positions are sent again with the next sync");
        sReadPositionResyncRequired = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ActivityHelper.registerReceiver(this, mSyncEventReceiver, new IntentFilter(SYNC_EVENT_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        startInForeground();
        String action = (intent == null) ? null : intent.getAction();
        Log.d(TAG, "onStartCommand: " + action);
        if (ACTION_DO_SYNC.equals(action)) {
            int category = intent.getIntExtra(EXTRA_SYNC_CATEGORY, -1);
            int type = intent.getIntExtra(EXTRA_SYNC_TYPE, SyncGPB.SyncType.SCHEDULED.getNumber());
            boolean readPositionResync = intent.getBooleanExtra(EXTRA_READ_POSITION_RESYNC, false)
                    || sReadPositionResyncRequired;
            // a sync of all categories sends the read positions too
            if (readPositionResync && category != -1 && category != SyncDataStore.readPositionCategory) {
                mPendingSyncs.add(new int[] {SyncDataStore.readPositionCategory, type});
            }
            sReadPositionResyncRequired = false;
            mPendingSyncs.add(new int[] {category, type});
        } else if (!ACTION_INIT_SYNC.equals(action)) {
            Log.d(TAG, "onStartCommand: action not handled here: " + action);
        }
        if (mSyncManager == null) {
            connect();
            if (!mConnecting) {
                stopSelf(startId);
            }
        } else {
            runPendingSyncs();
            stopIfIdle();
        }
        return START_NOT_STICKY;
    }

    private void connect() {
        if (mConnecting) {
            return;
        }
        mConnecting = true;
        try {
            CloudRequestService.bindService(this, new CloudRequestService.ServiceListener() {
                @Override
                public void onServiceConnectedBnCloudRequestSvc(CloudRequestService service) {
                    mConnecting = false;
                    mSyncManager = SyncManager.createSyncManager(CloudService.this, service);
                    runPendingSyncs();
                    stopIfIdle();
                }

                @Override
                public void onServiceDisconnectedBnCloudRequestSvc() {
                    Log.d(TAG, "cloud request service disconnected");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "connect: cloud request service unavailable", e);
            mConnecting = false;
            mPendingSyncs.clear();
        }
    }

    private void stopIfIdle() {
        if (mPendingSyncs.isEmpty() && !mSyncManager.isSyncing()) {
            stopSelf(mLastStartId);
        }
    }

    /** Starts the waiting syncs in order; one that finds a sync running waits for it to end. */
    private void runPendingSyncs() {
        while (!mPendingSyncs.isEmpty()) {
            int[] sync = mPendingSyncs.get(0);
            if (!mSyncManager.doSync(sync[0], sync[1])) {
                return;
            }
            mPendingSyncs.remove(0);
        }
    }

    /** A service started with startForegroundService must show its notification at once. */
    private void startInForeground() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String title = getString(R.string.mylibrarylist_synching_text);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mSyncEventReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
