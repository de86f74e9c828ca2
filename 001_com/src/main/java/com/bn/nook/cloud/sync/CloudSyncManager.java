/*
 * Turns responses and failures of cloud requests into sync work on top of the base SyncManager.
 * handleCloudResponse and onSyncResult look up the request type stored in requestInfoMap under the
 * message id and pass control to a per-type handler. Each handler parses the protobuf payload and
 * hands items, acks or upgrade data to the sync adapters, then sends a completion notice or leaves
 * that to an adapter callback. Shared state includes requestInfoMap, the per-category status and
 * replace arrays, the anchor store, the retry counters and flags, and the acquire/release count on
 * cloudClient. cloudClient is released only once a request's work is finished, so a continued
 * sync, upgrade or pending adapter callback keeps it held.
 */
package com.bn.nook.cloud.sync;

import android.content.Context;
import android.os.SystemClock;

import com.bn.cloud.CloudRequestService;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbAccount.HeartBeatResponseV1;
import com.bn.gpb.extras.Extras.CheckForUpdateResponseV1;
import com.bn.gpb.sync.SyncGPB.CurrentReadPositionResponseV1;
import com.bn.gpb.sync.SyncGPB.SyncAck;
import com.bn.gpb.sync.SyncGPB.SyncCategory;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.gpb.sync.SyncGPB.SyncError;
import com.bn.gpb.sync.SyncGPB.SyncItem;
import com.bn.gpb.sync.SyncGPB.SyncResponseV1;
import com.bn.gpb.sync.v2.SyncGPB.AddItemsToLockerResponseV1;
import com.bn.gpb.sync.v2.SyncGPB.AddedItemV1;
import com.bn.gpb.sync.v2.SyncGPB.SetCurrentReadPositionResponseV1;
import com.bn.gpb.sync.v2.SyncUpgradeGPB.SyncUpgradeResponseV1;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.service.CloudService;
import com.bn.nook.util.ConfigFlags;
import com.bn.nook.util.CrashTracker;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.AnalyticsManager;

import java.util.ArrayList;
import java.util.List;

import config.AppConfig;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.nook.cloud.impl.ProductSyncAdapter;
import com.bn.nook.cloud.iface.SyncAdapter;
import app.sync2.SyncDataStore;

/**
 * Supplies the request-type dispatch, response parsing, category anchor bookkeeping and retry
 * scheduling that the base SyncManager calls through onSyncResult, handleCloudResponse and
 * getRetryIntervalMillis.
 */
public class CloudSyncManager extends SyncManager {
    CloudSyncManager(Context context, CloudRequestService service) {
        super(context, service);
    }

    /**
     * Returns true when the work ended here, either because there were no items or because parsing
     * failed before the adapter took over. In that case it sends sendAddSamplesToLockerComplete
     * with false itself. It returns false once the items go to processAddedItems, whose callback
     * later reports the result and releases cloudClient. handleCloudResponse uses the return value
     * to decide whether to release cloudClient itself.
     */
    private boolean handleAddSamplesToLockerResponse(byte[] resp,
            final boolean showToasts) {
        boolean complete = true;
        try {
            AddItemsToLockerResponseV1 addSamplesResp = AddItemsToLockerResponseV1.parseFrom(resp);
            int itemCount = addSamplesResp.getItemCount();
            if (itemCount > 0) {
                if (AppConfig.debugLogging) Log.d("CloudSyncManager", "handleAddSamplesToLockerResponse: resp has itemCount = " + addSamplesResp.getItemCount());
                // from here on a failure no longer reports completion
                complete = false;
                List<AddedItemV1> items = addSamplesResp.getItemList();
                // A raw list that gathers the SyncItems of every added item into one flat list for
                // the adapter, while download requests stay one per EAN.
                ArrayList syncItems = new ArrayList<>();
                List<SyncDataStore.DownloadRequest> downloadRequestList = new ArrayList<SyncDataStore.DownloadRequest>();
                for (AddedItemV1 curItem : items) {
                    if (AppConfig.debugLogging) Log.d("CloudSyncManager", "handleAddSamplesToLockerResponse: got item with ean = " + curItem.getEan() + " has syncitem count = " + curItem.getItemsCount());
                    // An item with no sync items adds nothing, not even a download request. For
                    // example, 3 added items where one has a count of 0 give 2 download requests
                    // and only the other two items' sync items.
                    if (curItem.getItemsCount() > 0) {
                        syncItems.addAll(curItem.getItemsList());
                        SyncDataStore.DownloadRequest tempRequest = new SyncDataStore.DownloadRequest(curItem.getEan(), curItem.getDownloadUrlsList());
                        tempRequest.setDetails(curItem.getLicenseFile(), curItem.getMediaType(), null, 0);
                        downloadRequestList.add(tempRequest);
                    } else {
                        Log.d("CloudSyncManager", "handleAddSamplesToLockerResponse: got item with ean = " + curItem.getEan() + " with invalid syncItemCount !!!!!!!!!!!!!!!!");
                    }
                }
                // Completion for a non-empty response comes only through this callback. It turns
                // the adapter's error flag into the success flag and balances the cloudClient hold
                // that handleCloudResponse kept.
                final SyncCallback callback = new SyncCallback() {
                    @Override
                    public void onSyncComplete(boolean error) {
                        onAddSamplesComplete(showToasts, error);
                    }
                };
                if (AppConfig.debugLogging) Log.d("CloudSyncManager", "handleAddSamplesToLockerResponse: calling doProcessSyncItems with item count = " + syncItems.size());
                cloudClient.getLibrarySyncAdapter().processAddedItems(syncItems, downloadRequestList, callback);
            } else {
                Log.d("CloudSyncManager", "handleAddSamplesToLockerResponse response item count = " + addSamplesResp.getItemCount());
            }
        } catch (Throwable t) {
            if (t instanceof InvalidProtocolBufferException) {
                Log.d("CloudSyncManager", "Cannot parse AddItemsToLockerResponseV1 response", t);
            } else {
                Log.d("CloudSyncManager", "handleAddSamplesToLockerResponse: Throwable thrown during processing of response", t);            }
        }
        // This is reached with complete still true only for an empty response or a parse failure,
        // so the notice always carries false as its first argument.
        if (complete) {
            sendAddSamplesToLockerComplete(false, showToasts);
        }
        return complete;
    }

