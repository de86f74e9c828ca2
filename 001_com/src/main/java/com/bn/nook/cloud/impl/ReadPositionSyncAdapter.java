/*
 * Applies cloud sync traffic for reading-position records to the local LastReadingPoint content
 * provider, and builds the outgoing updates from it. For incoming adds and updates,
 * getReadPositionItemValues parses each SyncItem's ReadPositionV1 payload into ContentValues.
 * Those values are written through the SYNC_IN URI and matched by luid, and the page number,
 * timestamp and read flag are copied into the entitlement table for every known EAN.
 * preFetchLastReading fills an in-memory map from EAN to profile ids, and rpExists answers from
 * that map alone. The incoming add and update paths refresh the map first, but the create* helpers
 * use whatever map was last loaded. The create* helpers insert placeholder rows for non-primary
 * profiles, and gatherOutgoingUpdates serializes rows whose bookdna is 0.
 */
package com.bn.nook.cloud.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.bn.gpb.sync.SyncGPB.ReadPositionV1;
import com.bn.gpb.sync.SyncGPB.SyncAction;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.gpb.sync.SyncGPB.SyncItem;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.cloud.iface.SyncManagerIface.EntitlementInfo;
import com.bn.nook.db.LastReadingPoint;
import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.model.profile.Entitlements.IdType;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Sync adapter for the READPOSITION category. It handles incoming adds, updates, conflicts and
 * deletes, sends outgoing updates only, and never produces outgoing adds or deletes.
 */
public class ReadPositionSyncAdapter extends SyncAdapter {

    private static final String TAG = "ReadPositionSyncAdapter";

    // ean -> profile ids that already have a read position row
    private ArrayMap<String, ArrayList<Long>> mLastReadingCache = new ArrayMap<>();

    /**
     * Binds this adapter to the READPOSITION category in the base class, together with the manager
     * that later supplies the primary profile id and luids.
     */
    public ReadPositionSyncAdapter(SyncManagerIface syncManagerIface) {
        super(SyncCategoryType.READPOSITION, syncManagerIface);
    }

