package com.bn.nook.cloud.download;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbPurchase;
import com.bn.nook.cloud.iface.CloudServiceHandler;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.service.CloudService;
import com.bn.nook.cloud.service.CloudServiceManager;
import com.bn.nook.downloads.admin.LicensePrefs;
import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.CrashTracker;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.util.List;
import java.util.Vector;

/**
 * Requests download URLs and licenses from the cloud and turns each response into a download
 * intent. Each pending request is kept by its request id string until its response or error
 * arrives. doDownload starts one operation, and the matching response handler ends it.
 */
public class DownloadManager extends CloudServiceManager 
{

    //
    // Private Constants
    //

    private static final String TAG = DownloadManager.class.getSimpleName();

    /**
     * One entry per outstanding GetUrlsAndLicense request. It carries what the response handler
     * needs but the response itself does not hold, such as the delivery id, product type,
     * user-initiated flag and destination path.
     */
    private class DownloadURLRequest {
    	// Constructor
    	DownloadURLRequest( String requestIdStr, long deliverId, String ean, int prodType, 
    			boolean appUpdate, boolean userInitiated, String destinationPosition ) {
    		m_requestIdStr = requestIdStr;
    		m_deliveryId = deliverId;
    		m_ean = ean;
    		m_productType = prodType;
    		m_userInitiated = userInitiated;
    		m_path = destinationPosition;
    	}
    	
    	String m_requestIdStr; // For matching the Request ID on the response 
    	long m_deliveryId;
    	String m_ean;
    	int m_productType;
    	boolean m_userInitiated;
    	String m_path; // Download destination path, may be null
    };
    
    /**
     * Worker threads add entries and the response handlers remove them. Vector synchronizes each
     * single add or remove.
     */
    private Vector<DownloadURLRequest> m_downloadURLRequestList = new Vector<DownloadURLRequest>(5);
    /**
     * Request ids of NotifyDownloadFailure calls. Responses are checked against this list first so
     * they are not taken for download URL responses.
     */
    private Vector<String> m_404ErrReportList = new Vector<String>(5);  // List of RequestIDs for notify404ErrorRequests

    //
    // Interface Overrides
    //

    public DownloadManager(CloudService cloudService, BnCloudRequestSvcManager bnCloudRequestSvcManager) {

        super(cloudService, bnCloudRequestSvcManager, TAG);
    }
    
    public void doDownload(final String ean, final long deliveryId, final int productType, 
    		final boolean appUpdate, final boolean userInitiated) {
    	this.doDownload(ean, deliveryId, productType, appUpdate, userInitiated, null);
    }

