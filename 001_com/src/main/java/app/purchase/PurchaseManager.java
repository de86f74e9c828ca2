/*
 * Sends purchase, sample-download, app-authorization and subscription-cancel requests to the cloud
 * service and routes each asynchronous reply back to the flow that started it. Each public entry
 * point lazily creates its tracking map on the caller's thread, then starts a new thread that
 * acquires the shared client, registers a request id from newRequestId in that map and executes a
 * protobuf request. The client callbacks, handleBnCloudResponse and handleBnCloudErrorResponse,
 * find the flow by looking the request id up in the maps in a fixed order (authorization, sample,
 * cancel, purchase), update local content, credits, analytics or sync state, and broadcast a
 * completion intent. The static helpers drive the web purchase path: load the profile, optionally
 * ask for a password, record analytics data and open the shop purchase URL. sync() empties every
 * map, so replies to earlier requests are no longer matched.
 */
package app.purchase;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import cloudclient.CloudClient;

import cloudrequest.RequestStatus;

import com.bn.cloud.CloudRequestService;
import com.bn.cloud.BnCloudRequest;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbPurchase;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.service.CloudService;
import com.bn.nook.cloud.sync.SyncManager;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.LaunchUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.lib.widget.PasswordPurchaseDialog;
import com.lorvoro.usage.AnalyticsManager;

import config.AppConfig;

import credits.CreditInfo;
import credits.CreditStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import passcode.PasscodePrefs;

import app.model.ProfileHelper;
import profile.ProfileTask;

import reader.EpubNavigatorFragment;

import com.lorvoro.app.lib.R;

import shop.ShopUrls;

import subscription.SubscriptionStore;

import app.sync2.SyncDataStore;

public class PurchaseManager extends CloudSync {

    /**
     * Static so the static web-purchase helpers and releaseRequest can use it; each construction
     * replaces it, so a PurchaseManager must have been created before those helpers run.
     */
    private static CloudClient cloudClient;
    /**
     * Request id string to product EAN for purchases; removed on error or once the purchase sync
     * finishes in onPurchaseResult.
     */
    private ConcurrentHashMap requestIdToEan = null;
    /**
     * Request id string to EAN for sample downloads; the entry is removed as soon as any reply for
     * that id arrives.
     */
    private ConcurrentHashMap sampleRequestIds = null;
    /**
     * Request id string to the AuthorizationCheck whose reply broadcast needs its request key.
     */
    private ConcurrentHashMap authCheckRequests = null;
    /**
     * Keyed by product EAN, not request id; present only for purchases started with a subscription
     * EAN, and read on a price-change error.
     */
    private ConcurrentHashMap purchaseRequestInfo = null;
    /**
     * Keyed by product EAN; present only for credit purchases, so a successful reply updates the
     * stored credit balance.
     */
    private ConcurrentHashMap creditPurchases = null;
    /**
     * Request id string to EAN for subscription cancellations.
     */
    private ConcurrentHashMap cancelRequests = null;

    /**
     * Marks an in-flight purchase by EAN; runPurchase creates it only with creditPurchase set to
     * true.
     */
    private class PendingPurchase {
        private String ean;
        private boolean creditPurchase;

        PendingPurchase(String ean, boolean creditPurchase) {
            this.ean = ean;
            this.creditPurchase = creditPurchase;
        }

        boolean isCreditPurchase() {
            return creditPurchase;
        }
    }

    /**
     * Data for one authorization check: the request key becomes the suffix of the reply broadcast
     * action, and the delivery id is the only value sent to the server.
     */
    private class AuthorizationCheck {
        private String ean;
        private String appId;
        private String requestKey;
        /**
         * Set only after the library lookup returns a non-zero id, before the request is built.
         */
        private long deliveryId;

        AuthorizationCheck(String ean, String appId, String requestKey) {
            this.ean = ean;
            this.appId = appId;
            this.requestKey = requestKey;
        }

        String getRequestKey() {
            return requestKey;
        }

        long getDeliveryId() {
            return deliveryId;
        }

        String getEan() {
            return ean;
        }

        void setDeliveryId(long deliveryId) {
            this.deliveryId = deliveryId;
        }
    }

    /**
     * Remembers the subscription EAN and type for a purchase so a price-change error can update
     * the matching rows; type 1 takes a separate branch there.
     */
    private class SubscriptionInfo {
        private String subscriptionEan;
        private int subscriptionType;

        SubscriptionInfo(String subscriptionEan, int subscriptionType) {
            this.subscriptionEan = subscriptionEan;
            this.subscriptionType = subscriptionType;
        }

        int getSubscriptionType() {
            return subscriptionType;
        }

        String getSubscriptionEan() {
            return subscriptionEan;
        }
    }

    /**
     * Builds the client and forwards its four callbacks to this instance: the error title, error
     * responses, successful responses and error logging.
     */
    PurchaseManager(CloudService cloudService, CloudRequestService cloudRequestService) {
        cloudClient = new CloudClient(cloudService, cloudRequestService, "PurchaseManager") {
            @Override
            protected String getErrorTitle() {
                return getPurchaseErrorTitle();
            }

            @Override
            protected boolean handleErrorResponse(long requestId, RequestStatus response, GpbCommons.Error error) {
                return handleBnCloudErrorResponse(requestId, response, error);
            }

            @Override
            protected void handleResponse(long requestId, String requestIdStr, byte[] dataBuffer) {
                handleBnCloudResponse(requestId, requestIdStr, dataBuffer);
            }

            @Override
            protected void logError(RequestStatus response, GpbCommons.Error error) {
                handleCloudError(response, error);
            }
        };
    }

    /**
     * Runs an app authorization check for the EAN on a new thread; the map is created first so
     * runAppAuthorizationCheck can put into it without a null check.
     */
    @Override
    public void addBookmark(final String ean, final String appId, final String requestKey) {
        if (authCheckRequests == null) {
            authCheckRequests = new ConcurrentHashMap(2);
        }
        Runnable action = new Runnable() {
            @Override
            public void run() {
                runAppAuthorizationCheck(ean, appId, requestKey);
            }
        };
        Thread thread = new Thread(action);
        thread.start();
    }

