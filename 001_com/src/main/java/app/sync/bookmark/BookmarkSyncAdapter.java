/*
 * Bridges the bookmark content provider and the protobuf sync protocol for the bookmark category.
 * Outgoing, it reads added or deleted rows whose bookdna is 0 or 1 and wraps them as SyncItem
 * builders, serializing each added row into a BookMarkV1 payload. Incoming, it parses BookMarkV1
 * payloads back into provider rows through toContentValues and applies them as inserts, updates or
 * deletes keyed by luid, marking items it cannot store as failed. Every provider operation first
 * fetches a ContentResolver from the inherited handler, except deleteProfileData, and most methods
 * stop early when none is available.
 */
package app.sync.bookmark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.cloud.iface.Log;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.usage.AnalyticsManager;

import app.config.AppConfig;
import app.provider.BookmarkContract;
import app.sync2.CategorySyncHandler;
import app.sync2.SyncDataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync handler registered for SyncCategoryType.BOOKMARK; the getter overrides below give the
 * inherited handler this category's URIs and the names of its row id and luid columns.
 */
public class BookmarkSyncAdapter extends CategorySyncHandler
{
    @Override
    protected Uri getDeleteAckUri() {
        return BookmarkContract.DELETE_ACK_URI;
    }

    @Override
    protected String getIdColumn() {
        return "_id";
    }

    @Override
    protected Uri getItemUri() {
        return BookmarkContract.ITEM_URI;
    }

    @Override
    protected String getLuidColumn() {
        return "luid";
    }

    public BookmarkSyncAdapter( SyncDataStore dataStore ) {
        super( SyncGPB.SyncCategoryType.BOOKMARK, dataStore );
    }

    /**
     * Runs the inherited duplicate-row cleanup only when upgrading from a version below 6, for
     * example from 5 to 7, but not from 6 to 7; any other version pair does nothing.
     */
    @Override
    public void onSoftwareUpdate( int version, int oldVersion ) {
        if ( AppConfig.debug ) {
            Log.d( "BookmarkSyncAdapter", "onSoftwareUpdate called: new version = " + version + " oldVersion = " + oldVersion );
        }
        if ( oldVersion < 6 ) {
            if ( AppConfig.debug ) {
                Log.d( "BookmarkSyncAdapter", "onSoftwareUpdate: removing duplicate rows as oldVersion < 6" );
            }
            int deleteCount = super.removeDuplicateRows();
            if ( AppConfig.debug ) {
                Log.d( "BookmarkSyncAdapter", "onSoftwareUpdate: deleted rows = " + deleteCount );
            }
        }
    }

    /**
     * Passes the acknowledged luids unchanged to the inherited acknowledgeDeletes.
     */
    @Override
    public void onDeleteAcks( List<String> luids ) {
        acknowledgeDeletes( luids );
    }

    /**
     * Removes each acknowledged luid from the delete-acknowledgement URI one row at a time, so one
     * failed delete is logged and the rest of the list still runs; nothing is returned to report
     * failures.
     */
    @Override
    public void deleteAcknowledged( List<String> luids ) {
        ContentResolver cr = getContentResolver();
        if ( cr == null ) {
            Log.e( "BookmarkSyncAdapter", "processDeleteAcks:  CR is null - ABORTING !!!!!!!!!!!!!!!" );
            return;
        }
        if ( AppConfig.debug ) {
            Log.d( "BookmarkSyncAdapter", luids.size() + " BookmarkSyncAdapter.processDeleteAcks() #####" );
        }
        for ( String luid : luids ) {
            if ( cr.delete( BookmarkContract.DELETE_ACK_URI, "luid=?", new String[]{ luid } ) <= 0 ) {
                Log.e( "BookmarkSyncAdapter", "processDeleteAcks:  delete failed for luid = " + luid + " !!!!!!!!!!!!!!!" );
            }
        }
    }

