/*
 * Converts annotation rows between the local Annotations content provider and protobuf SyncItems
 * for the ANNOTATION sync category. Incoming adds, updates, conflicts and deletes are written
 * through CONTENT_URI_SYNC_IN, and each item's payload is decoded by getAnnotationItemValues.
 * Outgoing adds, updates and deletes are read from the SYNC_OUT URIs, limited to rows whose
 * bookdna is 0, and their payloads are encoded by createAnnotationItem. Almost every entry point
 * first fetches the ContentResolver and gives up with false, null or a bare return when it is
 * absent. Once an incoming batch stores or removes at least one row, the sync manager is told the
 * category is synced.
 */
package com.bn.nook.cloud.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bn.gpb.sync.SyncGPB;
import com.bn.gpb.sync.SyncGPB.AnnotationPostitionV1;
import com.bn.gpb.sync.SyncGPB.AnnotationV1;
import com.bn.gpb.sync.SyncGPB.SyncAction;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.gpb.sync.SyncGPB.SyncItem;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.db.Annotations;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sync adapter for annotations: the overrides below supply the ack URI and the duplicate-row
 * lookup settings the base class asks for.
 */
public class AnnotationSyncAdapter extends SyncAdapter {

    private final static String TAG = "AnnotationSyncAdapter";
    
    /**
     * Binds this adapter to the ANNOTATION category so the sync manager routes only annotation
     * items here.
     */
    public AnnotationSyncAdapter(SyncManagerIface syncManager) {
        super(SyncCategoryType.ANNOTATION, syncManager);
    }