    /**
     * Items whose EAN and profile pair is not yet cached are collected for one bulk insert. Items
     * already present update their row in place, but only when the incoming lastupdated is newer.
     * The method returns false only when there is no ContentResolver. Other failures are logged,
     * are reported per luid, or keep the category from being marked synced.
     */
    @Override
    protected boolean processIncomingAdds(List<SyncItem> toAdd, boolean justConnected) {
        if (D.D) Log.d(TAG, toAdd.size() + " ReadPositionSyncAdapter.processIncomingAdds() #####");
        // Refreshes the EAN and profile cache before rpExists is consulted. Without this, rows
        // stored since the last fetch would look new and be queued for the bulk insert instead of
        // being compared by time.
        preFetchLastReading();

        long sTime = System.currentTimeMillis();
        final ContentResolver contentResolver = getContentResolver();
        if (contentResolver == null) {
            Log.d(TAG, "processIncomingAdds: " + " CR is null - ABORTING !!!!!!!!!!!!!!!");
            return false;
        }

        boolean success = true;
        int insertCount = 0;

        final int toInsertSize = toAdd.size();
        // Sized for the case where every item is new. ndx counts the filled slots, and the unused
        // tail is cut off before the bulk insert.
        ContentValues[] cvArray = new ContentValues[toInsertSize];
        ContentValues cv;
        String luid;
        int ndx = 0;
        for (SyncItem item : toAdd) {

            luid = item.getLuid();
            cv = getReadPositionItemValues(item);
            if (cv != null) {
                // Existence comes from the cache, which is not updated inside this loop. Two items
                // in one batch with the same EAN and profile therefore both count as new and both
                // land in cvArray.
                boolean exists = rpExists(cv.getAsString("ean"), cv.getAsLong("profileId"));
                if (!exists) {
                    cvArray[ndx++] = cv;
                } else {
                    // getLocalModTime returns 0 when no row matches. Example: local 1000 and
                    // incoming 1500 triggers the update, while incoming 1000 or less leaves the
                    // row untouched and neither updates nor inserts it.
                    long curModTime = getLocalModTime(cv.getAsString("ean"), cv.getAsLong("profileId"));
                    long incomingModTime = cv.getAsLong("lastupdated");
                    if (incomingModTime > curModTime) {
                        // The update matches by luid, while existence was judged by EAN and
                        // profile. If the local row carries a different luid, zero rows match and
                        // success becomes false.
                        int numUpdated = contentResolver.update(LastReadingPoint.CONTENT_URI_SYNC_IN,
                                cv, "luid=?", new String[] { luid });
                        if (!(numUpdated > 0)) {
                            Log.d(TAG, "processIncomingUpdates: " + " update failed for luid = " + luid + " !!!!!!!!!!!!!!!");
                            success = false;
                        } else {
                            Log.d(TAG, "processIncomingAdds: updated incoming adds instead of inserting: luid = " + luid);
                        }
                    }
                }
            } else {
                Log.d(TAG, "processIncomingAdds: " + ". Could not get values from item: " + luid + " !!!!!!!!!!!!!!!");
                // Unparseable payloads are reported under ADD and produce no row. The entitlement
                // block below is skipped for them because cv is null.
                reportLuidProcessingError(luid, SyncAction.ADD);
            }

            // Runs for every parsed item, whether it was queued, updated or skipped as older. Only
            // the UNKNOWN sentinel, written when the payload had no EAN, keeps the entitlement
            // table from being touched.
            if (cv != null) {
                String ean = cv.getAsString("ean");
                if (!ean.equals("UNKNOWN")) {
                    long profileId = cv.getAsLong("profileId");
                    int pageNumber = cv.getAsInteger("pagenumber");
                    long localModTime = cv.getAsLong("lastupdated");
                    boolean read = cv.getAsBoolean("markasread");
                    Entitlements.updateEntitlementTable(contentResolver, IdType.EAN, ean,
                            profileId, localModTime, pageNumber, read);
                }
            }

        } // for

        if (ndx > 0) {
            // Copies only the filled slots so that bulkInsert never receives null entries. For
            // example, 10 items with 7 new ones yields a 7-element array.
            ContentValues[] toInsert = new ContentValues[ndx];
            System.arraycopy(cvArray, 0, toInsert, 0, ndx);
            insertCount = contentResolver.bulkInsert(LastReadingPoint.CONTENT_URI_SYNC_IN, toInsert);
            // On a count mismatch, every queued row is retried with a single insert, and
            // insertCount is recounted from those results. Only rows whose insert returns a null
            // Uri are reported.
            if (insertCount != ndx) {
                Log.d(TAG, "processIncomingAdds:  bulk insert returned value different from count = " + ndx
                        + " inserted = " + insertCount + " !!!!!!!!!!!!!!!");
                Log.d(TAG, "processIncomingAdds: going to try and add one at a time since bulk insert failed");
                insertCount = 0;
                for (ContentValues values : toInsert) {
                    if (contentResolver.insert(LastReadingPoint.CONTENT_URI_SYNC_IN, values) == null) {
                        String failedLuid = values.getAsString("luid");
                        Log.d(TAG, "processIncomingAdds:  insert returned null uri for luid = " + failedLuid
                                + " !!!!!!!!!!!!!!!");
                        reportLuidProcessingError(failedLuid, SyncAction.ADD);
                    } else {
                        insertCount++;
                    }
                }
            }
        }

        // The category is marked synced only when no in-place update failed and at least one row
        // was inserted. A batch made up only of updates never marks it here.
        if (success && ndx > 0 && insertCount > 0) {
            Log.d(TAG, "processIncomingAdds: inserted = " + insertCount + " setting category synced");
            getSyncManager().setCategorySynced(SyncCategoryType.READPOSITION.getNumber());
        }

        Log.d(TAG, "last reading spend = " + (System.currentTimeMillis() - sTime));
        // Returns true even when rows failed to insert; those failures are surfaced through
        // reportLuidProcessingError instead.
        return true;
    }

