/*
 * Handles the VIDEOENTITLEMENT sync category by forwarding every call to the adapter registered
 * for ENTITLEMENT, which is looked up from the sync manager on first use and then cached. Incoming
 * adds, updates and deletes go to processIncomingVideoItems, and the outgoing gather calls go to
 * gatherOutgoingVideoItems, both with operation codes 1, 2 and 3. Conflicts and acks go to the
 * matching entitlement methods. Each forwarded call catches any Throwable, logs it and yields
 * false or null. Local data removal and the ack URI are left entirely to the entitlement adapter.
 */
package com.bn.nook.cloud.impl;

import android.net.Uri;

import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.lorvoro.encore.D;

import java.util.List;

public class VideoEntitlementSyncAdapter extends SyncAdapter 
{
  private static String TAG = VideoEntitlementSyncAdapter.class.getSimpleName();
  
  /**
   * Cached entitlement adapter, filled on the first successful lookup in
   * getEntitlementSyncAdapter.
   */
  private EntitlementSyncAdapter m_entitlementSyncAdapter = null;
  
  public VideoEntitlementSyncAdapter(SyncManagerIface syncManagerIface) 
  {
    super(SyncGPB.SyncCategoryType.VIDEOENTITLEMENT, syncManagerIface);
  }

  @Override
  protected boolean processIncomingAdds(List<SyncGPB.SyncItem> addItems, boolean finalCallForMods) 
  {
    if (D.D) Log.d(TAG, addItems.size() + " added items to process...continuationRequired = " + 
        finalCallForMods);
    // Starts false, so any throwable from the lookup or the delegate makes the batch report
    // failure.
    boolean rc = false;
    try
    {
      // operation 1: add
      rc = getEntitlementSyncAdapter().processIncomingVideoItems(1,  addItems, finalCallForMods);
    }catch (Throwable t)
    {
      // This also catches a ClassCastException from the lookup, and a NullPointerException when
      // the lookup returns null.
      Log.e(TAG, "throwable thrown during processIncomingAdds by EntitlementSyncAdapter: ", t);
    }// catch
    return rc;
  }// processIncomingAdds

  @Override
  protected boolean processIncomingUpdates(List<SyncGPB.SyncItem> updateItems, boolean finalCallForMods) 
  {
    if (D.D) Log.d(TAG, updateItems.size() + " updated items to process...continuationRequired = " + 
        finalCallForMods);
    boolean rc = false;
    // pass the buck
    try
    {
      // operation 2: update
      rc = getEntitlementSyncAdapter().processIncomingVideoItems(2, updateItems, finalCallForMods);
    }catch (Throwable t)
    {
      Log.e(TAG, "throwable thrown during processIncomingUpdates by EntitlementSyncAdapter: ", t);
    }// catch
    return rc;
  }// processIncomingUpdates

  @Override
  protected boolean processIncomingDeletes(List<SyncGPB.SyncItem> deletedItems, boolean finalCallForMods) 
  {
    if (D.D) Log.d(TAG, deletedItems.size() + " deleted items to process...continuationRequired = " + 
        finalCallForMods);
    boolean rc = false;
    // pass the buck
    try
    {
      // operation 3: delete
      rc = getEntitlementSyncAdapter().processIncomingVideoItems(3, deletedItems, finalCallForMods);
    }catch (Throwable t)
    {
      Log.e(TAG, "throwable thrown during processIncomingDeletes by EntitlementSyncAdapter: ", t);
    }// catch
    return rc;
  }

  @Override
  protected boolean processIncomingConflicts(List<SyncGPB.SyncItem> conflictItems, boolean finalCallForMods) 
  {
    if (D.D) Log.d(TAG, conflictItems.size() + " conflicted items to process...continuationRequired = " + 
        finalCallForMods);
    boolean rc = false;
    // pass the buck
    try
    {
      // Conflicts are not given an operation code; they go straight to the entitlement adapter's
      // own conflict handler.
      rc = getEntitlementSyncAdapter().processIncomingConflicts(conflictItems, finalCallForMods);
    }catch (Throwable t)
    {
      Log.e(TAG, "throwable thrown during processIncomingConflicts by EntitlementSyncAdapter: ", t);
    }// catch
    return rc;
  }// processIncomingConflicts