    /**
     * Decodes every add and writes the decoded rows in one bulk insert, falling back to single
     * inserts when the count comes back short. Items that fail to decode are reported and skipped
     * rather than aborting the batch, so the method returns false only when there is no resolver.
     */
    @Override
    protected boolean processIncomingAdds(List<SyncItem> adds, boolean initialSync) {
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            if (D.D) Log.e(TAG, "processIncomingAdds cr is null");
            return false;
        }
        // The array is sized for every add, but only successfully decoded items are packed at the
        // front. For example, with three adds where the middle one fails, values holds [cv0, cv2,
        // null] and valuesSize is 2.
        ContentValues[] values = new ContentValues[adds.size()];
        if (D.D) Log.d(TAG, "processIncomingAdds size: " + adds.size());
        int valuesSize = 0;
        for (SyncItem item : adds) {
            String luid = item.getLuid();
            ContentValues cv = getAnnotationItemValues(item);
            if (D.D) Log.d(TAG, "processIncomingAdds " + cv);
            if (cv == null) {
                if (D.D) Log.e(TAG, "processIncomingAdds could not get values from item " + luid);
                reportLuidProcessingError(luid, SyncAction.ADD);
            } else {
                values[valuesSize++] = cv;
            }
        }
        if (valuesSize > 0) {
            // Arrays.copyOf trims the trailing unused slots so bulkInsert receives only real rows,
            // two in the example above.
            int inserted = cr.bulkInsert(Annotations.CONTENT_URI_SYNC_IN, Arrays.copyOf(values, valuesSize));
            // A short count sends every collected row through individual inserts. The counter is
            // reset so that it reflects only that second pass.
            if (valuesSize != inserted) {
                if (D.D) Log.e(TAG, "processIncomingAdds: bulk insert returned value different from count=" + valuesSize + " inserted=" + 0);
                
                if (D.D) Log.d(TAG, "processIncomingAdds: going to try and add one at a time since bulk insert failed");
                
                inserted = 0;
                for (int i = 0; i < valuesSize; i++) {
                    Uri uri = cr.insert(Annotations.CONTENT_URI_SYNC_IN, values[i]);
                    // A null Uri means the provider rejected the row. The luid is read back from
                    // the ContentValues because the SyncItem is no longer at hand, so this depends
                    // on getAnnotationItemValues always putting "luid".
                    if (uri == null) {
                        String luid = values[i].getAsString("luid");
                        if (D.D) Log.e(TAG, "processIncomingAdds:  insert returned null uri for luid=" + luid);
                        reportLuidProcessingError(luid, SyncAction.ADD);
                    } else {
                        inserted++;
                    }
                }
            }            
            // The category is marked synced only if something was stored. An empty list, or one
            // where every row failed, leaves it untouched.
            if (inserted > 0) {
                if (D.D) Log.d(TAG, "processIncomingAdds inserted=" + inserted + " setting category synced");
                getSyncManager().setCategorySynced(SyncCategoryType.ANNOTATION.getNumber());
            }
        }
        return true;
    }

    /**
     * Applies each update by luid and inserts the row instead when no local row matched, so an
     * update for an unknown annotation still lands. Decode failures are reported as UPDATE, while
     * a failed fallback insert is reported as ADD.
     */
    @Override
    protected boolean processIncomingUpdates(List<SyncItem> updates, boolean initialSync) {
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            if (D.D) Log.e(TAG, "processIncomingUpdates cr is null");
            return false;
        }
        if (D.D) Log.d(TAG, "processIncomingUpdates size: " + updates.size());
        int updated = 0;
        for (SyncItem item : updates) {
            ContentValues cv = getAnnotationItemValues(item);
            String luid = item.getLuid();
            if (cv == null) {
                if (D.D) Log.e(TAG, "processIncomingUpdates Could not get values from item: " + luid + " !!!!!!!!!!!!!!!");
                reportLuidProcessingError(luid, SyncAction.UPDATE);
                continue;
            }
            // The luid is bound as a selection argument, so its text is never spliced into the
            // SQL.
            int rows = cr.update(Annotations.CONTENT_URI_SYNC_IN, cv, "luid=?", new String[] { luid });
            // Zero rows means no local row carries this luid, which is the case the insert
            // fallback covers.
            if (rows <= 0) {
                if (D.D) Log.e(TAG, "processIncomingUpdates update failed for luid = " + luid);
                
                //now going to try and add it if it does not exist
                if (D.D) Log.d(TAG, "processIncomingUpdates going to try and add item since update failed");
                Uri uri = cr.insert(Annotations.CONTENT_URI_SYNC_IN, cv);
                if (uri == null) {
                    if (D.D) Log.e(TAG, "processIncomingUpdates: reporting error for item as update and add both failed: " + luid);
                    reportLuidProcessingError(luid, SyncAction.ADD);
                    continue;
                }
                if (D.D) Log.d(TAG, "processIncomingUpdates item inserted after update failed: luid = " + luid);
            }
            // Reached both when the update matched and when the fallback insert succeeded, so both
            // count towards marking the category synced.
            updated++;
        }
        if (updated > 0) {
            if (D.D) Log.d(TAG, "processIncomingUpdates updated = " + updated + " setting category synced");
            getSyncManager().setCategorySynced(SyncCategoryType.ANNOTATION.getNumber());
        }
        return true;
    }

    /**
     * Deletes each incoming luid from the sync-in table. A luid that matches no row is only
     * logged, not reported as a processing error, and does not count towards the synced flag.
     */
    @Override
    protected boolean processIncomingDeletes(List<SyncItem> deletes, boolean initialSync) {
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            if (D.D) Log.e(TAG, "processIncomingDeletes cr is null");
            return false;
        }
        if (D.D) Log.d(TAG, "processIncomingDeletes size: " + deletes.size());
        int deleted = 0;
        for (SyncItem item : deletes) {
            int rows = cr.delete(Annotations.CONTENT_URI_SYNC_IN, "luid=?", new String[] { item.getLuid() });
            if (rows <= 0) {
                if (D.D) Log.e(TAG, "processIncomingDeletes delete failed for luid = " + item.getLuid());
            } else {
                deleted++;
            }
        }
        if (deleted > 0) {
            if (D.D) Log.d(TAG, "processIncomingDeletes deleted=" + deleted + " setting category synced");
            getSyncManager().setCategorySynced(SyncCategoryType.ANNOTATION.getNumber());
        }
        return true;
    }

    /**
     * The server's copy wins a conflict: it goes through the update path, including that path's
     * insert fallback and error reporting.
     */
    @Override
    protected boolean processIncomingConflicts(List<SyncItem> conflicts, boolean initialSync) {
        //lets just place the value attached to the item in the table which will overwrite what is locally stored
        return processIncomingUpdates(conflicts, initialSync);
    }

    /**
     * For each acknowledged delete, removes the matching luid rows through the ack URI. A luid
     * with no matching row is only logged, and nothing is returned to the caller.
     */
    @Override
    public void processDeleteAcks(List<String> deleteLuids) {
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            if (D.D) Log.e(TAG, "processDeleteAcks cr is null");
            return;
        }
        if (D.D) Log.d(TAG, "processDeleteAcks size: " + deleteLuids.size());
        for (String luid : deleteLuids) {
            int rows = cr.delete(Annotations.CONTENT_URI_SYNC_ACK, "luid=?", new String[] { luid });
            if (rows <= 0) {
                if (D.D) Log.e(TAG, "processDeleteAcks delete failed for luid = " + luid);
            }
        }
    }

    /**
     * Conflict acks are handed to the inherited processSuccessAcks unchanged.
     */
    @Override
    public void processConflictAcks(List<String> conflictLuids) {
        //will process conflict acks the same as success acks
        processSuccessAcks(conflictLuids);
    }
    
    /**
     * Collects locally added annotations with bookdna 0 as SyncItem builders. It returns null, not
     * an empty list, when there is no resolver, no cursor or no rows, so callers must treat null
     * as nothing to send.
     */
    @Override
    public List<SyncItem.Builder> gatherOutgoingAdds() {
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            if (D.D) Log.e(TAG, "gatherOutgoingAdds cr is null");
            return null;
        }
        if (D.D) Log.d(TAG, "gatherOutgoingAdds");
        String where = "bookdna=?";
        String[] whereArgs = { Integer.toString(0) };
        Cursor cursor = cr.query(Annotations.CONTENT_URI_SYNC_OUT_ADDS, null, where, whereArgs, null);
        if (cursor == null) return null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        // The shared ugcCount usage counter grows by the number of outgoing rows before any item
        // is built.
        LocalyticsUtils.getInstance().syncData.ugcCount += cursor.getCount();
        List<SyncItem.Builder> items = new ArrayList<SyncItem.Builder>(cursor.getCount());
        // Column indexes are looked up once, outside the row loop. A column absent from the
        // projection yields -1 from getColumnIndex.
        int startLocationIndex = cursor.getColumnIndex("startlocation");
        int enLocationIndex = cursor.getColumnIndex("enlocation");
        int eanIndex = cursor.getColumnIndex("ean");
        int lastUpdatedIndex = cursor.getColumnIndex("lastupdated");
        int colorIndex = cursor.getColumnIndex("color");
        int hasNoteIndex = cursor.getColumnIndex("hasNote");
        int highlightTextIndex = cursor.getColumnIndex("highlighttext");
        int noteIndex = cursor.getColumnIndex("note");
        int pageNumberIndex = cursor.getColumnIndex("pagenumber");
        int timeStampIndex = cursor.getColumnIndex("timestamp");
        int luidIndex = cursor.getColumnIndex("luid");
		int profileIdIndex = cursor.getColumnIndex("profileId");
        if (cursor.moveToFirst()) {
            do {
                // The lastupdated column must hold a decimal number, because Long.valueOf throws
                // NumberFormatException on null or non-numeric text. The startlocation and
                // enlocation columns must be non-null, since createAnnotationItem sets them
                // without a null check.
                ByteString data = createAnnotationItem(cursor.getString(eanIndex),
                                                    cursor.getString(startLocationIndex),
                                                    cursor.getString(enLocationIndex),
                                                    cursor.getString(noteIndex),
                                                    cursor.getString(highlightTextIndex),
                                                    cursor.getString(pageNumberIndex),
                                                    cursor.getString(timeStampIndex),
                                                    cursor.getString(hasNoteIndex),
                                                    cursor.getString(colorIndex),
                                                    Long.valueOf(cursor.getString(lastUpdatedIndex)));
                // Builders are returned unbuilt so the caller can still set further fields before
                // sending.
                SyncItem.Builder item = SyncItem.newBuilder();
                item.setLuid(cursor.getString(luidIndex));
                item.setProfileId(cursor.getLong(profileIdIndex));
                item.setData(data);
                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (D.D) Log.d(TAG, "gatherOutgoingAdds() size:" + items.size());
        return items;
    }

    /**
     * Same row-to-item conversion as gatherOutgoingAdds, but over the updates URI. Here a provider
     * exception during the query is caught and turned into a null result.
     */
    @Override
    public List<SyncItem.Builder> gatherOutgoingUpdates() {
        if (D.D) Log.d(TAG, "gatherOutgoingUpdates()");
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            if (D.D) Log.e(TAG, "gatherOutgoingUpdates cr is null");
            return null;
        }
        Cursor cursor = null;
        try {
            // The bookdna filter is written inline as a literal rather than bound through
            // selection arguments as in the adds and deletes queries.
            cursor = cr.query(Annotations.CONTENT_URI_SYNC_OUT_UPDATES, null, "bookdna == 0", null, null);
        } catch (Exception e) {
            if (D.D) Log.e(TAG, "gatherOutgoingUpdates failed", e);
        }
        if (cursor == null) return null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        LocalyticsUtils.getInstance().syncData.ugcCount += cursor.getCount();
        List<SyncItem.Builder> items = new ArrayList<SyncItem.Builder>(cursor.getCount());
        int startLocationIndex = cursor.getColumnIndex("startlocation");
        int enLocationIndex = cursor.getColumnIndex("enlocation");
        int eanIndex = cursor.getColumnIndex("ean");
        int lastUpdatedIndex = cursor.getColumnIndex("lastupdated");
        int colorIndex = cursor.getColumnIndex("color");
        int hasNoteIndex = cursor.getColumnIndex("hasNote");
        int highlightTextIndex = cursor.getColumnIndex("highlighttext");
        int noteIndex = cursor.getColumnIndex("note");
        int pageNumberIndex = cursor.getColumnIndex("pagenumber");
        int timeStampIndex = cursor.getColumnIndex("timestamp");
        int luidIndex = cursor.getColumnIndex("luid");
		int profileIdIndex = cursor.getColumnIndex("profileId");
        if (cursor.moveToFirst()) {
            do {
                ByteString data = createAnnotationItem(cursor.getString(eanIndex),
                                                    cursor.getString(startLocationIndex),
                                                    cursor.getString(enLocationIndex),
                                                    cursor.getString(noteIndex),
                                                    cursor.getString(highlightTextIndex),
                                                    cursor.getString(pageNumberIndex),
                                                    cursor.getString(timeStampIndex),
                                                    cursor.getString(hasNoteIndex),
                                                    cursor.getString(colorIndex),
                                                    Long.valueOf(cursor.getString(lastUpdatedIndex)));
                SyncItem.Builder item = SyncItem.newBuilder();
                item.setLuid(cursor.getString(luidIndex));
                item.setProfileId(cursor.getLong(profileIdIndex));
                item.setData(data);
                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (D.D) Log.d(TAG, "gatherOutgoingUpdates() size:" + items.size());
        return items;
    }

    /**
     * Collects local deletions with bookdna 0. Only the luid is sent, because the server needs
     * nothing more to remove the item.
     */
    @Override
    public List<SyncItem.Builder> gatherOutgoingDeletes() {
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            if (D.D) Log.e(TAG, "gatherOutgoingDeletes: cr is null");
            return null;
        }
        if (D.D) Log.d(TAG, "gatherOutgoingDeletes");
        String where = "bookdna=?";
        String[] whereArgs = { Integer.toString(0) };
        Cursor cursor = null;
        try {
            cursor = cr.query(Annotations.CONTENT_URI_SYNC_OUT_DELETES, null, where, whereArgs, null);
        } catch (Exception e) {
            if (D.D) Log.e(TAG, "gatherOutgoingDeletes query exception", e);
        }
        if (cursor == null) return null;
        // The counter is increased before the empty check, which is harmless because an empty
        // cursor adds zero.
        LocalyticsUtils.getInstance().syncData.ugcCount += cursor.getCount();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        List<SyncItem.Builder> items = new ArrayList<SyncItem.Builder>(cursor.getCount());
        int luidIndex = cursor.getColumnIndex("luid");
        if (cursor.moveToFirst()) {
            do {
                SyncItem.Builder item = SyncItem.newBuilder();
                item.setLuid(cursor.getString(luidIndex));
                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (D.D) Log.d(TAG, "gatherOutgoingDeletes items size = " + items.size());
        return items;
    }

    /**
     * A null selection deletes every row at the sync-in URI, for all profiles.
     */
    @Override
    public void removeAllLocalData() {
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            if (D.D) Log.e(TAG, "removeAllLocalData cr is null");
            return;
        }
        if (D.D) Log.d(TAG, "removeAllLocalData");
        cr.delete(Annotations.CONTENT_URI_SYNC_IN, null, null);
    }
    
    /**
     * The duplicate cleanup runs only when upgrading from a version below 6. For example, going
     * from 5 to 7 runs it, while going from 6 to 7 does not.
     */
    @Override
    public void onSoftwareUpdate(int newVersion, int oldVersion) {
        if (D.D) Log.d(TAG, "onSoftwareUpdate new version=" + newVersion + " oldVersion=" + oldVersion);
        if (oldVersion < 6) {
            int deleted = removeDuplicateRows();
            if (D.D) Log.d(TAG, "onSoftwareUpdate deleted rows=" + deleted);
        }
    }
    
	/**
	 * Deletes only the given profile's annotations. The id is passed as its decimal string to
	 * match the profileId column.
	 */
	@Override
	public void deleteProfileData(long profileId) {
        ContentResolver cr = getContentResolver();
		// Unlike the other entry points, there is no resolver null check before this delete.
		int deleted = cr.delete(Annotations.CONTENT_URI_SYNC_IN, "profileId=?", new String[]{String.valueOf(profileId)});
		if (D.D) Log.d(TAG, "deleteProfileData deleted=" + deleted);
	}
    
    /**
     * Rows sharing one luid count as duplicates, and the _ID column below tells those rows apart.
     */
    @Override
    protected Uri getContentUriForFindingDuplicateRows() {
        return Annotations.CONTENT_URI_DUPLICATE_ROWS_WITH_SAME_LUID;
    }
    
    @Override
    protected String getColumnForFindingDuplicateRows() {
        return "luid";
    }
    
    @Override
    protected String getColumnForIdentifyingRows() {
        return BaseColumns._ID;
    }
    
    /**
     * The same acknowledgement URI is used by processDeleteAcks.
     */
    @Override
    protected Uri getSyncAckUri() {
        return Annotations.CONTENT_URI_SYNC_ACK;
    }
    
    /**
     * Encodes one annotation row as an AnnotationV1 payload. The id is always -1, and each
     * optional text field is set only when non-null, since protobuf builder setters throw
     * NullPointerException on null.
     */
    private ByteString createAnnotationItem(String eanStr, String startLocationVal, String endLocationString, String noteString,
                                       String highlightedWordsString, String pageNumberString, String timeStampString,
                                       String isNoteString, String colorString, Long createdVal) {
        if (D.D) Log.d(TAG, " AnnotationSyncAdapter.createAnnotationItem() with ean " + eanStr + " startLocation " +
                            startLocationVal + " end Location " + endLocationString + " note " + noteString +
                            " highlightText " + highlightedWordsString + " pageNumber " + pageNumberString +
                            " timeStamp " + timeStampString + " hasNote " + isNoteString + " color " + colorString +
                            " created " + createdVal);
        SyncGPB.AnnotationV1.Builder ann = 
            AnnotationV1.newBuilder();
        
		// The outgoing id is a fixed -1 for every row.
		ann.setId(-1);		
				
        if (eanStr != null) {            
            ann.setEan(eanStr);
        }
        if (noteString != null) {            
            ann.setNote(noteString);
        }
        if (highlightedWordsString != null) {            
            ann.setHighlightedText(highlightedWordsString);
        }
        if (pageNumberString != null) {            
            ann.setPageNumber(pageNumberString);
        }
        // Only the exact string "1" counts as having a note. For example, "1" gives true, while
        // "0", "true" and null all give false.
        boolean isNote = isNoteString != null && isNoteString.equals("1");
        if (D.D) Log.d(TAG, "createAnnotationItem setting note available to " + isNote);        
        if (isNote) {          
            ann.setNoteAvailable(true);
        }
        else {
            ann.setNoteAvailable(false);
        }
        if (colorString != null) {          
            ann.setColor(colorString);
        }
        // The single lastupdated value fills both created and modified, so a reader taking either
        // field gets the same time.
        if (createdVal != null) {            
            ann.setCreated(createdVal.longValue());  
            ann.setModified(createdVal.longValue());
        } else {
            if (D.D) Log.d(TAG, "timestamp is null");
        }
    
        AnnotationPostitionV1.Builder rmsdkPosition = 
            SyncGPB.AnnotationPostitionV1.newBuilder();        
        
       
        // Both offsets are set unconditionally, so both must be non-null.
        rmsdkPosition.setStartAbsOffset(startLocationVal);
        rmsdkPosition.setEndAbsOffset(endLocationString);        
        ann.setRmsdkPostion(rmsdkPosition.build());        
        return ann.build().toByteString();
        
    }
    
    /**
     * Decodes a SyncItem payload into provider ContentValues, mirroring createAnnotationItem. It
     * returns null when the bytes are not a valid AnnotationV1, and callers report that luid as an
     * error.
     */
    private ContentValues getAnnotationItemValues(SyncItem item) {
        ContentValues values = null;
		try {
			AnnotationV1 ann = AnnotationV1.parseFrom(item.getData());

			AnnotationPostitionV1 position = ann.getRmsdkPostion();

            long profileId = item.getProfileId();
            // A profileId of 0 is treated as unassigned, and the annotation is given to the sync
            // manager's primary profile.
            if (profileId == 0) {
                if (D.D) Log.e(TAG, "getAnnotationItemValues profileId value is 0");
                //assign to primary profile
                profileId = getSyncManager().getPrimaryProfileId();
                if (D.D) Log.d(TAG, "getAnnotationItemValues: assigning annotation for ean = " + ann.getEan() + " to primary profile: " + profileId);
            }
            values = new ContentValues();
            // bookdna is stored as 0, the same value the outgoing queries select on.
            values.put("bookdna", 0);
            values.put("luid", item.getLuid());
            values.put("profileId", profileId);
            // Missing fields get fixed defaults: "UNKNOWN" for ean, "0" for color and empty
            // strings for the text columns, so no stored column is left unset.
            values.put("ean", ann.hasEan() ? ann.getEan() : "UNKNOWN");
            values.put("color", ann.hasColor() ? ann.getColor() : "0");
            // Modified is preferred over created. For example, created 100 with modified 250
            // stores 250, created alone stores 100, and neither stores 0.
            long lastUpdated = 0;
            if (ann.hasModified()) {
                lastUpdated = ann.getModified();
            } else if (ann.hasCreated()) {
                lastUpdated = ann.getCreated();
            } else {
                if (D.D) Log.d(TAG, "No created / modified time stamp found for annotation item " + ann.getEan());
            }
            values.put("lastupdated", Long.valueOf(lastUpdated));
            values.put("startlocation", position.hasStartAbsOffset() ? position.getStartAbsOffset() : "");
            values.put("enlocation", position.hasEndAbsOffset() ? position.getEndAbsOffset() : "");
            values.put("note", ann.hasNote() ? ann.getNote() : "");
            // "1" is stored only when noteAvailable is present and true. An absent field or false
            // both give "0", the inverse of the "1" test in createAnnotationItem.
            values.put("hasNote", ann.hasNoteAvailable() && ann.getNoteAvailable() ? "1" : "0");
            values.put("highlighttext", ann.hasHighlightedText() ? ann.getHighlightedText() : "");
            values.put("pagenumber", ann.hasPageNumber() ? ann.getPageNumber() : "");
        } catch (InvalidProtocolBufferException e) {
            if (D.D) Log.e(TAG, "problem parsing annotation", e);
        }
        return values;
    }
}
