/*
 * Moves user shelves of the LIST sync category between the shelf tables of the content provider
 * and SyncItem messages. The gatherOutgoing methods read shelf rows and build one SyncItem per
 * shelf. Adds and updates carry a serialized ListSyncV1 with the shelf's items, while deletes
 * carry only the luid. Incoming adds, updates and conflicts all go through processIncoming, which
 * writes SHELF payloads into the sync-in tables and skips other categories. getIdForLuid maps a
 * luid to a local shelf _id, giving 0 when none is found. The ackUri field is shared state:
 * processSuccessAcks switches it between the shelf and shelf-item ack URIs, and getSyncAckUri
 * returns whichever was set last.
 */
package com.bn.nook.cloud.impl;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bn.gpb.community.CommunityList;
import com.bn.gpb.community.CommunityList.ListCategoryV1;
import com.bn.gpb.community.CommunityList.ListItemSyncV1;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.gpb.sync.SyncGPB.SyncItem;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Syncs user shelves of the LIST category between the PeldaVexStore shelf tables and SyncItem
 * messages that carry a ListSyncV1 payload.
 */
public class ListSyncAdapter extends SyncAdapter {

    private static final String TAG = ListSyncAdapter.class.getSimpleName();
    /**
     * Maps a list category to its handler service; initListSyncHandlers fills in a single WISHLIST
     * key with a null value, and only processIncoming reads the map.
     */
    private HashMap<CommunityList.ListCategoryV1, Service> m_listSyncHandlerMap = new HashMap<CommunityList.ListCategoryV1, Service>(1);

    /**
     * Returned by getSyncAckUri; it starts on the shelf ack URI, and after processSuccessAcks runs
     * it is left on the shelf-item ack URI.
     */
    private Uri ackUri = PeldaVexStore.Docs.Shelf.EXTERNAL_CONTENT_URI_SYNC_ACK;

    /**
     * Registers this adapter under the LIST category with the base class, then fills the handler
     * map before any incoming item can be processed.
     */
    public ListSyncAdapter(SyncManagerIface syncManager) {
        super(SyncCategoryType.LIST, syncManager);
        initListSyncHandlers();
    }

    /**
     * The body is empty, so local shelf rows are left untouched.
     */
    @Override
    public void removeAllLocalData() {
    }

