package com.bn.cloud;

import android.os.Binder;

import com.bn.nook.cloud.iface.Log;

public class ServiceProgressCallback 
{ 
	
	/**
	 * The tag for logging
	 */
	private static final String TAG = ServiceProgressCallback.class.getSimpleName();
		
	/**
	 * The service progress callback implementation
	 */
	private IProgressCallback m_svcProgressCb = new IProgressCallback.Stub() {
        public void progress(long requestId, String progress) {
            Log.d(TAG, "-->progress(" + requestId + ", " + progress + ")");
            // Clears the binder caller identity for the API callback. Handler exceptions are
            // logged so they do not reach the service.
            long idToken = Binder.clearCallingIdentity();
            try {
                // m_apiCbh has no null check here. execute() only builds this object when a
                // progress handler is given.
                m_apiCbh.progress(new BnCloudRequestProgress(requestId, progress));
            } catch (Throwable t) {
                Log.d(TAG, "exception", t);
            }
            Binder.restoreCallingIdentity(idToken);
        }
    };

    /**
     * The api call back handler
     */
    private IBnCloudProgressHandler m_apiCbh;
	
	/**
	 * Constructor
	 * @param apiCbh The API progress callback handler
	 */
	public ServiceProgressCallback(IBnCloudProgressHandler apiCbh) {
		m_apiCbh = apiCbh;
	}
	
	/**
	 * @return The service interface to the progress call back
	 */
	public IProgressCallback svcCallbackIf() {
		return m_svcProgressCb;
	}
}