    /**
     * Starts a purchase on a new thread; all three purchase maps are created here because
     * runPurchase and the response handlers use them without null checks.
     */
    @Override
    public void addBookmarkDetail(final String ean, final long[] profileIdList, final int rentalDays, final float price, final String subscriptionEan,
                                  final int subscriptionType, final boolean isCreditPurchase) {
        if (requestIdToEan == null) {
            requestIdToEan = new ConcurrentHashMap(3);
        }
        if (purchaseRequestInfo == null) {
            purchaseRequestInfo = new ConcurrentHashMap(3);
        }
        if (creditPurchases == null) {
            creditPurchases = new ConcurrentHashMap(3);
        }
        Log.debugFile(cloudClient.getContext(), "PurchaseManager", "doPurchase: calling execute on cloud request handler for ean = " + ean + " Subscription Ean = "
                + subscriptionEan + " Subscription Type = " + subscriptionType);
        Runnable action = new Runnable() {
            @Override
            public void run() {
                runPurchase(ean, subscriptionEan, subscriptionType, isCreditPurchase, profileIdList, rentalDays, price);
            }
        };
        Thread thread = new Thread(action);
        thread.start();
    }

    /**
     * Starts an account-less sample download for the EAN on a new thread, after making sure the
     * sample map exists.
     */
    @Override
    public void deleteBookmark(final String ean) {
        if (sampleRequestIds == null) {
            sampleRequestIds = new ConcurrentHashMap(3);
        }
        Log.d("PurchaseManager", "doSampleDownload: calling execute on cloud request handler for ean = " + ean);
        Runnable action = new Runnable() {
            @Override
            public void run() {
                runSampleDownload(ean);
            }
        };
        Thread thread = new Thread(action);
        thread.start();
    }

    /**
     * Starts a subscription cancellation for the EAN on a new thread, after making sure the cancel
     * map exists.
     */
    @Override
    public void syncBookmarks(final String ean) {
        if (cancelRequests == null) {
            cancelRequests = new ConcurrentHashMap(2);
        }
        Log.d("PurchaseManager", "doSubscriptionCancel: calling execute on cloud request handler for ean = " + ean);
        Runnable action = new Runnable() {
            @Override
            public void run() {
                runSubscriptionCancel(ean);
            }
        };
        Thread thread = new Thread(action);
        thread.start();
    }

    /**
     * Clears every tracking map that has been created; maps never created stay null.
     */
    @Override
    public void sync() {
        if (sampleRequestIds != null) {
            sampleRequestIds.clear();
        }
        if (requestIdToEan != null) {
            requestIdToEan.clear();
        }
        if (authCheckRequests != null) {
            authCheckRequests.clear();
        }
        if (purchaseRequestInfo != null) {
            purchaseRequestInfo.clear();
        }
        if (creditPurchases != null) {
            creditPurchases.clear();
        }
        if (cancelRequests != null) {
            cancelRequests.clear();
        }
    }

    /**
     * Logs the status error and the error code, text and description to the debug file.
     */
    private void handleCloudError(RequestStatus response, GpbCommons.Error error) {
        Log.debugFile(cloudClient.getContext(), "PurchaseManager",
                "BnCloudRequestCallbackHandler: cloud returned error [ status err:" + response.getErrorStatus() + " code:" + error.getErrorCode()
                        + " text:" + error.getErrorText() + " desc:" + error.getErrorDesc() + " ]");
    }

