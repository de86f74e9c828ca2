package com.bn.nook.cloud.iface;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bn.gpb.sync.SyncGPB;
import com.bn.gpb.sync.SyncGPB.SyncItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the different sync adapters for the various categories of sync items.  Needs to be subclassed for each
 * category of sync items.
 */
public abstract class SyncAdapter
{
   private static final String TAG = "SyncAdapter";

   /** The category this adapter works with */
   private SyncGPB.SyncCategoryType m_category;

   /** The SyncManager that "owns" this adapter */
   private SyncManagerIface m_manager = null;

   /** The op type with the set of new items from the sync down */
   private ArrayList<SyncItem> m_added = null;

   /** The op type with the set of updated items from the sync down */
   private ArrayList<SyncItem> m_updated = null;

   /** The op type with the set of deleted items from the sync down */
   private ArrayList<SyncItem> m_deleted = null;

   /** The op type with the set of conflicts items from the sync down */
   private ArrayList<SyncItem> m_conflict = null;

   /** The op type with the set of successful acks items from the sync down */
   private ArrayList<String> m_acksSuccess = null;

   /** The op type with the set of delete acks items from the sync down */
   private ArrayList<String> m_acksDelete = null;

   /** The op type with the set of conflict acks items from the sync down */
   private ArrayList<String> m_acksConflict = null;

   /** Indicates whether this category wants ack processing for conflicts like all others (deletes and successfuls)*/
   protected static boolean k_conflictAcks = false;

   /**
    * Constructor.
    * @param category The category this adapter works with
    * @param manager The SyncManager that "owns" this adapter
    */
   public SyncAdapter(SyncGPB.SyncCategoryType category, SyncManagerIface manager)
   {
      Log.d(TAG, "SyncAdapter constructed: categoryId = " + category);
      m_category = category;

      // The convenience getters below dereference the manager, so it must not be null.
      m_manager = manager;
   }

   /**
    * Gets the category this adapter works with.
    * @return The category this adapter works with.
    */
   public final SyncGPB.SyncCategoryType getCategory() {
      return m_category;
   }

   /**
    * Returns the SyncManager that "owns" this adapter.
    * @return the SyncManager that "owns" this adapter.
    */
   final public SyncManagerIface getSyncManager()
   {
      return m_manager;
   }

   /** This is a convenience method to get the content resolver */
   final public ContentResolver getContentResolver() {
      // Returns whatever the manager returns. removeDuplicateRows checks for null;
      // processSuccessAcks does not.
      return m_manager.getContentResolver();
   }

   /** This is a convenience method to get the cloud services handler */
   final public CloudServiceHandler getCloudServiceHandler() {
      return m_manager.getCloudServiceHandler();
   }

   /** This is a convenience method for getting an application context */
   final public Context getContext() {
      return m_manager.getContext();
   }

   /**
    * Receive an incoming "add" item from the server.
    * Note: this should NOT be called DURING SYNC PROCESSING!!!
    * @param syncItem the incoming add item from the server
    */
   public final void receiveIncomingAdd(SyncItem syncItem) {
      // The guid is read for logging before the item is queued, so a null item throws here and is
      // never stored.
      Log.d(TAG, "receiveIncomingAdd called for item: guid = " + syncItem.getGuid());

      // Lists are created on first use. Null and empty both mean nothing was received this round.
      if (null == m_added) {
         m_added = new ArrayList<SyncItem>(5);
      }

      // Duplicates are not filtered; an item received twice is handed to processIncomingAdds
      // twice.
      m_added.add(syncItem);
      Log.d(TAG, "insertAdded: m_added.size = " + m_added.size());
   }

   /**
    * Receive an incoming "update" item from the server.
    * Note: this should NOT be called DURING SYNC PROCESSING!!!
    * @param syncItem the incoming update item from the server
    */
   public final void receiveIncomingUpdate(SyncItem syncItem) {
      Log.d(TAG, "receiveIncomingUpdate called for item: guid = " + syncItem.getGuid());

      if (null == m_updated) {
         m_updated = new ArrayList<SyncItem>(5);
      }

      m_updated.add(syncItem);
   }

