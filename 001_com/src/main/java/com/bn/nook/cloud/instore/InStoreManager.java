/*
 * Fetches in-store download URLs and a license for an item EAN from the cloud service while a read
 * session is active, and deletes in-store files when the session changes. onRead first checks the
 * session id, then calls getURLToDownload, which on a new thread records a pending request in a
 * shared list and sends a GetInStoreUrlsAndLicense GPB request tagged with a request id. The
 * response and error callbacks find that pending entry by id, removing it, and then either send a
 * download intent or tell the UI the request failed. onOperationStart in getURLToDownload is
 * paired with onOperationEnd in the response, error and submit-failure paths.
 */
package com.bn.nook.cloud.instore;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbPurchase;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudServiceHandler;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.service.CloudService;
import com.bn.nook.cloud.service.CloudServiceManager;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.util.IOUtils;

import java.io.File;
import java.util.Vector;

public class InStoreManager extends CloudServiceManager {
    private static final String TAG = InStoreManager.class.getSimpleName();

	/**
	 * Pending requests awaiting a cloud reply; entries are added on worker threads and looked up
	 * in callbacks, and getDownloadRequest locks this Vector while it iterates.
	 */
	private Vector<DownloadURLRequest>     m_downloadURLRequestList = new Vector<DownloadURLRequest>(5);
	/**
	 * Starts at 0, the value sessionStateChange treats as an invalid session.
	 */
	private long						   m_sessionId = 0;
	// 2 = waiting for session
	private int							   m_state = 2;
    
/*
 * inner classes
 */	
    
    private class DownloadURLRequest {
    	/**
    	 * EAN of the item, used when telling the UI the request failed.
    	 */
    	String	m_ean;
    	/**
    	 * Id string matched against the id that comes back with the cloud response or error
    	 * status.
    	 */
    	String	m_requestIdStr;
    	
    	DownloadURLRequest(String requestId, String ean, long readSeconds) {
    		m_ean = ean;
    		m_requestIdStr = requestId;
    	}
    }
    
    
    
/*
 * public methods
 */    
    
	public InStoreManager(CloudService cloudService, BnCloudRequestSvcManager bnCloudRequestSvcManager) {
		super(cloudService, bnCloudRequestSvcManager, TAG);
		if (D.D) Log.d(TAG, "InStoreManager created: session id = " + m_sessionId + " state = " + m_state);
	}
    
    @Override
	protected String cloudErrorMessageTitle () {
		return getContext().getResources().getString(R.string.title_instore_error);
	}

    /**
     * For error code "LY1001" (compared ignoring case) the pending entry is dropped without
     * notifying the UI; for a null error or any other code the UI gets a failure intent. Both
     * paths end the operation and return false.
     */
    @Override
	protected  boolean handleBnCloudErrorResponse(long requestId, BnCloudRequestStatus requestStatus, GpbCommons.Error bnCloudError) {
		if (bnCloudError != null && 
				bnCloudError.getErrorCode().equalsIgnoreCase("LY1001") ) {	
			// also remove it from the vector here
			DownloadURLRequest dlReq = getDownloadRequest(requestStatus.identifier());
			m_downloadURLRequestList.remove(dlReq);
		} else {
	       	// The lookup also removes the entry from the pending list.
	       	DownloadURLRequest dlRequest = getDownloadRequest(requestStatus.identifier());
	       	if (dlRequest != null) {
	       		// tell UI that we are done with this request
				getCloudServiceHandler().sendInStoreDownloadRequestFailedIntent(getContext(), dlRequest.m_ean);
	       	} else {
	       		Log.e(TAG, "handleBnCloudErrorResponse: could not find entry for requestId = " + requestId);
	       	}
		}

		// Balances the onOperationStart done in getURLToDownload.
		onOperationEnd();
		return false;
	}     
    