    /**
     * Overwrites each row matched by luid with the incoming values, without any lastupdated
     * comparison, unlike the add path. When no row matches, the same values are inserted, so an
     * update for an unknown luid still creates the row. Every successful update or fallback insert
     * counts toward marking the category synced and refreshes the entitlement table for known
     * EANs.
     */
    @Override
    protected boolean processIncomingUpdates(List<SyncItem> toUpdateList, boolean justConnected) {
        if (D.D) Log.d(TAG, toUpdateList.size() + " ReadPositionSyncAdapter.processIncomingUpdates() #####");
        // This method never calls rpExists itself. The refresh only means that later rpExists
        // callers see the current rows.
        preFetchLastReading();

        final ContentResolver contentResolver = getContentResolver();
        if (contentResolver == null) {
            Log.d(TAG, "processIncomingUpdates: " + " CR is null - ABORTING !!!!!!!!!!!!!!!");
            return false;
        }

        int updated = 0;
        String luid;
        ContentValues cv;
        for (SyncItem item : toUpdateList) {

            luid = item.getLuid();
            cv = getReadPositionItemValues(item);
            if (cv != null) {
                // These values are read before the update so that both the update branch and the
                // insert branch can pass them to the entitlement table.
                long lastUpdated = cv.getAsLong("lastupdated");
                int pageNumber = cv.getAsInteger("pagenumber");
                boolean markAsRead = cv.getAsBoolean("markasread");
                int numUpdated = contentResolver.update(LastReadingPoint.CONTENT_URI_SYNC_IN,
                        cv, "luid=?", new String[] { luid });
                if (numUpdated > 0) {
                    updated++;

                    String ean = cv.getAsString("ean");
                    long profileId = cv.getAsLong("profileId");
                    // The entitlement table is only updated for known EANs
                    if (!ean.equals("UNKNOWN")) {
                        Entitlements.updateEntitlementTable(contentResolver, IdType.EAN, ean,
                                profileId, lastUpdated, pageNumber, markAsRead);
                    }
                } else {
                    Log.d(TAG, "processIncomingUpdates: " + " update failed for luid = " + luid + " !!!!!!!!!!!!!!!");
                    Log.d(TAG, "processIncomingUpdates: going to try and add item since update failed");
                    Uri uri = contentResolver.insert(LastReadingPoint.CONTENT_URI_SYNC_IN, cv);
                    if (uri == null) {
                        Log.d(TAG, "processIncomingUpdates: reporting error for item as update and add both failed: " + luid + " !!!!!!!!!!!!!!!");
                        // This is reported as an ADD failure because the fallback insert was the
                        // last attempt. Unparseable items are reported as UPDATE failures instead.
                        reportLuidProcessingError(luid, SyncAction.ADD);
                    } else {
                        Log.d(TAG, "processIncomingUpdates: item inserted after update failed: luid = " + luid);
                        updated ++;

                        String ean = cv.getAsString("ean");
                        long profileId = cv.getAsLong("profileId");

                        if (!ean.equals("UNKNOWN")) {
                            Entitlements.updateEntitlementTable(contentResolver, IdType.EAN, ean,
                                    profileId, lastUpdated, pageNumber, markAsRead);
                        }
                    }
                }
            } else {
                Log.d(TAG, "processIncomingUpdates: " + ". Could not get values from item: " + luid + " !!!!!!!!!!!!!!!");
                reportLuidProcessingError(luid, SyncAction.UPDATE);
            }
        }

        if (updated > 0) {
            Log.d(TAG, "processIncomingUpdates: " + "updated = " + updated + " setting category synced");
            getSyncManager().setCategorySynced(SyncCategoryType.READPOSITION.getNumber());
        }
        return true;
    }

    /**
     * Deletes each row by luid. Failures are only logged and are never reported per luid, and the
     * category is marked synced once at least one row is gone. The cache is not refreshed, so
     * deleted pairs may still satisfy rpExists until the next preFetchLastReading.
     */
    @Override
    protected boolean processIncomingDeletes(List<SyncItem> toDeleteList, boolean justConnected) {
        if (D.D) Log.d(TAG, toDeleteList.size() + " ReadPositionSyncAdapter.processIncomingDeletes() #####");

        final ContentResolver contentResolver = getContentResolver();
        if (contentResolver == null) {
            Log.d(TAG, "processIncomingDeletes: " + " CR is null - ABORTING !!!!!!!!!!!!!!!");
            return false;
        }

        int deleted = 0;
        for (SyncItem item : toDeleteList) {

            int numDeleted = contentResolver.delete(LastReadingPoint.CONTENT_URI_SYNC_IN,
                    "luid=?", new String[] { item.getLuid() });
            if (numDeleted > 0) {
                deleted ++;
            } else {
                Log.d(TAG, "processIncomingDeletes: " + " delete failed for luid = " + item.getLuid() + " !!!!!!!!!!!!!!!");
            }
        }

        if (deleted > 0) {
            Log.d(TAG, "processIncomingDeletes: " + "deleted = " + deleted + " setting category synced");
            getSyncManager().setCategorySynced(SyncCategoryType.READPOSITION.getNumber());
        }

        return true;
    }

    @Override
    protected boolean processIncomingConflicts(List<SyncItem> conflicts, boolean justConnected) {
        if (D.D) Log.d(TAG, conflicts.size() + " ReadPositionSyncAdapter.processIncomingConflicts() #####");
        // Conflicts take the update path, so the incoming cloud values replace the local row
        // unconditionally.
        return processIncomingUpdates(conflicts, justConnected);
    }

