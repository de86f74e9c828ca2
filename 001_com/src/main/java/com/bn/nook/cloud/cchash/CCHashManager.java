/*
 * Fetches a credit card hash from the cloud service, stores it through CCHashProvider, passes it
 * to the reader engine, and then redownloads the books whose downloads failed for want of it.
 * doFetch records the failed download in a static map keyed by EAN and sends a GPB CCHash request
 * on a new thread. The base class then delivers the reply to handleBnCloudResponse or
 * handleBnCloudErrorResponse. A fetch count in SharedPreferences tracks pending retries: an
 * unforced fetch runs only while the count is above zero, failures raise it, and a successful
 * setHash resets it. On failure every pending download is reported failed and the map is cleared.
 */
package com.bn.nook.cloud.cchash;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbPurchase;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.service.CloudService;
import com.bn.nook.cloud.service.CloudServiceManager;
import com.bn.nook.downloads.admin.DownloadAdminService;
import com.bn.nook.downloads.admin.DownloadRetryInfo;
import com.bn.nook.model.product.Products;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;
import com.lorvoro.util.AndroidUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Manages fetching of the credit card hash
 */
public class CCHashManager extends CloudServiceManager {
    private static final String TAG = "CCHashManager";

    /**
     * Replaced by every constructor call. It is null until the first CCHashManager is built, and
     * until then doFetch and the handlers would throw NullPointerException on it.
     */
    private static Prefs s_prefs = null;      // Persisted fetch count; a nonzero
                                    // count means a fetch should be retried

    // Retry info, keyed by ean, for downloads that failed with a cc hash error
    private static HashMap<String, DownloadRetryInfo> sDownloadInfoHash =
            new HashMap<String, DownloadRetryInfo>();

    /**
     * Wraps the private CCHashManagerPrefs file; fetchCount reads as 0 when it was never written.
     */
    private final class Prefs {

        private Context context;

        Prefs(Context context) {
            this.context = context;
        }

        private int getFetchCountValue() {
            return get(context).getInt("fetchCount", 0);
        }

        /**
         * commit writes synchronously, so the new count is stored before the caller goes on.
         */
        void setFetchCountValue(int count) {
            get(context).edit().putInt("fetchCount", count).commit();
        }

        private SharedPreferences get(Context context){
            return context.getSharedPreferences("CCHashManagerPrefs", Context.MODE_PRIVATE);
        }
    }

    public CCHashManager(CloudService service, BnCloudRequestSvcManager bnCloudRequestService) {
        super(service, bnCloudRequestService, TAG);

        s_prefs = new Prefs(getContext());
    }

    /**
     * With force false the fetch runs only if the stored count is above 0, and the count is reset
     * before the request. For example, count 2 becomes 0, and a failed request then makes it 1.
     * With force true the count is neither checked nor reset. drInfo must not be null, because
     * getEan is called on it for the log line.
     */
    public void doFetch(boolean force, DownloadRetryInfo drInfo) {
        Log.d(TAG, "doFetch: force = " + force + ", ean = " + drInfo.getEan());

        if (!force) {
            Log.d(TAG, "doFetch: checking from Prefs if needed");
            int count = s_prefs.getFetchCountValue();
            if (count <= 0) {
                Log.d(TAG, "doFetch: not fetching because fetch count is 0");
                return;
            }
            // Increment happens on failure
            Log.d(TAG, "doFetch: clearing prefs count - will fetch now");
            s_prefs.setFetchCountValue(0);
        }

        // Add to list of retry eans - on fetch success these are redownloaded
        if(!drInfo.isEmpty()) {
            // An existing entry for the same EAN is replaced, so each book is retried at most once
            // per fetch.
            sDownloadInfoHash.put(drInfo.getEan(), drInfo);
        }

        // Get cchash from host, then call redownloadBooks if successful
        // handle response in handleBnCloudResponse
        new Thread("CCHashFetchThread") {

            @Override
            public void run() {
                // The request message is built with no fields set.
                AbstractMessageLite request = GpbPurchase.CCHashRequestV1.newBuilder().build();
                BnCloudRequest cloudRequest = new BnCloudRequest(BnCloudRequest.Protocol.GPB, "CCHash",
                        "1", request.toByteArray(), 60L, BnCloudRequest.Priority.HIGH);
                try {
                    // onOperationEnd runs in finally whether or not execute throws.
                    onOperationStart();
                    long requestId = execute(cloudRequest);
                    Log.d(TAG, "cc hash fetch request command executed. requestId = " + requestId);
                } catch (ServiceUnavailableException e) {
                    Log.d(TAG, "cc hash fetch request command failed due to exception: ", e);
                    // Increment fail counter
                    s_prefs.setFetchCountValue(s_prefs.getFetchCountValue() + 1);
                    triggerDownloadFailed();
                } finally {
                    onOperationEnd();
                }
            }
        }
        .start();
    }