    public void doDownload(final String ean, final long deliveryId, final int productType, 
    		final boolean appUpdate, final boolean userInitiated, final String destinationPosition) {
  
        if(D.D) {
        	Log.d( TAG, "doDownload: calling execute on cloud request handler: " + 
                    "ean = " + ean + " deliveryId = " + deliveryId +
                    " product type = " + productType + " app update = " + appUpdate);
        }
        
        // Started before the worker thread, so the operation is counted before anything
        // asynchronous happens. Every failure branch below must end it once. On success it is
        // ended by the response or error handler.
        onOperationStart(); // at least one will go out
        
        new Thread(new Runnable() {
            public void run() {

            	// need to find out what kind of user we are before doing anything
                Profile.ProfileInfo pi = Profile.getCurrentProfileInfo(getContext().getContentResolver());
                // A child profile may only download eans it is entitled to. The check runs on the
                // worker thread before any request is queued.
                if(pi.isChild() && !Entitlements.isEntitledBlocking(getContentResolver(), pi.getId(), ean)) {
                	Log.d(TAG, "doDownload: Skipping, ean " + ean + " is not assigned to " + pi.getFirstName() + "!!!!!!!!!!!!!");
            		
                    getCloudServiceHandler().sendDownloadRequestFailedIntent(getContext(), ean);
                    
                    getCloudServiceHandler().displayCloudError(getCloudService().getApplicationContext(), cloudErrorMessageTitle(),
                            0, null, null, getContext().getString(R.string.msg_child_download_error));

                    onOperationEnd();
                    return;
                }
            	
                long lockerDeliveryId = deliveryId;
                // get the version code only if required.
                int versionCode = -1;

                // now, determine if we need to get the delivery id and/or version code from the Product
                boolean getDeliveryIdFromProduct = false;
                boolean getVersionCodeFromProduct = false;
                boolean abortDownload = false;
                // For type 4 the product data is always read, to get the version code. A nonzero
                // delivery id from the caller is still kept.
                getDeliveryIdFromProduct = ((lockerDeliveryId == 0) || (productType == 4 ));
                // Types 5 and 6 are rejected only after the product lookup, and no request is sent
                // for them.
                abortDownload = ((productType == 5) || (productType == 6));
                getVersionCodeFromProduct = (productType == 4);         	
                if(getDeliveryIdFromProduct) {
                	// in this case, if the version code or deliveryid isn't set by the caller (or have a value == -1)
                	// we need to read values from the local product database.
                	CloudServiceHandler.DownloadValues val = getCloudServiceHandler().getDownloadValuesFromLocalProductData(getContext(), ean, productType, appUpdate);
            		// sanity check that an entry in Product DB exists
            		if (val == null) {
            			// With no product entry the delivery id stays 0, which takes the failure
            			// branch below.
            			lockerDeliveryId = 0;
                        Log.d(TAG, "doDownload: getDownloadValuesFromLocalProductData returned null");
            		} else {
            			// we fetched the values of delivery id and version code
            			if(lockerDeliveryId == 0) {
            				lockerDeliveryId = val.lockerDeliveryId;
                            if(D.D) {
                            	Log.d(TAG, "doDownload: delivery Id was 0, got it from Product = " + lockerDeliveryId);
                            }
            			}
            			
            			
            			if (getVersionCodeFromProduct) {
            				versionCode = val.versionCode;
            			}
            		}
                }
    
                if (abortDownload) {
                    getCloudServiceHandler().sendDownloadRequestFailedIntent(getContext(), ean);
                	onOperationEnd();
                } else if (lockerDeliveryId != 0) {
                    DownloadURLRequest downloadURLRequest = null;
                    try {
            			String requestIdStr = getRequestIdStr();
                    	
                    	// make the request and add to the map where it will reside until the response comes back
                    	downloadURLRequest = new DownloadURLRequest(
                    	        requestIdStr, lockerDeliveryId, ean, productType, appUpdate, userInitiated, destinationPosition);
                    	// Added before execute so that a fast response can already find its entry.
                    	m_downloadURLRequestList.add(downloadURLRequest);

	                	// go get the download urls
	                    long requestId = execute(createGetDownloadURLRequest( 
	                        ean, lockerDeliveryId, versionCode, requestIdStr, productType));
	                    if (D.D) {
	                    	Log.d(TAG, "doDownloadURLRequest completed. requestId = " + requestId);
	                    }
                    } catch (ServiceUnavailableException e) {
                        Log.d(TAG, "doDownload failed due to exception: ", e);
                        if (downloadURLRequest != null) {
                            // No response will come for a request that was never sent, so its
                            // entry must not stay in the list.
                            m_downloadURLRequestList.remove(downloadURLRequest);
                        }
                        onOperationEnd();
                    }
                } else {
                    Log.d(TAG, "doDownload: Skipping, could not get download id");
                    getCloudServiceHandler().sendDownloadRequestFailedIntent(getContext(), ean);
                    onOperationEnd();
                }
            }
        }).start();
    }
    