   /**
    * Receive an incoming "delete" item from the server.
    * Note: this should NOT be called DURING SYNC PROCESSING!!!
    * @param syncItem the incoming delete item from the server
    */
   public final void receiveIncomingDelete(SyncItem syncItem)
   {
      Log.d(TAG, "receiveIncomingDelete called for item: guid = " + syncItem.getGuid());

      if (null == m_deleted) {
         m_deleted = new ArrayList<SyncItem>(5);
      }

      m_deleted.add(syncItem);
   }

   /**
    * Receive an incoming "conflict" item from the server.
    * Note: this should NOT be called DURING SYNC PROCESSING!!!
    * @param syncItem the incoming conflict item from the server
    */
   public final void receiveIncomingConflict(SyncItem syncItem)
   {
      Log.d(TAG, "receiveIncomingConflict called for item: guid = " + syncItem.getGuid());

      if (null == m_conflict) {
         m_conflict = new ArrayList<SyncItem>(5);
      }

      m_conflict.add(syncItem);
   }

   /**
    * Receive an incoming ack for a previously sent "add" item from the server.
    * Note: this should NOT be called DURING SYNC PROCESSING!!!
    * @param luid the luid of the item to be acknowledged
    */
   public final void receiveSuccessAck(String luid)
   {
      Log.d(TAG, "receiveSuccessAck called for item: luid = " + luid);

      if (null == m_acksSuccess) {
         m_acksSuccess = new ArrayList<String>(5);
      }

      // Luids are queued as given, with duplicates and nulls kept.
      m_acksSuccess.add(luid);
   }

   /**
    * Receive an incoming "conflict" ack for a previously sent "add" item from the server.
    * Note: this should NOT be called DURING SYNC PROCESSING!!!
    * @param luid the luid of the item to be acknowledged for conflict handling
    */
   public final void receiveConflictAck(String luid)
   {
      Log.d(TAG, "receiveConflictAck called for item: luid = " + luid);

      if (null == m_acksConflict) {
         m_acksConflict = new ArrayList<String>(5);
      }

      m_acksConflict.add(luid);
   }

   /**
    * Receive an incoming ack for a previously sent "delete" item from the server.
    * Note: this should NOT be called DURING SYNC PROCESSING!!!
    * @param luid the luid of the item to be acknowledged
    */
   public final void receiveDeleteAck(String luid)
   {
      Log.d(TAG, "receiveSuccessAck called for item: luid = " + luid);

      if (null == m_acksDelete) {
         m_acksDelete = new ArrayList<String>(5);
      }

      m_acksDelete.add(luid);
   }

   /**
    * Handle an error ACK received during sync.
    * @param luid The LUID associated with the incoming error
    * @param error The error contents of the item
    * @return true if this required a rollback or false if it did nothing
    */
   public boolean receieveErrorAck(String luid, SyncGPB.SyncError error)
   {
      Log.d(TAG, "receieveErrorAck called for item: luid = " + luid);

      // The default acts on nothing and reports no rollback; overriding classes decide what an
      // error requires.
      return false;
   }

   /**
    * Clears the incoming item lists so the adapter is ready for the next set of incoming items.
    */
   public final void completeSyncProcessing()
   {
      // Only the item lists are cleared. The ack lists stay until completeAckProcessing, so the
      // two rounds finish independently.
      m_added = null;
      m_updated = null;
      m_deleted = null;
      m_conflict = null;
   }

   /**
    * Clears the incoming ack lists so the adapter is ready for the next set of incoming ack items.
    */
   public final void completeAckProcessing()
   {
      m_acksSuccess = null;
      m_acksDelete = null;
      m_acksConflict = null;
   }

   /**
    * Convenience method for saying whether any incoming items were received.
    * @return true if any items were received, otherwise false
    */
   public boolean receivedIncomingItems()
   {
      // A list that was allocated and then left empty counts the same as null.
      if (m_deleted != null && m_deleted.size() > 0)
         return true;

      if (m_added != null && m_added.size() > 0)
         return true;

      if (m_updated != null && m_updated.size() > 0)
         return true;

      if (m_conflict != null && m_conflict.size() > 0)
         return true;

      return false;
   }