    /**
     * Always returns null; no update items are built for bookmarks, so only adds and deletes go
     * out from this handler.
     */
    @Override
    public List<SyncGPB.SyncItem.Builder> gatherOutgoingUpdates() {
        return null;
    }

    /**
     * Returns null when there is no resolver, the query throws, the cursor is null or it has no
     * rows; otherwise it returns one builder per row, carrying the luid, profile id and serialized
     * bookmark.
     */
    @Override
    public List<SyncGPB.SyncItem.Builder> gatherOutgoingAdds() {
        ContentResolver cr = getContentResolver();
        if ( cr == null ) {
            Log.e( "BookmarkSyncAdapter", "gatherOutgoingAdds:  CR is null - ABORTING !!!!!!!!!!!!!!!" );
            return null;
        }
        if ( AppConfig.debug ) {
            Log.d( "BookmarkSyncAdapter", " BookmarkSyncAdapter.gatherOutgoingAdds() #####" );
        }
        Cursor cursor = null;
        try {
            // Restricts the outgoing set to rows whose bookdna is 0 or 1, the two values that
            // serializeBookmark maps to the side-loaded flag.
            cursor = cr.query( BookmarkContract.ADDED_URI, null, "bookdna IN (?,?)", new String[]{Integer.toString( 0 ), Integer.toString( 1 )}, null );
        } catch ( Exception e ) {
            Log.e( "BookmarkSyncAdapter", "BOOKMARK_PROVIDER query Exception!!!!!!!!!!!!!!!!", e );
        }
        if ( cursor == null ) {
            return null;
        }
        if ( cursor.getCount() == 0 ) {
            cursor.close();
            return null;
        }
        // Adds the row count to the analytics UGC counter before any item is built, so the counter
        // grows by the full cursor size even if building a later row throws.
        AnalyticsManager.getSyncedData().ugcCount = AnalyticsManager.getSyncedData().ugcCount + cursor.getCount();

        List<SyncGPB.SyncItem.Builder> items = new ArrayList<>( cursor.getCount() );
        // Column indexes are looked up once per cursor and reused for every row.
        int columnIndexStartABS = cursor.getColumnIndex( "startAbs" );
        int columnIndexStartABSRmsdk = cursor.getColumnIndex( "offsetrmsdk" );
        int columnIndexEan = cursor.getColumnIndex( "ean" );
        int columnIndexModified = cursor.getColumnIndex( "lastupdated" );
        int columnIndexSnippet = cursor.getColumnIndex( "snippet" );
        int columnIndexPageNumber = cursor.getColumnIndex( "pagenumber" );
        int columnIndexLuid = cursor.getColumnIndex( "luid" );
        int columnIndexProfileId = cursor.getColumnIndex( "profileId" );
        int columnIndexFileVersion = cursor.getColumnIndex( "fileVersion" );
        int columnIndexDeviceModel = cursor.getColumnIndex( "deviceModel" );
        int columnIndexBookDNA = cursor.getColumnIndex( "bookdna" );
        if ( cursor.moveToFirst() ) {
            do {
                String deviceModel = cursor.getString( columnIndexDeviceModel );
                String ean = cursor.getString( columnIndexEan );
                String startAbsRmsdk = cursor.getString( columnIndexStartABSRmsdk );
                // The timestamp is stored as a string and parsed here; a null or non-numeric
                // lastupdated makes Long.valueOf throw NumberFormatException, which this method
                // does not catch.
                long mod = (long) Long.valueOf( cursor.getString( columnIndexModified ) );
                String snippet = cursor.getString( columnIndexSnippet );
                String pageNumber = cursor.getString( columnIndexPageNumber );
                int fileVersion = cursor.getInt( columnIndexFileVersion );
                // A null or empty device model becomes an empty string, because serializeBookmark
                // passes it to the protobuf setter without a null check and protobuf setters
                // reject null.
                if ( TextUtils.isEmpty( deviceModel ) ) {
                    deviceModel = "";
                }
                // The bookdna int becomes the side-loaded flag and the startAbs string is passed
                // as the final argument.
                ByteString data = serializeBookmark( ean, startAbsRmsdk, Long.valueOf( mod ), snippet, pageNumber, fileVersion, deviceModel, cursor.getInt( columnIndexBookDNA ), cursor.getString( columnIndexStartABS ) );
                items.add( SyncGPB.SyncItem.newBuilder().setLuid( cursor.getString( columnIndexLuid ) ).setProfileId( cursor.getLong( columnIndexProfileId ) ).setData( data ) );
            } while ( cursor.moveToNext() );
        }
        cursor.close();
        if ( AppConfig.debug ) {
            Log.d( "BookmarkSyncAdapter", "gatherOutgoingAdds: items size = " + items.size() );
        }
        return items;
    }