    /**
     * Handles a failed cloud request by finding which flow owns the request id and reporting
     * failure to it. Returns true only when an AD8005/AD8004 price-change error was handled and a
     * dialog shown; every other path returns false. Each path calls cloudClient.release() once
     * before returning.
     */
    private boolean handleBnCloudErrorResponse(long requestId, RequestStatus response, GpbCommons.Error error) {
        Context context = cloudClient.getContext();
        ContentResolver cr = context.getContentResolver();
        String requestIdStr = response.getRequestId();
        String ean = null;
        SubscriptionInfo subInfo = null;
        // The purchase mapping is removed before the type of request is known, so ean stays null
        // for authorization, sample and cancel requests.
        if (requestIdToEan != null) {
            ean = (String) requestIdToEan.remove(requestIdStr);
        }
        // The subscription info is taken out here so a later price-change branch can choose how to
        // update the stored prices.
        if (ean != null && purchaseRequestInfo != null && purchaseRequestInfo.containsKey(ean)) {
            subInfo = (SubscriptionInfo) purchaseRequestInfo.remove(ean);
        }
        Log.debugFile(context, "PurchaseManager", "handleBnCloudErrorResponse called for requestId = " + requestId + " requestIdStr = " + requestIdStr);

        // Price-change errors are not reported here; any other error records its code in the
        // purchase analytics data before reporting the purchase for the current profile.
        if ((error != null) && (!"AD8005".equals(error.getErrorCode())) && (!"AD8004".equals(error.getErrorCode()))) {
            if (error.getErrorCode() != null) {
                AnalyticsManager.getInstance().purchaseData.errorCode = error.getErrorCode();
            }
            AnalyticsManager.reportPurchase(ean, ProfileHelper.isInLibrary(cr, ean, ProfileHelper.getCurrentProfile(cr).getProfileId()));
        }

        // An authorization failure is always broadcast as unauthorized (0) with failure reason
        // 100, whatever the cloud error was.
        if (authCheckRequests != null) {
            AuthorizationCheck auth = (AuthorizationCheck) authCheckRequests.get(requestIdStr);
            if (auth != null) {
                authCheckRequests.remove(requestIdStr);
                sendAppAuthorizationCheckResponse(0, 100, auth);
                cloudClient.release();
                return false;
            }
        }

        // A failed sample download only releases the client; no broadcast or dialog follows.
        String requestedEan = null;
        if (sampleRequestIds != null) {
            requestedEan = (String) sampleRequestIds.remove(requestIdStr);
        }
        if (!TextUtils.isEmpty(requestedEan)) {
            cloudClient.release();
            return false;
        }

        // A failed cancellation is broadcast with its error flag set.
        String cancelEan = null;
        if (cancelRequests != null) {
            cancelEan = (String) cancelRequests.remove(requestIdStr);
        }
        if (!TextUtils.isEmpty(cancelEan)) {
            cloudClient.release();
            sendCancelSubscriptionComplete(cancelEan, true);
            return false;
        }

        // Reached only for purchases and unmatched ids; the purchase-complete broadcast always
        // carries the error flag and never the credit flag.
        sendPurchaseCompleteIntent(true, ean, false);

        // AD8005 / AD8004: the price changed on the server; store the new price and tell the user
        if ((error != null) && (("AD8005".equals(error.getErrorCode())) || ("AD8004".equals(error.getErrorCode())))) {
            // The error text is read as a JSON object; parsePrice gives -1.0 if it cannot be
            // parsed and parseTitle gives null.
            float newPrice = parsePrice(error.getErrorText());
            // For example, a new price of 4.99 against a recorded price of 3.99 stores a
            // difference of 1.0.
            AnalyticsManager.getInstance().purchaseData.priceDifference = newPrice - AnalyticsManager.getInstance().purchaseData.priceNum;
            String title = parseTitle(error.getErrorText());
            ContentValues values = new ContentValues();
            // Without subscription info only the product row's online price changes.
            if (subInfo == null) {
                values.put("onlineprice", newPrice);
                cr.update(EpubNavigatorFragment.contentUri, values, "_id=?", new String[]{ean});
                CommonLaunchUtils.showPurchaseErrorDialog(context, ean, null, title, error.getErrorDesc(), error.getErrorCode());
            } else {
                String issueEan = subInfo.getSubscriptionEan();
                int subPurchaseType = subInfo.getSubscriptionType();
                // For type 1 the EAN is added to the subscription store if missing, then the
                // product row gets the online price and the issue row gets the issue price; values
                // is cleared in between so the second update carries only issueprice.
                if (subPurchaseType == 1) {
                    if (!SubscriptionStore.contains(context, ean)) {
                        SubscriptionStore.add(context, ean, cloudClient.getCloudService());
                    }
                    values.put("onlineprice", newPrice);
                    cr.update(EpubNavigatorFragment.contentUri, values, "_id=?", new String[]{ean});
                    values.clear();
                    values.put("issueprice", newPrice);
                    cr.update(EpubNavigatorFragment.contentUri, values, "_id=?", new String[]{issueEan});
                    CommonLaunchUtils.showPurchaseErrorDialog(context, ean, null, title, error.getErrorDesc(), error.getErrorCode());
                } else {
                    // For other types the issue row's stored purchase options are rebuilt with the
                    // new price for this EAN; if that row or its data cannot be read, nothing is
                    // updated and no dialog is shown.
                    ProductInfo.ProductV2.Builder builder = buildUpdatedProductInfo(ean, issueEan, newPrice);
                    if (builder == null) {
                        cloudClient.release();
                        return false;
                    }
                    // When the purchase EAN is the issue itself, the same row update also sets its
                    // online price.
                    if (ean.equals(issueEan)) {
                        values.put("onlineprice", newPrice);
                    }
                    byte[] byteArray = builder.build().toByteArray();
                    values.put("purchase_option", byteArray);
                    cr.update(EpubNavigatorFragment.contentUri, values, "_id=?", new String[]{issueEan});
                    CommonLaunchUtils.showPurchaseErrorDialog(context, ean, issueEan, title, error.getErrorDesc(), error.getErrorCode());
                }
            }
            // Returns true, marking the price-change case as handled after the dialog has been
            // shown.
            cloudClient.release();
            return true;
        }
        cloudClient.release();
        return false;
    }

