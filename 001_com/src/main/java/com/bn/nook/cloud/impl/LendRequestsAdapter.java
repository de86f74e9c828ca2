/*
 * Mirrors lend requests from the sync server into the local LendRequests content provider; the
 * gatherOutgoing methods return null, so nothing is sent back. Incoming adds, updates and
 * conflicts are each parsed by getItemValues from a LendRequestV1 protobuf into a ContentValues
 * row and written through the sync-in URI, while deletes remove rows there by luid. Each process
 * method first needs a content resolver and returns false only when it is missing; items that
 * cannot be parsed or written are reported one by one through reportLuidProcessingError. Any batch
 * that writes or deletes at least one row marks the LENDREQUEST category synced on the sync
 * manager, and acks are removed through the separate sync-ack URI.
 */
package com.bn.nook.cloud.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.bn.gpb.productinfo.ProductInfo;
import com.bn.gpb.productinfo.ProductInfo.ImagePairV1;
import com.bn.gpb.productinfo.v2.ProductInfo.LibraryProductV2;
import com.bn.gpb.sync.SyncGPB;
import com.bn.gpb.sync.SyncGPB.SyncAction;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.gpb.sync.SyncGPB.SyncItem;
import com.bn.gpb.sync.v2.SyncGPB.LendRequestV1;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.db.LendRequests;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;

import java.util.Arrays;
import java.util.List;

public class LendRequestsAdapter extends SyncAdapter {

    private static final String TAG = LendRequestsAdapter.class.getSimpleName();

    /**
     * The base constructor receives the LENDREQUEST category, the same enum whose number is later
     * passed to setCategorySynced.
     */
    public LendRequestsAdapter(SyncManagerIface aSyncManager) {
        super(SyncCategoryType.LENDREQUEST, aSyncManager);
    }

    /**
     * Lend requests are not sent to the server; always returns null.
     */
    @Override
    public List<SyncGPB.SyncItem.Builder> gatherOutgoingAdds() {
        if (D.D) Log.d(TAG, "gatherOutgoingAdds called");
        return null;
    }

    /**
     * Lend requests are not sent to the server; always returns null.
     */
    @Override
    public List<SyncGPB.SyncItem.Builder> gatherOutgoingDeletes() {
        if (D.D) Log.d(TAG, " gatherOutgoingDeletes called");
        return null;
    }

    /**
     * Lend requests are not sent to the server; always returns null.
     */
    @Override
    public List<SyncGPB.SyncItem.Builder> gatherOutgoingUpdates() {
        if (D.D) Log.d(TAG, " gatherOutgoingUpdates called");

        return null;
    }

    /**
     * Process all the items received from the server to be added locally.
     * 
     * @param addSyncItems -- List of items to add, as returned by the server.
     */
    @Override
    protected boolean processIncomingAdds(List<SyncItem> addSyncItems, boolean isFullSync) {
        if (D.D) Log.d(TAG, " processIncomingAdds called: addSyncItems size = " + addSyncItems.size());
        // A missing resolver is the only case that returns false; failures on single items are
        // reported but the method still returns true.
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.e(TAG, "processIncomingAdds:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return false;
        }
        // The array is sized for every incoming item, but only the first cvalsCount slots are
        // filled; for example, with 5 items of which 2 fail to parse, cvalsCount ends at 3 and
        // copyOf passes a 3-element array, so no null entries reach bulkInsert.
        ContentValues[] cValuesArray = new ContentValues[addSyncItems.size()];
        int cvalsCount = 0;
        for (SyncItem item : addSyncItems) {
            String luid = item.getLuid();
            // Get the content values from the parsed items
            ContentValues cValues = getItemValues(item, true);
            if (cValues != null) {
                cValuesArray[cvalsCount++] = cValues;
            } else {
                // could not get values for some reason
                Log.e(TAG, "processIncomingAdds:. Could not get values from item: " + luid + " !!!!!!!!!!!!!!!");
                reportLuidProcessingError(luid, SyncAction.ADD);
            }
        }
        if (cvalsCount > 0) {
            // bulkInsert returns how many rows the provider accepted; a count different from
            // cvalsCount sends every row through single inserts so each failing luid can be
            // reported.
            int inserted = cr.bulkInsert(LendRequests.CONTENT_URI_SYNC_IN, Arrays.copyOf(cValuesArray, cvalsCount));
            if (cvalsCount != inserted) {
                Log.e(TAG, "processIncomingAdds:  bulk insert returned value different from count=" + cvalsCount
                        + " inserted = " + inserted + " !!!!!!!!!!!!!!!");
                // The counter is rebuilt from the single inserts, so it counts only rows whose
                // insert returned a Uri.
                inserted = 0;
                for (int i = 0; i < cvalsCount; i++) {
                    // insert individually to see which ones passed
                    Uri uri = cr.insert(LendRequests.CONTENT_URI_SYNC_IN, cValuesArray[i]);
                    if (uri == null) {
                        // The luid is read back from the row because getItemValues stored it under
                        // the "luid" key.
                        String luid = cValuesArray[i].getAsString("luid");
                        Log.e(TAG, "processIncomingAdds:  insert returned null uri for luid=" + luid + " !!!!!!!!!!!!!!!");
                        reportLuidProcessingError(luid, SyncAction.ADD);
                    } else {
                        inserted++;
                    }
                }
            }
            // The category is marked synced only when at least one row was written; if every row
            // failed, the method still returns true without marking it.
            if (inserted > 0) {
                if (D.D) Log.d(TAG, "processIncomingAdds: inserted = " + inserted + " so setting category synced");
                getSyncManager().setCategorySynced(SyncCategoryType.LENDREQUEST.getNumber());
            }
        }
        return true;
    }