    @Override
    public List<SyncGPB.SyncItem.Builder> gatherOutgoingDeletes() {
        ContentResolver cr = getContentResolver();
        if ( cr == null ) {
            Log.e( "BookmarkSyncAdapter", "gatherOutgoingDeletes:  CR is null - ABORTING !!!!!!!!!!!!!!!" );
            return null;
        }
        if ( AppConfig.debug ) {
            Log.d( "BookmarkSyncAdapter", " BookmarkSyncAdapter.gatherOutgoingDeletes() #####" );
        }
        Cursor cursor = null;
        try {
            cursor = cr.query( BookmarkContract.DELETED_URI, null, "bookdna IN (?,?)", new String[]{Integer.toString( 0 ), Integer.toString( 1 )}, null );
        } catch ( Exception e ) {
            Log.e( "BookmarkSyncAdapter", "BOOKMARK_PROVIDER query Exception!!!!!!!!!!!!!!!!", e );
        }
        if ( cursor == null ) {
            return null;
        }
        if ( cursor.getCount() == 0 ) {
            cursor.close();
            return null;
        }
        // Deleted rows are added to the same analytics UGC counter as added rows.
        AnalyticsManager.getSyncedData().ugcCount = AnalyticsManager.getSyncedData().ugcCount + cursor.getCount();

        List<SyncGPB.SyncItem.Builder> items = new ArrayList<>( cursor.getCount() );
        int columnIndexLuid = cursor.getColumnIndex( "luid" );
        if ( cursor.moveToFirst() ) {
            do {
                items.add( SyncGPB.SyncItem.newBuilder().setLuid( cursor.getString( columnIndexLuid ) ) );
            } while ( cursor.moveToNext() );
        }
        cursor.close();
        if ( AppConfig.debug ) {
            Log.d( "BookmarkSyncAdapter", "gatherOutgoingDeletes: items size = " + items.size() );
        }
        return items;
    }

    /**
     * Builds a BookMarkV1 with a fixed id of -1 and copies each string field only when it is
     * non-null, since protobuf setters reject null. The single timestamp fills both created and
     * modified. isSideLoaded is true only for 1, so a row with bookdna 1 serializes as side-loaded
     * and bookdna 0 as not.
     */
    private ByteString serializeBookmark( String ean, String startAbsRmsdk, Long created, String snippet, String pageNumber, int fileVersion, String deviceName, int isSideLoaded, String stringABS ) {
        SyncGPB.BookMarkV1.Builder bookmark = SyncGPB.BookMarkV1.newBuilder();
        bookmark.setId( -1L );
        if ( ean != null ) {
            bookmark.setEan( ean );
        }
        if ( startAbsRmsdk != null ) {
            bookmark.setStartAbsRmsdk( startAbsRmsdk );
        }
        if ( stringABS != null ) {
            bookmark.setStartAbs( stringABS );
        }
        if ( created != null ) {
            bookmark.setCreated( created.longValue() );
            bookmark.setModified( created.longValue() );
        }
        if ( snippet != null ) {
            bookmark.setSnippet( snippet );
        }
        if ( pageNumber != null ) {
            bookmark.setPageNumber( pageNumber );
        }
        bookmark.setFileVersion( fileVersion );
        bookmark.setDeviceName( deviceName );
        bookmark.setIsSideLoaded( isSideLoaded == 1 );
        return bookmark.build().toByteString();
    }