  @Override
  protected void processDeleteAcks(List<String> luids) 
  {
    if (D.D) Log.d(TAG, "processDeleteAcks called: " + luids.size() +  " acks to process");
    // pass the buck
    try
    {
      // Failures in the delegated ack handling are logged only, since the method returns nothing.
      getEntitlementSyncAdapter().processDeleteAcks(luids);
    }catch (Throwable t)
    {
      Log.e(TAG, "throwable thrown during processDeleteAcks by EntitlementSyncAdapter: ", t);
    }// catch
  }

  @Override
  protected void processConflictAcks(List<String> luids) 
  {
    if (D.D) Log.d(TAG, "processConflictAcks called: " + luids.size() +  " acks to process");
    // pass the buck
    try
    {
      getEntitlementSyncAdapter().processConflictAcks(luids);
    }catch (Throwable t)
    {
      Log.e(TAG, "throwable thrown during processConflictAcks by EntitlementSyncAdapter: ", t);
    }// catch
  }

  @Override
  public List<SyncGPB.SyncItem.Builder> gatherOutgoingAdds() 
  {
    if (D.D) Log.d(TAG, "gatherOutgoingAdds called");
    List<SyncGPB.SyncItem.Builder> items = null;
    // pass the buck
    try
    {
      // A throwable leaves items null, the same result as having nothing to send.
      items = getEntitlementSyncAdapter().gatherOutgoingVideoItems(1);
    }catch (Throwable t)
    {
      Log.e(TAG, "throwable thrown during gatherOutgoingAdds by EntitlementSyncAdapter: ", t);
    }// catch

    return items;
  }// gatherOutgoingAdds

  @Override
  public List<SyncGPB.SyncItem.Builder> gatherOutgoingUpdates() 
  {
    if (D.D) Log.d(TAG, "gatherOutgoingUpdates called");
    List<SyncGPB.SyncItem.Builder> items = null;
    // pass the buck
    try
    {
      items = getEntitlementSyncAdapter().gatherOutgoingVideoItems(2);
    }catch (Throwable t)
    {
      Log.e(TAG, "throwable thrown during gatherOutgoingUpdates by EntitlementSyncAdapter: ", t);
    }// catch

    return items;
  }// gatherOutgoingUpdates

  @Override
  public List<SyncGPB.SyncItem.Builder> gatherOutgoingDeletes() 
  {
    if (D.D) Log.d(TAG, "gatherOutgoingDeletes called");
    List<SyncGPB.SyncItem.Builder> items = null;
    // pass the buck
    try
    {
      items = getEntitlementSyncAdapter().gatherOutgoingVideoItems(3);
    }catch (Throwable t)
    {
      Log.e(TAG, "throwable thrown during gatherOutgoingDeletes by EntitlementSyncAdapter: ", t);
    }// catch

    return items;
  }// gatherOutgoingDeletes

  @Override
  public void removeAllLocalData() 
  {
    // Deliberately does nothing, so clearing this category alone leaves the video entitlement data
    // in place.
    if (D.D) Log.d(TAG, "removeAllLocalData called. Ignoring - will be handled by EntitlementSyncAdapter.");
  }// removeAllLocalData

  @Override
  protected Uri getSyncAckUri() 
  {
    // No ack URI is given for this category.
    return null;
  }
  
  /**
   * Looks up the adapter lazily, so the ENTITLEMENT adapter need not exist when this one is built.
   * A null result is not cached, so the lookup is retried on the next call.
   */
  private EntitlementSyncAdapter getEntitlementSyncAdapter()
  {
    if (m_entitlementSyncAdapter == null)
    {
      m_entitlementSyncAdapter = (EntitlementSyncAdapter) getSyncManager().getSyncAdapter(SyncGPB.SyncCategoryType.ENTITLEMENT);
    }// entitlement adapter not looked up yet
    return m_entitlementSyncAdapter;
  }// getEntitlementSyncAdapter

}// class VideoEntitlementSyncAdapter