    /**
     * Requests download URLs for every product in the local product data.
     */
    public void doDownloadAll() {

        Log.d(TAG, "doDownloadAll: going to invoke download of all products in locker");

        // make sure we check to see if we have a valid network connection before doing anything
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        // Only returns when Wi-Fi info exists and is disconnected. A null result goes on, and
        // other network types are not checked. This return comes before onOperationStart, so
        // nothing has to be ended.
        if (info != null && !info.isConnected()) {
            return;
        }

    	// One operation covers the whole batch. It is ended at the end of the worker thread, once
    	// everything is queued.
    	onOperationStart();

        // query to get the content into memory
        final List<CloudServiceHandler.DownloadValues> dlValuesList = 
            getCloudServiceHandler().getAllDownloadValuesFromLocalProductData(getContext());
        
        new Thread(new Runnable() {
            public void run() {


                int count = dlValuesList.size();
                if (D.D) {
                    Log.d(TAG, "download count = " + count);
                }
                
                // for now, we don't have a version code
                int versionCode = -1;

                DownloadURLRequest downloadURLRequest = null;
                
                for(CloudServiceHandler.DownloadValues val : dlValuesList)
                {
                    final String ean = val.ean;
                    final long deliveryId = val.lockerDeliveryId;
                    final int productType = val.productType;
                    
                    versionCode = -1;
                    if (productType == 4) {
                        // could change the versionCode to be part of an array, parallel to the ean and
                        // deliveryId list, and access that when we need it.
                    	versionCode = val.versionCode;
                    }
                    
                    // set up a new requestIdStr
                    String requestIdStr = getRequestIdStr();
                    if (D.D) {
                        Log.d(TAG, "creating doDownloadURLRequest: " + 
                                "ean = " + ean + " deliverId = " + deliveryId + " type = "
                                + productType + " versionCode = " + versionCode);
                    }

                    try {
                        // make the request and add to the map where it will reside until the response comes back
                        downloadURLRequest = new DownloadURLRequest(requestIdStr, deliveryId, ean, productType, false, false, null);
                        m_downloadURLRequestList.add(downloadURLRequest);

                        // go get the download urls
                        long requestId = execute(createGetDownloadURLRequest( 
                                                 ean, deliveryId, versionCode, requestIdStr, productType));
                        if (D.D) {
                            Log.d(TAG, "doDownloadURLRequest completed. requestId = " + requestId);
                        }
                    } catch (ServiceUnavailableException e) {
                        // A failed execute drops only this entry; the loop goes on with the rest.
                        Log.d(TAG, "doDownload failed due to exception: ", e);
                        if (downloadURLRequest != null) {
                            m_downloadURLRequestList.remove(downloadURLRequest);
                        }
                    }
                }
                
                Log.d(TAG, "doDownloadAll: Done.");
                onOperationEnd();
            }
        }).start();
    }
    
    public void handleDownloadError(final int errorCode, final String ean, final String url) {

        if (D.D) {
        	Log.d(TAG, "handleDownloadError called with status = " + errorCode + " for ean = " + ean + " url = " + url);
        }

        // Only 499 and 404 change state. 499 ends the operation without a cloud call. Other codes,
        // and a 404 with a null ean or url, return without ending anything.
        if (errorCode == 499 ) {
            // end the operation without notifying the cloud
            onOperationEnd();
            return;
        } else if (errorCode != 404) {
            // so far we only want to do something with 404s.  else just return.
        	return;
        }
        
        if (ean == null || url == null) {
        	// if we don't have the ean and url at this point, there's no sense moving on...
        	return;
        }
    			
    	// The Notify Download Failure
    	// NOTE: We may get 404 errors when the content is deleted from the user's account
    	// before the download completed.  We just send the notification for further review

    	new Thread(new Runnable() {
    		public void run() {
            
                final String requestIdStr = getRequestIdStr();
            
        	    try {
        		    // The id is listed before execute so that the response is recognised as a
        		    // failure notification. Matching is by equals, so the copy still matches.
        		    m_404ErrReportList.add(new String(requestIdStr));  // add to our list of active notify404Error requests
        	        // report the failed download url
        	        long requestId = execute(createNotifyDownloadFailureRequest( ean, url, requestIdStr));
        	        if (D.D) {
        	    	    Log.d(TAG, "NotifyDownloadFailureRequest completed. requestId = " + requestId + " requestIdStr = " + requestIdStr);
    	            }
        	    } catch (ServiceUnavailableException e) {
        		    Log.d(TAG, "notify404Error failed due to exception: ", e);
        		    // No response will come, so the id is dropped and the operation is ended here.
        		    m_404ErrReportList.remove(requestIdStr);  // we don't expect a response.  remove from the error list.
                    onOperationEnd();
        	    }
    	    }
        }).start();	
    }
    