    @Override
    protected boolean processIncomingUpdates( List<SyncGPB.SyncItem> items, boolean fromServer ) {
        Log.e( "BookmarkSyncAdapter", "processIncomingUpdates: NOT expecting updates for Bookmarks - might be a REPLACE ????" );
        ContentResolver cr = getContentResolver();
        if ( cr == null ) {
            Log.e( "BookmarkSyncAdapter", "processIncomingUpdates:  CR is null - ABORTING !!!!!!!!!!!!!!!" );
            return false;
        }
        if ( AppConfig.debug ) {
            Log.d( "BookmarkSyncAdapter", "##### BookmarkSyncAdapter.processIncomingUpdates() ##### SIZE : " + items.size() );
        }
        int updates = 0;
        for ( SyncGPB.SyncItem item : items ) {
            ContentValues contentValues = toContentValues( item );
            String luid = item.getLuid();
            if ( contentValues == null ) {
                Log.e( "BookmarkSyncAdapter", "processIncomingUpdates: Could not get values from item: " + luid + " !!!!!!!!!!!!!!!" );
                markItemFailed( luid, SyncGPB.SyncAction.UPDATE );
            } else if ( cr.update( BookmarkContract.CONTENT_URI, contentValues, "luid=?", new String[]{luid} ) <= 0 ) {
                if ( AppConfig.debug ) {
                    Log.d( "BookmarkSyncAdapter", "processIncomingUpdates:  update failed for luid = " + luid + " !!!!!!!!!!!!!!!" );
                }
                if ( AppConfig.debug ) {
                    Log.d( "BookmarkSyncAdapter", "processIncomingUpdates: going to try and add item since update failed" );
                }
                if ( cr.insert( BookmarkContract.CONTENT_URI, contentValues ) == null ) {
                    Log.e( "BookmarkSyncAdapter", "processIncomingUpdates: reporting error for item as update and add both failed: " + luid + " !!!!!!!!!!!!!!!" );
                    markItemFailed( luid, SyncGPB.SyncAction.ADD );
                } else if ( AppConfig.debug ) {
                    Log.d( "BookmarkSyncAdapter", "processIncomingUpdates: item inserted after update failed: luid = " + luid );
                }
            } else {
                updates++;
            }
        }
        if ( updates > 0 ) {
            if ( AppConfig.debug ) {
                Log.d( "BookmarkSyncAdapter", "processIncomingUpdates: updated = " + updates + " setting category synced" );
            }
            // Reached only when at least one row was updated.
            getDataStore().isCategorySynced( SyncGPB.SyncCategoryType.BOOKMARK.getNumber() );
        }
        return true;
    }

