/*
 * Synchronizes device content items, meaning installed packages and downloadable cloud assets,
 * between a local product content provider and the cloud sync service. For outgoing adds and
 * updates, it reads rows flagged for sync and turns each one into a SyncItem keyed by luid. That
 * item carries a serialized DeviceContentV1 with only its state part filled: version code and ean.
 * For incoming adds and updates, each SyncItem is decoded by getItemValues, then getDCItemValues,
 * then getProductValues into ContentValues, which are written to the provider. Each item then
 * either triggers a download at once or keeps its URL in content_url, so that
 * parseAndProcessContentValues can pick one locale-matching entry per asset type. The package
 * manager, device country and device language are cached in static fields and shared by every
 * instance, and incoming deletes are handed to the adapter registered for LIBRARYOBJECT.
 */
package com.bn.nook.cloud.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.gpb.sync.SyncGPB.DisplaytStatus;
import com.bn.gpb.sync.SyncGPB.SyncAction;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.gpb.sync.SyncGPB.SyncItem;
import com.bn.gpb.sync.v2.SyncGPB.DeviceContentItemV1;
import com.bn.gpb.sync.v2.SyncGPB.DeviceContentStateItemV1;
import com.bn.gpb.sync.v2.SyncGPB.DeviceContentV1;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudServiceHandler;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.cloud.iface.SyncManagerIface.EntitlementInfo;
import com.bn.nook.cloud.service.CloudService;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;
import com.lorvoro.util.AndroidUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SyncAdapter implementation for apps (aka device content items) in the cloud.
 */
public class DeviceContentSyncAdapter extends SyncAdapter {

    private static final String TAG = DeviceContentSyncAdapter.class.getSimpleName();
    /**
     * Filled lazily by getVersionCodeForPackage on first use and then reused by every instance of
     * this adapter.
     */
    private static PackageManager s_packageManager = null;
    /**
     * Zero means not fetched yet; processIncomingAdds loads it once from the sync manager and uses
     * it as the profile that receives entitlements for items whose format_code is not "RU".
     */
    private long m_primaryProfileId = 0;
    /**
     * deviceCountry and deviceLang are filled from the current locale by triggerDownloadIfNeeded
     * the first time they are empty, and the cached values are then used for every later match;
     * hasLanguageMatch reads deviceLang and falls back to the locale while it is still empty.
     */
    private static String deviceCountry;
    private static String deviceLang;

    /**
     * Registers this adapter under the DEVICECONTENT category with the given sync manager.
     */
    public DeviceContentSyncAdapter(SyncManagerIface syncManager) {
        super(SyncCategoryType.DEVICECONTENT, syncManager);
    }

    /**
     * Builds one outgoing SyncItem per row of the sync-out-adds view whose productSubTypeCode is
     * "B0" or whose format_code is "RU". It returns null, not an empty list, when there is no
     * resolver, when the query throws, or when no row matches.
     */
    @Override
    public List<SyncItem.Builder> gatherOutgoingAdds() {
        if (D.D) Log.d(TAG,"gatherOutgoingAdds called");

        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.e(TAG,"gatherOutgoingAdds:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return null;
        }

        // The arguments fill the two placeholders in order, first productSubTypeCode and then
        // format_code, so an "RU" row is picked up whatever its subtype.
        String[] whereArgs = new String[]{"B0","RU"};
        String[] projection = new String[] {
                "luid",
                "packageName",
                "ean",
                "appVersionCode",
                "format_code"
        };

        Cursor cursor = null;
        try {
            // A query exception is only logged and leaves cursor null, which the empty check below
            // turns into a null result.
            cursor = cr.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_OUT_ADDS,
                                projection,
                                "productSubTypeCode=? OR format_code = ?",
                                whereArgs,
                                null);
        } catch (Exception e) {
            Log.e(TAG,"gatherOutgoingAdds query failed:", e);
        }

        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (D.D) Log.d(TAG,"gatherOutgoingAdds: no items in cursor.");
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        int count = cursor.getCount();

        if (D.D) Log.d(TAG, "gatherOutgoingAdds: rows found with sync status of ADD = " + count);

        // Sized to the row count; rows skipped below mean the list can end shorter than count.
        List<SyncItem.Builder> items = new ArrayList<SyncItem.Builder>(count);

        // The projection fixes the columns, so the indexes are looked up once before the loop.
        int luidIndex = cursor.getColumnIndex("luid");
        int packageNameIndex = cursor.getColumnIndex("packageName");
        int eanIndex = cursor.getColumnIndex("ean");
        int versionCodeIndex = cursor.getColumnIndex("appVersionCode");
        int formatCodeIndex = cursor.getColumnIndex("format_code");

        if (cursor.moveToFirst()) {
            do {
                String luid = cursor.getString(luidIndex);
                String ean = cursor.getString(eanIndex);

                // Rows whose luid is "xxx" are not sent; in a do-while, continue still evaluates
                // moveToNext, so the loop advances.
                if (luid.equals("xxx")) {
                    continue;
                }

                int versionCode = 0;
                String formatCode = cursor.getString(formatCodeIndex);
                // For "RU" rows the version comes from the stored appVersionCode column, which
                // getItemValues fills from the cloud state. For other rows it is read live from
                // the installed package, giving 0 when the package is absent or the lookup fails.
                if ("RU".equals(formatCode)) {
                    versionCode = cursor.getInt(versionCodeIndex);
                } else {
                    String packageName = cursor.getString(packageNameIndex);
                    versionCode = getVersionCodeForPackage(packageName);
                }

                if (D.D) Log.d(TAG, "gatherOutgoingAdds: luid = " + luid +
                        " versionCode = " + versionCode);

                // create a DeviceContentV1 for sync
                DeviceContentV1.Builder deviceContentBuilder = DeviceContentV1.newBuilder();
                // Only the state part of DeviceContentV1 is set for outgoing items; the item part
                // stays empty.
                DeviceContentStateItemV1.Builder stateItemBuilder = DeviceContentStateItemV1.newBuilder();
                stateItemBuilder.setVersionCode(versionCode);
                stateItemBuilder.setEan(ean);
                deviceContentBuilder.setState(stateItemBuilder);
                SyncItem.Builder syncItemBuilder = SyncItem.newBuilder();
                // The luid keys the SyncItem, so the acknowledgement handlers, such as
                // processDeleteAcks, can find the row again by luid.
                syncItemBuilder.setLuid(luid);
                syncItemBuilder.setData(deviceContentBuilder.build().toByteString());
                items.add(syncItemBuilder);

            } while (cursor.moveToNext());
        }

        cursor.close();

        if (D.D) Log.d(TAG, "gatherOutgoingAdds: returning items size = " + items.size());