    /**
     * The first argument to sendAddSamplesToLockerComplete is the inverse of the adapter's error
     * flag. Releasing cloudClient here matches the release that handleCloudResponse skipped when
     * the handler returned false.
     */
    private void onAddSamplesComplete(boolean showToasts, boolean error) {
        if (AppConfig.debugLogging) Log.d("CloudSyncManager", "handleAddSamplesToLockerResponse onComplete called error = " + error);
        sendAddSamplesToLockerComplete(!error, showToasts);
        cloudClient.release();
    }  
  
    /**
     * An empty item list counts as success and is reported at once. Any parse or processing
     * failure is reported as false. With items present, nothing is sent here and the items go to
     * the library adapter.
     */
    private void handleCheckForUpdateResponse(byte[] resp) {
        try {
            CheckForUpdateResponseV1 cfuResp = CheckForUpdateResponseV1.parseFrom(resp);
            int itemCount = cfuResp.getItemsCount();
            if (AppConfig.debugLogging) Log.d("CloudSyncManager", "handleBnCloudCFUResponse:  itemCount = " + itemCount);
            if (itemCount > 0) {
                // Passes mode code 2 and no request id, unlike the read-position path, which
                // passes 3 and its request id.
                cloudClient.getLibrarySyncAdapter().processSyncItems(
                        cfuResp.getItemsList(),
                        2, null);
            } else {
                sendCheckForUpdatesComplete(true);
            }
        } catch (Throwable t) {
            if (t instanceof InvalidProtocolBufferException) {
                Log.d("CloudSyncManager", "Cannot parse CheckForUpdateResponseV1 response", t);
            } else {
                Log.d("CloudSyncManager", "handleBnCloudCFUResponse: Throwable thrown during processing of response", t);
            }
            sendCheckForUpdatesComplete(false);
        }
    }

