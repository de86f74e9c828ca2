/*
 * Sends purchase, sample-download and app-authorization requests to the cloud and turns the
 * replies into downloads, product-row updates and broadcasts. Each do* method starts a worker
 * thread that takes a fresh request id, records it in one of the maps, builds a GPB request tagged
 * with that id and executes it. Replies arrive through handleBnCloudResponse and
 * handleBnCloudErrorResponse. These find the request kind by checking the purchase-check map
 * first, then the sample map, then the purchase map, and remove that id's entry. The maps are
 * created lazily by the first matching do* call, so the handlers null-check each one, and
 * onDestroy clears whichever exist.
 */
package com.bn.nook.cloud.purchase;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbPurchase;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.cloud.service.CloudService;
import com.bn.nook.cloud.service.CloudServiceManager;
import com.bn.nook.cloud.sync.SyncManager;
import com.bn.nook.constants.ShopItems.Products;
import com.bn.nook.model.QueryHelper;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.CommonLaunchUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.external.AppsFlyerUtils;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.usage.UrbanAirship;
import com.lorvoro.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Cloud-request manager for store purchases; the base class calls the two handle methods below
 * with the identifier that each request was built with.
 */
public class PurchaseManager extends CloudServiceManager {

	private static final String TAG = PurchaseManager.class.getSimpleName();
	
	//map to relate the BN cloud request ID and the EAN of the product 
	//that is being purchased
	private ConcurrentHashMap<String, String> m_requestEANMap = null;
	/**
	 * Request id to EAN for account-less sample downloads; a hit here routes a reply to the
	 * sample-download path.
	 */
	private ConcurrentHashMap<String, String> m_sampleEANMap = null;
	/**
	 * Request id to the pending app-authorization check; it is consulted before the other maps in
	 * both reply handlers.
	 */
	private ConcurrentHashMap<String, PurchaseCheckInfo> m_purchaseCheckRequestEANMap = null;
    /**
     * Keyed by the purchased EAN, not by request id; it holds the subscription EAN and purchase
     * type, which the error handler needs to decide which product rows to reprice.
     */
    private ConcurrentHashMap<String, SubscriptionPurchaseInfo> m_subscriptionEANMap = null;

	
	public PurchaseManager(CloudService service, BnCloudRequestSvcManager bnCloudRequestSvcManager) {
	    super(service, bnCloudRequestSvcManager, TAG);
	}


    /**
     * Only clears maps that were already created; a manager whose do* methods never ran has null
     * maps here.
     */
    public void onDestroy() {
        if (m_sampleEANMap != null) {
            m_sampleEANMap.clear();
        }
        if (m_requestEANMap != null) {
            m_requestEANMap.clear();
        }
        if (m_purchaseCheckRequestEANMap != null) {
            m_purchaseCheckRequestEANMap.clear();
        }
        if (m_subscriptionEANMap != null) {
            m_subscriptionEANMap.clear();
        }
    }

    /**
     * A price of -1 and rentalDays of 0 mean "not sent", and a null profileIdList falls back to
     * the current profile (see createPurchaseRequest); subscriptionEan may be null for single-item
     * purchases.
     */
    public void doPurchase(final String ean, final long[] profileIdList, final int rentalDays, 
	            final float price, final String subscriptionEan, final int subscriptionType) {
	    // The map is created on the calling thread before the worker starts, so the worker's put
	    // always finds it non-null.
	    if (m_requestEANMap == null) {
	        m_requestEANMap = new ConcurrentHashMap<String, String>(3);
	    }
	    
        if (m_subscriptionEANMap == null) {
            m_subscriptionEANMap = new ConcurrentHashMap<String, SubscriptionPurchaseInfo>(3);
        }
	    Log.debugFile(getContext(), TAG, "doPurchase: calling execute on cloud request handler for ean = " + ean 
                + " Subscription Ean = " +  subscriptionEan + " Subscription Type = " + subscriptionType);
	    
	    //execute request on a worker thread
	    Thread t = new Thread(new Runnable() {
            // Kept on the Runnable so that the catch block can tell whether an id was already
            // registered when the failure happened.
            String requestIdStr = null;
	        @Override
	        public void run() {
	            try {
	                onOperationStart();
	                // The id is stored before execute so that a reply, which may arrive on another
	                // thread, can already find the EAN.
	                requestIdStr = getRequestIdStr();
	                m_requestEANMap.put(requestIdStr, ean);
                    // The subscription entry is keyed by the product EAN, so two concurrent
                    // purchases of the same EAN would share one entry.
                    if (subscriptionEan != null) {
                        m_subscriptionEANMap.put(ean, new SubscriptionPurchaseInfo(subscriptionEan, subscriptionType));    
                    }
	                BnCloudRequest cloudRequest = createPurchaseRequest(ean, requestIdStr, profileIdList, rentalDays, price);
	                long requestId = execute(cloudRequest);
	                Log.debugFile(getContext(), TAG, "doPurchase completed. requestId = " + requestId);
	            } catch (Exception ex) {
	                Log.debugFile(getContext(), TAG, "doPurchase failed due to exception", ex);
	                // Undo the map entries only if the id was obtained; a failure before
	                // getRequestIdStr leaves nothing to remove.
	                if (requestIdStr != null) {
	                    m_requestEANMap.remove(requestIdStr);
                        if (subscriptionEan != null) {
                            m_subscriptionEANMap.remove(ean);
                        }
	                }
	            } finally {
	                onOperationEnd();    
	            }
	        }
	    });
	    t.start();
	}
	