    /**
     * Handles a successful reply by trying the maps in order: authorization, sample, cancel, then
     * purchase. Each matched branch releases the client once, either directly or from the sync
     * callback; an unmatched id is logged and released.
     */
    private void handleBnCloudResponse(long requestId, String requestIdStr, byte[] dataBuffer) {
        Context context = cloudClient.getContext();
        ContentResolver cr = context.getContentResolver();
        Log.debugFile(context, "PurchaseManager", "handleBnCloudResponse called for requestId = " + requestId + " requestIdStr = " + requestIdStr);

        // The auth entry is removed only after processPurchaseCheckResponse has sent its
        // broadcast.
        if (authCheckRequests != null) {
            AuthorizationCheck auth = (AuthorizationCheck) authCheckRequests.get(requestIdStr);
            if (auth != null) {
                processPurchaseCheckResponse(dataBuffer, auth);
                authCheckRequests.remove(requestIdStr);
                cloudClient.release();
                return;
            }
        }

        // Sample replies are turned into one download request handed to the sync manager; the
        // client is released from the sync callback, not here.
        String requestedEan = null;
        if (sampleRequestIds != null) {
            requestedEan = (String) sampleRequestIds.remove(requestIdStr);
        }
        if (!TextUtils.isEmpty(requestedEan)) {
            Throwable throwable;
            GpbPurchase.AccountLessUrlsAndLicenseResponseV1 accountLessUrlsAndLicenseResponseV1 = null;
            try {
                accountLessUrlsAndLicenseResponseV1 = GpbPurchase.AccountLessUrlsAndLicenseResponseV1.parseFrom(dataBuffer);
            } catch (Throwable th) {
                throwable = th;
                Log.e("PurchaseManager", "Cannot parse AccountLessUrlsAndLicenseResponseV1 response ", throwable);
            }
            // releaseRequest releases the client whatever error flag the sync reports.
            SyncManager.SyncCallback callback = new SyncManager.SyncCallback() {
                @Override
                public void onComplete(boolean error) {
                    releaseRequest(error);
                }
            };
            // An unparseable reply goes straight to the callback with error set, releasing the
            // client without starting a sync.
            if (accountLessUrlsAndLicenseResponseV1 == null) {
                callback.onComplete(true);
                return;
            } else {
                ArrayList<SyncDataStore.DownloadRequest> bulkDownloads = null;
                if (accountLessUrlsAndLicenseResponseV1.getDownloadUrlsCount() > 0) {
                    SyncDataStore.DownloadRequest requestedDownload = new SyncDataStore.DownloadRequest(accountLessUrlsAndLicenseResponseV1.getEan(), accountLessUrlsAndLicenseResponseV1.getDownloadUrlsList());
                    // Tags this download with the path "deferredSignIn"; no sync items are passed,
                    // only the download list or null when the reply has no URLs.
                    requestedDownload.setPath("deferredSignIn");
                    bulkDownloads = new ArrayList<>(1);
                    bulkDownloads.add(requestedDownload);
                }
                cloudClient.getSyncManager().processSyncResult(null, bulkDownloads, callback);
                return;
            }
        }

        // Cancel replies are parsed and broadcast by processCancelSubscriptionResponse, then the
        // client is released.
        String cancelEan = null;
        if (cancelRequests != null) {
            cancelEan = (String) cancelRequests.remove(requestIdStr);
        }
        if (!TextUtils.isEmpty(cancelEan)) {
            processCancelSubscriptionResponse(dataBuffer, cancelEan);
            cloudClient.release();
            return;
        }

        // get rather than remove: the mapping stays until onPurchaseResult runs after the sync,
        // which removes it.
        String ean = (String) requestIdToEan.get(requestIdStr);
        if (ean != null) {
            // Non-null only for credit purchases; it is captured by the callback so the result
            // broadcast can carry the credit flag.
            PendingPurchase purchase = (PendingPurchase) creditPurchases.get(ean);
            if (purchaseRequestInfo != null) {
                purchaseRequestInfo.remove(ean);
            }

            Throwable throwable;
            GpbPurchase.PurchaseResponseV1 purchaseResponse = null;
            try {
                purchaseResponse = GpbPurchase.PurchaseResponseV1.parseFrom(dataBuffer);
            } catch (Throwable th) {
                throwable = th;
                Log.debugFile(context, "PurchaseManager", "Cannot parse PurchaseResponseV1 response. ean = " + ean, throwable);
            }

            SyncManager.SyncCallback callback = new SyncManager.SyncCallback() {
                @Override
                public void onComplete(boolean error) {
                    onPurchaseResult(purchase, ean, requestIdStr, error);
                }
            };

            // An unparseable purchase reply is reported as an error through onPurchaseResult, then
            // reported to analytics with the current library state.
            if (purchaseResponse == null) {
                callback.onComplete(true);
                AnalyticsManager.reportPurchase(ean, ProfileHelper.isInLibrary(cr, ean, ProfileHelper.getCurrentProfile(cr).getProfileId()));
                return;
            }

            // Only credit purchases copy the server's remaining credit balance into the local
            // credit store.
            if (purchase != null && purchase.isCreditPurchase()) {
                updateCredits(purchaseResponse.getAvailableCredits());
            }

            // These analytics values are read into locals here; the success flag below is derived
            // only from the library check.
            int productType = AnalyticsManager.getInstance().purchaseData.productType;
            float price = AnalyticsManager.getInstance().purchaseData.priceNum;
            String currency = AnalyticsManager.getInstance().purchaseData.currencyCode;
            AnalyticsManager.getInstance().purchaseData.getProductType();
            boolean isPurchaseSuccess = false;
            // Success means the EAN is already in the current profile's library; if it is also on
            // the wish list a PURCHASE_LOCAL wish-list event is reported.
            if (ProfileHelper.isInLibrary(cr, ean, ProfileHelper.getCurrentProfile(cr).getProfileId())) {
                if (ProfileHelper.getWishListCount(context, ean) > 0) {
                    AnalyticsManager.reportWishListEvent("PURCHASE_LOCAL", null, ean);
                }
                isPurchaseSuccess = true;
            } else {
                isPurchaseSuccess = false;
            }
            AnalyticsManager.reportPurchase(ean, isPurchaseSuccess);

            ArrayList<SyncDataStore.DownloadRequest> bulkDownloads = null;
            // A download is queued only when the reply has URLs, keyed by the issue EAN and
            // carrying the license, media type, analytics and DRM id.
            if (purchaseResponse.getDownloadUrlsCount() > 0) {
                SyncDataStore.DownloadRequest requestedDownload = new SyncDataStore.DownloadRequest(getIssueEan(purchaseResponse), purchaseResponse.getDownloadUrlsList());
                requestedDownload.setDetails(purchaseResponse.getLicenseFile(), purchaseResponse.getMediaType(), purchaseResponse.getAnalytics(), purchaseResponse.getMediaDrmId());
                bulkDownloads = new ArrayList<>(1);
                bulkDownloads.add(requestedDownload);
            }
            // The sync manager applies the returned library items and downloads, then calls
            // onPurchaseResult, which broadcasts and releases the client.
            cloudClient.getSyncManager().processSyncResult(purchaseResponse.getItemsList(), bulkDownloads, callback);
            return;
        }
        // No map held this id, for example after sync() cleared them.
        Log.debugFile(context, "PurchaseManager", "doPurchase response received for unexpected requestId: " + requestId + " !!!!!");
        cloudClient.release();
    }

    /**
     * Finds the EAN to download: the product EAN of the first returned library item that has both
     * a subscription EAN and a product EAN, otherwise the response's own EAN. Items that do not
     * parse as LibraryV2 are skipped.
     */
    private String getIssueEan(GpbPurchase.PurchaseResponseV1 purchaseResponseV1) {
        List<SyncGPB.SyncItem> syncItemList = purchaseResponseV1.getItemsList();
        for (SyncGPB.SyncItem items : syncItemList) {
            try {
                com.bn.gpb.sync.v2.SyncGPB.LibraryV2 lib = com.bn.gpb.sync.v2.SyncGPB.LibraryV2.parseFrom(items.getData());
                if (lib.hasLibrary()) {
                    com.bn.gpb.sync.v2.SyncGPB.LibraryItemV2 libItem = lib.getLibrary();
                    if (libItem.hasSubscriptionEAN() && libItem.hasProductEan()) {
                        Log.d("PurchaseManager", "return issue ean = " + libItem.getProductEan());
                        return libItem.getProductEan();
                    }
                }
            } catch (InvalidProtocolBufferException ex) {
                // not a library item; try the next one
            }
        }
        return purchaseResponseV1.getEan();
    }

