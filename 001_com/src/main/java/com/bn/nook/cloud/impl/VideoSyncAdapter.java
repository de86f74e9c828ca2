/*
 * Handles the video-library sync category by forwarding incoming adds, updates, deletes, conflicts
 * and acks to the adapter registered for the library-object category, which it looks up lazily
 * from the sync manager. Each forwarded call wraps the delegate in a catch of Throwable, logs the
 * error and falls back to false or null, so a failure in the delegate shows up as an unsuccessful
 * batch rather than an exception. Outgoing adds and updates are empty, and outgoing deletes come
 * from the delegate's video-specific gather method.
 */
package com.bn.nook.cloud.impl;

import android.net.Uri;

import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.lorvoro.encore.D;

import java.util.List;

public class VideoSyncAdapter extends SyncAdapter {
	private static final String TAG = VideoSyncAdapter.class.getSimpleName();
	
	// video items are handled by the product sync adapter
	private ProductSyncAdapter m_productSyncAdapter = null;

	/**
     * Public constructor using SyncManagerIface to integrate with syncing mechanism.
     * @param syncManagerIface SyncManagerIface that can be used.
     */
	public VideoSyncAdapter(SyncManagerIface syncManagerIface) {
		// Registers under the VIDEOLIBRARY category so the sync manager routes video items to this
		// adapter.
		super(SyncGPB.SyncCategoryType.VIDEOLIBRARY, syncManagerIface);
	}
	
	/**
	 * The result is whatever the delegate reports; if the delegate or its lookup throws, the
	 * default of false is returned.
	 */
	@Override
	protected boolean processIncomingAdds(List<SyncGPB.SyncItem> addedItems, boolean moreSync) {
		if (D.D) Log.d(TAG, addedItems.size() + " added items to process...continuationRequired = " + moreSync);
		
		// Starting at false means any throwable caught below yields a failed result for the whole
		// batch.
		boolean success = false;
		try {
			success = getProductSyncAdapter().processIncomingAdds(addedItems, moreSync);
		} catch (Throwable t) {
			Log.e(TAG, "throwable thrown during processIncomingAdds by ProductSynAdapter: ", t);
		}	
		return success;    
	}

	@Override
	protected boolean processIncomingUpdates(List<SyncGPB.SyncItem> updatedItems, boolean moreSync) {
		if (D.D) Log.d(TAG, updatedItems.size() + " updated items to process...continuationRequired = " + moreSync);
		
		boolean success = false;
		try {
			success = getProductSyncAdapter().processIncomingUpdates(updatedItems, moreSync);
		} catch (Throwable t) {
			Log.e(TAG, "throwable thrown during processIncomingUpdates by ProductSynAdapter: ", t);
		}
		return success;    
	}

	/**
	 * Same forwarding pattern as adds and updates, with false returned when the delegate throws.
	 */
	@Override
	protected boolean processIncomingDeletes(List<SyncGPB.SyncItem> deletedItems, boolean moreSync) {
		if (D.D) Log.d(TAG, deletedItems.size() + " deleted items to process...continuationRequired = " + moreSync);
		
		boolean success = false;
		try {
			success = getProductSyncAdapter().processIncomingDeletes(deletedItems, moreSync);
		} catch (Throwable t) {
			Log.e(TAG, "throwable thrown during processIncomingDeletes by ProductSynAdapter: ", t);
		}	
		return success;    
	}

	/**
	 * Conflicts are resolved by the delegate; this adapter adds no rule of its own.
	 */
	@Override
	protected boolean processIncomingConflicts(List<SyncGPB.SyncItem> conflictItems, boolean moreSync) {
		if (D.D) Log.d(TAG, conflictItems.size() + " conflicted items to process...continuationRequired = " + moreSync);
		
		boolean success = false;
		try {
			success = getProductSyncAdapter().processIncomingConflicts(conflictItems, moreSync);
		} catch (Throwable t) {
			Log.e(TAG, "throwable thrown during processIncomingConflicts by ProductSynAdapter: ", t);
		}	
		return success;    
	}

	/**
	 * No result is returned, so a delegate failure is only visible in the log.
	 */
	@Override
	protected void processDeleteAcks(List<String> acks) {
		if (D.D) Log.d(TAG, "processDeleteAcks called: " + acks.size() + " acks to process");
		
		try {
			getProductSyncAdapter().processDeleteAcks(acks);
		} catch (Throwable t) {
			Log.e(TAG, "throwable thrown during processDeleteAcks by ProductSynAdapter: ", t);
		}
		
	}

	@Override
	protected void processConflictAcks(List<String> acks) {
		if (D.D) Log.d(TAG, "processConflictAcks called: " + acks.size() + " acks to process");
		
		try {
			getProductSyncAdapter().processConflictAcks(acks);
		} catch (Throwable t) {
			Log.e(TAG, "throwable thrown during processConflictAcks by ProductSynAdapter: ", t);
		}
		
	}

	/**
	 * A null list tells the caller there is nothing to send for this category.
	 */
	@Override
	public List<SyncGPB.SyncItem.Builder> gatherOutgoingAdds() {
		if (D.D) Log.d(TAG, "gatherOutgoingAdds called. Nothing to add.");
		return null;
	}

	@Override
	public List<SyncGPB.SyncItem.Builder> gatherOutgoingUpdates() {
		if (D.D) Log.d(TAG, "gatherOutgoingUpdates called. Nothing to update.");
		return null;
	}

	@Override
	public List<SyncGPB.SyncItem.Builder> gatherOutgoingDeletes() {
		if (D.D) Log.d(TAG, "gatherOutgoingDeletes called");
		
		List<SyncGPB.SyncItem.Builder> builders = null;
		try {
			// Uses the delegate's video-only gather, so only video deletes are sent under this
			// category.
			builders = getProductSyncAdapter().gatherOutgoingVideoDeletes();
		} catch (Throwable t) {
			Log.e(TAG, "throwable thrown during gatherOutgoingDeletes by ProductSynAdapter: ", t);
		}
		
		// Stays null when the delegate throws, which reads the same as having nothing to delete.
		return builders;
	}

	/**
	 * Only logs; no local data is cleared by this adapter.
	 */
	@Override
	public void removeAllLocalData() {
		if (D.D) Log.d(TAG, "removeAllLocalData called. Ignoring - will be handled by ProductSyncAdapter.");
	}
	
	@Override
	protected Uri getSyncAckUri() {
		return null;
	}

	/**
	 * Fetches the library-object adapter once and caches it; if the lookup returns null, the field
	 * stays null and the lookup is tried again on the next call.
	 */
	private ProductSyncAdapter getProductSyncAdapter() {
		if (m_productSyncAdapter == null) {
			// A registered adapter of another type makes this cast throw, which the calling
			// methods catch and log.
			m_productSyncAdapter = (ProductSyncAdapter)getSyncManager().getSyncAdapter(SyncGPB.SyncCategoryType.LIBRARYOBJECT);
		}
		
		return m_productSyncAdapter;
	}
}