    /**
     * A purchase on the web store: the purchase screen (com.encore.intent.action.purchase) asks for
     * the purchase passcode and opens the title's store page; the asking screen closes.
     */
    public static void launchWebPurchase(Activity activity, String ean, com.bn.nook.model.product.Product product) {
        CommonLaunchUtils.launchPurchaseIntent(activity, ean, product, false);
        activity.finish();
    }

	/**
	 * Same worker-thread pattern as doPurchase but without profile, price or subscription data;
	 * the reply is matched through m_sampleEANMap.
	 */
	public void doSampleDownload(final String ean) {
	    if (m_sampleEANMap == null) {
	        m_sampleEANMap = new ConcurrentHashMap<String, String>(3);
	    }
	    
        Log.d(TAG, "doSampleDownload: calling execute on cloud request handler for ean = " + ean);
        
        //execute request on a worker thread
        Thread t = new Thread(new Runnable() {
            String requestIdStr = null;
            @Override
            public void run() {
                try {
                    onOperationStart();
                    requestIdStr = getRequestIdStr();
                    m_sampleEANMap.put(requestIdStr, ean);
                    // Account-less request: only the EAN is sent (see
                    // createAccountLessSampleDownloadRequest).
                    BnCloudRequest cloudRequest = createAccountLessSampleDownloadRequest(ean, requestIdStr);
                    long requestId = execute(cloudRequest);
                    if (D.D) Log.d(TAG, "doSampleDownload completed. requestId = " + requestId);
                } catch(Exception e) {
                    Log.e(TAG, "doSampleDownload failed due to exception", e);
                    if (requestIdStr != null) {
                        m_sampleEANMap.remove(requestIdStr);
                    }
                } finally {
                    onOperationEnd();    
                }
            }
        });
        t.start();   
	}
	