    /**
     * Broadcasts 1 only when the reply explicitly says the app was purchased; a missing or false
     * flag gives 0 with no error, and an unparseable reply gives 0 with failure reason 100.
     */
    private void processPurchaseCheckResponse(byte[] dataBuffer, AuthorizationCheck auth) {
        GpbPurchase.PurchaseCheckResponseV1 purchaseCheckResponse;
        boolean appAuthorized = false;
        int error = 0;
        try {
            purchaseCheckResponse = GpbPurchase.PurchaseCheckResponseV1.parseFrom(dataBuffer);
        } catch (InvalidProtocolBufferException ex) {
            Log.debugFile(cloudClient.getContext(), "PurchaseManager", "Cannot parse PurchaseResponseV1 response !!!!!!!!!!!!!", ex);
            error = 100;
            sendAppAuthorizationCheckResponse(appAuthorized ? 1 : 0, error, auth);
            return;
        }
        if (purchaseCheckResponse.hasHasPurchased() && purchaseCheckResponse.getHasPurchased()) {
            appAuthorized = true;
            Log.d("PurchaseManager", "processPurchaseCheckResponse: app is authorized");
        } else {
            appAuthorized = false;
        }
        sendAppAuthorizationCheckResponse(appAuthorized ? 1 : 0, 0, auth);
    }

    /**
     * Broadcasts an error whenever the server did not confirm the cancellation or the reply could
     * not be parsed.
     */
    private void processCancelSubscriptionResponse(byte[] dataBuffer, String ean) {
        GpbPurchase.CancelSubscriptionResponseV1 cancelSubscriptionResponseV1 = null;
        try {
            cancelSubscriptionResponseV1 = GpbPurchase.CancelSubscriptionResponseV1.parseFrom(dataBuffer);
            Log.d("PurchaseManager", " Cancel subscription result for " + ean + " is " + cancelSubscriptionResponseV1.getCanceled());
            // The error flag is the inverse of getCanceled(): true means the cancellation did not
            // happen.
            sendCancelSubscriptionComplete(ean, !cancelSubscriptionResponseV1.getCanceled());
        } catch (Throwable ex) {
            Log.e("PurchaseManager", "Cannot parse Cancel Subscription response ", ex);
            sendCancelSubscriptionComplete(ean, true);
        }
    }

    /**
     * Releases the shared client once the sync started for a sample download has finished,
     * whatever its outcome.
     */
    private static void releaseRequest(boolean error) {
        cloudClient.release();
    }

    /**
     * Overwrites the stored credit count with the server's balance rather than adjusting it.
     */
    private void updateCredits(int creditBalance) {
        CreditInfo credits = CreditStore.load(cloudClient.getContext());
        credits.setCredits(creditBalance);
        CreditStore.save(cloudClient.getContext(), credits);
    }

    // Called when the library sync for a purchase has finished; reports the outcome to the UI.
    private void onPurchaseResult(PendingPurchase purchase, String ean, String requestId, boolean status) {
        // Here status is the error flag (true means failure), and the local flag is true only for
        // credit purchases; it marks the broadcast and clears the creditPurchases entry.
        boolean purchaseComplete = purchase != null && purchase.isCreditPurchase();
        sendPurchaseCompleteIntent(status, ean, purchaseComplete);
        requestIdToEan.remove(requestId);
        if (purchaseComplete) {
            creditPurchases.remove(ean);
        }
        cloudClient.release();
    }

    /**
     * The error extra is added only when errorValue is true, so receivers treat its absence as
     * success.
     */
    private void sendCancelSubscriptionComplete(String ean, boolean errorValue) {
        Log.d("PurchaseManager", "sendCancelSubscriptionComplete called: ean = " + ean + " error = " + errorValue);
        Intent intent = new Intent("com.bn.nook.intent.action.cancel.newsstand.subscription.complete");
        intent.putExtra("com.bn.nook.app.extra.cancel.subscription.ean", ean);
        if (errorValue) {
            intent.putExtra("com.bn.nook.app.extra.cancel.subscription.error", true);
        }
        ActivityHelper.sendBroadcast(cloudClient.getContext(), intent);
    }

    /**
     * authorized is 1 or 0; the failure reason extra is added only for a non-zero error code, such
     * as 100 for a parse or cloud error.
     */
    private void sendAppAuthorizationCheckResponse(int authorized, int errorCode, AuthorizationCheck auth) {
        Log.d("PurchaseManager", "sendAppAuthorizationCheckResponse called: ean = " + auth.getEan() + " error = " + errorCode + " auth value =" + authorized);
        // The action ends with the caller's request key, so only the receiver registered for that
        // key gets this reply.
        Intent intent = new Intent("com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_RESPONSE." + auth.getRequestKey());
        intent.putExtra("com.bn.nook.intent.extra.APP_AUTHORIZATION", authorized);
        if (errorCode != 0) {
            intent.putExtra("com.bn.nook.intent.extra.APP_AUTHORIZATION_FAILURE_REASON", errorCode);
        }
        ActivityHelper.sendBroadcast(cloudClient.getContext(), intent);
    }

    /**
     * status true means the purchase failed and adds the error extra; the credit extra is added
     * only for credit purchases.
     */
    private void sendPurchaseCompleteIntent(boolean status, String ean, boolean creditPurchase) {
        Log.d("PurchaseManager", "sendPurchaseCompleteIntent called: ean = " + ean + " error = " + status);
        Intent intent = new Intent("com.bn.nook.intent.action.purchase.complete");
        intent.putExtra("com.bn.intent.extra.purchase.ean", ean);
        if (status) {
            intent.putExtra("com.bn.intent.extra.purchase.error", true);
        }
        if (creditPurchase) {
            intent.putExtra("extra_is_credit_purchase", true);
        }
        ActivityHelper.sendBroadcast(cloudClient.getContext(), intent);
    }