    @Override    
    protected void   handleBnCloudResponse(         
    					long  requestId,
                        String requestIdStr,
                        byte[] responsePayload) {
        if (D.D) Log.i(TAG, "handleBnCloudResponse called for requestId = " + requestId);

       	// The lookup removes the match, so a second reply with the same id finds nothing and falls
       	// to the else branch.
       	DownloadURLRequest dlRequest = getDownloadRequest(requestIdStr);
       	if (dlRequest != null) {
            if (D.D) Log.i(TAG, "found matching download request");
            try {
            	GpbPurchase.InStoreUrlsAndLicenseResponseV1 resp = GpbPurchase.InStoreUrlsAndLicenseResponseV1.parseFrom(responsePayload);
                if (D.D) Log.i(TAG, "processDownloadURLResponse: resp download urlCount = " + resp.getDownloadUrlsCount());
           		// The EAN is also parsed as a long; a non-numeric EAN throws
           		// NumberFormatException, which is caught below and turned into a failure intent.
           		getCloudServiceHandler().sendDownloadIntent(getContext(), resp.getEan(), resp.getDownloadUrlsList(), 
        	    		  Long.parseLong(resp.getEan()), resp.getLicenseFile(), "instore", 1, resp.getMediaType(),
        	    		  getContext().getPackageName(), CloudService.class.getCanonicalName(), !CloudServiceHandler.k_installOnScreenOff);
            } catch (Throwable t) {
                // Separates a payload that could not be parsed from any other failure, for logging
                // only.
                if (t instanceof InvalidProtocolBufferException) {
                    InvalidProtocolBufferException in = (InvalidProtocolBufferException) t;
                    Log.e(TAG, "Cannot parse LicenseURLV1 response", in);
                } else {
                	Log.e(TAG, "handleBnCloudResponse: Throwable thrown during processing of InStoreUrlsAndLicenseResponseV1 !!!!!!!!!!!: " + t);
                }
           		// tell UI that we are done with this request
				getCloudServiceHandler().sendInStoreDownloadRequestFailedIntent(getContext(), dlRequest.m_ean);
            }

           	// Runs after both success and failure once a pending request was found.
           	onOperationEnd();
       	} else {
       		// An unmatched reply sends no intent and does not call onOperationEnd.
       		Log.e(TAG, "did not find matching download request. ABORTED !!!!!!");
       	}
    }
    
    /**
     * After this, any late reply finds no pending entry and is only logged.
     */
    public void onDestroy() {
    	// remove the cached data
    	m_downloadURLRequestList.clear();
    }
    
    /**
     * Example: with m_sessionId 5, onRead(7, ean, 30) first calls sessionStateChange(7, 3), which
     * stores 7, then requests a URL because 30 > 1.
     */
    public void onRead(long sessionId, String ean, long readSeconds) {
        if (D.D) Log.d(TAG, "onRead called: sessionId = " + sessionId + " ean = " + ean + " state =  readSeconds = " + readSeconds);
        
        if (m_sessionId != sessionId) {
        	if (D.D) Log.d(TAG, "session id mismatches !!!!!!!!: Existing = " + m_sessionId + " sent = " + sessionId);
        	// 3 = session id mismatch
        	sessionStateChange(sessionId, 3);
        } 
        
       	// A readSeconds of 0 or 1 issues no request.
       	if (readSeconds > 1) {
       		if (D.D) Log.d(TAG, "read seconds valid. Getting URL to download.");
       		getURLToDownload(ean, readSeconds);
       	}
    }
    
    public void onReadTest(String ean) {
        if (D.D) Log.d(TAG, "onReadTest called: ean = " + ean);
        // Passes 1000 read seconds and skips the session check entirely.
        getURLToDownload(ean, 1000);
    }    
    
    /**
     * States 0, 2 and 3 are only logged; state 1 with a new id clears the in-store files, and a
     * session id of 0 clears them whatever the state. The id and state are then always stored.
     * Example: m_sessionId 4, sessionStateChange(9, 1) removes the files and stores 9 and 1.
     */
    public void sessionStateChange(long sessionId, int state) {
        if (D.D) Log.d(TAG, "sessionStateChange called: session id = " + sessionId + " state = " + state);
        
        if (state == 0) {
            if (D.D) Log.d(TAG, "session state is terminated... ");
        } else if (state == 1) {
            if (D.D) Log.d(TAG, "session state is established");
        	if (sessionId != m_sessionId) {
        		// remove all in store files
        		removeInStoreFiles();
        	}
        } else if (state == 3) {
            if (D.D) Log.d(TAG, "session state is mismatched session ids");
        } else {
        	if (state == 2) {
                if (D.D) Log.d(TAG, "session state is none");
        	}
        }
        
        // If state 1 arrives with id 0 while a nonzero id is stored, both checks fire and two
        // removal threads start.
        if (sessionId == 0) {
       		if (D.D) Log.d(TAG, "Invalid session ID !!!!!!!!: Terminating currrent session: existing = " + m_sessionId + " sent = " + sessionId);
       		// remove all in store files
       		removeInStoreFiles();
        }
        // store the session id and the new state
        m_sessionId = sessionId;
        m_state = state;
    }
    
    
    
/*
 * private methods
 */