   /**
    * Processes the incoming items.  Typically will be called after informing the adapter of all incoming items can be
    * processed.
    * @param isVal to indicate whether the sync is initial or not
    * @return true if all processing succeeded
    */
   public final boolean processIncoming(boolean isVal)
   {
      boolean successful = true;

      // Batches always run in this order: deletes, adds, updates, conflicts. Subclasses see a
      // delete before any add or update in the same round.
      if (null != m_deleted && m_deleted.size() > 0) {

         Log.d(TAG, "processIncoming deletes size = " + m_deleted.size());

         // Plain assignment is enough because successful is still true at this point.
         successful = processIncomingDeletes(m_deleted, isVal);
      }

      if (null != m_added && m_added.size() > 0) {

         Log.d(TAG, "processIncoming adds size = " + m_added.size());

         // The call sits before && so it runs even after an earlier batch failed. Swapping the
         // operands would skip every later batch once one batch returns false.
         successful = processIncomingAdds(m_added, isVal) && successful;
      }

      if (null != m_updated && m_updated.size() > 0) {

         Log.d(TAG, "processIncoming updates size = " + m_updated.size());

         successful = processIncomingUpdates(m_updated, isVal) && successful;
      }

      if (null != m_conflict && m_conflict.size() > 0) {

         Log.d(TAG, "processIncoming conflicts size = " + m_conflict.size());

         successful = processIncomingConflicts(m_conflict, isVal) && successful;
      }

      // Also true when nothing was queued.
      return successful;
   }

   /**
    * Processes the incoming acks.  Typically will be called after informing the adapter of all acks.
    */
   public final void processAcks()
   {
      // Success, delete and conflict acks are handled in that order, each only when its list is
      // non-empty.
      if (null != m_acksSuccess && m_acksSuccess.size() > 0) {

         Log.d(TAG, "processIncoming acks size = " + m_acksSuccess.size());

         processSuccessAcks(m_acksSuccess);
      }

      if (null != m_acksDelete && m_acksDelete.size() > 0) {

         Log.d(TAG, "processIncoming acks size = " + m_acksDelete.size());

         processDeleteAcks(m_acksDelete);
      }

      if (null != m_acksConflict && m_acksConflict.size() > 0) {

         Log.d(TAG, "processIncoming acks size = " + m_acksConflict.size());

         processConflictAcks(m_acksConflict);
      }

      // Runs on every pass, even when no acks were queued.
      processErrorAcks();
   }

   /**
    * Updates the sync log record for each acknowledged LUID.
    * @param luids The luids to be updated
    * @return The number of rows that failed to update
    */
   protected int processSuccessAcks (List<String> luids)
   {
      Log.d(TAG, luids.size() + " processSuccessAcks()" + " #####");

      int rowsFailed = 0;
      Uri url = null;
      ContentResolver cr = getContentResolver();

      // A null Uri skips every update and returns 0, the same result as all rows succeeding.
      url = getSyncAckUri();

      if (url != null)
      {

         for (String luid : luids)
         {
            long rowId = -1;
            ContentValues cv = new ContentValues();
            cv.put("luid", luid);
            // Only the returned row count is used here; it shows whether the sync log holds a row
            // with this luid.
            rowId = cr.update(url, cv, "luid" + "=?", new String[]
            { luid });

            // Zero matched rows counts as one failure. A luid matching several rows counts as
            // success.
            if (rowId <= 0)
            {
               rowsFailed++;
               Log.e(TAG, "processSuccessAcks:  update of record failed for luid = " + luid + " !!!!!!!!!!!!!!!");
            }
         }
      }
      else
      {
         Log.d(TAG, "processSuccessAcks: getSyncAckUri returned null. Aborting.");
      }

      return rowsFailed;
   }

