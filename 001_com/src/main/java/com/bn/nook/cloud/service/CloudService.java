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
import com.bn.nook.cloud.cchash.CCHashManager;
import com.bn.nook.cloud.download.DownloadManager;
import com.bn.nook.cloud.iface.CloudServiceHandler;
import com.bn.nook.cloud.impl.EntitlementSyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.instore.InStoreManager;
import com.bn.nook.cloud.profile.ProfileManager;
import com.bn.nook.cloud.purchase.PurchaseManager;
import com.bn.nook.cloud.sync.SyncManager;
import com.bn.nook.util.ActivityHelper;
import com.lorvoro.app.lib.R;

import java.util.ArrayList;
import java.util.List;

import app.sync2.SyncDataStore;

/**
 * The service that CloudServiceReceiver and AutoSyncWorker start with their actions. It connects to
 * the cloud request service, builds the sync manager on it and runs the syncs that
 * "com.bn.nook.intent.action.init_sync" and "com.bn.nook.intent.action.do_sync" ask for, and hands
 * "com.bn.nook.intent.action.create_profile" to the profile manager, and the download requests
 * ("com.bn.nook.intent.action.do_download", "download_all", "download_failed", "install_failed")
 * to the download manager, purchases and samples to the purchase manager, the card hash fetch to
 * the card hash manager, the in-store reads to the in-store manager, and the entitlements to add, the reading position
 * sends, the heartbeat, the check for updates and the samples to add to the locker to the sync manager; a title
 * deleted from the locker ("com.bn.nook.intent.action.do_delete") starts a sync of the library;
 * a request made before the connection is up runs once it is. It stops when no sync or profile creation is left running.
 */
public class CloudService extends Service {
    private static final String TAG = "CloudService";

    private static final String ACTION_INIT_SYNC = "com.bn.nook.intent.action.init_sync";
    private static final String ACTION_DO_SYNC = "com.bn.nook.intent.action.do_sync";
    private static final String ACTION_CREATE_PROFILE = "com.bn.nook.intent.action.create_profile";
    private static final String ACTION_CREATE_PROFILE_COMPLETED = "com.bn.intent.extra.create.profile.completed";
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
    private ProfileManager mProfileManager;
    private DownloadManager mDownloadManager;
    private PurchaseManager mPurchaseManager;
    private CCHashManager mCCHashManager;
    private InStoreManager mInStoreManager;
    /** Requests for the managers that came before the connection was up. */
    private final List<Runnable> mPendingRequests = new ArrayList<Runnable>();
    private boolean mConnecting;
    private final List<int[]> mPendingSyncs = new ArrayList<int[]>();
    /** Profiles to create once connected: type, first name, last name. */
    private final List<Object[]> mPendingProfiles = new ArrayList<Object[]>();
    /** Profile creations sent and not yet completed. */
    private int mProfileCreations;
    private int mLastStartId;