    /**
     * Builds one SyncItem per row of the shelf out-adds view; returns null rather than an empty
     * list when the query throws, yields no cursor, or finds no rows.
     */
    @Override
    public List<SyncItem.Builder> gatherOutgoingAdds() {
        Log.d(TAG, "gatherOutgoingAdds");

        CommunityList.ListSyncV1.Builder listSyncMsg;
        ContentResolver cr = getContentResolver();
        Cursor shelfCursor =null;

        // A throwing query is only logged, and the cursor stays null, so it ends up on the same
        // no-items path as an empty result.
        try {
            shelfCursor = cr.query(PeldaVexStore.Docs.Shelf.EXTERNAL_CONTENT_URI_SYNC_OUT_ADDS, null, null, null, null);
        } catch (Throwable t){
            Log.d(TAG, "gatherOutgoingAdds: query Exception",t);
        }
        // The cursor is closed before the early return so an empty result does not leak it.
        if (shelfCursor == null || shelfCursor.getCount() == 0)
        {
            if (shelfCursor != null) {
                shelfCursor.close();
            }
            Log.d(TAG,"gatherOutgoingAdds - no items found in ADDED state");
            return null;
        }

        if (D.D) {
        Log.d(TAG,"gatherOutgoingAdds - found " + shelfCursor.getCount() + " items in ADDED state");
    }
        // The list is sized to the row count because each shelf row adds exactly one builder.
        final List<SyncItem.Builder> items = new ArrayList<SyncItem.Builder>(shelfCursor.getCount());

        if (shelfCursor.moveToFirst()) {
            do {
                listSyncMsg = CommunityList.ListSyncV1.newBuilder();
                final long id = shelfCursor.getLong(shelfCursor.getColumnIndex("_id"));
                final String shelfname = shelfCursor.getString(shelfCursor.getColumnIndex("shelf_name"));
                final int position = shelfCursor.getInt(shelfCursor.getColumnIndex("shelf_position"));
                // The local _id becomes the message id; modified time, description and metadata
                // are always sent as 0 or empty strings, and the category is always SHELF.
                listSyncMsg.setId(id);
                listSyncMsg.setName(shelfname);
                listSyncMsg.setModifiedTime(0);
                listSyncMsg.setDescription("");
                listSyncMsg.setMetaData("");
                listSyncMsg.setCategory(ListCategoryV1.SHELF);
                listSyncMsg.setPosition(position);

                // get list items
                final String itemselection = "shelf_id=" + id + " AND "
                        + "library_item_id" + " like '_____________'";

                // The selection keeps only this shelf's items whose library_item_id matches the
                // LIKE pattern; each underscore matches exactly one character, so only ids of that
                // exact length are sent.
                Cursor itemCursor = cr.query(PeldaVexStore.Docs.ShelfItem.EXTERNAL_CONTENT_URI_SYNC_OUT_ADDS, null,
                        itemselection, null, null);

                // A null item cursor still sends the shelf, just with no items.
                if (itemCursor != null) {
                    // add list items
                    if (itemCursor.getCount() > 0) {
                        // Item positions are numbered from 1 in cursor order; for example, three
                        // matching items get listpos 1, 2 and 3.
                        int listpos = 1;
                        while (itemCursor.moveToNext()) {
                            final ListItemSyncV1.Builder listItemSyncMsg = ListItemSyncV1.newBuilder();
                            final String ean = itemCursor.getString(itemCursor
                                    .getColumnIndex("library_item_id"));
                            listItemSyncMsg.setEan(ean);
                            listItemSyncMsg.setModifiedTime(0);
                            listItemSyncMsg.setDescription("");
                            listItemSyncMsg.setListpos(listpos);
                            listSyncMsg.addItems(listItemSyncMsg);
                            listpos++;
                        }
                    }
                    itemCursor.close();
                }

                // The built ListSyncV1 is serialized into the SyncItem data, while luid and
                // profileId are read from the shelf row, not from the message.
                final ByteString protoData = listSyncMsg.build().toByteString();
                final long shelfProfileId = shelfCursor.getLong(shelfCursor.getColumnIndex("profileId"));
                final SyncItem.Builder syncItem = SyncItem.newBuilder();
                syncItem.setLuid(shelfCursor.getString(shelfCursor
                        .getColumnIndex("luid")));
                syncItem.setProfileId(shelfProfileId);
                syncItem.setData(protoData);
                items.add(syncItem);
                if (D.D) {
                    Log.d(TAG,"gatherOutgoingAdds - added item with profile ID " + shelfProfileId
                            + " and name " + shelfname);
                }
            } while (shelfCursor.moveToNext());
        }

        // The cursor is closed only after every row has been turned into a builder.
        shelfCursor.close();
        return items;
    }

    /**
     * Each row of the shelf out-deletes view becomes a SyncItem with only a luid and no payload;
     * returns null when there is no resolver, the query fails, or no rows are found.
     */
    @Override
    public List<SyncItem.Builder> gatherOutgoingDeletes() {
        Log.d(TAG, "gatherOutgoingDeletes()");

        ContentResolver cr = getContentResolver();
        if(cr == null) {
            Log.d(TAG, "gatherOutgoingDeletes:  CR is null - ABORTING !");

            // without a content resolver no outgoing deletes can be gathered
            return null;
        }

        Cursor temp = null;
        try {
            // No selection is given, so the empty selection-args array has nothing to bind.
            temp = cr.query(PeldaVexStore.Docs.Shelf.EXTERNAL_CONTENT_URI_SYNC_OUT_DELETES, null,
                    null, new String[] {}, null);
        } catch (Exception exception) {
            Log.d(TAG, "query Exception!", exception);
        }
        
        if(temp == null)
        {
            return null;
        }        

        if (temp.getCount() == 0) {
            temp.close();
            return null;
        }

        final List<SyncItem.Builder> items = new ArrayList<SyncItem.Builder>(temp.getCount());
        // The luid column index is looked up once and reused for every row.
        int luid = temp.getColumnIndex("luid");

        if (temp.moveToFirst()) {
            do {
                final SyncItem.Builder syncItem = SyncItem.newBuilder();
                syncItem.setLuid(temp.getString(luid));
                items.add(syncItem);
            } while (temp.moveToNext());
        }

        if (temp != null) {
            temp.close();
        }

        if (D.D) {
            Log.d(TAG,"gatherOutgoingDeletes: items size = " + items.size());
        }

        return items;
    }