    public void handleInstallError(final int errorCode, final String ean) {
        
        if (D.D) {
            Log.d(TAG, "handleInstallError called with status = " + errorCode + " for ean = " + ean);
        }

        // show the error unless the status is -1
        if (errorCode != -1) {

            getCloudServiceHandler().displayCloudError(getCloudService().getApplicationContext(), installFailedMessageTitle(),
                    errorCode, null, null, getContext().getResources().getString(R.string.msg_install_failed));
        }
    }
    
    /**
     * Clears the pending request lists.
     */
    public void onDestroy() {
    	m_downloadURLRequestList.clear();
    	m_404ErrReportList.clear();
    }
    
    //
    // Protected Overrides
    //
    
    @Override
    protected String cloudErrorMessageTitle() {

        return getContext().getResources().getString(R.string.title_download_error);
    }

    protected String installFailedMessageTitle() {

        return getContext().getResources().getString(R.string.title_install_failed);
    }

    /**
     * Ends exactly one operation per call. Returns false only for a matched user-initiated request
     * whose error code fails userInitiatedConnectivityRequired. It returns true otherwise,
     * including for unknown ids.
     */
    @Override
    protected boolean handleBnCloudErrorResponse(
            long requestId, BnCloudRequestStatus requestStatus, GpbCommons.Error error) {
        
        // pull out the unique requestId, for matching to the corresponding request
        String requestIdStr = requestStatus.identifier();
        Log.d(TAG, "handleBnCloudErrorResponse called for requestId = " + requestId + " requestIdStr = " + requestIdStr);

        // check if this is a response to an Notify Download Failure request
        if(removeRequestFromErrorList(requestIdStr)) {
        	// ignore the error response as we are done with this ean
        	onOperationEnd();
        	return true;
        }
        
        // get the download request
        DownloadURLRequest downloadURLRequest = getDownloadRequest( requestIdStr );
        boolean ret = true;
        
        // pull out the values and make the call to show error
        if (downloadURLRequest != null) {
        	
            // The failed intent goes out for every matched request, whether or not it was user
            // initiated.
            getCloudServiceHandler().sendDownloadRequestFailedIntent(getContext(), downloadURLRequest.m_ean);
            
            // if it was userInitiated and the error isn't a connectivity issue, show the error
            if (downloadURLRequest.m_userInitiated) {
              
                if (!userInitiatedConnectivityRequired(requestStatus.errorCode())) {
                    Log.d(TAG, "handleBnCloudErrorResponse: show error to user");
                    ret = false; // we need to handle it, if it was user initiated  
                }
            }
        } else {
        	Log.d(TAG, "did not find matching download request. aborted");
        }

        onOperationEnd();

        return ret;
    }
    