    @Override
    protected boolean processIncomingAdds( List<SyncGPB.SyncItem> items, boolean fromServer ) {
        if ( AppConfig.debug ) {
            Log.d( "BookmarkSyncAdapter", items.size() + " BookmarkSyncAdapter.processIncomingAdds() #####" );
        }
        ContentResolver cr = getContentResolver();
        if ( cr == null ) {
            Log.e( "BookmarkSyncAdapter", "processIncomingAdds:  CR is null - ABORTING !!!!!!!!!!!!!!!" );
            return false;
        }
        int adds = 0;
        ContentValues[] contentValuesArray = new ContentValues[items.size()];
        for ( SyncGPB.SyncItem item : items ) {
            String luid = item.getLuid();
            ContentValues contentValues = toContentValues( item );
            if ( contentValues == null ) {
                Log.e( "BookmarkSyncAdapter", "processIncomingAdds:. Could not get values from item: " + luid + " !!!!!!!!!!!!!!!" );
                markItemFailed( luid, SyncGPB.SyncAction.ADD );
            } else {
                contentValuesArray[adds] = contentValues;
                adds++;
            }
        }
        if ( adds > 0 ) {
            int inserted = cr.bulkInsert( BookmarkContract.CONTENT_URI, contentValuesArray );
            // When bulkInsert reports a different count, for example 3 parsed but 2 inserted,
            // inserted is reset and the first adds entries are inserted again one by one, counting
            // successes and marking each null-URI insert as a failed ADD by the luid stored in its
            // values.
            if ( adds != inserted ) {
                Log.e( "BookmarkSyncAdapter", "processIncomingAdds:  bulk insert returned value different from count=" + adds + " inserted = " + inserted + " !!!!!!!!!!!!!!!" );
                // Fall back to inserting the rows one by one
                inserted = 0;
                for ( int i = 0; i < adds; i++ ) {
                    if ( cr.insert( BookmarkContract.CONTENT_URI, contentValuesArray[i] ) == null ) {
                        String luid2 = contentValuesArray[i].getAsString( "luid" );
                        Log.e( "BookmarkSyncAdapter", "processIncomingAdds:  insert returned null uri for luid=" + luid2 + " !!!!!!!!!!!!!!!" );
                        markItemFailed( luid2, SyncGPB.SyncAction.ADD );
                    } else {
                        inserted++;
                    }
                }
            }
            // The data store call is made only when at least one row was inserted, whether by the
            // bulk call or the one-by-one fallback.
            if ( inserted > 0 ) {
                if ( AppConfig.debug ) {
                    Log.d( "BookmarkSyncAdapter", "processIncomingAdds: inserted = " + inserted + " setting category synced" );
                }
                getDataStore().isCategorySynced( SyncGPB.SyncCategoryType.BOOKMARK.getNumber() );
            }
        }
        return true;
    }

    /**
     * Conflicts are handled exactly as incoming updates, with the same update-then-insert
     * fallback.
     */
    @Override
    protected boolean processIncomingConflicts( List<SyncGPB.SyncItem> items, boolean fromServer ) {
        Log.e( "BookmarkSyncAdapter", "processIncomingConflicts called" );
        return processIncomingUpdates( items, fromServer );
    }

    /**
     * Deletes each item's row by luid from the main content URI; a delete that matches no row is
     * only logged, not marked failed, and the data store call follows only if at least one delete
     * succeeded. Returns false only when there is no resolver.
     */
    @Override
    protected boolean processIncomingDeletes( List<SyncGPB.SyncItem> items, boolean fromServer ) {
        ContentResolver cr = getContentResolver();
        if ( cr == null ) {
            Log.e( "BookmarkSyncAdapter", "processIncomingDeletes:  CR is null - ABORTING !!!!!!!!!!!!!!!" );
            return false;
        }
        if ( AppConfig.debug ) {
            Log.d( "BookmarkSyncAdapter", items.size() + " BookmarkSyncAdapter.processIncomingDeletes() #####" );
        }
        int done = 0;
        for ( SyncGPB.SyncItem item : items ) {
            if ( cr.delete( BookmarkContract.CONTENT_URI, "luid=?", new String[]{item.getLuid()} ) <= 0 ) {
                Log.e( "BookmarkSyncAdapter", "processDeleteAcks:  delete failed for luid = " + item.getLuid() + " !!!!!!!!!!!!!!!" );
            } else {
                done++;
                if ( AppConfig.debug ) {
                    Log.d( "BookmarkSyncAdapter", "Item with LUID = " + item.getLuid() + " successfully deleted." );
                }
            }
        }
        if ( done > 0 ) {
            if ( AppConfig.debug ) {
                Log.d( "BookmarkSyncAdapter", "processIncomingDeletes: deleted = " + done + " setting category synced" );
            }
            getDataStore().isCategorySynced( SyncGPB.SyncCategoryType.BOOKMARK.getNumber() );
        }
        return true;
    }