        return items;
    }

    /**
     * Sends no deletes: returning null means there is nothing outgoing for this category.
     */
    @Override
    public List<SyncItem.Builder> gatherOutgoingDeletes() {
        if (D.D) Log.d(TAG,"gatherOutgoingDeletes called...returning null");
        // no code yet...
        return null;
    }

    /**
     * Mirrors gatherOutgoingAdds but reads the sync-out-updates view. For rows that are not "RU",
     * it takes the version from the installedVersionCode column instead of asking the package
     * manager.
     */
    @Override
    public List<SyncItem.Builder> gatherOutgoingUpdates() {
        if (D.D) Log.d(TAG,"gatherOutgoingUpdates called");

        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.e(TAG,"gatherOutgoingUpdates:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return null;
        }

        // Must run before the query below: it lowers installedVersionCode to the version actually
        // installed where that is lower, so the column read in the loop reflects the device.
        verifyAppVersionCode(cr);

        // Same filter as in gatherOutgoingAdds: subtype "B0", or format_code "RU".
        String[] whereArgs = new String[]{"B0","RU"};
        String[] projection = new String[] {
                "luid",
                "installedVersionCode",
                "ean",
                "appVersionCode",
                "format_code"
        };

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_OUT_UPDATES,
                    projection,
                    "productSubTypeCode=? OR format_code = ?",
                    whereArgs,
                    null);
        } catch (Exception e) {
            Log.e(TAG,"gatherOutgoingUpdates() failed", e);
        }

        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (D.D) Log.d(TAG,"gatherOutgoingUpdates: no items in cursor.");
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        List<SyncItem.Builder> items = new ArrayList<SyncItem.Builder>(cursor.getCount());

        int luidIndex = cursor.getColumnIndex("luid");
        int versionCodeColumnIndex = cursor.getColumnIndex("installedVersionCode");
        int eanIndex = cursor.getColumnIndex("ean");
        int appVersionIndex = cursor.getColumnIndex("appVersionCode");
        int formatCodeIndex = cursor.getColumnIndex("format_code");

        if (cursor.moveToFirst()) {
            do {
                String luid = cursor.getString(luidIndex);
                String ean = cursor.getString(eanIndex);
                // Rows with luid "xxx" are skipped here as in the adds path.
                if (luid.equals("xxx")) {
                    continue;
                }

                int versionCode = 0;
                String formatCode = cursor.getString(formatCodeIndex);
                // "RU" rows report the appVersionCode stored from the cloud; other rows report the
                // installedVersionCode column that verifyAppVersionCode has just corrected.
                if ("RU".equals(formatCode)) {
                    versionCode = cursor.getInt(appVersionIndex);
                } else {
                    versionCode = cursor.getInt(versionCodeColumnIndex);
                }

                if (D.D) Log.d(TAG, "gatherOutgoingUpdates: luid = " + luid +
                                                   " versionCode = " + versionCode);

                // create a DeviceContentV1 for sync
                DeviceContentV1.Builder deviceContentBuilder = DeviceContentV1.newBuilder();
                DeviceContentStateItemV1.Builder stateItemBuilder =
                    DeviceContentStateItemV1.newBuilder();

                stateItemBuilder.setVersionCode(versionCode);
                stateItemBuilder.setEan(ean);
                deviceContentBuilder.setState(stateItemBuilder);
                // create the syncItem and hook up the DeviceContentV1
                SyncItem.Builder syncItemBuilder = SyncItem.newBuilder();
                syncItemBuilder.setLuid(luid);
                syncItemBuilder.setData(deviceContentBuilder.build().toByteString());
                items.add(syncItemBuilder);
            } while (cursor.moveToNext());
        }

        cursor.close();

        if (D.D) Log.d(TAG, "gatherOutgoingUpdates: items size = " + items.size());

        return items;
    }

    /**
     * Conflict acknowledgements get no handling of their own; the list is passed unchanged to
     * processSuccessAcks.
     */
    @Override
    protected void processConflictAcks(List<String> acks) {
        if (D.D) Log.d(TAG,"processConflictAcks called...calling processSuccessAcks");
        processSuccessAcks(acks);
    }

    /**
     * Deletes each acknowledged luid from the sync-ack URI, one call per luid. A result of zero or
     * less is logged, but the remaining acks are still processed.
     */
    @Override
    protected void processDeleteAcks(List<String> acks) {
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.e(TAG,"processDeleteAcks:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return;
        }

        if (D.D) Log.d(TAG,"processDeleteAcks: acks size = " + acks.size());

        for (String ack : acks) {
            if (cr.delete(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_ACK, "luid=?", new String[] {ack})
                    <= 0) {
                Log.e(TAG,"processDeleteAcks:  delete failed for luid = " + ack + " !!!!!!!!!!!!!!!");
            }
        }
    }

    /**
     * Decodes each incoming item and keeps those with product code 101 or 200 whose values exist,
     * then bulk-inserts them. It then touches client rows by ean, adds entitlements, and runs the
     * locale-based download selection. It returns false only when the sync manager or the resolver
     * is missing. Failures of single items go through reportLuidProcessingError, and the method
     * still returns true.
     */
    @Override
    protected boolean processIncomingAdds(List<SyncItem> items, boolean continuationTokenPresent) {
        if (D.D) Log.d(TAG,items.size() + " added items to process...continuationRequired = " + continuationTokenPresent);

        SyncManagerIface syncManager = getSyncManager();
        if (syncManager == null) {
            Log.e(TAG,"processIncomingAdds: syncManager = " + syncManager + " - ABORTING !!!!!!!!!!!!!!!");
            return false;
        }

        // The profile id is fetched once and reused by later calls on this instance.
        if (m_primaryProfileId == 0) {
            m_primaryProfileId = syncManager.getPrimaryProfileId();
        }

        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.e(TAG,"processIncomingUpdates:  CR is NULL - ABORTING !!!!!!!!!!!!!!!");
            return false;
        }

        // The settings check only runs when D.D is true; otherwise incoming adds are never skipped
        // here.
        if (D.D) {
            // for debugging: skip adds when out of band downloading is disabled
            if (ignoreAddsAndUpdates()) {
                return true;
            }
        }

        // create an array to hold all the inserted values
        ContentValues[] values = new ContentValues[items.size()];
        // index counts the filled slots; values[0..index) holds the prepared rows and any later
        // slots stay null.
        int index = 0;

        // assemble the arrays for batch insert
        for (SyncItem item : items) {
            String luid = item.getLuid();
            if (D.D) Log.d(TAG,"adding item with luid: " + luid);

            // adding=true makes getItemValues return null for an item without its item part.
            // fromUpdate=false keeps DICT, TC, UGS and WIFI assets from downloading at this stage.
            DeviceContentItemInfo dcItemInfo = getItemValues(item,true,false);
            if (dcItemInfo != null) {
                // Items with any other product code, 102 included, are skipped without an error
                // report; the update path also accepts 102.
                if (dcItemInfo.getProductCode() == 101
        		 || dcItemInfo.getProductCode() == 200) {
                	 if (dcItemInfo.getValues() != null) {
                         values[index] = dcItemInfo.getValues();
                         index++;
                     } else {
                         Log.e(TAG, "Getting content values from ADDED syncItem failed !!!!!!!!!!!");
                         // report error
                         reportLuidProcessingError(luid,SyncAction.ADD);
                     }
                 } else {
    	             if (D.D) Log.d(TAG,"processIncomingAdds: skipping adding" + 
    	                                    " item because productCode is not DEVICE_CONTENT_PRODUCT_CODE_PARTNER_APK." +
    	                                    " Value = " + dcItemInfo.getProductCode());
                 }
            } else {
                // report this error as well
                Log.e(TAG,"processIncomingAdds: getItemValues returned null. So, cannot add item !!!!!!!!!!!");
                reportLuidProcessingError(luid,SyncAction.ADD);
            }
        }

        int actualInsert;
        // Arrays.copyOf trims the array to index, so no null slot reaches bulkInsert. For example,
        // five items with two skipped give three rows, and 3 is the expected result.
        actualInsert = cr.bulkInsert(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN,
                                     Arrays.copyOf(values, index));

        // On a mismatch, every prepared row is inserted again one at a time so that a null Uri
        // identifies each failing luid. actualInsert is not reset, so each successful single
        // insert is added to the bulk count.
        if (index != actualInsert) {
            Log.e(TAG,"processIncomingAdds:  bulk insert returned value different from count=" +
                    index + " inserted = " + actualInsert +
                    " !!!!!!!!!!!!!!!");

            if (D.D) Log.d(TAG,"processIncomingAdds: going to try and add one at a time since bulk insert failed");

            // ok, bulk insert actually failed. We need to know which one failed
            // so we have to try 1 at a time
            for (int i = 0; i < index; i++) {
                if (cr.insert(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN,
                              values[i])
                            == null) {
                      String luid = values[i].getAsString("luid");
                      Log.e(TAG,"processIncomingAdds:  insert returned null uri" +
                              " for luid = " + luid + " !!!!!!!!!!!!!!!");

                    // report error
                    reportLuidProcessingError(luid,SyncAction.ADD);
                } else {
                    if (D.D) Log.d(TAG, "processIncomingAdds: inserted item with luid = " +
                            values[i].getAsString("luid"));
                    actualInsert++;
                }
            }
        }

        // Collects entitlements for the non-"RU" rows handled in the loop below.
        ArrayList<EntitlementInfo> eList = new ArrayList<EntitlementInfo>();

        // Walks the whole values array, not only the first index slots, so the null check is what
        // stops at the unfilled tail.
        for(ContentValues cv: values){
            // skipped items leave empty slots at the end of the array
            if (cv == null) {
                continue;
            }
            String eanValue = cv.getAsString("ean");
            ContentValues newValues = new ContentValues();
            newValues.put("ean", cv.getAsString("ean"));
            // Writes each row's ean back onto the client rows with the same ean; the number of
            // rows touched is only logged.
            int doneCount = cr.update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_CLIENT, newValues, "ean = ?",
                    new String[]{eanValue});
            if(D.D) Log.d(TAG,"processIncomingAdds: Row Updated Count "+doneCount);

            // getAsInteger is unboxed here; product_type is always present because only rows built
            // through getProductValues, for codes 101 and 200, were stored in values.
            int productType = cv.getAsInteger("product_type");
            String formatCode = cv.getAsString("format_code");
            // "RU" rows get no entitlement. Every other row gets one carrying its ean, the primary
            // profile id and its product type, with 0 for the first and last arguments.
            if(!("RU".equals(formatCode))) {
                eList.add(new EntitlementInfo(0, eanValue, m_primaryProfileId, productType, 0));
                Log.d(TAG,"processIncomingAdds: ean : "+eanValue+" added to profileId : "+m_primaryProfileId);
            }
        }

        // Called even when eList is empty.
        CloudUtils.addEntitlements(getContext(), eList, false, false);

        // values.length is the number of incoming items, not index, so this runs whenever any item
        // arrived; the null slots are skipped inside.
        if(values.length != 0){
        	parseAndProcessContentValues(values, false);
        }

        if (D.D) Log.d(TAG,"processIncomingAdds: inserted items = " + actualInsert);

        return true;
    }

    /**
     * Conflicts are resolved as last one wins: the incoming item simply overwrites the local row
     * through the update path.
     */
    @Override
    protected boolean processIncomingConflicts(List<SyncItem> items, boolean continuationTokenPresent) {
        if (D.D) Log.d(TAG,"processIncomingConflicts called...calling processIncomingUpdates");

        // conflict resolution is simply handled by last one wins...so just update the db item
        return processIncomingUpdates(items, continuationTokenPresent);
    }

    @Override
    protected boolean processIncomingDeletes(List<SyncItem> items, boolean continuationTokenPresent) {
        // deletes are handed over to the product sync adapter
        if (D.D) Log.d(TAG,"processIncomingDeletes called...calling Product Sync Adapter to process items");
        // The cast requires that the adapter registered for LIBRARYOBJECT is a ProductSyncAdapter;
        // any other type throws ClassCastException.
        ProductSyncAdapter productSyncAdapter = (ProductSyncAdapter)
                getSyncManager().getSyncAdapter(SyncCategoryType.LIBRARYOBJECT);
        return productSyncAdapter.processIncomingDeletes(items, continuationTokenPresent);
    }

    /**
     * Accepts product codes 101, 102 and 200, updating each row by luid. When an update touches no
     * row, code 101 falls back to an insert and the other codes are reported as UPDATE errors.
     * Every row that produced values is then passed to parseAndProcessContentValues with
     * fromUpdate=true. It returns false only when no resolver is available.
     */
    @Override
    protected boolean processIncomingUpdates(List<SyncItem> items, boolean continuationTokenPresent) {
        if (D.D) Log.d(TAG,items.size() + " updated items to process");

        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.e(TAG,"processIncomingUpdates:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return false;
        }

        // As with adds, the out-of-band download setting is checked only when D.D is true.
        if (D.D) {
            // for debugging: skip updates when out of band downloading is disabled
            if (ignoreAddsAndUpdates()) {
                return true;
            }
        }

        // create an array to hold all the updated values
        ContentValues[] values = new ContentValues[items.size()];
        int index = 0;

        for (SyncItem item : items) {
            String luid = item.getLuid();
            if (D.D) Log.d(TAG, "processIncomingUpdates: updating item with luid: " + luid);
            // adding=false lets an item without its item part through. fromUpdate=true enables the
            // installed-version check that may trigger downloads for DICT, TC, UGS and WIFI.
            DeviceContentItemInfo dcItemInfo = getItemValues(item,false,true);
            if (dcItemInfo != null) {
                int productCode = dcItemInfo.getProductCode();
                if ((productCode == 101) || (productCode == 102)
                || (productCode == 200)) {
                    if (dcItemInfo.getValues() != null) {
                        // The update matches on the luid from the SyncItem, which getDCItemValues
                        // also writes into the values.
                        int value = cr.update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN,
                                                   dcItemInfo.getValues(),
                                                   "luid=?",
                                                   new String[]{luid});
                        // if the update failed...try an add for product code 101, otherwise report it
                        if (value <= 0) {
                            if (D.D) Log.d(TAG, "processIncomingUpdates: Update of product failed: luid = " + luid + " !!!!!!!!!!!");
                            
                            // Only code 101 may be inserted when the update finds no row; a failed
                            // insert there is reported as an ADD, not an UPDATE.
                            if(productCode == 101) {
	                            if (D.D) Log.d(TAG, "processIncomingUpdates: going to try and add item since update failed");
	                            if (cr.insert(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN,
	                                          dcItemInfo.getValues())
	                                        == null) {
	                                reportLuidProcessingError(luid,SyncAction.ADD);
	                
	                            } else {
	                                if (D.D) Log.d(TAG, "processIncomingUpdates: item inserted after update failed: luid = " + luid);
	                            }
                            } else {
    	                         Log.e(TAG,"processIncomingUpdates: reporting error since UPDATE failed for luid = " + luid + " !!!!!!!!!!!");
    	                         // report error
    	                         reportLuidProcessingError(luid,SyncAction.UPDATE);
                            }
                        }

                        // Collected whether or not the update or insert succeeded, so the download
                        // selection still sees this row.
                        values[index] = dcItemInfo.getValues();
        		         index++;
                    } else {
                        Log.e(TAG,"processIncomingUpdates: Getting content values from UPDATED syncItem failed !!!!!!!!!!!");
                        // report error
                        reportLuidProcessingError(luid,SyncAction.UPDATE);
                    }
                } else {
                    // Reached for product codes other than 101, 102 and 200, for example 100,
                    // which getDCItemValues uses when the item part is missing; no error is
                    // reported.
                    if (D.D) Log.d(TAG,"processIncomingUpdates: skipping updating item because " +
                            "productCode maybe DEVICE_CONTENT_PRODUCT_CODE_INSTALL_APK. " +
                            "Value = " + dcItemInfo.getProductCode());
                }
            } else {
                // report this error as well
                Log.e(TAG,"processIncomingUpdates: getItemValues returned null. So, cannot update item !!!!!!!!!!!");
                reportLuidProcessingError(luid,SyncAction.UPDATE);
            }
        }
        
        // values.length is the item count, so this runs whenever any item arrived; the null tail
        // is skipped inside.
        if(values.length != 0){
        	parseAndProcessContentValues(values, true);
        }

        return true;
    }

    /**
     * Deliberately does nothing: product rows for packaged apps are kept when local data is
     * cleared.
     */
    @Override
    public void removeAllLocalData() {
        if (D.D) Log.d(TAG,"removeAllLocalData: ignoring...can't remove rows from product table for packaged apps");
    }

    /**
     * The same URI that processDeleteAcks deletes acknowledged luids from.
     */
    @Override
    public Uri getSyncAckUri() {
        return PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_ACK;
    }

   		/**
   		 * Pairs the product code that callers filter on with the values to write; getDCItemValues
   		 * always passes a newly created ContentValues.
   		 */
   		private class DeviceContentItemInfo {
		    int m_productCode;
		    ContentValues m_values;
		    
		    DeviceContentItemInfo(int productCode, ContentValues values) {
		        m_productCode = productCode;
		        m_values = values;
		    }
		    
		    int getProductCode() {
		        return m_productCode;
		    }
		    
		    ContentValues getValues() {
		        return m_values;
		    }
		}
   		
	    /**
	     * One candidate asset download taken from an "RU" row; country or language may be null
	     * when the cloud state left them out, and such an entry can never be chosen.
	     */
	    private class DownloadInfo {
	    	String ean;
	    	String url;
	    	String itemType;
	    	String country;
	    	String language;
	    	int productType;
	    	
	    	DownloadInfo(String ean, String url, String itemType, String country, String language, int productType) {
	    		this.ean = ean;
	    		this.url = url;
	    		this.itemType = itemType;
	    		this.country = country;
	    		this.language = language;
	    		this.productType = productType;
	    	}
	    }
   		
   		/**
   		 * Groups the "RU" rows that have an item type into UGS, TC, WIFI and DICT lists, ignoring
   		 * other types, and asks triggerDownloadIfNeeded to pick at most one entry per list. UGS
   		 * and DICT accept a language-only match. TC and WIFI are treated as upgrades and need
   		 * language and country to match. DICT entries are gathered only for adds, and existing
   		 * user guides may be deleted before a new UGS download.
   		 */
   		private void parseAndProcessContentValues(ContentValues[] values, boolean fromUpdate) {
   			
   			Log.d(TAG,"parseAndProcessContentValues called");
   			
   			ArrayList<DownloadInfo> ugsList = new ArrayList<DownloadInfo>();
   			ArrayList<DownloadInfo> tcList = new ArrayList<DownloadInfo>();
   			ArrayList<DownloadInfo> wifiList = new ArrayList<DownloadInfo>();
    		ArrayList<DownloadInfo> dictList = new ArrayList<DownloadInfo>();

   			
   			// The null check below covers the unfilled tail left by skipped items in both callers.
   			for(ContentValues v: values) {
   				// skipped items leave empty slots at the end of the array
   				if (v == null) {
   					continue;
   				}
   				String ean = v.getAsString("ean");
   				String itemType = v.getAsString("dc_item_type");
   				String formatCode = v.getAsString("format_code");
   				
   				Log.d(TAG,"parseAndProcessContentValues: ean -"+ean+" itemType- "+itemType+" formatCode- "+formatCode);
   				
   				 // Only rows with format_code "RU" and a non-empty dc_item_type take part;
   				 // getProductValues writes format_code only when adding, and getItemValues writes
   				 // dc_item_type only when the cloud state has one.
   				 if (!TextUtils.isEmpty(formatCode) && !TextUtils.isEmpty(itemType) && "RU".equals(formatCode)) {
		
						String country = v.getAsString("country");
						String language = v.getAsString("language");
						String downloadUrl = v.getAsString("content_url");
						// Unboxed without a null check; product_type is present because every row
						// reaching here was built through getProductValues.
						int productType = v.getAsInteger("product_type");

		    			
		    			if(itemType.equals("UGS")){
		    				ugsList.add(new DownloadInfo(ean, downloadUrl, itemType, country, language, productType));
		    			}else if(itemType.equals("TC")){
		    				tcList.add(new DownloadInfo(ean, downloadUrl, itemType, country, language, productType));
		    			}else if(itemType.equals("WIFI")){
		    				wifiList.add(new DownloadInfo(ean, downloadUrl, itemType, country, language, productType));
		    			}else if(itemType.equals("DICT")){
		    				// dictionaries are only collected for adds
		    				if(!fromUpdate){
		    					dictList.add(new DownloadInfo(ean, downloadUrl, itemType, country, language, productType));
		    				}
		    			}
   				 }
   			}
   			Log.d(TAG,"parseAndProcessContentValues : size of List-UGS -"+ugsList.size());
   			Log.d(TAG,"parseAndProcessContentValues : size of List-TC -"+tcList.size());
   			Log.d(TAG,"parseAndProcessContentValues : size of List-WIFI -"+wifiList.size());
   			Log.d(TAG,"parseAndProcessContentValues : size of List-DICT -"+dictList.size());
   			
   			// First delete existing user guides
   			if(ugsList.size() > 0) {
   				// The user guides live under the app's main file path; this folder is what gets
   				// removed before a new UGS download.
   				String userGuidePath = NookApplication.getMainFilePath()+"/cloud_assets/books/userguides/";
		    	File userGuidesDir = new File(userGuidePath);
		    	// When the folder does not exist, or no entry matches the device language, there
		    	// is nothing to delete and the download is triggered directly.
		    	if(userGuidesDir.exists() && hasLanguageMatch(ugsList)){
		    		try{
			    		// deleteRecursive throws FileNotFoundException if the folder has gone
			    		// since the exists check; that case is caught below and only logged.
			    		boolean didWeDeleteItBitch = deleteRecursive(userGuidesDir);
			    		Log.d(TAG,"Did we delete cloud_assets/books/userguides ? "+didWeDeleteItBitch);
			    		
			    		if(didWeDeleteItBitch) {
			    			// After a successful delete, ACTION_MEDIA_MOUNTED is broadcast with
			    			// the folder's file URI, sent through AndroidUtils.sendBroadcastForO.
			    			final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
							mediaScanIntent.setData(Uri.parse("file://" + userGuidePath));
							AndroidUtils.sendBroadcastForO(getContext(), mediaScanIntent);
			    		}
			    			
		    		} catch (FileNotFoundException fe){
		    			Log.e(TAG,fe.toString());
		    		}
		    	}
		    	
   				// Called whether or not the folder was deleted, with isUpgrade false so a
   				// language-only match is accepted.
   				triggerDownloadIfNeeded(ugsList, false);
   			}
   			
   			if(tcList.size() > 0) {
   				// TC and WIFI pass isUpgrade true: only an entry whose language and country both
   				// match the device is downloaded.
   				triggerDownloadIfNeeded(tcList, true);
   			}
   			if(wifiList.size() > 0) {
   				triggerDownloadIfNeeded(wifiList, true);
   			}
   			// Only non-empty when called from processIncomingAdds, since DICT entries are not
   			// collected for updates.
   			if(dictList.size() > 0){
    			triggerDownloadIfNeeded(dictList, false);
   			}
   		}

   		/**
   		 * Returns true when an entry in the list would be accepted by a language-only match.
   		 */
   		private boolean hasLanguageMatch(ArrayList<DownloadInfo> list) {
   			// Uses the cached deviceLang when set, otherwise the current locale language, which is
   			// the same value triggerDownloadIfNeeded caches. Like that method, it ignores entries
   			// whose country is null.
   			String lang = TextUtils.isEmpty(deviceLang)
   					? this.getContext().getResources().getConfiguration().locale.getLanguage() : deviceLang;
   			for(DownloadInfo l : list) {
   				if(l.language != null && l.country != null && l.language.equals(lang)) {
   					return true;
   				}
   			}
   			return false;
   		}

   		/**
   		 * An exact language-and-country match wins and ends the search. With isUpgrade false, a
   		 * language-only match is also kept, and the last one seen stays unless an exact match
   		 * comes later. For device en/US, [en/GB, en/CA] picks en/CA, while [en/GB, en/US, en/CA]
   		 * picks en/US and stops. With isUpgrade true, [en/GB] picks nothing.
   		 */
   		private void triggerDownloadIfNeeded(ArrayList<DownloadInfo> list, boolean isUpgrade) {
   			Log.d(TAG,"triggerDownloadIfNeeded called");
   			// fall back to the device locale for country/language
   			if(TextUtils.isEmpty(deviceCountry)){
				deviceCountry = this.getContext().getResources().getConfiguration().locale.getCountry();
   			}
   			if(TextUtils.isEmpty(deviceLang)){
 				deviceLang = this.getContext().getResources().getConfiguration().locale.getLanguage();
   			}	
   			
   			Log.d(TAG,"triggerDownloadIfNeeded: DeviceCountry - "+deviceCountry+" and DeviceLang -"+deviceLang);
   			
   			DownloadInfo mUrl = null;
  	 			
   			for(DownloadInfo l : list) {
  	 				
   				String lang = l.language;
   	 			String country = l.country;
   	 			
   	 			if(lang != null && country != null && lang.equals(deviceLang) && country.equals(deviceCountry))  {
   					Log.d(TAG,"triggerDownloadIfNeeded: perfect match - cloud set lang -"+lang+" and cloud set country -"+country);
   					mUrl = l;
   					break;
	 			}	else if(!isUpgrade && lang != null && country != null && lang.equals(deviceLang) && !country.equals(deviceCountry)) {
   					Log.d(TAG,"triggerDownloadIfNeeded: OK-OK kind of match - cloud set lang -"+lang+" and cloud set country -"+country);
   					mUrl = l;
	   			}
   			}
   			
   			// No download is started when nothing matched, for example when every entry's language
   			// differs from the device.
   			if(mUrl == null) {
   				Log.d(TAG,"triggerDownloadIfNeeded: Could not find suitable match, so will not trigger download");
   				return;
   			}

   			Log.d(TAG,"triggerDownloadIfNeeded: Triggering download for "+ mUrl.url+" Country =  "+mUrl.country+" and Language = "+mUrl.language);
   			// The entry's own item type, such as "UGS", goes into the download intent.
   			triggerDownload(mUrl.ean, mUrl.url, mUrl.productType, mUrl.itemType);
   		}
   		
   		/**
   		 * Returns the installedVersionCode of the first products row with this ean. It gives 0
   		 * when there is no resolver, the query throws, or no row exists, and getItemValues treats
   		 * 0 as not installed.
   		 */
   		private int getCloudAssetsInstalledVersion(String ean) {
   			if (D.D) Log.d(TAG,"isDictionaryInstalled called");

            // default return code
            int installedVersionCode = 0;

            ContentResolver cr = getContext().getContentResolver();
            if (cr == null) {
                Log.e(TAG,"isDictionaryInstalled : CR is null, returning false");
                return installedVersionCode;
            }

            Cursor cursor = null;

            String[] whereArgs = new String[]{ean};

            try {
                cursor = cr.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI,
                                    new String[] {"installedVersionCode"},
                                    "ean = ?",
                                    whereArgs,
                                    null);
            } catch (Exception e) {
                Log.e(TAG,"isDictionaryInstalled query failed !!!!!!!!!!!!!!!",e);
            }

            if ((cursor == null) || (cursor.getCount() == 0)) {
                if (D.D) Log.d(TAG,"isDictionaryInstalled: no items in cursor.");
                if (cursor != null) {
                    cursor.close();
                }
                return installedVersionCode;
            }

            if (cursor.moveToFirst()) {
            	// Column 0 is installedVersionCode, the only column in the projection.
            	installedVersionCode = cursor.getInt(0);

                if (D.D) Log.d(TAG, "isDictionaryInstalled: installedVersionCode = " + installedVersionCode);
            }

            cursor.close();

            return installedVersionCode;
   		}
   		
   		/**
   		 * Parses the DeviceContentV1 from the item data and reads the optional state fields. It
   		 * decides whether the download may start now, lets getDCItemValues build the row values,
   		 * then adds the state fields to them. It returns null when the data cannot be parsed or
   		 * when an add arrives without its item part; callers report a null result as a processing
   		 * error for the luid.
   		 */
   		private DeviceContentItemInfo getItemValues(SyncItem item, boolean adding, boolean fromUpdate) {
            if (D.D) Log.d(TAG,"getItemValues called: adding = " + adding);

            String itemType = null;
            // -1 marks a version code or size the cloud did not send; such values are not written
            // into the row.
            int serverVersionCode = -1;
            long serverSize = -1;

            String country = null;
            String language = null;
            
            boolean shouldTriggerDownload = false;

            try {
                DeviceContentV1 deviceContentV1 = DeviceContentV1.parseFrom(item.getData());

                if(deviceContentV1.hasState()){
                	if (D.D) Log.d(TAG,"getItemValues: syncItem has DeviceContentStateItemV1...extracting it's properties");

                	DeviceContentStateItemV1 state =deviceContentV1.getState();
                    itemType = state.getItemType();
            		country = state.getCountry();
            		language = state.getLanguage();
                    
                    // hasVersionCode separates a missing version from one that is really 0.
                    if (state.hasVersionCode()) {
                    	serverVersionCode = state.getVersionCode();
                    }
                    if (state.hasSize()) {
                    	serverSize = state.getSize();
                    }
                    
                    if (D.D) {
                    	Log.d(TAG,"getItemValues: Item type for this item : " + itemType);
                    	Log.d(TAG,"getStateItemValues: Optional Country Name : " + country);
                    	Log.d(TAG,"getStateItemValues: Optional Language Name : " + language);
                    	Log.d(TAG,"getStateItemValues: Optional DeviceContentStateItemV1 Cloud Returned Version Code : " + serverVersionCode);
                    	Log.d(TAG,"getStateItemValues: Optional DeviceContentStateItemV1 int64 Size : " + serverSize);
                    }
                }
                
                DeviceContentItemV1 deviceContentItemV1 = null;

                if (deviceContentV1.hasItem()) {
                    if (D.D) Log.d(TAG,"getItemValues: syncItem has DeviceContentItemV1...going to extract it's values");
                    deviceContentItemV1 = deviceContentV1.getItem();
                } else {
                    if (D.D) Log.d(TAG,"getItemValues: syncItem does not have DeviceContentItemV1");

                    // for update the DeviceContentItemV1 data is not a REQUIRED field since we know exactly what the app is
                    // via the luid...
                    if (adding) {
                        if (D.D) Log.d(TAG,"getItemValues: Cannot add without DeviceContentV1 data. Aborting !!!!!!!!!!!!!!!");
                        return null;
                    }
                }
                
                /* For DICT, TC, UGS or WIFI only trigger a download on update when the asset
                 * is not installed or the installed version differs from the cloud version
                 */
                if (!"DICT".equals(itemType) && !"TC".equals(itemType) && !"UGS".equals(itemType)
                        && !"WIFI".equals(itemType)) {
                	shouldTriggerDownload = true;
                } else if (fromUpdate && deviceContentItemV1 != null) {
                	// Reached only for DICT, TC, UGS or WIFI items on updates that carry item data. When
                	// adding, these types never download here; their URL is kept in
                	// content_url so parseAndProcessContentValues can pick the entry matching the
                	// device locale.
                	int installedVarsionCode = getCloudAssetsInstalledVersion(deviceContentItemV1.getItem().getEan());
                	
                	// Examples: installed 0 downloads; installed 3 with server 5 downloads;
                	// installed 3 with no server version (-1) does not; installed 5 with server 5
                	// does not. On adds the four asset types keep false, so their URL goes to
                	// content_url.
                	if(installedVarsionCode == 0 || (!(serverVersionCode < 0) && installedVarsionCode != serverVersionCode)) {
                		shouldTriggerDownload = true;
                	}
                	if (D.D) Log.d(TAG, "getItemValues: Request from update & shouldTriggerDownload val = "+shouldTriggerDownload);
                }
                
                if (D.D) Log.d(TAG, "getItemValues: Final ShouldTriggerDownload Value = "+shouldTriggerDownload);
                
                // when no download is triggered the content url is stored in the values instead
            	DeviceContentItemInfo itemInfo = getDCItemValues(item,deviceContentItemV1,adding, itemType, shouldTriggerDownload);

                if (itemInfo != null) {
                	if(!TextUtils.isEmpty(itemType)) {
                		// dc_item_type, country and language are read back later by
                		// parseAndProcessContentValues to choose the download for the device
                		// locale.
                		itemInfo.getValues().put("dc_item_type", itemType);
                	}
                	
                	if(!TextUtils.isEmpty(country))	{
                		itemInfo.getValues().put("country",country);
                	}
                	
                	if(!TextUtils.isEmpty(language)) {
                		itemInfo.getValues().put("language",language);
                	}
                	
                	// store the cloud version code
                	if (serverVersionCode != -1) {
                        // This appVersionCode column is what gatherOutgoingAdds and
                        // gatherOutgoingUpdates send back for "RU" rows.
                        itemInfo.getValues().put("appVersionCode", serverVersionCode);    	
                	}
                	
                	if (serverSize != -1) {
                		// The size is stored only when the cloud state carried one.
                		itemInfo.getValues().put("_size", serverSize);
                	}
                } else {
                    if (D.D) Log.d(TAG,"getItemValues: getDCItemValues returned null. Aborting !!!!!!!!!!!!!!!");
                    return null;
                }

                return itemInfo;
            } catch (InvalidProtocolBufferException ipbe) {
                // A parse failure falls through to the null return, which callers report as a
                // processing error.
                Log.e(TAG,"getItemValues: UNABLE TO PARSE device content GPB !!!!!!!!!!!!!!!!!!!!!!!!!!!!",ipbe);
            }

            return null;
        }

   		/**
   		 * Builds the row values for one item and either starts its download or stores its URL in
   		 * content_url. The product code defaults to 100 when the item part is missing, and callers
   		 * use the returned code to decide whether the row is written at all.
   		 */
   		private DeviceContentItemInfo getDCItemValues(SyncItem item, DeviceContentItemV1 deviceContent, boolean adding, String itemType, boolean shouldTriggerDownload) {

            int productCode = 100;
            if (deviceContent != null) {
                productCode = deviceContent.getProductCode();
            }

            String luid = item.getLuid();

            String downloadUrl = deviceContent != null ? deviceContent.getDownloadUrl() : null;
            ContentValues deviceContentValues = new ContentValues();

            if (D.D) Log.d(TAG,"getDCItemValues: luid = " + luid +
                               " productCode = " + productCode +
                               " url = " + downloadUrl);



            deviceContentValues.put("luid", luid);

            // Without product data the luid doubles as the ean given to the download.
            String ean = luid;
            int productTypeValue = -1;
            if ((deviceContent != null) &&
            		((productCode == 101) ||
            				(productCode == 102) ||
            				(productCode == 200))) {
            	

                ProductInfo.LibraryProductV2 prod = deviceContent.getItem();
                // getProductValues fills the product columns and returns the product's own ean,
                // which replaces the luid-based default.
                ean = getProductValues(luid, prod, adding, deviceContentValues);
                // getProductValues always writes product_type, so this unboxing cannot meet a
                // missing value.
                productTypeValue = deviceContentValues.getAsInteger("product_type");
                if (D.D) Log.d(TAG,"getDCItemValues: " +
                                "getProductValues returned ean = " + ean +
                                " product type value = " + productTypeValue);
            } else { // trigger the download with dummy values
                // Items without usable product data get the fixed product type 4 for the download
                // intent.
                productTypeValue = 4;
                if (D.D) Log.d(TAG,"getDCItemValues: device content is not partner apk...so using dummy values to trigger download");
            }

            // trigger download here
            if (!TextUtils.isEmpty(downloadUrl)) {
            	
            	if(!shouldTriggerDownload) {
            		if (D.D) {
                        Log.d(TAG,"getDCItemValues: Skipping Download Trigger: " + downloadUrl +
                                                   " productType = " + productTypeValue +
                                                   " ean = " + ean);
                    }
                    // The stored URL is used later only if parseAndProcessContentValues selects
                    // this row: format_code "RU" with a DICT, TC, UGS or WIFI item type.
                    deviceContentValues.put("content_url", downloadUrl);
            	}else {
            		 if (D.D) {
                         Log.d(TAG,"getDCItemValues: going to trigger download of url: " + downloadUrl +
                                                    " productType = " + productTypeValue +
                                                    " ean = " + ean);
                     }
                     // Every product code except 200 downloads with item type "bnapk"; code 200
                     // passes the item type from the cloud state.
                     triggerDownload(ean, downloadUrl, productTypeValue, productCode != 200 ? "bnapk" : itemType);
                }
            } else {
                Log.e(TAG,"getDCItemValues: url is null so no download will be triggered");
            }

            return new DeviceContentItemInfo(productCode, deviceContentValues);
        }
   		
   		/**
   		 * Copies product fields into the row values and returns the product's ean. When adding, it
   		 * also writes the mandatory columns and fills defaults for absent fields. On updates only
   		 * fields present in the product are written, so stored values for absent fields are left
   		 * as they are.
   		 */
   		private String getProductValues(String luid, ProductInfo.LibraryProductV2 prod, boolean adding, ContentValues values) {
            // join the luid
            values.put("luid", luid);

            String ean = prod.getEan();
            values.put("ean", ean);
            values.put("productEAN", ean);

            if (adding) {
                // add mandatory columns in adding scenario
                values.put("date_added",System.currentTimeMillis() / 1000L);
                values.put("purchase_status", 1);
                values.put("locker_delivery_id", String.valueOf(System.currentTimeMillis()));
                // New rows start with the numeric value of DisplaytStatus.ACTIVE.
                values.put("locker_status", DisplaytStatus.ACTIVE.getNumber());
            }

            String formatCode = prod.getFormatCode();
            values.put("product_type", prod.getProductTypeValue());

            if (adding) {
                values.put("product_code", prod.getProductCode());
                values.put("format_code", formatCode);
                // Added rows get subtype "B0", which is the value the outgoing gathers and
                // verifyAppVersionCode filter on.
                values.put("productSubTypeCode", "B0");
            }

            // deal with apps hidden in library
            if ("RU".equals(formatCode)) {
                // "RU" rows are hidden in the library; this applies on both adds and updates.
                values.put("isHidden", true);
            }

            CloudUtils.getAuthorValues(prod, values);

            if (prod.getTitlesCount() == 0) {
                // set default values when adding
                if (adding) {
                    values.put("title", " ");
                }
            } else {
                // Only the first title is stored.
                values.put("title", prod.getTitles(0));
            }

            CloudUtils.getImageURLs(prod.getImage(), values);

            if (prod.hasPublisher()) {
                values.put("publisher", prod.getPublisher());
            } else if (adding) {
                // set default values when adding
                values.put("publisher", " ");
            }

            if (prod.hasPublishedDate()) {
                // The published date is divided by 1000 before storing, the same seconds unit used
                // for date_added.
                values.put("date_published",
                        prod.getPublishedDate() / 1000);
            } else if (adding) {
                // set default values when adding
                int defaultDate = 0;
                values.put("date_published", defaultDate);
            }

            if (prod.hasCategory()) {
                values.put("category", prod.getCategory());
            } else if (adding) {
                // set default values when adding
                values.put("category", "Entertainment");
            }

            if (prod.hasShortSynopsis()) {
                values.put("short_synopsis", prod.getShortSynopsis());
            } else if (adding) {
                // set default values when adding
                values.put("short_synopsis",
                        " ");
            }

            CloudUtils.getImageURLs(prod.getImage(), values);

            CloudServiceHandler csh = getCloudServiceHandler();
            // Extra product columns are filled by the cloud service handler into the same
            // ContentValues.
            csh.getExtrasInfoValues(prod, values);
            return ean;
        }

   		/**
   		 * Returns the installed versionCode of the package, or 0 when it cannot be read. Any
   		 * throwable, such as PackageManager.NameNotFoundException for a package that is not
   		 * installed, is caught and leaves 0.
   		 */
   		private int getVersionCodeForPackage(String packageName) {
            if (D.D) Log.d(TAG,"getVersionCodeForPackage: packageName = " + packageName);
            if (s_packageManager == null) {
                s_packageManager = getContext().getPackageManager();
            }

            int versionCode = 0;
            try {
                if (D.D) Log.d(TAG,"getVersionCodeForPackage: getting packageInfo");
                PackageInfo info = s_packageManager.getPackageInfo(packageName, 0);
                if (info != null) {
                    versionCode = info.versionCode;
                    if (D.D) Log.d(TAG,"getVersionCodeForPackage: getPackageInfo returned versionCode = " + versionCode);
                } else {
                    Log.e(TAG, "getVersionCodeForPackage: getPackageInfo returned null !!!!!!!!!!!!!!!!!");
                }
            } catch (Throwable t) {
                Log.e(TAG,"getVersionCodeForPackage: throwable during getPackageInfo !!!!!!!!!!!!!!!!!",t);
            }

            return versionCode;
        }

        /**
         * Aligns the installedVersionCode column with what is actually on the device, for packaged
         * rows only: subtype "B0" with a format_code other than "RU". The column is rewritten only
         * when the real version is lower, for example 12 in the column with 9 installed gives 9,
         * and an uninstalled package gives 0. A higher real version is only logged.
         */
        private void verifyAppVersionCode(ContentResolver cr) {
            if (D.D) Log.d(TAG,"verifyAppVersionCode called");

            Cursor cursor = null;
            // The arguments fill the placeholders in order: "B0" for productSubTypeCode and "RU"
            // for the excluded format_code.
            String[] whereArgs = new String[] {"B0",
            									"RU"};
            String[] projection = new String[] {
                    "luid",
                    "packageName",
                    "installedVersionCode"
            };

            try {
                cursor = cr.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_CLIENT,
                                    projection,
                                    "productSubTypeCode=? AND format_code !=?",
                                    whereArgs,
                                    null);
            } catch (Exception e) {
                Log.e(TAG,"verifyAppVersionCode query failed !!!!!!!!!!!!!!!",e);
            }

            // No resolver result, a failed query or no rows all mean there is nothing to correct.
            if ((cursor == null) || (cursor.getCount() == 0)) {
                if (D.D) Log.d(TAG,"verifyAppVersionCode: no items in cursor.");
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }


            int luidIndex = cursor.getColumnIndex("luid");
            int packageNameIndex = cursor.getColumnIndex("packageName");
            int installedVersionColumnIndex = cursor.getColumnIndex("installedVersionCode");

            if (cursor.moveToFirst()) {
                do {
                    // get luid
                    String luid = cursor.getString(luidIndex);

                    // Rows with a null luid or the luid "xxx" are left untouched, matching the
                    // skip in the outgoing gathers.
                    if ((luid == null) || (luid.equals("xxx"))) {
                        continue;
                    }

                    // get installed column value
                    int installedVersionCodeColumnValue = cursor.getInt(installedVersionColumnIndex);

                    // get package name
                    String packageName = cursor.getString(packageNameIndex);

                    // get version code for app
                    int versionCode = getVersionCodeForPackage(packageName);

                    // check if they differ
                    if (versionCode < installedVersionCodeColumnValue) {
                        if (D.D) Log.d(TAG,"verifyAppVersionCode: luid = " + luid +
                                           " versionCode = " + versionCode +
                                           " does not match installed version code column value = " +
                                           installedVersionCodeColumnValue);

                        // update the column
                        ContentValues values = new ContentValues();
                        values.put("installedVersionCode", versionCode);
                        int value = cr.update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_CLIENT,
                                                         values,
                                                         "luid=?",
                                                         new String[] {luid});

                        // A failed update is only logged; the loop goes on with the next row.
                        if (value <= 0) {
                            Log.e(TAG, "verifyAppVersionCode: could not update installed version code column value !!!!!!!!!!!!!!!!!");
                        }
                    } else {
                        Log.d(TAG, "verifyAppVersionCode: reporting installedVersionCodeColumnValue from db: " + installedVersionCodeColumnValue);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
   		
   		/**
   		 * Sends the download intent through the cloud service handler. It uses the current time in
   		 * milliseconds, the source "bundled", this app's package with CloudService as the target,
   		 * and the install-on-screen-off flag.
   		 */
   		private void triggerDownload(
                String ean, String downloadUrl,
                int productTypeValue,
                String itemType) {
            getCloudServiceHandler().sendDownloadIntent(getContext(),
                                                        ean,
                                                        downloadUrl,
                                                        System.currentTimeMillis(),
                                                        null,
                                                        "bundled",
                                                        productTypeValue,
                                                        itemType,
                                                        getContext().getPackageName(),
                                                        CloudService.class.getCanonicalName(),
                                                        CloudServiceHandler.k_installOnScreenOff,
                                                        null);
        }
   		
   		/**
   		 * Reads the system setting: 1 means ignore, and an absent setting defaults to 0, which
   		 * means process. Any other value, or any throwable from the lookup, gives false.
   		 */
   		private boolean ignoreAddsAndUpdates() {
            // adds and updates are ignored when out of band downloading is disabled in settings
            boolean value = false;
            try {
                int returnValue = Settings.System.getInt(getContentResolver(),
                                        "bn_device_content_disable_out_of_band_downloading",0);
                if (returnValue == 1) {
                    value = true;
                }
            } catch (Throwable t) {
                if (D.D) Log.d(TAG,"ignoreAddsAndUpdates: caught throwable during Settings.System.getInt call: " + t);
            }

            if (D.D) Log.d(TAG,"ignoreAddsAndUpdates = " + value);
            return value;
        }
   		
   		/**
   		 * Deletes depth-first, removing children before their directory. It throws
   		 * FileNotFoundException when the starting path does not exist, and returns true only if
   		 * every delete succeeded.
   		 */
   		private static boolean deleteRecursive(File fileToBeDeleted)
	               throws FileNotFoundException {
			       if (!fileToBeDeleted.exists()) {
			           throw new FileNotFoundException(fileToBeDeleted.getAbsolutePath());
			       }
			       boolean ret = true;
			       if (fileToBeDeleted.isDirectory()) {
			           for (File child : fileToBeDeleted.listFiles()) {
			               // Because of the short-circuit, once one child fails the remaining
			               // children are not attempted, and the directory itself is then not
			               // deleted.
			               ret = ret && deleteRecursive(child);
			           }
			       }
			       return ret && fileToBeDeleted.delete();
			   }
}