    /**
     * Error codes AD1308, LY1122 and AD1127 leave the count unchanged, so no retry is scheduled.
     * Any other code, or a null error, raises the count by one. Pending downloads are failed in
     * every case.
     */
    @Override
    protected boolean
            handleBnCloudErrorResponse(long requestId, BnCloudRequestStatus status, GpbCommons.Error error) 
    {
        // Failure for whatever reason - fail outstanding downloads
        // and clear list.
        Log.d(TAG, "handleBnCloudErrorResponse: response has error !!!!!!!!!!");
        boolean incrementPrefs = true;
        if (error != null) {
            String errorCode = error.getErrorCode();

            if (errorCode != null && (errorCode.equals("AD1308")
                || errorCode.equals("LY1122")
                || errorCode.equals("AD1127"))) {
                Log.d(TAG, "cc hash fetch response errorCode = " + errorCode
                    + " not going to retry fecthing CCHash");
                incrementPrefs = false;
            }
            // Sent only when an error object is present; a null error still fails the downloads
            // but sends no broadcast.
            sendCCHashDoneIntent(false, 0);
        }

        if (incrementPrefs)
            // Increment fail counter
            s_prefs.setFetchCountValue(s_prefs.getFetchCountValue() + 1);

        // Report the failures to the download admin service
        triggerDownloadFailed();
        onOperationEnd();

        return true;
    }

    @Override
    protected void handleBnCloudResponse(long requestId, String requestUrl, byte[] response) {
        Log.d(TAG, "handleBnCloudResponse called for requestId = " + requestId);
        GpbPurchase.CCHashResponseV1 resp;
        try {
            // Malformed bytes throw InvalidProtocolBufferException, which fails all pending
            // downloads and broadcasts failure.
            resp = GpbPurchase.CCHashResponseV1.parseFrom(response);

            if (D.D)
                Log.d(TAG, "handleBnCloudResponse: resp has CC hash = " + resp.hasCcHash());
            if (resp.hasCcHash()) {
                // The hash bytes become a String using the platform default charset.
                String ccHashBA = new String(resp.getCcHash().toByteArray());
                ContentValues cv = new ContentValues();

                Log.d(TAG, "ccHashBA received");
                cv.put("type", Integer.valueOf(100));
                cv.put("hash", ccHashBA);
                // An update is tried first, and a row is inserted only when the update reports no
                // rows changed.
                int rc = getContentResolver().update(CCHashProvider.CONTENT_URI, cv, "hash='?'",
                        new String[] {
                            ccHashBA
                        });
                Log.d(TAG, "handleBnCloudResponse: # rows updated: " + rc);

                if (rc <= 0) {
                    Uri insertedRow = getContentResolver().insert(CCHashProvider.CONTENT_URI, cv);
                    if (insertedRow == null) {
                        Log.d(TAG, "handleBnCloudResponse: URI is NULL");
                    } else {
                        if (D.D) {
                            Log.d(TAG, "handleBnCloudResponse: Inserted: " + insertedRow.toString());
                        }
                    }
                }

                // RMSDK must be initialized before the cchash is set
                NookApplication.getReaderEngine().doInitPlatform();
                // A return of 0 clears the count. Any other value raises it by one so the next
                // unforced doFetch retries. The platform is cleaned up after either result.
                int rval = NookApplication.getReaderEngine().setHash(ccHashBA);
                if (rval == 0) {
                    Log.d(TAG, "handleBnCloudResponse: clearing fetch hash count");
                    s_prefs.setFetchCountValue(0);
                } else {
                    Log.d(TAG, "handleBnCloudResponse: setHash() returned " + rval
                            + ", setting fetch count to retry");
                    s_prefs.setFetchCountValue(s_prefs.getFetchCountValue() + 1);
                }
                NookApplication.getReaderEngine().cleanupRmsdkPlatform();

                // Books are redownloaded and the list is cleared whatever setHash returned, and
                // the broadcast carries rval so receivers can tell whether it succeeded.
                redownloadBooks();

                sendCCHashDoneIntent(true, rval);
            } else {
                // With no hash in the reply, the count, the pending list and the broadcast are all
                // left untouched, so the entries wait for a later fetch.
                Log.d(TAG,
                        "handleBnCloudResponse: Request executed, but no cc hash was sent !!!!!!!!!!!!!!!!!!!");
            }
        } catch (InvalidProtocolBufferException e) {
            Log.d(TAG, "handleBnCloudResponse: exception: " + e);

            // Report the failures to the download admin service
            triggerDownloadFailed();
            sendCCHashDoneIntent(false, 0);
        }
        finally {
            onOperationEnd();
        }
    }