    @Override
    protected void handleBnCloudResponse(long requestId, String requestIdStr, byte[] responseData) {
        
        if (D.D) {
        	Log.d(TAG, "handleBnCloudResponse called for requestId = " + requestId + " requestIdStr = " + requestIdStr);
        }
        // Stays false on the early returns, so finally ends the operation at once. It becomes true
        // only once a matching request exists and the download intent is about to be sent.
        boolean endWithDelay = false;
        
        try {
            // check if this is a response to an Notify Download Failure request
            if(removeRequestFromErrorList(requestIdStr)) {
            	// ignore the response as we are done with this ean
            	return;
            }
    
        	// get the download request
        	DownloadURLRequest downloadURLRequest = getDownloadRequest( requestIdStr );
        	if(downloadURLRequest == null) {
            	Log.d(TAG, "did not find matching download request. aborted");
        		// bail as this is a non existent request
            	return;
        	}

        	endWithDelay = true; // we'll send the download intent, so if we want the delay we'll need to do it later.
        	
        	// get all the data in the response
        	try {
        		// A parse failure, or any Throwable from the database update, the prefs or
        		// sendDownloadIntent, goes to the catch. There it becomes a failed intent with an
        		// immediate end.
        		GpbPurchase.UrlsAndLicenseResponseV1 response = GpbPurchase.UrlsAndLicenseResponseV1.parseFrom(responseData);
        		int count = response.getDownloadUrlsCount();
        		String mediaType = null;
        		String analytics = null;

        		if(response.hasMediaType()) {
        			mediaType = response.getMediaType();
        		}

        		if(response.hasAnalytics()) {
        			analytics = response.getAnalytics();
        		}
        		
        		if(D.D) {
        			
        			String analyticsString = "";
        			if(analytics != null) {
        				analyticsString = " analytics = " + analytics;
        			}
        			Log.d(TAG, "processDownloadURLResponse: resp download urlCount = " + count + 
        					" mediaType = " + mediaType + analyticsString);
        		}
        		
                // Media type travels in the launcher_type column, and analytics is written only
                // alongside it. No matching ean row is only logged.
                if(mediaType != null) {
                    
                    ContentValues values = new ContentValues();
                    values.put("launcher_type", mediaType);
                    
                    if(analytics != null) {
                    	values.put("analytics", analytics);
                    }

                    // update the media type in the db for the anaylitics data.  
                    // launcher_type is being used to convey media_type  
                    int rowCount = this.getContentResolver().update(
                            PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, values,
                            "ean=?",
                            new String[] { response.getEan() });
                    if(rowCount <= 0) {
                    	Log.d(TAG, "Could not update media type value for EAN = " + response.getEan() + " !!!!!!!!!!!!!!!");
                    } 
        		}

                // The checksums are stored per ean before the download intent is sent.
                LicensePrefs.setFileMD5( getContext(), response.getEan(), response.getMd5AkamaiFile() );
                LicensePrefs.setLicenseMD5( getContext(), response.getEan(), response.getMd5LicenseFile() );
                LicensePrefs.setKeyMD5( getContext(), response.getEan(), response.getMd5DRMKey() );
                
        		// invoke the download intent
                getCloudServiceHandler().sendDownloadIntent(getContext(), response.getEan(), response.getDownloadUrlsList(), 
                		downloadURLRequest.m_deliveryId, response.getLicenseFile(), "purchase", downloadURLRequest.m_productType,
                		mediaType, getContext().getPackageName(), CloudService.class.getCanonicalName(), !CloudServiceHandler.k_installOnScreenOff, downloadURLRequest.m_path);
        	} catch (Throwable e) {
        		endWithDelay = false; // we don't want delay here if we encounter an error
        		if (e instanceof InvalidProtocolBufferException) {
        			InvalidProtocolBufferException ipbe = (InvalidProtocolBufferException) e;
        			Log.d(TAG, "Cannot parse LicenseURLV1 response", ipbe);
        		} else {
        			Log.d(TAG, "handleBnCloudResponse: Throwable thrown during processing of UrlsAndLicenseResponseV1 !!!!!!!!!!!: " + e);
        	}
            CrashTracker.leaveBreadcrumb( "Failed to send download request for EAN:"+downloadURLRequest.m_ean );

        		getCloudServiceHandler().sendDownloadRequestFailedIntent(getContext(), downloadURLRequest.m_ean);

                return;
        	}
            
        } finally {
            if (endWithDelay) {
                // end the operation after a delay
                onOperationEndDelayed(); 
            } else {
                // end the operation now
                onOperationEnd();
            }
        }
    }
    
    //
    // Private Methods
    //
    