    /**
     * Removes each acknowledged luid through the ack URI. A failed delete is logged and does not
     * stop the remaining acks, and nothing is reported back.
     */
    @Override
    public void processDeleteAcks(List<String> acks) {
        if (D.D) Log.d(TAG, acks.size() + " ReadPositionSyncAdapter.processDeleteAcks() #####");

        final ContentResolver contentResolver = getContentResolver();
        if (contentResolver == null) {
            Log.d(TAG, "processDeleteAcks: " + " CR is null - ABORTING !!!!!!!!!!!!!!!");
            return;
        }

        for (String luid : acks) {
            int numDeleted = contentResolver.delete(LastReadingPoint.CONTENT_URI_SYNC_ACK,
                    "luid=?", new String[] { luid });
            if (!(numDeleted > 0)) {
                Log.d(TAG, "processDeleteAcks: " + " delete failed for luid = " + luid + " !!!!!!!!!!!!!!!");
            }
        }
    }

    /**
     * Read positions are never sent as adds, so no outgoing add list is built.
     */
    @Override
    public List<SyncItem.Builder> gatherOutgoingAdds() {
        return null;
    }

    /**
     * Returns null rather than an empty list when the resolver is missing, when the query throws
     * or gives no cursor, or when no row matches. The cursor is closed before each return once one
     * has been obtained.
     */
    @Override
    public List<SyncItem.Builder> gatherOutgoingUpdates() {
        Log.d(TAG, " ReadPositionSyncAdapter.gatherOutgoingUpdates() #####");

        final ContentResolver contentResolver = getContentResolver();
        if (contentResolver == null) {
            Log.d(TAG, "gatherOutgoingUpdates: " + " CR is null - ABORTING !!!!!!!!!!!!!!!");
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(LastReadingPoint.CONTENT_URI_SYNC_OUT_UPDATES,
                    null, "bookdna == 0", null, null);
        } catch (Exception e) {
            Log.d(TAG, "## gatherOutgoingUpdates() failed", e);
        }

        if (cursor == null) {
            return null;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        ArrayList<SyncItem.Builder> rpArrayList = getReadPositionSyncItems(cursor);
        if (D.D) Log.d(TAG, " ReadPositionSyncAdapter.gatherOutgoingUpdates() #####" + rpArrayList.size());

        cursor.close();
        return rpArrayList;
    }

    @Override
    public List<SyncItem.Builder> gatherOutgoingDeletes() {
        // Not supporting read pos deletes of any kind
        return null;
    }

    @Override
    public void processConflictAcks(List<String> acks) {
        // Conflict acks are handled like success acks
        processSuccessAcks(acks);
    }

    /**
     * Deletes every row reachable through SYNC_IN, because the selection is null. Exceptions are
     * logged and swallowed, and mLastReadingCache is left as it was.
     */
    @Override
    public void removeAllLocalData() {
        final ContentResolver contentResolver = getContentResolver();
        if (contentResolver == null) {
            Log.d(TAG, "removeAllLocalData: " + " CR is null - ABORTING !!!!!!!!!!!!!!!");
            return;
        }

        Log.d(TAG, " ReadPositionSyncAdapter.removeAllLocalData() #####");
        try {
            contentResolver.delete(LastReadingPoint.CONTENT_URI_SYNC_IN, null, null);
        } catch (Exception e) {
            Log.d(TAG, "nn removeAllLocalData() failed", e);
        }
    }

    /**
     * Supplies the URI the SyncAdapter base uses when looking for rows that share a value. The two
     * column hooks below name luid as the shared column and _id as the row key.
     */
    @Override
    protected Uri getContentUriForFindingDuplicateRows() {
        return LastReadingPoint.CONTENT_URI_DUPLICATE_ROWS_WITH_SAME_LUID;
    }

    @Override
    protected Uri getSyncAckUri() {
        return LastReadingPoint.CONTENT_URI_SYNC_ACK;
    }

    @Override
    protected String getColumnForFindingDuplicateRows() {
        return "luid";
    }

    @Override
    protected String getColumnForIdentifyingRows() {
        return "_id";
    }

    /**
     * Walks the cursor from its first row and builds one SyncItem per row that has a non-empty
     * offsetrmsdk. The SyncItem's data is the row's ReadPositionV1 serialized to bytes, and its
     * luid and profile id sit on the SyncItem itself. The cursor is left past its last row, and
     * closing it stays with the caller.
     */
    public ArrayList<SyncItem.Builder> getReadPositionSyncItems(Cursor cursor) {
        if (D.D) Log.d(TAG, "getReadPositionSyncItems called : cursor count = " + cursor.getCount());
        ArrayList<SyncItem.Builder> syncItemsArrayList = new ArrayList<SyncItem.Builder>(cursor.getCount());

        // Column indexes are looked up once by name before the loop, so the cursor must include
        // all seven columns.
        int offsetIndex = cursor.getColumnIndex("offsetrmsdk");
        int pageNumIndex = cursor.getColumnIndex("pagenumber");
        int eanIndex = cursor.getColumnIndex("ean");
        int lastUpdatedIndex = cursor.getColumnIndex("lastupdated");
        int luidIndex = cursor.getColumnIndex("luid");
        int profileIndex = cursor.getColumnIndex("profileId");
        int markAsReadIndex = cursor.getColumnIndex("markasread");

        SyncItem.Builder syncItem;
        if (cursor.moveToFirst()) {
            do {
                if (D.D) Log.d(TAG, "getReadPositionSyncItems: got row for ean = " + cursor.getString(eanIndex));
                String offset = cursor.getString(offsetIndex);
                // Inside a do-while, continue jumps to the moveToNext() condition, so an empty
                // offset skips just that row.
                if (TextUtils.isEmpty(offset)) {
                    Log.d(TAG, "getReadPositionSyncItems: Empty reading position...");
                    continue;
                } else {
                    ReadPositionV1.Builder readPoint = ReadPositionV1.newBuilder();
                    readPoint.setEan(cursor.getString(eanIndex));
                    readPoint.setOffsetRmsdk(offset);
                    // The page number is an int locally but travels as text.
                    // getReadPositionPageNumber converts it back when incoming items are
                    // processed.
                    readPoint.setPageNum(Integer.toString(cursor.getInt(pageNumIndex)));
                    // lastupdated is read as text and parsed with Long.valueOf, so the column must
                    // hold decimal digits.
                    readPoint.setLastUpdated(Long.valueOf(cursor.getString(lastUpdatedIndex)));
                    // Only a stored value of exactly 1 counts as read; 0 or any other number sends
                    // false.
                    readPoint.setRead(cursor.getInt(markAsReadIndex) == 1);
                    // Every outgoing record carries id -1. The luid on the SyncItem is what
                    // identifies the row.
                    readPoint.setId(-1L);

                    final ReadPositionV1 readPosition = readPoint.build();
                    if (readPosition != null) {
                        String luid = cursor.getString(luidIndex);
                        syncItem = SyncItem.newBuilder();
                        syncItem.setLuid(luid);
                        // The profile id travels on the SyncItem, not in the payload. The incoming
                        // path reads it back from item.getProfileId().
                        syncItem.setProfileId(cursor.getLong(profileIndex));
                        ByteString readBytes = readPosition.toByteString();
                        syncItem.setData(readBytes);

                        syncItemsArrayList.add(syncItem);
                        Log.d(TAG, "getReadPositionSyncItems: added syncItem for luid = " + luid);
                    }
                }
            } while (cursor.moveToNext());
        }
        return syncItemsArrayList;
    }

    /**
     * Only an upgrade from a version below 6 runs removeDuplicateRows, which relies on the
     * duplicate-row hooks above. Every other version pair only logs.
     */
    @Override
    public void onSoftwareUpdate(int newVersion, int oldVersion) {

        Log.d(TAG, "onSoftwareUpdate called: new version = " + newVersion + " oldVersion = " + oldVersion);
        if (oldVersion < 6) {
            Log.d(TAG, "onSoftwareUpdate: removing duplicate rows as oldVersion < 6");
            int deletedRows = removeDuplicateRows();
            Log.d(TAG, "onSoftwareUpdate: deleted rows = " + deletedRows);
        }
    }

    /**
     * Removes every row of one profile through SYNC_IN. The cache is not cleared, so that profile
     * may still satisfy rpExists until the next refresh.
     */
    @Override
    public void deleteProfileData(long profileId) {
        ContentResolver contentResolver = getContentResolver();
        int numDeleted = contentResolver.delete(LastReadingPoint.CONTENT_URI_SYNC_IN,
                "profileId=?",
                new String[] { String.valueOf(profileId) });
        Log.d(TAG, "deleteProfileData: deleted = " + numDeleted);
    }

    /**
     * Builds a placeholder row for each entitlement entry that belongs to a non-primary profile,
     * is entitled, has a product type that needs a row, and has no cached row. Returns the bulk
     * insert count, which is 0 when nothing qualified. Each non-null entry must carry profileId,
     * because the comparison unboxes it.
     */
    public int createReadPositionsForEntitlements(ContentValues[] entitlements) {
        Log.d(TAG, "createReadPositionsForEntitlements called");

        SyncManagerIface syncManager= getSyncManager();
        long primaryProfileId = syncManager.getPrimaryProfileId();

        int cvSize = 0;
        // Sized for every entry. cvSize counts the filled slots, and insertRPItems trims the array
        // to that count.
        ContentValues[] cvArray = new ContentValues[entitlements.length];
        for (ContentValues cv : entitlements) {

            // Null entries and primary-profile entries are skipped before createRPValues is
            // reached.
            if (cv != null && cv.getAsLong("profileId") != primaryProfileId) {
                cv = createRPValues(cv);
                if (cv != null) {
                    cvArray[cvSize++] = cv;
                }
            }
        }

        return insertRPItems(cvSize, entitlements.length, cvArray);
    }

    /**
     * Gives the given profile a placeholder row for every EAN the primary profile already has. The
     * luid is built by the sync manager from that profile and a delivery id. The delivery id is
     * Long.valueOf of the primary row's luid, so that luid must be numeric text. No rpExists check
     * is made here, unlike the other create paths.
     */
    public void createReadPositionsForNonPrimaryProfile(long profileId) {
        SyncManagerIface syncManager = getSyncManager();
        long primaryProfileId = syncManager.getPrimaryProfileId();

        final ContentResolver contentResolver = getContentResolver();
        Cursor cursor = null;
        try {
            // The projection fixes the column order: index 0 is ean and index 1 is luid, as read
            // in the loop below.
            cursor = contentResolver.query(LastReadingPoint.CONTENT_URI_CLIENT,
                    new String[] { "ean",
                            "luid" },
                            "profileId=?",
                            new String[] { String.valueOf(primaryProfileId) },
                            null);
        } catch (Exception e) {
            Log.d(TAG, "createReadPositionsForNonPrimaryProfile: query for rows for primary profile id returned null !!!!!!!!!!", e);
        }


        // A query that throws is logged and leaves cursor null, so this method then does nothing.
        if (cursor == null) {
            return;
        }

        int count = cursor.getCount();
        Log.d(TAG, "createReadPositionsForNonPrimaryProfile: query for rows for primary profile returned size = " + count);
        if (count > 0) {

            int cvArraysSize = 0;
            ContentValues[] cvArray = new ContentValues[count];

            if (cursor.moveToFirst()) {
                do {
                    ContentValues cv = createRPValues(syncManager, profileId, Long.valueOf(cursor.getString(1)), cursor.getString(0));
                    if (cv != null) {
                        cvArray[cvArraysSize++] = cv;
                    }
                } while (cursor.moveToNext());
            }

            Log.d(TAG, "createReadPositionsForNonPrimaryProfile: created rp values for count  = " + cvArraysSize);
            if (cvArraysSize > 0) {
                insertRPItems(count, cvArraysSize, cvArray);
            }
        }

        cursor.close();
    }

    /**
     * Builds a placeholder row for every entry not owned by the primary profile whose product type
     * needs one and which has no cached row. Returns true when the bulk insert stored at least one
     * row. An empty list inserts nothing and returns false.
     */
    public boolean createReadPositionsForNonPrimaryProfiles(ArrayList<EntitlementInfo> newContent) {
        SyncManagerIface syncManager = getSyncManager();

        long primaryProfileId = syncManager.getPrimaryProfileId();

        int cvArraysSize = 0;
        ContentValues[] cvArray = new ContentValues[newContent.size()];

        ContentValues cv;

        for (EntitlementInfo entitlementInfo : newContent) {
            long profileId = entitlementInfo.m_profileId;
            if (profileId != primaryProfileId) {
                cv = createRPValues(syncManager, entitlementInfo);
                if (cv != null) {
                    cvArray[cvArraysSize++] = cv;
                }
            }
        }

        int count = insertRPItems(cvArraysSize, newContent.size(), cvArray);
        return count > 0;
    }

    /**
     * Runs the list overload on each map value and returns true if any call inserted rows; an
     * empty map returns false. The keys only select the lists, and each entry's own m_profileId
     * decides whether it is skipped as primary.
     */
    public boolean createReadPositionsForNonPrimaryProfiles(HashMap<Long, ArrayList<EntitlementInfo>> infoMap) {

        boolean success = false;
        for (Long profileId : infoMap.keySet()) {
            boolean res = createReadPositionsForNonPrimaryProfiles(infoMap.get(profileId));
            if (res) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Reads ean, profileId and locker_delivery_id from each row and creates a placeholder for
     * every pair the cache does not list. This overload does not filter out the primary profile.
     * The cursor is walked from its first row and is not closed here.
     */
    public boolean createReadPositionsForNonPrimaryProfiles(Cursor cursor) {
        int count = cursor.getCount();
        int eanIndex = cursor.getColumnIndex("ean");
        int profileIndex = cursor.getColumnIndex("profileId");
        int delIndex = cursor.getColumnIndex("locker_delivery_id");
        ContentValues cv;
        ContentValues[] cvArray = new ContentValues[count];

        SyncManagerIface syncManager = getSyncManager();
        int cvSize = 0;
        if (cursor.moveToFirst()) {
            long profile;
            String ean;
            do {

                ean = cursor.getString(eanIndex);
                profile = cursor.getLong(profileIndex);
                // In this do-while, continue goes straight to moveToNext(), so a cached pair skips
                // only its own row.
                if (rpExists(ean, profile)) {
                    continue;
                }

                cv = createRPValues(syncManager, profile, cursor.getLong(delIndex), ean);
                cvArray[cvSize++] = cv;

            } while (cursor.moveToNext());
        }

        return insertRPItems(cvSize, count, cvArray) > 0;
    }

    /**
     * Bulk-inserts the first cvArraySize entries. When that differs from count, those entries are
     * copied into an array of exactly that length, so no trailing null slots reach bulkInsert; for
     * example, count 5 with 3 filled copies slots 0 to 2. When nothing is filled, the resolver is
     * never touched and 0 is returned. Otherwise the provider's inserted count is returned.
     */
    private int insertRPItems(int cvArraySize, int count, ContentValues[] cvArray) {
        int deleted = 0;
        final ContentResolver contentResolver = getContentResolver();
        if (cvArraySize > 0) {
            if (cvArraySize != count) {
                ContentValues[] refCvArray = cvArray;
                cvArray = new ContentValues[cvArraySize];
                for (int i = 0; i < cvArraySize; i++) {
                    cvArray[i] = refCvArray[i];
                }
            }
            deleted = contentResolver.bulkInsert(LastReadingPoint.CONTENT_URI_SYNC_IN, cvArray);
        }

        Log.d(TAG, "createReadPositionsForNonPrimaryProfiles: inserted = " + deleted);
        return deleted;
    }

    /**
     * Turns an entitlement row into a placeholder read position that keeps the entitlement's luid,
     * with offset "0" and no page number or read flag. Returns null when the entry is not
     * entitled, its product type needs no row, or the cache already lists the pair. product_type,
     * profileId and isEntitled must all be present, since they are unboxed.
     */
    private ContentValues createRPValues(ContentValues cv) {
        int prodType = cv.getAsInteger("product_type");
        long profileId = cv.getAsLong("profileId");
        String ean = cv.getAsString("ean");
        String luid = cv.getAsString("luid");
        boolean isEntitled = cv.getAsBoolean("isEntitled");
        if (isEntitled && needRP(prodType) && !rpExists(ean, profileId)) {
            ContentValues cRPValues = new ContentValues();
            cRPValues.put("bookdna", 0);
            cRPValues.put("profileId", profileId);
            cRPValues.put("luid", luid);
            cRPValues.put("ean", ean);
            cRPValues.put("offsetrmsdk", "0");
            // Because lastupdated is 0, any incoming add with a positive timestamp counts as newer
            // in processIncomingAdds, so a cached placeholder gets overwritten.
            cRPValues.put("lastupdated", 0L);
            Log.d(TAG, "createRPValues: sending RP values for ean = " + ean + " profileId = " + profileId + " luid = " + luid);
            return cRPValues;
        } else {
            Log.d(TAG, "createRPValues: skipping because isEntitled = " + isEntitled + " or of prod type = " + prodType + " or RP already exists");
            return null;
        }
    }

    /**
     * Applies the product-type and cache checks and then delegates. This path never checks an
     * entitlement flag.
     */
    private ContentValues createRPValues(SyncManagerIface syncManager, EntitlementInfo entitlementInfo) {
        if ((!needRP(entitlementInfo.m_productType)) || rpExists(entitlementInfo.m_ean, entitlementInfo.m_profileId)) {
            return null;
        }

        return createRPValues(syncManager, entitlementInfo.m_profileId, entitlementInfo.m_deliveryId, entitlementInfo.m_ean);
    }

    /**
     * Always returns values. The luid is built by the sync manager from the delivery id and
     * profile id rather than copied from a row. Callers perform any product-type or existence
     * check before calling.
     */
    private ContentValues createRPValues(SyncManagerIface syncManager,
                                         long profileId,
                                         long deliveryId,
                                         String ean) {
        ContentValues cRPValues = new ContentValues();
        cRPValues.put("bookdna", 0);
        cRPValues.put("profileId", profileId);
        cRPValues.put("luid", syncManager.createDeliveryidBasedLuid(deliveryId, profileId));
        cRPValues.put("ean", ean);
        cRPValues.put("offsetrmsdk", "0");
        cRPValues.put("lastupdated", 0L);
        Log.d(TAG, "createReadPositionsForNonPrimaryProfiles: sending RP values for ean = " + ean + " profileId = " + profileId);
        return cRPValues;
    }

    /**
     * Returns 0 when the page field is absent, empty, or not an integer. For example, "12" gives
     * 12, while "12a" is logged and gives 0.
     */
    private int getReadPositionPageNumber(ReadPositionV1 readPosition) {
        int pageNum = 0;

        if (readPosition.hasPageNum() && !TextUtils.isEmpty(readPosition.getPageNum())) {
            try {
                pageNum = Integer.parseInt(readPosition.getPageNum());
            } catch (Exception e) {
                Log.d(TAG, "getReadPositionItemValues get wrong pageNumber:" + readPosition.getPageNum());
            }
        }

        return pageNum;
    }

    /**
     * Parses the item's data bytes as ReadPositionV1 and maps its fields to provider columns, with
     * defaults for absent ones: ean "UNKNOWN", offset "0", page 0, lastupdated 0 and read false.
     * Returns null only when the bytes fail to parse, and callers then report that luid.
     */
    private ContentValues getReadPositionItemValues(SyncItem item) {
        ContentValues cv = null;

        try {
            ReadPositionV1 readPosition = ReadPositionV1.parseFrom(item.getData());
            long profileId = item.getProfileId();
            // A profile id of 0 is replaced by the primary profile id, so the row and any
            // entitlement update land under the primary profile.
            if (profileId == 0) {
                Log.d(TAG, "getReadPositionItemValues profileId value is 0 => Cloud needs to fix !!!!!!!!!!!!!!!!!");

                // Fall back to the primary profile
                SyncManagerIface syncManager = getSyncManager();
                long primaryProfileId = syncManager.getPrimaryProfileId();
                profileId = primaryProfileId;
                if (D.D) Log.d(TAG, "getReadPositionItemValues: assigning rp value for ean = "
                        + readPosition.getEan() + " to primary profile: " + profileId);

            }

            cv = new ContentValues();
            cv.put("bookdna", 0);
            cv.put("profileId", profileId);
            cv.put("luid", item.getLuid());
            // UNKNOWN is the sentinel that both incoming paths test before updating the
            // entitlement table.
            cv.put("ean", readPosition.hasEan() ? readPosition.getEan() : "UNKNOWN");
            cv.put("offsetrmsdk", readPosition.hasOffsetRmsdk() ? readPosition.getOffsetRmsdk() : "0");
            cv.put("pagenumber", getReadPositionPageNumber(readPosition));
            cv.put("lastupdated", readPosition.hasLastUpdated() ? readPosition.getLastUpdated() : 0L);
            cv.put("markasread", readPosition.hasRead() ? readPosition.getRead() : false);

        } catch (InvalidProtocolBufferException e) {
            Log.d(TAG, "ERROR PARSING READ POSITION !!!!!!!!", e);
        }

        return cv;
    }

    /**
     * Rebuilds the cache from every row of the client URI, grouping profile ids under each EAN.
     * Clearing comes first, so a null cursor leaves the cache empty, and rpExists then returns
     * false for every pair until the next successful fetch.
     */
    private void preFetchLastReading() {
        mLastReadingCache.clear();

        final ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(LastReadingPoint.CONTENT_URI_CLIENT,
                new String[]{"ean",
                        "profileId"},
                null, null, null);
        if (cursor == null) {
            return;
        }

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    String ean = cursor.getString(0);
                    long profile =
                            cursor.getLong(1);
                    // Creates the profile list the first time an EAN is seen, so the get below
                    // never returns null.
                    if (!mLastReadingCache.containsKey(ean)) {
                        mLastReadingCache.put(ean, new ArrayList<>());
                    }

                    mLastReadingCache.get(ean).add(profile);
                } while (cursor.moveToNext());
            }
        }

        cursor.close();
    }