    /**
     * Same shape as gatherOutgoingAdds, but shelves come from the out-updates view and their items
     * from the ShelfItem client URI instead of the out-adds URI; it returns null when nothing is
     * found.
     */
    @Override
    public List<SyncItem.Builder> gatherOutgoingUpdates() {
        Log.d(TAG,"gatherOutgoingUpdates");

        CommunityList.ListSyncV1.Builder listSyncMsg;
        getSyncManager();

        ContentResolver cr = getContentResolver();
        Cursor shelfCursor = null;

        try {
            shelfCursor = cr.query(PeldaVexStore.Docs.Shelf.EXTERNAL_CONTENT_URI_SYNC_OUT_UPDATES, null,
                    null, null, null);
        } catch (Throwable t) {
            Log.d(TAG, "gatherOutgoingUpdates: query Exception",t);
        }

        // A failed query and an empty result both return null after the cursor is closed.
        if (shelfCursor == null || shelfCursor.getCount() == 0)
        {
            if (shelfCursor != null) {
                shelfCursor.close();
            }
            Log.d(TAG,"gatherOutgoingUpdates - no items found in UPDATE state");
            return null;
        }

        if (D.D) {
            Log.d(TAG,"gatherOutgoingUpdates - found " + shelfCursor.getCount() + " items in UPDATE state");
        }

        final List<SyncItem.Builder> items = new ArrayList<SyncItem.Builder>(shelfCursor.getCount());

        if (shelfCursor.moveToFirst()) {
            do {
                listSyncMsg = CommunityList.ListSyncV1.newBuilder();
                final long id = shelfCursor.getLong(shelfCursor.getColumnIndex("_id"));
                final String shelfname = shelfCursor.getString(shelfCursor.getColumnIndex("shelf_name"));
                final int position = shelfCursor.getInt(shelfCursor.getColumnIndex("shelf_position"));
                listSyncMsg.setId(id);
                listSyncMsg.setName(shelfname);
                listSyncMsg.setModifiedTime(0);
                listSyncMsg.setDescription("");
                listSyncMsg.setMetaData("");
                listSyncMsg.setCategory(ListCategoryV1.SHELF);
                listSyncMsg.setPosition(position);

                // get list items
                final String itemselection = "shelf_id=" + id
                        + " AND " + "library_item_id" + " like '_____________'";

                // The same item filter as for adds is used, applied to the client item URI.
                Cursor itemCursor = cr.query(PeldaVexStore.Docs.ShelfItem.EXTERNAL_CONTENT_URI_CLIENT, null,
                        itemselection, null, null);

                if (itemCursor != null)
                {
                    // add list items
                    if (itemCursor.getCount() > 0) {
                        int listpos = 1;
                        while (itemCursor.moveToNext()) {
                            final ListItemSyncV1.Builder listItemSyncMsg = ListItemSyncV1.newBuilder();
                            final String ean = itemCursor.getString(itemCursor
                                    .getColumnIndex("library_item_id"));
                            listItemSyncMsg.setEan(ean);
                            listItemSyncMsg.setModifiedTime(0);
                            listItemSyncMsg.setDescription("");
                            listItemSyncMsg.setListpos(listpos);
                            listSyncMsg.addItems(listItemSyncMsg);
                            listpos++;
                        }
                    }
                }

                // The item cursor is closed even when it had no rows.
                if (itemCursor != null) {
                    itemCursor.close();
                }

                final ByteString protoData = listSyncMsg.build().toByteString();
                final SyncItem.Builder syncItem = SyncItem.newBuilder();
                syncItem.setLuid(shelfCursor.getString(shelfCursor.getColumnIndex("luid")));
                // Unlike the adds path, the profile id is written straight from the cursor without
                // a local.
                syncItem.setProfileId(shelfCursor.getLong(shelfCursor.getColumnIndex("profileId")));
                syncItem.setData(protoData);
                items.add(syncItem);
            } while (shelfCursor.moveToNext());
        }

        shelfCursor.close();
        return items;
    }