   /**
    * Derived classes should override this to handle software version changes in the local DB
    * @param newVersion
    * @param oldVersion
    */
   public void onSoftwareUpdate(int newVersion, int oldVersion)
   {
      Log.d(TAG, "onSoftwareUpdate called....doing nothing: oldVersion = " + oldVersion + " newVersion = " + newVersion);
   }

   /**
    * Derived classes should override this to handle profile deletes from the local DB
    * @param profileId
    */
   public void deleteProfileData(long profileId)
   {
      Log.d(TAG, "deleteProfileData called....doing nothing");
   }
   
   /** Subclasses should override this to get the Uri for query the content provider to find duplicate rows. */
   protected Uri getContentUriForFindingDuplicateRows()
   {
      return null;
   }

   /** The name of the column to examine for identifying duplicate rows */
   protected String getColumnForFindingDuplicateRows()
   {
      return null;
   }

   /** The name of the column to use individual rows in the select clause of the query */
   protected String getColumnForIdentifyingRows()
   {
      return null;
   }

   /**
    * Delete dupes from the local DB, if any.
    * NOTE: this method leaves the first record in record group and just deletes the rest in the group.
    */
   protected int removeDuplicateRows()
   {
      Log.d(TAG, " removeDupeRows called");

      String  previous_key = "";
      int     count = 0;
      int     rowsTotal = 0;
      Cursor  cursor = null;

      ContentResolver cr = getContentResolver();

      // Without a resolver nothing is queried and 0 rows are reported.
      if (null == cr)
      {
         Log.d(TAG, "removeDupeRows:  CR is null - ABORTING !!!!!!!!!!!!!!!");
         return 0;
      }

      try
      {

         // No sort order is passed, so finding duplicates depends on this URI returning rows with
         // equal keys next to each other.
         cursor = cr.query(getContentUriForFindingDuplicateRows(), null, null, null, null);

         if(cursor != null)
         {
            count = cursor.getCount();
            Log.d(TAG, "removeDupeRows: CONTENT_URI_DUPLICATE_ROWS returned rows = " + count);

            // An empty result deletes nothing and returns 0.
            if (cursor.moveToFirst() && count > 0)
            {

               // Both column names come from overridable hooks that return null unless overridden.
               int selIdx = cursor.getColumnIndex(getColumnForFindingDuplicateRows());
               int simIdx = cursor.getColumnIndex(getColumnForIdentifyingRows());

               do
               {
                  // columnToUse is the contents of the column we will use to identify duplicate rows
                  String columnToUse = cursor.getString(selIdx);

                  // keyCol identifies this row, so it can be deleted if it is a duplicate
                  int keyCol = cursor.getInt(simIdx);

                  Log.d(TAG, "removeDupeRows: row found for sel = " + columnToUse + " id = " + keyCol);

                  // Each key is compared only with the last kept row's key, so only adjacent
                  // duplicates go. Example: keys A, A, B, A delete the second row but keep the
                  // fourth, because B sits between them.
                  if (columnToUse != null && columnToUse.equals(previous_key) )
                  {
                     final String gk = getColumnForIdentifyingRows() + "=?";
                     final String ik = String.valueOf(keyCol);

                     // Deletes by the identifying column on the same URI that was queried.
                     int rows = cr.delete(getContentUriForFindingDuplicateRows(), gk, new String []{ik});
                     rowsTotal = rowsTotal + rows;

                     Log.d(TAG, "removeDupeRows: selValue is same as previous...so deleted it. Cumulative # of rows deleted now = " + rowsTotal);

                  }
                  else
                  {
                     previous_key = columnToUse;
                  }

               } while (cursor.moveToNext());
            }
         }
      }
      catch (Throwable t)
      {
         // Any failure ends the walk. Rows already deleted stay deleted and are counted in the
         // returned total.
         Log.e(TAG, "removeDupeRows: query failed", t);
      }
      finally
      {
         // The cursor is closed on every path, including after a failure.
         if (cursor != null)
         {
            cursor.close();
         }
      }

      Log.d(TAG, " removeDupeRows: total number of deleted rows = " + rowsTotal);
      return rowsTotal;
   }