     /*
     * Remove all files in the inStore folder. Operation is done on background thread.
     * 
     */
    private void removeInStoreFiles() {
        if (D.D) Log.d(TAG, "removeInStoreFiles called: Dir = /com.bn.nook.reader.activities/files/instore");
        
        // Deletion runs off the caller's thread, holding a partial wakelock for its duration.
        new Thread(new Runnable(){
        	public void run() {
        		grabPartialWakelock();
        		File directory = new File(NookApplication.getMainFilePath() + "/com.bn.nook.reader.activities/files/instore");
        		// listFiles gives null when the directory is missing or is not a directory, and
        		// then nothing is deleted.
        		File[] files = directory.listFiles();
        		if(files != null && files.length > 0) {
        			if (D.D) Log.d(TAG, "found " + files.length + " files. Removing them.");
        			
        			boolean isFirst = true;
        			for (File file : files) {
        					String fName = file.getName();
        					if (isFirst) {
        						// until an epib entry is found, also remove the epib directory and its launch log
        						fName = fName.toLowerCase();
        						// Errors while removing the epib directory and log are swallowed,
        						// so deleting the in-store files still goes on.
        						if (fName.contains("epib")) {
        							// trying to delete directory
        							try {
	        							File epibDir = new File(NookApplication.getMainFilePath() + "/epib");
	        							IOUtils.deleteDirectory(epibDir, false);
	        							File epibLaunch = new File ("/data/logs/epib_launch.log");
	        							if ( epibLaunch.exists() ) {
	        								epibLaunch.delete();
	        							}
        							} catch (Throwable t) {}
        							// Cleared only once the epib case has run, so the epib cleanup
        							// happens at most once per removal pass.
        							isFirst = false;
        						}
        					}
            				// Only top-level entries are deleted; File.delete returns false for a
            				// non-empty directory, which is logged here.
            				if (!file.delete()) {
            					// Deletion failed
            					Log.e(TAG, "removeInStoreFiles: file:" + file.getAbsolutePath() + " with name = " +
            							fName + " could not be deleted !!!!!!!!!!!!!!");
            				} else {
            					if (D.D) Log.d(TAG, "file:" + file.getAbsolutePath() + " with name = " + 
            							fName + " deleted");
            				}
        				}
        		}  // end files !=null && > 0
        		
        		releasePartialWakelock();
        	}//end run
        }).start();
    }
    
    /*
     * getURLToDownload: requests the download URL for the ean on a background thread.
     */
    private void getURLToDownload(String ean, long readSeconds) {    		
        if (D.D) Log.d(TAG, "getURLToDownload: calling execute on cloud request handler: ean = " + ean + " readSeconds = " + readSeconds);

        // Called on the caller's thread before the worker starts, so the operation counts as
        // started right away.
        onOperationStart();
        new Thread(new Runnable() {
            public void run() {
            	DownloadURLRequest dlRequest = null;
           		try {
           			String requestId = getRequestIdStr();
           			dlRequest = new DownloadURLRequest(requestId, ean, readSeconds);
           			// The entry is added before execute so a reply that arrives quickly can still
           			// be matched.
           			m_downloadURLRequestList.add(dlRequest);
           			long requestId2 = execute(createGetDownloadURRequest(ean, requestId));
            		if (D.D) Log.d(TAG, "createGetDownloadURRequest completed. requestId = " + requestId2);
            	} catch (ServiceUnavailableException exception) {
                    Log.e(TAG, "doDownload failed due to exception: ", exception);
                    onOperationEnd();
            		// tell UI that we are done with this request
                	getCloudServiceHandler().sendInStoreDownloadRequestFailedIntent(getContext(), ean);
                	if (dlRequest != null) {
                		// remove the request
                		m_downloadURLRequestList.remove(dlRequest);
                	}
                } 
            }
        }).start();
    }   
    
    /*
     * createGetDownloadURRequest
     * 
     * @return BnCloudRequest
     */
	private BnCloudRequest createGetDownloadURRequest(String ean, String requestId) {
        if (D.D) Log.d(TAG, "createGetDownloadURL called: ean = " + ean + " requestIdStr = " + requestId);
        
    	GpbPurchase.InStoreUrlsAndLicenseRequestV1.Builder builder = GpbPurchase.InStoreUrlsAndLicenseRequestV1.newBuilder();
    	builder.setEan(ean);
        // Carries the caller's request id, which is what ties the cloud reply back to the pending
        // entry.
        return new  BnCloudRequest(BnCloudRequest.Protocol.GPB,
        						"GetInStoreUrlsAndLicense",
                                "1",
                                builder.build().toByteArray(),
                                60L,
                                BnCloudRequest.Priority.HIGH,
                                requestId);
    }    
    
    /**
     * Scans the pending list under its lock and removes and returns the first entry whose id
     * equals requestIdStr, or returns null. Returning right after the remove ends the for-each
     * loop, so the changed Vector is not iterated further. A null requestIdStr throws here.
     */
    private DownloadURLRequest getDownloadRequest(String requestIdStr) {
    	if (D.D) Log.d(TAG, "getDownloadRequest: looking for request with id = " + requestIdStr);
    	synchronized (m_downloadURLRequestList) {
    	for (DownloadURLRequest dlReq: m_downloadURLRequestList) {
    		if (requestIdStr.equals(dlReq.m_requestIdStr)) {
    	    	if (D.D) Log.d(TAG, "getDownloadRequest: found matching request : ean = " + dlReq.m_ean);
    			m_downloadURLRequestList.remove(dlReq);
    			return(dlReq);
    		}
    	}    
    	
    	}
    	if (D.D) Log.d(TAG, "getEANForDownloadRequest: request id not found!!!!!");
    	return(null);
    }
}