    /**
     * Loads the profile asynchronously before deciding whether a password is needed; the context
     * must be an Activity, since both outcomes may finish it.
     */
    public static void launchBnWebForPurchase(Context context, final String ean, final Product product) {
        Log.d("PurchaseManager", "launchBNWebForPurchase");
        ProfileTask.Loader.load(context).onSuccess(result -> onProfileLoaded(context, product, ean, result))
                .onFailure(error -> onProfileError(context, error));
    }

    /**
     * For a child profile a password is required only when the "shop" feature and the
     * "passwordProtectPurchase" feature are both enabled; otherwise the passcode preference
     * decides.
     */
    private static void onProfileLoaded(Context context, Product product, final String ean, ProfileTask.Result result) {
        Log.d("PurchaseManager", "getCurrentProfileTask done");
        ProfileHelper.AccountState accountState = result.getAccountState();
        ProfileHelper.FeatureFlags featureFlags = result.getFeatureFlags();
        boolean passwordProtectPurchase = false;
        if (accountState.isChildProfile()) {
            passwordProtectPurchase = false;
            if (featureFlags.isEnabled("shop")) {
                passwordProtectPurchase = featureFlags.isEnabled("passwordProtectPurchase");
            }
        } else {
            passwordProtectPurchase = PasscodePrefs.isPurchasePasswordRequired();
        }
        checkShopPermission(context, passwordProtectPurchase, product, ean);
    }

    /**
     * A profile load failure just closes the calling activity.
     */
    private static void onProfileError(Context context, Object error) {
        Log.d("PurchaseManager", "Error fetching profile info: " + error);
        ((Activity) context).finish();
    }

    /**
     * With password protection, the purchase continues only from the dialog's success callback and
     * the context must be a FragmentActivity. Without it, analytics purchase data is recorded, the
     * shop purchase URL is opened and the activity finishes.
     */
    private static void checkShopPermission(final Context context, boolean passwordProtectPurchase, final Product product, final String ean) {
        Log.d("PurchaseManager", "checkShopPermission called: passwordProtect = " + passwordProtectPurchase + " ean = " + ean);
        if (passwordProtectPurchase) {
            PasswordPurchaseDialog.helper.verifyPassword((FragmentActivity) context, cloudClient.getCloudService()).onSuccess(isValidPassword -> completePurchaseFlow(ean, product, context, isValidPassword));
        } else {
            // The new PurchaseData is added to the list, while the library-sync flag is set on the
            // manager's current purchaseData object.
            AnalyticsManager.PurchaseData purchaseData = AnalyticsManager.getInstance().new PurchaseData();
            purchaseData.setData(ean, product.getProductType(), product.getPriceValue(), product.getTitle(), product.getDisplayPrice(context), product.getCurrencyCode(), product.getAuthor(), product.getCategory(), product.getFormat(), product.getPublisher());
            AnalyticsManager.getInstance().purchaseDataList.add(purchaseData);
            AnalyticsManager.getInstance().purchaseData.isLibrarySyncNeeded = true;
            Uri uri = Uri.parse(ShopUrls.getPurchaseUrl(ean, context));
            startViewIntent(context, uri);
            ((Activity) context).finish();
        }
    }

    /**
     * Repeats the unprotected branch of checkShopPermission only for a valid password; for an
     * invalid one nothing happens and the activity stays open.
     */
    private static void completePurchaseFlow(String ean, Product product, Context context, Boolean isValidPassword) {
        if (isValidPassword) {
            Log.d("PurchaseManager", "Password is valid");
            AnalyticsManager.PurchaseData purchaseData = AnalyticsManager.getInstance().new PurchaseData();
            purchaseData.setData(ean, product.getProductType(), product.getPriceValue(), product.getTitle(), product.getDisplayPrice(context), product.getCurrencyCode(), product.getAuthor(), product.getCategory(), product.getFormat(), product.getPublisher());
            AnalyticsManager.getInstance().purchaseDataList.add(purchaseData);
            AnalyticsManager.getInstance().purchaseData.isLibrarySyncNeeded = true;
            Uri uri = Uri.parse(ShopUrls.getPurchaseUrl(ean, context));
            startViewIntent(context, uri);
            ((Activity) context).finish();
        }
    }

    /**
     * Opens the URI with a VIEW intent; a null URI is only logged.
     */
    private static void startViewIntent(Context context, Uri uri) {
        if (uri == null) {
            Log.e("PurchaseManager", " URI is null");
        } else {
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            ContextCompat.startActivity(context, intent, null);
        }
    }

    /**
     * Cancels a subscription on the worker thread. The id is stored before execute so the reply
     * can be matched; any exception broadcasts an error, shows an error dialog and removes the
     * mapping. The finally block releases the client on every path.
     */
    private void runSubscriptionCancel(String ean) {
        Context context = cloudClient.getContext();
        String requestIdStr = null;
        try {
            cloudClient.acquire();
            requestIdStr = cloudClient.newRequestId();
            cancelRequests.put(requestIdStr, ean);
            // The delivery id comes from the local library for the EAN, with 0 as the fallback
            // passed in.
            long deliveryId = cloudClient.getLibraryDao().getDeliveryId(context, ean, 0L);
            long requestId = cloudClient.execute(createCancelSubscriptionRequest(ean, deliveryId, requestIdStr));
            if (AppConfig.debugEnabled) {
                Log.d("PurchaseManager", "doSubscriptionCancel completed. requestId = " + requestId);
            }
        } catch (Exception e) {
            Log.e("PurchaseManager", "doSubscriptionCancel failed due to exception", e);
            sendCancelSubscriptionComplete(ean, true);
            LaunchUtils.showErrorDialogWithOptions(context, ean, getPurchaseErrorTitle(), "", -311, "", "", false);
            if (requestIdStr != null) {
                cancelRequests.remove(requestIdStr);
            }
        } finally {
            cloudClient.release();
        }
    }

