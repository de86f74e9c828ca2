package com.bn.nook.cloud.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.SparseArray;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.CloudRequestService;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.sync.SyncGPB;
import com.bn.gpb.sync.SyncGPB.SyncAck;
import com.bn.gpb.sync.SyncGPB.SyncCategory;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.gpb.sync.SyncGPB.SyncItem;
import com.bn.gpb.sync.SyncGPB.SyncRequestV1;
import com.bn.gpb.sync.SyncGPB.SyncResponseV1;
import com.bn.nook.cloud.iface.CloudServiceHandler;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.cloud.impl.AnnotationSyncAdapter;
import com.bn.nook.cloud.impl.BookmarkSyncAdapter;
import com.bn.nook.cloud.impl.DeviceContentSyncAdapter;
import com.bn.nook.cloud.impl.EntitlementSyncAdapter;
import com.bn.nook.cloud.impl.LendRequestsAdapter;
import com.bn.nook.cloud.impl.ListSyncAdapter;
import com.bn.nook.cloud.impl.LocalCloudServiceHandler;
import com.bn.nook.cloud.impl.ProductSyncAdapter;
import com.bn.nook.cloud.impl.ProfileSyncAdapter;
import com.bn.nook.cloud.impl.ReadPositionSyncAdapter;
import com.bn.nook.cloud.impl.RecommendSyncAdapter;
import com.bn.nook.cloud.impl.VideoEntitlementSyncAdapter;
import com.bn.nook.cloud.impl.VideoSyncAdapter;
import com.bn.nook.cloud.service.CloudService;
import com.bn.nook.cloud.sync.db.SyncDBAdapter;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.ActivityHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.sync2.SyncDataStore;

/**
 * The sync engine: sends the sync requests of the category adapters through the cloud request
 * service, hands the responses to the adapters, keeps the sync anchors in {@link SyncDBAdapter},
 * and reports progress as "com.bn.nook.intent.action.sync.event" broadcasts (status 2 running,
 * 0 done, 1 failed). Subclasses handle the responses.
 */
public abstract class SyncManager implements SyncManagerIface {
    private static final String TAG = "SyncManager";

    static final String SYNC_EVENT_ACTION = "com.bn.nook.intent.action.sync.event";
    static final String EXTRA_SYNC_EVENT_STATUS = "com.bn.intent.extra.sync.event.status";
    static final String EXTRA_SYNC_CATEGORY = "com.bn.intent.extra.do.sync.category";
    static final String EXTRA_SYNC_EVENT_INITIAL = "com.bn.intent.extra.sync.event.initial";

    private static final String SYNC_COMMAND = "sync";
    private static final String SYNC_COMMAND_VERSION = "5";
    private static final long SYNC_TIMEOUT_SECS = 120L;
    private static final int SYNC_RETRIES = 4;
    private static final int SIDELOAD_RP_RETRIES = 2;

    /** Called when a batch of items handed to the manager has been processed. */
    public interface SyncCallback {
        void onSyncComplete(boolean error);
    }

    /** Called when items and downloads handed on with a purchase have been processed. */
    public interface OnCompleteCallback {
        void onComplete(boolean isError);
    }

    private static SyncManager sInstance;

    /**
     * Builds the manager for the cloud request service, or returns the one already built, and
     * registers it as the app's sync manager.
     */
    public static synchronized SyncManager createSyncManager(Context context, CloudRequestService service) {
        if (sInstance == null) {
            sInstance = new CloudSyncManager(context.getApplicationContext(), service);
            CloudUtils.registerSyncManager(sInstance);
        }
        return sInstance;
    }

    private final Context m_context;
    private final CloudServiceHandler m_cloudServiceHandler = new LocalCloudServiceHandler();

    protected final CloudClient cloudClient;
    protected final Map<String, RequestInfo> requestInfoMap = new ConcurrentHashMap<String, RequestInfo>();
    protected final SparseArray<SyncAdapter> categoryAdapters = new SparseArray<SyncAdapter>();
    protected final int categoryCount = SyncCategoryType.values().length;
    /** Per category: 0 not synced (or more pages to come), 1 synced, 2 its data must be replaced. */
    protected final int[] categorySyncStatus = new int[categoryCount];
    protected final boolean[] m_categoryReplaceNeeded = new boolean[categoryCount];
    protected final SyncDBAdapter syncAnchorStore;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();

    protected SyncResult m_syncResult;
    protected int m_category = -1;
    protected int m_syncType = SyncGPB.SyncType.SCHEDULED.getNumber();
    protected long initialSyncStartTime;
    protected boolean m_trackedCategoryReceived;
    protected boolean listCategoryDisabled;
    protected int m_syncRetryCount = SYNC_RETRIES;
    protected boolean m_syncRetryAfter15Minutes;
    protected int m_sideloadRPsyncRetryCount = SIDELOAD_RP_RETRIES;
    protected boolean m_sideloadRPSyncRetryAfter15Minutes;