    // Removes the request from the error request list updating the list in the process
    private boolean removeRequestFromErrorList(String requestIdStr) {
    	boolean ret = false;
    	
    	// The loop breaks right after removing, so the iterator is never advanced past a
    	// structural change. requestIdStr must not be null.
    	synchronized (m_404ErrReportList) {
    	for (String s : m_404ErrReportList) {
    		if(requestIdStr.equals(s)) {
    			// remove from the messages we're waiting for
    			m_404ErrReportList.remove(s);
    			ret = true;
    			if(D.D) {
    				Log.d(TAG, "removeRequestFromErrorList: removed requestId = " + requestIdStr);
    			}
    			break;
    		}
    	}
    	}

    	return ret;
    }

    // Just as title implies, removes the download request from the list being handled and returns the removed item
    // caller should check for null
    private DownloadURLRequest getDownloadRequest( String requestIdStr ) {
    	DownloadURLRequest ret = null;
        if(requestIdStr == null || m_downloadURLRequestList == null) {
        	Log.d(TAG, "getDownloadRequest: Aborting. requestIdStr is null OR m_downloadURLRequestList is null");
        	return null;
        }
    	
    	if(D.D) {
    		Log.d(TAG, "getDownloadRequest: looking for request with id = " + requestIdStr);
    	}

    	// The match is removed as it is found, so each response consumes its entry once. A
    	// duplicate response finds nothing.
    	synchronized (m_downloadURLRequestList) {
    	for (DownloadURLRequest request : m_downloadURLRequestList) {
    		// look for requestIdStr in the request list
    		if(requestIdStr.equals(request.m_requestIdStr)) {
    			ret = request;
    			if(D.D) {
    				Log.d(TAG, "getDownloadRequest: found matching request : ean = " + request.m_ean);
    			}
    			m_downloadURLRequestList.remove(request);
    			break;
    		}
   		}
    	}
    	
    	if(D.D && (ret == null)) {
    		Log.d(TAG, "getDownloadRequest: request id not found!!!!!");    		
    	}
    	
    	return ret;
    }
    
    // Create a cloud request for a download URL
    private BnCloudRequest createGetDownloadURLRequest(String ean, long deliveryId, int versionCode,
    		String id, int productType) {
        
        BnCloudRequest request = null;
        GpbPurchase.UrlsAndLicenseRequestV1.Builder builder = 
            GpbPurchase.UrlsAndLicenseRequestV1.newBuilder();
        if(D.D) {
        	Log.d(TAG, "createGetDownloadURL called: ean = " + ean);
        }
        
        builder.setDeliveryId(deliveryId);
        
        // -1 means no version code, and the field is left unset.
        if(versionCode != -1) {
           builder.setVersionCode(versionCode);
        }
        // A value of 0 or less leaves the product type unset. If setting it throws, the request
        // still goes out without it.
        if(productType > 0) { // less than or equal zero on the enum is NULL
	        try {
	        	if(D.D) {
	        		Log.d(TAG, "createGetDownloadURL: setting productType = " + productType );
	        	}
	        	builder.setProductTypeValue(productType);
	        } catch (Throwable e) {
	        	// ignored, the request goes out without a product type
	        }
        }
    
        // The id string is passed along so that the response identifier can be matched against the
        // pending lists.
        request = new BnCloudRequest(
            BnCloudRequest.Protocol.GPB, "GetUrlsAndLicense", "1",
            builder.build().toByteArray(), 60, BnCloudRequest.Priority.HIGH, id);
        
        return request;        
    }
    
    private BnCloudRequest createNotifyDownloadFailureRequest(String ean, String url, String id) {
        
        BnCloudRequest request = null;
        GpbPurchase.NotifyDownloadFailureRequestV1.Builder builder = 
            GpbPurchase.NotifyDownloadFailureRequestV1.newBuilder();
        
        builder.setEan(ean);
        builder.setDownloadUrl(url);

        request = new BnCloudRequest(
            BnCloudRequest.Protocol.GPB, "NotifyDownloadFailure", "1",
            builder.build().toByteArray(), 60, BnCloudRequest.Priority.HIGH, id);
        
        return request;        
    }
    
}
