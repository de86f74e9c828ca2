/*
 * Keeps a local entitlement table (which profile may see which product, keyed by delivery id and a
 * per-profile luid) in step with a cloud sync service, for both an ordinary channel and a video
 * channel. Incoming sync items are parsed into per-profile rows and split into inserts and updates
 * against a snapshot of the luids already stored. Outgoing work rewrites added rows to
 * delivery-id-based luids, marks locally removed rows as not entitled, and packs each pending
 * delivery id into one message that lists all of its profiles. Ack handlers prune the ack table,
 * and a conflict ack is retried once on a background handler thread before a failure toast is
 * shown. Static helpers seed rows for fixed EANs, bundled products and whole profiles.
 */
package com.bn.nook.cloud.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.widget.Toast;

import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profiles;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntitlementSyncAdapter extends SyncAdapter {

	/**
	 * Log tag shared by instance code and the static helpers.
	 */
	private static String TAG = "EntitlementSyncAdapter";

	/**
	 * Column indexes shared by all instances and filled lazily by initColIndexValues on the first
	 * outgoing builder. A value of -1 in m_luidColIndex means they have not been read yet, so
	 * every later cursor must have the same column layout as the first one.
	 */
	private static int m_luidColIndex = -1;
	private static int m_deliveryIdColIndex = -1;
	private static int m_eanColIndex = -1;
	private static int m_profileIdColIndex = -1;
	private static int m_isActiveColIndex = -1;

	/**
	 * Result of splitting one incoming entitlement item. Rows whose luid is not stored yet go to
	 * m_addItems; rows whose luid exists with a different entitled flag go to m_updateItems. Both
	 * lists start empty and are never null.
	 */
	private class Entitlements {
		ArrayList<ContentValues> m_addItems = new ArrayList<ContentValues>();
		ArrayList<ContentValues> m_updateItems = new ArrayList<ContentValues>();
	}

	// maximum number of entitlements copied per batch
	private static final int MAX = 250;
    /**
     * Handler on a private HandlerThread started in the constructor. The conflict batch and the
     * failure toast both run on that thread, not on the thread that delivered the acks.
     */
    final Handler mHandler;

	/**
	 * Conflict bookkeeping, keyed by profile id. mConflictLuidMap holds ack keys (delivery ids)
	 * that already had one conflict, so a second conflict shows the toast instead of retrying, and
	 * a success ack removes the entry. mConflictDeleteMap collects EANs to remove per profile and
	 * mConflictAddSet collects entitlements to re-add; mConflictRunnable drains both.
	 */
	final HashMap<Long, HashSet<String>> mConflictLuidMap = new HashMap<Long, HashSet<String>>();
	final HashMap<Long, HashSet<String>> mConflictDeleteMap = new HashMap<Long, HashSet<String>>();
	final HashSet<SyncManagerIface.EntitlementInfo> mConflictAddSet = new HashSet<SyncManagerIface.EntitlementInfo>();
	
	/**
	 * Applies the conflicts gathered by processConflictAcks in one batch. It locks the same
	 * monitor as that synchronized method, so a new ack batch cannot change the map or set while
	 * they are being read here.
	 */
	final Runnable mConflictRunnable = new Runnable() {
		
		@Override
		public void run() {
			synchronized (EntitlementSyncAdapter.this) {
			Context context = getContext();
			//---------------------------------------------
			// remove entitlement
			//---------------------------------------------
			for (Long profileId : mConflictDeleteMap.keySet()) {
				// For each profile, every EAN whose ack row had isEntitled other than 1 is removed
				// locally.
				com.bn.nook.model.profile.Entitlements.deleteEntitlements(context, profileId.longValue(), mConflictDeleteMap.get(profileId));
			}
			
			//---------------------------------------------
			// add entitlement
			//---------------------------------------------
			Log.d(TAG, "Handle conflict entitlements, count:" + mConflictAddSet.size());
			// With a sync manager the re-adds go through its addEntitlements with both flags
			// false; without one they are written straight to the table as new entitlements.
			if (getSyncManager() != null) {
				getSyncManager().addEntitlements(new ArrayList<SyncManagerIface.EntitlementInfo>(mConflictAddSet), false, false);
			} else {
				com.bn.nook.model.profile.Entitlements.insertEntitlementsAsNew(context, mConflictAddSet);
			}
			
			// Example: a batch holding two deletions and no additions requests the category sync;
			// a batch with one addition and any number of deletions does not.
			if ((mConflictAddSet.size() == 0) && (mConflictDeleteMap.size() > 0)) {
				// entitlements were only removed, nothing was added
				CloudUtils.syncEntitlementsCategory(context);
			}
			//---------------------------------------------
			// cleanup map & set
			//---------------------------------------------
			mConflictDeleteMap.clear();
			// Both collections are emptied so the next batch starts fresh. The retry map is left
			// as it is, so a repeat conflict for the same item is still recognised.
			mConflictAddSet.clear();
			}
		}
	};
	
	/**
	 * Posted five seconds after a second conflict ack for the same delivery id and profile;
	 * because each post first removes the pending one, several failures close together produce a
	 * single toast.
	 */
	final Runnable mConflictToastRunnable = new Runnable() {
		
		@Override
		public void run() {
			Log.d(TAG, "show manage content conflict toast");
			Toast.makeText(EntitlementSyncAdapter.this.getContext(), 
					"Oops! Manage Content Failed. Please try again.", Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Registers the ENTITLEMENT category with the base adapter, then starts the handler thread
	 * whose looper backs mHandler; the thread must be started before getLooper is called.
	 */
	public EntitlementSyncAdapter(SyncManagerIface syncManager) {
		super(SyncGPB.SyncCategoryType.ENTITLEMENT, syncManager);
		HandlerThread t = new HandlerThread("EntitlementSyncAdapter");
        t.start();
        mHandler = new Handler(t.getLooper());
	}
	
	/**
	 * The base-class entry points serve the ordinary channel, so each one passes isVideoSync
	 * false.
	 */
	@Override
	protected boolean processIncomingAdds(List<SyncGPB.SyncItem> items, boolean continuationRequired) {
		return processIncomingAdds(items, continuationRequired, false); 
	}

	@Override
	protected boolean processIncomingUpdates(List<SyncGPB.SyncItem> items, boolean continuationRequired) {
		return processIncomingUpdates(items, continuationRequired, false); 
	}

	@Override
	protected boolean processIncomingDeletes(List<SyncGPB.SyncItem> items, boolean continuationRequired) {
		return processIncomingDeletes(items, continuationRequired, false);
	}

    /**
     * Conflicts from the cloud are handled exactly like updates: the item's data is parsed and
     * compared with the stored rows.
     */
    @Override
    protected boolean processIncomingConflicts(List<SyncGPB.SyncItem> items, boolean continuationRequired) {
        return processIncomingUpdates(items, continuationRequired, false);
    }
	
	/**
	 * Dispatches the video channel by numeric action: 1 add, 2 and 4 update, 3 delete, each with
	 * isVideoSync true. The known actions always return true; any other action does nothing and
	 * returns false.
	 */
	public boolean processIncomingVideoItems(int action, List<SyncGPB.SyncItem> items, boolean continuationRequired) {

		boolean result = false;
		switch(action) {
		case 1: // add
			result = processIncomingAdds(items, continuationRequired, true); 
			break;

		case 2: // update
		case 4: // update time remaining
			result = processIncomingUpdates(items, continuationRequired, true); 
			break;
			
		case 3: // delete
			result = processIncomingDeletes(items, continuationRequired, true);
			break;
		}
		
		return result;
	}

	/**
	 * Entitlements are never sent as deletes (gatherOutgoingDeletes returns null), so this only
	 * logs.
	 */
	@Override
	protected void processDeleteAcks(List<String> acks) {
		//----------------------------------------------------------
		// We dont support DELETEs for entitlements so this wont
		// be called
		//----------------------------------------------------------
		Log.d(TAG, "Should not be getting Delete acks as we dont send cloud any deletes !!!!!!!!!!!!!!!!!");
	}

	/**
	 * Removes one delivery id from a profile's retry set and drops the set once it is empty, so
	 * the map never keeps empty entries. Returns true only if the id was present, which callers
	 * read as "this item already had one conflict".
	 */
	private boolean existAndRemoveInRetryCollection(String luid, long profileId) {
		boolean isRemove = false;
		HashSet<String> set = mConflictLuidMap.get(profileId);
		if (set != null) {
			isRemove = set.remove(luid);
			if (set.isEmpty()) {
				//cleanup map
				mConflictLuidMap.remove(Long.valueOf(profileId));
			}
		}
		return isRemove;
	}
	
	/**
	 * Records a first conflict for the delivery id and profile, creating the profile's set on
	 * demand; adding the same id twice changes nothing.
	 */
	private void addInRetryCollection(String luid, long profileId) {
		HashSet<String> set = mConflictLuidMap.get(profileId);
		if (set == null) {
			set = new HashSet<String>();
			mConflictLuidMap.put(Long.valueOf(profileId), set);
		}
		set.add(luid);
	}

	/**
	 * For each acked delivery id, every ack row (one per profile) is either queued for a retry or,
	 * on its second conflict, turned into a delayed toast. Entitled rows are queued for re-adding
	 * and other rows for local removal. Example: conflict acks for ids A and then B within two
	 * seconds end in a single run of mConflictRunnable covering both.
	 */
	@Override
	protected synchronized void processConflictAcks(List<String> acks) {
		Log.d(TAG, "processConflictAcks: acks size = " + acks.size());
        ContentResolver resolver = getContentResolver();
        for (String k : acks) {
        	long profileId = 0;
        	// Reads every ack row for this delivery id; the column indexes are looked up once per
        	// cursor.
        	Cursor curAccess = resolver.query(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_ACK, null, "locker_delivery_id" + "=?", new String[] { k }, null);
			if (curAccess != null) {
				int profileIdColIndex       = curAccess.getColumnIndex("profileId");
				int eanColIndex             = curAccess.getColumnIndex("ean");
				int productTypeColIndex     = curAccess.getColumnIndex("product_type");
				int deliverIdColIndex       = curAccess.getColumnIndex("locker_delivery_id");
                int isEntitledColIndex      = curAccess.getColumnIndex("isEntitled");

				if (curAccess.moveToFirst()) {
					do {
						// An exception on one row is printed and the loop moves on, so a bad row
						// does not stop the rest of the ack.
						try {
							// one row per profile for the acked delivery id
							profileId = curAccess.getLong(profileIdColIndex);
							
							// check if conflict Ack already retry once?
							if (existAndRemoveInRetryCollection(k, profileId)) {
								// Second conflict for this pair: there is no further retry, and
								// the removal before posting restarts the five-second delay on
								// repeated failures.
								mHandler.removeCallbacks(mConflictToastRunnable);
							    mHandler.postDelayed(mConflictToastRunnable, 5000);
							} else {
								// first conflict ack for this item, remember it and retry
								addInRetryCollection(k, profileId);
								
								// The entitled flag of the ack row decides the retry: 1 re-adds
								// with the row's delivery id, EAN, profile and product type; any
								// other value queues the EAN for removal from that profile.
								if (curAccess.getInt(isEntitledColIndex) == 1) {
									SyncManagerIface.EntitlementInfo info = new SyncManagerIface.EntitlementInfo(
											  curAccess.getLong(deliverIdColIndex)
											, curAccess.getString(eanColIndex)
											, profileId
											, curAccess.getInt(productTypeColIndex));
									mConflictAddSet.add(info);
								} else {
									HashSet<String> set = mConflictDeleteMap.get(profileId);
									if (set == null) {
										set = new HashSet<String>();
										mConflictDeleteMap.put(profileId, set);
									}
									set.add(curAccess.getString(eanColIndex));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (curAccess.moveToNext());
				}
				curAccess.close();
			}
    		
			// After the rows are read, the ack is applied to the table: the update writes the
			// delivery id onto its own rows through the sync-ack URI, and rows for it with
			// isEntitled 0 are then deleted. This runs even when the query gave a null cursor or
			// no rows.
			ContentValues cv = new ContentValues();
	        cv.put("locker_delivery_id", k);
	        int updated = resolver.update(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_ACK, cv, "locker_delivery_id" + "=?", new String[] { k }); 
	        Log.d(TAG, "processConflictAcks: updated " + updated + " records with isEntitled=1 and deliveryId=" + k);
	        int deleted = resolver.delete(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_ACK, "locker_delivery_id" + "=?" + " AND " + "isEntitled" + "=0", new String[] { k });
	        Log.d(TAG, "processConflictAcks: deleted " + deleted + " records with isEntitled=0 and deliveryId=" + k);
        }

        //----------------------------------------------------
        // delay 2 seconds to batch the conflict handling
        //----------------------------------------------------
        mHandler.removeCallbacks(mConflictRunnable);
        // A later call within the two seconds replaces the pending run, so the delay counts from
        // the last ack batch.
        mHandler.postDelayed(mConflictRunnable, 2000);
	}
	
	/**
	 * Clears the retry state of each acked delivery id for every profile that has an ack row, so a
	 * later conflict for it counts as a first one again, then applies the ack the same way
	 * processConflictAcks does. Returns the total number of isEntitled 0 rows deleted; update
	 * counts are only logged.
	 */
	@Override
	protected int processSuccessAcks(List<String> acks) {
        if( D.D ) { Log.d(TAG, "processSuccessAcks: acks size = " + acks.size()); }
		int numberOfRecordsDeleted = 0;
        ContentResolver resolver = getContentResolver();
        for (String k : acks) {
        	Cursor curAccess = resolver.query(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_ACK, null, "locker_delivery_id" + "=?", new String[] { k }, null);
			if (curAccess != null) {
				int profileIdColIndex  = curAccess.getColumnIndex("profileId");
				// one row per profile for the acked delivery id
				if (curAccess.moveToFirst()) {
					do {
						long profileId = curAccess.getLong(profileIdColIndex);
						// The result is ignored: the id need not have been in the retry set.
						existAndRemoveInRetryCollection(k, profileId);
					} while (curAccess.moveToNext());
				}
				curAccess.close();
			}
    		
			if( D.D ) { Log.d(TAG, "processSuccessAcks: processing item with luid =" + k); }
			ContentValues cv = new ContentValues();
	        cv.put("locker_delivery_id", k);
	        int updated = resolver.update(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_ACK, cv, "locker_delivery_id" + "=?", new String[] { k }); 
	        if( D.D ) { Log.d(TAG, "processSuccessAcks: updated " + updated + " records with isEntitled=1 and deliveryId=" + k); }
	        int deleted = resolver.delete(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_ACK, "locker_delivery_id" + "=?" + " AND " + "isEntitled" + "=0", new String[] { k });
	        numberOfRecordsDeleted += deleted;
	        if( D.D ) { Log.d(TAG, "processSuccessAcks: deleted " + deleted + " records with isEntitled=0 and deliveryId=" + k); }
        }
		return numberOfRecordsDeleted;
	}

	/**
	 * Ack table for this category; both ack handlers query, update and clean rows through this
	 * same URI.
	 */
	@Override
	protected Uri getSyncAckUri() {
		return PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_ACK;
	}

	/**
	 * Ordinary channel. gatherOutgoingAdds(false) only rewrites rows and always returns null.
	 */
	@Override
	public List<SyncGPB.SyncItem.Builder> gatherOutgoingAdds() {
		return gatherOutgoingAdds(false);
	}

	@Override
	public List<SyncGPB.SyncItem.Builder> gatherOutgoingUpdates() {
		return gatherOutgoingUpdates(false);
	}

	/**
	 * Local removals are handled in gatherOutgoingUpdates by setting isEntitled to 0, which is
	 * sent as isActive false for any such row that goes out.
	 */
	@Override
	public List<SyncGPB.SyncItem.Builder> gatherOutgoingDeletes() {
		if( D.D ) { Log.d(TAG, "gatherOutgoingDeletes: no deletes will be sent for entitlements"); }
		return null;
	}

	/**
	 * Video channel dispatch: 1 rewrites added rows and returns null, 2 builds update messages, 3
	 * returns null; any other action also returns null.
	 */
	public List<SyncGPB.SyncItem.Builder> gatherOutgoingVideoItems(int action) {

		List<SyncGPB.SyncItem.Builder> outgoingVideos = null;
		switch (action) {
    		case 1: // add
    			outgoingVideos = gatherOutgoingAdds(true);
    			break;
    			
    		case 2: // update
    			outgoingVideos = gatherOutgoingUpdates(true);
    			break;
    			
    		case 3: // delete
    			//----------------------------------------------------------
    			// We dont support DELETEs for entitlements so this wont
    			// be called
    			//----------------------------------------------------------
    			outgoingVideos = gatherOutgoingDeletes();
    			break;
		}
		return outgoingVideos;
	}
	
	
	/**
	 * Wipes every entitlement row through the sync-in URI with no selection; a null resolver ends
	 * the call without deleting.
	 */
	@Override
	public void removeAllLocalData() {

		ContentResolver resolver = getContentResolver();
		if (resolver == null) {
			Log.d(TAG, "removeAllLocalData: CR is null. abort");
			return;
		}

		long totDeleted = resolver.delete(
				PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_IN, 
				null /* where */, 
				null /* selectionArgs */);
		
		if( D.D ) Log.d( TAG, "deleted total records: " + totDeleted );
	}
	
	
	/**
	 * Every profile whose type is not 2 gets the fixed EAN -1012; type 2 profiles get it one by
	 * one only when their permissions row has shop equal to 1. A missing permissions row or null
	 * cursor skips that profile with a log, and a null cursor for the type 2 query creates nothing
	 * for those profiles.
	 */
	public static void createEntitlementsForShop(SyncManagerIface syncManager, ContentResolver resolver) {

		Log.d(TAG, "createEntitlementsForShop called");

		// only create entitlements for:
		// 1. non-dependent profiles
		// 2. dependent profiles that have the shop permission
		Cursor profileCursor = resolver.query(Profiles.CONTENT_URI_CLIENT, 
				 new String[] {"profileId"}, 
				 "type NOT IN (2)",
				 null, 
				 null);
		createEntitlementsForEAN(syncManager, resolver, profileCursor, "-1012", false);
		if(profileCursor!=null){
			profileCursor.close();
		}
		
		profileCursor = resolver.query(Profiles.CONTENT_URI_CLIENT, 
				 					 new String[] {"profileId"}, 
				 					 "type=?" ,
				 					 new String[]{String.valueOf(2)}, 
				 					 null);
		if(profileCursor != null){
			if (D.D) {
				Log.d(TAG, "cursor for dependent profiles returned count = " + profileCursor.getCount());
			}
			
			if(profileCursor.moveToFirst()){
				do{
					long dependentProfileId = profileCursor.getLong(0);
					if( D.D ) { Log.d(TAG, "createEntitlementsForShop: found dependent profile id = " + dependentProfileId); }
					Cursor permCursor = resolver.query(Profiles.CONTENT_URI_PERMISSIONS, 
							                                            new String[]{"shop"},
							                                            "profileId=?",
							                                            new String[]{String.valueOf(dependentProfileId)},
							                                            null);
					if ((permCursor != null) && permCursor.moveToFirst()) {
						if( D.D ) { Log.d(TAG, "createEntitlementsForShop: Shop permission for dependent profile with id = " + dependentProfileId + " is = " + permCursor.getInt(0)); }
						if (permCursor.getInt(0) == 1) {
							if( D.D ) { Log.d(TAG, "createEntitlementsForShop: calling createEntitlementsForEAN since dependent profile is permitted to Shop"); }
							// createEntitlementsForEAN rewinds the profile cursor it is given, so
							// a one-row cursor for just this profile is queried instead of passing
							// the outer cursor, whose position this loop depends on.
							Cursor prCursor = resolver.query(Profiles.CONTENT_URI_CLIENT, 
								 	   		 					new String[] {"profileId"}, 
								 	   						 	"profileId=?",
								 	   						 	new String[]{String.valueOf(dependentProfileId)},
								 	   						 	null);
							createEntitlementsForEAN(syncManager, resolver, prCursor, "-1012", false);
							if(prCursor!=null){
								prCursor.close();
							}							
						}
					} else {
						Log.d(TAG, "createEntitlementsForShop: cursor for shop permission returned false for moveToNext !!!!!!!!!!!!!!!!!!!!");
					}
					if(permCursor!=null){
						permCursor.close();
					}				
				}while(profileCursor.moveToNext());
			}
			profileCursor.close();
		} else {
			Log.d(TAG, "createEntitlementsForShop: query for dependent profiles returned null cursor !!!!!!!!!!!!!!!!!!!!");
		}
		
	}

	/**
	 * Single-profile form: inserts the -1012 row for the given profile only, with no type or
	 * permission check.
	 */
	public static void createEntitlementsForShop(SyncManagerIface syncManager, ContentResolver resolver, long profileId) {

		if(D.D){
			Log.d(TAG, "createEntitlementsForShop called: profileId = " + profileId);
		}
				
		createEntitlementsForEAN(syncManager, resolver, profileId, "-1012", false);
	}
	
	/**
	 * Every profile, whatever its type, gets the -1011 row with time_added 0.
	 */
	public static void createEntitlementsForLibrary(SyncManagerIface syncManager, ContentResolver resolver) {
        if( D.D ) { Log.d(TAG, "createEntitlementsForLibrary called"); }
		Cursor profileCursor = resolver.query(Profiles.CONTENT_URI_CLIENT, 
											 new String[] {"profileId"}, 
											 null,
											 null, 
											 null);
        createEntitlementsForEAN(syncManager, resolver, profileCursor, "-1011", false);
        if(profileCursor!=null)
        {
        	profileCursor.close();
        }
	}
	
	/**
	 * Single-profile form of the -1011 row, again with time_added 0.
	 */
	public static void createEntitlementsForLibrary(SyncManagerIface syncManager, ContentResolver resolver, long profileId) {
        if( D.D ) { Log.d(TAG, "createEntitlementsForLibrary called: profileId = " + profileId); }
		createEntitlementsForEAN(syncManager, resolver, profileId, "-1011", false);
	}
	/**
	 * Same type filter as the shop path but no permission check; the EAN is -1013 and time_added
	 * is 0.
	 */
	public static void createEntitlementsForSettings(SyncManagerIface syncManager, ContentResolver resolver) {
		//----------------------------------------------------
		// set entitlements which will give all non-dependent
		// profiles permission to see "Settings" 
		//----------------------------------------------------
		if( D.D ) { Log.d(TAG, "createEntitlementsForSettings called"); }
		Cursor profileCursor = resolver.query(Profiles.CONTENT_URI_CLIENT, 
				 new String[] {"profileId"}, 
				 "type NOT IN (2)",
				 null, 
				 null);
        createEntitlementsForEAN(syncManager, resolver, profileCursor, "-1013", false);
        if(profileCursor!=null)
        {
        profileCursor.close();
        }
	}

	/**
	 * Two passes over one cursor of non-type-2 profiles: -1015 with time_added 0, then -1016 and
	 * -1017 with the current time. Sharing the cursor works because both createEntitlementsForEAN
	 * forms rewind it with moveToFirst.
	 */
	public static void createEntitlementsForNewNickelApps(SyncManagerIface syncManager, ContentResolver resolver) {
		
	if( D.D ) { Log.d(TAG, "createEntitlementsForNewNickelApps called"); }
	Cursor profileCursor = resolver.query(Profiles.CONTENT_URI_CLIENT, 
			 							 new String[] {"profileId"}, 
			 							 "type NOT IN (2)",
			 							 null, 
			 							 null);
	
	// time added is 0 for this one
	createEntitlementsForEAN(syncManager, resolver, profileCursor, new String[] { "-1015" },                                      false);

	// time added is the current time for these
	createEntitlementsForEAN(syncManager, resolver, profileCursor, new String[] { "-1016", "-1017" }, true);

	 if(profileCursor!=null){
		profileCursor.close(); 
	 }
	}

    /**
     * Wraps the id in a one-element array for the shared insert helper and returns its count
     * unchanged.
     */
    public static int createEntitlementsForSideloadedContent(ContentResolver resolver, long profileId ) {
        return com.bn.nook.model.profile.Entitlements.insertSideloadedEntitlementsForProfile(resolver, new Long[] {profileId} );
    }

	/**
	 * Create entitlement info for all bundled products (productSubType B0)
	 * for a given profileId.
	 */
    public static int createEntitlementsForBundledProducts(SyncManagerIface syncManager, ContentResolver resolver, long profileId, boolean createDeviceEntitlment ) {
        int total = 0;
        String []productColumns = {"ean", 
                "locker_delivery_id", 
                "product_type"};
        // Selects visible products with subtype B0; unless createDeviceEntitlment is set, EAN
        // -1004 is excluded too. Each match becomes one entitled row for profileId with both dates
        // 0, all inserted in one bulk call into the sync-in URI. Returns the provider's insert
        // count, or 0 when the product cursor is null.
        String productWhereClause = "productSubTypeCode ='B0' AND isHidden = 0";

        // leave out the device entitlement unless requested
        if( !createDeviceEntitlment ) {
            productWhereClause += " AND ean NOT IN (-1004)";
        }
        
       Cursor allProductsCursor = resolver.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_CLIENT,
                                        productColumns,
                                        productWhereClause,
                                        null, null);

        if (allProductsCursor != null) {
          int size = allProductsCursor.getCount();
          if( D.D ) { Log.d(TAG, "createEntitlementsForBundledProducts: bundled products cursor count = " + size); }
          // The array is sized from getCount and filled in cursor order; with no matches it stays
          // empty and the bulk insert gets an empty array.
          ContentValues []contentValues = new ContentValues[size];
          if (allProductsCursor.moveToFirst()) {
             int i = 0;
             do { // for loop and insert in db entry for each item in bundle product table
                ContentValues cv = new ContentValues();
                cv.put("isEntitled", 1);
                cv.put("product_type", allProductsCursor.getInt(2));
                cv.put("locker_delivery_id", allProductsCursor.getLong(1));
                cv.put("ean", allProductsCursor.getString(0));
                cv.put("profileId", profileId);
                // The luid comes from the delivery id read as a string plus the profile id, the
                // same derivation the sync paths use when they look rows up.
                cv.put("luid", syncManager.createDeliveryidBasedLuid(allProductsCursor.getString(1), profileId));
                cv.put("last_accessed_date", 0L);
                cv.put("time_added", 0L);         
                contentValues[i] = cv;
                i++;
             } while (allProductsCursor.moveToNext());
          }
          allProductsCursor.close();
          total = resolver.bulkInsert(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_IN, contentValues);
          if( D.D ) { Log.d(TAG, "createEntitlementsForBundledProducts: inserted = " + total); }
       }
       else {
          if( D.D ) { Log.d(TAG, "createEntitlementsForBundledProducts: cursor for bundled products is null !!!!!!!!!!!!!!!!!!!!!!!"); }
       }

       return total;
    }
	
	/**
	 * Maps each profile that has a row for the delivery id to whether isEntitled equals 1. Returns
	 * null, not an empty map, when the cursor is null or has no rows, so callers must check for
	 * null.
	 */
	public Map<Long, Boolean> getEntitlements(long deliveryId) {

		Map<Long, Boolean> entitlementMap = null;
		
		Cursor cursor = getContentResolver().query(
				PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI, 
				new String[] { 
					"profileId", 
					"isEntitled" }, 
				"locker_delivery_id" + "=?", 
				new String[] { String.valueOf(deliveryId) }, 
				null);

		if ((cursor != null)) {
			if (cursor.moveToFirst()) {
				
				entitlementMap = new HashMap<Long, Boolean>();
				do {
					long profileId = cursor.getLong(0);
					boolean isEntitled = (cursor.getInt(1) == 1);
					entitlementMap.put(profileId, isEntitled);
				} while(cursor.moveToNext() );
			}
			cursor.close();
		}
		return entitlementMap;
	}

	/**
	 * Writes entitlement rows either from the given info list in one pass or, when the list is
	 * null and primaryProfileId is non-zero, by copying the primary profile's rows in batches of
	 * MAX. With isClearSync, every existing row sharing an EAN with the new rows is first set to
	 * isEntitled 0; isLogin makes time_added 0 as in an initial sync. Returns the number of rows
	 * written, and 0 when the primary profile has no rows or its query returns null.
	 */
	public int createEntitlements(ArrayList<SyncManagerIface.EntitlementInfo> entitlementInfoList, long primaryProfileId, boolean isClearSync, boolean isLogin) {
		
		if (D.D) {
			Log.d(TAG, "createEntitlements: called with infoList size = " + (entitlementInfoList != null ? entitlementInfoList.size() : 0) + 
					" removeExisting = " + isClearSync + " entitleAllProfileId = " + primaryProfileId);
		}
		SyncManagerIface syncMgr           = getSyncManager();
		ContentResolver contentResolver    = getContentResolver();
		long            curUserPrimaryUid  = syncMgr.getPrimaryProfileId();

		ArrayList<String>  eansToRemove      = null;
		ContentValues      cv                = null;
		// cv and eansToRemove exist only for a clear sync; the later isClearSync blocks rely on
		// them being non-null.
		if( isClearSync ) {
			cv = new ContentValues();
			cv.put("isEntitled", 0);
			eansToRemove = new ArrayList<String>();
		}
		
		Cursor   cursorCopyAllEntitlements  = null;
		int      remainingItemsInAdList     = 0;
		
		if( primaryProfileId != 0 ) {
			// Ordering by EAN gives the LIMIT re-queries further down a fixed order to page
			// through.
			String      WHERE_CURSOR_ENTITLEMENTS_PROFILE = "locker_delivery_id NOT IN(0) AND " + "profileId" + "=" + String.valueOf(curUserPrimaryUid);
			
			// get all entitlements of the primary profile
			cursorCopyAllEntitlements = getContentResolver().query(
					PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI, 
					new String[]{"product_type", "locker_delivery_id", "ean"}, 
					WHERE_CURSOR_ENTITLEMENTS_PROFILE, 
					null, 
					"ean");
			
			if(cursorCopyAllEntitlements != null) {
				if( D.D ) { Log.d(TAG, "createEntitlements: query for entitlements for primary profile returned count = " + cursorCopyAllEntitlements.getCount()); }
				if (cursorCopyAllEntitlements.getCount() > 0) {
					if( D.D ) { Log.d(TAG, "createEntitlements: entitlements from primaryProfile = " + curUserPrimaryUid + " size = 0 will be copied"); }
                } else {
                	Log.d(TAG, "createEntitlements: query for entitled items returned 0 rows for primary profile !!!!!!!!!!!!!!!!!!!!");
                	cursorCopyAllEntitlements.close();
                	return 0;
                }

				
			}
			else {
				Log.d(TAG, "createEntitlements: query for entitled items returned null for primary profile !!!!!!!!!!!!!!!!!!!!");
				return 0;
			}
			
			// The row count drives the batching. Example with 600 rows: pass one takes 250 from
			// this cursor (350 left), pass two re-queries with LIMIT 250, 250 (100 left), pass
			// three uses LIMIT 500, 250 and takes the last 100, which leaves 0 and ends the loop.
			remainingItemsInAdList = cursorCopyAllEntitlements.getCount();
		}

		// isLogin makes the call behave like an initial sync, so createEntitlementValues writes
		// time_added 0.
		boolean isInitialSync        = syncMgr.isInitialSync() || isLogin;
		boolean isInitialVideoSync   = syncMgr.isInitialVideoSync() || isLogin;
		int     totalInserted        = 0;
		// ntries starts at 1 so the first re-query skips the MAX rows already copied from the
		// first cursor.
		int     ntries               = 1;
		int     offset               = 0;
		
		do {
		  ContentValues[] allEntitlementValues = null;
          
		  // create entitlement ContentValues data
		  if( entitlementInfoList != null ) {
		      allEntitlementValues = new ContentValues[entitlementInfoList.size()];

		      // create ContentValues for insert
		      int j = 0;
		      boolean isParent = Profile.getCurrentProfileInfo(getContext().getContentResolver()).isChild();
		      for (SyncManagerIface.EntitlementInfo e : entitlementInfoList) {
		          allEntitlementValues[j++] = createEntitlementValues(syncMgr, e, isInitialSync, isInitialVideoSync, isParent);
		          // The contains check keeps each EAN in the list only once.
		          if (isClearSync && !eansToRemove.contains(e.m_ean)) {
		          	if( D.D ) Log.d(TAG, "adding ean = " + e.m_ean + " to list for which existing entitlements should be removed");
		          	eansToRemove.add(e.m_ean);
		          }
		      }		    	  
		  }		  
		  else {
		      
	          // offset is the size of this batch, at most MAX, handed to
	          // createEntitlementValuesForProfile as the number of rows to read.
	          if (remainingItemsInAdList > MAX ) {
	              if( D.D ) { Log.d(TAG, "size = " + remainingItemsInAdList + " > max = " + MAX); }
	              remainingItemsInAdList -= MAX;
	              if( D.D ) { Log.d(TAG, "remaining = " + remainingItemsInAdList); }
	              if( D.D ) { Log.d(TAG, "setting size = " + MAX); }
	              offset = MAX;
	          }
			  else {
		        if( D.D ) { Log.d(TAG, "remaining = " + remainingItemsInAdList); }
				offset = remainingItemsInAdList;
			    remainingItemsInAdList = 0;
			  }
		    		  
		      allEntitlementValues = createEntitlementValuesForProfile(cursorCopyAllEntitlements, primaryProfileId, syncMgr, offset, isInitialSync, isInitialVideoSync);
              if( isClearSync ) {
            	  for( int k = 0; k < offset; k++) {
            		  if( D.D ) Log.d(TAG, "adding ean = " + allEntitlementValues[k].getAsString("ean") + " to list for which existing entitlements should be removed");
            	      eansToRemove.add(allEntitlementValues[k].getAsString("ean") /* ean */);            		  
            	  }
              }
		  }

          // remove entitlement info that will be re-synced
          if( isClearSync ) {
        	 // eansToRemove keeps growing across passes, so each pass also clears EANs from
        	 // earlier passes again. Clearing runs before the insert so the freshly written rows,
        	 // which share these EANs, are not set back to 0.
        	 for( final String ean : eansToRemove) {
                 int updatedRows = contentResolver.update(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_CLIENT, cv, "ean" + "=?", new String[] { ean });
                 if (D.D) { Log.d(TAG, "createEntitlements: changed isEntitled to 0 in " + updatedRows + " number of records for ean = " + ean); }        		 
        	 }
          }
          
		  // insert new entitlement entries
          int r = insertEntitlements(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_CLIENT, allEntitlementValues, false);
          totalInserted += r;
		  
		  
          // The cursor of each pass is closed; a new one is opened only while rows remain, and
          // ntries++ moves the start of the window by MAX each time.
          if (cursorCopyAllEntitlements != null) {
              cursorCopyAllEntitlements.close();
              if (remainingItemsInAdList != 0) {
                  Log.d(TAG, "Re-Querying entitlement with Limit");
                  // Example: on the first re-query ntries is 1, giving the limit "250, 250", and
                  // it then becomes 2 for the next one.
                  String limit = String.valueOf(MAX * ntries++) + ", " + String.valueOf(MAX);
                  String orderBy = "ean" + " LIMIT " + limit;
                  cursorCopyAllEntitlements = getContentResolver().query(
                                                  PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI, 
                                                  new String[]{"product_type", "locker_delivery_id", "ean"}, 
                                                  "locker_delivery_id NOT IN(0) AND " + "profileId" + "=" + String.valueOf(curUserPrimaryUid), 
                                                  null, 
                                                  orderBy);
              }
          }
		} while (remainingItemsInAdList > 0);
		
		return totalInserted;
	}	
	
	/**
	 * Flattens every profile's info list into one array and bulk-inserts it through the sync-in
	 * URI with error reporting off; time_added follows the sync manager's initial-sync flags.
	 * Returns the count from insertEntitlements.
	 */
	public int createSyncedEntitlements(HashMap<Long, ArrayList<SyncManagerIface.EntitlementInfo>> entitlementInfoMap) {
		
		if (D.D) {
			Log.d(TAG, "createSyncedEntitlements: called with infoMap of size = " + entitlementInfoMap.size());
		}
		
		SyncManagerIface syncMgr     	        = getSyncManager();
		ArrayList<ContentValues> addList        = new ArrayList<ContentValues>();
		Set<Long>         profileIdS   		= entitlementInfoMap.keySet();
        boolean isParent = Profile.getCurrentProfileInfo(getContext().getContentResolver()).isChild();
		
		for (Long profileId : profileIdS) {
			ArrayList<SyncManagerIface.EntitlementInfo> infoList = entitlementInfoMap.get(profileId);
			for (SyncManagerIface.EntitlementInfo e : infoList) {
				ContentValues cv = createEntitlementValues(syncMgr, e, syncMgr.isInitialSync(), syncMgr.isInitialVideoSync(), isParent);
				addList.add(cv);
			}
		}
		
		int size = addList.size();
		ContentValues[] aValues = new ContentValues[size];
		for (int i = 0; i < size; i++) {
			aValues[i] = addList.get(i);
		}
		
		int inserted = insertEntitlements(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_IN, aValues, false);
		if( D.D ) { Log.d(TAG, "createSyncedEntitlements: inserted from map = " + inserted); }
		return inserted;
	}

	/**
	 * Removes every row of one profile through the sync-in URI; the count is only logged.
	 */
	@Override
	public void deleteProfileData(long profileId) {
		int deleteRowCount = getContentResolver().delete(
				  PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_IN
				, "profileId" + "=?"
				, new String[] { String.valueOf(profileId) });
		if( D.D ) { Log.d(TAG, "deleteProfileData: deleted = " + deleteRowCount); }
	}

	/**
	 * Builds one entitled row from an info record, with a delivery-id-based luid and the record's
	 * last-accessed seconds. Example: outside the initial sync, a type 5 item gets time_added 0
	 * while the initial video sync runs, and a type 1 item gets the current time in milliseconds
	 * divided by 1000.
	 */
	private ContentValues createEntitlementValues(SyncManagerIface syncMgr, SyncManagerIface.EntitlementInfo e, boolean isInitialSync, boolean isInitialVideoSync, boolean isParent ) {
		
		if( D.D ) { Log.d(TAG, "createEntitlementValues: info.m_deliveryId = " + e.m_deliveryId + " info.m_ean = " + e.m_ean); }
		ContentValues cv = new ContentValues();
		cv.put("isEntitled", 1);
		cv.put("product_type", e.m_productType);
		cv.put("locker_delivery_id", e.m_deliveryId);
		cv.put("ean", e.m_ean);
		cv.put("profileId", e.m_profileId);
		cv.put("luid", syncMgr.createDeliveryidBasedLuid(String.valueOf(e.m_deliveryId), e.m_profileId));
		cv.put("last_accessed_date", e.m_lastAccessedSecs);
		// time added is now outside the initial sync, except for videos (product type 5, 6)
		// during the initial video sync; otherwise it is 0
		if(isInitialSync==false){
			if (e.m_productType == 5 || e.m_productType == 6){
				if(isInitialVideoSync == true){
					cv.put("time_added", 0L);
				}
				else{
					cv.put("time_added", System.currentTimeMillis() / 1000);
				}
			}
			else{
				cv.put("time_added", System.currentTimeMillis() / 1000);
			}
		}
		else{
			cv.put("time_added", 0L);	
		}
		return cv;
	}


	/**
	 * Reads up to size rows from the cursor's first row into a new array of length size, as
	 * entitled rows for profileId with last_accessed_date 0. If the cursor has fewer rows, the
	 * remaining slots stay null. The break at i == size stops before the cursor advances, which is
	 * how the unlimited first cursor yields only its first MAX rows.
	 */
	private ContentValues[] createEntitlementValuesForProfile(Cursor cursor, long profileId, SyncManagerIface syncMgr, int size, boolean isInitialSync, boolean isInitialVideoSync) {
	
		ContentValues aValues[] = null;
		
		if( D.D ) { Log.d(TAG, "createEntitlementValuesForProfile: called for profileId = " + profileId + " of size = " + size); }
		
		aValues = new ContentValues[size];
		if (cursor.moveToFirst()) {
			int i = 0;
			do {
				ContentValues cv = new ContentValues();
				int productType = cursor.getInt(0);
				cv.put("isEntitled", 1);
				cv.put("product_type", productType);
				cv.put("locker_delivery_id", cursor.getLong(1));
				cv.put("ean", cursor.getString(2));
				cv.put("profileId", profileId);
				cv.put("luid", syncMgr.createDeliveryidBasedLuid(cursor.getLong(1), profileId));
				cv.put("last_accessed_date", 0);
				// Same time_added rule as createEntitlementValues, written as one condition: 0 in
				// the initial sync, and 0 for types 5 and 6 in the initial video sync.
				if( (isInitialSync == true)||
					((isInitialVideoSync==true) && ((productType==5)||(productType==6)))
                    ) {
					cv.put("time_added", 0L);
				}
				else{
					cv.put("time_added", System.currentTimeMillis() / 1000);
				}
				aValues[i++] =  cv;
				if( i == size ) {
					if( D.D ) { Log.d(TAG, "createEntitlementValuesForProfile: stopping after size = " + size); }
					break;
				}
			} while (cursor.moveToNext());
		}
		
		return aValues;
	}

	/**
	 * Both wrappers always return true, whatever processEntitlements managed to write; the add or
	 * update split is decided by the stored luids, not by which wrapper was called.
	 */
	private boolean processIncomingAdds(List<SyncGPB.SyncItem> items, boolean continuationRequired, boolean isVideoSync) {
		if( D.D ) { Log.d(TAG, items.size() + " added items to process...continuationRequired = " + continuationRequired); }
		
		boolean result = true;
		processEntitlements(items, isVideoSync, true);
		return result;
	}

	private boolean processIncomingUpdates(List<SyncGPB.SyncItem> items, boolean continuationRequired, boolean isVideoSync) {
		if( D.D ) { Log.d(TAG, items.size() + " updated items to process...continuationRequired = " + continuationRequired); }
		
		boolean result = true;
		processEntitlements(items, isVideoSync, false);
		return result;
	}

	/**
	 * The LIKE pattern of the incoming luid plus "%" matches every row whose luid begins with it,
	 * so all rows derived from that luid are removed in one call. Always returns true; a miss is
	 * only logged.
	 */
	private boolean processIncomingDeletes(List<SyncGPB.SyncItem> items, boolean continuationRequired, boolean isVideoSync) {
		
		ContentResolver cr = getContentResolver();

		for (SyncGPB.SyncItem i : items) {

			if( D.D ) { Log.d(TAG, "deleting items that have in their luid: " + i.getLuid()); }
			long delCount =	cr.delete(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_IN, 
					"luid" + " LIKE ?", 
					new String[] { i.getLuid() + "%" });
			if( delCount > 0 ) {
				if( D.D ) { Log.d(TAG, "deleted rows = " + delCount); }
			}
			else {
				Log.d(TAG, "CP could not find item to delete !!!!!!!!!!!!!!!!!");
			}
		}
		return true;
	}

	/**
	 * Rewrites rows waiting to be added so they carry a delivery-id-based luid and isEntitled 1.
	 * Nothing is sent from here: the method always returns null, and the delivery ids of these
	 * rows are collected by gatherOutgoingUpdates from the same SYNC_OUT_ADDS URI.
	 */
	private List<SyncGPB.SyncItem.Builder> gatherOutgoingAdds(boolean videosRequested) {
		
		if( D.D ) { Log.d(TAG, "gatherOutgoingAdds: updating LUID & isEntitled values...items will be sent as UPDATES"); }

		List<SyncGPB.SyncItem.Builder> outgoingItems   = null;

		SyncManagerIface syncMgr               = getSyncManager();
        ContentResolver contentResolver        = getContentResolver();
		Cursor cursor;				
		try {
			final String WHERE_CURSOR       = getOutgoingItemSelectionCriteria(videosRequested);
			cursor = contentResolver.query(
					PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_OUT_ADDS, 
					new String[]{"luid", "locker_delivery_id", "profileId"}, 
					WHERE_CURSOR, 
					null, null);
		} catch (Throwable t) {
			Log.d(TAG, "gatherOutgoingAdds: query Exception!!!!!!!!!!!!!!!!", t);
			cursor = null;
		}

		if (cursor != null && cursor.getCount() != 0) {

			if( D.D ) { Log.d(TAG, "gatherOutgoingAdds - found " + cursor.getCount() + " items in ADDED state"); }
			//---------------------------------
			// update LUID
			//---------------------------------
			if (cursor.moveToFirst()) {

				do {
					ContentValues values = new ContentValues(1);
					String luidValue = cursor.getString(0);
					if( D.D ) { Log.d(TAG, "gatherOutgoingAdds: found ADD item with luid value = " + luidValue); }
					// Put in the entitlements record, new format of the LUID.
					// If the item has already been marked as update, then don't update again.
					if( !luidValue.contains("_") ) {
						// The update is keyed on the old luid value; if it changes no row, the row
						// keeps its old luid and only a log line records it.
						values.put("luid", syncMgr.createDeliveryidBasedLuid(cursor.getString(1), cursor.getLong(2)));
						values.put("isEntitled", 1);
						int updated = contentResolver.update(  PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_CLIENT, 
					                               values, 
					                               "luid" + "=?", 
					                               new String[] { luidValue });
						if (updated <= 0) {
							Log.d(TAG, "gatherOutgoingAdds: update of LUID = " + luidValue + " failed - wont be sent to Cloud !!!!!!!!!!!!!!!!");
						}
						else {
							if( D.D ) { Log.d(TAG, "gatherOutgoingAdds: updated item and set isEntitled to 1"); }
						}
					}
					else {
						if( D.D ) { Log.d(TAG, "gatherOutgoingAdds: skipping item with luidValue " + luidValue + " already has _ in it"); }
					}
				}while(cursor.moveToNext());
			}
			cursor.close();

		} else {
			if(cursor != null) {
				cursor.close();
			}
			if( D.D ) { Log.d(TAG, "gatherOutgoingAdds - no items found in ADDED state"); }
		}		
		return outgoingItems;
	}
	
	/**
	 * Builds the messages sent for one channel. Delivery ids from SYNC_OUT_ADDS are collected
	 * first, rows under SYNC_OUT_DELETES are then set to isEntitled 0, and ids from
	 * SYNC_OUT_UPDATES are merged in without duplicates. Each id becomes one sync item whose data
	 * is an EntitlementV1 with one profile entry per stored row. Returns a list, empty when
	 * nothing is pending, and never null, because getDeliveryIdListForUri never returns null.
	 */
	private List<SyncGPB.SyncItem.Builder> gatherOutgoingUpdates(boolean videosRequested) {
		Log.d(TAG, "gatherOutgoingUpdates: called");

		Cursor cursor;
		List<SyncGPB.SyncItem.Builder> outgoingItems = null;
		
		//--------------------------------------------------------
		// reset entitlement.is_Entitled=0 for local delete from
		// shelf feature
		//-------------------------------------------------------
		final String WHERE_CURSOR = getOutgoingItemSelectionCriteria(videosRequested);
		ArrayList<Long> deliveryIds = getDeliveryIdListForUri(null, WHERE_CURSOR, PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_OUT_ADDS);
		try {
			cursor = getContentResolver().query(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_OUT_DELETES, 
				 							 new String[]{"luid"},
				 							 WHERE_CURSOR,
				 							 null, null);
		} catch (Exception e) {
			Log.d(TAG, "gatherOutgoingUpdates: exception querying for items with CONTENT_URI_SYNC_OUT_DELETES !!!!!!!!!!!!!!!!", e);
			cursor = null;
		}
	    
		// Rows are matched by luid and updated through the client URI; any of them read below for
		// a delivery id go out with isActive false.
		if (cursor != null && cursor.getCount() != 0) {
			ContentValues cv = new ContentValues(1);
			cv.put("isEntitled", 0);
			if (cursor.moveToFirst()) {
			    do {
			    	String luidValue = cursor.getString(0);
			    	int updated = 
			    			getContentResolver().update(
			    					PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_CLIENT, 
			    					cv, 
			    					"luid" + "=?", 
			    					new String[] { luidValue });
			        if( D.D ) { Log.d(TAG, "gatherOutgoingUpdates: updated records = " + updated + " to set isEntitled = 0 for luid = " + luidValue); }
			    } while (cursor.moveToNext()); 
		    }
		}
		else {
			if( D.D ) { Log.d(TAG, "gatherOutgoingUpdates: no items found for CONTENT_URI_SYNC_OUT_DELETES "); }
		}
		
		if( cursor != null ) { cursor.close(); }
					
		// combine adds
		deliveryIds = getDeliveryIdListForUri(deliveryIds, WHERE_CURSOR, PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_OUT_UPDATES);
		
		if( deliveryIds != null ) {

			outgoingItems = new ArrayList<SyncGPB.SyncItem.Builder>();
			
			final int size = deliveryIds.size();
			
			if( D.D ) { Log.d(TAG, "gatherOutgoingUpdates: total items to send to cloud size = " + size); }
			
			for (int i = 0; i < size; i++ ) {
				
				long deliveryId = deliveryIds.get(i).longValue();

				// One query per delivery id with the full column set; createEntitlementBuilder
				// relies on the static column indexes matching this layout.
				cursor = getContentResolver().query(
						PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI, 
						null, 
						"locker_delivery_id" + "=?", 
						new String[] { String.valueOf(deliveryId) }, 
						null);
				
				if( D.D ) { Log.d(TAG, "gatherOutgoingUpdates: entitlements for deliveryId = " + deliveryId + " = " + cursor.getCount()); }
				
				if (cursor != null) {

					SyncGPB.EntitlementV1.Builder esc = null;
					if (cursor.moveToFirst()) {
						
						if( D.D ) { Log.d(TAG, "gatherOutgoingUpdates: creating new builder for deliveryId = " + deliveryId); }
						// the builder already holds the profile of the first row
						esc = createEntitlementBuilder(cursor);
						if( esc != null ) {
							// Each further row, one per other profile, adds another profile entry
							// to the same builder.
							while (cursor.moveToNext()) {
								if( D.D ) { Log.d(TAG, "gatherOutgoingUpdates: adding profile to entitlement"); }
								esc = addProfileEntitlement(esc, cursor);
							}
							
							if( D.D ) { Log.d(TAG, "gatherOutgoingUpdates: creating syncItem to wrap entitlement"); }
							SyncGPB.SyncItem.Builder syncItem = SyncGPB.SyncItem.newBuilder();
							// The outgoing luid is the bare delivery id, not a per-profile luid.
							syncItem.setLuid(String.valueOf(deliveryId));			
							syncItem.setData(esc.build().toByteString());
							outgoingItems.add(syncItem);
						}
					}
					cursor.close();
				}
			}
		}		
		return outgoingItems;
	}	

	/**
	 * Parses every item as EntitlementV1 and splits its profile entries against one snapshot of
	 * luid to isEntitled taken before the loop; an item that fails to parse is logged and skipped.
	 * Adds go in one bulk insert with cloud error reporting and, outside the initial sync, are
	 * also handed to the sync manager's video or ordinary creation call. Updates run one by one by
	 * luid, and a failed one is reported as an UPDATE error for the delivery id taken from the
	 * luid.
	 */
	private void processEntitlements(List<SyncGPB.SyncItem> items, boolean isVideoSync, boolean processAdds) {
		final long start = SystemClock.uptimeMillis();
		
		SyncManagerIface sm = getSyncManager();
		ContentResolver contentResolver  = getContentResolver();
		ArrayList<ContentValues> addList = new ArrayList<ContentValues>();
		ArrayList<ContentValues> updateList = new ArrayList<ContentValues>();
		// The snapshot is not refreshed during the call, so two items in one batch that map to the
		// same luid are both judged against the state before the batch.
		Map<String, Integer> entitlementLuidMap = getEntitlementLuidMap();

		for (SyncGPB.SyncItem i : items) {
		
			if( D.D ) { Log.d(TAG, "processEntitlements: processing item with luid = " + i.getLuid()); }
			try {
				SyncGPB.EntitlementV1 esc=
					SyncGPB.EntitlementV1.parseFrom(i.getData());
				// getEntitlements receives the item's own luid, from which each per-profile luid
				// is derived.
				Entitlements entitlements = getEntitlements(i.getLuid(), esc, isVideoSync, entitlementLuidMap);
				if( entitlements.m_addItems != null && entitlements.m_addItems.size() > 0) {
					addList.addAll(entitlements.m_addItems);
				}
				if (entitlements.m_updateItems != null && entitlements.m_updateItems.size() > 0 ) {
					updateList.addAll(entitlements.m_updateItems);
				}
			} catch (InvalidProtocolBufferException e) {
				if( D.D ) { Log.d(TAG, "processEntitlements caught exception when parsing EntitlementV1", e); }
				e.printStackTrace();
			}
		}
		//process add list
		int added = 0, updated = 0;
		final int listSize = addList.size();
		if( D.D ) { Log.d(TAG, "processEntitlements: processing added entitlements count = " + listSize + "  PeldaVexStore.Docs.Entitlements.CONTENT_URI_SYNC_IN " + PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_IN); }
		if( listSize > 0 ) {
			
			ContentValues[] cv = new ContentValues[listSize];
			for (int i = 0; i < listSize; i++) {
				cv[i] = addList.get(i);
			}
			
			added = insertEntitlements(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_IN, cv, true);
			
			if (!sm.isInitialSync()) {
                if (isVideoSync) {
                    // The array passed on is the full one given to insertEntitlements.
                    sm.createVPFromEntitlementValues(cv);
                } else {
                    sm.createRPFromEntilementValues(cv);
                }
			}
		}
		
		//process update list
		final int updateListSize = updateList.size();
		if( D.D ) { Log.d(TAG, "processEntitlements: processing updated entitlements count = " + updateListSize + "  PeldaVexStore.Docs.Entitlements.CONTENT_URI_SYNC_IN " + PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_IN); }
		for( int i = 0; i < updateListSize; i++) {
			ContentValues values = updateList.get(i);
			if( values != null ) {
				final String luid = values.getAsString("luid");		
				// The update is matched on the luid inside the values, which getEntitlements
				// always sets.
				int updatedRows = contentResolver.update(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_IN, values, "luid" + "=?", new String[] { luid });
				if( updatedRows <= 0 ) {
					Log.d(TAG, "processEntitlements: update of entitlement values for luid = " + luid + " failed !!!!!!!!!!!!!!!");
                    // the error is reported with the delivery id taken from the luid
                    String deliveryId = sm.getDeliveryIdFromLuid(luid);
                    if (deliveryId != null) {
                       reportLuidProcessingError(deliveryId, SyncGPB.SyncAction.UPDATE);
                    } else {
                        Log.d(TAG, "processEntitlements: cannot report error to cloud for luid = " + luid + " failed !!!!!!!!!!!!!!!");
                    }
				}
				else {
					if( D.D ) { Log.d(TAG, "processEntitlements: updated entitlement values for luid = " + luid); }
					updated++;
				}
			}
		}
		
		//
		// mark the category as synced
		//
		if( added > 0 || updated > 0 ) {
			// Example: a batch in which every profile entry matched its stored flag adds 0 and
			// updates 0, so the category is not marked synced.
			long elapsed = SystemClock.uptimeMillis() - start;
			if( D.D ) { Log.d(TAG, "processEntitlements: inserted = " + added + " updated= " + updated + " deleted = " + 0 + " so setting category synced, elapsed = " + elapsed); }
			getSyncManager().setCategorySynced(SyncGPB.SyncCategoryType.ENTITLEMENT.getNumber());
		}
	}

	/**
	 * Reads luid and isEntitled of every entitlement row into a map for getEntitlements; if two
	 * rows share a luid, the one read last wins.
	 */
	private Map<String, Integer> getEntitlementLuidMap() {
		Map<String, Integer> entitlementLuidMap = null;
		
		Cursor cursor = getContentResolver().query(
				PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI,
				new String[] {"luid", "isEntitled"},
				null, null, null);
		
		entitlementLuidMap = new HashMap<String, Integer>(cursor.getCount());
		
		if(cursor.moveToFirst()) {
			do {
				entitlementLuidMap.put(cursor.getString(0), cursor.getInt(1));
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return entitlementLuidMap;
	}
	
	/**
	 * Bulk-inserts the values; if the provider reports a different count than given, every row,
	 * not only the failed ones, is tried again on its own. A row whose insert returns null is
	 * updated by EAN and profile id instead; if that changes no row it is skipped and, with
	 * reportErrorToCloud, reported as an ADD error for the delivery id from its luid. Example:
	 * bulk returns 2 of 3, the count restarts at 0 and ends at 3 if each retry inserts or updates,
	 * or 2 if one row fails both.
	 */
	private int insertEntitlements(Uri entitlementUri, ContentValues[] bulkContentValues, boolean reportErrorToCloud) {
		
		ContentResolver contentResolver = getContentResolver();

		final int listSize = bulkContentValues.length;
    	int numberOfRecordsInserted = contentResolver.bulkInsert(entitlementUri, bulkContentValues);
		if( D.D ) { Log.d(TAG, "insertEntitlements: inserted from list = " + numberOfRecordsInserted + " uri  " + entitlementUri); }
		int resultCnt = numberOfRecordsInserted;
    	if( listSize != numberOfRecordsInserted ) {
    		if( D.D ) { Log.d(TAG, "insertEntitlements: going to try and add one at a time since bulk insert failed for size = " + listSize); }
    		resultCnt = 0;
    		for (ContentValues values : bulkContentValues) {
   				if( contentResolver.insert(entitlementUri, values) == null ) {
   					
   					String ean       = values.getAsString("ean");
 					// The fallback needs profileId and ean in every row; each builder in this
 					// class puts both.
 					String profileId = values.getAsLong("profileId").toString();
   					String selArgs[] = {ean, profileId};
   					String where     = "ean" + " =? AND " + "profileId" + " =?";
   					if( D.D ) { Log.d(TAG, "insertEntitlements: inserted also failed...will try update for selection = " + Arrays.toString(selArgs)); }
   					int updated = contentResolver.update(entitlementUri, values, where, selArgs);
   					if( D.D ) { Log.d(TAG, "insertEntitlements: updated after insert failed returned = " + updated); }
   					if( updated <= 0 ) {
   						if( reportErrorToCloud ) {
                            String deliveryId = getSyncManager().getDeliveryIdFromLuid(values.getAsString("luid"));
                            if( deliveryId != null ) {
                            	Log.d(TAG, "insertEntitlements:  insert & update failed for luid = " + deliveryId);
                                reportLuidProcessingError(deliveryId, SyncGPB.SyncAction.ADD);
                            }
                            else {
                                Log.d(TAG, "insertEntitlements: cannot report error to cloud luid is null");
                            }
   						}
   						continue;
   					}
   				}
   				
   				resultCnt++;
    		}
    	}
    	return  resultCnt;
	}
	
	/**
	 * Appends the delivery ids found under uri and where to deliverIdList, or to a new list when
	 * it is null, skipping ids already present. A failed query or null cursor returns the list
	 * unchanged, so the result is never null. The contains check scans the list, so the cost grows
	 * with the square of the number of ids.
	 */
	private ArrayList<Long> getDeliveryIdListForUri(ArrayList<Long> deliverIdList, final String where, Uri uri) {
		
		if( D.D ) { Log.d(TAG, "getDeliveryIdListForUri: looking for deliveryIds matching uri = " + uri + " matching selection = " + where); }

		ArrayList<Long> outgoingList = deliverIdList == null ? new ArrayList<Long>() : deliverIdList;
		if( D.D && deliverIdList != null ) { Log.d(TAG, "getDeliveryIdListForUri: incoming list size = " + deliverIdList.size()); }
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					uri, 
					new String[] { "locker_delivery_id" }, 
					where, null, null);
		} catch (Exception e) {
			Log.d(TAG, "getDeliveryIdListForUri: exception querying for items with uri = " + uri + " !!!!!!!!!!!!!!!!", e);
		}
		
		if( cursor != null ) {
			if( cursor.moveToFirst() ) {
				do {
					long deliveryId = cursor.getLong(0);
					if (!outgoingList.contains(deliveryId) ) {
						if( D.D ) { Log.d(TAG, "getDeliveryIdListForUri: adding delivery id to list = " + deliveryId); }
						outgoingList.add(deliveryId);
					}
					else {
						if( D.D ) { Log.d(TAG, "getDeliveryIdListForUri: skipping delivery id - already in list " + deliveryId); }
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		if( D.D ) { Log.d(TAG, "getDeliveryIdListForUri: outgoing list size = " + outgoingList.size()); }
		return outgoingList;
	}
	
	/**
	 * For each profile entry, the per-profile luid is built from the item's luid and the profile
	 * id and looked up in the snapshot. Example: stored 1 and incoming active is skipped; stored 1
	 * and incoming inactive becomes an update; no stored luid becomes an add. product_type is
	 * fixed at 5 for the video channel and 1 otherwise.
	 */
	private Entitlements getEntitlements(String luid, SyncGPB.EntitlementV1 esc, boolean isVideoSync, Map<String, Integer> entitlementLuidMap) {
		Entitlements entitlements = new Entitlements();
		String ean = esc.getEan();
		long deliveryId = esc.getDeliveryId();
		SyncManagerIface syncMgr = getSyncManager();
		boolean isInitialSync      = syncMgr.isInitialSync();
		boolean isInitialVideoSync = syncMgr.isInitialVideoSync();
		
		if( D.D ) { 
			Log.d(TAG, "getEntitlements: getting entitlements for ean = " + esc.getEan() + " count = " + esc.getProfileEntitlementCount() + " initialSync = " + isInitialSync + " initialVideoSync = " + isInitialVideoSync); 
		}
		
		int size = esc.getProfileEntitlementCount();
		for (int i = 0; i < size; i++) {
			boolean isUpdate = false;

			SyncGPB.ProfileEntitlementV1 pe = esc.getProfileEntitlement(i);
			boolean isEntitled = pe.getIsActive();
			long profileId = pe.getProfileId();
			String newLuid = syncMgr.createDeliveryidBasedLuid(luid, profileId);
			
			Integer value = entitlementLuidMap.get(newLuid);
			if (value != null) {
				isUpdate = true;
				if (isEntitled == (value == 1) ) {
					if (D.D) { Log.d(TAG, "Skip unchanged entitlement with luid=" + newLuid); }
					continue;
				}
			}
			
			boolean isNewProfile = syncMgr.profileWasAddedThisSync(profileId);
			if( D.D ) { Log.d(TAG, "getEntitlements: profileId = " + profileId + " isEntitled = " + isEntitled + " luid created = " + newLuid + " update = " + isUpdate + " isNewProfile = " + isNewProfile); }

			//luid, deliveryId, ean, profileid
			ContentValues cv = new ContentValues();
			cv.put("profileId", profileId);
			cv.put("isEntitled", isEntitled);
			cv.put("luid", newLuid);
			cv.put("locker_delivery_id", deliveryId);
			cv.put("ean", ean);
			
			// isNewProfile = true or initialsync = true or (initialvideo sync = true and video sync) -> set time to 0
			if((isNewProfile==true)|| (isInitialSync==true) || (isInitialVideoSync==true && isVideoSync==true) ){
				cv.put("time_added", 0L);
			}
			else{
				cv.put("time_added", System.currentTimeMillis() / 1000);
			}
			if( isVideoSync ) {
				cv.put("product_type", 5);
			} else {
				cv.put("product_type", 1);
			}
			
			// Only adds get last_accessed_date 0; updates leave it out so the stored value is
			// kept.
			if (isUpdate == false) {
				cv.put("last_accessed_date", 0L);
			}
			
			
			if (isUpdate) {
				entitlements.m_updateItems.add(cv);
			} else {
				entitlements.m_addItems.add(cv);
			}
		}
		return entitlements;
	}

	/**
	 * Starts a builder with the delivery id and EAN of the cursor's current row and adds that row
	 * as the first profile entry. The column indexes are read only once, from the first cursor
	 * seen.
	 */
	private SyncGPB.EntitlementV1.Builder createEntitlementBuilder(Cursor cursor) {
		SyncGPB.EntitlementV1.Builder esc = SyncGPB.EntitlementV1.newBuilder();
		
		if( m_luidColIndex == -1 ) { initColIndexValues(cursor); } 

		if( D.D ) { Log.d(TAG, "createEntitlementBuilder: creating new builder for deliveryId = " + cursor.getLong(m_deliveryIdColIndex) + " ean = " + cursor.getString(m_eanColIndex)); }
		
		esc.setDeliveryId(cursor.getLong(m_deliveryIdColIndex));
		esc.setEan(cursor.getString(m_eanColIndex));

		esc = addProfileEntitlement(esc, cursor);
		return esc;
	}
	
	/**
	 * Adds one profile entry from the current row; isActive is true only when isEntitled equals 1.
	 */
	private SyncGPB.EntitlementV1.Builder addProfileEntitlement(SyncGPB.EntitlementV1.Builder esc, Cursor cursor) {

		SyncGPB.ProfileEntitlementV1.Builder pe = SyncGPB.ProfileEntitlementV1.newBuilder();

		if( D.D ) { Log.d(TAG, "addProfileEntitlement: adding profile entitlement for profileId = " + cursor.getLong(m_profileIdColIndex) + " isActive = " + cursor.getInt(m_isActiveColIndex)); }
		pe.setProfileId(cursor.getLong(m_profileIdColIndex));
		pe.setIsActive(cursor.getInt(m_isActiveColIndex) == 1 ? true : false);
		esc.addProfileEntitlement(pe);
		return esc;
	}
	
	/**
	 * Copies the five column indexes of this cursor into the static fields; a missing column gives
	 * -1.
	 */
	private void initColIndexValues(Cursor cursor) {
		m_luidColIndex       = cursor.getColumnIndex("luid");
		m_eanColIndex        = cursor.getColumnIndex("ean");
		m_deliveryIdColIndex = cursor.getColumnIndex("locker_delivery_id");
		m_profileIdColIndex  = cursor.getColumnIndex("profileId");
		m_isActiveColIndex   = cursor.getColumnIndex("isEntitled");
	}

	/**
	 * Example: videosRequested true gives "product_type IN(5, 6) AND locker_delivery_id NOT IN
	 * (0)", and false uses NOT IN(5, 6), so every row with a non-zero delivery id falls in exactly
	 * one channel.
	 */
	private String getOutgoingItemSelectionCriteria(boolean videosRequested) {
		String WHERE_CURSOR = ((videosRequested == true) ? "product_type" + " IN(5, 6)" : "product_type" + " NOT IN(5, 6)");
		final String WHERE_ADDED_CURSOR_CHECK_DELIVERY_ID = "locker_delivery_id" + " NOT IN (0)";
	
		WHERE_CURSOR = WHERE_CURSOR + " AND " + WHERE_ADDED_CURSOR_CHECK_DELIVERY_ID;
		return WHERE_CURSOR;
	}
	
	/**
	 * For one EAN, builds an entitled row for each profile in the cursor from the first matching
	 * product only, and inserts them one at a time so a failure on one profile is logged and the
	 * rest continue. Nothing is written when the profile cursor is empty or no product matches.
	 * The cursor is rewound and left at its end; the caller still owns and closes it.
	 */
	public static void createEntitlementsForEAN(SyncManagerIface syncManager
											  , ContentResolver resolver, Cursor profileCursor
											  , String ean
											  , boolean isTimeValueNeeded_0_or_Now_Value) {
		
		if( D.D ) { Log.d(TAG, "createEntitlementsForEAN called for ean = " + ean); }

        if (profileCursor != null) {
           int count = profileCursor.getCount();
           if( D.D ) { Log.d(TAG, "createEntitlementsForEAN: cursor for profiles has count = " + count); }
           if( count > 0 ) {
              String[] productColumns = {
                                            "locker_delivery_id",
                                            "product_type",
                                            "ean"
                                        };
              Cursor productCursor = resolver.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_CLIENT,
                                                    productColumns,
                                                    "ean" + "=?",
                                                    new String[] {ean},
                                                    null);
              if (productCursor != null) {
                 if (productCursor.moveToFirst()) { // only the first product with the given ean is used
                    // Sized from the cursor count, which equals the rows the loop reads after
                    // moveToFirst.
                    ContentValues[] contentValues = new ContentValues[count];
                    int i = 0;
                    if (profileCursor.moveToFirst()) {
                       do {
                          long profileId = profileCursor.getLong(0);
                          if (D.D) {Log.d(TAG, "createEntitlementsForEAN: got profileId = " + profileId);}
                          ContentValues cv = new ContentValues();
                          cv.put("isEntitled", 1);
                          cv.put("locker_delivery_id", productCursor.getLong(0));
                          cv.put("product_type", productCursor.getInt(1));
                          cv.put("ean", productCursor.getString(2));
                          cv.put("profileId", profileId);
                          cv.put("luid", syncManager.createDeliveryidBasedLuid(productCursor.getString(0), profileId));
                          cv.put("last_accessed_date", 0);
                          // time added is now if requested, otherwise 0
                          if(isTimeValueNeeded_0_or_Now_Value){
                             cv.put("time_added", System.currentTimeMillis() / 1000);
                          }
                          else{
                             cv.put("time_added", 0L);
                          }
                          contentValues[i++] = cv;
                          
                       } while (profileCursor.moveToNext());
                    }
                    if( D.D ) { Log.d(TAG, "createEntitlementsForEAN: created ent records count = " + i); }
                    for (int j = 0; j < i; j++) {
                       try{
                          Uri uri = resolver.insert(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_IN, contentValues[j]);
                          if( D.D ) { Log.d(TAG, "createEntitlementsForEAN: inserted uri = " + uri); }
                       }
                       catch(Throwable t){Log.d(TAG, "createEntitlementsForEAN: caught throwable on trying to insert entitlement", t);}
                    }
                 }
                 productCursor.close();
              }
              else {
                 Log.d(TAG, "createEntitlementsForEAN: query for ean = " + ean + " returned null cursor !!!!!!!!!!!!!!!");
              }
           }
        }
       else {
          Log.d(TAG, "createEntitlementsForEAN: cursor for profiles is null !!!!!!!!!!!!!!!");
       }
    }
    
    /**
     * Builds the placeholder list for an IN clause. Example: 3 gives "?,?,?"; 0 and 1 both give a
     * single "?".
     */
    private static String buildWhere(int numEans) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numEans - 1; i++) {
            sb.append("?,");
        }
        sb.append("?");
        return sb.toString();
    }
	
    /**
     * Array form: every product row matching any of the EANs gets one entitled row per profile,
     * and each product's rows are bulk-inserted together. The profile cursor is rewound for each
     * product, which is why callers can pass the same cursor again. EANs without a product produce
     * nothing, and products are handled in the order the provider returns them.
     */
    public static void createEntitlementsForEAN(SyncManagerIface syncManager
                                              , ContentResolver resolver, Cursor profileCursor
                                              , String[] eanList
                                              , boolean isTimeValueNeeded_0_or_Now_Value) {
       
       if( D.D ) { Log.d(TAG, "createEntitlementsForEAN called for array of ean = " + eanList); }

        if (profileCursor != null) {
           int count = profileCursor.getCount();
           if( D.D ) { Log.d(TAG, "createEntitlementsForEAN: cursor for profiles has count = " + count); }
           if( count > 0 ) {
              String[] productColumns = {
                                            "locker_delivery_id",
                                            "product_type",
                                            "ean"
                                        };
              Cursor productCursor = resolver.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_CLIENT,
                                                    productColumns,
                                                    "ean" + " IN ("+buildWhere(eanList.length)+")",
                                                    eanList,
                                                    null);
              if (productCursor != null) {
                 if (productCursor.moveToFirst()) do { // loop over all EANs
                    if (profileCursor.moveToFirst()) {
                       // one entitlement for every profile, for each EAN passed in
                       ContentValues[] contentValues = new ContentValues[count];
                       int i = 0;
                       do {
                          long profileId = profileCursor.getLong(0);
                          if (D.D) {Log.d(TAG, "createEntitlementsForEAN: got profileId = " + profileId);}
                          ContentValues cv = new ContentValues();
                          cv.put("isEntitled", 1);
                          cv.put("locker_delivery_id", productCursor.getLong(0));
                          cv.put("product_type", productCursor.getInt(1));
                          cv.put("ean", productCursor.getString(2));
                          cv.put("profileId", profileId);
                          cv.put("luid", syncManager.createDeliveryidBasedLuid(productCursor.getString(0), profileId));
                          cv.put("last_accessed_date", 0);
                          // time added is now if requested, otherwise 0
                          if(isTimeValueNeeded_0_or_Now_Value){
                             cv.put("time_added", System.currentTimeMillis() / 1000);
                          }
                          else{
                             cv.put("time_added", 0L);
                          }
                          contentValues[i++] = cv;
                          
                       } while (profileCursor.moveToNext());
                       if( D.D ) { Log.d(TAG, "createEntitlementsForEAN: created ent records count = " + i); }
                       
                       int j = resolver.bulkInsert(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_IN
                                                  ,contentValues);
                       if( D.D ) { Log.d(TAG, "createEntitlementsForEAN: inserted count = "+ j); }
                    }
                 } while (productCursor.moveToNext()); // next ean
                 productCursor.close();
              }
              else {
                 Log.d(TAG, "createEntitlementsForEAN: query for eanList = " + eanList + " returned null cursor !!!!!!!!!!!!!!!");
              }
           }
        }
       else {
          Log.d(TAG, "createEntitlementsForEAN: cursor for profiles is null !!!!!!!!!!!!!!!");
       }
    }
	
	/**
	 * Single-profile form: one row for the first product with the EAN. An insert that throws is
	 * logged and ignored, and nothing is written when no product matches.
	 */
	public static void createEntitlementsForEAN(SyncManagerIface syncManager
			                                  , ContentResolver resolver
			                                  , long profileId
			                                  , String ean
			                                  , boolean isTimeValueNeeded_0_or_Now_Value) {
        if( D.D ) { Log.d(TAG, "createEntitlementsForEAN called for ean = " + ean + " profileId = " + profileId + " makeNew = " + isTimeValueNeeded_0_or_Now_Value + " spf.MediaStore.Docs.Products.CONTENT_URI_CLIENT " + PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_CLIENT); }
		String[] productColumns = {
									"locker_delivery_id",
									"product_type",
									"ean"
								  };
		Cursor productCursor = resolver.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_CLIENT,
				productColumns,
				"ean" + "=?",
				new String[] {ean},
				null);
		if (productCursor != null) {
			if (productCursor.moveToFirst()) { // only the first product with the given ean is used
                ContentValues cv = new ContentValues();
                cv.put("isEntitled", 1);
                cv.put("locker_delivery_id", productCursor.getLong(0));
                cv.put("product_type", productCursor.getInt(1));
                cv.put("ean", productCursor.getString(2));
                cv.put("profileId", profileId);
                cv.put("luid", syncManager.createDeliveryidBasedLuid(productCursor.getString(0), profileId));
                cv.put("last_accessed_date", 0);
                // time added is now if requested, otherwise 0
                if(isTimeValueNeeded_0_or_Now_Value){
                    cv.put("time_added", System.currentTimeMillis() / 1000);
                }
                else{
                    cv.put("time_added", 0L);
                }
                try {
                    Uri uri = resolver.insert(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_IN, cv);
                    if( D.D ) { Log.d(TAG, "createEntitlementsForEAN: inserted uri = " + uri + "  PeldaVexStore.Docs.Entitlements.CONTENT_URI_SYNC_IN " + PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_IN); }
                }
                catch(Throwable t) {
                    Log.d(TAG, "createEntitlementsForEAN: caught throwable on trying to insert entitlement", t);
                }

			}
			productCursor.close();
		}
		else {
			Log.d(TAG, "createEntitlementsForEAN: query for ean = " + ean + " returned null cursor !!!!!!!!!!!!!!!");
		}
	}
	
	/**
	 * Inserts the first matching product's row for the profile with the given isEntitled and
	 * time_added 0. If the insert throws or returns null, uri stays null and the existing row for
	 * the EAN and profile is updated instead. The luid is built here as delivery id, "_" and
	 * profile id, without the sync manager.
	 */
	public static void updateEntitlementsForEAN(ContentResolver resolver
            , long profileId
            , String ean
            , int isEntitled) {
		if( D.D ) { Log.d(TAG, "updateEntitlementsForEAN called for ean = " + ean + " profileId = " + profileId + " isEntitled = " + isEntitled); }
		String[] productColumns = {
				"locker_delivery_id",
				"product_type",
				"ean"
			};
		Cursor productCursor = resolver.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_CLIENT,
                productColumns,
                "ean" + "=?",
                new String[] {ean},
                null);
		if (productCursor != null) {
			if (productCursor.moveToFirst()) { // only the first product with the given ean is used
			             ContentValues cv = new ContentValues();
			                       cv.put("isEntitled", isEntitled);
			                       cv.put("locker_delivery_id", productCursor.getLong(0));
			                       cv.put("product_type", productCursor.getInt(1));
			                       cv.put("ean", productCursor.getString(2));
			                       cv.put("profileId", profileId);
			                       String luid = productCursor.getString(0) + "_" + profileId;
			                       cv.put("luid", luid);
			                       cv.put("last_accessed_date", 0);
			                       cv.put("time_added", 0L);
			                       Uri uri = null;
			                       try {
			                           uri = resolver.insert(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_IN, cv);
			                           if( D.D ) { Log.d(TAG, "createEntitlementsForEAN: inserted uri = " + uri + "  PeldaVexStore.Docs.Entitlements.CONTENT_URI_SYNC_IN " + PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_SYNC_IN); }
			                       }
			                       catch(Throwable t) {
			                           Log.d(TAG, "createEntitlementsForEAN: caught throwable on trying to insert entitlement", t);
			                       }

			                       if (uri == null) {
			                           // insert failed, update the existing entry
			                           updateEntitlementsRecordForEAN(resolver, profileId, ean, isEntitled);
			                       }
			}
			productCursor.close();
		}
		else {
			Log.d(TAG, "createEntitlementsForEAN: query for ean = " + ean + " returned null cursor");
		}
   }	
	
	/**
	 * Sets isEntitled on every row with this EAN and profile through the client URI; a throwable
	 * is logged and the method returns normally.
	 */
	public static void updateEntitlementsRecordForEAN(ContentResolver resolver
	                                                , long profileId
	                                                , String ean
	                                                , int isEntitled) {
		if( D.D ) { Log.d(TAG, "updateEntitlementsRecordForEAN called for ean = " + ean + " profileId = " + profileId + " isEntitled = " + isEntitled); }
		ContentValues cv = new ContentValues();
		cv.put("isEntitled", isEntitled);
		int updatedRows = 0;
		try {
			updatedRows = resolver.update(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_CLIENT, cv, "ean" + "=? and " + "profileId" + "=?", new String[]{ean, Long.toString(profileId)});
			if( D.D ) { Log.d(TAG, "updateEntitlementsRecordForEAN: updatedRows " + updatedRows); }
		}
		catch(Throwable t) {
			Log.d(TAG, "updateEntitlementsRecordForEAN: caught throwable on trying to update entitlement", t);
		}
	}
}