    /**
     * Checks on the worker thread whether the app's EAN is authorized. With no local delivery id
     * it broadcasts unauthorized with no error code and sends no request; otherwise the check is
     * registered under a new request id and executed.
     */
    private void runAppAuthorizationCheck(String ean, String appId, String requestKey) {
        AuthorizationCheck auth;
        Context context = cloudClient.getContext();
        String requestIdStr = null;
        try {
            auth = new AuthorizationCheck(ean, appId, requestKey);
            long deliveryId = cloudClient.getLibraryDao().getDeliveryId(context, ean, 0L);
            Log.d("PurchaseManager", "doAppAuthorizationCheck: for ean = " + ean + " deliveryId = " + deliveryId);
            if (deliveryId != 0L) {
                cloudClient.acquire();
                auth.setDeliveryId(deliveryId);
                requestIdStr = cloudClient.newRequestId();
                authCheckRequests.put(requestIdStr, auth);
                BnCloudRequest request = createAppAuthorizedCheckRequest(auth, requestIdStr);
                cloudClient.execute(request);
            } else {
                // Reply for the zero delivery-id case: authorized 0 and error code 0, so no
                // failure reason extra is added.
                sendAppAuthorizationCheckResponse(0, 0, auth);
                return;
            }
        } catch (Exception e) {
            Log.e("PurchaseManager", "Purchase check request failed due to exception", e);
            sendPurchaseCompleteIntent(true, ean, false);
            LaunchUtils.showErrorDialogWithOptions(context, ean, getPurchaseErrorTitle(), "", -311, "", "", false);
            if (requestIdStr != null) {
                authCheckRequests.remove(requestIdStr);
                return;
            }
            return;
        } finally {
            cloudClient.release();
        }
    }

    /**
     * Requests sample download data on the worker thread; the mapping is registered before execute
     * and removed if an exception occurs, in which case a purchase-complete error broadcast and a
     * dialog follow.
     */
    private void runSampleDownload(String ean) {
        Context context = cloudClient.getContext();
        String requestIdStr = null;
        try {
            cloudClient.acquire();
            requestIdStr = cloudClient.newRequestId();
            sampleRequestIds.put(requestIdStr, ean);
            long requestId = cloudClient.execute(createSampleDownloadRequest(ean, requestIdStr));
            if (AppConfig.debugEnabled) {
                Log.d("PurchaseManager", "doSampleDownload completed. requestId = " + requestId);
            }
        } catch (Exception e) {
            Log.e("PurchaseManager", "doSampleDownload failed due to exception", e);
            sendPurchaseCompleteIntent(true, ean, false);
            LaunchUtils.showErrorDialogWithOptions(context, ean, getPurchaseErrorTitle(), "", -311, "", "", false);
            if (requestIdStr != null) {
                sampleRequestIds.remove(requestIdStr);
            }
        } finally {
            cloudClient.release();
        }
    }

    /**
     * Sends a purchase request on the worker thread. All tracking entries are stored before
     * execute so the response handlers can find them; on an exception the same entries are
     * removed, an error broadcast is sent and a dialog is shown.
     */
    private void runPurchase(String ean, String subscriptionEan, int subscriptionType, boolean isCreditPurchase, long[] profileIdList, int rentalDays, float price) {
        Context context = cloudClient.getContext();
        String requestIdStr = null;
        try {
            cloudClient.acquire();
            requestIdStr = cloudClient.newRequestId();
            requestIdToEan.put(requestIdStr, ean);
            // Only purchases with a subscription EAN get an entry, which the price-change error
            // path later reads.
            if (subscriptionEan != null) {
                purchaseRequestInfo.put(ean, new SubscriptionInfo(subscriptionEan, subscriptionType));
            }
            if (isCreditPurchase) {
                creditPurchases.put(ean, new PendingPurchase(ean, true));
            }
            long requestId = cloudClient.execute(createPurchaseRequest(ean, requestIdStr, profileIdList, rentalDays, price));
            Log.debugFile(context, "PurchaseManager", "doPurchase completed. requestId = " + requestId);
        } catch (Exception e) {
            Log.debugFile(context, "PurchaseManager", "doPurchase failed due to exception", e);
            sendPurchaseCompleteIntent(true, ean, false);
            LaunchUtils.showErrorDialogWithOptions(context, ean, getPurchaseErrorTitle(), "", -311, "", "", false);
            if (requestIdStr != null) {
                requestIdToEan.remove(requestIdStr);
                if (subscriptionEan != null) {
                    purchaseRequestInfo.remove(ean);
                }
                if (isCreditPurchase) {
                    creditPurchases.remove(ean);
                }
            }
        } finally {
            cloudClient.release();
        }
    }

