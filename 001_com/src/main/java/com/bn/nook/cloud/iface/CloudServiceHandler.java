/*
 * Defines the abstract contract that a concrete cloud handler fills in. It covers looking up local
 * product data and reading positions, sending download and failure broadcasts, and building sync
 * adapters, plus shared logic built on those hooks. The final sendDownloadIntent overloads
 * validate a delivery id and resolve one URL from a protobuf URL list through
 * CloudUtils.getDownloadUrl. They then either call the subclass's failure hook or pass the single
 * URL to the subclass's own sendDownloadIntent. doDeleteProduct marks and removes a product row on
 * a background thread, then calls deleteItemFiles and can broadcast a library sync request.
 */
package com.bn.nook.cloud.iface;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.util.CrashTracker;
import com.google.protobuf.ByteString;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.util.List;

public abstract class CloudServiceHandler {
    protected static final String TAG = CloudServiceHandler.class.getSimpleName();

    public static boolean k_installOnScreenOff;

    /**
     * Plain mutable holder for the identifiers a download needs; it is returned by the abstract
     * local-data lookups and does no validation of its own.
     */
    public static class DownloadValues {
        public String titleID;
        public String ean;
        public long lockerDeliveryId;
        public int productType;
        public int versionCode;

    }

    public abstract DownloadValues getDownloadValuesFromLocalProductData(Context context, String ean, int productType, boolean isAppUpdate );

    public abstract long getDeliveryIdFromLocalProductData(Context context, String ean, long suggestedDeliveryId);

    public abstract List<DownloadValues> getAllDownloadValuesFromLocalProductData(Context context);

    public abstract void deleteItemFiles(Context context, int productType, String ean, String titleID, String brand);

    public abstract String getReadPositionValue(Context context, String titleID);

    public abstract Cursor getReadPositionRow(Context context, String titleID);

    public abstract String getReadPositionLuid(Context context, String titleID);

    /**
     * Subclass hook that receives a single, already resolved URL; the final overloads below reach
     * it only after their delivery id and URL checks pass.
     */
    public abstract void sendDownloadIntent(Context context, String ean, String url, long deliveryID, ByteString keyString, String openUri, int productType, String titleGuid, String kfxTitle,
            String brandGuid, boolean isAppUpdate, String appName);

    public abstract void displayCloudError(Context context, String ean, int productType, String openUri, String shortDescription, String longDesription );

    public abstract void getExtrasInfoValues(ProductInfo.LibraryProductV2 product, ContentValues values);
    /**
     * Called by the validating sendDownloadIntent overload whenever it refuses to start a
     * download, so the subclass can report the failure for that ean.
     */
    public abstract void sendDownloadRequestFailedIntent(Context context, String ean);
    public abstract SyncAdapter[] createAllSyncAdapters(SyncManagerIface syncManagerIF);
    public abstract SyncGPB.SyncCategoryType[] getProcessingOrderList();

    /**
     * Convenience overload that passes a null app name to the validating overload.
     */
    public final void sendDownloadIntent(Context context, String ean, List<GpbCommons.DownloadURLV1> urlList, long deliveryID, ByteString keyString, String openUri, int productType, String titleGuid, String kfxTitle,
            String brandGuid, boolean isAppUpdate )
    {
        sendDownloadIntent( context,  ean,  urlList,  deliveryID,  keyString,  openUri,  productType,  titleGuid,  kfxTitle, brandGuid,  isAppUpdate, null );

    }