    /**
     * Process all the items received from the server to be deleted locally.
     * 
     * @param deleteSyncItems -- List of items that were deleted, as returned by the server.
     */
    @Override
    protected boolean processIncomingDeletes(List<SyncItem> deleteSyncItems, boolean isFullSync) {
        if (D.D) Log.d(TAG, deleteSyncItems.size() + " deleted items to process");
        ContentResolver cr = getContentResolver();
        Context context = getContext();
        // Both the resolver and the context must be present before any delete is attempted.
        if (cr == null || context == null) {
            Log.e(TAG, "processIncomingDeletes:  CR = " + cr + " context = " + context + " - ABORTING !!!!!!!!!!!!!!!");
            return false;
        }
        String whereStr = "luid=?";
        int deleted = 0;
        for (SyncItem item : deleteSyncItems) {
            if (D.D) Log.d(TAG, "deleting item with luid: " + item.getLuid());
            // The luid is passed as a selection argument to the "luid=?" clause; a result of zero
            // means no local row matched, which is logged but not reported as a processing error.
            long result = cr.delete(LendRequests.CONTENT_URI_SYNC_IN, whereStr, new String[] { item.getLuid() });
            if (result <= 0) {
                Log.e(TAG, "CP could not find item to delete !!!!!!!!!!!!!!!!!");
            } else {
                deleted++;
            }

        }
        if (deleted > 0) {
            if (D.D) Log.d(TAG, "processIncomingDeletes: deleted = " + deleted + " so setting category synced");
            getSyncManager().setCategorySynced(SyncCategoryType.LENDREQUEST.getNumber());
        }
        return true;
    }

    /**
     * Works as an upsert: each row is updated by luid, and if no row matched it is inserted
     * instead. Both outcomes count toward the synced flag, while items that fail to parse are
     * reported with the UPDATE action.
     */
    @Override
    protected boolean processIncomingUpdates(List<SyncItem> updateSyncItems, boolean isFullSync) {
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.e(TAG, "processIncomingUpdates:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return false;
        }
        if (D.D) Log.d(TAG, updateSyncItems.size() + " updated items to process");
        int updated = 0;
        for (SyncItem item : updateSyncItems) {
            String luid = item.getLuid();
            if (D.D) Log.d(TAG, "updating item with luid: " + luid);
            // false keeps record_view_state out of the values, so an update leaves the locally
            // stored view state untouched.
            ContentValues cValues = getItemValues(item, false);
            if (cValues != null) {
                String whereStr = "luid=?";
                int result = cr.update(LendRequests.CONTENT_URI_SYNC_IN, cValues, whereStr, new String[] { luid });
                if (D.D) Log.d(TAG, "## UPDATE " + cValues + " Rows " + result);
                // Zero affected rows means no local row has this luid yet, so the same values are
                // inserted as a new row.
                if (result <= 0) {
                    Log.e(TAG, "processIncomingUpdates:  update failed for luid = " + luid + " !!!!!!!!!!!!!!!");
                    if (D.D) Log.d(TAG, "processIncomingUpdates: going to try and add item since update failed");
                    Uri uri = cr.insert(LendRequests.CONTENT_URI_SYNC_IN, cValues);
                    if (uri == null) {
                        Log.e(TAG, "processIncomingUpdates: reporting error for item as update and add both failed: " + luid
                                + " !!!!!!!!!!!!!!!");
                        reportLuidProcessingError(luid, SyncAction.ADD);
                        // continue skips the updated counter, so an item that was neither updated
                        // nor inserted cannot mark the category synced.
                        continue;
                    } else {
                        if (D.D) Log.d(TAG, "processIncomingUpdates: item inserted after update failed: luid = " + luid);
                    }
                }
                updated++;
            } else {
                // could not get values for some reason
                Log.e(TAG, "processIncomingUpdates:. Could not get values from item: " + luid + " !!!!!!!!!!!!!!!");
                reportLuidProcessingError(luid, SyncAction.UPDATE);
            }
        }
        if (updated > 0) {
            if (D.D) Log.d(TAG, "processIncomingUpdates: updated = " + updated + " so setting category synced");
            getSyncManager().setCategorySynced(SyncCategoryType.LENDREQUEST.getNumber());
        }
        return true;
    }