    /**
     * Answers from the cache alone, without a database query. profileId is autoboxed for contains,
     * and Long.equals compares by value.
     */
    private boolean rpExists(String ean, long profileId) {
        boolean exist = false;
        if (mLastReadingCache.containsKey(ean)) {
            ArrayList<Long> profiles = mLastReadingCache.get(ean);
            exist = profiles.contains(profileId);
        }

        return exist;
    }

    /**
     * Returns lastupdated from the first row that matches both EAN and profile, or 0 when the
     * cursor is null or empty. The column is read as text and parsed, so it must hold decimal
     * digits.
     */
    private long getLocalModTime(String ean, long profileId) {
        long localModTime = 0;
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(LastReadingPoint.CONTENT_URI_CLIENT,
                new String[] { "lastupdated" },
                "ean=? AND profileId=?",
                new String[] { ean, String.valueOf(profileId) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int modTimeIndex = cursor.getColumnIndex("lastupdated");
                localModTime = Long.valueOf(cursor.getString(modTimeIndex));
            }
            cursor.close();
        }
        return localModTime;
    }

    /**
     * Only product types 1, 2 and 3 get a placeholder row; every other value returns false.
     */
    private boolean needRP(int prodType) {
        switch (prodType) {
            case 1:
            case 2:
            case 3:
                return true;
        }

        return false;
    }
}