    /**
     * Does nothing, so pending entries stay in the static map.
     */
    public void onDestroy() {
    }

    /**
     * Failure sets only the failed extra to true, and success sets only the sethash value extra to
     * rval, so receivers see exactly one of the two.
     */
    private void sendCCHashDoneIntent(boolean success, int rval) {
        // Prepare cchash done broadcast intent
        Intent cchashDoneIntent = new Intent("com.bn.nook.intent.action.fetch.cchash.done");
        if (!success) {
            cchashDoneIntent.putExtra("com.bn.nook.intent.extra.fetch.cchash.failed", true);
        } else {
            cchashDoneIntent.putExtra("com.bn.nook.intent.extra.fetch.cchash.sethash.value", rval);
        }
        // Send cchash done broadcast
        AndroidUtils.sendBroadcastForO(getContext(), cchashDoneIntent);
    }

    /**
     * Passes each pending EAN to Products.triggerRedownload, then empties the map so a later fetch
     * does not redownload the same books again.
     */
    private void redownloadBooks() {
        Set<Entry<String, DownloadRetryInfo>> hash = sDownloadInfoHash.entrySet();
        for (Iterator<Entry<String, DownloadRetryInfo>> iter = hash.iterator();
                iter.hasNext();) {
            Entry<String, DownloadRetryInfo> entry = iter.next();
            Products.triggerRedownload(getContext(), entry.getKey(), null, false);
        }
        sDownloadInfoHash.clear();
    }

    /**
     * Report every pending download as failed to the download admin service and
     * clear the pending list.
     */
    private void triggerDownloadFailed() {
        // Trigger download manager failure
        Set<Entry<String, DownloadRetryInfo>> hash = sDownloadInfoHash.entrySet();
        // Each entry's saved status, error message, file path, request URL and category are passed
        // to processFailDownload, so the admin service receives the original failure details.
        for (Iterator<Entry<String, DownloadRetryInfo>> iter = hash.iterator();
                iter.hasNext();) {
            Entry<String, DownloadRetryInfo> entry = iter.next();

            DownloadRetryInfo info = entry.getValue();
            Log.d(TAG, "triggerDownloadFailed: " + info);

            DownloadAdminService.processFailDownload(getContext(), info.getEan(), info.getStatus(),
                    info.getErrorMessage(), info.getFilePath(), info.getReqURL(),
                    info.getCategory());
        }
        sDownloadInfoHash.clear();
    }

}