    /**
     * Conflicting items take the update path, so the server's copy overwrites the local row or
     * creates it when absent.
     */
    @Override
    protected boolean processIncomingConflicts(List<SyncItem> conflictSyncItems, boolean isFullSync) {
        if (D.D) Log.d(TAG, " gatherOutgoingUpdates called");
        // conflicts are handled as updates
        return processIncomingUpdates(conflictSyncItems, isFullSync);
    }

    /**
     * Process all the items received from the server ack the delete.
     * 
     * @param deleteAcks -- List of item ids that were deleted, as returned by the server.
     */
    @Override
    protected void processDeleteAcks(List<String> deleteAcks) {
        if (D.D) Log.d(TAG, " processDeleteAcks called: acks size = " + deleteAcks.size());
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.e(TAG, "processDeleteAcks:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return;
        }
        String whereStr = "luid=?";
        for (String luid : deleteAcks) {
            // Acks are deleted through the sync-ack URI rather than the sync-in URI; a failed
            // delete is only logged and the loop goes on with the next luid.
            int deleted = cr.delete(LendRequests.CONTENT_URI_SYNC_ACK, whereStr, new String[] { luid });
            if (deleted <= 0) {
                Log.e(TAG, "processDeleteAcks:  delete failed for luid = " + luid + " !!!!!!!!!!!!!!!");
            }
        }
    }

    /**
     * Conflict acks go to processSuccessAcks, so they are handled exactly like success acks.
     */
    @Override
    public void processConflictAcks(List<String> successAcks) {
        if (D.D) Log.d(TAG, " processConflictAcks called");
        // conflict acks are handled as success acks
        processSuccessAcks(successAcks);
    }

    @Override
    public void removeAllLocalData() {
        ContentResolver cr = getContentResolver();

        if (cr == null) {
            Log.e(TAG, "removeAllLocalData:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return;
        }
        // Null selection and arguments remove every lend request row reachable through the sync-in
        // URI.
        cr.delete(LendRequests.CONTENT_URI_SYNC_IN, null, null);
    }

    /**
     * Get the URI for the sync acks
     */
    @Override
    protected Uri getSyncAckUri() {
        // processDeleteAcks deletes through this same ack URI.
        return LendRequests.CONTENT_URI_SYNC_ACK;
    }

    /**
     * Returns null only when the item's data cannot be parsed as LendRequestV1; callers treat null
     * as a per-item error. The freshItem flag separates adds (true) from updates and conflicts
     * (false).
     */
    private ContentValues getItemValues(SyncItem item, boolean freshItem) {
        ContentValues cv = null;
        try {
            // parseFrom runs before cv is created, so a parse exception leaves cv null and the
            // catch block returns null.
            LendRequestV1 event = LendRequestV1.parseFrom(item.getData());

            cv = new ContentValues();
            cv.put("luid", item.getLuid());
            // Type and status are stored as their protobuf enum numbers, not their names.
            cv.put("lend_party_type", event.getType().getNumber());
            cv.put("lend_request_id", event.getLendRequestId());
            cv.put("lend_request_status", event.getStatus().getNumber());
            cv.put("contact_account_id", event.getContactId());
            cv.put("contact_email", event.getContactEmail());
            cv.put("contact_first_name", event.getFirstName());
            cv.put("contact_last_name", event.getLastName());
            cv.put("contact_picture", event.getProfileUrl());
            cv.put("contact_message", event.getMessage());
            cv.put("record_delivery_id", event.getDeliveryId());
            cv.put("record_created_timestamp", event.getCreatedDate());
            // Product columns are put only when the request carries an item; otherwise the map has
            // no product keys, so an update leaves those columns as they are and an insert does
            // not set them.
            if (event.hasItem()) {
                LibraryProductV2 item2 = event.getItem();
                ImagePairV1 image = item2.getImage();
                ProductInfo.ImageV1 smallImage = image != null ? image.getSmallImage() : null;
                cv.put("product_ean", item2.getEan());
                // The contributors list is collapsed into a single author string by
                // CloudUtils.formatAuthor.
                cv.put("product_author", CloudUtils.formatAuthor(item2.getContributorsList()));
                cv.put("product_sample_ean", item2.getSampleEan());
                // The thumbnail column is put only when a small image was obtained; otherwise it
                // is left out of the map.
                if (smallImage != null) {
                    cv.put("product_thumb_image_url", smallImage
                            .getUrl());
                }
                // Only the first entry of the titles list is stored.
                cv.put("product_title", item2.getTitles(0));
                cv.put("product_type", item2.getProductTypeValue());
            }
            // Updates pass false, so a server update never resets the view state the user already
            // has locally.
            if (freshItem) {
                // newly added requests are marked as not yet viewed
                cv.put("record_view_state", 1);
            }

        } catch (InvalidProtocolBufferException e) {
            Log.e(TAG, "getItemValues: UNABLE TO PARSE LendRequestV1 !!!!!!!!!!!!!!!!!!!!!!!!!!!!", e);
        }
        return cv;
    }

}