    /**
     * A sync ended (status 0 done, 1 failed) or a profile creation completed: the next waiting
     * sync starts, and the service stops when nothing else is to run.
     */
    private final BroadcastReceiver mSyncEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CREATE_PROFILE_COMPLETED.equals(intent.getAction())) {
                mProfileCreations = Math.max(0, mProfileCreations - 1);
                if (mSyncManager != null) {
                    stopIfIdle();
                }
                return;
            }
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
        IntentFilter filter = new IntentFilter(SYNC_EVENT_ACTION);
        filter.addAction(ACTION_CREATE_PROFILE_COMPLETED);
        ActivityHelper.registerReceiver(this, mSyncEventReceiver, filter);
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
        } else if (ACTION_CREATE_PROFILE.equals(action)) {
            mPendingProfiles.add(new Object[] {
                    intent.getIntExtra("com.bn.nook.intent.action.create.profile.type", 0),
                    intent.getStringExtra("com.bn.intent.extra.create.profile.fname"),
                    intent.getStringExtra("com.bn.intent.extra.create.profile.lname")});
        } else if (!ACTION_INIT_SYNC.equals(action) && !queueManagerRequest(intent)) {
            Log.d(TAG, "onStartCommand: action not handled here: " + action);
        }
        if (mSyncManager == null) {
            connect();
            if (!mConnecting) {
                stopSelf(startId);
            }
        } else {
            runPendingProfiles();
            runPendingRequests();
            runPendingSyncs();
            stopIfIdle();
        }
        return START_NOT_STICKY;
    }

    /** Queues the request of a start command for the manager that handles it; false if none does. */
    private boolean queueManagerRequest(final Intent intent) {
        Runnable request;
        switch (intent.getAction()) {
            case "com.bn.nook.intent.action.do_download":
                request = () -> mDownloadManager.doDownload(intent.getStringExtra("com.bn.nook.intent.extra.do_download_ean"), 0,
                        intent.getIntExtra("com.bn.nook.intent.extra.do_download_product_type", 1),
                        intent.getBooleanExtra("com.bn.nook.intent.extra.do_download_app_update", false), true,
                        intent.getStringExtra("com.bn.nook.intent.extra.do_download_path"));
                break;
            case "com.bn.nook.intent.action.download_all":
                request = () -> mDownloadManager.doDownloadAll();
                break;
            case "com.bn.nook.intent.action.download_failed":
                request = () -> mDownloadManager.handleDownloadError(intent.getIntExtra("com.bn.nook.download.FAILED_STATUS", 0),
                        intent.getStringExtra("com.bn.nook.download.downloaded_ean"),
                        intent.getStringExtra("com.bn.nook.download.req_base_url"));
                break;
            case "com.bn.nook.intent.action.install_failed":
                request = () -> mDownloadManager.handleInstallError(intent.getIntExtra("com.bn.stallation_RESULT_CODE", 0),
                        intent.getStringExtra("com.bn.nook.download.downloaded_ean"));
                break;
            case "com.bn.nook.intent.action.do_purchase":
                request = () -> mPurchaseManager.doPurchase(intent.getStringExtra("com.bn.nook.intent.extra.do_purchase_ean"),
                        intent.getLongArrayExtra("com.bn.intent.extra.do.purchase.profileId.list"),
                        intent.getIntExtra("com.bn.intent.extra.do.purchase.rental.days", 0), -1, null, 0);
                break;
            case "com.bn.nook.intent.action.do_sample_download":
                request = () -> mPurchaseManager.doSampleDownload(intent.getStringExtra("com.bn.nook.intent.extra.do_sample_download_ean"));
                break;
            case "com.bn.nook.intent.action.do_instore_read":
                request = () -> mInStoreManager.onRead(intent.getLongExtra("com.bn.intent.extra.instore_session_id", 0),
                        intent.getStringExtra("com.bn.nook.intent.extra.do_in_store_read_ean"),
                        intent.getLongExtra("com.bn.intent.extra.instore_read_seconds", 0));
                break;
            case "com.bn.nook.intent.action.do_instore_read_test":
                request = () -> mInStoreManager.onReadTest(intent.getStringExtra("com.bn.nook.intent.extra.do_in_store_read_ean"));
                break;
            case "com.bn.nook.intent.action.fetch_cchash":
                request = () -> mCCHashManager.doFetch(true, null);
                break;
            case "com.bn.nook.intent.action.do_set_read_position":
                request = () -> mSyncManager.setReadPosition(intent.getStringExtra("com.bn.intent.extra.setreadposition.ean"),
                        intent.getStringExtra("com.bn.intent.extra.setreadposition.rmsdkoffset"),
                        intent.getIntExtra("com.bn.intent.extra.setreadposition.pagenumber", 0),
                        intent.getBooleanExtra("com.bn.intent.extra.setreadposition.markasread", false),
                        intent.getLongExtra("com.bn.intent.extra.setreadposition.timestamp", 0),
                        intent.getLongExtra("com.bn.intent.extra.setreadposition.profileid", 0));
                break;
            case "com.bn.nook.intent.action.do_get_read_position":
                request = () -> mSyncManager.getReadPosition(intent.getStringExtra("com.bn.intent.extra.getreadposition.ean"));
                break;
            case "com.bn.nook.intent.action.add_entitlements":
                request = () -> addEntitlements(intent);
                break;
            case "com.bn.nook.intent.action.do_heart_beat":
                request = () -> mSyncManager.doHeartBeat();
                break;
            case "com.bn.nook.intent.action.do_check_forupdates":
                request = () -> mSyncManager.doCheckForUpdates();
                break;
            case "com.bn.nook.intent.action.add_samples_to_locker":
                request = () -> mSyncManager.addSamples(intent.getStringArrayListExtra("com.bn.intent.extra.samples.ean.list"),
                        intent.getLongExtra("com.bn.intent.extra.profile.id", -1), !intent.getBooleanExtra("com.bn.intent.extra.from.oobe", false));
                break;
            case "com.bn.nook.intent.action.do_delete":
                // a title taken out of the locker: its state goes out with a sync of the library
                request = () -> mPendingSyncs.add(new int[] {SyncDataStore.libraryObjectCategory, SyncGPB.SyncType.APP_INITIATED.getNumber()});
                break;
            default:
                return false;
        }
        mPendingRequests.add(request);
        return true;
    }

    /**
     * The entitlements that CloudUtils asks for: one title for a profile, all of the primary
     * profile's for another profile, or a list; then the screens that wait are told they are in.
     */
    @SuppressWarnings("unchecked")
    private void addEntitlements(Intent intent) {
        long profileId = intent.getLongExtra("com.bn.intent.extra.entitlement.manage.profile.id", 0);
        boolean notNew = intent.getBooleanExtra("com.bn.intent.extra.entitlement.not.new", false);
        if (profileId != 0) {
            EntitlementSyncAdapter.createEntitlementsForEAN(mSyncManager, getContentResolver(), profileId,
                    intent.getStringExtra("com.bn.intent.extra.entitlement.manage.eans"), !notNew);
        } else {
            mSyncManager.addEntitlements((ArrayList<SyncManagerIface.EntitlementInfo>) intent.getSerializableExtra("com.bn.intent.extra.entitlement.list"),
                    intent.getLongExtra("com.bn.intent.extra.entitlement.all.profile.id", 0),
                    intent.getBooleanExtra("com.bn.intent.extra.entitlement.remove.existing", false));
        }
        ActivityHelper.sendBroadcast(this, new Intent("com.bn.nook.intent.action.add.entitlements.done"));
    }

    private void runPendingRequests() {
        for (Runnable request : mPendingRequests) {
            request.run();
        }
        mPendingRequests.clear();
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
                    mProfileManager = new ProfileManager(CloudService.this, service);
                    mDownloadManager = new DownloadManager(CloudService.this, service);
                    mPurchaseManager = new PurchaseManager(CloudService.this, service);
                    mCCHashManager = new CCHashManager(CloudService.this, service);
                    mInStoreManager = new InStoreManager(CloudService.this, service);
                    runPendingProfiles();
                    runPendingRequests();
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
            mPendingProfiles.clear();
            mPendingRequests.clear();
        }
    }

    private void stopIfIdle() {
        if (mPendingSyncs.isEmpty() && mPendingRequests.isEmpty() && mProfileCreations == 0 && !mSyncManager.isSyncing()) {
            stopSelf(mLastStartId);
        }
    }

    /** Sends the waiting profile creations; each completes with a create.profile.completed broadcast. */
    private void runPendingProfiles() {
        for (Object[] profile : mPendingProfiles) {
            Log.d(TAG, "create profile of type " + profile[0]);
            mProfileCreations++;
            mProfileManager.createProfile((Integer) profile[0], (String) profile[1], (String) profile[2]);
        }
        mPendingProfiles.clear();
    }

    /**
     * Processes sync items that came with another request, as the sync manager does with its own;
     * eventType tells whom to tell when they are in (4: a created profile).
     */
    public void doProcessSyncItems(List<SyncGPB.SyncItem> items, int eventType, String extra) {
        mSyncManager.processSyncItems(items, eventType, extra);
    }

    /**
     * Files the items that a purchase or sample request brought like synced items, and has the
     * download engine fetch the titles whose URLs came with them; the callback hears the end.
     */
    public void doProcessSyncItemsAndDownload(List<SyncGPB.SyncItem> items, List<SyncManagerIface.DownloadInfo> downloads,
            SyncManager.OnCompleteCallback callback) {
        if (items != null && !items.isEmpty()) {
            mSyncManager.processSyncItems(items, 0, null);
        }
        CloudServiceHandler handler = mDownloadManager.getCloudServiceHandler();
        for (SyncManagerIface.DownloadInfo d : downloads != null ? downloads : new ArrayList<SyncManagerIface.DownloadInfo>()) {
            long deliveryId = d.m_deliveryId != 0 ? d.m_deliveryId : handler.getDeliveryIdFromLocalProductData(this, d.m_ean, 0);
            handler.sendDownloadIntent(this, d.m_ean, d.m_urlList, deliveryId, d.m_licenseFile,
                    d.m_downloadType != null ? d.m_downloadType : "purchase", d.m_productType > 0 ? d.m_productType : 1,
                    d.m_mediaType, getPackageName(), CloudService.class.getCanonicalName(), !CloudServiceHandler.k_installOnScreenOff);
        }
        callback.onComplete(false);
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
        if (mProfileManager != null) {
            mProfileManager.onDestroy();
        }
        if (mDownloadManager != null) {
            mDownloadManager.onDestroy();
            mPurchaseManager.onDestroy();
            mCCHashManager.onDestroy();
            mInStoreManager.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