    private volatile boolean m_syncing;
    private boolean m_continuationSync;
    private final Set<Long> m_incomingProfiles = new HashSet<Long>();
    private final Map<String, DownloadInfo> m_downloadInfo = new ConcurrentHashMap<String, DownloadInfo>();
    private final List<DownloadInfo> m_pendingDownloads = new ArrayList<DownloadInfo>();

    protected SyncManager(Context context, CloudRequestService service) {
        m_context = context;
        cloudClient = new CloudClient(service);
        syncAnchorStore = new SyncDBAdapter(context).open();
        addAdapter(new BookmarkSyncAdapter(this));
        addAdapter(new ProductSyncAdapter(this));
        addAdapter(new AnnotationSyncAdapter(this));
        addAdapter(new ReadPositionSyncAdapter(this));
        addAdapter(new RecommendSyncAdapter(this));
        addAdapter(new ProfileSyncAdapter(this));
        addAdapter(new EntitlementSyncAdapter(this));
        addAdapter(new VideoSyncAdapter(this));
        addAdapter(new DeviceContentSyncAdapter(this));
        addAdapter(new VideoEntitlementSyncAdapter(this));
        addAdapter(new LendRequestsAdapter(this));
        addAdapter(new ListSyncAdapter(this));
    }

    private void addAdapter(SyncAdapter adapter) {
        categoryAdapters.put(adapter.getCategory().getNumber(), adapter);
    }

    /** Called with the response of a request made here; the request type is that of its RequestInfo. */
    protected abstract void handleCloudResponse(long messageId, String msgId, byte[] resp);

    /** Called when a request failed; returns true when the failure was handled. */
    protected abstract boolean onSyncResult(long messageId, BnCloudRequestStatus messageInfo, GpbCommons.Error error);

    /** How long to wait before the scheduled sync is tried again once the retries are used up. */
    protected abstract long getRetryIntervalMillis();

    // ---------------------------------------------------------------------------------------------
    // Starting a sync