    /**
     * Returns null when the payload is not a valid BookMarkV1, which callers treat as a failed
     * item; otherwise every column gets a value, with absent fields falling back to defaults: ean
     * "UNKNOWN", offsetrmsdk "0", lastupdated 0, fileVersion 0, and empty strings for startAbs,
     * snippet, pagenumber and deviceModel.
     */
    private ContentValues toContentValues( SyncGPB.SyncItem item ) {
        ContentValues contentValues = null;
        try {
            SyncGPB.BookMarkV1 bookmark = SyncGPB.BookMarkV1.parseFrom(item.getData());
            long profileId = item.getProfileId();
            // Items without a profile are assigned to the primary profile
            if (profileId == 0) {
                Log.e("BookmarkSyncAdapter", "getAnnotationItemValues profileId value is 0");
                // A profile id of 0 is replaced with the data store's primary profile id before
                // the row is built, so stored rows do not keep profile id 0 from the payload.
                profileId = getDataStore().getPrimaryProfileId();
                if (AppConfig.debug) {
                    Log.d("BookmarkSyncAdapter", "getAnnotationItemValues: assigning annotation for ean = " + bookmark.getEan() + " to primary profile: " + profileId);
                }
            }
            contentValues = new ContentValues();
            // Inverse of the outgoing mapping: side-loaded true is stored as bookdna 1 and false
            // as 0, keeping incoming rows inside the 0 or 1 set that the outgoing queries select.
            contentValues.put("bookdna", Integer.valueOf(bookmark.getIsSideLoaded() ? 1 : 0));
            contentValues.put("luid", item.getLuid());
            contentValues.put("profileId", Long.valueOf(profileId));
            contentValues.put("ean", bookmark.hasEan() ? bookmark.getEan() : "UNKNOWN");
            String str = "startAbs";
            String str2 = "";
            contentValues.put(str, bookmark.hasStartAbs() ? bookmark.getStartAbs() : str2);
            contentValues.put("offsetrmsdk", bookmark.hasStartAbsRmsdk() ? bookmark.getStartAbsRmsdk() : "0");
            // Only created is read back into lastupdated; the modified field of the payload is not
            // stored.
            contentValues.put("lastupdated", Long.valueOf(bookmark.hasCreated() ? bookmark.getCreated() : 0L));
            contentValues.put("snippet", bookmark.hasSnippet() ? bookmark.getSnippet() : str2);
            contentValues.put("pagenumber", bookmark.hasPageNumber() ? bookmark.getPageNumber() : str2);
            contentValues.put("fileVersion", Integer.valueOf(bookmark.hasFileVersion() ? bookmark.getFileVersion() : 0));
            String str3 = "deviceModel";
            // str2 is reused as the device model, replaced by the payload's device name when
            // present and otherwise still the empty string used for the defaults above.
            if (bookmark.hasDeviceName()) {
                str2 = bookmark.getDeviceName();
            }
            contentValues.put(str3, str2);
        } catch (InvalidProtocolBufferException e) {
            Log.e( "BookmarkSyncAdapter", "ERROR PARSING BOOKMARK !!!!!!!!", e );
        }
        return contentValues;
    }

    @Override
    public void deleteProfileData( long profileId, long ownerProfileId ) {
        int numRowsDeleted = getContentResolver().delete( BookmarkContract.CONTENT_URI, "profileId=?", new String[]{String.valueOf( profileId )} );
        if ( AppConfig.debug ) {
            Log.d( "BookmarkSyncAdapter", "deleteProfileData: deleted = " + numRowsDeleted );
        }
    }

    @Override
    public void removeAllLocalData2() {
        ContentResolver cr = getContentResolver();
        if ( cr == null ) {
            Log.e( "BookmarkSyncAdapter", "removeAllLocalData:  CR is null - ABORTING !!!!!!!!!!!!!!!" );
            return;
        }
        if ( AppConfig.debug ) {
            Log.d( "BookmarkSyncAdapter", " BookmarkSyncAdapter.removeAllLocalData() #####" );
        }
        try {
            cr.delete( BookmarkContract.CONTENT_URI, null, null );
        } catch ( Exception e ) {
            Log.e( "BookmarkSyncAdapter", "## nn removeAllLocalData() failed", e );
        }
    }
}