    public final void sendDownloadIntent(Context context, String ean, List<GpbCommons.DownloadURLV1> urlList, long deliveryID, ByteString keyString, String openUri, int productType, String titleGuid, String kfxTitle,
            String brandGuid, boolean isAppUpdate, String appname )
    {
        // A delivery id of zero or below is rejected unless openUri equals deferredSignIn in any
        // letter case. For example, id 0 with DEFERREDSIGNIN still proceeds, while id 0 with any
        // other openUri, including null, stops here.
        if( deliveryID <= 0 && ! "deferredSignIn".equalsIgnoreCase(openUri)) {
            Log.e(TAG, "sendDownloadIntent: deliveryId is invalid. WILL NOT TRIGGER DOWNLOAD: for ean = " + ean + " deliveryId = " + deliveryID
                    + " productType = " + productType);
            sendDownloadRequestFailedIntent(context, ean);
            return;
        }
        // Joins the BASE_URL and EPUB entries into one string. An empty list gives an empty
        // string, and any result shorter than five characters is treated as having no usable URL.
        String cdnUrl = CloudUtils.getDownloadUrl(urlList);
        if( cdnUrl.length() < 5 ) {
            Log.e(TAG, "sendDownloadIntent: download URL is invalid. WILL NOT TRIGGER DOWNLOAD for ean = " + ean + " url = " + cdnUrl);
            sendDownloadRequestFailedIntent(context, ean);
            return;
        }

        sendDownloadIntent( context, ean, cdnUrl, deliveryID, keyString, openUri, productType, titleGuid, kfxTitle, brandGuid, isAppUpdate, appname );
    }

    public void doDeleteProduct(final Context context, final String ean, final boolean syncLibrary) {
        final Uri uri = PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_CLIENT;
        final String[] selectionArgs = {
            ean
        };
        // The update and delete run on a new thread, so this method returns before the row is gone
        // and callers cannot rely on the deletion having finished.
        new Thread("DeleteProductThread") {

            @Override
            public void run() {
                try {
                    ContentValues values = new ContentValues();
                    // The row is first marked with the DELETED display status and then deleted,
                    // both with the same ean selection.
                    values.put("locker_status", SyncGPB.DisplaytStatus.DELETED.getNumber());
                    String where = "ean = ?";
                    int updated = context.getContentResolver().update(uri, values, where, selectionArgs);
                    Log.d(TAG, "DeleteProductThread: updated locker status to deleted for ean =" + ean + " result = " + updated);
                    int result = context.getContentResolver().delete(uri, where, selectionArgs);
                    Log.d(TAG, "DeleteProductThread: deleting ean =" + ean + " result = " + result);
                    // Files are removed and a sync requested only when at least one row was
                    // actually deleted. productType -1 and a null title and brand are passed
                    // because only the ean is known here.
                    if (result > 0) {
                        Log.d(TAG, "DeleteProductThread: calling function to remove files for deleted product");
                        deleteItemFiles(context, -1, ean, null, null);
                        if (syncLibrary) {
                            Log.d(TAG, "DeleteProductThread: sending ACTION_BN_DO_SYNC");
                            LocalyticsUtils.getInstance().syncData.libraryObjectCategory = true;
                            Intent syncintent = new Intent("com.bn.nook.intent.action.do.sync");
                            syncintent.putExtra("com.bn.intent.extra.do.sync.category", SyncGPB.SyncCategoryType.LIBRARYOBJECT.getNumber());
                            AndroidUtils.sendBroadcastForO(context, syncintent);
                        }
                    }
                    // Reached even when the delete removed nothing, so a success breadcrumb does
                    // not mean a row existed.
                    CrashTracker.leaveBreadcrumb("DeleteProduct Success");
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Exception while updating/deleting db in doDeleteProduct", e);
                    CrashTracker.leaveBreadcrumb("DeleteProduct Failed");
                }
            }

        }.start();
    }

    /**
     * Deletes and, when a row is removed, also requests a library sync.
     */
    public void doDeleteProduct(final Context context, final String ean) {
        doDeleteProduct(context, ean, true);
    }

    /**
     * Broadcasts the failed-download action for this ean with the category extra set to instore.
     */
    public void sendInStoreDownloadRequestFailedIntent(Context context, String ean) {
        Intent bad_url_intent = new Intent("com.bn.nook.download.FAILED_DOWNLOAD");
        bad_url_intent.putExtra("com.bn.nook.download.FAILED_EAN", ean);
        bad_url_intent.putExtra("com.bn.nook.download.category", "instore");
        AndroidUtils.sendBroadcastForO(context, bad_url_intent);
    }
}