    /**
     * Starts a sync of one category (-1: all) of the given SyncGPB.SyncType. Returns false when a
     * sync is already running.
     */
    public boolean doSync(int category, int syncType) {
        synchronized (this) {
            if (m_syncing) {
                Log.d(TAG, "doSync: a sync is running, category " + category + " not started");
                return false;
            }
            m_syncing = true;
        }
        m_category = category;
        m_syncType = syncType;
        m_syncRetryCount = SYNC_RETRIES;
        final boolean initialSync = isInitialSync();
        if (initialSync && category == -1) {
            initialSyncStartTime = System.currentTimeMillis();
            // held for the whole initial sync, released when it completes
            cloudClient.acquire();
        }
        broadcastSyncEvent(2, category, initialSync);
        syncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                m_incomingProfiles.clear();
                makeSyncRequest(m_category, initialSync);
            }
        });
        return true;
    }

    /** Sends the first page of a sync request for the category (-1: all). */
    protected void makeSyncRequest(int category, boolean initialSync) {
        cloudClient.acquire();
        m_continuationSync = false;
        sendSyncRequest(category, initialSync, "syncRequest");
    }

    /**
     * Sends the read positions of sideloaded items: the read-position category's outgoing items,
     * as a sync request of its own.
     */
    protected void makeSideloadReadPositionRequest() {
        cloudClient.acquire();
        sendSyncRequest(SyncDataStore.readPositionCategory, false, "addSideloadRPRequestType");
    }

    private void sendSyncRequest(int category, boolean initialSync, String requestType) {
        SyncRequestV1.Builder request = SyncRequestV1.newBuilder();
        request.setInitialSync(initialSync);
        for (int i = 0; i < categoryCount; i++) {
            SyncAdapter adapter = categoryAdapters.get(i);
            if (adapter == null || (category != -1 && category != i)) {
                continue;
            }
            SyncCategoryType type = adapter.getCategory();
            SyncCategory.Builder categoryBuilder = SyncCategory.newBuilder().setCategoryType(type)
                    .setLastAnchor(syncAnchorStore.getCategoryAnchor(i));
            long startAnchor = syncAnchorStore.getCategoryStartAnchor(i);
            if (startAnchor != 0) {
                categoryBuilder.setStartAnchor(startAnchor);
            }
            request.addCategory(categoryBuilder);
            // the item lists of continuation pages are already on the server
            if (!m_continuationSync) {
                addOutgoing(request, type, adapter.gatherOutgoingAdds());
                addOutgoing(request, type, adapter.gatherOutgoingUpdates());
                addOutgoing(request, type, adapter.gatherOutgoingDeletes());
                syncAnchorStore.addSyncAcksForErrors(type, request);
            }
        }
        String requestIdStr = cloudClient.newRequestId();
        requestInfoMap.put(requestIdStr, new RequestInfo(requestType, null));
        try {
            cloudClient.execute(new BnCloudRequest(BnCloudRequest.Protocol.GPB, SYNC_COMMAND, SYNC_COMMAND_VERSION,
                    request.build().toByteArray(), SYNC_TIMEOUT_SECS, BnCloudRequest.Priority.HIGH, requestIdStr));
        } catch (Exception e) {
            Log.e(TAG, "sendSyncRequest: could not send " + requestType, e);
            requestInfoMap.remove(requestIdStr);
            cloudClient.release();
            if ("syncRequest".equals(requestType)) {
                handleSyncError(category, initialSync);
            }
        }
    }

    private void addOutgoing(SyncRequestV1.Builder request, SyncCategoryType type, List<SyncItem.Builder> items) {
        if (items == null) {
            return;
        }
        for (SyncItem.Builder item : items) {
            item.setCategoryType(type);
            syncAnchorStore.populateGuidAndModtime(item);
            request.addItems(item);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Handling a sync response

    /** Reads the state of each category in the response, and whether more pages follow. */
    protected void applyCategoryStates(List<SyncCategory> categories) {
        boolean continuation = false;
        for (SyncCategory category : categories) {
            int i = category.getCategoryType().getNumber();
            if (category.getContinuationRequired()) {
                continuation = true;
                categorySyncStatus[i] = 0;
            } else if (category.hasError() && "SI0029".equals(category.getError().getErrorCode())) {
                categorySyncStatus[i] = 2;
            } else if (category.hasError()) {
                categorySyncStatus[i] = 0;
            } else {
                categorySyncStatus[i] = 1;
            }
        }
        m_continuationSync = continuation;
    }

    /** Whether the last response asked for more pages. */
    protected boolean isContinuationSync() {
        return m_continuationSync;
    }

    /** Hands each ack to the adapter of its category. */
    protected void applyAcks(List<SyncAck> acks) {
        for (SyncAck ack : acks) {
            SyncAdapter adapter = categoryAdapters.get(ack.getCategoryType().getNumber());
            if (adapter == null) {
                continue;
            }
            if (ack.hasError()) {
                if (adapter.receieveErrorAck(ack.getLuid(), ack.getError())) {
                    syncAnchorStore.recordProcessingError(ack.getLuid(), ack.getCategoryType(), ack.getAction());
                }
            } else if (!ack.hasAction()) {
                adapter.receiveDeleteAck(ack.getLuid());
            } else {
                adapter.receiveSuccessAck(ack.getLuid());
                syncAnchorStore.updateOrAddItem(ack.getCategoryType(), ack.getLuid(), ack.getGuid(), 0);
            }
        }
    }

    protected void processAllAdapterAcks() {
        for (int i = 0; i < categoryAdapters.size(); i++) {
            SyncAdapter adapter = categoryAdapters.valueAt(i);
            adapter.processAcks();
            adapter.completeAckProcessing();
        }
    }

    /**
     * Hands each item to the adapter of its category: an item without data is a delete, one whose
     * guid the sync store already holds (this client has it) an update, any other an add. The
     * sync store keeps each item's luid, guid and modification time.
     */
    protected void prepareIncomingSyncItems(List<SyncItem> items) {
        for (SyncItem item : items) {
            SyncAdapter adapter = categoryAdapters.get(item.getCategoryType().getNumber());
            if (adapter == null) {
                Log.d(TAG, "prepareIncomingSyncItems: no adapter for " + item.getCategoryType());
                continue;
            }
            if (m_syncResult != null) {
                m_syncResult.addItem(item.getCategoryType());
            }
            String knownLuid = syncAnchorStore.getItemLuid(item.getCategoryType(), item.getGuid());
            if (!item.hasData()) {
                adapter.receiveIncomingDelete(item);
                syncAnchorStore.deleteItem(item.getCategoryType(), knownLuid != null ? knownLuid : item.getLuid());
            } else if (knownLuid != null) {
                adapter.receiveIncomingUpdate(item);
                syncAnchorStore.updateItem(item.getCategoryType(), knownLuid, item.getGuid(), item.getModTime());
            } else {
                adapter.receiveIncomingAdd(item);
                syncAnchorStore.updateOrAddItem(item.getCategoryType(), item.getLuid(), item.getGuid(), item.getModTime());
            }
        }
    }

    /** Lets each adapter that received items process them; returns true when all succeeded. */
    protected boolean processIncomingSyncItems(boolean isVal) {
        boolean ok = true;
        for (int i = 0; i < categoryAdapters.size(); i++) {
            SyncAdapter adapter = categoryAdapters.valueAt(i);
            if (adapter.receivedIncomingItems()) {
                ok = adapter.processIncoming(isVal) && ok;
            }
            adapter.completeSyncProcessing();
        }
        return ok;
    }

    /** Whether the category is one this sync asked for. */
    protected boolean isTrackedCategory(SyncCategoryType categoryType) {
        return m_category == -1 || m_category == categoryType.getNumber();
    }

    /** The data wipe deleted the anchors' database: the store lets go of the deleted file and opens a new one. */
    public void reopenAnchorStore() {
        syncAnchorStore.close();
        syncAnchorStore.open();
    }

    /** Starts the category over: its anchors go back to 0. */
    protected void resetCategoryAnchor(SyncCategoryType categoryType) {
        syncAnchorStore.updateCategoryAnchor(categoryType, 0);
        syncAnchorStore.updateCategoryStartAnchor(categoryType, 0);
    }

    /**
     * Ends a response page: asks for the next page while the server has more, else finishes the
     * sync and tells who listens.
     */
    protected void completeSyncWithCategories(boolean isFinal, boolean isInitialSync, List<SyncCategory> categories) {
        if (!isFinal) {
            // the cloud client is still held from this request
            sendSyncRequest(m_category, isInitialSync, "syncRequest");
            return;
        }
        for (int i = 0; i < categoryCount; i++) {
            SyncAdapter adapter = categoryAdapters.get(i);
            if (m_categoryReplaceNeeded[i] && adapter != null && categorySyncStatus[i] == 1) {
                adapter.removeAllLocalData();
                m_categoryReplaceNeeded[i] = false;
            }
        }
        m_syncRetryCount = SYNC_RETRIES;
        m_syncRetryAfter15Minutes = false;
        if (m_syncResult != null) {
            m_syncResult.send();
        }
        if (isInitialSync && !SyncPreferences.isInitialSync(m_context)) {
            ActivityHelper.sendBroadcast(m_context, new Intent("com.bn.nook.intent.action.initial_sync_completed"));
        }
        // done only when the response carried a category that this sync asked for
        boolean received = m_trackedCategoryReceived;
        m_trackedCategoryReceived = false;
        m_syncing = false;
        broadcastSyncEvent(received ? 0 : 1, m_category, isInitialSync);
    }

    /** Ends a sync that failed; once its retries are used up the next try is scheduled. */
    protected void handleSyncError(int category, boolean isInitialSync) {
        if (!m_syncing) {
            return;
        }
        Log.d(TAG, "handleSyncError: category = " + category + " initial = " + isInitialSync);
        m_syncing = false;
        m_continuationSync = false;
        if (m_syncRetryAfter15Minutes) {
            AutoSyncWorker.enqueueNextSync(m_context, getRetryIntervalMillis());
        }
        broadcastSyncEvent(1, category, isInitialSync);
    }

    protected void broadcastSyncEvent(int status, int category, boolean initialSync) {
        Intent intent = new Intent(SYNC_EVENT_ACTION);
        intent.putExtra(EXTRA_SYNC_EVENT_STATUS, status);
        intent.putExtra(EXTRA_SYNC_CATEGORY, category);
        intent.putExtra(EXTRA_SYNC_EVENT_INITIAL, initialSync);
        ActivityHelper.sendBroadcast(m_context, intent);
    }

    /** Acks of the sideload read-position request go to the read-position adapter. */
    protected void handleSideloadResponse(byte[] resp, String msgId) {
        try {
            SyncResponseV1 response = SyncResponseV1.parseFrom(resp);
            if (response.getAcksCount() > 0) {
                applyAcks(response.getAcksList());
                processAllAdapterAcks();
            }
            m_sideloadRPsyncRetryCount = SIDELOAD_RP_RETRIES;
            broadcastSyncEvent(0, SyncDataStore.readPositionCategory, false);
        } catch (Exception e) {
            Log.e(TAG, "handleSideloadResponse: cannot parse response for " + msgId, e);
            broadcastSyncEvent(1, SyncDataStore.readPositionCategory, false);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Items handed in from other requests

    /**
     * Processes items that came with another request; eventType 2 is a check for updates, 3 a read
     * position, 4 a profile that was created.
     */
    public void processSyncItems(final List<SyncItem> items, final int eventType, final String requestIdStr) {
        syncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                prepareIncomingSyncItems(items);
                boolean ok = processIncomingSyncItems(false);
                if (eventType == 2) {
                    sendCheckForUpdatesComplete(ok);
                } else if (eventType == 3) {
                    sendGetReadPositionComplete(ok, requestIdStr);
                } else if (eventType == 4) {
                    sendCreateProfileComplete(ok, items.get(0).getProfileId());
                }
            }
        });
    }

    /** Processes items added to the locker, keeps their download details and downloads them. */
    public void processAddedItems(final List<SyncItem> items, final List<SyncDataStore.DownloadRequest> downloads,
            final SyncCallback callback) {
        syncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    for (SyncDataStore.DownloadRequest request : downloads) {
                        DownloadInfo info = new DownloadInfo(request.fileKey, request.urls);
                        info.setInfo(request.checksum, request.title, request.version);
                        m_downloadInfo.put(request.fileKey, info);
                    }
                    prepareIncomingSyncItems(items);
                    ok = processIncomingSyncItems(false);
                    for (SyncDataStore.DownloadRequest request : downloads) {
                        DownloadInfo info = m_downloadInfo.get(request.fileKey);
                        doDownload(request.fileKey, info.m_deliveryId, info.m_productType, false, false);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "processAddedItems failed", e);
                }
                if (callback != null) {
                    callback.onSyncComplete(!ok);
                }
            }
        });
    }

    public void processAcks(List<SyncAck> acks) {
        applyAcks(acks);
        processAllAdapterAcks();
    }

    protected void sendCheckForUpdatesComplete(boolean success) {
        Intent intent = new Intent("com.bn.nook.intent.action.do.check.forupdates.done");
        intent.putExtra("com.bn.nook.intent.extra.do.check.forupdates.failed", !success);
        ActivityHelper.sendBroadcast(m_context, intent);
    }

    protected void sendGetReadPositionComplete(boolean success, String requestIdStr) {
        RequestInfo info = requestIdStr == null ? null : requestInfoMap.remove(requestIdStr);
        Intent intent = new Intent("com.bn.nook.intent.action.do.get.readposition.done");
        intent.putExtra("com.bn.intent.extra.getreadposition.success", success);
        if (info != null && info.data instanceof String) {
            intent.putExtra("com.bn.intent.extra.getreadposition.ean", (String) info.data);
        }
        ActivityHelper.sendBroadcast(m_context, intent);
    }

    /** Tells the profile screens that the created profile is in the profiles provider, or failed. */
    protected void sendCreateProfileComplete(boolean success, long profileId) {
        Intent intent = new Intent("com.bn.intent.extra.create.profile.completed");
        intent.putExtra("com.bn.intent.extra.create.profile.failed", !success);
        intent.putExtra("com.bn.intent.extra.create.profile.id", profileId);
        ActivityHelper.sendBroadcast(m_context, intent);
    }

    protected void sendAddSamplesToLockerComplete(boolean success, boolean showToasts) {
        broadcastSyncEvent(success ? 0 : 1, SyncDataStore.libraryObjectCategory, false);
    }

    /** A finished upgrade stores its anchor and tells the library; one to be resumed waits for the next page. */
    protected void onUpgradeRequestComplete(boolean resume, boolean succeeded, long newAnchor) {
        if (succeeded && newAnchor != 0) {
            syncAnchorStore.updateCategoryAnchor(SyncCategoryType.LIBRARYOBJECT, newAnchor);
        }
        if (!resume) {
            Intent intent = new Intent("com.bn.nook.intent.action.do.sync.upgrade.request.done");
            intent.putExtra("com.bn.intent.extra.sync.upgrade.success", succeeded);
            ActivityHelper.sendBroadcast(m_context, intent);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // State

    protected boolean isValidCloudResponse(String requestType) {
        return requestType != null;
    }

    protected boolean isUserInitiatedSync() {
        return m_syncType == SyncGPB.SyncType.USER_INITIATED.getNumber();
    }

    /** The name of this sync's SyncGPB.SyncType; an initial sync is named so when asked. */
    protected String getSyncTypeName(boolean markInitial) {
        if (markInitial && isInitialSync()) {
            return SyncGPB.SyncType.INITIAL.name();
        }
        SyncGPB.SyncType type = SyncGPB.SyncType.forNumber(m_syncType);
        return type != null ? type.name() : String.valueOf(m_syncType);
    }

    protected static String formatDuration(long millis) {
        return DateUtils.formatElapsedTime(millis / 1000) + " (" + millis + " ms)";
    }

    @Override
    public boolean isSyncing() {
        return m_syncing;
    }

    @Override
    public boolean isInitialSync() {
        return SyncPreferences.isInitialSync(m_context);
    }

    @Override
    public boolean isInitialVideoSync() {
        return SyncPreferences.isInitialVideoSync(m_context);
    }

    @Override
    public boolean setCategorySynced(int categoryId) {
        if (categoryId >= 0 && categoryId < categoryCount && categorySyncStatus[categoryId] == 0) {
            categorySyncStatus[categoryId] = 1;
        }
        broadcastSyncEvent(0, categoryId, isInitialSync());
        for (int i = 0; i < categoryCount; i++) {
            if (categoryAdapters.get(i) != null && isTrackedCategory(SyncCategoryType.forNumber(i))
                    && categorySyncStatus[i] != 1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Context getContext() {
        return m_context;
    }

    @Override
    public ContentResolver getContentResolver() {
        return m_context.getContentResolver();
    }

    @Override
    public CloudServiceHandler getCloudServiceHandler() {
        return m_cloudServiceHandler;
    }

    @Override
    public SyncAdapter getSyncAdapter(SyncCategoryType category) {
        return categoryAdapters.get(category.getNumber());
    }

    @Override
    public boolean reportLuidProcessingError(String luid, SyncCategoryType category, SyncGPB.SyncAction action) {
        return syncAnchorStore.recordProcessingError(luid, category, action);
    }

    // ---------------------------------------------------------------------------------------------
    // Profiles and entitlements

    @Override
    public void addIncomingProfile(long profileId) {
        m_incomingProfiles.add(profileId);
    }

    @Override
    public boolean profileWasAddedThisSync(long profileId) {
        return m_incomingProfiles.contains(profileId);
    }

    @Override
    public void removeProfileData(long profileId) {
        for (int i = 0; i < categoryAdapters.size(); i++) {
            categoryAdapters.valueAt(i).deleteProfileData(profileId);
        }
    }

    /** The id of the account's primary (type 0) profile, or 0 when there is none yet. */
    @Override
    public long getPrimaryProfileId() {
        try {
            Profile master = Profile.loadMasterProfile(m_context);
            long id = master.getProfileId();
            master.closeBackingCursor();
            return id;
        } catch (RuntimeException e) {
            Log.d(TAG, "getPrimaryProfileId: " + e.getMessage());
            return 0;
        }
    }

    private EntitlementSyncAdapter entitlementAdapter() {
        return (EntitlementSyncAdapter) categoryAdapters.get(SyncDataStore.entitlementCategory);
    }

    @Override
    public Map<Long, Boolean> getEntitlements(long deliveryId) {
        return entitlementAdapter().getEntitlements(deliveryId);
    }

    @Override
    public boolean addEntitlements(ArrayList<EntitlementInfo> entitlements, boolean firstSync, boolean isFreeBooks) {
        int inserted = entitlementAdapter().createEntitlements(entitlements, 0, false, firstSync);
        return inserted > 0 || entitlements.isEmpty();
    }

    /**
     * The entitlements that CloudUtils' senders ask for: the list, or (with no list) the primary
     * profile's entitlements given to entitleAllProfileId; removeExisting first unentitles their titles.
     */
    public int addEntitlements(ArrayList<EntitlementInfo> entitlements, long entitleAllProfileId, boolean removeExisting) {
        return entitlementAdapter().createEntitlements(entitlements, entitleAllProfileId, removeExisting, false);
    }

    /**
     * Inserts the synced entitlements (grouped by delivery id, as the product sync adapter hands
     * them), then a read position for each title of a non-primary profile.
     */
    @Override
    public boolean createEntitlementRelatedSyncRecords(HashMap<Long, ArrayList<EntitlementInfo>> entitlementsByDelivery,
            boolean isFirstTimeSync) {
        entitlementAdapter().createSyncedEntitlements(entitlementsByDelivery);
        List<ContentValues> values = new ArrayList<ContentValues>();
        for (Map.Entry<Long, ArrayList<EntitlementInfo>> entry : entitlementsByDelivery.entrySet()) {
            for (EntitlementInfo info : entry.getValue()) {
                ContentValues cv = new ContentValues();
                cv.put("ean", info.m_ean);
                cv.put("luid", createDeliveryidBasedLuid(info.m_deliveryId, info.m_profileId));
                cv.put("profileId", info.m_profileId);
                cv.put("product_type", info.m_productType);
                cv.put("isEntitled", true);
                values.add(cv);
            }
        }
        ContentValues[] cvs = values.toArray(new ContentValues[0]);
        createRPFromEntilementValues(cvs);
        createVPFromEntitlementValues(cvs);
        return true;
    }

    @Override
    public int createRPFromEntilementValues(ContentValues[] cvs) {
        return ((ReadPositionSyncAdapter) categoryAdapters.get(SyncDataStore.readPositionCategory))
                .createReadPositionsForEntitlements(cvs);
    }

    /** No player reads the video_playback_position table, so no rows are made for it. */
    @Override
    public int createVPFromEntitlementValues(ContentValues[] cvs) {
        return 0;
    }

    @Override
    public String createDeliveryidBasedLuid(String deliveryId, long profileId) {
        return deliveryId + "_" + profileId;
    }

    @Override
    public String createDeliveryidBasedLuid(long deliveryId, long profileId) {
        return createDeliveryidBasedLuid(String.valueOf(deliveryId), profileId);
    }

    @Override
    public String getDeliveryIdFromLuid(String luid) {
        int end = luid == null ? -1 : luid.indexOf('_');
        return end < 0 ? luid : luid.substring(0, end);
    }

    // ---------------------------------------------------------------------------------------------
    // Reading positions and the heartbeat

    /**
     * Sends a profile's reading position of a title at once (SetCurrentReadPosition), as the
     * reader reports it; the answer's ack is taken as a sync ack, and a refused position goes out
     * again with the next sync of the category.
     */
    public void setReadPosition(String ean, String offset, int pageNumber, boolean markAsRead, long timestamp, long profileId) {
        String luid = m_cloudServiceHandler.getReadPositionLuid(m_context, ean);
        SyncGPB.ReadPositionV1.Builder position = SyncGPB.ReadPositionV1.newBuilder().setEan(ean).setId(-1L)
                .setOffsetRmsdk(offset == null ? "" : offset).setPageNum(Integer.toString(pageNumber))
                .setRead(markAsRead).setLastUpdated(timestamp);
        SyncItem.Builder item = SyncItem.newBuilder().setCategoryType(SyncCategoryType.READPOSITION)
                .setProfileId(profileId).setLuid(luid != null ? luid : ean + "-" + profileId)
                .setData(position.build().toByteString());
        syncAnchorStore.populateGuidAndModtime(item);
        if (!item.hasModTime()) {
            item.setModTime(timestamp);
        }
        byte[] request = com.bn.gpb.sync.v2.SyncGPB.SetCurrentReadPositionV1.newBuilder().setReadPosition(item).build().toByteArray();
        sendRequest("setRPRequest", new RequestInfo("setRPRequest", ean), "SetCurrentReadPosition", request);
    }

    /**
     * Asks for the cloud's reading position of a title for the current profile (CurrentReadPosition);
     * a newer one than the local one is filed like a synced item, and
     * "com.bn.nook.intent.action.do.get.readposition.done" tells the reader.
     */
    public void getReadPosition(String ean) {
        RequestInfo info = new RequestInfo("getRPRequest", ean);
        try (android.database.Cursor row = m_cloudServiceHandler.getReadPositionRow(m_context, ean)) {
            if (row != null && row.moveToFirst() && row.getColumnIndex("lastupdated") >= 0) {
                info.modTime = row.getLong(row.getColumnIndex("lastupdated"));
            }
        }
        byte[] request = SyncGPB.CurrentReadPositionV1.newBuilder().setEan(ean)
                .setProfileId(com.bn.nook.model.profile.Profile.getCurrentProfileInfo(getContentResolver()).getId())
                .build().toByteArray();
        sendRequest("getRPRequest", info, "CurrentReadPosition", request);
    }

    /** Tells the cloud that the device is alive (HeartBeat). */
    public void doHeartBeat() {
        sendRequest("heartBeatRequest", new RequestInfo("heartBeatRequest", null), "HeartBeat",
                com.bn.gpb.account.GpbAccount.HeartBeatRequestV1.getDefaultInstance().toByteArray());
    }

    /** Asks the cloud for updates of the user's items (CheckForUpdate); see handleCheckForUpdateResponse. */
    public void doCheckForUpdates() {
        sendRequest("cfuRequest", new RequestInfo("cfuRequest", null), "CheckForUpdate",
                com.bn.gpb.extras.Extras.CheckForUpdateRequestV1.getDefaultInstance().toByteArray());
    }

    /**
     * Adds samples of the titles to the profile's locker (AddItemsToLocker); the answer's items are
     * filed like synced items, with their download details (see handleAddSamplesToLockerResponse).
     */
    public void addSamples(List<String> eans, long profileId, boolean showToasts) {
        byte[] request = com.bn.gpb.sync.v2.SyncGPB.AddItemsToLockerRequestV1.newBuilder().addAllEan(eans)
                .setProfileId(profileId).build().toByteArray();
        sendRequest("addSamplesRequest", new RequestInfo("addSamplesRequest", showToasts), "AddItemsToLocker", request);
    }

    private void sendRequest(String requestType, RequestInfo info, String command, byte[] payload) {
        String requestIdStr = cloudClient.newRequestId();
        requestInfoMap.put(requestIdStr, info);
        cloudClient.acquire();
        try {
            cloudClient.execute(new BnCloudRequest(BnCloudRequest.Protocol.GPB, command, "1", payload, 60L,
                    BnCloudRequest.Priority.DEFAULT, requestIdStr));
        } catch (Exception e) {
            Log.e(TAG, "could not send " + requestType, e);
            requestInfoMap.remove(requestIdStr);
            cloudClient.release();
            if ("setRPRequest".equals(requestType)) {
                CloudService.handleSetReadPositionError();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Downloads

    /** Queues the download of the title (by EAN or URL) whose download details are kept; see triggerDownloads. */
    @Override
    public void doDownload(String wanIp, long deliveryId, int productType, boolean vipdl, boolean wifiOnly) {
        DownloadInfo known = findDownloadInfo(wanIp);
        if (known == null) {
            Log.d(TAG, "doDownload: no download details for " + wanIp);
            return;
        }
        known.setDeliveryId(deliveryId);
        known.setProductType(productType);
        synchronized (m_pendingDownloads) {
            m_pendingDownloads.add(known);
        }
        if (!wifiOnly) {
            triggerDownloads();
        }
    }

    /** Hands the queued downloads to the download engine, by EAN. */
    @Override
    public boolean triggerDownloads() {
        List<DownloadInfo> downloads;
        synchronized (m_pendingDownloads) {
            if (m_pendingDownloads.isEmpty()) {
                return false;
            }
            downloads = new ArrayList<DownloadInfo>(m_pendingDownloads);
            m_pendingDownloads.clear();
        }
        for (DownloadInfo info : downloads) {
            CloudUtils.sendDownloadIntent(m_context, info.m_ean, info.m_productType);
        }
        return true;
    }

    /** The download details of a title, by its EAN (as the sync adapters ask) or by one of its URLs. */
    private DownloadInfo findDownloadInfo(String url) {
        if (url != null && m_downloadInfo.containsKey(url)) {
            return m_downloadInfo.get(url);
        }
        for (DownloadInfo info : m_downloadInfo.values()) {
            if (info.m_urlList != null) {
                for (GpbCommons.DownloadURLV1 u : info.m_urlList) {
                    if (url != null && url.equals(u.getUrl())) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean updateDownloadInfo(String url, long deliveryId, int productType) {
        DownloadInfo info = findDownloadInfo(url);
        if (info == null) {
            return false;
        }
        info.setDeliveryId(deliveryId);
        info.setProductType(productType);
        return true;
    }

    @Override
    public boolean useDownloadManager() {
        return false;
    }

    @Override
    public boolean knownDownloadUrl(String url) {
        return findDownloadInfo(url) != null;
    }

    @Override
    public String getDownloadInfoMediaType(String ean) {
        DownloadInfo info = m_downloadInfo.get(ean);
        return info == null ? null : info.m_mediaType;
    }

    @Override
    public String getDownloadInfoAnalytics(String ean) {
        DownloadInfo info = m_downloadInfo.get(ean);
        return info == null ? null : info.m_analytics;
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * The manager's connection to the cloud request service: sends requests and hands their
     * results to the manager, and holds a partial wakelock while requests are out.
     */
    protected final class CloudClient implements IBnCloudCallbackHandler {
        private final CloudRequestService m_service;
        private final java.util.Random m_random = new java.util.Random();
        private PowerManager.WakeLock m_wakeLock;
        private int m_holds;

        CloudClient(CloudRequestService service) {
            m_service = service;
        }

        public SyncManager getLibrarySyncAdapter() {
            return SyncManager.this;
        }

        String newRequestId() {
            return String.valueOf(m_random.nextLong());
        }

        long execute(BnCloudRequest request) throws Exception {
            return m_service.execute(request, this);
        }

        public synchronized void acquire() {
            if (m_holds++ == 0) {
                PowerManager powerManager = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    m_wakeLock.acquire();
                }
            }
        }

        public synchronized void release() {
            if (m_holds == 0) {
                Log.d(TAG, "release: nothing held");
                return;
            }
            if (--m_holds == 0 && m_wakeLock != null) {
                m_wakeLock.release();
                m_wakeLock = null;
            }
        }

        @Override
        public void handle(BnCloudRequestStatus status, byte[] cloudResponse, byte[] cloudError) {
            if (status.isOk() && cloudError == null) {
                handleCloudResponse(status.requestId(), status.identifier(), cloudResponse);
                return;
            }
            GpbCommons.Error error = null;
            if (cloudError != null) {
                try {
                    error = GpbCommons.Error.parseFrom(cloudError);
                } catch (Exception e) {
                    Log.d(TAG, "Unable to parse cloud error", e);
                }
            }
            if (!onSyncResult(status.requestId(), status, error)) {
                m_cloudServiceHandler.displayCloudError(m_context, null, status.errorCode(),
                        error != null ? error.getErrorCode() : null, error != null ? error.getErrorText() : null,
                        error != null ? error.getErrorDesc() : null);
            }
        }
    }
}