    /**
     * Adds and updates share processIncoming; the only difference is the isAdd flag, which turns
     * on name-based duplicate merging.
     */
    @Override
    protected boolean processIncomingAdds(List<SyncItem> items, boolean bSlowSync) {
        return processIncoming(items, bSlowSync, true);
    }

    @Override
    protected boolean processIncomingUpdates(List<SyncItem> items, boolean bSlowSync) {
        return processIncoming(items, bSlowSync, false);
    }

    /**
     * For each item the payload is parsed only as a check: a parse failure prints the trace and
     * skips that item. Otherwise the local shelf id is looked up by luid, and the shelf's items
     * are deleted before the shelf itself. The method always returns true.
     */
    @Override
    protected boolean processIncomingDeletes(List<SyncItem> items, boolean bSlowSync) {
        for (SyncItem syncMessage : items) {
            try {
                // parsed only to validate the payload
                CommunityList.ListSyncV1.parseFrom(syncMessage.getData());

                // The id is 0 when no shelf has this luid; then the item delete targets shelf_id
                // 0, and the shelf delete matches only by luid.
                long listID = getIdForLuid(syncMessage.getLuid());

                if(D.D == true) {
                    Log.d(TAG," processIncomingDeletes() ListID : "+Long.toString(listID));
                }

                // delete entries from ShelfItem table
                Uri deleteUri = PeldaVexStore.Docs.ShelfItem.EXTERNAL_CONTENT_URI_SYNC_IN;
                getContext().getContentResolver().delete(deleteUri, "shelf_id" + "=?", new String[] {
                                Long.toString(listID)
                        });
                // delete the shelf
                deleteUri = PeldaVexStore.Docs.Shelf.EXTERNAL_CONTENT_URI_SYNC_IN;
                // Matching on either _id or luid removes the shelf row even when the id lookup
                // returned 0.
                getContext().getContentResolver().delete(
                        deleteUri, "_id=?" + " OR " + "luid" + "=?", new String[] {
                                Long.toString(listID), syncMessage.getLuid()
                        });
            }
            catch (InvalidProtocolBufferException ipbex) {
                ipbex.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Parses each payload and acts by category. WISHLIST only looks up its handler and logs when
     * it is null, writing nothing. SHELF writes the shelf row and replaces its items. Any other
     * category is logged and skipped. A parse failure sets the result to false, but the loop goes
     * on with the remaining items.
     */
    protected boolean processIncoming(List<SyncItem> items, boolean bSlowSync, boolean isAdd) {
        boolean success = true;
        for (SyncItem syncMessage : items) {
            try {
                CommunityList.ListSyncV1 listSyncMsg = CommunityList.ListSyncV1.parseFrom(syncMessage
                        .getData());
                CommunityList.ListCategoryV1 listCategory = listSyncMsg.getCategory();

                if(listCategory == ListCategoryV1.WISHLIST){
                    Service handler = m_listSyncHandlerMap.get(listCategory);

                    if(handler == null){
                        Log.d(TAG, "processIncomingList: WISHLIST data received: but handler is NULL!");
                    }
                }else if (listCategory == ListCategoryV1.SHELF) {
                    if(D.D)Log.d(TAG, "processIncomingList: found "+listCategory);
                    // process list item in sync table
                    Uri insertUri = PeldaVexStore.Docs.Shelf.EXTERNAL_CONTENT_URI_SYNC_IN;
                    // Only fields present in the messages are put, so an update leaves the columns
                    // of absent fields unchanged.
                    final ContentValues listValues = new ContentValues();

                    if (listSyncMsg.hasName()) {
                        listValues.put("shelf_name", listSyncMsg.getName());
                    }

                    if (listSyncMsg.hasPosition()) {
                        listValues.put("shelf_position", listSyncMsg.getPosition());
                    }

                    if (syncMessage.hasLuid()) {
                        listValues.put("luid", syncMessage.getLuid());
                    }

                    if (syncMessage.hasProfileId()) {
                        listValues.put("profileId", syncMessage.getProfileId());

                        if (D.D && listSyncMsg.hasName()) {
                            Log.d(TAG,"gatherOutgoingAdds - added item with profile ID " + syncMessage.getProfileId()
                                    + " and name " + listSyncMsg.getName());
                        }
                    }
                    boolean duplicate = false;
                    long shelfId;
                    ContentResolver cr = getContentResolver();
                    // This starts as the id of an existing shelf with the same luid (0 if none);
                    // the add path replaces it with the id of the inserted row.
                    shelfId = getIdForLuid(syncMessage.getLuid());
                    // On an add, a pending local add with the same shelf name is treated as the
                    // same shelf. Its items are parked under a temporary shelf_id and the pending
                    // shelf is deleted. The incoming shelf is then inserted, and the parked items
                    // are merged into it after the incoming items are written.
                    if (isAdd) {
                        // this is a sync add, look for a pending local shelf with the same name
                        Cursor existingRows = cr.query(PeldaVexStore.Docs.Shelf.EXTERNAL_CONTENT_URI_SYNC_OUT_ADDS,
                                null, "shelf_name=?", new String[]{listSyncMsg.getName()}, null);
                        if (existingRows != null)
                        {
                            if (existingRows.getCount() > 0) {
                                duplicate = true;
                            }
                            else {
                                duplicate = false;
                            }
                            if (D.D)
                            {
                                Log.d(TAG, "Looking for duplicates, rows found = " + existingRows.getCount());
                            }
                            if (duplicate)
                            {
                                Log.d(TAG, "duplicate row found");

                                // get the ID associated with shelf in out adds
                                existingRows.moveToFirst();
                                // Only the first matching pending shelf supplies the id whose
                                // items are parked, even though the following delete removes every
                                // pending shelf with that name.
                                long oldID = existingRows.getInt(existingRows.getColumnIndex("_id"));
                                if (D.D)
                                {
                                    Log.d(TAG, "found duplicate shelf with oldId = " + oldID);
                                }

                                // update the items associated with oldID to 1000000000

                                ContentValues shelfItemUpdate = new ContentValues();
                                //use ID 1000000000 to avoid collision with existing shelf items
                                //in the out adds/update tables in case there's a duplicate shelf of the same name
                                final long tempID = 1000000000L;
                                // Moving the items to the temporary id keeps them from being
                                // deleted along with the pending shelf, and lets them be found
                                // again after the new shelf gets its id.
                                shelfItemUpdate.put("shelf_id", tempID);
                                int result = cr.update(PeldaVexStore.Docs.ShelfItem.EXTERNAL_CONTENT_URI_SYNC_OUT_ADDS,
                                        shelfItemUpdate, "shelf_id" + "=?",
                                        new String[]{String.valueOf(oldID)});
                                if (D.D)
                                {
                                    Log.d(TAG, "set aside shelf items, updated = " + result);
                                }
                                // delete the duplicate shelf in out adds
                                result = cr.delete(PeldaVexStore.Docs.Shelf.EXTERNAL_CONTENT_URI_SYNC_OUT_ADDS,
                                        "shelf_name=?", new String[]{listSyncMsg.getName()});
                                if (D.D)
                                {
                                    Log.d(TAG, "deleted old shelf, deleted = " + result);
                                }

                            }
                            // The insert runs whether or not a duplicate was found, but only when
                            // the duplicate query returned a cursor.
                            existingRows.close();
                            Uri newItemUri = getContext().getContentResolver().insert(insertUri, listValues);
                            // parseId reads the numeric id from the end of the URI returned by
                            // insert, and that id becomes the shelf_id of the incoming items.
                            shelfId = ContentUris.parseId(newItemUri);
                            if (D.D) {
                                Log.d(TAG, "Inserted shelf Uri " + newItemUri);
                            }
                        }
                    }
                    else {
                        // this is a sync update, only an existing row with the same luid is changed
                        int count = getContext().getContentResolver().update(insertUri, listValues,
                                "luid" + "=?",
                                new String[]{syncMessage.getLuid()});
                        if (D.D) {
                            Log.d(TAG, "Updated rows " + count);
                        }
                    }

                    // delete corresponding items in the sync in table
                    Uri deleteUri = PeldaVexStore.Docs.ShelfItem.EXTERNAL_CONTENT_URI_SYNC_IN;
                    // The shelf's items are replaced rather than merged. Item rows for this
                    // shelf_id whose library_item_id is at most 13 characters are deleted first,
                    // while rows with longer ids survive. The message's items are then bulk
                    // inserted.
                    getContext().getContentResolver().delete(deleteUri, "shelf_id" + "=? AND LENGTH(library_item_id) <= 13", new String[] {
                            Long.toString(shelfId)
                    });

                    // The array has one slot per message item, and the loop below fills each slot
                    // once, so bulkInsert sees no null entries.
                    final int count = listSyncMsg.getItemsCount();

                    ContentValues[] contentValues = new ContentValues[count];

                    // process associated list items in sync crud table
                    int idx = 0;
                    double tstart = java.lang.System.currentTimeMillis();
                    for (ListItemSyncV1 listItem : listSyncMsg.getItemsList()) {
                        final ContentValues itemValues = new ContentValues();

                        // shelf_id is set only when the message carries an id, and its value is
                        // the local shelfId, not the id from the message.
                        if (listSyncMsg.hasId()) {
                            itemValues.put("shelf_id", shelfId);
                        }

                        if (listItem.hasEan()) {
                            itemValues.put("library_item_id", listItem.getEan());
                        }

                        // Every item row gets the shelf's luid, so item acks can be matched by the
                        // same luid as the shelf.
                        if (syncMessage.hasLuid()) {
                            itemValues.put("luid", syncMessage.getLuid());
                        }
                        contentValues[idx++] = itemValues;

                    }
                    // The items go to the ShelfItem sync-in URI, since deleteUri is reused here as
                    // the insert target.
                    getContentResolver().bulkInsert(deleteUri, contentValues);
                    Log.d(TAG, (" sync spend = " + (java.lang.System.currentTimeMillis() - tstart)) + " count = " + listSyncMsg.getItemsCount());
                    // This finishes a duplicate merge. Parked items whose library_item_id is
                    // already on the new shelf are deleted, the rest are moved to the new shelfId,
                    // and the shelf row is touched with an empty update. For example, a pending
                    // shelf with A and B merged with an incoming B and C ends with A, B and C.
                    if (isAdd && duplicate)
                    {

                        String selection = "shelf_id=? AND library_item_id IN (select library_item_id"
                                + " from shelf_item where shelf_id=?)";

                        // delete the redundant shelf items associated with the previous shelfOutAdds item
                        int result = cr.delete(deleteUri,
                                selection, new String[] {Long.toString(1000000000L), Long.toString(shelfId)});
                        if (D.D)
                        {
                            Log.d(TAG, "deleted redundant shelf items, deleted = " + result);
                        }
                        // reassign remaining shelf items
                        ContentValues shelfItemUpdate = new ContentValues();
                        shelfItemUpdate.put("shelf_id", shelfId);
                        result = cr.update(PeldaVexStore.Docs.ShelfItem.EXTERNAL_CONTENT_URI_CLIENT, shelfItemUpdate,
                                "shelf_id" + "=?", new String[]{String.valueOf(1000000000L)});
                        if (D.D)
                        {
                            Log.d(TAG, "reassigned shelf items, updated = " + result);
                        }
                        // mark the shelf as modified
                        result = cr.update(PeldaVexStore.Docs.Shelf.EXTERNAL_CONTENT_URI_CLIENT,
                                new ContentValues(),
                                "_id" + "=?", new String[]{String.valueOf(shelfId)});
                        if (D.D)
                        {
                            Log.d(TAG, "marked shelf as modified, result = " + result);
                        }
                    }
                } else {
                    if (D.D) {
                        Log.d(TAG, "processIncomingList: unexpected list category data received: " + listCategory);
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The error is logged with its luid, and the method's result becomes false, but
                // later items are still processed.
                Log.d(TAG, "processIncomingUpdates failed for luid: " + syncMessage.getLuid(), e);
                e.printStackTrace();
                success = false;
            }
        }
        return success;
    }

    /**
     * Conflicting items are applied exactly as incoming updates, with no separate resolution.
     */
    @Override
    protected boolean processIncomingConflicts(List<SyncItem> items, boolean bSlowSync) {
        if(D.D == true) {
            Log.d(TAG," processIncomingConflicts() List : "+items.size());
        }
        return processIncomingUpdates(items, bSlowSync);
    }

    /**
     * Each acknowledged luid deletes matching rows through the shelf ack URI only; shelf-item rows
     * are not touched here.
     */
    @Override
    protected void processDeleteAcks(List<String> luids) {
        if(D.D == true) {
            Log.d(TAG," processDeleteAcks() List : "+luids.size());
        }

        for (String luid : luids) {
            Uri deleteUri = PeldaVexStore.Docs.Shelf.EXTERNAL_CONTENT_URI_SYNC_ACK;
            getContext().getContentResolver().delete(deleteUri, "luid" + "=?", new String[] {
                luid
            });
        }
    }

    /**
     * Conflict acks are handled the same way as success acks, so both the shelf and shelf-item ack
     * passes run.
     */
    @Override
    public void processConflictAcks(List<String> luids) {
        if(D.D == true) {
            Log.d(TAG," processConflictAcks() List : "+luids.size());
        }
        processSuccessAcks(luids);

    }

    /**
     * Returns whichever ack URI processSuccessAcks set last; before its first call this is the
     * shelf ack URI.
     */
    @Override
    protected Uri getSyncAckUri() {
        return ackUri;
    }

    /**
     * Only WISHLIST gets a key, with a null handler, so its lookup in processIncoming always
     * yields null and only a log line follows.
     */
    private void initListSyncHandlers() {
        // slot for a handler of WISHLIST category sync data; none is registered
        m_listSyncHandlerMap.put(CommunityList.ListCategoryV1.WISHLIST, null);
    }

    /**
     * Runs the base success-ack handling twice with the same luids: first with ackUri set to the
     * shelf ack URI, then to the shelf-item ack URI. It returns the sum of both counts; for
     * example, 2 shelf rows and 5 item rows give 7. ackUri must be set before each super call,
     * because getSyncAckUri returns it.
     */
    @Override
    protected int processSuccessAcks(List<String> luids) {

        if(D.D == true) {
            Log.d(TAG," processSuccessAcks() List : "+luids.size());
        }

        ackUri = PeldaVexStore.Docs.Shelf.EXTERNAL_CONTENT_URI_SYNC_ACK;
        int totalUpdatedShelf = super.processSuccessAcks(luids);
        if(D.D == true) {
            Log.d(TAG," shelf updated success acks "+totalUpdatedShelf);
        }

        ackUri = PeldaVexStore.Docs.ShelfItem.EXTERNAL_CONTENT_URI_SYNC_ACK;
        int totalUpdatedShelfItems = super.processSuccessAcks(luids);
        if(D.D == true) {
            Log.d(TAG," shelf items updated success acks "+totalUpdatedShelfItems);
        }
        return totalUpdatedShelf + totalUpdatedShelfItems;
    }

    /**
     * Resolves a luid to the _id of the first shelf row with that luid. It returns 0 when the
     * cursor is null or empty, and callers use 0 as "not found".
     */
    private long getIdForLuid(String luid) {
        ContentResolver cr = getContentResolver();
        Cursor existingRows = cr.query(PeldaVexStore.Docs.Shelf.EXTERNAL_CONTENT_URI,
                null, "luid=?", new String[]{luid}, null);
        long shelfId;
        if (existingRows != null) {
            if (existingRows.moveToFirst()) {
                shelfId = existingRows.getLong(existingRows.getColumnIndex("_id"));
            } else {
                shelfId = 0;
            }
            existingRows.close();
        } else {
            shelfId = 0;
        }
        return shelfId;
    }
}