   /**
    * Report the fact that the processing for the luid in the given action did not work.
    * @param luid The client unique ID
    * @param action The action that was supposed to happen
    */
   protected void reportLuidProcessingError(String luid, SyncGPB.SyncAction action)
   {
      Log.d(TAG, "reportLuidProcessingError for category = " + m_category.name() + "(" + m_category.getNumber() + ") luid = " + luid +
                  " in SyncAction = " + action);

      // A false return means the manager did not take the luid for this category. Library and
      // entitlement errors are then retried under their video counterparts, and the result of that
      // retry is not checked.
      boolean done = m_manager.reportLuidProcessingError(luid, m_category, action);

      if (!done)
      {
         // Retry the report under the matching video category.
         if(m_category == SyncGPB.SyncCategoryType.LIBRARYOBJECT)
         {
            m_manager.reportLuidProcessingError(luid, SyncGPB.SyncCategoryType.VIDEOLIBRARY, action);
         }
         else if(m_category == SyncGPB.SyncCategoryType.ENTITLEMENT)
         {
            m_manager.reportLuidProcessingError(luid, SyncGPB.SyncCategoryType.VIDEOENTITLEMENT, action);
         }
      }
   }

   /**
    * Process an incoming delete request from a successful sync operation.
    * @param deletes The deletes to process
    * @param isVal indicates whether the sync is Initial or not 
    * @return true if all processing succeeds
    */
   protected abstract boolean processIncomingDeletes(List<SyncItem> deletes, boolean isVal);

   /**
    * Process an incoming add request from a successful sync operation.
    * @param adds The adds to process
    * @param isVal indicates whether the sync is Initial or not
    * @return true if all processing succeeds
    */
   protected abstract boolean processIncomingAdds(List<SyncItem> adds, boolean isVal);

   /**
    * Process an incoming update request from a successful sync operation.
    * @param updates The updates to process
    * @param isVal indicates whether the sync is Initial or not
    * @return true if all processing succeeds
    */
   protected abstract boolean processIncomingUpdates(List<SyncItem> updates, boolean isVal);

   /**
    * Process an incoming conflict from a successful sync operation.
    * @param conflicts The conflicts to process
    * @param isVal indicates whether the sync is Initial or not
    * @return true if all processing succeeds
    */
   protected abstract boolean processIncomingConflicts(List<SyncItem> conflicts, boolean isVal);

   /**
    * Process successful delete acks for all deletes processed in a successful sync operation.
    * @param list The successful deletes to process
    */
   protected abstract void processDeleteAcks(List<String> list);

   /**
    * Process conflict acks received in a successful sync operation.
    * @param list The conflict acks to process
    */
   protected abstract void processConflictAcks(List<String> list);

   /**
    * Hook for error ack handling needed at the end of processing a sync response.
    */
   public void processErrorAcks()
   {
      // All error acks are handled in receieveErrorAck UNLESS they require some other action
      // at the end of we processing a sync response.
   }

   /**
    * Subclasses must override this to gather all outgoing SyncItem.Builders for the purpose of doing a sync up.
    * @return all of the outgoing add SyncItem.Builders
    */
   abstract public List<SyncItem.Builder> gatherOutgoingAdds();

   /**
    * Subclasses must override this to gather all outgoing SyncItem.Builders for the purpose of doing a sync up.
    * @return all of the outgoing update SyncItem.Builders
    */
   abstract public List<SyncItem.Builder> gatherOutgoingUpdates();

   /**
    * Subclasses must override this to gather all outgoing SyncItem.Builders for the purpose of doing a sync up.
    * @return all of the outgoing delete SyncItem.Builders
    */
   abstract public List<SyncItem.Builder> gatherOutgoingDeletes();

   /**
    * Get the content URI associated with the LUID in the sync log table for this category.
    * @return The Uri associated with this category and the luid column of the sync log table
    */
   abstract protected Uri getSyncAckUri();

   /**  Whether this category wants conflict ack processing like all others (deletes and successfuls)*/
   public boolean isConflictAcks() {
      return false;
   }

   /**
    * Remove all local data that is associated with this particular category and the logged in user.
    */
   abstract public void removeAllLocalData();
}
