/*
 * Applies friend recommendations pushed by the sync server to the local Recommendations content
 * provider and keeps the product cache in step with them. Incoming adds, updates and conflicts
 * each decode an item's payload through getItemValues, skip app products and write rows through
 * CONTENT_URI_SYNC_IN. Products are collected in a shared list during decoding and stored in the
 * shop cache once at least one row has changed. A delete first reads the row's EAN so the cached
 * product can be removed after the row is gone. On the outgoing side only deletes are gathered,
 * from CONTENT_URI_SYNC_OUT_DELETES; the outgoing add and update calls return null.
 */
package com.bn.nook.cloud.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bn.gpb.community.CommunityRecommend;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.db.Recommendations;
import com.bn.nook.model.ShopProviderHelper;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecommendSyncAdapter extends SyncAdapter
{
  private final static String TAG = RecommendSyncAdapter.class.getSimpleName();
  
  /**
   * Single column read by getEanByLuid, so the delete path fetches only the EAN of the row it is
   * about to remove.
   */
  private static final String[] PRODUCT_EAN_PROJECTION = {
    "product_ean"
  };
  
  public RecommendSyncAdapter(SyncManagerIface syncManagerIface) 
  {
    // Binds this adapter to RECOMMENDFROMFRIEND; the same constant's number is passed to
    // setCategorySynced after each successful batch.
    super(SyncGPB.SyncCategoryType.RECOMMENDFROMFRIEND, syncManagerIface);
  }

  /**
   * Returns false only when no ContentResolver is available. A failing item is reported by luid
   * and the loop goes on, so the result stays true even if every item fails.
   */
  @Override
  protected boolean processIncomingAdds(List<SyncGPB.SyncItem> addItems, boolean finalCallForMods) 
  {
    boolean rc = true;  // false means to abort the processing
    ContentResolver cr = getContentResolver();
    if (cr == null)
    {
      Log.e(TAG, "processIncomingAdds:  CR is null - ABORTING !!!!!!!!!!!!!!!");
      rc = false;
    } 
    else 
    {
      int count = 0;
      if (D.D) Log.d(TAG, addItems.size() + " added items to process");
      
      // Process items
      int inserted = 0;
      String luid;
      
      // Sized for every incoming item, but only the first count slots are filled because app items
      // and undecodable items are skipped.
      ContentValues[] itemValues = new ContentValues[addItems.size()];
      List<ProductInfo.ProductV2> addedProducts = new ArrayList<ProductInfo.ProductV2>();

      for (SyncGPB.SyncItem syncItem: addItems)
      {
        luid = syncItem.getLuid();
        if (D.D) Log.d(TAG, "adding item with luid: " + luid);

        // App products are dropped without an error report, so they never reach the table or the
        // product list.
        if (this.isAppType(syncItem)) continue;
        
        ContentValues values = getItemValues(syncItem, true, addedProducts);
        if (values == null)
        {
          Log.e(TAG, "processIncomingAdds:. Could not get values from item: " + luid + " !!!!!!!!!!!!!!!");
          // A decode failure is reported as an ADD error for this luid, and the rest of the batch
          // is still processed.
          reportLuidProcessingError(luid, SyncGPB.SyncAction.ADD);
        } 
        else 
        {
          // Example: with 5 items, one app and one undecodable, the 3 good rows land in slots 0 to
          // 2 and count ends at 3.
          itemValues[count] = values;
          count++;
        }// not null values
      }// for each sync item
      
      if (count > 0) 
      {
        // The array is passed as is only when every slot is filled. Otherwise a trimmed copy is
        // passed so bulkInsert never sees the trailing null slots (3 of 5 in the example).
        inserted = cr.bulkInsert(Recommendations.CONTENT_URI_SYNC_IN,
            count == itemValues.length ? itemValues : Arrays.copyOf(itemValues, count));
        // sanity check
        if (count != inserted)
        {
          Log.e(TAG, "processIncomingAdds:  bulk insert returned value different from count=" + count +
                " inserted = " + inserted + " !!!!!!!!!!!!!!!");
          
          // Do it one at a time and see what works
          if (D.D) Log.d(TAG, "processIncomingAdds: going to try and add one at a time since bulk insert failed");
          // The per-row pass recounts from zero, so inserted reflects only the single inserts that
          // returned a Uri.
          inserted = 0; // reset before counting the single inserts
          Uri u;
          for (int i = 0; i < count; i++)
          {
            u = cr.insert(Recommendations.CONTENT_URI_SYNC_IN, itemValues[i]);
            if (u == null)
            {
              // The luid is read back from the stored values because array indexes no longer match
              // addItems positions once items have been skipped.
              luid = itemValues[i].getAsString("luid");
              Log.e(TAG, "processIncomingAdds:  insert returned null uri for luid=" + luid + " !!!!!!!!!!!!!!!");
              reportLuidProcessingError(luid, SyncGPB.SyncAction.ADD);
            } 
            else 
            {
              inserted++;
            }
          }// for each added recommendation (one at a time)
        }
        
        // The category is marked synced and products are cached only when at least one row landed,
        // whether through bulk or single inserts.
        if (inserted > 0) 
        {
          // tell sync manager that recommendations changed
          if (D.D) Log.d(TAG, "processIncomingAdds: inserted = " + inserted 
              + " setting category synced");
          getSyncManager().setCategorySynced(SyncGPB.SyncCategoryType.RECOMMENDFROMFRIEND.getNumber());
          
          if (!addedProducts.isEmpty())
          {
            // addedProducts holds the product of every decoded item, including items whose single
            // insert failed.
            ShopProviderHelper.storeProductListWithHash(cr, addedProducts, "com.bn.nook.cloud.impl.RecommendSyncAdpater");
          }
        }
      }// count > 0
    }//cr not null
    
    return rc;
  }// processIncomingAdds
  
  /**
   * Upserts each item by luid: it tries an update first and inserts when no row matched. It aborts
   * only when there is no ContentResolver.
   */
  @Override
  protected boolean processIncomingUpdates(List<SyncGPB.SyncItem> updateItems, boolean finalCallForMods) 
  {
    boolean rc = true;  // false means to abort the processing
    ContentResolver cr = getContentResolver();
    if (cr == null)
    {
      Log.e(TAG, "processIncomingUpdates:  CR is null - ABORTING !!!!!!!!!!!!!!!");
      rc = false;
    } 
    else 
    {
      List<ProductInfo.ProductV2> addedProducts = new ArrayList<ProductInfo.ProductV2>();
      if (D.D) Log.d(TAG, updateItems.size() + " updated items to process");
      // process items
      int count = 0;
      String where;
      String luid;
      for (SyncGPB.SyncItem syncItem: updateItems)
      {
        luid = syncItem.getLuid();
        if (D.D) Log.d(TAG, "updating item with luid: " + luid);
        
        if (this.isAppType(syncItem)) continue;

        // Decoding with added false leaves record_view_state and record_added_timestamp out, so an
        // update keeps the local view state and the local add time.
        ContentValues values = getItemValues(syncItem, false, addedProducts);
        if (values == null)
        {
          Log.e(TAG, "ABORTING processSyncItems. Could not get values from item: " + luid);
          reportLuidProcessingError(luid, SyncGPB.SyncAction.UPDATE);
        } 
        else 
        {
          where = "luid=?";
          String[] selectionArgs = new String[] { luid };
          
          // Matches the existing row on its luid column.
          int update = cr.update(Recommendations.CONTENT_URI_SYNC_IN, values, where, selectionArgs);
          if (D.D) Log.d(TAG, "## UPDATE " + values + " Rows " + update);

          if (update > 0)
          {
            count++;
          } 
          else 
          {
            Log.e(TAG, "processIncomingUpdates:  update failed for luid = " + luid + 
                                                                                            " !!!!!!!!!!!!!!!");
            if (D.D) Log.d(TAG, "processIncomingUpdates: going to try and add item since update failed");
            // If no row matched, the same values are inserted. The new row then lacks the view
            // state and timestamp columns, which only the add path sets.
            Uri u = cr.insert(Recommendations.CONTENT_URI_SYNC_IN, values);
            if (u == null)
            {
              Log.e(TAG, "processIncomingUpdates: reporting error for item as update and add both failed: " + 
                                       luid + " !!!!!!!!!!!!!!!");
              // The error is reported as ADD because the insert was the last attempt to fail.
              reportLuidProcessingError(luid, SyncGPB.SyncAction.ADD);
            } 
            else 
            {
              if (D.D) Log.d(TAG, "processIncomingUpdates: item inserted after update failed: luid = " + luid);
              count++;
            }// add success
          }// insert
        }// values not null
      }// for each sync item
      
      // count includes rows reached by either the update or the fallback insert.
      if (count > 0) 
      {
        // tell sync manager that recommendations changed
        if (D.D) Log.d(TAG, "processIncomingUpdates: updated = " + count 
            + " setting category synced");
        getSyncManager().setCategorySynced(SyncGPB.SyncCategoryType.RECOMMENDFROMFRIEND.getNumber());
        
        if (!addedProducts.isEmpty())
        {
          ShopProviderHelper.storeProductListWithHash(cr, addedProducts, "com.bn.nook.cloud.impl.RecommendSyncAdpater");
        }
      }
    }
    
    return rc;
  }// processIncomingUpdates
  
  @Override
  protected boolean processIncomingDeletes(List<SyncGPB.SyncItem> deletedItems, boolean finalCallForMods) 
  {
    boolean rc = true;  // false means to abort the processing
    ContentResolver cr = getContentResolver();
    if (cr == null)
    {
      Log.e(TAG, "processIncomingDeletes:  CR is null - ABORTING !!!!!!!!!!!!!!!");
      rc = false;
    } 
    else 
    {
      if (D.D) Log.d(TAG, deletedItems.size() + " deleted items to process");
      
      int count = 0;
      String where;
      String luid;
      
      // Process items
      for (SyncGPB.SyncItem syncItem: deletedItems)
      {
        luid = syncItem.getLuid();
        
        // The EAN must be read before the delete, because the row holding it is gone afterwards.
        // It is null when no row matches.
        String ean = getEanByLuid(cr, luid);
        
        if (D.D) Log.d(TAG, "Luid: " + luid + ", ean: " + ean);
        
        if (D.D) Log.d(TAG, "deleting item with luid: " + luid);
        where = "luid=?";
        String[] selectionArgs = new String[] { luid };
        
        // A miss is only logged and does not count, so deleting an unknown luid never marks the
        // category synced.
        int rows = cr.delete(Recommendations.CONTENT_URI_SYNC_IN, where, selectionArgs);
        if (rows <= 0) 
        {
          Log.e(TAG, "Item to delete not found. Ignoring!!");
        } 
        else 
        {
          if (D.D) Log.d(TAG, "Item with LUID = " + luid + " successfully deleted.");
        
          // also remove it from the cache
          ShopProviderHelper.deleteProductListWithHash(cr, "com.bn.nook.cloud.impl.RecommendSyncAdpater", ean, -1);
        
          count++;
        }
      }
      
      if (count > 0) 
      {
        // tell sync manager that recommendations changed
        if (D.D) Log.d(TAG, "processIncomingDeletes: deleted = " + count 
            + " setting category synced");
        getSyncManager().setCategorySynced(SyncGPB.SyncCategoryType.RECOMMENDFROMFRIEND.getNumber());
      }
    }
    
    return rc;
  }// processIncomingDeletes
  
  /**
   * Reads product_ean from the first row whose luid matches, through CONTENT_URI_CLIENT. It
   * returns null for a null or empty cursor, and the finally block closes the cursor even if
   * reading it throws.
   */
  private String getEanByLuid(ContentResolver cr, String luid)
  {
    String ean = null;
    Cursor c = null;
    String where = "luid=?";
    String[] selectionArgs = new String[] {
      luid
    };
    try 
    {
      c = cr.query(Recommendations.CONTENT_URI_CLIENT, PRODUCT_EAN_PROJECTION, where, selectionArgs, null);
      if (c != null && c.moveToFirst()) 
      {
        int columnIndex = c.getColumnIndex("product_ean");
        ean = c.getString(columnIndex);
      }

    } 
    finally 
    {
      if (c != null) 
      {
        c.close();
      }
    }
    
    return ean;
  }
  
  @Override
  protected boolean processIncomingConflicts(List<SyncGPB.SyncItem> conflictItems, boolean finalCallForMods) 
  {
    // A conflict is resolved in the server's favour: its values overwrite the local row, which is
    // inserted if it is missing.
    return processIncomingUpdates(conflictItems, finalCallForMods);
  }// processIncomingConflicts

  /**
   * Removes each acknowledged row through CONTENT_URI_SYNC_ACK. A luid that matches nothing is
   * only logged and the loop continues.
   */
  @Override
  public void processDeleteAcks(List<String> luids) 
  {
    ContentResolver cr = getContentResolver();
    if (cr == null)
    {
      Log.e(TAG, "processDeleteAcks:  CR is null - ABORTING !!!!!!!!!!!!!!!");
    } 
    else 
    {
      if (D.D) Log.d(TAG, luids.size() +  " delete acks to process");
      int deleted = 0;
      String where = "luid=?";
      for (String luid: luids)
      {
        String[] selectionArgs = new String[] { luid };
        deleted = cr.delete(Recommendations.CONTENT_URI_SYNC_ACK, where, selectionArgs);
        if (deleted <= 0) 
        {
          Log.e(TAG, "processDeleteAcks:  delete failed for luid = " + luid + " !!!!!!!!!!!!!!!");
        }
      }// each luid
    }
  }// processDeleteAcks

  @Override
  public void processConflictAcks(List<String> luids)
  {
    // conflict acks are handled like success acks
    processSuccessAcks(luids);
  }

  @Override
  public List<SyncGPB.SyncItem.Builder> gatherOutgoingAdds() 
  {
    if (D.D) Log.d(TAG, "gatherOutgoingAdds called");
    // Recommendations are never sent up as adds, so this returns null instead of a list.
    return null;
  }// gatherOutgoingAdds

  @Override
  public List<SyncGPB.SyncItem.Builder> gatherOutgoingUpdates() 
  {
    if (D.D) Log.d(TAG, "gatherOutgoingUpdates called");
    return null;
  }// gatherOutgoingUpdates

  /**
   * Returns null when there is no resolver, the cursor is null or it has no rows. Otherwise it
   * builds one item per row with only the luid set.
   */
  @Override
  public List<SyncGPB.SyncItem.Builder> gatherOutgoingDeletes() 
  {
    if (D.D) Log.d(TAG, "gatherOutgoingDeletes called");
    List<SyncGPB.SyncItem.Builder> items = null;
    ContentResolver cr = getContentResolver();
    if (cr == null)
    {
      Log.e(TAG, "gatherOutgoingDeletes:  CR is null - ABORTING !!!!!!!!!!!!!!!");
    } 
    else 
    {
      // query CONTENT_URI_SYNC_OUT_DELETES
      String[] projection = new String[] { "luid" };
      Cursor cursor = cr.query(Recommendations.CONTENT_URI_SYNC_OUT_DELETES, projection, null, null, null);
      if (cursor == null ) 
      {
        if (D.D) Log.d(TAG, "gatherOutgoingDeletes: cursor is null...no deletes to send");
      } 
      else 
      {
        int count = cursor.getCount();
        if (count == 0) 
        {
          if (D.D) Log.d(TAG, "gatherOutgoingDeletes: cursor count is 0...no deletes to send");
          // The cursor is closed on both non-null paths, the empty one here and the filled one
          // after the loop.
          cursor.close();
        } 
        else 
        {
          if (D.D) Log.d(TAG, "gatherOutgoingDeletes: cursor count = " + count);
          items = new ArrayList<SyncGPB.SyncItem.Builder>(count);
          // The index is looked up once, outside the loop, and reused for every row.
          int luidColIdx = cursor.getColumnIndex("luid");
          if (cursor.moveToFirst())
          {
            do
            {
              SyncGPB.SyncItem.Builder item = SyncGPB.SyncItem.newBuilder();
              item.setLuid(cursor.getString(luidColIdx));
              items.add(item);
            }while(cursor.moveToNext());
          }
          cursor.close();
          if (D.D) Log.d(TAG, "gatherOutgoingDeletes: items size = " + items.size());
        }
      }
    }
    return items;
  }// gatherOutgoingDeletes

  @Override
  public void removeAllLocalData() 
  {
    ContentResolver cr = getContentResolver();
    if (cr == null)
    {
      Log.e(TAG, "removeAllLocalData:  CR is null - ABORTING !!!!!!!!!!!!!!!");
    } 
    else 
    {
      // A null selection deletes every recommendation row behind CONTENT_URI_SYNC_IN.
      cr.delete(Recommendations.CONTENT_URI_SYNC_IN, null, null);
    }
  }// removeAllLocalData

  @Override
  protected Uri getSyncAckUri()
  {
    // The ack URI targets the same table that processDeleteAcks deletes from.
    return Recommendations.CONTENT_URI_SYNC_ACK;
  }

  /**
   * Decodes the item payload as FriendRecommendationInfoV2 and flattens the contact and product
   * fields into one row. It returns null if parsing fails, and otherwise appends the product to
   * addedProducts as a side effect shared with the caller.
   */
  private ContentValues getItemValues(SyncGPB.SyncItem item, boolean added, List<ProductInfo.ProductV2> addedProducts)
  {
    ContentValues values = null;
   
    try 
    {
      CommunityRecommend.FriendRecommendationInfoV2 recInfo =
              CommunityRecommend.FriendRecommendationInfoV2.parseFrom(item.getData());
      values = new ContentValues();
      values.put("contact_account_id", recInfo.getContactAccountId());
      values.put("contact_email", recInfo.getContactEmail());
      values.put("contact_first_name", recInfo.getFirstName());
      values.put("contact_last_name", recInfo.getLastName());
      values.put("contact_picture", recInfo.getPictureUrl());
      values.put("contact_message", recInfo.getMessage());
      values.put("luid", item.getLuid());
      
      ProductInfo.ProductV2 product = recInfo.getProduct();
      int contributorsCount = product.getContributorsCount();
      // The author column is an empty string when there are no contributors, rather than being
      // left unset.
      values.put("product_author",
              contributorsCount > 0 ? CloudUtils.formatAuthor(product.getContributorsList()) : "");
      values.put("product_ean", product.getEan());
      values.put("product_sample_ean", product.getSampleEan());
      
      if (D.D) Log.d(TAG, "getItemValues: product.getListPrice(): is " + product.getListPrice());
      // The list price is stored as its string form.
      values.put("product_price", ""+product.getListPrice());
      
      com.bn.gpb.productinfo.ProductInfo.ImagePairV1 images = product.getImages();
      // Thumbnail choice falls back from the small image to the large one, and to an empty string
      // when neither is present.
      if ((images != null) && images.hasSmallImage())
      {
          values.put("product_thumb_image_url", images.getSmallImage().getUrl());
      } 
      else 
      {
        Log.e(TAG, "NO THUMB IMAGE FOR Product:  " + product.getEan() + " !!!!!!!!");
        if ((images != null) && images.hasLargeImage())
        {
            // set large image instead
            values.put("product_thumb_image_url", images.getLargeImage().getUrl());
        } 
        else 
        {
          Log.e(TAG, "NO IMAGE FOR Product:  " + product.getEan() + " !!!!!!!!");
          values.put("product_thumb_image_url", "");
        }
      }
      
      // TODO make sure only one value
      values.put("product_title", (product.getTitlesCount() > 0) ? product.getTitles(0) : "");
      // Stores the numeric type value, the same one isAppType tests.
      values.put("product_type",   product.getProductTypeValue());
      
      values.put("record_id", recInfo.getRecId());
      
      if (added)
      {
        // Only new rows get view state 1 and a device-side timestamp. Updates leave both columns
        // untouched.
        values.put("record_view_state", 1);
        // Use our own timestamp - do NOT use server's
        values.put("record_added_timestamp", System.currentTimeMillis());
      }
      
      if (product != null)
      {
        addedProducts.add(product);
      }
      
    } catch (InvalidProtocolBufferException e) 
    {
      Log.e(TAG, "ERROR PARSING RECOMMEND INFO !!!!!!!!", e);
    }// catch
    
    return values;
  }// getItemValues
  
  /**
   * Parses the payload separately from getItemValues, so each item is decoded twice. A parse
   * failure yields false, letting the item go on to getItemValues, where it is reported as an
   * error.
   */
  protected Boolean isAppType(SyncGPB.SyncItem syncItem) 
  {
    Boolean isApp = false;
    
    try 
    {
      CommunityRecommend.FriendRecommendationInfoV2 recInfo =
              CommunityRecommend.FriendRecommendationInfoV2.parseFrom(syncItem.getData());
      ProductInfo.ProductV2 product = recInfo.getProduct();
      // product type 4 marks an app
      if (product.getProductTypeValue() == 4)
      {
        isApp = true;
      }
    } 
    catch (InvalidProtocolBufferException e) 
    {
      if (D.D) 
      {
        Log.d(TAG, "Recommendation info not found in this item");
      }
    }
    
    return isApp;
  }
  
}// class RecommendSyncAdapter