    private BnCloudRequest createCancelSubscriptionRequest(String ean, long deliveryId, String requestId) {
        if (AppConfig.debugEnabled) {
            Log.d("PurchaseManager", "createCancelSubscriptionRequest called: ean = " + ean + " deliveryId " + deliveryId + " requestIdStr = " + requestId);
        }
        GpbPurchase.CancelSubscriptionRequestV1 cancelSubscriptionRequestV1 = GpbPurchase.CancelSubscriptionRequestV1.newBuilder().setEan(ean).setDeliveryId(deliveryId).build();
        byte[] requestData = cancelSubscriptionRequestV1.toByteArray();
        // Uses the GPB protocol, command "CancelSubscription" version "1", timeout value 60 and
        // high priority; the request id is passed along so the reply can be matched against
        // cancelRequests.
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "CancelSubscription", "1", requestData, 60L, BnCloudRequest.Priority.HIGH, requestId);
    }

    /**
     * Builds a version 2 Purchase request with timeout value 180. A price of -1.0 leaves the
     * online price unset, a null profile list entitles only the current profile, and 0 rental days
     * leaves rental days unset.
     */
    private BnCloudRequest createPurchaseRequest(String ean, String requestId, long[] profileIdList, int rentalDays, float price) {
        Log.d("PurchaseManager", "createPurchaseRequest called: ean = " + ean + " requestIdStr = " + requestId + " rentalDays = " + rentalDays + " price = " + price);
        GpbPurchase.PurchaseRequestV1.Builder builder = GpbPurchase.PurchaseRequestV1.newBuilder();
        builder.setEan(ean);
        if (price != -1.0f) {
            builder.setOnlinePrice(price);
        }
        // For example, a list {5, 9} adds two entitled profiles, 5 and 9, in that order.
        if (profileIdList != null) {
            Log.d("PurchaseManager", "profileIdList length = " + profileIdList.length);
            for (long id : profileIdList) {
                Log.d("PurchaseManager", "adding profile id = " + id);
                builder.addEntitledProfile(id);
            }
        } else {
            Log.d("PurchaseManager", "profileIdList is null");
            long profileId = ProfileHelper.getCurrentProfile(cloudClient.getContentResolver()).getProfileId();
            Log.d("PurchaseManager", "getCurrentProfileId returned value = " + profileId);
            builder.addEntitledProfile(profileId);
        }
        if (rentalDays != 0) {
            builder.setRentalDays(rentalDays);
        }
        GpbPurchase.PurchaseRequestV1 request = builder.build();
        byte[] requestData = request.toByteArray();
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "Purchase", String.valueOf(2), requestData, 180L, BnCloudRequest.Priority.HIGH, requestId);
    }

    /**
     * The check request carries only the delivery id, not the EAN or app id.
     */
    private BnCloudRequest createAppAuthorizedCheckRequest(AuthorizationCheck auth, String requestId) {
        Log.d("PurchaseManager", "createAppAuthorizedCheckRequest called: ean = " + auth.getEan() + " requestIdStr = " + requestId);
        GpbPurchase.PurchaseCheckRequestV1.Builder builder = GpbPurchase.PurchaseCheckRequestV1.newBuilder();
        builder.setDeliveryId(auth.getDeliveryId());
        GpbPurchase.PurchaseCheckRequestV1 purchaseCheckRequestV1 = builder.build();
        byte[] requestData = purchaseCheckRequestV1.toByteArray();
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "PurchaseCheck", String.valueOf(1), requestData, 180L, BnCloudRequest.Priority.HIGH, requestId);
    }

    /**
     * Builds a version "1" GetAccountLessUrlsAndLicense request for the EAN with timeout value 60.
     */
    private BnCloudRequest createSampleDownloadRequest(String ean, String requestIdStr) {
        if (AppConfig.debugEnabled) {
            Log.d("PurchaseManager", "createAccountLessSampleDownloadRequest called: ean = " + ean + " requestIdStr = " + requestIdStr);
        }
        GpbPurchase.AccountLessUrlsAndLicenseRequestV1 accountLessUrlsAndLicenseRequestV1 = GpbPurchase.AccountLessUrlsAndLicenseRequestV1.newBuilder().setEan(ean).build();
        byte[] requestData = accountLessUrlsAndLicenseRequestV1.toByteArray();
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "GetAccountLessUrlsAndLicense", "1", requestData, 60L, BnCloudRequest.Priority.HIGH, requestIdStr);
    }

    /**
     * Reads the "Title" string from a JSON object; a JSON parse failure returns null.
     */
    private String parseTitle(String syncData) {
        try {
            JSONTokener tokenizer = new JSONTokener(syncData);
            JSONObject object = (JSONObject) tokenizer.nextValue();
            return (String) object.get("Title");
        } catch (JSONException ex) {
            Log.e("PurchaseManager", " Exception " + ex);
            return null;
        }
    }

    /**
     * Reads "Price" as a JSON string and parses it as a float, for example {"Price":"4.99"} gives
     * 4.99; a JSON failure returns -1.0.
     */
    private float parsePrice(String syncData) {
        try {
            JSONTokener tokenizer = new JSONTokener(syncData);
            JSONObject object = (JSONObject) tokenizer.nextValue();
            String price = (String) object.get("Price");
            return Float.parseFloat(price);
        } catch (JSONException ex) {
            Log.e("PurchaseManager", " Exception " + ex);
            return -1.0f;
        }
    }

    /**
     * Loads the stored purchase options for the issue row and returns a builder with the same
     * options, where only the option whose EAN matches ean gets newPrice. Returns null when the
     * query gives no cursor or no row; the cursor is closed on every path past the null check.
     */
    private ProductInfo.ProductV2.Builder buildUpdatedProductInfo(String ean, String issueEan, float newPrice) {
        String[] productInfoProj = {"_id", "purchase_option"};
        Cursor productMetaDataCursor = cloudClient.getContentResolver().query(EpubNavigatorFragment.contentUri, productInfoProj, "_id=?", new String[]{issueEan}, null);
        if (productMetaDataCursor == null) {
            return null;
        }
        if (!productMetaDataCursor.moveToFirst()) {
            productMetaDataCursor.close();
            return null;
        }
        // The blob is parsed as ProductV2; a parse failure is only printed and leaves productInfo
        // null.
        byte[] purchaseOptionData = productMetaDataCursor.getBlob(productMetaDataCursor.getColumnIndex("purchase_option"));
        ProductInfo.ProductV2 productInfo = null;
        try {
            productInfo = ProductInfo.ProductV2.parseFrom(purchaseOptionData);
        } catch (InvalidProtocolBufferException ex) {
            ex.printStackTrace();
        }
        productMetaDataCursor.close();
        ProductInfo.ProductV2.Builder builder = ProductInfo.ProductV2.newBuilder(productInfo);
        List<ProductInfo.PurchaseOption> purchaseOptionList = null;
        if (productInfo != null) {
            purchaseOptionList = productInfo.getPurchaseOptionList();
        }
        List<ProductInfo.PurchaseOption> updatedOptions = new ArrayList<>();
        if (purchaseOptionList != null) {
            for (ProductInfo.PurchaseOption option : purchaseOptionList) {
                ProductInfo.PurchaseOption.Builder optionBuilder = option.toBuilder();
                // Options without an EAN, or with a different one, are copied unchanged, so their
                // order and count are preserved.
                if (optionBuilder.hasEan() && optionBuilder.getEan().equals(ean)) {
                    optionBuilder.setPrice(newPrice);
                }
                updatedOptions.add(optionBuilder.build());
            }
            builder.clearPurchaseOption();
            builder.addAllPurchaseOption(updatedOptions);
        } else {
            Log.e("PurchaseManager", "purchaseOptionList is null product meta data is not correct");
        }
        return builder;
    }

    /**
     * Error dialog title from resources, also used as the client's error title.
     */
    private String getPurchaseErrorTitle() {
        return cloudClient.getContext().getResources().getString(R.string.title_purchase_error);
    }
}
