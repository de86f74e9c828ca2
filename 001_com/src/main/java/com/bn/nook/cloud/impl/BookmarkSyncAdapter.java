/*
 * Synchronizes bookmark rows between a local content provider and the cloud sync service by
 * converting between ContentValues rows and BookMarkV1 protocol buffer payloads carried in
 * SyncItem. Incoming adds, updates, deletes and conflicts are written through the SYNC_IN URI.
 * When at least one row is added, updated or deleted, the bookmark category is marked synced on
 * the sync manager. Outgoing adds and deletes are read from the SYNC_OUT URIs, filtered to bookdna
 * 0, and packed into SyncItem builders, with their counts added to the usage statistics.
 * Acknowledgements delete through the SYNC_ACK URI, and the remaining overrides hand the base
 * class the URI and columns it uses to remove duplicate rows.
 */
package com.bn.nook.cloud.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bn.gpb.sync.SyncGPB;
import com.bn.gpb.sync.SyncGPB.BookMarkV1;
import com.bn.gpb.sync.SyncGPB.SyncAction;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.gpb.sync.SyncGPB.SyncItem;
import com.bn.gpb.sync.SyncGPB.SyncItem.Builder;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.db.Bookmarks;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BookmarkSyncAdapter extends SyncAdapter {
    private static final String TAG = BookmarkSyncAdapter.class.getSimpleName();

    public BookmarkSyncAdapter(SyncManagerIface syncManager) {
        super(SyncCategoryType.BOOKMARK, syncManager);
    }

    /**
     * Parses each item into row values, reporting and skipping any that fail, then bulk-inserts
     * the rest. It returns false only when there is no resolver, and the replace flag is not read.
     */
    protected boolean processIncomingAdds(List<SyncItem> items, boolean replace) {
        if (D.D) Log.d(TAG, items.size() + " BookmarkSyncAdapter.processIncomingAdds() #####");
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.e(TAG, "processIncomingAdds:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return false;
        }
        // The array is sized for every item, but skipped items leave trailing null slots, so only
        // the first i entries are passed on. For example, 5 items with one bad payload give i = 4,
        // and copyOf hands the bulk insert 4 values.
        ContentValues[] values = new ContentValues[items.size()];
        int i=0;
        for (SyncItem item : items) {
            String luid = item.getLuid();
            ContentValues cv = getBookmarkItemValues(item);
            if (cv == null) {
                Log.e(TAG, "processIncomingAdds:. Could not get values from item: " + luid + " !!!!!!!!!!!!!!!");
                reportLuidProcessingError(luid, SyncAction.ADD);
                continue;
            }
            values[i] = cv;
            i++;
        }
        int expected = i;
        int inserted = 0;
        if (expected > 0) {
            inserted = cr.bulkInsert(Bookmarks.CONTENT_URI_SYNC_IN, Arrays.copyOf(values, expected));
            if (expected != inserted) {
                Log.e(TAG, "processIncomingAdds:  bulk insert returned value different from count=" + expected + " inserted = " + inserted + " !!!!!!!!!!!!!!!");
                // try seperate inserts this time so get the luid that cause the bulk insert failure
                inserted = 0;
                // Each value is retried as a single insert, and inserted is recounted from these
                // results alone. Every null uri is reported as a failed ADD for that row's luid.
                for (i=0; i<expected; i++) {
                    Uri uri = cr.insert(Bookmarks.CONTENT_URI_SYNC_IN, values[i]);
                    if (uri == null) {
                        String luid = values[i].getAsString("luid");
                        Log.e(TAG, "processIncomingAdds:  insert returned null uri for luid=" + luid + " !!!!!!!!!!!!!!!");
                        reportLuidProcessingError(luid, SyncAction.ADD);
                    } else {
                        inserted++;
                    }
                }
            }
            // The category is marked synced only when at least one row was stored, so a batch
            // where every insert failed leaves the sync state untouched.
            if (inserted > 0) {
                if (D.D) Log.d(TAG, "processIncomingAdds: inserted = " + inserted + " setting category synced");
                getSyncManager().setCategorySynced(SyncCategoryType.BOOKMARK.getNumber());
            }
        }
        
        return true;
    }

    /**
     * Matches rows by luid. When no row matches, it falls back to an insert, and the luid is
     * reported, as an ADD error, only when both the update and the insert fail. Rows stored by the
     * fallback insert are not counted in updated, so a batch handled entirely by inserts does not
     * mark the category synced.
     */
    protected boolean processIncomingUpdates(List<SyncItem> items, boolean replace) {
        Log.e(TAG, "processIncomingUpdates: NOT expecting updates for Bookmarks - might be a REPLACE ????");
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.e(TAG, "processIncomingUpdates:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return false;
        }
        if (D.D) Log.d(TAG, "##### BookmarkSyncAdapter.processIncomingUpdates() ##### SIZE : " + items.size());
        int updated = 0;
        for(SyncItem item : items) {
            ContentValues cv = getBookmarkItemValues(item);
            String luid = item.getLuid();
            if (cv == null) {
                Log.e(TAG, "processIncomingUpdates: Could not get values from item: " + luid + " !!!!!!!!!!!!!!!");
                reportLuidProcessingError(luid, SyncAction.UPDATE);
                continue;
            }
            int rows = cr.update(Bookmarks.CONTENT_URI_SYNC_IN, cv, "luid=?", new String[]{ luid } );
            if (rows > 0) {
                updated++;
            } else {
                if (D.D) Log.d(TAG, "processIncomingUpdates:  update failed for luid = " + luid + " !!!!!!!!!!!!!!!");
                if (D.D) Log.d(TAG, "processIncomingUpdates: going to try and add item since update failed");
                Uri uri = cr.insert(Bookmarks.CONTENT_URI_SYNC_IN, cv);
                if (uri == null) {
                    Log.e(TAG, "processIncomingUpdates: reporting error for item as update and add both failed: " + luid + " !!!!!!!!!!!!!!!");
                    reportLuidProcessingError(luid, SyncAction.ADD);
                    continue;
                } else {
                    if (D.D) Log.d(TAG, "processIncomingUpdates: item inserted after update failed: luid = " + luid);
                }
            }
        }
        if (updated > 0) {
            if (D.D) Log.d(TAG, "processIncomingUpdates: updated = " + updated + " setting category synced");
            getSyncManager().setCategorySynced(SyncCategoryType.BOOKMARK.getNumber());
        }
        return true;
    }

    /**
     * Deletes local rows by luid. A miss is only logged and is not reported as a processing error,
     * and every item is tried regardless of earlier misses.
     */
    protected boolean processIncomingDeletes(List<SyncItem> items, boolean replace) {
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.e(TAG, "processIncomingDeletes:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return false;
        }
        if (D.D) Log.d(TAG, items.size() + " BookmarkSyncAdapter.processIncomingDeletes() #####");

        int deleted = 0;
        for(SyncItem item : items) {
            int rows = cr.delete(Bookmarks.CONTENT_URI_SYNC_IN, "luid=?", new String[]{ item.getLuid() } );
            if (rows > 0) {
                deleted++;
                if (D.D) Log.d(TAG, "Item with LUID = " + item.getLuid() + " successfully deleted.");
            } else {
                Log.e(TAG, "processDeleteAcks:  delete failed for luid = " + item.getLuid() + " !!!!!!!!!!!!!!!");
            }
        }
        if (deleted > 0) {
            if (D.D) Log.d(TAG, "processIncomingDeletes: deleted = " + deleted + " setting category synced");
            getSyncManager().setCategorySynced(SyncCategoryType.BOOKMARK.getNumber());
        }

        return true;
    }

    /**
     * Conflicts take the server copy through the same update-then-insert path as updates.
     */
    protected boolean processIncomingConflicts(List<SyncItem> items, boolean replace) {
        Log.e(TAG, "processIncomingConflicts called");
        return processIncomingUpdates(items, replace);
    }

    /**
     * Removes acknowledged deletions through the ack URI, one luid at a time. Rows that are not
     * found are only logged.
     */
    public void processDeleteAcks(List<String> luids) {
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.e(TAG, "processDeleteAcks:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return;
        }
        if (D.D) Log.d(TAG, luids.size() + " BookmarkSyncAdapter.processDeleteAcks() #####");
        for(String luid : luids) {
            int rows = cr.delete(Bookmarks.CONTENT_URI_SYNC_ACK, "luid=?", new String[]{ luid });
            if (rows <= 0) {
                Log.e(TAG, "processDeleteAcks:  delete failed for luid = " + luid + " !!!!!!!!!!!!!!!");
            }
        }
    }
    
    /**
     * Conflict acknowledgements are handed to the base class success handling unchanged.
     */
    public void processConflictAcks(List<String> luids) {
        processSuccessAcks(luids);
    }

    /**
     * Collects local bookmarks waiting to be uploaded. It returns null, not an empty list, when
     * the resolver is missing, the query throws or returns no cursor, or no rows match, so callers
     * must handle null.
     */
    public List<Builder> gatherOutgoingAdds() {
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.e(TAG, "gatherOutgoingAdds:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return null;
        }
        if (D.D) Log.d(TAG, " BookmarkSyncAdapter.gatherOutgoingAdds() #####");
        Cursor c = null;
        try {
            // The bookdna=0 filter matches the value getBookmarkItemValues writes on every
            // incoming row.
            c = cr.query(Bookmarks.CONTENT_URI_SYNC_OUT_ADDS, null, "bookdna=?", new String[]{Integer.toString(0)}, null);
        } catch (Exception e) {
            Log.e(TAG, "BOOKMARK_PROVIDER query Exception!!!!!!!!!!!!!!!!", e);
        }
        if (c == null) {
            return null;
        } else if (c.getCount() == 0) {
            c.close();
            return null;
        }
        // Adds the pending row count to the shared usage statistics before any items are built.
        LocalyticsUtils.getInstance().syncData.ugcCount = LocalyticsUtils.getInstance().syncData.ugcCount + c.getCount();
        List<Builder> items = new ArrayList<Builder>(c.getCount());
        // Column indexes are looked up once, before the loop. getColumnIndex returns -1 for a
        // column the cursor lacks.
        int offset_rmsdk_col = c.getColumnIndex("offsetrmsdk");
        int ean_col = c.getColumnIndex("ean");
        int last_updated_col = c.getColumnIndex("lastupdated");
        int snippet_col = c.getColumnIndex("snippet");
        int page_number_col=c.getColumnIndex("pagenumber");
        int luid_col = c.getColumnIndex("luid");
        int profileid_col = c.getColumnIndex("profileId");
        if (c.moveToFirst()) {
            do {
                // lastupdated is read as a string and parsed with Long.valueOf, which throws
                // NumberFormatException on a null or non-numeric value. The other fields may be
                // null, and createBookmarkItem leaves those unset.
                ByteString data = createBookmarkItem(c.getString(ean_col), c.getString(offset_rmsdk_col), Long.valueOf(c.getString(last_updated_col)), c.getString(snippet_col),c.getString(page_number_col));
                Builder item = SyncItem.newBuilder();
                item.setLuid(c.getString(luid_col));
                item.setProfileId(c.getLong(profileid_col));
                item.setData(data);
                items.add(item);
            }while (c.moveToNext());
        }
        c.close();
        if (D.D) Log.d(TAG, "gatherOutgoingAdds: items size = " + items.size());
        return items;
    }

    /**
     * Always returns null, so bookmarks are only ever sent as adds or deletes.
     */
    public List<Builder> gatherOutgoingUpdates() {
        return null;
    }

    /**
     * Follows the same null-returning rules as gatherOutgoingAdds, but each item carries only its
     * luid and no data payload.
     */
    public List<Builder> gatherOutgoingDeletes() {
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.e(TAG, "gatherOutgoingDeletes:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return null;
        }
        if (D.D) Log.d(TAG, " BookmarkSyncAdapter.gatherOutgoingDeletes() #####");
        Cursor c = null;
        try {
            c = cr.query(Bookmarks.CONTENT_URI_SYNC_OUT_DELETES, null, "bookdna=?", new String[]{Integer.toString(0)}, null);
        } catch (Exception e) {
            Log.e(TAG, "BOOKMARK_PROVIDER query Exception!!!!!!!!!!!!!!!!", e);
        }
        if (c == null) {
            return null;
        } else if (c.getCount() == 0) {
            c.close();
            return null;
        }
        LocalyticsUtils.getInstance().syncData.ugcCount = LocalyticsUtils.getInstance().syncData.ugcCount + c.getCount();
        List<Builder> items = new ArrayList<Builder>(c.getCount());
        int luid_col = c.getColumnIndex("luid");
        if (c.moveToFirst()) {
            do {
                Builder item = SyncItem.newBuilder();
                item.setLuid(c.getString(luid_col));
                items.add(item);
            }while (c.moveToNext());
        }
        c.close();
        if (D.D) Log.d(TAG, "gatherOutgoingDeletes: items size = " + items.size());
        return items;
    }

    /**
     * Passing no selection deletes every bookmark row behind SYNC_IN. Any exception is logged and
     * swallowed, so callers get no sign of failure.
     */
    public void removeAllLocalData() {
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.e(TAG, "removeAllLocalData:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return;
        }
        if (D.D) Log.d(TAG, " BookmarkSyncAdapter.removeAllLocalData() #####");
        try {
            cr.delete(Bookmarks.CONTENT_URI_SYNC_IN, null, null);
        } catch (Exception e) {
            Log.e(TAG, "## nn removeAllLocalData() failed", e);
        }
    }

    /**
     * Runs the base class duplicate clean-up only when upgrading from a version below 6. For
     * example, going from 5 to 7 removes duplicates, while going from 6 to 7 does nothing.
     */
    public void onSoftwareUpdate(int softwareVersion, int oldVersion) {
        if (D.D) {
            Log.d(TAG, "onSoftwareUpdate called: new version = " + softwareVersion + " oldVersion = " + oldVersion);
        }
        if (oldVersion < 6) {
            if (D.D) Log.d(TAG, "onSoftwareUpdate: removing duplicate rows as oldVersion < 6");
            int rows = super.removeDuplicateRows();
            if (D.D) Log.d(TAG, "onSoftwareUpdate: deleted rows = " + rows);
        }
    }

    /**
     * Deletes every SYNC_IN row whose profileId matches, with the id passed as a string selection
     * argument.
     */
    public void deleteProfileData(long profileId) {
        ContentResolver cr = getContentResolver();
        int rows = cr.delete(Bookmarks.CONTENT_URI_SYNC_IN, "profileId=?", new String[] { String.valueOf(profileId) });
        if (D.D) Log.d(TAG, "deleteProfileData: deleted = " + rows);
    }
    
    /**
     * The URI the base class uses for acknowledgement handling.
     */
    protected Uri getSyncAckUri() {
        return Bookmarks.CONTENT_URI_SYNC_ACK;
    }

    /**
     * The column the base class uses to identify individual rows.
     */
    protected String getColumnForIdentifyingRows() {
        return "_id";
    }

    /**
     * Together with the luid column below, supplies the base class with what it needs to find rows
     * that share a luid.
     */
    protected Uri getContentUriForFindingDuplicateRows() {
        return Bookmarks.CONTENT_URI_DUPLICATE_ROWS_WITH_SAME_LUID;
    }

    protected String getColumnForFindingDuplicateRows() {
        return "luid";
    }

    /**
     * Serializes one outgoing bookmark. The id is always -1, and null arguments leave their fields
     * unset, so hasX reports false on the receiving side. lastupdated fills both created and
     * modified.
     */
    private ByteString createBookmarkItem(String ean, String offset_rmsdk, Long last_updated, String snippet, String page_number) {
        BookMarkV1.Builder item = BookMarkV1.newBuilder();
        item.setId(-1L);
        if (ean != null) {
            item.setEan(ean);
        }
        if (offset_rmsdk != null) {
            item.setStartAbsRmsdk(offset_rmsdk);
        }
        if (last_updated != null) {
            item.setCreated(last_updated);
            item.setModified(last_updated);
        }
        if (snippet != null) {
            item.setSnippet(snippet);
        }
        if (page_number!= null) {
            item.setPageNumber(page_number);
        }
        return item.build().toByteString(); 
    }

    /**
     * Returns null when the payload fails to parse, and callers treat that as a per-item
     * processing error.
     */
    private ContentValues getBookmarkItemValues(SyncGPB.SyncItem item) {
        ContentValues values = null;
        try {
            SyncGPB.BookMarkV1 annotationData = BookMarkV1.parseFrom(item.getData());
            long profileId = item.getProfileId();
            // A profile id of 0 is replaced with the primary profile id from the sync manager.
            if (profileId == 0) {
                Log.e(TAG, "getAnnotationItemValues profileId value is 0");
                profileId = getSyncManager().getPrimaryProfileId();
                if (D.D) Log.d(TAG, "getAnnotationItemValues: assigning annotation for ean = " + annotationData.getEan() + " to primary profile: " + profileId);
            }
            values = new ContentValues();
            // bookdna 0 keeps incoming rows inside the set that gatherOutgoingAdds and
            // gatherOutgoingDeletes query.
            values.put("bookdna", Integer.valueOf(0));
            values.put("luid", item.getLuid());
            values.put("profileId", Long.valueOf(profileId));
            // Missing fields get defaults: ean becomes "UNKNOWN", offset becomes "0", lastupdated
            // becomes 0, and snippet and page number become empty strings.
            values.put("ean", annotationData.hasEan() ? annotationData.getEan() : "UNKNOWN");
            values.put("offsetrmsdk", annotationData.hasStartAbsRmsdk() ? annotationData.getStartAbsRmsdk() : "0");
            // lastupdated is taken from modified, so an incoming created value is not stored.
            values.put("lastupdated", Long.valueOf(annotationData.hasModified() ? annotationData.getModified() : 0L));
            values.put("snippet", annotationData.hasSnippet() ? annotationData.getSnippet() : "");
            values.put("pagenumber", annotationData.hasPageNumber()? annotationData.getPageNumber():"");
        } catch (InvalidProtocolBufferException e) {
            Log.e(TAG, "ERROR PARSING BOOKMARK !!!!!!!!", e);
        }
        return values;
    }
}