	/**
	 * The package string is passed on to PurchaseCheckInfo but the reply broadcast is addressed
	 * only by classStr.
	 */
	public void doAppAuthorizationCheck(final String ean, final String packageStr, final String classStr) {
	    
	    if (m_purchaseCheckRequestEANMap == null) {
	        m_purchaseCheckRequestEANMap = new ConcurrentHashMap<String, PurchaseCheckInfo>(2);
	    }

        //execute request on a worker thread
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String requestIdStr = null;
                    try {
                        PurchaseCheckInfo purchaseCheckInfo = new PurchaseCheckInfo(ean, packageStr, classStr);
                        //get the delivery ID for the purchase check request
                        long deliveryId = getCloudServiceHandler().getDeliveryIdFromLocalProductData(getContext(), ean, 0);
                        Log.d(TAG, "doAppAuthorizationCheck: for ean = " + ean + " deliveryId = " + deliveryId);
                        // A delivery id of 0 means no local product data was found, so no cloud
                        // call is made and the caller gets an immediate "not authorized" reply
                        // with no failure reason.
                        if (deliveryId != 0) {
                            onOperationStart();
                            
                            purchaseCheckInfo.setDeliveryId(deliveryId);
                            requestIdStr = getRequestIdStr();
                            m_purchaseCheckRequestEANMap.put(requestIdStr, purchaseCheckInfo);
                            BnCloudRequest cloudRequest = createAppAuthorizedCheckRequest(purchaseCheckInfo, requestIdStr);
                            execute(cloudRequest);
                        } else {
                            // Arguments are authorization 0 and failure reason 0, so the receiver
                            // sees a denied result without the failure-reason extra.
                            sendAppAuthorizationCheckResponse(0, 0, purchaseCheckInfo);
                        }
                    } catch (ServiceUnavailableException sue) {
                        Log.e(TAG, "Purchase check request failed due to exception", sue);
                        if (requestIdStr != null) {
                            m_purchaseCheckRequestEANMap.remove(requestIdStr);
                        }
                    }
                } finally {
                    onOperationEnd();    
                }
            }
        });
        t.start();        
    }
    
    @Override
    protected String cloudErrorMessageTitle() {
        return getContext().getResources().getString(R.string.title_purchase_error);
    }


    @Override
    protected void logErrorMessage(BnCloudRequestStatus cloudResponse, GpbCommons.Error error) {
        Log.debugFile(getContext(), TAG, "BnCloudRequestCallbackHandler: cloud returned error [ status err:"+cloudResponse.errorCode()+" code:"+error.getErrorCode()+" text:"+error.getErrorText()+" desc:"+error.getErrorDesc()+" ]");
    }


    /**
     * Returns true only on the AD8004/AD8005 path, where this method reprices the product and
     * shows its own dialog; all other paths return false. Every path calls onOperationEnd before
     * returning.
     */
    @Override
    protected boolean handleBnCloudErrorResponse(long requestId, BnCloudRequestStatus cloudResponse, GpbCommons.Error error) {
        String requestIdStr = cloudResponse.identifier();
        // The purchase and subscription entries are removed up front, before the request kind is
        // known; for purchase-check or sample ids the lookup simply yields null.
        String ean = m_requestEANMap != null ? m_requestEANMap.remove(requestIdStr) : null;
        SubscriptionPurchaseInfo spi = null;
        if (ean != null && m_subscriptionEANMap != null && m_subscriptionEANMap.containsKey(ean)) {
            spi = m_subscriptionEANMap.remove(ean);
        }
        Log.debugFile(getContext(), TAG, "handleBnCloudErrorResponse called for requestId = " + requestId + " requestIdStr = " + requestIdStr);
        // The two codes AD8004 and AD8005 are treated as a price mismatch and reported separately
        // below; any other error is recorded for analytics as a failed purchase.
        if (error != null && !("AD8005".equals(error.getErrorCode()) 
        					|| "AD8004".equals(error.getErrorCode())) ) {
        	
        	// Capturing Reason Code For Analytics Error Reporting
        	if(error.getErrorCode() != null) LocalyticsUtils.getInstance().purchaseData.mErrorCode = error.getErrorCode();
        	// Capturing data to Report Purchase error to Analytics server
        	LocalyticsUtils.getInstance().reportPurchase(ean, 
        			Profile.isInWishList(getContentResolver(), ean, Profile.getCurrentProfileInfo(getContentResolver()).getId()));
        }
        
        // A failed purchase check is answered with authorization 0 and failure reason 100, the
        // same reason processPurchaseCheckResponse uses when it cannot parse a reply.
        if (m_purchaseCheckRequestEANMap != null) {
            PurchaseCheckInfo purchaseCheckInfo = m_purchaseCheckRequestEANMap.get(requestIdStr);
            if (purchaseCheckInfo != null) {
                m_purchaseCheckRequestEANMap.remove(requestIdStr);
                sendAppAuthorizationCheckResponse(0, 100, purchaseCheckInfo);
                onOperationEnd();
                return false;
            }
        }
        
        // A failed sample download only ends the operation; no broadcast or dialog is sent.
        final String sampleEan = m_sampleEANMap != null ? m_sampleEANMap.remove(requestIdStr) : null;
        if (!TextUtils.isEmpty(sampleEan)) {
            onOperationEnd();
            return false;
        }

		// Receivers get the error flag for every failed purchase, including the price-mismatch
		// case handled next.
		sendPurchaseCompleteIntent(true, ean);
        if (error != null && ("AD8005".equals(error.getErrorCode()) 
                            || "AD8004".equals(error.getErrorCode())) ) {
            // The error text is parsed as JSON for Price and Title; if it is not JSON, newPrice is
            // -1 and the title is null.
            float newPrice = getUpdatedPriceFromErrorMessage(error.getErrorText());
            LocalyticsUtils.getInstance().purchaseData.mPriceDifference = (newPrice - LocalyticsUtils.getInstance().purchaseData.mPriceNum);
            
            String title = getTitleFromErrorMessage(error.getErrorText());

            ContentValues values = new ContentValues();
            //single EAN products case.
            if (spi == null) {
                // No subscription info: only the product's own onlineprice column is updated,
                // keyed by its EAN as _id.
                values.put("onlineprice", newPrice);
                getContentResolver().update(Products.CONTENT_URI, values, "_id=?", new String[] { String.valueOf(ean) });
                CommonLaunchUtils.showPurchaseErrorDialog(getContext(), ean, null, title, 
                        error.getErrorDesc(), error.getErrorCode());
            } else {
                // Purchase type 1 is handled as a single-issue purchase: the issue row gets
                // onlineprice and the subscription row gets issueprice, both set to the same new
                // price.
                String subEan = spi.getSubscriptionEan();
                if (spi.getPurchaseType() == 1) {
                    //purchase operation was for issue
                    if (!QueryHelper.checkShopProviderForEan(getContext(), ean)) {
                        // The issue's product row may be missing from the shop provider, so it is
                        // fetched from the cloud first.
                        QueryHelper.fetchDetailsFromCloud(getContext(), ean, getCloudRequestHandler());        
                    }
                    values.put("onlineprice", newPrice);
                    getContentResolver().update(Products.CONTENT_URI, values, "_id=?", new String[] { ean });
                    values.clear();
                    // Reusing the ContentValues requires the clear above; otherwise the
                    // subscription row would also receive onlineprice.
                    values.put("issueprice", newPrice);
                    getContentResolver().update(Products.CONTENT_URI, values, "_id=?", new String[] { subEan });
                    CommonLaunchUtils.showPurchaseErrorDialog(getContext(), ean, null, title, 
                            error.getErrorDesc(), error.getErrorCode());

                } else {
                //purchase option case - i.e. we are purchasing a subscription
                    ProductInfo.ProductV2.Builder product = buildPurchaseOptionsProduct(ean, subEan, newPrice);
                    
                    // No stored purchase_option row exists for the subscription EAN, so there is
                    // nothing to reprice and no dialog is shown.
                    if (product == null) {
                        onOperationEnd();
                        return false;
                    }
                    // When the purchased EAN is the subscription EAN itself, that row's own
                    // onlineprice changes too, and it is written in the same update as the rebuilt
                    // options.
                    if (ean.equals(subEan)) {
                        //one ean product case.
                        values.put("onlineprice", newPrice);
                    }

                    // The whole ProductV2 blob is rewritten; only the option whose EAN matches the
                    // purchased EAN has a new price (see buildPurchaseOptionsProduct).
                    values.put("purchase_option", product.build().toByteArray());
                    getContentResolver().update(Products.CONTENT_URI, values, "_id=?", new String[] { subEan });
                    CommonLaunchUtils.showPurchaseErrorDialog(getContext(), ean, subEan, title, 
                            error.getErrorDesc(), error.getErrorCode());
                }
            }
		
		    onOperationEnd();
            return true;
        }

		onOperationEnd();
		return false;
    }


    /**
     * Successful replies are dispatched in the same order as errors: purchase check, then sample,
     * then purchase. A reply whose id is in none of the maps is only logged.
     */
    @Override
    protected void handleBnCloudResponse(long requestId, final String requestIdStr, final byte[] data) {

        Log.debugFile(getContext(), TAG, "handleBnCloudResponse called for requestId = "+requestId+" requestIdStr = "+requestIdStr);
        
        // The purchase-check entry is removed only after the reply has been processed and its
        // broadcast sent.
        if (m_purchaseCheckRequestEANMap != null) {
            final PurchaseCheckInfo purchaseCheckInfo = m_purchaseCheckRequestEANMap.get(requestIdStr);
            if (purchaseCheckInfo != null) {
                processPurchaseCheckResponse(data, purchaseCheckInfo);
                m_purchaseCheckRequestEANMap.remove(requestIdStr);
                onOperationEnd();
                return;
            }
        }

        // Removing the sample entry here ensures the id is used once; a later duplicate reply
        // falls through to the purchase lookup.
        final String sampleEan = m_sampleEANMap != null ? m_sampleEANMap.remove(requestIdStr) : null;
        if (!TextUtils.isEmpty(sampleEan)) {
            GpbPurchase.AccountLessUrlsAndLicenseResponseV1 sampleResponse = null;
            try {
                sampleResponse = GpbPurchase.AccountLessUrlsAndLicenseResponseV1.parseFrom(data);
            } catch (Throwable t) {
                Log.e(TAG, "Cannot parse AccountLessUrlsAndLicenseResponseV1 response ", t);
            }
            
            // The operation ends only when the sync/download step reports completion, not when
            // this method returns.
            SyncManager.OnCompleteCallback callback = new SyncManager.OnCompleteCallback() {
                @Override
                public void onComplete(boolean isError) {
                    onOperationEnd();
                }
            };
            // An unparsable sample reply ends the operation at once with an error and starts no
            // download.
            if (sampleResponse == null) {
                callback.onComplete(true);
                return;
            }
            // With no download URLs, downloads stays null and only the completion callback does
            // work.
            ArrayList<SyncManagerIface.DownloadInfo> downloads = null;
            if (sampleResponse.getDownloadUrlsCount() > 0) {
                SyncManagerIface.DownloadInfo download = new SyncManagerIface.DownloadInfo(sampleResponse.getEan(), sampleResponse.getDownloadUrlsList());
                // Marks the download as a sample fetched without a signed-in account.
                download.setDownloadType("deferredSignIn");
                downloads = new ArrayList<SyncManagerIface.DownloadInfo>(1);
                downloads.add(download);                
            }
            getCloudService().doProcessSyncItemsAndDownload(null, downloads, callback);
            return;         
        }
        // get, not remove: the purchase entry stays until the completion callback, so the id is
        // still registered while downloads run.
        final String ean = m_requestEANMap != null ? m_requestEANMap.get(requestIdStr) : null;
        // The subscription info is needed only by the error path, so a successful reply discards
        // it immediately.
        if (m_subscriptionEANMap != null && ean != null){
            m_subscriptionEANMap.remove(ean);            
        }
        if (ean != null) {
            GpbPurchase.PurchaseResponseV1 purchaseResponse = null;
            try {
                purchaseResponse = GpbPurchase.PurchaseResponseV1.parseFrom(data);
            } catch (Throwable t) {
                Log.debugFile(getContext(), TAG, "Cannot parse PurchaseResponseV1 response. ean = " + ean, t);
            }

            // Runs after sync and download finish, or immediately on a parse failure: it
            // broadcasts completion with the error flag, drops the request entry and ends the
            // operation.
            SyncManager.OnCompleteCallback callback = new SyncManager.OnCompleteCallback() {
                @Override
                public void onComplete(boolean isError) {
                    sendPurchaseCompleteIntent(isError, ean);
                    m_requestEANMap.remove(requestIdStr);
                    onOperationEnd();
                }
            };

            // A reply that cannot be parsed as PurchaseResponseV1 counts as a failed purchase.
            boolean error = (purchaseResponse == null) ? true : false;
            if (error) {
                callback.onComplete(error);
                // Data Reporting Purchase Error Case Once the Response is Received
                LocalyticsUtils.getInstance().reportPurchase(ean, 
    					Profile.isInWishList(getContentResolver(), ean, Profile.getCurrentProfileInfo(getContentResolver()).getId()));

                return;
            } else {
            	// capturing Data for reporting to Analytics Engine
            	int mProductTypeNum = LocalyticsUtils.getInstance().purchaseData.mProductType;
            	// These values are read from the shared purchaseData before reportPurchase is
            	// called, and the UrbanAirship and AppsFlyer reports below use those read values.
            	float mPriceNum = LocalyticsUtils.getInstance().purchaseData.mPriceNum;
            	String mCurrencyCode = LocalyticsUtils.getInstance().purchaseData.mCurrencyCode;
            	String mProductType = LocalyticsUtils.getInstance().purchaseData.getProductType();
            	
            	LocalyticsUtils.getInstance().reportPurchase(ean, 
            			Profile.isInWishList(getContentResolver(), ean, Profile.getCurrentProfileInfo(getContentResolver()).getId()));
            	UrbanAirship.reportPurchase(mProductTypeNum, mPriceNum);
            	AppsFlyerUtils.trackEventPurchase(getContext(), mPriceNum, mCurrencyCode, ean, mProductType);
            }
            ArrayList<SyncManagerIface.DownloadInfo> downloads = null;
            // One DownloadInfo is built with the license file, media type and analytics from the
            // reply; for a subscription issue its EAN comes from the library item, not from the
            // reply's own EAN.
            if (purchaseResponse.getDownloadUrlsCount() > 0) {
                SyncManagerIface.DownloadInfo download = new SyncManagerIface.DownloadInfo(retrieveEan(purchaseResponse), purchaseResponse.getDownloadUrlsList());
                download.setInfo(purchaseResponse.getLicenseFile(), purchaseResponse.getMediaType(), purchaseResponse.getAnalytics());
                downloads = new ArrayList<SyncManagerIface.DownloadInfo>(1);
                downloads.add(download);
            }
            
            // The reply's sync items are applied together with the download, and the callback
            // above fires when both finish.
            getCloudService().doProcessSyncItemsAndDownload(purchaseResponse.getItemsList(), downloads,  callback);
            
        } else {
            Log.debugFile(getContext(), TAG, "doPurchase response received for unexpected requestId: "+requestId+" !!!!!");
        }        
    }


    /**
     * Scans the sync items in order and returns the product EAN of the first library item that has
     * both a subscription EAN and a product EAN; if none qualifies, it returns the reply's
     * top-level EAN. For example, a reply whose first library item has subscription EAN S and
     * product EAN P yields P.
     */
    private String retrieveEan(GpbPurchase.PurchaseResponseV1 purchaseResponse) {
        for (SyncGPB.SyncItem item : purchaseResponse.getItemsList()) {
                try {
                    // Each item's data is tried as a LibraryV2; items of other kinds fail to parse
                    // and are skipped by the catch below.
                    com.bn.gpb.sync.v2.SyncGPB.LibraryV2 gpb = com.bn.gpb.sync.v2.SyncGPB.LibraryV2.parseFrom(item.getData());
                    if (gpb.hasLibrary()) {
                        com.bn.gpb.sync.v2.SyncGPB.LibraryItemV2 libraryItemV2 = gpb.getLibrary();
                        if (libraryItemV2.hasSubscriptionEAN() && libraryItemV2.hasProductEan()) {
                            Log.d(TAG, "return issue ean = " + libraryItemV2.getProductEan());                            
                            return libraryItemV2.getProductEan();
                        }
                    } 
                } catch (InvalidProtocolBufferException e) {
                    //skip items that are not library items
                }
            }
        return purchaseResponse.getEan();
    }

    
    /**
     * Sends authorization 1 only when the reply explicitly has hasPurchased set to true; a missing
     * flag or false gives 0. A parse failure sends 0 with failure reason 100.
     */
    private void processPurchaseCheckResponse(final byte[] data, final PurchaseCheckInfo purchaseCheckInfo) {
        int appAuthorizeSetting = 0;
        try {
            GpbPurchase.PurchaseCheckResponseV1 purchaseCheckResponse = GpbPurchase.PurchaseCheckResponseV1.parseFrom(data);
            
            if (purchaseCheckResponse.hasHasPurchased() && purchaseCheckResponse.getHasPurchased()) {
                Log.d(TAG, "processPurchaseCheckResponse: app is authorized");
                appAuthorizeSetting = 1;
            }
            sendAppAuthorizationCheckResponse(appAuthorizeSetting, 0, purchaseCheckInfo);
        } catch (InvalidProtocolBufferException ex) {
            Log.debugFile(getContext(), TAG, "Cannot parse PurchaseResponseV1 response !!!!!!!!!!!!!", ex);
            sendAppAuthorizationCheckResponse(appAuthorizeSetting, 100, purchaseCheckInfo);
        }
    }
	
	/**
	 * The request is tagged with requestIdStr, which the reply handlers get back and use as the
	 * key into m_requestEANMap.
	 */
	private BnCloudRequest createPurchaseRequest(final String ean, final String requestIdStr, final long[] profileIdList, final int rentalDays, final float price) {
		Log.d(TAG, "createPurchaseRequest called: ean = " + ean + " requestIdStr = " + requestIdStr + " rentalDays = " + rentalDays + " price = " + price);
		GpbPurchase.PurchaseRequestV1.Builder builder = GpbPurchase.PurchaseRequestV1.newBuilder();
		builder.setEan(ean);
		// -1 means no price; any other value is sent as the online price.
		if (price != -1f) {
			builder.setOnlinePrice(price);
		}
		// Every listed profile is entitled; an empty array adds no profile and does not fall back
		// to the current one.
		if (profileIdList != null) {
			final int length = profileIdList.length;
			Log.d(TAG, "profileIdList length = " + length);
			for (int i=0; i<length; i++) {
				Log.d(TAG, "adding profile id = " + profileIdList[i]);
				builder.addEntitledProfile(profileIdList[i]);
			}
		} else {
			Log.d(TAG, "profileIdList is null");
			final long profileId = Profile.getCurrentProfileInfo(getContext().getContentResolver()).getId();
			Log.d(TAG, "getCurrentProfileId returned value = " + profileId);
			builder.addEntitledProfile(profileId);
		} 
		// 0 means a normal purchase; a non-zero value is sent as the rental length.
		if (rentalDays != 0) {
			builder.setRentalDays(rentalDays);
		}
		// Cloud operation "Purchase" with version "2" and a time limit of 180 at high priority.
		return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "Purchase", String.valueOf(2),
				builder.build().toByteArray(), 180L, BnCloudRequest.Priority.HIGH, requestIdStr);		
	}
	
	private BnCloudRequest createAppAuthorizedCheckRequest(final PurchaseCheckInfo purchaseCheckInfo, final String requestIdStr) {
		Log.d(TAG, "createAppAuthorizedCheckRequest called: ean = " + purchaseCheckInfo.getEan() + " requestIdStr = " + requestIdStr);
		GpbPurchase.PurchaseCheckRequestV1.Builder builder = GpbPurchase.PurchaseCheckRequestV1.newBuilder();
		// Only the delivery id from local product data is sent; the EAN and class stay local in
		// PurchaseCheckInfo for the reply broadcast.
		builder.setDeliveryId(purchaseCheckInfo.getDeliveryId());
		return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "PurchaseCheck", String.valueOf(1),
				builder.build().toByteArray(), 180L, BnCloudRequest.Priority.HIGH, requestIdStr);		
	}
	
    private BnCloudRequest createAccountLessSampleDownloadRequest(final String ean, final String requestIdStr) {
        if (D.D) Log.d(TAG, "createAccountLessSampleDownloadRequest called: ean = " + ean + " requestIdStr = " + requestIdStr);
        final GpbPurchase.AccountLessUrlsAndLicenseRequestV1.Builder builder = GpbPurchase.AccountLessUrlsAndLicenseRequestV1.newBuilder();
        builder.setEan(ean);
        final byte[] requestData = builder.build().toByteArray();
        // Uses a shorter time limit (60) than the purchase and purchase-check requests (180).
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "GetAccountLessUrlsAndLicense", 
                "1", requestData, 60L, BnCloudRequest.Priority.HIGH, requestIdStr);       
    }
    
	private void sendPurchaseCompleteIntent(final boolean error, final String ean) {
		Log.d(TAG, "sendPurchaseCompleteIntent called: ean = " + ean + " error = " + error);
		final Intent intent = new Intent("com.bn.nook.intent.action.purchase.complete");
		intent.putExtra("com.bn.intent.extra.purchase.ean", ean);
		// The error extra is added only when true, so receivers must treat a missing extra as
		// success.
		if (error) {
			intent.putExtra("com.bn.intent.extra.purchase.error", true);
		}
		AndroidUtils.sendBroadcastForO(getContext(), intent);	
	}
	
	private void sendAppAuthorizationCheckResponse(final int appAuthorizeSetting, final int failureReason, final PurchaseCheckInfo purchaseCheckInfo) {
		Log.d(TAG, "sendAppAuthorizationCheckResponse called: ean = " + purchaseCheckInfo.getEan() + " error = " + failureReason + " auth value =" + appAuthorizeSetting);
		// The action ends with the caller's class string, so only receivers registered for that
		// exact action get the result.
		final Intent intent = new Intent("com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_RESPONSE." + purchaseCheckInfo.getClassStr() );
		intent.putExtra("com.bn.nook.intent.extra.APP_AUTHORIZATION", appAuthorizeSetting);
		// A reason of 0 means no failure, and then the extra is left out; in this code the only
		// non-zero value sent is 100.
		if (failureReason != 0) {
			intent.putExtra("com.bn.nook.intent.extra.APP_AUTHORIZATION_FAILURE_REASON", failureReason);
		}
		AndroidUtils.sendBroadcastForO(getContext(), intent);	
	}
    
    /**
     * Expects the error text to be a JSON object whose Price field is a string, e.g.
     * {"Price":"4.99"} gives 4.99. A JSON parse error returns -1.
     */
    private float getUpdatedPriceFromErrorMessage(String errorMessage)
    {
    	float mPrice = -1;
    	//the error text from the cloud is a JSON object
        JSONTokener tkr = new JSONTokener(errorMessage);
        JSONObject jsonObj;
        
    	try {
    		jsonObj = (JSONObject)tkr.nextValue();
    		mPrice = Float.parseFloat((String)jsonObj.get("Price"));
		} catch (JSONException e) {
			Log.e(TAG," Exception "+e);
		}
		return mPrice;
    }

    /**
     * Reads the Title string field of the same JSON error text; a JSON parse error returns null.
     */
    private String getTitleFromErrorMessage(String errorMessage)
    {
    	String mTitle = null;
    	//the error text from the cloud is a JSON object
        JSONTokener tkr = new JSONTokener(errorMessage);
        JSONObject jsonObj;
        
    	try {
    		jsonObj = (JSONObject)tkr.nextValue();
			mTitle = (String)jsonObj.get("Title");
			
		} catch (JSONException e) {
			Log.e(TAG," Exception "+e);
		}
		return mTitle;
    }

    /**
     * Loads the subscription row's purchase_option blob, copies each purchase option in order,
     * sets newPrice on the one whose EAN equals the purchased EAN, and returns a builder holding
     * the rebuilt list. It returns null when no row exists for subEan.
     */
    private ProductInfo.ProductV2.Builder buildPurchaseOptionsProduct(final String ean, final String subEan,
                                                     final float newPrice) {
        ProductInfo.ProductV2 productv2 = null;
        List<ProductInfo.PurchaseOption> po = null;
        ProductInfo.ProductV2.Builder productBuilder = null;
        List<ProductInfo.PurchaseOption> poResponse = null;
        final String[] PURCHASE_OPTION_PROJECTION = new String[] { "_id", "purchase_option" };
        Cursor cursor =  getContentResolver().query(Products.CONTENT_URI, PURCHASE_OPTION_PROJECTION,
                "_id=?", new String[] { subEan }, null);
        // moveToFirst fails when no row matches, which leads to the null return below after the
        // cursor is closed.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                productv2 = ProductInfo.ProductV2.parseFrom(cursor.getBlob(cursor
                        .getColumnIndex("purchase_option")));
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }

            
            productBuilder = ProductInfo.ProductV2.newBuilder(productv2);
            po = productv2.getPurchaseOptionList();
            poResponse = new ArrayList<ProductInfo.PurchaseOption>();
            if (po != null) {
                for (ProductInfo.PurchaseOption item : po) {                                                                  
                    final ProductInfo.PurchaseOption.Builder poBuilder = item.toBuilder();
                    
                    // Options without an EAN, or with another EAN, are copied unchanged; if
                    // several options share the EAN, each one gets the new price.
                    if (poBuilder.hasEan() && poBuilder.getEan().equals(ean)) {
                        poBuilder.setPrice(newPrice);
                    }
                    poResponse.add(poBuilder.build());
                }
                
                // The old options are cleared before the rebuilt list is added, so the result
                // keeps the original number and order of options.
                productBuilder.clearPurchaseOption();
                productBuilder.addAllPurchaseOption(poResponse);
                
            } else {
                Log.e(TAG, "purchaseOptionList is null product meta data is not correct");
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
        
        cursor.close();
        return productBuilder;
    }

    /**
     * State of one pending app-authorization check: the EAN, a delivery id that is set only after
     * the local lookup, and the class string used to address the reply broadcast.
     */
    private class PurchaseCheckInfo {
        
        private String m_ean;
        private long m_deliveryId;
        private String m_class;
        
        PurchaseCheckInfo(final String ean, final String pack, final String cls) {
            m_ean = ean;
            m_class = cls;    
        }
        
        /**
         * Must be called before createAppAuthorizedCheckRequest, which sends this value; until
         * then it is 0.
         */
        void setDeliveryId(final long deliveryId) {
            m_deliveryId = deliveryId;
        }
        
        String getEan() {
            return m_ean;
        }
        
        long getDeliveryId() {
            return m_deliveryId;
        }
        
        String getClassStr() {
        	return m_class;
        }
    }
    
    
    /**
     * Records the subscription EAN and purchase type for a purchase in progress; the error handler
     * treats type 1 as an issue purchase and any other value as a purchase option.
     */
    private class SubscriptionPurchaseInfo {
            private String m_subscriptionEan;
            private int m_purchaseType; 
        
            SubscriptionPurchaseInfo(final String subEan, final int purchaseType) {
                m_subscriptionEan = subEan;
                m_purchaseType = purchaseType;
            }
            
            String getSubscriptionEan() {
                return m_subscriptionEan;
            }
    
            int getPurchaseType() {
                return m_purchaseType;
            }
    }
}