    /**
     * The steps must run in this order: reset state when a new sync starts, then parse, apply
     * category states, process acks, process items, store anchors, and finally check for
     * initial-sync completion. The finally block calls completeSyncWithCategories even when the
     * buffer is null or parsing fails. In that case category is still null.
     */
    private void handleSyncResponse(byte[] resp) {
        boolean isInitialSync = SyncPreferences.isInitialSync(getContext());
        if (AppConfig.debugLogging) Log.d("CloudSyncManager", "handleBnCloudSyncResponse initialSync value: " + isInitialSync);

        // Lowers the priority of whichever thread is delivering the response, since item
        // processing here can be long.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
        List<SyncCategory> category = null;
        try {
            if (resp != null) {
                try {
                    // A continuation page keeps the SyncResult and category states of the first
                    // page. Only the first page of a sync starts fresh.
                    if (!isContinuationSync()) {
                        m_syncResult = new SyncResult(getContext(), categoryCount, true);
                        resetCategorySyncedState();
                    }
                    SyncResponseV1 syncResp = SyncResponseV1.parseFrom(resp);
                    category = syncResp.getCategoryList();
                    // Category states are applied before acks and items, so the adapters work
                    // against the states of this response.
                    applyCategoryStates(category);
                    int ackCount = syncResp.getAcksCount();
                    if (AppConfig.debugLogging) Log.d("CloudSyncManager", "ackCount: " + ackCount);
                    if (ackCount > 0) {
                        applyAcks(syncResp.getAcksList());
                        processAllAdapterAcks();
                    }
                    int syncItemCount = syncResp.getItemsCount();
                    if (AppConfig.debugLogging) Log.d("CloudSyncManager", "syncItemCount: " + syncItemCount);
                    if (syncItemCount > 0) {
                        // Incoming items are first prepared and then processed. The true flag is
                        // passed only from this sync-response path.
                        prepareIncomingSyncItems(syncResp.getItemsList());
                        processIncomingSyncItems(true);
                    }
                    int catCount = syncResp.getCategoryCount();
                    if (AppConfig.debugLogging) Log.d("CloudSyncManager", "catCount: " + catCount);
                    if (catCount > 0) {
                        // Anchors are stored only after acks and items have been processed. If
                        // processing throws, the catch below skips this step and the stored
                        // anchors stay where they were.
                        processCategories(syncResp.getCategoryList());
                    }
                    // The completion checks run only on the last page, once no continuation is
                    // pending.
                    if (!isContinuationSync()) {
                        // Initial sync counts as done only for an all-category sync (m_category
                        // -1) while the initial-sync flag is still set and the library-object
                        // category ended with status 1. All three conditions are needed.
                        if ((m_category == -1) && isInitialSync && categorySyncStatus[SyncCategoryType.LIBRARYOBJECT_VALUE] == 1) {
                            Log.d("CloudSyncManager", "Initial sync is complete: time spent = " + formatDuration(System.currentTimeMillis() - initialSyncStartTime));
                            SyncPreferences.setInitialSync(getContext(), false);
                            ConfigFlags.setInitialSyncCompleted2(getContext(), true);
                            SyncPreferences.setInitialLibraryObjectSync(getContext(), false);

                            Log.d("CloudSyncManager", "Create DB index");
                            // The DAO is opened only to build the database index and is released
                            // right away. The log line after it measures the total time including
                            // this step.
                            LibraryDao libraryDao = new LibraryDao(getContext(), false);
                            libraryDao.createDatabaseIndex();
                            libraryDao.release();

                            Log.d("CloudSyncManager", "Initial sync is complete: incl. dao handling time.... spent = " + formatDuration(System.currentTimeMillis() - initialSyncStartTime));
                            // This extra release and the reset of initialSyncStartTime to 0 happen
                            // only once, when initial sync finishes.
                            cloudClient.release();
                            initialSyncStartTime = 0;
                        }
                        boolean hasBeenFullySynced = ConfigFlags.hasBeenFullySynced(getContext());
                        // The fully-synced flag is set once, under the same all-category and
                        // library-object-status rule as above, but it does not depend on the
                        // initial-sync flag.
                        if ((m_category == -1) && !hasBeenFullySynced && categorySyncStatus[SyncCategoryType.LIBRARYOBJECT_VALUE] == 1) {
                            ConfigFlags.setHasBeenFullySynced(getContext(), true);
                        }
                        // The initial video flag is cleared only by a video-only sync that is
                        // still marked as syncing and whose video category has status 1.
                        if ((m_category == SyncCategoryType.VIDEOENTITLEMENT_VALUE) && isSyncing() && categorySyncStatus[SyncCategoryType.VIDEOENTITLEMENT_VALUE] == 1) {
                            Log.d("CloudSyncManager", "Initial video sync is complete");
                            SyncPreferences.setInitialVideoSync(getContext(), false);
                        }
                        // A library-object-only sync clears the initial library-object flag under
                        // the same status-1 rule. An all-category initial sync already clears it
                        // above.
                        if ((m_category == SyncCategoryType.LIBRARYOBJECT_VALUE) && SyncPreferences.isInitialLibraryObjectSync(getContext()) && categorySyncStatus[SyncCategoryType.LIBRARYOBJECT_VALUE] == 1) {
                            Log.d("CloudSyncManager", "Initial LIBRARYOBJECT sync is complete");
                            SyncPreferences.setInitialLibraryObjectSync(getContext(), false);
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    Log.d("CloudSyncManager", "Cannot parse syncResponseV1 response", e);
                } catch (Throwable ownT) {
                    Log.d("CloudSyncManager", "handleBnCloudSyncResponse: Throwable thrown during processing of SyncResponse", ownT);
                }
            } else {
                Log.d("CloudSyncManager", "handleBnCloudSyncResponse: responseBuf is null, cannot process");
            }
        } finally {
            // The first argument is true only when no continuation is pending. On a null or
            // unparsable response, category is null and the sync is still closed out.
            completeSyncWithCategories(!isContinuationSync(), isInitialSync, category);
        }
    }

    /**
     * Only categories with status 1 get their anchors stored. An exception thrown here, including
     * one for a category with no adapter, skips the remaining categories and is caught in
     * handleSyncResponse.
     */
    private void processCategories(List<SyncCategory> categories) {
        for (SyncCategory category : categories) {
            SyncCategoryType categoryType = category.getCategoryType();
            // Records that at least one tracked category appeared in any response. The flag is
            // only set here, never cleared.
            if (isTrackedCategory(categoryType)) {
                m_trackedCategoryReceived = true;
            }
            SyncError syncError;
            if (category.hasError()) {
                syncError = category.getError();
                if (AppConfig.debugLogging) Log.d("CloudSyncManager", "CategoryType: " + categoryType + " has syncError = " + syncError + " syncErrorCode = " + syncError.getErrorCode());
            } else {
                syncError = null;
            }
            // This error code skips all other handling for the category: the anchor is reset and
            // neither the last anchor nor the start anchor is stored.
            if (syncError != null && syncError.hasErrorCode() && syncError.getErrorCode().equals("SI0029")) {
                if (AppConfig.debugLogging) Log.d("CloudSyncManager", "CategoryType: " + categoryType + " got k_syncError_ReplaceNeeded....resetting anchor to 0");
                resetCategoryAnchor(categoryType);
                continue;
            }
            if (AppConfig.debugLogging) Log.d("CloudSyncManager", "CategoryType: " + categoryType + " Last Anchor: " + category.getLastAnchor());
            if (categorySyncStatus[categoryType.getNumber()] == 1) {
                // When the category's adapter reports conflict acks, the stored anchor is left
                // unchanged, so the next sync asks again from the previous anchor.
                if (!categoryAdapters.get(categoryType.getNumber()).isConflictAcks()) {
                    Log.d("CloudSyncManager", "updating the anchor");
                    syncAnchorStore.updateCategoryAnchor(categoryType, category.getLastAnchor());
                } else {
                    Log.d("CloudSyncManager", "Not updating the anchor because of conflict. We use the last anchor");
                }
                // The start anchor is stored only when the response carries one and the category
                // has status 1.
                if (category.hasStartAnchor()) {
                    long startAnchor = category.getStartAnchor();
                    if (AppConfig.debugLogging) Log.d("CloudSyncManager", "CategoryType: " + categoryType + " Start Anchor: " + category.getStartAnchor());
                    syncAnchorStore.updateCategoryStartAnchor(categoryType, startAnchor);
                }
            } else {
                if (AppConfig.debugLogging) Log.d("CloudSyncManager", "processCategories: not updating catgeforyInfo for category = " + categoryType + " because synced state is false!!!!");
            }
        }
    }

    /**
     * For each category with status 2, the anchor is reset to 0. The ABC adapter's local data is
     * wiped right away, while every other category is flagged for replacement instead. Every
     * status is then set to 1. For example, with 3 categories and statuses [1,2,0], only category
     * 1 gets its anchor reset, the replace flags become [false,true,false] (if category 1 is not
     * ABC), and the statuses end as [1,1,1].
     */
    private void resetCategorySyncedState() {
        Log.d("CloudSyncManager", "resetCategorySyncedState");
        for (int i = 0; i < categoryCount; i++) {
            if (categorySyncStatus[i] == 2) {
                boolean replaced = syncAnchorStore.updateCategoryAnchor(SyncCategoryType.valueOf(i), 0);
                if (AppConfig.debugLogging) Log.d("CloudSyncManager", "resetCategorySyncedState:  replace of sync adapter db for category: " + i + " = " + replaced);
                if (i == SyncCategoryType.ABC.getNumber()) {
                    if (AppConfig.debugLogging) Log.d("CloudSyncManager", "resetCategorySyncedState: calling ABC adapter to removeAllLocalData");
                    categoryAdapters.get(i).removeAllLocalData();
                    m_categoryReplaceNeeded[i] = false;
                } else {
                    if (AppConfig.debugLogging) Log.d("CloudSyncManager", "resetCategorySyncedState: setting m_categoryReplaceNeeded to true for cat = " + SyncCategoryType.valueOf(i));
                    m_categoryReplaceNeeded[i] = true;
                }
            } else {
                m_categoryReplaceNeeded[i] = false;
            }
            categorySyncStatus[i] = 1;
        }
    }

    /**
     * Compares the server's read position with the modTime stored in the request's RequestInfo. If
     * they match, nothing needs to change and completion is sent. If they differ, the single item
     * goes to the adapter with mode 3 and the request id, and completion is not sent here. A
     * missing position or any failure also sends completion with false.
     */
    private void handleGetReadPositionResponse(byte[] resp, String requestIdStr) {
        try {
            CurrentReadPositionResponseV1 cfuResp = CurrentReadPositionResponseV1.parseFrom(resp);
            Log.d("CloudSyncManager", "Synchronizing LRP: resp.hasReadPosition() = " + cfuResp.hasReadPosition());

            if (cfuResp.hasReadPosition()) {
                SyncItem curItem = cfuResp.getReadPosition();
                // The entry is still in the map at this point, because handleCloudResponse does
                // not remove getRPRequest entries.
                RequestInfo reqInfo = requestInfoMap.get(requestIdStr);

                if (AppConfig.debugLogging) {
                    Log.d("CloudSyncManager", "RequestInfo modTime value = " + reqInfo.modTime + " item modTime = " + curItem.getModTime());
                    Log.d("CloudSyncManager", "Synchronizing LRP: RequestInfo modTime value = " + reqInfo.modTime + ", item modTime = " + curItem.getModTime() + ", requestIdStr = " + requestIdStr);
                }
                if (reqInfo.modTime == curItem.getModTime()) {
                    if (AppConfig.debugLogging) Log.d("CloudSyncManager", "handleGetRPResponse: rp sync item found with same modTime - sending getRPComplete");
                    sendGetReadPositionComplete(false, requestIdStr);
                } else {
                    if (AppConfig.debugLogging) Log.d("CloudSyncManager", "handleGetRPResponse: rp sync item found with different modTime - calling doProcessSyncItems");
                    List<SyncItem> itemList = new ArrayList<SyncItem>(1);
                    itemList.add(curItem);
                    cloudClient.getLibrarySyncAdapter().processSyncItems(itemList,
                            3, requestIdStr);
                }
            } else {
                sendGetReadPositionComplete(false, requestIdStr);
            }
        } catch (Throwable t) {
            if (t instanceof InvalidProtocolBufferException) {
                Log.d("CloudSyncManager", "Cannot parse CheckForUpdateResponseV1 response", t);
            } else {
                Log.d("CloudSyncManager", "handleBnCloudCFUResponse: Throwable thrown during processing of response !!!!!!!!!!!: ", t);
            }
            sendGetReadPositionComplete(false, requestIdStr);
        }
    }

    /**
     * Only an ack in the response is acted on, as a one-item ack list for the library adapter. The
     * map entry is removed here in every case, including parse failure, because
     * handleCloudResponse skips removal for setRPRequest.
     */
    private void handleSetReadPositionResponse(byte[] resp, String requestIdStr) {
        try {
            SetCurrentReadPositionResponseV1 setRPResp = SetCurrentReadPositionResponseV1.parseFrom(resp);
            Log.d("CloudSyncManager", "Synchronizing LRP: resp.hasAck() = " + setRPResp.hasAck());

            if (setRPResp.hasAck()) {
                // got AckRP in response  - process ACK
                Log.d("CloudSyncManager", "handleSetRPResponse: rp ack found - calling processAcks");
                List<SyncAck> ackList = new ArrayList<SyncAck>(1);
                ackList.add(setRPResp.getAck());
                cloudClient.getLibrarySyncAdapter().processAcks(ackList);
            }
        } catch (Throwable t) {
            if (t instanceof InvalidProtocolBufferException) {
                Log.d("CloudSyncManager", "Cannot parse SetCurrentReadPositionResponseV1 response", t);
            } else {
                Log.d("CloudSyncManager", "handleSetRPResponse: Throwable thrown during processing of response", t);
            }
        }
        requestInfoMap.remove(requestIdStr);
    }

    /**
     * Returns false only when upgrade data arrived and the server asked for a continuation, which
     * keeps cloudClient held in handleCloudResponse. onUpgradeRequestComplete is called on every
     * path. For example, 5 data entries with continuation needed and anchor 123 give
     * onUpgradeRequestComplete(true, true, 123) and a return of false. A parse failure gives
     * (false, false, 0) and a return of true.
     */
    private boolean handleUpgradeResponse(byte[] resp) {
        boolean complete = true;
        boolean succeeded = true;
        boolean resume = false;
        long newAnchor = 0L;
        try {
            SyncUpgradeResponseV1 upgradeResp = SyncUpgradeResponseV1.parseFrom(resp);
            int itemCount = upgradeResp.getDataCount();
            if (itemCount > 0) {
                if (AppConfig.debugLogging) Log.d("CloudSyncManager", "handleUpgradeResponse:  itemCount = " + itemCount);
                // Assumes the library-object adapter is a ProductSyncAdapter. Any other type
                // throws ClassCastException, which the catch turns into a failed upgrade.
                ProductSyncAdapter adapter = (ProductSyncAdapter)categoryAdapters.get(SyncCategoryType.LIBRARYOBJECT_VALUE);
                adapter.processUpgradeData(upgradeResp.getDataList());
                resume = upgradeResp.getContinuationNeeded();
                complete = !resume;
                newAnchor = upgradeResp.getAnchor();
            }
        } catch (Throwable t) {
            if (t instanceof InvalidProtocolBufferException) { 
                Log.d("CloudSyncManager", "Cannot parse SyncUpgradeResponseV1 response", t);
            } else {
                Log.d("CloudSyncManager", "handleUpgradeResponse: Throwable thrown during processing of response !!!!!!!!!!!: ", t);
            }
            succeeded = false;
        }
        onUpgradeRequestComplete(resume, succeeded, newAnchor);
        return complete;
    }

    /**
     * The status is only logged. The method returns true on every path, so a heartbeat response
     * always lets cloudClient be released.
     */
    private boolean handleHeartBeatResponse(byte[] resp) {
        boolean isComplete = true;
        try {
            HeartBeatResponseV1 heartBeatResp = HeartBeatResponseV1.parseFrom(resp);
            if (AppConfig.debugLogging) Log.d("CloudSyncManager", "handleHeartBeatRequestResponse:  status = " + heartBeatResp.getStatus());
        } catch (Throwable th) {
            if (th instanceof InvalidProtocolBufferException) {
                Log.d("CloudSyncManager", "handleHeartBeatRequestResponse: Cannot parse  response", th);
            } else {
                Log.d("CloudSyncManager", "handleHeartBeatRequestResponse: Throwable thrown during processing of response", th);
            }
        }
        return isComplete;
    }

    /**
     * Handles a failed request and returns whether the failure was fully handled here. shouldRetry
     * starts as true, so the finally block calls handleSyncError for every request type. For
     * syncRequest it is skipped only when retrySync has queued a retry. cloudClient is released on
     * every path.
     */
    @Override
    protected boolean onSyncResult(long messageId, BnCloudRequestStatus messageInfo, GpbCommons.Error error) {
        if (AppConfig.debugLogging) Log.file("CloudSyncManager", "handleBnCloudErrorResponse called with requestId = " + messageId + "; status = " + messageInfo + "; Error  = " + ((error != null)? (error.getErrorCode() + " : " + error.getErrorDesc()) : "null"));
        boolean handled = false, shouldRetry = true;
        final String requestIdStr = messageInfo.identifier();
        final String requestType = getRequestType(requestIdStr);
        // Falls back to "NA" for analytics and breadcrumbs when no error object is given.
        String errorCode = (error != null)? error.getErrorCode() : "NA";

        // Only sync requests are reported to analytics and CrashTracker as failed. The other types
        // are not reported.
        if (requestType != null && requestType.equals("syncRequest")) {
            AnalyticsManager.getSyncedData().mStatus = "ERROR";
            AnalyticsManager.getSyncedData().mErrorCode = errorCode;
            AnalyticsManager.getSyncedData().mSyncType = getSyncTypeName(false);
            AnalyticsManager.reportSyncEvent(null);

            CrashTracker.leaveBreadcrumb("Error code: " + errorCode + " Error Description: " + ((error != null)? error.getErrorText() : "NA"));
            CrashTracker.failUserflow("Sync");
        }

        try {
            if (requestType != null && isValidCloudResponse(requestType)) {
                if (requestType.equals("syncRequest")) {
                    // A timeout marks listCategoryDisabled. The success path in
                    // handleCloudResponse clears it again.
                    listCategoryDisabled = isTimeoutError(error);
                    // Inverted: when a retry task has been queued, the finally block must not also
                    // call handleSyncError.
                    shouldRetry = !retrySync(error);
                    Log.e("CloudSyncManager", "onBnCloudErrorResponse: syncUserInitiated = " + isUserInitiatedSync() + " / retrySyncAfterTimeoutException = " + listCategoryDisabled);
                    // A sync error is left unhandled only when the user started the sync and it
                    // was not a timeout. For example, a user-initiated sync failing with a code
                    // other than -132 returns false, while the same failure of a background sync
                    // returns true.
                    if (!(isUserInitiatedSync() && !listCategoryDisabled)) {
                        handled = true;
                    }
                } else if (requestType.equals("cfuRequest")) {
                    // Check-for-update and add-samples failures send their completion notices but
                    // leave handled false.
                    sendCheckForUpdatesComplete(false);
                } else if (requestType.equals("getRPRequest")) {
                    sendGetReadPositionComplete(false, requestIdStr);
                    handled = true;
                } else if (requestType.equals("setRPRequest")) {
                    CloudService.handleSetReadPositionError();
                    handled = true;
                } else if (requestType.equals("upgradeRequest")) {
                    onUpgradeRequestComplete(false /** resume */, false, 0 /** newAnchor */);
                    handled = true;
                } else if (requestType.equals("heartBeatRequest")) {
                    handled = true;
                } else if (requestType.equals("addSamplesRequest")) {
                    RequestInfo reqInfo = requestInfoMap.get(requestIdStr);
                    // showToasts comes from the Boolean stored in RequestInfo.data when the
                    // request was made. A missing entry means no toasts.
                    final boolean showToasts = (reqInfo == null)? false : ((Boolean)reqInfo.data).booleanValue();
                    sendAddSamplesToLockerComplete(false, showToasts);
                } else if (requestType.equals("addSideloadRPRequestType")) {
                    handled = true;
                    // Broadcasts a read-position category event before the delayed retry is
                    // scheduled.
                    broadcastSyncEvent(1, SyncDataStore.readPositionCategory, false);
                    retrySideloadRpSync();
                }
                if (AppConfig.debugLogging) Log.d("CloudSyncManager", "handleBnCloudErrorResponse: removing from map: requestIdStr = " + requestIdStr);
                // Unlike the success path, the error path removes the entry for every valid
                // request type, including the read-position requests.
                requestInfoMap.remove(requestIdStr);
            } else {
                Log.d("CloudSyncManager", "handleBnCloudErrorResponse: should not occur");
            }
        } catch (Throwable t) {
            Log.d("CloudSyncManager", "Error in handleBnCloudErrorResponse", t);
        } finally {
            if (shouldRetry) {
                handleSyncError(m_category, SyncPreferences.isInitialSync(getContext()));
            }
            cloudClient.release();
        }

        return handled;
    }

    /**
     * Picks a handler by the stored request type and then decides two things. The map entry is
     * dropped except for getRPRequest and setRPRequest. cloudClient is released only when
     * continuationFlagChange stays true. The sync, upgrade and add-samples handlers can set it to
     * false when more work is pending. An unrecognised id releases cloudClient and returns at
     * once, leaving any map entry in place.
     */
    @Override
    protected void handleCloudResponse(long messageId, String msgId, byte[] resp) {
        if (AppConfig.debugLogging) Log.d("CloudSyncManager", "handleBnCloudResponse called for request with ID = " + messageId + " responseBuf length = " + ((resp != null)? resp.length : 0));
        boolean continuationFlagChange = true;
        String requestType = getRequestType(msgId);
        if (isValidCloudResponse(requestType)) {
            if (requestType.equals("syncRequest")) {
                if (AppConfig.debugLogging) Log.d("CloudSyncManager", "processing syncRequest response: " + msgId);
                // A successful sync response clears the timeout marker set in onSyncResult.
                listCategoryDisabled = false;
                handleSyncResponse(resp);
                // Read after handling, so a response that asks for another page keeps cloudClient
                // held for that page.
                continuationFlagChange = !isContinuationSync(); 
            } else if (requestType.equals("cfuRequest")) {
                handleCheckForUpdateResponse(resp);
            } else if (requestType.equals("getRPRequest")) {
                handleGetReadPositionResponse(resp, msgId);
            } else if (requestType.equals("setRPRequest")) {
                handleSetReadPositionResponse(resp, msgId);
            } else if (requestType.equals("upgradeRequest")) {
                continuationFlagChange = handleUpgradeResponse(resp);
            } else if (requestType.equals("heartBeatRequest")) {
                continuationFlagChange = handleHeartBeatResponse(resp);
            } else if (requestType.equals("addSamplesRequest")) {
                RequestInfo reqInfo = requestInfoMap.get(msgId);
                final boolean showToasts = (reqInfo == null)? false : ((Boolean)reqInfo.data).booleanValue();
                continuationFlagChange = handleAddSamplesToLockerResponse(resp, showToasts);
            } else if (requestType.equals("addSideloadRPRequestType")) {
                handleSideloadResponse(resp,msgId);
            }
            // Success is reported only on the last page of a sync, which is also when
            // CrashTracker's "Sync" userflow ends.
            if (requestType.equals("syncRequest") && !isContinuationSync()) {
                AnalyticsManager.getSyncedData().mStatus = "SUCCESS";
                AnalyticsManager.getSyncedData().mSyncType = getSyncTypeName(false);
                AnalyticsManager.reportSyncEvent(null);

                CrashTracker.endUserflow("Sync");
            }
        } else {
            Log.d("CloudSyncManager", "handleBnCloudErrorResponse: should not occur");
            cloudClient.release();
            return;
        }

        // getRPRequest entries stay in the map because the request id is passed on to later
        // processing. setRPRequest entries are removed inside their own handler.
        if (!requestType.equals("getRPRequest") && !requestType.equals("setRPRequest")) {
            requestInfoMap.remove(msgId);
        }
        if (continuationFlagChange) {
            cloudClient.release();
        }
    }

    /**
     * Returns null for a null id or for an id with no RequestInfo in requestInfoMap. Callers treat
     * null as not valid.
     */
    private String getRequestType(String reqIdStr) {
        String retVal = null;
        RequestInfo info = null;
        if (reqIdStr != null) {
            info = requestInfoMap.get(reqIdStr);
        }
        if (info != null) {
            if (AppConfig.debugLogging) Log.d("CloudSyncManager", "getRequestType: found RequestInfo object in map for requestIdStr = " + reqIdStr + " with type = " + info.requestType);
            retVal = info.requestType;
        } else {
            Log.d("CloudSyncManager", "getRequestType:  info for requestIdStr = " + reqIdStr + " not found in requestIdMap");
        }
        return retVal;
    }

    /**
     * The error code string "-132" is the one treated as a timeout. A null error is never a
     * timeout.
     */
    private boolean isTimeoutError(GpbCommons.Error error) {
        if (error != null) {
            return error.getErrorCode().equals(String.valueOf(-132));
        }
        return false;
    }

   /**
    * Each call with retries left posts one delayed attempt on mainHandler and uses up one retry.
    * The delay grows as retries are used: 15000 × (3 − count) ms, so a count of 2 waits 15 s and a
    * count of 1 waits 30 s. The counter is not reset here. Once it reaches 0, further calls only
    * log.
    */
   private void retrySideloadRpSync() {
        Log.d("CloudSyncManager", "doRetrySideloadRP called with error");
        Log.d("CloudSyncManager", "doRetrySideloadRPSync called: m_sideloadRPsyncRetryCount = " + m_sideloadRPsyncRetryCount);
        if (m_sideloadRPsyncRetryCount > 0) {
            Log.d("CloudSyncManager", "SideloadRPSync RetryThread: started");
            long sleepTime = 15000L * (3 - m_sideloadRPsyncRetryCount);
            Log.d("CloudSyncManager", " SideloadRPSync RetryThread: calling sleep for " + formatDuration(sleepTime));
            Runnable runnableObj = new Runnable() {
                public void run() {
                    retrySideloadRp();
                }
            };
            mainHandler.postDelayed(runnableObj, sleepTime);
            m_sideloadRPsyncRetryCount--;
            // When the last retry is used, a 15-minute worker run is scheduled only if the flag
            // was false. The next time the counter reaches 0, the flag is cleared instead, so
            // scheduling alternates between these two cases.
            if (m_sideloadRPsyncRetryCount == 0) {
                if (!m_sideloadRPSyncRetryAfter15Minutes) {
                    Log.d("CloudSyncManager", "final retry. if it fails, setting delay to retry after 15 minutes");
                    m_sideloadRPSyncRetryAfter15Minutes = true;
                    //If it keeps failing, then lets try after 15 minutes
                    Log.d("CloudSyncManager", "SideloadRPSync RetryThread: done with sleep, calling makeAddReadPositionForSideloadRequest after 15 min:");
                    // 15 × 60 × 1000 = 900000 ms.
                    SideloadRpSyncWorker.scheduleSideloadRpSync(this, 15* 60 * 1000L);
                } else {
                    Log.d("CloudSyncManager", "m_sideloadRPSyncRetryAfter15Minutes was already true...setting it to false now");
                    m_sideloadRPSyncRetryAfter15Minutes = false;
                }
            }
        } else {
            Log.d("CloudSyncManager", "no more retries left for sideload sync...giving up on Sync");
        }
    }

    /**
     * Runs on the main handler, so every throwable is caught and logged rather than allowed to
     * escape the posted runnable.
     */
    private void retrySideloadRp() {
        try {
            Log.d("CloudSyncManager", "SideloadRPSync Retry: Executing makeAddReadPositionForSideloadRequest after delay.");
            makeSideloadReadPositionRequest();
        } catch (Throwable th) {
            Log.e("CloudSyncManager", "exception in sideloadRP retry thread", th);
        }
    }

    /**
     * A retry task queued with a delay of 0 on syncExecutor. Its own sleep sets the real back-off.
     */
    class SyncRetryThread extends RetryTask {
        SyncRetryThread(int delaySecs) {
            super(delaySecs);
        }

        @Override
        public void runRetryAction() {
            try {
                if (AppConfig.debugLogging) Log.d("CloudSyncManager", "SyncRetryThread: started");
                // The counter is read when the task runs, which can be after retrySync has already
                // decremented it. If it reads 3, the sleep is 1500 × 2 = 3000 ms, and a lower
                // count gives a longer sleep.
                long sleepTime = 1500L * (5 - m_syncRetryCount);
                if (AppConfig.debugLogging) Log.d("CloudSyncManager", "SyncRetryThread: calling sleep for " + sleepTime + " milliseconds");
                // cloudClient is held for the length of the sleep and released before
                // makeSyncRequest, which handles the hold for the new request itself.
                cloudClient.acquire();
                SystemClock.sleep(sleepTime);
                cloudClient.release();
                Log.w("CloudSyncManager", "SyncRetryThread: done with sleep, calling makeSyncRequest:");
                makeSyncRequest(m_category, SyncPreferences.isInitialSync(getContext()));
            } catch (Throwable th) {
                Log.e("CloudSyncManager", "exception in retry thread", th);
                // If the retry itself fails, the failure goes to the normal sync-error path rather
                // than queuing another task here.
                handleSyncError(m_category, SyncPreferences.isInitialSync(getContext()));
            }
        }
    }

    /**
     * Returns true when a retry task was queued and one retry was used up. At zero retries it
     * releases cloudClient and returns false, which makes onSyncResult call handleSyncError. The
     * 15-minute flag is only toggled here. It becomes true the first time the counter reaches 0
     * and false the next time.
     */
    private boolean retrySync(GpbCommons.Error error) {
        Log.d("CloudSyncManager", "doRetrySync called with error" + error);
        boolean retry = false;
        if (AppConfig.debugLogging) Log.d("CloudSyncManager", "doRetrySync called: m_syncRetryCount = " + m_syncRetryCount);
        if (m_syncRetryCount > 0) {
            syncExecutor.execute(new SyncRetryThread(0));
            m_syncRetryCount--;
            if (m_syncRetryCount == 0) {
                if (!m_syncRetryAfter15Minutes) {
                    Log.d("CloudSyncManager", "final retry. if it fails, setting variable to retry after 15 minutes");
                    m_syncRetryAfter15Minutes = true;
                } else {
                    Log.d("CloudSyncManager", "m_syncRetryAfter15Minutes was already true...setting it to false now");
                    m_syncRetryAfter15Minutes = false;
                }
            }
            retry = true;
        } else {
            Log.d("CloudSyncManager", "no more retries left...giving up on Sync");
            cloudClient.release();
        }
        return retry;
    }

    /**
     * 15 × 60 × 1000 = 900000 ms, the same 15-minute interval used for the sideload read-position
     * retry.
     */
    @Override
    protected long getRetryIntervalMillis() {
        return 15 * 60 * 1000L;
    }
}
